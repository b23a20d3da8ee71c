/*
 * Lays out and paints a vertical block of child widgets read from a "tb" tag, and moves focus
 * between rows of a grid. load copies the tag's attributes into fields, then reads child tags
 * until the matching "tb" end tag. paint sizes the block from the parent's inner area and the
 * width attribute, draws an optional background picture and bars, then passes one TextMetrics
 * through every child so each paints below the last. Bar heights measured in one paint are used in
 * the next, so paint is expected to run every frame. findNext treats children as rows whose
 * children are cells, and hands off to the parent when no row in the search direction has a
 * target.
 */
package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;

public class Element extends Container
{

    /**
     * posY at which the coloured bar starts this frame; prevHeight is measured from it.
     */
    private int barTop;
    private String role;
    /**
     * Bar height measured at the end of the previous paint. It is filled before the children draw
     * because this frame's height is only known after them; zero means nothing to fill.
     */
    private int prevHeight;
    /**
     * Parsed as hexadecimal from the c attribute; paint only tests whether it is non-zero.
     */
    private int color;
    public String tabName;
    private int bgType;
    public boolean clearTr;
    char hotKey;
    String label;
    /**
     * Raw w attribute: a pixel count such as "100" or a share of the parent's inner width such as
     * "50%"; null means the full parent width.
     */
    String width;
    boolean initiallyHidden;

    public Element(Widget parent)
    {
        this.hotKey     = 0;
        this.initiallyHidden = false;
        this.tabName    = null;
        this.bgType     = 0;
        this.clearTr    = false;
        this.parent     = parent;
    }

    /**
     * Depth-first search in child order for the first non-container that reports isInteractive.
     * Containers are descended into but never returned, and null or an empty subtree yields null.
     * Visibility is not tested here.
     */
    private Widget findFirstFocusable(Widget node)
    {
        Widget focusNode = null;
        if (node instanceof Container)
        {
            for (int i = 0; i < ((Container) node).childCount(); i++)
            {
                focusNode = this.findFirstFocusable(((Container) node).child(i));
                if (focusNode != null)
                {
                    return focusNode;
                }
            }
        }
        else
        {
            if (node != null && node.isInteractive())
            {
                return node;
            }
        }
        return null;
    }

    @Override
    public TextMetrics paint(Graphics g, TextMetrics m)
    {
        // A hidden element takes no space: the metrics come back untouched.
        if (!this.visible)
        {
            return m;
        }

        if (this.parent != null)
        {
            if (this.width != null)
            {
                // Both branches centre the block in the parent. Example: parent innerX 10 and
                // innerWidth 200 with w "100" or "50%" both give width 100 and outerX 10 + (200 -
                // 100) / 2 = 60. A width that is not a number makes the parse throw.
                if (this.width.indexOf('%') < 0)
                {
                    this.outerWidth = Short.parseShort(this.width);
                    this.innerWidth = this.outerWidth;
                    this.outerX = (short)(this.parent.innerX + (this.parent.innerWidth - this.innerWidth) / 2);
                    this.innerX = this.outerX;
                }
                else
                {
                    this.outerWidth = (short)(this.parent.innerWidth * Integer.parseInt(this.width.substring(0, this.width.indexOf('%'))) / 100);
                    this.innerWidth = this.outerWidth;
                    this.outerX = (short)(this.parent.innerX + (this.parent.innerWidth - this.innerWidth) / 2);
                    this.innerX = this.outerX;
                }
            }
            else
            {
                this.outerWidth = this.parent.innerWidth;
                this.innerWidth = this.outerWidth;
                this.outerX = this.parent.innerX;
                this.innerX = this.outerX;
            }
        }

        // Short.MIN_VALUE stands for no minimum, so the check at the end cannot raise innerHeight
        // unless a background case set a value.
        int minHeight = Short.MIN_VALUE;

        if (this.bgType > 0)
        {
            ImageLibrary images = ImageLibrary.getInstance();
            switch (this.bgType)
            {
                case 1:
                    minHeight = 118;
                    // The block widens to at least the 98-pixel picture. The picture is drawn only
                    // once innerHeight is positive, which after an empty first paint happens
                    // because the end of this method set it to 118.
                    if (98 > this.innerWidth)
                    {
                        this.innerWidth = 98;
                    }
                    if (this.innerHeight > 0)
                    {
                        images.drawImage(g, ImageLibrary.UI_PIC, 56, this.innerX + (this.innerWidth - 98 >> 1) + 12, m.posY + (this.innerHeight - 98 >> 1) - 10, 2, 8, 20);
                        minHeight = 118;
                    }
                    break;
                case 2:
                    minHeight = 46;
                    if (45 > this.innerWidth)
                    {
                        this.innerWidth = 45;
                    }
                    if (this.innerHeight > 0)
                    {
                        // Four copies of picture 55 in a two-by-two layout, 45 pixels apart across
                        // and 46 down, each with a different sixth argument.
                        images.drawImage(g, ImageLibrary.UI_PIC, 55, this.innerX + (this.innerWidth - 45 >> 1) - 23, m.posY + (this.innerHeight - 45 >> 1) + 6, 0, 16, 20);
                        images.drawImage(g, ImageLibrary.UI_PIC, 55, this.innerX + (this.innerWidth - 45 >> 1) + 45 - 23, m.posY + (this.innerHeight - 45 >> 1) + 6, 2, 16, 20);
                        images.drawImage(g, ImageLibrary.UI_PIC, 55, this.innerX + (this.innerWidth - 45 >> 1) - 23, m.posY + (this.innerHeight - 45 >> 1) + 46 + 6, 1, 16, 20);
                        images.drawImage(g, ImageLibrary.UI_PIC, 55, this.innerX + (this.innerWidth - 45 >> 1) + 45 - 23, m.posY + (this.innerHeight - 45 >> 1) + 46 + 6, 3, 16, 20);
                    }
                    break;
                default:
                    break;
            }
        }

        // Starts a new line at the parent's left edge, below the previous line's height plus a
        // 3-pixel gap, with height cleared for the children. parent is used without a check here,
        // so paint needs a parent.
        m.posX = this.parent.innerX;
        m.posY += m.height + 3;
        m.height = 0;

        if (this.color != 0)
        {
            if (this.prevHeight != 0)
            {
                // Uses the height from the last frame and a colour taken from Skin.themeIndex
                // rather than from color.
                m.painter.fillBar(g, this.innerX, m.posY, this.innerWidth, this.prevHeight, Skin.themeIndex << 2);
                this.prevHeight = 0;
            }
            this.barTop = m.posY;
        }

        // The width block above reassigns innerX each frame, so this 3-pixel indent does not
        // accumulate.
        if (this.parent.selected)
        {
            this.innerX += 3;
        }

        m.posY++;

        // Taken after the one-pixel step so the role bar below starts at the first child.
        short topY = m.posY;

        for (int i = 0; i < this.childCount(); i++)
        {
            m = this.child(i).paint(g, m);
        }

        if (this.color != 0)
        {
            // Kept for the next frame's fill. Example: barTop 40 and children ending at posY 100
            // give 60.
            this.prevHeight = m.posY - this.barTop;
        }

        // A role of exactly "y" gets a bar reaching 5 pixels left and 1 right of the inner area
        // and 3 pixels below the last child.
        if (this.role != null && this.role.equals("y"))
        {
            m.painter.fillBar(g,
                    this.innerX - 5,
                    topY,
                    this.innerWidth + 6,
                    m.posY - topY + 3,
                    3);
        }

        // Example: bgType 2 with innerHeight 0 sets innerHeight to 46, so the next paint draws the
        // pictures.
        if (minHeight > this.innerHeight)
        {
            this.innerHeight = (short) minHeight;
        }

        return m;
    }

    /**
     * Moves focus between rows of a grid. child's parent is a cell, and the cell's parent is a row
     * of this element, so column is the cell's index in that row and rowIndex the row's index here.
     * Direction 0 searches rows above and 1 rows below, in the same column. When no row yields a
     * target, or child is not in a row of this element (rowIndex -1), the parent is asked. child's
     * parent and grandparent must be Containers.
     */
    @Override
    public final Widget findNext(Widget child, byte direction)
    {
        Container childCell  = (Container) child.parent;
        Container childRow   = (Container) childCell.parent;
        int column           = childRow.indexOf(childCell);
        int rowIndex         = this.indexOf(childRow);

        // Direction 0 walks rowIndex down from the child's row, reading the same column in each
        // row; rows whose child at column is null are skipped.
        if (direction == 0)
        {
        rows:
            while (rowIndex >= 0)
            {
                if (rowIndex >= 0 && this.childCount() > 0)
                {
                    rowIndex--;
                    Container row = (Container) this.child(rowIndex);

                    if (row != null && row.child(column) != null)
                    {
                        Container cell = (Container) row.child(column);
                        int tabIndex = 0;

                        // A tab button keeps its tab position: the cell's child at the button's
                        // tabIndex is tried, otherwise the first child.
                        if (child instanceof AnchorElement && ((AnchorElement)child).tabButton)
                        {
                            tabIndex = ((AnchorElement)child).tabIndex;
                        }

                        if (cell != null && cell.childCount() > 0 && cell.child(tabIndex).visible)
                        {
                            if (cell.child(tabIndex).isInteractive())
                            {
                                return cell.child(tabIndex);
                            }

                            if (cell.child(tabIndex) instanceof Element)
                            {
                                // descend through first children until a visible interactive node is found
                                Widget node = cell.child(tabIndex);
                                // Follows first children only. A visible interactive container on
                                // the way is returned, while reaching a non-container that fails
                                // the test abandons this cell for the row above.
                                do
                                {
                                    if (!(node instanceof Container))
                                    {
                                        continue rows;
                                    }
                                    node = ((Container) node).child(0);
                                }
                                while (node == null || !node.visible || !node.isInteractive());
                                return node;
                            }
                        }
                    }
                }
            }
        }
        else if (direction == 1)
        {
            // Direction 1 walks rowIndex up until it passes the last child, skipping null rows and
            // null or empty cells.
            while (rowIndex >= 0 && rowIndex < this.childCount())
            {
                rowIndex++;
                if (rowIndex < this.childCount() && this.childCount() > 0)
                {
                    Container row = (Container) this.child(rowIndex);
                    if (row == null || row.child(column) == null)
                    {
                        continue;
                    }

                    Container cell = (Container) row.child(column);
                    int tabIndex = 0;

                    if (child instanceof AnchorElement && ((AnchorElement)child).tabButton)
                    {
                        tabIndex = ((AnchorElement)child).tabIndex;
                    }

                    if (cell == null || cell.childCount() <= 0)
                    {
                        continue;
                    }

                    if (cell.child(tabIndex).visible)
                    {
                        if (cell.child(tabIndex).isInteractive())
                        {
                            return cell.child(tabIndex);
                        }

                        if (cell.child(tabIndex) instanceof Element)
                        {
                            // A cell without an interactive leaf moves on to the next row down.
                            Widget node = this.findFirstFocusable(cell.child(tabIndex));
                            if (node != null)
                            {
                                return node;
                            }
                        }
                    }
                }
            }
        }

        // Any other direction, or a search with no target, asks the parent to search from this
        // element's own position.
        return this.parent.findNext(this, direction);
    }

    @Override
    public void load(Tag tag) throws IOException
    {
        // Kept so that only a "tb" end tag at this same depth ends the loop below, not one
        // belonging to a nested element.
        this.tagDepth = tag.getDepth();

        this.label = tag.getAttribute("ln");
        this.role  = tag.getAttribute("r");
        this.width = tag.getAttribute("w");

        "true".equals(tag.getAttribute("lc"));

        String hk = tag.getAttribute("hk");
        if (hk != null && hk.length() > 0)
        {
            this.hotKey = hk.charAt(0);
        }

        String ic = tag.getAttribute("ic");
        // An ic attribute that is present but empty disables the element; absent or non-empty
        // leaves it enabled.
        if (ic != null && "".equals(ic))
        {
            this.enabled = false;
        }

        String v = tag.getAttribute("v");
        // Any non-empty v value hides the element, whatever its text.
        if (v != null && !"".equals(v))
        {
            this.visible   = false;
            this.initiallyHidden = true;
        }

        String bg = tag.getAttribute("bg");
        if (bg != null && !"".equals(bg))
        {
            this.bgType = Integer.parseInt(bg);
        }

        String c = tag.getAttribute("c");
        if (c != null && !"".equals(c))
        {
            // Hexadecimal, so "FF" gives 255.
            this.color = Integer.parseInt(c, 16);
        }

        String clearTr = tag.getAttribute("clearTr");
        if (clearTr != null && !"".equals(clearTr))
        {
            this.clearTr = true;
        }

        String tName = tag.getAttribute("tname");
        // An empty tname is stored too; only a missing one leaves tabName null.
        if (tName != null)
        {
            this.tabName = tName;
        }

        this.readName(tag);

        do
        {
            // name is taken before readChild moves the parser, so require can check that the child
            // stops on its own end tag.
            tag.next();
            String name = tag.getName();

            if (tag.getEventType() == XmlPullParser.START_TAG)
            {
                this.readChild(tag);
                tag.require(XmlPullParser.END_TAG, name);
            }

            if (tag.getEventType() == XmlPullParser.END_TAG && tag.getName().equals("tb") && this.tagDepth == tag.getDepth())
            {
                break;
            }
        }
        while (true);
    }
}
