/*
 * Table cell editor that shows molecules in one shared MViewPane. getTableCellEditorComponent
 * styles the pane with the table's focus colors and border, then loads the cell value as molecule
 * 0. getCellEditorValue reads molecule 0 back as the edited value.
 */
package beldetia.marvin.beans;

import beldetia.struc.Molecule;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

public class MViewEditor extends AbstractCellEditor implements TableCellEditor
{
    /**
     * One pane serves every edited cell, so its molecule and colors always reflect the cell most
     * recently passed to getTableCellEditorComponent.
     */
    private MViewPane editorComponent;

    public MViewEditor() {
        this.editorComponent = new MViewPane();
    }

    public MViewPane getEditorComponent() {
        return editorComponent;
    }
    public int getEditable() {
        return getEditorComponent().getEditable();
    }
    public void setEditable(int v) {
        getEditorComponent().setEditable(v);
    }

    public Object getCellEditorValue()
    { 
        // The value returned is whatever is currently at index 0 in the pane, including any edits
        // made in it.
        return getEditorComponent().getM(0);
    }

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
        MViewPane cmp = getEditorComponent();
        setBackgroundColor(table, cmp, isSelected, row, column);
        setBorder(table, cmp, isSelected, row, column);
        // The cast requires the cell value to be a Molecule or null; any other type throws
        // ClassCastException.
        cmp.setM(0, (Molecule)value);

        return editorComponent;
    }
    protected void setBackgroundColor(JTable table,
                                      MViewPane cmp,
                                      boolean isSelected,
                                      int row,
                                      int column)
    {
        // isSelected, row and column are not used, so every cell is styled the same; subclasses
        // can override these protected hooks to vary it.
        cmp.setMolbg( table.getSelectionBackground() );
        cmp.setForeground( UIManager.getColor("Table.focusCellForeground"));
        cmp.setBackground( UIManager.getColor("Table.focusCellBackground"));
    }
    protected void setBorder(JTable table,
                             MViewPane cmp,
                             boolean isSelected,
                             int row,
                             int column)
    {
        cmp.setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );
    }

}
