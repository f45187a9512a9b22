package beldetia.marvin.io.formats.name.nameimport.parse;

/**
 * Interface of refactoring of given element (i.e. molecule) tree
 * 
 *
 */
public interface Refactoring<T> {
    
    /**
     * Returns true if the tree was modified.
     */
    boolean checkTree(T parent);
}
