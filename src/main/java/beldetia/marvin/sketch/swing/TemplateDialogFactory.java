package beldetia.marvin.sketch.swing;

import javax.swing.JComponent;

import beldetia.marvin.sketch.swing.templates.TemplateAction;

/**
 * Creates the dialogs of the template library; implementations are loaded as
 * modules.
 */
public interface TemplateDialogFactory {

    /**
     * Sets the panel the dialogs belong to.
     */
    void setSketchPanel(SketchPanel panel);

    /**
     * Creates the template library manager dialog.
     */
    Object createTemplateLibraryDialog();

    /**
     * Shows the properties of a template.
     *
     * @param component the component of the template
     * @param action    the action of the template
     */
    void showTemplatePropertiesDialog(JComponent component, TemplateAction action);
}
