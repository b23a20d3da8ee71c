/*
 * Exercises Tag, a pull reader over markup. setInput binds a stream and a charset, next advances
 * one event and returns its type, and skipTo, require, readText and getAttribute work around the
 * current element. The codes used here are 2 for a start tag, 3 for an end tag and 1 for the end
 * of input, as the require calls and the reading loop treat them. The first test walks a chat row
 * step by step. The second checks that broken markup and a wrong root raise ParserException, which
 * the test shows is an IOException.
 */
package com.g2us.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagTest {
    private static InputStream in(String markup) throws IOException {
        // The markup is encoded as UTF-8 to match the charset passed to setInput, so the CJK text
        // comes back unchanged.
        return new ByteArrayInputStream(markup.getBytes("UTF-8"));
    }

    @Test
    public void chatRowMarkupIsRead() throws Exception {
        // ChatLog's row: single and double quotes, two attributes with no space between them, a
        // self-closing picture anchor, CJK text.
        String row = "<tr><td><a nm='6' cmd=''>[W]</a><a nm='2001'cmd='m:m'>Rowan</a>"
                + "<a type='chat' pic='299'/><a c=\"F0EDED\" type=''>:你好</a></td></tr>";
        Tag tag = new Tag();
        tag.setInput(in(row), "UTF-8");
        // The first next lands on the tr start tag; skipTo then advances to the first start tag
        // named a.
        tag.next();
        tag.skipTo(2, "a");
        assertEquals("6", tag.getAttribute("nm"));
        assertEquals("", tag.getAttribute("cmd"));
        // An attribute the element lacks gives null, while an empty quoted value gives the empty
        // string.
        assertNull(tag.getAttribute("pic"));
        // readText consumes the text and leaves the reader on the closing a, which require then
        // checks.
        assertEquals("[W]", tag.readText());
        tag.require(3, "a");
        tag.next();
        assertEquals("2001", tag.getAttribute("nm"));
        assertEquals("m:m", tag.getAttribute("cmd"));
        tag.readText();
        tag.next();
        // The picture anchor is self-closing, yet next reports a start and then a matching end at
        // the same depth, as for an explicitly closed element.
        int depth = tag.getDepth();
        assertEquals("299", tag.getAttribute("pic"));
        assertEquals(3, tag.next());
        assertEquals(depth, tag.getDepth());
        tag.next();
        assertEquals("F0EDED", tag.getAttribute("c"));
        // The double-quoted attribute reads like the single-quoted ones, and the text after the
        // picture anchor is read whole.
        assertEquals(":你好", tag.readText());
        tag.require(3, "a");
        tag.next();
        // After the last anchor the next event is the end of td, so no stray event comes between
        // them.
        tag.require(3, "td");
    }

    @Test
    public void malformedMarkupThrowsParserException() throws Exception {
        String[] bad = {
            "<form nm='f'><a cmd='x'>Yes</form>",   // an element left open
            "<form nm='f'><a cmd='x>Yes</a></form>", // an unclosed quote
            "<form nm='f'><a cmd='x'>Yes</a>"        // the document ends inside the root
        };
        for (int i = 0; i < bad.length; i++) {
            Tag tag = new Tag();
            tag.setInput(in(bad[i]), "UTF-8");
            try {
                // Each bad string is read to its end. Reaching the end-of-input event without an
                // exception fails the test, with the string as the message.
                while (tag.next() != 1) {
                }
                fail(bad[i]);
            } catch (ParserException e) {
                assertTrue(e instanceof IOException);
            }
        }
        // a root other than the one asked for
        Tag tag = new Tag();
        // The charset is null here, and the reads that follow still succeed on this ASCII-only
        // input.
        tag.setInput(in("<tb nm='t'><l>text</l></tb>"), null);
        tag.next();
        try {
            tag.require(2, "form");
            fail();
        } catch (ParserException e) {
        }
        // With a null name, require matches any root at the same position.
        tag.require(2, null);
    }
}
