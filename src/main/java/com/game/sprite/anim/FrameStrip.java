package com.game.sprite.anim;

import app.canvas.Graphics;
import app.canvas.Image;

/**
 * An animation strip: equal frames side by side in one image, frameWidth by frameHeight each, as
 * GameData reports them.
 */
public class FrameStrip {
	public Image image;

	public int frameWidth;

	public int frameHeight;

	/**
	 * Draws frame with its top-left corner at (x, y); w and h are the caller's box and are not
	 * needed here.
	 */
	public void draw(Graphics g, int x, int y, byte frame, int w, int h) {
		g.drawRegion(this.image, frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, x, y);
	}
}
