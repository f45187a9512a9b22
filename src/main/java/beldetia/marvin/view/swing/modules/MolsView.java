/*
 * Collects view settings through string-keyed callback calls and builds a configured ViewPanel
 * when "createViewPanel" is called. In normal mode the grid is sized from the cell count and
 * column count. In animation mode, selected by "setM", the panel is given a single row and the
 * molecules are loaded directly. The number of dimensions decides the background color and
 * rendering style.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Properties;

public class MolsView implements CallbackIface {
    private static int TEMP_CACHE_SIZE = 512;
    private Molecule[] mols = null;
    private int size = 200;
    private int cols = 2, visibleRows = 2;
    private int dim = 2; 
    private boolean animation = false;
    private int cells = 0;

    private ViewPanel createViewPanel() {
        ViewPanel vpan = new ViewPanel(null, dim, null);
        int rows = 1;
        if (!animation) {
            // With no explicit cell count, one cell per molecule is used; with neither, no panel
            // is built.
            if (cells == 0) {
                if (mols == null || mols.length == 0) {
                    return null;
                }
                cells = mols.length;
            }
            cols = Math.min(cells, cols); 
            // Rows are rounded up: 5 cells in 2 columns give (5+1)/2 = 3 rows. Columns are first
            // capped at the cell count.
            rows = cols == 0 ? 0 : (cells + cols - 1) / cols; 
		}
		
        if (rows == 0) {
            return null;
        }
		String layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
        String param = ":M:" + size + ":" + size + ":L:10";			
        Properties props = new Properties();
        // Example: with 2 visible rows and 3 rows, "rows" is min(4, 3) = 3, and "visiblerows" is
        // set to 2 because 3 > 2.
        props.put("rows", String.valueOf(Math.min(2 * visibleRows, rows)));
		props.put("cols", String.valueOf(cols));
		props.put("visiblecols", String.valueOf(cols));
		if (rows > visibleRows) {
			props.put("visiblerows", String.valueOf(visibleRows));
		}
		props.put("layout", layout);
		props.put("param", param);
		props.put("autoTabScale", "true");
		props.put("editable", "0");
		props.put("importEnabled", "false");
		// Three-dimensional views get a black background with ballstick rendering; all others get
		// white with wireframe.
		props.put("molbg", dim == 3 ? "#000000" : "#ffffff");
		props.put("rendering", dim == 3 ? "ballstick" : "wireframe");
		props.put("viewHelp", "beldetia/marvin/help/view-index.html");
		props.put("viewQuickHelp", "beldetia/marvin/help/view.html");
        vpan.setProperties(props);
		vpan.setBorderWidth(1);
		vpan.setMolbg(dim == 3 ? Color.black : Color.white);
		vpan.setDetachable(false);
                
		if (animation) {
   	        // Only animated panels receive molecules here; panels that are not animated start
   	        // without any.
   	        vpan.molLoaded(mols, 0); // only in animation mode
		}

        return vpan;
    }
    
	public Object callback(String fname, Object arg) {
		if (fname.equals("setCells")) {
			cells = ((Integer)arg).intValue();
		}
		else if (fname.equals("setDim")) {
			dim = ((Integer)arg).intValue();
		}
		else if (fname.equals("setMols")) {
			mols = (Molecule[])arg;
			if (mols.length != 0) {
				// The dimension comes from the first molecule and overrides an earlier setDim. A
				// later setDim still wins.
				dim = mols[0].getDim();
			}
		}
		else if (fname.equals("setM")) {
			animation = true;
			mols = (Molecule[])arg;
			if (mols.length != 0) {
				dim = mols[0].getDim();
			}
		}
		else if (fname.equals("setSize")) {
			size = ((Integer)arg).intValue();
		}
		else if (fname.equals("setCols")) {
			cols = ((Integer)arg).intValue();
		}
		else if (fname.equals("setVisibleRows")) {
			visibleRows = ((Integer)arg).intValue();
		}
		else if (fname.equals("createViewPanel")) {
			return createViewPanel();
		}
		return null;
	}
}
