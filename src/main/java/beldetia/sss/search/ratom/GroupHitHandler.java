/*
 * Decides whether a group hit, one array of target atom indexes per query atom, is acceptable.
 * LigandHandler first turns the hit into R ligands, then R atoms that share an R id can be
 * required to carry matching ligands. Optionally, the query is rebuilt with the ligands fused in
 * and searched again with its non-R atoms pinned to their hit atoms. setSearchOptions, setQuery
 * and setTarget must run before isValidGroupHit. The two MolSearch helpers are created on first
 * use and then reused, and both write their search type into the shared searchOptions.
 */
package beldetia.sss.search.ratom;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class GroupHitHandler {
    private static final Logger logger = Logger.getLogger(GroupHitHandler.class.getName());

    /**
     * Private copy of the options; the three flags below start from its defaults and are re-read
     * whenever setSearchOptions copies new values in.
     */
    private MolSearchOptions searchOptions = new MolSearchOptions();
    private boolean bridgingRAllowed = searchOptions.isBridgingRAllowed();
    private boolean RLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
    private boolean fullSearch = searchOptions.getSearchType() == 4;
    private MolSearch fullSearcher = null;
    private MolSearch ligandSearcher = null;
    private Molecule query = null;
    private Molecule target = null;
    private int[] excludedTargetAtoms = null;

    // For each Rgroup atom I it maps to an earlier Rgroup atom
    // that has the same R id, or to itself; other atoms map to -1.
    // Stays null if no two Rgroup atoms share an R id.
    private int[] querySameRMap = null;
    /**
     * querySameRMap is built lazily on the first equality check; this flag tells a map that is not
     * yet built apart from one left null because no R id repeats.
     */
    private boolean querySameRMapInited = false;
    /**
     * Cleared by setTarget so that isMatching hands the new target to fullSearcher once, not on
     * every call.
     */
    private boolean targetInitialized = false;

    private LigandHandler ligandHandler = new LigandHandler();

    public void setSearchOptions(SearchOptions options) {
        options.clonecopy(searchOptions);
        this.bridgingRAllowed = searchOptions.isBridgingRAllowed();
        this.RLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
        this.fullSearch = searchOptions.getSearchType() == 4;
    }

    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        this.query = query;
        querySameRMap = null;
        querySameRMapInited = false;
        ligandHandler.setQuery(query);
        ligandHandler.setExcludedQueryAtoms(excludedQueryAtoms);
    }

    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.target = target;
        this.excludedTargetAtoms = excludedTargetAtoms;
        targetInitialized = false;
        ligandHandler.setTarget(target);
    }

    /**
     * Example: R1 at index 1, R2 at 2 and R1 at 3 give map[1]=1, map[2]=2, map[3]=1, and -1
     * elsewhere. The test map[j]==j skips non-R atoms and atoms already linked, so every link
     * points to the first atom of its R id, and R ids of zero or less never link. The array is
     * published only once a link is found.
     */
    private void initQuerySameRMap() {
        int[] map = null;
        int count = query.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = query.getAtom(i);
            // Rgroup atom
            if (atom.getAtno() == 134) {
                int rid = atom.getRgroup();
                if (map == null) {
                    map = new int[count];
                    Arrays.fill(map, -1);
                    map[i] = i;
                } else {
                    map[i] = i;
                    if (rid > 0) {
                        for (int j = 0; j < i; j++) {
                            if (map[j] == j && query.getAtom(j).getRgroup() == rid) {
                                map[i] = j;
                                querySameRMap = map;
                                break;
                            }
                        }
                    }
                }
            }
        }
        querySameRMapInited = true;
    }

    public boolean isValidGroupHit(int[][] groupHit, boolean checkMatching) throws SearchException {
        // Ligand conversion is skipped unless checkMatching, search type 4, or an equality check
        // that may still find shared R ids calls for it. Once the map is known to be null the
        // check cannot fail, so the hit passes untouched.
        if (checkMatching || fullSearch || (RLigandEqualityCheck && (!querySameRMapInited || querySameRMap != null))) {
            if (!ligandHandler.convertToLigands(groupHit, fullSearch)) {
                logger.fine("convertToLigands() failed");
                return false;
            }
            if (RLigandEqualityCheck && !checkRLigandEquality()) {
                logger.fine("checkRLigandEquality() failed");
                return false;
            }
            if (checkMatching && !isMatching(groupHit)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the map from the highest index down, so the first atom met for each leader t is the
     * highest member of its group. Every member j between t and that atom is then matched against
     * t's ligand with ligandSearcher, with t's ligand set as target once per group. Identical or
     * both-empty ligands need no search, and any failed match rejects the hit.
     */
    private boolean checkRLigandEquality() throws SearchException {
        if (!querySameRMapInited) initQuerySameRMap();
        if (querySameRMap == null) return true;

        Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
        boolean[] processed = new boolean[querySameRMap.length];
        for (int i = querySameRMap.length - 1; i >= 0; i--) {
            int t = querySameRMap[i];
            if (t != -1 && t != i && !processed[t]) {
                assert t < i;
                assert querySameRMap[t] == t;
                Molecule targetLigand = queryToRLigand[t];
                for (int j = i; j > t; j--) {
                    if (querySameRMap[j] == t) {
                        Molecule queryLigand = queryToRLigand[j];

                        if (queryLigand == targetLigand || (queryLigand.isEmpty() && targetLigand.isEmpty()))
                            continue;

                        if (ligandSearcher == null) {
                            ligandSearcher = new MolSearch();
                            searchOptions.setSearchType(5);
                            ligandSearcher.setSearchOptions(searchOptions);
                        }
                        if (!processed[t]) {
                            ligandSearcher.setTarget(targetLigand);
                            processed[t] = true;
                        }
                        ligandSearcher.setQuery(queryLigand);
                        if (!ligandSearcher.isMatching()) {
                            return false;
                        }
                    }
                }
                // Marks the group done even when every member was skipped, so lower members of the
                // same group do not repeat the pass.
                processed[t] = true;
            }
        }
        return true;
    }

    /**
     * Builds the full query from a clone. For each R atom with a ligand, a cloned fragment is
     * fused in. Each single-bonded attachment atom is then swapped for a copy of the query bond
     * from the R atom to the query atom it names, now joining the fragment atom to that query
     * atom, and finally the R atom is dropped.
     */
    private boolean isMatching(int[][] groupHit) throws SearchException {
        if (fullSearcher == null) {
            fullSearcher = new MolSearch();
            searchOptions.setSearchType(7);
            fullSearcher.setSearchOptions(searchOptions);
        }
        if (!targetInitialized) {
            fullSearcher.setTarget(target, excludedTargetAtoms);
            targetInitialized = true;
        }
        Molecule fullQuery = query.cloneMolecule();

        MolAtom[] baseQueryAtoms = fullQuery.getAtomArray();
        ArrayList<MolAtom> anyAtoms = new ArrayList<MolAtom>();
        Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
        for (int i = 0; i < queryToRLigand.length; i++) {
            if (queryToRLigand[i] == null) continue;
            // With bridging R allowed, one ligand object can serve several R atoms; it is fused
            // only at its lowest index, found by reference comparison.
            if (bridgingRAllowed && indexOf(queryToRLigand, queryToRLigand[i]) < i) continue;
            Molecule fragment = queryToRLigand[i].cloneMolecule();
            LigandHandler.getAttachmentAtoms(anyAtoms, fragment);
            fullQuery.fuse(fragment, false);
            for (MolAtom anyAtom : anyAtoms) {
                int queryIndex = LigandHandler.getAttachQueryIndex(anyAtom);
                MolAtom baseQueryLigand = baseQueryAtoms[queryIndex];
                assert(anyAtom.getBondCount() == 1);
                MolAtom attachAtom = anyAtom.getBond(0).getOtherAtom(anyAtom);
                MolBond attachQueryBond = baseQueryAtoms[i].getBondTo(baseQueryLigand);
                MolBond attachBond = attachQueryBond.cloneBond(attachAtom, baseQueryLigand);
                fullQuery.removeAtom(anyAtom);
                fullQuery.add(attachBond);
            }
            LigandHandler.clearAttachQueryIndexes(queryToRLigand[i]);
            fullQuery.removeAtom(baseQueryAtoms[i]);
        }
        fullSearcher.setQuery(fullQuery);
        // baseQueryAtoms keep their references through the edits, so indexOf finds each surviving
        // atom's new position. Every non-R, non-excluded query atom is pinned to its single hit
        // atom before the search of type 7.
        for (int i = 0; i < baseQueryAtoms.length; i++) {
            MolAtom atom = baseQueryAtoms[i];
            // Rgroup atom
            if (atom.getAtno() == 134) continue;
            if (ligandHandler.isExcludedQueryAtomIndex(i)) continue;
            int index = fullQuery.indexOf(atom);
            assert(index != -1);
            assert(groupHit[i].length == 1);
            fullSearcher.addMatch(index, groupHit[i][0]);
        }
        return fullSearcher.isMatching();
    }

    /**
     * Groups with more than one atom are sorted ascending in place before LigandHandler reorders
     * the hit for the target.
     */
    public void reorderGroups(int[][] groupHit) {
        for (int i = 0; i < groupHit.length; i++) {
            int[] group = groupHit[i];
            if (group.length > 1)
                Arrays.sort(group);
        }
        ligandHandler.reorderGroups(target, groupHit);
    }

    /**
     * Compares by reference, so an equal but distinct molecule is not found; returns -1 when
     * absent.
     */
    private static int indexOf(Molecule[] mols, Molecule mol) {
        for (int i = 0; i < mols.length; i++) {
            if (mols[i] == mol)
                return i;
        }
        return -1;
    }
}
