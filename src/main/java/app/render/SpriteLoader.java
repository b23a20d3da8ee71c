/*
 * Turns packed resource data into levels. decompress reads a whole LZMA-alone stream and unpacks
 * it through one shared decoder. loadMap reads map bytes into a new TileMap in file order: grid
 * size, background, cell flags and cell data, then the sprite sheets, then each sprite placed into
 * the back or front SpriteGroup and the map's sprite list, before spans are rebuilt. progress
 * moves as sprites are placed, so a loading screen can read it while loadMap runs. clearCaches
 * acts on whichever TileMap is current.
 */
package app.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import lzma.LzmaDecoder;

/**
 * Unpacks LZMA-alone data and builds levels from map bytes.
 * <p>
 * Map bytes, big-endian (what app.game.MapDecoder.decode returns; byte[0] is an empty map):
 * <pre>
 * u8  w, u8 h               grid size in 16x16 cells (w, h at most 64)
 * u8  s                     data bytes per cell
 * s32 background            ARGB fill under the sprites
 * w*h   x u8 flags          row by row: bit 0 not walkable, bit 1 occluder
 * w*h*s x u8 data           cell data
 * u8  sheetCount            then sheetCount sheets in the SpriteFrames layout, unpacked
 * u16 spriteCount           then per sprite:
 *     u8 layer              0 back, 1 front
 *     u8 sheet              index into the sheets above
 *     s16 x, s16 y          top-left corner in world pixels
 * </pre>
 * Within a layer, later sprites paint in front of earlier ones. Every sprite goes through
 * TileMap.addSprite in file order, so its index there is its place in the file.
 */
public final class SpriteLoader {
	/**
	 * Loading progress: 0..127 while a map is read, 128 once MapLoader is done.
	 */
	public static int progress;

	/**
	 * One decoder for all data; the lzma classes share state, so decompress runs one at a time.
	 */
	private static LzmaDecoder decoder = new LzmaDecoder();

	/**
	 * Unpacks an LZMA-alone stream: 5 property bytes, the unpacked size as s64 little-endian (-1
	 * when the data ends with an end marker), then the packed data. Returns null when the stream
	 * cannot be read or decoded.
	 */
	public static synchronized byte[] decompress(InputStream in) {
		try {
			// Read whole, so the range decoder's available() sees exactly the packed bytes.
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				all.write(buf, 0, n);
			in.close();
			byte[] data = all.toByteArray();
			// 5 property bytes plus the 8-byte size make 13, so shorter data cannot hold a header.
			if (data.length < 13)
				return null;
			byte[] props = new byte[5];
			System.arraycopy(data, 0, props, 0, 5);
			long size = 0;
			for (int i = 0; i < 8; i++)
				size |= (long) (data[5 + i] & 0xFF) << (i << 3);
			if (!decoder.setProperties(props))
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!decoder.decode(new ByteArrayInputStream(data, 13, data.length - 13), out, size))
				return null;
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Drops the current map's composited cells, which hold sprite pixels from before a tint
	 * change.
	 */
	public static void clearCaches() {
		if (TileMap.instance != null)
			TileMap.instance.tileCache.clear();
	}

	/**
	 * Builds a level from map bytes (layout above). TileView.create must have run.
	 */
	public static TileMap loadMap(byte[] mapBytes, TileView view) throws IOException {
		progress = 0;
		TileMap map = new TileMap();
		if (mapBytes.length == 0) {
			// An empty map is still allocated with zero size and has its spans rebuilt, so callers
			// always get a usable TileMap.
			map.allocate(0, 0, 0);
			map.rebuildSpans();
			return map;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapBytes));
		int w = in.readUnsignedByte(), h = in.readUnsignedByte(), s = in.readUnsignedByte();
		map.allocate(w, h, s);
		map.backgroundColor = in.readInt();
		// Cells are numbered row by row, so index i is row i / w and column i % w.
		for (int i = 0; i < w * h; i++) {
			int flags = in.readUnsignedByte();
			if ((flags & 1) != 0)
				map.markImpassable(i);
			if ((flags & 2) != 0)
				map.markOccluder(i);
		}
		for (int i = 0; i < w * h * s; i++)
			map.setCellData(i, in.readByte());
		SpriteFrames[] sheets = new SpriteFrames[in.readUnsignedByte()];
		for (int i = 0; i < sheets.length; i++)
			sheets[i] = SpriteFrames.read(in);
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			// Any layer byte other than 0 puts the sprite in frontLayer.
			int layer = in.readUnsignedByte();
			AnimatedSprite sprite = new AnimatedSprite(sheets[in.readUnsignedByte()]);
			// The signed pixel coordinate is shifted into the high 16 bits, so pixel 5 becomes
			// 327680 and -1 becomes -65536.
			sprite.posX = in.readShort() << 16;
			sprite.posY = in.readShort() << 16;
			(layer == 0 ? map.backLayer : map.frontLayer).add(sprite);
			map.addSprite(sprite);
			// progress reaches 127 after the last sprite. For example, 4 sprites step it through
			// 31, 63, 95 and 127. With no sprites the loop never runs, so it stays 0 and never
			// divides by zero.
			progress = 127 * (i + 1) / count;
		}
		in.close();
		map.rebuildSpans();
		return map;
	}
}
