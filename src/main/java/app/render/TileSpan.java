/*
 * Vertical run of occluder cells; zOrder is pixelY, the top of the row just below the run.
 */
package app.render;

import java.util.Vector;

final class TileSpan implements Keyed {
	int pixelX;

	int pixelY;

	Vector cellKeys;

	int rows;

	TileSpan() {
		this.cellKeys = new Vector();
	}

	public final int zOrder() {
		return this.pixelY;
	}

	public final String toString() {
		return this.pixelX + " " + this.pixelY + " " + this.rows;
	}
}
