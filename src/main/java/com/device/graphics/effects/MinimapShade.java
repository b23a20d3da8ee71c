package com.device.graphics.effects;

import app.canvas.Graphics;

/**
 * Prepares a Graphics for the minimap background on narrow screens: applyColor() sets the translucent
 * minimap colour that the following fill uses (the colour TileMap gives cells off the map).
 */
public final class MinimapShade {
	private static final int MINIMAP_COLOR = -1073135777;

	private Graphics graphics;

	private MinimapShade(Graphics graphics) {
		this.graphics = graphics;
	}

	public static MinimapShade createFor(Graphics graphics) {
		return new MinimapShade(graphics);
	}

	public final void applyColor() {
		this.graphics.setColor(MINIMAP_COLOR);
	}
}
