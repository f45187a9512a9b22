package beldetia.clustering.tools.simplexml.parse;

/**
 * An element read by {@link SimpleParser}: its name and its text.
 */
public interface SimpleNode {

    String getName();

    /**
     * Returns the text of the element (white space runs collapsed), null if it has none.
     */
    String getData();

    String getAttribute(String name);
}
