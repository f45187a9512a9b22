/*
 * Builds and stores a binary assembly tree that joins the atoms of a myMolecule into ever larger
 * fragments, held as parallel arrays indexed by command number. Each command fuses two operands,
 * each either a single atom or the fragment made by an earlier command. FW_Ref links a fragment
 * upward to the command that consumes it, ATOM_Ref maps an atom to the command that takes it as an
 * atom operand, and setNo holds fragment sizes. The constructor picks one of three generators by
 * its simp argument; each allocates mol.a-1 commands, the number of pairwise joins needed to unite
 * mol.a atoms. The query methods walk the tree downward from a command, and the printout methods
 * render the table and the tree through debugPrintout.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

/**
 * Sequence of fuse commands.
 * 
 * The sequence shows the order in which the atoms of a molecule are
 * glued together.
 */
public class FuseCommandSequence {

	// general constants
	/** Undefined operand type. */
	public static final int OP_UNDEF = 0;
	/** Command type: two atoms. */
	public static final int OP_ATOM_ATOM = -1;
	/** Command type: an atom and a fused fragment. */
	public static final int OP_ATOM_FUSED = -2;
	/** Command type: two fused fragments. */
	public static final int OP_FUSED_FUSED = -3;

	/** Operand type: atom. */
	public static final int OP_ATOM = -1;
	/** Operand type: fused fragment. */
	public static final int OP_FUSED = -2;

	/**
	 * Command flags kept in OP_Flags. Only generateLayeredSimpleSeq sets them, by mapping each
	 * step's layer flag onto one of these, and printout turns them into labels. That generator
	 * also compares layer flags directly with OPF_CHAINAF, OPF_IRBBAF and OPF_RINGSETCAF by value,
	 * that is 1, 4 and 5.
	 */
	public static final int OPF_CHAINAF=1;
	public static final int OPF_RINGAF=2;
	public static final int OPF_RINGCAF=3;
	public static final int OPF_IRBBAF=4;
	public static final int OPF_RINGSETCAF=5;

	/**
	 * Bits OR-ed into OP_Desc by the layered generator. OPD_HOPLAYERA marks a command that adds an
	 * atom of a HOP layer, and OPD_HOPLAYERFINAL marks the command for the last atom picked for
	 * that layer.
	 */
	public static final int OPD_HOPLAYERA=0x0001;
	public static final int OPD_HOPLAYERFINAL=0x0002;
	
	/** Forward reference to the command using the fragment of this command. */
	public int [] FW_Ref;

	/**
	 * Indexed by atom: the command in which the atom appears as an atom operand. The generators
	 * start every entry at 0, so an atom not yet used still points at command 0.
	 */
	public int [] ATOM_Ref;
	
	/** Number of included atoms. */
	public int [] setNo;
	
	/** Number of commands. */
	public int cmds;

	/** Command types (OP_ATOM_ATOM, OP_ATOM_FUSED, OP_FUSED_FUSED). */
	public int [] OP_Type;
	/**
	 * References of the first operands: an atom index when getOp1Type gives OP_ATOM, otherwise the
	 * index of an earlier command whose fragment is fused.
	 */
	public int [] OP1_Ref;
	/** References of the second operands. */
	public int [] OP2_Ref;

	/** Flags for the command (OPF_ constants). */ 
	public int [] OP_Flags;
	/** Description bits (OPD_ constants). */
	public int [] OP_Desc;

	/** The molecule of the sequence. */
	public myMolecule mol = null;
	
	
	/** Get the type of the first operand (OP_ATOM, OP_FUSED or OP_UNDEF).
	 * @param cmd command number
	 */
	public int getOp1Type(int cmd) {
		// Only OP_FUSED_FUSED has a fragment as its first operand. Both command types that contain
		// an atom put it first, so OP_ATOM_FUSED means atom first and fragment second.
		if (( OP_Type[cmd]==OP_ATOM_ATOM)||(OP_Type[cmd]==OP_ATOM_FUSED))
			return OP_ATOM;
		if (OP_Type[cmd]==OP_FUSED_FUSED)
			return OP_FUSED;
		
		return OP_UNDEF;
	}


	/** Get the type of the second operand (OP_ATOM, OP_FUSED or OP_UNDEF).
	 * @param cmd command number
	 */
	public int getOp2Type(int cmd) {
		// Only OP_ATOM_ATOM has an atom as its second operand; the other two types take a fragment
		// there.
		if (OP_Type[cmd]==OP_ATOM_ATOM)
			return OP_ATOM;
		if ((OP_Type[cmd]==OP_ATOM_FUSED)||(OP_Type[cmd]==OP_FUSED_FUSED))
			return OP_FUSED;
		
		// Reached for OP_UNDEF, which is the zero left in command slots that a generator never
		// filled.
		return OP_UNDEF;
	}

	
	
	/** Get an atom included in the command fragment. */
	public int getAnAtomFromFragment(int cmd) {
		
		// A command whose first operand is an atom answers at once.
		if (getOp1Type(cmd)==OP_ATOM) {
			return OP1_Ref[cmd];
		}

		// Descends through first operands until a command holds an atom operand. Example: command
		// 2 fuses fragments 1 and 0, and command 1 fuses atom 4 to fragment 0. Starting from 2,
		// the walk moves to 1 and returns 4.
		while (getOp1Type(cmd)!=OP_ATOM) {
			if (getOp2Type(cmd)==OP_ATOM) {
				return OP2_Ref[cmd];
			}
			cmd = OP1_Ref[cmd];
		}

		return OP1_Ref[cmd];
	}

	/**
	 * Depth-first collector. It writes the atom operands of cmd, then recurses into the first
	 * sub-fragment and then the second. ac is a one-element array, so every recursion level
	 * advances the same write position in atoms. The caller must size atoms to hold the whole
	 * fragment.
	 */
	private void getAtomsForCommand(int [] atoms,int cmd,int [] ac) {
		
		if (getOp1Type(cmd)==OP_ATOM) {
			atoms[ac[0]++] = OP1_Ref[cmd];
		}

		if (getOp2Type(cmd)==OP_ATOM) {
			atoms[ac[0]++] = OP2_Ref[cmd];
		}

		
		if (getOp1Type(cmd)==OP_FUSED) {
			getAtomsForCommand(atoms,OP1_Ref[cmd],ac);
		}

		if (getOp2Type(cmd)==OP_FUSED) {
			getAtomsForCommand(atoms,OP2_Ref[cmd],ac);
		}
		
	}

	/** Give an array of int, containing the atoms of a glued fragment. */
	public int []  getAtomsForCommand(int cmd) {
		// Sized from setNo[cmd], the atom count recorded for the fragment. Example: command 0
		// joins atoms 3 and 5, and command 1 fuses atom 2 to command 0. Then setNo[1] is 3 and the
		// result is [2, 3, 5].
		int [] aiStore = new int [setNo[cmd]];
		int [] ac = new int [1];
		ac[0]=0;
	
		getAtomsForCommand(aiStore,cmd,ac);
		return aiStore;
	}

	
	/**
	 * Conversion table from atom indices to positions in the given array.
	 * Atoms that are not in the array get -1 as their translation index.
	 */
	public int [] getAtomsToFragAtomsTable(int [] set) {
		// Indexed by atom over the whole molecule, so every entry of set must lie in 0..mol.a-1. A
		// repeated atom keeps its last position. Example: set {4, 1} gives retA[4]=0, retA[1]=1,
		// and -1 everywhere else.
		int [] retA = new int [mol.a];

		for (int i=0;i<mol.a;i++)
			retA[i]=-1;

		for (int i=0;i<set.length;i++) {
			retA[set[i]] = i;
		}

		return retA;
	}


	
	/**
	 * Greedy generator that balances fragment sizes. It reads the two end atoms of each bond from
	 * mol.bat[0] and mol.bat[1], and neighbor lists from mol.ctab. A molecule of one atom or none
	 * returns before anything is allocated.
	 */
	public void generateDefSeq(myMolecule mol) {
	
		/*
		 * Stage 1 couples the atoms of bonds with free ends,
		 * stage 2 glues the remaining atoms to the smallest neighboring fragment,
		 * stage 3 fuses the fragments together.
		 */
	
		this.mol = mol;
		
		if (mol.a<=1)
			return;
		
		// ---- Command fields start -------------------------
		OP_Type = new int [cmds=mol.a-1];
		OP1_Ref = new int [cmds];
		OP2_Ref = new int [cmds];

		OP_Flags = new int [cmds];
		OP_Desc = new int [cmds];
		
		FW_Ref = new int [cmds];
		setNo = new int [cmds];
		int cl=0;
	
		// ---- Atom to fused backreferences start ------------
		ATOM_Ref = new int [mol.a];
	
		// setNo starts at 0 and FW_Ref at -1, which marks a fragment not yet consumed, a root.
		// ATOM_Ref ends up all 0; its last entry keeps Java's default because the loop stops at
		// cmds.
		for (int i=0;i<cmds;i++) {
			setNo[i] = 0; 
			FW_Ref[i] = -1;
	
			ATOM_Ref[i] = 0;
		}
	
	
	 	// Marks atoms already used in a command, so each atom becomes an atom operand at most once
	 	// across the stages.
	 	boolean [] sub_fused = new boolean [mol.a];
	
		for (int i=0;i<sub_fused.length;i++)
			sub_fused[i]=false;
	
	
		
		boolean connectable = true;
	
		// -----------------------------------------------------------
		// STAGE 1: Couple atoms
		// -----------------------------------------------------------
		while (connectable==true) {
			// Each pass walks the bonds in order and pairs both ends of any bond whose atoms are
			// still free, which yields a greedy matching. The loop repeats until a pass pairs
			// nothing. Example: chain 0-1-2-3 with bonds (0,1), (1,2), (2,3) gives commands (0,1)
			// and (2,3); the next pass pairs nothing and ends the stage.
			connectable = false;
	
			for (int bond=0;bond<mol.b;bond++) {
				if (!sub_fused[mol.bat[0][bond]])
					if (!sub_fused[mol.bat[1][bond]]) {
						
						// -----------------------------------------
						// Mark the first atom
						// -----------------------------------------
						OP_Type[cl] = OP_ATOM_ATOM;
						OP1_Ref[cl]   = mol.bat[0][bond];
						ATOM_Ref[mol.bat[0][bond]] = cl;
	
	
						// -----------------------------------------
						// Mark the second atom
						// -----------------------------------------
						OP2_Ref[cl]     = mol.bat[1][bond];
						ATOM_Ref[mol.bat[1][bond]] = cl;
	
	
						// -----------------------------------------
						// Common: two atoms
						// -----------------------------------------
						setNo[cl] = 2;
						cl++;
	
						sub_fused[mol.bat[0][bond]] = true;
						sub_fused[mol.bat[1][bond]] = true;
						connectable = true; 
					}
			}
		} 
	
		// -----------------------------------------------------------
		// STAGE 2: Glue on the other string
		// -----------------------------------------------------------
		connectable = true;
		while (connectable) {
	
			connectable = false;
	
			// Each round takes the free atom with the lowest index, until no free atom is left.
			int minatom = 0;
			//try to find a not yet fused atom
			while ((minatom < mol.a)&&sub_fused[minatom]) minatom++;
	
			//glue the free atom to the smallest contacted chain...
			if (minatom<mol.a) {
		
				int minchainptr=0,minchainref=0;
		
				// For each neighbor, ATOM_Ref leads to a command and the FW_Ref chain is climbed
				// to its root. A neighbor not yet used still has ATOM_Ref 0, so it resolves
				// through command 0. minchainref 0 stands for no candidate yet, and only a
				// strictly smaller size replaces the first one found.
				for (int i=0;i<mol.ctab[minatom].length;i++) {
		
					int ref=ATOM_Ref[mol.ctab[minatom][i]];
					int nptr = ref;
		
					// backchain 
					if (nptr>=0) {
						// The climb ends because each FW_Ref points to a command created later.
						while (FW_Ref[nptr]!=-1)
							nptr = FW_Ref[nptr];
		
						// Set the minimum for connecting
						if ((minchainref==0)||(minchainref>setNo[nptr])) {
							minchainref = setNo[nptr];
							minchainptr = nptr;
						}
					}
				}
		
					// -----------------------------------------
					// Mark the first atom
					// -----------------------------------------
					OP_Type[cl] = OP_ATOM_FUSED;
					// The free atom is the first operand and the chosen root the second. The root
					// now forwards to this command, and the new fragment is one atom larger.
					// Example: neighbor roots of sizes 2 and 3 pick the size-2 root, giving setNo
					// 3.
					OP1_Ref[cl] = minatom;
					ATOM_Ref[minatom] = cl;
		
		
					// -----------------------------------------
					// Mark the second operand (fragment)
					// -----------------------------------------
					OP2_Ref[cl]     = minchainptr;
					FW_Ref[minchainptr] = cl;
		
					setNo[cl] = 1+minchainref;
					cl++;
		
					sub_fused[minatom] = true;
		
					connectable = true;
			}
		} 
	
		// -----------------------------------------------------------
		// STAGE 3: Glue on a new big part
		// -----------------------------------------------------------
		while (cl<cmds) {
	
	
			// Joins the two roots linked by a bond with the smallest combined size. mol.a+10
			// exceeds any possible sum, and the strict comparison keeps the first bond on ties.
			// Example: roots of sizes 3, 2 and 4, bonded pairwise, give 3+2=5. Each fusion removes
			// one root, so the loop ends when cl reaches cmds.
			int minminset=mol.a+10;
			int minminchain1=0;
			int minminchain2=0;
	
			for (int bond=0;bond<mol.b;bond++) {
	
				int chain1ptr = ATOM_Ref[mol.bat[0][bond]];
				while (FW_Ref[chain1ptr]!=-1)
					chain1ptr=FW_Ref[chain1ptr];
	
				int chain2ptr = ATOM_Ref[mol.bat[1][bond]];
				while (FW_Ref[chain2ptr]!=-1)
					chain2ptr=FW_Ref[chain2ptr];
	
				// Both ends of a bond inside one fragment lead to the same root, so the bond is
				// skipped.
				if (chain1ptr!=chain2ptr)
					if (setNo[chain1ptr]+setNo[chain2ptr]<minminset) {
						minminset = setNo[chain1ptr]+setNo[chain2ptr];
						minminchain1 = chain1ptr;
						minminchain2 = chain2ptr;
					}
	
	
			}
	
			// -----------------------------------------
			// Mark the two fragments
			// -----------------------------------------
			OP_Type[cl] = OP_FUSED_FUSED;
			OP1_Ref[cl] = minminchain1;
			OP2_Ref[cl]     = minminchain2;
	
			// Both roots now forward to the new command, so later climbs from any of their atoms
			// reach it.
			FW_Ref[minminchain1] = cl;
			FW_Ref[minminchain2] = cl;
	
			setNo[cl] = minminset;
			cl++;
	
		}
		
	}

	
	/**
	 * Linear generator. After one bond's two atoms are paired, the free atoms are added one at a
	 * time in index order. Returns without allocating for a molecule of one atom or none.
	 */
	public void generateSimplifiedSeq(myMolecule mol) {
	
		/*
		 * Stage 1 couples the atoms of one bond,
		 * stage 2 glues the remaining atoms one by one to the fragment
		 * of a placed neighbor.
		 */
	
		this.mol = mol;
		
		if (mol.a<=1)
			return;
		
		// ---- Command fields start -------------------------
		OP_Type = new int [cmds=mol.a-1];
		OP1_Ref = new int [cmds];
		OP2_Ref = new int [cmds];

		OP_Flags = new int [cmds];
		OP_Desc = new int [cmds];
		
		FW_Ref = new int [cmds];
		setNo = new int [cmds];
		int cl=0;
	
		// ---- Atom to fused backreferences start ------------
		ATOM_Ref = new int [mol.a];
	
		for (int i=0;i<cmds;i++) {
			setNo[i] = 0; 
			FW_Ref[i] = -1;
	
			ATOM_Ref[i] = 0;
		}
	
	 	boolean [] sub_fused = new boolean [mol.a];
	
		for (int i=0;i<sub_fused.length;i++)
			sub_fused[i]=false;
	
	
		
		boolean connectable = true;
		
	
		// -----------------------------------------------------------
		// STAGE 1: Couple the atoms of the first bond
		// -----------------------------------------------------------
		while (connectable==true) {
	
			// connectable is cleared after the first pair and checked before each bond. So only
			// the first bond whose two atoms are free produces a command, and the while loop ends
			// after the pass that paired it.
			for (int bond=0;bond<mol.b;bond++) {
				if ((connectable)&&(!sub_fused[mol.bat[0][bond]]))
					if (!sub_fused[mol.bat[1][bond]]) {
	
	
						// -----------------------------------------
						// Mark the first atom
						// -----------------------------------------
						OP_Type[cl] = OP_ATOM_ATOM;
						OP1_Ref[cl]   = mol.bat[0][bond];
						ATOM_Ref[mol.bat[0][bond]] = cl;
	
	
						// -----------------------------------------
						// Mark the second atom
						// -----------------------------------------
						OP2_Ref[cl]     = mol.bat[1][bond];
						ATOM_Ref[mol.bat[1][bond]] = cl;
	
	
						// -----------------------------------------
						// Common: two atoms
						// -----------------------------------------
						setNo[cl] = 2;
						cl++;
	
						sub_fused[mol.bat[0][bond]] = true;
						sub_fused[mol.bat[1][bond]] = true;
						connectable = false; 
					}
			}
		} 
	
	
	
		// -----------------------------------------------------------
		// STAGE 2: Glue on the other string
		// -----------------------------------------------------------
		connectable = true;
		while (connectable) {
	
			connectable = false;
	
			int minatom = 0;
			//try to find a not yet fused atom
			while ((minatom < mol.a)&&sub_fused[minatom]) minatom++;
	
			//glue the free atom to the smallest contacted chain...
			if (minatom<mol.a) {
		
				int minchainptr=0,minchainref=0;
		
				// Only one fragment exists here. Every neighbor, placed or still at ATOM_Ref 0,
				// climbs to the same root, the latest command, so each command fuses its atom onto
				// the command before it.
				for (int i=0;i<mol.ctab[minatom].length;i++) {
		
					int ref=ATOM_Ref[mol.ctab[minatom][i]];
					int nptr = ref;
		
					// backchain 
					if (nptr>=0) {
						while (FW_Ref[nptr]!=-1)
							nptr = FW_Ref[nptr];
		
						// Set the minimum for connecting
						if ((minchainref==0)||(minchainref>setNo[nptr])) {
							minchainref = setNo[nptr];
							minchainptr = nptr;
						}
					}
		
				}
		
					// minchainref stays 0 only when the atom has no neighbors. The loop then
					// stops, and this atom and every free atom after it stay outside the sequence.
					if (minchainref!=0) {
		
						// -----------------------------------------
						// Mark the first atom
						// -----------------------------------------
						OP_Type[cl] = OP_ATOM_FUSED;
						OP1_Ref[cl] = minatom;
						ATOM_Ref[minatom] = cl;
		
		
						// -----------------------------------------
						// Mark the second operand (fragment)
						// -----------------------------------------
						OP2_Ref[cl]     = minchainptr;
						FW_Ref[minchainptr] = cl;
		
						setNo[cl] = 1+minchainref;
						cl++;
		
						sub_fused[minatom] = true;
		
						connectable = true;
		
					}
			}
		} 
	
		
	}

	
	/**
	 * Layered generator. It orders the atoms into placement steps from one seed atom, adding
	 * layers of atoms that touch placed ones, chosen by priority flags. It then turns the step
	 * order into a chain of commands whose OP_Flags and OP_Desc describe each added atom. scl must
	 * be non-null because its parity centers are read unconditionally. db may be null; tracing
	 * happens only when db reports that it will print.
	 */
	public void generateLayeredSimpleSeq( myMolecule mol,StereoCriteriaList scl,debugPrintout db) {
	
		/*
		 * Find a place for the first atom (the ring placement centrum or the
		 * chain center candidate), then add the other atoms layer by layer
		 * by scanning the neighbors of the placed atoms.
		 */
	
		this.mol = mol;
		
		// levelOpened records whether incLevel is called, so the matching decLevel at the end runs
		// only in that case. print is read only after incLevel.
		boolean levelOpened = (db!=null)&&(db.getWillPrint());
		boolean print = false;
		
		
		if (mol.a<=1)
			return;
		
		if (levelOpened) {
			db.incLevel("Sequence generation");
			print = db.getWillPrint();
		}

		
		// May be null; each use below checks for that before testing a bit.
		BitSet parityAtoms = scl.getParityCenters();
		
		String expInfo = "seqgen.mol";
		
		//Show the input
		if (print) {
			mol.placeApplet("Given molecule");
		}
		
		// ---- Command fields start -------------------------
		OP_Type = new int [cmds=mol.a-1];
		OP1_Ref = new int [cmds];
		OP2_Ref = new int [cmds];

		OP_Flags = new int [cmds];
		OP_Desc = new int [cmds];
		
		FW_Ref = new int [cmds];
		setNo = new int [cmds];

		
		// atomFlags holds the atom class taken from mol.atomFlag: 1 chain, 2 ring, 3 inter-ring
		// chain backbone, 0 none of these. chainEndDesc ranks chain atoms for the chain end layer.
		int [] atomFlags = new int [ mol.a ];
		int [] chainEndDesc = new int [ mol.a ];
		
		
		int [] layerNo = new int [ mol.a ];
		int layUsed = 0;
		
		boolean rings = false;
		
		// atomToStep and stepToAtom are inverse maps between atom indices and placement steps, -1
		// while unset. stepFlag keeps the layer flag that placed each step, and layerNo keeps each
		// atom's layer number.
		int []	atomToStep = new int [mol.a]; 
		int []	stepToAtom = new int [mol.a];
		int []	stepFlag = new int [mol.a];
		
		for (int i=0;i<mol.a;i++) {
			atomToStep[i] = -1;
			stepToAtom[i] = -1;
		}
		
		int step = 0;
		
		if (print) {
			db.printBC("Atom classification");
		}

		if (mol.SSSR.length>0)
			rings = true;
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Create atom classes
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		for (int i=0;i<mol.a;i++) {
			
			// Bits 0x1000 and 0x2000 of mol.atomFlag select the class; with neither bit set the
			// class stays 0.
			switch (mol.atomFlag[i]&0x3000) { 
				case 0x1000:
					atomFlags[i]=1;
					break;

				case 0x2000:
					atomFlags[i]=2;
					break;
					
				case 0x3000:
					atomFlags[i]=3;
					break;
			}
			
			// Describe chain ends.
			if (atomFlags[i]==1) {
			
				// pflag excludes a chain atom from ranking. It is set by a neighbor that is a
				// parity center, or by a neighbor lacking bit 0x10 of mol.atomFlag. cnm counts the
				// neighbors whose atomic number is not 1.
				int cnm = 0,pflag=0;
				
				for (int j=0;j<mol.ctab[i].length;j++) {
					int np = mol.ctab[i][j];
					if ((parityAtoms!=null)&&(parityAtoms.get(np))) {
						pflag = 1;
					}
					
					if ((mol.atomFlag[np]&0x10)==0)
						pflag = 1;
					if (mol.anum[np]!=1) {
						cnm+=1;
					}
				}
				
				// Without pflag, a hydrogen gets rank 2 and a heavy atom with exactly one heavy
				// neighbor gets rank 1; every other chain atom keeps 0.
				if (pflag==0) {
					if (mol.anum[i]==1) {
						chainEndDesc[i]=2;
					} else 
					if (cnm==1) {
						chainEndDesc[i]=1;
					}
				}
			}
		} // atom for
		
		if (print) {
			String [] tmpS = new String [1];
			
			// Trace only. Classes 1 to 3 list atoms by atomFlags; classes 4 and 5 list chain atoms
			// whose chainEndDesc is 1 or 2.
			for (int cl=1;cl<=5;cl++) {
				tmpS[0] = null;
			
				for (int i=0;i<mol.a;i++) {
		 			if (((cl<=3)&&(atomFlags[i]==cl))||((cl>3)&&(atomFlags[i]==1)&&(chainEndDesc[i]==cl-3))) {
		 				if (tmpS[0]==null) { tmpS[0] = ""+i; } else { tmpS[0] = tmpS[0]+","+i;}
		 			}
				}
				
				String srs1="",srs2="";
				switch (cl) {
					case 1: srs1="chains";srs2="chain atoms";break;
					case 2: srs1="rings";srs2="ring atoms";break;
					case 3: srs1="ircbb";srs2="inter-ring chain backbones";break;
					case 4: srs1="chains4";srs2="Chain end atom with no-P SP3 n";break;
					case 5: srs1="chains5";srs2="H atom with no-P SP3 n";break; 
				}
				
				mol.placeApplets(srs2,tmpS);
			}
			
			if (mol.chainCenterCandidate!=-1) {
				tmpS = new String [1];
				tmpS[0] = ""+mol.chainCenterCandidate; 
				mol.placeApplets("Chain center candidate",tmpS);
	 			
			}
			
		}
		
		
		// The seed is a ring atom when the molecule has at least one SSSR ring. Otherwise it is
		// mol.chainCenterCandidate, which is used directly as an index.
		if (rings) {
			
			if (print) {
				db.printBC("Ring handling: ring placement center");
			}
			
			int rwrmi=-1;
			
			
			// ------------------------------------------------
			// First step is ring centrum
			int resLocation = -1, richesRemPT=-1,rt1=-1,rtm=0,porgRNO=0,rtarRNO=-1,maxAval=-1;

			// Find ring placement centrum

			if (print)
				db.println("Find ring placement centrum...");

			int atomEval [] = new int [mol.a];

			// Scores each ring-class atom as a packed decimal starting from -1. Ring neighbors
			// passing isHybSP2 count 1 each, ring neighbors 10 each, the atom's own isHybSP2 100,
			// mol.rings[i] 1000 each, and more than four neighbors 10000. Example: an atom passing
			// isHybSP2, with two such ring neighbors, three neighbors in all and mol.rings 1,
			// scores -1+2+20+100+1000 = 1121.
			for (int i=0;i<mol.a;i++) {
				atomEval[i] = -1;

				if (atomFlags[i]==2) {
					int ns=0;
					boolean sp2compatible = mol.isHybSP2(i);
					int ringReserveMatch=0;
					
					for (int j=0;j<mol.ctab[i].length;j++) {
						if (atomFlags[mol.ctab[i][j]]==2) {
							ns+=1;
							if (mol.isHybSP2(mol.ctab[i][j]))
								ringReserveMatch+=1;
						}
					}
					
					int mult = 1;
					
					atomEval[i] += ringReserveMatch*mult;
					
					mult*=10;
					
					atomEval[i] += ns*mult;
					
					mult*=10;
					
					if (sp2compatible)
						atomEval[i] += mult;
					
					mult*=10;
					
					atomEval[i] += (mol.rings[i])*mult;
					
					mult*=10;
					
					if ((mol.ctab[i].length>4))
						atomEval[i] += mult;
					
					if (print) {
						db.println("Atomic params for "+i+": "+mol.ctab[i].length+
								" "+ns+" "+ringReserveMatch+" "+sp2compatible);
					}

					// Keep the atom with the highest evaluation.
					if (atomEval[i]>maxAval) {
						// Strictly greater keeps the lowest-index atom among equal scores. Because
						// maxAval starts at -1, an atom scoring exactly -1 is never chosen.
						rtarRNO = mol.rings[i];
						rt1 = ns;
						richesRemPT = i;
						rwrmi = ringReserveMatch;
						
						maxAval = atomEval[i];
					}
				}
			}


			// The seed becomes step 0, in layer 1.
			layerNo[richesRemPT] = ++layUsed;
			stepToAtom[step] = richesRemPT;
			atomToStep[stepToAtom[step]] = step;
			layerNo[stepToAtom[step]] = layUsed;
			
			if (print)
				db.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
			
			step++;
			
			if (print) {
				String [] tmpS = new String [1];
				tmpS[0] = ""+richesRemPT; 
				mol.placeApplets("Ring place centrum",tmpS);
	 			
			}
			

		} else { //place the chain center candidate
		
			if (print) {
				db.printBC("Chain init");
			}
			
			
			if (print) {
				db.println("Place chain center candidate");
			}
			
			layerNo[mol.chainCenterCandidate] = ++layUsed; 
			stepToAtom[step] = mol.chainCenterCandidate;
			atomToStep[stepToAtom[step]] = step;
			layerNo[stepToAtom[step]] = layUsed;
			
			if (print)
				db.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
			
			step++;
		}

		
		// ------------------------------------------------
		// Add the unplaced atoms layer by layer: each unplaced atom with
		// placed neighbors gets a layer flag, and the atoms with the
		// maximal flag form the next layer.
		// ------------------------------------------------
		

		if (print) {
			db.printBC("Place atom layers");
		}
		
		// The ring being built, as an SSSR index or -1. It survives to the next layer only when
		// the layer just placed has flag 7 or 8.
		int actualRing = -1;
		
		// Loop until no atoms are left behind...
		boolean leftAtomsBehind = true;
		// Each pass flags every unplaced atom that has a placed neighbor, then places the atoms
		// with the highest flag as one new layer. The loop ends when a pass finds no such atom, so
		// atoms unreachable from the seed are never flagged.
		while (leftAtomsBehind) {
			leftAtomsBehind = false;
			
			int [] atomFlags2 = new int [ mol.a ];
			int maxFlag = 0;
			
			if (print) {
				db.printBC("Next layer");
			}
			

			// Select the ring to build
			
			if (actualRing==-1) {
				// With no ring active, picks the SSSR ring that has both placed and unplaced
				// atoms, with the fewest unplaced. Ties keep the first such ring, and -1 remains
				// when no ring qualifies. Example: touched rings with 4 and 2 unplaced atoms pick
				// the second.
				int srm=-1;
				int rscr=-1;
				
				for (int rn=0;rn<mol.SSSR.length;rn++) {
					
					int noofunplacedrl=0,noofplacedrl=0;
					
					for (int j=0;j<mol.SSSR[rn].length;j++) {
						int anat = mol.SSSR[rn][j];
						if (atomToStep[anat]==-1) {
							noofunplacedrl+=1;
							
						} else {
							noofplacedrl+=1;
						}
					}
					
					if (	((rscr==-1)&&(noofunplacedrl>0)&&(noofplacedrl>0))||
							((rscr!=-1)&&(noofunplacedrl>0)&&(noofplacedrl>0)&&(noofunplacedrl<srm))) {
						rscr = rn;
						srm=noofunplacedrl;
					}
				}
				
				actualRing = rscr;
				
				if (print) {
					db.println("RingToBuild test. RingToBuild = "+actualRing+
							" sr="+rscr+" srns="+srm);
				}
				
				
				
			} else {
			
				// With a ring active, switches to any partly placed ring with fewer unplaced atoms
				// than the current one. If the current ring is already complete, srm is 0 and no
				// switch can happen.
				int srm=0;
				
				int sra=-1;
				
				for (int i=0;i<mol.SSSR[actualRing].length;i++) {
					if (atomToStep[mol.SSSR[actualRing][i]]==-1)
						srm=srm+1;
				}
				
				sra=mol.SSSR[actualRing].length;
				
	
			
				// Look for a ring with fewer unplaced atoms
				for (int arno=0;arno<mol.SSSR.length;arno++){
					
					int 	freeatoms=0,
						bondedatoms=0;
					
					for (int i=0;i<mol.SSSR[arno].length;i++) {
		
						if (atomToStep[mol.SSSR[arno][i]]==-1) {
							freeatoms++;
						} else {
							bondedatoms++;
						}
					}
		
					
					if ( (srm>freeatoms)&&(freeatoms>0)&&(bondedatoms>0) ) {
						srm=freeatoms;
						actualRing=arno;
						
						if (print) {
							db.println("Found a better ringToBuld ("+actualRing+"), ns: "+freeatoms);
						}
					}
				}

			}
			// Priority ordering of the unplaced atoms
			
			if (print) {
				db.Tstart();
				db.Trow();
				db.TprintBC(5,"Neighbor scan");
				
				db.Trow();
				db.TprintBC("#");
				db.TprintBC("rb");
				db.TprintBC("nrb");
				
				db.TprintBC("l6b");
				db.TprintBC("l7b");
				db.TprintBC("l8b");
				
				db.TprintBC("Flag");
				db.TprintBC("RingToBuild");
				db.TprintBC("HAS PSPEC 2L neigh.");
			}
			
			// Scan the unplaced atoms for placed neighbors
			
			BitSet bhop=null,bhop1=null;
			
			// atomFlags2 is filled in index order, so during this scan only atoms with a lower
			// index than i carry a flag. l6b, l7b and l8b therefore count neighbors flagged 6, 7
			// or 8 earlier in the same pass.
			for (int i=0;i<mol.a;i++) {
				if (atomToStep[i]==-1) {
					
					int rb=0;
					int nrb=0;
					
					String flagStr1="";
					
					boolean hasPneighbor = false;
					boolean hopNeighbor = false;
					int l6b=0,l7b=0,l8b=0;
					
					for (int nbn=0;nbn<mol.ctab[i].length;nbn++) {
						
						int a1n = mol.ctab[i][nbn];
						
						flagStr1+="nno="+nbn+" (a1:"+a1n+") ";
						
						if (atomToStep[a1n]!=-1) {
							// The bond to a placed neighbor is found through blist and classified
							// by the B_R_INRING bit of its descriptor. rb counts ring bonds to
							// placed atoms and nrb counts the others.
							int bf = mol.bdesc[mol.blist[i][nbn]];

							flagStr1+="bno="+mol.blist[i][nbn]+"p, bf= "+bf+" ";
							
							if ((bf&myMoleculeConstants.B_R_INRING)!=0) {
								rb+=1;
							} else 
								nrb+=1;
							
							// A placed parity center that already has at least two placed
							// neighbors makes i a parity ligand. i itself is unplaced, so it is
							// not counted.
							if ((parityAtoms!=null)&&(parityAtoms.get(a1n))) {
								int snb=0;
								
								//count placed substituents...
								for (int sno=0;sno<mol.ctab[a1n].length;sno++)
									if (atomToStep[mol.ctab[a1n][sno]]!=-1)
										snb+=1;
								
								if (snb>=2)
									hasPneighbor = true;
							}
							
							// placed neighbor with higher order parity (HOP center)
							if ((mol.ctab[a1n].length>=5)||(mol.anum[a1n]>10)) {
								// A placed neighbor with five or more neighbors, or with atomic
								// number above 10, counts. The BitSets are created on first use:
								// bhop collects these centers, and bhop1 collects the atoms of
								// this pass that touch one.
								hopNeighbor = true;
								
								if (bhop==null) {
									bhop = new BitSet(mol.a);
									bhop1 = new BitSet(mol.a);	
								}
								
								
								bhop.set(a1n);
								
							}
							
						} else {
								// For an unplaced neighbor, only a flag given earlier in this pass
								// is visible.
								switch (atomFlags2[a1n]) {
									case 6: l6b+=1;break;
									case 7: l7b+=1;break;
									case 8: l8b+=1;break;
								}
						}
					} // For each bond
					
					
					if ((rb>0)||(nrb>0)) {
						// Ranking by placed contacts. The default is 1. A single non-ring bond
						// gives 2, 3 or 4 for class chain, backbone or ring. A ring atom with two
						// or more ring bonds and no other is a ring closure, 5. A ring atom with
						// exactly one ring bond becomes a ring span, 6, 7 or 8.
						atomFlags2[i] = 1;
						leftAtomsBehind = true;
						
						if(rb==0&&nrb==1&&atomFlags[i]==1)
							atomFlags2[i] = 2;
						else
						if(rb==0&&nrb==1&&atomFlags[i]==3)
							atomFlags2[i] = 3;
						else
						if(rb==0&&nrb==1&&atomFlags[i]==2)
							atomFlags2[i] = 4;
						else
						if (rb>1&&nrb==0&&atomFlags[i]==2)
							atomFlags2[i] = 5;
						else
						if (rb==1&&nrb==0&&atomFlags[i]==2) {
							
							// rwc1 holds when i belongs to the ring being built. Such an atom gets
							// 7 unless an earlier neighbor has 7, and 8 overrides that when the
							// isHybSP2 test below holds and no earlier neighbor has 8. Otherwise 6
							// applies unless a neighbor has 6, which leaves 1. So no two bonded
							// atoms end a pass with the same flag 6, 7 or 8.
							boolean rwc1 = false;
							
							// Check for ring to build condition if ringToBuild defined
							if (actualRing!=-1) {
								
								for (int j=0;j<mol.atomToRing[i].length;j++) {
								
									if (mol.atomToRing[i][j]==actualRing) {
										rwc1=true;
										break;
									}
								}
							}
							
							if ((rwc1)&&(l7b==0)) {
								atomFlags2[i] = 7;
							}
							
							if ((rwc1)&&(l8b==0)) {
								// Check sp2 features only in the ring...
								if (mol.isHybSP2(i)) {
									// For an atom passing isHybSP2, the test looks at its
									// ring-class neighbors, placed or not. Otherwise it looks at
									// its placed neighbors of any class.
									for (int j=0;j<mol.ctab[i].length;j++) {
										if (atomFlags[mol.ctab[i][j]]==2) {
											if (mol.isHybSP2(mol.ctab[i][j])) {
												atomFlags2[i] = 8;
											}
										}
									}
								} else {
									for (int j=0;j<mol.ctab[i].length;j++) {
											if (atomToStep[mol.ctab[i][j]]!=-1)
												if (mol.isHybSP2(mol.ctab[i][j])) {
													atomFlags2[i] = 8; 
												}
									}
								}
								
							}
							
							if ((atomFlags2[i]!=7)&&(atomFlags2[i]!=8)&&(l6b==0)) {
								atomFlags2[i] = 6;
							}
						}
						
						// A parity ligand gets a high priority
						if (hasPneighbor) {
							// Flag 9 overrides everything except a ring closure; flag 10 below
							// then overrides every flag, 5 included.
							if (atomFlags2[i]!=5)
								atomFlags2[i] = 9;
						}


						if (hopNeighbor) {
							atomFlags2[i] = 10;
							bhop1.set(i);
						}
						
							
						
						// maxFlag takes the largest flag, except that a 5 always wins and, once
						// set, no larger flag replaces it. Example: flags 7, 5, 10 in index order
						// give maxFlag 7, then 5, and it stays 5.
						if ((atomFlags2[i]>maxFlag)&&(maxFlag!=5)||
							(atomFlags2[i]==5)) {
							maxFlag = atomFlags2[i];
						}
								
						
						if ((atomFlags2[i]==1)&&(rb+l6b<=1)) {
							System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
						}
					}
					
						
					if (print) {
						db.Trow();
						
						db.TprintBC(i+""); //0
						db.Tprint(""+rb);
						db.Tprint(""+nrb);
						
						db.Tprint(""+l6b); //3
						db.Tprint(""+l7b);
						db.Tprint(""+l8b);
						
						db.Tprint(""+atomFlags2[i]); //6
						
						db.Tprint(""+actualRing); //7
							
							
						db.Tprint(flagStr1); //8
								
						db.Tprint(""+hasPneighbor);
						
						}
				}
			} // For each atom
			
			
			if (print) {
				db.Tstop();
			}
			
			
			if (maxFlag==1) {
				System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
			}
		
			
			// Ring close layer: keep only one closing atom of the ring to build
			if ((maxFlag == 5)&&(actualRing!=-1)) {
				
				// A ring-closure layer keeps one atom: the highest-index flag-5 atom in the ring
				// being built, because the outer loop continues after each inner break. All other
				// flags are cleared. Without such an atom, nothing is masked.
				int selatom = -1;
				
				for (int atno=0;atno<mol.a;atno++) {
					if ((atomFlags2[atno] == 5)) {
						
						for (int i=0;i<mol.atomToRing[atno].length;i++) {
							
							if (mol.atomToRing[atno][i]==actualRing) {
							
								selatom = atno;
								break;
							}
						}
					}
				}
				
				
				//mask everything except one atom
				if (selatom!=-1)
				for (int atno=0;atno<mol.a;atno++) {
					if (atno!=selatom) {
						atomFlags2[atno] = 0;
					}
				}
			}
			
			// Chain end layer: keep only the best terminal ligands...
			if (maxFlag == 2) {
				// Keeps only the flag-2 atoms with the lowest chainEndDesc present; the start
				// value 10 is above any rank. Example: flag-2 atoms with ranks 1 and 2 keep only
				// the rank-1 atom.
				int minlnr = 10;
				
				for (int i=0;i<atomFlags2.length;i++)
					if ((atomFlags2[i]==2)&&(chainEndDesc[i]<minlnr)) 
						minlnr = chainEndDesc[i];
				
				for (int i=0;i<atomFlags2.length;i++)
					if ((atomFlags2[i]==2)&&(chainEndDesc[i]>minlnr)) 
						atomFlags2[i]=0;
				
			}
			
			
			
			// Enroll the atoms with the maximal flag...
			
			
			boolean isOnlyOneAtom = false;
			// Layer flags are compared with OPF_ constants by value, so layers of flag 1, 4, 5 or
			// 9 place only their first atom in index order.
			if ((maxFlag == OPF_CHAINAF)||
				(maxFlag == OPF_IRBBAF)||
				(maxFlag == 9)||
				(maxFlag == OPF_RINGSETCAF))
				isOnlyOneAtom = true;
			
			// Keep the ring to build only while spanning it
			if ((maxFlag != 7)&&(maxFlag != 8)&&(actualRing!=-1)) {
				actualRing = -1;
				if (print)
					db.println("<B>Disable ringToBuild</B>");
			}
			
			if (print) {
				db.println("Max flag: "+maxFlag);
				db.println("OnlyOne: "+isOnlyOneAtom);
				db.println("Layerflags: (1: undefined/2: chain/3:irbb/4:rscenter/5:rc/6:rspan/7:rtbuildspan/8:SP2rtbspan/9:parity ligand/10:higher oredr parity ligand)");
				db.printVector(atomFlags2);
			}
			
			// When no atom was flagged, no layer is opened and the loop ends.
			if (leftAtomsBehind)
			{
				
				// Create the new layer
				
				if (print)
					db.println("Place atoms");
				// Each placing pass opens a new layer number, shared by all the atoms it places.
				layUsed++;
				
				// The flag-10 atoms are placed one by one, in a chosen order rather than by index.
				if (maxFlag == 10) {
					
					if (print) {
						
						db.printB("HOP ligand sequencing");
					}
					
					
					// bhop and bhop1 are non-null here, because flag 10 is set only after they are
					// created.
					int [] hopCenters = U.collectSets(bhop);
					int [] hopLayer = U.collectSets(bhop1);
					
					// Find the already placed elements ...
					BitSet bhop2 = new BitSet(mol.a);
					
					// bhop2 collects the placed neighbors of every HOP center; it is used only in
					// the trace.
					for (int i=0;i<hopCenters.length;i++) {
						int centeratom = hopCenters[i];
						
						for (int bn=0;bn<mol.ctab[centeratom].length;bn++) {
							if (atomToStep[mol.ctab[centeratom][bn]]!=-1) {
								bhop2.set(mol.ctab[centeratom][bn]);
							}
						}
					}
					
					int [] pHopLs = U.collectSets(bhop2);
					
					if (print) {
						db.println("HOP centers");
						db.printVector(hopCenters);

						db.println("HOP layer");
						db.printVector(hopLayer);

						db.println("placed HOP ligands");
						db.printVector(pHopLs);
					}
					
					int [][] hopLayerOpposites = new int [hopLayer.length][];
					
					// For each HOP layer atom, the opposites are the other ligands of each bonded
					// HOP center whose getSSpInfo value, masked with getSSp1DMask, shares a bit
					// with the masked value of the layer atom.
					for (int i=0;i<hopLayer.length;i++) {
					
						BitSet bhop3 = new BitSet(mol.a);
						
						int atomemwork = hopLayer[i];
						
						
						// find the atom in the dubond pathway...
						for (int j=0;j<hopCenters.length;j++) {
							int centeratom = hopCenters[j];

							if (mol.bonds[atomemwork][centeratom]==-1)
								continue;
							
							int cpf = mol.getSSpInfo(centeratom, atomemwork);
							cpf  &= mol.getSSp1DMask();
							
							for (int bn=0;bn<mol.ctab[centeratom].length;bn++) {
								int attacheda = mol.ctab[centeratom][bn];
								if (attacheda!=atomemwork) {
									int cpfn = (mol.getSSpInfo(centeratom, attacheda))&mol.getSSp1DMask();
									if ((cpf&cpfn)!=0) { 
										bhop3.set(attacheda);
									}
								}
							}
						}
						
						int [] aa = U.collectSets(bhop3);
						hopLayerOpposites[i] = aa;
					}
					
					// pick one atom from each

					if (print) {
						db.println("Opposites list");
						db.Tstart();
						db.Trow();
						db.TprintBC("#");
						db.TprintBC("layer a.");
						db.TprintBC("Opposites");
						
						for (int i=0;i<hopLayerOpposites.length;i++) {
							db.Trow();
							db.TprintBC(""+i);
							db.TprintC(""+hopLayer[i]);
						
							String opLS="";
							for (int j=0;j<hopLayerOpposites[i].length;j++) {
								opLS+=hopLayerOpposites[i][j]+" ";
							}
							db.Tprint( opLS);
							
						}
						db.Tstop();
 
					}
					
					BitSet epo = new BitSet(hopLayer.length);
					
					// Runs hopLayer.length rounds, picking one atom per round from the layer atoms
					// still unplaced.
					for (int i=0;i<hopLayer.length;i++) {
						
						int backFoundAtom = -1;
						int backFoundAtomOps = mol.a+1;
						boolean backFoundAtomMLig = false;
						int backFoundAtomIHL = 0;
						
						for (int j=0;j<hopLayer.length;j++) {
							
							if (atomToStep[hopLayer[j]]==-1) {
							
								// thisAtomOps counts the opposites k for which stepToAtom[k] is
								// already filled.
								int thisAtomOps=0;
								for (int k=0;k<hopLayerOpposites[j].length;k++) {
									if (stepToAtom[hopLayerOpposites[j][k]]!=-1) {
										thisAtomOps++;
									}
								}
								
								
								// ihl is 1 for a ring-class candidate; maxFlag is always 10 in
								// this branch.
								int ihl = 0;
								if ((maxFlag==10)&&(atomFlags[hopLayer[j]]==2)) {
									ihl = 1;
								}
								
								
								// count the placed neighbors

								int thisL = 0;
								
								int cand = hopLayer[j];
								
								for (int nb=0;nb<mol.ctab[cand].length;nb++)
									if (atomToStep[mol.ctab[cand][nb]]!=-1)
										thisL++;
								
								boolean mligcand = false;
								
								if (thisL>1)
									mligcand = true;
								
								

								// Selection order: the first candidate is taken, and a ring-class
								// one replaces a best that is not. With equal ihl, a lower
								// opposite count wins. Failing those, a candidate with two or more
								// placed neighbors beats a best without them. A best with two or
								// more placed neighbors is never replaced by one with fewer.
								boolean pass = false;
						
								if ((backFoundAtom==-1))
									pass = true;
								
								if ((ihl!=0)&&(backFoundAtomIHL==0)) {
									pass=true;
								}
								
								// fewer placed opposites first
								if ((ihl==backFoundAtomIHL)&&(thisAtomOps<backFoundAtomOps)) {
									pass=true;
								}
								
								// prefer candidates with more than one placed neighbor
								if (!pass) {
									
									if (!backFoundAtomMLig)
										if (mligcand)
											pass = true;
									
								}

								if ((pass)&&(backFoundAtomMLig)&&(!mligcand)) {
									pass = false;
								}
								
								if (pass) {
									backFoundAtom = hopLayer[j];
									backFoundAtomOps = thisAtomOps;
									backFoundAtomMLig = mligcand;
									backFoundAtomIHL = ihl;
								}
								
							}
						} 
						
						// With no unplaced layer atom left, the message is printed and the method
						// returns at once, before any command is built.
						if (backFoundAtom == -1) {
							System.err.println("Consistency error in sequencing. ");
							
							return;
						}
						
						if (atomFlags2[backFoundAtom]==10) {
						
							stepFlag[step] = maxFlag;
							stepToAtom[step] = backFoundAtom;
							atomToStep[stepToAtom[step]] = step;
							layerNo[stepToAtom[step]] = layUsed;
							
							// The first command places steps 0 and 1, so command step-1 adds the
							// atom of this step. It gets OPD_HOPLAYERA, and the last round also
							// adds OPD_HOPLAYERFINAL.
							OP_Desc[step-1]|=OPD_HOPLAYERA;
							if (i==(hopLayer.length-1))
								OP_Desc[step-1]|=OPD_HOPLAYERFINAL;

							if (print)
								db.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
							
							step++;
							
						}
						
						
					}

					
				} else {
					// Other layers place every atom holding maxFlag in index order, or only the
					// first one when isOnlyOneAtom is set.
					for (int i=0;i<mol.a;i++) {
		 			if (atomFlags2[i]==maxFlag) {
		 				stepFlag[step] = maxFlag;
		 				stepToAtom[step] = i;
		 				atomToStep[stepToAtom[step]] = step;
		 				layerNo[stepToAtom[step]] = layUsed;
		 				
		 				if (print)
		 					db.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
		 				
		 				step++;
		 			
		 				if (isOnlyOneAtom) {
		 					if (print)
		 						db.println("One atom placed, exiting.");
		 					break;
		 				}
		 			}
					}
				}
				
				if (print) {
					String [] tmpS = new String [2];
					tmpS[0] = null;
					tmpS[1] = null;

					for (int i=0;i<mol.a;i++) {
						if (layerNo[i] == layUsed) {
							if (tmpS[0] == null) {
								tmpS[0] = ""+i;
							} else 
								tmpS[0] += ","+i;
						}
						
						if (atomToStep[i] != -1) {
							if (tmpS[1] == null) {
								tmpS[1] = ""+i;
							} else 
								tmpS[1] += ","+i;
						}
					}

					mol.placeApplets("Show layer "+layUsed,tmpS);
					
				}
				
				
			}
			
			
			
			
		} // While atoms left behind
		
		if (print) {
			db.printHR();
			db.printBC("Placement sequence done.");
			db.Tstart();
			db.Trow();
			db.TprintBC(mol.a+1,"States");
			db.Trow();
			db.TprintBC("Number:");
			for (int i=0;i<mol.a;i++) {
				db.Tprint(""+i);
			}
			
			db.Trow();
			db.TprintBC("Atomflag:");
			for (int i=0;i<mol.a;i++) {
				db.Tprint(""+atomFlags[i]);
			}
			
			db.Trow();
			db.TprintBC("Layerno:");
			for (int i=0;i<mol.a;i++) {
				db.Tprint(""+layerNo[i]);
			}
			
			db.Trow();
			db.TprintBC("AtomToStep:");
			for (int i=0;i<mol.a;i++) {
				db.Tprint(""+atomToStep[i]);
			}
			
			db.Trow();
			db.TprintBC("StepToAtom:");
			for (int i=0;i<mol.a;i++) {
				db.Tprint(""+stepToAtom[i]);
			}
			
			db.Tstop();
			
		}
		
		
		
		// show the cumulated layers
		if (print) {
			// Trace only: entry cl lists the atoms in layers 1 to cl+1.
			int clay=layUsed;
			String [] tmpS1 = new String [clay];
			
			for(int cl=0;cl<clay;cl++) {
				tmpS1[cl] = null;
				for (int i=0;i<mol.a;i++) {
					if (layerNo[i]<=cl+1)
		 				if (tmpS1[cl]==null) {
		 					tmpS1[cl] = ""+i;
		 				} else {
		 					tmpS1[cl] += ","+i;
		 				}
				}
			}
			
			mol.placeApplets("Show final layers",tmpS1);

			
		}
		
		
		// Create the command sequence (simple chain)
		
		
		if (print)
			db.println("Build sequence");
		
		// two first atoms binding together
		int odq = 0;
		
		
		// The command arrays were allocated before placement; here ATOM_Ref and the root markers
		// are reset. The steps become a chain: command 0 joins steps 0 and 1, and command k fuses
		// step k+1 onto command k-1. Every step up to mol.a-1 is read.
		ATOM_Ref = new int [mol.a];
	
		for (int i=0;i<cmds;i++) {
			setNo[i] = 0; 
			FW_Ref[i] = -1;
	
			ATOM_Ref[i] = 0;
		}
	
		int atm1 = stepToAtom[0];
		int atm2 = stepToAtom[1];
		
		// -----------------------------------------
		// Mark the first atom
		// -----------------------------------------
		OP_Type[odq] = OP_ATOM_ATOM;
		OP1_Ref[odq]   = atm1;
		ATOM_Ref[atm1] = odq;


		// -----------------------------------------
		// Mark the second atom
		// -----------------------------------------
		OP2_Ref[odq]     = atm2;
		ATOM_Ref[atm2] = odq;


		// -----------------------------------------
		// Common: binds together the two atoms
		// -----------------------------------------
		setNo[odq] = 2;
		odq++;
				
				
		// setNo grows by one per command, so setNo[k] is k+2 and the last command covers all mol.a
		// atoms.
		while (odq<cmds) {
		
			
			int atm = stepToAtom[odq+1];
			
			
			
			
			// OPF_CHAINAF is the default for step flag 1 and for any value not matched below.
			OP_Flags[odq] = OPF_CHAINAF;
			
			// map the layer flag of the step to the command flag
			switch (stepFlag[odq+1]) {
				case 2:
					OP_Flags[odq] = OPF_CHAINAF;
					break;
					
				case 3:
					OP_Flags[odq] = OPF_IRBBAF;
					break;

				case 4:
					OP_Flags[odq] = OPF_RINGSETCAF;
					break;

				case 5:
					OP_Flags[odq] = OPF_RINGCAF;
					break;
					
				case 6:
				case 7:
				case 8:
					OP_Flags[odq]	 = OPF_RINGAF;
					break;

					
				// parity ligands
				case 9:
				// A parity ligand first takes OPF_RINGAF or OPF_IRBBAF by its atom class, then any
				// placed neighbor sets OPF_RINGCAF.
				case 10:
					
					switch (atomFlags[atm]) {
						case 2:
							OP_Flags[odq] = OPF_RINGAF;
							break;
							
						case 3:
							OP_Flags[odq] = OPF_IRBBAF;
							break;
						}
					
						int nbexists = 0;
		
						for (int o=0;o<mol.ctab[atm].length;o++) {
							if (atomToStep[mol.ctab[atm][o]]>=0)
								nbexists++;
						}
						
						if (nbexists==0) {
							System.err.println("Consistency error: No bonded atom in sequence");
						} else
						if (nbexists>0) {
							if (OP_Flags[odq]!=OPF_RINGCAF)
								OP_Flags[odq] = OPF_RINGCAF;
						}
					
					
					// A command inherits the previous command's flag when that flag is set and the
					// current one is OPF_CHAINAF, OPF_IRBBAF after a non-chain flag, or OPF_RINGAF
					// after a flag that is neither chain nor backbone. Command 0 keeps flag 0, so
					// command 1 never inherits.
					if ((OP_Flags[odq-1]!=0)&&
						((OP_Flags[odq] == OPF_CHAINAF)||
						((OP_Flags[odq] == OPF_IRBBAF)&&(OP_Flags[odq-1]!=OPF_CHAINAF))||
						((OP_Flags[odq] == OPF_RINGAF)&&(OP_Flags[odq-1]!=OPF_CHAINAF)&&(OP_Flags[odq-1]!=OPF_IRBBAF))))
						OP_Flags[odq] = OP_Flags[odq-1];

					break;

			}
			
		
			
			
			
			
			OP_Type[odq] = OP_ATOM_FUSED;
			OP1_Ref[odq]   = atm;
			ATOM_Ref[atm] = odq;
	
			// The second operand is always the previous command, whose root marker now points
			// here.
			OP2_Ref[odq]     = odq-1;
			FW_Ref[odq-1] = odq;
	
			setNo[odq] = 1+setNo[odq-1];
			
			odq++;
		}
		
		
		
		// Closes the trace level opened at the start.
		if (levelOpened)
			db.decLevel();
		
	} //generateLayeredSimpleSeq


	
	
	
	/**
	 * Recursive trace of the glue tree. It prints the command header and atom list, then each
	 * operand, recursing into fragments. pre grows with each level; the first branch carries a
	 * vertical bar, and the second, last branch does not.
	 */
	public void printoutRecursion(debugPrintout db,String pre,int cmdindex) {
		db.print("<B>[cmd: "+cmdindex+"] atoms: "+setNo[cmdindex]+" fwd ref: "+FW_Ref[cmdindex]+"</B> Atom list: ");
		
		int [] l  = getAtomsForCommand(cmdindex);
		
		for (int i=0;i<l.length;i++) {
			db.print(l[i]+" ");
		}
		db.print("<BR>");
		
		db.print(pre+"......|<BR>");
		if (getOp1Type(cmdindex)==OP_ATOM) {
			db.print(pre+"......+-[ATOM] id: "+OP1_Ref[cmdindex]+"<BR>");
		}

		
		if (getOp1Type(cmdindex)==OP_FUSED) {
			db.print(pre+"......+-");
			printoutRecursion(db,pre+"......|",OP1_Ref[cmdindex]);
		}
		
		db.print(pre+"......|<BR>");
		if (getOp2Type(cmdindex)==OP_ATOM) {
			db.print(pre+"......+-[ATOM] id: "+OP2_Ref[cmdindex]+"<BR>");
		}
		
		if (getOp2Type(cmdindex)==OP_FUSED) {
			db.print(pre+"......+-");
			printoutRecursion(db,pre+".......",OP2_Ref[cmdindex]);
		}

	}

	
	
	/**
	 * HTML dump of every command row, the ATOM_Ref vector, and the glue tree starting from the
	 * last command index, cmds-1.
	 */
	public void printout(debugPrintout db) {
		
		// Print out the table for inspection...
		db.println("Reference sequence:");
		
		db.print("<TABLE BORDER=1><TR><TD ROWSPAN = 2 >#</TD><TD COLSPAN=2><CENTER><B>OP1</B></CENTER></TD><TD COLSPAN=2><CENTER><B>OP2</B></CENTER></TD><TD COLSPAN=2><CENTER><B>INFO</B></CENTER></TD><TD ROWSPAN = 2>StepFlag</TD><TD ROWSPAN = 2>StepDesc</TD></TR>");
		
		db.print("<TR><TD>Type</TD><TD>Ref</TD><TD>Type</TD><TD>Ref</TD><TD>FW_REF</TD><TD>Atoms</TD></TR>");
		
		for (int cl=0;cl<cmds;cl++) {
			
			String tmpS = "";
			// Flag values outside the OPF_ constants, including the 0 of command 0, leave the
			// label empty.
			switch (OP_Flags[cl]) {
				case OPF_CHAINAF: tmpS="CHAIN atom fuse to fragment";break;
				case OPF_RINGAF: tmpS="RING atom fuse to fragment";break;
				case OPF_RINGCAF: tmpS="RING CLOSE atom fuse to fragment";break;
				case OPF_IRBBAF: tmpS="INTER RING BACKBONE atom fuse to fragment";break;
				case OPF_RINGSETCAF: tmpS="RINGSET CENTER atom fuse to fragment";break;
			}
			
			String tmpS1 = "";
			
			if ((OP_Desc[cl]&OPD_HOPLAYERA)!=0) {
				tmpS1 = tmpS1 + "HOP layer atom; ";
			}

			if ((OP_Desc[cl]&OPD_HOPLAYERFINAL)!=0) {
				tmpS1 = tmpS1 + "HOP layer final; ";
			}
			
			db.print("<TR><TD>"+cl+"</TD><TD>");
			if (getOp1Type(cl)==OP_ATOM)
				db.print("A");
			if (getOp1Type(cl)==OP_FUSED)
				db.print("F");
			db.print("</TD><TD>"+OP1_Ref[cl]+"</TD><TD>");
			if (getOp2Type(cl)==OP_ATOM)
				db.print("A");
			if (getOp2Type(cl)==OP_FUSED)
				db.print("F");
			
			db.print("</TD><TD>"+OP2_Ref[cl]+"</TD><TD>"+
					FW_Ref[cl]+"</TD><TD>"+
					setNo[cl]+"</TD>"+
					
					"<TD>"+OP_Flags[cl]+ " ("+tmpS+")</TD>"+
					"<TD>"+OP_Desc[cl]+ " ("+tmpS1+")</TD>"+

					
					"</TR>");
		}
		db.print("</TABLE>");
		
		
		db.println("Atom references:");
		db.printVector(ATOM_Ref);
		
		db.println("Glue tree:");
		db.print("<TT>");
		printoutRecursion(db,"&nbsp;",cmds-1);
		db.print("</TT>");
		
		
	}

	/**
	 * simp chooses the generator: 1 simplified, 2 default, 3 layered; any other value leaves every
	 * array null. scl and db are used only by the layered generator.
	 */
	public FuseCommandSequence ( myMolecule mol,StereoCriteriaList scl, debugPrintout db,int simp) {
		
		if (simp==1)
			generateSimplifiedSeq(mol);
		else
		if (simp==2)
			generateDefSeq(mol);
		else if (simp==3)
			generateLayeredSimpleSeq(mol,scl,db);
		
	}
}
