package beldetia.sss.search;

import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * Class for substructure search queries when the query compound is an RxnMolecule.
 * <br /><br />
 * The algorithm works as follows:
 * <ul>
 * <li>initialize the target RxnMolecule.</li>
 * <li>initialize the query RxnMolecule.</li>
 * <li>make pre-test based on their components (reactants, agents, products).</li>
 * <li>call findFirst0 method of superclass if pre-test succeeds.</li>
 * </ul>
 *
 * @see beldetia.struc.RxnMolecule
 */
public class ReactionSearch extends StructureSearch {
    /**
     * the number of reactants in the query.
     */
    private int queryReactantCount;

    /**
     * the number of agents in the query.
     */
    private int queryAgentCount;

    /**
     * the number of products in the query.
     */
    private int queryProductCount;

    /**
     * the number of reactants in the target.
     */
    private int targetReactantCount;

    /**
     * the number of agents in the target.
     */
    private int targetAgentCount;

    /**
     * the number of products in the target.
     */
    private int targetProductCount;

    /**
     * the component index of each query atom.
     */
    private int query[];

    /**
     * the number of non-excluded query atoms.
     */
    private int queryLength = -1;

    /**
     * the component index of each target atom.
     */
    private int target[];

    /**
     * this flag indicates if target is initialized yet.
     */
    private boolean targetInitialized;

    /**
     * the number of target atoms.
     */
    private int targetLength = -1;

    /**
     * the query atom mapping index.
     */
    private int queryMap[];

    /**
     * the target atom mapping index.
     */
    private int targetMap[];

    /**
     * the target atom mapping pair index.
     */
    private int targetMapPair[];

    /**
     * the reaction stereo information per query atom.
     */
    private int queryReactionStereo[];

    /**
     * the reaction stereo information per target atom.
     */
    private int targetReactionStereo[];

    /**
     * the query atom mapping pair index.
     */
    private int queryMapPair[];

    /**
     * helper array for the isValidHit method.
     */
    private int queryComponentPair[];

    /**
     * the number of query components.
     */
    private int queryComponentPairLength = -1;

    /**
     * helper reactor for getting reaction stereo products.
     */
    private Reactor reactor;

    /**
     * helper reaction for getting reaction stereo products.
     */
    private Reaction reaction;

    /**
     * this substructure search is used to validate
     * reaction stereo in every hit.
     */
    private StructureSearch searcher;

    /*========== Initializations ==========*/

    /**
     * Initializes the query RxnMolecule.
     */
    @Override
    protected void initQuery() throws SearchException {
        // The superclass initializes the query first; this class then adds component, map and
        // reaction-stereo data for each atom.
        final RxnMolecule q = (RxnMolecule) super.getQuery();
        super.initQuery();

        // ac ends as the number of atoms the superclass does not exclude; queryLength and the
        // per-atom arrays use this count.
        int ac = q.getAtomCount();

        // Count non-excluded atoms
        for (int i = 0; i < ac; ++i) {
            if (super.isExcluded(i)) {
                --ac;
            }
        }

        // Arrays are reallocated only when they must grow, so repeated searches reuse them;
        // entries beyond queryLength may still hold values from an earlier query.
        if (queryLength == -1 || queryLength < ac) {
            query = new int[ac];
            queryMap = new int[ac];
            queryMapPair = new int[ac];
            queryReactionStereo = new int[ac];
        }

        queryLength = ac;

        queryReactantCount = q.getReactantCount();
        queryAgentCount = q.getAgentCount();
        queryProductCount = q.getProductCount();

        int c = queryReactantCount + queryAgentCount + queryProductCount;

        // Same grow-only reuse as the per-atom arrays; queryComponentPairLength holds the count
        // for the current query.
        if (queryComponentPairLength == -1 || queryComponentPairLength < c) {
            queryComponentPair = new int[c];
        }

        queryComponentPairLength = c;

        int i;

        // Component indices run reactants first, then agents, then products. Example: with 2
        // reactants, 1 agent and 3 products, agent 0 gets index 2 and product 1 gets index 4.
        for (i = 0; i < queryReactantCount; ++i) {
            final Molecule m = q.getReactant(i);

            c = m.getAtomCount();

            for (int j = 0; j < c; ++j) {
                query[q.indexOf(m.getAtom(j))] = i;
            }
        }

        for (i = 0; i < queryAgentCount; ++i) {
            final Molecule m = q.getAgent(i);

            c = m.getAtomCount();

            for (int j = 0; j < c; ++j) {
                query[q.indexOf(m.getAtom(j))] = queryReactantCount + i;
            }
        }

        for (i = 0; i < queryProductCount; ++i) {
            final Molecule m = q.getProduct(i);

            c = m.getAtomCount();

            for (int j = 0; j < c; ++j) {
                query[q.indexOf(m.getAtom(j))] =
                        queryReactantCount + queryAgentCount + i;
            }
        }

        // mapPair must be reset to -1 before initMapPair, which only fills entries that are still
        // -1.
        for (i = 0; i < queryLength; ++i) {
            queryMapPair[i] = -1;
            queryReactionStereo[i] = 0;
        }

        initMapPair(q, queryMap, queryMapPair, queryLength);

        //for handling reaction stereo
        for (int k = 0; k < queryLength; ++k) {
            final MolAtom atom = q.getAtom(k);

            // Reaction stereo is recorded only for mapped atoms; unmapped atoms keep 0, and
            // isValidHit checks only positive values.
            if (queryMap[k] > 0) {
                queryReactionStereo[k] = atom.getReactionStereo();
            }
        }
    }

    /**
     * Initializes mapPair for a molecule.
     *
     * @param r       reaction the atoms are from.
     * @param maps    the mapping indices.
     * @param mapPair the mapping pair indices.
     * @param length  the number of atoms in the molecule.
     */
    private void initMapPair(final RxnMolecule r, final int[] maps,
                             final int[] mapPair, final int length) {
        // Atoms with map 0 or below stay unpaired. A mapped atom is linked in both directions to
        // the first earlier atom with the same map number.
        for (int i = 0; i < length; ++i) {
            final MolAtom atom = r.getAtom(i);

            if (mapPair[i] == -1) {
                maps[i] = atom.getAtomMap();

                if (maps[i] > 0) {
                    for (int j = 0; j < i; ++j) {
                        if (maps[i] == maps[j]) {
                            mapPair[i] = j;
                            mapPair[j] = i;

                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Initializes the target RxnMolecule.
     */
    @Override
    protected void initTarget() throws SearchException {
        final RxnMolecule t = (RxnMolecule) super.getTarget();
        super.initTarget();

        final int ac = t.getAtomCount();

        // Arrays grow only when the new target has more atoms. targetMapPair is allocated only
        // when unpaired map matching is off, the only case that fills or reads it.
        if (targetLength == -1 || target.length < ac) {
            target = new int[ac];
            targetMap = new int[ac];
            targetReactionStereo = new int[ac];

            if (!searchOptions.isReactionUnpairedMapMatching()) {
                targetMapPair = new int[ac];
            }
        }

        targetLength = ac;

        targetReactantCount = t.getReactantCount();
        targetAgentCount = t.getAgentCount();
        targetProductCount = t.getProductCount();

        int i;

        // Same component layout as the query: reactants, then agents, then products, each offset
        // by the counts before it.
        for (i = 0; i < targetReactantCount; ++i) {
            final Molecule m = t.getReactant(i);

            int c = m.getAtomCount();

            for (int j = 0; j < c; ++j) {
                target[t.indexOf(m.getAtom(j))] = i;
            }
        }

        for (i = 0; i < targetAgentCount; ++i) {
            final Molecule m = t.getAgent(i);

            final int c = m.getAtomCount();

            for (int j = 0; j < c; ++j) {
                target[t.indexOf(m.getAtom(j))] = targetReactantCount + i;
            }
        }

        for (i = 0; i < targetProductCount; ++i) {
            final Molecule m = t.getProduct(i);
            int c = m.getAtomCount();

            for (int j = 0; j < c; ++j) {
                target[t.indexOf(m.getAtom(j))] =
                        targetReactantCount + targetAgentCount + i;
            }
        }

        //initializing the stereo stuff
        for (i = 0; i < targetLength; ++i) {
            targetReactionStereo[i] = 0;
        }

        // Unlike the query, every target atom's map number is stored, because compareAtoms and
        // isCompatibleIdx compare target maps directly.
        for (i = 0; i < targetLength; ++i) {
            final MolAtom atom = t.getAtom(i);
            targetMap[i] = atom.getAtomMap();

            if (targetMap[i] > 0) {
                targetReactionStereo[i] = atom.getReactionStereo();
            }
        }

        //if unpaired mapped atoms should not be matched, we have to initialize mapPair
        if (!searchOptions.isReactionUnpairedMapMatching()) {
            for (int k = 0; k < targetLength; ++k) {
                targetMapPair[k] = -1;
            }

            initMapPair(t, targetMap, targetMapPair, targetLength);
        }

        // reactionStereoType checks this flag and initializes the target itself if it is called
        // before a search has done so.
        targetInitialized = true;
    }

    /**
     * Finds the first mapping.
     *
     * @return SearchHit the hit if it is found, or <code>null</code>.
     * @throws beldetia.sss.search.SearchException exception thrown in search
     */
    protected SearchHit findFirst0() throws SearchException {
        // Set before the search because isValidHit reads the per-atom single hit.
        isHitArrayNeeded = true;

        //In case of query reaction and target molecule we cannot match them
        if (getQuery() instanceof RxnMolecule && !(getTarget() instanceof RxnMolecule)) {
            // A reaction query cannot match a target that is a plain molecule.
            return null;
        }

        // Both sides are initialized on every call, so the component counts in the pre-test belong
        // to the current query and target.
        initQuery();
        initTarget();

        //Make pre-test based on their components.
        if ((super.excludedTargetAtomCount() == 0) &&
                (queryReactantCount > targetReactantCount ||
                        queryAgentCount > targetAgentCount ||
                        queryProductCount > targetProductCount)) {
            // This applies only when no target atom is excluded: a target with fewer reactants,
            // agents or products than the query cannot contain it. Example: a query with 2
            // reactants never matches a target with 1.
            return null;
        }

        return super.findFirst0();
    }

    /**
     * Sets the new target for the query.
     *
     * @param mol the target molecule
     */
    public void setTarget(final Molecule mol) {
        super.setTarget(mol);
        // Makes reactionStereoType re-read the new target before it is used.
        targetInitialized = false;
    }


    /*============= matching ==============*/

    /**
     * Tests if mapping is valid according to the component mapping.
     *
     * @param searchHit the mapping
     * @return <code>boolean</code> true if mapping is valid
     */
    protected boolean isValidHit(final SearchHit searchHit)
            throws SearchException {
        if (!super.isValidHit(searchHit)) {
            return false;
        }

        final int[] hit = searchHit.getSingleHit();

        // queryComponentPair holds, for each query component, the target component its atoms fell
        // into; -1 means not yet assigned.
        for (int i = 0; i < queryComponentPairLength; ++i) {
            queryComponentPair[i] = -1;
        }

        int h;
        for (int i = 0; i < queryLength; ++i) {
            // Integer.MIN_VALUE is read as target atom 0; other values use their absolute value as
            // the target index.
            if (hit[i] == Integer.MIN_VALUE) {
                h = 0;
            } else if (hit[i] == -2147483641) {
                // Entries with this value are skipped and take no part in the component pairing.
                continue;
            } else {
                h = Math.abs(hit[i]);
            }

            int qc = queryComponentPair[query[i]];
            int tc = target[h];

            // First atom seen for this query component: its target component must not already be
            // taken, so two query components never share one target component.
            if (qc == -1) {
                for (int j = 0; j < queryComponentPairLength; ++j) {
                    if (queryComponentPair[j] == tc) {
                        return false;
                    }
                }

                queryComponentPair[query[i]] = tc;
            } else {
                // Every later atom of the same query component must land in that same target
                // component.
                if (target[h] != qc) {
                    return false;
                }
            }
        }

        //check whether reaction stereo is proper
        for (int i = 0; i < queryLength; ++i) {
            // Only reactant atoms with positive reaction stereo are checked. The target type is
            // computed from this atom's hit and the hit of its map partner.
            if ((query[i] < queryReactantCount) && (queryReactionStereo[i] > 0)) {
                //only reactants are processed
                if (reactionStereoType(hit[i], hit[queryMapPair[i]]) != queryReactionStereo[i]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares component types of query and target atoms.
     *
     * @param i the index of query atom.
     * @param j the index of target atom.
     * @return <code>boolean</code> if component types are matched
     */
    private boolean compareComponentTypes(final int i, final int j) {
        // Reactant atoms match only reactant atoms, agents only agents and products only products,
        // using the component offsets of each side.
        if (query[i] < queryReactantCount) {
            return target[j] < targetReactantCount;
        } else if (query[i] < (queryReactantCount + queryAgentCount)) {
            return target[j] >= targetReactantCount &&
                    target[j] < (targetReactantCount + targetAgentCount);
        } else {
            return target[j] >= (targetReactantCount + targetAgentCount);
        }
    }

    /**
     * Tests whether the current target atom match the query at the current
     * position.
     * Compares the component types and kind of mapping pairs (if they are
     * existing) of query and target atoms.
     * If the function returns false, no mapping is found with this set of
     * atoms in the further search algorithm.
     *
     * @param queryAtom  the query atom index.
     * @param targetAtom the target atom index.
     * @return <code>boolean</code>, true if match or false.
     */
    protected boolean compareAtoms(final int queryAtom, final int targetAtom)
            throws SearchException {
        // Search positions are translated to original atom indices; -1 means no original atom, and
        // the checks that need one are skipped.
        final int qi = sub.atomIdxInAtomsArray[queryAtom];
        final int ti = atomIdxInAtomsArray[targetAtom];

        if ((queryAtom < sub.atomIdxInAtomsArrayLength) &&
                (targetAtom < atomIdxInAtomsArrayLength) &&
                (qi != -1) && (ti != -1) && (!compareComponentTypes(qi, ti))) {
            return false;
        }

        int qm = 0;
        int tm = 0;

        if ((queryAtom < sub.atomIdxInAtomsArrayLength) && (-1 != qi)) {
            qm = queryMap[qi];
        }

        if ((targetAtom < atomIdxInAtomsArrayLength) && (-1 != ti)) {
            tm = targetMap[ti];
        }

        if (0 != qm) {
            // A mapped query atom that has a map partner cannot match an unmapped target atom.
            if ((0 == tm) && (ti != -1) && (queryMapPair[qi] != -1)) {
                return false;
            }

            //If the query atom has no mapping pair
            if (queryMapPair[qi] == -1) {
                //if unpaired matching is not allowed
                if (!searchOptions.isReactionUnpairedMapMatching() && (tm != 0)) {
                    // With unpaired matching off, a query atom whose map number has no partner may
                    // match only a target atom that is unmapped or also has no partner.
                    if (targetMapPair[ti] != -1) {
                        return false;
                    }
                }
            }
        }

        return super.compareAtoms(queryAtom, targetAtom);
    }

    /*========= other methods ==========*/

    /**
     * Gives the reaction stereo type of a specified target atom, taking
     * into consideration the reaction stereo mapping.
     *
     * @param i   the reactant atom.
     * @param j   the mapped product atom.
     * @return reactionStereoType of target, 0 if it cannot be
     *         determined, otherwise the stored or the computed type.
     */
    public int reactionStereoType(final int i, final int j) throws SearchException {
        if (!targetInitialized) {
            initTarget();
        }

        int result = targetReactionStereo[i];

        // A stored nonzero target value wins; the reaction below runs only when the target atom
        // has none.
        if (result != 0) {
            return result;
        }

        RxnMolecule t = (RxnMolecule) super.getTarget();

        // For a target inside an RgMolecule a clone is used, so the setReactionStereo call below
        // changes the clone rather than the shared target.
        if ((t.getParent() != null) && (t.getParent() instanceof RgMolecule)) {
            t = (RxnMolecule) t.clone();
        }

        final MolAtom ratom = t.getAtom(i);
        final int rparity = t.getLocalParity(i);
        final int ratomstereo = getAtomStereo(ratom, rparity);

        // The type is undetermined (0) unless getAtomStereo gives 32 for both the reactant atom
        // and its mapped product atom.
        if (ratomstereo != 32) {
            return 0;
        }

        final MolAtom patom = t.getAtom(j);
        final int pparity = t.getLocalParity(j);
        final int patomstereo = getAtomStereo(patom, pparity);

        if (patomstereo != 32) {
            return 0;
        }

        //making reaction
        final Molecule[] reactants = new Molecule[targetReactantCount];

        int r;
        for (r = 0; r < targetReactantCount; ++r) {
            reactants[r] = t.getReactant(r);
        }

        // The mark is set on t before t is handed to the reaction below.
        ratom.setReactionStereo(2);

        // Reactor, Reaction and the inner searcher are each created once and reused on later
        // calls.
        if (reactor == null) {
            reactor = new Reactor();
        }

        if (reaction == null) {
            reaction = new Reaction();
        }

        Molecule[] products = null;

        try {
            reaction.setReaction(t);
            reactor.setReaction(reaction);
            reactor.setReactants(reactants);
            products = reactor.react();
        } catch (ReactionException e) {
            // Reaction errors are rethrown as SearchException so callers handle a single exception
            // type.
            throw new SearchException("Error during reaction processing: " + e);
        }

        if (searcher == null) {
            searcher = new StructureSearch();
        }

        //making substructure matching
        final int p = target[j] - targetReactantCount - targetAgentCount;
        searcher.setQuery(t.getProduct(p));
        searcher.setTarget(products[p]);

        // Returns 2 if the target's own product is found in the reactor's product at the same
        // index, otherwise 1.
        if (searcher.isMatching()) {
            return 2;
        } else {
            return 1;
        }
    }

    /*============ other methods ==============*/

    /**
     * Tests if the mapping is compatible from a certain index onward.
     *
     * @param d index from which the mapping must be considered compatible.
     * @return <code>boolean</code>, true if compatible.
     */
    protected boolean isCompatibleIdx(final int d) {
        // d is the newest query position, and idx[d] is the target position matched to it.
        final int lastQAtom = d;
        final int lastTAtom = idx[d];

        if (!super.isCompatibleIdx(d)) {
            return false;
        }

        //If the query atom has an already matched map pair, the target atom
        //must be mapped with the same map as the match of that pair.
        int origQAtom = -1;
        int qMapPair = -1;
        int qMapPairMatch = -1;

        // The check runs only from the later atom of a map pair (the partner index is not above
        // this atom), once that partner already has a matched target atom.
        if (lastQAtom < sub.atomIdxInAtomsArrayLength &&
                ((origQAtom = sub.atomIdxInAtomsArray[lastQAtom]) != -1) &&
                ((qMapPair = queryMapPair[origQAtom]) != -1) &&
                (queryMapPair[origQAtom] <= origQAtom) &&
                ((qMapPairMatch = atomIdxInAtomsArray[
                        -1 + idx[sub.idxAtomInMatomArray[qMapPair]]]) != -1)) {
            int origTAtom = -1;

            // The target atom must be mapped and must carry the same map number as the target atom
            // matched to the query partner.
            if (((origTAtom = atomIdxInAtomsArray[lastTAtom]) >= 0) &&
                    ((targetMap[origTAtom] == 0) || (targetMap[origTAtom] != targetMap[qMapPairMatch]))) {
                return false;
            }
        }

        return true;
    }
}
