package beldetia.marvin.view.swing;

/**
 * Creates the table support of a view panel.
 */
public final class TableSupportCreator {

    private TableSupportCreator() {
    }

    /**
     * Creates a new table support bound to the given panel.
     */
    public static TableSupport create(ViewPanel viewPanel) {
        return new TableSupport(viewPanel);
    }
}
