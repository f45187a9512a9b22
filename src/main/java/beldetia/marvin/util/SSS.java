package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Simple substructure search: finds the embeddings of a query molecule in a target molecule
 * by backtracking over the query atoms. In substructure mode the query may be part of the
 * target; otherwise the two must be equal (same atom count and atom degrees).
 */
public class SSS {
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = false;
    private boolean ignoreAtomType = false;
    private boolean ignoreHybridization = true;
    private boolean ignoreQueryProperties = false;
    private boolean sssMode = true;

    private MoleculeGraph query;
    private MoleculeGraph target;
    private int qn, tn;
    private int[] map;         // query atom -> target atom
    private boolean[] used;    // target atom used
    private int[] order;       // query atoms in search order (connected first)
    private int depth;
    private boolean started;

    public void setIgnoreBondType(boolean b) {
        ignoreBondType = b;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void setIgnoreAtomType(boolean b) {
        ignoreAtomType = b;
    }

    /** Sets whether the hybridization is ignored; the atoms are compared without it. */
    public void setIgnoreHybridization(boolean b) {
        ignoreHybridization = b;
    }

    /** Sets whether the query properties (atom lists, any atoms, query bonds) are ignored. */
    public void setIgnoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    /**
     * @param b true for substructure search, false for exact (whole molecule) match
     */
    public void setSSSMode(boolean b) {
        sssMode = b;
    }

    /**
     * Sets the query and the target; the search starts again.
     */
    public void setMolecules(Molecule q, Molecule t) {
        query = q.getGraphUnion();
        target = t.getGraphUnion();
        qn = query.getAtomCount();
        tn = target.getAtomCount();
        map = new int[qn];
        used = new boolean[tn];
        order = searchOrder();
        started = false;
    }

    private int[] searchOrder() {
        int[] ord = new int[qn];
        boolean[] in = new boolean[qn];
        int k = 0;
        for (int s = 0; s < qn; ++s) {
            if (in[s]) {
                continue;
            }
            ord[k++] = s;
            in[s] = true;
            for (int h = k - 1; h < k; ++h) {
                MolAtom a = query.getAtom(ord[h]);
                for (int i = 0; i < a.getBondCount(); ++i) {
                    int o = query.indexOf(a.getBond(i).getOtherAtom(a));
                    if (o >= 0 && !in[o]) {
                        in[o] = true;
                        ord[k++] = o;
                    }
                }
            }
        }
        return ord;
    }

    /** Finds the first embedding. */
    public boolean findFirst() {
        if (query == null || (!sssMode && qn != tn) || qn > tn) {
            return false;
        }
        for (int i = 0; i < qn; ++i) {
            map[i] = -1;
        }
        for (int i = 0; i < tn; ++i) {
            used[i] = false;
        }
        depth = 0;
        started = true;
        if (qn == 0) {
            return false;
        }
        return search(0);
    }

    /** Finds the next embedding. */
    public boolean findNext() {
        if (!started || qn == 0) {
            return false;
        }
        // continue from the last complete match
        depth = qn - 1;
        int q = order[depth];
        int from = map[q] + 1;
        used[map[q]] = false;
        map[q] = -1;
        return search(from);
    }

    /**
     * Backtracking from the current depth, trying target atoms from the given index.
     */
    private boolean search(int from) {
        while (depth >= 0) {
            int q = order[depth];
            int t = from;
            while (t < tn && (used[t] || !matches(q, t))) {
                ++t;
            }
            if (t < tn) {
                map[q] = t;
                used[t] = true;
                if (depth == qn - 1) {
                    return true;
                }
                ++depth;
                from = 0;
            } else {
                --depth;
                if (depth < 0) {
                    break;
                }
                int pq = order[depth];
                from = map[pq] + 1;
                used[map[pq]] = false;
                map[pq] = -1;
            }
        }
        started = false;
        return false;
    }

    private boolean matches(int qi, int ti) {
        MolAtom qa = query.getAtom(qi);
        MolAtom ta = target.getAtom(ti);
        if (!atomMatches(qa, ta)) {
            return false;
        }
        if (!sssMode && qa.getBondCount() != ta.getBondCount()) {
            return false;
        }
        if (qa.getBondCount() > ta.getBondCount()) {
            return false;
        }
        for (int i = 0; i < qa.getBondCount(); ++i) {
            MolBond qb = qa.getBond(i);
            int o = query.indexOf(qb.getOtherAtom(qa));
            if (o < 0 || map[o] < 0) {
                continue;
            }
            MolBond tb = ta.getBondTo(target.getAtom(map[o]));
            if (tb == null || !bondMatches(qb, tb)) {
                return false;
            }
        }
        return true;
    }

    private boolean atomMatches(MolAtom qa, MolAtom ta) {
        if (!ignoreAtomType) {
            int qz = qa.getAtno();
            boolean anyQuery = !ignoreQueryProperties && (qz == MolAtom.ANY);
            if (!anyQuery && qz != ta.getAtno()) {
                return false;
            }
        }
        if (!ignoreCharge && qa.getCharge() != ta.getCharge()) {
            return false;
        }
        // the "H" query property is the total hydrogen count (implicit and explicit) asked for
        int h = ignoreQueryProperties ? -1 : qa.getQPropAsInt("H");
        return h < 0 || h == ta.getImplicitHcount() + ta.getExplicitHcount();
    }

    private boolean bondMatches(MolBond qb, MolBond tb) {
        if (ignoreBondType) {
            return true;
        }
        int q = qb.getType();
        int t = tb.getType();
        if (q == t) {
            return true;
        }
        if (ignoreQueryProperties) {
            return false;
        }
        switch (q) {
        case MolBond.ANY:
            return true;
        case MolBond.SINGLE_OR_DOUBLE:
            return t == 1 || t == 2;
        case MolBond.SINGLE_OR_AROMATIC:
            return t == 1 || t == MolBond.AROMATIC;
        case MolBond.DOUBLE_OR_AROMATIC:
            return t == 2 || t == MolBond.AROMATIC;
        default:
            return false;
        }
    }

    /**
     * Returns the current embedding: the target atom index of each query atom.
     */
    public int[] getResult() {
        int[] r = new int[qn];
        System.arraycopy(map, 0, r, 0, qn);
        return r;
    }
}
