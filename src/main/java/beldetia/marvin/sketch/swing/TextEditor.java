package beldetia.marvin.sketch.swing;

/**
 * An object editor which edits text: its font style can be switched.
 */
public interface TextEditor {

    boolean isBoldFont();

    void setBoldFont(boolean bold);

    boolean isItalicFont();

    void setItalicFont(boolean italic);
}
