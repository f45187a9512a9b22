package beldetia.util;

import beldetia.drugdesign.fragment.FragmentDB;
import beldetia.drugdesign.fragment.FragmentEnumeration;

/**
 * Text dumps of arrays and enumerations for logging and debugging.
 */
public class Dumper {

    private Dumper() {
    }

    /**
     * Returns the array as "[a, b, c]", or "null".
     */
    public static String dumpIntArray(int[] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < a.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(a[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * Returns the rows of a two dimensional array as "[[a, b], [c]]", or "null".
     */
    public static String dumpIntIntArray(int[][] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < a.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(dumpIntArray(a[i]));
        }
        return sb.append(']').toString();
    }

    /**
     * Lists the fragment indexes of an enumeration (it is used up) and their count.
     */
    public static String dumpFragmentEnumeration(FragmentEnumeration fe, FragmentDB db) {
        if (fe == null) {
            return "null\n";
        }
        StringBuffer sb = new StringBuffer("[");
        int n = 0;
        while (fe.hasMoreElements()) {
            if (n > 0) {
                sb.append(", ");
            }
            sb.append(fe.nextElement());
            ++n;
        }
        sb.append("] (").append(n).append(" fragments)\n");
        return sb.toString();
    }
}
