/*
 * Base of everything composited into the TileView: world position in 16.16 fixed point, conversion
 * to screen pixels from the view's scroll, and the redraw step that marks changed tiles dirty and
 * registers the drawable on every tile stack it overlaps. Dirty marking compares with the position
 * and size saved at the previous redraw, so both the old and the new area repaint after a move.
 * The static helpers are channel-wise ARGB operations; SpriteFrames tints its frames with
 * applyBlendMode.
 */
package app.render;

/**
 * Something placed in the world: a top-left position in 16.16 fixed point world pixels and a size
 * in pixels.
 * <p>
 * Drawables in a {@link SpriteGroup} registered with the {@link TileView} are composited into the
 * view's 16x16 tiles: {@link #redraw()} pushes the drawable onto the stack of every tile it covers,
 * and {@link #paint(int[], int, int, SpriteStack)} paints the part lying over one tile. Tiles are
 * painted front to back, so a drawable only fills pixels nothing has covered yet.
 *
 * @see AnimatedSprite
 * @see TileView
 */
public abstract class Drawable {
	/**
	 * Left edge in world pixels, 16.16 fixed point.
	 */
	public int posX;

	/**
	 * Top edge in world pixels, 16.16 fixed point.
	 */
	public int posY;

	/**
	 * Width in pixels.
	 */
	public int width;

	/**
	 * Height in pixels.
	 */
	public int height;

	/**
	 * Set when the drawable's pixels changed, so the next redraw marks its tiles dirty.
	 */
	boolean changed = true;

	/**
	 * World position and size at the last redraw; lastX starts out of reach so the first redraw
	 * marks the tiles.
	 */
	private int lastX = Integer.MIN_VALUE, lastY, lastWidth, lastHeight;

	/**
	 * World x to screen x for the current view: the tile column and the sub-tile scroll.
	 */
	public static int toScreenX(int worldX) {
		// With tileCol 2 and viewX 37, 37 % 16 = 5, so screen x = worldX + 32 + 5 - 16 = worldX +
		// 21.
		return worldX + (TileView.current.tileCol << 4) + (TileView.current.viewX % 16 - 16);
	}

	/**
	 * World y to screen y for the current view: the tile row and the sub-tile scroll.
	 */
	public static int toScreenY(int worldY) {
		return worldY + (TileView.current.tileRow << 4) + (TileView.current.viewY % 16 - 16);
	}

	public int getX() {
		// The arithmetic shift drops the fraction towards negative infinity: -0.5 (-0x8000) gives
		// -1.
		return this.posX >> 16;
	}

	public int getY() {
		return this.posY >> 16;
	}

	public void tick() {
	}

	/**
	 * Places the top-left corner at world pixel (x, y).
	 */
	public final void setWorldPosition(int x, int y) {
		// Shifting by 16 keeps whole pixels only for x and y within -32768..32767.
		this.posX = x << 16;
		this.posY = y << 16;
	}

	public final int getScreenX() {
		return toScreenX(this.posX >> 16);
	}

	public final int getScreenY() {
		return toScreenY(this.posY >> 16);
	}

	/**
	 * Paints the part of this drawable over one tile. (x, y) is the drawable's offset from the
	 * tile's top-left corner. Only pixels whose TileView.pendingFlags entry is still 0 may be
	 * written; each pixel written gets its flag (100 opaque, 1..31 partial alpha) and counts
	 * towards cell.pixelsCovered. A drawable that draws itself through Graphics paints nothing here.
	 */
	public void paint(int[] tilePixels, int x, int y, SpriteStack cell) {
	}

	/**
	 * Pushes this drawable onto the stack of every view tile it covers, using the tile maths of
	 * TileView.render. When it moved, resized or changed since the last call, the tiles under
	 * the old and the new place are marked dirty.
	 */
	public void redraw() {
		TileView view = TileView.current;
		int x = this.posX >> 16, y = this.posY >> 16;
		// Any change, move or resize dirties both the old and the new area, so the vacated tiles
		// repaint too.
		if (this.changed || x != this.lastX || y != this.lastY || this.width != this.lastWidth
				|| this.height != this.lastHeight) {
			// lastX still at its sentinel means no earlier redraw, so there is no old area to
			// dirty.
			if (this.lastX != Integer.MIN_VALUE)
				cover(view, this.lastX, this.lastY, this.lastWidth, this.lastHeight, false);
			cover(view, x, y, this.width, this.height, false);
			this.lastX = x;
			this.lastY = y;
			this.lastWidth = this.width;
			this.lastHeight = this.height;
			this.changed = false;
		}
		// The push runs on every call, whether or not anything changed.
		cover(view, x, y, this.width, this.height, true);
	}

	/**
	 * Visits the view tiles under the world rectangle (x, y, w, h): pushes this drawable onto
	 * them when push is set, otherwise marks them dirty.
	 */
	private void cover(TileView view, int x, int y, int w, int h, boolean push) {
		// Same position as TileView.render: world pixel plus the tile column, in back buffer tiles.
		int left = x + (view.tileCol << 4), top = y + (view.tileRow << 4);
		// Clamping keeps partly off-view drawables to the visible tiles: with tileCol 1 and x =
		// -20, left = -4, -4 >> 4 = -1, and tx0 becomes 0.
		int tx0 = Math.max(left >> 4, 0), ty0 = Math.max(top >> 4, 0);
		// + binds tighter than >>, so this is (left + w - 1) >> 4, the tile of the last pixel. A
		// rectangle wholly left of the view gives tx1 below tx0 and the loops visit nothing.
		int tx1 = Math.min(left + w - 1 >> 4, view.tilesAcross - 1),
				ty1 = Math.min(top + h - 1 >> 4, view.tilesDown - 1);
		for (int ty = ty0; ty <= ty1; ty++) {
			for (int tx = tx0; tx <= tx1; tx++) {
				int tile = ty * view.tilesAcross + tx;
				if (push)
					view.tileStacks[tile].push(this);
				else
					view.dirtyFlags[tile] = true;
			}
		}
	}

	/**
	 * Tints color by the light's RGB: each channel moves from its own value towards value *
	 * light / 255, by strength / 255 (strength is the light's alpha byte). color's alpha is kept.
	 */
	public static int applyBlendMode(int color, int light, int strength) {
		// Masking matters because SpriteFrames passes light >> 24, which is negative for alphas of
		// 0x80 and up.
		strength &= 0xFF;
		int result = color & 0xFF000000;
		for (int shift = 0; shift <= 16; shift += 8) {
			int c = color >> shift & 0xFF, l = light >> shift & 0xFF;
			// For c = 200, l = 128: lit = 100; strength 255 gives 200 - 100 = 100, strength 128
			// gives 200 - 12800 / 255 = 150.
			int lit = c * l / 255;
			result |= (c + (lit - c) * strength / 255) << shift;
		}
		return result;
	}

	/**
	 * Mixes pixel over bg with pixel weight amount / 32 (amount 0..31); the alpha is pixel's.
	 */
	public static int lerpColor(int pixel, int bg, int amount) {
		int result = pixel & 0xFF000000;
		for (int shift = 0; shift <= 16; shift += 8) {
			int p = pixel >> shift & 0xFF, b = bg >> shift & 0xFF;
			// p = 255, b = 0, amount 16 gives 255 * 16 / 32 = 127.
			result |= (b + (p - b) * amount / 32) << shift;
		}
		return result;
	}

	/**
	 * Moves pixel's colour towards its own grey by amount / 32 (amount 0..32); the alpha is
	 * pixel's. The background does not take part.
	 */
	public static int desaturate(int bg, int pixel, int amount) {
		int r = pixel >> 16 & 0xFF, g = pixel >> 8 & 0xFF, b = pixel & 0xFF;
		// The 30/59/11 weights are the usual luma weighting of red, green and blue; amount 32
		// gives pure grey and 0 leaves the pixel unchanged.
		int grey = (r * 30 + g * 59 + b * 11) / 100;
		r += (grey - r) * amount / 32;
		g += (grey - g) * amount / 32;
		b += (grey - b) * amount / 32;
		return pixel & 0xFF000000 | r << 16 | g << 8 | b;
	}

	/**
	 * Adds delta to color channel by channel, each capped at 255; the alpha is color's.
	 */
	public static int addColors(int color, int delta) {
		int result = color & 0xFF000000;
		for (int shift = 0; shift <= 16; shift += 8) {
			int c = (color >> shift & 0xFF) + (delta >> shift & 0xFF);
			// Capping stops a sum above 255 from carrying into the next channel.
			result |= (c > 255 ? 255 : c) << shift;
		}
		return result;
	}
}
