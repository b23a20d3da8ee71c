/*
 * Growable last-in-first-out array of drawables with a public pixelsCovered counter. TileView
 * pushes drawables for each tile and pops the last one first while painting; clear empties the
 * stack and zeroes the counter.
 */
package app.render;

public final class SpriteStack {
	public int pixelsCovered;

	private int count;

	private Drawable[] items;

	public SpriteStack() {
		this.items = new Drawable[16];
	}

	public final Drawable pop() {
		Drawable drawable;
		if (this.count == 0) {
			drawable = null;
		} else {
			drawable = this.items[this.count - 1];
			this.items[this.count - 1] = null;
			this.count--;
		}
		return drawable;
	}

	public final Drawable itemAt(int index) {
		return this.items[index];
	}

	public final void push(Drawable drawable) {
		if (this.items.length <= this.count) {
			// Grows capacity by about an eighth plus 16, so 16 slots become 34.
			Drawable[] drawables = new Drawable[(this.items.length * 9 >> 3) + 16];
			System.arraycopy(this.items, 0, drawables, 0, this.count);
			this.items = drawables;
		}
		this.items[this.count] = drawable;
		this.count++;
	}

	/**
	 * Removes the first entry matching by equals, or the first null when item is null, and shifts
	 * later entries down; returns false when nothing matches.
	 */
	public final boolean remove(Object item) {
		int i;
		search: {
			if (item == null) {
				for (i = 0; i < this.count; i++) {
					if (this.items[i] == null)
						break search;
				}
			} else {
				for (i = 0; i < this.count; i++) {
					if (item.equals(this.items[i]))
						break search;
				}
			}
			i = -1;
		}
		boolean removed;
		if (i >= 0) {
			int tail = this.count - i - 1;
			if (tail > 0)
				System.arraycopy(this.items, i + 1, this.items, i, tail);
			this.count--;
			// Nulls the vacated last slot so the array holds no stale reference.
			this.items[this.count] = null;
			removed = true;
		} else
			removed = false;
		return removed;
	}

	public final int size() {
		return this.count;
	}

	public final void clear() {
		for (int i = 0; i < this.count; i++)
			this.items[i] = null;
		this.count = 0;
		this.pixelsCovered = 0;
	}
}
