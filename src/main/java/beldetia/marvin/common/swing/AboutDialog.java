package beldetia.marvin.common.swing;

import java.awt.Window;

/**
 * The About dialog of a program.
 */
public interface AboutDialog {
    /** Sets the window the dialog belongs to. */
    void setParent(Window parent);

    /** Sets the name of the program shown. */
    void setProgramName(String programName);

    /** Sets the version shown. */
    void setVersion(String version);

    /** Shows the dialog. */
    void show();
}
