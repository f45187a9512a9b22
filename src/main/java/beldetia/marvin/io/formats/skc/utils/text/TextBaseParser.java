package beldetia.marvin.io.formats.skc.utils.text;

/**
 * Base of the parsers of the parts of an RTF text; a parser changes the shared
 * {@link TextData}.
 */
public abstract class TextBaseParser {

    /** The parsing state shared by the parsers. */
    protected TextData textData;

    /** The text to parse, or null if the parser gets its input otherwise. */
    protected String text;

    public TextBaseParser(TextData textData, String text) {
        this.textData = textData;
        this.text = text;
    }

    /**
     * Parses the part.
     * @return true on success
     */
    abstract boolean parse();
}
