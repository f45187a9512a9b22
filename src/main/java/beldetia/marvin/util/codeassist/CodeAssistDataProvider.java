package beldetia.marvin.util.codeassist;

import java.util.Iterator;

/**
 * The source of the items a code assist offers, and of the categories they are listed under.
 */
public interface CodeAssistDataProvider {

    /**
     * The context a Chemical Terms expression is written for.
     */
    enum Context {
        /** Evaluated on a molecule. */
        MOLECULE,
        /** Evaluated on a reaction (reactivity, selectivity and exclude rules). */
        REACTION
    }

    /**
     * @return the items, in name order
     */
    Iterator<Completable> getItemIterator();

    /**
     * @return the category names, in alphabetical order
     */
    Iterator<String> getCategoryIterator();

    /**
     * Adds an item (nothing happens if an equal item is there).
     */
    void addItem(Completable item);

    /**
     * Removes an item equal to the given one.
     */
    void removeItem(Completable item);
}
