package com.g2us.xml;

import android.util.Xml;
import java.io.IOException;
import java.io.InputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the form markup, over the XmlPullParser that Android ships. Event codes are the
 * XmlPullParser ones: 0 START_DOCUMENT, 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
 */
public final class Tag {

    private final XmlPullParser parser;

    public Tag() {
        parser = Xml.newPullParser();
    }

    // A null encoding lets the parser detect it, UTF-8 by default
    public void setInput(InputStream in, String encoding) throws IOException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw new ParserException(e.getMessage());
        }
    }

    public int next() throws IOException {
        try {
            // A document that ends inside an element is malformed; the read loops rely on an end tag.
            if (parser.next() == XmlPullParser.END_DOCUMENT && parser.getDepth() > 0) throw new ParserException("unexpected end of document");
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new ParserException(e.getMessage());
        }
    }

    public int getEventType() {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            return -1;
        }
    }

    public String getName() {
        return parser.getName();
    }

    // The same at an element's start and end tags
    public int getDepth() {
        return parser.getDepth();
    }

    // null when the attribute is absent
    public String getAttribute(String name) {
        return parser.getAttributeValue(null, name);
    }

    public int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    // A null name matches any
    public void require(int type, String name) throws IOException {
        if (type != getEventType() || (name != null && !name.equals(getName())))
            throw new ParserException("expected " + type + " " + name + ", found " + getEventType() + " " + getName() + " at " + parser.getPositionDescription());
    }

    public String getText() {
        return parser.getText();
    }

    /**
     * Called at a start tag: returns the text up to the element's own end tag and stops there.
     */
    public String readText() throws IOException {
        int depth = getDepth();
        StringBuffer text = new StringBuffer();
        while (true) {
            int type = next();
            if (type == XmlPullParser.TEXT) text.append(parser.getText());
            else if (type == XmlPullParser.END_TAG && getDepth() == depth) break;
            else if (type == XmlPullParser.END_DOCUMENT) throw new ParserException("unexpected end of document");
        }
        return text.toString();
    }

    // Advances until the event matches; does nothing if it already does
    public void skipTo(int type, String name) throws IOException {
        while (type != getEventType() || (name != null && !name.equals(getName()))) {
            if (getEventType() == XmlPullParser.END_DOCUMENT) throw new ParserException("unexpected end of document");
            next();
        }
    }
}
