package beldetia.formats.recognizer;

/**
 * RDfileRecognizer is responsible to recognize MDL RDfiles.
 *
 */
public class RDfileRecognizer extends Recognizer {

    private boolean needsMore = true;
    private String format;

    public RDfileRecognizer(String format) {
        this.format = format;
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        if (lineNo == 1) {
            if (line.length() < 8 || !line.startsWith("$RDFILE ")) {
                // not RDfile without prefix
                list.remove("rdf");
                list.remove("csrdf");
                needsMore = false;
            }
        } else if (lineNo >= 8) {
            if (line.length() == 10 || line.length() == 14) {
                list.removeAllExcept("csrdf");
            } else {
                list.removeAllExcept("rdf csrdf");
            }
            needsMore = false;
        }

    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    @Override
    public int getPriority() {
        // Ranks rdf at 10 and any other format name at 11.
        return (format.equals("rdf") ? 10 : 11);
    }
}
