/*
 * Checks a fight in an entered world, driven by keys and taps. Target cycling and a tap select a
 * target, and a wheel skill shows damage popups and particles. Fire walks the player into range
 * and attacks until the wolf's blows kill it and the death form opens. After revival a second
 * skill kills the wolf, which then leaves the registry. The test treats flag 16 as dead and sets
 * the server's starting hit points for this run only.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import app.game.GameRun;
import app.game.GameScreen;
import app.render.Drawable;

import net.GameServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7: cycling and a tap select a target; an attack and a skill of the wheel go out; damage pops
 * up and the skill's particles are drawn; the wolf's blow kills the player, whose death form opens;
 * the wolf dies and leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightJobTest {
    @Test
    public void targetFightAndDeath() throws Exception {
        // A static on the server class, so it is put back to 300 in finally for any later run in
        // the same process.
        GameServerStub.startHp = 10; // two blows of the wolf (5 each)
        GameRun run = GameRun.enterWorld();
        try {
            Player p = Player.getInstance();
            Actor wolf = (Actor) EntityManager.findById(3001L);
            // '#' cycles from the player to the next targetable entity, the other player
            run.key(KeyEvent.KEYCODE_POUND);
            run.waitFor(() -> EntityManager.target != null && EntityManager.target.key == 2001L, 10000);
            // a tap on the wolf selects it
            run.waitFor(() -> {
                run.tap(Drawable.toScreenX(wolf.view.getX()), Drawable.toScreenY(wolf.view.getY() - 8));
                return EntityManager.target == wolf;
            }, 10000);
            // skill 2 of the wheel (key 2): its damage pops up over the wolf, its particles are drawn
            run.key(KeyEvent.KEYCODE_2);
            run.waitFor(() -> hasPopup(wolf) && hasPopup(p), 10000);
            // Counts pixels of exactly this opaque colour, with no tolerance, as the sign the
            // particles were drawn.
            run.waitFor(() -> count(run.screen(), 0xFFFFA020) > 0, 10000);
            // fire: the player walks into range and attacks; the second blow kills the player
            run.key(KeyEvent.KEYCODE_DPAD_CENTER);
            run.waitFor(() -> GameScreen.instance.findScreen("death") != null, 10000);
            // Packets 1280 and 1793 must both have reached the server during the fight.
            assertTrue(run.server.received.contains(Integer.valueOf(1280)));
            assertTrue(run.server.received.contains(Integer.valueOf(1793)));
            // the stand-in revives the player; skill 1 then finishes the wolf, which dies and leaves
            run.waitFor(() -> !p.hasFlag(16), 10000);
            run.key(KeyEvent.KEYCODE_1);
            run.waitFor(() -> wolf.hasFlag(16), 10000);
            run.waitFor(() -> EntityManager.findById(3001L) == null, 10000);
        } finally {
            GameServerStub.startHp = 300;
            run.stop();
        }
    }

    /**
     * A negative entry other than Integer.MIN_VALUE counts, e.g. -5 does and MIN_VALUE does not;
     * zero and positive entries never count.
     */
    private static boolean hasPopup(Actor a) {
        for (int i = 0; i < a.popupValues.length; i++) {
            if (a.popupValues[i] < 0 && a.popupValues[i] != Integer.MIN_VALUE) return true;
        }
        return false;
    }

    /**
     * Copies all pixels in one call and counts exact ARGB matches, alpha included.
     */
    private static int count(Bitmap b, int color) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if (px[i] == color) n++;
        }
        return n;
    }
}
