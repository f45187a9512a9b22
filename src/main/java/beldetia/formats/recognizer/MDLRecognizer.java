package beldetia.formats.recognizer;

/**
 * MDLRecognizer is responsible to recognize MDL Molfiles, SDfiles,
 * RXNfiles and RGfiles.
 *
 */
public class MDLRecognizer extends Recognizer {

    /**
     * Compared against string literals in every branch, so it must not be null.
     */
    private String format;
    /**
     * Cleared only through noMoreNeeded and never set back to true.
     */
    private boolean needsMore = true;
    private boolean rxnfile = false;
    private boolean rgfile = false;
    private boolean line4IsMDLCounts = false;

    public MDLRecognizer(String format) {
        this.format = format;
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        if (lineNo == 1) {
            line4IsMDLCounts = false;
        }
        if (lineNo == 4 && isMDLCountsLine(line)) {
            line4IsMDLCounts = true;
        }

        if (isLastLine()) {
            if (format.equals("mol") || format.equals("csmol") || format.equals("csmdl")) {
                if (lineNo < 5 || !line4IsMDLCounts) {
                    list.remove(format);
                    return;
                }
            } else if (format.equals("mol:V3")) {
                if (lineNo < 10 || !line4IsMDLCounts) {
                    list.remove(format);
                    return;
                }
            } else if (format.equals("sdf") || format.equals("cssdf")) {
                if (lineNo < 6 || !line4IsMDLCounts) {
                    list.remove(format);
                    return;
                }
            } else if (format.equals("sdf:V3") || format.equals("cssdf")) {
                if (lineNo < 11 || !line4IsMDLCounts) {
                    list.remove(format);
                    return;
                }
            } else if (format.equals("rgf") || format.equals("csrgf")) {
                if (lineNo < 11) {
                    list.remove(format);
                    return;
                }
            } else if (format.equals("rxn") || format.equals("csrxn")) {
                if (lineNo < 17) {
                    list.remove(format);
                    return;
                }
            } else if (format.equals("rxn:V3")) {
                if (lineNo < 20) {
                    list.remove(format);
                    return;
                }
            }
        }

        if (lineNo == 1) {
            // Title
            int length = line.length();

            // The V3000 prefix is tested first, because "$RXN V3000" also starts with "$RXN".
            if (line.startsWith("$RXN V3000")) {
                list.removeAllExcept("rxn:V3");
                rxnfile = true;
                noMoreNeeded();
            } else if (line.startsWith("$RXN")) {
                list.removeAllExcept("rxn");
                rxnfile = true;
                noMoreNeeded();
            } else if (format.equals("rxn") || format.equals("rxn:V3") || format.equals("csrxn")) {
                list.remove("rxn");
                list.remove("rxn:V3");
                list.remove("csrxn");
                noMoreNeeded();
            }

            // Both spellings of the RG header are accepted, with one or two spaces before REV; the
            // length tests keep substring inside the line.
            if (length >= 8 && line.substring(0, 8).equals("$MDL REV") || length >= 9 && line.substring(0, 9).equals("$MDL  REV")) {
                list.removeAllExcept("rgf csrgf");
                rgfile = true;
                noMoreNeeded();
            } else {
                list.remove("rgf");
                list.remove("csrgf");
            }

            // A first line shaped like an SD data-field header, for example ">  <NAME>", settles
            // on the SD formats.
            if (canBeSDFLine(line) && (format.equals("sdf") || format.equals("cssdf"))) {
                list.removeAllExcept("sdf cssdf");
                noMoreNeeded();
            }

        } else if (lineNo == 4) {
            // Counts line

            if (!rxnfile && !rgfile && (format.equals("mol") || format.equals("mol:V3") || format.equals("csmol") || format.equals("sdf") || format.equals("sdf:V3") || format.equals("cssdf"))) {
                // A V3 counts line carries "V3000" at columns 34-38; any other counts line keeps
                // only the version 2 variants.
                if (line4IsMDLCounts) {
                    if (isMDLV3CountsLine(line)) {
                        // MDL version 3
                        list.remove("mol");
                        list.remove("sdf");
                        list.remove("csmol");
                        list.remove("csmdl");
                        list.remove("cssdf");
                    } else {
                        // MDL Version 2.x
                        list.remove("mol:V3");
                        list.remove("sdf:V3");
                    }
                } else {
                    // counts line not found, not so safe recognition
                    list.remove("mol");
                    list.remove("mol:V3");
                    list.remove("csmol");
                    list.remove("csmdl");
                    list.remove("sdf");
                    list.remove("sdf:V3");
                    list.remove("cssdf");
                    // Without a counts line, no molfile or SD format survives, so nothing more is
                    // read.
                    noMoreNeeded();
                }
            }
        } else if (!rxnfile && !rgfile && lineNo == 5 && (line.length() == 10 || line.length() == 14) && (format.equals("csmol") || format.equals("cssdf"))) {
            list.removeAllExcept("csmol cssdf");
            noMoreNeeded();
        }

        // "$$$$" separates SD records, so meeting it on any line confirms the SD formats.
        if (line.equals("$$$$") && (format.equals("sdf") || format.equals("cssdf"))) {
            list.removeAllExcept("sdf cssdf");
            noMoreNeeded();
        }

        if (lineNo > 12) {
            noMoreNeeded();
            list.removeAllExcept("mol mol:V3 csmol csmdl sdf sdf:V3 cssdf rxn rxn:V3 csrxn rgf csrgf csmdl");
        }
    }

    private void noMoreNeeded() {
        needsMore = false;
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Determines whether str could be a MDL Version 2.x/3.x molfile's 4th line (counts line).
     *
     *
     * @param str   the line to test
     *
     * @return true if the line could be the counts line of a MDL molfile
     */
    static boolean isMDLCountsLine(String str) {
        // Checks the first two three-character fields through RecognizerUtil; lines shorter than
        // six characters are rejected before any substring is taken.
        if (str.length() >= 6 && ((RecognizerUtil.checkPositiveInteger(str, 0, 3) & RecognizerUtil.checkPositiveInteger(str, 3, 3)) != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether str could be a MDL Version 3.x molfile's 4th line (counts line).
     *
     *
     * @param str   the line to test
     *
     * @return true if the line could be the counts line of a MDL V3 molfile
     */
    private static boolean isMDLV3CountsLine(String str) {
        // The length test comes first, so the column 34-38 substring can never run past the end of
        // a short line.
        if (str.length() >= 39 && str.substring(34, 39).equals("V3000")) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether the string can be the first line of an SD file.
     *
     * @return whether the string can be the first line of an SD file
     */
    private static boolean canBeSDFLine(String line) {
        // Accepts ">  <", a letter, then letters, digits, '_', '.' or '-' up to '>', which must be
        // followed by a space or nothing. For example, ">  <MW> 12" passes and ">  <MW>x" fails. A
        // name running to the line end also passes.
        if (line.startsWith(">  <") && Character.isLetter(line.charAt(4))) {
            int i;
            for (i = 5; i < line.length(); i++) {
                char ch = line.charAt(i);
                boolean ok = Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '-';
                if (ok) {
                    continue;
                }
                if (ch == '>') {
                    break;
                } else {
                    return false;
                }
            }
            if (i < line.length() - 1 && line.charAt(i + 1) != ' ') {
                return false;
            }
            return true;
        }
        return false;
    }
}
