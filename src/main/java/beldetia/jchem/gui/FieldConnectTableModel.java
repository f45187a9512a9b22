/*
 * Shows each field of a TableInfo as one row with three columns: the table field name, its type
 * name, and the file field it is linked to. Only the third column can be edited, and only for
 * fields that none of the checks in isRowEnabled flag. All row-based methods go through the order
 * array, which maps a view row to a field index. setOrder rearranges that array so fields whose
 * names start with "cd_" are listed last.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class FieldConnectTableModel extends AbstractTableModel {

    TableInfo tableInfo;
	/**
	 * Maps each view row to an index in tableInfo. The constructor fills it with the identity
	 * mapping, one slot per field.
	 */
	private int[] order;

	
	public FieldConnectTableModel(TableInfo tableInfo) {
		this.tableInfo = tableInfo;
		order = new int[tableInfo.size()];
		for (int i=0;i<order.length;i++) {
			order[i] = i;
		}
	}
	
	/**
	 * Splits the rows by their lowercase name into those without and those with the "cd_" prefix,
	 * keeping the current relative order inside each group. It reads names through getValueAt, so
	 * it works on the current mapping. Example: names A, cd_id, B give the order 0, 2, 1.
	 */
	public void setOrder() {
		ArrayList list1 = new ArrayList();
		ArrayList list2 = new ArrayList();
		for (int x=0;x<order.length;x++) {
			String name = ((String)getValueAt(x,0)).toLowerCase();
			if (!name.startsWith("cd_")) {
				list1.add(new Integer(x));
			} else {
				list2.add(new Integer(x));
			}
		}
		list1.addAll(list2);
		for (int x=0;x<list1.size();x++) {
			order[x] = ((Integer)list1.get(x)).intValue();
		}
	}
	
	
	
    /**
     * Takes the class of the value in row 0 of the column.
     */
    public Class getColumnClass(int c) {
        return getValueAt(0, c).getClass();
    }

    public int getColumnCount() {
        return 3;
    }
    
    public String getColumnName(int col) {
        switch(col) {
            case 0: return "Field in table";
            case 1: return "Field type";
            case 2: return "Field in file";
        }
        return null;
    }
    
   public TableInfo getTableInfo(){
        return tableInfo;
    }
    
    public int getRowCount() {
        return tableInfo.size();
    }
    
    public Object getValueAt(int row, int col) {
    	row = order[row];
        switch(col) {
            case 0: return tableInfo.fieldAt(row).getName();
            case 1: return tableInfo.fieldAt(row).getTypeName();
            case 2: return tableInfo.fieldAt(row).getOtherName();
        }
        return null;
    }
    
    public boolean isCellEditable(int row, int col) {
        switch(col) {
            case 0: return false;
            case 1: return false;
            case 2: return isRowEnabled(row);
        }
        return false;
    }
    
    public void setValueAt(Object aValue, int row, int col) {
    	row = order[row];
        FieldInfo field = tableInfo.fieldAt(row); 
        switch(col) {
            case 2: field.setOtherName((String)aValue); break;
        }
    }
    
    /**
     * The row's file-field cell is editable only when every one of these field-kind checks is
     * false.
     */
    protected boolean isRowEnabled(int row) {
    	row = order[row];
        FieldInfo field = tableInfo.fieldAt(row); 
        return !field.isStructure() && !field.isFingerprint() 
               && !field.isSmiles() && !field.isFormula() && !field.isSortableFormula()
               && !field.isMolWeight() && !field.isHash() && !field.isFlags() 
               && !field.isDate() && !field.isPrecalculated() && !field.isChemTermBased();
    }
    
    public FieldInfo fieldAt(int row) {
    	row = order[row];
        return tableInfo.fieldAt(row);
	}
    
}
