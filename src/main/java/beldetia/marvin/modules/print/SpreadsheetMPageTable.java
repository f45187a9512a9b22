package beldetia.marvin.modules.print;

/**
 * Pages of a spreadsheet viewer: one structure a row, as many rows as the viewer shows.
 */
public class SpreadsheetMPageTable extends MPageTable {

    public SpreadsheetMPageTable() {
    }

    protected int getRowsPerPage() {
        return Math.max(1, view.getVisibleRows());
    }

    protected int getColsPerPage() {
        return 1;
    }
}
