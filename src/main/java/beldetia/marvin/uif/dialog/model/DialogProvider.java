package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;

/**
 * Creates a dialog for a model object; lets a model open a sub-dialog without knowing its
 * class.
 */
public interface DialogProvider {

    /**
     * @param parent the window the dialog belongs to
     * @param modelObject the model of the dialog; each provider expects its own model type
     */
    AbstractDialog create(Window parent, Object modelObject);
}
