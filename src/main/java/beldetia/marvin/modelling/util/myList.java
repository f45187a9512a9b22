package beldetia.marvin.modelling.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A plain growable list of objects addressed by index.
 */
public class myList implements Serializable {

    private final ArrayList<Object> items;

    public myList(int capacity) {
        items = new ArrayList<Object>(Math.max(capacity, 0));
    }

    /** Appends the item and returns its index. */
    public int add(Object o) {
        items.add(o);
        return items.size() - 1;
    }

    public Object get(int i) {
        return items.get(i);
    }

    /** Puts o at index i in place of the item there. */
    public void replace(int i, Object o) {
        items.set(i, o);
    }

    public void swap(int i, int j) {
        Object t = items.get(i);
        items.set(i, items.get(j));
        items.set(j, t);
    }

    public int size() {
        return items.size();
    }

    /** Removes every item. */
    public void empty() {
        items.clear();
    }
}
