package beldetia.jchem.gui;

import beldetia.util.IntVector;

/**
 * The page selection dialog used on Java 1.2 and 1.3 runtimes.
 */
public class SelectPageDialog13 extends SelectPageDialog {

    public SelectPageDialog13(IntVector hits, int cellCount, int page) {
        super(hits, cellCount, page);
    }
}
