package com.device.graphics.effects;

import app.canvas.Graphics;

/**
 * Prepares a Graphics for the minimap background on narrow screens: start() sets the translucent
 * minimap colour that the following fill uses (the colour TileMap gives cells off the map).
 */
public final class Animator {
	private static final int MINIMAP_COLOR = -1073135777;

	private Graphics graphics;

	private Animator(Graphics graphics) {
		this.graphics = graphics;
	}

	public static Animator createFor(Graphics graphics) {
		return new Animator(graphics);
	}

	public final void start() {
		this.graphics.setColor(MINIMAP_COLOR);
	}
}
