package beldetia.math.discrete;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the permutations of 0..n-1 in lexicographic order, starting with the identity.
 * Each call of {@link #next()} returns a new array.
 */
public class PermutationIterator implements Iterator<int[]> {

    private final int n;
    private int[] current;
    private boolean hasNext;

    /**
     * @param n the number of elements
     */
    public PermutationIterator(int n) {
        this.n = n;
        reset();
    }

    /**
     * Starts again with the identity permutation.
     */
    public void reset() {
        current = new int[n];
        for (int i = 0; i < n; ++i) {
            current[i] = i;
        }
        hasNext = true;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public int[] next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int[] r = current.clone();
        advance();
        return r;
    }

    /**
     * Steps to the next permutation in lexicographic order.
     */
    private void advance() {
        int i = n - 2;
        while (i >= 0 && current[i] >= current[i + 1]) {
            --i;
        }
        if (i < 0) {
            hasNext = false;
            return;
        }
        int j = n - 1;
        while (current[j] <= current[i]) {
            --j;
        }
        swap(i, j);
        for (int a = i + 1, b = n - 1; a < b; ++a, --b) {
            swap(a, b);
        }
    }

    private void swap(int a, int b) {
        int t = current[a];
        current[a] = current[b];
        current[b] = t;
    }

}
