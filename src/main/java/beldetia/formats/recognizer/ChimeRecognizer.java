package beldetia.formats.recognizer;

/**
 * Checks if a text file might contains Chime.
 * <BR>Class is not thread safe.
 */
public class ChimeRecognizer extends Recognizer {
    private boolean needsMore = true;

    private static final boolean[] CAN_BE_IN_CHIME;
    static {
        // Lookup table for characters up to 255. Chime text uses letters, digits, '$', '^' and
        // line breaks.
        CAN_BE_IN_CHIME = new boolean[256];
        for(int i = 0; i < 256; i++) {
            if(i == '$' || i == '^' || (i >= '0' && i <= '9') ||
                        (i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z')) {
                CAN_BE_IN_CHIME[i] = true;
            }
            if(i == 0xd || i == 0xa) {
                CAN_BE_IN_CHIME[i] = true;
            }
        }
    }

    /**
     * Constructs recognizer of given class.
     * @param caller the class of which recognizer is constructed.
     */
    public ChimeRecognizer(String caller) {
    }
    
    /**
     * Used to recognize CHIME files.
     *
     * @param line the line to recognize.
     * @param n indicates the line to process, first is #1
     * @param rl the recognizer list where to remove surely not recognized things.
     */
    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
        if(canBeChime(line)) {
            // Only a single line can be Chime; a valid second line rules the format out.
            needsMore = (n < 2);
            if(n >= 2) {
                rl.remove("chime");
            }
        } else {
            rl.remove("chime");
            needsMore = false;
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

    /**
     * Returns true if the string can be chime file line.
     * @param str the line to check.
     * @return true if can be chime line.
     */
    public static boolean canBeChime(String str) {
        char ch;
        for(int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            // Characters beyond the table are rejected; a char is never below 0.
            if(ch < 0 || ch >= CAN_BE_IN_CHIME.length || !CAN_BE_IN_CHIME[ch]) {
                return false;
            }
        }
        return true;
    }

}
