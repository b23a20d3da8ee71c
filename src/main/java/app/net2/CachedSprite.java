/*
 * Pairs an image with the position it is drawn at; the constructor only copies its three
 * arguments.
 */
package app.net2;

import app.canvas.Image;

/**
 * Plain holder of a position and an image, with package-private mutable fields.
 */
final class CachedSprite {

    int posX;

    int posY;

    Image image;

    public CachedSprite(final int x, final int y, final Image image) {
        this.posX = x;
        this.posY = y;
        this.image = image;
    }
}
