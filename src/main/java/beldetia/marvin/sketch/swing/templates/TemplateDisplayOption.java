package beldetia.marvin.sketch.swing.templates;

import java.awt.Color;

/**
 * How the template icons are drawn: their size, the state of the groups,
 * the atom label size, the background and the scale of single atoms and bonds.
 */
public class TemplateDisplayOption {

    /** 0: as stored, 1: groups expanded, 2: groups contracted. */
    private int displayMode = 0;
    private int size;
    private double atomSize = 0.6;
    private Color background = Color.white;
    private double simpleMoleculeScale = 15;

    /**
     * @param size the size of the icons in pixels
     */
    public TemplateDisplayOption(int size) {
        this.size = size;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double atomSize) {
        this.atomSize = atomSize;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public double getSimpleMoleculeScale() {
        return simpleMoleculeScale;
    }

    public void setSimpleMoleculeScale(double scale) {
        this.simpleMoleculeScale = scale;
    }
}
