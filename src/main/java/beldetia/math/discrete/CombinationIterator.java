package beldetia.math.discrete;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the k-element subsets of 0..n-1, each as an ascending index array, in
 * lexicographic order. Each call of {@link #next()} returns a new array.
 */
public class CombinationIterator implements Iterator<int[]> {

    private final int n;
    private final int k;
    private int[] current;
    private boolean hasNext;

    /**
     * @param n the number of elements
     * @param k the number of elements chosen
     */
    public CombinationIterator(int n, int k) {
        this.n = n;
        this.k = k;
        current = new int[k];
        for (int i = 0; i < k; ++i) {
            current[i] = i;
        }
        hasNext = k >= 0 && k <= n;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public int[] next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int[] r = current.clone();
        int i = k - 1;
        while (i >= 0 && current[i] == n - k + i) {
            --i;
        }
        if (i < 0) {
            hasNext = false;
        } else {
            ++current[i];
            for (int j = i + 1; j < k; ++j) {
                current[j] = current[j - 1] + 1;
            }
        }
        return r;
    }

}
