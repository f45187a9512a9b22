package beldetia.formats.recognizer;

/**
 * Checks if a single line is an inchi string or not.
 * Class is not thread safe.
 */
public class InchiRecognizer extends Recognizer {
    private boolean needsMore = true;

    /**
     * Constructs recognizer of given class.
     * @param caller the class of which recognizer is constructed.
     */
    public InchiRecognizer(String caller) {
    }

    /**
     * Used to recognize InChi inputs.
     *
     * @param line the line to recognize.
     * @param n indicates the line to process, first is #1
     * @param rl the recognizer list where to remove surely not recognized things.
     */
    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
        if(isInchiLine(line)) {
            rl.removeAllExcept("inchi");
            needsMore = false;
        } else if(!line.startsWith("AuxInfo=")) {
            // AuxInfo lines do not decide either way
            rl.remove("inchi");
            needsMore = false;
        }
    }

    /**
     * Returns if InChi recognization needs more lines.
     * @return true if needs the next line to decide, false otherwise.
     */
    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Returns true if the line is inchi.
     *
     * @param line the line to check.
     * @return true if the line string is inchi, false otherwise.
     */
    public static boolean isInchiLine(String line) {
        // Requires "InChI=" followed by a digit, for example "InChI=1S/...".
        if(line.length() > 6) {
            return line.startsWith("InChI=") && Character.isDigit(line.charAt(6));
        }
        return false;
    }
}
