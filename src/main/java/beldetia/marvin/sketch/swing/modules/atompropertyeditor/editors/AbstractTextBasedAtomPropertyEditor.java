/*
 * Text-field value editor that also renders its own cell, painting a label pink when the text
 * fails the subclass's isValid(String) check. Editing uses DefaultCellEditor's text field, and
 * validation is exposed through the no-argument isValid.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A default implmentation of a TableCellEditor and TableCellRenderer where rendered value is just a label and value can be edited in a text field
 * 
 */
public abstract class AbstractTextBasedAtomPropertyEditor extends DefaultCellEditor implements TableCellRenderer, PropertyValidationSupport {

	private static final long serialVersionUID = -1838006656058398587L;

	private final TableCellRenderer defaultTableCellRenderer = new DefaultTableCellRenderer();

	public AbstractTextBasedAtomPropertyEditor() {
		super(new JTextField());
	}

	/**
	 * Validates the current editor value, with null treated as the empty string.
	 */
	public boolean isValid() {
		Object cellEditorValue = getCellEditorValue();
		return isValid(cellEditorValue == null ? "" : cellEditorValue.toString());
	}

	protected abstract boolean isValid(String text);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) defaultTableCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The value is cast to String and passed unchanged, so a subclass's isValid(String) must
		// handle null. Valid cells get the selection background when selected and white otherwise.
		if (!isValid((String) value)) {
			label.setBackground(Color.PINK);
		} else {
			label.setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);
		}
		return label;
	}
}
