/*
 * Supplies the depth that TileMap.insertSorted uses to order pending draw items.
 */
package app.render;

public interface Keyed {
	int zOrder();
}
