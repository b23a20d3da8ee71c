/*
 * Lays out and draws one table row read from a "tr" tag: load reads the row's height, colour and
 * marker attributes and its child cells, and paint places those cells side by side. paint first
 * turns each child TableCell's percent, fixed or automatic width into a column width. It then
 * draws cell backgrounds and borders using the row height kept from the previous paint, and paints
 * each cell, growing rowHeight to the tallest one. The TextMetrics passed in carries the drawing
 * position in and the position for the next row out. When the "m" attribute is present, paint also
 * renders the level map into a clipped strip that moves with the row.
 */
package app.ui;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameScreen;
import app.profile.Profiler;
import app.render.Drawable;
import app.render.TileView;
import com.g2us.xml.Tag;
import game.world.LevelManager;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;

public final class TableElement extends Container {
    /**
     * Minimum row height in pixels, set from the "h" or "ah" attribute; 0 when neither is given.
     */
    private int height;
    private boolean hasMarker;
    /**
     * Row top used for the last map scroll, so each paint scrolls the map only by how far the row
     * has moved since.
     */
    private int savedY;
    /**
     * Row height found by the last paint; the next paint uses it to size backgrounds and borders
     * before the cells are painted again.
     */
    public int rowHeight;
    /**
     * Source image for the icon; paint copies it once into GameScreen.packageIconCopy and draws
     * only the copy.
     */
    public static Image packageIcon;

    /**
     * Draws a framed box in the current skin's colours: solid edges, one-pixel patterned columns
     * at both sides, an inner outline in the text colour, and shadow lines along the top and
     * bottom.
     */
    public static void drawBorder(Graphics gc, int x, int y, int w, int h) {
        gc.setColorRgb(Skin.colors[Skin.themeIndex]);
        gc.fillRect(x, y + 1, w, 1);
        gc.fillRect(x, y + h, w, 1);
        gc.fillRect(x, y + 1, 3, h - 1);
        gc.fillRect((x + w) - 2, y + 1, 3, h - 1);
        drawPattern(gc, x, y, 1, h + 2, Skin.shadows[Skin.themeIndex], Skin.colors[Skin.themeIndex]);
        drawPattern(gc, x + w, y, 1, h + 2, Skin.shadows[Skin.themeIndex], Skin.colors[Skin.themeIndex]);
        gc.setColorRgb(Skin.textColors[Skin.themeIndex]);
        gc.drawRect(x + 2, y + 2, w - 4, h - 3);
        gc.setColorRgb(Skin.shadows[Skin.themeIndex]);
        gc.fillRect(x, y, w, 1);
        gc.fillRect(x, y + h + 1, w + 1, 1);
    }

    public TableElement(Widget parent) {
        this.rowHeight = 0;
        this.savedY = 25;
        this.parent = parent;
    }

    @Override
    public final TextMetrics paint(Graphics g, TextMetrics m) {
        // A hidden row takes no height and leaves the metrics untouched, so the next row starts
        // where this one would have.
        if (!this.visible) {
            this.rowHeight = 0;
        } else {
            short y = m.posY;
            // Under a parent Element with clearTr or a label, the stored height is dropped, so no
            // backgrounds are drawn until the cells are measured again.
            if (this.parent instanceof Element && (((Element) this.parent).clearTr || ((Element) this.parent).label != null)) {
                this.rowHeight = 0;
            }
            this.outerWidth = this.innerWidth = this.parent.innerWidth;
            // The outer width equals the parent's inner width, and the inner width is one pixel
            // less.
            this.innerWidth = (short) (this.innerWidth - 1);
            short parentX = this.parent.innerX;
            this.outerX = parentX;
            this.innerX = parentX;
            short parentY = this.parent.innerY;
            this.outerY = parentY;
            this.innerY = parentY;
            if (this.hasMarker) {
                int clipX = g.getClipLeft();
                int clipY = g.getClipTop();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                if (GameScreen.instance.findChild("creatSc") != null) {
                    if (GameScreen.sceneCache != null) {
                        // The row's vertical movement is shifted left 16 bits before scrolling;
                        // for example, y going from 25 to 40 passes 15 << 16 = 983040.
                        LevelManager.map.scrollBy(0, y - this.savedY << 16);
                        this.savedY = y;
                        // Centres the level horizontally, e.g. clipWidth 240 and width 176 give x 32;
                        // the top never goes above y 25.
                        g.setClip(clipWidth - LevelManager.currentLevel.width >> 1, (y - 27 < 25) ? 25 : (y - 27), LevelManager.currentLevel.width - 2, LevelManager.currentLevel.height);
                        g.clipRect(clipWidth - LevelManager.currentLevel.width >> 1, y - 27, LevelManager.currentLevel.width - 2, LevelManager.currentLevel.height);
                        LevelManager.map.render(true);
                        // Restoring the saved clip keeps the cells painted afterwards from being
                        // cut to the map strip.
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                } else {
                    if ((GameScreen.instance.findChild("sr") != null) && (GameScreen.sceneCache != null)) {
                        LevelManager.map.scrollBy(0, y - this.savedY << 16);
                        this.savedY = y;
                        // Same scroll-and-clip steps as above, but over the row's own inner area
                        // widened by 6 pixels, with a fixed height of 105.
                        g.setClip(this.innerX - 4, y < 25 ? 25 : y, this.innerWidth + 6, 105);
                        g.clipRect(this.innerX - 4, y, this.innerWidth + 6, 105);
                        LevelManager.map.render(true);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (GameScreen.instance.findChild("pkg") != null) {
                        // The icon is copied only on the first paint that needs it and then
                        // reused.
                        if (GameScreen.packageIconCopy == null) {
                            GameScreen.packageIconCopy = Image.copyOf(packageIcon);
                        }
                        // Every tile in the current view is marked dirty each time the icon is
                        // drawn.
                        TileView.current.markAllDirty();
                        g.drawImage(GameScreen.packageIconCopy, this.innerX + 38, y + 6, 0);
                    }
                }
            }
            int childCount = this.childCount();
            if (childCount > 0) {
                Profiler.instance.beginSample("Tr");
                // Each entry starts at 0, meaning "auto"; hidden cells get -1 and fixed cells
                // their width.
                int[] colWidths = new int[childCount];
                int fixedTot = 0;
                int fixedCount = 0;
                int hiddenCount = 0;
                int childIdx = 0;
                while (childIdx < childCount) {
                    TableCell cell = (TableCell) this.child(childIdx);
                    if (!cell.visible) {
                        colWidths[childIdx] = -1;
                        ++hiddenCount;
                    } else if (cell.unitType == 1) {
                        // Percent of the inner width, e.g. innerWidth 199 and width 25 give 49. A
                        // nonzero percent that rounds to 0 becomes 1, so the cell does not also
                        // get an auto share.
                        colWidths[childIdx] = this.innerWidth * cell.width / 100;
                        if (colWidths[childIdx] == 0 && cell.width != 0) {
                            colWidths[childIdx] = 1;
                        }
                        fixedTot += colWidths[childIdx];
                        ++fixedCount;
                    } else if (cell.unitType == 2) {
                        colWidths[childIdx] = cell.width;
                        fixedTot += colWidths[childIdx];
                        ++fixedCount;
                    }
                    ++childIdx;
                }
                // Remaining width is shared among visible cells without a fixed width
                if (childCount - hiddenCount - fixedCount > 0) {
                    // For example, innerWidth 200, fixed widths totalling 80 and 3 auto cells give 40
                    // each. The remainder of the integer division is left unused.
                    int autoAlloc = (this.innerWidth - fixedTot) / (childCount - hiddenCount - fixedCount);
                    childIdx = 0;
                    while (childIdx < childCount) {
                        if (colWidths[childIdx] == 0) {
                            colWidths[childIdx] = autoAlloc;
                        }
                        ++childIdx;
                    }
                }
                int minHeight = this.height;
                int cellX = this.outerX;
                m.posY = y;
                if (this.rowHeight != 0) {
                    m.height = (short) this.rowHeight;
                    // 1 only when the parent Element has a label other than "h"; then only cells
                    // with align 1 get a border, otherwise every cell does.
                    int plainRow = this.parent instanceof Element && !(((Element) this.parent).label == null) && !((Element) this.parent).label.equals("h") ? 1 : 0;
                    // Backgrounds use the height from the previous paint and are drawn only when
                    // m.overlaps() is true and that height exceeds 2.
                    if (m.overlaps() && this.rowHeight > 2) {
                        childIdx = 0;
                        while (childIdx < childCount) {
                            TableCell cell = (TableCell) this.child(childIdx);
                            cell.innerHeight = (short) this.rowHeight;
                            // Hidden cells drop to width 0, so they draw nothing and don't move
                            // cellX.
                            if (colWidths[childIdx] < 0) {
                                colWidths[childIdx] = 0;
                            }
                            // A nonzero bgColor fills with the skin's border colour rather than
                            // the cell's own colour; otherwise a nonzero fillColor draws a pattern
                            // of that colour and a lighter mix.
                            if (cell.bgColor != 0) {
                                fillColorRect(g, cellX, m.posY, colWidths[childIdx], this.rowHeight, Skin.borderColors[Skin.themeIndex]);
                            } else if (cell.fillColor != 0) {
                                g.setColorRgb(cell.fillColor);
                                drawPattern(g, cellX, m.posY, colWidths[childIdx], this.rowHeight, cell.fillColor, Drawable.addColors(cell.fillColor, 2236962));
                            }
                            if (plainRow == 0) {
                                drawBorder(g, cellX, y, colWidths[childIdx], this.rowHeight);
                            } else if (cell.align == 1) {
                                drawBorder(g, cellX, y, colWidths[childIdx], this.rowHeight);
                            }
                            cellX += colWidths[childIdx];
                            ++childIdx;
                        }
                    }
                }
                Profiler.instance.endSample("Tr");
                int nextCellX = this.outerX;
                childIdx = 0;
                while (childIdx < childCount) {
                    Widget cellEl = this.child(childIdx);
                    // A hidden cell still marked -1 takes no width.
                    if (colWidths[childIdx] < 0) {
                        colWidths[childIdx] = 0;
                    }
                    cellEl.outerX = (short) nextCellX;
                    cellEl.outerY = (short) y;
                    // Content sits 2 pixels inside each edge: a 40-pixel column gives innerX
                    // outerX + 2 and innerWidth 36.
                    cellEl.innerX = (short) (cellEl.outerX + 2);
                    cellEl.innerY = (short) (cellEl.outerY + 2);
                    cellEl.outerWidth = (short) colWidths[childIdx];
                    cellEl.innerWidth = (short) (cellEl.outerWidth - 4);
                    nextCellX += cellEl.outerWidth;
                    m.posX = cellEl.innerX;
                    m.posY = cellEl.innerY;
                    // Each cell starts painting at its own inner corner with zero height, and
                    // reports back where its content ended.
                    m.height = 0;
                    m = cellEl.paint(g, m);
                    // Cell bottom relative to the row top, at least 1; for example, y 100 with a
                    // returned posY 110 and height 12 gives 22.
                    int cellBottom = m.posY + m.height - y;
                    if (cellBottom <= 0) {
                        cellBottom = 1;
                    }
                    if (this.rowHeight < cellBottom) {
                        this.rowHeight = cellBottom;
                    }
                    if (this.rowHeight < minHeight) {
                        this.rowHeight = minHeight;
                    }
                    // A cell gets the height known after it is painted, so a cell before a taller
                    // one keeps the smaller value until the next paint.
                    cellEl.innerHeight = (short) this.rowHeight;
                    ++childIdx;
                }
            }
            // The next element starts at the parent's left edge, just below this row.
            m.posX = this.parent.innerX;
            m.posY = (short) (this.rowHeight + y);
            m.height = 0;
        }
        return m;
    }

    @Override
    public final void load(Tag tag) throws IOException {
        // The depth is kept so the read loop stops at this row's own closing tag, not at a nested
        // "tr".
        this.tagDepth = tag.getDepth();
        this.readName(tag);
        String value = tag.getAttribute("h");
        if (value != null) {
            // A trailing '%' makes the height relative to the screen height
            if (value.indexOf('%') >= 0) {
                value = value.trim();
                // For example, "50%" with screenHeight 320 gives 50 * 320 / 100 = 160.
                this.height = (short) (Short.parseShort(value.substring(0, value.length() - 1)) * GameCanvas.screenHeight / 100);
            } else {
                this.height = Short.parseShort(value);
            }
        }
        value = tag.getAttribute("ah");
        if (value != null) {
            // Read after "h", so "ah" wins when both are given.
            this.height = Short.parseShort(value);
        }
        value = tag.getAttribute("c");
        if (value != null) {
            // Parsed as hex, so "FF0000" gives 16711680.
            this.fillColor = Integer.parseInt(value, 16);
        }
        if (tag.getAttribute("m") != null) {
            this.hasMarker = true;
            // The first map scroll is then measured from the parent's top rather than from 25.
            this.savedY = this.parent.innerY;
        }
        // Each child start tag goes to readChild, and the parser then skips to that tag's end; the
        // loop ends on the "tr" end tag at the stored depth.
        do {
            tag.next();
            String tagName = tag.getName();
            if (tag.getEventType() == XmlPullParser.START_TAG) {
                this.readChild(tag);
                tag.skipTo(XmlPullParser.END_TAG, tagName);
            }
        } while ((tag.getEventType() != XmlPullParser.END_TAG) || (!tag.getName().equals("tr")) || (this.tagDepth != tag.getDepth()));
    }
}
