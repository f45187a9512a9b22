package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the object tree read from a CDX file: its object type tag, its ID, its properties
 * (name to value, mostly strings) and its place in the tree (parent, first child, previous and
 * next sibling).
 */
public class CDXObject {

    private int type;
    private int id;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private CDXObject parent;
    private CDXObject firstChild;
    private CDXObject prev;
    private CDXObject next;

    public CDXObject() {
    }

    /** Creates an object of the given type tag. */
    public CDXObject(int type) {
        this.type = type;
    }

    /** Returns the object type tag (e.g. 32772 for a node). */
    public int Type() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Returns the ID as a string, the form in which other objects refer to it. */
    public String ID() {
        return Integer.toString(id);
    }

    /** Sets the ID. */
    public void ID(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** Same as {@link #getProperty}. */
    public Object Property(String name) {
        return properties.get(name);
    }

    /** Same as {@link #getProperty}. */
    public Object Prop(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public boolean hasProp(String name) {
        return properties.containsKey(name);
    }

    public CDXObject Parent() {
        return parent;
    }

    public void setParent(CDXObject parent) {
        this.parent = parent;
    }

    public CDXObject firstChild() {
        return firstChild;
    }

    public void setFirstChild(CDXObject child) {
        firstChild = child;
    }

    public boolean hasChild() {
        return firstChild != null;
    }

    public CDXObject Prev() {
        return prev;
    }

    public void setPrev(CDXObject prev) {
        this.prev = prev;
    }

    public CDXObject Next() {
        return next;
    }

    public void setNext(CDXObject next) {
        this.next = next;
    }

    public String toString() {
        return "CDXObject[type=" + type + ", id=" + id + ", " + properties + "]";
    }
}
