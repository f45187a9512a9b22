package beldetia.formats.recognizer;

/**
 * GOUT, Gaussian output recognizer.<BR>
 * Example of GOUT:<BR>
 * <code>
 * Link1: Proceeding to internal job step number  1.<BR>
 * -------------------------------------------------------<BR>
 * #nosymm hfmm 3-21g maxcy=220 integral=(nobasistransform)<BR>
 * -------------------------------------------------------<BR>
 * 1/6=-2011,7=1,10=1,11=500043,14=-4,25=1,30=1,38=1,74=-195,75=-16,77=1,97=0,144=-2,1<BR>
 * 0=3/1;<BR>
 * </code>
 */
public class GoutRecognizer extends Recognizer {
    private boolean needsMore = true;

    /**
     * Constructs recognizer of given class.
     * @param caller the class of which recognizer is constructed.
     */
    public GoutRecognizer(String caller) {
    }

    /**
     * Used to recognize the file.
     *
     * @param line the line to recognize.
     * @param n indicates the line to process, first is #1
     * @param rl the recognizer list where to remove surely not recognized things.
     */
    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
        // Input that ends within eight lines is not treated as GOUT.
        if(n <= 8 && isLastLine()) {
            rl.remove("gout");
        }
        if(n == 1) {
            if(line.startsWith(" Initial command.") ||
                line.startsWith(" Entering Gaussian")) {
                rl.removeAllExcept("gout");
                needsMore = false;
            }
        } else if(n >= 2 && n <= 4) {
            if(line.startsWith(" Initial command.")) {
                rl.removeAllExcept("gout");
                needsMore = false;
            }
        } else if(n == 7 || n == 8) {
            if(line.startsWith(" Copyright") || line.startsWith(" This is the")) {
                rl.removeAllExcept("gout");
                needsMore = false;
            }
        }
        // Unless line 8 has left this format as the only one, GOUT is dropped.
        if(n == 8) {
            if(rl.size() != 1) {
                rl.remove("gout");
                needsMore = false;
            }
        }
    }

    /**
     * Returns if this recognizer needs the next line.
     * @return true if needs the next line to decide, false otherwise.
     */
    @Override
    public boolean needsMore() {
        return needsMore;
    }
}
