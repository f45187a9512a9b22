package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;

/**
 * WishList is a list of bond/angle/dihedral type fuzzy geometry information.
 * Items cannot be deleted!
 */

public class WishList {
	
	/**
	 * Wish - participant list 
	 */
	public myList wl=null;
	public myList pwl=null; 	/* participant wish list to be calculated if needed*/
	
	public myMolecule mol;
	public debugPrintout debug;
	/**
	 * Atom whose wishes are collected towards fragment fragNo
	 */
	public int atomNo=0;
	public int fragNo=0;
	public FragmentStore	frag=null;
	
	/** 
	 * modify the order of the list so that the wishes of the best target come in the beginning 
	 * @param printout
	 * @param faf
	 */	
	public void groupByTarget(debugPrintout printout,FragmentAtomFuseStore faf) {
		if (printout!=null) {
			printout.printBC("Group wishes by target");
			printout.println("Find best target");
		}
		int bestTarget=-1,bestPlaced=-1;
		// Only wishes of type 1 are candidates. If none exists, bestTarget stays -1 and only
		// wishes whose connected atom is -1 are moved.
		for (int i=0;i<this.getSize();i++) {
			 WishListItem wi=this.getWish(i);
			if (wi.type==1) {
				if (printout!=null) {
					printout.println("Check wish:");
					wi.printout(printout);		
				}	
				int at=wi.getTargetAtom();
				int nplaced=0;
				for (int j=0;j<mol.ctab[at].length;j++) {
					if (faf.atomToFragmentA[mol.ctab[at][j]]!=-1)		
						nplaced++;				
					if (bestTarget==-1 || nplaced>bestPlaced) {
						if (printout!=null) {
							printout.println("New target: "+at+" with placed neighbors: "+nplaced);
						}
						bestPlaced=nplaced;
						bestTarget=at;
					}
				}
			}
		}
		// Swaps wishes whose connected atom is bestTarget into a leading block. The relative order
		// of the displaced wishes may change.
		int wishScan=0;
		/** skip the leading bestTarget wishes */
		while (wishScan<this.getSize() 
				&& this.getWish(wishScan).getConnectedAtom()==bestTarget) {
			wishScan++;
		}
		int forwarder=wishScan;
		/** find bestTarget wish after the first not-bestTarget wish */
		while (forwarder<this.getSize() 
			&& this.getWish(forwarder).getConnectedAtom()!=bestTarget) {
			forwarder++;
		}
		while (wishScan<this.getSize() && forwarder<this.getSize()) {
			/** shift the bestTarget wish before the first not-besttarget wish */
			this.wl.swap(forwarder,wishScan);
			wishScan++;
			while (wishScan<this.getSize() 
				&& this.getWish(wishScan).getConnectedAtom()==bestTarget) {
				wishScan++;
			}
			// The search restarts from the first slot not yet in the block. All earlier slots
			// already hold bestTarget wishes.
			forwarder=wishScan;
			/** find bestTarget wish after the first not-bestTarget wish */
			while (forwarder<this.getSize() 
				&& this.getWish(forwarder).getConnectedAtom()!=bestTarget) {
				forwarder++;
			}
		}
	}
		
	
	/**
	 * The order of the three save calls matters. saveAngles uses isDefinedFor on wl to skip atom
	 * pairs already covered by a bond wish, so saveBonds must run first. Torsions come last and
	 * are inserted by priority.
	 */
	public WishList(myMolecule molecule,int atomNo_in,int fragment_no,FragmentStore frag,debugPrintout debug_in) {
		mol=molecule;
		atomNo=atomNo_in;
		fragNo=fragment_no;
		this.frag=frag;
		// The printer is kept only when it will actually print, so every later debug != null check
		// also means output is wanted.
		if (debug_in!=null) {
			if (debug_in.getWillPrint()) {
				this.debug=debug_in;
			}
		} else {
			debug=null;
		}
		this.wl=new myList(20);
		saveBonds();
		saveAngles();
		saveTorsions();
	}
	
	public void saveParticipants() {
		if (debug!=null) {
			debug.printBC("Save participant wishes");
		}
		// pwl exists only after this call. getPSize, getPWish and negative getWish indices depend
		// on it.
		this.pwl=new myList(20);
		saveParticipantAngles();
		saveParticipantTorsions();
	}
	
	public void saveBonds() {
		if (debug!=null) {
			debug.printBC("Look for bonds between "+atomNo+" - fragment # "+fragNo);	
		}
		for (int i=0;i<mol.ctab[atomNo].length;i++) {
			int atomNo2=mol.ctab[atomNo][i];			
			if ( frag.fcmd[atomNo2] == fragNo ) {
				//bond saved wish
				WishListItem wi=new WishListItem(atomNo,atomNo2,mol.getBlen(atomNo,atomNo2));
				this.wl.add(wi);
				if (debug!=null) {
					wi.printout(debug);
				}
			}				
		}
	}
	
	public void printoutPermutationTable(int[] permTable,int[] permSP,int sspBase,int Mask2D,int Base2D,int Mask1D,debugPrintout debug) {
		if (debug!=null && debug.getWillPrint()) {				
			debug.Tstart();	
			debug.Trow();
			debug.TprintBC(1,7,"Permutation table ");
			debug.Trow();
			debug.TprintBC(2,1,"NO");
			debug.TprintBC(2,1,"P");
			debug.TprintBC(2,1,"Bat");
			debug.TprintBC(2,"2D");
			debug.TprintBC(2,"1D");		
			debug.Trow();
			
			debug.TprintBC("value");
			debug.TprintBC("bits");
			debug.TprintBC("value");
			debug.TprintBC("bits");
			for (int i=0;i<permTable.length;i++) {					
				debug.Trow();
		
				debug.TprintBC(""+i);
				debug.TprintBC(""+permSP[i]);
				
				// The quotient gives the middle atom index, the same split used in saveAngles.
				debug.Tprint(""+(permSP[i]/sspBase));
				// The 2D bits are masked out and shifted down by dividing by Base2D. The loop then
				// lists the positions of the set bits, highest first; for example, 5 prints as "2
				// 0 ".
				int dim2=(permSP[i]&Mask2D)/Base2D;
				debug.Tprint(""+dim2);
				String dims="";
				int j=0;
				while (dim2 != 0) {
					if ((dim2&1) != 0) {
						dims=""+j+" "+dims;
					}
					j++;
					dim2/=2;
				}
				debug.Tprint(dims);				
				int dim1=(permSP[i]&Mask1D);
				debug.Tprint(""+dim1);
				j=0;dims="";
				while (dim1 != 0) {
					if ((dim1&1) != 0) {
						dims=""+j+" "+dims;
					}
					j++;
					dim1/=2;
				}
				debug.Tprint(dims);
			}
			debug.Tstop();
		}
	}
	
	/**
	 * checks if there is a defined wish for atom1 - atom2 metric wish
	 * @param atom1
	 * @param atom2
	 * @return true if such a wish is already in the list
	 */
	public boolean isDefinedFor(int atom1,int atom2) {
		int i=0;
		WishListItem wi;
		while ( i < this.getSize() ) {
			wi=this.getWish(i);
			// The match is symmetric: either orientation of the atom pair counts as already
			// defined.
			if (atom2 == wi.getTargetAtom() && atom1 == wi.atoms[0] ||
				atom1 == wi.getTargetAtom() && atom2 == wi.atoms[0]) {
			    return true;
			}
		    i++;
		}
		return false;
	}
	
	/**
	 * Add angles with the best dimensionalities:
	 * BAT > 2D > 1D   
	 * 
	 *
	 */
	public void saveAngles() {
		int i,j,k;
		if (debug!=null) {
			debug.printBC("Look for bond angle info between "+atomNo+" - fragment # "+fragNo);
			debug.println("Round1: fill temporary list");
		}
		
		WishListItem wi;
		myList tmp=new myList(20);
		
		for (i=0;i<mol.ctab[atomNo].length;i++) {
			int atomNo2=mol.ctab[atomNo][i];
			// First pass handles neighbors with at most 4 connections, and the second pass handles
			// the rest. Their angle wishes therefore enter the temporary list first and get the
			// earlier slots before sorting.
			if (mol.ctab[atomNo2].length > 4) {
				// neighbor too has more than 4 connections 
				//to be done later
				continue;
			}
			for (j=0;j<mol.ctab[atomNo2].length;j++) {
				int atomNo3=mol.ctab[atomNo2][j];
				if (atomNo3==atomNo) {
					continue;	//this will be nonsense
				}
				// no need to calculate angles if
				// the FIRST atom is not placed.  	
				if (frag.fcmd[atomNo3] != fragNo) {
					continue ;
				}
				// no need to calculate angles if
				// the second atom is not placed.
				if (Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && 
					frag.fcmd[atomNo2] != fragNo ) {
					continue ;
				}
				
				// test duplicates!
				if (!isDefinedFor(atomNo,atomNo3)) {
					// saved wish
					wi=new WishListItem(atomNo,atomNo2,atomNo3,frag.fcmd[atomNo2] == fragNo ,mol.getBangl(atomNo,atomNo2,atomNo3));
					tmp.add(wi);
					if (debug!=null) {
						debug.println("Add to temporary list:");
						wi.printout(debug);
					}						
				} else {
					if (debug!=null) {
						debug.println("There is a defined wish for "+atomNo+" - "+atomNo3+" metrid.");
					}
				}						
			}			
		}
		// now again but now for atoms with >4 neighbors
		for (i=0;i<mol.ctab[atomNo].length;i++) {
			int atomNo2=mol.ctab[atomNo][i];
			if (mol.ctab[atomNo2].length <= 4) {
				//ignore neighbor with <=4 connections 
				// this have been already done
				continue;
			}
			for (j=0;j<mol.ctab[atomNo2].length;j++) {
				int atomNo3=mol.ctab[atomNo2][j];
				if (atomNo3==atomNo) {
					continue;	//this will be nonsense
				}
				// no need to calculate angles if
				// the FIRST atom is not placed.  	
				if (frag.fcmd[atomNo3] != fragNo) {
					continue ;
				}
				// no need to calculate angles if
				// the second atom is not placed.
				if (Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && 
					frag.fcmd[atomNo2] != fragNo ) {
					continue ;
				}
				
				// test duplicates!
				if (!isDefinedFor(atomNo,atomNo3)) {
					// saved wish
					wi=new WishListItem(atomNo,atomNo2,atomNo3,frag.fcmd[atomNo2] == fragNo ,mol.getBangl(atomNo,atomNo2,atomNo3));
					tmp.add(wi);
					if (debug!=null) {
						debug.println("Add to temporary list:");
						wi.printout(debug);
					}						
				} else {
					if (debug!=null) {
						debug.println("There is a defined wish for "+atomNo+" - "+atomNo3+" metrid.");
					}
				}						
			}			
		}
		/**
		 * Round 2 permute angles to obtain best connections
		 * this is pretty naive sorting algorithm.
		 */
		int pn=tmp.size();
		int permTable[]=new int[pn];		
		int permSP[]=new int[pn];
		
		int sspBase=mol.getSSpUnusedBase();
		int Mask2D=mol.getSSp2DMask();
		int Mask1D=mol.getSSp1DMask();
		int Base2D=mol.getSSp2DBase();
		
		// fill ssp array for further sorting
		for (i=0;i<tmp.size();i++) {
			permTable[i]=i;
			WishListItem wit=(WishListItem) tmp.get(i);
			// Packs the middle atom and its info into one int as atoms[1]*sspBase + info. Dividing
			// by sspBase recovers the atom only while info stays below sspBase. For example, with
			// sspBase 1000, atom 7 and info 35 the key is 7035, and 7035/1000 gives 7.
			permSP[i]= wit.atoms[1]*sspBase + mol.getSSpInfo(wit.atoms[1],wit.getTargetAtom());
		}
		
		if (debug!=null) {
			printoutPermutationTable(permTable,permSP,sspBase,Mask2D,Base2D,Mask1D,debug);
		}
		
		// for each position pick the remaining candidate that shares no middle atom
		// with the already ordered ones, otherwise the one with the smallest
		// 1D overlap, then the smallest 2D overlap with them
		for (i=1;i<permTable.length;i++) {			
			int bestIndex=-1,bestDuplicates=999,bestOverlap1D=999,bestOverlap2D=999;					
			for (j=i;j<permTable.length;j++) {
				int dupl=0;
				int ov2D=0,ov1D=0,sum2D=0,sum1D=0;
				for (k=0;k<i;k++) {
					// Same quotient means the two angle wishes share the middle atom. Only those
					// pairs add to the overlap counts.
					if (permSP[j]/sspBase==permSP[k]/sspBase) {
						dupl++;
						sum2D=mol.calculateOverlap(permSP[j],permSP[k],Mask2D);
						sum1D=mol.calculateOverlap(permSP[j],permSP[k],Mask1D);
						if (ov2D < sum2D) {
							ov2D=sum2D;							
						}
						if (ov1D < sum1D)	{
							ov1D=sum1D;							
						}
					}
				}				
				boolean testWillSet=false;
				// A candidate with no shared middle atom is taken at once. It also sets the best
				// overlaps to 0, which later candidates with duplicates must undercut.
				if (dupl==0) {
					// means that no similar atom has been discovered in the list
					// so save it
					testWillSet=true;					
				} else {
					// 1D overlap is more important
					if (ov1D < bestOverlap1D) {
						testWillSet=true;							
					} else {
						// then 2D
						if (ov1D==bestOverlap1D && ov2D < bestOverlap2D) {
							testWillSet=true;
						}						
					}
				}
				if (testWillSet) {
					bestIndex=j;
					bestDuplicates=dupl;
					bestOverlap1D=ov1D;
					bestOverlap2D=ov2D;											
				}				
			}
			int x=permSP[bestIndex];
			permSP[bestIndex]=permSP[i];
			permSP[i]=x;
			x=permTable[bestIndex];
			permTable[bestIndex]=permTable[i];
			permTable[i]=x;
		}
		if (debug!=null) {
			printoutPermutationTable(permTable,permSP,sspBase,Mask2D,Base2D,Mask1D,debug);
		}
		
		//save info related to the order of the atoms		
		for (i=0;i<permTable.length;i++) {
			wi=(WishListItem) tmp.get(permTable[i]);
			wl.add(wi);
		}
	}
	
	/**
	 * Add all possible neighbor pair related angle information
	 * 
	 *
	 */
	public void saveParticipantAngles() {
		int i,j;
		WishListItem wi;
		
		if (debug!=null) {
			debug.printBC("Look for participant bond angle info between "+atomNo+" - fragment # "+fragNo);	
		}
		
		for (i=0;i<mol.ctab[atomNo].length;i++) {
			int atomNo2=mol.ctab[atomNo][i];
			// j starts at i+1, so each unordered neighbor pair gives exactly one angle with atomNo
			// at the apex.
			for (j=i+1;j<mol.ctab[atomNo].length;j++) {
				int atomNo3=mol.ctab[atomNo][j];
				if ( frag.fcmd[atomNo2] == fragNo &&
					 frag.fcmd[atomNo3] == fragNo) {						
						wi=new WishListItem(atomNo2,atomNo,atomNo3,mol.getBangl(atomNo2,atomNo,atomNo3));
						pwl.add(wi);
						if (debug!=null) {
							debug.println("Add to participants list:");
							wi.printout(debug);
						}						

				}
			}			
		}
	}
	
	/**
	 * Classifies a torsion [atomA - atomB - atomC - atomD]. Info will be written into
	 * torsionInfo[] int array.
	 * torsionInfo[0]: gives the torsion "class"
	 * torsionInfo[1]: relative priority of the torsion it will be added to the wishlist
	 * @param aA int atomA index
	 * @param aB int atomB index
	 * @param aC int atomC index
	 * @param aD int atomD index
	 * @param torsionInfo int array where the torsion information will be placed
	 */
	public void classifyTorsion(int aA,int aB,int aC,int aD,int[] torsionInfo) {
		int torsionClass=0;
		
		boolean hybSP3_B=mol.isHybSP3(aB);		
		boolean hybSP3_C=mol.isHybSP3(aC);

		// The same bond flag is tested for each of the three bonds. A pair without a bond would
		// index bonds with no real bond behind it, so A-B, B-C and C-D must be bonded.
		boolean bondAroma_AB=myMolecule.isSet(mol.bdesc[mol.bonds[aA][aB]],8);
		boolean bondAroma_BC=myMolecule.isSet(mol.bdesc[mol.bonds[aB][aC]],8);
		boolean bondAroma_CD=myMolecule.isSet(mol.bdesc[mol.bonds[aC][aD]],8);

		boolean ring_ABC=false,smallRing_ABC=false;
		boolean ring_ABD=false,smallRing_ABD=false;
		boolean ring_BCD=false,smallRing_BCD=false;
		
		int i,j ,k ;
		
		// rings shared by A and B, checked against C and D
		for (i=0;i<mol.rings[aA];i++) {
			int r=mol.atomToRing[aA][i];			
			for (j=0;j<mol.rings[aB];j++) {
				if (mol.atomToRing[aB][j]==r) {
					for (k=0;k<mol.rings[aC];k++) {
						if (r==mol.atomToRing[aC][k]) {
							ring_ABC=true;
							if ((mol.ringflags[r]&2) != 0) {
								smallRing_ABC=true;
							}
						}
					}
					for (k=0;k<mol.rings[aD];k++) {
						if (r==mol.atomToRing[aD][k]) {
							ring_ABD=true;
							if ((mol.ringflags[r]&2) != 0) {
								smallRing_ABD=true;
							}
						}
					}
				}
			}			
		}
		// rings shared by B, C and D
		for (j=0;j<mol.rings[aB];j++) {
			int r=mol.atomToRing[aB][j];
			for (k=0;k<mol.rings[aC];k++) {
				if (mol.atomToRing[aC][k]==r) {
					for (i=0;i<mol.rings[aD];i++) {
						if (r==mol.atomToRing[aD][i]) {
							ring_BCD=true;
							if ((mol.ringflags[r]&2) != 0) {
								smallRing_BCD=true;
							}
						}
					}
				}
			}			
		}
		
		
		if (debug!=null) {
			debug.printB("Torsion parameters:");
			
			debug.Tstart();
			debug.Trow();
			debug.TprintBC("Atoms (AUP first):");
			debug.TprintC(2,""+aA);
			debug.TprintC(2,""+aB);
			debug.TprintC(2,""+aC);
			debug.TprintC(2,""+aD);
			
			debug.Trow();
			debug.TprintBC("Is SP3 state:");
			debug.TprintC(2,"?");
			debug.TprintC(2,""+hybSP3_B);
			debug.TprintC(2,""+hybSP3_C);
			debug.TprintC(2,"?");
			
			debug.Trow();
			debug.TprintBC("Bond aromaticity:");
			debug.TprintC(1,"");
			debug.TprintC(2,""+bondAroma_AB);
			debug.TprintC(2,""+bondAroma_BC);
			debug.TprintC(2,""+bondAroma_CD);
			debug.TprintC(1,"");
			
			debug.Tstop();
			
			
			debug.Tstart();
			debug.Trow();
			debug.TprintBC(4,"Common ring flags");
			debug.Trow();
			debug.TprintBC("Bonds:");
			debug.TprintBC("1-2");
			debug.TprintBC("1-3");
			debug.TprintBC("2-3");
			
			debug.Trow();
			debug.TprintBC("Have common ring:");
			debug.TprintBC(""+ring_ABC);
			debug.TprintBC(""+ring_ABD);
			debug.TprintBC(""+ring_BCD);
			
			debug.Trow();
			debug.TprintBC("Have common small ring:");
			debug.TprintBC(""+smallRing_ABC);
			debug.TprintBC(""+smallRing_ABD);
			debug.TprintBC(""+smallRing_BCD);
			debug.Tstop();
		}
						
		// torsion classes are encoded as negative numbers
		if (ring_ABD & bondAroma_AB & bondAroma_BC & bondAroma_CD) {
			if (smallRing_ABD) {
				torsionClass=-8;
			} else {
				torsionClass=-7;
			}
		} else if ( (!hybSP3_B && hybSP3_C) || (hybSP3_B && !hybSP3_C) ) {
			torsionClass=-3;
		} else if (myMolecule.isSet(mol.bdesc[mol.bonds[aB][aC]],myMoleculeConstants.B_R_INSMALLRING) && ring_ABD) {
			torsionClass=-4;
		} else if (hybSP3_B && hybSP3_C) {
			torsionClass=-2;			
		} else if (!hybSP3_B && !hybSP3_C) {
			// Here both middle atoms are non-SP3. If the central bond is aromatic but its pattern
			// fits no inner case, torsionClass2 stays -1.
			boolean aroma1=false,aroma2=false,aroma3=false;
			/**
	 		 * Caclulate torsion class if both atom is SP2 or aromatic
	 		 */
			if (bondAroma_BC) {
				aroma1=true;aroma2=true;
				if (!bondAroma_AB && !bondAroma_CD) {
					aroma1=true;aroma2=false;
				} else if (bondAroma_AB && bondAroma_CD) {
					if (ring_ABD) {
						aroma1=true;aroma2=false;
					} else if (ring_ABC || ring_BCD){
						aroma1=false;aroma2=true;aroma3=true;
					} else {					
						aroma1=true;aroma2=false;aroma3=true;							
					}
				}				
				// torsion class is setup for aromatic systems
				int torsionClass2=-1;
				if (aroma1 && !aroma2) {
					if (aroma3) {
						torsionClass2=-9;
					} else {
						torsionClass2=-5;
					}
				} else if (!aroma1 && aroma2) {
					if (aroma3) {
						torsionClass2=-10;
					} else {
						torsionClass2=-6;
					}
				}
				torsionClass=torsionClass2;
			/**
			 * non aromatic part, let's see if it can be SP1 (single)
			 */
			} else if (mol.isSingle(aB,aC)) {
				torsionClass=-11;  // 1,1 connected SP2 - SP2 atom pair
			} else {
				torsionClass=-1;  // 1,2 connected SP2 - SP2 atom pair
			}				
		}

		int torsionPriority=0;
		if (debug!=null) {
			debug.printB("Assign priority:");
		}
		// each later criterion that holds overrides the earlier priority
		
		if (!hybSP3_B && !hybSP3_C) {
			torsionPriority=1;
			if (debug!=null) {
				debug.println("SP2-SP2");
			}
		}
		if (bondAroma_BC) {
			torsionPriority=2;
			if (debug!=null) {
				debug.println("Aromatic bond");
			}
		} 
		
		if (ring_ABD) {
			torsionPriority=3;
			if (debug!=null) {
				debug.println("Common ring");
			}
		}
		
		if (smallRing_ABD) {
			torsionPriority=4;
			if (debug!=null) {
				debug.println("Common small ring");
			}
		}
				
		if (ring_ABD & !hybSP3_B & !hybSP3_C) {
			torsionPriority=5;
			if (debug!=null) {
				debug.println("Common ring with SP2-SP2");
			}
		}
		
		if (smallRing_ABD & !hybSP3_B & !hybSP3_C) {
			torsionPriority=6;
			if (debug!=null) {
				debug.println("Common small ring with SP2-SP2");
			}
		}
		
		if (ring_ABD & bondAroma_AB & bondAroma_BC & bondAroma_CD) {
			torsionPriority=7;
			if (debug!=null) {
				debug.println("Common aromatic ring");
			}
		}
		
		if (smallRing_ABD & bondAroma_AB & bondAroma_BC & bondAroma_CD) {
			torsionPriority=8;
			if (debug!=null) {
				debug.println("Common aromatic small ring");
			}
		}
		
		torsionInfo[0]=torsionClass;
		torsionInfo[1]=torsionPriority;
	}
	
	public void saveTorsions() {
		int i,j,k;
		if (debug!=null) {
			debug.printBC("Look for torsion info between "+atomNo+" - fragment # "+fragNo);	
		}
		WishListItem wi;
						
		for (i=0;i<mol.ctab[atomNo].length;i++) {
			int a2=mol.ctab[atomNo][i];
			
			// B3+B4 
			if ( ! ( Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && 
					 frag.fcmd[a2] != fragNo ) ) {
				// Torsions run only through middle atoms that are SP2 or SP3 hybridized. When the
				// skip option is set, both middle atoms must also already be in the fragment.
				if ( mol.isHybSP2(a2) || mol.isHybSP3(a2)) {
					for (j=0;j<mol.ctab[a2].length;j++) {
						int a3=mol.ctab[a2][j];
					
						if ( ! ( Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && 
								 frag.fcmd[a3] != fragNo ) ) {
							if (mol.isHybSP2(a3) || mol.isHybSP3(a3)) {
								// This prevents walking back to atomNo. Without it, atomNo would
								// appear as both end and middle atom.
								if (a3 == atomNo) {
									continue ;
								}
								for (k=0;k<mol.ctab[a3].length;k++) {
									int a4=mol.ctab[a3][k];
									// B5
									if ( a4 == atomNo || 
									     a4 == a2 || 
									     frag.fcmd[a4] != fragNo ) {
										continue ;
									}					
									// torsiont el a2 -es a3 -as között
									int torsionInfo[]=new int[2];																		
									classifyTorsion(atomNo,a2,a3,a4,torsionInfo);									
									wi=new WishListItem(atomNo,a2,a3,a4,frag.fcmd[a2] == fragNo,frag.fcmd[a3] == fragNo,torsionInfo[0]);
									wi.priority=torsionInfo[1];
									// Torsion wishes are ordered by priority among neighboring
									// torsion wishes, not simply appended.
									addWithPriority(wi);									
									if (debug!=null) {
										debug.printB("Wish assigned:");
										wi.printout(debug);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	public void saveParticipantTorsions() {
		int i,j,k;
		if (debug!=null) {
			debug.printBC("Look for participant torsion info between "+this.atomNo+" - fragment # "+fragNo);				
		}
		WishListItem wi;		
		for (i=0;i<mol.ctab[this.atomNo].length;i++) {
			int a2=mol.ctab[this.atomNo][i];
			if (frag.fcmd[a2] != fragNo) {
				continue ;
			}
			// All ordered pairs (a2, a3) of placed neighbors are visited, so the torsions through
			// atomNo are built from both directions.
			for (j=0;j<mol.ctab[this.atomNo].length;j++) {
				int a3=mol.ctab[this.atomNo][j];
				if (frag.fcmd[a3] != fragNo || a3==a2) {
					continue ;
				}
				
				for (k=0;k<mol.ctab[a3].length;k++) {
					int a4=mol.ctab[a3][k];
					// B5
					if ( !(frag.fcmd[a4] == fragNo && a4!=a2 && a4!=this.atomNo ) ) {
						continue ;
					}					
					// torsiont el a2 -es a3 -as között
					int torsionInfo[]=new int[2];																		
					// atomNo is the second atom here, unlike saveTorsions where it is the first.
					classifyTorsion(a2,this.atomNo,a3,a4,torsionInfo);									
					wi=new WishListItem(a2,this.atomNo,a3,a4,torsionInfo[0]);
					pwl.add(wi);									
					if (debug!=null) {
						debug.printB("Wish assigned:");
						wi.printout(debug);
					}
				}
			}
		}						
	}
	
	public void printout() {
		if (debug!=null) {
			debug.printBC("Wish list");
			for (int i=0;i<this.wl.size();i++) {
				WishListItem wi=(WishListItem) wl.get(i);
				wi.printout(debug);
			}
			if (pwl!=null) {
				debug.printBC("Participants list");		
				for (int i=0;i<this.pwl.size();i++) {
					WishListItem wi=(WishListItem) pwl.get(i);
					wi.printout(debug);
				}	
			}			
		}
	}	
	/**
	 * get the number of reagent wishes
	 * @return number of wishes
	 */
	public int getSize() {
		return wl.size();
	}
	/** participants list
	 * 
	 * @return number of participant wishes
	 */
	public int getPSize() {
		return pwl.size();
	}
	/** 
	 * Non-negative indices address the wish list, negative ones the participant list.
	 */
	public WishListItem getWish(int i) {
		// One index space covers both lists. Participant wishes use negative numbers, so -1 maps
		// to pwl.get(0) and -3 to pwl.get(2). A negative index fails if saveParticipants has not
		// yet created pwl.
		if (i>=0) {
			// from regular wishes
			return (WishListItem) this.wl.get(i);
		}
		// from participant wishes			
		// -1 => pwl.get(0) 
		// -2 => pwl.get(1) 
		return (WishListItem) this.pwl.get(-i-1);
	}	
	
	/**
	 * @return the participant wish at index i
	 */
	public WishListItem getPWish(int i) {
		return (WishListItem) this.pwl.get(i);
	}
	
	/**
	 * adds wish to the list considering the relative priorities amongst
	 * wishes having the same type
	 * @param newWish
	 */
	public void addWithPriority(WishListItem newWish) {
		wl.add(newWish);
		
		// Bubbles the new wish toward the front while the wish before it has the same type and a
		// lower priority. It stops at the first wish of another type, so each run of same-type
		// wishes stays sorted by descending priority. Equal priorities keep their insertion order.
		int last=this.wl.size()-1;
		// With a single item there is nothing to compare, so the loop is skipped.
		boolean alreadyMoved = last > 0;
		while (alreadyMoved) {
			alreadyMoved=false;
			WishListItem wi=this.getWish(last);
			WishListItem prevWi=this.getWish(last-1);
			// cannot compare wishes of different types!
			if (wi.type==prevWi.type && wi.priority>prevWi.priority) {
				WishListItem tmpWi=wi;
				wl.replace(last,prevWi);
				wl.replace(last-1,tmpWi);
				last--;
				alreadyMoved=last>0;
			}
		}
	}
}
