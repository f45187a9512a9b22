package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Utility class for String manipulation.
 */
public class StringUtil {
    /**
     * Splits the STRING to substrings by the DELIM delimiter, the
     * delimiter is stripped and the result is trimmed.
     *
     * @param delim the delimiter
     * @param str the string to be processed
     */
    public static String[] split(String str, String delim) {
        if (str == null) return null;
        StringTokenizer st = new StringTokenizer(str, delim);
        String[] sts = new String[st.countTokens()];
        for (int i = 0; i < sts.length; i++){
            sts[i] = st.nextToken().trim();
        }
        return sts;
    }

    /**
     * Converts the text into multi-line string, were the subtrings divided by delim are
     * not broken down, and the lines ends with \n.
     *
     * @param text the text to convert
     * @param delim string delimiter
     * @param nMaxWidth width of the line to be fill out
     * @return the text in multi line format
     */
    public static String convertToMultiLine(String text, String delim, int nMaxWidth){
        return convertToMultiLine(text, delim, "\n", nMaxWidth);
    }

    /**
     * Converts the text into multi-line string, were the subtrings divided by delim are
     * not broken down, and the lines ends with the eol string.
     *
     * @param text the text to convert
     * @param delim string delimiter
     * @param eol line separator string
     * @param nMaxWidth width of the line to be fill out
     * @return the text in multi line format
     */
    public static String convertToMultiLine(String text, String delim,
            String eol, int nMaxWidth) {
        StringTokenizer st = new StringTokenizer(text, delim, true);
        StringBuffer alll = new StringBuffer();
        StringBuffer actl = new StringBuffer();
        while (st.hasMoreTokens()) {
            String actt = st.nextToken();
            if (actt.length() > 1 &&
                actl.length() > 0 &&
                (actl.length() + actt.length()) > nMaxWidth ) {
                alll.append(actl.toString());
                alll.append(eol);
                actl = new StringBuffer();
            }
            actl.append(actt);
        }
        alll.append(actl.toString());
        return new String(alll);
    }

    /**
     * Replaces the first occurrence of the sub string <code>oo</code> with the string
     * <code>rr</code> in the text <code>text</code>.
     * @param text the text to convert
     * @param oo string to replace
     * @param rr replacing string
     * @return the text that the first occuring <code>oo</code>
     * replaced by <code>rr</code>
     */
    public static String replaceFirst(String text, String oo, String rr) {
        if (text.equals(oo)) {
            return rr;
        } else {
            int k = text.indexOf(oo);
            if (k < 0) return text;
            StringBuffer sb = new StringBuffer(text);
            sb.replace(k, k + oo.length(), rr);
            return sb.toString();
        }
    }

    /**
     * Replaces with the <code>rr</code> string all the <code>oo</code>
     * occurrences in the <code>text</code> string.
     * @param text the text to convert
     * @param oo string to replace
     * @param rr replacing string
     * @return the converted text
     */
    public static String replaceAll(String text, String oo, String rr) {
        if (text.equals(oo)) {
            return rr;
        } else if (text.indexOf(oo) == -1) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int next = text.indexOf(oo, 0);
        int n = oo.length();

        while (next > -1) {
	    sb.append(text.substring(from, next));
	    sb.append(rr);
	    from = next + n;
	    next = text.indexOf(oo, from);
        }
        sb.append(text.substring(from));
        return sb.toString();
    }

    /**
     * Parses the text and returns the integer values in it.
     *
     * @param text   strings containing a sequence of integers
     * @return       the integers array
     */
    public static int[] parseInts(String text) throws NumberFormatException {
        int[] na = new int[text.length()];
        int n = text.length();
        int from = getNextDigit(text, 0, n);
        int act = 0;
        while (from != n) {
            int to = getNextSeparator(text, from, n);
            try {
                na[act++] = Integer.parseInt(text.substring(from, to));
            } catch (NumberFormatException ex) {
                throw ex;
            }
            from = getNextDigit(text, to, n);
        }
        int[] ca = new int[act];
        System.arraycopy(na, 0, ca, 0, act);
        return ca;
    }

    /**
     * Retrieves a separator in <code>szStr</code> text.
     * @param szStr string to search
     * @param from the searching start offset
     * @param n the text length or the maximal offset to search
     * @return the next delimiter
     */
     private static int getNextSeparator(String szStr, int from, int n) {
        for (int i = from; i < n; i++) {
            if (!Character.isDigit(szStr.charAt(i))) return i;
        }
        return n;
    }

    /**
     * Retrieves the next non separator character in <code>szStr</code> text.
     * @param szStr string to search
     * @param from the searching start offset
     * @param n the text length or the maximal offset to search
     * @return the next non separator character
     */
     private static int getNextDigit(String szStr, int from, int n) {
        for (int i = from; i < n; i++) {
            if (Character.isDigit(szStr.charAt(i))) return i;
        }
        return n;
    }

   /**
     * Replace <code>oo</code> occurrences in <code>text</code> string
     * with <code>rr</code> string.
     * @param text     the text to convert
     * @param oo     string to replace
     * @param rr     replacing string
     * @return the converted string
     */
    public static String replaceString(String text, String oo, String rr) {
        int k = 0;
        int l = 0;
        StringBuffer sb = new StringBuffer();

        while ((k = text.indexOf(oo, l)) >= 0) {
            if (k > l) sb.append(text.substring(l, k));
            sb.append(rr);
            l = k + oo.length();
        }
        if (text.length() > l) sb.append(text.substring(l, text.length()));
        return sb.toString();
    }

    /**
     * Replaces the Windows line separator (CRLF) and lone CR with Unix newline (LF)
     * @param   text     the text to convert
     * @return the converted string
     */
    public static String convertToUNIXStyle(String text) {
        return replaceString(replaceString(text, "\r\n", "\n"), "\r", "\n");
    }

    /**
     * Skips the delimiters in text and returns the index of the
     * position where the next token should be starting.
     * @param text string to search
     * @param separators separator string
     * @param from the searching start offset
     * @param nNumber number of tokens to find
     * @return the next token should be starting offset
     */
    public static int skipDelimiters(String text, String separators, int from,
            int nNumber) {
        int actn = 0;
        boolean inDelim = false;
        if (separators.indexOf(text.charAt(0)) != -1) inDelim = true;
        for (int i = from; i < text.length(); i++) {
            if (separators.indexOf(text.charAt(i)) != -1) {
                inDelim = true;
            } else {
               if (inDelim) {
                   inDelim = false;
                   actn++;
                   if (actn >= nNumber) return i;
               }
            }
        }
        return -1;
    }

    /**
     * Encrypts a String with a random generated key. The key is written
     * in front of the encrypted text, both enclosed by "$CxCr$" markers.
     * @param str the string to encrypt
     * @return an encrypted string
     */
    public static String encrypt(String str) {
        StringBuffer sb = new StringBuffer("$CxCr$");
        //generating the random code
        //from the range 32..126
        byte[] rand = new byte[20];
        for (int i = 0; i < rand.length; i++) {
            rand[i] = (byte)(32 + Math.random() * 95);
        }
        //encrypting the string
        byte[] tab = null;
        try {
            tab = str.getBytes("ASCII");
        } catch (UnsupportedEncodingException uee) {
        }
        byte[] crypt = new byte[tab.length];
        for (int i = 0; i < crypt.length; i++) {
            crypt[i] = (byte)(((tab[i] - 32
                                           + rand[i % rand.length]) % 96) + 32);
        }
        //writing the code string
        try {
            sb.append(new String(rand, "ASCII"));
            sb.append(new String(crypt, "ASCII"));
        } catch (UnsupportedEncodingException uee) {
        }
        sb.append("$CxCr$");

        return sb.toString();
    }

    /**
     * Calculates the MD5 digest string of the <code>str</code> string and
     * returns it in a hexa string.
     * @param str the string from which the digest is calculated
     * @return the hexa form of the digest
     */
    public static String getMD5String(String str) {
        MessageDigest md5 = null;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            //FIXME, what happen if digest isn't provided ?
        }
        byte[] diest = new byte[0];
        try {
            diest = str.getBytes("ASCII");
        } catch (UnsupportedEncodingException uee) {
        }
        return bytesToHexString(md5.digest(diest));
    }

    /**
     * Tokenize the string str.
     *
     * @param str the string to be tokenized
     * @param delim delimiter string
     *
     * @return a <code>ArrayList</code> of strings
     */
    public static final ArrayList tokenize(String str, String delim){
        ArrayList toks = new ArrayList();
        int i = 0;
        int len = str.length();
        int n = delim.length();

        while (true) {
            int k = str.indexOf(delim, i);
            if (k == -1) { // all of the characters after the last delim
                if (i < len)
                toks.add(str.substring(i, len));
                break;
            } else {
                String token = str.substring(i, k);
                toks.add(token);
                i = k + n;
            }
        }
        return toks;
    }

    private static final char[] hex =
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
          'e', 'f' };

    /**
     * Convert a byte array containing binary data to string. The binary
     * data is represented in hexadecimal format in the output.
     *
     * @param array binary data
     *
     * @return the given array converted to string.
     */
    public static final String bytesToHexString(byte[] array) {
        char[] table = hex;
        int n = array.length;
        StringBuffer ret = new StringBuffer(n * 2);

        for (int i = 0; i < n; i++) {
            int k = (array[i] >>> 4) & 0x0f;

            ret.append(table[k]);
            k = array[i] & 0x0f;
            ret.append(table[k]);
        }
        return ret.toString();
    }

    /**
     * Concatenates an array of integers to a string. The integers will be
     * separated by given separator string. The integers are printed to the
     * output in their default number format.
     *
     * @param array an integer array
     * @param sep separator
     *
     * @return a string containing the elemets of the given array.
     */
    public static final String arrayToString(int[] array, String sep){
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            if (i > 0) buf.append(sep);
            buf.append(array[i]);
        }
        return new String(buf);
    }
}
