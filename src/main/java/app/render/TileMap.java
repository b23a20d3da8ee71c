package app.render;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameScreen;
import app.net2.GameObject;
import app.ui.Skin;
import java.util.Vector;

/**
 * Tile map with per-cell flags and per-cell data.
 * <p>
 * Groups occluder cells into vertical {@link TileSpan}s and draws them together with
 * game objects in depth order. Composited 16x16 cells are kept in an
 * {@link LruCache}.
 * <p>
 * The cache size is taken from the current {@link TileView}.
 *
 * @see TileSpan
 * @see GameObject
 * @see TileView
 * @see SpriteGroup
 */
public final class TileMap {
	/**
	 * Drawables that cover at least one cell with flag 2 or 3; only these are composited into
	 * cached cells by renderPending.
	 */
	private Vector occludingSprites;

	/**
	 * Every drawable passed to addSprite, in call order; setBounds indexes this list and casts
	 * its entries to AnimatedSprite.
	 */
	public Vector drawables;

	public int backgroundColor;

	public SpriteGroup frontLayer;

	public SpriteGroup backLayer;

	/**
	 * Spans and game objects for the current pass, kept ascending by zOrder so insertSorted can
	 * binary-search it.
	 */
	private Vector pending = new Vector();

	/**
	 * Set by allocate to gridWidth * gridHeight.
	 */
	protected int cellTotal;

	/**
	 * Sorted ascending by pixelY in setSpans; null until rebuildSpans first runs, and
	 * updateVisibility needs it set.
	 */
	private TileSpan[] spans;

	/**
	 * One flag per cell, row-major. markImpassable adds value 1 and markOccluder adds value 2, so 0 is
	 * plain, 1 impassable, 2 occluder and 3 both.
	 */
	private byte[] cellFlags;

	/**
	 * Per-cell byte payload.
	 */
	private byte[] cellData;

	/**
	 * Singleton instance of the tile map.
	 */
	public static TileMap instance;

	/**
	 * LRU cache of rendered tile pixel data.
	 */
	public LruCache tileCache;

	/**
	 * Grid width in tiles.
	 */
	public int gridWidth;

	/**
	 * Grid height in tiles.
	 */
	public int gridHeight;

	/**
	 * 64x64 overview image of the map.
	 */
	public Image overviewImage;

	public int lastIndex;

	/**
	 * Map width in pixels.
	 */
	public int width;

	/**
	 * Map height in pixels.
	 */
	public int height;

	/**
	 * Create a new tile map instance with empty layers.
	 */
	public TileMap() {
		this.occludingSprites = new Vector();
		this.drawables = new Vector();
		// TileView.create must have run first. There is one entry per 1536 back buffer pixels,
		// which is six 16x16 cells: a 272x240 buffer gives 65280 / 1536 = 42 entries.
		this.tileCache = new LruCache((TileView.current.pixelWidth * TileView.current.pixelHeight) / 1536);
		this.gridWidth = 0;
		this.gridHeight = 0;
		// Each new map replaces the shared instance.
		instance = this;
		this.frontLayer = SpriteGroup.create();
		this.backLayer = SpriteGroup.create();
	}

	/**
	 * Render all pending tile spans and objects into the graphics context.
	 * For each span, draws either from cache or renders animated sprites into
	 * the cell and caches the result.
	 */
	private void renderPending(Graphics g) {
		if (this.pending.isEmpty())
			return;
		for (int i = 0; i < this.pending.size(); i++) {
			TileSpan span;
			Object entry = this.pending.elementAt(i);
			if (entry instanceof TileSpan) {
				span = (TileSpan) entry;
				Vector keys = span.cellKeys;
				if (keys.isEmpty())
					continue;
				int ksize = keys.size();
				for (int j = 0; j < ksize; j++) {
					Object cached = this.tileCache.get(((Integer) keys.elementAt(j)).intValue());
					Drawable d = null;
					// Keys pack the cell as cy << 16 | cx, as built in updateVisibility: cell (3,
					// 5) is 0x50003.
					int key = ((Integer) keys.elementAt(j)).intValue();
					int cx = key & 0xFFFF, cy = key >> 16;
					if (cached == null) {
						// One 16x16 cell; all flags start at 0 on every miss.
						int size = 256;
						int[] pixels = new int[size];
						byte[] flags = new byte[size];
						// Walks occludingSprites from last added to first. d keeps the last one visited, so
						// it stays null only when occludingSprites is empty.
						for (int k = this.occludingSprites.size() - 1; k >= 0; k--) {
							d = (Drawable) this.occludingSprites.elementAt(k);
							// posX and posY are 16.16 fixed point. >> 20 gives the first cell and
							// (pixel + size) >> 4 the last, inclusive: a sprite at pixel 40, 20
							// wide, covers cells 2 to 3.
							int sx = d.posX >> 20, sy = d.posY >> 20,
									ex = (d.posX >> 16) + d.width >> 4,
									ey = (d.posY >> 16) + d.height >> 4;
							if (cx < sx || cx > ex || cy < sy || cy > ey)
								continue;
							// Other drawables may overlap the cell but add nothing to it.
							if (!(d instanceof AnimatedSprite))
								continue;
							// Offset of the cell inside the sprite in pixels: cell 3 and a sprite
							// at pixel 40 give 48 - 40 = 8.
							int ssx = (cx << 4) - (d.posX >> 16),
									ssy = (cy << 4) - (d.posY >> 16);
							((AnimatedSprite) d).drawFrame(((AnimatedSprite) d).getFrame(), ssx, ssy, pixels, flags);
						}
						// A negative flag f writes -f into the top five bits as alpha and keeps
						// the RGB; flags 0, 100 and positive values leave the pixel alone. A flag
						// of -8 gives alpha 0x40.
						for (int k = 0; k < flags.length; k++) {
							if ((flags[k] == 0) || (flags[k] == 100))
								continue;
							if (flags[k] > 0)
								continue;
							pixels[k] = -flags[k] << 27 | pixels[k] & 0xFFFFFF;
						}
						// With no sprites there is nothing to draw, and the cell is not cached.
						if (d == null)
							continue;
						// The cached value is an int[] when compact and an Image otherwise. The
						// hit path below casts on the same flag, so the flag has to stay unchanged
						// while entries remain in the cache.
						if (QualityConfig.compact) {
							g.drawRgb(pixels, 16, Drawable.toScreenX(cx << 4), Drawable.toScreenY(cy << 4), 16, 16, true);
							this.tileCache.put(key, pixels);
						} else {
							Image image = Image.fromArgb(pixels, 16, 16, true);
							g.drawImage(image, Drawable.toScreenX(cx << 4), Drawable.toScreenY(cy << 4), 0);
							this.tileCache.put(key, image);
						}
						continue;
					}
					// A cached cell is drawn only while some sprite is registered.
					if (this.occludingSprites.isEmpty())
						continue;
					if (QualityConfig.compact) {
						g.drawRgb((int[]) cached, 16, Drawable.toScreenX(cx << 4), Drawable.toScreenY(cy << 4), 16, 16, true);
						continue;
					}
					g.drawImage((Image) cached, Drawable.toScreenX(cx << 4), Drawable.toScreenY(cy << 4), 0);
				}
			} else {
				// Entries of any other type are skipped.
				if (!(entry instanceof GameObject))
					continue;
				GameObject object = (GameObject) entry;
				if (object.isVisible())
					object.paintBackground(g);
			}
		}
	}

	/**
	 * Insert an item into the sorted pending list based on its depth value.
	 * Uses binary search to find the correct insertion position.
	 */
	private void insertSorted(Keyed item) {
		int depth = item.zOrder();
		// An empty list just takes the item.
		int end = this.pending.size() - 1;
		if (end == -1) {
			this.pending.addElement(item);
			return;
		}
		int start = 0;
		// start moves to middle, not middle + 1, so the loop ends through the two-neighbour check
		// below rather than by start passing end.
		while (start <= end) {
			int middle = start + end >> 1;
			int middleDepth = ((Keyed) this.pending.elementAt(middle)).zOrder();
			// An equal depth goes ahead of the equal element found, so it is drawn before it.
			if (depth == middleDepth) {
				this.pending.insertElementAt(item, middle);
				return;
			}
			// Here depth is below middleDepth. The upper bound drops to middle, and the check below then
			// looks at start and end.
			if (depth <= middleDepth) {
				if (depth < middleDepth) {
					end = middle;
					middle = start;
				} else
					middle = start;
			}
			// Once two neighbours remain, the item goes before the lower one, between them, or
			// after the higher one.
			if (end - middle <= 1) {
				Keyed low = (Keyed) this.pending.elementAt(middle),
						high = (Keyed) this.pending.elementAt(end);
				if (depth >= low.zOrder() && depth <= high.zOrder()) {
					this.pending.insertElementAt(item, middle + 1);
					return;
				}
				if (depth < low.zOrder()) {
					this.pending.insertElementAt(item, middle);
					return;
				}
				if (depth >= high.zOrder())
					this.pending.insertElementAt(item, end + 1);
				return;
			}
			start = middle;
		}
	}

	/**
	 * Set the internal tile span array from a vector of spans, sorted by
	 * pixel Y.
	 */
	private void setSpans(Vector regions) {
		this.spans = new TileSpan[regions.size()];
		regions.copyInto(this.spans);
		// Exchange sort to ascending pixelY; the order among equal pixelY is not kept.
		// updateVisibility appends spans in this order, which keeps pending sorted before objects
		// are inserted.
		for (int i = 0; i < this.spans.length; i++)
			for (int j = 0; j < this.spans.length; j++)
				if (this.spans[i].pixelY < this.spans[j].pixelY) {
					TileSpan t = this.spans[i];
					this.spans[i] = this.spans[j];
					this.spans[j] = t;
				}
	}

	/**
	 * Build the 64x64 overview image of the map.
	 * The background color depends on the current skin; passable cells are
	 * drawn in a lighter color, centered in the image.
	 */
	private void buildOverviewImage() {
		this.overviewImage = null;
		// Centres the grid in the 64x64 image: a 40x30 grid starts at column 12, row 17.
		int xPos = 64 - this.gridWidth >> 1, yPos = 64 - this.gridHeight >> 1;
		int[] pixels = new int[4096];
		int fillColor = -1073135777;
		if (Skin.themeIndex == 1)
			fillColor = -1067968488;
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = fillColor;
		// Each cell lands inside its own image row only while both grid sizes are at most 64.
		for (int i = 0; i < this.gridHeight; i++) {
			for (int j = 0; j < this.gridWidth; j++) {
				// Cell (j, i) is image pixel (i + yPos) * 64 + j + xPos.
				if (isPassableAt(j, i))
					pixels[(i + yPos << 6) + j + xPos] = -1065320320;
			}
		}
		this.overviewImage = Image.fromArgb(pixels, 64, 64, QualityConfig.transparency);
	}

	/**
	 * Check if a cell at row y, column x is an occluder.
	 *
	 * @param x Column index
	 * @param y Row index
	 * @return true if cell is an occluder
	 */
	private boolean isOccluderAt(int x, int y) {
		// Only the linear index is checked, so an x past the row end reads the first cells of the
		// next row. cellFlags must be allocated.
		return isOccluder(this.gridWidth * y + x);
	}

	/**
	 * Check if a cell index is passable.
	 * Returns true if no flags are allocated, or if the index is within bounds
	 * and the cell flag is 0 or 2.
	 *
	 * @param id Cell index
	 * @return true if cell is passable
	 */
	private boolean isPassable(int id) {
		// With no flags allocated, every cell counts as passable. Otherwise, out-of-range indices
		// are not passable, and passable means the markImpassable value 1 is absent (flag 0 or 2).
		return (null == this.cellFlags || (id >= 0 && id < this.cellFlags.length
				&& (this.cellFlags[id] == 0 || this.cellFlags[id] == 2)));
	}

	/**
	 * Check if a cell index is an occluder.
	 * Returns true if the cell index is within valid bounds and the cell flag is
	 * 2 or 3.
	 *
	 * @param cell Cell index
	 * @return true if cell is an occluder
	 */
	private boolean isOccluder(int cell) {
		// An occluder has the markOccluder value 2 (flag 2 or 3). Unlike isPassable, this
		// needs cellFlags allocated.
		return (cell >= 0 && cell < this.cellFlags.length && (this.cellFlags[cell] == 2 || this.cellFlags[cell] == 3));
	}

	/**
	 * Clear all map data and release resources.
	 * <p>
	 * Empties both sprite lists and drops the overview image, cell flags and
	 * cell data.
	 */
	public final void clear() {
		// spans, pending and tileCache are left as they are. Afterwards isPassableAt reports every
		// cell passable, and allocate must run again before markImpassable, markOccluder, addSprite or
		// rebuildSpans.
		this.occludingSprites.removeAllElements();
		this.drawables.removeAllElements();
		this.overviewImage = null;
		this.cellFlags = null;
		this.cellData = null;
	}

	/**
	 * Mark a cell impassable.
	 * Sets the flag to 3 if the cell is an occluder, otherwise to 1.
	 *
	 * @param cell Cell index to mark
	 */
	protected final void markImpassable(int cell) {
		// Adds value 1 and keeps value 2; an index outside cellFlags is ignored.
		if (isOccluder(cell))
			this.cellFlags[cell] = 3;
		else if (cell >= 0 && cell < this.cellFlags.length)
			this.cellFlags[cell] = 1;
	}

	/**
	 * Set the cell data byte value.
	 * Stores a single byte value in the cell data array at the given index.
	 *
	 * @param index Cell index
	 * @param data  Byte value to store
	 */
	protected final void setCellData(int index, int data) {
		// No bounds check here, unlike getCellData. Only the low eight bits are kept, so 200 reads
		// back as -56.
		this.cellData[index] = (byte) data;
	}

	/**
	 * Notify a sprite by index.
	 * Passes the two values to the animated sprite at the given index in the
	 * layer list, if there is one.
	 *
	 * @param index Sprite index
	 * @param first First frame of the animation range
	 * @param last  Last frame of the animation range
	 */
	public final void setSpriteFrameRange(int index, int first, int last) {
		// index is the position in addSprite order; every entry must be an AnimatedSprite for the
		// cast.
		if (index >= 0 && index < this.drawables.size()) {
			AnimatedSprite spr = (AnimatedSprite) this.drawables.elementAt(index);
			if (null != spr)
				spr.setFrameRange(first, last);
		}
	}

	/**
	 * Add a {@link Drawable} to the map.
	 * Places the sprite in the drawables vector, and in the occludingSprites vector
	 * if any cell it covers is an occluder.
	 *
	 * @param sprite Drawable to add
	 */
	protected final void addSprite(Drawable sprite) {
		// Every sprite is listed here, whatever cells it covers.
		this.drawables.addElement(sprite);
		// Same cell range as in renderPending: first cell from >> 20, last from (pixel + size) >>
		// 4, both inclusive.
		short found = 0, startX = (short) (sprite.posX >> 20), startY = (short) (sprite.posY >> 20),
				endX = (short) ((sprite.posX >> 16) + sprite.width >> 4),
				endY = (short) ((sprite.posY >> 16) + sprite.height >> 4);
		// Stops at the first occluder cell; indices outside cellFlags never count as occluders.
		search: for (int j = startY; j <= endY; j++, j = (short) j) {
			for (int k = startX; k <= endX; k++, k = (short) k) {
				if (isOccluderAt(k, j)) {
					found = 1;
					break search;
				}
			}
		}
		if (found != 0)
			this.occludingSprites.addElement(sprite);
	}

	/**
	 * Refresh rendering for a specific game object.
	 * Clears pending render items, inserts the given object into sorted order,
	 * and triggers rendering.
	 *
	 * @param object Game object to refresh
	 */
	public final void refreshFor(GameObject object, Graphics g) {
		// Only this object is drawn. No spans are queued, so no cells are repainted over it.
		this.pending.removeAllElements();
		insertSorted(object);
		renderPending(g);
	}

	/**
	 * Update rendering based on the visible spans and game objects.
	 * <p>
	 * Collects the spans on screen, records for each visible object the span
	 * cells it overlaps, inserts the objects in depth order using a binary
	 * search, then triggers rendering.
	 *
	 * @param objects Game objects to draw, may be null
	 */
	public final void updateVisibility(Vector objects, Graphics g) {
		this.pending.removeAllElements();
		for (int i = 0; i < this.spans.length; i++) {
			TileSpan span = this.spans[i];
			int cx = Drawable.toScreenX(span.pixelX), cy = Drawable.toScreenY(span.pixelY);
			// The span counts as on screen when its 16-pixel column and the rows * 16 pixels from
			// its screen y overlap 0..GameScreen.screenWidth and 0..GameScreen.screenHeight.
			boolean visible = (cx + 16 >= 0 && cx <= GameScreen.screenWidth) && ((span.rows << 4) + cy >= 0 && cy <= GameScreen.screenHeight);
			if (!visible)
				continue;
			// Keys are cleared only for spans drawn this pass. An offscreen span keeps its old
			// keys until it is visible again and cleared here.
			this.spans[i].cellKeys.removeAllElements();
			// Appended in spans order (ascending pixelY), so pending is sorted before insertSorted
			// adds objects.
			this.pending.addElement(this.spans[i]);
		}
		if (objects != null)
			for (int i = 0; i < objects.size(); i++) {
				GameObject object = (GameObject) objects.elementAt(i);
				if (object.isVisible()) {
					Drawable d = object.view;
					short sx = (short) (d.posX >> 20), sy = (short) (d.posY >> 20),
							ex = (short) ((d.posX >> 16) + d.width >> 4);
					int bottom = (d.posY >> 16) + d.height;
					short ey = (short) (bottom >> 4);
					int size = this.pending.size();
					for (int j = 0; j < size; j++) {
						Object entry = this.pending.elementAt(j);
						if (entry instanceof TileSpan) {
							TileSpan span = (TileSpan) entry;
							// Only spans whose bottom edge is at or below the object's bottom
							// pixel collect the cells it overlaps.
							if (span.pixelY >= bottom) {
								for (int k = sy; k <= ey; k++, k = (short) k) {
									for (int m = sx; m <= ex; m++, m = (short) m) {
										// The span covers pixels y0 up to y1 in its column.
										// Because rows holds the run length plus one, y0 is the
										// top of the run.
										int x0 = span.pixelX, x1 = x0 + 16, y0 = span.pixelY - (span.rows - 1 << 4),
												y1 = span.pixelY;
										// Overlap test of the 16x16 cell with the span rectangle;
										// touching edges do not count.
										boolean overlaps = ((m << 4) < x1 && (k << 4) < y1 && (m << 4) + 16 > x0
												&& (k << 4) + 16 > y0);
										if (!overlaps)
											continue;
										// Same packing that renderPending unpacks: m in the low 16
										// bits, k above it. m must lie in 0..65535 to decode back.
										Integer key = new Integer(k << 16 | m);
										// Integer.equals compares values, so overlapping objects
										// add each cell only once.
										if (!span.cellKeys.contains(key))
											span.cellKeys.addElement(key);
									}
								}
							}
						}
					}
					insertSorted(object);
				}
			}
		renderPending(g);
	}

	/**
	 * Rebuild the spans of occluder cells and refresh the overview image.
	 * Walks each column from top to bottom, collecting runs of occluder cells
	 * into spans. Each span tracks its pixel position and vertical extent.
	 * Calls {@link #buildOverviewImage()} to update the overview image.
	 */
	public final void rebuildSpans() {
		// Scans column by column, top to bottom; each vertical run of occluder cells becomes one
		// span.
		Vector found = new Vector();
		TileSpan span = null;
		for (int i = 0; i < this.gridWidth; i++) {
			for (int j = 0; j < this.gridHeight; j++) {
				if (isOccluderAt(i, j)) {
					if (span == null)
						span = new TileSpan();
					span.rows++;
				} else if (span != null) {
					// A run closed at the first free row j gets pixelY at the top of that row,
					// just below the run, and rows ends one above the run length. Occluder rows
					// 3..5 in column 2 give pixelX 32, pixelY 96, rows 4.
					span.pixelX = i << 4;
					span.pixelY = j << 4;
					found.addElement(span);
					span.rows++;
					span = null;
				}
			}
			// A run reaching the bottom is closed here, so no span continues into the next column.
			if (span != null) {
				span.pixelX = i << 4;
				span.pixelY = this.gridHeight << 4;
				found.addElement(span);
				span.rows++;
				span = null;
			}
		}
		setSpans(found);
		buildOverviewImage();
	}

	/**
	 * Mark a cell as an occluder.
	 * Sets the flag to 2 if the cell is passable, otherwise to 3.
	 *
	 * @param cell Cell index to mark
	 */
	protected final void markOccluder(int cell) {
		if (isPassable(cell))
			this.cellFlags[cell] = 2;
		else if (cell >= 0 && cell < this.cellFlags.length)
			this.cellFlags[cell] = 3;
	}

	/**
	 * Allocate map data arrays for the given grid dimensions.
	 * Sets up the cell flags and cell data arrays, and sets grid dimensions.
	 *
	 * @param w Grid width in cells
	 * @param h Grid height in cells
	 * @param s Number of data fields per cell
	 */
	protected final void allocate(int w, int h, int s) {
		// Map size in pixels: a 40x30 grid gives 640x480.
		this.width = w << 4;
		this.height = h << 4;
		// All flags start at 0, unmarked and passable.
		this.cellFlags = new byte[w * h];
		// s bytes per cell: 40x30 with s = 2 takes 2400 bytes.
		this.cellData = new byte[(w * h) * s];
		this.gridWidth = w;
		this.gridHeight = h;
		this.cellTotal = w * h;
	}

	/**
	 * Check if a cell at row y, column x is passable (not obstructed).
	 * Uses {@link #isPassable(int)} with the linear cell index.
	 *
	 * @param x Column index
	 * @param y Row index
	 * @return true if cell is passable
	 */
	public final boolean isPassableAt(int x, int y) {
		return isPassable(y * this.gridWidth + x);
	}

	/**
	 * Get the cell data byte value at the given index.
	 * Returns 0 if the index is out of bounds.
	 *
	 * @param index Cell index
	 * @return Byte value stored at the index, or 0 if out of bounds
	 */
	public final int getCellData(int index) {
		// Values come back signed, -128..127; out-of-range indices read 0.
		return (index >= 0 && index < this.cellData.length) ? this.cellData[index] : 0;
	}
}
