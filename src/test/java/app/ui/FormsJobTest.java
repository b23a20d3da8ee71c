/*
 * Enters the world through GameRun.enterWorld and drives forms with key presses, taps and the back
 * button, checking that each form opens, moves its focus, fires its command and closes. Input is
 * followed by run.screen() so that a frame is painted and the input is read. The helper open waits
 * for GameScreen.instance to hold a child of the given name and paints once before returning it.
 * Values that reach the server are checked through run.server.received, which is polled with
 * waitFor because they arrive after the frame. The run is kept in a field and is always stopped in
 * the finally block.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.GameRun;
import app.game.GameScreen;
import app.net2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsJobTest {
    private GameRun run;

    // A form reads the keys once per painted frame.
    private void press(int keyCode) {
        run.key(keyCode);
        // Without this paint the form has not read the key yet, and the focus assertions that
        // follow would still see the old focus.
        run.screen();
    }

    private Form open(String name) {
        // Polls for up to 10000 ms. The extra paint means a frame has been drawn with the form
        // before the caller reads its focus or bounds.
        run.waitFor(() -> GameScreen.instance.findChild(name) != null, 10000);
        run.screen();
        return GameScreen.instance.findChild(name);
    }

    private String focused(Form form) {
        // Assumes the focused element is an AnchorElement; focus on any other kind of element
        // makes the cast throw ClassCastException.
        return ((AnchorElement) form.getFocus()).command;
    }

    @Test
    public void localAndServerFormsTakeKeysTapsAndClose() throws Exception {
        run = GameRun.enterWorld();
        try {
            // A local form: the arrows move the focus, fire sends the command to GameScreen.handle,
            // whose exitPath:1 stops the auto-walk; the anchor's script closes the form.
            Player.getInstance().autoWalk = true;
            GameScreen.instance.openScreen("/xml/exitPath.xml");
            Form path = open("exitPath");
            // The form opens with its focus on exitPath:1. Pressing right and then left moves it
            // to exitPath:0 and back, so the anchor order is tested in both directions.
            assertEquals("exitPath:1", focused(path));
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals("exitPath:0", focused(path));
            press(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("exitPath:1", focused(path));
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(Player.getInstance().autoWalk);
            assertNull(GameScreen.instance.findChild("exitPath"));
            // The form is gone at once, but 777 reaches the server later, so it is polled for
            // rather than asserted.
            run.waitFor(() -> run.server.received.contains(new Integer(777)), 10000);

            // The right soft key closes the top form; a tap fires the anchor under it.
            GameScreen.instance.openScreen("/xml/exitStay.xml");
            open("exitStay");
            // The soft-key close is checked on one instance; the form is then opened again to test
            // the tap path.
            press(KeyEvent.KEYCODE_SOFT_RIGHT);
            assertNull(GameScreen.instance.findChild("exitStay"));
            GameScreen.instance.openScreen("/xml/exitStay.xml");
            Form stay = open("exitStay");
            // the first release makes the anchors record where they were drawn
            run.tap(stay.outerX + stay.outerWidth / 2, stay.outerY + stay.outerHeight - 4);
            run.screen();
            assertNotNull(GameScreen.instance.findChild("exitStay"));
            // After the first tap the focus is still on exitStay:1 and its outer box is known, so
            // a tap 4 pixels in from its top-left corner lands on it.
            AnchorElement yes = (AnchorElement) stay.getFocus();
            assertEquals("exitStay:1", yes.command);
            run.tap(yes.outerX + 4, yes.outerY + 4);
            assertNull(GameScreen.instance.findChild("exitStay"));
            run.waitFor(() -> run.server.received.contains(new Integer(12546)), 10000);

            // A server form: the quick menu's bag (slot 2 of page 0) asks with 788, the stand-in
            // answers with the markup (12544); back closes it.
            Player.getInstance().page = 0;
            press(KeyEvent.KEYCODE_3);
            assertNotNull(open("bag"));
            assertTrue(run.server.received.contains(new Integer(788)));
            // Back through the activity closes the server form, as the soft key closed the local
            // one.
            run.activity.onBackPressed();
            assertNull(GameScreen.instance.findChild("bag"));
        } finally {
            run.stop();
        }
    }
}
