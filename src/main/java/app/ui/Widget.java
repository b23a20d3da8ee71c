/*
 * Forms the base of a tree of UI elements read from markup with the Tag pull parser. parse reads
 * the root tag name, builds the matching subclass with a null parent (or a Form from a canvas and
 * listener), lets its load consume the element, then requires the document to end. Elements link
 * only upward through parent, which findNext, getRoot, getScrollbar and resetRowCounters walk. The
 * static half holds shared helpers: a markup-aware text drawer and height measurer that must agree
 * line for line, a greedy word wrapper, gradients cached by size and colours, themed buttons and
 * tooltips, and a ten-slot particle ring, all in unsynchronised static state.
 */
package app.ui;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameData;
import app.game.GameScreen;
import app.render.Drawable;
import app.render.LruCache;
import app.render.QualityConfig;
import app.render.TextRenderer;
import com.g2us.xml.ParserException;
import com.g2us.xml.Tag;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import org.xmlpull.v1.XmlPullParser;

/**
 * Subclasses must implement paint; every other hook here does nothing or returns a neutral value
 * until it is overridden.
 */
public abstract class Widget {

    // Colors
    public static final int[][] colors = { { 14333035, 10315041, 5648384, 15504158, 5846820, 2424832, 16747520, 2053447, 15325070, 10637312 } };
    /**
     * An LruCache of up to five entries, shared by all widgets.
     */
    public static LruCache imageCache = new LruCache(5); // LRU cache
    static {
        // Runs once, when the class is first initialised; only IOException is caught, so any other
        // exception from the decode stops class initialisation.
        try {
            // The decoded image is not kept here; the lasting effect is that a failed load turns
            // QualityConfig.transparency off.
            Image.decode(GameData.openResource("/a.png")); // Pre-load main UI image
        } catch (IOException e) { QualityConfig.transparency = false; e.printStackTrace(); }
    }
    
    // Spawn particle system
    private static int spawnIndex;
    /**
     * Three parallel arrays with one slot per particle. A spawnLife of 0 marks a free slot, and
     * spawnIndex only grows and is taken modulo 10.
     */
    private static int[] spawnX = new int[10], spawnY = new int[10], spawnLife = new int[10];
    
    // Pattern cache
    private static LruCache patternCache = new LruCache(10);
    /**
     * Used only as a cache key; int arithmetic wraps for large colors. For 10x5 with both colors
     * 0: ((405*79+5)*79+0)*79+0 = 199712000.
     */
    private static int hash(int width, int height, int color1, int color2) { return (((width + 395) * 79 + height) * 79 + color1) * 79 + color2; }

    // Element fields
    int fillColor;
    /**
     * The outer and inner boxes, each as x, y, width and height in shorts; all eight start at
     * Short.MIN_VALUE, not 0.
     */
    short outerX = Short.MIN_VALUE, outerY = Short.MIN_VALUE, outerWidth = Short.MIN_VALUE, outerHeight = Short.MIN_VALUE, innerX = Short.MIN_VALUE, innerY = Short.MIN_VALUE, innerWidth = Short.MIN_VALUE, innerHeight = Short.MIN_VALUE;
    boolean visible = true;
    String name = null;
    /**
     * Upward link only, with null marking a root; findNext, getRoot, getScrollbar and
     * resetRowCounters all follow it.
     */
    Widget parent = null;
    String text = null;
    String label = null;
    boolean focused = false;
    public boolean enabled = true;
    public boolean selected = false;
    public boolean active = true;
    
    /**
     * Lay out and draw the element
     * 
     * @param g Graphics object
     * @param m Text metrics
     */
    public abstract TextMetrics paint(Graphics g, TextMetrics m);
    
    /**
     * Handle a press on the widget
     * 
     * @param x
     * @param y
     */
    public void onPress(int x, int y) { }
    
    /**
     * Get next element to focus
     * 
     * @param element Currently focused element
     * @param direction Search direction
     * @return 
     */
    public Widget findNext(Widget element, byte direction) { return this.parent != null ? this.parent.findNext(element, direction) : null; }
    
    /**
     * Load widget start tag attributes
     * 
     * @param tag
     * @throws IOException
     */
    public void load(Tag tag) throws IOException { }
    
    /**
     * 
     * Load/parse UI file
     * 
     * @param inputStream InputStream of file
     * @param rootName Expected root tag name
     * @throws ParserException 
     * @throws IOException
     */
    public final void loadFrom(InputStream inputStream, String rootName) throws ParserException, IOException {
        Tag tag = new Tag();
        // A null encoding lets the pull parser pick the input encoding itself, whereas both parse
        // methods pass UTF-8.
        tag.setInput(inputStream, null);
        tag.next();
        // The document must open with the expected root tag, or require fails before any attribute
        // is read.
        tag.require(XmlPullParser.START_TAG, rootName);
        // load must consume the root's children and stop on the root's closing tag, because the
        // next check runs without advancing.
        this.load(tag);
        tag.require(XmlPullParser.END_TAG, rootName);
        // Anything after the root other than the end of the document, such as a second root
        // element, makes the next require throw.
        tag.next();
        tag.require(XmlPullParser.END_DOCUMENT, null);
        // The stream is closed only once every check has passed; if an exception escapes, closing
        // it is left to the caller.
        inputStream.close();
    }
    
    /**
     * Parse a widget from a UI stream
     * 
     * @return 
     */
    public static Widget parse(InputStream inputStream) {
        Widget element = null;
        try {
            Tag tag = new Tag();
            tag.setInput(inputStream, "UTF-8");
            // After this first event getName is the root tag name, and that name alone picks the
            // subclass.
            tag.next();
            final String type = tag.getName();
            // Every element starts with a null parent. A "form" root is only accepted by the
            // overload that takes a canvas and listener.
            if ("tb".equals(type)) element = new Element(null);
            else if ("stb".equals(type)) element = new Scrollbar(null);
            else if ("tr".equals(type)) element = new TableElement(null);
            else if ("td".equals(type)) element = new TableCell(null);
            else if ("a".equals(type)) element = new AnchorElement(null);
            else if ("l".equals(type)) element = new TextElement(null);
            else if ("i".equals(type)) element = new InputField(null);
            else if ("br".equals(type)) element = new LineBreak(null);
            else if ("sep".equals(type)) element = new Separator(null);
            else if ("tab".equals(type)) element = new TabContainer(null);
            else element = null;
            // An unknown root name leaves element null, so load throws NullPointerException; the
            // catch prints it and null is returned. A failure after construction still returns the
            // partly loaded element.
            element.load(tag);
            // Unlike loadFrom, there is no END_TAG check here: a single next after load must land
            // directly on END_DOCUMENT.
            tag.next();
            tag.require(XmlPullParser.END_DOCUMENT, null);
            // The stream is closed only on success; any exception skips this close and the stream
            // stays open.
            inputStream.close();
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return element;
    }
    
    /**
     * Parse a widget or a form from a UI stream
     * 
     * @return 
     */
    public static Widget parse(InputStream inputStream, GameCanvas canvas, NodeCallback listener) {
        // Follows the single-argument parse but adds "form" as a root, built from canvas and
        // listener; every other name still gets a null parent.
        Widget element = null;
        try {
            Tag tag = new Tag();
            tag.setInput(inputStream, "UTF-8");
            tag.next();
            final String type = tag.getName();
            if ("form".equals(type)) element = new Form(canvas, listener);
            else if ("tb".equals(type)) element = new Element(null);
            else if ("stb".equals(type)) element = new Scrollbar(null);
            else if ("tr".equals(type)) element = new TableElement(null);
            else if ("td".equals(type)) element = new TableCell(null);
            else if ("a".equals(type)) element = new AnchorElement(null);
            else if ("l".equals(type)) element = new TextElement(null);
            else if ("i".equals(type)) element = new InputField(null);
            else if ("br".equals(type)) element = new LineBreak(null);
            else if ("sep".equals(type)) element = new Separator(null);
            else if ("tab".equals(type)) element = new TabContainer(null);
            else element = null;
            // As in the other overload, an unknown root name fails here, and the caught exception
            // leaves the method returning null.
            element.load(tag);
            tag.next();
            tag.require(XmlPullParser.END_DOCUMENT, null);
            inputStream.close();
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return element;
    }
    
    /**
     * Handle click event on widget
     */
    public void onRelease(int x, int y) { }
    
    /**
     * Query if element can have user interactions
     * 
     * @return 
     */
    public boolean isInteractive() { return false; }
    
    /**
     * Handle drag event on widget
     */
    public void onDrag(int x, int y) { }
    
    /**
     * Handle touch event on widget
     */
    public boolean onTouch(int x, int y) { return false; }
    
    /**
     * Set the widget's picture from its id text
     */
    public void setPicture(String key) { }
    
    /**
     * Handle the keys held while the widget has focus
     */
    public void handleKeys() { }
    
    /**
     * Get the index of the widget's picture
     * 
     * @return -1 when the widget has no picture
     */
    public int getPictureIndex() { return -1; }

    /**
     * Return this element if it has the given name
     * 
     * @param name Element name
     * @return
     */
    public Widget findByName(String name) { return (this.name != null && this.name.equals(name)) ? this : null; }
    
    /**
     * Set widget text
     * 
     * @param text Widget text to set
     */
    public final void setText(String text) { this.text = text; }
    
    /**
     * Get widget's root form
     * 
     * @return 
     */
    public final Form getRoot() { Widget node = this; while (node.parent != null) node = node.parent; return (Form) node; }
    
    /**
     * Get container of element
     * 
     * @return 
     */
    public final Scrollbar getScrollbar() { for (Widget node = this; node.parent != null; node = node.parent) if (node.parent instanceof Scrollbar) return (Scrollbar) node.parent; return null; }
    
    /**
     * Get widget's text
     * 
     * @return 
     */
    public final String getText() { return this.text; }
    
    /**
     * Get widget name property
     * 
     * @return 
     */
    public final String getName() {
        
        return this.name;
        
    }
    
    /**
     * Skip to end tag
     * 
     * @param tag Tag object
     * @param name Tag name
     * @throws IOException
     */
    protected static void skipUntil(Tag tag, String name) throws IOException {
        while (!name.equals(tag.getName()) || tag.getEventType() != XmlPullParser.END_TAG) tag.next();
    }
    
    /**
     * Read name property from tag
     * 
     * @param tag Tag object
     */
    final void readName(Tag tag) {
        
        // Read widget name
        this.name = tag.getAttribute("nm");
        
    }
    
    /**
     * Set widget visibility
     * 
     * @param visible Element visible/invisible
     */
    public final void setVisible(boolean visible) { this.visible = visible; }
    
    /**
     * Measure parsed string width
     * 
     * @param text String to measure
     * @return 
     */
    public static int textWidth(String text) { return TextMetrics.measureString(text); }
    
    // Register a particle at (x, y) and draw all live particles
    public static void spawnParticle(Graphics g, int x, int y) {
        // Ten-slot ring buffer: the eleventh spawn overwrites the first. Particles only age when
        // this runs, so each call adds one and advances all.
        spawnX[spawnIndex % spawnX.length] = x; spawnY[spawnIndex % spawnX.length] = y; spawnLife[spawnIndex % spawnX.length] = 1; ++spawnIndex;
        // Slots are walked in index order, not spawn order, so once the ring has wrapped the
        // newest particle may be drawn before older ones.
        for (int index = 0; index < spawnX.length; ++index) {
            if (spawnLife[index] > 0) {
                // Life is bumped before drawing, so a particle is drawn with life 2 to 11 over ten
                // calls, sinking 2 px per call (4 to 22 px).
                ++spawnLife[index];
                // Positions are stored as given and mapped through Drawable.toScreenX and
                // toScreenY on every draw, so a change of that mapping between calls moves live
                // particles too. Frames 0x10C and 0x10D each get their own random offsets.
                GameScreen.gameData.drawFrame(g, 0x10C, Drawable.toScreenX(spawnX[index]) - 8 + GameData.randomBelow(10), Drawable.toScreenY(spawnY[index]) - 10 + GameData.randomBelow(5) + (spawnLife[index] << 1), 0, 0);
                GameScreen.gameData.drawFrame(g, 0x10D, Drawable.toScreenX(spawnX[index]) - 8 + GameData.randomBelow(10), Drawable.toScreenY(spawnY[index]) - 12 + GameData.randomBelow(5) + (spawnLife[index] << 1), 0, 0);
            }
            
            // The reset comes after drawing, so the call that raises life to 11 still draws the
            // particle once before the slot is freed.
            if (spawnLife[index] > 10) spawnLife[index] = 0;
        }
    }
    
    /**
     * setColor receives the whole int, so callers pass ARGB values such as drawProgressBar's
     * 0x80FFFFFF.
     */
    public static void fillColorRect(Graphics g, int x, int y, int width, int height, int color) { g.setColor(color); g.fillRect(x, y, width, height); }

    // Draw a vertical gradient, cached as an image when small
    public static void drawPattern(Graphics g, int x, int y, int width, int height, int color1, int color2) {
        // A zero or negative width or height draws nothing and never touches the cache.
        if (height <= 0 || width <= 0) return;
        // Up to 2048 pixels, e.g. 64x32, the gradient is rendered once into a cached image; larger
        // areas such as 100x30 are redrawn row by row on every call.
        if (width * height <= 2048) {
            
            // Get pattern from cache
            Image pattern = (Image) patternCache.get(hash(width, height, color1, color2));
            
            // Pattern not in cache
            if (pattern == null) {
                
                // The pattern is built once per key; later calls with the same size and colours
                // reuse the cached image, and the cache keeps at most ten patterns.
                pattern = Image.create(width, height);
                // Rows are filled through the pattern's own Graphics, not g, so the cached image
                // does not depend on where it is later drawn.
                final Graphics g2 = pattern.getGraphics();
                
                // Fill gradient line by line
                final int[] data = new int[height]; TextRenderer.fillGradient(data, color1, color2);
                // data holds one color per row from TextRenderer.fillGradient; each row is a 1-px
                // fill.
                for (int yy = 0; yy < height; ++yy) { g2.setColorRgb(data[yy]); g2.fillRect(0, yy, width, 1); }
                
                // Add to cache
                patternCache.put(hash(width, height, color1, color2), pattern);
                
            }
            
            // Draw cached pattern
            g.drawImage(pattern, x, y, 20);
        }
        
        else {
            
            // Fill gradient line by line
            final int[] data = new int[height]; TextRenderer.fillGradient(data, color1, color2);
            // The same row fill as the cached path, but drawn straight into g at the target offset
            // and kept nowhere.
            for (int yy = 0; yy < height; ++yy) { g.setColorRgb(data[yy]); g.fillRect(x, y + yy, width, 1); }
            
        }
    }
    
    /**
     * The box is a fixed 120 px wide; text wraps at 116 to clear the 2 px inset on each side.
     * Height is line count times lineHeight plus 4.
     */
    public static final void drawTooltip(Graphics g, String text, int x, int y, byte side) {
        // Stays 0, the untransformed arrow, for an anchor on the left half.
        int arrowTransform = 0; // Arrow frame
        
        // Parse text to lines
        final String[] lines = wrapText(text, 116);
        
        // Calculate height of tooltip
        final int height = lines.length * TextMetrics.lineHeight + 4;
        // The arrow starts at the anchor x and moves only in the right-half case.
        int arrowX = x;
        
        // On the right half the arrow is mirrored and sits 29 px left of x; otherwise frame
        // 0 is used.
        if (x > GameCanvas.screenWidth >> 1) { arrowTransform = Painter.FLIP; arrowX = x - 29; }
        
        // Get x position of tooltip
        int boxX;
        // The box normally starts 40 px left of x and is clamped at the left edge, so x 30 gives
        // boxX 0.
        if (x - 40 < 0) boxX = 0; else boxX = x - 40;
        // A box passing the right edge is pulled back to end 10 px inside; with screenWidth 240
        // and x 220 it starts at 110 instead of 180.
        if (boxX + 120 > GameCanvas.screenWidth) boxX = boxX - (boxX + 120 - GameCanvas.screenWidth) - 10;
        
        // Get y position of tooltip
        int boxY, arrowY;
        // Side 0 puts the box 30 px below y with the arrow 3 px below y; any other side puts it 30
        // px above, the arrow on its bottom edge, with the frame chosen by whether a right-side
        // frame was set.
        if (side == 0) { boxY = y + 30; arrowY = y + 3; }
        else { boxY = y - 30 - height; arrowY = boxY + height; if (arrowTransform > 0) arrowTransform = Painter.ROT180; else arrowTransform = Painter.FLIP_ROT180; }
        
        // Draw tooltip background
        g.setColorRgb(16381166); g.fillRoundRect(boxX, boxY, 120, height, 8, 8);
        // The outer ring lies one pixel outside the box on every side, 122 px wide and height + 2
        // tall; the inner ring sits on the box edge itself.
        g.setColorRgb(1839879); g.drawRoundRect(boxX - 1, boxY - 1, 122, height + 2, 10, 10);
        g.setColorRgb(9137478); g.drawRoundRect(boxX, boxY, 120, height, 10, 10);
        
        // Draw tooltip arrow image
        g.setColorRgb(349796); GameScreen.gameData.drawFrame(g, 0x156, arrowX, arrowY, arrowTransform, 0);
        
        // Draw line by line
        for (int k = 0; k < lines.length; ++k) TextRenderer.getInstance().drawStyledString(g, lines[k], boxX + 2, boxY + 2 + TextMetrics.lineHeight * k, 1, -16427420, -16427420);
    }
    
    /**
     * The current graphics color, forced opaque, is the text color; the theme text color is the
     * second color.
     */
    public static void drawText(Graphics g, String text, int x, int y, int flagMask) { drawAlignedText(g, text, x, y, 1, g.getColor() | 0xFF000000, 0xFF000000 | Skin.textColors[Skin.themeIndex], flagMask); }
    
    /**
     * Markup: '{' plus exactly six hex digits sets the color for everything after it, '}' is
     * skipped without restoring the default, and '`' starts a new line. Fewer than six characters
     * after '{', or non-hex digits, make substring or parseInt throw.
     */
    public static void drawWrappedText(Graphics g, String text, int x, int y, int defaultColor, int maxWidth) {
        // Null or empty text draws nothing and makes no renderer call.
        if (text == null || text.length() == 0) return;
        final TextRenderer renderer = TextRenderer.getInstance();
        
        // linewidth counts only the visible characters of the current line; markup characters
        // never add to it.
        int linewidth = 0; char ch;
        // Colours are forced opaque, the default here and every {RRGGBB} value below.
        int color = defaultColor | 0xFF000000;
        for (int k = 0; k < text.length(); ++k) {
            
            // Read char
            ch = text.charAt(k);
            
            // Style string
            if (ch == '{') { color = Integer.parseInt(text.substring(k + 1, k + 7), 16) | 0xFF000000; k += 6; }
            else if (ch != '}') {
                
                // Backtick starts a new line
                if (ch == '`') {
                    // Draws what appendChar has gathered for this line at the current y, before
                    // the cursor moves down.
                    renderer.drawBuffered(g, x, y, '\b');
                    
                    // Cursor to next line
                    y += TextMetrics.lineHeight;
                    
                    // Reset line width
                    linewidth = 0;
                    
                    // The backtick itself is not drawn
                    continue;
                }
                
                // Buffer char
                renderer.appendChar(ch, color, 0xFF000000);
                
                // Measure linewidth
                linewidth += renderer.charWidth(ch);
                
                // Line is longer than allowed -> newline
                if (linewidth >= maxWidth - TextMetrics.cjkWidth) {
                    // Breaks once the line reaches maxWidth minus one wide-character width, even
                    // mid-word; with maxWidth 100 and cjkWidth 12 that is at 88 px. measureHeight
                    // uses the same test and must stay in step with it.
                    renderer.drawBuffered(g, x, y, '\b');
                    
                    // Cursor to next line
                    y += TextMetrics.lineHeight;
                    
                    // Reset line width
                    linewidth = 0;
                }
            }
        }
        
        // Draw remaining text
        if (linewidth != 0) renderer.drawBuffered(g, x, y, '\b');
    }
    
    /**
     * AnchorElement.drawColor is a one-shot override: any value other than 0 and the theme
     * highlight and shadow colors replaces color2 for this call.
     */
    public static void drawAlignedText(Graphics g, String text, int x, int y, int width, int maskColor, int color2, int flagMask) {
        
        // Check anchor element color
        if (AnchorElement.drawColor != Skin.highlightColors[Skin.themeIndex] && AnchorElement.drawColor != Skin.shadowColors[Skin.themeIndex] && AnchorElement.drawColor != 0) color2 = AnchorElement.drawColor;
        // Cleared every time so the override never reaches the next text drawn.
        AnchorElement.drawColor = 0;
        
        // Calculate x align offset
        int x_align = 0;
        // Bit 1 centres horizontally, bit 8 right-aligns; if both are set bit 8 wins, being
        // checked second. Bits 2 and 32 work the same way vertically.
        if ((flagMask & 1) != 0) x_align = TextRenderer.getInstance().stringWidth(text) >> 1;
        // The width is measured on the text as passed, the same string that drawStyledString then
        // draws.
        if ((flagMask & 8) != 0) x_align = TextRenderer.getInstance().stringWidth(text);
        
        // Calculate y align offset
        int y_align = 0;
        // With a 16 px font, bit 2 raises the text 8 px and bit 32 raises it 16 px.
        if ((flagMask & 2) != 0) y_align = TextRenderer.getInstance().currentFont.getHeight() >> 1;
        if ((flagMask & 32) != 0) y_align = TextRenderer.getInstance().currentFont.getHeight();
        
        // Draw aligned and styled text
        TextRenderer.getInstance().drawStyledString(g, text, x - x_align, y - y_align, width, maskColor, color2);
        
    }
    
    // CJK and full-width characters
    private static boolean isWideChar(int c) { return (c >= 0x2E80 && c < 0xAC00) || (c >= 0xF900 && c < 0xFB00) || (c >= 0xFF00 && c < 0xFFE0); }
    
    // Index after the next word or wide character starting at offset
    private static int findBreak(String string, int offset) {
        // Precondition: offset is below string.length(). A wide character is a break unit of its
        // own.
        if (isWideChar(string.charAt(offset))) ++offset;
        else {
            // Holds the position of the next space at or after offset, or -1 if there is none.
            int wordEnd;
            // indexOf returns 0 only when scanning from index 0 of a string that starts with a
            // space; that space is stepped over so the first word is not empty.
            while (true) { wordEnd = string.indexOf(' ', offset); if (wordEnd != 0) break; ++offset; }
            
            // With no later space the word runs to the end; otherwise the break falls just after
            // the space, so "ab cd" from 0 gives 3 and wrapText trims the space.
            if (wordEnd == -1) wordEnd = string.length(); else ++wordEnd;
            
            // The character at offset is already known not to be wide, so the scan starts after it
            // and the result is always past the start, which keeps wrapText advancing.
            ++offset;
            while (offset < wordEnd) {
                // A wide character inside a word ends the word just before it, so CJK runs break
                // between any two characters; "ab" plus two wide characters, from 0, gives 2.
                if (isWideChar(string.charAt(offset))) return offset;
                ++offset;
            }
            
            // With no wide character inside, the unit runs through the space that ends the word.
            offset = wordEnd;
        }

        // For a wide character this is offset + 1, so a string of two wide characters yields 1
        // from 0 and then 2 from 1.
        return offset;
    }
    
    /**
     * Greedy wrap: a line grows by findBreak units until the trimmed text is wider than maxWidth.
     * Null or empty input yields one empty line, never an empty array. A backtick ends a line and
     * is dropped; "abc d`ef" gives "abc d" and "ef" when both fit.
     */
    public static String[] wrapText(String string, int maxWidth) {
        // Returning one empty line means drawTooltip sizes a one-line box, lineHeight + 4 tall,
        // for null or empty text.
        if (string == null || "".equals(string)) return new String[] { "" };
        final Vector lines = new Vector();
        final int length = string.length();
        int lineStart = 0;
        // Holds the last candidate that fitted; it is the line added when the next unit overflows.
        String line = null;
        // Each pass adds one line. When even the first unit is too wide, characters are dropped
        // from its end until the rest is strictly narrower than maxWidth: if "abcdefgh" is too
        // wide but "abcde" fits, the line is "abcde" and the next starts at "fgh". If no prefix
        // fits, the whole unit stays on its line.
        while (true) {

            // Only the first backtick at or after the current line start counts, and it is
            // searched for afresh on each line.
            final int backtick = string.indexOf('`', lineStart);

            // Current and next line index
            int lineEnd = lineStart;
            // lineEnd marks the end of the longest prefix known to fit; breakEnd is the end of the
            // unit being tried next.
            int breakEnd = findBreak(string, lineEnd);
            
            // Parse line with given max width
            while (true) {

                // Break up string
                if (backtick >= 0 && backtick < breakEnd) breakEnd = backtick;
                // Trimming stops the trailing space included by findBreak from counting toward the
                // width.
                final String candidate = string.substring(lineStart, breakEnd).trim();

                // String width > maxWidth
                if (TextMetrics.measureString(candidate) > maxWidth) {
                    
                    // No space on line
                    if (lineEnd == lineStart) {
                        
                        // Remove chars
                        for (int k = candidate.length() - 1; ; --k) {
                            
                            // Nothing fits: keep the whole word
                            if (k <= 0) { lineEnd = breakEnd; line = candidate; break; }
                            
                            // Remove last char
                            line = candidate.substring(0, k);
                            
                            // Start new line
                            if (TextMetrics.measureString(line) < maxWidth) { lineEnd += k; break; }
                            
                        }
                        
                    }
                    
                    // If an earlier candidate fitted, lineEnd and line still hold it and the
                    // overflowing word starts the next line.
                    break;
                    
                }

                // Breakline
                if (breakEnd == backtick) { lineEnd = breakEnd + 1; line = candidate; break; }

                // Line end reached
                if (breakEnd >= length) { lineEnd = breakEnd; line = candidate; break; }

                // String width < maxWidth -> increase break
                lineEnd = breakEnd;
                line = candidate;
                // findBreak always returns an index past breakEnd, so the inner loop keeps
                // advancing.
                breakEnd = findBreak(string, breakEnd);
                
            }
            
            // Add line to vector
            lines.addElement(line);
            
            // End of string reached
            if (lineEnd >= length) break;
            
            // Set new parse point
            lineStart = lineEnd;
            
        }
        
        // Create line array
        final String[] array = new String[lines.size()];
        // copyInto keeps line order, and the array always has at least one element.
        lines.copyInto(array);
        return array;
    }
    
    /**
     * Follows drawWrappedText's markup and break rules so the height matches the drawn lines. A
     * break on the last character adds no line, because nothing is left to draw after it. Null or
     * empty text gives 0, anything else at least one line.
     */
    public static int measureHeight(String text, int maxWidth) {
        if (text == null || text.length() == 0) return 0;
        final TextRenderer renderer = TextRenderer.getInstance();
        // Starts at one line, so a single short word already measures lineHeight.
        int height = TextMetrics.lineHeight;
        
        int linewidth = 0;
        // As in drawWrappedText, '{' skips its six digits and the loop step passes the brace
        // itself; no digits are parsed here, so malformed markup cannot throw.
        for (int k = 0; k < text.length(); ++k) {
            
            // Read char
            char ch = text.charAt(k);
            
            // Skip styled text
            if (ch == '{') k += 6;
            else if (ch == '}') { }
            else {
                
                // Backtick starts a new line
                if (ch == '`') { height += TextMetrics.lineHeight; linewidth = 0; continue; }
                
                // Measure linewidth
                linewidth += renderer.charWidth(ch);
                
                // Line is longer than allowed -> newline
                if (linewidth >= maxWidth - TextMetrics.cjkWidth && k != text.length() - 1) { height += TextMetrics.lineHeight; linewidth = 0; }
            }
        }
        
        return height;
    }
    
    /**
     * Reset table row counters up to the root form
     * 
     * @param element embedded element
     */
    public static void resetRowCounters(Widget element) {
        
        // Clears rowHeight on every TableElement up to the first Form. The element must be a Form
        // or have one among its ancestors; a Form argument changes nothing.
        for (Widget node = element; !(node instanceof Form); node = node.parent) if (node instanceof TableElement) ((TableElement)node).rowHeight = 0;
        
    }
    
    /**
     * A plain rectangle with no rounding; the colour keeps its alpha byte because it goes through
     * setColor.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) { g.setColor(0xAC000000); g.fillRect(x, y, width, height); }
    
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value) {
        // value is a percentage of width, rounded down: 37 on a 120-px bar fills 44 px, drawn one
        // pixel in and one pixel shorter.
        final int fillWidth = value * width / 100;
        // The outline starts 2 px up and left and is 4 px wider than the bar, but it keeps the
        // bar's height, so its bottom edge is at y - 2 + height.
        g.setColorRgb(10526880); g.drawRoundRect(x - 2, y - 2, width + 4, height, 8, 8);
        // The track is 4 px shorter than the outline's height.
        g.setColorRgb(2501666); g.fillRoundRect(x, y, width, height - 4, 6, 6);
        g.setColorRgb(947957); g.fillRect(x + 1, y + 1, fillWidth - 1, height - 6);
        // Drawn last, so the 2 px highlight strip lies over the fill, one pixel in from each side.
        fillColorRect(g, x + 1, y + 2, width - 2, 2, 0x80FFFFFF);
    }
    
    /**
     * Order matters: borders, black fill, gradient inset 2 px left and 4 px down, then corner
     * sprites on top. The gradient is height-7 tall, so buttons 7 px high or less get none.
     */
    public static void drawButton(Graphics g, int x, int y, int width, int height, int color1, int color2) {
        // The inner ring sits 1 px inside the outer one on every side.
        g.setColorRgb(Skin.fillColors[Skin.themeIndex]); g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 6, 6);
        g.setColorRgb(Skin.borderColors[Skin.themeIndex]); g.drawRoundRect(x, y, width, height, 8, 8);
        g.setColorRgb(0x000000); g.fillRoundRect(x + 2, y + 2, width - 3, height - 3, 4, 4);
        drawPattern(g, x + 2, y + 4, width - 3, height - 7, color1, color2);
        // The fifth argument takes a Painter transform, as drawTooltip shows: 0 as is, 1
        // FLIP_ROT180, 2 FLIP and 3 ROT180, so one corner picture serves all four corners.
        GameScreen.gameData.drawFrame(g, 0x106, x - 1, y, 0, 0);
        GameScreen.gameData.drawFrame(g, 0x106, x - 1, y + height - 6, 1, 0);
        // Right-hand corners sit at x + width - 9 and bottom ones at y + height - 6, all drawn
        // from the same picture.
        GameScreen.gameData.drawFrame(g, 0x106, x + width - 9, y, 2, 0);
        GameScreen.gameData.drawFrame(g, 0x106, x + width - 9, y + height - 6, 3, 0);
    }
    
}
