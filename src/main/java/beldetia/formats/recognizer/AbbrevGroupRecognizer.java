package beldetia.formats.recognizer;

import beldetia.marvin.util.text.MStringTokenizer;

/**
 * Test if a text file is abbrev group file.
 * <BR>Class is not thread safe.
 */
public class AbbrevGroupRecognizer extends Recognizer {
    public static final int NO = 0;
    public static final int CAN_BE = 1;
    public static final int SURE = 2;

    private boolean needsMore = true;

    /**
     * Constructs recognizer of given class.
     * @param caller the class of which recognizer is constructed.
     */
    public AbbrevGroupRecognizer(String caller) {

    }

    /**
     * Used to recognize AbbrevGroup files.
     *
     * @param line the line to recognize.
     * @param n indicates the line to process, first is #1.
     * @param rl the recognizer list.
     */
    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
        int res = testLine(line);
        if(res == NO) {
            rl.remove("abbrevgroup");
            needsMore = false;
        } else if(res == SURE) {
            rl.removeAllExcept("abbrevgroup");
            needsMore = false;
        } else {
            // An undecided line asks for one more line only while n is below 2.
            needsMore = (n < 2);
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
     * Tries to recognize a line.
     *
     * @param line the line to recognize.
     * @return NO if line surely not contains abbrev group, CAN_BE if the line can be abbrevgroup line,
     *         SURE if surely be abbrevgroup line.
     */
    public static int testLine(String line) {
        // Fields are separated by tabs: a group name, a SMILES, and then optional extra tokens.
        MStringTokenizer strtok = new MStringTokenizer(line, '\t', (char) 0);
        if(!strtok.hasMoreTokens())
            return NO;
        if(!canBeAbbrevGroupName(strtok.nextToken()))
            return NO;
        if(!strtok.hasMoreTokens())
            return NO;
        if(!SMILESRecognizer.canBeSMILES(strtok.nextToken()))
            return NO;
        int l = 0, r = 0, c = 0, p = 0;
        try {
            String token;
            while(strtok.hasMoreTokens()) {
                token = strtok.nextToken();
                if(token.startsWith("leftName=")) {
                    l++;
                    if(!canBeAbbrevGroupName(token.substring(9)))
                         return NO;
                } else if(token.startsWith("rightName=")) {
                    r++;
                    if(!canBeAbbrevGroupName(token.substring(10)))
                        return NO;
                } else if(token.equals("center=AUTO")) {
                    c++;
                } else {
                    // any other token must be an integer
                    Integer.parseInt(token);
                }
                p++;
            }
        } catch(NumberFormatException nfe) {
            return NO;
        }
        // At most two extra tokens are allowed; a name or center token makes the result certain.
        if(p <= 2) {
            if(l != 0 || r != 0 || c != 0)
                return SURE;
            else
                return CAN_BE;
        } else
            return NO;
    }

    private static boolean canBeAbbrevGroupName(String str) {
        char ch;
        boolean l;
        // The name must start with a letter and may go on with letters, digits, '-' or '+'. An
        // empty name passes this check.
        for(int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            l = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
            if(i == 0 && !l)
                return false;
            if(!l && !(ch >= '0' && ch <= '9') && ch != '-' && ch != '+')
                return false;
        }
        return true;
    }

}
