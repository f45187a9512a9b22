package beldetia.marvin.sketch.swing.templates;

/**
 * The dialog managing the template library.
 */
public interface TemplateLibraryManager {

    /**
     * Sets the size of the template labels shown by the dialog.
     */
    void setTemplateLabelSize(int size);
}
