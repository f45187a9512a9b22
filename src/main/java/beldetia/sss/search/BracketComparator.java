/*
 * Checks during substructure search that matched atoms agree in their mixture and polymer Sgroup
 * (bracket) memberships. initialize lazily builds, per atom, the list of relevant Sgroup indices
 * for query and target and a component number per Sgroup, plus sgMap, a query-by-target cache of
 * Sgroup pair results. compareAtoms tests one candidate atom pair by comparing their lists
 * position by position, filling the cache on first use. compareHit then checks the newest pair of
 * a hit against every earlier pair, so that shared, distinct and sibling brackets stay consistent.
 * setQuery and setTarget mark a side stale so the next check rebuilds it.
 */
package beldetia.sss.search;

import beldetia.enumeration.bracket.MixtureUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.bracket.MixtureSearchUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * A <code>BracketComparator</code> expansion module 
 * that checks Sgroup matching conditions.
 */
public class BracketComparator extends MolComparator {

    /**
     * Per original query atom, the indices of the relevant Sgroups it belongs to, with descendants
     * listed before their ancestors.
     */
    protected int[][] qSgInd = null;
    private boolean isQInitialized = false;
    /**
     * Component number per query Sgroup index, used to keep sibling order in compareHit.
     */
    protected int[] qSgCom = null;

    /**
     * The target counterpart of qSgInd, filled the same way.
     */
    protected int[][] tSgInd = null;
    private boolean isTInitialized = false;
    /**
     * The target counterpart of qSgCom.
     */
    protected int[] tSgCom = null;
    /**
     * Cache indexed [query Sgroup][target Sgroup]: -1 not yet compared, 1 matching, 0 not
     * matching; it is rebuilt whenever either side changes, since each entry depends on both.
     */
    private int[][] sgMap = null;

    private boolean checkMix = false;
    private boolean checkPoly = false;
    /**
     * Sgroup types that initSgroupData records on atoms; Sgroups of other types are still visited
     * for their children but not listed.
     */
    IntVector neededTypes = null;
    
    private boolean isPerfectSearch = false;

    boolean isUseful(Molecule q, StructureSearch s) {
        // Stores both option flags as a side effect before deciding whether the query holds a
        // bracket kind that an enabled option checks.
        checkMix = s.getSearchOptions().isMixSgroupMatching();
        checkPoly = s.getSearchOptions().isPolymerMatching();
        return (checkMix && MixtureUtil.hasComponentSgroup(q)) ||
                (checkPoly && PolymerUtil.hasPolymerSgroup(q));
    }

    public int isUsefulForQuery() {
        // Returns 1 only when the query has neither component nor polymer Sgroups, else 0.
        if (!MixtureUtil.hasComponentSgroup(query) && 
                !PolymerUtil.hasPolymerSgroup(query)) {
            return 1;
        }
        return 0;
    }

    public int isUsefulForTarget() {
        // Returns 2 only when the target has neither kind, else 0.
        if (!MixtureUtil.hasComponentSgroup(target) && 
                !PolymerUtil.hasPolymerSgroup(target)) {
            return 2;
        }
        return 0;
    }

    public void setQuery(Molecule q) {
        super.setQuery(q);
        // Only the flag is cleared; the data is rebuilt on the next compareAtoms or compareHit
        // call.
        isQInitialized = false;
    }

    public void setTarget(Molecule t) {
        super.setTarget(t);
        isTInitialized = false;
    }

    final void initialize() {
        // Shared state is rebuilt if either side is stale, so the cache never keeps results from a
        // previous query or target.
        if (!isQInitialized || !isTInitialized) {
            checkMix = searcher.getSearchOptions().isMixSgroupMatching();
            checkPoly = searcher.getSearchOptions().isPolymerMatching();
            neededTypes = new IntVector();
            if (checkMix) {
                MixtureUtil.getRelevantTypes(neededTypes);
            }
            if (checkPoly) {
                PolymerUtil.getRelevantTypes(neededTypes);
            }
            // Sized from the current Sgroup counts and filled with -1, marking every pair as
            // uncompared.
            sgMap = new int[query.getSgroupCount()][target.getSgroupCount()];
            for (int i = 0; i < sgMap.length; i++) {
                sgMap[i] = ArrayTools.initArrayAndFill(sgMap[i], sgMap[i].length, -1);
            }

            isPerfectSearch = searcher.getSearchOptions().isPerfectSearchType();
        }

        // Each side's atom lists and component numbers are rebuilt only when that side changed.
        if (!isQInitialized) {
            qSgInd = initSgroupData(query, qSgInd, neededTypes);
            qSgCom = initComponentNum(query, qSgCom);

            isQInitialized = true;
        }

        if (!isTInitialized) {
            tSgInd = initSgroupData(target, tSgInd, neededTypes);
            tSgCom = initComponentNum(target, tSgCom);

            isTInitialized = true;
        }
    }

    private int[] initComponentNum(Molecule m, int[] sgCom) {
        // The passed array is not read; a new array with one component number per Sgroup index is
        // returned.
        int sgNum = m.getSgroupCount();
        int[] compNum = new int[sgNum];
        for (int i = 0; i < sgNum; i++) {
            Sgroup sg = m.getSgroup(i);
            compNum[i] = MixtureUtil.getComponentNum(sg);
        }
        return compNum;
    }

    public static int[][] initSgroupData(Molecule m, int[][] sgInd, IntVector types) {
        int sgNum = m.getSgroupCount();
        // Lists are indexed by atom position and sized by the atom count of getGraphUnion.
        int aNum = m.getGraphUnion().getAtomCount();

        boolean[] doneSg = new boolean[sgNum];
        doneSg = ArrayTools.initArray(doneSg, sgNum);
        IntVector[] tempInd = new IntVector[aNum];
        for (int i = 0; i < aNum; i++) {
            tempInd[i] = new IntVector();
        }

        // Sgroups already handled through a parent's recursion are skipped, so each Sgroup is
        // processed once.
        for (int i = 0; i < sgNum; i++) {
            if (doneSg[i])
                continue;
            setAtomsSgData(m.getSgroup(i), tempInd, m, doneSg, types);
        }
        sgInd = new int[aNum][];
        for (int i = 0; i < aNum; i++) {
            sgInd[i] = tempInd[i].toArray();
        }
        return sgInd;
    }

    private static void setAtomsSgData(Sgroup sgroup, IntVector[] tempInd, Molecule m, boolean[] doneSg, IntVector types) {
        int sgInd = -1;
        // The index is found by identity, so an Sgroup not held by m fails with
        // IllegalArgumentException.
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (m.getSgroup(i) == sgroup) {
                sgInd = i;
                break;
            }
        }
        if (sgInd == -1) {
            throw new IllegalArgumentException("Bad sgroup structure.");
        }

        if (doneSg[sgInd]) {
            return; // not needed
        }
        // Marked before descending, so no Sgroup is handled twice.
        doneSg[sgInd] = true;

        // Children are handled first, so on every shared atom a child's index comes before its
        // parent's; an atom in S1 nested in S2 gets the list {S1, S2} when both types are needed.
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            setAtomsSgData(sgroup.getChildSgroup(i), tempInd, m, doneSg, types);
        }

        int type = sgroup.getType();
        if (!types.contains(type)) {
            return; // not needed
        }

        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            MolAtom atom = sgroup.getAtom(i);
            int aInd = m.indexOf(atom); //expensive
            tempInd[aInd].add(sgInd);
        }
    }

    public boolean compareAtoms(int a1, int a2) {
        initialize();

        // getOrig atoms here
        int oaq1 = getOrigQueryAtomOrNeighbour(a1);
        int oat1 = getOrigTargetAtomOrNeighbour(a2);

        // If either atom has no original atom or neighbour (-1), the pair is accepted without
        // Sgroup checks.
        if (oaq1 != -1 && oat1 != -1) {

            int[] qSgV = qSgInd[oaq1];
            int[] tSgV = tSgInd[oat1];

            // A query atom in more relevant Sgroups than its target atom cannot match; this also
            // gives every query position a target entry.
            if (qSgV.length > tSgV.length) {
                return false;
            }

            boolean matching = true;
            int level = 0;
            // Lists are compared at equal positions, so the k-th Sgroup of the query atom must
            // match the k-th of the target atom.
            for (level = 0; (level < qSgV.length) && matching; level++) {
                int qInd = qSgV[level];
                int tInd = tSgV[level];
                if (sgMap[qInd][tInd] != 1) {
                    // -1: this pair of Sgroups has not been compared yet
                    if (sgMap[qInd][tInd] == -1) {
                        Sgroup qSg = query.getSgroup(qInd);
                        Sgroup tSg = target.getSgroup(tInd);

                        // Only polymer and mixture query Sgroups are evaluated; for any other kind
                        // the entry stays -1 and counts as matching.
                        if (PolymerUtil.isPolymerSgroup(qSg)) {
                            sgMap[qInd][tInd] = PolymerMatcher.areMatching(qSg, tSg, searcher.getSearchOptions()) ? 1 : 0;
                        } else if (MixtureUtil.isMixForSgroup(qSg)) {
                            sgMap[qInd][tInd] = MixtureSearchUtil.areMatching(qSg, tSg, qSgCom[qInd], tSgCom[tInd]) ? 1 : 0;
                        }

                        // A structural match is downgraded to 0 when the attached data Sgroups
                        // differ under the chosen option.
                        if (sgMap[qInd][tInd] == 1 && !areMatchingAttachedData(qSg, tSg)) {
                            sgMap[qInd][tInd] = 0;
                        }
                    }
                    matching = sgMap[qInd][tInd] != 0;
                }
            }
            if (!matching) {
                // After a failure, every pair from position 0 through the failing one is cached as
                // 0; e.g. failing at position 1 ends the loop with level 2 and marks positions 0
                // and 1.
                for (int i = 0; i <= level - 1; i++) {
                    sgMap[qSgV[i]][tSgV[i]] = 0;
                }
            }

            if (searcher.polymerSU != null) {
                // The crossing check runs even when the bracket check already failed, but the &=
                // keeps a false result.
                matching &= searcher.polymerSU.compareCrossings(oaq1, oat1);
            }

            return matching;
        } else {
            return true;
        }
    }

    private boolean areMatchingAttachedData(Sgroup qSg, Sgroup tSg) {
        int attMatching = searcher.getSearchOptions().getAttachedDataMatch();
        // Option value 0 skips the check, 2 asks for an exact match and any other value for a
        // non-exact one.
        if (attMatching == 0) {
            return true;
        }
        boolean isExactMatch = attMatching == 2;
        ArrayList<DataSgroup> qList = new ArrayList<DataSgroup>();
        ArrayList<DataSgroup> tList = new ArrayList<DataSgroup>();

        // Only direct DataSgroup children are collected; deeper descendants are not examined.
        for (int i = 0; i < qSg.getChildSgroupCount(); i++) {
            Sgroup ch = qSg.getChildSgroup(i);
            if (ch instanceof DataSgroup) {
                qList.add((DataSgroup)ch);
            }
        }
        for (int i = 0; i < tSg.getChildSgroupCount(); i++) {
            Sgroup ch = tSg.getChildSgroup(i);
            if (ch instanceof DataSgroup) {
                tList.add((DataSgroup)ch);
            }
        }

        return DataSgroupComparator.areCompatibleLists(qList, tList, isExactMatch);
    }

    private int getOrigTargetAtomOrNeighbour(int a2) {
        // Falls back to the neighbour mapping only when there is no original atom; -1 means
        // neither exists.
        int oat1 = getOrigTargetAtom(a2);
        if (oat1 == -1) {
            oat1 = getOrigTargetNeighbour(a2);
        }
        return oat1;
    }

    private int getOrigQueryAtomOrNeighbour(int a1) {
        int oaq1 = getOrigQueryAtom(a1);
        if (oaq1 == -1) {
            oaq1 = getOrigQueryNeighbour(a1);
        }
        return oaq1;
    }

    public int getSearchIndOfAtom(int a1, boolean isQuery) {
        // Query indices come from searcher.sub, target indices from the searcher itself.
        return isQuery ? searcher.sub.idxAtomInMatomArray[a1] : searcher.idxAtomInMatomArray[a1];
    }

    /**
     * Checks that the bracket memberships of the last matched atom pair are
     * consistent with those of the previously matched atom pairs.
     */
    public boolean compareHit(int[] internalHit, int internalHitLength) {
        initialize();

        // The last query position is internalHitLength - 1, and internalHit stores target indices
        // plus one, hence the - 1.
        int lqii = internalHitLength - 1;
        int ltii = internalHit[internalHitLength - 1] - 1;
        int lqmi = getOrigQueryAtomOrNeighbour(lqii);
        int ltmi = getOrigTargetAtomOrNeighbour(ltii);
        if (lqmi != -1 && ltmi != -1) {

            int lqbl = qSgInd[lqmi].length;

            int level = 0;
            // Every earlier pair is checked against the newest one, returning false at the first
            // conflict.
            for (int i = 0; i < internalHitLength - 1; i++) {
                int cqmi =  getOrigQueryAtomOrNeighbour(i); //current query matching index
                int ctii = internalHit[i] - 1;
                int ctmi = getOrigTargetAtomOrNeighbour(ctii); //current target matching index
                if (ctmi != -1 && cqmi != -1) {
                    // The two query lists are aligned at their ends: position j of the current
                    // atom pairs with position lqbl - cqbl + j of the last atom, and the walk
                    // moves toward position 0; e.g. lengths 2 and 3 pair 1 with 2, then 0 with 1,
                    // while level lowers the starting position of later walks.
                    int cqbl = qSgInd[cqmi].length;

                    // if there is incompatibility in the upper brackets, no matching
                    if (!checkTargetUpperBrackets(cqmi, lqmi, ctmi, ltmi)) {
                        return false;
                    }

                    // walk the brackets of the current and the last atom from the inside out
                    for (int j = cqbl - 1 - level; (j >= 0) && (lqbl - cqbl + j >= 0); j--) {
                        int cQSg = qSgInd[cqmi][j];
                        int lastQBracketDepth = lqbl - cqbl + j;
                        int lQSg = qSgInd[lqmi][lastQBracketDepth];
                        // Target Sgroups are taken at the same positions as the query Sgroups they
                        // are compared with.
                        int cTSg = tSgInd[ctmi][j];
                        int lTSg = tSgInd[ltmi][lastQBracketDepth];
                        if (cQSg == lQSg) { // same query bracket requires the same target bracket
                            if (cTSg != lTSg) {
                                return false;
                            }
                            level++;
                        } else {
                            // different query brackets require different target brackets
                            if (cTSg == lTSg) {
                                return false;
                            }
                            // sibling brackets under the same upper bracket: component order must be kept
                            if ((j < cqbl - 1) && (lastQBracketDepth < lqbl - 1)
                                    && qSgInd[cqmi][j+1] == qSgInd[lqmi][lastQBracketDepth+1]) {
                                // Sibling components must be ordered alike: query components 1 and
                                // 2 reject target components 3 and 2, while equal target numbers
                                // pass.
                                int cQCom = qSgCom[cQSg];
                                int lQCom = qSgCom[lQSg];
                                int cTCom = tSgCom[cTSg];
                                int lTCom = tSgCom[lTSg];

                                if (cQCom > lQCom && cTCom < lTCom || cQCom < lQCom && cTCom > lTCom) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            // After all pairs pass, the polymer check on the whole hit can still reject it.
            if (searcher.polymerSU != null) {
                if (!searcher.polymerSU.checkHit(internalHit, internalHitLength)) {
                    return false;
                }
            }
            return true;
        } else
            return true;
    }

    private boolean checkTargetUpperBrackets(int cqmi, int lqmi, int ctmi, int ltmi) {
        // Entries beyond the query list length are target Sgroups with no query counterpart;
        // either neither atom has one, or both must have the same Sgroup at that first extra
        // position. E.g. query lengths 1 and 1 with target lengths 2 and 1 give false.
        int currLen = qSgInd[cqmi].length;
        int lastLen = qSgInd[lqmi].length;

        if (tSgInd[ctmi].length <= currLen && tSgInd[ltmi].length <= lastLen) {
            return true;
        }

        if (tSgInd[ctmi].length > currLen && tSgInd[ltmi].length > lastLen) {
            // if both has upper brackets, then must the same
            return tSgInd[ctmi][currLen] == tSgInd[ltmi][lastLen];
        }

        // if one has, but the other not -> un-match
        return false;
    }
}
