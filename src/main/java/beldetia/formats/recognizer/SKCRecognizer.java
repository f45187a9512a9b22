/*
 * Decides on the first line alone: a line opening with the four header characters leaves only
 * "skc" possible, and any other line rules "skc" out.
 */
package beldetia.formats.recognizer;

/**
 * Recognizes SKC files by their header bytes 1, 3, 0, 4.
 */
public class SKCRecognizer extends Recognizer {

    private boolean needsMore = true;

    public SKCRecognizer(String format) {
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        // Cleared before the test, so no second line ever reaches this recognizer.
        needsMore = false;
        if (line.length() >= 4 && line.charAt(0) == 1 && line.charAt(1) == 3
                && line.charAt(2) == 0 && line.charAt(3) == 4) {
            list.removeAllExcept("skc");
        } else {
            list.remove("skc");
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }
}
