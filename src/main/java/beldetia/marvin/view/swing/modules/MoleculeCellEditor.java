/*
 * Lets a molecule canvas act as a table cell editor. When editing starts,
 * getTableCellEditorComponent turns the row and column within one part of the split table into a
 * flat cell index. It then fetches that cell's center and painter from the view handler, creating
 * and storing a painter if none exists, and loads the document into this canvas. Stopping an edit
 * notifies the registered CellEditorListeners and then writes the canvas center back to the view
 * handler. Cancelling only notifies the listeners.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public class MoleculeCellEditor extends ViewCanvas implements TableCellEditor {
    private SplittedTable splittedTable;
    /**
     * Holds listeners in the (class, listener) pair layout that the fire methods walk.
     */
    private EventListenerList listenerList = new EventListenerList();  
    /**
     * A single event instance with this editor as source, shared by every notification.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);
    private Color gridColor;
    /**
     * Set on each getTableCellEditorComponent call; paint draws a right edge line only when this
     * is true.
     */
    private boolean inLastColumn = false;
    
    public MoleculeCellEditor(ViewPanel vpan, SplittedTable stable) {
        super(vpan);
        this.splittedTable = stable;
    }          

    /**
     * Draws the table's grid color as a bottom line, and as a right line in the last column, over
     * the painted molecule.
     */
    public void paint(Graphics g) {
        Dimension size = getSize();
	super.paint(g);
        g.setColor(gridColor);
        g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
        if (inLastColumn) {
            g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
        }
    }     
    
    public void addCellEditorListener(CellEditorListener l) {
        listenerList.add(CellEditorListener.class, l);
    }        
    
    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(CellEditorListener.class, l);
    }    
    
    /**
     * getListenerList returns alternating class and listener entries, so a[i] is the type tag and
     * a[i + 1] is the listener. Only CellEditorListener entries are notified, in the order they
     * were added.
     */
    protected void fireEditingStopped() {
        Object[] a = listenerList.getListenerList();
        for (int i = 0; i < a.length; i++) {
            if (a[i] == CellEditorListener.class) {
                ((CellEditorListener)a[i + 1]).editingStopped(changeEvent);
            }
        }
    }   
    
    protected void fireEditingCanceled() {
        Object[] a = listenerList.getListenerList();
        for (int i = 0; i < a.length; i++) {
            if (a[i] == CellEditorListener.class) {
                ((CellEditorListener)a[i + 1]).editingCanceled(changeEvent);
            }
        }
    }

    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    public boolean stopCellEditing() {
        fireEditingStopped();
        // The center is stored only after listeners have been told editing stopped. This keeps any
        // pan made while editing for that cell index in the view handler.
        viewPanel.getViewHandler().setMolCenter(getCellIndex(), getCenter()); 
        return true;
    }

    public boolean isCellEditable(EventObject anEvent) {
        return true;
    }
    
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }
    
    public Object getCellEditorValue() {
        return getDocument();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) { 
        int panelIndex = splittedTable.getPartIndex(table);
        // The model index is used so that reordered view columns still map to the same cell.
        int colIndex = table.getColumnModel().getColumn(column).getModelIndex();
        // Worked example: a row-major cell index, with 4 columns in total, this part starting at
        // column 2, row 3 and model column 1, gives 3*4+2+1 = 15.
        int cellIndex = row * splittedTable.getColumnCount() + splittedTable.getStartColumn(panelIndex) + colIndex;
        
        MDocument mdoc = null;
        // Any value that is not an MDocument is treated as no document.
        if (value instanceof MDocument) {
            mdoc = (MDocument)value;
        }
            
        initCellRendering();
        
        ViewHandler vh = viewPanel.getViewHandler();
        int vi = vh.molCellIndexFromCellIndex(cellIndex);
        
        setCenter(vh.getMolCenter(vi));
        MolPainter pain = vh.getMolPainter(vi); 
       
        // The painter is created lazily and stored in the view handler, so later renders and edits
        // of the same cell reuse it.
        if (pain == null) {
            pain = viewPanel.createMolPainter(mdoc);
            vh.setMolPainter(vi, pain);
        }
        viewPanel.setSelectedCellIndex(vi);
        viewPanel.setWinmode(0, vi); 
        // The canvas is disabled when the view handler reports a frame for this cell.
        setEnabled(vh.getFrame(vi) == null);
             
        setDocument(mdoc, pain, vi);
        
        gridColor = table.getGridColor();
        // Compares a model index with the view's column count, as the renderer does.
        inLastColumn = (colIndex == table.getColumnCount () - 1);

        return this;
    }

}
