/*
 * Renders table cells with molecule canvases. Each call maps the cell to a view-handler index and
 * configures a canvas with that cell's center, painter, document and focus background. It returns
 * the canvas wrapped in a fresh panel that draws the grid lines. Cells marked through setAnimated
 * get a canvas of their own. Every other cell is drawn with the one shared default canvas, which
 * is reconfigured on every call.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MoleculeCellRenderer implements TableCellRenderer {         

    private ViewPanel vpan;
    private SplittedTable stable;
    private ViewCanvas defaultCanvas;
    /**
     * Holds one canvas per animated cell index; starts empty and is replaced, not resized, on each
     * change.
     */
    private ViewCanvas[] animatedCanvases;

    public MoleculeCellRenderer(ViewPanel vpan, SplittedTable stable) {
        defaultCanvas = new ViewCanvas(vpan);
        this.vpan = vpan;
        this.stable = stable;
        animatedCanvases = new ViewCanvas[0];
    }          
        
    /**
     * Adds or removes the dedicated canvas for cell ci. Asking to animate a cell that already has
     * a canvas, or to stop animating one that has none, changes nothing.
     */
    public void setAnimated(int ci, boolean b) {
        int n = animatedCanvases.length;
        for (int i = 0; i < n; i++) {
            if (animatedCanvases[i].getCellIndex() == ci) {
                if (b) {
                    return;
                }
                else {
                    // Example of removal: with n = 3 and i = 1, element 0 is copied as is, and
                    // element 2 moves to slot 1 of the new two-element array.
                    ViewCanvas[] tmp = new ViewCanvas[n - 1];
                    System.arraycopy(animatedCanvases, 0, tmp, 0, i);
                    System.arraycopy(animatedCanvases, i + 1, tmp, i, n - i - 1);
                    animatedCanvases = tmp;
                    return;
                }
            }
        }
        if (b) {
            ViewCanvas[] tmp = new ViewCanvas[n + 1];
            System.arraycopy(animatedCanvases, 0, tmp, 0, n);
            
            tmp[n] = new ViewCanvas(vpan);
            // A new animated canvas starts with no document, its own painter built from the
            // panel's painterCommon, and the cell index ci.
            tmp[n].setDocument(null, new MolPainter(vpan.painterCommon), ci);
            animatedCanvases = tmp;
    }
    }
    
    /**
     * Linear search by cell index; returns null when the cell has no dedicated canvas.
     */
    public ViewCanvas getAnimatedCanvas(int ci) {
        for (int i = 0; i < animatedCanvases.length; i++) {
            ViewCanvas vc = animatedCanvases[i];
            if (vc.getCellIndex() == ci) {
                return vc;
            }
        } 
        return null;
    }
      
    JComponent update(final JTable table, Object value, int r, int c, boolean hasFocus) {
               	    
	    int panelIndex = stable.getPartIndex(table);
        int colIndex = table.getColumnModel().getColumn(c).getModelIndex(); 
        // Uses the same flat-index formula as the editor, so the renderer and the editor address
        // the same cell.
        int cellIndex = r * stable.getColumnCount() + stable.getStartColumn(panelIndex) + colIndex;
        final boolean inLastColumn = (colIndex == table.getColumnCount() - 1);
                    
        ViewHandler vh = vpan.getViewHandler();
        int vi = vh.molCellIndexFromCellIndex(cellIndex);
        
        ViewCanvas canvas = getAnimatedCanvas(vi);
        if (canvas == null) {
            canvas = defaultCanvas;
        }     
          
        canvas.initCellRendering(); 	        
        // A focused cell gets the table's selection background; null is passed otherwise.
        canvas.setMolbg(hasFocus ? table.getSelectionBackground() : null);
        canvas.setCenter(vh.getMolCenter(vi));

        MolPainter pain = vh.getMolPainter(vi);           
        // A value that is neither null nor an MDocument leaves the canvas's previous document in
        // place.
        if (value == null) {
            canvas.setDocument(null, pain, vi);
        }
        else if (value instanceof MDocument) {
            canvas.setDocument((MDocument)value, pain, vi);
        }           
        
  	    canvas.getWindowAction().setEnabled(vpan.isDetachable());

	    
	    // A new wrapper is built on every call. Adding the shared canvas to it detaches the canvas
	    // from its previous Swing parent.
	    JPanel p = new JPanel() {
            public void paint(Graphics g) {
                Dimension size = getSize();
                super.paint(g);
                g.setColor(table.getGridColor());
                g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
                if (inLastColumn) {
                    g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
                }
            }     
	    };
        // The one-by-one grid makes the canvas fill the whole cell.
        p.setLayout(new GridLayout(1, 1));
        p.add(canvas);	                   
 
        return p;
    }

    public Component getTableCellRendererComponent(JTable table, 
						   Object value, 
						   boolean isSelected, 
						   boolean hasFocus, 
						   int r, 
						   int c) {                    
   
        return update(table, value, r, c, hasFocus);
    }
}
