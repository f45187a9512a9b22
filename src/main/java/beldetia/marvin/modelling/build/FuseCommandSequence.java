package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

/**
 * A molecule is held as a binary tree of commands, and each command fuses two operands into one
 * fragment. Every builder makes exactly mol.a-1 commands for mol.a atoms, so the last command,
 * cmds-1, is meant to be the root that holds every atom.
 */
public class FuseCommandSequence extends Object{
	/* COMMAND OPERAND TYPES */
	public final static int OP_UNDEF = 0;
	/**
	 * Command types are negative so they can never be mistaken for an atom index or a command
	 * index held in the same operand arrays. OP_ATOM_FUSED always puts the atom in OP1 and the
	 * fragment in OP2.
	 */
	public final static int OP_ATOM_ATOM = -1;
	public final static int OP_ATOM_FUSED = -2;
	public final static int OP_FUSED_FUSED = -3;
	/* OPERAND TYPES */
	public final static int OP_ATOM = -1;
	public final static int OP_FUSED = -2;

	/* FLAGS */
	public final static int OPF_CHAINAF = 1;
	public final static int OPF_RINGAF = 2;
	/**
	 * OP_RINGCAF has the same value as the raw atom flag 3 (inter-ring backbone) used in
	 * generateLayeredSimpleSeq. Numeric flag values there are not interchangeable with these
	 * names.
	 */
	public final static int OPF_RINGCAF = 3;
	public final static int OPF_IRBBAF = 4;
	public final static int OPF_RINGSETCAF = 5;

	/* DESCRIPTORS (BIT FLAGS) */
	public final static int OPD_HOPLAYERA = 1; 		// Atom from a layer with High Order Parity ligands
	public final static int OPD_HOPLAYERFINAL = 2;	// Last atom of HOP layer


	public myMolecule mol = null;

	/**
	 * FW_Ref[c] is the command that consumed command c as an operand, or -1 while c is still a
	 * top-level fragment. Following FW_Ref from any command ends at the root of its current
	 * fragment.
	 */
	public int[] FW_Ref = null;
	/* Atom references */
	public int[] ATOM_Ref = null;	//Atom to glue ref
	/**
	 * setNo[c] is the atom count of the fragment built by command c. getAtomsForCommand uses it as
	 * an exact array size.
	 */
	public int[] setNo = null;
	/* Reference sequence */
	public int cmds = 0;
	public int[] OP_Type = null;
	public int[] OP1_Ref = null;
	public int[] OP2_Ref = null;
	public int[] OP_Flags = null;	//OPFLAGs: Uses OPF_ consts, used by the laying algorithm.
	public int[] OP_Desc = null;	//OPDs: Uses OPD_ flags to describe some properties of the atom (like HOP layer atom, HOP layer last atom)

	/**
		Return the 1st operand type (atom/glue) for a command from the sequence.
	*/
	public int getOp1Type(int curcmd) {
		// An undefined type returns OP_UNDEF (0), and callers that compare against OP_ATOM or
		// OP_FUSED then treat it as neither.
		if ((OP_Type[curcmd]==OP_ATOM_ATOM) || (OP_Type[curcmd]==OP_ATOM_FUSED)) return OP_ATOM;
		else if (OP_Type[curcmd]==OP_FUSED_FUSED) return OP_FUSED;
		else return OP_UNDEF;
	}

	/**
		Return the 2nd operand type (atom/glue) for a command from the sequence.
	*/
	public int getOp2Type(int curcmd) {
		if (OP_Type[curcmd]==OP_ATOM_ATOM) return OP_ATOM;
		else if ((OP_Type[curcmd]==OP_ATOM_FUSED) || (OP_Type[curcmd]==OP_FUSED_FUSED)) return OP_FUSED;
		else return OP_UNDEF;
	}

	/**
		Returns the 'a' atom reference in the fragment identified by RootRef. First sequence command of the fragment
		is defined by RootRef.
	*/
	public int getAnAtomFromFragment(int RootRef) {
		// Walks down the OP1 chain until an atom operand is found. An OP2 atom is accepted early
		// because an ATOM_FUSED never has one, so this only triggers on the way. If the chain
		// contained an OP_UNDEF command, this would loop on garbage references.
		int CurrentPointer = RootRef;
		//Search the leftmost atom in the tree path
		while (getOp1Type(CurrentPointer)!=OP_ATOM) {
			if (getOp2Type(CurrentPointer)==OP_ATOM)
				return OP2_Ref[CurrentPointer];
			CurrentPointer = OP1_Ref[CurrentPointer];
		}
		return OP1_Ref[CurrentPointer];
	}

	/**
		Returns the reference atom numbers (actual atom numbers, not references) of a sequence fragment in the proper order
		required by the fragment.
	*/
	private void getAtomsForCommand(int[] Astack, int CurCmd, int[] counter) {
		// Atom operands are written before recursing into fused operands, so the order is all
		// atoms of this command, then the OP1 subtree, then the OP2 subtree. This is pre-order,
		// not atom-index order.
		if (getOp1Type(CurCmd)==OP_ATOM)
			Astack[counter[0]++] = OP1_Ref[CurCmd];
		if (getOp2Type(CurCmd)==OP_ATOM)
			Astack[counter[0]++] = OP2_Ref[CurCmd];

		if (getOp1Type(CurCmd)==OP_FUSED)
			getAtomsForCommand(Astack,OP1_Ref[CurCmd],counter);
		if (getOp2Type(CurCmd)==OP_FUSED)
			getAtomsForCommand(Astack,OP2_Ref[CurCmd],counter);
	}

	/**
		Returns the atoms of the fragment built by the given command.
	*/
	public int[] getAtomsForCommand(int fwCmd) {
		// Relies on setNo matching the real leaf count of the subtree. A smaller value throws
		// ArrayIndexOutOfBoundsException, and a larger value leaves trailing zeros that look like
		// atom 0.
		int countAtoms = setNo[fwCmd];
		int[] atoms = new int[countAtoms];
		int[] counter = new int[1];
		// A one-element array serves as a shared mutable counter across the recursion.
		counter[0] = 0;
		getAtomsForCommand(atoms, fwCmd, counter);
		return atoms;
	}

	/**
		Returns the fragment atom ordinals for actual atoms of an atom set.
		Returns -1 for atoms not in the set.
	*/
	public int[] getAtomsToFragAtomsTable(int[] actualAtoms) {
		// Inverse lookup: for example, actualAtoms {4,1} gives ret[4]=0, ret[1]=1, and -1
		// everywhere else. Indices outside 0..mol.a-1 throw, and a duplicate atom keeps its last
		// ordinal.
		int[] ret = new int[mol.a];
		for(int i=0;i<mol.a;i++) {
			ret[i] = -1;
		}
		for(int i=0;i<actualAtoms.length;i++) {
			ret[actualAtoms[i]] = i;
		}
		return ret;
	}

	/**
	 * Builds a balanced-ish tree in three phases: disjoint bonded pairs, then attaching leftover
	 * atoms to their smallest neighbouring fragment, then merging the two smallest bonded
	 * fragments until one remains. With one atom or none, nothing is allocated and cmds keeps its
	 * old value.
	 */
	public void generateDefSeq(myMolecule mol_) {
		mol = mol_;

		// Assumes a connected molecule. In phase three, a disconnected one leaves minp1=minp2=0,
		// so command 0 would be fused with itself and seqp would still advance.
		if (mol.a>1) {
		/* FILL SIZES */
		cmds = mol.a-1;

		/* create command structures */
		OP_Type = new int[cmds];
		OP1_Ref = new int[cmds];
		OP2_Ref = new int[cmds];
		OP_Flags = new int[cmds];
		OP_Desc = new int[cmds];
		FW_Ref = new int[cmds];
		setNo = new int[cmds];
		ATOM_Ref = null;

		/* TEST BLOCK FOR COMMAND SEQ CREATION */
		int seqp;
		/* allocate and initialize structs */
		seqp = 0;
		ATOM_Ref = new int[mol.a];
		for(int i=0;i<cmds;i++) {
			setNo[i] = 0;
			FW_Ref[i] = -1;
		}
		for(int i=0;i<mol.a;i++) {
			ATOM_Ref[i] = 0;
		}
		boolean[] flags = new boolean[mol.a];
		for(int i=0;i<flags.length;i++) flags[i] = false;

		boolean modified = true;
		// A greedy matching over the bond list. The outer loop repeats the whole scan, but a
		// second pass can never add anything, because each bond is checked against flags already
		// updated in the same pass.
		while (modified) {
			modified = false;
			// FINDING THE 1st POSSIBLE BOND IN BAT, WITH NEITHER ATOMS BONDED
			for(int i=0;i<mol.b;i++) {
				if (!flags[mol.bat[0][i]] && !flags[mol.bat[1][i]]) {
					/* set cmd */
					OP_Type[seqp] = OP_ATOM_ATOM;
					/* 0 is the op1ref */
					OP1_Ref[seqp] = mol.bat[0][i];
					/* actual atom pointer */
					ATOM_Ref[mol.bat[0][i]] = seqp;
					/* atom 2 */
					OP2_Ref[seqp] = mol.bat[1][i];
					/* actual atom pointer */
					ATOM_Ref[mol.bat[1][i]] = seqp;
					/** PROPERTIES **/
					setNo[seqp] = 2;
					seqp++;
					/* set flags */
					flags[mol.bat[0][i]] = true;
					flags[mol.bat[1][i]] = true;
					/* repeat algorithm */
					modified = true;
				}
			}
		}
		modified = true;

		/* WE ARE MODIFIED, THIS IS TRUE BY DEFAULT */
		while (modified) {
			modified = false;

			/* SEARCHING FOR THE FIRST FREE ATOM */
			int firstfree;
			// Finds the lowest-indexed atom not yet placed.
			for(firstfree=0;
			    firstfree<mol.a && flags[firstfree];
			    firstfree++);


			/* CHECK: ARE THERE FREE ATOMS ? */
			if (firstfree<mol.a) {

				/** IDENTIFY GLUE WITH THE LEAST NUMBER OF MEMBERS AS TAIL BASE **/
				int sua = 0;
				int suna = 0;
				// Picks the smallest current top-level fragment among the neighbours of the free
				// atom. Because ATOM_Ref defaults to 0, an unplaced neighbour counts as command
				// 0's fragment.
				for(int i=0;i<mol.ctab[firstfree].length;i++) {
					int seqi = ATOM_Ref[mol.ctab[firstfree][i]];
					if (seqi>=0) {
						while (FW_Ref[seqi] != -1)
							seqi = FW_Ref[seqi];
						// suna==0 means nothing has been chosen yet. If the atom has no
						// neighbours, sua stays 0 and suna stays 0, so the new command still fuses
						// command 0 with setNo 1.
						if ((suna==0) || (suna>setNo[seqi])) {
							sua = seqi;
							suna = setNo[seqi];
						}
					}
				}

				/** SET PROPERTIES **/
				OP_Type[seqp] = OP_ATOM_FUSED;
				OP1_Ref[seqp] = firstfree;
				ATOM_Ref[firstfree] = seqp;
				OP2_Ref[seqp] = sua;
				// Marks sua as consumed so later root walks pass through the new command.
				FW_Ref[sua] = seqp;
				setNo[seqp] = suna+1;
				seqp++;
				/* set flags */
				flags[firstfree] = true;
				/* repeat algorithm */
				modified = true;
			}
		}

		/* THERE ARE NO MORE FREE ATOMS */
		while (seqp<cmds) {

			/** FIND THE CHEAPEST COMMAND OPERAND PAIR TO JOIN **/
			int minv = mol.a+10;
			int minp1 = 0;
			int minp2 = 0;

			/* cycle bonds */
			for(int i=0;i<mol.b;i++) {
				int p1 = ATOM_Ref[mol.bat[0][i]];
				while (FW_Ref[p1]!=-1) p1 = FW_Ref[p1];
				int p2 = ATOM_Ref[mol.bat[1][i]];
				while (FW_Ref[p2]!=-1) p2 = FW_Ref[p2];
				if (p1!=p2) {
					// The strict < keeps the first bond that reaches the minimum, so ties go to
					// the lower bond index.
					if (setNo[p1]+setNo[p2]<minv) {
						minv = setNo[p1]+setNo[p2];
						minp1 = p1;
						minp2 = p2;
					}
				}
			}

			/** SET PROPERTIES **/
			OP_Type[seqp] = OP_FUSED_FUSED;
			OP1_Ref[seqp] = minp1;
			OP2_Ref[seqp] = minp2;
			FW_Ref[minp1] = seqp;
			FW_Ref[minp2] = seqp;
			setNo[seqp] = minv;
			seqp++;
		}
		}
	}

	/**
		Function : Create a simplified non-nested sequence.
		Special: Usable for minimal representation, that is strickly mandatory. ASSEMPTION: MOLECULE IS SEQUENTIAL not checked !

	*/
	public void generateSimplifiedSeq(myMolecule mol_) {
		mol = mol_;

		if (mol.a>1) {
		/* FILL SIZES */
		cmds = mol.a-1;

		/* create command structures */
		OP_Type = new int[cmds];
		OP1_Ref = new int[cmds];
		OP2_Ref = new int[cmds];
		OP_Flags = new int[cmds];
		OP_Desc = new int[cmds];
		FW_Ref = new int[cmds];
		setNo = new int[cmds];
		ATOM_Ref = null;

		// Variables
		int seqp;
		/* allocate and initialize structs */
		seqp = 0;
		ATOM_Ref = new int[mol.a];
		for(int i=0;i<cmds;i++) {
			setNo[i] = 0;
			FW_Ref[i] = -1;
		}
		for(int i=0;i<mol.a;i++) {
			ATOM_Ref[i] = 0;
		}
		boolean[] flags = new boolean[mol.a];
		for(int i=0;i<flags.length;i++) flags[i] = false;


		// FIND THE FIRST BOND IN "BAT" THAT IS NOT BONDED
		boolean modified1 = true;
		while (modified1) {
			// Stops at the first usable bond. If the molecule has no bonds, the for loop never
			// runs, modified1 stays true, and the while loop never ends.
			for(int i=0;i<mol.b && modified1;i++) {
				if (!flags[mol.bat[0][i]] && !flags[mol.bat[1][i]]) {
					/* set cmd */
					OP_Type[seqp] = OP_ATOM_ATOM;
					/* 0 is the op1ref */
					OP1_Ref[seqp] = mol.bat[0][i];
					/* actual atom pointer */
					ATOM_Ref[mol.bat[0][i]] = seqp;
					/* atom 2 */
					OP2_Ref[seqp] = mol.bat[1][i];
					/* actual atom pointer */
					ATOM_Ref[mol.bat[1][i]] = seqp;
					/** PROPERTIES **/
					setNo[seqp] = 2;
					seqp++;
					/* set flags */
					flags[mol.bat[0][i]] = true;
					flags[mol.bat[1][i]] = true;
					/* stop after the first bond */
					modified1 = false;
				} else
					modified1 = true;
			}
		}


		/* SEQUENTIALY ADD FREE ATOMS ON A BOND TO FORM A CHAIN */
		boolean modified = true;
		while (modified) {
			modified = false;

			/* SEARCHING FOR THE FIRST FREE ATOM */
			int firstfree;
			for(firstfree=0;
			    firstfree<mol.a && flags[firstfree];
			    firstfree++);

			/* CHECK: ARE THERE FREE ATOMS ? */
			if (firstfree<mol.a) {

				/* Find best neighbour: the smallest generated neighbour fragment
					- sua := command of the fragment
					- suna := size of the fragment (0: none found) 			*/
				int sua = 0;
				// suna==0 at the end of the scan means no neighbour fragment was found, and the
				// loop then stops. Because of the ATOM_Ref default of 0, though, any neighbour at
				// all yields a nonzero size.
				int suna = 0;
				for(int i=0;i<mol.ctab[firstfree].length;i++) {
					int seqi = ATOM_Ref[mol.ctab[firstfree][i]];
					if (seqi>=0) {
						while (FW_Ref[seqi] != -1) seqi = FW_Ref[seqi];
						if ((suna==0) || (suna>setNo[seqi])) {
							sua = seqi;
							suna = setNo[seqi];
						}
					}
				}

				/* IF NEIGHBOUR was found then set properties
					- suna = setno of neighbour
									  */
				if (suna!=0) {
					OP_Type[seqp] = OP_ATOM_FUSED;
					OP1_Ref[seqp] = firstfree;
					ATOM_Ref[firstfree] = seqp;
					OP2_Ref[seqp] = sua;
					FW_Ref[sua] = seqp;
					setNo[seqp] = suna+1;
					seqp++;
					flags[firstfree] = true;
					modified = true;
				} else {
					// Ends the whole chain growth at the first atom that cannot attach, even if
					// later atoms could.
					modified = false;
				}
			}
		}
		}
	}


	/*
		END OF simplifiedSeq()
	*/

	// nesttype: 1 simplifiedSeq, 2 defSeq, 3 layeredSeq
	public FuseCommandSequence(myMolecule mol_, StereoCriteriaList clist, debugPrintout db, int nesttype ) {
		if (nesttype==1) {
			generateSimplifiedSeq( mol_ );
		} else if (nesttype==2) {
			generateDefSeq( mol_ );
		} else if (nesttype==3) {
			generateLayeredSimpleSeq(  mol_, clist, db);
		}
	}

	/**
		Function : Creates a layered sequence.
		Separates the molecule to specific backbones (ring, chain, IRBB (Inter-ring backbones))
		and arranges the atoms to ligands and ligand layers.
	*/
	public void generateLayeredSimpleSeq(myMolecule mol_, StereoCriteriaList clist, debugPrintout db) {
		// Orders the atoms into steps (s2a/a2s) in layers, and sflag records why each atom was
		// chosen. It then converts that order into a linear chain of ATOM_FUSED commands, so step
		// k+1 is fused onto the fragment of command k-1.
		mol = mol_;
		boolean dbo = false;
		final boolean willPrint = (db!=null && db.getWillPrint());
		// Requires clist to be non-null, because getParityCenters is called unconditionally. db
		// may be null.
		if (mol.a>1) {
		if (willPrint) db.incLevel("Sequence generation");
		if (willPrint) dbo = db.getWillPrint();

		// Parity centers of the stereo criteria list
		BitSet parityCenters = clist.getParityCenters();

		final String dir = "seqgen.mol";

		if (dbo) mol.placeApplet("Given molecule");

		/* Fill sizes */
		cmds = mol.a-1;

		/* Create command structures */
		OP_Type = new int[cmds];
		OP1_Ref = new int[cmds];
		OP2_Ref = new int[cmds];
		OP_Flags = new int[cmds];
		OP_Desc = new int[cmds];
		FW_Ref = new int[cmds];
		setNo = new int[cmds];
		int[] atomFlag = new int[mol.a];	// 1: chain, 2: ring, 3: inter-ring backbone
		int[] foreignFlag = new int[mol.a];
		int[] loref = new int[mol.a];
		int[] a2s = new int[mol.a];
		int[] s2a = new int[mol.a];
		int[] sflag = new int[mol.a];
		int loc = 0;	// Layer opcode
		/* Clearing every old fusing reference */
		for(int i=0;i<mol.a;i++) {
			a2s[i] = -1;
			s2a[i] = -1;
		}

		String[] dplaces;
		/* Determine backbones */
		if (dbo) db.printBC("Atom classification");
		for(int l=0;l<mol.a;l++) {
			// Bits 0x1000 and 0x2000 of mol.atomFlag give the backbone class. With neither bit
			// set, the atom keeps atomFlag 0 and is never treated as chain, ring or IRBB.
			switch(mol.atomFlag[l]&0x3000) {
				case 0x1000:
					atomFlag[l] = OPF_CHAINAF; break;
				case 0x2000:
					atomFlag[l] = OPF_RINGAF; break;
				case 0x3000:
					atomFlag[l] = 3; break;
			}
			int tc=0;
			// Marks chain atoms whose neighbours are all non-parity-centres with bit 0x10 set. A
			// hydrogen gets 2, and a heavy atom with exactly one non-hydrogen neighbour (a chain
			// end) gets 1. foreignFlag stays 0 otherwise. A lower value is preferred later, when
			// several chain additions compete.
			if (atomFlag[l]==OPF_CHAINAF) {
				boolean isPcan = false;
				boolean isonlyNoP = true;
				for (int i=0; i<mol.ctab[l].length; i++) {
					if (parityCenters!=null && parityCenters.get(mol.ctab[l][i])) isPcan = true;
					if ((mol.atomFlag[mol.ctab[l][i]] & 0x10) == 0) isonlyNoP = false;
					if (mol.anum[mol.ctab[l][i]]!=1) tc++;
				}
				if (!isPcan && isonlyNoP) {
					if (mol.anum[l]==1) foreignFlag[l] = 2;
					else if (tc==1) foreignFlag[l] = 1;
				}
			}
		}
		// Display atom flags
		if (dbo) {
			dplaces = new String[1];
			for (int j=1;j<=5;j++) {
				dplaces[0] = null;
				for (int k=0;k<mol.a;k++)
					if ((j<=3 && atomFlag[k]==j) || (j>3 && atomFlag[k]==OPF_CHAINAF && foreignFlag[k]==j-3)) {
						if (dplaces[0]==null) dplaces[0] = ""+k; else dplaces[0] = dplaces[0] + "," +k;
					}
				String dn="", dlabel="";
				switch(j) {
					case 1:	dn = "chains"; dlabel = "chain atoms"; break;
					case 2:	dn = "rings"; dlabel = "ring atoms"; break;
					case 3:	dn = "ircbb"; dlabel = "inter-ring chain backbones"; break;
					case 4:	dn = "chains4"; dlabel = "Chain end atom with no-P SP3 n"; break;
					case 5:	dn = "chains5"; dlabel = "H atom with no-P SP3 n"; break;
				}
				mol.placeApplets( dlabel, dplaces);
			}
			if (mol.chainCenterCandidate != -1) {
				dplaces = new String[1];
				dplaces[0] = ""+mol.chainCenterCandidate;
				mol.placeApplets("Chain center candidate", dplaces);
			}
		}

		// Detect ring handling
		boolean prynomo;
		if (mol.SSSR.length>0) prynomo = true;
		else prynomo = false;

		// Find appropriate atom for nucleation
		// Do a simple atom type selection by scoring atoms by their properties
		// Step, AtomToStep, StepToAtom handling
		int s;
		s = 0;
		// Ring molecules nucleate at the ring atom with the highest decimal-packed score. The
		// digits, from the lowest, are SP2 ring neighbours, ring neighbours, own SP2, ring count,
		// and more than 4 neighbours. For example, 2 SP2 ring neighbours out of 3 ring neighbours,
		// SP2 itself, in 2 rings, and not over 4 neighbours gives -1+2+30+100+2000 = 2131. Counts
		// of 10 or more spill into the next digit.
		if (prynomo) { 			// determine, and place nucleation point for ring systems
			if (dbo) db.printBC("Ring handling: ring placement center");
			if (dbo) db.println("Find ring placement centrum...");

			// Determine highest placenomo following majority rules:
			int maxpns = -1; int cs2n=-1; int csp=-1; boolean csp2 = false; int seln=-1; int capn=-1;
			int[] placenomo = new int[mol.a];
			for(int i=0;i<mol.a;i++) {
				placenomo[i] = -1; // No placement
				if (atomFlag[i]==OPF_RINGAF) {
					// Score digits: SP2 ring neighbours, ring neighbours, SP2 atom, ring count, more than 4 neighbours
					int cs2 = 0;
					boolean cp2 = mol.isHybSP2(i);
					int s2n = 0;
					for(int ci=0;ci<mol.ctab[i].length;ci++)
						if (atomFlag[mol.ctab[i][ci]]==OPF_RINGAF) {
							cs2++;
							if (mol.isHybSP2(mol.ctab[i][ci])) s2n++;
						}
					int mcw = 1;
					placenomo[i] += s2n*mcw;
					mcw *= 10;
					placenomo[i] += cs2*mcw;
					mcw *= 10;
					if (cp2) placenomo[i] += mcw;
					mcw *= 10;
					placenomo[i] += mol.rings[i]*mcw;
					mcw *= 10;
					if (mol.ctab[i].length>4) placenomo[i] += mcw;
					if (dbo) db.println("Atomic params for "+i+": "+
						mol.ctab[i].length+" "+
						cs2+" "+
						s2n+" "+
						cp2
					);

					// Compare current atom with the best suggested nucleation atom:
					if (placenomo[i]>maxpns) { seln = i; cs2n = cs2; capn = mol.ctab[i].length; csp = mol.rings[i]; csp2 = cp2; maxpns = placenomo[i]; }
				}
			}
			loc++;
			s2a[s] = seln;
			a2s[s2a[s]] = s;
			loref[s2a[s]] = loc;
			if (dbo) db.println("<B>Step:</B> "+s+" <B>Atom:</B> "+s2a[s]);
			s++;
			if (dbo) { dplaces = new String[1]; dplaces[0] = ""+seln; mol.placeApplets("Ring place centrum", dplaces); }
		}  else { // prynomo: chain nucleation
			// Chains start from the chain center candidate
			if (dbo) db.printBC("Chain init");
			if (dbo) db.println("Place chain center candidate");
			loc++;
			// Needs mol.chainCenterCandidate to be a valid atom. A value of -1 would throw here.
			s2a[s] =  mol.chainCenterCandidate;
			a2s[s2a[s]] = s;
			loref[s2a[s]] = loc;
			if (dbo) db.println("<B>Step:</B> "+s+" <B>Atom:</B> "+s2a[s]);
			s++;
		}

		// SEQUENTIAL PLACEMENT of atoms
		if (dbo) db.printBC("Place atom layers");
		int ringtobuild = -1; // We check if we have a ring currently under processing

		boolean fadd2 = true;
		// Each pass forms one layer: it scores every unplaced atom that touches the placed set,
		// keeps the highest-priority state nomc, and places the atoms with that state. The loop
		// ends when no unplaced atom touches a placed one, so disconnected atoms are never
		// sequenced.
		while ((fadd2)) {
			fadd2 = false;
			int[] fa_states = new int[mol.a]; // layer flag of each atom
			int nomc = 0; // main criteria
			if (dbo) db.printBC("Next layer");

			// DETERMINE THE RING TO BUILD (a ring containing both placed and unplaced atoms)
			// ringtobuild == -1 determines that we need to find the next ring to be built.
			if (ringtobuild == -1) {
				int sr; // Suggested ringToBuild, selected by min(nrns)
				int nrns; int nrbs;
				int sr_rb; // Ring size ref
				sr = -1;
				sr_rb = -1;
				nrns=-1; nrbs=-1;
				for(int i=0;i<mol.SSSR.length;i++) {
					// Neighbour scan
					int rbs = 0;
					int nrbs2 = 0;
					for(int j=0;j<mol.SSSR[i].length;j++) {
						if (a2s[mol.SSSR[i][j]]==-1) rbs++; else nrbs2++;
					}
					int ll = rbs+nrbs2;
					if ((sr==-1 && rbs>0 && nrbs2>0) || (sr!=-1 && rbs>0 && nrbs2>0 && rbs<nrns))	{
						sr = i;
						nrns = rbs;
						nrbs = nrbs2;
						sr_rb = ll;
					}
				}
				ringtobuild = sr;
				if (dbo) db.println("RingToBuild test. RingToBuild = "+ringtobuild+" sr="+sr+" srns="+nrns);
			} else {
				int nneed = 0;
				int nremain = 0;
				// CHECK if current ring is finished.
				for(int j=0;j<mol.SSSR[ringtobuild].length;j++) if (a2s[mol.SSSR[ringtobuild][j]]==-1) nneed++;
				nremain = mol.SSSR[ringtobuild].length;
				// Switch to a ring that needs fewer atoms to be finished
				for(int i=0;i<mol.SSSR.length;i++) {
					// Neighbour scan
					int rbs2 = 0; int nrbs2 = 0;
					for(int j=0;j<mol.SSSR[i].length;j++) { if (a2s[mol.SSSR[i][j]]==-1) rbs2++; else nrbs2++; }
					if ((rbs2<nneed) && (rbs2>0) && (nrbs2>0)) {
						nneed = rbs2;
						ringtobuild = i;
						if (dbo) db.println("Found a better ringToBuld ("+ringtobuild+"), ns: "+nneed);
					}
				}
			}

			// Scann the neighbourhoods
			if (dbo) {
				db.Tstart();
				db.Trow();
				db.TprintBC(5, "Neighbor scan");
				db.Trow();
				db.TprintBC("#");
				db.TprintBC("rb"); db.TprintBC("nrb"); db.TprintBC("l6b"); db.TprintBC("l7b"); db.TprintBC("l8b");
				db.TprintBC("Flag"); db.TprintBC("RingToBuild"); db.TprintBC("HAS PSPEC 2L neigh.");
			}

			BitSet h_atoms = null;
			BitSet h_atoms2 = null;
			for(int i=0;i<mol.a;i++) {
				// Only unplaced atoms are scored. Placed neighbours are split into ring bonds (rb)
				// and non-ring bonds (nrbs). Unplaced neighbours are counted by the states already
				// assigned in this same pass, so results depend on atom index order.
				if (a2s[i]==-1) {
				int rb = 0;
				int nrbs = 0;
				int l6b = 0;
				int l7b = 0;
				int l8b = 0;
				boolean llc = false;
				int hopflag = 0;
				String isnap = "";
				for(int ii=0;ii<mol.ctab[i].length;ii++) {
					isnap += "nno="+ii+" (a1:"+mol.ctab[i][ii]+") ";
					if (a2s[mol.ctab[i][ii]]!=-1) {
						int bond_mask = mol.bdesc[mol.blist[i][ii]];
						isnap += "bno="+mol.blist[i][ii]+"p, bf= "+bond_mask+" ";
						if ((bond_mask & myMoleculeConstants.B_R_INRING)!=0)  rb++; else nrbs++;
						// Placed parity center neighbour with at least two placed neighbours
						if (parityCenters!=null && parityCenters.get(mol.ctab[i][ii])) {
							int ns = 0;
							for(int iii=0;iii<mol.ctab[mol.ctab[i][ii]].length;iii++) {
								if (a2s[mol.ctab[mol.ctab[i][ii]][iii]]!=-1) ns++;	// Atom was sequenced
							}
							if (ns>=2) 	llc = true;
						}

						// Check for high order parity ligand:
						// placed neighbour with 5 or more neighbours or an atomic number above 10
						if (mol.ctab[mol.ctab[i][ii]].length>=5 || mol.anum[mol.ctab[i][ii]]>10) {
							hopflag = 1;
							if (h_atoms==null) {
								h_atoms = new BitSet(mol.a);
								h_atoms2 = new BitSet(mol.a);
							}
							h_atoms.set(mol.ctab[i][ii]);
						}
					} else {
						// fa_states of lower-indexed atoms is already set in this pass, while that
						// of higher-indexed atoms is still 0. l6b/l7b/l8b therefore only see
						// earlier atoms, which stops adjacent ring atoms from both receiving the
						// same span state.
						if (fa_states[mol.ctab[i][ii]]==6) l6b++;
						else if (fa_states[mol.ctab[i][ii]]==7) l7b++;
						else if (fa_states[mol.ctab[i][ii]]==8) l8b++;
					}
				}
				// Atom has placed neighbours
				if (rb>0 || nrbs>0) {
					// State meanings: 1 undefined, 2 chain, 3 IRBB, 4 ring support, 5 ring closure
					// (more than one ring bond to placed atoms), 6 ring span, 7 span in the ring
					// to build, 8 SP2 span in that ring, 9 parity ligand, 10 high order parity
					// ligand. The higher value generally wins.
					fa_states[i] = 1;
					fadd2 = true;
					if (rb==0 && nrbs==1 && atomFlag[i]==OPF_CHAINAF) {
						fa_states[i] = 2;	//Chain addition
					} else if (rb==0 && nrbs==1 && atomFlag[i]==3) {
						fa_states[i] = 3;	//Chain addition, to IRBB set
					} else if (rb==0 && nrbs==1 && atomFlag[i]==OPF_RINGAF) {
						fa_states[i] = 4;	//Ringsupport finishing, rb-> required within the same ring
					} else if (rb>1 && nrbs==0 && atomFlag[i]==OPF_RINGAF) {
						fa_states[i] = OPF_RINGSETCAF;
					} else if (rb==1 && nrbs==0 && atomFlag[i]==OPF_RINGAF) {
						// Atoms of the ring to build get 7 or 8 (SP2 span), others 6
						boolean riok = ringtobuild!=-1;
						boolean rfokm8 = false;
						if (riok) {
							for(int ii=0;ii<mol.atomToRing[i].length;ii++) if (mol.atomToRing[i][ii]==ringtobuild) rfokm8=true;
						}
						if (rfokm8 && l7b==0)
							fa_states[i] = 7;
						if (rfokm8) {
							if (l8b==0) {
								if (mol.isHybSP2(i))	{
									for(int ii=0;ii<mol.ctab[i].length;ii++) {
										int n = mol.ctab[i][ii];
										if (atomFlag[n]==OPF_RINGAF && mol.isHybSP2(n))	{
											fa_states[i] = 8;
										}
									}
								} else {
									for(int ii=0;ii<mol.ctab[i].length;ii++) {
										int n = mol.ctab[i][ii];
										if (a2s[n]!=-1 && mol.isHybSP2(n))	{
											fa_states[i] = 8;
										}
									}
								}
							}
						}
						if ((fa_states[i]!=7 && fa_states[i]!=8) && l6b==0)
							fa_states[i] = 6;
					}
					// Stereochemically significant ligand adjacent
					if (llc==true && fa_states[i]!=5) fa_states[i] = 9;
					if (hopflag==1) { fa_states[i] = 10; h_atoms2.set(i); }
					// Once a 5 has been seen, nomc sticks at 5, and any later 5 reasserts it, so a
					// ring closure beats every other state.
					if ((fa_states[i]>nomc && nomc!=5) || fa_states[i]==5) {		//If we have atoms that describe a ring state completely, we immediately make it to be without the others.
						nomc = fa_states[i];
					}
					if (fa_states[i]==1 && rb+l6b<=1) {
						System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
					}
				}
				if (dbo) {
					db.Trow();
					db.TprintBC(""+i);
					db.Tprint(""+rb); db.Tprint(""+nrbs);
					db.Tprint(""+l6b); db.Tprint(""+l7b); db.Tprint(""+l8b);
					db.Tprint(""+fa_states[i]); db.Tprint(""+ringtobuild);
					db.Tprint(isnap);
					db.Tprint(""+llc);
				}
				}
			}
			if (dbo) db.Tstop();
			if (nomc==1) {
				System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
			}
			// Only one closure atom is placed, namely the last-indexed state-5 atom lying in the
			// ring being built. If none lies in that ring, all state-5 atoms stay.
			if (nomc==5 && ringtobuild!=-1) {	// Exclude other atoms, because ring is finished
				int anum = -1;
				for(int j=0;j<mol.a;j++) {
					if (fa_states[j]==5) {
						for (int u=0;u<mol.atomToRing[j].length;u++) if (mol.atomToRing[j][u]==ringtobuild) anum = j;
					}
				}
				if (anum!=-1) {
					for(int i=0;i<mol.a;i++) {if (i!=anum) fa_states[i]=0;}
				}
			}

			// Among chain additions, only those with the lowest foreignFlag are kept.
			if (nomc==2) {
				int dt = 10;
				for (int i=0;i<fa_states.length;i++) {	if (fa_states[i]==2 && foreignFlag[i]<dt) dt = foreignFlag[i]; }
				for (int i=0;i<fa_states.length;i++) {	if (fa_states[i]==2 && foreignFlag[i]>dt) fa_states[i] = 0; }
			}

			boolean fadd = false;
			// For these states only the first matching atom in index order is placed in this
			// layer.
			if (nomc==1 || nomc==4 || nomc==9 || nomc==5) fadd = true;

			// The ring-to-build choice survives only while span states 7 or 8 drive placement.
			// Otherwise it is recomputed next pass.
			if (nomc!=7 && nomc!=8 && ringtobuild!=-1) {
				ringtobuild = -1;
				if (dbo) db.println("<B>Disable ringToBuild</B>");
			}

			if (dbo) {
				db.println("Max flag: "+nomc);
				db.println("OnlyOne: "+fadd);
				db.println("Layerflags: (1: undefined/2: chain/3:irbb/4:rscenter/5:rc/6:rspan/7:rtbuildspan/8:SP2rtbspan/9:parity ligand/10:higher oredr parity ligand)");
				db.printVector(fa_states);
			}
			if (fadd2) {
				if (dbo) db.println("Place atoms");
				loc++;
				// First add the selected atoms
				if (nomc==10) { // HOP (High order parity) layer sequencing.
					if (dbo) db.printB("HOP ligand sequencing");
					// generate the possible HOP centers and the chain itself
					int[] hopCenters = U.collectSets(h_atoms);
					int[] hopLayer = U.collectSets(h_atoms2);
					// collect the already placed ligands
					BitSet placed_hop2 = new BitSet(mol.a);
					for(int z=0;z<hopCenters.length;z++) {
						int hopCenter = hopCenters[z];
						for(int i=0;i<mol.ctab[hopCenter].length;i++) {
							if (a2s[mol.ctab[hopCenter][i]]!=-1) placed_hop2.set(mol.ctab[hopCenter][i]);
						}
					}
					int[] hopCenters2 = U.collectSets(placed_hop2);
					// design opposite lists
					if (dbo) { db.println("HOP centers"); db.printVector(hopCenters); }
					if (dbo) { db.println("HOP layer"); db.printVector(hopLayer); }
					if (dbo) { db.println("placed HOP ligands"); db.printVector(hopCenters2); }
					int[][] opposites = new int[hopLayer.length][];
					for(int i=0;i<hopLayer.length;i++) {
						BitSet opposite = new BitSet(mol.a);
						int hopAtom = hopLayer[i];
						for(int z=0;z<hopCenters.length;z++) {
							int hopCenter = hopCenters[z];
							if (mol.bonds[hopAtom][hopCenter]!=-1) {
								int hopFlag1 = mol.getSSpInfo(hopCenter,hopAtom);
								for (int j=0;j<mol.ctab[hopCenter].length;j++) {
									int xx = mol.ctab[hopCenter][j];
									if (xx==hopAtom) continue;
									int ha2signs = mol.getSSpInfo(hopCenter,xx) & hopFlag1;
									if ((ha2signs&mol.getSSp1DMask())!=0) opposite.set(xx);
								}
							}
						}
						opposites[i] = U.collectSets(opposite);
					}
					if (dbo) { db.println("Opposites list"); db.Tstart();
						db.Trow();
						db.TprintBC("#"); db.TprintBC("layer a."); db.TprintBC("Opposites");
						for (int i=0;i<opposites.length;i++) {
							db.Trow();
							db.TprintBC(""+i); db.TprintC(""+hopLayer[i]);
							String isn = "";
							for (int j=0;j<opposites[i].length;j++) isn += opposites[i][j]+" ";
							db.Tprint(isn);
						} db.Tstop(); }
					// select atoms
					BitSet processed = new BitSet(hopLayer.length);
					for(int z=0;z<hopLayer.length;z++) {
						int maxq = -1;
						int maxa = mol.a+1;
						int max_ip = 0;
						int da_sp2 = 0;
						for(int q=0;q<hopLayer.length;q++) {
							if (a2s[hopLayer[q]]==-1) {
								// descend order test !
								int placed = 0;
								// This indexes s2a with an atom number, not a step number.
								for (int i=0;i<opposites[q].length;i++) if (s2a[opposites[q][i]]!=-1) placed++;
								int da = placed;
								int q_sp2 = 0;
								if (nomc==10 && atomFlag[hopLayer[q]]==OPF_RINGAF) { q_sp2 = 1; }
								// descend order test 2
								int q_parity = 0;
								int phopl = hopLayer[q];
								int parity_placed_nbrs = 0;
								for (int i=0;i<mol.ctab[phopl].length;i++) if (a2s[mol.ctab[phopl][i]]!=-1) parity_placed_nbrs++;
								if (parity_placed_nbrs>1) q_parity = 1;
								boolean select_a = false;
								if (maxq==-1) select_a=true;
								if (q_sp2!=0 && da_sp2==0) select_a=true;
								if (q_sp2==da_sp2 && da<maxa) select_a=true;
								if (!select_a && max_ip==0 && q_parity!=0) select_a=true; else if (select_a && max_ip!=0 && q_parity==0) select_a=false;
								if (select_a) { maxq=hopLayer[q]; maxa=da; da_sp2 = q_sp2; max_ip = q_parity; }
							}
						}
						// Returning here leaves the command arrays only partly filled, because the
						// sequence build below is skipped.
						if (maxq==-1) { System.err.println("Consistency error in sequencing. "); return; }
						if (fa_states[maxq]==10) {
							/* Set step description to the atom added */
							sflag[s] = nomc;
							s2a[s] =  maxq;
							a2s[s2a[s]] = s;
							loref[s2a[s]] = loc;
							// The descriptor goes on command s-1, the command that adds step s's
							// atom. Bit 2 marks the last atom of the HOP layer, and is only set
							// when the final iteration actually places one.
							OP_Desc[s-1] |= 1;
							if (z==hopLayer.length-1) OP_Desc[s-1] |= 2;
							if (dbo) db.println("<B>Step:</B> "+s+" <B>Atom:</B> "+s2a[s]);
							s++;
						}
					} // till HOPL selected were exausted
				} else {
					for(int l=0;l<mol.a;l++) {
						if (fa_states[l]==nomc) {
							/* Set step description to the atom added */
							sflag[s] = nomc;
							s2a[s] =  l;
							a2s[s2a[s]] = s;
							loref[s2a[s]] = loc;
							if (dbo) db.println("<B>Step:</B> "+s+" <B>Atom:</B> "+s2a[s]);
							s++;

							// Single layered methods should branch at this point. If ATOM is not to be placed,
							//		break is done.
							if ((fadd==true))	{
								if (dbo) db.println("One atom placed, exiting.");
								break;
							}
						}
					}
				}
				// Display generated layer
				if (dbo) {
					dplaces = new String[2]; dplaces[0] = null; dplaces[1] = null;
					for(int l=0;l < mol.a;l++)	{
						if (loref[l]==loc)	{
							if (dplaces[0]==null)	dplaces[0] = ""+l;
							else if (dplaces[0]!=null)	dplaces[0] = dplaces[0]+","+l;
						}
						if (a2s[l]!=-1) {
							if (dplaces[1]==null)	dplaces[1] = ""+l;
							else if (dplaces[1]!=null)	dplaces[1] = dplaces[1]+","+l;
						}
					}
					mol.placeApplets("Show layer "+loc, dplaces);
				}
			}
		}

		/******* ALL LOC & atom pairs placed into sequence & set flag *******/
		if (dbo) {
			db.printHR();
			db.printBC("Placement sequence done.");
			db.Tstart();
			db.Trow(); db.TprintBC(mol.a+1, "States");
			db.Trow(); db.TprintBC("Number:");
			for(int l=0;l<mol.a;l++) db.Tprint(""+l);
			db.Trow(); db.TprintBC("Atomflag:");
			for(int l=0;l<mol.a;l++) db.Tprint(""+atomFlag[l]);
			db.Trow(); db.TprintBC("Layerno:");
			for(int l=0;l<mol.a;l++) db.Tprint(""+loref[l]);
			db.Trow(); db.TprintBC("AtomToStep:");
			for(int l=0;l<mol.a;l++) db.Tprint(""+a2s[l]);
			db.Trow(); db.TprintBC("StepToAtom:");
			for(int l=0;l<mol.a;l++) db.Tprint(""+s2a[l]);
			db.Tstop();
		}

		if (dbo) {
			dplaces = new String[loc];
			for(int l=0;l < loc;l++) {
				dplaces[l] = null;
				for(int ll=0;ll < mol.a;ll++)	{
					if (loref[ll]<=l+1)	{
						if (dplaces[l]==null)	dplaces[l] = ""+ll;
						else if (dplaces[l]!=null)	dplaces[l] = dplaces[l]+","+ll;
					}
				}
			}
			mol.placeApplets("Show final layers", dplaces);
		}
		/* OK, "a2s", "s2a" and "sflag" should be ready to be transfered to the recursive system */


		/* TEST BLOCK FOR COMMAND SEQ CREATION, FROM 'a2s','s2a','sflag' */
		if (dbo) db.println("Build sequence");
		int seqp = 0;
		/* allocate and initialize structs */
		seqp = 0;
		ATOM_Ref = new int[mol.a];
		for(int i=0;i<cmds;i++) {
			setNo[i] = 0;
			FW_Ref[i] = -1;
		}
		for(int i=0;i<mol.a;i++) {
			ATOM_Ref[i] = 0;
		}

		// Requires at least two placed steps. Steps beyond those placed keep s2a -1, which throws
		// below if fewer than mol.a atoms were sequenced.
		int a1 = s2a[0];
		int a2 = s2a[1];
		/* set cmd */
		OP_Type[seqp] = OP_ATOM_ATOM;
		/* 0 is the op1ref */
		OP1_Ref[seqp] = a1;
		/* actual atom pointer */
		ATOM_Ref[a1] = seqp;
		/* atom 2 */
		OP2_Ref[seqp] = a2;
		/* actual atom pointer */
		ATOM_Ref[a2] = seqp;
		/** PROPERTIES **/
		setNo[seqp] = 2;
		seqp++;

		while (seqp<cmds) {
			// Command seqp adds step seqp+1, because command 0 already consumed steps 0 and 1.
			int fa = s2a[seqp+1];
			OP_Flags[seqp] = OPF_CHAINAF; // DEFAULT
			switch(sflag[seqp+1])	{
				case OPF_CHAINAF: OP_Flags[seqp] = OPF_CHAINAF; break;
				case 2: OP_Flags[seqp] = OPF_CHAINAF; break;
				case 3: OP_Flags[seqp] = OPF_IRBBAF; break;
				case 4: OP_Flags[seqp] = OPF_RINGSETCAF; break;
				case 5: OP_Flags[seqp] = OPF_RINGCAF; break;
				case 6: case 7: case 8: OP_Flags[seqp] = OPF_RINGAF; break;
				// Parity ligands take their class from the atom's backbone and are then forced to
				// ring closure whenever they have any placed neighbour. The block below keeps the
				// previous command's flag instead when it outranks this one. The order among flags
				// here is chain, then IRBB, then ring.
				case 9: case 10:
					switch(atomFlag[fa]) {
						case OPF_RINGAF: OP_Flags[seqp] = OPF_RINGAF; break;
						case 3: OP_Flags[seqp] = OPF_IRBBAF; break;
					}
					// Check for how many connections we have:
					int nlnk = 0;
					for(int i=0;i<mol.ctab[fa].length;i++)
						if (a2s[mol.ctab[fa][i]]>=0) nlnk++;
					if (nlnk==0) System.err.println("Consistency error: No bonded atom in sequence");
					else if (nlnk>0 && OP_Flags[seqp]!=OPF_RINGCAF) OP_Flags[seqp]=OPF_RINGCAF;
					int pr1 = OP_Flags[seqp-1];		// Only addable after another ring atom (or suggests
													// ringatom) and not to a RcaF for a residual neighbour
					int pr2 = OP_Flags[seqp];
					if (pr1==0) {}			// No protection
					else if (pr2==OPF_CHAINAF)		OP_Flags[seqp] = pr1;
					else if (pr2==OPF_IRBBAF && pr1!=0 && pr1!=OPF_CHAINAF)	OP_Flags[seqp] = pr1;
					else if (pr2==OPF_RINGAF && pr1!=0 && pr1!=OPF_CHAINAF && pr1!=OPF_IRBBAF)	OP_Flags[seqp] = pr1;
					break;
			}

			int sua = seqp;
			/** SET PROPERTIES **/
			OP_Type[seqp] = OP_ATOM_FUSED;
			OP1_Ref[seqp] = fa;
			ATOM_Ref[fa] = seqp;
			// Each command fuses onto the one just before it, so the tree is a left-deep chain and
			// setNo grows by one per step.
			OP2_Ref[seqp] = sua-1;
			FW_Ref[sua-1] = seqp;
			setNo[seqp] = 1+setNo[sua-1];
			seqp++;
		}

		if (willPrint) db.decLevel();
		}
	}
	/*
		END OF generateLayeredSimpleSeq
	*/

	/** RECURSIVE FUNCTION, writes up a tree printout tree   **/
	public void printoutRecursion(debugPrintout db, String baseaddr, int cs) {

		db.print("<B>[cmd: "+cs+"] atoms: "+setNo[cs]+" fwd ref: "+FW_Ref[cs]+"</B> Atom list: ");
		int[] alist = getAtomsForCommand(cs);
		for(int aa=0;aa<alist.length;aa++)
			db.print(alist[aa]+" ");
		db.print("<BR>");
		db.print(baseaddr+"......|<BR>");
		if (getOp1Type(cs)==OP_ATOM) db.print(baseaddr+"......+-[ATOM] id: "+OP1_Ref[cs]+"<BR>");
		if (getOp1Type(cs)==OP_FUSED) { db.print(baseaddr+"......+-"); printoutRecursion(db, baseaddr+"......|",OP1_Ref[cs]); }
		db.print(baseaddr+"......|<BR>");
		if (getOp2Type(cs)==OP_ATOM) db.print(baseaddr+"......+-[ATOM] id: "+OP2_Ref[cs]+"<BR>");
		if (getOp2Type(cs)==OP_FUSED) { db.print(baseaddr+"......+-"); printoutRecursion(db, baseaddr+".......", OP2_Ref[cs]); }
	}

	public void printout(debugPrintout db) {
		db.println("Reference sequence:");
		db.print("<TABLE BORDER=1><TR><TD ROWSPAN = 2 >#</TD><TD COLSPAN=2><CENTER><B>OP1</B></CENTER></TD><TD COLSPAN=2><CENTER><B>OP2</B></CENTER></TD><TD COLSPAN=2><CENTER><B>INFO</B></CENTER></TD><TD ROWSPAN = 2>StepFlag</TD><TD ROWSPAN = 2>StepDesc</TD></TR>");
		db.print("<TR><TD>Type</TD><TD>Ref</TD><TD>Type</TD><TD>Ref</TD><TD>FW_REF</TD><TD>Atoms</TD></TR>");
		for(int i=0;i<cmds;i++) {

			String sFlag = ""; String sDesc = "";
			switch (OP_Flags[i]) {
				case OPF_CHAINAF: sFlag = "CHAIN atom fuse to fragment"; 					break;
				case OPF_RINGAF: sFlag = "RING atom fuse to fragment"; 					break;
				case OPF_RINGCAF: sFlag = "RING CLOSE atom fuse to fragment"; 				break;
				case OPF_IRBBAF: sFlag = "INTER RING BACKBONE atom fuse to fragment"; 	break;
				case OPF_RINGSETCAF: sFlag = "RINGSET CENTER atom fuse to fragment"; 	break;
			}

			if ((OP_Desc[i] & 1)!=0) { 	sDesc += "HOP layer atom; "; }
			if ((OP_Desc[i] & 2)!=0) { 	sDesc += "HOP layer final; "; }
			db.print("<TR><TD>"+i+"</TD><TD>");
			if (getOp1Type(i)==OP_ATOM) db.print("A");
			if (getOp1Type(i)==OP_FUSED) db.print("F");
			db.print("</TD><TD>"+OP1_Ref[i]+"</TD><TD>");
			if (getOp2Type(i)==OP_ATOM) db.print("A");
			if (getOp2Type(i)==OP_FUSED) db.print("F");
			db.print(
			 "</TD><TD>"+OP2_Ref[i]+"</TD><TD>"+
			 FW_Ref[i]+"</TD><TD>"+setNo[i]+"</TD>"+
			 "<TD>"+OP_Flags[i]+" ("+sFlag+")</TD>"+
			 "<TD>"+OP_Desc[i]+" ("+sDesc+")</TD>"+
			 "</TR>"
			 );
		}

		db.print("</TABLE>");
		db.println("Atom references:");
		db.printVector(ATOM_Ref);
		db.println("Glue tree:");
		db.print("<TT>");
		// Starts from cmds-1 as the root. With cmds 0 this calls with -1 and throws.
		printoutRecursion(db, "&nbsp;", cmds-1);
		db.print("</TT>");
	}


}
