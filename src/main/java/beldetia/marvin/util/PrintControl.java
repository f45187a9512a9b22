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
     * @throws CancelPrintException where the user cancels the settings
     */
    void initSettings(int printType) throws CancelPrintException;

    /** Prints (or shows the preview). */
    void doPrint();
}
