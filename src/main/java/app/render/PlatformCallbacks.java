/*
 * Host hooks that TileView uses to shift the screen and copy back-buffer regions, plus resource
 * loading.
 */
package app.render;

import app.canvas.Image;
import java.io.InputStream;

public interface PlatformCallbacks {
	InputStream openResource(String path);

	void scrollBy(int dx, int dy);

	void drawImage(Image image, int srcX, int srcY, int dstX, int dstY, int width, int height);
}
