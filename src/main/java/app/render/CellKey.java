/*
 * Pairs an owner with an index; equals and hashCode use only the index, so the owner never
 * distinguishes keys.
 */
package app.render;

final class CellKey {
	SpriteFrames owner;

	int index;

	public CellKey(SpriteFrames owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	public final boolean equals(Object o) {
		return (!(o instanceof CellKey)) ? false : ((CellKey) o).index == this.index;
	}

	public final int hashCode() {
		return this.index + 511;
	}
}
