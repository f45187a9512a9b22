/*
 * Judges only the first line: a JTF header whose fields include CD_STRUCTURE, in any letter case,
 * removes every other candidate, and any other first line removes jtf. After any call, the
 * recognizer reports that it needs no further line.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormatUtil;

public class JTFRecognizer extends Recognizer {
    private boolean needsMore = true;

    public JTFRecognizer(String caller) {
    }

    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
        if(n == 1) {
            if(canBeJTFHeader(line)) {
                rl.removeAllExcept("jtf");
            } else {
                rl.remove("jtf");
            }
        }
        // Cleared on every call, so a single line settles this recognizer.
        needsMore = false;
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    public static boolean canBeJTFHeader(String line) {
        String[] flds = MFileFormatUtil.getJTFFields(line);
        if(flds == null) {
            return false;
        }
        for(int i = 0; i < flds.length; i++) {
            // A null field ends the scan with false even if CD_STRUCTURE follows it.
            if(flds[i] == null) {
                return false;
            }
            if(flds[i].toUpperCase().equals("CD_STRUCTURE")) {
                return true;
            }
        }
        return false;
    }

}
