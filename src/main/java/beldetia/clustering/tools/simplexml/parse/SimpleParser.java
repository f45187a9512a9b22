/*
 * Parses text handed in line by line, keeping any unfinished tail in a buffer until a later line
 * or eof completes it. lineRead appends the line and runs process, which sends complete tags to
 * tag for open and close events, turns entities into characters through entity, and adds plain
 * characters to the innermost open element on the stack. eof runs a last pass, then requires that
 * nothing is left over and no element is still open.
 */
package beldetia.clustering.tools.simplexml.parse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A small streaming reader of XML-like text fed line by line: elements (any number at the top
 * level), their text, CDATA sections and the entities &amp;lt; &amp;gt; &amp;amp; &amp;quot;
 * &amp;apos;. Attributes, comments, processing instructions and declarations are skipped.
 * Each element is reported to the callback when it opens and when it closes.
 */
public class SimpleParser {

    private final Callback callback;
    /**
     * Open elements, outermost first; the last entry receives text and must match the next closing
     * tag.
     */
    private final List<SimpleNodeImpl> stack = new ArrayList<SimpleNodeImpl>();
    /** characters not processed yet (an unfinished tag, entity or CDATA section) */
    private final StringBuilder pending = new StringBuilder();
    /**
     * Count of characters already consumed, inserted newlines included; error positions are given
     * from it.
     */
    private int offset = 0;

    public SimpleParser(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads the next line of the text.
     */
    public void lineRead(String line) throws ParseException {
        // A newline joins lines only once some text has been seen, so the first line gets none
        // while later lines keep a separator.
        if (pending.length() > 0 || offset > 0) {
            pending.append('\n');
        }
        pending.append(line);
        process(false);
    }

    /**
     * Ends the text; every element must be closed.
     */
    public void eof() throws ParseException {
        process(true);
        if (pending.toString().trim().length() > 0) {
            throw new ParseException("Unfinished markup at the end", offset);
        }
        if (!stack.isEmpty()) {
            throw new ParseException("Element not closed: "
                    + stack.get(stack.size() - 1).getName(), offset);
        }
    }

    private SimpleNodeImpl top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Text outside every element, such as white space between top-level elements, is dropped.
     */
    private void data(char c) {
        SimpleNodeImpl n = top();
        if (n != null) {
            n.appendDataChar(c);
        }
    }

    /**
     * Consumes s from its start until a construct is incomplete, then breaks; only the consumed
     * prefix is deleted from pending, so the rest is read again with the next line.
     */
    private void process(boolean atEnd) throws ParseException {
        int i = 0;
        String s = pending.toString();
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '<') {
                int end;
                // CDATA and comments are tested before the generic tag case, whose first '>' could
                // fall inside them.
                if (s.startsWith("<![CDATA[", i)) {
                    end = s.indexOf("]]>", i);
                    if (end < 0) {
                        break;
                    }
                    // Nine is the length of the CDATA opener; its content is copied as text
                    // without entity handling.
                    for (int k = i + 9; k < end; k++) {
                        data(s.charAt(k));
                    }
                    i = end + 3;
                    continue;
                } else if (s.startsWith("<!--", i)) {
                    end = s.indexOf("-->", i);
                    if (end < 0) {
                        break;
                    }
                    i = end + 3;
                    continue;
                }
                end = s.indexOf('>', i);
                if (end < 0) {
                    break;
                }
                tag(s.substring(i + 1, end));
                i = end + 1;
            } else if (c == '&') {
                int end = s.indexOf(';', i);
                if (end < 0) {
                    if (atEnd) {
                        throw new ParseException("Unfinished entity", offset + i);
                    }
                    break;
                }
                // Example: &#x3C; gives the name #x3C, read in base 16 as 60, which is the
                // character '<'.
                data(entity(s.substring(i + 1, end), offset + i));
                i = end + 1;
            } else {
                data(c);
                i++;
            }
        }
        pending.delete(0, i);
        offset += i;
    }

    private static char entity(String name, int pos) throws ParseException {
        if (name.equals("lt")) {
            return '<';
        } else if (name.equals("gt")) {
            return '>';
        } else if (name.equals("amp")) {
            return '&';
        } else if (name.equals("quot")) {
            return '"';
        } else if (name.equals("apos")) {
            return '\'';
        } else if (name.startsWith("#x")) {
            return (char) Integer.parseInt(name.substring(2), 16);
        } else if (name.startsWith("#")) {
            return (char) Integer.parseInt(name.substring(1));
        }
        throw new ParseException("Unknown entity: &" + name + ";", pos);
    }

    private void tag(String t) throws ParseException {
        if (t.startsWith("?") || t.startsWith("!")) {
            return;
        }
        if (t.startsWith("/")) {
            String name = t.substring(1).trim();
            SimpleNodeImpl node = top();
            // A closing tag must name the innermost open element; for <a><b></a> the top is b, so
            // this throws.
            if (node == null || !node.getName().equals(name)) {
                throw new ParseException("Unexpected closing tag: " + name, offset);
            }
            stack.remove(stack.size() - 1);
            // The node is popped first, so top() now yields its parent.
            callback.nodeClosed(node, top());
            return;
        }
        // Example: for <item id="3"/>, t is item id="3"/, and the element is opened and closed at
        // once without entering the stack; the name stops at the first white space, so attributes
        // are ignored.
        boolean empty = t.endsWith("/");
        if (empty) {
            t = t.substring(0, t.length() - 1);
        }
        String name = t.trim();
        int sp = 0;
        while (sp < name.length() && !Character.isWhitespace(name.charAt(sp))) {
            sp++;
        }
        name = name.substring(0, sp);
        if (name.length() == 0) {
            throw new ParseException("Tag without name", offset);
        }
        SimpleNodeImpl parent = top();
        SimpleNodeImpl node = new SimpleNodeImpl(name);
        callback.nodeOpened(node, parent);
        if (empty) {
            callback.nodeClosed(node, parent);
        } else {
            stack.add(node);
        }
    }
}
