package beldetia.marvin.sketch.swing;

/**
 * Creates a dialog of the sketch panel; implementations are loaded as modules.
 */
public interface DialogFactory {

    /**
     * Sets the panel the dialog belongs to.
     */
    void setSketchPanel(SketchPanel panel);

    /**
     * Creates the dialog and shows it.
     */
    void showDialog();

    /**
     * Creates the dialog.
     */
    Object createDialog();
}
