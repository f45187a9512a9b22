package beldetia.formats.recognizer;

/**
 * Recognizes Sybyl MOL files: the first line holds the atom count in 4 columns followed by
 * " MOL" and the name.
 */
public class SybylRecognizer extends Recognizer {

    private boolean needsMore = true;

    public SybylRecognizer(String format) {
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        needsMore = false;
        if (line.length() >= 8 && line.substring(4, 8).equals(" MOL")
                && RecognizerUtil.checkPositiveInteger(line, 0, 4) != 0) {
            list.removeAllExcept("sybyl");
        } else {
            list.remove("sybyl");
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }
}
