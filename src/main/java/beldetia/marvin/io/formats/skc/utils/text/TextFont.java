package beldetia.marvin.io.formats.skc.utils.text;

/**
 * A font of the font table of an RTF text: its name (as written, possibly ending with ';') and
 * character set.
 */
public class TextFont {

    private String fontName;
    private int charset;

    public TextFont(String fontName, int charset) {
        this.fontName = fontName;
        this.charset = charset;
    }

    public String getFontName() {
        return fontName;
    }

    public int getCharset() {
        return charset;
    }
}
