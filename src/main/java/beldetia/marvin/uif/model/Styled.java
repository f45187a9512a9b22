package beldetia.marvin.uif.model;

/**
 * A model element that has a button style: 0 shows icons, 1 shows text and 2 shows both.
 */
public interface Styled {

    int getButtonStyle();

    /**
     * Sets the button style and fires a "style" property change.
     */
    void setButtonStyle(int style);
}
