package beldetia.marvin.modules.print;

/**
 * Pages of a grid viewer: as many rows and columns of cells as the viewer shows.
 */
public class GridBagMPageTable extends MPageTable {

    public GridBagMPageTable() {
    }

    protected int getRowsPerPage() {
        return Math.max(1, view.getVisibleRows());
    }

    protected int getColsPerPage() {
        return Math.max(1, view.getVisibleCols());
    }
}
