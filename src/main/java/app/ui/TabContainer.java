/*
 * Builds and paints a tabbed panel from markup. load arranges tables inside a template element
 * according to the d attribute and loads each tb child as a page into pageCell. It then adds one
 * anchor button per page to anchorCell and shows the page named by show, or the first page. A page
 * is switched by hiding every page and showing one, and the selected index is found as the first
 * visible page. findNext moves focus between same-column cells of neighbouring tables.
 */
package app.ui;

import app.canvas.Graphics;
import com.g2us.xml.Tag;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;

/**
 * 选项卡容器
 */
public final class TabContainer extends Container {

	private Container pageCell;
	private Container anchorCell;

	/**
	 * Position codes: 0 top, 1 bottom, 2 left, 3 right. The default is 0.
	 */
	private int position;
	/**
	 * The only direct child added in the constructor; all layout tables from load are added inside
	 * it.
	 */
	private Element template;

	public TabContainer(Widget host) {
		this.parent = host;
		this.template = new Element(this);
		this.template.label = "n";
		this.template.clearTr = true;
		this.add(this.template);
		this.position = 0;
	}

	@Override
	public final TextMetrics paint(Graphics gfx, TextMetrics m) {
		// A hidden container returns the metrics unchanged: it draws nothing and does not move the
		// cursor.
		if (!visible) return m;

		// Geometry is copied from the parent on every paint, so the panel follows the parent's
		// size.
		innerX = parent.innerX;
		innerY = parent.innerY;
		innerHeight = parent.innerHeight;
		innerWidth = parent.innerWidth;
		outerWidth = parent.outerWidth;
		outerHeight = parent.outerHeight;
		template.paint(gfx, m);
		// 绘制标签页边框
		m.painter.fillBar(gfx, pageCell.outerX + 2, pageCell.outerY + 5,
			pageCell.outerWidth - 5, pageCell.innerHeight - 3, Skin.themeIndex << 2);
		m.posY += 5;
		return m;
	}

	@Override
	public final Widget findNext(Widget el, byte dir) {
		// el is expected to sit in a cell inside a table that is a child of this container;
		// otherwise these casts throw ClassCastException.
		Container tr = (Container) el.parent;
		Container table = (Container) tr.parent;
		int index = table.indexOf(tr);
		int tableIndex = this.indexOf(table);

		// dir 0 searches the tables above and dir 1 the tables below; any other value goes
		// straight to the parent.
		if (dir == 0) {
			// 向上查找
			while (tableIndex >= 0) {
				if (tableIndex >= 0 && this.childCount() > 0) {
					tableIndex--;
					Container neighbour = (Container) this.child(tableIndex);
					if (neighbour != null && neighbour.child(index) != null) {
						Container cell = (Container) neighbour.child(index);
						// Only the first widget in the same-column cell is checked, and it is
						// returned only if it is interactive.
						if (cell != null && cell.childCount() > 0 && cell.child(0).isInteractive()) {
							return cell.child(0);
						}
					}
				}
			}
		} else if (dir == 1) {
			// 向下查找
			while (tableIndex < this.childCount()) {
				tableIndex++;
				if (tableIndex < this.childCount() && this.childCount() > 0) {
					Container neighbour = (Container) this.child(tableIndex);
					if (neighbour != null && neighbour.child(index) != null) {
						Container cell = (Container) neighbour.child(index);
						if (cell != null && cell.childCount() > 0 && cell.child(0).isInteractive()) {
							return cell.child(0);
						}
					}
				}
			}
		}
		// If no interactive widget is found in this container, the parent continues the search.
		return this.parent.findNext(this, dir);
	}

	/**
	 * Static, so all tab containers share it, and each load that creates tabs overwrites it.
	 */
	static AnchorElement selectedTab;

	/**
	 * index must be a valid page position; every page is hidden first, so exactly that one ends up
	 * visible.
	 */
	final void selectTab(int index) {
		if (pageCell != null) {
			for (int i = 0; i < pageCell.childCount(); i++) {
				pageCell.child(i).setVisible(false);
			}
		}
		pageCell.child(index).setVisible(true);
	}

	@Override
	public final void load(Tag tag) throws IOException {
		// The depth is recorded so the loop below stops at this container's own tab end tag, not
		// at a nested one.
		this.tagDepth = tag.getDepth();
		String value = tag.getAttribute("d");
		if (value != null) {
			if ("top".equals(value)) {
				this.position = 0;
			} else if ("left".equals(value)) {
				this.position = 2;
			} else if ("right".equals(value)) {
				this.position = 3;
			} else if ("bottom".equals(value)) {
				this.position = 1;
			}
		}

		String show = tag.getAttribute("show");
		// -1 means no show value; a non-numeric value makes parseInt throw.
		int index = -1;
		if (show != null && !show.equals("")) {
			index = Integer.parseInt(show);
		}

		// 创建布局表格
		switch (this.position) {
			// Top layout: the tab buttons go in the first table's only cell and the pages in the
			// second table's only cell.
			case 0: { // 顶部
				TableElement table1 = new TableElement(template);
				template.add(table1);
				TableCell cell1 = new TableCell(table1);
				cell1.selected = true;
				table1.add(cell1);
				anchorCell = cell1;
				TableElement table2 = new TableElement(template);
				template.add(table2);
				TableCell cell2 = new TableCell(table2);
				cell2.selected = true;
				table2.add(cell2);
				anchorCell = cell1;
				pageCell = cell2;
				break;
			}

			// Bottom layout builds the same two tables but swaps the roles, putting pages above
			// the buttons.
			case 1: { // 底部
				TableElement table1 = new TableElement(template);
				template.add(table1);
				TableCell cell1 = new TableCell(table1);
				cell1.selected = true;
				table1.add(cell1);
				anchorCell = cell1;
				TableElement table2 = new TableElement(template);
				template.add(table2);
				TableCell cell2 = new TableCell(table2);
				cell2.selected = true;
				table2.add(cell2);
				anchorCell = cell2;
				pageCell = cell1;
				break;
			}

			case 2: { // 左侧
				TableElement table1 = new TableElement(template);
				template.add(table1);
				TableCell cell1 = new TableCell(table1);
				cell1.selected = true;
				cell1.unitType = 2;
				// The button column has a fixed width, for example cjkWidth 12 gives 17.
				cell1.width = (short) (TextMetrics.cjkWidth + 5);
				table1.add(cell1);
				TableCell cell2 = new TableCell(table1);
				cell2.selected = true;
				table1.add(cell2);
				anchorCell = cell1;
				pageCell = cell2;
				break;
			}

			// Right layout mirrors left: pages in the first cell and fixed-width buttons in the
			// second.
			case 3: { // 右侧
				TableElement table1 = new TableElement(template);
				template.add(table1);
				TableCell cell1 = new TableCell(table1);
				cell1.selected = true;
				table1.add(cell1);
				TableCell cell2 = new TableCell(table1);
				cell2.selected = true;
				cell2.unitType = 2;
				cell2.width = (short) (TextMetrics.cjkWidth + 5);
				table1.add(cell2);
				anchorCell = cell2;
				pageCell = cell1;
				break;
			}
		}

		readName(tag);

		while (true) {
			tag.next();
			String tagName = tag.getName();
			// Every start tag is skipped to its matching end tag whether or not it is tb, so
			// nested content is never walked by this loop.
			if (tag.getEventType() == XmlPullParser.START_TAG) {
				if (tagName.equals("tb")) {
					Element page = new Element(this.pageCell);
					page.load(tag);
					pageCell.add(page);
				}
				tag.skipTo(XmlPullParser.END_TAG, tagName);
			}
			if (tag.getEventType() != XmlPullParser.END_TAG) continue;
			if (!tag.getName().equals("tab")) continue;
			if (tagDepth == tag.getDepth()) break;
		}

		// With no pages, no buttons are created and selectedTab keeps its previous value.
		if (pageCell.childCount() > 0) {
			// Slots match pageCell indexes; non-Element entries stay null.
			AnchorElement[] tabs = new AnchorElement[pageCell.childCount()];

			for (int i = 0; i < pageCell.childCount(); i++) {
				if (!(pageCell.child(i) instanceof Element)) continue;

				tabs[i] = new AnchorElement(anchorCell);
				tabs[i].tabButton = true;
				tabs[i].tabs = this;
				tabs[i].tabIndex = i;
				tabs[i].type = 3;
				// Example: the third page gets command "tab:2" and the name of that page plus
				// "_t".
				tabs[i].command = "tab:" + i;
				tabs[i].name = pageCell.child(i).getName() + "_t";

				if (tabs[i].hotKeys == null) tabs[i].hotKeys = new char[1];
				tabs[i].hotKeys[0] = ((Element) pageCell.child(i)).hotKey;

				// A digit hot key is put before the label, so hot key '2' and tab name "Bag" give
				// "2Bag".
				if (tabs[i].hotKeys[0] >= '0' && tabs[i].hotKeys[0] <= '9') {
					tabs[i].setText(tabs[i].hotKeys[0] + ((Element) pageCell.child(i)).tabName);
				} else {
					tabs[i].setText(((Element) pageCell.child(i)).tabName);
				}
				anchorCell.add(tabs[i]);
			}

			// An out-of-range show value falls back to the first page; show=5 with three pages
			// selects page 0.
			if (index >= 0 && index < pageCell.childCount()) {
				selectedTab = tabs[index];
				selectTab(index);
			} else {
				selectedTab = tabs[0];
				selectTab(0);
			}
		}
	}

	final int getSelectedIndex() {
		for (int i = 0; i < pageCell.childCount(); i++) {
			// Returns -1 when no page is visible, for example when there are no pages.
			if (pageCell.child(i).visible) return i;
		}
		return -1;
	}
}
