package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Maximum common substructure of two molecules: the largest connected sets of atoms of the
 * two whose atoms and bonds match one to one (atoms by type, charge and hybridization, bonds
 * by type, each as enabled). The search is a depth first growth of atom pair mappings from
 * every seed pair, with a step budget by mode (1 exact, 3 turbo, 2 fast).
 */
public class MCS {

    /** Largest number of common substructures kept with {@link #setAllCS(boolean)}. */
    private static final int MAX_KEPT = 1000;

    private Molecule mol1;
    private Molecule mol2;
    private int[] types1;
    private int[] types2;
    private boolean ignoreAtomType = false;
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = true;
    private boolean ignoreHybridization = true;
    private boolean dontBreakRingBonds = false;
    private boolean allCS = false;
    private int mode = 1;
    private int minimumCommonSize = 1;

    // graphs of the search
    private int n1;
    private int n2;
    private int[] label1;
    private int[] label2;
    private int[][] adj1;
    private int[][] adj2;
    private int[][] bond1;
    private int[][] bond2;
    private boolean[][] ringBond1;
    private boolean[][] ringBond2;

    // search state
    private int[] map;
    private int[] inv;
    private boolean[] excluded;
    private int size;
    private long steps;
    private long stepLimit;
    private int best;
    private final List<int[]> found = new ArrayList<int[]>();

    public MCS() {
    }

    /**
     * The two molecules, with atom types to match (null for the atomic numbers).
     */
    public void setMolecules(Molecule m1, int[] types1, Molecule m2, int[] types2) {
        mol1 = m1;
        mol2 = m2;
        this.types1 = types1;
        this.types2 = types2;
    }

    public void setMolecules(StaticMolecule m1, StaticMolecule m2) {
        setMolecules(m1.toMolecule(), null, m2.toMolecule(), null);
    }

    public void setIgnoreAtomType(boolean b) {
        ignoreAtomType = b;
    }

    public void setIgnoreBondType(boolean b) {
        ignoreBondType = b;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void setIgnoreHybridization(boolean b) {
        ignoreHybridization = b;
    }

    /** Whether a ring bond may only match a ring bond. */
    public void setDontBreakRingBonds(boolean b) {
        dontBreakRingBonds = b;
    }

    /** Whether all the common substructures of the largest size are kept, not only one. */
    public void setAllCS(boolean b) {
        allCS = b;
    }

    /** Search mode: 1 exact, 3 turbo, 2 fast (smaller step budgets). */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMinimumCommonSize(int s) {
        minimumCommonSize = Math.max(1, s);
    }

    /** Runs the search; true if a common substructure of at least the minimum size was found. */
    public boolean findFirst() {
        found.clear();
        if (mol1 == null || mol2 == null) return false;
        build();
        stepLimit = mode == 2 ? 20000L : mode == 3 ? 200000L : 5000000L;
        steps = 0;
        best = minimumCommonSize - 1;
        map = new int[n1];
        inv = new int[n2];
        excluded = new boolean[n1];
        Arrays.fill(map, -1);
        Arrays.fill(inv, -1);
        boolean[] seedDone = new boolean[n1];
        for (int i = 0; i < n1 && steps < stepLimit; i++) {
            if (n1 - countTrue(seedDone) <= best && !allCS) break;
            for (int j = 0; j < n2 && steps < stepLimit; j++) {
                if (!atomsMatch(i, j)) continue;
                Arrays.fill(excluded, false);
                for (int k = 0; k < n1; k++) excluded[k] = seedDone[k];
                map[i] = j;
                inv[j] = i;
                size = 1;
                grow();
                map[i] = -1;
                inv[j] = -1;
            }
            seedDone[i] = true;
        }
        Collections.sort(found, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                return mappedCount(b) - mappedCount(a);
            }
        });
        return !found.isEmpty();
    }

    private static int countTrue(boolean[] b) {
        int c = 0;
        for (boolean x : b) if (x) c++;
        return c;
    }

    private static int mappedCount(int[] m) {
        int c = 0;
        for (int x : m) if (x >= 0) c++;
        return c;
    }

    /** Depth first growth of the current mapping. */
    private void grow() {
        steps++;
        record();
        if (steps >= stepLimit) return;
        // bound: all not excluded, not mapped atoms of the first molecule
        int free = 0;
        for (int i = 0; i < n1; i++) if (map[i] < 0 && !excluded[i]) free++;
        if (size + free <= best && !(allCS && size + free == best)) return;
        // next atom: the first free atom bonded to the mapping
        int next = -1;
        for (int i = 0; i < n1 && next < 0; i++) {
            if (map[i] >= 0 || excluded[i]) continue;
            for (int k : adj1[i]) {
                if (map[k] >= 0) {
                    next = i;
                    break;
                }
            }
        }
        if (next < 0) return;
        for (int j = 0; j < n2; j++) {
            if (inv[j] >= 0 || !atomsMatch(next, j) || !consistent(next, j)) continue;
            map[next] = j;
            inv[j] = next;
            size++;
            grow();
            size--;
            map[next] = -1;
            inv[j] = -1;
            if (steps >= stepLimit) return;
        }
        excluded[next] = true;
        grow();
        excluded[next] = false;
    }

    private void record() {
        if (size < minimumCommonSize) return;
        if (size > best) {
            best = size;
            found.clear();
        } else if (size < best || !allCS || found.size() >= MAX_KEPT) {
            return;
        }
        int[] m = map.clone();
        for (int[] f : found) if (Arrays.equals(f, m)) return;
        found.add(m);
    }

    private boolean atomsMatch(int i, int j) {
        return ignoreAtomType || label1[i] == label2[j] ? extraMatch(i, j) : false;
    }

    private boolean extraMatch(int i, int j) {
        if (!ignoreCharge && mol1.getAtom(i).getCharge() != mol2.getAtom(j).getCharge()) return false;
        if (!ignoreHybridization && hybrid(adj1[i], bond1[i]) != hybrid(adj2[j], bond2[j])) return false;
        return true;
    }

    private static int hybrid(int[] adj, int[] bonds) {
        int h = 0;
        for (int b : bonds) h = Math.max(h, b);
        return h;
    }

    /** Whether mapping i to j keeps the bonds among mapped atoms one to one. */
    private boolean consistent(int i, int j) {
        for (int a = 0; a < adj1[i].length; a++) {
            int k = adj1[i][a];
            if (map[k] < 0) continue;
            int b = indexOf(adj2[j], map[k]);
            if (b < 0) return false;
            if (!ignoreBondType && bond1[i][a] != bond2[j][b]) return false;
            if (dontBreakRingBonds && ringBond1[i][a] != ringBond2[j][b]) return false;
        }
        for (int b = 0; b < adj2[j].length; b++) {
            int k = adj2[j][b];
            if (inv[k] >= 0 && indexOf(adj1[i], inv[k]) < 0) return false;
        }
        return true;
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    private void build() {
        n1 = mol1.getAtomCount();
        n2 = mol2.getAtomCount();
        label1 = labels(mol1, types1);
        label2 = labels(mol2, types2);
        adj1 = new int[n1][];
        bond1 = new int[n1][];
        ringBond1 = new boolean[n1][];
        graph(mol1, adj1, bond1, ringBond1);
        adj2 = new int[n2][];
        bond2 = new int[n2][];
        ringBond2 = new boolean[n2][];
        graph(mol2, adj2, bond2, ringBond2);
    }

    private static int[] labels(Molecule m, int[] types) {
        int[] l = new int[m.getAtomCount()];
        for (int i = 0; i < l.length; i++) {
            l[i] = types != null && i < types.length ? types[i] : m.getAtom(i).getAtno();
        }
        return l;
    }

    private static void graph(Molecule m, int[][] adj, int[][] bonds, boolean[][] ring) {
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        boolean[] ringBond = new boolean[m.getBondCount()];
        int[][] sssr = m.getSSSR();
        for (int[] r : sssr) {
            for (int k = 0; k < r.length; k++) {
                int b = m.getBondTable().getBondIndex(r[k], r[(k + 1) % r.length]);
                if (b >= 0) ringBond[b] = true;
            }
        }
        for (int i = 0; i < n; i++) {
            adj[i] = ctab[i].clone();
            bonds[i] = new int[adj[i].length];
            ring[i] = new boolean[adj[i].length];
            for (int k = 0; k < adj[i].length; k++) {
                int b = m.getBondTable().getBondIndex(i, adj[i][k]);
                bonds[i][k] = m.getBond(b).getType();
                ring[i][k] = ringBond[b];
            }
        }
    }

    /** Number of common substructures found. */
    public int getCSCount() {
        return found.size();
    }

    /**
     * Common substructure i (largest first): for each atom of the first molecule the matching
     * atom of the second, or -1.
     */
    public int[] getCS(int i) {
        return found.get(i).clone();
    }

    /** Number of atoms of common substructure i; 0 past the last one. */
    public int getCSSize(int i) {
        return i < found.size() ? mappedCount(found.get(i)) : 0;
    }

    /** The largest common substructure as a molecule (atoms and bonds of the first molecule). */
    public StaticMolecule getResultAsStaticMolecule() {
        if (found.isEmpty()) return null;
        int[] m = found.get(0);
        Molecule r = new Molecule();
        MolAtom[] atoms = new MolAtom[n1];
        for (int i = 0; i < n1; i++) {
            if (m[i] < 0) continue;
            atoms[i] = new MolAtom(mol1.getAtom(i).getAtno());
            atoms[i].setCharge(mol1.getAtom(i).getCharge());
            r.add(atoms[i]);
        }
        for (int b = 0; b < mol1.getBondCount(); b++) {
            MolBond bd = mol1.getBond(b);
            int x = mol1.indexOf(bd.getAtom1());
            int y = mol1.indexOf(bd.getAtom2());
            if (atoms[x] == null || atoms[y] == null) continue;
            if (indexOf(adj2[m[x]], m[y]) < 0) continue;
            MolBond nb = new MolBond(atoms[x], atoms[y]);
            nb.setType(bd.getType());
            r.add(nb);
        }
        return new StaticMolecule(r);
    }
}
