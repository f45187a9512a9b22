package beldetia.marvin.sketch.swing.modules.periodic;

/**
 * The presentation model of the periodic system panel: it is told which
 * element button was pressed.
 */
public interface PeriodicSystemPM {

    /**
     * Called when the button of an element was pressed.
     *
     * @param atomNumber the atomic number of the element
     */
    void atomActionPerformed(int atomNumber);
}
