package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;

/**
 * 分隔线元素（水平/垂直）
 */
public final class Separator extends Widget {

	/**
	 * True draws the horizontal rule; only t="v" sets it false.
	 */
	private boolean vertical;  // true=水平线，false=垂直线

	Separator(Widget host) {
		this.parent = host;
		this.vertical = true;  // 默认水平
	}

	@Override
	public final TextMetrics paint(Graphics gfx, TextMetrics ti) {
		// A "c" of 0 is treated as no colour and falls back to the skin colour.
		if (depth != 0) {
			gfx.setColorRgb(depth);
		} else {
			gfx.setColorRgb(Skin.colors[Skin.themeIndex]);
		}
		if (vertical) {
			// 水平线
			ti.posY += 2;
			// Together with the 3 px below, a horizontal rule takes 5 px of height.
			gfx.drawLine(ti.posX, ti.posY, ti.posX + parent.innerWidth, ti.posY);
			gfx.setColorRgb(Skin.shadows[Skin.themeIndex]);
			gfx.drawLine(ti.posX + 1, ti.posY + 1, ti.posX + parent.innerWidth, ti.posY + 1);
			ti.posY += 3;
		} else {
			// 垂直线
			gfx.drawLine(parent.outerX + (parent.innerWidth >> 1), parent.outerY,
				parent.outerX + (parent.innerWidth >> 1), parent.outerY + parent.innerHeight);
			// The shadow sits 1 px right and down from the centre line at outerX + innerWidth/2, e.g.
			// innerWidth 100 gives outerX + 50.
			gfx.setColorRgb(Skin.shadows[Skin.themeIndex]);
			gfx.drawLine(parent.outerX + (parent.innerWidth >> 1) + 1, parent.outerY + 1,
				parent.outerX + (parent.innerWidth >> 1) + 1, parent.outerY + parent.innerHeight);
			ti.posX += 3;
		}
		return ti;
	}

	@Override
	public final void load(Tag wz) throws IOException {
		String value = wz.getAttribute("c");
		if (value != null && !"".equals(value)) {
			this.depth = Integer.parseInt(value, 16);
		}
		value = wz.getAttribute("t");
		if (value != null && "v".equals(value)) {
			this.vertical = false;
		}
		this.skipUntil(wz, "sep");
	}
}
