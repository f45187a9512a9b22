package beldetia.formats.recognizer;

/**
 * Base class of the format recognizers. A recognizer is made for one (sub)format, named by the
 * constructor argument, and gets the leading lines of the input one by one. It removes from the
 * {@link RecognizerList} the formats the input cannot be in (its own or others), or keeps only
 * the formats it is sure of.
 *
 * Sub classes must have a public constructor with one String argument: the name of the format
 * it is made for.
 */
public abstract class Recognizer {

    private boolean lastLine = false;

    /**
     * Examines a line of the input.
     * @param line the line without the line separator
     * @param lineNo the number of the line, from 1
     * @param list the formats still possible
     */
    public abstract void tryToRecognize(String line, int lineNo, RecognizerList list);

    /**
     * Tells whether the recognizer wants to see more lines.
     */
    public abstract boolean needsMore();

    /**
     * Returns the priority of the recognized format when several formats remain possible, or
     * -1 if the priority given in the format table applies.
     */
    public int getPriority() {
        return -1;
    }

    /**
     * Tells whether the line being examined is the last line of the input.
     */
    protected boolean isLastLine() {
        return lastLine;
    }

    /** Sets whether the next line given is the last one of the input. */
    void setLastLine(boolean b) {
        lastLine = b;
    }
}
