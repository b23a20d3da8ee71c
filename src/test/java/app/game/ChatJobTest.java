package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.net2.Player;
import app.ui.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobTest {
    /**
     * Set by each test, because the helpers below press keys and pump through it.
     */
    private GameRun run;

    // A form reads the keys once per painted frame.
    private void press(int keyCode) {
        run.key(keyCode);
        run.screen();
    }

    private String focus() {
        // Null when nothing in the chat form holds focus, so a name comparison can't throw.
        return ChatLog.form.getFocus() == null ? null : ChatLog.form.getFocus().getName();
    }

    private void moveTo(String name) {
        // Steps focus right at most 30 times. The assertion fails the test if the named element
        // was never reached.
        for (int i = 0; i < 30 && !name.equals(focus()); i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(name, focus());
    }

    private void say(String line) {
        moveTo("txt");
        // Android's KEYCODE_A..KEYCODE_Z are consecutive, so this types lowercase letters only;
        // other characters map to unrelated keys.
        for (char c : line.toCharArray()) press(KeyEvent.KEYCODE_A + c - 'a');
        moveTo("send");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private boolean overlayHas(String text) {
        for (int i = 0; i < ChatLog.messages.size(); i++) {
            // Matches a substring, since the overlay holds rendered lines that carry a prefix and
            // name around the text.
            if (((String) ChatLog.messages.elementAt(i)).indexOf(text) >= 0) return true;
        }
        return false;
    }

    /** A '<' with no '>' after it ends the line; a coloured line that wraps keeps its last line. */
    @Test
    public void unclosedTagAndWrappedColour() throws Exception {
        run = GameRun.startOffline();
        try {
            // The '<' with no closing '>' cuts "a<b" to "a". The line joins the prefix, the name,
            // a full-width colon and the text.
            ChatLog.addMessage((byte) 6, 7L, "bob", "a<b", false, "[w]");
            assertEquals("[w]bob：a", ChatLog.messages.lastElement());
            StringBuffer text = new StringBuffer("<a c='FF0000'>");
            // Twelve repetitions make the coloured text long enough to wrap over several lines.
            for (int i = 0; i < 12; i++) text.append("redtext ");
            ChatLog.addMessage((byte) 6, 7L, "bob", text.append("end").toString(), false, "[w]");
            // the last line is kept, and opens with the colour again
            String last = (String) ChatLog.messages.lastElement();
            assertTrue(last, last.startsWith("<FF0000") && last.endsWith("end "));
        } finally {
            run.stop();
        }
    }

    @Test
    public void lineSentAndEchoedOnTheChosenChannel() throws Exception {
        run = GameRun.enterWorld();
        try {
            // The quick menu's chat entry "07" is slot 2 of page 2 on the stand-in's wheel: key 3.
            Player.getInstance().page = 2;
            press(KeyEvent.KEYCODE_3);
            // The chat form opens asynchronously, so the test pumps until the screen has a "chatf"
            // child, then draws once more.
            run.waitFor(() -> GameScreen.instance.findChild("chatf") != null, 10000);
            run.screen();
            // "ctb" is the form's log element; its child count shows how many lines the shown
            // channel holds.
            Element log = (Element) ChatLog.form.findByName("ctb");

            // World, the channel the form opens on: the line comes back into the log and the overlay.
            say("hi");
            run.waitFor(() -> overlayHas("hi"), 10000);
            assertEquals(1, log.childCount());
            // The last overlay line carries colour code 6, the one world lines get here.
            assertEquals(6, ((Integer) ChatLog.messageColors.lastElement()).intValue());

            // Team: its own log, empty so far; the next line goes out on channel 1 and comes back there.
            moveTo("c1");
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(1, ChatLog.filterChannel);
            // Switching the filter to channel 1 empties the log view, so the earlier world line is
            // not shown.
            assertEquals(0, log.childCount());
            say("yo");
            run.waitFor(() -> overlayHas("yo"), 10000);
            assertEquals(1, ((Integer) ChatLog.messageColors.lastElement()).intValue());
            assertEquals(1, log.childCount());
            assertTrue(run.server.received.contains(new Integer(4608)));
        } finally {
            run.stop();
        }
    }
}
