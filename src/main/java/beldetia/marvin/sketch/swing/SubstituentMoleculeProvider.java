package beldetia.marvin.sketch.swing;

import javax.swing.JDialog;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.Molecule;

/**
 * Provides the molecule of the dialog in which a new substituent is drawn:
 * the dialog starts empty, and the drawn substituent is handed back to the
 * calling sketch panel, which then places it as its molecule in hand.
 */
class SubstituentMoleculeProvider implements MoleculeProvider {

    private final SketchPanel caller;
    private final SketchPanel panel;
    private final JDialog dialog;

    SubstituentMoleculeProvider(SketchPanel caller, SketchPanel panel, JDialog dialog) {
        this.caller = caller;
        this.panel = panel;
        this.dialog = dialog;
    }

    /**
     * The new substituent is drawn from an empty molecule.
     */
    public Molecule getMolecule(int index) {
        return new Molecule();
    }

    /**
     * Hands the drawn substituent to the caller panel and closes the dialog.
     */
    public void setMolecule(int index, Molecule mol, boolean changed) {
        if (mol != null && !mol.isEmpty()) {
            Molecule substituent = mol.cloneMolecule();
            caller.setSketchMode(caller.getEditor().createSM(substituent, true, caller),
                                 false, false, false, true);
        }
        if (dialog.isDisplayable()) {
            panel.setMoleculeProvider(null);
            dialog.dispose();
        }
    }
}
