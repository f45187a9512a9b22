package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.enumeration.homology.HomologyPropertyStructureClassifier;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.atomic.ActinideMatcher;
import beldetia.sss.search.homology.atomic.AlkaliMetalMatcher;
import beldetia.sss.search.homology.atomic.AnyAtomMatcher;
import beldetia.sss.search.homology.atomic.LanthanideMatcher;
import beldetia.sss.search.homology.atomic.MetalMatcher;
import beldetia.sss.search.homology.atomic.OtherMetalMatcher;
import beldetia.sss.search.homology.atomic.TransitionMetalMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.Dumper;
import beldetia.util.IntRange;
import beldetia.util.IntVector;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the base class for all HomologyMatcher representing a {@link HomologyConstants} pseudo atom.
 * Its descendants override several methods/fields to express their rules, mainly {@link #findCriticals()}
 * and {@link #getBondType(int, int)}.
 *
 * The matched structure is split into the following scheme:
 * <ul>
 *  <li> <b>Criticals</b>: the core parts of the homology group, found by {@link #findCriticals()}.</li>
 *  <li> <b>Optionals</b>: atoms reached by expanding a critical part, see {@link #expandCritical(int)}.</li>
 *  <li> <b>Border Atoms</b>: atoms at which the expansion of a critical part met an outward connection.</li>
 * </ul>
 * For each optional atom the parent from which it was reached is stored in {@link #innerNeighbour}.
 * The {@link #ligandOnOptional} field decides whether outward connections of optional atoms are treated as
 * attachment points.
 */
public abstract class HomologyMatcher implements HomologyPropertyStructureClassifier {

    private static final Logger logger = Logger.getLogger(HomologyMatcher.class.getName());

    /** if true, outward connections of optional atoms are stored as border atoms and may serve as attachment points,
     *  if false, an outward connection clears the explored branch and the critical atom becomes the border atom */
    protected boolean ligandOnOptional = true;

    protected HomologySGSearch searcher=null;

    /** Whether the homology group is on the query side or not */
    protected boolean queryHG;

    /** Index of the homology group atom. */
    protected int hgIndex=-1;

    /**
     * For details see {HomologyProperties}.
     */
    protected HomologyProperties homologyProperties=null;

    /**
     * <ol>
     * <li> EXPANSION - when a new critical atom was added and the substructure is expanded accordingly</li>
     * <li> ADD - when substructure is restricted further becasuse of an atom hit was added to the final solution.</li>
     * <li> PROHIBIT - when a hit atom was dropped from the final solution</li>
     * <li> FINAL - when whole HG matching structure is ready to be tested whether a solution wass reached</li>
     * </ol>
     */
    enum PropertyCheckingStage{EXPANSION, ADD, PROHIBIT, FINAL};

    /** the atoms of each critical part */
    protected int[][] criticalParts=null;
    /** a multidimensional array to store which optional atoms belong to which critical part */
    protected int[][] optionalParts=null;
    /** a multidimensional array runnuing parallel with optionalParts to store what parent atom a certain atom belonged
     *  to when it was put into optionals array */
    protected int[][] innerNeighbour=null;

    /** a multidimensional array to store which border atom belonged to which critical part */
    protected int[][] borderAtoms=null;

    /**
     * Number of hit atoms that were already added (not dropped yet).
    */
    protected int atomsAdded=0;

    /** Array for processing expansion of a critical part. */
    protected IntVector toProcessExp=null;

    /**
     * If true, an atom belonging to more than one critical or optional part is rejected
     * by {@link #add(int)} and {@link #prohibitMatching(int)}.
     */
    protected boolean multiOptional=true;

    static final boolean flexibleStraightDef = true;

    /**
     * If false, adding a hit clears all other critical parts together with their optionals.
     */
    protected boolean neighbouringCritical=false;


    /**
     * Complete homology group matching mode; changing it calls {@link #init()}.
    */
    protected boolean completeHG = true;


    /** if true, the structures are built incrementally at {@link #add(int)} instead of {@link #buildUpStructures()} */
    protected boolean lazyInit=false;


    /**
     * If true, the neighbours of an initial atom are queried in {@link #isInitialAtom(int, int)}.
     */
    protected boolean initialChainCheck=false;


    /**
     * If true, branching properties are also enforced during expansion and when hits are added,
     * not only at the final check.
     */
    protected boolean latterBranchingCheck=false;

    /**
     * @param hgIdx the index of the homology group atom
     * @param searchObj the searcher using this matcher
     */
    protected HomologyMatcher(int hgIdx, HomologySGSearch searchObj) {
        hgIndex=hgIdx;
        searcher=searchObj;
        queryHG=searcher.isQuerySide();
    }

    
    /**
     * @param atom containing pseudo label.
     * @param hgIdx index of the atom which is the pseudo atom itself.
     * @see {HomologySGSearch}
     * @return the matcher belonging to the pseudo label, or null if the label is not a homology group
     */
    public static HomologyMatcher createMatcher(MolAtom atom,int hgIdx, HomologySGSearch searchObj){
        String pseudoStr=atom.getAliasstr();
        if (hgIdx<0){
            throw new IllegalArgumentException("Invalid atom index given on HomologyMatcher creation.");
        }
        HomologyMatcher matcher=null;
        if (HomologyConstants.isAlkyl(pseudoStr)){
            matcher=new AlkylMatcher(hgIdx, searchObj);

        }else if (HomologyConstants.isAryl(pseudoStr)){
            matcher=new ArylMatcher(hgIdx, searchObj);

        }else if (HomologyConstants.isCycloAlkyl(pseudoStr)){
            matcher=new CycloAlkylMatcher(hgIdx, searchObj);
            
        }else if (HomologyConstants.isAlkenyl(pseudoStr)){
            matcher=new AlkenylMatcher(hgIdx, searchObj);

        }else if (HomologyConstants.isAlkynyl(pseudoStr)){
            matcher=new AlkynylMatcher(hgIdx, searchObj);

        }else if (HomologyConstants.isCarbonTree(pseudoStr)){
            matcher=new CarbonTreeMatcher(hgIdx, searchObj);

        }else if (HomologyConstants.isHeteroAryl(pseudoStr)){
            matcher=new HeteroArylMatcher(hgIdx, searchObj);

        }else if (HomologyConstants.isAliphaticHeteroCyclyl(pseudoStr)){
            matcher=new HeteroCycleMatcher(hgIdx, searchObj);

        }else if (HomologyConstants.isFusedHetero(pseudoStr)){
            matcher=new FusedHeteroMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isAnyCycle(pseudoStr)){
            matcher=new AnyCycleMatcher(hgIdx, searchObj);
        }
        else if (HomologyConstants.isRingSegment(pseudoStr)){
            matcher=new RingSegmentMatcher(hgIdx, searchObj);
        }
        else if (HomologyConstants.isUnknown(pseudoStr)){
            matcher=new UnknownMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isMetal(pseudoStr)){
            matcher=new MetalMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isAlkaliMetal(pseudoStr)){
            matcher=new AlkaliMetalMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isOtherMetal(pseudoStr)){
            matcher=new OtherMetalMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isTransitionMetal(pseudoStr)){
            matcher=new TransitionMetalMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isLanthanide(pseudoStr)){
            matcher=new LanthanideMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isActinide(pseudoStr)){
            matcher=new ActinideMatcher(hgIdx, searchObj);

        }
        else if (HomologyConstants.isAnyAtom(pseudoStr)) {
            matcher = new AnyAtomMatcher(hgIdx, searchObj);
        }
        if (matcher!=null){
            // Properties are read from the atom only in complete homology group mode; otherwise an
            // empty set of properties is used.
            HomologyProperties prop = searchObj.getSearchOptions().getCompleteHG()?
                    new HomologyProperties(atom) :
                    new HomologyProperties();
            matcher.setProperties(prop);

        }
        return matcher;
    }

    protected void setProperties(HomologyProperties prop) {
        homologyProperties=prop;
    };



    /**  It returns an array where the index of the array corresponds to the atomic number of the cosidered atom
     * @return array indexed by atomic number, each value denoting what amount of the atom is expected in the given residue;
     * the max value means any amount is acceptable */
    public static int[] getNumOfAtoms(MolAtom atom,boolean amTheQuery){
        int[] ret=null;
        // The array has 109 entries, indexed by atomic number, and all start at 0.
        ret=ArrayTools.initArrayAndFill(ret,109,0);
        String pseudoStr=atom.getAliasstr();
        if (pseudoStr==null){
            return ret;
        }
        if (HomologyConstants.isAlkyl(pseudoStr)
                || HomologyConstants.isAlkenyl(pseudoStr)
        		|| HomologyConstants.isAlkynyl(pseudoStr)){
            if (amTheQuery){
                ret[6]=1;
            } else {
                // This is one less than the maximum, which differs from the cyclic case below.
                ret[6]=Integer.MAX_VALUE-1;
            }

        } else if (HomologyConstants.isCycloAlkyl(pseudoStr) || HomologyConstants.isAryl(pseudoStr)){
            if (amTheQuery){
                ret[6]=3;
            } else {
                ret[6]=Integer.MAX_VALUE;
            }
        }
        else if (HomologyConstants.isHeteroAryl(pseudoStr) || HomologyConstants.isAliphaticHeteroCyclyl(pseudoStr) || HomologyConstants.isFusedHetero(pseudoStr)){
        	if (!amTheQuery) {
	            for (int i: HeteroCycleMatcher.possibleAtoms){
	            	ret[i]=Integer.MAX_VALUE;
	            }
        	} else {
            	if (HomologyConstants.isUnknown(pseudoStr)) {
            	} else {

            	}
        	}
            
        }
        if (!amTheQuery)
            Arrays.fill(ret, Integer.MAX_VALUE);
        return ret;
    }


    /**   It returns an array where the index of the array corresponds to the bondtype of a bond that might find around a matched HM atom
     * @return array of numOfBondTypes elements filled with zeros
     */
    public static int[] getNumOfBonds(MolAtom atom,boolean amTheQuery, int numOfBondTypes){
        int[] ret=null;
        ret=ArrayTools.initArrayAndFill(ret,numOfBondTypes,0);
        return ret;
    }


    //--------------------------------------INTERFACE FUNCTIONS--------------------------------------------

    /** returns true if the atom is allowed as an initial atom */
    public boolean isInitialAtom(int atomNum, int atomIdx){
        if (initialChainCheck){
            searcher.getNeighbours(atomNum, true);
        }
        return true;
    }


    public static boolean containsHomology(Molecule target) {
        return HomologyConstants.containsHomology(target);
    }


    //------------------------------HELPER FUNCTIONS, should be reimplemented in concrete classes---------------------------------------


    /**
     Function for finding the critical parts
    */
    protected void findCriticals() {
    }

    /**
     * Expands the i-th critical part: collects its optional atoms with their inner neighbours and its border atoms.
     */
    protected void expandCritical(int i) {
        IntVector nodes=new IntVector();
        IntVector nodeParents=new IntVector();//Auxiliary array
        IntVector borderAtomV=new IntVector();
        toProcessExp=new IntVector();
        IntVector toProcessParents=new IntVector();
        
        
        for (int c=0;c<criticalParts[i].length;c++){
            int critA=criticalParts[i][c];
            // Critical atoms are encoded as -x-1 so that atom 0 becomes -1 and stays
            // distinguishable from a non-negative optional atom index; e.g. critical atom 0 is
            // stored as -1 and critical atom 4 as -5. Decoding uses the same formula: -(-5)-1 = 4.
            int critAMinus=-critA-1;/* Note!: important, since otherwise "0" isn't matched as connector atom */
            /* Algorithm: starting from every critical atom, each branch is explored through the neighbours
             * until an outward connection is found; the explored atoms become optionals.
             */
            int[] neighV=searcher.getNeighbours(critA, true);
            for (int neighI=0;neighI<neighV.length;neighI++){//every branch is explored
                int branchAtomNum=0;
                toProcessExp.clear();
                toProcessParents.clear();
                toProcessExp.add(neighV[neighI]);
                toProcessParents.add(critAMinus);
                while (toProcessExp.size()>0){
                    int currAtom=toProcessExp.removeLast();
                    int parent=toProcessParents.removeLast();
                    if (isOutWardConnection(parent, currAtom,i)){
                        // An outward atom that may stay unmapped is simply skipped: it neither
                        // ends the branch as a border nor clears the explored atoms.
                        if (searcher.canBeNonMapped(currAtom)){
                            continue;
                        }else{
                            if (ligandOnOptional){
                                borderAtomV.add(parent);

                            }else{
                                //clear every atom of the branch explored so far
                                for (int bi=0;bi<branchAtomNum;bi++ ){
                                    clearHGMap(nodes.removeLast());
                                    nodeParents.removeLast();
                                }
                                toProcessExp.clear();
                                // When ligands are not allowed on optionals, the critical atom
                                // itself, in encoded form, becomes the border atom.
                                borderAtomV.add(critAMinus);
                            }
                            continue;//external connectors shouldn't be cleared
                        }
                    }else if((getCritical(currAtom)<0 && !(searcher.countRingBonds(currAtom)>0 && nodes.contains(currAtom))) ) {
                        nodes.add(currAtom);
                        nodeParents.add(parent);
                        branchAtomNum++;
                        int[] neighVCurr=searcher.getNeighbours(currAtom, true);
                        for (int neighIc=0;neighIc<neighVCurr.length;neighIc++){
                            // The parent may be stored in its encoded critical form, so both the
                            // plain index and its -parent-1 form are skipped to avoid walking back
                            // to where the branch came from.
                            if (neighVCurr[neighIc]==parent || neighVCurr[neighIc]==-parent-1){
                                continue;
                            }
                            toProcessExp.add(neighVCurr[neighIc]);
                            toProcessParents.add(currAtom);
                        }
                    }//else critical or already visited ring atom, nothing to do

                }//while


            }//for other neighbours
        }//For each critical
        // The result arrays are created lazily on the first expansion; createNonCritStructures
        // does nothing while criticalParts is null.
        if (optionalParts==null){
            createNonCritStructures();
        }
        // optionalParts[i] and innerNeighbour[i] are filled from parallel vectors, so index k in
        // one always pairs with index k in the other.
        optionalParts[i]=nodes.toArray();
        innerNeighbour[i]=nodeParents.toArray();
        borderAtoms[i]=borderAtomV.toArray();
    }

    /**
     * @param parent
     * @param currAtom
     * @param c
     * @return true if currAtom is not mappable, is reached by a non-expansion bond, belongs to another critical part or is a ring atom
     */
    protected boolean isOutWardConnection(int parent, int currAtom, int c) {
        int critInd=getCritical(currAtom);
        // An atom of the critical part being expanded is never treated as outward.
        if (critInd==c){
            return false;
        }
        boolean res=!isHgMappable(currAtom)||!isExpansionBond(parent,currAtom);
        // Atoms of any other critical part, and any ring atom, end the expansion of this critical
        // part.
        res=res || critInd!=c && critInd>-1;
        res=res || searcher.countRingBonds(currAtom)>0;
        
        
        return res;
    }

    protected boolean isExpansionBond(int parent, int currAtom) {
        // The parent may arrive in its encoded critical form, so it is decoded before the bond
        // lookup.
        parent=parent<0?-parent-1:parent;
        int bondType=getBondType(parent, currAtom);
        // Only bond types 1, 5 and 6 allow expansion; any other bond type makes the neighbour an
        // outward connection.
        if (bondType==1 || bondType==6|| bondType==5){
            return true;
        }
        return false;
    }

    protected void clearHGMap(int atom) {
        logger.finest("Clearing: "+atom+" for hgAtom: "+hgIndex+" on q-side:"+searcher.isQuerySide());
        searcher.setMapToHomology(atom,hgIndex,false);
    }
    protected boolean isHgMappable(int currAtom) {
        return searcher.getMapToHomology(currAtom,hgIndex);
    }

    /**
     *
     * @param atomInd
     * @return which critical parts does the given atom belong to
     */
    protected int getCritical(int atomInd) {
        if (criticalParts==null){
            return -1;
        }
        for (int i=0;i<criticalParts.length;i++ ){
            if (ArrayTools.indexInArray(criticalParts[i], atomInd)>-1){
                return i;
            }
        }
        return -1;
    }

    /**
     *
     * @param atomInd
     * @return which optional part does the given atom belong to
     */
    private int getOptional(int atomInd) {
        if (optionalParts==null){
            return -1;
        }
        for (int i=0;i<optionalParts.length;i++ ){
            if (ArrayTools.indexInArray(optionalParts[i], atomInd)>-1){
                return i;
            }
        }
        return -1;

    }

    /**
     *
     * @param atomInd
     * @return which optional parts does the given atom belong to, see multioptional issue when using it!
     */
    protected final int[] getAllOptional(int atomInd) {
        IntVector optV=new IntVector();
        if (optionalParts==null){
            return optV.toArray();
        }
        for (int i=0;i<optionalParts.length;i++ ){
            if (ArrayTools.indexInArray(optionalParts[i], atomInd)>-1){
                optV.add(i);
            }
        }
        return optV.toArray();
    }

    /**
     *
     * @param atomInd
     * @return which critical parts does the given atom belong to
     */
    private int[] getAllCritical(int atomInd) {
        IntVector critV=new IntVector();
        if (criticalParts==null){
            return critV.toArray();
        }
        for (int i=0;i<criticalParts.length;i++ ){
            if (ArrayTools.indexInArray(criticalParts[i], atomInd)>-1){
                critV.add(i);
            }
        }
        return critV.toArray();
    }


    /**
	 * Given a new initial or closure atom, build up criticals etc. here. If lazyInit, then the next match was not added yet
	 * so criticals etc. NOT reinitialized.
	 */
    public void buildUpStructures() {
        findCriticals();
        if (!lazyInit){
        	createNonCritStructures();
            if (criticalParts!=null){
                for (int i=0;i<criticalParts.length;i++ ){
                    expandCritical(i);
                }
            }
            clearNonStructAtoms();
        }//otherwise take place incrementally at add
    }

    /**
     * Clears the homology mapping of atoms belonging to no critical or optional part.
     */
    private void clearNonStructAtoms() {
        for (int i=0;i<searcher.getAtomCountMatched();i++ ){
            if (searcher.getMapToHomology(i,hgIndex) && getCritical(i)<0 && getOptional(i)<0){
                clearHGMap(i);
            }
        }
    }

    /**
     * Initialize the arrays if necessary without filling them.
     */
    private void createNonCritStructures() {
        if (criticalParts==null) {
            return;
        }
    	optionalParts=new int[criticalParts.length][0];
        innerNeighbour=new int[criticalParts.length][0];
        borderAtoms=new int[criticalParts.length][0];
    }


    /**
     * Whenever a new matching hit IS finally added to the eventual solution.
     * @param q a query atom index that was matched OK
     */
    public void add(int q){
        // In lazy mode the first added hit seeds the structures. If q is not already a known
        // critical atom, it becomes the single critical part.
        if (lazyInit && atomsAdded<=0) {//expand and maybe clear all non-critical and -optional atoms
            int critInd=0;
            // The assignment inside the condition sets critInd when the atom is already critical.
            if (criticalParts==null || (critInd=getCritical(q))<=-1) {//First atom examined, assume only one critical
                criticalParts=new int[1][1];
                criticalParts[0][0]=q;
                createNonCritStructures();
                critInd=0;
            }
            expandCritical(critInd);
            // If either the ligand check or the expansion-stage property check fails, q is cleared
            // from this homology group; otherwise every atom outside the critical and optional
            // parts is cleared.
            if (checkLigands(critInd)) {
                if (checkLazyInitProperties(critInd, PropertyCheckingStage.EXPANSION)) clearNonStructAtoms();
                else clearHGMap(q);
            }
            else clearHGMap(q);
            // atomsAdded is set to 1 rather than incremented, since this branch runs only when no
            // hits are counted yet.
            atomsAdded=1;
            checkHMatching(q,true);
            if (logger.isLoggable(Level.FINEST)){
                logger.finest(" Matcher fields:\n Critical:"+Dumper.dumpIntArray(criticalParts[0])+"\n"
                        +"Optional:"+Dumper.dumpIntArray(optionalParts[0])+"\n");
            }
            return;
        }else{
            atomsAdded++;
            //determining critical part of q
            int crit;
            int[] crits=getAllCritical(q);
            int[] opts=getAllOptional(q);
            boolean clearDone=false;
            boolean clearDoneForOptional=false;
            if (multiOptional && (crits.length>=2 || opts.length>=2)) {
                throw new IllegalArgumentException("multi optional isn't handled yet.");
            } else if (opts.length>0){
                // The path runs from q inward, and its last element is the encoded critical atom,
                // which is negative. Only the non-negative optional atoms on it are restricted.
                int[] path=getPathToCrit(opts[0],q);//path to the critical atom at the beginning.
                crit=opts[0];
                for (int i=0;i<path.length;i++ ){
                    if (path[i]>-1){
                        allowOnlyHGMap(path[i]);
                        enforceChainProperty(path,i);
                    }
                    // This decodes the critical atom so that it can be tested for an existing
                    // match too.
                    int pathA=path[i]>=0?path[i]:-path[i]-1;//path[i] can be negative (-x-1 means critical atom x)
                    if (searcher.isAtomAlreadyMatched(pathA)){
                        clearDone=true;
                        if (path[i]>-1){
                            clearDoneForOptional=true;
                        }
                    }
                }
                // When ligands are not allowed on optionals and no optional on the path was
                // already matched, the whole branch beyond q is tied to this homology group as
                // well.
                if (!clearDoneForOptional && !ligandOnOptional){
                    int[] outerBranch=getOuterBranch(crit,q);
                    for (int i=0;i<outerBranch.length;i++ ){
                        allowOnlyHGMap(outerBranch[i]);
                    }
                }
                if (!checkLazyInitProperties(opts[0], PropertyCheckingStage.ADD)) clearCriticalAndOptional(opts[0]);
            }else {
                crit=crits[0];
            }
            if (!clearDone){//restrict the atoms of the critical part to this homology group
	            for (int cAtom=0;cAtom < criticalParts[crit].length;cAtom++ ){
	                allowOnlyHGMap(criticalParts[crit][cAtom]);
	                if (searcher.isAtomAlreadyMatched(criticalParts[crit][cAtom])){
	                    clearDone=true;
	                    break;
	                }
	            }
            }
            // Unless neighbouring critical parts are allowed, committing to one critical part
            // releases all the others.
            if (!clearDone && !neighbouringCritical){//clear all other critical parts.
                for (int c=0 ;c<criticalParts.length;c++ ){
                    if (c!=crit){
                        clearCriticalAndOptional(c);
                    }
                }
            }
        }
    }


	private boolean checkLazyInitProperties(int critInd, PropertyCheckingStage propertyCheckingStage) {
		if (!lazyInit) {
			return true;
		}
		int[] matchables=getMatchableAtoms(critInd);
		// Correction by dropping terminal atoms happens only at the final stage, on the query
		// side, and when search type is 2. Otherwise the loop runs exactly once.
		boolean correctionPossible=queryHG && searcher.getSearchOptions().getSearchType()==2 && propertyCheckingStage==PropertyCheckingStage.FINAL;
		boolean violatingProperty=true;
		// Each correction round removes at most one atom. The loop ends when no violation remains
		// or when nothing more can be removed.
		for (int i=0;i<1 || correctionPossible && violatingProperty; i++){
			violatingProperty=false;
			if (!checkBranching(critInd, propertyCheckingStage)) violatingProperty=true;
			else if (!checkSizeProperty(critInd, propertyCheckingStage)) violatingProperty=true;
			else if (!checkDTCountProperty(critInd, propertyCheckingStage)) violatingProperty=true;
			else if (!checkingTextNotes(critInd, propertyCheckingStage)) violatingProperty=true;
			if (correctionPossible && violatingProperty){//drop a terminal atom and check again
				boolean hasRemoved=false;
				for (int a:matchables){
					// A terminal atom here means one whose only homology-mappable neighbour and
					// only generally mappable neighbour are the same single atom.
					if (isHgMappable(a) && getHgMappableNeighbours(a).length==1 && getMappableNeighbours(a).length==1) {
						clearHGMap(a);
						hasRemoved=true;
						break;
					}
				}
				if (!hasRemoved) correctionPossible=false;
			}
		}
		return !violatingProperty;
	}

	private boolean checkingTextNotes(int critInd, PropertyCheckingStage propertyCheckingStage) {
		if (propertyCheckingStage==PropertyCheckingStage.FINAL && !HomologyPropertyChecker.isTextNoteOK(homologyProperties, this, critInd)){
			return false;
		}
		return true;
	}

	private boolean checkDTCountProperty(int critInd, PropertyCheckingStage propertyCheckingStage) {
		if (homologyProperties.getNumberOfDeuteriums()==null && homologyProperties.getNumberOfTritiums()==null){
			return true;
		}
		if (propertyCheckingStage==PropertyCheckingStage.FINAL && !HomologyPropertyChecker.isDTCountOK(homologyProperties, this, critInd, false)) {
			return false;
		}
        // At the expansion and prohibit stages the deuterium and tritium count is checked with the
        // flag set to true; at the final stage it is checked with the flag set to false. The add
        // stage is never checked.
        if ((propertyCheckingStage==PropertyCheckingStage.EXPANSION || propertyCheckingStage==PropertyCheckingStage.PROHIBIT) && 
        	!HomologyPropertyChecker.isDTCountOK(homologyProperties, this, critInd, true)) {
        	return false;
        }
        return true;
	}

	/**
	 * @param critInd
	 * @param propertyCheckingStage
	 * @return false if the branching property is violated
	 */
	private boolean checkBranching(int critInd, PropertyCheckingStage propertyCheckingStage) {
		// Outside the final stage, branching is enforced only when the required type is BRANCHED.
		if (latterBranchingCheck && 
				( propertyCheckingStage==PropertyCheckingStage.FINAL ||
						homologyProperties.getBranching()== HomologyProperties.BranchingType.BRANCHED)
				&& !HomologyPropertyChecker.isBranchingOK(homologyProperties, this,critInd)) {
		
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param critInd
	 * @param propertyCheckingStage
	 * @return true if all size properties are set correctly
	 */
	private boolean checkSizeProperty(int critInd, PropertyCheckingStage propertyCheckingStage) {
		if (homologyProperties.getNumberOfCarbonAtoms()==null)return true;
		int[] matchables=getMatchableAtoms(critInd);
		IntRange requiredRange=homologyProperties.getNumberOfCarbonAtoms();
        // If fewer atoms remain mappable than the required minimum, the check fails at every
        // stage.
        if (requiredRange.min()>matchables.length){
            return false;
        }
        if (propertyCheckingStage==PropertyCheckingStage.FINAL && !HomologyPropertyChecker.isSizeOK(homologyProperties, this,critInd)){
			return false; 
		}
		// At the expansion stage, atoms whose path to the critical part is longer than the maximum
		// size are cleared. For example, with a maximum of 3, an atom whose path has 4 entries is
		// removed.
		if (propertyCheckingStage==PropertyCheckingStage.EXPANSION) {
			int maxNum=requiredRange.max();
			for (int m:matchables){
				if (getPathToCrit(critInd, m).length>maxNum) clearHGMap(m);
			}
		}
		if (propertyCheckingStage==PropertyCheckingStage.ADD) {
			int alreadyMatched=0;
			for (int m:matchables){
				// Only matched carbon atoms, atomic number 6, count toward the size limit at the
				// add stage.
				if (searcher.isAtomAlreadyMatched(m) && getAtNoOfAtom(m)==6) alreadyMatched++;
			}		
			if (alreadyMatched>requiredRange.max()) return false;
		}
		return true;
	}

	public int[] getMatchableAtoms(int critInd) {
		IntVector matchables=new IntVector();
		for (int a: criticalParts[critInd]) {
			if (isHgMappable(a)) matchables.add(a);
		}
		for (int a: optionalParts[critInd]) {
			if (isHgMappable(a)) matchables.add(a);
		}
		return matchables.toArray();
	}

	public int getQuantityOfAtomType(int critInd, int type){
		int[] matchables=getMatchableAtoms(critInd);
		int num=0;
		for (int m:matchables){
			if (searcher.getAtomTypeMatched(m, true)==type){
				num++;
			}
		}
		return num;
	}
	public int getQuantityOfBonds(int strIndex, int type){
		int num=0;
		int[] matchables=getMatchableAtoms(strIndex);
		for (int m:matchables){
			int[] neigh=getHgMappableNeighbours(m);
			for (int n:neigh){
				// Each bond is counted once, from its higher-index end. For example, a bond
				// between atoms 2 and 5 is counted only while visiting 2 with neighbour 5.
				if (n>m){
					int btype=getBondType(n, m);
					if (btype==type) {
						num++;
					}
				}
			}
		}
		num+=HomologyConversionUtil.getAdditionalBondsFromAromatic(strIndex,type,this);
		return num;
	}
	public int getAtNoOfAtom(int m) {
		return searcher.getAtomTypeMatched(m, true);
	}

	/**
	 * 
	 * @param m an atom
	 * @return the isotope of the matched atom
	 */
	public int getIsotopeOfAtom(int m) {
		return searcher.getIsotopeMatched(m, true);
	}

	private void enforceChainProperty(int[] path, int i) {
		if (latterBranchingCheck && homologyProperties.getBranching()== HomologyProperties.BranchingType.STRAIGHT){
			// The first and last positions on the path have no pair of neighbours within the
			// chain, so they are skipped.
			if (i<=0 || i>=path.length-1) {
				return;
			}
			int atomInd=path[i];
			int innerNeigh=path[i+1]<0?-path[i+1]-1:path[i+1];
			int outerNeigh=path[i-1];
			int[] neighBours=getHgMappableNeighbours(atomInd);
			for (int n: neighBours){
				if (n!=innerNeigh && n!=outerNeigh) {
					// In a straight chain an inner path atom may keep only its inward and outward
					// path neighbours; any other mappable neighbour is prohibited.
					prohibitMatching(n);
				}
			}
		}
	}

	/**
     * In case of hydrogens, clears the mapping if the hydrogen has not exactly one bond or its neighbour is not mappable
     * @param q
     * @return false if the mapping was cleared
     */
    boolean checkHMatching(int q,boolean enforceMatching) {
        if (searcher.getAtomTypeMatched(q,true)==1){
            // A hydrogen must have exactly one bond and a mappable neighbour to stay in the
            // homology group.
            if (searcher.getBondCount(q, true)!=1){
                clearHGMap(q);
                return false;
            }
            int neigh=searcher.getNeighAtomMatched(q,0);
            if (!isHgMappable(neigh)){
                clearHGMap(q);
                return false;
            }
            if (enforceMatching){
                allowOnlyHGMap(neigh);
            }
        }
        return true;
    }

    boolean isMatchingOnSameHg(int i) {
        return searcher.isOtherAtomHomology(i)
        && searcher.getOthersHomologyMatcher(i).getClass()== getClass();
    }


    void clearCriticalAndOptional(int c) {
        for (int cAtom=0 ;cAtom < criticalParts[c].length;cAtom++ ){
            clearHGMap(criticalParts[c][cAtom]);
        }
        for (int oAtom=0;oAtom < optionalParts[c].length;oAtom++ ){
            clearHGMap(optionalParts[c][oAtom]);
        }
    }

    /**
     * Restricts the given atom to be mappable only to this homology group, keeping its current mapping value.
     * @param i
     */
    protected void allowOnlyHGMap(int i){
        if (searcher.isOtherAtomHomology(i)){
            return;
        }

        boolean mapVal=searcher.getMapToHomology(i, hgIndex);
        // Every other homology target of atom i is switched off, and then the mapping value for
        // this group is restored, so a false value stays false.
        for (int t=0;t<searcher.getAtomCount(false);t++ ){
            searcher.setMapToHomology(i, t, false);
        }
        searcher.setMapToHomology(i, hgIndex, mapVal);
    }

	private boolean checkLigands(int e) {
		int ligandNum=searcher.getBondCount(hgIndex, false);
		// In a target-side group, ligands at least as many as the border atoms are always enough.
		// In a query-side group with ligands not allowed on optionals, having more ligands than
		// border atoms fails the check.
		if (ligandNum>=borderAtoms[e].length && !searcher.isQuerySide()) return true;
		if (ligandNum>borderAtoms[e].length && searcher.isQuerySide() && !ligandOnOptional) return false;
		
		int[][] pathToC=new int[borderAtoms[e].length][];
		for (int b=0;b<borderAtoms[e].length;b++){
			pathToC[b]=getPathToCrit(e,borderAtoms[e][b]);
		}
		int branchNum=0;
		for (int b=0;b<pathToC.length;b++){
			if (pathToC[b].length!=1){
				for (int b2=0;b2<b;b2++ ){
					int bLen=pathToC[b].length;
					int b2Len=pathToC[b2].length;
					if (b2Len!=1){
						// Border atoms whose paths share the same element just before the critical
						// end are counted as one branch, because the decrement cancels the
						// increment below.
						if (pathToC[b2][b2Len-2]==pathToC[b][bLen-2] ){
							branchNum--;
							break;//no branch added!
						}
					}
				}
				branchNum++;
			}else{
				branchNum++;
			}
		
		}
		if (branchNum>ligandNum && !searcher.isQuerySide()){
			return false;
		}
		// no rule for query....

		return true;
	}


    public void prohibitMatching(int q) {
       if (criticalParts==null){
    	   clearHGMap(q);
    	   return;
       }
       int[] crits=getAllCritical(q);
       int[] opts=getAllOptional(q);
       if (multiOptional && (crits.length>=2 || opts.length>=2)) {
           throw new IllegalArgumentException("Not defined for multioptional.!");
       } else if (crits.length>0){
           clearCriticalAndOptional(crits[0]);
       } else if (opts.length>0){
           int[] outerBranch=getOuterBranch(opts[0],q);
           for (int i=0;i<outerBranch.length;i++ ){
               clearHGMap(outerBranch[i]);
           }
           
           if (!ligandOnOptional) {
            	int[] pathToCrit=getPathToCrit(opts[0], q);
 	            // With ligands not allowed on optionals, the atom one step inward from q is also
 	            // prohibited; this recursion walks toward the critical part until the path has
 	            // only two elements.
 	            if (pathToCrit.length>2) {
	            	prohibitMatching(pathToCrit[pathToCrit.length-2]);
	 	        }
 	        }
           if (!checkLazyInitProperties(opts[0], PropertyCheckingStage.PROHIBIT)) clearCriticalAndOptional(opts[0]);
       
       }
    }

    public void removeFromHit(int q) {
        atomsAdded--;
        // In lazy mode, dropping the last hit discards the structures so that the next add
        // rebuilds them.
        if (lazyInit && atomsAdded==0){
            clearStructures();
        }
    }

    protected void clearStructures() {
        criticalParts=null;
        optionalParts=null;
        innerNeighbour=null;
        borderAtoms=null;
    }





    //----------------------------Adminsitrative functions

    /**
     * Returns those neighbours which are mappable to this homology atom.
     * @param a
     * @return
     */
    public int[] getHgMappableNeighbours(int a){
        int[] neigh=searcher.getNeighbours(a, true);
        IntVector mappables=new IntVector();
        for (int n:neigh){
            if (isHgMappable(n)){
                mappables.add(n);
            }
        }
        return mappables.toArray();
    }

    public int[] getNeighbours(int a) {
        return searcher.getNeighbours(a, true);
    }




    /**
     * returns those neighbours which are mappable to a neighbour of the homology atom or to the homology atom itself
     * @param a
     * @return
     */
    private int[] getMappableNeighbours(int a) {
        int[] hgNeigh=searcher.getNeighbours(hgIndex, false);
        int[] neigh=searcher.getNeighbours(a, true);
        IntVector mappables=new IntVector();
        for (int n:neigh){
            boolean found=false;
            for (int hgN:hgNeigh){
                if (searcher.getMapToHomology(n, hgN)){
                    mappables.add(n);
                    found=true;
                    break;
                }
            }
            if (!found && isHgMappable(n)){
                mappables.add(n);
            }
        }
        return mappables.toArray();
    }

    protected int getBondType(int fro,int to) {
        return searcher.getBTypeBetweenAtomsMatched(fro, to);
    }


    protected int[] getPathToCrit(int crit,int atom){
        IntVector pathV=new IntVector();
        pathV.add(atom);
        // The walk stops at the first negative element, which is the encoded critical atom, or at
        // an atom that is not in this part's optionals.
        while (atom>-1){
            int ind=ArrayTools.indexInArray(optionalParts[crit], atom);
            if (ind>=0){
                atom=innerNeighbour[crit][ind];
                pathV.add(atom);
            }else{
                atom=-1;
            }
        }
        return pathV.toArray();
    }

    private int[] getOuterBranch(int crit, int q) {
        IntVector branch=new IntVector();
        IntVector toProcess=new IntVector();
        toProcess.add(q);
        while (toProcess.size()>0){
            int currAtom=toProcess.removeLast();
            branch.add(currAtom);
            int[] neighV=searcher.getNeighbours(currAtom,true);
            for (int i=0;i<neighV.length;i++ ){
                if (getInnerNeighbour(crit,neighV[i])==currAtom){
                    if (searcher.getMapToHomology(neighV[i],hgIndex)){
                        toProcess.add(neighV[i]);
                    }
                }
            }
        }
        return branch.toArray();
    }


    private int getInnerNeighbour(int crit, int q) {
        int ind=ArrayTools.indexInArray(optionalParts[crit], q);

        if (ind<0){
            // Integer.MIN_VALUE marks an atom outside the optionals. It can never equal a real
            // atom index, so getOuterBranch never follows that atom.
            return Integer.MIN_VALUE;
        }else{
            int parent=innerNeighbour[crit][ind];
            return parent;
        }

    }

    protected void addNewCritical(int[] ringAtoms) {
        if (criticalParts==null){
            criticalParts=new int[1][];
            criticalParts[0]=ringAtoms;
        }else{
            int[][] tmp=new int[criticalParts.length+1][];
            for (int i=0;i<criticalParts.length;i++ ){
                tmp[i]=criticalParts[i];
            }
            tmp[tmp.length-1]=ringAtoms;
            criticalParts=tmp;
        }

    }


    //----------------------------------------------Some Specific helper functions-------------------------------


    boolean hasAromaticBond(int atomIdx, boolean checkQuery) {
        int bondNum=searcher.getBondCount(atomIdx,true);
        boolean hasAromatic=false;
        for (int i=0;i<bondNum;i++ ){
            int btyp=searcher.getBondType(atomIdx,i,true);
            if (btyp==4 ||
                    (
                            checkQuery && (btyp==6 || btyp==7 || btyp==0)
                    )){
                hasAromatic=true;
            }
        }
        return hasAromatic;
    }
    boolean hasDoubleBond(int atomIdx, boolean otherSide) {
        int bondNum=searcher.getBondCount(atomIdx,otherSide);
        for (int i=0;i<bondNum;i++ ){
            if (searcher.getBondType(atomIdx,i,otherSide)==2){
                return true;
            }
        }
        return false;
    }
    boolean hasTripleBond(int atomIdx, boolean otherSide) {
        int bondNum=searcher.getBondCount(atomIdx,otherSide);
        for (int i=0;i<bondNum;i++ ){
            if (searcher.getBondType(atomIdx,i,otherSide)==3){
                return true;
            }
        }
        return false;
    }

    public void setCompleteHG(boolean completeStr) {
        if (completeStr!=completeHG){
            completeHG=completeStr;
            init();
        }

    }

    protected void init() {
    }

    public boolean getCompleteHG() {
        return completeHG;
    }

    //------------------------------interface for filter utils

    /**
     * @return the number of critical parts, 0 if there are none
     */
    public int getNumberOfCriticalParts() {
        return criticalParts==null?0:criticalParts.length;
    }

    /**
     * @param critInd of the critical part
     * @param atomInd of the atom in the critical part
     * @return index of the atom, or -1 if there is no such atom
     */
    public int getCriticalAtom(int critInd,int atomInd){
        if (criticalParts!=null && criticalParts.length>critInd && criticalParts[critInd].length>atomInd){
            return criticalParts[critInd][atomInd];
        }
        return -1;
    }

    /**
	 *
     * @param critInd of the critical part
     * @return two arrays: the mappable border atoms of the given critical part and, at the same positions,
     * their neighbours outside of the homology group; null if the critical part doesn't exist,
     * is empty or its first atom is not mappable
     */
    public int[][] getPossibleBorderAtoms(int critInd) {
        if (criticalParts!=null && criticalParts.length>critInd && criticalParts[critInd].length!=0
                && isHgMappable(criticalParts[critInd][0])){
        	int lenOff=0;
            int[] candidates;
            if (ligandOnOptional){
            		lenOff=1;
            		candidates=new int[optionalParts[critInd].length+lenOff];
                    candidates[0]=criticalParts[critInd][0];
                // With ligands allowed on optionals, the candidates are the first critical atom
                // followed by every optional atom.
                System.arraycopy(optionalParts[critInd], 0, candidates, lenOff, candidates.length - lenOff);
            }else{//in the other case, take only the border atoms only for border candidates..
                candidates=new int[borderAtoms[critInd].length];
                System.arraycopy(borderAtoms[critInd], 0, candidates, 0, candidates.length);
            }
            IntVector borderV=new IntVector();
            IntVector externalV=new IntVector();
            
            
            if (!ligandOnOptional) {
		        for (int i=0;i<innerNeighbour[critInd].length;i++ ){
		            // A non-mappable optional whose parent is an encoded critical atom gives that
		            // critical atom as a border, with the optional as the external partner.
		            if (innerNeighbour[critInd][i]<0 && !isHgMappable(optionalParts[critInd][i])){
		                borderV.add(-innerNeighbour[critInd][i]-1);
		                externalV.add(optionalParts[critInd][i]);
		            }

		        }
            }
            
            // The candidates are sorted so that repeated atoms become adjacent and the
            // prevBorderAtom check can skip them.
            Arrays.sort(candidates);
            int prevBorderAtom=-1;
            for (int i=0;i<candidates.length;i++ ){
                int currA=candidates[i];
                currA=currA<0?-currA -1:currA;
                int[] neighB=searcher.getNeighbours(currA, true);
                if (currA==prevBorderAtom){
                    continue;
                }
                if (isHgMappable(currA)){
	                for (int j=0;j<neighB.length;j++ ){
	                    if (!isHgMappable(neighB[j])){
	                		borderV.add(currA);
	                        externalV.add(neighB[j]);
	                 }
	            }

                    prevBorderAtom=currA;
                }
            }
            int[][] ret=new int[2][];
            ret[0]=borderV.toArray();
            ret[1]=externalV.toArray();
            return ret;

        }
        return null;
    }

	public boolean hasLigandOnOptional() {
		return ligandOnOptional;
	}

	public boolean finalCheck(){
		if (criticalParts==null) {
			return true;
		}
		for (int i=0;i<criticalParts.length;i++) {
			// Only the first critical part whose first atom is still mappable is checked, and its
			// result is returned.
			if (isHgMappable(criticalParts[i][0])) return checkLazyInitProperties(i, PropertyCheckingStage.FINAL);
		}
		return true;
	}
	public int[] getAttachAtoms(int strIndex) {
		// This throws a NullPointerException when getPossibleBorderAtoms returns null.
		return getPossibleBorderAtoms(strIndex)[0];
	}
}
