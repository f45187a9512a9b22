/*
 * Edits the saturation value through a three-item combo. The stored codes "SAT" and "UNS" map to
 * indices 1 and 2, and any other value maps to index 0, "Not Specified".
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.Component;

import javax.swing.JTable;

/**
 * An editor for {@link HomologyPropertyTypes#Saturation} property
 * 
 */
public class HomologySaturationAtomPropertyEditor extends ComboBoxBasedPropertyEditor {
	private static final long serialVersionUID = -7358326409010654684L;

	public HomologySaturationAtomPropertyEditor() {
		super(new Object[] { "Not Specified", "Saturated", "Unsaturated" });
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The stored code is not one of the item labels, so updateCombo corrects the selection
		// made by the base call.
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
	 * "Not Specified" at index 0 yields null, so no code is stored.
	 */
	public Object getCellEditorValue() {
		switch (combo.getSelectedIndex()) {
		case 1:
			return "SAT";
		case 2:
			return "UNS";
		default:
			return null;
		}
	}

	/**
	 * Any other value, including null, falls back to index 0.
	 */
	private void updateCombo(Object value) {
		if ("SAT".equals(value)) {
			this.combo.setSelectedIndex(1);
		} else if ("UNS".equals(value)) {
			this.combo.setSelectedIndex(2);
		} else {
			this.combo.setSelectedIndex(0);
		}
	}
}
