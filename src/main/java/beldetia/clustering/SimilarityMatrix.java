package beldetia.clustering;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.struc.StaticMolecule;
import beldetia.util.Heap;

/**
 * The pairs of the molecules of one clustering level ordered by the Tanimoto dissimilarity of
 * their chemical fingerprints: the most similar pair first. Molecules are numbered in the order
 * they are added; a deleted molecule takes part in no pair any more.
 * <p>
 * The pairs are kept in a binary heap whose size is bounded by the memory limit
 * ({@link #maxMemoryKB}); adding a molecule whose pairs would not fit throws
 * {@link Heap.HeapException}. A molecule without fingerprint is deleted at once.
 */
class SimilarityMatrix {

    /** memory of one pair: two indexes and the dissimilarity */
    private static final int PAIR_BYTES = 12;

    private final int capacity;
    private int maxPairs = Integer.MAX_VALUE;

    private ChemicalFingerprint[] fps;
    private boolean[] deleted;
    private int count;

    private int[] pi = new int[0];
    private int[] pj = new int[0];
    private float[] pd = new float[0];
    private int pairCount;

    /**
     * @param capacity the number of molecules at most
     */
    SimilarityMatrix(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Sets the memory the pairs may take.
     */
    void maxMemoryKB(int kb) {
        maxPairs = (int) Math.min(Integer.MAX_VALUE, (long) kb * 1024 / PAIR_BYTES);
    }

    void initialize() {
        fps = new ChemicalFingerprint[capacity];
        deleted = new boolean[capacity];
        clear();
    }

    /**
     * Removes every molecule and pair.
     */
    void clear() {
        count = 0;
        pairCount = 0;
        java.util.Arrays.fill(deleted, false);
        java.util.Arrays.fill(fps, null);
    }

    /**
     * Adds the molecule with its fingerprint and its pairs with the molecules added before.
     */
    void addMolecule(StaticMolecule m, ChemicalFingerprint cf) {
        int i = count++;
        fps[i] = cf;
        if (cf == null) {
            deleted[i] = true;
            return;
        }
        for (int j = 0; j < i; j++) {
            if (!deleted[j]) {
                push(j, i, fps[j].getTanimoto(cf));
            }
        }
    }

    boolean isDeleted(int i) {
        return deleted[i];
    }

    void deleteItem(int i) {
        deleted[i] = true;
    }

    /**
     * Returns true if no pair of two undeleted molecules is left.
     */
    boolean empty() {
        while (pairCount > 0 && (deleted[pi[0]] || deleted[pj[0]])) {
            pop();
        }
        return pairCount == 0;
    }

    /**
     * Returns the smaller index of the most similar pair.
     */
    int getSimIndex1() {
        top();
        return pi[0];
    }

    /**
     * Returns the larger index of the most similar pair.
     */
    int getSimIndex2() {
        top();
        return pj[0];
    }

    /**
     * Drops the most similar pair; its molecules stay.
     */
    void deleteMostSimilarPair() {
        top();
        pop();
    }

    /**
     * Deletes both molecules of the most similar pair.
     */
    void deleteMostSimilarMolecules() {
        top();
        deleted[pi[0]] = true;
        deleted[pj[0]] = true;
        pop();
    }

    /**
     * Rebuilds the heap of the pairs of the undeleted molecules, freeing the memory of the pairs
     * of deleted ones.
     */
    void renew() {
        int n = 0;
        for (int k = 0; k < pairCount; k++) {
            if (!deleted[pi[k]] && !deleted[pj[k]]) {
                pi[n] = pi[k];
                pj[n] = pj[k];
                pd[n] = pd[k];
                n++;
            }
        }
        pairCount = n;
        for (int k = n / 2 - 1; k >= 0; k--) {
            down(k);
        }
    }

    private void top() {
        if (empty()) {
            throw new Heap.HeapException("No pair left");
        }
    }

    private void push(int i, int j, float d) {
        if (pairCount == pi.length) {
            if (pairCount >= maxPairs) {
                renew();
                if (pairCount >= maxPairs) {
                    throw new Heap.HeapException("Similarity matrix is full: " + pairCount + " pairs");
                }
            } else {
                int n = (int) Math.min(maxPairs, Math.max(16L, 2L * pi.length));
                pi = java.util.Arrays.copyOf(pi, n);
                pj = java.util.Arrays.copyOf(pj, n);
                pd = java.util.Arrays.copyOf(pd, n);
            }
        }
        int k = pairCount++;
        pi[k] = i;
        pj[k] = j;
        pd[k] = d;
        while (k > 0) {
            int p = (k - 1) / 2;
            if (!less(k, p)) {
                break;
            }
            swap(k, p);
            k = p;
        }
    }

    private void pop() {
        pairCount--;
        if (pairCount > 0) {
            pi[0] = pi[pairCount];
            pj[0] = pj[pairCount];
            pd[0] = pd[pairCount];
            down(0);
        }
    }

    private void down(int k) {
        while (true) {
            int l = 2 * k + 1;
            if (l >= pairCount) {
                return;
            }
            int m = l + 1 < pairCount && less(l + 1, l) ? l + 1 : l;
            if (!less(m, k)) {
                return;
            }
            swap(m, k);
            k = m;
        }
    }

    /** smaller dissimilarity first, then smaller indexes */
    private boolean less(int a, int b) {
        if (pd[a] != pd[b]) {
            return pd[a] < pd[b];
        }
        if (pi[a] != pi[b]) {
            return pi[a] < pi[b];
        }
        return pj[a] < pj[b];
    }

    private void swap(int a, int b) {
        int t = pi[a];
        pi[a] = pi[b];
        pi[b] = t;
        t = pj[a];
        pj[a] = pj[b];
        pj[b] = t;
        float f = pd[a];
        pd[a] = pd[b];
        pd[b] = f;
    }
}
