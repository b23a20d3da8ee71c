/*
 * Draws a two-tone rule, a main line plus a shadow line offset by one pixel, and then moves the
 * layout cursor past it. A horizontal rule spans the parent's inner width at the cursor. A
 * vertical rule runs down the middle of the parent's box. load reads the colour and the
 * orientation.
 */
package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;

/**
 * 分隔线元素（水平/垂直）
 */
public final class Separator extends Widget {

	private boolean horizontal;  // true=水平线，false=垂直线

	Separator(Widget host) {
		this.parent = host;
		this.horizontal = true;  // 默认水平
	}

	@Override
	public final TextMetrics paint(Graphics gfx, TextMetrics metrics) {
		// A fill colour of 0 counts as unset, so "c" set to "000000" falls back to the theme
		// colour.
		if (fillColor != 0) {
			gfx.setColorRgb(fillColor);
		} else {
			gfx.setColorRgb(Skin.colors[Skin.themeIndex]);
		}
		if (horizontal) {
			// 水平线
			metrics.posY += 2;
			gfx.drawLine(metrics.posX, metrics.posY, metrics.posX + parent.innerWidth, metrics.posY);
			gfx.setColorRgb(Skin.shadows[Skin.themeIndex]);
			gfx.drawLine(metrics.posX + 1, metrics.posY + 1, metrics.posX + parent.innerWidth, metrics.posY + 1);
			metrics.posY += 3;
		} else {
			// 垂直线
			gfx.drawLine(parent.outerX + (parent.innerWidth >> 1), parent.outerY,
				parent.outerX + (parent.innerWidth >> 1), parent.outerY + parent.innerHeight);
			// The shadow sits 1 px right and down from the centre line at outerX + innerWidth/2, e.g.
			// innerWidth 100 gives outerX + 50.
			gfx.setColorRgb(Skin.shadows[Skin.themeIndex]);
			gfx.drawLine(parent.outerX + (parent.innerWidth >> 1) + 1, parent.outerY + 1,
				parent.outerX + (parent.innerWidth >> 1) + 1, parent.outerY + parent.innerHeight);
			metrics.posX += 3;
		}
		return metrics;
	}

	@Override
	public final void load(Tag tag) throws IOException {
		String value = tag.getAttribute("c");
		if (value != null && !"".equals(value)) {
			// Parsed as hex with no prefix, so "ff0000" gives 0xFF0000; a "#" prefix makes
			// parseInt throw NumberFormatException.
			this.fillColor = Integer.parseInt(value, 16);
		}
		value = tag.getAttribute("t");
		// Only the value "v" makes the rule vertical; any other value keeps it horizontal.
		if (value != null && "v".equals(value)) {
			this.horizontal = false;
		}
		this.skipUntil(tag, "sep");
	}
}
