/*
 * Extends the Markush substructure search so that pseudo atoms for which
 * HomologyMatcher.createMatcher yields a matcher can match groups of atoms. Homology atoms are
 * handled on the target side, and also on the query side when the options allow it. For query-side
 * homology, the target-side searcher creates a second HomologySGSearch as its sub, and each
 * searcher keeps its counterpart in other. This lets matchers on either side read the
 * counterpart's atoms, bonds and the shared query-by-target map. The call order is createSub, then
 * createHomologyMatchers (query side first), then initHomology. After that, the comparison hooks
 * relax checks, testNode and refineForHomologies prune map cells by backtracking over bonds,
 * addToHit and removeFromHit keep the matchers in step, and the validity hooks reject incomplete
 * or repeated hits.
 */
package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyRingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.IntVector;
import beldetia.util.RingClassifier;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HomologySGSearch is an extension for standard SGSearch in case of molecule contains homology group
 *
 */
public class HomologySGSearch extends MarkushSGSearch {

    /**
     * Built lazily by initRingClassifier on the counterpart's molecule and reset to null by
     * uninitializeHSGS.
     */
    private RingClassifier ringClassifier = null;
    /**
     * Per-atom ring bond cache indexed by the counterpart's matom index; -1 marks an entry not yet
     * computed by countRingBonds.
     */
    protected int[] ringBondCount;
    
    /**
     * Built on the counterpart's molecule each time matchers are created; getRingIndex and getRing
     * read it.
     */
    public HomologyRingClassifier homologyRingClassifier = null;
    /**
     * List of Homology matcher classes which has been parsed and initialized
     * These matchers are belong to this searcher's molecule
     */
    protected HomologyMatcher[] homologyMatchers = null;
    /**
     * Counterpart searcher: on the target side it is the query searcher (sub), on the query-side
     * searcher it is the target searcher. Every accessor taking otherSide reads from it.
     */
    private StructureSearch other;
    /**
     * Lazy cache of implicit hydrogen counts for the counterpart's atoms, -1 meaning not yet read;
     * cleared by uninitializeHSGS.
     */
    protected int[] implHCountQ = null;
    /**
     * During QHG option this object is the query side searcher
     */
    private HomologySGSearch homologySub = null;

    private static final Logger logger = Logger.getLogger(HomologySGSearch.class.getName());

    /**
     * Only sets the inherited isQueryHomologyMode flag; the homology state is built later by
     * createSub and createHomologyMatchers.
     */
    public HomologySGSearch(boolean isQuery) {
        isQueryHomologyMode = isQuery;
    }

    /**
     * Used for the query-side searcher created in createSub, whose counterpart is then set
     * explicitly.
     */
    public HomologySGSearch() {
        
    }

    @Override
    protected void createSub(Molecule query) {
        // Query-side homology needs two conditions: the query must contain a homology group and
        // the search options must enable query homology handling. Otherwise the ordinary Markush
        // sub searcher is built and homologySub stays null, which the other hooks test to skip
        // query-side work.
        if (HomologyConstants.containsHomology(query, true) &&
            searchOptions.isQHomologyHandling()) {
            logger.fine("Query side searcher created.");
            
            // The new searcher becomes the sub, and setOther links it back to this target-side
            // searcher so its matchers can reach the target's atoms and the shared map.
            homologySub = new HomologySGSearch();
            sub = homologySub;
            
            homologySub.setOther(this);
            // Throws IllegalArgumentException when this molecule is a Supergraph with an expanded
            // Markush feature, since query homology is refused for such targets.
            isAllowedForQHomology();
        } else { //creates MarkushSGSearch
            homologySub = null;
            super.createSub(query);
        }
        // Runs in both branches, so other always points at the current sub after this call.
        setOther(sub);
    }

    @Override
    protected void createHomologyMatchers() {
        // Query-side matchers are created first. They get their completeness flag from the
        // query-side branch of the ternary below, and the Markush check is repeated here.
        if (!_IAmTheQuery && sub instanceof HomologySGSearch) {
            logger.fine("Creating query-side matchers:");
            homologySub.createHomologyMatchers();
            isAllowedForQHomology();
            logger.fine("Creating target-side matchers:");
        }

        // Sized by atomIdxInAtomsArrayLength and indexed by matom index, so homologyMatchers[k] is
        // non-null exactly when matom atom k is a homology group. isHomologyAtom relies on this.
        homologyMatchers = new HomologyMatcher[atomIdxInAtomsArrayLength];

        for (int i = 0; i < atomsLength; i++) {
            // Only pseudo atoms that have a matom entry are offered to createMatcher; a null
            // result leaves the atom as an ordinary pseudo atom.
            if (idxAtomInMatomArray[i] >= 0 & atoms[i].isPseudo()) {
                int hgIndex = idxAtomInMatomArray[i];
                homologyMatchers[hgIndex] = HomologyMatcher.createMatcher(atoms[i], hgIndex, this);
                if (homologyMatchers[hgIndex] != null) {
                    logger.fine("Matcher created for atom: " + i);
                    // Matchers on the query side are always marked complete; target-side ones
                    // follow the getCompleteHG option.
                    homologyMatchers[hgIndex].setCompleteHG(searchOptions.getCompleteHG() ||
                                                         _IAmTheQuery);
                }
            }
        }

        // Resets the lazily built caches, because their sizes and contents depend on the
        // counterpart molecule set in createSub.
        uninitializeHSGS();
    }

    private void uninitializeHSGS() {
        // The ring classifier is built from the counterpart's molecule, so ring indices returned
        // by getRingIndex refer to that molecule's atoms.
        homologyRingClassifier = new HomologyRingClassifier(other.molecule);
        ringClassifier = null;
        implHCountQ = null;
        ringBondCount = null;
    }

    private void isAllowedForQHomology() {
        if ((molecule instanceof Supergraph) && ((Supergraph) molecule).hasExpandedMarkushFeature()) {
            throw new IllegalArgumentException(
                    "Query side homology is not allowed with markush targets.");
        }
    }

    private void setOther(StructureSearch searcher) {
        other = searcher;
    }

    /**
     * Compares two atoms by their atom-type.
     */
    @Override
    protected boolean compareAtomTypes(int queryAtom, int targetAtom) {
        // queryAtom is tested through the counterpart's matchers and targetAtom through this
        // searcher's, since each side owns the matchers for its own atoms.
        boolean isTHom = isHomologyAtom(targetAtom);
        boolean isQHom = isOtherAtomHomology(queryAtom);

        if (!isTHom && !isQHom) { // no homology group is involved
            return super.compareAtomTypes(queryAtom, targetAtom);
        }

        // With exact query atom matching enabled, homology groups get no relaxation and the plain
        // type comparison decides.
        if (searchOptions.isExactQueryAtomMatching()) {
            return super.compareAtomTypes(queryAtom, targetAtom);
        }

        // Dispatch on the query atom's type code. Codes 128 and 129 use the plain comparison, 134
        // accepts any target, and 136 defers to the query matcher when the query atom is a
        // homology group.
        switch (sub.matom[queryAtom]) {
            case 128:
                return super.compareAtomTypes(queryAtom, targetAtom);
            case 129:
                return super.compareAtomTypes(queryAtom, targetAtom);

            case 134:
                return true;

            case 136:
                if (!isQHom) {
                    return super.compareAtomTypes(queryAtom, targetAtom);
                } else {
                    return homologySub.homologyMatchers[queryAtom].
                            isInitialAtom(matom[targetAtom], targetAtom);
                }
            default:
                // When the type codes differ, a homology target can still accept the query atom if
                // its matcher reports that type as a possible initial atom. A homology query
                // against a plain target with a different code is rejected.
                if (sub.matom[queryAtom] != matom[targetAtom]) {

                    if (!isTHom) {
                        return false; // target is not a homology group => must match exactly
                    } else if (!homologyMatchers[targetAtom].isInitialAtom(
                            sub.matom[queryAtom], queryAtom)) {
                        return false; // target atom is in homology and exoatom does not match
                    }
                }
        }
        return true;
    }

    /**
     * Compare 2 atoms query atom:queryPos, matom index:targetPos.
     * If a homology group is involved, only the atom types and the
     * aromaticity are compared.
     * @param queryAtom
     * @param targetAtom
     * @throws beldetia.sss.search.SearchException
     */
    @Override
    protected boolean compareAtoms(int queryAtom, int targetAtom) throws SearchException {
        if (!isHomologyAtom(targetAtom) && !isOtherAtomHomology(queryAtom)) { // no homology group is involved
            return super.compareAtoms(queryAtom, targetAtom);
        } else {

            // Two homology atoms whose matchers have the same runtime class are taken as
            // compatible without comparing types or aromaticity.
            if (isHomologyAtom(targetAtom) && isOtherAtomHomology(queryAtom) &&
                homologyMatchers[targetAtom].getClass() == homologySub.homologyMatchers[queryAtom].getClass()) {
                return true;
            }
            if (!compareAtomTypes(queryAtom, targetAtom)) {
                return false;
            }

            if (!compareAromaticity(queryAtom, targetAtom)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean compareAromaticity(int queryAtom, int targetAtom) {

        // Aromaticity is not checked whenever either atom is a homology group, because the group's
        // member atoms are not known at this point.
        if (!isHomologyAtom(targetAtom) && !isOtherAtomHomology(queryAtom)) {
            return super.compareAromaticity(queryAtom, targetAtom);
        }

        return true;
    }

    /**
     * This method counts the number of ring bonds to this atom.
     *            
     * If the bondClassifier is not initialized, initialize it, on
     * this atom; then count the number of bonds to this atom that are marked
     * as ring bonds.
     */
    public int countRingBonds(int othersAtom) {
        // Counts bonds of the counterpart atom othersAtom that the classifier marks as ring bonds,
        // caching the result. For example, an atom with three bonds of which two lie in a ring
        // yields 2, and later calls return 2 from the cache.
        int atomidx, neighidx;

        initRingClassifier();

        if (ringBondCount[othersAtom] == -1) {
            ringBondCount[othersAtom] = 0;
            // Matom indices are converted to original atom indices because the classifier works on
            // the molecule's atoms. A negative index means there is no original atom, and the
            // count stays 0.
            atomidx = other.atomIdxInAtomsArray[othersAtom];
            if (atomidx >= 0) {
                for (int l2 = 0; l2 < other.abonds[othersAtom]; l2++) {
                    neighidx =
                            other.atomIdxInAtomsArray[other.bto[other.bondidx[othersAtom] + l2]];
                    if (neighidx >= 0 && ringClassifier.isRingBond(atomidx, neighidx)) {
                        ringBondCount[othersAtom]++;
                    }
                }
            }
        }
        return ringBondCount[othersAtom];
    }

    private void initRingClassifier() {
        if (ringClassifier == null) {
            ringClassifier = new BondClassifier();
            if (polymerSU != null) {}
            ringClassifier.classify( other.molecule);
            // The cache is refilled with -1 whenever the classifier is rebuilt, so counts never
            // outlive the classifier they came from.
            ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, other.matomLength, -1);
        }

    }

    /**
     * @param atom1 index of atom1
     * @param atom2 index atom2
     * @return    true if this bond is a ring bond
     *
     * This method returns true if the given bond is a ring bond
     * (i.e. there is a cycle present in the molecule to which this
     * bond belongs. If the bondClassifier is not initialized,
     * initialize it, prior to checking the bond for
     * ring-membership.
     */
    public boolean isRingBond(int atom1, int atom2) {

        initRingClassifier();
        int atomidx1 = other.atomIdxInAtomsArray[atom1];
        int atomidx2 = other.atomIdxInAtomsArray[atom2];

        // A bond involving an atom without an original atom index is never reported as a ring
        // bond.
        if (atomidx1 >= 0 && atomidx2 >= 0) {
            return ringClassifier.isRingBond(atomidx1, atomidx2);
        } else {
            return false;
        }

    }

    @Override
    protected boolean compareHydrogens(int queryAtom, int targetAtom) {
        // Hydrogen counts are only compared when neither atom is a homology group.
        if (!isHomologyAtom(targetAtom) && !isOtherAtomHomology(queryAtom)) {
            return super.compareHydrogens(queryAtom, targetAtom);
        }
        return true;
    }

    @Override
    protected boolean compareChiralities(int q, int t) {
        if (!isHomologyAtom(t)) {
           super.compareChiralities(q,t);
        }
        return true;
    }

    @Override
    protected boolean canSkipCTChecking(int ta1, int ta2, int ta3, int ta4) {
        // The check is skipped when either of the two middle atoms of the four-atom bond
        // arrangement is a homology group.
        return isHomologyAtom(ta2) || isHomologyAtom(ta3);
    }

    @Override
    protected boolean statCheck() {
        return true;
    }

    @Override
    protected int getMatchingQuery(int[] hit, int t) {
        // With query-side homology a target atom can be covered by a query homology atom. The map
        // is scanned instead, returning the lowest query index whose cell (q, t) is set, or -1 if
        // none is.
        if (homologySub == null) {
            return super.getMatchingQuery(hit, t);
        }

        for (int q = 0; q < qryAtoms; q++) {
            if (getMap(q, t)) {
                return q;
            }
        }
        return -1;
    }

    /**
     * Compares bonds between already mapped atoms
     *
     * @param i - Atom index of query
     * @param j - Atom index of structure
     * @throws beldetia.sss.search.SearchException
     */
    @Override
    protected boolean testNode(int i, int j) throws SearchException {

        // A homology query atom can never be mapped onto a plain target atom here; the method
        // returns without touching the map.
        if (isOtherAtomHomology(i) && !isHomologyAtom(j)) {
            return false;
        }
        if (!isHomologyAtom(j)) {
            return super.testNode(i, j);
        }

        //The following part will be executed only if the structure atom is a homology group
        int qi = sub.bondidx[i];
        // qi and si are the offsets of atom i's and atom j's first bonds in the query's and this
        // searcher's bond arrays; the bonds of an atom are contiguous from there.
        int si = bondidx[j];

        int hashCode;
        // The key packs the query bond count times 16 plus the target bond count. For example, one
        // query bond against two target bonds gives 1*16+2 = 18, and two against three gives 35,
        // which falls to default. Targets with 16 or more bonds always use default.
        if (abonds[j] < 16) {
            hashCode = sub.abonds[i] * 16 + abonds[j];
        } else {
            hashCode = -1;
        }

        switch (hashCode) {
            // Keys 0 to 8 mean the query atom has no bonds; the method returns at once, so
            // prohibitMatching below is not called.
            case 0:
            case 1:
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
            case 7:
                return false;
            case 8:
                return false;
            case 17:
                // One bond on each side: the cell is cleared unless that bond pair is compatible
                // and mapped, or the query neighbour is itself mapped into homology group j.
                if (!areCompatibleBondsAndMapped(qi, si) && !getMap(sub.bto[qi], j)) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 18:
                // For one query bond against two, three or four target bonds, the cell survives if
                // the query bond fits any one target bond or its neighbour is absorbed by j.
                if (!areCompatibleBondsAndMapped(qi, si) &&
                    !areCompatibleBondsAndMapped(qi, si + 1) &&
                    !getMap(sub.bto[qi], j)) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 19:
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi,
                                                                                         si + 1) &&
                    !areCompatibleBondsAndMapped(qi, si + 2) &&
                    !getMap(sub.bto[qi], j)) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 20:
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi,
                                                                                         si + 1) &&
                    !areCompatibleBondsAndMapped(qi, si + 2) &&
                    !areCompatibleBondsAndMapped(qi, si + 3) &&
                    !getMap(sub.bto[qi], j)) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 34:
                // Two bonds each: the cell survives in four situations. The bonds pair straight or
                // crossed and the two target neighbours are mutually compatible; or the first
                // query neighbour is absorbed by j and the second bond fits either target bond; or
                // the second neighbour is absorbed and the first bond fits either target bond or
                // the first neighbour is absorbed too.
                if ((areCompatibleBondsAndMapped(qi, si) &&
                     areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                     areCompatibleAtoms(bto[si], bto[si + 1])) ||
                    (areCompatibleBondsAndMapped(qi, si + 1) &&
                     areCompatibleBondsAndMapped(qi + 1, si) &&
                     areCompatibleAtoms(bto[si], bto[si + 1])) || getMap(sub.bto[qi], j) &&
                                                                  (areCompatibleBondsAndMapped(qi +
                        1, si) ||
                                                                   areCompatibleBondsAndMapped(qi +
                        1, si + 1)) || getMap(sub.bto[qi + 1], j) &&
                                       (areCompatibleBondsAndMapped(qi,
                                                                    si) ||
                                        areCompatibleBondsAndMapped(qi,
                                                                    si + 1) ||
                                        getMap(sub.bto[qi], j))) {
                    //pass
                } else {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            default:
                // Backtracking assigns each query bond dep a distinct target bond. sub.ind[dep] is
                // its cursor into j's bonds and usd marks target bonds already taken. All query
                // bonds placed keeps the cell; exhausting depth 0 clears it.
                int dep = 0;
                boolean notFinishedBacktrack = true;
                Arrays.fill(sub.ind, 0);
                Arrays.fill(usd, 0, usdLength, false);
                boolean found = false;
                while (notFinishedBacktrack) {
                    if (dep < sub.abonds[i]) {
                        if (sub.ind[dep] < usdLength) {
                            // A query neighbour already mapped onto j is absorbed by the group.
                            // Its cursor is set to usdLength so that after the decrement below it
                            // holds the sentinel usdLength-1, which uses no real target bond.
                            if (getMap(sub.bto[qi + dep], j)) {
                                sub.ind[dep] = usdLength;
                                found = true;
                            } else {
                                found = false;
                                while (!found && sub.ind[dep] < abonds[j]) {
                                    // A candidate target bond must be unused, compatible and
                                    // mapped with the query bond, and lead to a neighbour
                                    // compatible with the neighbours chosen at earlier depths.
                                    found = !usd[sub.ind[dep]] &&
                                            areCompatibleBondsAndMapped(qi +
                                            dep, si + sub.ind[dep]) &&
                                            isCompatibleWithTheRest(dep,
                                                                    si,
                                                                    bto[
                                            si + sub.ind[dep]]);
                                    // The cursor moves past each candidate, including a successful
                                    // one; the decrement after the loop points it back at the
                                    // chosen bond.
                                    sub.ind[dep]++;
                                }
                            }
                        }
                        if (found) {
                            sub.ind[dep]--;
                            usd[sub.ind[dep]] = true;
                            dep++;
                        } else {
                            // On failure the cursor of this depth restarts at 0, the previous
                            // depth releases its bond and resumes from the next one.
                            sub.ind[dep] = 0;
                            if (--dep >= 0) {
                                usd[sub.ind[dep]] = false;
                                sub.ind[dep]++;
                            } else {
                                setMap(i, j, false);
                                changed = true;
                                notFinishedBacktrack = false;
                            }
                        }
                    } else {
                        notFinishedBacktrack = false;
                    }
                }
                break;
        }

        // Once the cell is cleared, the target matcher is told never to accept query atom i again.
        if (!getMap(i, j)) { // we should prohibit the use of this map in the future
            homologyMatchers[j].prohibitMatching(i);
        }

        return changed;
    }

    final boolean isHomologyAtom(int i) {
        // Out-of-range indices, including -1, count as non-homology, so callers may pass unchecked
        // indices.
        if (i >= homologyMatchers.length || i < 0) {
            return false; // index out of range
        }
        return homologyMatchers[i] != null ? true : false;
    }

    @Override
    protected void clearRowColumn(int qAtom, int tAtom) {

        // The cell value is saved because the row loop below clears it along with the rest.
        boolean interSect = getMap(qAtom, tAtom);
        boolean targetHg = isHomologyAtom(tAtom);
        boolean queryHg = isOtherAtomHomology(qAtom);

        // A homology query atom may cover several target atoms, so its row stays open. A homology
        // target may absorb several query atoms, so its column stays open.
        if (!queryHg) {
            for (int i = 0; i < strAtoms; i++) {
                setMap(qAtom, i, false);
            }
        }
        if (!targetHg) {
            clearColumn(tAtom);
        }

        setMap(qAtom, tAtom, interSect);
    }

    @Override
    protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom) {
        for (int i = 0; i < dep; i++) {
            // Depths whose cursor is the sentinel usdLength-1 (an absorbed neighbour) have no
            // target neighbour and are skipped.
            if (sub.ind[i] < (this.usdLength - 1)) {
                int oldAtom = bto[si + sub.ind[i]];
                if (!areCompatibleAtoms(oldAtom, newAtom)) {
                    return false;
                }
            }
        }
        return true;
    }

    //does the same as isCompatibleWithTheRest, but the difference is that bInd holds here the bond indices
    private boolean isCompatibleWithTheRest2(int dep, int[] bInd) {
        // The candidate is read at the cursor before refineForHomologies increments it. bInd maps
        // a cursor position to a bond index, so border bonds need not be contiguous.
        int newAtom = bto[bInd[sub.ind[dep]]];

        for (int i = 0; i < dep; i++) {
            if (sub.ind[i] < (this.usdLength - 1)) {
                int oldAtom = bto[bInd[sub.ind[i]]];
                if (!areCompatibleAtoms(oldAtom, newAtom)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void initHomology() {
        logger.fine("Initializing matchers.");
        // Matcher structures are built only after all matchers exist. The query-side searcher
        // repeats this for its own matchers, and its homologySub is null, so the recursion stops
        // there.
        for (int h = 0; h < homologyMatchers.length; h++) {
            if (homologyMatchers[h] != null) {
                homologyMatchers[h].buildUpStructures();
            }
        }

        if (homologySub != null) {
            homologySub.initHomology();
        }
    }

    /**
     * This method adds the pair (q , t) to the hit list and updates
     * homology group matchers
     * @param q
     * @param t
     */
    @Override
    protected void addToHit(int q, int t) {
        // The pair is reported twice with swapped roles: target matchers receive q as a matched
        // query atom, and query matchers receive t as a matched target atom.
        super.addToHit(q, t);
        updateHomologyMatcherMaps(q, t);

        if (homologySub != null) {

            homologySub.updateHomologyMatcherMaps(t, q);
            refineNeighboursMap(q, t);
        }
    }

    /**
     * Finds the (q,t) pairs in the current hit which are incompatible with
     * the homology group matchers.
     * @throws beldetia.sss.search.SearchException
     */
    @Override
    protected void refineForHomologies() throws SearchException {
        // If any already chosen pair has lost its map cell, the current branch is dead and
        // foundZeroLineInMap is set instead of refining.
        if (!checkMapOfMatched()) {
            return;
        }
        if (homologySub == null) { //We only need to do this in case of homology group in the query
            return;
        }

        int qi;

        foundZeroLineInMap = false;

        for (int i = 0; i < homologySub.homologyMatchers.length; i++) {
            HomologyMatcher qHgMatcher = homologySub.homologyMatchers[i];

            // Query atoms are matched in index order, so a homology atom is only examined once
            // depth exceeds its highest-numbered neighbour, i.e. all its neighbours are matched.
            // An atom with no neighbours gets -1 and is always examined.
            if (qHgMatcher == null || depth <= getMaxNeighbour(i, true)) {
                continue; // if depth is not ready to decide, then we skip
            }

            for (int c = 0; c < qHgMatcher.getNumberOfCriticalParts(); c++) {
                // Row 0 holds the border atoms of this critical part and row 1 the atom each one
                // is bonded to across the border; column b of both rows describes one border bond.
                int[][] borderNeigh = qHgMatcher.getPossibleBorderAtoms(c);

                if (borderNeigh == null) {
                    continue;
                }
                if (borderNeigh[0].length > 0 && isHomologyAtom(borderNeigh[0][0])) {
                    continue; //this happens when target's super HG border neighbours an HG atom
                } //therefore we should not deny this border atom

                // The part is rejected, by prohibiting its first critical atom, when the query
                // atom has more bonds than the part has border bonds or the substituent count
                // check fails.
                if (sub.abonds[i] > borderNeigh[0].length ||
                    !isSubstCountOK(i, -1, borderNeigh[0].length)) {
                    qHgMatcher.prohibitMatching(qHgMatcher.getCriticalAtom(c, 0));
                    changed = true;
                } else {
                    //It's a mod of testnode
                    int[] bInd = new int[borderNeigh[0].length];
                    // Converts each border atom pair into the index of their bond within the
                    // border atom's bond list, so the backtracking below can test actual bonds.
                    for (int b = 0; b < bInd.length; b++) {
                        int[] neighBours = getNeighbours(borderNeigh[0][b], false);
                        for (int j = 0; j < neighBours.length; j++) {
                            if (neighBours[j] == borderNeigh[1][b]) {
                                bInd[b] = bondidx[borderNeigh[0][b]] + j;
                                break;
                            }
                        }
                    }

                    int dep = 0;
                    boolean notFinishedBacktrack = true;
                    int extBondNum = bInd.length;

                    //expanding of auxiliary variables if it's necessary
                    if (ind.length < extBondNum) {
                        // Grows the backtracking arrays when this part has more border bonds than
                        // they currently hold.
                        initBacktrackArrays(extBondNum);
                    }

                    Arrays.fill(sub.ind, 0);
                    Arrays.fill(usd, 0, usdLength, false);
                    boolean found = false;

                    qi = sub.bondidx[i];

                    // The same backtracking as in testNode, but over border bonds and without the
                    // absorbed-neighbour case. If no one-to-one assignment of the query bonds to
                    // border bonds exists, the part is prohibited.
                    while (notFinishedBacktrack) {
                        if (dep < sub.abonds[i]) {
                            found = false;
                            while (!found && sub.ind[dep] < borderNeigh[0].length) {
                                found = !usd[sub.ind[dep]] &&
                                        areCompatibleBondsAndMapped(qi +
                                        dep, bInd[sub.ind[dep]]) &&
                                        isCompatibleWithTheRest2(dep, bInd);
                                sub.ind[dep]++;
                            }
                            if (found) {
                                sub.ind[dep]--;
                                usd[sub.ind[dep]] = true;
                                dep++;
                            } else {
                                sub.ind[dep] = 0;
                                if (--dep >= 0) {
                                    usd[sub.ind[dep]] = false;
                                    sub.ind[dep]++;
                                } else {
                                    qHgMatcher.prohibitMatching(qHgMatcher.getCriticalAtom(
                                            c, 0));
                                    changed = true;
                                    notFinishedBacktrack = false;
                                }
                            }
                        } else {
                            notFinishedBacktrack = false;
                        }
                    }
                }
            } // End of cycle through critical parts

            // The flag accumulates over query atoms; once any row is empty and such rows are
            // prohibited, refinement stops with changed reset to false.
            foundZeroLineInMap |= checkZeroLine(i);

            if (foundZeroLineInMap && isZeroLineProhibited) {
                changed = false;
                return;
            }

            //end of cycle for query side HG matchers
        }

    }

    protected boolean checkMapOfMatched() {
        for (int i = 0; i < depth; i++) {
            // idx stores each matched target index plus one, hence the subtraction.
            if (!getMap(i, idx[i] - 1)) {
                foundZeroLineInMap = true;
                return false;
            }
        }
        return true;
    }

    @Override
    protected void clearAmbiguousHits() {
        if (homologySub == null) {
            return;//no query side homology searcher
        }
        IntVector ambigHom = new IntVector();

        // Only query homology atoms bonded to another query homology atom are collected, since
        // adjacent groups could both claim the same target atoms.
        for (int i = 0; i < qryAtoms; i++) {
            if (homologySub.isHomologyAtom(i)) {
                int[] neighbV = getNeighbours(i, true);
                for (int neigh : neighbV) {
                    if (homologySub.isHomologyAtom(neigh)) {
                        ambigHom.add(i);
                        break;
                    }
                }
            }
        }
        if (ambigHom.size() == 0) {
            return;
        }

        int[] ambigHomV = ambigHom.toArray();
        int firstQInd;
        for (int t = 0; t < strAtoms; t++) {
            if (isHomologyAtom(t)) {
                continue;
            }
            firstQInd = -1;

            // For each plain target atom, the first collected query atom (lowest index) whose cell
            // is set keeps it, and every later one prohibits it. For example, if adjacent query
            // groups 3 and 4 both map to target 7, group 4's matcher prohibits 7.
            for (int q : ambigHomV) {
                if (getMap(q, t)) {
                    if (firstQInd == -1) {
                        firstQInd = q;
                    } else {
                        homologySub.homologyMatchers[q].prohibitMatching(t);
                    }
                    continue;
                }
            }
        }
    }

    private boolean checkZeroLine(int i) {
        logger.finest("Checking Zero line for atom:" + i);

        // A matched homology query atom whose chosen cell was cleared counts as an empty line even
        // if other cells in its row remain.
        if (homologySub != null && homologySub.isHomologyAtom(i)) {
            if (i < depth && !getMap(i, idx[i] - 1)) {
                return true;
            }
        }
        for (int j = 0; j < strAtoms; j++) {
            if (getMap(i, j)) {
                return false;
            }
        }
        return true;
    }

    private void refineNeighboursMap(int q, int t) {


        // Only called from addToHit when homologySub is set. Every other query homology atom not
        // bonded to q is barred from the target neighbours of t.
        if (!(homologySub == null && !isHomologyAtom(t))) {
            int[] qNeighbours = getNeighbours(q, true); //query side neighbours
            int[] tNeighbours = getNeighbours(t, false); //target side neighbours
            //we are prohibiting target side neighbours to match with HG atoms if it is possible

            for (int i = 0; i < homologySub.matomLength; i++) {

                if (i != q && homologySub.isHomologyAtom(i) &&
                    !ArrayTools.foundInArray(qNeighbours, i)) {
                    for (int tNeigh : tNeighbours) {
                        homologySub.homologyMatchers[i].prohibitMatching(tNeigh);
                    }
                }
            }
        }
    }

    private void updateHomologyMatcherMaps(int matchingInd, int hgSideInd) {
        for (int h = 0; h < homologyMatchers.length; h++) {

            // Only matchers whose column still has the matched atom's cell set are updated: the
            // matcher at hgSideInd records the atom, and every other one prohibits it.
            if (isHomologyAtom(h) && getMapToHomology(matchingInd, h)) {
                if (h == hgSideInd) {
                    homologyMatchers[h].add(matchingInd);
                } else {
                    homologyMatchers[h].prohibitMatching(matchingInd);
                }
            }
        }
    }

    @Override
    protected void removeFromHit(int q, int t, boolean afterHit) {
        super.removeFromHit(q, t, afterHit);
        if (isHomologyAtom(t)) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Removing from hit: " + q + "  homology:" + t);
            }
            // The target matcher drops q from its recorded hit so the group can be matched again
            // after backtracking.
            homologyMatchers[t].removeFromHit(q);
        }

        if (homologySub != null && homologySub.isHomologyAtom(q)) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Removing from hit: homology:" + q + "  " + t);
            }
            homologySub.homologyMatchers[q].removeFromHit(t);
            // Besides being removed, t is prohibited for q. After a hit, all targets q held in the
            // last group hit are prohibited as well, and pushMap saves the map with these changes.
            homologySub.homologyMatchers[q].prohibitMatching(t);
            if (afterHit && lastIdxAt2DHit != null) {
                for (int i : lastIdxAt2DHit[q]) {
                    homologySub.homologyMatchers[q].prohibitMatching(i);
                }
            }
            pushMap();
        }
    }

    @Override
    protected boolean isValidHit(SearchHit hit) throws SearchException {
        int[][] hit2D = hit.getGroupHit();

        // With query-side homology, a hit is rejected when, for every query atom, its target set
        // is contained in the set of some earlier hit. For example, if an earlier hit mapped q0 to
        // {5,6}, a new hit mapping q0 to {5} is dropped.
        if (homologySub != null && hits.size() > 0) {
            for (SearchHit prevHit: hits) {
                int [][] prev2DHit = prevHit.getGroupHit();
                boolean isSubsetOfPrev = true;
                for (int q = 0; q < hit2D.length; q++) {
                    int[] atomhit = hit2D[q];
                    for (int t: atomhit) {
                        int[] prevAtomHit = prev2DHit[q];
                        if (!ArrayTools.foundInArray(prevAtomHit, t)) {
                            isSubsetOfPrev = false;
                            break;
                        }
                    }
                    if (!isSubsetOfPrev) {
                        break;
                    }
                }
                if (isSubsetOfPrev) {
                    
                    return false;
                }
            }
        }
        return super.isValidHit(hit);
    }

    @Override
    protected boolean isValidFullFragmentHit(int[] hit) {

        if (!searchOptions.isFullFragment()) {
            return true;
        }

        for (int i = 0; i < matomLength; i++) {
            int origAtomIdx = atomIdxInAtomsArray[i];
            // Atoms without an original atom index and atoms of type code 1 are ignored, both as
            // covered atoms and as neighbours.
            if (origAtomIdx < 0 || matom[i] == 1) {
                continue;
            }

            int q = getMatchingQuery(hit, i);
            // For each atom covered through a homology group on either side, an unmatched
            // neighbour that passes isCompatibleWithAll makes the hit fail.
            if (q != -1 && (isHomologyAtom(i) || homologySub != null && homologySub.isHomologyAtom(q))) {

                int[] neighBV = getNeighbours(i, false);
                for (int n : neighBV) {
                    int origAtomIdxN = atomIdxInAtomsArray[n];
                    if (origAtomIdxN < 0 || matom[n] == 1) {
                        continue;
                    }
                    if (getMatchingQuery(hit, n) == -1) {
                        if (isCompatibleWithAll(origAtomIdxN, hit)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected boolean isValidHitInner(SearchHit hit) throws SearchException {

        if (!isValidFullFragmentHit(hit.getSingleHit())) {
            logger.fine("isValidFullFragmentHit() fails");
            return false;
        }

        // Every matcher on both sides must pass its finalCheck before the inherited checks run.
        for (HomologyMatcher m : homologyMatchers) {
            if (m != null && !m.finalCheck()) {
                return false;
            }
        }


        if (homologySub != null) {
            for (HomologyMatcher m : homologySub.homologyMatchers) {
                if (m != null && !m.finalCheck()) {
                    return false;
                }
            }

        }

        return super.isValidHitInner(hit);
    }

    public boolean isQuerySide() {
        return _IAmTheQuery;
    }

    public int getBondCount(int atomIdx, boolean otherSide) {
        // The otherSide flag selects the counterpart searcher, letting a matcher read either
        // molecule through one method; the accessors below follow the same rule.
        StructureSearch searcher = otherSide ? other : this;
        return searcher.abonds[atomIdx];
    }

    // Hidden hydrogens are not counted
    public int getMarkushBondCount(int matomIdx) {
        int atomIdx = atomIdxInAtomsArray[matomIdx];
        // The count is taken from the atom in the Markush diagram, reached through the original
        // atom index, rather than from the search arrays.
        int markushAtomIdx = sg.getOrigAtomIndex0(atomIdx);
        MolAtom atom = markushDiagram.getAtom(markushAtomIdx);
        return MolImportUtil.countBondsAndAttachments(atom)
               - atom.getExplicitHcount();
    }

    public int getAtomCount(boolean otherSide) {
        StructureSearch searcher = otherSide ? other : this;
        return searcher.matomLength;
    }

    public int getAtomCountMatched() {
        return other.matomLength;
    }

    /**
     * Returns false whenever the counterpart is not a HomologySGSearch, e.g. the plain Markush sub
     * created when query homology is off.
     */
    public boolean isOtherAtomHomology(int i) {

        if (other instanceof HomologySGSearch &&
            ((HomologySGSearch) other).
                isHomologyAtom(i)) {
            return true;
        } else {
            return false;
        }
    }

    public int getRingIndex(int i) {
        int origAtomIdx = other.atomIdxInAtomsArray[i];
        // Returns -1 for atoms without an original atom; otherwise the index comes from the
        // homology ring classifier of the counterpart molecule.
        return (origAtomIdx < 0 ? -1 : homologyRingClassifier.getRingIndex(origAtomIdx));
    }

    public int[] getRing(int ringIndex) {
        int[] atomIdx = homologyRingClassifier.getRing(ringIndex);
        IntVector matomV = new IntVector();

        // Ring atoms without a matom entry are dropped, so the result may be shorter than the
        // ring.
        for (int i = 0; i < atomIdx.length; i++) {
            int matomIdx = other.idxAtomInMatomArray[atomIdx[i]];
            if (matomIdx >= 0) {
                matomV.add(matomIdx);
            }
        }

        return matomV.toArray();
    }

    public int getImplHCountQ(int matomIdx) {
        if (implHCountQ == null) {
            // Created on first use with the counterpart's atom count and filled with -1; each
            // entry is read from the atom once and then served from the cache.
            implHCountQ = ArrayTools.initArray(implHCountQ, getAtomCountMatched(), -1);
        }
        if (implHCountQ[matomIdx] == -1) {
            int origAtomIdx = other.atomIdxInAtomsArray[matomIdx];
            implHCountQ[matomIdx] = (origAtomIdx < 0 ? 0 :
                                     other.atoms[origAtomIdx].getImplicitHcount());
        }
        return implHCountQ[matomIdx];
    }

    public int getBTypeBetweenAtomsMatched(int fro, int to) {
        int bondNum = other.abonds[fro];
        int bondOffset = other.bondidx[fro];

        // Scans fro's bonds on the counterpart side; returns -1 when the two atoms are not bonded.
        for (int b = bondOffset; b < bondOffset + bondNum; b++) {
            if (other.bto[b] == to) {
                return other.btyp[b];
            }
        }

        return -1;
    }

    public int getAtomTypeMatched(int q, boolean otherSide) {
        StructureSearch searcher = otherSide ? other : this;
        return searcher.matom[q];
    }

    public int getIsotopeMatched(int q, boolean otherSide) {
        StructureSearch searcher = otherSide ? other : this;
        // A missing isotope array is treated as isotope 0 for every atom.
        if (searcher.isotope == null) {
            return 0;
        }
        return searcher.isotope[q];
    }

    public int getBondType(int atomIdx, int bIdx, boolean otherSide) {
        StructureSearch searcher = otherSide ? other : this;
        int bondOffset = searcher.bondidx[atomIdx];
        // bIdx is the position within the atom's own bond list, not a global bond index.
        return searcher.btyp[bondOffset + bIdx];
    }

    public int getNeighAtomMatched(int atomIdx, int bIdx) {
        int bondOffset = other.bondidx[atomIdx];
        return other.bto[bondOffset + bIdx];
    }

    public int[] getNeighbours(int a, boolean otherSide) {

        StructureSearch searcher = otherSide ? other : this;

        int bondNum = searcher.abonds[a];
        int[] ret = new int[bondNum];

        int bondOffset = searcher.bondidx[a];

        // Search other neighbours
        for (int bondInd = bondOffset; bondInd < bondOffset + bondNum; bondInd++) {
            // Copies the contiguous slice of bto holding the atom's bond partners, in bond order.
            ret[bondInd - bondOffset] = searcher.bto[bondInd];
        }

        return ret;
    }

    public int getMaxNeighbour(int a, boolean otherSide) {
        int[] neigh = getNeighbours(a, otherSide);
        // -1 for an atom without bonds, which refineForHomologies treats as ready at any depth.
        if (neigh == null || neigh.length == 0) {
            return -1;
        }
        int max = neigh[0];
        for (int i : neigh) {
            max = (max < i) ? i : max;
        }
        return max;
    }

    /**
     * Sets coord.(otherInd, hgInd) on common map which belongs to a different searcher
     * than the hg. matcher. Otherwise it changes the coordinate of its own map.
     * @param otherInd Index of non-homology atom.
     * @param hgInd Index of homology-group atom.
     */
    public void setMapToHomology(int otherInd, int hgInd, boolean value) {
        // The map has query rows and target columns and belongs to the target-side searcher. On
        // the query side hgInd is a query atom, so the cell is written as (hgInd, otherInd) in the
        // counterpart's map.
        if (this._IAmTheQuery) {
            other.setMap(hgInd, otherInd, value);
        } else {
            setMap(otherInd, hgInd, value);
        }
    }

    /**
     * Returns the value which is by coord.(otherInd, hgInd) on common map which
     * belongs to a different searcher than <em>this</em> and <em>this</em> has
     * a HomologyMatcher which has HG with index hgInd
     * @param otherInd
     * @param hgInd
     * @return True only if mapping if value of coord.(otherInd, hgInd) is true
     */
    public boolean getMapToHomology(int otherInd, int hgInd) {
        if (this._IAmTheQuery) {
            return other.getMap(hgInd, otherInd);
        } else {
            return getMap(otherInd, hgInd);
        }
    }

    @Override
    protected int[] getQHomologyHits(int hgInd, int firstHit) {
        // For a query homology atom, every target atom still set in its row is returned as the
        // group's hit.
        if (homologySub != null && homologySub.isHomologyAtom(hgInd)) {
            IntVector mappableAtoms = new IntVector();

            for (int i = 0; i < strAtoms; i++) {
                if (getMap(hgInd, i)) {
                    mappableAtoms.add(i);
                }
            }
            return mappableAtoms.toArray();
        } else {
            return super.getQHomologyHits(hgInd, firstHit);
        }
    }

    public HomologyMatcher getOthersHomologyMatcher(int i) {
        // Returns null for counterpart atoms without a matcher.
        if (isOtherAtomHomology(i)) {
            return ((HomologySGSearch) other).homologyMatchers[i];
        }
        return null;
    }

    /**
     * @return true if atom with index atomInd taking part in an
     * already certain hit
     */
    public final boolean isAtomAlreadyMatched(int atomInd) {
        // On the target side an index below depth counts as matched, because query atoms are
        // matched in index order. Otherwise the index is looked for among the first depth entries
        // of idx, each stored as matched index plus one.
        if (!_IAmTheQuery) {
            return atomInd < depth;

        } else {
            for (int i = 0; i < depth; i++) {
                if ((idx[i] - 1) == atomInd) {
                    return true;
                }
            }
            return false;
        }
        
    }
    
    public boolean canBeNonMapped(int currAtom) {
        return false;
    }
}
