package beldetia.marvin.view;

/**
 * The kind of a cell of a record in the spreadsheet view.
 */
public final class CellType {

    /** The number of the record. */
    public static final CellType RECORD_NUMBER = new CellType("#");

    /** A molecule: the main molecule or a molecule field. */
    public static final CellType MOLECULE = new CellType("M");

    /** A text field. */
    public static final CellType TEXT = new CellType("T");

    private final String code;

    private CellType(String code) {
        this.code = code;
    }

    /**
     * The letter of the cell type in the layout specification.
     */
    public String toString() {
        return code;
    }
}
