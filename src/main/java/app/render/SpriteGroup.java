/*
 * Holds one map layer as two SpriteStack lists: ordered, filled through add and read by count and
 * get, and sprites for extra drawables. markAllChanged and release each act on both lists
 * together.
 */
package app.render;

/**
 * One drawing layer of a map. TileView redraws both lists every frame, ordered first; a drawable
 * redrawn later paints in front.
 */
public final class SpriteGroup {
	/**
	 * The layer's map sprites in depth order, back to front, as SpriteLoader adds them.
	 */
	public SpriteStack ordered;

	/**
	 * Drawables painted in front of ordered; the map loader adds none.
	 */
	public SpriteStack sprites;

	private SpriteGroup() {
		// Both stacks exist from construction, so ordered and sprites are never null after create.
		this.ordered = new SpriteStack();
		this.sprites = new SpriteStack();
	}

	public static SpriteGroup create() {
		return new SpriteGroup();
	}

	/**
	 * Appends a map sprite in front of those already in ordered.
	 */
	final void add(Drawable d) {
		this.ordered.push(d);
	}

	public final int count() {
		// count and get see only ordered. Drawables in sprites are reached through the field.
		return this.ordered.size();
	}

	public final Drawable get(int index) {
		return this.ordered.itemAt(index);
	}

	/**
	 * Marks every item changed, so the next render repaints the tiles under it.
	 */
	public final void markAllChanged() {
		for (int i = 0; i < this.ordered.size(); i++)
			this.ordered.itemAt(i).changed = true;
		for (int i = 0; i < this.sprites.size(); i++)
			this.sprites.itemAt(i).changed = true;
	}

	/**
	 * Drops the layer's drawables, and with them their sheets.
	 */
	public final void release() {
		this.ordered.clear();
		this.sprites.clear();
	}
}
