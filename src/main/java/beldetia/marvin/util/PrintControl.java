package beldetia.marvin.util;

/**
 * A print module (printing to a device, to PDF, or a print preview) loaded by name.
 */
public interface PrintControl {
    /**
     * Sets the component whose content is printed.
     * @param content the component (e.g. a viewer panel)
     */
    void setContent(Object content);

    /**
     * Initializes the print settings.
     * @param printType what to print (for example all the cells or the selected ones)
     */
    void initSettings(int printType);

    /** Prints (or shows the preview). */
    void doPrint();
}
