package app.render;

/**
 * Static quality switches read by the renderers.
 */
public final class QualityConfig {
	/**
	 * TileMap caches composited cells as int[] when set and as Image otherwise; it must not change
	 * while the cache holds entries.
	 */
	public static boolean compact;

	/**
	 * Whether images keep their alpha; cleared when /a.png cannot be read.
	 */
	public static boolean transparency = true;

	/**
	 * Whether front-layer map sprites animate.
	 */
	public static boolean shadows = true;

	/**
	 * Set by GameCanvas from the app settings.
	 */
	public static boolean useCache;

	/**
	 * Read by CharacterSprite when it builds its frames.
	 */
	public static boolean dithering;
}
