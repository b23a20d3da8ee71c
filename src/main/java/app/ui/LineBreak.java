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
	public final TextMetrics paint(Graphics gfx, TextMetrics ti) {
		// Returns to the parent's left edge and moves down by the line height plus 1 px plus any h
		// gap.
		ti.posX = parent.innerX;
		// 换行
		if (gap == 0) {
			ti.posY += ti.height + 1;
		} else {
			ti.posY += ti.height + 1 + gap;
		}
		// Reset so the next line measures its own height from zero.
		ti.height = 0;
		return ti;
	}

	@Override
	public final void load(Tag wz) throws IOException {
		String sp = wz.getAttribute("h");
		if (sp != null) {
			gap = Integer.parseInt(sp);
		}
		this.skipUntil(wz, "br");
	}
}
