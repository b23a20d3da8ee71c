/*
 * Draws an input box in its parent's current row, edits its value from keys and accepts touches
 * inside the box. load fills name, value, kind and caption from the tag; paint places the box and
 * records the bounds that onTouch tests; handleKeys changes value and copies it into caption.
 */
package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;

/**
 * Input field (&lt;i&gt;): shows caption and carries value; every anchor command of the form
 * gets ":name=value" appended. kind 'c' is a choice set by "s:" anchors of an overlay, 't' takes
 * typed characters, any other kind takes digits.
 */
public final class InputField extends Widget {

    public String value = "";
    public String caption = "";
    public char kind = 0;

    public InputField(Widget parent) {
        this.parent = parent;
    }

    @Override
    public final TextMetrics paint(Graphics g, TextMetrics m) {
        if (!visible) return m;
        final String shown = caption != null && caption.length() > 0 ? caption : value;
        // Text 30 pixels wide gives w = 38, but w is never below four times cjkWidth.
        final int h = TextMetrics.defaultLineHeight() + 4;
        int w = textWidth(shown) + 8;
        if (w < TextMetrics.cjkWidth << 2) w = TextMetrics.cjkWidth << 2;
        // The box wraps when it would pass the parent's inner right edge, except at the start of a
        // row, so a box wider than the row is still placed.
        if (m.posX + w > parent.innerX + parent.innerWidth && m.posX != parent.innerX) {
            m.posY += m.height;
            m.posX = parent.innerX;
        }
        outerX = m.posX;
        outerY = m.posY;
        outerWidth = (short) w;
        outerHeight = (short) h;
        g.setColorRgb(getRoot().getFocus() == this ? Skin.focusColors[Skin.themeIndex] : Skin.fillColors[Skin.themeIndex]);
        g.fillRect(m.posX, m.posY, w, h);
        g.setColorRgb(Skin.borderColors[Skin.themeIndex]);
        g.drawRect(m.posX, m.posY, w, h);
        drawAlignedText(g, shown, m.posX + 4, m.posY + 2, 6, Skin.textColors[Skin.themeIndex], Skin.shadowColors[Skin.themeIndex], 0);
        // The row height grows to h + 2 so the next row starts below the box.
        if (m.height < h + 2) m.height = (short) (h + 2);
        m.posX += w + 2;
        return m;
    }

    @Override
    public final void load(Tag tag) throws IOException {
        readName(tag);
        String attr = tag.getAttribute("val");
        if (attr != null) value = attr;
        attr = tag.getAttribute("t");
        // Only the first character of "t" counts; an empty or missing attribute keeps kind at 0,
        // which takes digits.
        if (attr != null && attr.length() > 0) kind = attr.charAt(0);
        final String content = tag.readText().trim();
        // An empty body falls back to the value, so the box shows the initial value.
        caption = content.length() > 0 ? content : value;
        skipUntil(tag, "i");
    }

    @Override
    public final boolean isInteractive() {
        return true;
    }

    // Digits (or typed characters for kind 't') are appended; the left key deletes the last one
    @Override
    public final void handleKeys() {
        final GameCanvas screen = getRoot().screen;
        if (screen == null || !screen.hasKeyInput()) return;
        final int key = screen.firstKeyBit();
        // The delete key wins over typing for every kind except 'c'; a 'c' field never changes its
        // value here.
        if (kind != 'c' && screen.isKeyHeld((byte) 12)) {
            if (value.length() > 0) value = value.substring(0, value.length() - 1);
        } else if (kind == 't') {
            final int code = screen.getLastKeyCode();
            // Only printable ASCII is accepted: code 65 appends 'A', while control codes return
            // without clearing keys.
            if (code >= 32 && code < 127) value += (char) code;
            else return;
        } else if (key >= 0 && key <= 9 && kind != 'c') {
            value += (char) ('0' + key);
        } else {
            return;
        }
        caption = value;
        // Keys are cleared only after an edit, so keys this field ignores stay available to other
        // handlers.
        screen.clearKeys();
    }

    @Override
    public final boolean onTouch(int x, int y) {
        // Strict comparisons leave the border pixels outside the touch area.
        return visible && x > outerX && x < outerX + outerWidth && y > outerY && y < outerY + outerHeight;
    }
}
