package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Topological equivalence classes of atoms by Morgan-type refinement: atoms start from their
 * atomic number, neighbour count and (optionally) the marked atom set they belong to; the
 * classes are split by the sorted classes of the neighbours until they no longer split.
 */
public class Equivalences {

    private Equivalences() {
    }

    /** Equivalence class of each atom (0, 1, ...). */
    public static int[] getMorganLabels(myMolecule m) {
        return getMorganLabels(m, null);
    }

    /**
     * Equivalence class of each atom (0, 1, ...), where the atoms of each given set are told
     * apart from the atoms of the other sets and from the unmarked atoms.
     */
    public static int[] getMorganLabels(myMolecule m, int[][] marked) {
        int n = m.a;
        int[] mark = new int[n];
        if (marked != null) {
            for (int s = 0; s < marked.length; s++)
                for (int k = 0; k < marked[s].length; k++) mark[marked[s][k]] = s + 1;
        }
        String[] key = new String[n];
        for (int i = 0; i < n; i++) key[i] = m.anum[i] + ":" + m.ctab[i].length + ":" + mark[i];
        int[] label = rank(key);
        int classes = count(label);
        while (true) {
            for (int i = 0; i < n; i++) {
                int[] nb = new int[m.ctab[i].length];
                for (int k = 0; k < nb.length; k++) nb[k] = label[m.ctab[i][k]];
                Arrays.sort(nb);
                key[i] = label[i] + "|" + Arrays.toString(nb);
            }
            int[] next = rank(key);
            int c = count(next);
            label = next;
            if (c <= classes) break;
            classes = c;
        }
        return label;
    }

    /** Ranks the keys: equal keys get equal numbers, in the sorted order of the keys. */
    private static int[] rank(String[] key) {
        String[] sorted = key.clone();
        Arrays.sort(sorted);
        Map<String, Integer> id = new HashMap<String, Integer>();
        for (String s : sorted) if (!id.containsKey(s)) id.put(s, id.size());
        int[] r = new int[key.length];
        for (int i = 0; i < key.length; i++) r[i] = id.get(key[i]);
        return r;
    }

    private static int count(int[] label) {
        int c = 0;
        for (int x : label) c = Math.max(c, x + 1);
        return c;
    }
}
