/*
 * Decodes the sheet layout into one int[] per frame and handles lighting by swapping frames
 * between tinted and untinted arrays. AnimatedSprite reads frames directly, so applyTint and
 * restoreBackup change what every sprite sharing the sheet draws from then on. Each tint is
 * rebuilt from the untinted backup, so repeated applyTint calls do not compound.
 */
package app.render;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sheet of equal-sized ARGB frames, read from a .pic file (after
 * {@link SpriteLoader#decompress}) or from a sheet inside map bytes.
 * <p>
 * Layout, big-endian:
 * <pre>
 * u16 width, u16 height     frame size in pixels
 * u8  frameCount            1..255
 * frameCount x width x height x s32 ARGB, row by row
 * </pre>
 * Alpha 0 is transparent, 255 opaque, anything between partial. A .pic file is this layout packed
 * as LZMA-alone.
 */
public final class SpriteFrames {
	public int width;

	public int height;

	/**
	 * Current pixels of each frame, tinted while lighting is on.
	 */
	int[][] frames;

	/**
	 * Untinted pixels while a tint is applied, otherwise null.
	 */
	private int[][] backup;

	/**
	 * Reads a sheet from its bytes; null for null bytes or a sheet that cannot be read.
	 */
	public static SpriteFrames readFrom(byte[] data) {
		// Null bytes give null without an exception.
		if (data == null)
			return null;
		try {
			return read(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads one sheet from the stream.
	 */
	static SpriteFrames read(DataInputStream in) throws IOException {
		SpriteFrames sheet = new SpriteFrames();
		sheet.width = in.readUnsignedShort();
		sheet.height = in.readUnsignedShort();
		int count = in.readUnsignedByte();
		// A 32x48 sheet with 4 frames becomes 4 arrays of 1536 ints, read from 4 * 1536 * 4 bytes.
		sheet.frames = new int[count][sheet.width * sheet.height];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < sheet.frames[i].length; j++)
				sheet.frames[i][j] = in.readInt();
		}
		return sheet;
	}

	public final int frameCount() {
		return this.frames.length;
	}

	/**
	 * Tints every frame by the ARGB light (see Drawable.applyBlendMode), keeping the untinted
	 * pixels for restoreBackup; a tint always starts from the untinted pixels.
	 */
	public final void applyTint(int light) {
		// The backup is taken only on the first tint, so later tints still start from the untinted
		// pixels.
		if (this.backup == null)
			this.backup = this.frames;
		int[][] tinted = new int[this.backup.length][];
		for (int i = 0; i < tinted.length; i++) {
			int[] src = this.backup[i];
			tinted[i] = new int[src.length];
			for (int j = 0; j < src.length; j++)
				tinted[i][j] = Drawable.applyBlendMode(src[j], light, light >> 24);
		}
		this.frames = tinted;
	}

	/**
	 * Puts the untinted pixels back.
	 */
	public final void restoreBackup() {
		if (this.backup != null) {
			// The tinted arrays are dropped and a later applyTint takes a new backup.
			this.frames = this.backup;
			this.backup = null;
		}
	}
}
