package app.render;

import app.canvas.Graphics;
import app.canvas.Image;
import java.util.Vector;

/**
 * Scrolling tile-based graphics view.
 * <p>
 * Renders a scrollable tile map background by compositing sprite frames into
 * 16x16 tile pixel arrays, then pushing the resulting back buffer to
 * the screen via {@link #host}. Handles wrapping of the back buffer, lighting
 * effects (ambient light tinting), and smooth scrolling with sub-pixel
 * precision.
 *
 * @see LruCache
 * @see Drawable
 * @see AnimatedSprite
 */
public final class TileView {
	/**
	 * Current active instance.
	 */
	public static TileView current;

	/**
	 * Platform callbacks for screen buffer access.
	 */
	protected static PlatformCallbacks host;

	/**
	 * The back buffer image.
	 */
	private static Image backbuffer;

	/**
	 * Whether ambient lighting is applied.
	 */
	public static boolean lightingEnabled;

	/**
	 * Ambient light tint color applied to all sprites.
	 */
	public static int ambientLight;

	/**
	 * Horizontal wrap offset of the back buffer.
	 */
	private int edgeOffsetX;

	/**
	 * Vertical wrap offset of the back buffer.
	 */
	private int edgeOffsetY;

	/**
	 * Current row in tile coordinates.
	 */
	public int tileRow;

	/**
	 * Current column in tile coordinates.
	 */
	public int tileCol;

	/**
	 * Current X position in pixels.
	 */
	public int viewX;

	/**
	 * Current Y position in pixels.
	 */
	public int viewY;

	/**
	 * Number of tiles redrawn in the last render pass.
	 */
	private int tilesRedrawn;

	/**
	 * X position in 16.16 fixed point.
	 */
	private int fineX;

	/**
	 * Y position in 16.16 fixed point.
	 */
	private int fineY;

	/**
	 * Background fill color applied to every tile cache pass.
	 */
	private int fillColor;

	/**
	 * Per-pixel render flags for lighting effects.
	 */
	protected byte[] pendingFlags;

	/**
	 * Sprite layers drawn in order.
	 */
	private Vector layers;

	/**
	 * Back buffer size in pixels, including the border.
	 */
	protected int pixelWidth;

	/**
	 * Back buffer height, padded and rounded the same way as pixelWidth.
	 */
	protected int pixelHeight;

	/**
	 * Back buffer width in tiles.
	 */
	public int tilesAcross;

	/**
	 * Back buffer height in tiles.
	 */
	public int tilesDown;

	/**
	 * Per-tile flags marking tiles that need redrawing.
	 */
	protected boolean[] dirtyFlags;

	/**
	 * Per-tile stacks of drawables to paint into the tile.
	 */
	protected SpriteStack[] tileStacks;

	/**
	 * Graphics context for the back buffer.
	 */
	private Graphics renderer;

	/**
	 * Single-tile pixel buffer for compositing.
	 */
	private int[] pixels;

	/**
	 * Scroll offset in pixels along X, used to wrap the back buffer.
	 */
	private int scrollRemX;

	/**
	 * Scroll offset in pixels along Y, used to wrap the back buffer.
	 */
	private int scrollRemY;

	/**
	 * Number of pixels in one tile buffer.
	 */
	private int tilePixelCount;

	/**
	 * Default no-op constructor.
	 */
	TileView() {
		// Leaves buffers unallocated; only the private constructor sets them up.
		this.layers = new Vector();
	}

	/**
	 * Private constructor for the singleton factory.
	 * Initializes tile grid, allocates buffers, and fills the tile buffer with
	 * the fill color.
	 *
	 * @param width    View width in pixels (before border padding)
	 * @param height   View height in pixels (before border padding)
	 * @param callback Platform-specific rendering callbacks
	 */
	private TileView(int width, int height, PlatformCallbacks callback) {
		this.layers = new Vector();
		// host and backbuffer are static, so each create replaces them for every instance.
		TileView.host = callback;
		// Adds 16 pixels of border on each side, then rounds up to whole tiles: a width of 230
		// becomes 262, then 272, which is 17 tiles.
		width += 32;
		height += 32;
		if (width % 16 != 0)
			this.pixelWidth = width + (16 - width % 16);
		else
			this.pixelWidth = width;
		if (height % 16 != 0)
			this.pixelHeight = (height + (16 - height % 16));
		else
			this.pixelHeight = height;
		// One dirty flag and one SpriteStack per 16x16 tile, row-major.
		this.dirtyFlags = new boolean[(this.pixelWidth >> 4) * (this.pixelHeight >> 4)];
		this.tileStacks = new SpriteStack[this.dirtyFlags.length];
		this.tilesAcross = this.pixelWidth >> 4;
		this.tilesDown = this.pixelHeight >> 4;
		allocateCells();
		backbuffer = Image
				.create(this.pixelWidth, this.pixelHeight);
		this.renderer = backbuffer.getGraphics();
		// One tile of 16x16 pixels.
		this.tilePixelCount = 256;
		this.pendingFlags = new byte[this.tilePixelCount];
		this.pixels = new int[this.tilePixelCount];
		// fillColor is still 0 here, as setFillColor can only run after construction.
		for (int i = 0; i < this.tilePixelCount; i++)
			this.pixels[i] = fillColor;
	}

	/**
	 * Factory method to create or replace the singleton instance.
	 *
	 * @param width    View width in pixels
	 * @param height   View height in pixels
	 * @param callback Platform-specific rendering callbacks
	 * @return The newly created instance (also set as {@link #current})
	 */
	public static TileView create(int width, int height, PlatformCallbacks callback) {
		// TileMap reads current for its cache size, so this must run before a TileMap is made.
		current = new TileView(width, height, callback);
		return current;
	}

	/**
	 * Mark every tile dirty and give each an empty {@link SpriteStack}.
	 */
	private void allocateCells() {
		for (int i = 0; i < this.dirtyFlags.length; i++) {
			this.dirtyFlags[i] = true;
			this.tileStacks[i] = new SpriteStack();
		}
	}

	/**
	 * Mark all cache tiles as dirty, forcing a full re-render on the next cycle.
	 */
	public final void markAllDirty() {
		for (int i = 0; i < this.dirtyFlags.length; i++)
			this.dirtyFlags[i] = true;
	}

	/**
	 * Set the background fill color drawn under all tiles before rendering.
	 *
	 * @param color ARGB background color
	 */
	public final void setFillColor(int color) {
		this.fillColor = color;
	}

	/**
	 * Move to the specified position.
	 * Updates tile position and resets scroll offsets based on the delta.
	 *
	 * @param newX Target X position in pixels
	 * @param newY Target Y position in pixels
	 */
	public final void moveTo(int newX, int newY) {
		// The difference is truncated toward zero: moving from 100 to 20 gives tileCol 80 / 16 =
		// 5.
		this.tileCol = (this.viewX - newX) / 16;
		this.tileRow = (viewY - newY) / 16;
		this.viewX = newX;
		this.viewY = newY;
		this.fineX = newX << 16;
		this.fineY = newY << 16;
		// Every tile is recomposited after a jump; scroll remainders and edge offsets are left
		// unchanged.
		this.markAllDirty();
	}

	/**
	 * Add a sprite layer to the rendering list.
	 * Prevents duplicate registrations by checking for existing references.
	 *
	 * @param layer Sprite layer to register
	 */
	public final void addLayer(SpriteGroup layer) {
		// markAllChanged runs even when the layer is already registered.
		layer.markAllChanged();
		if (!this.layers.contains(layer))
			this.layers.addElement(layer);
	}

	/**
	 * Render all dirty tiles and optionally draw the back buffer.
	 * For each dirty tile, paints sprites into a pixel buffer, applies lighting
	 * effects (tint, desaturation) and draws to the back buffer.
	 * Optionally draws the wrapped back buffer in four parts.
	 */
	public final void render(boolean renderBorder) {
		this.tilesRedrawn = 0;
		int ls = this.layers.size();
		// Both lists of every layer get redraw before the tile loop below pops the tile stacks.
		for (int i = 0; i < ls; i++) {
			SpriteGroup layer = (SpriteGroup) this.layers.elementAt(i);
			for (int j = 0; j < layer.ordered.size(); j++) {
				layer.ordered.itemAt(j).redraw();
			}
		}
		int flen = this.layers.size();
		for (int f = 0; f < flen; f++) {
			SpriteGroup layer = (SpriteGroup) this.layers.elementAt(f);
			for (int k = 0; k < layer.sprites.size(); k++) {
				layer.sprites.itemAt(k).redraw();
			}
		}
		// The background, tinted by the ambient light when lighting is on, is worked out once per
		// pass.
		int background = this.fillColor;
		if (lightingEnabled)
			background = Drawable.applyBlendMode(background, ambientLight, ambientLight >> 24);
		for (int tile = 0; tile < this.tileStacks.length; tile++) {
			if (this.dirtyFlags[tile]) {
				// Tile index to back buffer origin: with 17 tiles across, tile 20 is column 3, row
				// 1, at (48, 16).
				int left = tile % this.tilesAcross << 4, top = tile / this.tilesAcross << 4;
				SpriteStack cell = this.tileStacks[tile];
				while (true) {
					Drawable drawable = cell.pop();
					// The last-pushed drawable paints first. Popping stops when the stack is empty
					// or its pixelsCovered reaches 256, and clear below drops anything left.
					if (drawable != null && cell.pixelsCovered < 256) {
						// Drawable position relative to this tile in pixels, offset by the tile
						// scroll.
						int x = (drawable.posX >> 16) + (tileCol << 4) - left, y = (drawable.posY >> 16)
								+ (tileRow << 4) - top;
						drawable.paint(this.pixels, x, y, cell);
					} else
						break;
				}
				this.tilesRedrawn++;
				this.dirtyFlags[tile] = false;
				// Per-pixel flag: 0 or less takes the background, 1..31 blends toward it by the
				// flag, and 32..64 desaturates with amount flag - 32. 100 and 65..127 keep the
				// painted pixel. Flags go back to 0 so the next tile starts clean.
				for (int m = 0; m < this.pendingFlags.length; m++) {
					if (this.pendingFlags[m] <= 0)
						this.pixels[m] = background;
					else if (this.pendingFlags[m] != 100)
						if (this.pendingFlags[m] < 32)
							this.pixels[m] = Drawable.lerpColor(this.pixels[m], background,
									this.pendingFlags[m]);
						else if (this.pendingFlags[m] <= 64)
							this.pixels[m] = Drawable.desaturate(background, this.pixels[m],
									this.pendingFlags[m] - 32);
					this.pendingFlags[m] = 0;
				}
				// Wraps into the back buffer; % can be negative, hence the additions. With width
				// 272 and scrollRemX 32, tile x 0 lands at 240.
				int x = left - this.scrollRemX, y = top - this.scrollRemY;
				x %= this.pixelWidth;
				y %= this.pixelHeight;
				if (x < 0)
					x += this.pixelWidth;
				if (y < 0)
					y += this.pixelHeight;
				this.renderer.drawRgb(this.pixels, 16, x, y, 16, 16, false);
			}
			// Runs for every tile, dirty or not, so no stack carries into the next pass; this also
			// resets pixelsCovered.
			this.tileStacks[tile].clear();
		}
		// viewX 37 gives 5 - 16 = -11; negative positions give -31..-16.
		host.scrollBy(this.viewX % 16 - 16, this.viewY % 16 - 16);
		if (renderBorder) {
			// finalWidth plus edgeOffsetX is pixelWidth, and likewise for heights; the four pieces
			// are split there.
			int finalWidth = this.pixelWidth - this.edgeOffsetX, finalHeight = this.pixelHeight - this.edgeOffsetY;
			host.drawImage(backbuffer, -edgeOffsetX, -edgeOffsetY, 0, 0, finalWidth,
					finalHeight);
			host.drawImage(backbuffer, finalWidth, -edgeOffsetY, finalWidth, 0, edgeOffsetX,
					finalHeight);
			host.drawImage(backbuffer, finalWidth, finalHeight, finalWidth, finalHeight, edgeOffsetX,
					edgeOffsetY);
			host.drawImage(backbuffer, -edgeOffsetX, finalHeight, 0, finalHeight, finalWidth,
					edgeOffsetY);
		}
	}

	/**
	 * Set lighting state with ambient color, tinting all sprites or restoring
	 * backups.
	 *
	 * @param enable     true to enable lighting, false to disable
	 * @param lightColor ARGB ambient light tint color
	 */
	public final void setLighting(boolean enable, int lightColor) {
		// Off and staying off: nothing to undo and no repaint.
		if (!lightingEnabled && !enable)
			return;
		lightingEnabled = enable;
		// Tints only when the colour changes; enabling again with the same colour just repaints.
		if (enable && lightColor != ambientLight) {
			int s = this.layers.size();
			for (int f = 0; f < s; f++) {
				SpriteGroup layer = (SpriteGroup) this.layers.elementAt(f);
				for (int i = 0; i < layer.ordered.size(); i++) {
					Drawable d = layer.ordered.itemAt(i);
					// Sprites with negative alpha are left untinted, while restoreBackup below
					// covers every AnimatedSprite.
					if ((d instanceof AnimatedSprite)
							&& ((AnimatedSprite) d).alpha >= 0)
						((AnimatedSprite) d).sheet
								.applyTint(lightColor);
				}
				for (int i = 0; i < layer.sprites.size(); i++) {
					Drawable d = layer.sprites.itemAt(i);
					if ((d instanceof AnimatedSprite)
							&& ((AnimatedSprite) d).alpha >= 0)
						((AnimatedSprite) d).sheet
								.applyTint(lightColor);
				}
			}
			// Caches are cleared after the sprites change.
			SpriteLoader.clearCaches();
			ambientLight = lightColor;
		}
		if (!enable) {
			int s = this.layers.size();
			for (int f = 0; f < s; f++) {
				SpriteGroup layer = (SpriteGroup) this.layers.elementAt(f);
				for (int i = 0; i < layer.ordered.size(); i++) {
					Drawable d = layer.ordered.itemAt(i);
					if (d instanceof AnimatedSprite)
						((AnimatedSprite) d).sheet.restoreBackup();
				}
				for (int i = 0; i < layer.sprites.size(); i++) {
					Drawable d = layer.sprites.itemAt(i);
					if (d instanceof AnimatedSprite)
						((AnimatedSprite) d).sheet.restoreBackup();
				}
			}
			SpriteLoader.clearCaches();
			ambientLight = 0;
		}
		// Marks current, which is this view only if it was the latest made by create.
		if (current != null)
			current.markAllDirty();
	}

	/**
	 * Clear all tiles' SpriteStacks.
	 */
	public final void flush() {
		// Dirty flags are left as they are.
		for (int i = 0; i < this.tileStacks.length; i++)
			this.tileStacks[i].clear();
	}

	/**
	 * Scroll the view along X and/or Y axes and mark affected tiles dirty.
	 * Accumulates sub-tile scroll offsets and advances the tile row/col for
	 * each full 16-pixel step. Wraps around the tile grid dimensions.
	 *
	 * @param dx Scroll delta in fixed-point (shifted by 16)
	 * @param dy Scroll delta in fixed-point (shifted by 16)
	 */
	public final void scrollBy(int dx, int dy) {
		// dx and dy are 16.16 fixed point; 1048576 is 16 pixels in that format.
		int pixelDx = dx >> 16, pixelDy = dy >> 16;
		if (dy > 0) {
			// Each pass crosses one 16-pixel boundary of fineY >> 16 and shifts the grid one row.
			// The part under a tile is added after the loop.
			while (((this.fineY + dy) >> 16) / 16 > (this.fineY >> 16) / 16) {
				this.tileRow++;
				for (int h = 0; h < this.tilesAcross; h++) {
					// Moving down repaints tile row 0; moving up repaints the last row.
					this.dirtyFlags[h] = true;
					this.tileStacks[h].clear();
				}
				this.scrollRemY += 16;
				// Kept in 0..pixelHeight - 1: with pixelHeight 240 and scrollRemY 16, edgeOffsetY
				// is 224.
				this.edgeOffsetY = -(this.scrollRemY % this.pixelHeight);
				if (this.edgeOffsetY < 0)
					this.edgeOffsetY += this.pixelHeight;
				dy -= 1048576;
				this.viewY += 16;
				this.fineY += 1048576;
			}
		} else if (pixelDy < 0) {
			while (((this.fineY + dy) >> 16) / 16 < (this.fineY >> 16) / 16) {
				this.tileRow--;
				for (int h = (this.tilesDown - 1) * this.tilesAcross; h < this.tilesAcross
						* this.tilesDown; h++) {
					this.dirtyFlags[h] = true;
					this.tileStacks[h].clear();
				}
				this.scrollRemY -= 16;
				this.edgeOffsetY = -(this.scrollRemY % this.pixelHeight);
				if (this.edgeOffsetY < 0)
					this.edgeOffsetY += this.pixelHeight;
				dy += 1048576;
				this.fineY -= 1048576;
				this.viewY -= 16;
			}
		}
		this.fineY += dy;
		// viewY is taken from fineY, so the in-loop additions to viewY only matter through fineY.
		this.viewY = this.fineY >> 16;
		if (dx > 0) {
			while (((this.fineX + dx) >> 16) / 16 > (this.fineX >> 16) / 16) {
				this.tileCol++;
				for (int h = 0; h < this.tilesDown; h++) {
					// Moving right repaints tile column 0; moving left repaints the last column.
					this.dirtyFlags[h * this.tilesAcross] = true;
					this.tileStacks[h * this.tilesAcross].clear();
				}
				this.scrollRemX += 16;
				this.edgeOffsetX = -(this.scrollRemX % this.pixelWidth);
				if (this.edgeOffsetX < 0)
					this.edgeOffsetX += this.pixelWidth;
				dx -= 1048576;
				this.fineX += 1048576;
				this.viewX += 16;
			}
		} else if (pixelDx < 0) {
			while (((this.fineX + dx) >> 16) / 16 < (this.fineX >> 16) / 16) {
				this.tileCol--;
				for (int h = 0; h < this.tilesDown; h++) {			
					this.dirtyFlags[h * this.tilesAcross + this.tilesAcross - 1] = true;
					this.tileStacks[h * this.tilesAcross + this.tilesAcross - 1].clear();
				}
				this.scrollRemX -= 16;
				this.edgeOffsetX = -(this.scrollRemX % this.pixelWidth);
				if (this.edgeOffsetX < 0)
					this.edgeOffsetX += this.pixelWidth;
				dx += 1048576;
				this.fineX -= 1048576;
				this.viewX -= 16;
			}
		}
		this.fineX += dx;
		this.viewX = this.fineX >> 16;
	}

	/**
	 * Remove a sprite layer from the rendering list.
	 *
	 * @param layer Sprite layer to remove
	 */
	public final void removeLayer(SpriteGroup layer) {
		this.layers.removeElement(layer);
	}

	/**
	 * Release a sprite layer's sprites and remove it from the rendering list.
	 *
	 * @param layer Sprite layer to release
	 */
	public final void release(SpriteGroup layer) {
		layer.release();
		removeLayer(layer);
	}

	/**
	 * Reset the view to origin (0,0) and clear all scroll state.
	 */
	public final void reset() {
		// Dirty flags and tile stacks are untouched; call markAllDirty for a full repaint.
		this.tileCol = 0;
		this.viewX = 0;
		this.fineX = 0;
		this.scrollRemX = 0;
		this.edgeOffsetX = 0;
		this.tileRow = 0;
		this.viewY = 0;
		this.fineY = 0;
		this.scrollRemY = 0;
		this.edgeOffsetY = 0;
	}
}
