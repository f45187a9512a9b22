/*
 * Supplies a combo box editor for the field-connection table whose choices are rebuilt on every
 * edit from the row's FieldInfo and the list of file fields.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;

import java.awt.Component;
import java.sql.Types;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ConnectTableCellEditor extends DefaultCellEditor {
	Vector fileFields;
	FieldConnectTableModel model;

	public ConnectTableCellEditor(FieldConnectTableModel model, Vector fileFields) {
		super(new JComboBox());
		this.model = model;
		this.fileFields = fileFields;
	}

	public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected,
            int row, int column) {
		FieldInfo fieldInfo = model.fieldAt(row);
		int type = fieldInfo.getType();
		JComboBox combo = (JComboBox) editorComponent;
		combo.removeAllItems();
		// Id columns offer auto-increment or any file field; structure, SMILES, fingerprint, hash,
		// flags, date and precalculated columns get a single fixed entry; every other column
		// offers not connected, the file fields and, for VARCHAR or type code -1, also the
		// molecule name.
		if (fieldInfo.isId()) {
			combo.addItem("[Auto incrementing]");
			for (int i = 0; i < fileFields.size(); i++)
				combo.addItem(fileFields.elementAt(i));
		} else if (fieldInfo.isStructure())
			combo.addItem("[Structure]");
		else if (fieldInfo.isSmiles())
			combo.addItem("[Smiles]");
		else if (fieldInfo.isFingerprint())
			combo.addItem("[Fingerprint]");
		else if (fieldInfo.isHash())
			combo.addItem("[Hash code]");
		else if (fieldInfo.isFlags())
			combo.addItem("[Flags]");
		else if (fieldInfo.isDate())
			combo.addItem("[Timestamp]");
		else if (fieldInfo.isPrecalculated())
			combo.addItem("[Is precalculated]");
		else {
			combo.addItem("[Not connected]");
			if (type == Types.VARCHAR || type == -1) // varchar
				combo.addItem("[Molecule name]");
			for (int i = 0; i < fileFields.size(); i++)
				combo.addItem(fileFields.elementAt(i));
		}
		// Called after the items are filled so the superclass delegate selects the cell's current
		// value in the rebuilt list; calling it before removeAllItems would lose that selection.
		super.getTableCellEditorComponent(table, value, isSelected,row,column);
		return editorComponent;
	}
}
