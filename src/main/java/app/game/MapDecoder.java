/*
 * Wraps the incoming bytes in a stream for SpriteLoader.decompress and turns a null result into an
 * IOException. Callers therefore get either map bytes or an exception.
 */
package app.game;

import app.render.SpriteLoader;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decoder of the maps the server sends (messages 516 and 518): LZMA-alone bytes in, map bytes out,
 * in the layout SpriteLoader.loadMap reads.
 */
public final class MapDecoder {

	/**
	 * An empty array is the empty map and comes back as it is; null or undecodable data throws.
	 */
	public final byte[] decode(byte[] data) throws IOException {
		if (data == null) throw new IOException("No map data");
		// Zero-length input skips the decompressor and returns the same array object.
		if (data.length == 0) return data;
		byte[] map = SpriteLoader.decompress(new ByteArrayInputStream(data));
		if (map == null) throw new IOException("Map data cannot be decoded");
		return map;
	}
}
