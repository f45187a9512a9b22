package beldetia.clustering.tools.simplexml.parse;

/**
 * Receives the elements read by {@link SimpleParser}.
 */
public interface Callback {

    /**
     * An element started; parent is the enclosing element, null at the top level.
     */
    void nodeOpened(SimpleNode node, SimpleNode parent);

    /**
     * An element ended; its text is complete.
     */
    void nodeClosed(SimpleNode node, SimpleNode parent);
}
