/*
 * Ends the current line when painted. x returns to the parent's inner left edge, and y moves down
 * by the line height plus one pixel plus an optional gap read from the h attribute.
 */
package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;

/**
 * 换行元素（&lt;br&gt;）
 */
public final class LineBreak extends Widget {

	private int gap = 0; // 额外的垂直间距

	public LineBreak(Widget host) {
		this.parent = host;
	}

	@Override
	public final TextMetrics paint(Graphics gfx, TextMetrics metrics) {
		metrics.posX = parent.innerX;
		// 换行
		if (gap == 0) {
			metrics.posY += metrics.height + 1;
		} else {
			metrics.posY += metrics.height + 1 + gap;
		}
		// Zeroing the height means that a second break in a row advances only 1 + gap.
		metrics.height = 0;
		return metrics;
	}

	@Override
	public final void load(Tag tag) throws IOException {
		String sp = tag.getAttribute("h");
		if (sp != null) {
			gap = Integer.parseInt(sp);
		}
		this.skipUntil(tag, "br");
	}
}
