/*
 * Draws a Molecule inside a JTable cell by reusing one panel. For each cell the table calls
 * getTableCellRendererComponent, which sets the panel's background and border from the selection
 * and focus state and hands the cell value to a shared MolPrinter. The table then paints the
 * panel, and paintComponent scales and draws that molecule. One instance serves every cell, so
 * each call must overwrite all state left by the previous cell.
 */
package beldetia.marvin.beans;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * An implementation of the TableCellRenderer interface for displaying molecules.
 */

public class MolRenderer extends JPanel implements TableCellRenderer {
    /**
     * One-pixel empty border for unfocused cells; it is static, so every instance shares the same
     * object.
     */
    private static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    private MolPrinter printer;
    
    public MolRenderer() {
        super();
        setOpaque(true);
        printer = new MolPrinter();
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        setBackgroundColor(table, isSelected, hasFocus, row, column);
        setBorder(table, isSelected, hasFocus, row, column);
        // The cast throws ClassCastException if the cell holds anything other than a Molecule.
        printer.setMol((Molecule) value);
        return this;
    }

    @Override
    public void paintComponent(Graphics g) {
        // Takes the largest scale the printer reports for the cell size but caps it at 28, so a
        // small molecule in a large cell is not blown up: a reported 40 becomes 28, while 12 is
        // used unchanged.
        double s = printer.maxScale(getSize());
        if(s > 28){
            s = 28;
        }
        printer.setScale(s);
        printer.paint((Graphics2D) g, getSize());
    }

    protected void setBackgroundColor(JTable table, boolean isSelected, 
                                      boolean hasFocus, int row, int column) {
        
        super.setBackground(isSelected ? table.getSelectionBackground() : 
                                         table.getBackground());
        // The printer gets the same colour as the panel, so the area behind the molecule matches
        // the cell.
        printer.setBackgroundColor(isSelected ? table.getSelectionBackground() : 
                                                table.getBackground() );
    }

    protected void setBorder(JTable table, boolean isSelected,
                             boolean hasFocus, int row, int column) {
        if(hasFocus) {
            // Focused cells take the look-and-feel focus border; editable ones also get the focus
            // colours, which replace the panel background set just before, because
            // getTableCellRendererComponent calls setBackgroundColor first.
            setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            if(table.isCellEditable(row, column)) {
                setForeground(UIManager.getColor("Table.focusCellForeground"));
                setBackground(UIManager.getColor("Table.focusCellBackground"));
            }
        }
        else {
            setBorder(noFocusBorder);
        }
    }

}
