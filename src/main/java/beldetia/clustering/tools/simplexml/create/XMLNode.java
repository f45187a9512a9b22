package beldetia.clustering.tools.simplexml.create;

/**
 * An element of an XML document that is written while it is built: attributes and children
 * are added, then marked done, and the element is written as far as they allow.
 */
public interface XMLNode<S> {

    void addAttribute(String name, String value);

    void addChild(XMLNode<S> child);

    /**
     * No more attributes will be added.
     */
    void hintAttributesDone();

    /**
     * No more children will be added.
     */
    void hintChildsDone();

    /**
     * Ends the element and all its children.
     */
    void close();

    String getName();
}
