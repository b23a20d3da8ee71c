/*
 * Search node for LevelManager.findPath, holding a tile packed as x * 100 + y, the cost so far,
 * the heuristic, their sum and a parent link.
 */
package game.world;

public final class PathNode {
    public PathNode parent;
    public int packedTile;
    public int cost;
    int heuristic;
    int totalCost;

    public PathNode(int position, int cost, int heuristic) {
        this.packedTile = position;
        this.cost = cost;
        this.heuristic = heuristic;
        this.totalCost = this.cost + this.heuristic;
    }
}
