/*
 * Builds and holds a tree of widgets read from a pull-parser stream. readChild maps each start tag
 * to a widget, lets it load itself and attaches it with this container as parent, while readText
 * turns non-blank loose text into text leaves. findByName checks this node and then its children
 * depth-first. collectFocusable flattens the interactive leaves of the tree in order.
 */
package app.ui;

import com.g2us.xml.Tag;
import java.io.IOException;
import java.util.Vector;
import org.xmlpull.v1.XmlPullParser;

/**
 * A markup node that holds child nodes: tb, stb, tr, td, tab and form.
 */
public abstract class Container extends Widget {

    /**
     * Children in insertion order. add and insert set each child's parent to this container;
     * removeAt and clear leave the removed child's parent untouched.
     */
    private Vector children = new Vector();
    // Depth of the opening tag, so the read loop stops at the matching end tag
    int tagDepth;

    public final int childCount() { return children.size(); }

    /**
     * Null for an index out of range, -1 included.
     */
    public final Widget child(int index) { return (index >= 0 && index < children.size()) ? (Widget) children.elementAt(index) : null; }

    /**
     * Returns -1 when the element is not a direct child; nested descendants are not searched.
     */
    public final int indexOf(Widget element) { return children.indexOf(element); }

    public final void add(Widget element) { element.parent = this; children.addElement(element); }

    /**
     * The index may equal childCount() to append; a larger index makes Vector throw.
     */
    public final void insert(Widget element, int index) { element.parent = this; children.insertElementAt(element, index); }

    public final void removeAt(int index) { children.removeElementAt(index); }

    public final void clear() { children.removeAllElements(); }

    /**
     * Called at a start tag: builds the child named by the tag, lets it read itself up to its own
     * end tag and adds it. An unknown tag is skipped to its end.
     */
    final void readChild(Tag tag) throws IOException {
        final String type = tag.getName();
        Widget element;
        // Tag names are matched exactly and case-sensitively, so "TD" falls through to the skip
        // branch and builds nothing.
        if ("tb".equals(type)) element = new Element(this);
        else if ("stb".equals(type)) element = new Scrollbar(this);
        else if ("tr".equals(type)) element = new TableElement(this);
        else if ("td".equals(type)) element = new TableCell(this);
        else if ("a".equals(type)) element = new AnchorElement(this);
        else if ("l".equals(type)) element = new TextElement(this);
        else if ("i".equals(type)) element = new InputField(this);
        else if ("br".equals(type)) element = new LineBreak(this);
        else if ("sep".equals(type)) element = new Separator(this);
        else if ("tab".equals(type)) element = new TabContainer(this);
        else { skipUntil(tag, type); return; }
        // The child reads its whole subtree here, up to its own end tag, before it is added, so a
        // failing load throws and nothing is attached.
        element.load(tag);
        add(element);
    }

    /**
     * Loose text between child tags becomes a text leaf; a lone backtick is a line break.
     */
    final void readText(Tag tag) {
        if (tag.getEventType() != XmlPullParser.TEXT) return;
        String content = tag.getText();
        if (content == null) return;
        // Line breaks become spaces before trimming, so "\n  Hi\n" gives "Hi", and text that is
        // only whitespace adds no leaf.
        content = content.replace('\n', ' ').replace('\r', ' ').trim();
        if (content.length() == 0) return;
        TextElement element = new TextElement(this);
        element.setText(content);
        add(element);
    }

    @Override
    public Widget findByName(String name) {
        Widget found = super.findByName(name);
        // The loop stops at the first match, so when a name repeats, this node wins over its
        // children and earlier children win over later ones.
        for (int i = 0; found == null && i < children.size(); ++i) found = ((Widget) children.elementAt(i)).findByName(name);
        return found;
    }

    /**
     * Appends the interactive leaves under root, in tree order, to list (a new one when null).
     */
    static Vector collectFocusable(Container root, Vector list) {
        if (list == null) list = new Vector();
        for (int i = 0; i < root.childCount(); ++i) {
            Widget node = root.child(i);
            // Containers are always descended and never added themselves, even when they report
            // isInteractive().
            if (node instanceof Container) collectFocusable((Container) node, list);
            else if (node.isInteractive()) list.addElement(node);
        }
        return list;
    }

    /**
     * A null form gives null rather than throwing.
     */
    public static Widget findWidget(String name, Form form) { return form != null ? form.findByName(name) : null; }

    // Hook run while a scrolling container overflows
    public void update() { }
}
