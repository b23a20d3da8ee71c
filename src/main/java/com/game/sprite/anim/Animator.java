package com.game.sprite.anim;

import app.canvas.Graphics;
import app.canvas.Image;

/**
 * An animation strip: equal frames side by side in one image. frameId is the frame width and
 * extent the frame height, as GameData reports them.
 */
public class Animator {
	public Image image;

	public int frameId;

	public int extent;

	/**
	 * Draws frame with its top-left corner at (x, y); w and h are the caller's box and are not
	 * needed here.
	 */
	public void draw(Graphics g, int x, int y, byte frame, int w, int h) {
		g.drawRegion(this.image, frame * this.frameId, 0, this.frameId, this.extent, 0, x, y);
	}
}
