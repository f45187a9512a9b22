package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Maximum common edge substructure of a query and a target molecule: a one to one mapping of
 * query atoms to target atoms that carries as many query bonds as possible onto matching
 * target bonds. Unlike an induced common substructure, a query bond between two mapped atoms
 * that has no matching target bond is simply left out.
 * <p>
 * The result may have several components. They are found one after the other, largest
 * first: each is the connected common edge substructure with the most bonds among the atoms
 * not mapped yet, found by a depth first growth with a step budget. Components with fewer
 * atoms than the minimum component size are dropped.
 * <p>
 * Usage: set the matching options, {@link #setMolecules(Molecule, Molecule)}, {@link #search()},
 * then read {@link #getAtomMapping()} and {@link #getBondMapping()}.
 */
public class MCES {

    /** Step budget of the growth of one component. */
    private static final long STEP_LIMIT = 300000L;

    private boolean atomTypeMatch = true;
    private boolean bondTypeMatch = true;
    private boolean hybridizationMatch = false;
    private boolean chargeMatch = false;
    private boolean isotopeMatch = false;
    private int minComponentSize = 1;

    private Molecule query;
    private Molecule target;

    private int nq;
    private int nt;
    private int[][] qAdj;
    private int[][] qBond;
    private int[][] tAdj;
    private int[][] tBond;
    private int[] qBondType;
    private int[] tBondType;

    // result
    private int[] atomMap = new int[0];
    private int[] bondMap = new int[0];

    // state of one component search
    private int[] map;
    private int[] inv;
    private boolean[] qUsed;
    private boolean[] tUsed;
    private boolean[] excluded;
    private int edges;
    private int atoms;
    private int bestEdges;
    private int bestAtoms;
    private int[] bestMap;
    private long steps;

    public MCES() {
    }

    /** Whether atoms match only with the same atomic number (default true). */
    public void setAtomTypeMatch(boolean b) {
        atomTypeMatch = b;
    }

    /** Whether bonds match only with the same bond type (default true). */
    public void setBondTypeMatch(boolean b) {
        bondTypeMatch = b;
    }

    /** Whether atoms match only with the same hybridization (default false). */
    public void setHybridizationMatch(boolean b) {
        hybridizationMatch = b;
    }

    /** Whether atoms match only with the same charge (default false). */
    public void setChargeMatch(boolean b) {
        chargeMatch = b;
    }

    /** Whether atoms match only with the same mass number (default false). */
    public void setIsotopeMatch(boolean b) {
        isotopeMatch = b;
    }

    /** The fewest atoms a component of the result may have (default 1). */
    public void setMinComponentSize(int size) {
        minComponentSize = Math.max(1, size);
    }

    public int getMinComponentSize() {
        return minComponentSize;
    }

    /** The query and the target molecule. */
    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        atomMap = new int[0];
        bondMap = new int[0];
    }

    /**
     * Runs the search.
     *
     * @return true if a common substructure was found
     */
    public boolean search() {
        if (query == null || target == null) {
            throw new IllegalStateException("setMolecules must be called first");
        }
        nq = query.getAtomCount();
        nt = target.getAtomCount();
        qAdj = new int[nq][];
        qBond = new int[nq][];
        tAdj = new int[nt][];
        tBond = new int[nt][];
        qBondType = graph(query, qAdj, qBond);
        tBondType = graph(target, tAdj, tBond);
        atomMap = new int[nq];
        Arrays.fill(atomMap, -1);
        qUsed = new boolean[nq];
        tUsed = new boolean[nt];
        boolean any = false;
        for (;;) {
            if (!nextComponent()) break;
            any = true;
            for (int i = 0; i < nq; i++) {
                if (bestMap[i] >= 0) {
                    atomMap[i] = bestMap[i];
                    qUsed[i] = true;
                    tUsed[bestMap[i]] = true;
                }
            }
        }
        bondMap = new int[query.getBondCount()];
        Arrays.fill(bondMap, -1);
        for (int i = 0; i < nq; i++) {
            if (atomMap[i] < 0) continue;
            for (int a = 0; a < qAdj[i].length; a++) {
                int k = qAdj[i][a];
                if (atomMap[k] < 0) continue;
                int tb = targetBond(atomMap[i], atomMap[k]);
                if (tb >= 0 && bondsMatch(qBond[i][a], tb)) bondMap[qBond[i][a]] = tb;
            }
        }
        return any;
    }

    /**
     * For each query atom the matching target atom, or -1.
     */
    public int[] getAtomMapping() {
        return atomMap.clone();
    }

    /**
     * For each query bond the matching target bond, or -1.
     */
    public int[] getBondMapping() {
        return bondMap.clone();
    }

    /** Number of query atoms in the common substructure. */
    public int getMatchedAtomCount() {
        int c = 0;
        for (int x : atomMap) if (x >= 0) c++;
        return c;
    }

    /** Number of query bonds in the common substructure. */
    public int getMatchedBondCount() {
        int c = 0;
        for (int x : bondMap) if (x >= 0) c++;
        return c;
    }

    // ------------------------------------------------------------------ search

    /** Finds the largest connected component among the atoms not used yet into bestMap. */
    private boolean nextComponent() {
        map = new int[nq];
        inv = new int[nt];
        excluded = new boolean[nq];
        Arrays.fill(map, -1);
        Arrays.fill(inv, -1);
        bestEdges = -1;
        bestAtoms = minComponentSize - 1;
        bestMap = null;
        steps = 0;
        boolean[] seedDone = new boolean[nq];
        for (int i = 0; i < nq && steps < STEP_LIMIT; i++) {
            if (qUsed[i]) continue;
            for (int j = 0; j < nt && steps < STEP_LIMIT; j++) {
                if (tUsed[j] || !atomsMatch(i, j)) continue;
                for (int k = 0; k < nq; k++) excluded[k] = seedDone[k] || qUsed[k];
                map[i] = j;
                inv[j] = i;
                edges = 0;
                atoms = 1;
                grow();
                map[i] = -1;
                inv[j] = -1;
            }
            seedDone[i] = true;
        }
        return bestMap != null;
    }

    private void grow() {
        steps++;
        if (atoms >= minComponentSize && (edges > bestEdges || (edges == bestEdges && atoms > bestAtoms))) {
            bestEdges = edges;
            bestAtoms = atoms;
            bestMap = map.clone();
        }
        if (steps >= STEP_LIMIT) return;
        // bound: bonds that may still join, those with a free, not excluded query end
        int possible = 0;
        for (int i = 0; i < nq; i++) {
            if (map[i] >= 0 || excluded[i]) continue;
            for (int k : qAdj[i]) {
                if (map[k] >= 0 || (!excluded[k] && k > i)) possible++;
            }
        }
        if (edges + possible < bestEdges || (edges + possible == bestEdges && possible == 0)) return;
        // next query atom: the first free atom bonded to the mapping
        int next = -1;
        for (int i = 0; i < nq && next < 0; i++) {
            if (map[i] >= 0 || excluded[i]) continue;
            for (int k : qAdj[i]) {
                if (map[k] >= 0) {
                    next = i;
                    break;
                }
            }
        }
        if (next < 0) return;
        for (int j = 0; j < nt; j++) {
            if (inv[j] >= 0 || tUsed[j] || !atomsMatch(next, j)) continue;
            int gained = commonBonds(next, j);
            if (gained == 0) continue;
            map[next] = j;
            inv[j] = next;
            edges += gained;
            atoms++;
            grow();
            atoms--;
            edges -= gained;
            map[next] = -1;
            inv[j] = -1;
            if (steps >= STEP_LIMIT) return;
        }
        excluded[next] = true;
        grow();
        excluded[next] = false;
    }

    /** Number of bonds of query atom i to mapped atoms that map onto matching bonds of j. */
    private int commonBonds(int i, int j) {
        int c = 0;
        for (int a = 0; a < qAdj[i].length; a++) {
            int k = qAdj[i][a];
            if (map[k] < 0) continue;
            int tb = targetBond(j, map[k]);
            if (tb >= 0 && bondsMatch(qBond[i][a], tb)) c++;
        }
        return c;
    }

    private int targetBond(int j, int l) {
        for (int b = 0; b < tAdj[j].length; b++) {
            if (tAdj[j][b] == l) return tBond[j][b];
        }
        return -1;
    }

    private boolean bondsMatch(int qb, int tb) {
        return !bondTypeMatch || qBondType[qb] == tBondType[tb];
    }

    private boolean atomsMatch(int i, int j) {
        MolAtom a = query.getAtom(i);
        MolAtom b = target.getAtom(j);
        if (atomTypeMatch && a.getAtno() != b.getAtno()) return false;
        if (chargeMatch && a.getCharge() != b.getCharge()) return false;
        if (isotopeMatch && a.getMassno() != b.getMassno()) return false;
        if (hybridizationMatch && hybrid(qBond[i], qBondType) != hybrid(tBond[j], tBondType)) return false;
        return true;
    }

    /** Highest bond type of the atom's bonds, standing for its hybridization. */
    private static int hybrid(int[] bonds, int[] types) {
        int h = 0;
        for (int b : bonds) h = Math.max(h, types[b]);
        return h;
    }

    /** Fills the neighbours and the bond indexes of each atom; returns the bond types. */
    private static int[] graph(Molecule m, int[][] adj, int[][] bonds) {
        int[][] ctab = m.getCtab();
        for (int i = 0; i < adj.length; i++) {
            adj[i] = ctab[i].clone();
            bonds[i] = new int[adj[i].length];
            for (int k = 0; k < adj[i].length; k++) {
                bonds[i][k] = m.getBondTable().getBondIndex(i, adj[i][k]);
            }
        }
        int[] types = new int[m.getBondCount()];
        for (int b = 0; b < types.length; b++) {
            MolBond bd = m.getBond(b);
            types[b] = bd.getType();
        }
        return types;
    }
}
