package beldetia.formats.recognizer;

import beldetia.util.StringUtil;

/**
 * NucleicAcidRecognizer is responsible to recognize RNA and
 * DNA sequence files.
 *
 */
public class NucleicAcidRecognizer extends Recognizer {

    private boolean needsMore = true;
    private String format;

    public NucleicAcidRecognizer(String format) {
        this.format = format;
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        if (format.equals("rna")) {
            if (!canBeRNASequence(line)) {
                list.remove(format);
                needsMore = false;
            }
        } else if (format.equals("dna")) {
            if (!canBeDNASequence(line)) {
                list.remove(format);
                needsMore = false;
            }
        }
        // At most about five lines are scanned; the candidate survives if none of them failed.
        if (lineNo > 5) {
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Determines whether str contains only Ts, As, Cs and Gs.
     *
     *
     * @param str   the line to test
     *
     * @return true if str contains only Ts, As, Cs and Gs
     */
    public static boolean canBeDNASequence(String str) {
        String[] ACTG = {"T", "A", "C", "G"};
        // Exits early once the string is empty; an empty line counts as a valid sequence.
        for (int i = 0; i < ACTG.length && str.length() > 0; i++) {
            str = StringUtil.replaceAll(str, ACTG[i], "");
        }
        return str.length() == 0;
    }

    /**
     * Determines whether str contains only Us, As, Cs and Gs.
     *
     *
     * @param str   the line to test
     *
     * @return true if str contains only Us, As, Cs and Gs
     */
    public static boolean canBeRNASequence(String str) {
        String[] AUCG = {"U", "A", "C", "G"};
        for (int i = 0; i < AUCG.length && str.length() > 0; i++) {
            str = StringUtil.replaceAll(str, AUCG[i], "");
        }
        return str.length() == 0;
    }
}
