package beldetia.marvin.sketch.swing.modules.checker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.CheckerResultItem;

/**
 * A one-column table of checker items (problems found by the checkers),
 * showing a message when it is empty. The tool tip of a problem tells
 * whether it can be fixed.
 */
class CheckerTable extends JTable {

    private static final long serialVersionUID = 2318837612390454137L;

    private final String emptyMessage;
    private String tooltipExtraForEditorSupport = null;
    private String tooltipExtraForNoEditorSupport = null;

    /**
     * @param columnTitle  the title of the column
     * @param emptyMessage the message shown when there are no rows
     */
    CheckerTable(String columnTitle, String emptyMessage) {
        super(new DefaultTableModel(new Object[] {columnTitle}, 0) {
            private static final long serialVersionUID = 1L;

            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        this.emptyMessage = emptyMessage;
        setDefaultRenderer(Object.class, new CheckerConfigurationItemRenderer());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowHeight(24);
        setTableHeader(null);
    }

    public DefaultTableModel getModel() {
        return (DefaultTableModel) super.getModel();
    }

    public void setTooltipExtraForEditorSupport(String s) {
        tooltipExtraForEditorSupport = s;
    }

    public void setTooltipExtraForNoEditorSupport(String s) {
        tooltipExtraForNoEditorSupport = s;
    }

    /**
     * Removes all rows.
     */
    public void clear() {
        getModel().setRowCount(0);
    }

    public String getToolTipText(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        if (row < 0) {
            return null;
        }
        Object value = getModel().getValueAt(row, 0);
        if (!(value instanceof CheckerConfigurationItem)) {
            return null;
        }
        String extra = null;
        if (value instanceof CheckerResultItem) {
            extra = ((CheckerResultItem) value).isFixable() ? tooltipExtraForEditorSupport : tooltipExtraForNoEditorSupport;
        }
        return CheckerConfigurationItemRenderer.getToolTip((CheckerConfigurationItem) value, extra);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0 && emptyMessage != null) {
            g.setColor(Color.GRAY);
            g.drawString(emptyMessage, 10, 20);
        }
    }
}
