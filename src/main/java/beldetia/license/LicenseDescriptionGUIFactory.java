/*
 * Builds read-only Swing tables that list licenses, one row per license across nine text columns,
 * and refills them in place. Each create method builds an empty table with createOverviewTable,
 * stores it in a field, and fills it through updateLicenseOverviewTable. That refill clears the
 * model's rows, stamps the current time, and turns each license into a row with getRowVector. The
 * update methods that take no table argument reuse the stored table, so the matching create method
 * must run first. setCustomLicenseState overwrites the status column of every row, and a shared
 * multi-line renderer draws every cell with word wrapping.
 */
package beldetia.license;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/***********************************************************************
 *  Creates tables describing licenses.
 **********************************************************************/
public class LicenseDescriptionGUIFactory {

    /**
     * Headers of the nine columns. getRowVector must add its values in exactly this order, and
     * setCustomLicenseState relies on Status being at index 1.
     */
    String[] columnNames = {"Software",
                            "Status",
                            "License Term",
                            "Licensee",
                            "Expiration Date",
                            "Support Expiration Date",
                            "Restriction",
                            "Number of Users",
                            "Comment"};

    /**
     * Font applied to every table this factory creates.
     */
    private Font baseFont;
    
    /**
     * Kept so that updateLicenseTable can refill the table made by createLicenseTable; it stays
     * null until that call.
     */
    private JTable licenseTable;
    /**
     * Refilled by the no-argument updateLicenseOverviewTable.
     */
    private JTable licenseOverviewTable;
    /**
     * Set by createInstallOverviewTable; no method here refreshes it afterwards.
     */
    private JTable installOverviewTable;

    Vector<Vector<String>> dataRowVectors = new Vector<Vector<String>>();

    Vector<String> columnVector = new Vector<String>();

    DefaultTableModel tmodel;

    /**
     * Instant passed to getValidationState for every row. It is reset to the current time at the
     * start of each refill, so all rows of one refill are judged at the same moment; it stays 0
     * until the first refill.
     */
    private long time = 0;

    public LicenseDescriptionGUIFactory(Font baseFont) {
        this.baseFont = baseFont;
    }

    /**
     * Asks LicenseHandler for the licenses of the given tool, passing null as the second argument,
     * and returns the filled table. The table is also stored for later calls to
     * updateLicenseTable.
     */
    public JTable createLicenseTable(String tool) {
        licenseTable = createOverviewTable();
        updateLicenseOverviewTable(LicenseHandler.getInstance().getLicenses(tool, null),
                                   licenseTable);
        return licenseTable;
    }

    /**
     * Requires createLicenseTable to have run first, since licenseTable is null before that.
     */
    public void updateLicenseTable(String tool) {
        updateLicenseOverviewTable(LicenseHandler.getInstance().getLicenses(tool, null),
                                   licenseTable);
    }

    public JTable createLicenseOverviewTable() {
        licenseOverviewTable = createOverviewTable();
        updateLicenseOverviewTable();
        return licenseOverviewTable;
    }

    /**
     * Shows the given list as it is, without querying LicenseHandler.
     */
    public JTable createInstallOverviewTable(ArrayList<License> licenses) {
        installOverviewTable = createOverviewTable();
        updateLicenseOverviewTable(licenses, installOverviewTable);
        return installOverviewTable;
    }

    /**************************************************************************************************
     * Creates an empty JTable with the proper rendering for the license descriptions
     *************************************************************************************************/
    private JTable createOverviewTable() {
        JTable ret = new JTable();
        //create a non-editable table model
        DefaultTableModel dtm = new DefaultTableModel() {
            // Returning false for every cell makes the whole table read-only.
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            // Reporting String for every column makes JTable use the String renderer registered
            // below for all cells.
            public Class getColumnClass(int columnIndex) {
                return String.class;
            }
        };
        dtm.setColumnIdentifiers(columnNames);
        ret.setModel(dtm);
        ret.setFont(baseFont);
        // Widths are set by index for Software, Status and Restriction, so reordering columnNames
        // would shift them onto other columns.
        ret.getColumnModel().getColumn(0).setPreferredWidth(150);
        ret.getColumnModel().getColumn(1).setPreferredWidth(40);
        ret.getColumnModel().getColumn(6).setPreferredWidth(200);
        ret.setDefaultRenderer(String.class, new MultiLineCellRenderer());
        // Triple the default row height leaves room for about three wrapped lines of text.
        ret.setRowHeight(ret.getRowHeight() * 3);
        return ret;
    }

    /***********************************************************************************
     * Creates a row from a license description
     * @param license
     * @return The Vector of the license's field values, one per table column.
     **********************************************************************************/
    private Vector<String> getRowVector (License license) {
        // Entries must follow the order of columnNames. Status is computed rather than read from
        // the license, using the time stamped by the current refill.
        Vector row = new Vector();
        row.add(license.getSoftware());
        row.add(LicenseReader.getInstance().getValidationState(license, time));
        row.add(license.getLicenseTerm());
        row.add(license.getLicensee());
        row.add(license.getExpirationDate());
        row.add(license.getSupportExpirationDate());
        row.add(license.getRestrictions());
        row.add(license.getLicensedUnitCount());
        row.add(license.getFieldValue("Comment"));
        return row;
    }

    /**
     * Refills licenseOverviewTable with what LicenseHandler returns for two null arguments;
     * createLicenseOverviewTable must have run first.
     */
    public void updateLicenseOverviewTable () {
        updateLicenseOverviewTable(LicenseHandler.getInstance().getLicenses(null, null), licenseOverviewTable);
    }

    public void updateLicenseOverviewTable (ArrayList<License> licenses, JTable table) {
        // The cast holds for tables made by createOverviewTable; any other model type throws
        // ClassCastException. The list must not be null.
        DefaultTableModel tableModel = (DefaultTableModel) table.getModel();

        // Rows are edited directly in the model's data vector, which fires no table-model events.
        // The old rows are dropped here, and the table is revalidated and repainted after the
        // loop.
        tableModel.getDataVector().clear();

        time = System.currentTimeMillis();

        for (License license : licenses) {
            tableModel.getDataVector().add(getRowVector(license));
        }

        table.setModel(tableModel);
        table.revalidate();
        table.repaint();
    }

    /**
     * Replaces the Status cell of every row with the given text; for example, a row [A, Valid,
     * ...] becomes [A, state, ...]. Rows that are not Vectors are left alone.
     */
    public void setCustomLicenseState(JTable table, String state) {
        DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
        Vector data = tableModel.getDataVector();
        for (int i = 0; i < data.size(); i++) {
            Object o = data.get(i);
            if (o instanceof Vector) {
                Vector rowVector = (Vector) o;
                // Removing and then inserting at index 1 keeps every other cell in its column.
                rowVector.remove(1);
                rowVector.add(1, state);
            }
        }

        table.setModel(tableModel);
        table.revalidate();
        table.repaint();
    }

    /***************************************************************************
     * A renderer for multiline Strings in table cells
     **************************************************************************/
    private class MultiLineCellRenderer
            extends JTextArea
            implements TableCellRenderer {

        /**
         * Wrapping at word boundaries lets long values span several lines of the taller rows;
         * opacity makes the area paint its own background.
         */
        public MultiLineCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
            setOpaque(true);
        }

        /**
         * A single text area serves every cell: its text is reset on each call, and null values
         * display as empty.
         */
        public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                       final boolean isSelected, final boolean hasFocus,
                                                       final int row, final int column) {
            String disp = (value == null) ? "" : value.toString();
            setText(disp);
            return this;
        }

    }


}
