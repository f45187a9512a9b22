/*
 * Finds a lowest-penalty partial mapping of a query onto a target, where query atoms may be left
 * unmatched by mapping them to an extra target column, imagIndex, which initMaps adds. The
 * superclass drives the backtracking. The overrides here let that column match any atom, skip
 * bond, chirality and parent checks for it, and let it take many query atoms. Each candidate is
 * scored by getPenaltyOfMap from cached graph-union walk lengths, plus imagAtomPenalty for each
 * unmatched atom, and isValidHit accepts only hits cheaper than the best so far. findFirstHit
 * collects every accepted hit, and findNextHit then returns them from the last collected
 * backwards, while init resets the cache, best penalty and hit list on each new query or target.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * M--U search
 */
public class MarkushMCSSearch extends HomologySGSearch {
	/**
	 * Index of the extra target column that stands for leaving a query atom unmatched; initMaps
	 * sets it to the last column after raising strAtoms.
	 */
	private int imagIndex = Integer.MAX_VALUE;
	/**
	 * Best penalty of an accepted hit so far; only isValidHit lowers it, and init resets it.
	 */
	private long lowestPenalty = Long.MAX_VALUE;
	/**
	 * Per-target-atom penalty cache, filled lazily by getPenalty, with -1 meaning not yet
	 * computed; it stays null until first use.
	 */
	private int[] graphUnionWalkLenV = null;
	/**
	 * Cost of one query atom mapped to imagIndex, and also the ceiling of the estimate for each
	 * unassigned atom in getPenaltyOfMap.
	 */
	private int imagAtomPenalty = 30;
	/**
	 * Hits gathered by findFirstHit; null means no collection has run since the last init, which
	 * makes findNextHit start a fresh search.
	 */
	private ArrayList<SearchHit> hitList = null;
	/**
	 * Position in hitList of the hit last returned; findNextHit walks it down toward 0.
	 */
	private int lastHitInd = -1;
	private boolean isCheckingCommutativity=false;//activate (M--U) commutativity checking

    /**
     * Scales the penalty cap in findNextSNforThisQN: with 10 query atoms the cap is 10*30*0.3 =
     * 90, the cost of three unmatched atoms.
     */
    private float maxPropOfNonMatched = 0.3f; //the proportion of atoms mapped to U 

	/**
	 * A new query invalidates cached penalties and collected hits, so state is reset before the
	 * superclass takes it.
	 */
	public void setQuery(Molecule mol) {
		init();
		super.setQuery(mol);
	}

	/**
	 * Same reset as setQuery, since penalties are cached per target atom.
	 */
	public void setTarget(Molecule mol) {
		init();
		super.setTarget(mol);
	}
    
	public MarkushMCSSearch(){
		// An empty query row counts as a failure; checkMapOfMatched excuses rows whose query atom
		// can still go to imagIndex.
		isZeroLineProhibited = true;
	}

    public void setSearchOptions(SearchOptions options) {
		super.setSearchOptions(options);
        // Forced after the superclass stores the options, so caller settings for these two cannot
        // override them.
        searchOptions.setSearchType(2);
        searchOptions.setKeepQueryOrder(true);
    }

	/**
	 * Runs the superclass enumeration to exhaustion, keeps every hit it yields and returns the
	 * last one, or null when it yields none.
	 */
	protected SearchHit findFirstHit() throws SearchException{
		init();
		SearchHit hit =null;
		hitList = new ArrayList<SearchHit>();
		while ( ( hit = super.findNextHit() ) != null ){
    		hitList.add(hit);
		}
		if ( hitList.size() == 0){
			return null;
		}
		lastHitInd = hitList.size() -1;
		return hitList.get(lastHitInd);

	}
	
	protected SearchHit findNextHit() throws SearchException{
		// No collection has run yet, so a fresh search starts through findFirst0.
		if ( hitList == null){
			return findFirst0();
		}
		// Steps back one position each call; after index 0 has been returned, null ends the
		// sequence.
		if ( lastHitInd > 0){
			return hitList.get(-- lastHitInd);
		}
		return null;
	}
	
	protected SearchHit[] findAllHits() throws SearchException{
		// Always rebuilds hitList through a full search; the array keeps collection order, so its
		// last element is the hit findFirstHit returns.
		findFirstHit();
		SearchHit[] hits = new SearchHit[hitList.size()];
		for(int i=0; i < hitList.size();i++){
			hits[i] = hitList.get(i);
		}
		return hits;
	}

	
	protected void clearRowColumn(int qAtom, int tAtom) {
        // The pair's own bit is saved because the clearing below may erase it, and it is written
        // back at the end.
        boolean interSect = getMap(qAtom, tAtom);
        boolean targetHgOrMCS = isHomologyAtom(tAtom) || tAtom == imagIndex;
        boolean queryHg = isOtherAtomHomology(qAtom);
        
        // A query atom for which isOtherAtomHomology holds keeps its other candidates; any other
        // query atom keeps only tAtom.
        if(!queryHg) {
            for (int i = 0; i < strAtoms; i++) {
                setMap(qAtom, i, false);
            }
        }
        
        // Homology targets and the imagIndex column may receive several query atoms, so their
        // columns stay open.
        if(!targetHgOrMCS) {
            clearColumn(tAtom);
        }
        setMap(qAtom, tAtom, interSect);
    }

	protected void initMaps() throws SearchException {
		// Adds one target column beyond the real atoms, and imagIndex is fixed before
		// super.initMaps runs.
		strAtoms ++;
		imagIndex = strAtoms -1;
		super.initMaps();
	}
	
	private void init(){
		lowestPenalty = Long.MAX_VALUE;
		graphUnionWalkLenV = null;
		hitList = null;
	}

	/**
	 * Always passes, so no atom-statistics filter rejects a target before mapping;
	 * compareHydrogens below likewise never rejects.
	 */
	protected boolean statCheck() {
		return true;
	}
	
	protected boolean compareHydrogens(int queryAtom, int targetAtom) {
		return true;
	}
   
	protected boolean compareAtoms(int queryAtom, int targetAtom) throws SearchException {
		// The unmatched column matches any query atom.
		if (targetAtom == imagIndex) {
			return true;
		}
		return super.compareAtoms(queryAtom, targetAtom);
	}
    
	protected int getUserDefParent(int t){
		// The extra column has no atom behind it, so it reports no parent.
		if ( t == imagIndex){
			return -1;
		}
		return super.getUserDefParent(t);
	}
   
    protected boolean isUnMappableHit(int i) {
        if (i == imagIndex) {
            return true;
        }
        return super.isUnMappableHit(i);
    }

    /**
     * @return true if it is allowed to map the current query atom ("d") to the MCS-atom of the target M--U graph
     */
	public boolean canBeNonMapped(int currAtom){
		return getMap(currAtom, imagIndex);
	}

	protected boolean findNextSNforThisQN(int d){
		// After the superclass picks the next candidate for query atom d, the pick is kept only if
		// the penalty estimate beats lowestPenalty and stays under the cap; otherwise its bit is
		// cleared. True is returned in both cases.
		if (super.findNextSNforThisQN(d) ){
            if(!isCommutativityOK()){//if (M--U) commutativity check fails, delete the current mapping
				setMap(d, idx[d],false);
			}            
            long penalty = getPenaltyOfMap();
			// Example: with 10 query atoms the cap is 90, so with lowestPenalty 80 an estimate of
			// 75 is kept and 85 is cleared.
			if( lowestPenalty > penalty && penalty < qryAtoms*imagAtomPenalty*maxPropOfNonMatched){
				//MCS std behaviour is ok
				return true;
			}
			setMap(d, idx[d],false);
			return true;
		}
		return false;
	}

	private boolean isCommutativityOK(){
		if ( !isCheckingCommutativity){
			return true;
		}
		// Only the current level is checked: q is depth and t its candidate target.
		int q = depth;
		int t = idx[depth];
		// Unmatched or homology targets have no neighbour structure to compare.
		if ( t == imagIndex || isHomologyAtom(t) ){
			return true;
		}
		int[] tNeighA = getNeighbours(t,false);
		int[] qNeighA = getNeighbours(q,true);

		for (int tNeighBt=0; tNeighBt< tNeighA.length;tNeighBt++){//for each target neighbour atom
			int tNeigh = tNeighA[tNeighBt];
			if (!isHomologyAtom(tNeigh) ){
				//if the target neigh is already matched to a neigh of the query atom, its index is qNeigh
				int qNeigh = ArrayTools.indexInArray(idx,depth,tNeigh+1);
				// A matched non-homology neighbour of t must be the image of a neighbour of q.
				if( qNeigh >=0 && !ArrayTools.foundInArray(qNeighA,qNeigh)){
					return false;
				}
			}else{//tNeigh is a homology atom
				// A homology neighbour not yet matched is not checked.
				if( ArrayTools.indexInArray(idx,depth,tNeigh+1) <0 ){
					continue;
				}
				int qNeigh = 0;
				// A matched homology neighbour needs only some query neighbour of q still mappable
				// to it.
				for (;qNeigh< qryAtoms;qNeigh++){//for each query atom
					if ( getMap(qNeigh,tNeigh) ){//tNeigh  and qNeigh are mappable
						if( ArrayTools.foundInArray(qNeighA,qNeigh) ){
							break;//and qNeigh is neighbour of q
						}						
					}
				}
				// The loop ended without a break, so no such query neighbour exists.
				if ( qNeigh == qryAtoms){
					return false;
				}
			}
		}
		return true;
	}

    protected boolean isCompatibleIdx(int d) {
        // Compatibility with earlier mappings is not checked for the unmatched column.
        if (idx[d] == imagIndex) {
            return true;
        }
        return super.isCompatibleIdx(d);
    }

	/** 
	 * Chirality checking is skipped if any of the given target atoms is the MCS-atom.
	 */
    protected boolean canSkipCTChecking(int ta1, int ta2, int ta3, int ta4) {
		if (ta2 == imagIndex || ta3 == imagIndex || ta1==imagIndex || ta4 == imagIndex) {
			return true;
		}
		return super.canSkipCTChecking(ta1, ta2, ta3, ta4);
	}

	/**
	 * The penalty for a mapping is the sum of:
	 *  - the graph union walk lengths of the target atoms of the already matched query atoms,
	 *  - the penalty of the target atom of the current query atom,
	 *  - for each further query atom, the lowest penalty among its mappable target atoms (at most imagAtomPenalty).
	 * Mapping to the MCS-atom costs imagAtomPenalty.
	 */
	private long getPenaltyOfMap() {
		long penalty =0;
		// Earlier levels store the target index plus one in idx, hence the -1; the current level
		// is read as stored.
		for (int i=0;i<depth;i++){
			penalty+=getPenalty(idx[i]-1);
		}
		// At full depth there is no current atom to add.
		if ( depth < sub.matomLength){
			penalty+=getPenalty(idx[depth]);
		}
		// Example: an unassigned atom whose cheapest mappable target has a walk length of 2 adds
		// 2; one with no candidate below 30 adds imagAtomPenalty.
		for (int i=depth+1;i< sub.matomLength;i++){
            long atomPenalty = imagAtomPenalty;
			for (int t=0;t<matomLength;t++){
				if ( getMap(i,t) ) {
					long p = getPenalty( t);
					if ( p < atomPenalty){
						atomPenalty = p;
					}
				}
			}
			penalty+=atomPenalty;
		}
		return penalty;
	}
	
	protected boolean isValidHit(SearchHit hit) throws SearchException {
		// A hit not strictly cheaper than the best so far is dropped before the superclass checks.
		// Only a hit that passes them lowers lowestPenalty, so accepted hits come in strictly
		// falling penalty.
		long penalty = getPenaltyOfMap();
		if( penalty >= lowestPenalty){
			return false;
		}
		
		boolean validationRes = super.isValidHit(hit);
		if ( validationRes){
			lowestPenalty = penalty;
		}
		return validationRes;
	}

	private long getPenalty(int i) {
		if(i == imagIndex) {
			return imagAtomPenalty;
		}
		// Sized by matomLength; init drops the array, so it is rebuilt for each query or target.
		if(graphUnionWalkLenV == null){
			graphUnionWalkLenV = new int[matomLength];
			Arrays.fill(graphUnionWalkLenV,-1);
		}
		if ( graphUnionWalkLenV[i] == -1){
			int sgIndex = atomIdxInAtomsArray[i];
			// The cost is the graph-union walk length minus one, so a walk of 4 atoms costs 3;
			// atomIdxInAtomsArray gives the target atom's index in sg.
			graphUnionWalkLenV[i] = sg.getGraphUnionWalk(sgIndex).length-1; 
		}
		return graphUnionWalkLenV[i];
	}
	
	
	protected boolean testNode(int i, int j) throws SearchException {
        // No bond checks apply to the unmatched column, and the false return reports no change.
        if (j == imagIndex) {
            return false;
        }
		final int qi = sub.bondidx[i];
		final int si = bondidx[j];

        int hashCode;
        // The key packs the query and target neighbour counts as q*16+t, so 1 query bond and 3
        // target bonds give 19; targets with 16 or more bonds take the general branch.
        if (abonds[j] < 16) {
			hashCode = (sub.abonds[i] * 16 + abonds[j]);
		} else {
			hashCode = -1;
		}
		switch (hashCode){
			// A query atom with no bonds leaves nothing to test, and no change is reported.
			case 0:
				return false;
			case 1:return false;
			case 2:return false;
			case 3:return false;
			case 4:return false;
			case 5:return false;
			case 6:return false;
			case 7:return false;
			case 8:return false;
			// One query bond against one target bond: the pair survives if that bond matches, or
			// if the query neighbour is mappable to j as a homology target.
			case 17:{
				if (! ( areCompatibleBondsAndMapped( qi,si) 
                        || isMappableToHomology(sub.bto[qi], j)) ){
					changed = true;
					setMap(i,j,false);
				}
				break;
			}

			// Cases 18 to 20 extend this to two, three and four target bonds, trying each in turn.
			case 18:{
				if (!( areCompatibleBondsAndMapped( qi,si) ||
					areCompatibleBondsAndMapped( qi,si+1)
                    || isMappableToHomology(sub.bto[qi], j))
                    ){
					changed = true;
					setMap(i,j,false);
				}
				break;
			}
			case 19:{
				if (!( areCompatibleBondsAndMapped( qi,si) ||
					areCompatibleBondsAndMapped( qi, si+1) ||
					areCompatibleBondsAndMapped( qi, si+2)
                    ||isMappableToHomology(sub.bto[qi], j))
                    ){
					changed = true;
					setMap(i,j,false);
				}
				break;
			}
			case 20:{
				if (!(areCompatibleBondsAndMapped( qi, si) ||
				areCompatibleBondsAndMapped( qi, si+1) ||
				areCompatibleBondsAndMapped( qi, si+2) ||
				areCompatibleBondsAndMapped( qi, si+3)
                || isMappableToHomology(sub.bto[qi], j))
                ){
					changed = true;
					setMap(i,j,false);
				}
				break;
			}
			default:{
				// General case: a backtracking search gives each query bond of atom i a distinct
				// target bond of j. sub.ind[dep] holds the next target bond to try for query bond
				// dep, and usd marks bonds already taken.
				int dep =0;
				boolean notFinishedBacktrack = true;
				Arrays.fill(sub.ind,0);
				Arrays.fill(usd,0,usdLength,false);
				boolean found = false;

				while (notFinishedBacktrack){
					if (dep < sub.abonds[i]){
						if ( sub.ind[dep] < usdLength){
                            // A query neighbour mappable to j as a homology target needs no target
                            // bond; setting ind to usdLength marks it non-mapped.
                            if (isMappableToHomology(sub.bto[qi + dep], j)) {
                                sub.ind[dep] = usdLength; // match as non-mapped 
                                found = true;
                            } else {
                                found = false;
                                while (!found && sub.ind[dep] < abonds[j]) {
                                    found = !usd[sub.ind[dep]] && (areCompatibleBondsAndMapped(qi + dep, si + sub.ind[dep]) && isCompatibleWithTheRest(dep, si, bto[si + sub.ind[dep]]));
                                    sub.ind[dep]++;
                                }
                            }   
                            if(!found){
                                // Failing that, a neighbour allowed to go to imagIndex is left
                                // non-mapped, provided hasOtherNeighNotMatchedToMCS finds another
                                // neighbour that is not.
                                if(getMap(sub.bto[qi +dep],imagIndex) && hasOtherNeighNotMatchedToMCS(i, qi, dep, j)){
                                    sub.ind[dep] = usdLength; // match as non-mapped
                                    found = true;
                                } 
                            } 
						}
						if (found){
							// After the scan, ind is one past the found bond, so it is stepped
							// back before marking; a non-mapped neighbour marks slot usdLength-1.
							sub.ind[dep]--; usd[sub.ind[dep]] = true; dep++;
						} else{
							// Backtrack: reset this level and advance the previous one; going
							// below level 0 means no assignment exists, so the pair is removed.
							sub.ind[dep] = 0; dep--;
							if (dep >= 0){ usd[sub.ind[dep]] = false; sub.ind[dep]++;}
							else { setMap(i,j,false);changed = true;notFinishedBacktrack = false;}
						}
					}else{
						// Every query bond is placed, so the pair stays.
						notFinishedBacktrack = false;
					}
				}
			}
		}
        		
		if ( !this.getMap(i,j) && isHomologyAtom(j) ){ //uncheck other candidate molecules that can be matched to the homology of the target
			homologyMatchers[j].prohibitMatching(i);
		}
		return changed;
	}

    /**
     * True if some bond of q other than d is not marked non-mapped (usdLength-1), or any neighbour
     * is mappable to t as a homology target.
     */
    private boolean hasOtherNeighNotMatchedToMCS(int q, int qi, int d, int t){
        for (int n=0; n< sub.abonds[q]; n++){
            if ( ( sub.ind[n] != usdLength-1 && n != d )|| isMappableToHomology(sub.bto[qi+n], t)){
                return true;
            }
        }
        return false;
    }

    private boolean isMappableToHomology(int q, int t){
        return isHomologyAtom(t) && getMap(q,t);
    }

    private boolean isMappableToMCSAtom(int q){
		return getMap(q,imagIndex);
	}
	
	/**
	 * Each matched query atom must keep its mapped bit or still be able to go to imagIndex;
	 * otherwise a zero row is flagged.
	 */
	protected boolean checkMapOfMatched(){
		for (int i=0;i<depth;i++){
			if ( !getMap(i,idx[i]-1) && isMappableToMCSAtom(i) == false) {
				foundZeroLineInMap	=true;
				return false;
			}
		}
		return true;
	}
	

}
