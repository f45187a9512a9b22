/*
 * Reduces a substructure query by removing its non-excluded atoms with atomic number 134, which
 * the exception messages call undefined R-atoms, and then widens each hit of the reduced query
 * back to the original query. For each removed atom the widened hit holds a connected group of
 * unmatched target atoms, an implicit-H code or an empty row. modify(Molecule, int[]) checks those
 * atoms, clears some bond flags, sets "c" and "s" query properties, removes the atoms and records
 * queryOrigToModified. extendHitToGroups then splits the uncovered target atoms into components,
 * builds candidate lists per removed atom, enumerates their combinations and pushes each accepted
 * group hit into the sorter. The state left by modify and setTarget is shared by all later calls,
 * so both must run before extendHitToGroups.
 */
package beldetia.sss.search.ratom;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.Search;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.BackTrack;
import beldetia.util.IntVector;
import beldetia.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryModifier {

    private static final Logger logger = Logger.getLogger(QueryModifier.class.getName());

    /**
     * Caps the group hits pushed by one extendHitToGroups call; enumeration stops once this many
     * are accepted, even if combinations remain.
     */
    private static final int MAX_GROUPHIT_COUNT = 5000;

    /**
     * Query given to modify; indexes in candidate lists and group hits refer to its atoms.
     */
    private Molecule origQuery = null;
    private Molecule target = null;
    /**
     * Target atom indexes left out when the uncovered atoms are collected.
     */
    private int[] targetExclude = null;
    private boolean containsRAtom = false;
    /**
     * True when clearQueryProps removed bond flags from the cloned query; passed to the handler's
     * group hit check.
     */
    private boolean hasQueryProps = false;
    /**
     * Index of each original query atom in the reduced query; entries of removed atoms are tested
     * against -1 throughout. Null until modify removes atoms, which modify(int[]) and modified()
     * depend on.
     */
    private int[] queryOrigToModified = null;
    /**
     * Mode value, default 2; other modes also offer H and implicit-H matches, and mode 4 adds an
     * empty-match option and skips component numbering.
     */
    private int undefinedRAtom = 2;
    /**
     * When false, checkQueryCompIdMaps rejects giving one component to two removed atoms.
     */
    private boolean bridgingRAllowed = false;

    private GroupHitHandler groupHitHandler = new GroupHitHandler();

    /**
     * When false, each accepted group hit goes through reorderGroups before it is pushed.
     */
    private boolean keepGroupOrder = false;

    public void setKeepGroupOrder(boolean keepGroupOrder) { this.keepGroupOrder = keepGroupOrder; }


    /**
     * Hands the options to the handler and copies the mode and bridging flag, so a later setter
     * call overrides them.
     */
    public void setSearchOptions(SearchOptions searchOptions) {
        groupHitHandler.setSearchOptions(searchOptions);
        setUndefinedRAtom(searchOptions.getUndefinedRAtom());
        setBridgingRAllowed(searchOptions.isBridgingRAllowed());
    }


    public void setUndefinedRAtom(int undefinedRAtom) { this.undefinedRAtom = undefinedRAtom; }
    public int getUndefinedRAtom() { return undefinedRAtom; }
    /**
     * True for modes 2, 3 and 4; any other value gives false.
     */
    public boolean isUndefinedRAtomMatchingGroup() {
        return undefinedRAtom == 2
            || undefinedRAtom == 3
            || undefinedRAtom == 4;
    }

    public void setBridgingRAllowed(boolean value) { bridgingRAllowed = value; }
    public boolean isBridgingRAllowed() { return bridgingRAllowed; }

    public Molecule getOrigQuery() { return origQuery; }

    /**
     * Returns the query with the undefined R-atoms removed, or the original query if it has none.
     * Throws a SearchException if (1) the query contains adjacent undefined R-atoms or
     * (2) at least one undefined R-atom has only H ligands or (3) at least one undefined R-atom
     * has query properties or (4) at least one undefined R-atom is around a stereo center or
     * (5) an undefined R-atom is adjacent to a homology group.
     */
    public Molecule modify(Molecule origQuery, int[] exclude) throws SearchException {
        // Stored before the early return, so getOrigQuery and inited reflect the last query even
        // when nothing is removed.
        this.origQuery = origQuery;
        groupHitHandler.setQuery(origQuery, exclude);

        Molecule query = null;
        HashSet<MolAtom> undefRs = null;
        // Cloning waits for the first matching atom not in exclude, so a query without one is
        // returned as is; the set holds the clone's atoms at the same indexes, since all later
        // edits go to the clone.
        for (int i = origQuery.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = origQuery.getAtom(i);
            if (atom.getAtno() == 134 && !ArrayTools.contains(exclude, i)) {
                if (query == null) {
                    query = origQuery.cloneMolecule();
                    undefRs = new HashSet<MolAtom>(query.getAtomCount());
                }
                undefRs.add(query.getAtom(i));
            }
        }
        // In this case queryOrigToModified keeps whatever value it had; only clear resets it.
        if (query == null) { return origQuery; }

        // These checks run on the clone before it is changed; the first failing one decides the
        // exception message.
        if (hasAdjacentAtoms(undefRs))
            throw new SearchException("Adjacent undefined R-atoms are not allowed in query.");
        if (hasOnlyHLigand(undefRs)) {
            throw
                new SearchException(
                    "Undefined R-atoms with only-H ligands are not allowed in query.");
        }
        if (hasQProps(undefRs)) {
            throw
                new SearchException(
                    "Undefined R-atoms with query properties are not allowed in query.");
        }
        if (hasStereo(undefRs, query)) {
            throw
                new SearchException(
                    "Undefined R-atoms around stereo centers are not allowed in query.");
        }
        if (hasAdjacentHomology(undefRs)) {
            throw
                new SearchException(
                    "Undefined R-atom adjacent to a homology group is not allowed.");
        }

        // Flags are cleared on the clone only, so origQuery keeps them.
        hasQueryProps = clearQueryProps(query);

        // Components are found while the atoms to remove are still bonded, so fragments joined
        // only through one share a number; on a conflict the original query is returned and
        // queryOrigToModified is not rebuilt.
        if (!setComponentNumbers(query)) { return origQuery; }
        // Must run before removal, because the counts include the bond to the removed atom.
        setConnectionCounts(query, undefRs);
        // Positions in this snapshot serve as original indexes for the map built below.
        MolAtom[] atomsBeforeChanges = query.getAtomArray();
        for (MolAtom undefR : undefRs) { query.removeAtom(undefR); }
        queryOrigToModified = new int[atomsBeforeChanges.length];
        for (int i = 0; i < atomsBeforeChanges.length; i++) {
            // Example: atoms C0, R1, C2 with R1 removed give the map [0, -1, 1].
            queryOrigToModified[i] = query.indexOf(atomsBeforeChanges[i]);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("modified query:\n" + query.toFormat("mrv"));
        }
        return query;
    }



    /**
     * For each bond, clears the bits under masks 0xc00 and 0xf000 (3072 and 61440 are the same
     * masks) and reports whether any bond had one set.
     */
    private static boolean clearQueryProps(Molecule mol) {
        boolean cleared = false;
        for (int j = mol.getBondCount() - 1; j >= 0; j--) {
            MolBond bond = mol.getBond(j);
            int flags = bond.getFlags();
            if ((flags & 0xc00) != 0) {
                bond.setFlags(0, 3072);
                cleared = true;
            }
            if ((flags & 0xf000) != 0) {
                bond.setFlags(0, 61440);
                cleared = true;
            }
        }
        return cleared;
    }

    /**
     * Returns true as soon as a member has a ligand that is also a member, so two bonded undefined
     * R-atoms fail the query.
     */
    private static boolean hasAdjacentAtoms(Set<MolAtom> set) {
        for (MolAtom atom : set) {
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                MolAtom ligand = atom.getLigand(i);
                if (ligand.getAtno() == 134 && set.contains(ligand)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True when any member is bonded to a pseudo atom whose alias HomologyConstants.isHomology
     * accepts with a second argument of true.
     */
    private static boolean hasAdjacentHomology(Set<MolAtom> set) {
        for (MolAtom atom : set) {
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                MolAtom ligand = atom.getLigand(i);
                if (ligand.isPseudo() && HomologyConstants.isHomology(ligand.getAliasstr(), true)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * An atom without bonds passes; an atom whose ligands all pass isH fails, so ligands with a
     * set mass number count as heavy here.
     */
    private static boolean hasOnlyHLigand(Set<MolAtom> set) {
        for (MolAtom atom : set) {
            int bcount = atom.getBondCount();
            int hcount = getExplicitHcount(atom);
            if (bcount > 0 && bcount == hcount) {
                return true;
            }
        }
        return false;
    }


    private static boolean hasQProps(Set<MolAtom> set) {
        for (MolAtom atom : set) {
            if (atom.hasQProps()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks each member and each of its ligands, so a member bonded to a stereo center fails as
     * well; only parity values 1 and 2 count.
     */
    private static boolean hasStereo(Set<MolAtom> set, Molecule parent) {
        for (MolAtom atom : set) {
            if (hasParity(atom, parent)) { return true; }
            for (int k = atom.getBondCount() - 1; k >= 0; k--) {
                MolAtom ligand = atom.getLigand(k);
                if (hasParity(ligand, parent)) { return true; }
            }
        }
        return false;
    }


    private static boolean hasParity(MolAtom atom, Molecule parent) {
        int parity = parent.getParity(parent.indexOf(atom));
        return parity == 1 || parity == 2;
    }


    /**
     * Maps original query indexes to reduced query indexes; null gives null.
     */
    public int[] modify(int[] origIndexes) {
        if (origIndexes == null) { return null; }
        return modify(origIndexes, origIndexes.length);
    }


    /**
     * Only the first length entries are mapped, and the result keeps the input's full length; with
     * no removal the input array itself is returned. Example: map [0, -1, 1] and input [2, 0] give
     * [1, 0].
     */
    public int[] modify(int[] origIndexes, int length) {
        if (origIndexes == null) { return null; }
        if (queryOrigToModified == null) { return origIndexes; }
        int[] indexes = new int[origIndexes.length];
        for (int i = 0; i < length; i++) {
            indexes[i] = queryOrigToModified[origIndexes[i]];
        }
        return indexes;
    }



    /**
     * Must be called before extendHitToGroups, which reads target and targetExclude.
     */
    public void setTarget(Molecule mol, int[] exclude) {
        this.target = mol;
        targetExclude = exclude;
        groupHitHandler.setTarget(mol, exclude);
    }


    /**
     * Needs modify to have removed atoms and setTarget to have run; hit.getGroupHit() is indexed
     * by reduced query atom. Returns true when at least one group hit was pushed.
     */
    public boolean extendHitToGroups(
        HeavyMatchFirstSorter result,
        SearchHit hit
    )
        throws SearchException {

        int[][] hit2D = hit.getGroupHit();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("-------------> HIT: " + arrayTo1BasedString(hit2D, ",", " "));
            logger.fine("ORIG HIT: " + getOrigHitString(hit2D));
        }

        // Only target atoms that are in no hit row and not excluded form the components removed
        // atoms may take.
        int[] inds = getUncoveredAtomIndexes(hit2D, targetExclude, target.getAtomCount());
        int[] targetToCompId = findTargetToCompId(target, inds);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("targetToCompId: " + StringUtil.arrayToString(targetToCompId, " "));
        }
        // explicitHCompIds collects the compIds of uncovered explicit H atoms attached to an atom
        // of another component
        IntVector isolatedCompIds = new IntVector();
        IntVector connectedCompIds = new IntVector();
        IntVector explicitHCompIds = new IntVector();
        collectCompIds(
            isolatedCompIds,
            connectedCompIds,
            explicitHCompIds,
            target, targetToCompId);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("isolatedCompIds: " + isolatedCompIds);
            logger.fine("connectedCompIds: " + connectedCompIds);
        }
        // One candidate list per original query atom; atoms kept in the query get the single entry
        // -2147483642, so only removed atoms vary.
        int[][] queryOrigToCompIds =
            findQueryOrigToCompIds(hit2D, target, targetToCompId, isolatedCompIds);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("queryOrigToCompIds: " + getCompIdString(queryOrigToCompIds));
        }

        // If some connected component is absent from every candidate list, no combination can pass
        // checkQueryCompIdMaps, so enumeration is skipped.
        if (!fullFragmentMatchPossible(queryOrigToCompIds, connectedCompIds)) {
            logger.fine("fullFragmentMatchPossible() failed");
            return false;
        }

        // enumerate all combinations of the possible compId assignments
        int found = 0;
        int[] queryOrigToCompId = new int[queryOrigToCompIds.length];
        // index[i] picks an entry of queryOrigToCompIds[i], so combinations number the product of
        // row lengths; two removed atoms with 2 and 3 candidates give 6.
        BackTrack indexEnumerator = new BackTrack(queryOrigToCompIds);
        // Only accepted group hits count toward MAX_GROUPHIT_COUNT; rejected combinations do not.
        while (indexEnumerator.hasMoreElements() && found < MAX_GROUPHIT_COUNT) {
            int[] index = (int[])indexEnumerator.nextElement();
            for (int i = 0; i < index.length; i++) {
                queryOrigToCompId[i] = queryOrigToCompIds[i][index[i]];
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("queryOrigToCompId: " + getCompIdString(queryOrigToCompId));
            }

            if (!checkQueryCompIdMaps(queryOrigToCompId, connectedCompIds, target)) {
                logger.fine("checkQueryCompIdMaps() failed");
                continue;
            }
            if (!checkRNeighborhoods(
                hit2D, target, explicitHCompIds, targetToCompId, queryOrigToCompId
            )) {
                logger.fine("checkRNeighborhoods() failed");
                continue;
            }
            // Reached only after the component use and neighborhood checks pass; the handler still
            // makes the final decision.
            int[][] groupHit = getGroupHit(hit2D, targetToCompId, queryOrigToCompId);
            if (groupHitHandler.isValidGroupHit(groupHit, hasQueryProps)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("VALID GROUP HIT FOUND");
                    logger.fine("\n" + getGroupHitString(groupHit) + "\n");
                }
                if (!keepGroupOrder) { groupHitHandler.reorderGroups(groupHit); }
                result.push(groupHit);
                found++;
            }
            else { logger.fine("groupHitHandler.isValidGroupHit() failed"); }
        }

        return found > 0;
    }


    // maps each target atom to its component id among the given atoms, -1 for the others
    private static int[] findTargetToCompId(Molecule target, int[] inds) {
        // compIds is read in step with inds, compIds[i] belonging to inds[i]; covered and excluded
        // atoms stay -1. Example: inds [4, 5, 9] with atoms 4 and 5 bonded gives 4 and 5 one id
        // and 9 another.
        int[] compIds = target.findComponentIds(inds);
        int[] targetToCompId = new int[target.getAtomCount()];
        Arrays.fill(targetToCompId, -1);
        for (int i = 0; i < inds.length; i++) {
            targetToCompId[inds[i]] = compIds[i];
        }
        return targetToCompId;
    }


    private boolean checkQueryCompIdMaps(
        int[] queryOrigToCompId, IntVector connectedCompIds, Molecule target
    ) {
        // A sorted copy leaves the assignment intact; the duplicate scan walks down from the
        // largest value and stops at the first negative, so only component ids must be distinct.
        // Example: [-2147483642, -2147483642, 3, 3] fails on the two 3s.
        int[] sorted = (int[])queryOrigToCompId.clone();
        Arrays.sort(sorted);
        if (!bridgingRAllowed) {
            for (int i = sorted.length - 1; i >= 1 && sorted[i] >= 0; i--) {
                if (sorted[i] == sorted[i - 1]) {
                    logger.fine("Component ID: " + sorted[i] + " is assigned to more query atoms.");
                    return false;
                }
            }
        }
        // every connected component has to be assigned to a query atom
        for (int i = connectedCompIds.size() - 1; i >= 0; i--) {
            int compId = connectedCompIds.get(i);
            // sorted is ascending, as binarySearch needs; a negative result means the id is not
            // assigned.
            if (Arrays.binarySearch(sorted, compId) < 0) {
                logger.fine("Connected component ID: " + compId
                    + " is not assigned to any query atom");
                return false;
            }
        }
        return true;
    }


    /**
     * Checks whether the ligands of the target atoms matching the neighbors of undefined R-atoms
     * are consistent with the given compId assignment.
     */
    private boolean checkRNeighborhoods(
        int[][] hit2D,
        Molecule target,
        IntVector explicitHCompIds,
        int[] targetToCompId,
        int[] queryOrigToCompId
    ) {
        // (1) check the heavy and implicit H ligand counts of defined query atoms with undefined
        // R ligands
        if (undefinedRAtom != 2) {
            for (int i = origQuery.getAtomCount() - 1; i >= 0; i--) {
                MolAtom queryAtom = origQuery.getAtom(i);
                // Skips removed atoms and atoms without such a ligand; a kept atom has one target
                // atom, and a negative one (an implicit-H match) leaves nothing to check.
                if (queryAtom.getAtno() == 134 || !hasRLigand(queryAtom)) { continue; }
                int modifiedQueryAtomIndex = queryOrigToModified[i];
                assert hit2D[modifiedQueryAtomIndex].length == 1;
                int targetAtomIndex = hit2D[modifiedQueryAtomIndex][0];
                if (targetAtomIndex < 0) { continue; }
                MolAtom targetAtom = target.getAtom(targetAtomIndex);
                // Counts target ligands this atom's query ligands need: an R ligand with the empty
                // marker needs none, one with a component needs a heavy ligand unless the
                // component is an explicit-H one, and one with a negative code needs an implicit
                // H.
                int heavyMatchCount = 0;
                int implHMatchCount = 0;
                for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
                    MolAtom queryLigand = queryAtom.getLigand(j);
                    int queryLigandIndex = origQuery.indexOf(queryLigand);
                    if (queryLigand.getAtno() == 134) {
                        int compId = queryOrigToCompId[queryLigandIndex];
                        if (compId == -2147483643) { continue; }
                        if (compId >= 0) {
                            if (!explicitHCompIds.contains(compId)) { heavyMatchCount++; }
                        } else { implHMatchCount++; }
                    } else {
                        int modifiedQueryLigandIndex = queryOrigToModified[queryLigandIndex];
                        if (hit2D[modifiedQueryLigandIndex].length == 0) { continue; }
                        if (hit2D[modifiedQueryLigandIndex].length == 1) {
                            int targetLigandIndex = hit2D[modifiedQueryLigandIndex][0];
                            if (targetLigandIndex < 0) {
                                // matched to an implicit H
                                implHMatchCount++;
                            } else if (!isH(target.getAtom(targetLigandIndex))) { heavyMatchCount++; }
                        }
                        else { heavyMatchCount++; }
                    }
                }
                // Example: a target atom with one implicit H whose query atom has two R ligands
                // given negative codes gets implHMatchCount 2, so the combination fails; heavy
                // needs are checked against non-H bonds the same way.
                if (targetAtom.getImplicitHcount() < implHMatchCount) {
                    return false; }
                if (targetAtom.getBondCount() - getExplicitHcount(targetAtom) < heavyMatchCount) {
                    return false; }
            }
        }

        // (2) check the connections of the target atoms matching the neighbors of undefined R-atoms
        for (int i = 0; i < queryOrigToModified.length; i++) {
            // Only removed atoms are visited; every query neighbor matched to a real target atom
            // must pass checkConnections.
            if (queryOrigToModified[i] != -1) { continue; }
            MolAtom undefR = origQuery.getAtom(i);
            for (int j = undefR.getBondCount() - 1; j >= 0; j--) {
                MolBond queryBond = undefR.getBond(j);
                MolAtom queryAtom = queryBond.getOtherAtom(undefR);
                int modifiedQueryAtomIndex = queryOrigToModified[origQuery.indexOf(queryAtom)];
                assert hit2D[modifiedQueryAtomIndex].length == 1;
                int targetAtomIndex = hit2D[modifiedQueryAtomIndex][0];
                if (targetAtomIndex < 0) { continue; }
                MolAtom targetAtom = target.getAtom(targetAtomIndex);
                if (!checkConnections(
                    queryAtom, targetAtom, hit2D, target, targetToCompId, queryOrigToCompId
                )) {
                    return false;
                }
            }
        }

        return true;
    }


    private static boolean hasRLigand(MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (atom.getLigand(i).getAtno() == 134) { return true; }
        }
        return false;
    }


    // checks whether every heavy ligand of the target atom is explained by a query ligand
    private boolean checkConnections(
        MolAtom queryAtom,
        MolAtom targetAtom,
        int[][] hit2D,
        Molecule target,
        int[] targetToCompId,
        int[] queryOrigToCompId
    ) {
        // Components of uncovered heavy ligands; each must be used up by an R ligand of the query
        // atom, once per bond.
        IntVector compIds = new IntVector();
        for (int i = targetAtom.getBondCount() - 1; i >= 0; i--) {
            MolAtom targetLigand = targetAtom.getLigand(i);
            if (isH(targetLigand)) { continue; }
            int targetLigandIndex = target.indexOf(targetLigand);
            if (targetToCompId[targetLigandIndex] != -1) {
                compIds.add(targetToCompId[targetLigandIndex]);
            }
        }

        // R ligands take an H ligand from their component only while fewer H than the target
        // atom's explicit H count have been counted.
        int maxHMatchCount = getExplicitHcount(targetAtom);
        int hCount = 0;
        int heavyCount = 0;
        for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
            MolAtom queryLigand = queryAtom.getLigand(j);
            int queryLigandIndex = origQuery.indexOf(queryLigand);
            int modifiedQueryLigandIndex = queryOrigToModified[queryLigandIndex];
            if (modifiedQueryLigandIndex >= 0) { // not an undefined R atom
                 int[] targetLigandIndexes = hit2D[modifiedQueryLigandIndex];
                 // Rows may hold several atoms or negative codes; only atoms bonded to targetAtom
                 // are counted, as H or heavy.
                 for (int targetLigandIndex : targetLigandIndexes) {
                    if (targetLigandIndex < 0) { continue; }
                    MolAtom targetLigand = target.getAtom(targetLigandIndex);
                    if (!targetLigand.isBoundTo(targetAtom)) { continue; }
                    if (isH(targetLigand)) { hCount++; }
                    else { heavyCount++; }
                }
                continue;
            }
            int compId = queryOrigToCompId[queryLigandIndex];
            // The empty marker and implicit-H codes add nothing here.
            if (compId < 0)  {
                continue;
            }
            if (hCount < maxHMatchCount) {
                // Takes the first target ligand in the assigned component; a heavy one must still
                // be in compIds or the assignment fails. If none is found nothing is counted and
                // the final check decides.
                for (int k = targetAtom.getBondCount() - 1; k >= 0; k--) {
                    MolAtom targetLigand = targetAtom.getLigand(k);
                    int targetLigandIndex = target.indexOf(targetLigand);
                    if (targetToCompId[targetLigandIndex] == compId) {
                        if (isH(targetLigand)) { hCount++; }
                        else {
                            heavyCount++;
                            if (!compIds.removeElement(compId)) { return false; }
                        }
                        break;
                    }
                }
             } else {
                // With all H slots used the component is counted as heavy and must still be in
                // compIds.
                heavyCount++;
                if (!compIds.removeElement(compId)) { return false; }
            }
        }

        // Example: target ligands A, matched by a kept query ligand, and B in component 2, no
        // explicit H, and an R ligand given component 2: heavyCount 2 equals 2 and compIds ends
        // empty, so true.
        int heavyTargetLigandCount = targetAtom.getBondCount() - maxHMatchCount;
        return heavyCount == heavyTargetLigandCount && compIds.isEmpty();
    }


    /**
     * Builds rows per original query atom: kept atoms share their hit row array, a component gives
     * all its target atoms in ascending order, the marker an empty row, any other negative code a
     * one-element row.
     */
    private int[][] getGroupHit(int[][] hit2D, int[] targetToCompId, int[] queryOrigToCompId) {
        int[][] groupHit = new int[queryOrigToCompId.length][];
        for (int i = 0; i < groupHit.length; i++) {
            int modifiedIndex = queryOrigToModified[i];
            if (modifiedIndex >= 0) { groupHit[i] = hit2D[modifiedIndex]; }
            else {
                int compId = queryOrigToCompId[i];
                if (compId >= 0) { // multiple-atom assign
                    groupHit[i] = getIndexesMappedTo(targetToCompId, compId);
                }
                else {
                    groupHit[i] = compId == -2147483643
                        ? new int[0] : new int[] { compId };
                }
            }
        }
        return groupHit;
    }


    /**
     * Returns every i with map[i] == value in ascending order; map [-1, 2, 2, 0] with value 2
     * gives [1, 2].
     */
    private static int[] getIndexesMappedTo(int[] map, int value) {
        IntVector v = new IntVector();
        for (int i = 0; i < map.length; i++) {
            if (map[i] == value) { v.add(i); }
        }
        return v.toArray();
    }


    /**
     * Example: count 5, rows {0} and {3}, excluded {4} give [1, 2]; negative codes in rows match
     * no index in 0..count-1.
     */
    private static int[] getUncoveredAtomIndexes(int[][] hit2D, int[] excluded, int count) {
        IntVector v = new IntVector();
        for (int i = 0; i < count; i++) { v.add(i); }
        for (int[] g : hit2D) { for (int j : g) { v.removeElement(j); } }
        if (excluded != null) { for (int j : excluded) { v.removeElement(j); } }
        return v.toArray();
    }


    /**
     * Isolated components have no bond leaving them, connected ones have a heavy-heavy bond to a
     * covered atom or another component, and explicit-H ones hold a one-bond H whose neighbor lies
     * outside. A component leaving only through H bonds ends in neither of the first two.
     */
    private void collectCompIds(
        IntVector isolatedCompIds,
        IntVector connectedCompIds,
        IntVector explicitHCompIds,
        Molecule target,
        int[] targetToCompId
    ) {
        // Every component starts as isolated and bonds below move it out.
        for (int compId : targetToCompId) {
            if (compId != -1 && !isolatedCompIds.contains(compId)) {
                isolatedCompIds.add(compId);
            }
        }
        for (int j = target.getBondCount() - 1; j >= 0; j--) {
            MolBond targetBond = target.getBond(j);
            MolAtom atom1 = targetBond.getAtom1();
            MolAtom atom2 = targetBond.getAtom2();
            int compId1 = targetToCompId[target.indexOf(atom1)];
            int compId2 = targetToCompId[target.indexOf(atom2)];
            // Example: a bond from a covered atom (-1) to a heavy atom of component 3 moves 3 from
            // isolated to connected.
            if (compId1 != compId2) {
                if (compId1 != -1) {
                    if (isH(atom1) || isH(atom2)) {
                        isolatedCompIds.removeElement(compId1);
                    } else if (!connectedCompIds.contains(compId1)) {
                        isolatedCompIds.removeElement(compId1);
                        connectedCompIds.add(compId1);
                    }
                }
                if (compId2 != -1) {
                    if (isH(atom1) || isH(atom2)) {
                        isolatedCompIds.removeElement(compId2);
                    } else if (!connectedCompIds.contains(compId2)) {
                        isolatedCompIds.removeElement(compId2);
                        connectedCompIds.add(compId2);
                    }
                }
            }
        }

        // Only H atoms with exactly one bond count; a component may be added more than once, and
        // later code only asks contains.
        for (int i = target.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = target.getAtom(i);
            if (!isH(atom) || atom.getBondCount() != 1) { continue; }
            int compId = targetToCompId[i];
            if (compId == -1) { continue; }
            int k = target.indexOf(atom.getLigand(0));
            if (targetToCompId[k] == compId) { continue; }
            explicitHCompIds.add(compId);
        }
    }


    // collects the possible compIds for each undefined R atom of the original query
    private int[][] findQueryOrigToCompIds(
        int[][] hit2D,
        Molecule target,
        int[] targetToCompId,
        IntVector isolatedCompIds
    ) {
        // global holds the current atom's candidates, local and localH those from one bond,
        // localAll the components already seen around one target ligand.
        IntVector global = new IntVector();
        IntVector local = new IntVector();
        IntVector localH = new IntVector();
        IntVector localAll = new IntVector();
        int[][] queryOrigToCompIds = new int[origQuery.getAtomCount()][];
        for (int i = 0; i < queryOrigToCompIds.length; i++) {
            MolAtom queryAtom = origQuery.getAtom(i);
            if (queryAtom.getAtno() != 134) {
                queryOrigToCompIds[i] = new int[] { -2147483642 };
                continue;
            }
            global.clear();
            int queryBondCount = queryAtom.getBondCount();
            // Candidates are intersected over the bonds: neighbors in components {1, 3} for the
            // first ligand and {3, 4} for the second leave {3}; an empty result ends the loop.
            for (int j = 0; j < queryBondCount; j++) {
                local.clear();
                localH.clear();
                MolBond queryBond = queryAtom.getBond(j);
                MolAtom queryLigand = queryBond.getOtherAtom(queryAtom);
                int modifiedQueryLigandIndex = queryOrigToModified[origQuery.indexOf(queryLigand)];
                assert hit2D[modifiedQueryLigandIndex].length == 1;
                int ligandIndexInTarget = hit2D[modifiedQueryLigandIndex][0];
                // A negative match is an implicit H on target atom -value, with Integer.MIN_VALUE
                // for atom 0; that atom's component is offered only if the query bond matches a
                // single bond.
                if (ligandIndexInTarget < 0) {
                    if (Search.areMatchingBondTypes(queryBond.getType(), 1)) {
                        // Integer.MIN_VALUE stands for target atom 0
                        int heavyTargetAtomIndex =
                            ligandIndexInTarget == Integer.MIN_VALUE ? 0 : -ligandIndexInTarget;
                        int compId = targetToCompId[heavyTargetAtomIndex];
                        if (compId >= 0) { local.add(compId); }
                    }
                } else {
                    localAll.clear();
                    MolAtom targetLigand = target.getAtom(ligandIndexInTarget);
                    for (int k = targetLigand.getBondCount() - 1; k >= 0; k--) {
                        MolBond targetBond = targetLigand.getBond(k);
                        MolAtom targetAtom = targetBond.getOtherAtom(targetLigand);
                        int indexInTarget = target.indexOf(targetAtom);
                        int compId = targetToCompId[indexInTarget];
                        if (compId < 0 || localAll.contains(compId)) { continue; }
                        localAll.add(compId);
                        // Only neighbors joined by a matching bond type are offered; H neighbors
                        // go to localH, offered in modes other than 2 and appended after heavy
                        // ones.
                        if (Search.areMatchingBondTypes(queryBond.getType(), targetBond.getType())) {
                            if (isH(targetAtom)) {
                                if (undefinedRAtom != 2) {
                                    localH.add(compId);
                                }
                            }
                            else { local.add(compId); }
                        }
                    }
                }
                local.addAll(localH);
                if (j == 0) { global.addAll(local); }
                else {
                    for (int k = global.size() - 1; k >= 0; k--) {
                        if (!local.contains(global.get(k))) { global.remove(k); }
                    }
                }
                if (global.isEmpty()) { break; }
            }
            // An atom without bonds may take any isolated component.
            if (queryBondCount == 0) {
                global.addAll(isolatedCompIds);
            }
            if (undefinedRAtom != 2) {
                int implHMatch = getImplicitHMatch(queryAtom, hit2D, target);
                if (implHMatch != -1) {
                    // The implicit-H option is the negated target index, using Integer.MIN_VALUE
                    // for index 0, which would otherwise read as component 0.
                    global.add(implHMatch == 0 ? Integer.MIN_VALUE : -implHMatch);
                }
                if (undefinedRAtom == 4
                    && queryAtom.getBondCount() <= 1
                ) {
                    // This marker is printed as "E", gives an empty row in getGroupHit and is
                    // skipped by the ligand counts.
                    global.add(-2147483643);
                }
            }
            // Reversal puts options added last, the marker and implicit-H code, first in the row.
            global.reverse();
            queryOrigToCompIds[i] = global.toArray();
        }
        return queryOrigToCompIds;
    }


    /**
     * An H with a set mass number counts as heavy everywhere in this class.
     */
    static boolean isH(MolAtom atom) { return atom.getAtno() == 1 && atom.getMassno() == 0; }


    private static int getExplicitHcount(MolAtom atom) {
        int n = 0;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (isH(atom.getLigand(i))) { n++; }
        }
        return n;
    }


    /**
     * Returns the target index matching the only non-H, single-bond-matching ligand of the
     * query atom if that target atom has implicit H atoms, -1 otherwise.
     */
    private int getImplicitHMatch(MolAtom queryAtom, int[][] hit2D, Molecule target) {
        // Ligands with atomic number 1 or a bond not matching a single bond are ignored; a second
        // qualifying ligand returns -1 at once.
        MolAtom heavyQueryLigand = null;
        for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
            MolBond queryBond = queryAtom.getBond(j);
            MolAtom queryLigand = queryBond.getOtherAtom(queryAtom);
            if (queryLigand.getAtno() == 1 || !Search.areMatchingBondTypes(queryBond.getType(), 1)) { continue; }
            if (heavyQueryLigand != null) { return -1; }
            heavyQueryLigand = queryLigand;
        }
        if (heavyQueryLigand == null) { return -1; }
        int modifiedHeavyQueryLigandIndex = queryOrigToModified[origQuery.indexOf(heavyQueryLigand)];
        assert hit2D[modifiedHeavyQueryLigandIndex].length == 1;
        // The assertion states the ligand has a single target atom; its implicit H count decides
        // the result.
        int heavyLigandIndexInTarget = hit2D[modifiedHeavyQueryLigandIndex][0];
        MolAtom heavyTargetLigand = target.getAtom(heavyLigandIndexInTarget);
        return heavyTargetLigand.getImplicitHcount() > 0 ? heavyLigandIndexInTarget : -1;
    }


    private boolean fullFragmentMatchPossible(
        int[][] queryOrigToCompIds, IntVector connectedCompIds
    ) {
        // The clone keeps connectedCompIds intact; each non-negative candidate removes one
        // occurrence.
        IntVector remaining = (IntVector)connectedCompIds.clone();
        for (int[] ids : queryOrigToCompIds) { for (int id : ids) {
            if (id >= 0) { remaining.removeElement(id); }
        } }
        return remaining.isEmpty();
    }


    /**
     * Sets the component number query property of every atom so that all atoms of a fragment
     * share the same number. Returns false if a fragment has conflicting component numbers.
     */
    private boolean setComponentNumbers(Molecule mol) {
        // Mode 4 leaves the "c" properties as they are.
        if (undefinedRAtom == 4) { return true; }
        int[] fragIds = mol.findComponentIds();
        int maxCompNo = -1;
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            // Example: fragment A with c=1, fragment B with c=3 and unnumbered C and D: this pass
            // spreads 1 and 3 and leaves maxCompNo 3, the next gives C 4 and D 5. Values 1 and 2
            // in one fragment return false.
            int compNo = atom.getQPropAsInt("c");
            if (compNo == -1) { continue; }
            maxCompNo = Math.max(compNo, maxCompNo);
            int fragId = fragIds[i];
            for (int j = 0; j < fragIds.length; j++) {
                if (fragIds[j] != fragId) { continue; }
                MolAtom fragAtom = mol.getAtom(j);
                int fragCompNo = fragAtom.getQPropAsInt("c");
                if (fragCompNo == -1) {
                    fragAtom.setQProp("c", compNo);
                } else if (fragCompNo != compNo) {
                    return false;
                }
            }
        }
        // fragments without a component number get new ones
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            int compNo = atom.getQPropAsInt("c");
            if (compNo != -1) { continue; }
            maxCompNo++;
            int fragId = fragIds[i];
            for (int j = 0; j < fragIds.length; j++) {
                if (fragIds[j] != fragId) { continue; }
                MolAtom fragAtom = mol.getAtom(j);
                fragAtom.setQProp("c", maxCompNo);
            }
        }
        return true;
    }


    /**
     * Sets the "s" query property around the undefined R-atoms and on the remaining non-H atoms.
     */
    private void setConnectionCounts(Molecule mol, Set<MolAtom> undefRs) {
        // Holds the undefined R-atoms and all their ligands so the second loop leaves them alone.
        HashSet<MolAtom> undefRNeighborhood = new HashSet<MolAtom>(mol.getAtomCount());
        for (MolAtom undefR : undefRs) {
            undefRNeighborhood.add(undefR);
            for (int i = undefR.getBondCount() - 1; i >= 0; i--) {
                MolAtom neighbor = undefR.getLigand(i);
                undefRNeighborhood.add(neighbor);
                if (neighbor.getAtno() == 1) { continue; }
                // A heavy neighbor gets its bond count minus explicit H, including the bond to the
                // removed atom, when "s" is -2, or -1 in mode 2; a carbon with three bonds, one to
                // an explicit H, gets 2.
                int connCount = neighbor.getQPropAsInt("s");
                if (connCount != -2
                    && (connCount != -1 || undefinedRAtom != 2)
                ) { continue; }
                neighbor.setQProp("s", neighbor.getBondCount() - getExplicitHcount(neighbor));
            }
        }
        // Runs after the neighbor loop, so only other atoms with "s" of -1 get -2; atoms with
        // atomic number 1 are skipped whatever their mass number.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            if (undefRNeighborhood.contains(a) || a.getAtno() == 1) { continue; }
            int connCount = a.getQPropAsInt("s");
            if (connCount != -1) { continue; }
            a.setQProp("s", -2);
        }
    }


    /**
     * target and hasQueryProps keep their values.
     */
    public void clear() {
        origQuery = null;
        queryOrigToModified = null;
    }


    public boolean inited() { return origQuery != null; }

    /**
     * True once modify has removed atoms, until clear.
     */
    public boolean modified() { return queryOrigToModified != null; }


    /**
     * Puts a reduced-query hit into original query order for logging; removed atoms get
     * Integer.MIN_VALUE + 1, which getSymbol prints as Integer.MIN_VALUE.
     */
    private String getOrigHitString(int[][] hit2D) {
        int[][] origHit2D = new int[queryOrigToModified.length][];
        for (int i = 0; i < queryOrigToModified.length; i++) {
            origHit2D[i] = queryOrigToModified[i] != -1
                ? hit2D[queryOrigToModified[i]] : new int[] { Integer.MIN_VALUE + 1 };
        }
        return arrayTo1BasedString(origHit2D, ",", " ");
    }


    private static String getGroupHitString(int[][] groupHit) {
        return arrayTo1BasedString(groupHit, " ", "\n");
    }


    private static String getCompIdString(int[] array) {
        StringBuffer sb = new StringBuffer();
        for (int c : array) { sb.append(getIdCode(c)); sb.append(" "); }
        return new String(sb);
    }


    private static String getCompIdString(int[][] array) {
        StringBuffer sb = new StringBuffer();
        for (int[] a : array) {
            if (a.length == 1) { sb.append(getIdCode(a[0])); }
            else { sb.append("{" + StringUtil.arrayToString(a, ",") + "}"); }
            sb.append(" ");
        }
        return new String(sb);
    }


    /**
     * Prints the two markers as "E" and "-", other values as plain numbers.
     */
    private static String getIdCode(int c) {
        String code = "";
        switch (c) {
            case -2147483643: return "E";
            case -2147483642: return "-";
            default: return "" + c;
        }
    }


    private static String arrayTo1BasedString(int[] arr, String sep) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) { sb.append(sep); }
            sb.append(getSymbol(arr[i]));
        }
        return new String(sb);
    }


    private static String arrayTo1BasedString(int[][] arr, String sep1, String sep2) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) { sb.append(sep2); }
            for (int j = 0; j < arr[i].length; j++) {
                if (j > 0) { sb.append(sep1); }
                sb.append(getSymbol(arr[i][j]));
            }
        }
        return new String(sb);
    }


    /**
     * Shifts to 1-based numbers while keeping the sign: 0 becomes 1, 5 becomes 6, and implicit-H
     * code -3 (target atom 3) becomes -4; the code for atom 0 becomes -1.
     */
    private static int getSymbol(int c) {
        if (c == Integer.MIN_VALUE) { return -1; }
        return c >= 0 ? c + 1 : c - 1;
    }


}
