package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.struc.Molecule;

/**
 * Substructure search in a Markush target by way of its supergraph: the target (R-group
 * definitions, link nodes, position variation and the like) is turned into a {@link Supergraph},
 * whose atoms stand for all its alternatives at once, and the query is searched in it. A hit may
 * only use atoms that can stand together in one enumerated structure; the supergraph tells which
 * atoms are compatible. Hits are given in supergraph atom indices.
 */
public class MarkushSGSearch extends StructureSearch {

    /** The supergraph of the target. */
    protected Supergraph sg = null;
    /** The target as given (the Markush structure). */
    protected Molecule markushDiagram = null;
    /** Whether homology groups of the query are handled (query homology mode). */
    protected boolean isQueryHomologyMode = false;
    /** The group hit of the last hit found, target atoms for each query atom. */
    protected int[][] lastIdxAt2DHit = null;

    private String licenseEnvironment = "";

    public MarkushSGSearch() {
        isMarkushSearch = true;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env != null ? env : "";
    }

    /**
     * Sets the Markush target; it is searched through its supergraph.
     * @throws IllegalArgumentException if the supergraph can not be built
     */
    public void setTarget(Molecule mol) {
        if (mol == null) {
            sg = null;
            markushDiagram = null;
            super.setTarget(null);
            return;
        }
        if (mol instanceof Supergraph) {
            sg = (Supergraph) mol;
            markushDiagram = sg.getMolecule() != null ? sg.getMolecule() : mol;
        } else {
            markushDiagram = mol;
            try {
                sg = new Supergraph();
                sg.setLicenseEnvironment(licenseEnvironment);
                sg.setMolecule(mol);
            } catch (SupergraphException ex) {
                throw new IllegalArgumentException(
                    "The Markush target can not be searched: " + ex.getMessage(), ex);
            }
        }
        super.setTarget(sg);
    }

    private boolean compatible(int t1, int t2) {
        if (sg == null || t1 == t2) {
            return true;
        }
        if (t1 < 0 || t2 < 0 || t1 >= atomIdxInAtomsArrayLength
                || t2 >= atomIdxInAtomsArrayLength) {
            return true;
        }
        int a1 = atomIdxInAtomsArray[t1];
        int a2 = atomIdxInAtomsArray[t2];
        if (a1 < 0 || a2 < 0) {
            return true;
        }
        return sg.isCompatible(a1, a2);
    }

    /**
     * Two target atoms matched by neighbouring query atoms must be compatible.
     */
    protected boolean areCompatibleAtoms(final int i, final int i1) {
        return compatible(i, i1);
    }

    /**
     * The new target neighbour must be compatible with the target atom of the bond and with the
     * neighbours already taken for the earlier query bonds.
     */
    protected boolean isCompatibleWithTheRest(final int dep, final int si, final int newAtom) {
        if (sg == null) {
            return true;
        }
        if (!compatible(bFrom[si], newAtom)) {
            return false;
        }
        for (int k = 0; k < dep; k++) {
            // an offset of usdLength or more marks a query bond taken inside a homology group
            if (sub.ind[k] >= usdLength) {
                continue;
            }
            if (!compatible(bto[si + sub.ind[k]], newAtom)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The target atom of query atom d must be compatible with the targets of all earlier query
     * atoms.
     */
    protected boolean isCompatibleIdx(final int d) {
        if (!super.isCompatibleIdx(d)) {
            return false;
        }
        if (sg != null) {
            int t = idx[d];
            for (int i = 0; i < d; i++) {
                if (!compatible(idx[i] - 1, t)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param origAtomIdx a supergraph atom index
     * @param hit target search indices of the query atoms
     * @return whether the atom is compatible with every atom of the hit
     */
    protected boolean isCompatibleWithAll(int origAtomIdx, int[] hit) {
        if (sg == null) {
            return true;
        }
        for (int i = 0; i < hit.length; i++) {
            int h = hit[i];
            if (h < 0 || h >= atomIdxInAtomsArrayLength) {
                continue;
            }
            int a = atomIdxInAtomsArray[h];
            if (a >= 0 && a != origAtomIdx && !sg.isCompatible(origAtomIdx, a)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the query atom matched to target atom t, or -1
     */
    protected int getMatchingQuery(int[] hit, int t) {
        for (int q = 0; q < hit.length; q++) {
            if (hit[q] == t) {
                return q;
            }
        }
        return -1;
    }

    /**
     * In full fragment search, no target atom left out of the hit may be bonded to it and
     * compatible with all of it: the hit must be a whole fragment of one enumerated structure.
     */
    protected boolean isValidFullFragmentHit(int[] hit) {
        if (!searchOptions.isFullFragment()) {
            return true;
        }
        for (int i = 0; i < matomLength; i++) {
            int a = atomIdxInAtomsArray[i];
            if (a < 0 || matom[i] == 1 || getMatchingQuery(hit, i) == -1) {
                continue;
            }
            for (int b = 0; b < abonds[i]; b++) {
                int n = bto[bondidx[i] + b];
                if (n < 0 || n >= atomIdxInAtomsArrayLength) {
                    continue;
                }
                int an = atomIdxInAtomsArray[n];
                if (an < 0 || matom[n] == 1 || getMatchingQuery(hit, n) != -1) {
                    continue;
                }
                if (isCompatibleWithAll(an, hit)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Outside subgraph search the hit must cover every target atom that can stand together with
     * it; in full fragment search it must be a whole fragment.
     */
    protected boolean isValidHitInner(SearchHit searchHit) throws SearchException {
        int[] hit = searchHit.getSingleHit();
        if (!isValidFullFragmentHit(hit)) {
            return false;
        }
        if (!searchOptions.isSubgraphSearch() && sg != null) {
            for (int i = 0; i < matomLength; i++) {
                int a = atomIdxInAtomsArray[i];
                if (a < 0 || matom[i] == 1) {
                    continue;
                }
                if (getMatchingQuery(hit, i) == -1 && isCompatibleWithAll(a, hit)) {
                    return false;
                }
            }
            lastIdxAt2DHit = searchHit.getGroupHit();
            return true;
        }
        if (!super.isValidHitInner(searchHit)) {
            return false;
        }
        lastIdxAt2DHit = searchHit.getGroupHit();
        return true;
    }

    /**
     * @return the target atoms matched by query atom hgInd: its first hit atom
     */
    protected int[] getQHomologyHits(int hgInd, int firstHit) {
        return new int[] {firstHit};
    }

    /**
     * @return the search index of the atom of the user's own (not expanded) structure that
     * target atom t was expanded from, -1 if t stands in the structure as drawn
     */
    protected int getUserDefParent(int t) {
        if (sg == null || t < 0 || t >= atomIdxInAtomsArrayLength) {
            return -1;
        }
        int a = atomIdxInAtomsArray[t];
        if (a < 0) {
            return -1;
        }
        int id = sg.getUserDefParentID(a);
        if (id == -1) {
            return -1;
        }
        int parent = sg.getAtomIndex(id);
        return parent >= 0 && parent < idxAtomInMatomArrayLength ? idxAtomInMatomArray[parent] : -1;
    }
}
