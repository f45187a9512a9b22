/*
 * Settles the mol2 candidate on the first line that is neither blank nor a '#' comment. A
 * case-insensitive "@<TRIPOS>MOLECULE" prefix keeps only mol2, any other line drops mol2, and
 * either way recognition stops.
 */
package beldetia.formats.recognizer;

/**
 * Mol2Recognizer is responsible to recognize TRIPOS Mol2 files.
 *
 */
public class Mol2Recognizer extends Recognizer {

    private boolean needsMore = true;

    public Mol2Recognizer(String format) {
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        if (line.length() >= 17 && line.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
            list.removeAllExcept("mol2");
            needsMore = false;
        } else if (!line.startsWith("#") && line.trim().length() != 0) {
            list.remove("mol2");
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }
}
