package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Smolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ring perception of a molecule graph: the smallest set of smallest rings (SSSR, a minimum
 * cycle basis; Horton's candidate cycles chosen by Gaussian elimination over GF(2)) and,
 * on request, the complete set of smallest rings (CSSR: every cycle that is not the sum of
 * shorter ones). Rings are atom index lists in ring order, starting at their smallest atom
 * index, the smaller ones first.
 * <p>
 * Commands: "setGraph" (a {@link Smolecule}), "startRingSearch" (Boolean: also the CSSR),
 * "getSSSR", "getCSSR" (int[][] atom lists), "getSSSRBondIndexes" (int[][] bond lists),
 * "getSSSRBondSet" (long[] bits of the ring bonds, bond b at bit 63 - b % 64 of word
 * b / 64) and "getSSSRBondSetInt" (int[] likewise with 32 bit words).
 */
public class SSSR extends MarvinModule implements CallbackIface {

    private Smolecule graph;
    private int n;
    private int nb;
    private int[][] adj;
    private int[][] adjBond;
    private int[][] sssr = new int[0][];
    private int[][] cssr = new int[0][];
    private int[][] sssrBonds = new int[0][];

    public SSSR() {
    }

    public Object modfunc(Object sth) {
        if (sth instanceof Smolecule) {
            callback("setGraph", sth);
            callback("startRingSearch", Boolean.FALSE);
            return sssr;
        }
        return null;
    }

    public Object callback(String command, Object arg) {
        if ("setGraph".equals(command)) {
            graph = (Smolecule) arg;
            return null;
        } else if ("startRingSearch".equals(command)) {
            search(Boolean.TRUE.equals(arg));
            return null;
        } else if ("getSSSR".equals(command)) {
            return sssr;
        } else if ("getCSSR".equals(command)) {
            return cssr;
        } else if ("getSSSRBondIndexes".equals(command)) {
            return sssrBonds;
        } else if ("getSSSRBondSet".equals(command)) {
            long[] r = new long[(nb + 63) / 64];
            for (int[] ring : sssrBonds)
                for (int b : ring) r[b / 64] |= 1L << (63 - b % 64);
            return r;
        } else if ("getSSSRBondSetInt".equals(command)) {
            int[] r = new int[(nb + 31) / 32];
            for (int[] ring : sssrBonds)
                for (int b : ring) r[b / 32] |= 1 << (31 - b % 32);
            return r;
        }
        return null;
    }

    /** A candidate cycle: its bonds as a bit set, and its length. */
    private static class Cycle {
        final BitSet bonds;
        final int size;

        Cycle(BitSet bonds) {
            this.bonds = bonds;
            this.size = bonds.cardinality();
        }
    }

    private void search(boolean complete) {
        n = graph.getAtomCount();
        nb = graph.getBondCount();
        adj = new int[n][];
        adjBond = new int[n][];
        for (int i = 0; i < n; i++) {
            int d = graph.getNeighborCount(i);
            adj[i] = new int[d];
            adjBond[i] = new int[d];
            for (int k = 0; k < d; k++) {
                adj[i][k] = graph.getNeighbor(i, k);
                adjBond[i][k] = graph.getBondIndex(i, adj[i][k]);
            }
        }
        List<Cycle> cand = candidates();
        Collections.sort(cand, new Comparator<Cycle>() {
            public int compare(Cycle a, Cycle b) {
                return a.size - b.size;
            }
        });
        // minimum cycle basis, and the relevant cycles: independent of the shorter ones
        List<BitSet> basis = new ArrayList<BitSet>();
        List<Integer> pivots = new ArrayList<Integer>();
        List<BitSet> chosen = new ArrayList<BitSet>();
        List<BitSet> relevant = new ArrayList<BitSet>();
        Set<BitSet> relevantSet = new HashSet<BitSet>();
        int i = 0;
        while (i < cand.size()) {
            int len = cand.get(i).size;
            int j = i;
            List<BitSet> groupRelevant = new ArrayList<BitSet>();
            // relevance is tested against the basis of the strictly shorter cycles
            List<BitSet> shorterBasis = new ArrayList<BitSet>(basis);
            List<Integer> shorterPivots = new ArrayList<Integer>(pivots);
            for (; j < cand.size() && cand.get(j).size == len; j++) {
                BitSet c = cand.get(j).bonds;
                if (complete && !relevantSet.contains(c)
                        && reduce(c, shorterBasis, shorterPivots) != null) {
                    groupRelevant.add(c);
                    relevantSet.add(c);
                }
                BitSet r = reduce(c, basis, pivots);
                if (r != null) {
                    basis.add(r);
                    pivots.add(r.nextSetBit(0));
                    chosen.add(c);
                }
            }
            relevant.addAll(groupRelevant);
            i = j;
        }
        sssr = new int[chosen.size()][];
        sssrBonds = new int[chosen.size()][];
        for (int k = 0; k < chosen.size(); k++) {
            sssr[k] = atomsOf(chosen.get(k));
            sssrBonds[k] = bondsInOrder(sssr[k]);
        }
        sortRings(sssr, sssrBonds);
        if (complete) {
            cssr = new int[relevant.size()][];
            for (int k = 0; k < relevant.size(); k++) cssr[k] = atomsOf(relevant.get(k));
            sortRings(cssr, null);
        } else {
            cssr = sssr;
        }
    }

    /** c reduced by the (echelon) basis; null if it is in the span. */
    private static BitSet reduce(BitSet c, List<BitSet> basis, List<Integer> pivots) {
        BitSet r = (BitSet) c.clone();
        boolean changed = true;
        while (changed && !r.isEmpty()) {
            changed = false;
            for (int k = 0; k < basis.size(); k++) {
                if (r.get(pivots.get(k))) {
                    r.xor(basis.get(k));
                    changed = true;
                }
            }
        }
        return r.isEmpty() ? null : r;
    }

    /** Horton's candidates: shortest path from v to x, the edge x-y, shortest path from y to v. */
    private List<Cycle> candidates() {
        List<Cycle> r = new ArrayList<Cycle>();
        Set<BitSet> seen = new HashSet<BitSet>();
        for (int v = 0; v < n; v++) {
            int[] dist = new int[n];
            int[] pred = new int[n];
            int[] predBond = new int[n];
            Arrays.fill(dist, -1);
            dist[v] = 0;
            pred[v] = -1;
            int[] q = new int[n];
            int qe = 0;
            q[qe++] = v;
            for (int p = 0; p < qe; p++) {
                int x = q[p];
                for (int k = 0; k < adj[x].length; k++) {
                    int y = adj[x][k];
                    if (dist[y] < 0) {
                        dist[y] = dist[x] + 1;
                        pred[y] = x;
                        predBond[y] = adjBond[x][k];
                        q[qe++] = y;
                    }
                }
            }
            for (int b = 0; b < nb; b++) {
                int x = graph.getAtom1(b);
                int y = graph.getAtom2(b);
                if (dist[x] < 0 || dist[y] < 0) continue;
                if (Math.abs(dist[x] - dist[y]) > 1) continue;
                BitSet px = path(x, pred, predBond);
                BitSet py = path(y, pred, predBond);
                if (px.get(b) || py.get(b)) continue;
                // the two paths may share only v: their vertex sets must be disjoint but for v
                if (!disjoint(x, y, pred, v)) continue;
                BitSet c = (BitSet) px.clone();
                c.xor(py);
                c.set(b);
                if (c.cardinality() < 3 || !seen.add(c)) continue;
                r.add(new Cycle(c));
            }
        }
        return r;
    }

    private static BitSet path(int x, int[] pred, int[] predBond) {
        BitSet b = new BitSet();
        while (pred[x] >= 0) {
            b.set(predBond[x]);
            x = pred[x];
        }
        return b;
    }

    private boolean disjoint(int x, int y, int[] pred, int v) {
        BitSet a = new BitSet(n);
        for (int t = x; t >= 0; t = pred[t]) a.set(t);
        for (int t = y; t >= 0; t = pred[t]) {
            if (t != v && a.get(t)) return false;
        }
        return true;
    }

    /** The atoms of a cycle (bond set) in ring order, from its smallest atom toward its smaller neighbour. */
    private int[] atomsOf(BitSet bonds) {
        int size = bonds.cardinality();
        int start = Integer.MAX_VALUE;
        for (int b = bonds.nextSetBit(0); b >= 0; b = bonds.nextSetBit(b + 1)) {
            start = Math.min(start, Math.min(graph.getAtom1(b), graph.getAtom2(b)));
        }
        int[] ring = new int[size];
        ring[0] = start;
        int prev = -1;
        int cur = start;
        for (int k = 1; k < size; k++) {
            int next = -1;
            for (int t = 0; t < adj[cur].length; t++) {
                int y = adj[cur][t];
                if (y == prev || !bonds.get(adjBond[cur][t])) continue;
                if (next < 0 || (k == 1 && y < next)) next = y;
                if (k > 1) break;
            }
            prev = cur;
            cur = next;
            ring[k] = cur;
        }
        return ring;
    }

    private int[] bondsInOrder(int[] ring) {
        int[] b = new int[ring.length];
        for (int k = 0; k < ring.length; k++) b[k] = graph.getBondIndex(ring[k], ring[(k + 1) % ring.length]);
        return b;
    }

    /** Sorts rings by size, then by their atom lists; the bond lists follow. */
    private static void sortRings(int[][] rings, int[][] bonds) {
        Integer[] order = new Integer[rings.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        final int[][] rs = rings;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                int[] x = rs[a];
                int[] y = rs[b];
                if (x.length != y.length) return x.length - y.length;
                for (int k = 0; k < x.length; k++) if (x[k] != y[k]) return x[k] - y[k];
                return 0;
            }
        });
        int[][] r = new int[rings.length][];
        int[][] bb = bonds != null ? new int[rings.length][] : null;
        for (int i = 0; i < order.length; i++) {
            r[i] = rings[order[i]];
            if (bb != null) bb[i] = bonds[order[i]];
        }
        System.arraycopy(r, 0, rings, 0, r.length);
        if (bb != null) System.arraycopy(bb, 0, bonds, 0, bb.length);
    }
}
