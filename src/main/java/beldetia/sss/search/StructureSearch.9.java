package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.Dumper;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Searches for a mapping of the query atoms (held by sub) onto this target's atoms by
 * backtracking. idx[i] holds the mapped target atom plus one, so 0 means query atom i is
 * unassigned.
 */
class StructureSearch extends Search {

	private int initMode = 1;

	int[] matom;
	
	protected int matomLength = -1;
	private boolean[] map;
	private IntVector zeroedMapIdx;
	private int[] zmapIdxPos;
	
	protected int[] idx;

	protected boolean changed;

	private boolean initialized = false;
	private boolean chiralityInitialized = false;

	MolAtom[] atoms;
	int[] atomIdxInAtomsArray;
	int[] abonds;
	int[] bondidx;
	int[] bto;


	private int btoLength = -1;
	int[] hcount;
	protected int hcountLength = -1;

	private boolean hasAtomStereo;
	int[] parity;

	protected int strAtoms = 0;

	int qryAtoms = 0;

	protected StructureSearch sub;
	int depth;

	ArrayList<SearchHit> hits = null;
	protected boolean isHitArrayNeeded = true;

	protected boolean _IAmTheQuery = false;

	protected boolean foundZeroLineInMap = false;
	boolean isZeroLineProhibited = true;


	protected int[] component = null;

	
	protected int ctiRecordsLength = 0;

	private boolean hasMultiValent = false;
	protected Molecule molecule;

	private int optRadicalMatching = 0;

	private boolean optIsExactStereoMatching = false;
	
	private boolean isTetrahedralStereoSearch = true;

	private boolean isFastSearch = true;

	private int[] stat_atomTypeCounts = null;
	private int stat_atomTypeCountsLength = 0;
	
	protected int[] stat_bondTypeCounts = null;
	private boolean isComponentInitialized = false;
	
	protected volatile boolean stopping = false;
	
	private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");  

	protected boolean isMarkushSearch = false;

	private boolean hasSpecificAtomStereo = false;

	private int steps = -1;
	

	protected class ParityCannotBeEvaluatedYetException extends Exception {

		ParityCannotBeEvaluatedYetException() { super(); }	
		ParityCannotBeEvaluatedYetException(String message) {super(message); }	 
	}

	/**
	 * Only applies when both searchers use the same initMode, either 0 or 2. Otherwise no quick
	 * rejection is made.
	 */
	protected boolean preCheck() {
		if ((sub.initMode == 0 && initMode == 0)
				|| (sub.initMode == 2 && initMode == 2)) {

			String inputFormat = getQuery().getInputFormat();
			if (inputFormat == null || inputFormat.equals("cxsmarts") )
				inputFormat = "smarts";
			if (!searchOptions.isSubgraphSearch() && !this.isMarkushSearch && this.optRadicalMatching == 1) {
				if (!inputFormat.equals("smarts")
						&& (strAtoms != qryAtoms || btoLength != sub.btoLength)) {
					logger.fine("atom or bond length mismatch");
					return false;
				}
				if (optIsExactStereoMatching && sub.ctiRecordsLength != ctiRecordsLength) {
					logger.fine("different number of stereo centers (query: " + sub.ctiRecordsLength + " target: " + ctiRecordsLength);
					return false;
				}
			}
			if (chiralityInitialized
					&& sub.chiralityInitialized
					&& sub.hasSpecificAtomStereo && !hasSpecificAtomStereo
					&& searchOptions.getStereoModel() != 1
					&& !hasMultiValent) {
				logger.fine("hasSpecificAtomStereo mismatch");
				return false;
			}

			if ( chiralityInitialized 
				&& sub.chiralityInitialized
				&& searchOptions.getStereoModel() != 1
				&& isExactStereoMatching() 
				&& !hasMultiValent )
			{
				if (sub.hasAtomStereo && !hasAtomStereo) {
					logger.fine("hasAtomStereo mismatch - chirality");
					return false;
				}
				if (searchOptions.getSearchType() == 4
						|| searchOptions.getSearchType() == 5
				) {
				    if (sub.hasAtomStereo != hasAtomStereo) {
				        logger.fine("hasAtomStereo mismatch - full or duplicate search");
				        return false;
				    }
				}
			}

		}
		return true;

	}
	

	@Override
	protected SearchHit findFirstHit() throws SearchException {
		stopping = false;
		return this.findFirst0();
	}
	
	/**
	 * A query with no atoms matches with an empty hit, except in search type 5, and in type 4
	 * unless the target is also empty.
	 */
	protected SearchHit findFirst0() throws SearchException {
		if (!statCheck()) {
			logger.fine("statCheck() failed.");
			clearHits();
			return null;
		}

		initSearch();
		strAtoms = matomLength;
		qryAtoms = sub.matomLength;

		if (qryAtoms == 0) {
			if (searchOptions.getSearchType() == 5) {
				return null;
			}
			
			if (searchOptions.getSearchType() == 4) {
				if (strAtoms == 0) {
					return new SearchHit(new int[0]);
				}
				return null;
			} 
			
			return new SearchHit(new int[0]);
		} 
		
		if (preCheck() == false) {
			logger.fine("preCheck() failed.");
			return null;
		}

		depth = 0;

		initMaps();



		// Some query atom already has no candidate target atom. pushMap records the stack position
		// so that later popMap calls stay balanced.
		if (foundZeroLineInMap && isZeroLineProhibited) {
			pushMap();
			return null;
		}

		return this.findNext0();
	}

	/**
	 * Fast rejection by element and bond counts. Perfect search types need equal counts; other
	 * types only need the query count to be no larger. Index 0 is unused.
	 */
	protected boolean statCheck() {

		// When polymer S-groups are present and endgroup matching with untransformed monomers is
		// not requested, the count filter is skipped.
		if (skipBecausePolymers()) {
			return true;
		}


		if (sub.stat_atomTypeCountsLength == 0) {
			sub.initStats();
		}
		if (stat_atomTypeCountsLength == 0) {
			this.initStats();
		}

		if (isPerfectSearchType()) {
			for (int i = 1; i <= sub.stat_atomTypeCountsLength; i++) {
				if (sub.stat_atomTypeCounts[i] != stat_atomTypeCounts[i])
					return false;
			}
			for (int i = 1; i <= 4; i++)
				if (sub.stat_bondTypeCounts[i] != stat_bondTypeCounts[i])
					return false;
		}
		else {
			for (int i = 1; i <= sub.stat_atomTypeCountsLength; i++) {
				if (sub.stat_atomTypeCounts[i] > stat_atomTypeCounts[i])
					return false;
			}
			if (statBondCheck() == false) {
				return false;
			}

		}

		return true;
	}

	private boolean skipBecausePolymers() {
		boolean qPoly = PolymerUtil.hasPolymerSgroup(sub.molecule );
		boolean tPoly = PolymerUtil.hasPolymerSgroup(molecule);
		if ( !( searchOptions.isEndgroupMatching() && !searchOptions.areMonomersTransformed() ) && ( qPoly || tPoly ) ) {
			return true;
		}
		return false;
	}

	protected boolean statBondCheck(){
		boolean r = true;
		for (int i = 1; i <= 4; i++)
			if (sub.stat_bondTypeCounts[i] > stat_bondTypeCounts[i])
				r = false;
		return r;
	}
	
	/**
	 * Hydrogen (1) and atomic numbers 109 and above are not counted, so explicit hydrogens never
	 * cause a rejection. Bonds of types 1 to 4 count only if both ends are counted elements.
	 */
	private final void initStats() {

		stat_atomTypeCounts = ArrayTools.initArrayAndFill(stat_atomTypeCounts, 109, 0);
		stat_atomTypeCountsLength = 0;

		stat_bondTypeCounts = ArrayTools.initArrayAndFill(stat_bondTypeCounts, 5, 0);
		
		int ac = molecule.getAtomCount(); 
		for (int atomIdx = 0; atomIdx < ac; atomIdx++) {			
			MolAtom atom = molecule.getAtom(atomIdx);
			int atomType = atom.getAtno();			
			if ((1 < atomType && atomType < 109)) {
				stat_atomTypeCounts[atomType]++;
				if (stat_atomTypeCountsLength < atomType) {
					stat_atomTypeCountsLength = atomType;
				}
			}
		}
		
		int bondCount = molecule.getBondCount();
		for (int i = 0; i < bondCount; i++) {
			MolBond bond = molecule.getBond(i);
			int bt = bond.getType();
			if (1 <= bt && bt <= 4) {
				int at1 = bond.getAtom1().getAtno();
				int at2 = bond.getAtom2().getAtno();
				if (1 < at1 && at1 < 109 && 1 < at2 && at2 < 109) {
					stat_bondTypeCounts[bt]++;
				}
			}
		}
		

	}


 
	@Override
	protected SearchHit findNextHit() throws SearchException {
		stopping = false;
		this.initRecursiveSMARTS();
		return this.findNext0();
	}
	
	/**
	 * With distinct first atom matching, all levels above 0 are unwound. The next step then tries
	 * a new candidate for query atom 0 instead of continuing deeper.
	 */
	private void initRecursiveSMARTS() throws SearchException {
		if (!searchOptions.isDistinctFirstAtomMatching())
			return;

		for (int i = depth; i > 0; i--) {
			idx[depth] = 0;
			depth--;
			popMap();
		}
	}

	
	/**
	 * Restarts from findFirst0 if either side is uninitialized or the options changed. A negative
	 * depth means the search space is exhausted.
	 */
	private SearchHit findNext0() throws SearchException {
		if (!sub.initialized
				|| !initialized
				|| searchOptions.isDirty()) {
			return findFirst0();
		}
		if (qryAtoms == 0)
			return null;

		SearchHit actHit = null;
		boolean finished = false;

		steps = -1;
		if (depth < 0)
		{
		    return actHit;
		}		

		int exhaustiveModeLimit = searchOptions.getExhaustiveModeLimit();
		int timeoutLimit = searchOptions.getTimeoutLimit();

		while (actHit == null && !finished) {
			steps++;
			boolean stepBack = false;
			
			if (stopping) {
				return null;
			}
			
			// An exhaustiveModeLimit or timeoutLimit of -1 disables that limit. On timeout the
			// method returns null.
			if (steps >= exhaustiveModeLimit && isFastSearch
					&& exhaustiveModeLimit != -1) {
				if (searchOptions.verbose)
					System.err.println("StructureSearch.findNext(): " +
									   "switching to exhaustive mode at step " +
									   steps + ".");
				if (!switchToExhaustiveMode()) {
					return null;
				}				
			}
			else if (steps > timeoutLimit && timeoutLimit != -1) {
				System.err.println(
						"StructureSearch.findNext(): Warning:timed out at step " +
							steps + "." );
				System.err.println("\nQ:\n" +
						getQuery().toFormat("mrv") +
						"\n-----");
				System.err.println("\nT:\n" + getTargetAsString() + "\n-----");
				return actHit;
			}

			if (depth >= qryAtoms) {
				// every query atom is assigned: verify the complete mapping
				changed = false;
				foundZeroLineInMap = false;
				logger.fine("Checking the hit.");

				// Each node is re-tested with its final assignment. Any change or empty row
				// rejects the mapping.
				for (int i = 0; !changed && i < qryAtoms; i++) {
					testNode(i, idx[i] - 1);
				}

				refineForHomologies();

				// && binds tighter than ||, so testChirality runs only when tetrahedral stereo
				// search is on and either both sides have atom stereo or SMARTS atom trees exist.
				if (!changed && !foundZeroLineInMap
						&& (!isTetrahedralStereoSearch
								|| (!hasAtomStereo || !sub.hasAtomStereo)
								&& sub.smartsAtomTrees == null || testChirality())) {
					int[] singleHit = new int[qryAtoms];
					for (int i = 0; i < singleHit.length; i++){
						singleHit[i] = idx[i] - 1;
					}

					actHit = new SearchHit(singleHit);
					if (!isValidHitInner(actHit))
						actHit = null;

					// Indices are restored to the original numbering before isValidHit, so
					// duplicate detection compares original atom indices.
					if (isHitArrayNeeded && actHit != null) {
						actHit = this.restoreHitIndexes(actHit);
						actHit = restoreRearrangedHitIndices(actHit);
						actHit.setSingleHit(restorePolymerTransformation(actHit.getSingleHit()));

						if (isValidHit(actHit)) {
							storeHit(actHit);
							if (logger.isLoggable(Level.FINE))
								logger
										.fine("\nHit found (0-based): "
												+ Dumper.dumpIntArray(actHit
													.getSingleHit()) + "\n");
						} else {
							actHit = null;
						}
					}

				}

				// Re-marks every current pair as allowed before backtracking one level to look for
				// the next hit.
				for (int i = 0; i < depth; i++) {
					setMap(i, idx[i] - 1, true);
				}
				depth--;
				popMap();
				if (depth >= 0)
					removeFromHit(depth, idx[depth] - 1, actHit != null);
			}

			else {
				if (findNextSNforThisQN(depth)) {
					addToHit(depth, idx[depth]);
					clearRowColumn(depth, idx[depth]);
					idx[depth]++;
					depth++;
					if (depth < qryAtoms) {
						while (refine()) {
						}
						if (logger.isLoggable(Level.FINEST))
							this.printMap(logger);
						if (foundZeroLineInMap && isZeroLineProhibited) {
							stepBack = true;
						}
						if (!stepBack) {
							pushMap();
						}

					}
				} else {
					stepBack = true;
				}
			}

			if (stepBack) {
				do {
					idx[depth] = 0;
					depth--;
					
					if (depth < 0) {
						finished = true;
						continue;
					} 
										
					if (depth >= 0) {
						popMap();
						removeFromHit(depth, idx[depth] - 1, false);
					}
					
				} while (
							 depth > sub.atomsLength
							 && sub.matom[depth] == 1
							 );										 
			}
		}
			
		return actHit;
	}

	private void storeHit(SearchHit actHit) {
		SearchHit clone = new SearchHit(actHit.getSingleHit(),
										actHit.getGroupHit());
		hits.add(clone);
	}

	protected void removeFromHit(int deep, int oldAtom, boolean hitFound) {
		logger.fine("Removed from hit: q-" + (deep + 1) + "  t-" + (oldAtom + 1));
	}

	protected void addToHit(int deep, int atomf) {
		logger.fine("Added to hit: q-" + (deep + 1) + "  t-"	+ (atomf + 1));
	}

	/**
	 * zeroedMapIdx is a stack of zeroed map entries. zmapIdxPos[depth] stores its size at this
	 * depth, so popMap can undo exactly the entries zeroed after that point.
	 */
	void pushMap() {
		zmapIdxPos[depth] = zeroedMapIdx.size();
	}
	
	// restores the map entries zeroed since the last pushMap() at the current depth
	private void popMap() throws SearchException {
		int zeroedMapSize = zeroedMapIdx.size();
		for (int i = zeroedMapSize - 1; i >= zmapIdxPos[depth]; i--) {
			map[zeroedMapIdx.removeLast()] = true;
		}
	}

		
	/**
	 * Component data is built only when fast search is off, so it is built here. The loop then
	 * finds the lowest assigned level whose candidate is no longer compatible and resumes from
	 * there.
	 */
	private boolean switchToExhaustiveMode() throws SearchException {
		isFastSearch = false;
		sub.isFastSearch = false;
		sub.calculateComponents();
		calculateComponents();
		int oldDepth;

		if (depth == qryAtoms) {
			depth--;
			idx[depth]--;
		}

		int i = 0;
		while (i < depth) {
			oldDepth = depth;
			depth = i;
			// idx holds the target plus one; it is decremented temporarily so isCompatibleIdx sees
			// the assigned target.
			idx[i]--;
			boolean isWrong = !isCompatibleIdx(i);
			idx[i]++;
			depth = oldDepth;

			if (!isWrong) {
				i++;
				continue;
			}
			oldDepth = depth;
			depth = i;
			idx[depth]--;
			for (int j = depth + 1; j < oldDepth; j++) {
				idx[j] = 0;
			}
			popMap();
			break;
		}

		for (int j = 0; j < depth; j++) {
			clearRowColumn(j, idx[j] - 1);
		}
		clearRowColumn(depth, idx[depth]);		
		return true;
	}
	
	

	/**
	 * Returns null, not an empty array, when no hit was stored or the search was stopped.
	 */
	@Override
	protected SearchHit[] findAllHits() throws SearchException {
		stopping = false;

		SearchHit hit = this.findFirst0();
		if (hit == null)
			return null;

		while (hit != null) {
			hit = this.findNext0();
		}
		
		if (stopping) {
			return null;
		}
		
		SearchHit[] hitsArray = null;
		if (hits.size() > 0) {
			hitsArray = new SearchHit[hits.size()];
			for (int i = 0; i < hitsArray.length; i++)
				hitsArray[i] = (SearchHit) hits.get(i);
		}

		return hitsArray;

	}

	/**
	 * Out-of-range indices return false rather than throwing.
	 */
	static boolean isHydrogen(int atomIdx, Molecule m) {
		if (atomIdx >= m.getAtomCount() || atomIdx < 0)
			return false;
		return m.getAtom(atomIdx).getAtno() == 1;
	}

	/**
	 * For order-insensitive search, a hit covering an already-found atom set is rejected first.
	 * Then exact ordered duplicates are rejected.
	 */
	protected boolean isValidHit(SearchHit actHit) throws SearchException {
		if (!searchOptions.isOrderSensitiveSearch() && !isNewHitIgnoreOrder(hits, actHit)) {
			return false;
		}		
		
		
		return isNewOrderedHit(hits, actHit);
	}
	
	
	protected boolean isValidHitInner(SearchHit searchHit) throws SearchException {
		int[] hit = searchHit.getSingleHit();
        // Outside subgraph search, every target atom whose matom is not 1 must be covered by the
        // hit.
        if (!searchOptions.isSubgraphSearch()) {
            for (int i = 0; i < matomLength; i++) {
                if (matom[i] != 1) {                    
                    if (!ArrayTools.foundInArray(hit, i)) {
                        return false;
                    }
                }
            }
        }
		
		
        for (int i = 0; i < sub.matomLength; i++)
            if(!checkSasDrawnQProp(i, hit[i]))
                return false;
        
		
		return true;
	}
	
	// substCount values of 1000000 and above encode the "as drawn" substitution query property
	private boolean checkSasDrawnQProp(int qAtom, int tAtom) {
		if(sub.substCountLength < 1)
			return true;
		
		if (sub.substCount[qAtom] < 1000000)
			return true;

		int canBeH = (sub.substCount[qAtom] - 1000000) % 1000;
		if (canBeH < 1 )
			return true;

        int[] qNeigh = sub.getNeighbours(qAtom);
        int[] tNeigh = this.getNeighbours(tAtom);
        for (int tn : tNeigh) {
            if (this.atomIdxInAtomsArray[tn] >= 0) {
                if (matom[tn] != 1 || atoms[atomIdxInAtomsArray[tn]].getMassno() != 0) {
                    boolean foundMap = false;
                    for (int qn : qNeigh) {
                        if (getMap(qn,tn)) {
                            foundMap = true;
                            break;                            
                        }
                    }
                    if(!foundMap)
                        return false;
                }
                    
            }
        }
		return true;
	}	

	/**
	 * Adjacency is stored as offset lists. For example, abonds[a] = 3 and bondidx[a] = 5 give the
	 * neighbours bto[5], bto[6] and bto[7].
	 */
	public int[] getNeighbours(int atomIdx ) {		
		StructureSearch searcher = this;
		int bondNum = searcher.abonds[atomIdx];
		int[] ret = new int[bondNum];
		int bondOffset = searcher.bondidx[atomIdx];
		for(int bondInd = bondOffset; bondInd < bondOffset + bondNum; bondInd++){
			ret[bondInd - bondOffset] = searcher.bto[bondInd];
		}
		return ret;
	}
	
	@Override
	public boolean isMatching() throws SearchException {
		stopping = false;
		return isMatching0();
	}
	
	/**
	 * No hit array is built while only a yes or no answer is needed.
	 */
	private boolean isMatching0() throws SearchException {
		isHitArrayNeeded = false;
		boolean result = this.findFirst0() != null;
		isHitArrayNeeded = true;
		return result;
	}

	/**
	 * Runs once, and only in exhaustive mode. -1 marks unvisited atoms, and -2 marks target atoms
	 * that no query atom can map to; these are left out of every component.
	 */
	protected void calculateComponents(){
		if (!this.isFastSearch && !isComponentInitialized) {
			int startingAtom = 0;
			int actualComponent = 0;
			component = ArrayTools.initArrayAndFill(component, matomLength, -1);
			isComponentInitialized = true;
			if (!_IAmTheQuery) {
				for (int a = 0; a < matomLength; a++) {
					boolean zeroCol = true;
					for (int i = 0; i < sub.matomLength; i++) {
						if (this.getMap(i, a)) {
							zeroCol = false;
							break;
						}
					}
					if (zeroCol) {
						component[a] = -2;
					}
				}
			}
			while (startingAtom < matomLength) {
				while (startingAtom < matomLength
						&& component[startingAtom] != -1) {
					startingAtom++;
				}
				if (startingAtom >= matomLength)
					break;
				calculateComponentsSearch(startingAtom, actualComponent);
				actualComponent++;
			}
		}
	}

	/**
	 * The recursion depth grows with the component's size.
	 */
	protected void calculateComponentsSearch(int atom, int actualComponent) {
		if (component[atom] != -1) {
			return;
		}
		component[atom] = actualComponent;
		for (int i = 0; i < abonds[atom]; i++) {
			calculateComponentsSearch(bto[bondidx[atom] + i], actualComponent);
		}
	}


	protected void initQuery() throws SearchException { 
		sub.initAtoms();
	}

	protected void initTarget() throws SearchException { 
	    initAtoms();
	}

	/**
	 * Atoms are keyed by "&" or "|" plus the enhanced stereo group number, or by "rel" for
	 * relative centres. The first atom of each key decides its direction.
	 */
	@Override
	Hashtable getStereoMatchingDirections(int[] hit) {
		Hashtable ht = new Hashtable();

		for (int i = 0; i < getQuery().getAtomCount(); i++) {
			String key = null;
			int esgt = sub.atoms[i].getStereoGroupType();
			if (esgt == 3) {
				key = "&" + sub.atoms[i].getStereoGroupNumber();
			} else if (esgt == 2) {
				key = "|" + sub.atoms[i].getStereoGroupNumber();
			} else if (sub.hasAtomStereo
					&& sub.atomStereo[i] != 0
					&& sub.atomStereo[i] != 64
					&& esgt != 1
					&& !(esgt == 0 && (isQueryAbsoluteStereo() || getQuery().isAbsStereo()))) {
				key = "rel";
			} else {
				continue;
			}
			if (!ht.containsKey(key)) {
				boolean isFwdMatching;
				try {
					// Forward matching is assumed when parities are absent or cannot be evaluated
					// yet.
					if (sub.parity == null || parity == null) {
						isFwdMatching = true;
					} else {
						isFwdMatching = (sub.parity[i] == parity[hit[i]]) == equalParities(i, hit[i]);
					} 
				} catch (ParityCannotBeEvaluatedYetException e) {
					isFwdMatching = true;
				}
				ht.put(key, new Boolean(isFwdMatching));
			}
		}
		return ht;
	}
	
	public boolean isFastSearch() {
		return isFastSearch;
	}
	
	public void setFastSearch(boolean fastSearch) {
		this.isFastSearch = fastSearch;
	}

	/**
	 * Implicit hydrogens count only when hcount covers the atom. The limit is more than 4
	 * neighbours for tetrahedral centres and more than 3 otherwise.
	 */
	protected boolean isMultivalent(int targetAtom, boolean isTetrahedral) {
		int bNum = abonds[targetAtom];
		bNum += hcountLength > targetAtom ? hcount[targetAtom] : 0;
		return isTetrahedral ? bNum > 4 : bNum > 3;
	}
}
