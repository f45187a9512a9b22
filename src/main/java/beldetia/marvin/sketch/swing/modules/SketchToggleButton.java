package beldetia.marvin.sketch.swing.modules;

import javax.swing.JToggleButton;

import beldetia.struc.Molecule;

/**
 * A toggle button of the sketcher which stands for a molecule to draw.
 */
class SketchToggleButton extends JToggleButton {

    private static final long serialVersionUID = -1130960405962286546L;

    private final Molecule mol;

    /**
     * @param name the name of the molecule, shown as the tool tip
     * @param mol  the molecule drawn when the button is pressed
     */
    SketchToggleButton(String name, Molecule mol) {
        this.mol = mol;
        setToolTipText(name);
    }
}
