package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;

public final class TextElement extends Widget {

    // c - color as int (parsed from hex string)
    private int color;

    // pl - paragraph layout: 0=none, 1=center("min"), 2="s"
    private byte layoutMode;

    public TextElement(Widget parent) {
        this.color = Skin.colors[Skin.themeIndex];
        this.layoutMode = 0;
        this.parent = parent;
    }

    @Override
    public final TextMetrics paint(Graphics graphics, TextMetrics metrics) {
        if (!"".equals(text) && text != null) {
            innerX = outerX = parent.innerX;
            innerY = outerY = parent.innerY;
            innerWidth = outerWidth = parent.innerWidth;

            // Raises, never lowers, the shared line height, so the tallest element on the line
            // wins. A lone backtick asks for 15 px extra. With a 16 px font that is 19, or 34 for
            // a backtick.
            if (metrics.height < (text.equals("`") ? TextMetrics.defaultLineHeight() + 15 : TextMetrics.defaultLineHeight())) {
                metrics.height = (short) (text.equals("`") ? TextMetrics.defaultLineHeight() + 15 : TextMetrics.defaultLineHeight());
            }

            int textLength = text.length();

            // Set text color
            graphics.setColorRgb(color);

            // Word wrap the text
            String[] lines = wrapText(text, outerWidth);

            StringBuffer buffer = new StringBuffer();
            if (layoutMode == 1) {
                // Centered multi-line text
                for (int i = 0; i < lines.length; i++) {
                    drawText(graphics, lines[i], parent.innerX + (parent.outerWidth >> 1), metrics.posY + 2, 1);
                    if (i + 1 != lines.length) {
                        metrics.posY += metrics.height;
                        metrics.posX = innerX;
                    }
                }
            } else {
                // Normal flowing text with inline wrapping
                int lineWidth = 0;
                int i = 0;
                while (i < textLength) {
                    char ch = text.charAt(i);
                    // A backtick ends the line without being drawn.
                    if (ch != 0x60) { // not backtick (newline marker)
                        buffer.append(ch);
                        // Characters below 0xFF are measured one by one; all others count as one
                        // wide glyph.
                        if (ch < 0xFF) {
                            lineWidth += TextMetrics.measureChar(ch);
                        } else {
                            lineWidth += TextMetrics.cjkCharWidth();
                        }
                    }
                    // Breaks once one more wide glyph would pass the right edge innerX + outerWidth,
                    // so a line keeps that much slack.
                    if (metrics.posX + lineWidth + TextMetrics.cjkCharWidth() > innerX + outerWidth || ch == 0x60) {
                        // Draw current line buffer
                        drawText(graphics, buffer.toString(), metrics.posX, metrics.posY, 0);
                        // There is no advance after the last character unless it is a backtick, so
                        // the final draw below stays on this row.
                        if (i != textLength - 1 || ch == 0x60) {
                            metrics.posY += metrics.height;
                        }
                        metrics.posX = innerX;
                        buffer = new StringBuffer();
                        lineWidth = 0;
                    }
                    i++;
                }
                drawText(graphics, buffer.toString(), metrics.posX, metrics.posY, 0);
                // Leaves posX after the tail so the next element continues on the same line.
                metrics.posX += lineWidth;
            }
        }
        return metrics;
    }

    @Override
    public final void load(Tag tag) throws IOException {
        // Parse color attribute as hex int
        try {
            String colorStr = tag.getAttribute("c");
            if (colorStr != null && !"".equals(colorStr)) {
                color = Integer.parseInt(colorStr, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        readName(tag);

        // Parse paragraph layout (pl=min for centered)
        String pl = tag.getAttribute("pl");
        if (pl != null && pl.equals("min")) {
            layoutMode = 1;
        }
        // Layout mode 2 takes the flowing path in paint, as mode 0 does.
        if (pl != null && pl.equals("s")) {
            layoutMode = 2;
        }

        // Collect all text content (newlines treated as spaces)
        String content = tag.readText().replace('\n', ' ').replace('\r', ' ');
        if (content.trim().length() != 0) {
            setText(content);
        }

        // Skip all children until end tag 'l'
        skipUntil(tag, "l");
    }
}
