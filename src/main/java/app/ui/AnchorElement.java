/*
 * A clickable UI element that lays out and paints a picture, text or both at the layout cursor
 * passed in a TextMetrics, stores touch rectangles in hitRects, and turns presses, fire keys and
 * touches into command dispatch. load fills its fields from an XML tag before any paint. paint
 * moves m.posX and m.posY so the next sibling continues after it, and onTouch tests against the
 * rectangles the last paint stored. dispatchCommand splits the command on ':' and then opens a
 * child form, toggles an element, fills an input field of the next form, switches tabs or passes
 * the command to the form's handler, and afterwards runs the attached scripts.
 */
package app.ui;

import app.canvas.Graphics;
import app.game.GameScreen;
import app.profile.Profiler;
import app.ui.script.StringValue;
import com.g2us.xml.Tag;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

// The anchor makes part of a text or a picture clickable.
public final class AnchorElement extends Widget {
    /**
     * Static and shared by all anchors: it holds the text colour chosen by the latest paint of any
     * anchor with text.
     */
    public static int drawColor;

    // bits in `flags` field
    static final int FLAG_HOT       = 0x01;
    /**
     * Keeps a picture from raising the line height. paint tests it as bit 1.
     */
    static final int FLAG_NO_HEIGHT = 0x02;
    static final int FLAG_EPIC      = 0x04; // picture anchor epic

    /**
     * tabIndex value that the constructor sets for every new anchor.
     */
    static final int NO_TAB_INDEX = -1;

    /**
     * Rebuilt by paint when hit regions are collected, each row being x1, y1, x2, y2. While it is
     * null, onTouch always misses.
     */
    private short[][] hitRects; // bounding rect of text fragments and pictures
    public int tabIndex; // tab index compared with the selected tab of `tabs`
    /**
     * dispatchCommand calls selectTab on it for commands starting with "tab", and drawTabLines
     * compares its selected index with tabIndex.
     */
    TabContainer tabs;
    /**
     * Time from which drawPicture next passes step 1. It moves 80 ms ahead each time it does.
     */
    private long nextStepTime;
    private int coverage; // passed to picture and icon painting
    private byte layoutMode = 0; // 0 = flow, 1 = wrapped and centred, 2 = scrolling marquee
    private int scrollOffset; // text scrolling offset
    private byte scrollCount; // counter to close the form after scrolling finishes
    /**
     * Holds FLAG_HOT, FLAG_NO_HEIGHT and FLAG_EPIC. Only load sets them.
     */
    private int flags;
    char[] hotKeys; // hot key characters
    private byte badge = 0; // number displayed over a table cell picture, 0 = don't show
    public byte type = 0; // type info
    /**
     * Starts as the current theme colour. paint and drawStyledText compare it with the theme
     * colour to choose between theme styling and this colour.
     */
    int color = Skin.themeColors[Skin.themeIndex];
    private String onClickScript = null; // sent to the runner after a command was dispatched
    private String nextFormScript = null; // sent to the runner of the next form
    private String pictureScript = null; // sent to the runner by the picture anchor 10000
    /**
     * Colon-separated, keyword first. null makes the anchor non-interactive.
     */
    String command = null; // command to be dispatched
    String value = null;
    public PackedValue picture = null;
    public boolean tabButton; // true for the buttons of a tab bar, set by TabContainer

    private String widthAttr; // width attribute, in pixels or percent of the parent width

    private int style; // packed style attribute: anchor in the high byte, shadow color below

    public AnchorElement(Widget host) {
        // Every anchor starts with no tab index, and the host becomes the parent whose inner box
        // paint lays out in.
        tabIndex = NO_TAB_INDEX;
        widthAttr = null;
        // 0x2000000 marks "no style attribute", which drawStyledText tests for.
        style = 0x2000000;
        parent = host;
    }

    // draw wrapped text lines over selection backgrounds
    private int drawTabLines(Graphics raster, String str, int x, int y, boolean pressed, int maxWidth, int buttonWidth) {
        if (maxWidth == -1) {
            // -1 stands for no width given, so lines wrap at the screen width.
            maxWidth = GameCanvas.screenWidth;
        }
        String[] lines = wrapText(str, maxWidth);
        // Only the first line is measured, plus 7 px padding. A larger buttonWidth widens the
        // background.
        int textW = textWidth(lines[0]) + 7;
        int width = textW;
        if (buttonWidth > width) {
            width = buttonWidth;
        }
        final int lineHeight = TextMetrics.defaultLineHeight();
        for (int i = 0; i < lines.length; ++i) {
            Painter.drawSelection(raster, x, y, width, (pressed) ? 0 : 2); // draw the background
        }
        // Text starts 7 px below the background top. Hover colours apply while pressed or when
        // this anchor's tab is the selected one, and theme text colours apply otherwise.
        y += 7;

        // paint menu text line after line
        if (pressed || (tabs != null && tabIndex == tabs.getSelectedIndex())) {
            if (buttonWidth > 0) {
                for (int i = 0; i < lines.length; ++i) {
                    // With buttonWidth set, text is centred in it. For example, buttonWidth 100 and
                    // textW 60 give x + 3 + 20.
                    int xx = x + 3 + (buttonWidth - textW >> 1);
                    drawAlignedText(raster, lines[i], xx, y + i * lineHeight + 2, 6, Skin.hoverColors[Skin.themeIndex], Skin.hoverShadowColors[Skin.themeIndex], 0);
                }
            } else {
                for (int i = 0; i < lines.length; ++i) {
                    drawAlignedText(raster, lines[i], x + 3, y + i * lineHeight + 2, 6, Skin.hoverColors[Skin.themeIndex], Skin.hoverShadowColors[Skin.themeIndex], 0);
                }
            }
        } else {
            if (buttonWidth > 0) {
                for (int i = 0; i < lines.length; i++) {
                    int xx = x + 3 + (buttonWidth - textW >> 1);
                    drawAlignedText(raster, lines[i], xx, y + i * lineHeight + 2, 6, Skin.textColors[Skin.themeIndex], Skin.shadowColors[Skin.themeIndex], 0);
                }
            } else {
                for (int i = 0; i < lines.length; i++) {
                    drawAlignedText(raster, lines[i], x + 3, y + i * lineHeight + 2, 6, Skin.textColors[Skin.themeIndex], Skin.shadowColors[Skin.themeIndex], 0);
                }
            }
        }

        // Returns the wrapped line count, which paint multiplies by the line height for the
        // button's hit rectangle.
        return lines.length;
    }

    private int getPicWidth(TextMetrics m) {
        // Gives 0 without a picture, so the width sums in paint also work for text-only anchors.
        return (picture != null ? m.painter.getPictureWidth(picture) : 0);
    }

    // reads string before specified char, then delete a char
    public static String readUntil(StringBuffer buffer, char separator) {
        // The separator is consumed but not returned. If it is missing, the whole buffer is
        // consumed and returned, and an empty buffer gives "". For example, "m:shop:x" returns "m"
        // and leaves "shop:x".
        StringBuffer s = new StringBuffer();
        while (buffer.length() > 0) {
            char ch = buffer.charAt(0);
            buffer.deleteCharAt(0);
            if (ch == separator) {
                break;
            }
            s.append(ch);
        }
        return s.toString();
    }

    public static final void drawFocusFrame(Graphics g, int x, int y, int w, int h, boolean steady, int kind) {
        final int FRAME_COLOR = 0xDBD018;
        if (kind == 0) { // draw frame corners, blinking unless steady
            // The corners blink with a 600 ms period and show for the first 300 ms.
            if (steady || (GameScreen.lastFrameTime % 600) < 300L) {
                // Eight 5 px strokes, two per corner, mark the box corners without drawing its
                // full edges.
                g.setColorRgb(FRAME_COLOR);
                g.drawLine(x, y, x + 5, y);
                g.drawLine(x + w - 5, y, x + w, y);
                g.drawLine(x, y + h, x + 5, y + h);
                g.drawLine(x + w - 5, y + h, x + w, y + h);
                g.drawLine(x, y, x, y + 5);
                g.drawLine(x + w, y, x + w, y + 5);
                g.drawLine(x, y + h - 5, x, y + h);
                g.drawLine(x + w, y + h - 5, x + w, y + h);
            }
        } else if (kind == 1) { // draw a bouncing marker image
            ImageLibrary.getInstance().getWidth(ImageLibrary.QITA_PIC, 0);
            // The vertical bounce runs from +15 down to −15 and back over 600 ms. For example,
            // t%600 = 0 gives 15 and t%600 = 300 gives −15.
            g.drawImage(ImageLibrary.getInstance().getImage(ImageLibrary.QITA_PIC, 1, 0), x - 8, y + Math.abs((int) (GameScreen.lastFrameTime % 600) / 10 - 30) - 15, 0);
        }
    }

    private void drawStyledText(Graphics g, String s, int x, int y, int flagMask) {
        // A style still holding the constructor value 0x2000000 means no style was set. A
        // style whose high byte is above 8 supplies the anchor from that byte and the shadow
        // colour from the low 24 bits. For example, style 0A123456 gives anchor 10 and shadow
        // 0x7123456. The comparison is on a signed int, so high bytes from 0x80 up don't pass it.
        if (command == null && style == 0x2000000) {
            // Anchors with neither a command nor a style use plain drawText with whatever colour g
            // already holds.
            drawText(g, s, x, y, flagMask);
        } else if ((style & 0xFF000000) > 0x08000000) {
            // own style: anchor and shadow color come from the style attribute
            drawAlignedText(g, s, x, y, style >> 24, g.getColor() | 0xFF000000, (style & 0xFFFFFF) | 0x7000000, flagMask);
        } else if (color != Skin.themeColors[Skin.themeIndex]) {
            // An anchor colour that differs from the theme colour also uses plain drawing, keeping
            // the colour paint set on g.
            drawText(g, s, x, y, flagMask);
        } else {
            drawAlignedText(g, s, x, y, 6, Skin.textColors[Skin.themeIndex], Skin.shadowColors[Skin.themeIndex], flagMask);
        }
    }

    /**
     * Called only with non-null text. A lone backtick counts as interactive.
     */
    private boolean isInteractiveOrBreak() {
        return command != null || text.equals("`");
    }

    private int getPicHeight(TextMetrics m) {
        return (picture != null ? m.painter.getPictureHeight(picture) : 0);
    }

    private void drawPicture(Graphics g, TextMetrics m, int x, int y, int index) {
        if (picture != null) {
            // 1 at most once every 80 ms
            int step = 0;
            // step is 1 at most once every 80 ms, however often the picture is painted.
            if (GameCanvas.lastFrameTime - nextStepTime >= 0L) {
                step = 1;
                nextStepTime = GameCanvas.lastFrameTime + 80L;
            }
            // Painted within the parent's inner width, with the direction index from the caller,
            // coverage from the cov attribute and the step from the timer above.
            m.painter.drawAnchorPicture(g, picture, x, y, parent.innerWidth, index, coverage, step);
        }
    }

    // draw wrapped text lines over selection backgrounds in fixed colors
    private static int drawButtonLines(Graphics raster, String str, int x, int offsetY, boolean pressed, int maxWidth, int buttonWidth) {
        // The same layout as drawTabLines, but starting 2 px higher, with 8 px padding and fixed
        // colours.
        int y = offsetY - 2;
        if (maxWidth == -1) {
            maxWidth = GameCanvas.screenWidth;
        }
        String[] lines = wrapText(str, maxWidth);
        int textW = textWidth(lines[0]) + 8;
        int width = textW;
        if (buttonWidth > width) {
            width = buttonWidth;
        }
        final int lineHeight = TextMetrics.defaultLineHeight();
        for (int i = 0; i < lines.length; ++i) {
            Painter.drawSelection(raster, x, y, width, (pressed) ? 0 : 2); // draw the background
        }
        y += 7;

        // paint menu text line after line
        if (buttonWidth > 0) {
            for (int i = 0; i < lines.length; ++i) {
                int xx = x + 7 + (buttonWidth - textW >> 1);
                // Colours are fixed rather than taken from the skin. The pressed state changes
                // only the background.
                drawAlignedText(raster, lines[i], xx, y + i * lineHeight + 2, 6, 0xFFFFFF1C, 0xFFFA6009, 0);
            }
        } else {
            for (int i = 0; i < lines.length; ++i) {
                drawAlignedText(raster, lines[i], x + 3, y + i * lineHeight + 2, 6, 0xFFFFFF1C, 0xFFFA6009, 0);
            }
        }
        return lines.length;
    }

    @Override
    public final TextMetrics paint(Graphics g, TextMetrics m) {
        // Nothing is drawn or laid out when invisible or when there is neither picture nor text.
        if (!visible || (picture == null && ("".equals(text) || text == null))) {
            return m;
        }
        Profiler.instance.beginSample("drawAction");

        // Hit and draw rectangle of the current text fragment: x1 and y1 are set where it starts,
        // x2 and y2 where it ends.
        short rect[] = null;
        // The outer and inner boxes both take the parent's inner box on every paint. outerY is
        // then replaced by the cursor line, so the end test can tell whether the anchor moved to a
        // later line.
        outerX = parent.innerX;
        innerX = outerX;
        outerY = parent.innerY;
        innerY = outerY;
        outerWidth = parent.innerWidth;
        innerWidth = outerWidth;
        // Hit rectangles are collected only when collectHitRegions is set. Every hitRegions use is guarded
        // by the same flag.
        Vector hitRegions = (GameCanvas.collectHitRegions) ? new Vector() : null;
        hitRects = null;
        outerY = m.posY;
        // Focus decides the pressed look throughout this method.
        boolean isFocused = (getRoot().getFocus() == this);
        // spanFull later widens the last text fragment's rectangles to the cell width.
        boolean spanFull = false;
        if (parent instanceof TableCell) {
            TableCell tc = (TableCell) parent;
            // A span mode of 1 centres the picture in the cell and stretches the text hit area
            // across it.
            if (tc.align == 1) {
                spanFull = true;
            }
            // Inside a table cell the anchor takes the cell's active state, which gives unfocused
            // interactive text a selection background.
            active = tc.active;
        }

        // draw picture, collect touch screen rectangles, change layout position and height
        if (picture != null) {
            if (parent instanceof TableCell) {
                TableCell tc = (TableCell) parent;
                // For example, inner x 10, inner width 100 and a 20 px picture give posX 10 + 50 -
                // 10 = 50.
                if (tc.align == 1 && text == null) {
                    // centre the picture in the cell
                    m.posX = (short) (innerX + (innerWidth >> 1) - (getPicWidth(m) >> 1));
                    // A parent height left at Short.MIN_VALUE skips vertical centring.
                    if (parent.innerHeight != Short.MIN_VALUE) {
                        m.posY = (short) (innerY + (parent.innerHeight >> 1) - (getPicHeight(m) >> 1));
                    }
                } else {
                    // wrap to the next line
                    if (m.posX + getPicWidth(m) > innerX + innerWidth) {
                        // A picture that doesn't fit the rest of the line moves to the start of
                        // the next line.
                        m.posY += m.height;
                        m.posX = innerX;
                    }
                }
                if (GameCanvas.collectHitRegions) {
                    if (tc.align == 1 && text == null) {
                        // the whole cell is touchable
                        hitRegions.addElement(new short[]{
                            parent.innerX, parent.innerY,
                            (short) (parent.innerX + parent.innerWidth), (short) (parent.innerY + parent.innerHeight)
                        });
                    } else {
                        hitRegions.addElement(new short[]{
                            m.posX, m.posY,
                            (short) (m.posX + getPicWidth(m)), (short) (m.posY + getPicHeight(m))
                        });
                    }
                }
            } else {
                if (m.posX + getPicWidth(m) > innerX + innerWidth) {
                    m.posY += m.height;
                    m.posX = innerX;
                }
                if (GameCanvas.collectHitRegions) {
                    hitRegions.addElement(new short[]{
                        m.posX, m.posY,
                        (short) (m.posX + getPicWidth(m)), (short) (m.posY + getPicHeight(m))
                    });
                }
            }
            // Menus take their height from style 262. Otherwise the line grows to the picture
            // height unless FLAG_NO_HEIGHT (bit 1) is set.
            if (type == 1) {
                m.height = (short) m.painter.getFrameHeight(262);
            } else if (m.height < getPicHeight(m) && (flags >> 1 & 1) == 0) {
                m.height = (short) getPicHeight(m);
            }
            // Parsed as (epic and not 10010) or 10010, which is the same as: epic flag set, or
            // picture index 10010.
            if ((flags >> 2 & 1) == 1 && picture.index != 10010 || picture.index == 10010) {
                // The border is a 30 by 30 square placed near the middle of the parent box.
                TableElement.drawBorder(g, innerX + ((innerWidth - 20) >> 1) - 5, innerY + ((this.parent.innerHeight - 20) >> 1) - 6, 30, 30);
            }

            // Only drawing depends on m.overlaps(). The cursor moves and hit regions above are
            // computed either way.
            if (m.overlaps()) {
                if (isFocused && type == 6) {
                    // A focused gd anchor fills the parent box, 2 px short of its height, behind
                    // the picture.
                    g.setColorRgb(0x6E5442);
                    g.fillRect(parent.innerX, parent.innerY, parent.innerWidth, parent.innerHeight - 2);
                }
                // pv refers to the same object as picture, so the digit change below stays in the
                // anchor.
                PackedValue pv = picture;
                if (pv.digits != null) {
                    // the last digit selects the animation frame, shifted by 80 when focused
                    pv.digits[pv.digits.length - 1] = (byte) (pv.digits[pv.digits.length - 1] % 80);
                    // The modulo keeps the value in 0..79 before the focus shift is applied, so
                    // repeated paints don't keep adding 80. For example, 83 becomes 3 unfocused
                    // and 83 again when focused.
                    if (isFocused) {
                        pv.digits[pv.digits.length - 1] += 80;
                    }
                }
                // type selects how the picture is drawn: 0 with a focus marker, 4 as a frame, 2
                // and 6 plainly, 7 with a focus box. Menus and buttons draw no picture here.
                if (type == 0) {
                    if (picture.index != 10010) {
                        drawPicture(g, m, m.posX, m.posY, (pv.flip == 1) ? 2 : 0);
                    }
                    if (isFocused) {
                        g.setColorRgb(-1);
                        // Pictures with digits get the bouncing marker shifted by half the parent
                        // width. Others get the corner frame.
                        drawFocusFrame(g, ((this.picture.digits == null) ? -1 : (this.parent.innerWidth >> 1)) + m.posX,
                                m.posY - 1, getPicWidth(m) + 1, getPicHeight(m) + 2, false, (this.picture.digits == null) ? 0 : 1);
                    }
                } else if (type == 4) {
                    // Chat anchors draw the picture index as a frame with coverage, outside
                    // drawPicture's step timer.
                    m.painter.drawFrame(g, picture.index, m.posX, m.posY, 0, coverage);
                } else if (type == 2 || type == 6) {
                    if (picture.index != 10010) {
                        drawPicture(g, m, m.posX, m.posY, 0);
                    }
                } else if (type == 7) {
                    drawPicture(g, m, m.posX, m.posY + 1, 0);
                    if (isFocused) {
                        g.setColorRgb(Skin.frameColors[Skin.themeIndex]);
                        // The imbn focus box has a fixed size of 27 by 23, whatever the picture
                        // size.
                        g.drawRect(m.posX - 1, m.posY, 27, 23);
                    }
                }

                // draw the badge number and the hot marker over a table cell
                if (parent instanceof TableCell) {
                    TableCell tc = (TableCell) parent;
                    if (badge > 0 && parent instanceof TableCell) {
                        g.setColorRgb(0xffffff);
                        // The badge is a byte, so it shows at most 127. Two digits shift it 4 px
                        // left and three digits 8 px.
                        int badgeOffset = (badge > 99) ? 8 : (badge > 9) ? 4 : 0; // bigger numbers offsets more
                        // The number sits 10 px in from the cell's right and bottom edges and is
                        // shifted further left by badgeOffset.
                        Painter.drawNumber(g, badge, tc.innerX + tc.width - 10 - badgeOffset, tc.innerY + tc.innerHeight - 10);
                    }
                    // FLAG_HOT is bit 0, so comparing with 1 tests it.
                    if ((flags & AnchorElement.FLAG_HOT) == 1) {
                        m.painter.drawFrame(g, 288, tc.innerX, tc.innerY, 0, 0);
                    }
                }
            }
            // The cursor advance depends on type: menus move 8 px, buttons don't move, and
            // everything else moves past the picture plus 2 px.
            if (type == 1) {
                m.posX += 8;
            } else if (type != 3) {
                m.posX += getPicWidth(m) + 2;
            }
        }
        if (text != null) {
            // Interactive text gets 15 px more line height than plain text.
            if (m.height < (isInteractiveOrBreak() ? TextMetrics.defaultLineHeight() + 15 : TextMetrics.defaultLineHeight())) {
                m.height = (short) (isInteractiveOrBreak() ? TextMetrics.defaultLineHeight() + 15 : TextMetrics.defaultLineHeight());
            }
            byte cjkWidth = TextMetrics.cjkCharWidth(); // cache cjk char size
            int len = text.length();

            // set the text color depending on the interaction
            drawColor = color;
            // Precedence of the text colour: focus colour first, then the pressed colour for
            // commands still using the theme colour, then the anchor's own colour.
            drawColor = isFocused ? Skin.focusColors[Skin.themeIndex]
                    : (command != null && color == Skin.themeColors[Skin.themeIndex]) ? Skin.pressedColors[Skin.themeIndex] : color;

            // Collects the drawable characters of the current line fragment.
            StringBuffer fragment = new StringBuffer();
            g.setColorRgb(drawColor); // select text color

            if (layoutMode == 2) { // draw scrolling marquee
                // The marquee moves one pixel per paint. Each time the whole text has passed, the
                // offset resets and a pass is counted.
                scrollOffset--;
                // For example, a 120 px text resets when the offset passes -120, which is one pass
                // every 121 paints.
                if (scrollOffset < -TextMetrics.measureString(text)) {
                    scrollOffset = 0;
                    scrollCount++;
                }
                if (m.overlaps()) {
                    // The marquee neither wraps nor adds hit regions.
                    drawStyledText(g, text, m.posX + scrollOffset, m.posY, 0);
                }
            } else if (layoutMode == 1 && type != 3) {
                // Wrapped layout applies to every type except buttons, which wrap in their own
                // branch. Each line is centred on posX plus half of outerWidth.
                String[] lines = wrapText(text, outerWidth);
                // The first hit rectangle spans the full outer width for one line height.
                if (GameCanvas.collectHitRegions) {
                    hitRegions.addElement(new short[]{m.posX, m.posY, (short) (m.posX + outerWidth), (short) (m.posY + m.height)});
                }
                short pos = m.posY;
                if (isFocused) {
                    for (int i = 0; i < lines.length; i++) {
                        Painter.drawSelection(g, m.posX, pos, outerWidth - 2, 0);
                    }
                }
                g.setColorRgb(drawColor); // select text color
                for (int i = 0; i < lines.length; i++) {
                    if (m.overlaps()) {
                        int y = m.posY + 2;
                        if (isInteractive()) {
                            y += 7;
                        }
                        drawStyledText(g, lines[i], m.posX + (outerWidth >> 1), y, 17);
                        // The cursor moves down between lines but not after the last, so the next
                        // sibling continues on the last line.
                        if (i < lines.length - 1) {
                            m.posY += m.height;
                            if (GameCanvas.collectHitRegions) {
                                hitRegions.addElement(new short[]{m.posX, m.posY, (short) (m.posX + outerWidth), (short) (m.posY + m.height)});
                            }
                        }
                    }
                }
            } else {
                int textY = 0;
                // Buttons with a command take this path. All other text goes through the character
                // loop below.
                if (isInteractive() && type == 3) {
                    // button: wrap to the next line when it doesn't fit
                    if (m.posX + TextMetrics.measureString(text) + 4 > innerX + outerWidth && m.posX != innerX) {
                        // Wraps only when not already at the line start, so a too-wide button
                        // doesn't produce empty lines.
                        m.posX = innerX;
                        m.posY += m.height + 3;
                    }
                    // 0 means no bw attribute, so the background width then follows the text.
                    int buttonWidth = 0;
                    if (widthAttr != null) {
                        if (widthAttr.indexOf('%') >= 0) {
                            // Percent widths scale the parent width. For example, "50%" with innerWidth
                            // 200 gives 100. Bad numbers throw here uncaught.
                            buttonWidth = Integer.parseInt(widthAttr.substring(0, widthAttr.length() - 1)) * parent.innerWidth / 100;
                        } else {
                            buttonWidth = Integer.parseInt(widthAttr);
                        }
                    }
                    // buttonX starts at the cursor, and wrapped layout then moves it so the button
                    // is centred in the parent.
                    short buttonX = m.posX;

                    // extraLines stays 0 outside wrapped layout, so the cursor isn't moved down.
                    // One wrapped line gives -1, which the check below ignores.
                    int extraLines = 0;
                    if (layoutMode == 1) {
                        String[] tmpLines = null;
                        if (outerWidth == -1) {
                            tmpLines = wrapText(text, GameCanvas.screenWidth);
                        } else {
                            tmpLines = wrapText(text, outerWidth);
                        }
                        // Each wrapped line beyond two moves the cursor down one more line. For
                        // example, 3 lines add one line height.
                        extraLines = tmpLines.length - 2;
                        // Like the two drawing methods, this measures only the first wrapped line,
                        // plus 8 px padding.
                        int w = textWidth(tmpLines[0]) + 8;
                        if (buttonWidth > w) {
                            // Centres the block in the parent. For example, innerWidth 200 and w 80
                            // shift it by 60.
                            buttonX += (parent.innerWidth - buttonWidth >> 1);
                        } else {
                            buttonX += (parent.innerWidth - w >> 1);
                        }
                    }
                    int lines;
                    // tabButton selects drawTabLines with theme colours. Otherwise
                    // drawButtonLines uses fixed colours.
                    if (tabButton) {
                        // Both drawers wrap at outerWidth and return the number of wrapped lines.
                        lines = drawTabLines(g, text, buttonX, m.posY, isFocused, outerWidth, buttonWidth);
                    } else {
                        lines = drawButtonLines(g, text, buttonX, m.posY, isFocused, outerWidth, buttonWidth);
                        if (GameScreen.displayMode == 2) {
                            m.posY -= 5;
                        }
                    }
                    if (extraLines >= 0) {
                        m.posY += (extraLines) * TextMetrics.defaultLineHeight();
                    }
                    if (tabButton) {
                        m.posX += 2;
                    }
                    // Without a width attribute, the hit width is estimated as character count
                    // times the CJK width.
                    if (GameCanvas.collectHitRegions) {
                        hitRegions.addElement((buttonWidth > 0) ? new short[]{buttonX, m.posY,
                            (short) (buttonX + buttonWidth), (short) (m.posY + m.height * lines)} : new short[]{buttonX, m.posY,
                            (short) (buttonX + (text.length() * cjkWidth)), (short) (m.posY + m.height * lines)});
                    }
                    // The cursor advances by the full unwrapped text width plus 4 px, even when
                    // the text wrapped.
                    m.posX += textWidth(text) + 4;
                    // A cursor past the right edge goes back to the line start, and a tab button
                    // moves down by all of its lines.
                    if (m.posX > innerX + outerWidth) {
                        if (tabButton) {
                            m.posY += lines * m.height;
                        } else {
                            m.posY += m.height;
                            m.posY -= 50;
                        }

                        m.posX = innerX;
                    }
                    // Buttons leave no open fragment for the shared end step, so their text is not
                    // drawn a second time.
                    rect = null;
                    textY = 0;
                } else {
                    // Two passes: the first measures the wrapped fragments and paints their
                    // selection backgrounds, and the second draws the text on top. Swapping them
                    // would hide the text.
                    if (isInteractive()) {
                        // measure the line fragments first to draw their selection backgrounds
                        Vector selectionRects = new Vector();
                        // This pass uses the same break rules as the drawing pass, so each
                        // rectangle here matches one drawn fragment.
                        short[] selectionRect = null;

                        // save cursor
                        short savedX = m.posX;
                        short savedY = m.posY;
                        // For example, with innerX 0, outerWidth 100 and a CJK width of 12, a
                        // character starting at x 90 breaks because 90 + 12 > 100.
                        for (int i = 0; i < len; i++) {
                            char ch = text.charAt(i);
                            // Breaks the line before a character of CJK width that would not fit,
                            // and at every backtick. The backtick itself is never drawn.
                            if (m.posX + TextMetrics.cjkCharWidth() > innerX + outerWidth || ch == '`') {
                                m.posY += m.height;
                                if (selectionRect != null) {
                                    selectionRect[2] = m.posX;
                                    // A closed fragment's bottom is the next line's top plus 2 px.
                                    selectionRect[3] = (short) (m.posY + 2);
                                    selectionRects.addElement(selectionRect);
                                    selectionRect = null;
                                }
                                m.posX = innerX;
                                if (ch == '`') {
                                    continue;
                                }
                            }
                            if (selectionRect == null) {
                                selectionRect = new short[4];
                                selectionRect[0] = m.posX;
                                selectionRect[1] = m.posY;
                                // textY set here is recomputed in the drawing pass.
                                textY = selectionRect[1] + 7;
                            }
                            // Characters below 0xFF are measured one by one. All others use the
                            // cached CJK width.
                            if (ch < 0xFF) {
                                m.posX += TextMetrics.measureChar(ch);
                            } else {
                                m.posX += cjkWidth;
                            }
                        }
                        if (selectionRect != null) {
                            selectionRect[2] = m.posX;
                            // The last fragment ends at its own line's bottom plus 2, since no
                            // break followed it.
                            selectionRect[3] = (short) (m.posY + m.height + 2);
                            if (spanFull) {
                                selectionRect[0] = parent.innerX;
                                selectionRect[2] = (short) (parent.innerX + parent.innerWidth - 2);
                            }
                            selectionRects.addElement(selectionRect);
                            selectionRect = null;
                        }
                        int selectionCount = selectionRects.size();
                        for (int i = 0; i < selectionCount; i++) {
                            short[] sel = (short[]) selectionRects.elementAt(i);
                            if (isFocused) {
                                // Backgrounds reach 2 px around each fragment: x - 2, y - 2 and
                                // width + 4. Focus uses look 0, an active cell look 2, and other
                                // anchors get none.
                                Painter.drawSelection(g, sel[0] - 2, sel[1] - 2, sel[2] - sel[0] + 4, 0);
                            } else if (active) {
                                Painter.drawSelection(g, sel[0] - 2, sel[1] - 2, sel[2] - sel[0] + 4, 2);
                            }
                        }

                        // restore the cursor and the text color
                        m.posX = savedX;
                        // The cursor is restored so the drawing pass lays out exactly the same
                        // fragments as the measuring pass.
                        m.posY = savedY;
                        g.setColorRgb(drawColor); // select text color
                    }

                    // draw text line after line
                    for (int i = 0; i < len; i++) {
                        char ch = text.charAt(i);
                        if (m.posX + TextMetrics.cjkCharWidth() > innerX + outerWidth || ch == '`') {
                            m.posY += m.height;
                            if (rect != null) {
                                rect[2] = m.posX;
                                // Fragments before a break close at the next line's top, while the
                                // last one closes at its own line's bottom.
                                rect[3] = m.posY;
                                if (GameCanvas.collectHitRegions) {
                                    hitRegions.addElement(rect);
                                }
                                // A finished line is drawn when the next one starts. The last
                                // fragment is drawn after the loop.
                                drawStyledText(g, fragment.toString(), rect[0], textY + 2, 0);
                                rect = null;
                                fragment = new StringBuffer();
                            }
                            m.posX = innerX;
                            if (ch == '`') {
                                continue;
                            }
                        }
                        // A fragment opens at the first character placed on a line, so a line
                        // ended at once by a backtick produces none.
                        if (rect == null) {
                            rect = new short[4];
                            rect[0] = m.posX;
                            rect[1] = m.posY;
                            // textY is the fragment's top, 7 px lower for interactive text, and
                            // fixes the y at which the fragment is drawn.
                            textY = rect[1];
                            if (isInteractive()) {
                                textY += 7;
                            }
                        }

                        // Off-screen characters are skipped but still advance the cursor, so
                        // layout doesn't depend on scrolling.
                        if (m.overlaps()) {
                            fragment.append(ch);
                        }
                        if (ch < 0xFF) {
                            m.posX += TextMetrics.measureChar(ch);
                        } else {
                            m.posX += cjkWidth;
                        }
                    }
                }

                if (rect != null) {
                    rect[2] = m.posX;
                    rect[3] = (short) (m.posY + m.height);
                    drawStyledText(g, fragment.toString(), rect[0], textY + 2, 0);
                    // A cell spanning fully makes the last hit rectangle cover the whole parent
                    // width.
                    if (spanFull) {
                        rect[0] = parent.innerX;
                        rect[2] = (short) (parent.innerX + parent.innerWidth - 2);
                    }
                    if (GameCanvas.collectHitRegions) {
                        hitRegions.addElement(rect);
                    }
                }
            }
        }

        // draw the focus frame around a focused cell
        if (m.overlaps()) {
            if (isFocused && type == 2) {
                // A focused cell anchor gets the corner frame around the whole parent box rather
                // than around its picture.
                drawFocusFrame(g, parent.innerX, parent.innerY, parent.innerWidth, parent.innerHeight, false, 0);
            }
        }

        // prepare a table of hit rectangles when they were not collected before
        if (GameCanvas.collectHitRegions && hitRects == null) {
            // hitRects was cleared at the start of this paint, so the table is rebuilt every time.
            // newInstance makes an n×4 array whose rows are then replaced by the collected
            // rectangles.
            if (hitRegions.size() > 0) {
                hitRects = (short[][]) Array.newInstance(Short.TYPE, new int[]{hitRegions.size(), 4});
                hitRegions.copyInto(hitRects);
                // outerX/outerY take the origin of the first hit rectangle.
                outerX = hitRects[0][0];
                outerY = hitRects[0][1];
            }
        }

        // add spacing when the anchor stayed on its first line
        if (outerY == m.posY && !tabButton) {
            // outerY still equals the cursor line only if nothing moved to a later line.
            m.posX += 3;
        }

        // close the form after the marquee scrolled twice
        if (scrollCount == 2) {
            // After the second full marquee pass the form is closed.
            getRoot().finish();
        }

        // Every path that passes the early return closes the sample opened above.
        Profiler.instance.endSample("drawAction");
        return m;
    }

    // setter for anchor color
    public final void setColor(int c) {
        // A colour other than the theme colour makes paint use plain drawing and drops the pressed
        // colour for commands.
        color = c;
    }

    @Override
    public final void onPress(final int w, final int h) {
        // w and h are not used. Any press dispatches the command.
        dispatchCommand();
    }

    @Override
    public final void load(Tag reader) throws IOException {
        // "-1" or an empty pic means no picture.
        String attr = reader.getAttribute("pic");
        if (attr != null && !"-1".equals(attr) && !"".equals(attr)) {
            setPicture(attr);
        }
        attr = reader.getAttribute("epic");
        if (attr != null && !"".equals(attr)) {
            // Any non-empty epic value sets the flag, and its content is not read.
            flags |= AnchorElement.FLAG_EPIC;
        }

        // width of the label
        attr = reader.getAttribute("bw");
        if (attr != null && !"".equals(attr)) {
            // bw keeps its string form, and paint parses it on every paint as a number or a
            // percentage.
            widthAttr = attr;
        }

        // Only bad hex in c/qc is caught here. Bad num, style, cov or hk values propagate.
        try {
            // color of the text label
            attr = reader.getAttribute("c");
            if (attr != null && !"".equals(attr)) {
                // c and qc are hex without a prefix, so "FF0000" gives 0xFF0000.
                color = Integer.parseInt(attr, 16);
            }

            // query color
            attr = reader.getAttribute("qc");
            if (attr != null && !"".equals(attr)) {
                fillColor = Integer.parseInt(attr, 16);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        // format attributes
        readName(reader);
        // "min" selects wrapped layout and "s" the marquee. Anything else keeps flow layout.
        attr = reader.getAttribute("pl");
        if (attr != null && attr.equals("min")) {
            layoutMode = 1;
        }
        if (attr != null && attr.equals("s")) {
            layoutMode = 2;
        }

        // cmd attribute (quasi href)
        command = reader.getAttribute("cmd");
        attr = reader.getAttribute("num");
        if (attr != null && !"".equals(attr)) {
            // Byte range applies, from −128 to 127.
            badge = Byte.parseByte(attr);
        }
        attr = reader.getAttribute("hot");
        if (attr != null && !"".equals(attr)) {
            flags |= AnchorElement.FLAG_HOT;
        }

        // Unknown names keep the type already set, which is 0 for a new anchor.
        attr = reader.getAttribute("type");
        if (attr != null) {
            if (attr.equals("menu")) {
                type = 1;
            } else if (attr.equals("cell")) {
                type = 2;
            } else if (attr.equals("but")) {
                type = 3;
            } else if (attr.equals("chat")) {
                type = 4;
            } else if (attr.equals("gd")) {
                type = 6;
            } else if (attr.equals("imbn")) {
                type = 7;
            }
        }

        // alternative text
        label = reader.getAttribute("alt");
        if (reader.getAttribute("isa") != null) {
            // Only the presence of isa matters, not its value.
            focused = true;
        }

        attr = reader.getAttribute("style");
        if (attr != null && !attr.equals("")) {
            // Any style set here also takes anchors without a command off drawStyledText's plain
            // path.
            style = Integer.parseInt(attr, 16);
        }

        attr = reader.getAttribute("nh");
        if (attr != null && !attr.equals("")) {
            flags |= AnchorElement.FLAG_NO_HEIGHT;
        }

        // read all hot keys, collect them into one line
        StringBuffer visibleKeys = new StringBuffer();
        // The "hk" attribute is a list of keys separated by '@', so the array holds one slot per
        // '@' plus one.
        attr = reader.getAttribute("hk");
        if (attr != null && attr.length() > 0) {
            StringBuffer rem = new StringBuffer(attr);
            int counter = 1;
            for (int i = 0; i < rem.length(); i++) {
                if (rem.charAt(i) == '@') {
                    counter++;
                }
            }
            // For example, "a@b@%c" has two '@', so three slots. A trailing '@' adds a slot that
            // no segment fills.
            hotKeys = new char[counter];
            // Each pass removes one segment and its '@' from rem and moves i to the next slot,
            // until rem is empty.
            for (int i = 0; rem.length() > 0;) {
                final String hotKey = readUntil(rem, '@');
                // Every segment needs at least one character, and a '%' segment needs two, or
                // charAt throws.
                if (hotKey.charAt(0) == '%') { // alternative key definition, not shown in the text
                    hotKeys[i] = hotKey.charAt(1);
                    ++i;
                    continue;
                }
                hotKeys[i] = hotKey.charAt(0);
                visibleKeys.append(hotKey.charAt(0));
                ++i;
            }
        }

        // commands sent to the runner
        onClickScript = reader.getAttribute("oc");
        nextFormScript = reader.getAttribute("ot");
        pictureScript = reader.getAttribute("of");
        value = reader.getAttribute("val");

        attr = reader.getAttribute("cov");
        if (attr != null && !"".equals(attr)) {
            // cov is decimal and reaches the picture painters as coverage.
            coverage = Integer.parseInt(attr);
        }

        // read the text
        final String content = reader.readText();
        // Visible hot key characters are put in front of the label text. For example, hk "x@%y"
        // with text "Go" gives hotKeys {'x','y'} and text "xGo".
        final String all = visibleKeys + content;
        // The label is only set when the combined text is not blank.
        if (all.trim().length() != 0) {
            // A blank label leaves text as it was, so a new anchor with neither text nor picture
            // paints nothing.
            setText(all);
        }
        skipUntil(reader, "a");
    }

    public final void setCommand(String c) {
        // Setting null makes isInteractive false and drops the pressed colour in paint.
        command = c;
    }

    @Override
    public final boolean isInteractive() {
        return command != null;
    }

    // long ids are packed digit groups, short ones are image indices
    @Override
    public final void setPicture(String s) {
        if (this.picture == null) {
            // The PackedValue is made once and reused, so a later short string changes index but
            // leaves the digits from an earlier long one.
            this.picture = new PackedValue(this);
        }
        // Strings longer than 10 characters are read as packed three-digit groups. Shorter ones
        // must be a plain integer, or parseInt throws.
        if (s.length() > 10) {
            PackedValue pv = this.picture;
            // Only lengths that are a multiple of 3 are decoded. Since the length is also over 10,
            // there are at least four groups, so slots 2 and 3 always exist. Other long strings
            // leave the digits as they were.
            if (s != null && s.length() % 3 == 0) {
                // Each three characters give one decimal group, so a 12-character string gives
                // four slots.
                int[] digits = new int[s.length() / 3];
                pv.digits = new byte[digits.length];
                // The last group is never parsed, so the last digit starts at 0. Its value is set
                // later, from focus, in paint.
                for (int i = 0; i < digits.length - 1; i++) {
                    digits[i] = Integer.parseInt(s.substring(i * 3, i * 3 + 3), 10);
                }
                // Combines groups 3 and 4 into one value (group 4 shifted left by ten bits, OR
                // group 3) and stores its high and low bytes back in those two slots. For example,
                // groups 5 and 1 give 1 << 10 | 5 = 0x405, so slot 2 becomes 4 and slot 3 becomes
                // 5.
                byte high = (byte) ((digits[3] << 10 | digits[2]) >> 8);
                byte low = (byte) (digits[3] << 10 | digits[2]);
                digits[2] = high;
                digits[3] = low;
                for (int i = 0; i < pv.digits.length; i++) {
                    pv.digits[i] = (byte) digits[i];
                    // With at least 33 characters, the eleventh group (characters 30 to 32)
                    // becomes the flip flag. A flip of 1 selects draw index 2 (drawn flipped) in
                    // paint.
                    if (s.length() >= 33) {
                        pv.flip = Integer.parseInt(s.substring(30, 33), 10);
                    }
                }
            }
        } else {
            PackedValue pv = this.picture;
            // Short strings set only the index.
            pv.index = Integer.parseInt(s);
            // Indices from 270000 up that are not loaded yet are requested from the screen, with
            // request type 0 and the original string.
            if (pv.index >= 270000 && !ImageLibrary.getInstance().ensurePicLoaded(pv.index)) {
                GameScreen.instance.requestResource((byte) 0, s);
            }
        }
    }

    // dispatch the command on fire keys, and tab commands also on direction keys
    @Override
    public final void handleKeys() {
        Form f = getRoot();
        // clearKeys runs before dispatching so a held key doesn't fire again. command must be
        // non-null when a direction key is held.
        if (f.screen != null && (f.screen.isKeyHeld((byte) 14) || f.screen.isKeyHeld((byte) 17))) {
            f.screen.clearKeys();
            dispatchCommand();
        } else if (f.screen != null && (f.screen.isKeyHeld((byte) 12) || f.screen.isKeyHeld((byte) 13)
                || f.screen.isKeyHeld((byte) 10) || f.screen.isKeyHeld((byte) 11))
                && readUntil(new StringBuffer(command), ':').equals("tab")) {
            // The tab test reads the first keyword of a copy, so command itself is not changed.
            f.screen.clearKeys();
            dispatchCommand();
        }
    }

    public final void setBadge(int badge) {
        // Values outside -128 to 127 wrap in the byte cast, so 200 becomes -56, which paint does
        // not show because it is not positive.
        this.badge = (byte) badge;
    }

    // setter for the value of the option tag
    public final void setValue(String value) {
        this.value = value;
    }

    // execute the command of the anchor
    final void dispatchCommand() {
        // command must be non-null here. InputField values and the form command are appended as
        // ":name=value" and ":cmd". For example, command "m:shop" with input field qty=2 becomes
        // "m:shop:qty=2".
        if (picture != null && picture.index == 10010) {
            return;
        }
        Form r = getRoot();
        // readUntil consumes the buffer as keywords are read, so later branches see only what
        // remains.
        StringBuffer buffer = new StringBuffer(command);
        // Only the InputField widgets among the form's focusable ones add values, in the order the
        // list gives them.
        Vector children = Form.collectFocusable(r, null);

        // append the values of all input fields of the form
        for (int i = 0; i < children.size(); ++i) {
            Widget e = (Widget) children.elementAt(i);
            if (e instanceof InputField) {
                InputField field = (InputField) e;
                buffer.append(':');
                buffer.append(field.name);
                buffer.append('=');
                buffer.append(field.value);
            }
        }

        // The form command follows the input values, as in "m:shop:qty=2:back".
        if (r.command != null) {
            buffer.append(':');
            buffer.append(r.command);
        }

        // Picture 10000 skips keyword handling: the full string goes to pictureScript as cmd, and
        // without that script nothing runs.
        if (picture != null && picture.index == 10000) {
            if (pictureScript != null) {
                r.scriptContext().setParam("cmd", new StringValue(buffer.toString()));
                r.scriptContext().execute(pictureScript);
            }
        } else {
            // extract first keyword up to the separator
            String event = readUntil(buffer, ':');

            // open the named form
            if (event.equals("m")) {
                // The second keyword names the child form. Whatever is left after it, such as
                // "qty=2", becomes that form's command.
                event = readUntil(buffer, ':');
                // An unknown form name does nothing here, but the scripts below still run.
                Form form = r.findChild(event);
                if (form != null) {
                    if (buffer.length() > 0) {
                        // The child keeps its previous command when nothing remains after its
                        // name.
                        form.command = buffer.toString();
                    }
                    r.accept(form);
                    form.scripted = true;
                }
            } else if (event.equals("c")) {
                // expand or collapse the named element
                event = readUntil(buffer, ':');

                // A name with no matching widget skips the toggle.
                Element target = (Element) Form.findWidget(event, r);
                if (target != null) {
                    // Toggles visibility. The "+"/"-" text and pictures 303/304 are then swapped
                    // to match the new state.
                    target.setVisible(!target.visible);
                    if (text != null) {
                        if (text.equals("+") && target.visible) {
                            text = "-";
                        } else if (text.equals("-") && !target.visible) {
                            text = "+";
                        }
                    } else {
                        if (picture.index > 0) {
                            if (picture.index == 303 && target.visible) {
                                picture.index = 304;
                            } else if (picture.index == 304 && !target.visible) {
                                picture.index = 303;
                            }
                        }
                    }

                    if (!target.visible) {
                        if (target.parent != null && target.parent.parent != null
                                && target.parent.parent instanceof TableElement) {
                            resetRowCounters(target.parent);
                        }
                    }

                    // When the toggled element shares this anchor's parent, a text anchor gets a
                    // trailing backtick (a forced line break) while the element is hidden, removed
                    // once it is shown.
                    if (target.parent == parent && text != null) {
                        text = (target.visible) ? text.substring(0, text.length() - 1) : text + "`";
                    }
                }
            } else if (event.equals("s")) {
                // close the form and store the selection into the focused input field of the next form
                Navigable e = r.getNext();
                // The next navigable is looked up before r.finish runs.
                if (e instanceof Form) {
                    Form top = (Form) e;
                    if (top != null && top.getFocus() instanceof InputField) {
                        InputField field = (InputField) top.getFocus();
                        field.caption = getText();
                        // The caption gets this anchor's text and the value the next keyword, so
                        // "s:42" stores "42".
                        field.value = readUntil(buffer, ':');
                    }
                }
                // The form is finished even when the next form has no focused InputField.
                r.finish();
            } else if (event.equals("tab")) {
                // change the displayed tab
                // tabs must be set for an anchor whose command starts with "tab".
                tabs.selectTab(Integer.parseInt(readUntil(buffer, ':')));
            } else { // pass the whole command to the handler
                // Unknown keywords are put back in front, so the handler receives the full command
                // string.
                buffer.insert(0, ':');
                // A command without ':' reaches the handler with one added, so "buy" becomes
                // "buy:".
                buffer.insert(0, event);
                r.notifyHandler(this, buffer.toString());
            }

            // The runner gets the buffer as left by the branch above: only the unconsumed rest for
            // "m", "s" and "tab", but the full string in the default case.
            if (onClickScript != null) {
                r.scriptContext().setParam("cmd", new StringValue(buffer.toString()));
                r.scriptContext().execute(onClickScript);
            }

            if (nextFormScript != null) {
                // nextFormScript runs in the next form's own script context, without the cmd
                // parameter.
                Navigable e = r.getNext();
                if (e instanceof Form) {
                    ((Form) e).scriptContext().execute(nextFormScript);
                }
            }
        }
    }

    public final void setCoverage(int coverage) {
        this.coverage = coverage;
    }

    public final int getBadge() {
        return badge;
    }

    @Override
    public final boolean onTouch(int x, int y) {
        Scrollbar container = getScrollbar();
        // bounds is x, y, width, height. Touches outside the scroll container's view never hit.
        if (container != null) {
            if (x < container.bounds[0] || x > container.bounds[0] + container.bounds[2]
                    || y < container.bounds[1]) {
                return false;
            }
            // A touch exactly on the view's edges still passes this test, unlike the exclusive hit
            // rectangles below.
            if (y > container.bounds[3] + container.bounds[1]) {
                return false;
            }
        }
        // Until a paint has collected hit regions, hitRects is null and every touch misses.
        if (hitRects != null && visible) {
            for (int i = 0; i < hitRects.length; ++i) {
                // Edges are exclusive, so a touch exactly on a border misses.
                if (x > hitRects[i][0] && y > hitRects[i][1] && x < hitRects[i][2] && y < hitRects[i][3]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int getPictureIndex() {
        // −1 means no picture.
        return (picture != null) ? picture.index : -1;
    }
}
