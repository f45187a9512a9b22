package beldetia.jchem.gui;

/**
 * The layout dialog used on Java 1.2 and 1.3 runtimes.
 */
public class LayoutDialog13 extends LayoutDialog {

    public LayoutDialog13(int rows, int columns) {
        super(rows, columns);
    }
}
