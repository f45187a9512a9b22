package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;

/**
 *  Abstract base class and wrapper for substructure searching.
 */
public abstract class Search implements StereoConstants, SearchConstants {

    /**
     * search settings
     */
    protected final MolSearchOptions searchOptions = new MolSearchOptions();

    /**
     * Atoms fixed before the search starts, as parallel arrays: preMatchQueryAtoms[i] pairs with
     * preMatchTargetAtoms[i]. Only the first preMatchLength entries are valid; the arrays may be
     * longer.
     */
    protected int[] preMatchQueryAtoms = null, preMatchTargetAtoms = null;
    protected int preMatchLength = 0;

    /**
     * Returns <tt>true</tt> if absolute stereo-chemistry is used
     * when reading the query structure.
     */
    public boolean isQueryAbsoluteStereo() {
	return searchOptions.isQueryAbsoluteStereo();
    }
    
    /**
     * If <tt>true</tt> absolute stereo-chemistry is used when
     * reading the query structure.
     */
    public void setQueryAbsoluteStereo(boolean queryAbsoluteStereo) {
	searchOptions.setQueryAbsoluteStereo(queryAbsoluteStereo);
    }
    
    /**
     * Returns <tt>true</tt> if absolute stereo-chemistry is used
     * when reading the target structure.
     */
    public boolean isTargetAbsoluteStereo() {
	return searchOptions.isTargetAbsoluteStereo();
    }
    
    /**
     * If <tt>true</tt> absolute stereo-chemistry is used when
     * reading the target structure.
     */
    public void setTargetAbsoluteStereo(boolean targetAbsoluteStereo) {
	searchOptions.setTargetAbsoluteStereo(targetAbsoluteStereo);
    }
    
    /** If it is <code>true</code>, radical information will be matched exactly. In opposite case, radical information on query side is ignored.
     * @return is radical matching exact
     */
    public boolean isExactRadicalMatching() {
        // Only mode 1 counts as exact here, so any other stored mode reads as not exact.
        return searchOptions.getRadicalMatching() == 1;
    }

    /** Matching radical information is either exact or ignored.
     * @param isExact is radical matching exact
     */
    public void setExactRadicalMatching(boolean isExact) {
        // Clearing resets the mode to 0 only when it is 1, so a third, non-exact mode that is
        // already set survives setExactRadicalMatching(false).
        if (isExact) {
            searchOptions.setRadicalMatching(1);
        } else if (searchOptions.getRadicalMatching() == 1) {
            searchOptions.setRadicalMatching(0);
        }
    }
    
    /** If it is <code>true</code>, isotope information will be matched exactly. In opposite case, isotope information on query side is ignored.
     * @return is isotope matching exact
     */
    public boolean isExactIsotopeMatching() {
        return searchOptions.getIsotopeMatching() == 1;
    }

    /** Matching isotope information will be either exact or ignored.
     * @param isExact is isotope matching exact
     */
    public void setExactIsotopeMatching(boolean isExact) {
        // As with radicals, false leaves any mode other than 1 untouched.
        if (isExact) {
            searchOptions.setIsotopeMatching(1);
        } else if (searchOptions.getIsotopeMatching() == 1) {
            searchOptions.setIsotopeMatching(0);
        }
    }
    
    /** If it is <code>true</code>, charge information will be matched exactly. In opposite case, charge information on query side is ignored.
     * @return is charge matching exact
     */
    public boolean isExactChargeMatching() {
        return searchOptions.getChargeMatching() == 1;
    }

    /** Charge information will be either exact or ignored.
     * @param isExact is charge matching exact
     */
    public void setExactChargeMatching(boolean isExact) {
        // As with radicals, false leaves any mode other than 1 untouched.
        if (isExact) {
            searchOptions.setChargeMatching(1);
        } else if (searchOptions.getChargeMatching() == 1) {
            searchOptions.setChargeMatching(0);
        }
    }
    
    /**
     * Returns <code>true</code> if query atoms must match target atoms exactly.
     */
    public boolean isExactQueryAtomMatching() {
        return searchOptions.isExactQueryAtomMatching();
    }
    
    /**
     * @param isExact sets if the query atom matching is exact or not
     */
    public void setExactQueryAtomMatching(boolean isExact) {
        searchOptions.setExactQueryAtomMatching(isExact);
    }

    /**
     * Sets the target structure on which the substructure search is performed.
     */
    public abstract void setTarget(Molecule target);

    /**
     * Sets the target structure and the initial atom match to the target structure.
     */
    public abstract void setTarget(Molecule target, int[] targetAtoms);

    /**
     * Get the search target structure
     */
    public abstract Molecule getTarget();

    /**
     * Sets the query structure for substructure search.
     */
    public abstract void setQuery(Molecule query);

    /**
     * Sets the query structure for substructure search
     * and initial atom match to the query structure.
     */
    public abstract void setQuery(Molecule query, int[] queryAtoms);

    /**
     * Get the search query structure
     */
    public abstract Molecule getQuery();
    
    /**
     * <p> If <tt>isStereoSearch</tt> is <tt>true</tt> all atoms
     * or bonds in the query which have defined chirality or double
     * bond stereo are accepted only in those target fragments which contain
     * the same arrangement.
     * </p>
     */
    public void setStereoSearch(boolean isStereoSearch) {
        searchOptions.setStereoSearch(isStereoSearch);
    }
    
    /**
     * Sets the double bond stereo matching mode to 1 if stereo-care checking
     * is enabled, otherwise to 0.
     */
    public void setStereoCareChecking(boolean isStereoCareChecking) {
        // Only modes 0 and 1 can be reached through this method; other modes need
        // setDoubleBondStereoMatchingMode.
        int dBSMM = isStereoCareChecking ? 1 : 0;
        this.searchOptions.setDoubleBondStereoMatchingMode(dBSMM);
    }
    
    /**
     *  Specifies the double bond stereo matching mode.
     */ 
    public void setDoubleBondStereoMatchingMode(int mode) {
    	this.searchOptions.setDoubleBondStereoMatchingMode(mode);
    }
    
    /**
     *  Returns the double bond stereo matching mode.
     */
    public int getDoubleBondStereoMatchingMode() {
        return this.searchOptions.getDoubleBondStereoMatchingMode();
    }
    
    /**
     *  If <tt>true</tt> parameters can be specified
     *  which affect the search result in case of molecule with symmetry.
     *  If <tt>false</tt> these parameters are ignored.
     */
    public void setOrderSensitiveSearch(boolean orderSensitiveSearch) {
        searchOptions.setOrderSensitiveSearch(orderSensitiveSearch);
    }
    
    protected boolean isOrderSensitiveSearch() {
        return searchOptions.isOrderSensitiveSearch();
    }

    /**
     * Returns <code>true</code> if subgraph search (ignoring h counts), <code>false</code> if normal search (considering h counts) is set.
     * @return is subgraph search
     */
    public boolean isSubgraphSearch() {
        return searchOptions.isSubgraphSearch();
    }
    
    /**
     * Set search type to subgraph or normal.<br>
     * If true hydrogen counts will be ignored in search.
     * If false hydrogen counts are considered.
     * @param value subgraph search
     */
    public void setSubgraphSearch(boolean value) {
        searchOptions.setSubgraphSearch(value);
    }

    /**
     * Returns true if charge, isotope and radical matching are exact
     * and exact query atom matching is used.
     * 
     * @return is exact atom matching
     */
    public boolean isExactAtomMatching() {
        // True only when all four exact settings are on; turning any one off through its own
        // setter makes this false.
        return searchOptions.getChargeMatching() == 1
                && searchOptions.getIsotopeMatching() == 1
                && searchOptions.getRadicalMatching() == 1
                && searchOptions.isExactQueryAtomMatching();
    }
    
    /**
     * Sets the search mode to exact atom matching
     */
    public void setExactAtomMatching(boolean value) {
        // Repeats the per-property setters, so false keeps any mode other than 1 just as they do.
        if (value) {
            searchOptions.setRadicalMatching(1);
        } else if (searchOptions.getRadicalMatching() == 1) {
            searchOptions.setRadicalMatching(0);
        }
        if (value) {
            searchOptions.setIsotopeMatching(1);
        } else if (searchOptions.getIsotopeMatching() == 1) {
            searchOptions.setIsotopeMatching(0);
        }
        if (value) {
            searchOptions.setChargeMatching(1);
        } else if (searchOptions.getChargeMatching() == 1) {
            searchOptions.setChargeMatching(0);
        }
        searchOptions.setExactQueryAtomMatching(value);
    }

    /**
     * Returns <code>true</code> if stereo matching is exact.
     */
    public boolean isExactStereoMatching() {
        return searchOptions.isExactStereoMatching();
    }
    
    /**
     * If this is set to <code>true</code> any kind of stereocenter on query side only matches identical stereocenter on target side.
     * Otherwise stereocenter on query side has wildcard matching capability i.e.
     * the query stereocenter matches any kind of stereocenter on target side.
     * @param value exact stereo matching
     */
    public void setExactStereoMatching(boolean value) {
        searchOptions.setExactStereoMatching(value);
    }
    
    /**
     * Returns true if bond matching is exact.
     */
    public boolean isExactBondMatching() {
        return searchOptions.isExactBondMatching();
    }

    /**
     * By setting exact bond matching query bonds must always match target bonds exactly.
     */
    public void setExactBondMatching(boolean value) {
        searchOptions.setExactBondMatching(value);
    }

    /**
     * Sets the search type.
     *
     * @param searchType search type
     */
    public void setSearchType(int searchType) {
        searchOptions.setSearchType(searchType);
    }

    /**
     * Returns the search type.
     */
    public int getSearchType() {
        return searchOptions.getSearchType();
    }

    protected boolean isPerfectSearchType() {
        return searchOptions.isPerfectSearchType();
    }

    /**
     * Returns <tt>true</tt> if there is at least
     * one target fragment matching the query.
     */
    public abstract boolean isMatching() throws SearchException;

    /**
     * Start a new search and try to find the first match of query within the target
     * structure.
     * @return returns an array containing the indices of atoms matched by query atoms or<br>
     * returns <CODE>null</CODE> if no match found.
     * @throws SearchException in case of errors
     */
    public final int[] findFirst() throws SearchException {
    	// Single-hit view of the first hit; a hit stored only as groups is turned into one atom
    	// per group.
    	SearchHit hit = findFirstHit();
    	return (hit != null) ? hit.getSingleHit() : null;
    }

    /**
     * Starting the search from the last match found, try to find the next match of
     * query within the target structure.
     * @return returns an array containing the indices of atoms matched by query atoms or<br>
     * returns <CODE>null</CODE> if no match found.
     * @throws SearchException in case of errors
     */
    public final int[] findNext() throws SearchException {
    	SearchHit hit = findNextHit();
    	return (hit != null) ? hit.getSingleHit() : null;
    }

    /**
     * Get all matches of query structure within the target structure.
     * It collects the hits by finding the first hit once
     * and then the next hits until none is left.
     *
     * @return an array of hits
     * each of which is an array of target-atom-indices conforming the query-atom-order,
     * or <CODE>null</CODE> if no match found.
     * @throws SearchException in case of errors
     */
    public final int[][] findAll() throws SearchException {

    	SearchHit[] hits = findAllHits();
    	if (hits == null)
    		return null;
    	// Result arrays follow the order in which findNextHit produced the hits.
    	int[][] singleHits = new int[hits.length][];
    	for (int i = 0; i < hits.length; i++)
    		singleHits[i] = hits[i].getSingleHit();
    	return singleHits;
    }

    /**
     * Start a new search and try to find the first match of query within the target
     * structure.
     * @return returns the group hit of the first match or<br>
     * returns <CODE>null</CODE> if no match found.
     */
    public final int[][] findFirstGroup() throws SearchException {
    	SearchHit hit = findFirstHit();
    	return (hit!=null) ? hit.getGroupHit() : null;
    }

    /**
     * Starting the search from the last match found, try to find the next match of
     * query within the target structure.
     * @return returns the group hit of the next match or<br>
     * returns <CODE>null</CODE> if no match found.
     */
    public final int[][] findNextGroup() throws SearchException {
    	SearchHit hit = findNextHit();
    	return (hit!=null) ? hit.getGroupHit() : null;
    }

    /**
     * Start a new search and try to find the all matches of query within the target
     * structure.
     * @return returns the group hits of all matches, or<br>
     * returns <CODE>null</CODE> if no match found.
     * @throws SearchException in case of error.
     */
    public final int[][][] findAllGroups() throws SearchException {
    	SearchHit[] hits = findAllHits();
    	if (hits == null)
    		return null;
    	int[][][] groupHits = new int[hits.length][][];
    	for (int i = 0; i < hits.length; i++)
    		groupHits[i] = hits[i].getGroupHit();
    	return groupHits;
    }

    /**
     * Start a new search and try to find the first match of query within the target
     * structure.
     */
    protected abstract SearchHit findFirstHit() throws SearchException;

    /**
     * Starting the search from the last match found, try to find the next match of
     * query within the target structure.
     */
    protected abstract SearchHit findNextHit() throws SearchException;
    
    /**
     * Get all hits of query structure within the target structure.
     * Returns <CODE>null</CODE> if no hit found.
     */
    protected SearchHit[] findAllHits() throws SearchException {
    	// Starts a fresh search, so any iteration the caller had in progress through findFirst or
    	// findNext is reset.
    	ArrayList<SearchHit> v = new ArrayList<SearchHit>();
        SearchHit hit = findFirstHit();
    	// Returns null when there are no hits, never an empty array; findAll and findAllGroups
    	// pass that null on.
    	if (hit == null)
    		return null;
    	do {
    		v.add(hit);
    		hit = findNextHit();
    	} while (hit != null);
    	SearchHit[] hits = new SearchHit[v.size()];
    	return v.toArray(hits);
    }

    public final int[][] getGroupHit(int[] hit) {
        return SearchUtil.convertToGroupHit(hit);
    }
    
    public static boolean areMatchingBondTypes(int q, int t) {
        return areMatchingBondTypes(q, t, false);
    }
    
    /**
     * Decides if query bond type q should match target bond type t.
     * <ul>
     * <li> query type <tt>0</tt> matches any target type,
     * <li> query type <tt>5</tt> matches <tt>1</tt> or <tt>2</tt>,
     * <li> query type <tt>6</tt> matches <tt>1</tt> or <tt>4</tt>,
     * <li> query type <tt>7</tt> matches <tt>2</tt> or <tt>4</tt>,
     * <li> other types match only identical values.
     * </ul>
     * @param q query bond type
     * @param t target bond type
     * @param exactMatch if true query bond must match target bond exactly.
     */
    protected static boolean areMatchingBondTypes(int q, int t, boolean exactMatch) {

        // Exact mode skips the wildcard rules below, so even query type 0 matches only target type
        // 0.
        if (exactMatch) {
            return t == q;
        }
        if (q == 0) {                // always match in this case
            return true;
        }
        // Types 5, 6 and 7 each stand for a pair of the basic types 1, 2 and 4, as the cases show.
        switch (q) {
            case 5:
                return t == 1 || t == 2;
            case 6:
                return t == 1 || t == 4;
            case 7:
                return t == 2 || t == 4;
            default:
                return q == t;
        }
    }
    
    /**
     * Returns the stereo type of the atom for the given parity value.
     * @param atom the atom
     * @param parity parity value
     * @return 32 for parities 1, 2, 5 and 6; 64 for parity 3 if the atom has a bond
     * with stereo value 48; otherwise 0.
     */
    protected static int getAtomStereo(MolAtom atom, int parity) {
        switch (parity) {
            case 1:
            case 2:
            case 5:
            case 6:
                return 32;

            case 3:
                // Parity 3 counts as type 64 only when at least one bond has stereo value 48 seen
                // from this atom; otherwise the atom has no stereo type.
                int c = atom.getBondCount();
                int i;

                for (i = 0; i < c; i++) {
                    if (atom.getBond(i).getStereo1(atom) == 48) {
                        break;
                    }
                }
                // The loop ran to the end without a break, so no bond had stereo value 48.
                if (i == c) {
                    return 0;
                }
                return 64;
        }//switch parity
        return 0;
    }

    /**
     * Adds a predefined atom match to the search.
     * Used internally, do not call it.
     */
    public void addMatch(int queryAtom, int targetAtom) {
        // Grows both arrays by one on every call, giving linear cost per added pair; use the array
        // overload for bulk adds.
        preMatchQueryAtoms = ArrayTools.extendArray(preMatchQueryAtoms, preMatchLength + 1);
        preMatchTargetAtoms = ArrayTools.extendArray(preMatchTargetAtoms, preMatchLength + 1);
        preMatchQueryAtoms[preMatchLength] = queryAtom;
        preMatchTargetAtoms[preMatchLength] = targetAtom;
        preMatchLength++;
    }

    /**
     * Adds predefined atom matches to the search.
     * Used internally, do not call it.
     */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        // queryAtoms and targetAtoms must each hold at least length entries, or the copy runs past
        // their end.
        preMatchQueryAtoms = ArrayTools.extendArray(preMatchQueryAtoms, preMatchLength + length);
        preMatchTargetAtoms = ArrayTools.extendArray(preMatchTargetAtoms, preMatchLength + length);
        for (int i = 0; i < length; i++) {
            preMatchQueryAtoms[preMatchLength] = queryAtoms[i];
            preMatchTargetAtoms[preMatchLength] = targetAtoms[i];
            preMatchLength++;
        }
    }

    /**
     * clear existing matched atom records
     * Used internally, do not call it.
     */
    public void clearMatch() {
        // Keeps the arrays and only resets the count, so later adds overwrite the old entries in
        // place.
        preMatchLength = 0;
    }

    /**
     * @return H Count Property used during matching
     */
    public int getHCountMatching() {
        return searchOptions.getHCountMatching();
    }

    /**
     * Sets the hydrogen count matching mode.
     *@param HCountMatching H Count method
     */
    public void setHCountMatching(int HCountMatching) {
        searchOptions.setHCountMatching(HCountMatching);
    }

    /**
     * Returns whether the number of hits in the target
     * satisfies the given relation
     *
     * @param relation A relational symbol: <,<=,=,>=,> are allowed
     * @param hitLimit The parameter referes to the right side of the relation
     * @return Returns true if the hit number stands in the given relation
     * with the hitLimit, otherwise false.
     * @exception SearchException if the relational symbol is illegal.
     */
    public boolean isMatchCountInRelation(String relation, int hitLimit) throws SearchException {
        int foundHits = 0;
        int hitToCollect;

        // Finding hitLimit+1 hits is enough to decide these relations. For example, with "=" and a
        // limit of 3, collecting 4 hits proves the answer is false.
        if (relation.equals("=") || relation.equals("<=") || relation.equals(">")) {
            hitToCollect = hitLimit + 1;
        } else if (relation.equals("<") || relation.equals(">=")) {
            // For "<" and ">=", reaching hitLimit hits already decides the result, so the search
            // stops there.
            hitToCollect = hitLimit;
        } else {
            throw new SearchException("Illegal relation parameter\"" + relation + "\".");
        }

        // Restarts the search, so any hit iteration already in progress is lost.
        int[] hit = findFirst();

        while (hit != null) {
            foundHits++;
            // Stops early, so foundHits is capped at hitToCollect; the comparisons below are still
            // correct because of how that cap was chosen.
            if (foundHits >= hitToCollect) {
                break;
            }
            hit = findNext();
        }
        if (relation.equals("=")) {
            return (foundHits == hitLimit);
        } else if (relation.equals("<")) {
            return (foundHits < hitLimit);
        } else if (relation.equals("<=")) {
            return (foundHits <= hitLimit);
        } else if (relation.equals(">")) {
            return (foundHits > hitLimit);
        } else { // .equals(">=")
            return (foundHits >= hitLimit);
        }
    }

    /**
     * Returns whether the number of hits in the target
     * falls within the defined range or not.
     * Using (int.MAX_VALUE) as an upper boundary means infinity.
     *
     * @param hitLimitLow The relation's left side parameter
     * @param isLowerLimitIncluded If true than it is included (<=), otherwise (<)
     * @param hitLimitHigh The relation's right side parameter
     * @param isHigherLimitIncluded If true than it is included (<=), otherwise (<)
     * @return Returns true if the hit number stands in the given relation
     * with the hitLimit, otherwise false.
     */
    public boolean isMatchCountBetween(int hitLimitLow,
            boolean isLowerLimitIncluded,
            int hitLimitHigh,
            boolean isHigherLimitIncluded) throws SearchException {
        int foundHits = 0;
        int hitToCollect;

        // Turns exclusive bounds into inclusive ones. For example, low 2 exclusive becomes 3, and
        // high 5 exclusive becomes 4.
        if (!isLowerLimitIncluded) {
            hitLimitLow = hitLimitLow + 1;
        }
        // MAX_VALUE stands for no upper limit, so it is never decremented even when exclusive.
        if (!isHigherLimitIncluded && hitLimitHigh != Integer.MAX_VALUE) {
            hitLimitHigh = hitLimitHigh - 1;
        }

        // An empty range, such as (3,3) exclusive, is false without running any search.
        if (hitLimitLow > hitLimitHigh) { // not proper condition
            return false;
        } else if (hitLimitHigh == Integer.MAX_VALUE) { // special condition check ( infinity)
            return isMatchCountInRelation(">=", hitLimitLow);
        } else { // normal condition
            // Collects at most high+1 hits. That is enough to tell whether the count is above high
            // without finding every hit.
            hitToCollect = hitLimitHigh + 1;
            int[] hit = findFirst();
            while (hit != null && foundHits < hitToCollect) {
                foundHits++;
                hit = findNext();
            }
            return (hitLimitLow <= foundHits && foundHits <= hitLimitHigh);
        }
    }

    /**
     * Returns the number of hits in the target.
     *
     * @return Returns the number of hits in the target.
     */
    public int getMatchCount() throws SearchException {
        // Runs the full search with no cap, so the cost grows with the total number of hits.
        int foundHits = 0;
        int[] hit = findFirst();

        while (hit != null) {
            foundHits++;
            hit = findNext();
        }
        return foundHits;
    }

    /**
     * Get an array of bits marking the matching atoms.
     *
     * @return an array of bits marking the matching atoms.
     */
    BitSet getMatchingAtoms() throws SearchException {
        BitSet appears;

        appears = new BitSet(getTarget().getAtomCount());
        int[] hit = findFirst();

        while (hit != null) {
            for (int i = 0; i < hit.length; i++) {
                // -1 entries mark unmatched query atoms and are skipped. Other negative values
                // would make BitSet.set throw.
                if (hit[i] != -1) {
                    appears.set(hit[i]);
                }
            }
            hit = findNext();
        }
        return appears;
    }

    /**
     * Get an array of bits marking the matching or
     * implicit hydrogens for specified query atom.
     */
    BitSet getMatchingAtoms(int queryAtomNo) throws SearchException {
        BitSet appears;
        int heavyNeighbour;

        appears = new BitSet(getTarget().getAtomCount());
        int[] hit = findFirst();

        while (hit != null) {
            // A negative value is treated as a marker for an implicit hydrogen. Its bit is stored
            // past the atom range, at atomCount plus the negated value. For example, with 10 atoms
            // a value of -3 sets bit 13.
            if (hit[queryAtomNo] >= 0) {
                appears.set(hit[queryAtomNo]);
            } else {
                // MIN_VALUE cannot be negated within int range, so it maps to offset 0.
                if (hit[queryAtomNo] != Integer.MIN_VALUE) {
                    heavyNeighbour = -hit[queryAtomNo];
                } else {
                    heavyNeighbour = 0;
                }
                appears.set(heavyNeighbour + getTarget().getAtomCount());
            }
            hit = findNext();
        }
        return appears;
    }

    /**
     * Display some messages during the search.
     */
    public boolean isVerbose() {
        return searchOptions.verbose;
    }

    /**
     * Display some messages during the search.
     */
    public void setVerbose(boolean verbose) {
        searchOptions.setVerbose(verbose);
    }

    /**
     * Stop the search.
     */
    public abstract void stop();
    

    /**
     * Sets options.
     */
    public void setOption(int option, int value) {
        searchOptions.setOption(option, value);
    }

    /**
     * Returns the value of an option.
     */
    public final int getOption(int option) {
        return searchOptions.getOption(option);
    }

    /**
     * Sets options.
     */
    public void setOptions(int[] newOptions) {
        searchOptions.setOptions(newOptions);
    }

    Hashtable getStereoMatchingDirections(int[] hit) {
        return null;
    }
    
    public Molecule getMatchingQuery() {
        return getQuery();
    }
    
    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }
    
    /**
     * Sets the search options.
     * @param options -- source options
     */
    public void setSearchOptions(SearchOptions options) {
        // Copies from the given options into this search's own options object. The field stays the
        // same instance, so references from getSearchOptions see the new values.
        options.clonecopy(searchOptions);
    }
    
    /**
     * Turns the tautomer search mode on or off.
     */
    public void setTautomerSearch(boolean value) {
        searchOptions.setTautomerSearch(value);
    }

    /**
     * 
     * @return  True if this search is in tautomer mode.
     */
    public boolean isTautomerSearch() {
        return searchOptions.isTautomerSearch();
    }
    
    protected Molecule getQueryToPrint() {
        return getQuery();
    }
    
    protected Molecule getTargetToPrint() {
        Molecule m = getTarget();
        // A Supergraph target is printed as its underlying molecule.
        if (m instanceof Supergraph) {
            Supergraph sg = (Supergraph) m;
            m = sg.getMolecule();
        }
        return m;
    }
    
    protected String getTargetAsString() {
        String ts;
        Molecule tToPrint = getTargetToPrint();
        if (tToPrint == null) {
            ts = "null";
        } else {
            try {
                // If cxsmiles export fails, the target falls back to MRV format. The null check in
                // the catch can never be true, because tToPrint is already known to be non-null.
                ts = tToPrint.toFormat("cxsmiles");
            } catch (Exception e) {
                ts = (tToPrint == null) ? "(null)" : ("\n" + tToPrint.toFormat("mrv"));
            }
        }
        return ts;
    }
    
    protected String getQueryAsString() {
        String qs;
        Molecule qToPrint = getQueryToPrint();
        if (qToPrint == null) {
            qs = "null";
        } else {
            try {
                // Perfect search types print the query as a plain SMILES; other types print it as
                // SMARTS so query features are kept.
                if (searchOptions.isPerfectSearchType()) {
                    qs = qToPrint.toFormat("cxsmiles");
                } else {
                    qs = qToPrint.toFormat("cxsmarts");
                }
            } catch (Exception e) {
                // An exception from the MRV fallback is not caught and goes to the caller.
                qs = "\n" + qToPrint.toFormat("mrv");
            }
        }
        return qs;
    }

}
