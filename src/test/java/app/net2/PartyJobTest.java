/*
 * Drives a whole party round trip in a running world and checks both the game state and the drawn
 * screen. The test enters the world, waits for the entity keyed OTHER to exist, and counts the
 * name-coloured pixels as a baseline. It then runs invite() and expects the player's member lookup
 * to return that same actor, flagged as in the party and visible, with more name pixels drawn. A
 * second invite() on the same target must remove it and bring the pixel count back to exactly the
 * baseline. Both helpers read static game state (EntityManager.target, GameScreen.instance) and
 * the latest screenshot, so they only work between GameRun.enterWorld() and run.stop().
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import app.game.GameRun;
import app.game.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 4: the other player's RoleMenu, its team invite (788 "msg_team_invite.xml:<id>"), the
 * stand-in's 2561..2565, the party list drawn, and the member leaving (2562).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartyJobTest {
    /**
     * Key of the other player's entity, used to find it in the world, as the target and as a party
     * member.
     */
    static final long OTHER = 2001L;
    private GameRun run;

    /** Targets the other player ('#' cycles), opens its RoleMenu (fire) and picks "Team invite". */
    private void invite() {
        // The condition is checked before each press, so nothing is pressed when OTHER is already
        // targeted. The bound of eight presses stops the loop if OTHER never comes round, and the
        // assertion below then fails instead of hanging.
        for (int i = 0; i < 8 && (EntityManager.target == null || EntityManager.target.key != OTHER); i++) {
            run.key(KeyEvent.KEYCODE_POUND);
        }
        assertEquals(OTHER, EntityManager.target.key);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The RoleMenu arrives asynchronously, so this waits until it is a child of the screen;
        // keys pressed earlier would reach the world instead of the menu.
        run.waitFor(() -> GameScreen.instance.findChild("RoleMenu10") != null, 10000);
        // One step down from the first entry and a select picks the invite; the right soft key
        // then closes the menu.
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        run.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        // Waiting until no screen is open makes sure that the next key press or screenshot sees
        // the world again.
        run.waitFor(() -> GameScreen.instance.getCurrentScreen() == null, 10000);
    }

    /** Pixels of the party list's name colour in the list's column at the left. */
    private int nameInk() {
        Bitmap b = run.screen();
        int n = 0;
        // Only the upper half of the screen and its first 150 columns are scanned, and only exact
        // ARGB matches count. The result is therefore a relative measure, compared only against
        // another call.
        for (int y = 0; y < b.getHeight() / 2; y++) {
            for (int x = 0; x < 150; x++) {
                if (b.getPixel(x, y) == 0xff47eafa) n++;
            }
        }
        return n;
    }

    @Test
    public void inviteJoinsDrawsAndLeaves() throws Exception {
        run = GameRun.enterWorld();
        try {
            Player p = Player.getInstance();
            run.waitFor(() -> EntityManager.findById(OTHER) != null, 10000);
            // Taken before the invite, so that the exact equality at the end proves the list has
            // gone completely.
            int before = nameInk();
            invite();
            run.waitFor(() -> p.findMember(OTHER) != null, 10000);
            Actor member = p.findMember(OTHER);
            // assertSame: the party holds the very actor object the world holds.
            assertSame(EntityManager.findById(OTHER), member);
            assertTrue(member.inParty);
            assertTrue(member.visible);
            assertTrue(nameInk() > before);
            // A second invite of a member is expected to end with the member leaving.
            invite();
            run.waitFor(() -> p.findMember(OTHER) == null, 10000);
            assertEquals(before, nameInk());
            assertTrue(!member.inParty);
        } finally {
            // Always stopped, even on failure, so that the game loop of this run does not carry
            // into other tests.
            run.stop();
        }
    }
}
