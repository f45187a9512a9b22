package beldetia.formats.recognizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Checks if text file is Base64 encoded file.
 * <BR>Class is not thread safe.
 */
public class Base64Recognizer extends Recognizer {
    private boolean needsMore = true;

    /**
     * Constructs recognizer of given class.
     * @param caller the class of which recognizer is constructed.
     */
    public Base64Recognizer(String caller) {
    }
    
    /**
     * Used to recognize Base64 files.
     *
     * @param line the line to recognize.
     * @param n indicates the line to process, first is #1
     * @param rl the recognizer list where to remove surely not recognized things.
     */
    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
        if(n == 1) {
            // On the first line, only the gzip prefix decides right away; other valid lines wait
            // for the second line.
            if(canBeBase64Line(line)) {
                /* base64 encoded gzip data starts with "H4" followed by 's', 't', 'u' or 'v' */
                if(line.length() > 2 && line.startsWith("H4")) {
                    char c = line.charAt(2);
                    if(c == 's' || c == 't' || c == 'u' || c == 'v') {
                        rl.removeAllExcept("base64");
                        needsMore = false;
                    }
                }
            } else {
                rl.remove("base64");
                needsMore = false;
            }
        } else {
            // The second line always ends the decision; a line that cannot be Base64 removes the
            // format.
            if(canBeBase64Line(line)) {
                needsMore = false;
            } else {
                rl.remove("base64");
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

    /**
     * Returns true if every line of the text can be Base64 text.
     * @param txt the text to check.
     * @return true if can be Base64 text.
     */
    public static boolean canBeBase64(String txt) {
        // do not close, not owner
        BufferedReader br = new BufferedReader(new StringReader(txt));
        String line;
        try {
            while((line = br.readLine()) != null) {
                if(!canBeBase64Line(line)) {
                    return false;
                }
            }
        } catch(IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Returns if test of a single line Base64 encoded text.
     *
     * @param line the line
     * @return true if the line can be base64 coded.
     */
    public static boolean canBeBase64Line(String line) {
        // Base64 line length must be a multiple of 4, for example 76 passes and 75 fails.
        if((line.length() & 3) != 0) {
            return false;
        }
        int i = 0;
        char c;
		while (i < line.length()) {
			c = line.charAt(i);
            // '=' is allowed only as the last one or two characters, as padding.
            if(c == '=') {
                if(i == line.length() - 1) {
                    return true;
                }
                if(i == line.length() - 2) {
                    return line.charAt(i + 1) == '=';
                }
                return false;
            }
			if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')) {
                return false;
            }
            i++;
        }
        return true;
    }
}
