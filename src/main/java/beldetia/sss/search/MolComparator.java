package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * Editing atom and bond comparison can be done by extending and implementing this class.
 * 
 * Uses inner atom and bond indices primarily.
 */
public class MolComparator {

    /**
     * Query, target and searcher start as null and must be set, usually through initAll, before
     * any getOrig* method is called, or those methods throw NullPointerException.
     */
    protected Molecule query;
    protected Molecule target;
    protected StructureSearch searcher;

    public static final int USEFUL = 0,
            MAYBE_USEFUL = 1,
            NOT_USEFUL = 2;

    public MolComparator() {
    }

    public void setQuery(Molecule q) {
        query = q;
    }

    public void setTarget(Molecule t) {
        target = t;
    }

    public void setSearcher(StructureSearch s) {
        searcher = s;
    }

    public void initAll(Molecule q, Molecule t, StructureSearch s) {
        setQuery(q);
        setTarget(t);
        setSearcher(s);
    }

    public boolean compareAtoms(int atom1, int atom2) {
        return true;
    }

    public boolean compareBonds(int bond1, int bond2) {
        return true;
    }
    
    /**
     * Return with the mapped atom index of the target atom with index <code>atomIndex</code> before the
     * pruning operations.
     * 
     * @param atomIndex
     * @return Mapped atom index
     */
    public int getOrigTargetAtom(int atomIndex) {
        // Maps an index in the searcher's pruned target arrays back to the target molecule's own
        // atom index; the result may be -1, which the bond lookups below treat as unmapped.
        return searcher.atomIdxInAtomsArray[atomIndex];
    }

    /**
     * Return with the mapped atom index of the query atom with index <code>atomIndex</code> before the
     * pruning operations.
     * 
     * @param atomIndex
     * @return Mapped atom index
     */
    public int getOrigQueryAtom(int atomIndex) {
        // Same mapping as getOrigTargetAtom but read from the query side, which the searcher holds
        // in its sub field.
        return searcher.sub.atomIdxInAtomsArray[atomIndex];
    }

    /**
     * Return with the index of target atom in the original target molecule.
     * Index is that of the other end of the bond stored for <code>atom</code>,
     * or -1 if there is no such bond.
     * 
     * @param atom
     * @return Mapped atom index
     */
    public int getOrigTargetNeighbour(int atom) {
        // A -1 in bondidx marks an atom with no stored bond; it is checked first because using it
        // as an index into bto would throw.
        if (searcher.bondidx[atom] == -1) return -1;
        int nextAtom = searcher.bto[searcher.bondidx[atom]];
        return getOrigTargetAtom(nextAtom);
    }

    /**
     * Return with the index of query atom in the original query molecule.
     * Index is that of the other end of the bond stored for <code>atom</code>,
     * or -1 if there is no such bond.
     * 
     * @param atom
     * @return Mapped atom index
     */
    public int getOrigQueryNeighbour(int atom) {
        if (searcher.sub.bondidx[atom] == -1) return -1;
        int nextAtom = searcher.sub.bto[searcher.sub.bondidx[atom]];
        return getOrigQueryAtom(nextAtom);
    }

    /**
     * Decides whether a hit can be accepted.
     * 
     * @param internalHit Hit representation
     * @param internalHitLength Size of hit representation
     * 
     * @return Returns true if the hit can be accepted and false if the hit cannot be accepted.
     */
    public boolean compareHit(int[] internalHit, int internalHitLength) {
        return true;
    }

    public int isUsefulForQuery() {
        return USEFUL;
    }

    public int isUsefulForTarget() {
        return USEFUL;
    }

    public int getOrigQueryAtom1(int bondIndex) {
        // Takes the bond's from end, still in pruned indexing, and converts it to the original
        // query atom index.
        return getOrigQueryAtom(searcher.sub.bFrom[bondIndex]);
    }

    public int getOrigQueryAtom2(int bondIndex) {
        return getOrigQueryAtom(searcher.sub.bto[bondIndex]);
    }

    public int getOrigTargetAtom1(int bondIndex) {
        return getOrigTargetAtom(searcher.bFrom[bondIndex]);
    }

    public int getOrigTargetAtom2(int bondIndex) {
        return getOrigTargetAtom(searcher.bto[bondIndex]);
    }

    public int getOrigQueryBond(int bondIndex) {
        int atom1 = getOrigQueryAtom1(bondIndex);
        int atom2 = getOrigQueryAtom2(bondIndex);
        // If either end was pruned away there is no original bond, so -1 is returned instead of
        // looking up a missing atom pair.
        if (atom1 == -1 || atom2 == -1) {
            return -1;
        }
        // The bond index comes from the unpruned query's bond table, so it refers to the original
        // molecule, not the searcher's arrays.
        return query.getBondTable().getBondIndex(atom1, atom2);
    }

    public int getOrigTargetBond(int bondIndex) {
        int atom1 = getOrigTargetAtom1(bondIndex);
        int atom2 = getOrigTargetAtom2(bondIndex);
        if (atom1 == -1 || atom2 == -1) {
            return -1;
        }
        return target.getBondTable().getBondIndex(atom1, atom2);
    }

}
