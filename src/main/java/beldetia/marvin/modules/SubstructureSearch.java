package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import beldetia.struc.Smolecule;
import beldetia.struc.StaticMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class can be used to perform substructure searches within Java programs.
 * <p/>
 * It is possible to specify, if certain properties of the atoms and bonds should be
 * ignored during the search (e. g. charge, atom type etc.)
 *
 * @see beldetia.struc.Molecule
 * @see beldetia.struc.Smolecule
 */
public class SubstructureSearch {

    /**
     * The default minimum size of the common substructure.
     */
    public static final int DEFAULT_MIN_COMMON_SIZE = 3;

    /**
     * Set by both setMolecules overloads and by setQuery, so the starting atom is only recomputed
     * by init() when the query has been replaced.
     */
    private Smolecule targetMol = null;
    private Smolecule queryMol = null;
    private boolean queryMolChanged = true;
    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
    private boolean ignoreAtomType = false;
    //Note: h atoms have charge,explicitH,hybridization and
    //radical values!
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = true;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes = true;
    private boolean ignoreQueryProperties = true;
    private boolean ignoreRadicals = true;
    private boolean[] allowedQueryAtoms = null;
    private boolean[] allowedTargetAtoms = null;
    private int[] lastSSMap = null;
    private int[] startBFSFromAtom = null;
    private Vector allHits = new Vector();
    private int treeSize = 0;
    private int[] route = null;
    private boolean[] visited = null;
    private Queue visitQueue = new Queue();
    private boolean[] adequateAtoms = null;
    private int[] baseNumber = null;
    private int[] state = null;
    private boolean carry = false;
    private int pos = 0;
    /**
     * Row pos lists every candidate for the query atom at that BFS position, and baseNumber[pos]
     * says how many are valid. The last valid slot is always -1, meaning unmatched. A value v
     * below -1 is an implicit hydrogen of target atom -2-v, so target atom 4 is stored as -6.
     */
    private int[][] valueToTargetAtomIndex = null; //-1 means unmatched,
    //values below -1 stand for a hydrogen of the target atom with index -2-value
    private int[] parentQueryNode = null;
    private boolean[] targetAtomMapped = null;
    private boolean[] mappedAtPos = null;
    private int[] queryAtomIndexToPos = null;
    private int currentMapSize = 0;
    private int[] ringCountOfAtoms = null;
    private boolean isRingCountOfAtomsSet = false;
    /**
     * Indexed directly by atom type, so a query atom type must be below 112 here. atomScore checks
     * this bound before it reads the array.
     */
    private int[] elemAnal = new int[112]; //counts the occurrence of
    //each atom type in the query graph

    /**
     * Constructor.
     */
    public SubstructureSearch() {
    }

    /**
     * Sets the query molecule and the target molecule whithin which a search is
     * to be performed.
     * In attempt to set a Molecule instance containing coordinate bonds a
     * SearchException will be thrown since these types of bonds are currently
     * not supported by this version of SubstructureSearch.
     *
     * @param query  the molecule describing the searched substructure pattern
     * @param target the model molecule in which we will search the substructure
     */
    public void setMolecules(Molecule query, Molecule target) throws SearchException {
        // Both molecules are checked before any field changes, so a rejected pair leaves the
        // previous query and target in place.
        checkCoordinationCompound(query);
        checkCoordinationCompound(target);
        queryMol = new StaticMolecule(query);
        queryMolChanged = true;
        targetMol = new StaticMolecule(target);
        // The exclusion arrays are sized for the old molecules, so they are dropped whenever a
        // molecule is replaced.
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
    }

    /**
     * Sets the query molecule and the target molecule whithin which a search is
     * to be performed.
     *
     * @param query  the smolecule describing the searched substructure pattern
     * @param target the model smolecule in which we will search the substructure
     */
    public void setMolecules(Smolecule query, Smolecule target) {
        queryMol = query;
        queryMolChanged = true;
        targetMol = target;
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
    }

    /**
     * Sets the query molecule whithin which a search is to be performed.
     * In attempt to set a Molecule instance containing coordinate bonds a
     * SearchException will be thrown since these types of bonds are currently
     * not supported by this version of SubstructureSearch.
     *
     * @param query the molecule describing the searched substructure pattern
     */
    public void setQuery(Molecule query) throws SearchException {
        checkCoordinationCompound(query);
        setQuery(new StaticMolecule(query));
    }

    /**
     * Sets the query molecule whithin which a search is to be performed.
     *
     * @param query the smolecule describing the searched substructure pattern
     */
    public void setQuery(Smolecule query) {
        queryMol = query;
        allowedQueryAtoms = null;
        queryMolChanged = true;
    }

    /**
     * Sets the target molecule whithin which a search is to be performed.
     * In attempt to set a Molecule instance containing coordinate bonds a
     * SearchException will be thrown since these types of bonds are currently
     * not supported by this version of SubstructureSearch.
     *
     * @param target the molecule in which we will search the substructure
     */
    public void setTarget(Molecule target) throws SearchException {
        checkCoordinationCompound(target);
        targetMol = new StaticMolecule(target);
        allowedTargetAtoms = null;
    }

    /**
     * Checks for the presence of coordinate bonds.
     *
     * @throws SearchException if the supplied molecule contains a coordinate bond
     */
    private void checkCoordinationCompound(Molecule mol) throws SearchException {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getAtom(i).getAtno() == 137) {
                throw new SearchException("Coordinate bonds are not supported by this version of SubstructureSearch.");
            }
        }
    }

    /**
     * Specifies whether atom type should be ignored during the search.
     */
    public void setIgnoreAtomType(boolean ignore) {
        ignoreAtomType = ignore;
    }

    /**
     * Specifies whether hybridization should be ignored during the search.
     */
    public void setIgnoreHybridization(boolean ignore) {
        ignoreHybridization = ignore;
    }

    /**
     * Specifies whether charge should be ignored during the search.
     */
    public void setIgnoreCharge(boolean ignore) {
        ignoreCharge = ignore;
    }

    /**
     * Specifies whether isotopes should be ignored during the search.
     */
    public void setIgnoreIsotopes(boolean ignore) {
        ignoreIsotopes = ignore;
    }

    /**
     * Specifies whether bond type should be ignored during the search.
     */
    public void setIgnoreBondType(boolean ignore) {
        ignoreBondType = ignore;
    }

    /**
     * Specifies whether query properties should be ignored during the search.
     */
    public void setIgnoreQueryProperties(boolean ignore) {
        ignoreQueryProperties = ignore;
    }

    /**
     * Specifies whether radicals should be ignored during the search.
     */
    public void setIgnoreRadicals(boolean ignore) {
        ignoreRadicals = ignore;
    }

    /**
     * Restricts the matching to <b>only</b> the specified atoms of the target molecule
     * in further queries.
     */
    public void restrictMatching(int[] allowedTargetAtoms) {
        // This replaces any earlier restriction or exclusion: every target atom not listed becomes
        // disallowed.
        this.allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
        for (int i = 0; i < allowedTargetAtoms.length; ++i) {
            this.allowedTargetAtoms[allowedTargetAtoms[i]] = true;
        }
    }

    /**
     * Excludes the specified atoms from the matching. The indices of the <b>atoms</b>
     * of which the matching is to be prohibited should be supplied as the parameters.
     * These exclusions extend the list of previously excluded query and target atoms.
     */
    public void excludeAtoms(int[] queryAtomIndices, int[] targetAtomIndices) {
        // The arrays are created lazily and start all true, so these exclusions add to earlier
        // ones. They are reset only when the matching molecule is set again.
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        for (int i = 0; i < queryAtomIndices.length; ++i) {
            allowedQueryAtoms[queryAtomIndices[i]] = false;
        }
        for (int i = 0; i < targetAtomIndices.length; ++i) {
            allowedTargetAtoms[targetAtomIndices[i]] = false;
        }
    }

    /**
     * Excludes the specified query atom from the matching. The index of the <b>atom</b>
     * that should be excluded should be supplied as the argument.
     * This exclusion extends the list of previously excluded query atoms.
     */
    public void excludeQueryAtom(int queryAtomIndex) {
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[queryAtomIndex] = false;
    }

    /**
     * Excludes the specified target atom from the matching. The index of the <b>atom</b>
     * that should be excluded should be supplied as the argument.
     * This exclusion extends the list of previously excluded target atoms.
     */
    public void excludeTargetAtom(int targetAtomIndex) {
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[targetAtomIndex] = false;
    }

    /**
     * Searches for all matches of the query molecule in the target molecule.
     */
    public boolean search() {
        // The element counts feed atomScore, which picks the BFS start atom. Calling findFirst
        // directly uses whatever counts the previous search() left.
        doElemAnal();
        if (!findFirst()) {
            return false;
        }
        // Every later match is collected into allHits, and afterwards lastSSMap holds the last new
        // one.
        while (findNext()) {}
        return true;
    }

    /**
     * Finds the first substructure for the previously set query and target molecules.
     *
     * @return true if a substructure is found
     */
    public boolean findFirst() {
        // A quick reject, because an injective map from query atoms into a smaller target cannot
        // exist.
        if (queryMol.getAtomCount() > targetMol.getAtomCount()) {
            return false;
        }

        init();
        // Only the best-scoring start atom, slot 0, is used. If it is excluded, the tree is empty
        // and find() succeeds at once with pos -1.
        createSpannigTree(startBFSFromAtom[0]);
        setupConstrainedBacktrack();

        // carry works like the overflow of an odometer whose digits are state[0..treeSize-1]. It
        // becomes true only when position 0 runs out of values.
        carry = false;
        pos = 0;

        while (!carry) {
            if (find()) {
                return true;
            }
            next();
        }
        return false;
    }

    /**
     * Finds the next substructure for the previously set query and target molecules.
     * The findFirst method should have been called before using this method.
     *
     * @return true if a new substructure is found
     * @see #findFirst
     */
    public boolean findNext() {
        // Once carry is set, the enumeration is finished until findFirst restarts it.
        if (carry) { //No more possible solution
            return false;
        }
        lastSSMap = null;

        // find() leaves pos on the last position, so this advances the last digit to continue past
        // the previous match.
        next();

        while (!carry) {
            if (find()) {
                return true;
            }
            next();
        }
        return false;
    }

    /**
     * Returns the atom mapping of the last substructure. Every element of the returned array
     * holds information about the match of an atom of the query molecule.
     * For details see the following example:
     * <br><code>
     * SubstructureSearch ss=new SubstructureSearch();<br>
     * ss.setMolecules(query,target);<br>
     * if(ss.findFirst()) {<br>
     * int[] result=ss.getResult();<br>
     * for(int i=0; i &lt; result.length; ++i) {<br>
     * System.out.print(result[i]+", ");<br>
     * }<br>
     * }<br></code>
     *
     * @return null, if no match is found else it returns a non zero array.
     *         result[atom index of query molecule]=atom index of the target molecule whithin which a substructure is found.
     *         If this value is -1, it means that the corresponding atom is not used by the substructure for matching.
     *         In this version it cannot occur because we are not looking for common substructure.
     *         If the value is less then -1, the corresponding atom of the target molecule is a hydrogen.
     * @see #findFirst
     * @see #findNext
     * @see #getResultCount
     */
    public int[] getResult() {
        return lastSSMap;
    }

    /**
     * Returns number of solution that was found till last search method call.
     */
    public int getResultCount() {
        return allHits.size();
    }

    /**
     * Returns a particular result specified by solutionIndex.
     * Indexing starts from zero and ends by (number of solutions)-1
     *
     * @param solutionIndex index of solution
     * @return int [] that stores the solution
     */
    public int[] getResult(int solutionIndex) {
        return (int[])allHits.get(solutionIndex);
    }

    /**
     * Helper method for searching.
     */
    private boolean find() {
        // Positions are filled in BFS order. A failure leaves pos at the first bad digit, so
        // next() resumes there and skips all its descendants.
        while (pos != treeSize) {
            if (!good()) {
                return false;
            }
            pos++;
        }
        // pos ends at treeSize-1, which is the digit next() will advance on the next call.
        pos--;

        addCommonSubstructure();

        return true;
    }

    private boolean good() {
        // On the -1 slot targetAtomIndex is -1, and the checks below reject it before it is used
        // as an index.
        int targetAtomIndex = valueToTargetAtomIndex[pos][state[pos]];

        // The root has no parent, so only the atom test applies. targetAtomMapped is not checked
        // because nothing has been placed yet.
        if (pos == 0) {
            // Rejecting the -1 slot means every query atom must be matched, in line with
            // minCommonSize being the full query size.
            if (state[pos] == baseNumber[pos] - 1) {
                return false;
            }
            if (!matchAtoms(route[pos], targetAtomIndex)) {
                return false;
            }

            targetAtomMapped[targetAtomIndex] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;
            return true;
        }

        if (state[pos] == baseNumber[pos] - 1) {
            return false;
        }

        // Hydrogen values are negative and may repeat, so only heavy atoms are marked as used.
        // isHMapCountOK limits the repeats instead.
        if (targetAtomIndex > -1) { /** hydrogens can get multiple values */
            if (targetAtomMapped[targetAtomIndex]) {
                return false;
            }
        }

        // -1 means the tree parent is the previous BFS position. Otherwise parentQueryNode names
        // the nearest earlier position that is a query neighbour.
        int parentPos = parentQueryNode[pos] == -1 ? pos - 1 : parentQueryNode[pos];
        if (state[parentPos] == baseNumber[parentPos] - 1 && state[pos] != baseNumber[pos] - 1) {
            /** If there is no possible values for parent of pos,
               this means that there is no possible match of the query */
            return false;
        }

        if (!match(parentPos)) {
            return false;
        }

        if (targetAtomIndex > -1) { /** hydrogens can get multiple values */
            targetAtomMapped[targetAtomIndex] = true;
        }
        mappedAtPos[pos] = true;
        currentMapSize++;
        return true;
    }

    private boolean match(int parentPos) {
        // -1 stands for "no atom" when the parent or this position sits on its unmatched slot.
        int parentTargetAtom = state[parentPos] == baseNumber[parentPos] - 1 ? -1 : valueToTargetAtomIndex[parentPos][state[parentPos]];
        int queryAtom = route[pos];
        int targetAtom = state[pos] == baseNumber[pos] - 1 ? -1 : valueToTargetAtomIndex[pos][state[pos]];

        // A query hydrogen may map to an implicit hydrogen only of the target atom its parent is
        // mapped to. For example, a parent on target 3 allows only the value -5.
        if (targetAtom < -1) { /** single H constraint*/
            return (queryMol.getAtomType(queryAtom) == 1 &&
                    -2 - parentTargetAtom == targetAtom &&
                    isHMapCountOK(pos, route[parentPos], parentTargetAtom));
        }

        int targetBondType = -1;

        // A bond is checked only when both ends are real target atoms. The bond type is then
        // compared unless ignoreBondType is set.
        if (targetAtom != -1 && parentTargetAtom != -1) {
            if (!targetMol.areNeighbors(targetAtom, parentTargetAtom)) {
                return false;
            }
            targetBondType = targetMol.getBondType(targetAtom, parentTargetAtom);
        }

        if (targetAtom != -1 && !matchAtoms(queryAtom, targetAtom)) {
            return false;
        }

        int parentQueryAtom = route[parentPos];
        if (targetBondType != -1 && !ignoreBondType) {
            // The route neighbour may not be a query neighbour when parentQueryNode is -1, so
            // adjacency is re-checked before the bond types are compared.
            if (!queryMol.areNeighbors(queryAtom, parentQueryAtom)) {
                return false;
            }
            if (queryMol.getBondType(queryAtom, parentQueryAtom) != targetBondType) {
                return false;
            }
        }

        // Bonds to other already-placed query neighbours, such as ring closures, must exist in the
        // target with the same type.
        if (targetAtom != -1) {
            if (!checkQueryTargetInducedEdges(parentQueryAtom, queryAtom, targetAtom)) {
                return false;
            }
        }

        return true;
    }

    private boolean isHMapCountOK(int toPos, int parentQueryAtomIndex, int parentTargetAtomIndex) {
        // Counts earlier positions that took a hydrogen of the same target atom. For example, a
        // target atom with 2 implicit H cannot serve a third query hydrogen.
        int sCHcount = 0;
        int countOfAvailableH = targetMol.getImplicitHcount(parentTargetAtomIndex);
        // Only positions before toPos are counted, so the current position's own value is not
        // included.
        for (int p = 0; p < toPos; ++p) {
            sCHcount += valueToTargetAtomIndex[p][state[p]] == -2 - parentTargetAtomIndex ? 1 : 0;
            if (sCHcount > countOfAvailableH) {
                return false;
            }
        }
        return true;
    }

    private boolean checkQueryTargetInducedEdges(int exQAi, int qAi, int tAi) {
        for (int iInNebIndex = 0; iInNebIndex < queryMol.getNeighborCount(qAi); ++iInNebIndex) {
            int niQAi = queryMol.getNeighbor(qAi, iInNebIndex);
            if (niQAi == exQAi) {
                continue;
            }
            int niQPos = queryAtomIndexToPos[niQAi];
            // Neighbours placed after pos are skipped. They are checked later, when their own
            // position is reached.
            if (niQPos > pos) {
                continue;
            }
            int niTAi = valueToTargetAtomIndex[niQPos][state[niQPos]];

            // The scan stops with success at the first placed neighbour mapped to a hydrogen, so
            // neighbours after it are not examined.
            if (niTAi < 0) { /** is hydrogen */
                return true;
            }
            if (!targetMol.areNeighbors(tAi, niTAi)) {
                return false;
            }
            int bondType = targetMol.getBondType(tAi, niTAi);
            if (!ignoreBondType && queryMol.getBondType(qAi, niQAi) != bondType) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is the full atom test used during backtracking. adequateAtoms precomputes a looser
     * subset of it for pruning candidates.
     */
    private boolean matchAtoms(int qAi, int tAi) {
        int qAtomType = queryMol.getAtomType(qAi);
        int tAtomType = targetMol.getAtomType(tAi);

        if (!ignoreAtomType) {
            if (qAtomType == 128) {
                if (!queryMol.inAtomList(qAi, tAtomType)) {
                    return false;
                }
            } else if (qAtomType == 129) {
                if (queryMol.inAtomList(qAi, tAtomType)) {
                    return false;
                }
            } else if (qAtomType == 132) { /** any atom except H and C */
                if (tAtomType == 1 || tAtomType == 6) {
                    return false;
                }
            } else if (qAtomType != 131) { /** any atom */
                if (qAtomType != tAtomType) {
                    return false;
                }
            }
        }

        if (!ignoreRadicals && queryMol.getRadical(qAi) != targetMol.getRadical(tAi)) {
            return false;
        }
        if (!ignoreHybridization && queryMol.getHybridizationState(qAi) != targetMol.getHybridizationState(tAi)) {
            return false;
        }
        if (!ignoreCharge && queryMol.getCharge(qAi) != targetMol.getCharge(tAi)) {
            return false;
        }
        if (!ignoreIsotopes && queryMol.getMassno(qAi) != targetMol.getMassno(tAi)) {
            return false;
        }
        // Only the valence ("v") and H count ("H") query properties are compared. getQPropAsInt
        // returning -1 means the property is absent.
        if (!ignoreQueryProperties) {
            return matchQueryProperties(qAi, tAi);
        }
        return true;
    }

    private boolean matchQueryProperties(int queryAtomIndex, int targetAtomIndex) {
        int qPropValence = queryMol.getQPropAsInt(queryAtomIndex, "v");
        if (qPropValence != -1 && qPropValence != targetMol.getValence(targetAtomIndex)) {
            return false;
        }

        int qPropHcony = queryMol.getQPropAsInt(queryAtomIndex, "H");
        if (qPropHcony != -1 && targetMol.getHcount(targetAtomIndex) != qPropHcony) {
            return false;
        }
        return true;
    }

    /**
     * This is an odometer step. First it undoes the mapping at pos, then advances state[pos], or
     * resets it to 0 and carries back to pos-1. Marks made by good() must be undone here, or
     * targetAtomMapped and currentMapSize would drift.
     */
    private void next() {
        while (true) {
            if (mappedAtPos[pos]) {
                int targetAtomIndex = valueToTargetAtomIndex[pos][state[pos]];
                if (targetAtomIndex >= 0) { //do not mark hydrogends as used atoms
                    targetAtomMapped[targetAtomIndex] = false;
                }
                mappedAtPos[pos] = false;
                currentMapSize--;
            }

            if (state[pos] < baseNumber[pos] - 1) {
                state[pos]++;
                carry = false;
                break;
            } else {
                if (pos == 0) {
                    carry = true;
                    return;
                } else {
                    // Earlier digits stay mapped, and the loop undoes the mapping at the new pos
                    // on its next pass.
                    state[pos--] = 0; /*reset state and step back to the previous position*/
                }
            }
        }
    }

    /**
     * Builds a BFS order of the allowed query atoms reachable from root into route, with treeSize
     * holding their count. Disallowed atoms and other components are left out.
     */
    private void createSpannigTree(int root) {
        treeSize = 0;
        for (int i = 0; i < visited.length; ++i) {
            visited[i] = false;
        }

        if (!isAllowedQueryAtom(root)) {
            return;
        }

        // The queue holds (parent, child) pairs, so the root is pushed with parent -1.
        visitQueue.addLast(-1);
        visitQueue.addLast(root);
        visit();
    }

    private void visit() {
        while (!visitQueue.isEmpty()) {
            int parent = visitQueue.removeFirst();
            int toVisit = visitQueue.removeFirst();
            if (toVisit == -1) {
                continue;
            }
            if (visited[toVisit]) {
                continue;
            }
            visited[toVisit] = true;
            route[treeSize++] = toVisit;

            for (int i = 0; i < queryMol.getNeighborCount(toVisit); ++i) {
                int nebi = queryMol.getNeighbor(toVisit, i);
                // Skipping the parent only avoids pushing the edge back. The visited check handles
                // every other repeat.
                if (nebi == parent) {
                    continue;
                }
                if (!isAllowedQueryAtom(nebi)) {
                    continue;
                }

                visitQueue.addLast(toVisit);
                visitQueue.addLast(nebi);
            }
        }
    }

    private boolean isAllowedQueryAtom(int queryAtomIndex) {
        return allowedQueryAtoms == null || allowedQueryAtoms[queryAtomIndex];
    }

    private boolean isAllowedTargetAtom(int targetAtomIndex) {
        return allowedTargetAtoms == null || allowedTargetAtoms[targetAtomIndex];
    }

    /**
     * Fills each position's candidate list. Heavy target atoms come first, then hydrogens of
     * target atoms that fit the query hydrogen's first neighbour, and last the -1 slot.
     */
    private void setupConstrainedBacktrack() {
        int targetAtomCount = targetMol.getAtomCount();
        for (int pos = 0; pos < treeSize; ++pos) {
            int queryAtomIndex = route[pos];
            // Only atoms reached by the BFS get an entry, so entries for other atoms keep older
            // values.
            queryAtomIndexToPos[queryAtomIndex] = pos;
            baseNumber[pos] = 0;
            for (int targetAtomIndex = 0; targetAtomIndex < targetAtomCount; ++targetAtomIndex) {
                if (isAllowedTargetAtom(targetAtomIndex) &&
                        adequateAtoms[queryAtomIndex * targetAtomCount + targetAtomIndex]) {
                    valueToTargetAtomIndex[pos][baseNumber[pos]++] = targetAtomIndex;
                }
            }
            if (queryMol.getAtomType(queryAtomIndex) == 1) {
                // A query hydrogen is assumed to have a neighbour at index 0. Its candidates are
                // the implicit hydrogens of any target atom that could match that neighbour.
                int nindex = queryMol.getNeighbor(queryAtomIndex, 0);
                for (int targetAtomIndex = 0; targetAtomIndex < targetAtomCount; ++targetAtomIndex) {
                    if (isAllowedTargetAtom(targetAtomIndex) &&
                            adequateAtoms[nindex * targetAtomCount + targetAtomIndex] &&
                            targetMol.getImplicitHcount(targetAtomIndex) > 0) {
                        valueToTargetAtomIndex[pos][baseNumber[pos]++] = -2 - targetAtomIndex;
                    }
                }
            }
            valueToTargetAtomIndex[pos][baseNumber[pos]++] = -1; // to be an unmatched child
        }
        for (int p = 0; p < treeSize; ++p) {
            parentQueryNode[p] = -1;
        }
        // BFS order puts each atom after some neighbour. If none is found earlier, the route was
        // not built from connected query atoms.
        for (int p1 = 1; p1 < treeSize; ++p1) {
            if (queryMol.areNeighbors(route[p1], route[p1 - 1])) {
                continue;
            }
            int p2 = p1 - 2;
            for (; p2 >= 0; --p2) {
                if (queryMol.areNeighbors(route[p1], route[p2])) {
                    break;
                }
            }
            if (p2 < 0) {
                throw new RuntimeException("Unrecoverable error: corrupt query graph.");
            }
            parentQueryNode[p1] = p2;
        }
        for (int x = 0; x < state.length; ++x) {
            state[x] = 0;
            mappedAtPos[x] = false;
        }

        for (int x = 0; x < targetAtomMapped.length; ++x) {
            targetAtomMapped[x] = false;
        }
        currentMapSize = 0;
    }

    /**
     * This is a cheap pre-filter run once per (query, target) pair. A false result removes the
     * target atom from that query atom's candidates.
     */
    private boolean adequateAtoms(int queryAtomIndex, int targetAtomIndex) {
        int queryAtomType = queryMol.getAtomType(queryAtomIndex);
        int targetAtomType = targetMol.getAtomType(targetAtomIndex);

        if (!ignoreAtomType) {
            if (queryAtomType != 131 &&
                    (queryAtomType != 132 ||
                            targetAtomType == 1 ||
                            targetAtomType == 6) &&
                    (queryAtomType != 128 || !queryMol.inAtomList(queryAtomIndex, targetAtomType)) &&
                    (queryAtomType != 129 || queryMol.inAtomList(queryAtomIndex, targetAtomType)) &&
                    targetAtomType != queryAtomType) {
                return false;
            }
        }
        if (!ignoreHybridization && queryMol.getHybridizationState(queryAtomIndex) != targetMol.getHybridizationState(targetAtomIndex)) {
            return false;
        }
        if (!ignoreCharge && queryMol.getCharge(queryAtomIndex) != targetMol.getCharge(targetAtomIndex)) {
            return false;
        }

        // more exact prechecking
        if (queryMol.getExplicitHcount(queryAtomIndex) > targetMol.getImplicitHcount(targetAtomIndex) +
                targetMol.getExplicitHcount(targetAtomIndex)) {
            return false;
        }
        // Heavy-atom neighbours of the query atom must fit within the target atom's neighbour
        // count.
        if ((queryMol.getNeighborCount(queryAtomIndex) - queryMol.getHcount(queryAtomIndex)) > targetMol.getNeighborCount(targetAtomIndex)) {
            return false;
        }

        return true;
    }

    private void addCommonSubstructure() {
        // minCommonSize equals the query atom count (see init), so only complete mappings are
        // recorded.
        if (currentMapSize < minCommonSize) {
            return;
        }
        int[] common = new int[queryMol.getAtomCount()];
        for (int i = 0; i < common.length; ++i) {
            common[i] = -1;
        }

        // Query atoms outside the route stay -1.
        for (int x = 0; x <= pos; ++x) {
            common[route[x]] = valueToTargetAtomIndex[x][state[x]];
        }

        // Solutions are compared entry by entry, so the same mapping is recorded once. Duplicates
        // are skipped without updating lastSSMap.
        if (!isNewSolution(common)) {
            return;
        }

        lastSSMap = common;
        allHits.addElement(common);
    }

    private boolean isNewSolution(int[] common) {
        for (int sol = 0; sol < allHits.size(); ++sol) {
            int[] hit = (int[])allHits.elementAt(sol);
            boolean sameHit = true;
            for (int i = 0; sameHit && i < hit.length; ++i) {
                sameHit = hit[i] == common[i];
            }
            if (sameHit) { //already found
                return false;
            }
        }
        return true;
    }

    private void doElemAnal() { /** for the start node selection*/
        for (int aT = 0; aT < elemAnal.length; ++aT) {
            elemAnal[aT] = 0;
        }
        for (int q = 0; q < queryMol.getAtomCount(); ++q) {
            ++elemAnal[queryMol.getAtomType(q)];
        }
    }

    private void init() {
        alloc();

        lastSSMap = null;

        allHits.removeAllElements();

        // This overrides DEFAULT_MIN_COMMON_SIZE, so partial mappings are never reported.
        minCommonSize = queryMol.getAtomCount();


        clear(ringCountOfAtoms);
        isRingCountOfAtomsSet = false;

        if (queryMolChanged) {
            findStartingNode();
        }

        initAdequateAtoms();
        queryMolChanged = false;
    }

    private void findStartingNode() {
        int queryAtomCount = queryMol.getAtomCount();

        for (int qi = 0; qi < queryAtomCount; ++qi) {
            // Hydrogens and disallowed atoms cannot be start atoms and are marked -1.
            startBFSFromAtom[qi] = (isAllowedQueryAtom(qi)) ? (queryMol.getAtomType(qi) != 1 ? qi : -1) : -1;
        }

        // Moves a usable atom into slot 0. The loop keeps overwriting, so the last usable index
        // wins, and the rest is sorted below.
        if (startBFSFromAtom[0] == -1) {
            for (int qi = 1; qi < queryAtomCount; ++qi) {
                if (startBFSFromAtom[qi] != -1) {
                    startBFSFromAtom[0] = startBFSFromAtom[qi];
                    startBFSFromAtom[qi] = -1;
                }
            }
        }

        // A selection sort by atomScore, ascending. Slot 0 ends with the lowest score, and later
        // -1 slots are skipped.
        for (int i = 0; i < queryAtomCount - 1; ++i) {
            int si = startBFSFromAtom[i];
            if (si == -1) {
                continue;
            }
            int siAtno = queryMol.getAtomType(si);
            int siScore = atomScore(si, siAtno);
            for (int j = i + 1; j < queryAtomCount; ++j) {
                int sj = startBFSFromAtom[j];
                if (sj == -1) {
                    continue;
                }
                int sjAtno = queryMol.getAtomType(sj);
                int sjScore = atomScore(sj, sjAtno);
                if (sjScore < siScore) {
                    int tStartNode = startBFSFromAtom[i];
                    startBFSFromAtom[i] = startBFSFromAtom[j];
                    startBFSFromAtom[j] = tStartNode;
                    si = startBFSFromAtom[i];
                    siScore = sjScore;
                }
            }
        }
    }

    /**
     * Lower is better. For example, an element that occurs twice with 1 neighbour scores 2<<1+1=5,
     * while a carbon with 3 neighbours scores 6+3=9.
     */
    private int atomScore(int atomIndex, int atomType) {
        //lower score is preferred: rare atom types and few neighbors
        return ((atomType < elemAnal.length &&
                atomType != 6 &&
                atomType != 128 &&
                atomType != 131 &&
                atomType != 132) ? elemAnal[atomType] << 1 : 6) + queryMol.getNeighborCount(atomIndex);
    }

    private void initAdequateAtoms() {
        for (int queryAtomIndex = 0; queryAtomIndex < queryMol.getAtomCount(); ++queryAtomIndex) {
            for (int targetAtomIndex = 0; targetAtomIndex < targetMol.getAtomCount(); ++targetAtomIndex) {
                // Flattened as query-major: with 10 target atoms, pair (2, 3) is stored at
                // 2*10+3=23.
                adequateAtoms[queryAtomIndex * targetMol.getAtomCount() + targetAtomIndex] =
                        adequateAtoms(queryAtomIndex, targetAtomIndex);
            }
        }
    }

    private void fill(boolean[] array, boolean value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
    }

    private void clear(int[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }

    /**
     * Buffers are reused and only grow. Capacity is derived from the current array lengths rather
     * than stored separately.
     */
    private void alloc() {
        int qAtomCount = queryMol.getAtomCount();
        int tAtomCount = targetMol.getAtomCount();
        int countOfImplicitHyd = targetMol.getImplicitHcount();

        if (route == null || qAtomCount > route.length) { //new size
            startBFSFromAtom = new int[qAtomCount];
            route = new int[qAtomCount];
            visited = new boolean[qAtomCount];
            baseNumber = new int[qAtomCount];
            state = new int[qAtomCount];
            parentQueryNode = new int[qAtomCount];
            mappedAtPos = new boolean[qAtomCount];
            // The width allows every target atom, plus one value per implicit hydrogen, plus the
            // -1 slot. For example, 10 atoms with 6 implicit H give width 17.
            valueToTargetAtomIndex = new int[qAtomCount][tAtomCount + countOfImplicitHyd + 1];
            //since every hydrogen can get all possible values
            //+1 is needed to set the state to unimportant
            targetAtomMapped = new boolean[tAtomCount];
            queryAtomIndexToPos = new int[qAtomCount];

            // The queue holds two ints per pushed edge, with room for 4 per query atom.
            visitQueue.setMaxSize(4 * qAtomCount);

            ringCountOfAtoms = new int[tAtomCount];

            if (adequateAtoms == null || qAtomCount * tAtomCount > adequateAtoms.length) {
                adequateAtoms = new boolean[qAtomCount * tAtomCount];
            }
            return;
        }

        int valueToTargetAtomIndexLength = 0;

        if (valueToTargetAtomIndex != null) {
            valueToTargetAtomIndexLength = valueToTargetAtomIndex[0].length;
            for (int t = 1; t < valueToTargetAtomIndex.length; ++t) {
                if (valueToTargetAtomIndex[t].length < valueToTargetAtomIndexLength) {
                    valueToTargetAtomIndexLength = valueToTargetAtomIndex[t].length;
                }
            }
            if (targetAtomMapped.length < valueToTargetAtomIndexLength) {
                valueToTargetAtomIndexLength = targetAtomMapped.length;
            }
        }
        // This path reallocates without room for hydrogen values, giving width tAtomCount+1.
        if (valueToTargetAtomIndex == null || tAtomCount > valueToTargetAtomIndexLength) {
            valueToTargetAtomIndex = new int[route.length][tAtomCount + 1];
            targetAtomMapped = new boolean[tAtomCount];
            ringCountOfAtoms = new int[tAtomCount];
        }

        if (qAtomCount * tAtomCount > adequateAtoms.length) {
            adequateAtoms = new boolean[qAtomCount * tAtomCount];
        }
    }

    /**
     * Prints the internal state of the search to the standard output.
     * It is not needed in normal work.
     */
    public void dump() {
        int tA, qA;

        System.out.println("=== dump ===");
        for (qA = 0; qA < queryMol.getAtomCount(); ++qA) {
            for (tA = 0; tA < targetMol.getAtomCount(); ++tA) {
                System.out.println("adequateAtoms[ " + qA + " , " + tA + " ] = " +
                        adequateAtoms[qA * targetMol.getAtomCount() + tA]);

            }
        }
        System.out.println("treeSize = " + treeSize);
        for (int p = 0; p < treeSize; ++p) {
            System.out.println("route[ " + p + " ] = " + route[p]);

        }
        for (int p = 0; p < treeSize; ++p) {
            System.out.println("baseNumber[ " + p + " ] = " + baseNumber[p]);

        }
        for (int p = 0; p < treeSize; ++p) {
            System.out.println("state[ " + p + " ] = " + state[p]);

        }
        for (int p = 0; p < treeSize; ++p) {
            System.out.print("valueToTargetAtomIndex[ " + p + " ] = ");

            for (int ip = 0; ip < valueToTargetAtomIndex[p].length; ++ip) {
                System.out.print(valueToTargetAtomIndex[p][ip] + " ");

            }
            System.out.println();
        }
        for (int p = 0; p < treeSize; ++p) {
            System.out.println("parentQueryNode[ " + p + " ]= " + parentQueryNode[p]);

        }
        for (int p = 0; p < treeSize; ++p) {
            System.out.println("queryAtomIndexToPos[ " + p + " ]= " + queryAtomIndexToPos[p]);

        }
        if (lastSSMap != null) {
            for (int x = 0; x < lastSSMap.length; ++x) {
                System.out.println("lastSSMap[" + x + "]=" + lastSSMap[x]);

            }
        }
        System.out.println("=== ---- ===");
    }

    // test
    public static void main(String[] args) throws IOException {
        String queryString, targetString;
        queryString = "[H]C1=C([H])C([H])=C([H])C([H])=C1[H]";

        targetString = "C1=CNC=C1.C1=CNC=C1.C1=CNC=C1";

        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(queryString.getBytes()));
        Molecule queryMol = new MolImporter(mis, "smiles").read();

        Molecule targetMol;
        SmilesImport si = new SmilesImport();
        targetMol = new Molecule();
        si.readMol(targetString, targetMol);

        search(queryMol, targetMol);
    }

    static void search(Molecule qm, Molecule tm) {
        SubstructureSearch ss = new SubstructureSearch();
        ss.setTarget(tm);
        ss.setQuery(qm);
        ss.setIgnoreAtomType(false);
        ss.setIgnoreBondType(false);
        ss.setIgnoreHybridization(true);
        ss.setIgnoreCharge(true);

        boolean ok = ss.findFirst();
        while (ok) {

            printResult(ss);
            System.out.println();

            ok = ss.findNext();
        }
    }

    static void printResult(SubstructureSearch ss) {
        int[] res = ss.getResult();
        for (int i = 0; i < res.length; ++i) {
            System.out.print(res[i] + ", ");
        }
    }

    /**
     * Substructure and common substructure search related RuntimeException
     */
    public class SearchException extends RuntimeException {
        public SearchException(String message) {
            super(message);
        }
    }

    /**
     * A private class used for implementing a queue of integer values
     */
    private class Queue {

        /**
         * A circular buffer. head is the next value to read and tail the last one written. The
         * empty flag tells a full buffer from an empty one when both look the same.
         */
        private int[] values = null;
        private int head = -1;
        private int tail = -1;
        private boolean empty = true;

        public Queue() {
        }

        public void setMaxSize(int maxSize) {
            if (values == null || maxSize > values.length) {
                values = new int[maxSize];
            }
            // Resizing also empties the queue, so anything pending is discarded.
            clear();
        }

        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }

        public boolean isEmpty() {
            return empty;
        }

        public void addLast(int val) throws RuntimeException {
            if (overflow()) {
                throw new RuntimeException("Queue overflow.");
            }
            tail = (tail + 1) % values.length;
            values[tail] = val;
            empty = false;
        }

        private int removeFirst() throws RuntimeException {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int val = values[head];
            // Reading the last remaining value, where head equals tail, makes the queue empty.
            empty = (head == tail);
            head = (head + 1) % values.length;
            return val;
        }

        private boolean overflow() {
            return !empty && (tail + 1) % values.length == head;
        }
    }
}
