package beldetia.marvin.sketch.swing;

import java.io.Serializable;

import javax.swing.JMenuBar;

import beldetia.struc.MObject;

/**
 * Editor of a graphical object of the sketch (such as a text box), loaded as
 * a module by the sketch panel.
 */
public abstract class MObjectEditor implements Serializable {

    private static final long serialVersionUID = -1528733040683117313L;

    /**
     * Initializes the editor for the given panel.
     */
    public abstract void init(SketchPanel panel);

    /**
     * Called when the editor becomes active.
     */
    public abstract void beginEditing();

    /**
     * Called when the editor becomes inactive.
     */
    public abstract void endEditing();

    /**
     * Creates the menu bar of the editor.
     */
    public abstract JMenuBar createMenuBar();

    /**
     * Sets the edited object.
     */
    public abstract void setMObject(MObject obj);

    /**
     * Updates the controls of the editor from the edited object.
     */
    public abstract void update();
}
