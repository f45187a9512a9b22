/*
 * Builds the geometric targets ("wishes") used to place atom atomNo against the atoms of fragment
 * fragNo: bond lengths, bond angles and torsions read from mol and the fragment membership in
 * frag. The constructor fills the main list wl in a fixed order: bonds, then angles, then
 * torsions. Angles are ordered to limit overlap, and torsions are inserted by priority.
 * saveParticipants must run before anything reads pwl, the second list of angles and torsions that
 * are centred on atomNo itself. getWish reaches both lists through one index space, with negative
 * indices selecting pwl.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;

public class WishList {

    /**
     * Main wish list, holding bonds, then angles, then torsions in the order the constructor adds
     * them; groupByTarget and addWithPriority reorder it in place.
     */
    public myList wl 			= null;
    /**
     * Stays null until saveParticipants runs, so getPSize, getPWish and negative getWish indices
     * need that call first; printout checks for null.
     */
    public myList pwl 			= null;
    public myMolecule mol;
    public debugPrintout debug 	= null;
    /**
     * The atom being placed and the fragment it is placed against; an atom counts as a fragment
     * atom below when its frag.fcmd entry equals fragNo.
     */
    public int atomNo 			= 0;
    public int fragNo 			= 0;
    public FragmentStore frag 	= null;


    /**
     * Picks one target atom among the type-1 wishes by counting its neighbours that faf maps to a
     * fragment (atomToFragmentA not -1). It then moves every wish whose connected atom is that
     * target to the front of wl.
     */
    public void groupByTarget( debugPrintout _debug, FragmentAtomFuseStore faf ) {

		int targetAtom;

		if( _debug != null ) {
		    _debug.printBC("Group wishes by target");
		    _debug.println("Find best target");
		}

		//Choose the right target (with highest number of placed neighbors)
		int bestAtom = -1;
		int bestCount = -1;
		int neighCount;

		for( int i=0; i< this.getSize(); i++ ) {

		    WishListItem wish = getWish(i);

		    //only wishes of type 1 are considered
		    if( wish.type != 1 )
		    {
				continue;
		    }

			if( _debug != null ) {
			    _debug.println( "Check wish:" );
			    wish.printout( _debug );
			}

		    targetAtom = wish.getTargetAtom();

		    //check if it is better
		    neighCount = 0;
		    int neighAtom;
		    // The best-so-far test sits inside the neighbour loop, so it compares the running
		    // count; with bestAtom still -1, the first neighbour visited takes the slot even at
		    // count 0.
		    for( int j = 0; j< mol.ctab[ targetAtom ].length; j++) {
				neighAtom = mol.ctab[ targetAtom ][j];

				if( faf.atomToFragmentA[ neighAtom ] != -1 ) {
				    neighCount++;
				}

				if( (bestAtom == -1) || (neighCount > bestCount)) {
					if( _debug != null ) {
					    _debug.println("New target: "+targetAtom+" with placed neighbors: "+neighCount);
					}
				    bestAtom = targetAtom;
				    bestCount = neighCount;
				}
		    }
		}

		//shift all wishes connected to the best target to the start.
		    int toSwap = 0;
		    int testIn = 0;

		    // toSwap skips the leading run of wishes that already belong to bestAtom; testIn then
		    // finds the next one after that run that does belong.
		    while (( toSwap < this.getSize() )&&(getWish(toSwap).getConnectedAtom() == bestAtom )) {
		    	toSwap++;
		    }

		    testIn=toSwap;

		    while (( testIn < this.getSize() )&&(getWish( testIn ).getConnectedAtom() != bestAtom )) {
		    	testIn++;
		    }

		    // Each pass swaps one matching wish forward; for connected atoms [5,7,5,9,5] with
		    // bestAtom 5 the swaps give [5,5,7,9,5] then [5,5,5,9,7], so matching wishes lead but
		    // the rest may change order.
		    while (( toSwap < this.getSize() )&&( testIn < this.getSize() )) {
				wl.swap( testIn , toSwap );

				//repeat
				toSwap++;
				
				while (( toSwap < this.getSize() )&&(getWish(toSwap).getConnectedAtom() == bestAtom )) {
					toSwap++;
			    }

			    testIn=toSwap;
			    
			    while (( testIn < this.getSize() )&&(getWish( testIn ).getConnectedAtom() != bestAtom )) {
			    	testIn++;
			    }

		    }
    }	//groupByTarget

    /**
     * Stores the molecule and the atom/fragment pair, then fills wl.
     */
    public WishList(myMolecule _mol, int _atomNo, int _fragNo, FragmentStore _fragg, debugPrintout _debug) {
		this.mol = _mol;
		this.atomNo = _atomNo;
		this.fragNo = _fragNo;
		this.frag = _fragg;

		// A debug printer is kept only when it will print; otherwise debug stays null, and every
		// debug branch below tests only for null.
		if (_debug != null) {
			if (_debug.getWillPrint()) {
				this.debug = _debug;
			}
		} else {
			this.debug = null;
		}

		//wl holds the wishes addressed by non-negative indices in getWish()
		wl = new myList(20);

		    // Order matters: saveAngles uses isDefinedFor, which scans wl, so the bond wishes must
		    // already be there to suppress angle wishes for the same atom pair; torsions come last
		    // so addWithPriority only reorders among them and earlier entries of the same type.
		    saveBonds();
		    saveAngles();
		    saveTorsions();
    }	//constructor






    /**
     * Builds pwl from scratch on each call, so calling it again discards earlier participant
     * wishes.
     */
    public void saveParticipants()
    {
		if( debug != null ) {
			debug.printBC("Save participant wishes");
		}

		//pwl holds the participant wishes, addressed by negative indices in getWish()
		pwl = new myList(20);

		saveParticipantAngles();
		saveParticipantTorsions();
    }



    /**
     * Adds one bond-length wish from mol.getBlen for each neighbour of atomNo that is a fragment
     * atom; none are added when atomNo has no such neighbour.
     */
    public void saveBonds() {
		int neighAtom;

		if( debug != null ) {
			debug.printBC("Look for bonds between "+atomNo+" - fragment # "+ fragNo );
		}

		for( int j=0; j<mol.ctab[atomNo].length; j++) {
		    neighAtom = mol.ctab[atomNo][j];
		    if (frag.fcmd[ neighAtom ] == fragNo ) {

				WishListItem wish = new WishListItem(atomNo, neighAtom, mol.getBlen(atomNo, neighAtom));
				wl.add(wish);

				if (debug != null) {
				    wish.printout(debug);
				}

		    }
		}
		
    }	// saveBonds()



    /**
     * Debug table for the angle ordering. Each value is split into an atom part (value divided by
     * ssp_info_B0), a masked part scaled by ssp_info_B1, and a second masked part, and the set bit
     * positions of the last two are listed.
     */
    public void printoutPermutationTable(  int[] vector, int[] value, int ssp_info_B0, int ssp_info_M1, int ssp_info_B1, int ssp_info_M0, debugPrintout log) {
		int i, j;
		if( log == null || (! log.getWillPrint())) {
		    return;
		}

		log.Tstart();

		log.Trow();
		log.TprintBC(1, 7, "Permutation table ");
		log.Trow();
		log.TprintBC(2, 1, "NO");
		log.TprintBC(2, 1, "P");
		log.TprintBC(2, 1, "Bat");
		log.TprintBC(2, "2D");
		log.TprintBC(2, "1D");
		log.Trow();
		log.TprintBC("value"); 
		log.TprintBC("bits"); 
		log.TprintBC("value");
		log.TprintBC("bits");

		for( i=0; i < vector.length; i++) {
		    log.Trow();
		    log.TprintBC("" + i);
		    log.TprintBC("" + value[i] );
		    log.Tprint( ""+(value[i]/ssp_info_B0) );
		    int temp = (value[i] & ssp_info_M1)/ssp_info_B1;
		    log.Tprint(""+temp);
		    String bits = "";
		    // Bit positions are prepended, so the highest comes first: temp 5 (binary 101) yields
		    // "2 0 ".
		    for( j=0; temp!=0; j++,temp /= 2 ) {
			if( (temp&1)!=0 ) {
			    bits = j + " " + bits;
			}
		    }
		    log.Tprint(bits);
		    temp = value[i] & ssp_info_M0;
		    log.Tprint(""+temp);
		    String bits1 = "";
		    for( j=0; temp!=0; j++,temp /= 2 ) {
			if( (temp&1)!=0 ) {
			    bits1 = j + " " + bits1;
			}
		    }
		    log.Tprint(bits1);
		}
		log.Tstop();
    }


    /**
     * True if any wl wish has atoms[0] and its target atom equal to the two given atoms in either
     * order; pwl is not searched.
     */
    public boolean isDefinedFor(int atom0, int atom1) {
		int i;
		WishListItem wish;

		for( i=0; i< this.getSize(); i++ ) {
		    wish = getWish(i);
		    if (  (atom1 == wish.getTargetAtom() && atom0 == wish.atoms[0]) ||
			  (atom0 == wish.getTargetAtom() && atom1 == wish.atoms[0]) ) {
				return true;
		    }
		}
		return false;
    }



    /**
     * Collects angle wishes atomNo–middle–neighbour for each neighbour of atomNo and stores them
     * in wl in an order chosen to spread wishes that share a middle atom.
     */
    public void saveAngles() {
		int i, j, p;
		int middleAtom, neighAtom;
		int[] permutation;
		int[] value;
		int ssp_info_M1;
		int ssp_info_M0;
		int ssp_info_B0;
		int ssp_info_B1;
		myList tempWL = new myList(20);
		WishListItem wish;

		if( debug != null ) {
			debug.printBC("Look for bond angle info between "+atomNo+" - fragment # "+ fragNo );
			debug.println("Round1: fill temporary list");
		}

		//Round1: collect the angle wishes, middle atoms with at most four neighbors first
		for( i=0; i<mol.ctab[atomNo].length; i++) {
		    middleAtom = mol.ctab[atomNo][i];
		    
		    // Two passes over the same neighbours: middle atoms with four or fewer neighbours are
		    // collected first, then those with more, and that order is the starting order for the
		    // sort below.
		    if( mol.ctab[middleAtom].length<=4) { 
				for( j=0; j<mol.ctab[middleAtom].length; j++) {	
				    neighAtom = mol.ctab[middleAtom][j];
				    
				    if ((neighAtom != atomNo ) && 
					    (frag.fcmd[ neighAtom ]==fragNo) &&
					    (  (! Clean3D.OPT_CP_SKIP_NONPLACED_WISHES) || ( frag.fcmd[middleAtom]==fragNo ) ) ) {
						
						//there is no such wish
						if (!this.isDefinedFor(atomNo, neighAtom)){
							// The flag records whether the middle atom is itself a fragment atom;
							// with OPT_CP_SKIP_NONPLACED_WISHES set, wishes through a non-fragment
							// middle atom are never made. Only wl is checked for duplicates, so
							// two middle atoms reaching the same neighbour each add a wish.
							wish = new WishListItem( atomNo , middleAtom, neighAtom , (frag.fcmd[middleAtom]==fragNo), mol.getBangl( atomNo, middleAtom, neighAtom));
							tempWL.add(wish);
							
							if (debug != null){
							    debug.println("Add to temporary list:");
							    wish.printout(debug);
							}
						}
						
						else if (debug != null){
						    debug.println("There is a defined wish for "+atomNo+" - "+neighAtom+" metrid.");
						}
					}
				}
		    }
		} //for i
	
		//then middle atoms with more than four neighbors
		for( i=0; i< mol.ctab[atomNo].length; i++) {
		    middleAtom = mol.ctab[atomNo][i];
		    
		    if (mol.ctab[middleAtom].length > 4) {					
				for( j=0; j< mol.ctab[middleAtom].length; j++) {
				    neighAtom = mol.ctab[middleAtom][j];
				    
				    if ((neighAtom != atomNo ) && 
					(frag.fcmd[ neighAtom ]==fragNo) &&
					(  (! Clean3D.OPT_CP_SKIP_NONPLACED_WISHES) || ( frag.fcmd[middleAtom]==fragNo ) ) ) {
						
						if (!this.isDefinedFor(atomNo, neighAtom)){
							wish = new WishListItem( atomNo , middleAtom, neighAtom , (frag.fcmd[middleAtom]==fragNo), mol.getBangl( atomNo, middleAtom, neighAtom));
							tempWL.add(wish);
		
							if (debug != null){
							    debug.println("Add to temporary list:");
							    wish.printout(debug);
							}
						}
						else{
							if (debug != null){
							    debug.println("There is a defined wish for "+atomNo+" - "+neighAtom+" metrid.");
							}		
						}
						 
				    }
				}
			}
	    }


	    //Round2: order the wishes so that the less overlapping ones come first
	    int size = tempWL.size();
	    permutation = new int[size];
	    value = new int[size];
	    ssp_info_M1 = mol.getSSp1DMask();
	    ssp_info_M0 = mol.getSSp2DMask();
	    ssp_info_B0 = mol.getSSpUnusedBase();
	    ssp_info_B1 = mol.getSSp2DBase();
	    
	    for( i=0; i<tempWL.size(); i++) {
			permutation[i] = i;
			wish = (WishListItem) (tempWL.get(i));
			// Packs the middle atom (atoms[1]) times ssp_info_B0 plus the getSSpInfo bits, so
			// dividing by ssp_info_B0 recovers the middle atom as long as getSSpInfo stays below
			// that base.
			value[i] = wish.atoms[1] * ssp_info_B0 + mol.getSSpInfo(wish.atoms[1], wish.getTargetAtom());
	    }

	    if( debug != null ) {
		 this.printoutPermutationTable( permutation, value, ssp_info_B0, ssp_info_M0, ssp_info_B1, ssp_info_M1, debug);
	    }

	    //selection sort
	    int bestIndex, bestOverlap2D, bestOverlap1D, sameAtomCount, overlap2D, overlap1D;
	    boolean preferred;
	    // Selection sort starting at 1: position 0 keeps the first collected wish, and each later
	    // slot takes the best of the remaining candidates.
	    for( i=1; i< permutation.length; i++) {
	        
	    	bestIndex = -1;
	    	bestOverlap2D = 999;
	    	bestOverlap1D = 999;
	    	
	        //find the candidate which has minimal overlap with the wishes already placed on the same atom
	    	for( int candidate = i; candidate< value.length; candidate++) {
	    	    
	    	    sameAtomCount = 0;
	    	    overlap2D = 0;
	    	    overlap1D = 0;
	    	    // For each earlier chosen wish with the same middle atom, the largest overlaps
	    	    // under the two masks are kept as overlap2D and overlap1D.
	    	    for( p = 0; p < i ; p++) {
	    		if( value[candidate]/ssp_info_B0 == value[p]/ssp_info_B0 ) {
	    		    sameAtomCount++;
	    		    int wt = mol.calculateOverlap( value[candidate], value[p], ssp_info_M0 );
	    		    int overlap = mol.calculateOverlap( value[candidate], value[p], ssp_info_M1 );
	    		    if( overlap2D < wt ) {
	    		    	overlap2D = wt;
	    		    }
	    		    if( overlap1D < overlap ) {
	    		    	overlap1D = overlap;
	    		    }
	    		}
	    	    }
	    	    
		    	preferred = false;
		    	
		    	// A candidate sharing no middle atom with earlier picks always wins and resets
		    	// both bests to 0, so the last such candidate is chosen. Otherwise a smaller
		    	// overlap1D wins, with overlap2D breaking ties; 999 is the starting bound.
		    	if( sameAtomCount == 0 ) {
		    	    preferred = true;
		    	} 
		    	else if( overlap1D < bestOverlap1D) {
		    	    preferred = true;
		    	}
		    	else if( overlap1D == bestOverlap1D ) {
		    	    if( overlap2D < bestOverlap2D) {
		    		preferred = true;
		    	    }
		    	}
		
		    	if( preferred ) {
		    	    bestIndex = candidate;
		    	    bestOverlap1D = overlap1D;
		    	    bestOverlap2D = overlap2D;
		    	}

	        }
	    	
	    	//swap
	    	int temp = value[bestIndex];
	    	value[bestIndex] = value[i];
	    	value[i] = temp;
	    	int tempValue = permutation[bestIndex];
	    	permutation[bestIndex] = permutation[i];
	    	permutation[i] = tempValue;
	    }//for i

	    if( debug != null ) {
		this.printoutPermutationTable( permutation, value, ssp_info_B0, ssp_info_M0, ssp_info_B1, ssp_info_M1, debug);
	    }

	    //'save' permutated values
	    for( i=0; i<permutation.length; i++) {
		// wl receives the angle wishes in sorted order, appended after the bond wishes.
		wl.add((WishListItem)(tempWL.get(permutation[i])));
	    }

    }	// saveAngles








    /**
     * Adds to pwl one angle wish centred on atomNo for each pair of its neighbours that are both
     * fragment atoms; it needs pwl allocated by saveParticipants.
     */
    public void saveParticipantAngles()
    {
    WishListItem wish;
		int i, j;
		int middleAtom, neighAtom1, neighAtom2;
	
	
		if( debug != null ) {
	    debug.printBC("Look for participant bond angle info between "+atomNo+" - fragment # "+ fragNo );
		}	
		
		//angles centered on atomNo between pairs of its neighbors in the fragment
		middleAtom = atomNo;
	
		for( i=0; i<mol.ctab[middleAtom].length; i++) {
		    neighAtom1 = mol.ctab[middleAtom][i];
	
			// j starts after i, so each unordered neighbour pair gives exactly one wish, e.g.
			// three such neighbours give three wishes.
			for (j = i+1; j< mol.ctab[middleAtom].length; j++){
			    neighAtom2 = mol.ctab[middleAtom][j];
			    
			    if( (frag.fcmd[ neighAtom1 ]==fragNo) &&
					(frag.fcmd[ neighAtom2 ]==fragNo) ) {
		    	
					wish = new WishListItem( neighAtom1 , middleAtom, neighAtom2 , mol.getBangl( neighAtom1, middleAtom, neighAtom2));
					pwl.add(wish);
	
					if( debug != null ) {
					    debug.println("Add to participants list:");
					    wish.printout(debug);
					}
			    }
			}
	
		}
    } // saveParticipantAngles
    











    /**
     * Classifies the chain startNO–atom0–atom1st–endNO into a negative type code and a priority
     * from 0 to 8, written to info[0] and info[1]; info needs at least two slots.
     */
    public void classifyTorsion( int startNO, int atom0, int atom1st, int endNO, int[] info ) {

	boolean atom0_is_SLS;
	boolean atom1st_is_SLS;

	boolean isCommonRing2D_01;
	boolean isCommonSmallRing_01;

	boolean isCommonRing2D_12;
	boolean isCommonSmallRing_12;

	boolean isCommonRing2D_23;
	boolean isCommonSmallRing_23;

	boolean isAromatic_01;
	boolean isAromatic_12;
	boolean isAromatic_23;

	int type = 0;
	int j;
	int i;

	atom0_is_SLS = mol.isHybSP3(atom0);
	atom1st_is_SLS = mol.isHybSP3(atom1st);

	isAromatic_01 = myMolecule.isSet(mol.bdesc[ mol.bonds[startNO][atom0] ], 8);
	isAromatic_12 = myMolecule.isSet(mol.bdesc[ mol.bonds[atom0][atom1st] ], 8);
	isAromatic_23 = myMolecule.isSet(mol.bdesc[ mol.bonds[atom1st][endNO] ], 8);

	isCommonRing2D_01 = false;
	isCommonSmallRing_01 = false;

	isCommonRing2D_12 = false;
	isCommonSmallRing_12 = false;

	isCommonRing2D_23 = false;
	isCommonSmallRing_23 = false;

	//setting common ring flags


	//rings shared by startNO and atom0, checked against atom1st and endNO
	for( i=0; i<mol.rings[startNO]; i++) {
	    // A ring holding startNO and atom0 sets the _01 flags if it also holds atom1st, and the
	    // _23 flags if it also holds endNO; ringflags bit 2 marks the small-ring variant.
	    int tempRing = mol.atomToRing[startNO][i];
	    for( j=0; j<mol.rings[atom0]; j++) {
		if (tempRing==mol.atomToRing[atom0][j]) {
		    for( int k=0; k<mol.rings[atom1st]; k++) {
			if( tempRing == mol.atomToRing[atom1st][k]) {
			    isCommonRing2D_01 = true;
			    if( (mol.ringflags[tempRing] & 2) != 0 ) {
				isCommonSmallRing_01 = true;
			    }
			}
		    }
		    for( int k=0; k<mol.rings[endNO]; k++) {
			if( tempRing == mol.atomToRing[endNO][k]) {
			    isCommonRing2D_23 = true;
			    if( (mol.ringflags[tempRing] & 2) != 0 ) {
				isCommonSmallRing_23 = true;
			    }
			}
			
		    }
		}
	    }
	}				
	


		//rings shared by atom0 and atom1st, checked against endNO
		for( i=0; i<mol.rings[atom0]; i++) {
		    // A ring holding atom0 and atom1st that also holds endNO sets the _12 flags.
		    int tempRing = mol.atomToRing[atom0][i];
		    for( j=0; j<mol.rings[atom1st]; j++) {
			if (tempRing==mol.atomToRing[atom1st][j]) {
			    for( int k=0; k<mol.rings[endNO]; k++) {
				if( tempRing == mol.atomToRing[endNO][k]) {
				    isCommonRing2D_12 = true;
				    if( (mol.ringflags[tempRing] & 2) != 0 ) {
					isCommonSmallRing_12 = true;
				    }
				}
			    }
			}
		    }
		}



	if( debug != null ) {
	    debug.printB("Torsion parameters:");
	    debug.Tstart();
	    debug.Trow();
	    debug.TprintBC("Atoms (AUP first):");
	    debug.TprintC(2, ""+startNO);
	    debug.TprintC(2, ""+atom0);
	    debug.TprintC(2, ""+atom1st);
	    debug.TprintC(2, ""+endNO);
	    debug.Trow();
	    debug.TprintBC("Is SP3 state:");
	    debug.TprintC(2, "?");
	    debug.TprintC(2, ""+atom0_is_SLS);
	    debug.TprintC(2, ""+atom1st_is_SLS);
	    debug.TprintC(2, "?");
	    debug.Trow();
	    debug.TprintBC("Bond aromaticity:");
	    debug.TprintC(1, "");
	    debug.TprintC(2, ""+isAromatic_01);
	    debug.TprintC(2, ""+isAromatic_12);
	    debug.TprintC(2, ""+isAromatic_23);
	    debug.TprintC(1, "");
	    debug.Tstop();
	    debug.Tstart();
	    debug.Trow();
	    debug.TprintBC(4, "Common ring flags");
	    debug.Trow();
	    debug.TprintBC("Bonds:");
	    debug.TprintBC("1-2");
	    debug.TprintBC("1-3");
	    debug.TprintBC("2-3");
	    debug.Trow();
	    debug.TprintBC("Have common ring:");
	    debug.TprintBC(""+isCommonRing2D_01);
	    debug.TprintBC(""+isCommonRing2D_23);
	    debug.TprintBC(""+isCommonRing2D_12);
	    debug.Trow();
	    debug.TprintBC("Have common small ring:");
	    debug.TprintBC(""+isCommonSmallRing_01);
	    debug.TprintBC(""+isCommonSmallRing_23);
	    debug.TprintBC(""+isCommonSmallRing_12);
	    debug.Tstop();
	}	//if debug


	// First match wins. A mixed SP3/non-SP3 central pair is caught second, so the later branches
	// see both SP3 or both non-SP3, and type is always overwritten with a negative code.
	if( ( (isAromatic_01 & isAromatic_12) & isAromatic_23) & isCommonRing2D_23 ) { 
 	    if( isCommonSmallRing_23 ) {
 		type = -8;
 	    } else {
 		type = -7;
 	    }
	} 
	else if( ((!atom0_is_SLS)&&(atom1st_is_SLS)) 
		 ||
		 ((atom0_is_SLS)&&(!atom1st_is_SLS))
		 ) {
	    	//SP3 - non SP3 transition
	    	type = -3;
	}
	
	else if( myMolecule.isSet(mol.bdesc[ mol.bonds[atom0][atom1st] ], myMoleculeConstants.B_R_INSMALLRING )
		&& isCommonRing2D_23 ){ 
	    type = -4; 
	}
	
	else if( (atom0_is_SLS & atom1st_is_SLS)) { 
		type = -2;
	} 
	else if((!atom0_is_SLS)&&(!atom1st_is_SLS)) {
		 
	    if( isAromatic_12 ){
			boolean isSimAr = true;
			boolean isC0C1Th= true;
			boolean isC2C3T=  false;
	    	
			// Neither side bond aromatic gives -5. Both aromatic gives -5 with a shared _23 ring,
			// -9 with no shared _01 or _12 ring, and -10 otherwise. Exactly one aromatic side
			// matches neither subtype test and leaves -1.
			if( !isAromatic_01 && !isAromatic_23 ) {
		    	isSimAr = true;
				isC0C1Th=false;
			} else if( isAromatic_01 && isAromatic_23 ) {
				if( isCommonRing2D_23 ) {
					isSimAr = true;
					isC0C1Th = false;
				} else if( !isCommonRing2D_01 && !isCommonRing2D_12 ) {
					isSimAr = true;
					isC0C1Th = false;
					isC2C3T = true;
				} else {
					isSimAr = false;
					isC0C1Th = true;
					isC2C3T = true;
				}
			}
			
			int lastThSubType=-1;
			
			if( isSimAr && !isC0C1Th ){
			    if( isC2C3T ) {
			    	lastThSubType = -9;
			    } else {
			    	lastThSubType = -5;
			    }
			}			
			else if( !isSimAr && isC0C1Th ){
			    if( isC2C3T ) {
			    	lastThSubType = -10;
			    } else {
			    	lastThSubType = -6;
			    }
		    }
			
			type = lastThSubType;	    
		}
		
	    else if ( mol.isSingle(atom0, atom1st) ) {
			type = -11;
		} else {
			type = -1; 
		}
    }
    	
    	//ASSIGN PRIORITIES
    if( debug != null ) {
	debug.printB("Assign priority:");
    }

	// Later tests overwrite earlier ones, so the highest matching rule decides. A chain with all
	// three bonds aromatic and a shared _23 ring that is not small ends at 7, whatever lower rules
	// also matched.
	int priority = 0;

	if(!atom0_is_SLS&!atom1st_is_SLS) {
		priority = 1;
		if( debug != null ) {
		    debug.println("SP2-SP2");
		}
    }
	
	if( isAromatic_12 ) {
		priority = 2;
		if( debug != null ) {
		    debug.println("Aromatic bond");
		}
    }
	
	if( isCommonRing2D_23 ) {
		priority = 3;
		if( debug != null ) {
		    debug.println("Common ring");
		}
    }
	
	if( isCommonSmallRing_23 ) {
		priority = 4;
		if( debug != null ) {
		    debug.println("Common small ring");
		}
    }
	
	if( isCommonRing2D_23 & (!atom0_is_SLS&!atom1st_is_SLS) ) {
		priority = 5;
		if( debug != null ) {
		    debug.println("Common ring with SP2-SP2");
		}
    }
	
	if( isCommonSmallRing_23 & (!atom0_is_SLS&!atom1st_is_SLS) ) {
		priority = 6;
		if( debug != null ) {
		    debug.println("Common small ring with SP2-SP2");
		}
    }
	
	if( ( (isAromatic_01 & isAromatic_12) & isAromatic_23) & (	isCommonRing2D_23) ) {
		priority = 7; 
		if( debug != null ) {
		    debug.println("Common aromatic ring");
		}
    }
	
	if( ( (isAromatic_01 & isAromatic_12) & isAromatic_23) & (	isCommonSmallRing_23)) { 
		priority = 8;
		if( debug != null ) {
		    debug.println("Common aromatic small ring");
		}
    }
    info[0] = type;
    info[1] = priority;
    
    return;
    
    }	// classifyTorsion



    /**
     * Walks atomNo–atom0–atom1st–neighNO chains and classifies each one. Each wish records whether
     * atom0 and atom1st are fragment atoms and is inserted into wl with addWithPriority.
     */
    public void saveTorsions() {
	int atom0 = 0;
	int atom1st = 0;
	int i, j, k, neighNO;
	int[] info = null;
	WishListItem wish;



	if( debug != null ) {
	    debug.printBC("Look for torsion info between "+atomNo+" - fragment # "+ fragNo );
	}

	for( i=0; i<mol.ctab[atomNo].length; i++) {	//neighbors of new atom
	    atom0 = mol.ctab[atomNo][i];
	    boolean canAdd = true;
	    if( Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && (frag.fcmd[atom0]!=fragNo) ) {
		canAdd = false;
	    }
	    if( canAdd ) {
		// Only SP2 or SP3 atoms may form the two central atoms; with OPT_CP_SKIP_NONPLACED_WISHES
		// set, they must also be fragment atoms.
		if( mol.isHybSP2(atom0) || mol.isHybSP3(atom0) ) { 

		    for( j=0; j<mol.ctab[atom0].length; j++) {
			atom1st = mol.ctab[atom0][j];
			canAdd = true;
			if( Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && (frag.fcmd[atom1st]!=fragNo)) {
			    canAdd = false;
			}
			if( canAdd && ( mol.isHybSP2(atom1st) || mol.isHybSP3( atom1st) )) {
			    if (atom1st != atomNo) {
				for( k=0; k<mol.ctab[atom1st].length; k++) {
				    neighNO = mol.ctab[atom1st][k];	
				    // The end atom must differ from atomNo and atom0 and be a fragment atom;
				    // atom1st equal to atomNo was excluded above, so no chain folds back onto the
				    // new atom.
				    if ((neighNO != atomNo) && (neighNO != atom0) ) {
					if( frag.fcmd[ neighNO ] == fragNo  ) {
					    info = new int[2];
					    this.classifyTorsion( atomNo, atom0, atom1st, neighNO, info);

					    wish = new WishListItem( atomNo , atom0, atom1st , neighNO, (frag.fcmd[atom0]==fragNo), (frag.fcmd[atom1st]==fragNo), info[0]);
					    wish.priority = info[1];

					    this.addWithPriority(wish);

					    if( debug != null ) {
						debug.printB("Wish assigned:");
						wish.printout(debug);
					    }

					} 	// endif frag.fcmd...
				    } 	// endif neighNO...

				} 	// endfor k...
			    }
			}
		    }
		}
	    }
	}	// for i...

    }	// saveTorsions()





    /**
     * Adds to pwl torsions atom0–atomNo–neighNO–side2 in which all four are fragment atoms other
     * than atomNo. Pairs of neighbours are taken in both orders, so each central bond through
     * atomNo is seen from both sides. The wishes keep the type code but not the priority, and no
     * ordering is applied.
     */
    public void saveParticipantTorsions() {
	WishListItem wish;
	int[] info;

	if( debug != null ) {
	    debug.printBC("Look for participant torsion info between "+this.atomNo+" - fragment # "+ fragNo );
	}

	for( int i=0; i<mol.ctab[this.atomNo].length; i++) {	//neighbors of new atom
	    int atom0 = mol.ctab[this.atomNo][i];	
	    boolean addWish = false;
	    if( frag.fcmd[atom0]==fragNo ) {
		addWish = true;
	    }			
	    if( addWish ) {

		int atom1st = atomNo;

		for( int j=0; j<mol.ctab[atom1st].length; j++) {
		    int neighNO = mol.ctab[atom1st][j];

		    addWish = false;

		    if( frag.fcmd[neighNO]==fragNo  ) {
			if( neighNO != atom0 ) {
			    addWish = true;
			}
		    }
		    if( addWish ) {

			for( int k=0; k<mol.ctab[neighNO].length; k++) {
			    int side2 = mol.ctab[neighNO][k];	
			    if( frag.fcmd[ side2 ] == fragNo  ) { 
				if ((side2 != atom1st)&&(side2 != atom0) ) {

				    info = new int[2];
				    this.classifyTorsion( atom0, atom1st, neighNO, side2, info);

				    wish = new WishListItem( atom0 , atom1st, neighNO , side2, info[0]);

				    pwl.add(wish);

				    if( debug != null ) {
					debug.printB("Wish assigned:");
					wish.printout(debug);
				    }

				} 
			    }
			}
		    }
		} 
	    }
	}

    }	// saveParticipantTorsions





    /**
     * Prints both lists only when debug was kept by the constructor.
     */
    public void printout() {
	int i;

	if(debug != null ) {
	    debug.printBC("Wish list");
	    for( i=0; i<wl.size(); i++) {
		((WishListItem) wl.get(i)).printout(debug);
	    }
	    if(pwl != null ) {
		debug.printBC("Participants list");
		for( i=0; i<pwl.size(); i++) {
		    ((WishListItem) pwl.get(i)).printout(debug);
		}
	    } 
	}

    }	// printout



    public int getSize() {
	return wl.size();
    }	// getSize



    public int getPSize() {
	return pwl.size();
    }



    /**
     * Non-negative indices read wl; a negative index n reads pwl at -n-1, so -1 is pwl's first
     * wish and -2 its second.
     */
    public WishListItem getWish( int no ) {
	if( no >= 0 ) {
	    return (WishListItem) wl.get(no);
	} 
	else {
	    return (WishListItem) pwl.get( ( -no ) -1    );
	}
    }	// getWish



    public WishListItem getPWish( int no ) {
	return(WishListItem) pwl.get( no );
    }	//getPWish



    /**
     * Appends the wish, then moves it up past preceding wishes of the same type with lower
     * priority. It stops at the first neighbour of another type or of equal or higher priority, so
     * equal priorities keep insertion order.
     */
    public void addWithPriority( WishListItem atomic ) {

	WishListItem temp;
	
	wl.add( atomic );
	
	int i = wl.size()-1;
	
	boolean up = ( i > 0 );
	while( up ) {
	    up = false;
	    WishListItem i_var = getWish( i );
	    WishListItem u_var = getWish( i-1 );
	    // Example: tail (type -2, prio 1), (-5, 3) plus new (-5, 6): it swaps past (-5, 3), then
	    // stops at (-2, 1) because the types differ.
	    if( i_var.type == u_var.type ) {
		if( i_var.priority > u_var.priority ) {

					//swap
					temp = i_var;
					wl.replace( i, u_var );
					wl.replace( i-1, temp );

					//keep moving the new wish up
					i--;
					up = ( i > 0 );
		    }	//endif i.prior
		}
	}

    } 
    
    
}
