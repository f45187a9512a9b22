package beldetia.marvin.sketch.swing;

import java.awt.Dialog;
import java.awt.Frame;

import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.Molecule;

/**
 * The periodic system dialog of the sketcher: its buttons set the atom drawn
 * by the sketch panel.
 */
public abstract class PeriodicSystemDialog extends AbstractDialog {

    private static final long serialVersionUID = -8829520851313211096L;

    protected PeriodicSystemDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    protected PeriodicSystemDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Shows the given molecule in hand as the pressed button, if it is an atom.
     */
    public abstract void setMolecule(Molecule mol);

    /**
     * Releases every button.
     */
    public abstract void releaseAll();
}
