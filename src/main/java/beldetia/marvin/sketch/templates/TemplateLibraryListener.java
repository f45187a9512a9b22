package beldetia.marvin.sketch.templates;

/**
 * Listens to the changes of a template library.
 */
public interface TemplateLibraryListener {

    /**
     * Called when the templates of a template set changed.
     *
     * @param templateSetId the index of the template set
     */
    void templateSetChanged(int templateSetId);

    /**
     * Called when template sets were added, removed or reordered.
     */
    void templateSetStructureChanged();
}
