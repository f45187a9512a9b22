/*
 * Uses one non-editable JComboBox both to paint and to edit a cell. Both paths select the cell
 * value in the combo, and the edited value is whatever item is selected.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renders and edits a table cell value in a non-editable combo box
 * 
 */
public class ComboBoxBasedPropertyEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
	private static final long serialVersionUID = 4965478209397049649L;

	protected final JComboBox combo;

	public ComboBoxBasedPropertyEditor(Object[] items) {
		this(items, 0);
	}

	/**
	 * The order of items fixes the indices that subclasses map to stored codes.
	 */
	public ComboBoxBasedPropertyEditor(Object[] items, int index) {
		this.combo = new JComboBox(items);
		this.combo.setEditable(false);
	}

	public Object getCellEditorValue() {
		return combo.getSelectedItem();
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		this.combo.setSelectedItem(value);
		// Raises the table-wide row height to the combo's preferred height when it is smaller; it
		// never lowers it.
		if (table.getRowHeight() < combo.getPreferredSize().getHeight()) {
			table.setRowHeight((int) combo.getPreferredSize().getHeight());
		}
		return combo;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.combo.setSelectedItem(value);
		return combo;
	}
}
