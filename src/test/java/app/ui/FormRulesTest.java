/*
 * Exercises the form engine through markup fed straight to GameScreen and painted by GameRun.
 * show() parses a form from a string and paints a frame, so the form is laid out and active before
 * it is inspected. press() pairs each key with a frame. formTakes() runs one handleKeys call on
 * its own thread, so a key handler that never returns fails the test instead of hanging it. The
 * four tests cover focus movement and hot keys; anchor command prefixes such as m:, s:, c:, tab:,
 * x: and plain commands; open, oc, close and ob scripts; and layout cases such as unsized
 * scrollbars, stray rows, cell colours, backticks and marquees. Forms are closed with the right
 * soft key or finish() before the next one is shown.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import app.canvas.Image;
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
        // The markup is read as UTF-8 bytes; the frame painted next lets the form lay itself out
        // before it is returned.
        GameScreen.instance.openStream(new ByteArrayInputStream(markup.getBytes("UTF-8")));
        run.screen();
        return GameScreen.instance.getActiveScreen();
    }

    // A form reads the keys once per painted frame.
    private void press(int keyCode) {
        run.key(keyCode);
        run.screen();
    }

    private static Widget at(Form form, String name) {
        return form.findByName(name);
    }

    // A press and release of the key, taken once by the form on another thread as a frame takes
    // it; false if that did not end.
    private boolean formTakes(Form form, int keyCode) throws InterruptedException {
        run.activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // A daemon thread does not keep the JVM alive if handleKeys never returns. The 5 s join
        // bounds the wait.
        Thread keys = new Thread(form::handleKeys);
        keys.setDaemon(true);
        keys.start();
        keys.join(5000);
        run.activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Keys are cleared whatever happened, so no held state reaches the next call.
        GameScreen.instance.clearKeys();
        return !keys.isAlive();
    }

    @Test
    public void focusMovesAndHotKeysFire() throws Exception {
        run = GameRun.start();
        try {
            Form form = show("<form nm='keys'><a nm='one' cmd='c:b1' hk='1'>One</a> <a nm='two' cmd='c:b2'>Two</a>`"
                    + "<a nm='three' cmd='c:b3' hk='*'>Three</a>`<i nm='n'/>"
                    + "<tb nm='b1'><l>1</l></tb><tb nm='b2'><l>2</l></tb><tb nm='b3'><l>3</l></tb></form>");
            // The backtick breaks the line: One and Two share a row, Three is below.
            assertEquals(at(form, "one").outerY, at(form, "two").outerY);
            assertTrue(at(form, "three").outerY > at(form, "two").outerY);
            // The first anchor takes the focus when the form opens.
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
            // b2 stays visible because "two" has no hot key and was never fired.
            assertTrue(at(form, "b2").visible);
            // A focused digit field takes the digits instead of the hot keys.
            form.setFocus(at(form, "n"));
            press(KeyEvent.KEYCODE_1);
            press(KeyEvent.KEYCODE_2);
            assertEquals("12", ((InputField) at(form, "n")).value);
            // b1 still hidden shows that the '1' went into the field and did not toggle b1 back.
            assertFalse(at(form, "b1").visible);
            // Closes this form before the next one is shown.
            press(KeyEvent.KEYCODE_SOFT_RIGHT);

            // uk bit 8 blocks the right key.
            form = show("<form nm='blocked' uk='8'><a nm='a' cmd='a'>A</a> <a nm='b' cmd='b'>B</a></form>");
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            // With the right key blocked, the focus stays on the first anchor.
            assertSame(at(form, "a"), form.getFocus());
            form.finish();

            // Down in a grid keeps the column, passing over a row whose cells hold no anchor.
            form = show("<form nm='grid'><tb><tr><td><a nm='a1' cmd='a'>A1</a></td><td><a nm='a2' cmd='a'>A2</a></td></tr>"
                    + "<tr><td><tb><l>-</l></tb></td><td><tb><l>-</l></tb></td></tr>"
                    + "<tr><td><a nm='b1' cmd='b'>B1</a></td><td><a nm='b2' cmd='b'>B2</a></td></tr></tb></form>");
            form.setFocus(at(form, "a2"));
            // The middle row's cells hold only tables, so down from a2 must skip that row and keep
            // column 2. Returning true shows that the search ended.
            assertTrue(formTakes(form, KeyEvent.KEYCODE_DPAD_DOWN));
            assertSame(at(form, "b2"), form.getFocus());
            // With every anchor hidden, up and down leave the focus where it is.
            for (String name : new String[] { "a1", "a2", "b1", "b2" }) at(form, name).setVisible(false);
            // With nothing focusable visible, up and down must end without moving the focus, and
            // without looping.
            assertTrue(formTakes(form, KeyEvent.KEYCODE_DPAD_UP));
            assertSame(at(form, "b2"), form.getFocus());
            form.setFocus(at(form, "a1"));
            assertTrue(formTakes(form, KeyEvent.KEYCODE_DPAD_DOWN));
            assertSame(at(form, "a1"), form.getFocus());
            form.finish();

            // Down from an anchor placed straight in a <tb> goes on to the next one.
            form = show("<form nm='list'><tb><a nm='l1' cmd='a'>One</a>`<a nm='l2' cmd='b'>Two</a></tb></form>");
            form.setFocus(at(form, "l1"));
            assertTrue(formTakes(form, KeyEvent.KEYCODE_DPAD_DOWN));
            assertSame(at(form, "l2"), form.getFocus());

            // Codes -5, 21 and 22 are no longer held once released.
            for (int code : new int[] { -5, 21, 22 }) {
                GameScreen.instance.keyPressed(code);
                GameScreen.instance.keyReleased(code);
            }
            // Pressing and releasing each of these codes must leave no held flag behind. The flags
            // are read while '5' is held, which shows that the held table still records real
            // presses.
            GameScreen.instance.keyPressed('5');
            assertTrue(GameScreen.instance.isKeyHeld((byte) 5));
            assertFalse(GameScreen.instance.isKeyHeld((byte) 17));
            assertFalse(GameScreen.instance.isKeyHeld((byte) 18));
            assertFalse(GameScreen.instance.isKeyHeld((byte) 20));
            GameScreen.instance.keyReleased('5');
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
            // The input field comes first, so it takes the first focus.
            assertSame(at(form, "q"), form.getFocus());
            // m: stacks the nested form; the rest of the command and the field values become its command.
            ((AnchorElement) at(form, "pick")).dispatchCommand();
            Form list = form.top();
            assertEquals("list", list.getName());
            // The nested form's command is the text after its name ("7"), then ":", then each
            // field's name=value; q is still empty.
            assertEquals("7:q=", list.command);
            // A frame lays out the stacked form before its anchor is used.
            run.screen();
            // s: puts its text and value into the owner's focused field and closes the overlay.
            ((AnchorElement) at(list, "two")).dispatchCommand();
            // After the s: command the overlay is closed and the outer form is top again.
            assertSame(form, form.top());
            assertEquals("2", ((InputField) at(form, "q")).value);
            assertEquals("Two", ((InputField) at(form, "q")).caption);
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
            // The tab container gives its page anchors commands of the form "tab:<index>". Here
            // the one for page 1 is looked up, and it stays null, failing with an NPE, if there is
            // none.
            for (Object e : Container.collectFocusable(form, null)) {
                if (e instanceof AnchorElement && "tab:1".equals(((AnchorElement) e).command)) second = (AnchorElement) e;
            }
            second.dispatchCommand();
            assertEquals(1, tabs.getSelectedIndex());
            press(KeyEvent.KEYCODE_SOFT_RIGHT);

            // A picture anchor without text that folds an element beside it gets no text.
            Form pic = show("<form nm='pic'><a nm='p' cmd='c:box' pic='304'></a><tb nm='box'><l>x</l></tb></form>");
            AnchorElement p = (AnchorElement) at(pic, "p");
            p.dispatchCommand();
            assertFalse(at(pic, "box").visible);
            p.dispatchCommand();
            assertTrue(at(pic, "box").visible);
            // Two toggles later the picture anchor still has no text, where a text anchor's "-"
            // would have become "+" and back.
            assertNull(p.getText());
            pic.finish();

            // Any other command reaches GameScreen.handle with the field values appended: the chat
            // form's send button gives the typed line to the chat packet.
            ((InputField) ChatLog.form.findByName("txt")).value = "hey";
            ((AnchorElement) ChatLog.form.findByName("send")).dispatchCommand();
            assertEquals("hey", GameScreen.instance.chatText);
            assertEquals(ChatLog.filterChannel, GameScreen.instance.chatChannel);
            // x: asks the server for a form by name (788), which comes back as markup (12544).
            Form ask = show("<form nm='ask'><a nm='bag' cmd='x:bag.xml'>Bag</a></form>");
            ((AnchorElement) at(ask, "bag")).dispatchCommand();
            // The wait covers the round trip: the request to run.server and the markup coming back
            // as a new child named "bag".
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
            // A further frame is painted before the form is looked up.
            run.screen();
            assertNull(GameScreen.instance.findChild("s1"));
            // An anchor's oc script runs after its command; unknown names do nothing, and a
            // function of the form's source gets its arguments.
            Form form = show("<form nm='s2'><s>function bye(c) { disap() }</s>"
                    + "<a nm='b' cmd='stay' oc='nothing(cmd);bye(cmd)'>Bye</a></form>");
            ((AnchorElement) at(form, "b")).dispatchCommand();
            assertNull(GameScreen.instance.findChild("s2"));
            // The close script runs once when the form is finished.
            form = show("<form nm='s4' close='count()'><l>x</l></form>");
            int[] calls = { 0 };
            // The callback sees every script call made by name; only "count" is tallied.
            form.scriptContext().setCallback((name, args) -> {
                if ("count".equals(name)) calls[0]++;
                return null;
            });
            form.finish();
            assertNull(GameScreen.instance.findChild("s4"));
            // Exactly one call shows that the close script ran once at finish.
            assertEquals(1, calls[0]);
            // "ob" runs on close, and a flag of 0 keeps the form open.
            show("<form nm='s3' ob='keep():0'><l>x</l></form>");
            press(KeyEvent.KEYCODE_SOFT_RIGHT);
            // The right soft key would normally close the form; ob's flag of 0 keeps it.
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
            // The form's inner height is taken on by a <stb> given no height.
            assertEquals(form.innerHeight, ((Scrollbar) at(form, "s")).height);
            // Short.MIN_VALUE is the y the check treats as never laid out.
            assertTrue(at(form, "cell").outerY != Short.MIN_VALUE);

            // A server picture (id 270000 and up) is found after it is stored.
            InputStream in = GameData.openResource("/image/small.pic");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies the whole bundled picture into memory byte by byte, so that it can be stored
            // under the server id.
            for (int b; (b = in.read()) != -1; ) bytes.write(b);
            ImageLibrary.getInstance().putPic(270001, bytes.toByteArray());
            assertNotNull(ImageLibrary.getInstance().getImage(270001, 0, 0));

            // A cell's colour c fills its background from the second frame on.
            form = show("<form nm='cell'><tr><td nm='red' c='ff0000' h='20'></td></tr></form>");
            // show() already painted one frame, so this screenshot is the second frame.
            Bitmap shot = run.screen();
            TableCell red = (TableCell) at(form, "red");
            int fill = shot.getPixel(red.outerX + red.outerWidth / 2, red.outerY + 10);
            // The red channel must be full, green must equal blue, and both must be at most 0x22.
            // That allows for some blending with what lies behind the cell.
            assertEquals(0xFF, fill >> 16 & 0xFF);
            assertEquals(fill >> 8 & 0xFF, fill & 0xFF);
            assertTrue((fill & 0xFF) <= 0x22);
            form.finish();

            // A backtick breaks the line and is not drawn itself.
            Image broken = Image.create(60, 60), plain = Image.create(60, 60);
            Widget.drawWrappedText(broken.getGraphics(), "a`", 0, 20, 0xFFFFFF, 60);
            Widget.drawWrappedText(plain.getGraphics(), "a", 0, 20, 0xFFFFFF, 60);
            int[] brokenPixels = new int[3600], plainPixels = new int[3600];
            broken.getPixels(brokenPixels, 0, 60, 0, 0, 60, 60);
            plain.getPixels(plainPixels, 0, 60, 0, 0, 60, 60);
            // Equal pixel arrays mean that the backtick added no visible glyph.
            assertArrayEquals(plainPixels, brokenPixels);

            // A marquee wider than 128 px closes its form after its second pass.
            String line = "A marquee line wider than 128 px";
            assertTrue(TextMetrics.measureString(line) > 128);
            show("<form nm='mq'><a pl='s'>" + line + "</a></form>");
            // At most three times the line's width in frames, stopping early once the form has
            // gone.
            for (int i = 0; i < 3 * TextMetrics.measureString(line) && GameScreen.instance.findChild("mq") != null; i++) run.screen();
            assertNull(GameScreen.instance.findChild("mq"));
        } finally {
            run.stop();
        }
    }
}
