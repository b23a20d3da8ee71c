/*
 * Checks that each quick-menu slot sent by the test server does what its slot code says. A slot is
 * fired by pressing its digit key, and the page is turned by a leftward drag over the wheel. The
 * test first waits for four pages to arrive and paints the HUD once with every slot null. It then
 * walks page 0, turns to page 2, and works through that page: display mode, chat, party, two
 * potions, pet and self. For each slot it waits on an observable effect: a named form appearing, a
 * settings value reported to the server, a packet count, an entity appearing or vanishing, or a
 * scene change. form() always closes what it opened and waits for no current screen, so that the
 * next digit reaches the wheel and not a form. Finally two more turns wrap round to page 0, where
 * the map slot is fired.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.view.KeyEvent;

import app.canvas.Graphics;
import app.game.GameData;
import app.game.GameRun;
import app.game.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 3: the quick-menu wheel the stand-in sends (783), each slot fired by its digit key as
 * Player.handleSlot reads it, pages turned by a swipe on the wheel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickMenuJobTest {
    private GameRun run;

    /** Fires slot key 1-9 of the current page (menu key n is slot n - 1). */
    private void slot(int n) {
        // Android's KEYCODE_1..KEYCODE_9 follow KEYCODE_0 in order, so n = 3 gives KEYCODE_3.
        run.key(KeyEvent.KEYCODE_0 + n);
    }

    /** The server form that the slot asks for (788) is shown; the right soft key closes it. */
    private void form(int n, String name) {
        slot(n);
        run.waitFor(() -> GameScreen.instance.findChild(name) != null, 10000);
        run.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        run.waitFor(() -> GameScreen.instance.getCurrentScreen() == null, 10000);
    }

    /** A swipe to the left over the wheel turns it one page on. */
    private void turnPage() {
        // The page is read before the drag so that the expected page can be worked out from it.
        // For example, page 3 of 4 gives (3 + 1) % 4 = 0.
        int page = Player.getInstance().page;
        int x = GameScreen.screenWidth - 40, y = GameScreen.screenHeight - 100;
        // The drag starts 40 px from the right edge and 100 px above the bottom, then moves 80 px
        // left over 300 ms.
        run.drag(x, y, x - 80, y, 300);
        assertEquals((page + 1) % Player.getInstance().pageCount, Player.getInstance().page);
    }

    /**
     * Counts the packets of one type recorded by run.server. This lets the test see a repeat send,
     * which a contains() check could not.
     */
    private int count(int type) {
        int n = 0;
        for (int i = 0; i < run.server.received.size(); i++) {
            if (((Integer) run.server.received.elementAt(i)).intValue() == type) n++;
        }
        return n;
    }

    @Test
    public void everySlotDoesWhatItsCodeSays() throws Exception {
        run = GameRun.enterWorld();
        try {
            Player p = Player.getInstance();
            // Four pages mean the menu data has arrived; slot keys pressed before that have no
            // wheel to act on.
            run.waitFor(() -> p.pageCount == 4, 10000);
            // slots not assigned yet are null: the wheel is drawn with them empty
            String[] assigned = p.slots;
            // The wheel is painted with an all-null slot array of the same length; the check is
            // that painting does not throw. The real array is restored straight after.
            p.slots = new String[assigned.length];
            p.paintHud(new Graphics(new Canvas(run.screen())));
            p.slots = assigned;
            // page 0: s1 s2 | bag quests mail friends | status (770, answered with a form) | map
            form(3, "bag");
            form(4, "questAcceptedMenu");
            form(5, "mailbox");
            form(6, "goodFriend");
            form(7, "status");
            // Two turns from page 0 reach page 2.
            turnPage();
            turnPage();
            // page 2: auto-path | display mode | chat | party, then row 2: potions, pet, self
            form(1, "lookNpc");
            // The mode is captured before the press so the expected next value can be worked out,
            // e.g. 2 becomes (2 + 1) % 3 = 0. The wait on run.server's settings proves that the
            // change was reported, and the checks below make the local copies agree with it.
            byte mode = GameObject.sceneMode;
            slot(2);
            run.waitFor(() -> run.server.settings[1] == (mode + 1) % 3, 10000);
            assertEquals((mode + 1) % 3, GameObject.sceneMode);
            assertEquals(GameObject.sceneMode, GameScreen.instance.settings[1]);
            slot(3);
            run.waitFor(() -> GameScreen.chatOpen, 10000);
            run.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            run.waitFor(() -> GameScreen.instance.getCurrentScreen() == null, 10000);
            slot(4);
            // The party slot is only required to open some screen.
            run.waitFor(() -> GameScreen.instance.getCurrentScreen() != null, 10000);
            run.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            run.waitFor(() -> GameScreen.instance.getCurrentScreen() == null, 10000);
            slot(5);
            run.waitFor(() -> count(1561) == 1, 10000);
            assertEquals(0, Player.potionType);
            slot(5); // again within its cooldown: a notice, nothing sent
            assertTrue(GameScreen.noticeList.contains(GameData.getWord(215)));
            slot(6);
            run.waitFor(() -> count(1561) == 2, 10000);
            assertEquals(1, Player.potionType);
            // Time for any late send to arrive. A count of exactly two proves that each potion
            // slot sent once and the press during the cooldown sent nothing.
            run.pump(300);
            assertEquals(2, count(1561));
            // the pet rests (1025) and comes out again (1024)
            slot(7);
            // Firing slot 7 twice toggles entity 4001 out of the world and back in.
            run.waitFor(() -> EntityManager.findById(4001L) == null, 10000);
            slot(7);
            run.waitFor(() -> EntityManager.findById(4001L) != null, 10000);
            slot(8);
            run.waitFor(() -> EntityManager.target == p, 10000);
            // key 9 here would be slot 16 of 16: nothing happens, and the game goes on
            slot(9);
            // A frame tick after the empty slot shows that the game loop is still running.
            int tick = GameScreen.frameTick;
            run.waitFor(() -> GameScreen.frameTick > tick, 10000);
            // round to page 0 (four pages wrap): the world map asks for its points (516)
            turnPage();
            turnPage();
            slot(8);
            run.waitFor(() -> GameScreen.scene == 7, 10000);
        } finally {
            run.stop();
        }
    }
}
