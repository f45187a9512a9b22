package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Atom-atom mapping of reactions: reactant and product atoms that correspond get the same
 * map number. The correspondence is built from the largest common substructures of the
 * products with the reactants (bond types ignored), then, for the complete style, the
 * remaining heavy atoms are paired by element, neighbours of paired atoms first.
 * <p>
 * Mapping styles: 2 complete (all corresponding heavy atoms), 3 matching (only the atoms
 * of the common substructures), 4 changing (only the atoms whose bonds change). Atoms with
 * a map number already keep it; new numbers avoid those and the forbidden ones.
 */
public class AutoMapper extends MarvinModule {

    public static final int COMPLETE = 2;
    public static final int MATCHING = 3;
    public static final int CHANGING = 4;

    private int style = COMPLETE;
    private int stepCountLimit = 200000;
    private final Set<Integer> forbidden = new HashSet<Integer>();

    public AutoMapper() {
    }

    /** Sets the mapping style: 2 complete, 3 matching, 4 changing. */
    public void setMappingStyle(int style) {
        this.style = style;
    }

    /** Limit of the search steps of each common substructure search. */
    public void setStepCountLimit(int limit) {
        stepCountLimit = limit;
    }

    /**
     * Module commands: {"map", reaction} maps it (returns it, or null on failure);
     * {"setForbiddenMap", Integer} keeps a map number from being used;
     * {"setOption", "MappingStyle", "Complete"|"Matching"|"Changing"} sets the style.
     */
    public Object modfunc(Object sth) {
        if (!(sth instanceof Object[])) return null;
        Object[] a = (Object[]) sth;
        if (a.length == 0) return null;
        if ("map".equals(a[0]) && a.length > 1 && a[1] instanceof RxnMolecule) {
            try {
                map((RxnMolecule) a[1]);
                return a[1];
            } catch (AutoMapperException e) {
                return null;
            }
        } else if ("setForbiddenMap".equals(a[0]) && a.length > 1 && a[1] instanceof Integer) {
            forbidden.add((Integer) a[1]);
        } else if ("setOption".equals(a[0]) && a.length > 2 && "MappingStyle".equals(a[1])) {
            String s = String.valueOf(a[2]);
            if ("Complete".equalsIgnoreCase(s)) style = COMPLETE;
            else if ("Matching".equalsIgnoreCase(s)) style = MATCHING;
            else if ("Changing".equalsIgnoreCase(s)) style = CHANGING;
        }
        return null;
    }

    /** Maps the reaction. */
    public void map(RxnMolecule rxn) throws AutoMapperException {
        if (rxn == null) throw new AutoMapperException("No reaction to map.");
        Molecule[] r = new Molecule[rxn.getReactantCount()];
        Molecule[] p = new Molecule[rxn.getProductCount()];
        for (int i = 0; i < r.length; i++) r[i] = rxn.getReactant(i);
        for (int i = 0; i < p.length; i++) p[i] = rxn.getProduct(i);
        if (r.length == 0 || p.length == 0) throw new AutoMapperException("The reaction has no reactant or product.");

        // pair[x][y][k]: the reactant atom paired with atom k of product y, as {reactant, atom}
        int[][][] pair = new int[p.length][][];
        for (int y = 0; y < p.length; y++) {
            pair[y] = new int[p[y].getAtomCount()][];
        }
        BitSet[] usedR = new BitSet[r.length];
        for (int x = 0; x < r.length; x++) usedR[x] = new BitSet();
        // keep the existing mappings
        for (int y = 0; y < p.length; y++)
            for (int k = 0; k < p[y].getAtomCount(); k++) {
                int m = p[y].getAtom(k).getAtomMap();
                if (m == 0) continue;
                for (int x = 0; x < r.length && pair[y][k] == null; x++)
                    for (int j = 0; j < r[x].getAtomCount(); j++)
                        if (r[x].getAtom(j).getAtomMap() == m && !usedR[x].get(j)) {
                            pair[y][k] = new int[] {x, j, 1};
                            usedR[x].set(j);
                            break;
                        }
            }
        // common substructures, largest first
        while (true) {
            int bestSize = 1;
            int[] bestCS = null;
            int bx = -1;
            int by = -1;
            for (int y = 0; y < p.length; y++)
                for (int x = 0; x < r.length; x++) {
                    MCS mcs = new MCS();
                    mcs.setMolecules(p[y], labels(p[y], pair[y], null), r[x], labels(r[x], null, usedR[x]));
                    mcs.setIgnoreBondType(true);
                    mcs.setMode(stepCountLimit <= 20000 ? 2 : 3);
                    mcs.setMinimumCommonSize(bestSize + 1);
                    if (mcs.findFirst() && mcs.getCSSize(0) > bestSize) {
                        bestSize = mcs.getCSSize(0);
                        bestCS = mcs.getCS(0);
                        bx = x;
                        by = y;
                    }
                }
            if (bestCS == null) break;
            for (int k = 0; k < bestCS.length; k++) {
                if (bestCS[k] < 0) continue;
                pair[by][k] = new int[] {bx, bestCS[k], 0};
                usedR[bx].set(bestCS[k]);
            }
        }
        if (style != MATCHING) pairLeftovers(r, p, pair, usedR);

        // numbers
        Set<Integer> used = new HashSet<Integer>(forbidden);
        for (Molecule m : r) for (int j = 0; j < m.getAtomCount(); j++) used.add(m.getAtom(j).getAtomMap());
        for (Molecule m : p) for (int j = 0; j < m.getAtomCount(); j++) used.add(m.getAtom(j).getAtomMap());
        int next = 1;
        for (int y = 0; y < p.length; y++)
            for (int k = 0; k < pair[y].length; k++) {
                int[] q = pair[y][k];
                if (q == null || q[2] == 1) continue;
                MolAtom pa = p[y].getAtom(k);
                MolAtom ra = r[q[0]].getAtom(q[1]);
                if (style == CHANGING && !changes(p[y], k, r[q[0]], q[1], pair[y], q[0])) continue;
                while (used.contains(next)) next++;
                pa.setAtomMap(next);
                ra.setAtomMap(next);
                used.add(next);
            }
    }

    /** Atom labels for the search: atomic numbers; paired or used atoms get labels of their own. */
    private static int[] labels(Molecule m, int[][] paired, BitSet used) {
        int[] l = new int[m.getAtomCount()];
        for (int i = 0; i < l.length; i++) {
            boolean taken = (paired != null && paired[i] != null) || (used != null && used.get(i));
            l[i] = taken ? -1 - i - (paired != null ? 100000 : 200000) : m.getAtom(i).getAtno();
            if (m.getAtom(i).getAtno() == 1) l[i] = -1 - i - (paired != null ? 300000 : 400000);
        }
        return l;
    }

    /** Pairs the remaining heavy atoms by element, neighbours of paired atoms first. */
    private static void pairLeftovers(Molecule[] r, Molecule[] p, int[][][] pair, BitSet[] usedR) {
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < p.length; y++)
                for (int k = 0; k < p[y].getAtomCount(); k++) {
                    if (pair[y][k] != null || p[y].getAtom(k).getAtno() == 1) continue;
                    int[] c = candidate(r, p[y], k, pair[y], usedR, pass == 0);
                    if (c != null) {
                        pair[y][k] = new int[] {c[0], c[1], 0};
                        usedR[c[0]].set(c[1]);
                    }
                }
        }
    }

    private static int[] candidate(Molecule[] r, Molecule prod, int k, int[][] pairs, BitSet[] usedR,
                                   boolean neighboursOnly) {
        int atno = prod.getAtom(k).getAtno();
        MolAtom pa = prod.getAtom(k);
        for (int b = 0; b < pa.getBondCount(); b++) {
            MolBond bd = pa.getBond(b);
            MolAtom o = bd.getAtom1() == pa ? bd.getAtom2() : bd.getAtom1();
            int[] q = pairs[prod.indexOf(o)];
            if (q == null) continue;
            MolAtom ro = r[q[0]].getAtom(q[1]);
            for (int c = 0; c < ro.getBondCount(); c++) {
                MolBond rb = ro.getBond(c);
                MolAtom rn = rb.getAtom1() == ro ? rb.getAtom2() : rb.getAtom1();
                int j = r[q[0]].indexOf(rn);
                if (rn.getAtno() == atno && !usedR[q[0]].get(j)) return new int[] {q[0], j};
            }
        }
        if (neighboursOnly) return null;
        for (int x = 0; x < r.length; x++)
            for (int j = 0; j < r[x].getAtomCount(); j++)
                if (r[x].getAtom(j).getAtno() == atno && !usedR[x].get(j)) return new int[] {x, j};
        return null;
    }

    /** Whether the paired atoms differ in their bonds (to paired partners, by type, or in number). */
    private static boolean changes(Molecule prod, int k, Molecule react, int j, int[][] pairs, int rx) {
        MolAtom pa = prod.getAtom(k);
        MolAtom ra = react.getAtom(j);
        if (pa.getBondCount() != ra.getBondCount() || pa.getCharge() != ra.getCharge()) return true;
        for (int b = 0; b < pa.getBondCount(); b++) {
            MolBond bd = pa.getBond(b);
            MolAtom o = bd.getAtom1() == pa ? bd.getAtom2() : bd.getAtom1();
            int[] q = pairs[prod.indexOf(o)];
            if (q == null || q[0] != rx) return true;
            MolAtom ro = react.getAtom(q[1]);
            boolean found = false;
            for (int c = 0; c < ra.getBondCount() && !found; c++) {
                MolBond rb = ra.getBond(c);
                if ((rb.getAtom1() == ro || rb.getAtom2() == ro) && rb.getType() == bd.getType()) found = true;
            }
            if (!found) return true;
        }
        return false;
    }
}
