/*
 * Holds one run of text in a single style: the style mark is fixed at construction, and text is
 * appended to a buffer read back as a string.
 */
package beldetia.marvin.io.formats.skc.utils.text;

/**
 * A run of text with one style.
 */
public class TextBaseData {

    private final TextStyleMark textStyleMark;
    private final StringBuilder textContent = new StringBuilder();

    public TextBaseData(TextStyleMark mark) {
        textStyleMark = mark;
    }

    public TextStyleMark getTextStyleMark() {
        return textStyleMark;
    }

    public String getTextContent() {
        return textContent.toString();
    }

    /**
     * No style check here; TextData appends only when its current style matches this run's mark.
     */
    void append(String s) {
        textContent.append(s);
    }
}
