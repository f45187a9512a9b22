/*
 * Edits the branching value through a three-item combo. The stored codes "BRA" and "STR" map to
 * combo indices 1 and 2, and anything else maps to index 0, "Not Specified".
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.Component;

import javax.swing.JTable;

/**
 * An editor for HomologyPropertyTypes.Branching
 * 
 */
public class HomologyBranchingAtomPropertyEditor extends ComboBoxBasedPropertyEditor {
	private static final long serialVersionUID = -7358326409010654684L;

	public HomologyBranchingAtomPropertyEditor() {
		super(new Object[] { "Not Specified", "Branched", "Straight" });
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The base call selects the value by equality, which does not match the item labels, so
		// updateCombo then sets the index from the stored code.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		updateCombo(value);
		return combo;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		super.getTableCellEditorComponent(table, value, isSelected, row, column);
		updateCombo(value);
		return combo;
	}

	/**
	 * "Not Specified" (index 0) yields null, so no code is stored.
	 */
	public Object getCellEditorValue() {
		switch (combo.getSelectedIndex()) {
		case 1:
			return "BRA";
		case 2:
			return "STR";
		default:
			return null;
		}
	}

	/**
	 * Any other value, including null, selects "Not Specified".
	 */
	private void updateCombo(Object value) {
		if ("BRA".equals(value)) {
			this.combo.setSelectedIndex(1);
		} else if ("STR".equals(value)) {
			this.combo.setSelectedIndex(2);
		} else {
			this.combo.setSelectedIndex(0);
		}
	}
}
