package beldetia.util;

/**
 * Quicksort for double[], with ties broken by an associated int array.
 * Both arrays are rearranged together.
 *
 * @see java.util.Arrays
 */
public final class DoubleIntQuickSort {

    /**
     * Standard integer sort order
     */
    public final static int ASCENDING  = 1;
    /**
     * Reverse integer sort order.
     */
    public final static int DESCENDING = 2;
    int order;
    double[] fa;
    int[] ia;

    /**
     * Constructor - creates a new DoubleIntQuickSort instance.<br>
     * Expects fa and ia to be non-null and of equal length.
     * @param order ASCENDING or DESCENDING
     * @param fa The double values of equality comparision
     * @param ia The associated int values of equality comparision,
     *           and also the ordering array.
     *
     */
    public DoubleIntQuickSort (int order, double[] fa, int[] ia) {
        // The arrays are kept by reference and sorted in place. The caller's arrays change as a
        // result.
        this.order = order;
        this.fa = fa;
        this.ia = ia;
    }

    /**
     * Sorts the whole array.
     */
    public void qsort() {
        qsort(0, fa.length - 1);
    }

    /**
     * Sorts the specified subrange of the array.
     */
    public void qsort (int left, int right) {
        // Always sorts ascending first; descending order comes from reversing the range
        // afterwards. Ties are therefore ordered by int descending too. For example,
        // (1.0,2),(1.0,5) becomes (1.0,5),(1.0,2).
        sort1(left, right-left + 1);
        if (this.order == DESCENDING) {
            for (int i = left, j = right; i < j; i++, j--) {
                swap(i, j);
            }
        }
    }

    /**
     * Sorts the specified sub-range of the double/int pairs into ascending order.
     */
    private void sort1(int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i=off; i<len+off; i++)
                for (int j=i; j>off && compare(fa[j-1],ia[j-1],fa[j],ia[j]); j--)
                    swap(j, j-1);
            return;
        }

        // Choose a partition element, v
        int m = off + len/2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            // Ranges longer than 40 use the median of three medians spread len/8 apart. For len
            // 48, s is 6, so samples lie at off, off+6, off+12 and so on.
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len/8;
                l = med3(l, l+s, l+2*s);
                m = med3(m-s,  m, m+s);
                n = med3(n-2*s, n-s, n);
            }
            m = med3(l, m, n); // Mid-size, med of 3
        }
        double v = fa[m];
        int v_i = ia[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while(true) {
            while (b <= c && !compare(fa[b], ia[b], v, v_i)) {
                if (fa[b] == v && ia[b] == v_i)
                    swap(a++, b);
                b++;
            }
            while (c >= b && !compare(v, v_i, fa[c], ia[c])) {
                if (fa[c] == v && ia[c] == v_i)
                    swap(c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        // Swaps the shorter of each equal block and its neighbouring block, so the equal pairs end
        // up between the smaller and larger parts.
        s = Math.min(a-off, b-a  );  vecswap(off, b-s, s);
        s = Math.min(d-c,   n-d-1);  vecswap(b,   n-s, s);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1)
            sort1(off, s);
        if ((s = d-c) > 1)
            sort1(n-s, s);
    }

    /*
     * Returns the index of the median of the three indexed double values.
     */
    private final int med3 (int a, int b, int c) {
        // Compares doubles only; the int tie-breaker is ignored when choosing the pivot, which
        // affects only speed, not the final order.
        return (fa[a] < fa[b] ? (fa[b] < fa[c] ? b : fa[a] < fa[c] ? c : a)
                : (fa[b] > fa[c] ? b : fa[a] > fa[c] ? c : a)
        );
    }

    /*
     * Swaps x[a .. a+n-1] with x[b .. b+n-1].
     */
    private void vecswap (int a, int b, int n) {
        for (int i=0; i<n; i++, a++, b++)
            swap(a, b);
    }

    /*
     * True, if the first (double, int) pair is greater than the second one.
     */
    private static final boolean compare(double f1,int i1, double f2, int i2) {
        // Strict greater-than on (double, int) pairs. NaN compares false both ways against every
        // value, so NaN entries are never moved past others by this test.
        return (f1 > f2) || ((f1 == f2) && (i1 > i2));
    }

    /*
     * Swaps two elements in both internal arrays.
     */
    private void swap(int i1, int i2) {
        double ftmp;
        int itmp;

        ftmp = fa[i1];
        fa[i1] = fa[i2];
        fa[i2] = ftmp;

        itmp = ia[i1];
        ia[i1] = ia[i2];
        ia[i2] = itmp;
    }
}
