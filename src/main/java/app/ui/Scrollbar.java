/*
 * Clips its children to a window of fixed height and scrolls them by a zero-or-negative offset
 * added to the paint position. paint resolves the height, measures the content while the offset is
 * zero, and when the content is taller than the window draws a track and thumb and calls update.
 * update moves the offset from held keys and pointer drags, using the viewTop, height and
 * contentHeight that paint stored. load reads the height from an h attribute and the children
 * until the "stb" end tag at its own depth.
 */
package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;

public final class Scrollbar extends Element
{

    /**
     * posY at the start of the last paint: the top edge of the visible window.
     */
    private short viewTop;
    /**
     * Added to posY before the children paint; 0 shows the top of the content and height -
     * contentHeight the bottom.
     */
    private int scrollOffset;
    /**
     * Window height in pixels, or an encoded value from load that paint resolves against the
     * parent.
     */
    public int height;
    /**
     * Content height measured at offset zero; -1 until then.
     */
    private int contentHeight;
    private int trackHeight;
    private int thumbOffset;
    /**
     * Pointer y from the previous update while dragging; a negative value marks that no drag is in
     * progress.
     */
    private int lastPointerY;
    /**
     * Clip rectangle of the last paint as x, y, width, height.
     */
    public int[] bounds;

    private static boolean isInsideScrollbar(Widget node)
    {
        // Walks up from node, stopping below a Form or at the root, and reports whether any
        // ancestor is a Scrollbar, not only this one.
        for (Widget p = node; p.parent != null && !(p.parent instanceof Form); p = p.parent)
        {
            if (p.parent instanceof Scrollbar)
            {
                return true;
            }
        }
        return false;
    }

    public Scrollbar(Widget parent)
    {
        super(parent);
        this.scrollOffset = 0;
        this.height      = -1;
        this.contentHeight = -1;
        this.trackHeight   = -1;
        this.thumbOffset   = -1;
        this.lastPointerY  = 0;
        this.bounds    = new int[4];
    }

    @Override
    public final TextMetrics paint(Graphics g, TextMetrics m)
    {
        if (!this.visible)
        {
            return m;
        }

        // 0xFEFFFFFF means "parent height", 0xFFFFFF00 | n means n percent of the parent height
        if (this.parent.innerHeight > 0)
        {
            // Either encoding is replaced by pixels once the parent has a height, so it is
            // resolved only once. Example: 0xFFFFFF32 with parent innerHeight 300 gives 300 * 50 /
            // 100 = 150.
            if (this.height == 0xFEFFFFFF)
            {
                this.height = this.parent.innerHeight;
            }
            else if ((this.height & 0xFFFFFF00) == 0xFFFFFF00)
            {
                this.height = this.parent.innerHeight * (this.height & 0xFF) / 100;
            }
        }

        this.viewTop = m.posY;

        // The caller's clip is saved so it can be restored before returning.
        int[] clip = new int[4];
        clip[0] = g.getClipLeft();
        clip[1] = g.getClipTop();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();

        g.setClip(m.posX, m.posY, this.outerWidth, this.height);
        this.bounds[0] = m.posX;
        this.bounds[1] = m.posY;
        this.bounds[2] = this.outerWidth;
        this.bounds[3] = this.height;

        // A negative offset moves the children up, and the clip hides whatever leaves the window.
        m.posY += this.scrollOffset;

        super.paint(g, m);

        // m.posY - viewTop equals the full content height only at offset zero. At other offsets
        // the last measurement is kept.
        if (this.scrollOffset == 0)
        {
            this.contentHeight = m.posY - this.viewTop;
        }

        // Track and thumb appear only when content overflows, and update runs only from here, so
        // scrolling input is handled only then.
        if (this.contentHeight > this.height)
        {
            this.update();
            int trackTop = this.viewTop + 15;
            int thumbTravel = this.height - 30;

            g.setColorRgb(0xFAD793);
            // Maps the offset onto the thumbTravel pixels the thumb can move. The enclosing check
            // keeps the divisor positive. Example: height 200 gives thumbTravel 170; content 400 and
            // offset -100 give 100 * 170 / 200 = 85.
            this.thumbOffset = -this.scrollOffset * thumbTravel / (this.contentHeight - this.height);

            // Three pixels in from the right edge.
            int trackX = this.outerX + this.outerWidth - 6 + 3;
            g.drawLine(trackX, (this.trackHeight >> 1) + trackTop - 10, trackX, trackTop + thumbTravel);

            m.painter.drawFrame(g, 252, this.outerX + this.outerWidth - 6 + 1, trackTop + 1 + (this.trackHeight >> 1) - 15, 0, 0);
            m.painter.drawFrame(g, 252, this.outerX + this.outerWidth - 6 + 1, trackTop + 1 + thumbTravel, 3, 0);

            int thumbX = this.outerX + this.outerWidth - 6;
            int thumbY = this.thumbOffset + trackTop - 13;
            m.painter.drawFrame(g, 251, thumbX, (this.trackHeight >> 1) + thumbY, 0, 0);
        }

        // The block always takes exactly height pixels below viewTop, whatever the content or
        // offset, so later siblings start below the window.
        m.posY = (short)(this.viewTop + this.height);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        return m;
    }

    public final void setScrollOffset(int offset)
    {
        this.scrollOffset = offset;
    }

    @Override
    public final void load(Tag tag) throws IOException
    {
        this.tagDepth = tag.getDepth();

        this.label = tag.getAttribute("ln");
        this.width = tag.getAttribute("w");

        "true".equals(tag.getAttribute("lc"));

        String hStr = tag.getAttribute("h");
        if (hStr != null)
        {
            // "120" is pixels; "%50" is half the screen height, computed now; "50%" becomes
            // 0xFFFFFF00 | 50, resolved in paint. Only the low 8 bits of the percentage survive,
            // so 300% becomes 44%.
            if (hStr.indexOf('%') < 0)
            {
                this.height = Integer.parseInt(hStr);
            }
            else if (hStr.indexOf('%') == 0)
            {
                this.height = Integer.parseInt(hStr.substring(1, hStr.length())) * GameCanvas.screenHeight / 100;
            }
            else
            {
                this.height = (Integer.parseInt(hStr.substring(0, hStr.indexOf('%'))) & 0xFF) | 0xFFFFFF00;
            }
        }
        else if (this.height == -1)
        {
            // Without h, the unset height -1 becomes the full parent height.
            this.height = 0xFEFFFFFF;
        }

    // Unlike Element.load, no r, bg, c, clearTr or tname attribute is read.
    String hotKey = tag.getAttribute("hk");
    if (hotKey != null && hotKey.length() > 0)
    {
        this.hotKey = hotKey.charAt(0);
    }

    String ic = tag.getAttribute("ic");
    if (ic != null && "".equals(ic))
    {
        this.enabled = false;
    }

    String v = tag.getAttribute("v");
    if (v != null && !"".equals(v))
    {
        this.visible = false;
        this.initiallyHidden = true;
    }

    this.readName(tag);

    do
    {
        tag.next();
        String name = tag.getName();

        if (tag.getEventType() == XmlPullParser.START_TAG)
        {
            this.readChild(tag);
            tag.require(XmlPullParser.END_TAG, name);
        }

        // Same loop as Element.load, but ending on "stb".
        if (tag.getEventType() == XmlPullParser.END_TAG && tag.getName().equals("stb") && this.tagDepth == tag.getDepth())
        {
            break;
        }
    }
    while (true);
    }

    @Override
    public final void update()
    {
        super.update();

        if (this.getRoot().screen.hasKeyInput())
        {
            // Key 10 with the focus within two line heights plus 5 pixels of the window top
            // scrolls back one line, stopping at 0. Example: line height 16 turns -40 into -24 and
            // -10 into 0.
            if (this.getRoot().screen.isKeyHeld((byte) 10))
            {
                Widget focus = this.getRoot().getFocus();

                if (focus.innerY < this.viewTop + (TextMetrics.defaultLineHeight() << 1) + 5)
                {
                    if (this.scrollOffset + TextMetrics.defaultLineHeight() < 0)
                    {
                        this.scrollOffset += TextMetrics.defaultLineHeight();
                    }
                    else if ((this.scrollOffset + TextMetrics.defaultLineHeight()) >= 0)
                    {
                        this.scrollOffset = 0;
                    }
                }

                // A focus inside a scrollbar but below the window jumps the offset to the bottom
                // of the content.
                if (isInsideScrollbar(this.getRoot().getFocus())
                        && this.getRoot().getFocus().innerY > this.viewTop + this.height)
                {
                    this.scrollOffset = this.height - this.contentHeight;
                }
            }
            else if (this.getRoot().screen.isKeyHeld((byte) 11))
            {
                Widget focus = this.getRoot().getFocus();

                // Key 11 with the focus within three line heights plus 5 pixels of the window
                // bottom scrolls on one line while content still lies below the visible bottom.
                if (focus.innerY > this.viewTop + this.height
                        - TextMetrics.defaultLineHeight() * 3 - 5)
                {
                    if (this.contentHeight > this.height - this.scrollOffset)
                    {
                        this.scrollOffset -= TextMetrics.defaultLineHeight();
                    }
                    else if ((this.contentHeight + TextMetrics.defaultLineHeight())
                            < this.height - this.scrollOffset)
                    {
                        this.scrollOffset = 0 - this.contentHeight;
                    }
                }

                // A focus inside a scrollbar that lies above the window sends the view back to the
                // top.
                if (isInsideScrollbar(this.getRoot().getFocus())
                        && this.getRoot().getFocus().innerY < this.viewTop)
                {
                    this.scrollOffset = 0;
                }
            }
            else if (this.getRoot().screen.isKeyHeld((byte) 12))
            {
                // Keys 12 and 13 only snap to the top or bottom when the focus lies outside the
                // window.
                if (isInsideScrollbar(this.getRoot().getFocus())
                        && this.getRoot().getFocus().innerY < this.viewTop)
                {
                    this.scrollOffset = 0;
                }

                if (isInsideScrollbar(this.getRoot().getFocus())
                        && this.getRoot().getFocus().innerY > this.viewTop + this.height)
                {
                    this.scrollOffset = this.height - this.contentHeight;
                }
            }
            else if (this.getRoot().screen.isKeyHeld((byte) 13))
            {
                if (isInsideScrollbar(this.getRoot().getFocus())
                        && this.getRoot().getFocus().innerY < this.viewTop)
                {
                    this.scrollOffset = 0;
                }

                if (isInsideScrollbar(this.getRoot().getFocus())
                        && this.getRoot().getFocus().innerY > this.viewTop + this.height)
                {
                    this.scrollOffset = this.height - this.contentHeight;
                }
            }
        }

        if (this.getRoot().screen.isPointerIn(this.outerX, this.viewTop,
                this.outerWidth, this.height))
        {
            int[] point = new int[2];
            this.getRoot().screen.getDragPoint(point);

            // First sample of a drag, so the delta is zero.
            if (this.lastPointerY < 0)
            {
                this.lastPointerY = point[1];
            }

            // Moving the pointer up scrolls the content up: previous y 100 and current 90 lower
            // the offset by 10. The offset is then clamped between 0 and height - contentHeight;
            // with height 200 and content 400 that is -200.
            if (this.scrollOffset <= 0
                    && this.contentHeight >= this.height - this.scrollOffset)
            {
                this.scrollOffset -= (short)(this.lastPointerY - point[1]);
            }

            if (this.scrollOffset > 0)
            {
                this.scrollOffset = 0;
            }
            else if (this.contentHeight <= this.height - this.scrollOffset)
            {
                this.scrollOffset = this.height - this.contentHeight;
            }

            this.lastPointerY = point[1];
        }

        if (this.getRoot().screen.isReleased()
                || !this.getRoot().screen.isPointerIn(this.outerX, this.viewTop,
                        this.outerWidth, this.height))
        {
            // Releasing or leaving the window ends the drag, so the next touch starts with a zero
            // delta.
            this.lastPointerY = -1;
        }
    }
}
