package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.SDFColoring;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * CellFiller implementation for the spreadsheet to display the molecules.
 * If MDocument is null, then the cell is left empty.
 */
public class SpreadsheetCellFiller extends CellFiller {

    private ViewPanel vpan;

    public SpreadsheetCellFiller(ViewPanel vpan) {
        super();
        this.vpan = vpan;
    }

    /**
     * A null document leaves the cell empty. Otherwise SDF coloring is applied to the document
     * before its main molecule is handed to the view panel.
     */
    public void fillCellInViewApp(int row, MDocument mdoc, String productName, int col) {
        if (mdoc != null) {
            SDFColoring sdfcolor = getSDFColoring();
            if (sdfcolor != null) sdfcolor.perform(mdoc);
        }
        Molecule mol = null;
        if (mdoc != null) mol = (Molecule)mdoc.getMainMoleculeGraph();
        vpan.setM(row, mol);
    }
}
