/*
 * Draws one frame of a shared SpriteFrames sheet, turning sheet pixels into the flag scale through
 * flagOf. drawSpriteFrame writes ARGB into a plain buffer with an optional flag buffer, while
 * drawFrame and paint go through copyWindow, which fills only pixels of a 16x16 cell that no
 * nearer drawable has covered. advanceFrame and setFrameRange keep frame inside
 * firstFrame..lastFrame and set changed, so the next Drawable.redraw marks the sprite's tiles
 * dirty.
 */
package app.render;

/**
 * A drawable showing one frame of a {@link SpriteFrames} sheet: map objects in a
 * {@link SpriteGroup}, and the picture sheets of ImageLibrary. Its size is the sheet's frame
 * size.
 * <p>
 * Pixel flags written for a pixel: 0 nothing drawn, 100 opaque, 1..31 partial alpha (the sheet's
 * alpha / 8, scaled by the sprite's alpha).
 */
public final class AnimatedSprite extends Drawable {
	public SpriteFrames sheet;

	/**
	 * Opacity on the pixel flag scale: 100 opaque, 1..31 partial (x / 32), 0 hidden; a negative
	 * value draws opaque and keeps the sheet untinted by lighting.
	 */
	public byte alpha;

	private int frame;

	/**
	 * Frames the animation cycles through, both inclusive.
	 */
	private int firstFrame, lastFrame;

	public AnimatedSprite(SpriteFrames sheet) {
		this.sheet = sheet;
		this.width = sheet.width;
		this.height = sheet.height;
		this.alpha = 100;
		// firstFrame starts at 0, so the whole sheet cycles until setFrameRange narrows it.
		this.lastFrame = sheet.frameCount() - 1;
	}

	public final void setAlpha(byte alpha) {
		if (this.alpha != alpha)
			this.changed = true;
		this.alpha = alpha;
	}

	public final int getFrame() {
		return this.frame;
	}

	/**
	 * Moves to the next frame of the animation range, wrapping to its first frame.
	 */
	public final void advanceFrame() {
		// A one-frame range never animates and never sets changed. For range 2..4, frame 4 wraps
		// to 2, and a frame outside the range, such as 7, also restarts at 2.
		if (this.lastFrame > this.firstFrame) {
			this.frame = this.frame >= this.lastFrame || this.frame < this.firstFrame ? this.firstFrame
					: this.frame + 1;
			this.changed = true;
		}
	}

	/**
	 * Sets the animation range to frames first..last (a map object's state, message 792) and shows
	 * its first frame. Frames past the sheet are clamped to its last frame.
	 */
	public final void setFrameRange(int first, int last) {
		int max = this.sheet.frameCount() - 1;
		// With a 5-frame sheet (max 4), setFrameRange(3, 9) gives 3..4, setFrameRange(7, 9) gives
		// 4..4, and a last below first is raised to first.
		this.firstFrame = Math.max(0, Math.min(first, max));
		this.lastFrame = Math.max(this.firstFrame, Math.min(last, max));
		this.frame = this.firstFrame;
		this.changed = true;
	}

	/**
	 * Flag for one sheet pixel: 0 transparent, 100 opaque, else 1..31; a sprite alpha below 100
	 * scales it, values from 31 up counting as 31.
	 */
	private int flagOf(int argb) {
		int a = argb >>> 24;
		if (a == 0)
			return 0;
		// Sheet alpha 255 gives 100, 128 gives 16, and 5 gives 0 raised to 1, so every nonzero
		// alpha stays visible. Scaling by sprite alpha 16 turns an opaque pixel into 16 and flag
		// 16 into 16 * 16 / 31 = 8; it can reach 0, which then draws nothing. A negative sprite
		// alpha skips scaling.
		int flag = a == 255 ? 100 : Math.max(a >> 3, 1);
		if (this.alpha >= 0 && this.alpha < 100) {
			int spriteAlpha = Math.min(this.alpha, 31);
			flag = flag == 100 ? spriteAlpha : flag * spriteAlpha / 31;
		}
		return flag;
	}

	/**
	 * Draws frame with its top-left corner at (x, y) of dst (rows dstStride apart), clipped to
	 * dst's rectangle (0, 0, w, h). flip mirrors the frame left to right. When bit 0x01000000 of
	 * mode is set, every drawn pixel takes the RGB in mode's low 24 bits; the other mode bits
	 * change nothing. Drawn pixels get alpha 0xFF when opaque, else flag << 27; alphaOrNull, when
	 * given, receives the flag (0, 100 or 1..31) of every pixel of the rectangle.
	 */
	public final void drawSpriteFrame(int[] dst, byte[] alphaOrNull, int frame, int dstStride, int x, int y,
			int w, int h, int mode, boolean flip) {
		int[] src = this.sheet.frames[frame];
		int fw = this.sheet.width, fh = this.sheet.height;
		for (int dy = 0; dy < h; dy++) {
			int sy = dy - y;
			for (int dx = 0; dx < w; dx++) {
				int sx = dx - x;
				int flag = 0;
				// Pixels outside the frame get flag 0 and keep their old dst value.
				if (sx >= 0 && sx < fw && sy >= 0 && sy < fh) {
					int p = src[sy * fw + (flip ? fw - 1 - sx : sx)];
					flag = flagOf(p);
					if (flag != 0) {
						int rgb = (mode & 0x01000000) != 0 ? mode & 0xFFFFFF : p & 0xFFFFFF;
						// flag << 27 puts flag * 8 in the alpha byte: flag 16 gives 0x80, flag 31
						// gives 0xF8.
						dst[dy * dstStride + dx] = (flag == 100 ? 0xFF000000 : flag << 27) | rgb;
					}
				}
				// The flag buffer is indexed by w, not dstStride, so it holds w * h entries and
				// gets a value for every pixel, 0 included.
				if (alphaOrNull != null)
					alphaOrNull[dy * w + dx] = (byte) flag;
			}
		}
	}

	/**
	 * Copies the 16x16 window at (offX, offY) of frame into a map cell, filling only pixels whose
	 * flag is still 0. Flags written: 100 opaque, -f for partial alpha f.
	 */
	public final void drawFrame(int frame, int offX, int offY, int[] pixels, byte[] flags) {
		copyWindow(frame, offX, offY, pixels, flags, true);
	}

	/**
	 * Copies the 16x16 window at (offX, offY) of frame into the pixels whose flag is 0, marking
	 * each with its flag (a partial alpha negated when negatePartial); returns how many it set.
	 */
	private int copyWindow(int frame, int offX, int offY, int[] pixels, byte[] flags, boolean negatePartial) {
		int[] src = this.sheet.frames[frame];
		int fw = this.sheet.width, fh = this.sheet.height;
		int covered = 0;
		for (int i = 0; i < 256; i++) {
			// i walks the 256 pixels of a 16x16 cell: i & 15 is the column and i >> 4 the row.
			int sx = offX + (i & 15), sy = offY + (i >> 4);
			// A nonzero flag means a drawable painted earlier in the front-to-back order already
			// owns that pixel.
			if (flags[i] != 0 || sx < 0 || sx >= fw || sy < 0 || sy >= fh)
				continue;
			int p = src[sy * fw + sx];
			int flag = flagOf(p);
			if (flag == 0)
				continue;
			pixels[i] = p;
			// All values fit a byte: 100 and 1..31, or -31..-1 when partial flags are negated for
			// drawFrame.
			flags[i] = (byte) (negatePartial && flag != 100 ? -flag : flag);
			covered++;
		}
		return covered;
	}

	/**
	 * Paints the current frame into the uncovered pixels of one view tile.
	 */
	public final void paint(int[] tilePixels, int x, int y, SpriteStack cell) {
		// (x, y) is the sprite's offset from the tile corner, so the window starts at (-x, -y) in
		// the frame: a sprite 5 pixels left of the tile (x = -5) shows frame column 5 in tile
		// column 0. The count of newly filled pixels is added to cell.pixelsCovered.
		cell.pixelsCovered += copyWindow(this.frame, -x, -y, tilePixels, TileView.current.pendingFlags, false);
	}
}
