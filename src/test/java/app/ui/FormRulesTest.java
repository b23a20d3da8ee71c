package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.ChatLog;
import app.game.GameData;
import app.game.GameRun;
import app.game.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the forms rest on: focus and hot keys, anchor commands, scripts, layout slips. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormRulesTest {
    private GameRun run;

    private Form show(String markup) throws Exception {
        GameScreen.instance.openStream(new ByteArrayInputStream(markup.getBytes("UTF-8")));
        run.screen();
        return GameScreen.instance.getActiveScreen();
    }

    // A form reads the keys once per painted frame.
    private void press(int keyCode) {
        run.key(keyCode);
        run.screen();
    }

    private static Element2 at(Form form, String name) {
        return form.findByName(name);
    }

    @Test
    public void focusMovesAndHotKeysFire() throws Exception {
        run = GameRun.start();
        try {
            Form form = show("<form nm='keys'><a nm='one' cmd='c:b1' hk='1'>One</a> <a nm='two' cmd='c:b2'>Two</a>`"
                    + "<a nm='three' cmd='c:b3' hk='*'>Three</a>`<i nm='n'/>"
                    + "<tb nm='b1'><l>1</l></tb><tb nm='b2'><l>2</l></tb><tb nm='b3'><l>3</l></tb></form>");
            // The backtick breaks the line: One and Two share a row, Three is below.
            assertEquals(at(form, "one").scrollY, at(form, "two").scrollY);
            assertTrue(at(form, "three").scrollY > at(form, "two").scrollY);
            assertSame(at(form, "one"), form.getFocus());
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertSame(at(form, "two"), form.getFocus());
            press(KeyEvent.KEYCODE_DPAD_DOWN);
            assertSame(at(form, "three"), form.getFocus());
            press(KeyEvent.KEYCODE_DPAD_UP);
            assertSame(at(form, "two"), form.getFocus());
            // A hot key focuses and fires its anchor: digits, then '*'.
            press(KeyEvent.KEYCODE_1);
            assertSame(at(form, "one"), form.getFocus());
            assertFalse(at(form, "b1").visible);
            press(KeyEvent.KEYCODE_STAR);
            assertFalse(at(form, "b3").visible);
            assertTrue(at(form, "b2").visible);
            // A focused digit field takes the digits instead of the hot keys.
            form.setFocus(at(form, "n"));
            press(KeyEvent.KEYCODE_1);
            press(KeyEvent.KEYCODE_2);
            assertEquals("12", ((Popup) at(form, "n")).value);
            assertFalse(at(form, "b1").visible);
            press(KeyEvent.KEYCODE_SOFT_RIGHT);

            // uk bit 8 blocks the right key.
            form = show("<form nm='blocked' uk='8'><a nm='a' cmd='a'>A</a> <a nm='b' cmd='b'>B</a></form>");
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertSame(at(form, "a"), form.getFocus());
        } finally {
            run.stop();
        }
    }

    @Test
    public void anchorCommands() throws Exception {
        run = GameRun.start();
        try {
            Form form = show("<form nm='cmds'><i nm='q' t='c'/>`<a nm='pick' cmd='m:list:7'>Pick</a>`"
                    + "<tb><a nm='fold' cmd='c:box'>-</a></tb><tb nm='box'><l>x</l></tb>"
                    + "<tab nm='tabs'><tb tname='A'><l>a</l></tb><tb tname='B'><l>b</l></tb></tab>"
                    + "<form nm='list'><a nm='two' cmd='s:2'>Two</a></form></form>");
            assertSame(at(form, "q"), form.getFocus());
            // m: stacks the nested form; the rest of the command and the field values become its command.
            ((AnchorElement) at(form, "pick")).dispatchCommand();
            Form list = form.root();
            assertEquals("list", list.getName());
            assertEquals("7:q=", list.command);
            run.screen();
            // s: puts its text and value into the owner's focused field and closes the overlay.
            ((AnchorElement) at(list, "two")).dispatchCommand();
            assertSame(form, form.root());
            assertEquals("2", ((Popup) at(form, "q")).value);
            assertEquals("Two", ((Popup) at(form, "q")).caption);
            // c: folds and unfolds an element, turning "-" into "+" and back.
            AnchorElement fold = (AnchorElement) at(form, "fold");
            fold.dispatchCommand();
            assertFalse(at(form, "box").visible);
            assertEquals("+", fold.getText());
            fold.dispatchCommand();
            assertTrue(at(form, "box").visible);
            assertEquals("-", fold.getText());
            // tab: selects a page of the tab container.
            TabContainer tabs = (TabContainer) at(form, "tabs");
            AnchorElement second = null;
            for (Object e : Container.collectFocusable(form, null)) {
                if (e instanceof AnchorElement && "tab:1".equals(((AnchorElement) e).command)) second = (AnchorElement) e;
            }
            second.dispatchCommand();
            assertEquals(1, tabs.getSelectedIndex());
            press(KeyEvent.KEYCODE_SOFT_RIGHT);

            // Any other command reaches GameScreen.handle with the field values appended: the chat
            // form's send button gives the typed line to the chat packet.
            ((Popup) ChatLog.form.findByName("txt")).value = "hey";
            ((AnchorElement) ChatLog.form.findByName("send")).dispatchCommand();
            assertEquals("hey", GameScreen.instance.chatText);
            assertEquals(ChatLog.filterChannel, GameScreen.instance.chatChannel);
            // x: asks the server for a form by name (788), which comes back as markup (12544).
            Form ask = show("<form nm='ask'><a nm='bag' cmd='x:bag.xml'>Bag</a></form>");
            ((AnchorElement) at(ask, "bag")).dispatchCommand();
            run.waitFor(() -> GameScreen.instance.findChild("bag") != null, 10000);
        } finally {
            run.stop();
        }
    }

    @Test
    public void scriptsRun() throws Exception {
        run = GameRun.start();
        try {
            // The open script runs on the first paint; disap() closes the form.
            show("<form nm='s1' open='go()'><s>function go() { disap() }</s><l>x</l></form>");
            run.screen();
            assertNull(GameScreen.instance.findChild("s1"));
            // An anchor's oc script runs after its command; unknown names do nothing, and a
            // function of the form's source gets its arguments.
            Form form = show("<form nm='s2'><s>function bye(c) { disap() }</s>"
                    + "<a nm='b' cmd='stay' oc='nothing(cmd);bye(cmd)'>Bye</a></form>");
            ((AnchorElement) at(form, "b")).dispatchCommand();
            assertNull(GameScreen.instance.findChild("s2"));
            // "ob" runs on close, and a flag of 0 keeps the form open.
            show("<form nm='s3' ob='keep():0'><l>x</l></form>");
            press(KeyEvent.KEYCODE_SOFT_RIGHT);
            assertNotNull(GameScreen.instance.findChild("s3"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void layoutSlipsStayMended() throws Exception {
        run = GameRun.start();
        try {
            // A <stb> without h takes its parent's height; a <tr> outside a <tb> is still laid out.
            Form form = show("<form nm='lay'><stb nm='s'><l>x</l></stb><tr><td><l nm='cell'>y</l></td></tr></form>");
            run.screen();
            assertEquals(form.dragY, ((Scrollbar) at(form, "s")).height);
            assertTrue(at(form, "cell").scrollY != Short.MIN_VALUE);

            // A server picture (id 270000 and up) is found after it is stored.
            InputStream in = GameData.openResource("/image/small.pic");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) bytes.write(b);
            ImageLibrary.getInstance().putPic(270001, bytes.toByteArray());
            assertNotNull(ImageLibrary.getInstance().getImage(270001, 0, 0));
        } finally {
            run.stop();
        }
    }
}
