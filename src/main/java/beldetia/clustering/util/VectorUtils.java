/*
 * Static helpers that copy lists of strings, boxed integers or int arrays into plain arrays of the
 * same length and order.
 */
package beldetia.clustering.util;

import java.util.List;

/**
 * Conversion of lists to arrays.
 */
public class VectorUtils {

    private VectorUtils() {
    }

    public static String[] toStringArray(List<String> v) {
        return v.toArray(new String[v.size()]);
    }

    /**
     * Unboxes each element; a null element throws here.
     */
    public static int[] toIntArray(List<Integer> v) {
        int[] ret = new int[v.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = v.get(i).intValue();
        }
        return ret;
    }

    public static int[][] toIntIntArray(List<int[]> v) {
        return v.toArray(new int[v.size()][]);
    }
}
