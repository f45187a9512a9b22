package beldetia.marvin.view.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.SDFColoring;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Fills the cells of a record in the grid view: the label with the ID of the
 * record, the molecule, and the text cells with the name, the generated name,
 * the SMILES and the selected fields of the molecule, in this order.
 */
class GridBagCellFiller extends CellFiller {

    private final ViewPanel vpan;

    GridBagCellFiller(ViewPanel vpan) {
        this.vpan = vpan;
    }

    public void fillCellInViewApp(int recordIndex, MDocument mdoc, String label, int size) {
        if (mdoc != null) {
            SDFColoring sdfcolor = getSDFColoring();
            if (sdfcolor != null) {
                sdfcolor.perform(mdoc);
            }
        }
        Molecule mol = (mdoc != null) ? (Molecule) mdoc.getMainMoleculeGraph() : null;
        if (isSingleCellLabelShown() || size > 1) {
            vpan.setL(recordIndex, label);
        }
        vpan.setM(recordIndex, mol);

        int numT = 0;
        if (isMolNameShown()) {
            ++numT;
        }
        if (isGenNameShown()) {
            ++numT;
        }
        if (isSMILESShown()) {
            ++numT;
        }
        String[] fields = getSelectedFields();
        if (isFieldsShown() && fields.length != 0) {
            ++numT;
        }
        int t = recordIndex * numT;
        if (isMolNameShown()) {
            vpan.setT(t++, mol != null ? mol.getName() : null);
        }
        if (isGenNameShown()) {
            vpan.setT(t++, mol != null ? export(mol, "name") : null);
        }
        if (isSMILESShown()) {
            vpan.setT(t++, mol != null ? export(mol, "smiles") : null);
        }
        if (isFieldsShown() && fields.length != 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fields.length; i++) {
                String value = (mol != null) ? mol.getProperty(fields[i]) : null;
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(fields[i]).append(": ").append(value != null ? value : "");
            }
            vpan.setT(t++, sb.toString());
        }
    }

    /**
     * Exports the molecule to a one-line format; an error gives its message.
     */
    private static String export(Molecule mol, String format) {
        try {
            if (format.equals("smiles")) {
                return MFileFormatUtil.convertToSmilingFormat(mol)[0];
            }
            return mol.exportToFormat(format);
        } catch (MolExportException e) {
            String msg = null;
            for (Throwable ex = e; ex != null; ex = ex.getCause()) {
                msg = ex.getMessage();
            }
            return msg;
        }
    }
}
