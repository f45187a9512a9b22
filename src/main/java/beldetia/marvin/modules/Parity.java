/*
 * Computes and edits stereo descriptors for molecule graphs: tetrahedral and allene-like parities,
 * chiralities ranked by CIP-style digraph ordering, and double-bond E/Z values. initMolecule
 * expands S-groups into a working copy and builds ring counts, graph invariants and per-atom
 * stereoInfo bit flags. It then derives parities from stored atom flags in 0D, or from coordinates
 * and wedge bond flags in 2D and 3D. Setting a parity in 2D works per cluster of neighbouring
 * parity atoms: candidate bonds are ranked and wedges stepped by backtracking until every atom's
 * local parity matches, and the result is copied back to the original molecule. Chirality is
 * computed lazily on an aromatized clone, with constitutional ordering first and topographical
 * passes repeated until nothing changes; modfunc dispatches all of this, and instance state is
 * valid only after a molecule has been passed in.
 */
package beldetia.marvin.modules;
import java.io.FileOutputStream;
import beldetia.formats.MolExporter;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Arrays;
import beldetia.util.ArrayTools;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Holds the state of one molecule at a time. initMolecule fills every per-atom and per-bond array
 * from scratch. Most helpers are static and take those arrays as arguments, so they can also run
 * on a molecule that was never loaded into an instance.
 */
public final class Parity extends MarvinModule implements StereoConstants {
    private static final Logger logger = Logger.getLogger(Parity.class.getName());
    /**
     * Special atom numbers for query-like atoms. checkLigandAndBonds and hasNoQuery test the same
     * values as literals, and a ligand carrying any of them stops a double bond or a ligand set
     * from being treated as stereogenic.
     */
    static final int ATOM_LIST = 128;
    static final int ATOM_NOTLIST = 129;
    static final int ATOM_ANY = 131;
    static final int ATOM_HETERO = 132;
    static final int ATOM_RGROUP = 134;
    /**
     * Union of the two allene chirality values 256 and 128 that getAlleneLikeChirality assigns; an
     * allene whose local parity is neither 1 nor 2 gets this value.
     */
    static final int CHIRALITY_MP = 384;
    /**
     * Bond stereo flags: up and down occupy separate bits and either sets both, so masking a
     * bond's flags with STEREO1_MASK yields 0, 16, 32 or 48. The code mostly writes these values
     * as the literals 0x30, 16, 32 and 48.
     */
    static final int BOND_UP = 16;
    static final int BOND_DOWN = 32;
    static final int BOND_EITHER = 48;
    static final int BOND_ANY = 0;
    static final int STEREO1_MASK = 48;
    static final int STEP_LIMIT = 1000000;
    /**
     * Atom number used for lone pairs; ligands with it are ranked just ahead of hydrogens, behind
     * every real atom, when parities are computed.
     */
    static final int LP = 130;
    /**
     * Rank values for a hydrogen, a lone pair and a missing ligand at the far end of an allene.
     * The code writes them as Integer.MAX_VALUE, Integer.MAX_VALUE - 1 and Integer.MAX_VALUE - 2,
     * so they sort after every real atom index.
     */
    static final int H_ORDER = 2147483647;
    static final int LP_ORDER = 2147483646;
    static final int ALLENIC_IMPL_H2 = 2147483645;
    /**
     * Equals 0x7fff0000, the sort key base the rearrange methods give to bonds they reject, so
     * that those bonds end up behind the accepted ones after changeOrder.
     */
    static final int UPPERMASK = 2147418112;
    /**
     * Same factor that determinantToParity multiplies into the product of the squared ligand
     * lengths when it decides that a triple product is too small to have a sign.
     */
    static final double DET2_THRESHOLD = 1e-16;
    /**
     * stereogenicCenterCalculation accepts a double bond as an E/Z candidate only when at least
     * one end is outside any ring or has a smallest ring of at least this size.
     */
    static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;
    static final int UNIQUE_MASK = 1;
    static final int CIB_MASK = 2;
    static final int EZINFO = 1;
    static final int WEIGHT = 2;
    static final int RS = 3;
    /**
     * isLike returns these values: 2 when the topologies at two depths agree and 1 when they
     * differ.
     */
    static final int LIKE = 2;
    static final int UNLIKE = 1;
    /**
     * Working graph: the molecule given to initMolecule, or its clone with S-groups expanded. All
     * instance arrays are indexed by this graph.
     */
    private MoleculeGraph mol = null;
    /**
     * Molecule given to initMolecule. When mol is a separate expanded copy, copyInfoToOriginal
     * writes the parities and wedges computed on mol back here.
     */
    private MoleculeGraph origmol = null;
    /**
     * For each bond and atom of the molecule as it was before expansion, its index in the expanded
     * working graph; filled by createConversionIndexes and read by copyInfoToOriginal.
     */
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;
    /**
     * Change counter returned by modfunc operation 10. It is copied from the original molecule's
     * counter at initialisation and incremented whenever the first-atom wedge mode is toggled.
     */
    private long lastGrinvCC = 0;
    private int step = 0;
    /**
     * Neighbour table and bond lookup of the working graph, taken once in initMolecule. ctab[i][j]
     * is the j-th neighbour of atom i, and the code pairs it with the atom's j-th bond, assuming
     * both lists share one order.
     */
    private int[][] ctab = null;
    private BondTable btab = null;

    /* stereoinfo values: */
    static final int PARITY_TYPEMASK = 3;
    /**
     * Set in initMolecule when no two neighbours of a stereo candidate share a graph invariant;
     * EQGRINV is set instead otherwise.
     */
    static final int ASYMMETRIC = 1 << 2;
    /**
     * Marks a tetrahedral stereo candidate. Topographic checks clear it again when equivalent
     * ligands remain, and getChirality returns 0 for atoms without it.
     */
    static final int CHIRALCENTER = 1 << 3;
    static final int EQGRINV = 1 << 4;      /*does the atom have any equivalent atoms (degenerated atoms)*/
    /**
     * Set when the atom has a wedged bond; in 2D getChirality reports 3 for a chiral centre
     * lacking it.
     */
    static final int HASWEDGE = 1 << 5;
    static final int RINGATOM = 1 << 6;     /* is on a ring */
    /**
     * Set together with CHIRALCENTER for ring atoms whose ring ligands contain exactly one pair
     * with equal invariants.
     */
    static final int TWOEQGRINVINRING = 1 << 7;
    /**
     * Temporary mark that stepBranch sets on ring centres already reached, so hasFacingChiralNode
     * is not started again from them; cleared at the end of checkTopographicRingAtoms.
     */
    static final int CHECKED = 1 << 8;
    /**
     * Set when the atom carries a parity value: a stored 0D flag, a wedge in 2D, always in 3D, or
     * after setParity produced parity 1 or 2 in 2D. calculateTHChirality orders only such atoms.
     */
    static final int HASPARITYVALUE = 1 << 9;
    /**
     * SPIRO marks the single common atom of two ring atom sets (setSpiroAtoms). SPIROPARITY marks
     * such atoms met on the way to a ring centre that has a parity value, and initMolecule treats
     * it as chiral when writing parities.
     */
    static final int SPIRO = 1 << 10;
    static final int SPIROPARITY = 1 << 11;

	/**
	 * Per-atom bit flags combining the parity type in the low two bits with the constants above.
	 * It is package visible so the static helpers asymmetricAtoms and chiralAtoms can read it from
	 * a fresh instance.
	 */
	int[] stereoInfo = null;
    /**
     * Per bond: true for bonds of a CSSR ring, filled by calculateRingCount.
     */
    private boolean[] isRingBond = null;
    /**
     * Graph invariants of the working graph, where equal values mean topologically equivalent
     * atoms; used for asymmetry, ring and allene checks.
     */
    private int[] grinv = null;

	/**
	 * For 0D molecules, the parity per atom: the stored low three flag bits, 3 for a stereo
	 * candidate without a stored value, and 0 for other atoms.
	 */
	private int[] parity0D = null;
	/**
	 * Coordinates packed three per atom, atom i at offset 3i, computed in the code as (i << 1) +
	 * i.
	 */
	private double[] xyz = null;
	/**
	 * Per-atom hydrogen data in the layout written by fillHydrogenInfo: the implicit count in the
	 * low byte, the explicit hydrogen count in the next byte, and bit 16 for atoms that are
	 * hydrogens themselves.
	 */
	private int[] hydrogenInfo = null;
	private static final int ISHYDROGEN = 1 << 16;
	/**
	 * HMASK and EXPLICITHOFFSET describe the two byte fields of hydrogenInfo; the code uses the
	 * literals 0xff and 8 instead.
	 */
	private static final int HMASK = (1 << 8) - 1;
	private static final int EXPLICITHOFFSET = 8;
	/**
	 * The digraph generator tests bits 1 and 2 of its maxlevel argument with these same values.
	 * Bit 1 keeps visited atoms marked and suppresses multiple-bond duplicates; bit 2 adds
	 * auxiliary stereo descriptors.
	 */
	private static final int SPHERIC = 1<<0;
    private static final int AUXINFO = 1<<1;
	private static final int HYDROGEN_ORDER = 1<<2;
    /**
     * Per atom: true for atom number 130, the lone pair; allocated only for molecules with
     * coordinates.
     */
    private boolean[] isLP = null;

    /**
     * Per-atom parity for 2D and 3D molecules, filled in initMolecule; 3 stands for a candidate
     * whose parity cannot be decided.
     */
    private int[] parity3D = null;
    /**
     * Aromatized clone used by the chirality calculations; the allene path drops it after use.
     */
    private MoleculeGraph arommol = null;

   	/**
   	 * Cache flags for the lazy tetrahedral/E-Z and allene calculations. Every parity change clears
   	 * them, so the next query recomputes.
   	 */
   	private boolean stereocalculated = false;
    private boolean axchiralityCalculated = false;
   	/**
   	 * chirality per atom and ez per bond, produced by stereogenicCenterCalculation and
   	 * getAlleneLikeChirality.
   	 */
   	private int[] chirality = null;
   	private int[] ez = null;

    /**
     * Number of CSSR rings each atom belongs to.
     */
    private int[] ringCount = null;
    /**
     * Size of the first CSSR ring that lists the atom, 0 for atoms outside rings.
     */
    private int[] atomInSmallestRing = null;
    /**
     * Whether openSgroups found the molecule contracted, so that closeSgroups contracts it again.
     */
    private boolean hasContractedGroup = false;

    /**
     * When true, only wedges whose first atom is the stereo atom count for it (see getBondFlag);
     * the default is true.
     */
    private boolean useOnlyFirstAtom = true;

    static {
        try {
            // Loads the digraph element class eagerly; a failure is only printed on standard
            // error.
            Class.forName("beldetia.marvin.modules.DiGraphElement");
        } catch (Exception ex) {
            System.err.println("could not load module from Parity: " +
                ex.getMessage());
        }
    }

    /**
     * @param obj input parameters for MarvinModule; for an int[] the first
     *       element selects the operation
     */
    public Object modfunc(Object obj) {
    	// Integer arrays select an operation by their first entry: 1 get parity, 2 set one parity,
    	// 3 get chirality, 4 set chirality, 5 can-have-parity test, 6 and 8 set all parities (8
    	// keeps existing wedges), 7 rewrite the current parities, 10 change counter, 11 E/Z value
    	// of a bond. Any other code returns null, and every operation needs a molecule passed in
    	// first.
    	if (obj instanceof int[]) {
    		int[] args = (int[])obj;
    		if (args[0] == 1) {
				int parity = getParity(args[1]);
				return new Integer(parity);
			} else if (args[0] == 2) {
				boolean res = setParity(args[1], args[2]);
				return new Boolean(res);
			} else if (args[0] == 3) {
				int parity = getChirality(args[1]);
				return new Integer(parity);
			} else if (args[0] == 4) {
				boolean res = setChirality(args[1], args[2]);
				return new Boolean(res);
			} else if (args[0] == 5) {
				boolean res = canHaveParity(args[1]);
                return new Boolean(res);
            } else if (args[0] == 6) {
				// Drops the selector so that params holds one value per atom; setParity rejects it
				// unless its length equals the atom count.
				int[] params = new int[args.length-1];
				System.arraycopy(args, 1, params, 0, params.length);
				boolean res = setParity(params, false);
				return new Boolean(res);
			} else if (args[0] == 8) {
				int[] params = new int[args.length-1];
				System.arraycopy(args, 1, params, 0, params.length);
				boolean res = setParity(params, true);
				return new Boolean(res);
			} else if (args[0] == 7) {
				boolean res = resetParity();
				return new Boolean(res);
            } else if (args[0] == 10) {
                return new Long(lastGrinvCC);
            } else if (args[0] == 11) {
            	int index = args[1];
            	// ez exists only after the chirality calculation, so that calculation is run on
            	// demand; args[1] is a bond index.
            	if (!stereocalculated) stereogenicCenterCalculation();
            	return new Integer(ez[index]);
            }
    	} else if (obj instanceof MoleculeGraph) {
    		// Passing a molecule resets and rebuilds all instance state for it; the call returns
    		// null.
    		initMolecule((MoleculeGraph)obj);
    	} else if (obj instanceof Object[]) {
			Object[] args =(Object[])obj;
			// Object arrays work on the molecule in args[0] through static helpers. The MolAtom
			// and Integer forms also overwrite the ringCount field of the instance.
			MoleculeGraph input = (MoleculeGraph)args[0];
			if (args[1] instanceof MolAtom) {
				int dim = input.getDim();
				ringCount = new int[input.getAtomCount()];
                calculateRingCount(input, ringCount, null, null, null);
				MolAtom atom = (MolAtom)args[1];
				int m = ((Integer)args[2]).intValue();
				int parity = 0;
				// m = 1 asks for tetrahedral and m = 2 for allene local parity. Molecules with
				// dimension below 2 return the stored low three atom flag bits instead.
				if (m == 1) {
					parity = (dim < 2) ? (atom.getFlags() & 7)
									   : localParityTH(input, atom, ringCount, useOnlyFirstAtom);
				} else if (m == 2) {
					parity = (dim < 2) ? (atom.getFlags() & 7)
									   : localParityAL(input, atom, ringCount, useOnlyFirstAtom);
				}
				return new Integer(parity);
			} else if (args[1] instanceof Integer) {
				/* [0] = input mol
				 * [1] = atom index
				 * [2] = atom array
				 * [3] = boolean flag passed to getLocalChirality
				 */
				ringCount = new int[input.getAtomCount()];
				calculateRingCount(input, ringCount, null, null, null);
				int index = ((Integer)args[1]).intValue();
				if (args[2] instanceof int[] && args[3] instanceof Boolean) {
					int[] atoms = (int[])args[2];
					int[] order = (int[])args[2];
					boolean to_front = ((Boolean)args[3]).booleanValue();
					// Hydrogen data is built fresh for the input so getLocalChirality can rank
					// explicit and implicit hydrogens; to_front selects the topographical
					// ordering.
					int[] hinfo = new int[input.getAtomCount()];
					fillHydrogenInfo(hinfo, input);
					int extparity = getLocalChirality(input, index, atoms, order, ringCount, useOnlyFirstAtom, to_front, hinfo);
					return new Integer(extparity);
				}
				// Returned when args[2] or args[3] has an unexpected type.
				return null;
			} else if (args[1] instanceof Boolean) {
                // args[2] holds atom indexes (null for all atoms) and args[3] the target parities
                // aligned with them. The flag selects whether existing wedges are kept and
                // adjusted (true) or cleared and rebuilt (false).
                boolean reset = ((Boolean) args[1]).booleanValue();
                boolean res = setLocalParity(input, (int[]) args[2], (int[]) args[3], reset);
                return new Boolean(res);
			} else {
				// Any other second element clears stereo information: the atom parity flags in 0D,
				// the bond wedge flags in 2D; other dimensions are left alone.
				int dim = input.getDim();
				if (dim == 0) {
					for (int i = 0; i < input.getAtomCount(); i++) {
						input.getAtom(i).setFlags(0, 7);
					}
				} else if (dim == 2) {
					for (int i = 0; i < input.getBondCount(); i++) {
						input.getBond(i).setFlags(0, STEREO1_MASK);
					}
				}
			}
		} else if (obj instanceof Boolean) {
			// A bare Boolean switches the first-atom wedge mode.
			useOnlyFirstAtom(((Boolean)obj).booleanValue());
		}
		return null;
    }

    public static boolean[] asymmetricAtoms(MoleculeGraph mol) {
		// A throwaway instance is initialised only to read its stereoInfo. For molecules below
		// four atoms that array stays zero, so every entry comes back false.
		Parity p = new Parity();
		p.initMolecule(mol);
    	// natoms comes from the input while the flags belong to the working copy, so after S-group
    	// expansion the first natoms entries of the expanded numbering are read.
    	int natoms = mol.getAtomCount();
		boolean[] a = new boolean[natoms];
		int[] stereoinfo = p.stereoInfo;
		for (int i = 0; i < natoms; i++) {
			if ((stereoinfo[i] & ASYMMETRIC)  > 0) a[i] = true;
		}
		return a;
	}

	public static boolean[] chiralAtoms(MoleculeGraph mol) {
		int natoms = mol.getAtomCount();
		boolean[] a = new boolean[natoms];
		Parity p = new Parity();
		p.initMolecule(mol);
		int[] stereoinfo = p.stereoInfo;
		// Reads CHIRALCENTER after the topographic checks in initMolecule, which may already have
		// removed atoms with equivalent ligands.
		for (int i = 0; i < natoms; i++) {
			if ((stereoinfo[i] & CHIRALCENTER)  > 0) a[i] = true;
		}
		return a;
	}

	public void useOnlyFirstAtom(boolean value) {
        // The counter is bumped only on a real change, so callers polling modfunc operation 10 see
        // a difference exactly when the mode flipped.
        if (value != useOnlyFirstAtom) {
            useOnlyFirstAtom = value;
            lastGrinvCC++;
        }
    }

    public static boolean isTHParityLocalConditionFulfilled(MolAtom atom) {
        // Local test on the atom's own bonds and ligands, needing no ring or invariant data.
        // Hydrogen atoms, bond counts other than 3 or 4, two hydrogens, and bonds of type above 2
        // all fail.
        int atno = atom.getAtno();
		if (atno == 1) return false;
		int bondcount = atom.getBondCount();
		if (bondcount < 3 || bondcount > 4) return false;
		int implicitH = atom.getImplicitHcount();
		// Two implicit hydrogens are two equal ligands, so the atom cannot be a centre.
		if (implicitH > 1) return false;

		// A three-bonded atom without implicit hydrogen passes only as sulfur, or as nitrogen
		// whose twicesumbonds(true, false) is 6.
		if (bondcount == 3 && implicitH == 0 && atno != 16 &&
		   !(atno == 7 && atom.twicesumbonds(true, false) == 6)) {
		   return false;
		}

		int hcount = 0;
		// Sulfur and phosphorus may carry one double bond, and only to a terminal or charged
		// ligand. For other elements this loop rejects only bonds of type above 2.
		boolean is_relaxed = (atno == 16 || atno == 15);
		int numberOfDoubleBond = 0;
		MolAtom ligand;
		for (int i = bondcount-1; i >= 0; i--) {
			ligand = atom.getLigand(i);
			if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
				hcount++;
			}
			int type = atom.getBond(i).getType();
			if (type == 2) {
				numberOfDoubleBond++;
				if (is_relaxed) {
					if (numberOfDoubleBond > 1 ||
								ligand.getBondCount() != 1 &&
											ligand.getCharge() == 0) {
						return false;
					}
				}
			} else if (type > 2) {
				return false;
			}
        }
		// Implicit and explicit ordinary hydrogens together: with one implicit and one explicit
		// hydrogen the sum is 2 and the atom fails.
		if (implicitH + hcount > 1) return false;
		return true;
    }

    boolean canHaveParity(int index) {
    	// Below four atoms stereoInfo is never filled, so the answer is false without reading it.
    	if (mol.getAtomCount() < 4) return false;
    	return (stereoInfo[index] & PARITY_TYPEMASK) > 0;
    }

    int getParity(int index) {
		// Same guard as canHaveParity. 0D answers come from parity0D and all others from parity3D,
		// which initMolecule fills for 2D and 3D alike.
		if (mol.getAtomCount() < 4) return 0;
		if (mol.getDim() == 0) {
			return parity0D[index];
		} else {
			return parity3D[index];
		}
	}

    boolean resetParity() {
        // Rewrites the parities the molecule already has. In 2D this rebuilds all wedges from
        // scratch; dimension 1 writes atom flags; other dimensions return false.
        int[] arr = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++)
            arr[i] = getParity(i);
        int dim = mol.getDim();
        if (dim == 2) {
            return setParity2D(arr);
        } else if (dim == 1) {
            return setParity0D(arr);
        } else { /*do nothing*/
            return false;
        }
    }


    boolean setParity(int[] args, boolean wedgeMode) {
        // Marks every atom with a nonzero requested value as tetrahedral type, so canHaveParity
        // and the bond selection treat it as a parity atom. It does nothing when the lengths
        // differ.
        correctCanhaveparity(stereoInfo, args);

        if (args.length != mol.getAtomCount()) return false;
        // Any change invalidates the cached chiralities and E/Z values.
        stereocalculated = false;
        axchiralityCalculated = false;

        if (mol.getDim() == 0) {
            return setParity0D(args);
        } else if (mol.getDim() == 2) {
            boolean succ = true;
            boolean[] stereobonds = new boolean[mol.getBondCount()];
            int[] olduf = getBondFlags(mol);
			boolean[] bridgeatom = setBridgeAtoms(args, mol);
			// Wedge mode first tries to reach each atom's target by adjusting the wedges it
			// already has, atom by atom in index order, and stops at the first failure.
			if (wedgeMode) {
            	BitSet bs = new BitSet(mol.getBondCount());
	            int k = 0;
	            // The BitSet collects bonds already used as wedges, so later atoms pick different
	            // ones.
	            while (k < args.length && succ) {
	                succ = setParityUsingActualWedges(k, mol, args, stereoInfo, isRingBond,
                                                bridgeatom, atomInSmallestRing,
                                                stereobonds, ringCount, useOnlyFirstAtom, bs);
	                k++;
	            }
	            if (succ) {
	                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, stereobonds);
	                return true;
	            } else {
	                // After a failure, every chiral cluster whose current parities differ from the
	                // targets is rebuilt from scratch. Its wedges are cleared, candidate bonds
	                // ranked, wedge states searched by backtracking, and then second wedges added.
	                int[] atms;
	                Vector v = findChiralClusters(args);
	                for (int i = 0; i < v.size(); i++) {
	                	atms = (int[])v.elementAt(i);
	                	if (!isParityEqual(atms, args, mol)) {
	                    	clearWedges(mol, atms);
	                    	boolean[] issecondtrial = new boolean[atms.length];
                            MolBond[][] mb = setupStereoBonds(atms, bridgeatom, stereoInfo, ringCount, atomInSmallestRing, args,
                                              stereobonds, issecondtrial, mol, ctab, btab, useOnlyFirstAtom);
	                    	if (!setStereoAtoms(mb, atms, 0, args, mol, stereoInfo)) {
	                        	// An unsolvable cluster undoes all bond flags and orientation
	                        	// swaps recorded since the start of the call. It still syncs the
	                        	// original molecule before reporting failure.
	                        	restoreWedges(mol, olduf, stereobonds);
                                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
	                        	return false;
	                    	}
	                    	setupSecondWedge(issecondtrial, mb, atms, args, stereobonds, mol);
						}
					}
				}
				// Clusters that already match their targets keep their wedges.
				copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, stereobonds);
            	return true;
			} else return setParity2D(args);
		}
		// Dimensions other than 0 and 2 are not supported.
		return false;
	}

	static boolean setLocalParity(MoleculeGraph input, int[] index, int[] target,
								  boolean redefine) {
		int atno = input.getAtomCount();
		// With index null the targets cover every atom in order; otherwise target[i] belongs to
		// atom index[i].
		int len = index == null ? atno : index.length;
		if (len != target.length) return false;
		int dim = input.getDim();
		if (dim == 0) {
			for (int i = len-1; i >= 0; i--) {
				input.getAtom((index == null) ? i : index[i]).setFlags(
								target[i], 7);
			}
			return true;
		} else if (dim == 2) {
			// All-zero targets only clear the up/down flags of bonds starting at the listed atoms;
			// either-type bonds stay.
			if (allValueEquals(target, 0)) {
				resetUpDownFlags(index, input);
				return true;
			}

			boolean suc = true;
			int[] parity_type = new int[atno];
			int[] finalTarget = new int[atno];
			int[] startTarget = new int[atno];
			// startTarget keeps the current parity only for atoms with a parity type, so every
			// other atom is treated as having none.
			for (int i = atno-1; i >= 0; i--) {
				parity_type[i] = input.getParityType(i);
				int p = input.getLocalParity(i);
				finalTarget[i] = p;
				startTarget[i] = (parity_type[i] != 0) ? p : 0;
			}
			// finalTarget spans all atoms, so bond selection can see the intended parity of every
			// neighbour.
			if (index != null) {
				for (int i = 0; i < len; i++) finalTarget[index[i]] = target[i];
			} else {
				finalTarget = target;
			}

			// After calculateRingCount, bondVisited marks the ring bonds; the locate methods
			// receive it as their handled-bond table.
			boolean[] bondVisited = new boolean[input.getBondCount()];
			int[] atomInSmallestRing = new int[atno];
			int[] ringCount = new int[atno];
			calculateRingCount(input, ringCount, bondVisited, atomInSmallestRing, null);
			boolean[] bridgeatom = setBridgeAtoms(finalTarget, input);
			int[][] ctab = input.getCtab();
			// Redefine mode keeps what is already right. Atoms are visited from last to first, and
			// bs collects chosen bonds so that one bond is not wedged for two atoms.
			if (redefine) {
				BitSet bs = new BitSet(input.getBondCount());
				for (int i = len-1; i >= 0; i--) {
					int ind = index == null ? i : index[i];
					MolAtom atom = input.getAtom(ind);
					int current = startTarget[ind];
					int targ = finalTarget[ind];
					MolBond bond = null;
					MolBond other = null;
					if (targ != current) {
						// An atom without parity needs a newly chosen bond; one with a different
						// parity first tries changeOneWedge on its existing wedge.
						if (current == 0) {
							bond = locateFirstBondForParitySettings(input, ind, ctab,
										parity_type, bondVisited, bridgeatom,
										atomInSmallestRing, finalTarget, redefine, bs);
							if (bond != null) {
								bs.set(input.indexOf(bond));
								suc = setWedgeLocal(bond, targ, current, atom, ringCount, input);
							} else {
								suc = false;
								break;
							}
						} else {
							bond = changeOneWedge(atom, targ, input, ringCount);
							suc = bond != null;
						}
						if (null != bond) {
							other = null;
							// A four-connected atom with definite parity gets a second wedge,
							// which setWedgeLocal steps until the parity matches; the result of
							// that step is not checked.
							if (atom.getBondCount() == 4 && targ != 0 &&
													targ != 3) {
								other = locateNextBondForParitySettings(input, bond,
											ind, ctab, parity_type, bondVisited,
											bridgeatom, atomInSmallestRing,
											null, bs);
							}
							if (other != null) {
								bs.set(input.indexOf(other));
								setWedgeLocal(other, targ, current, atom, ringCount, input);
							}
						}
					} else {
						// Parity already right with a single wedge: a four-connected atom still
						// gets a second supporting wedge.
						if (targ > 0 && targ != 3 && numberOfWedgeSet(atom, true) == 1) {
							bond = getWedge(atom);
							if (bond != null) {
								other = null;
								if (atom.getBondCount() == 4) {
									other = locateNextBondForParitySettings(input, bond,
												ind, ctab, parity_type, bondVisited,
												bridgeatom, atomInSmallestRing,
												null, bs);
								}
								if (other != null) {
									bs.set(input.indexOf(other));
									setWedgeLocal(other, targ, current, atom, ringCount, input);
								}
							}
						}
					}
					if (!suc) break;
				}

			} else {
				// Rebuild mode: the wedges of the listed atoms are cleared, and each atom receives
				// bonds chosen purely by priority.
				resetUpDownFlags(index, input);
				BitSet bs = new BitSet(input.getBondCount());
				for (int i = len-1; i >= 0; i--) {
					int ind = index == null ? i : index[i];
					MolAtom atom = input.getAtom(ind);
					// Bonds were just cleared, so setWedgeLocal starts from no parity.
					int current = 0;
					int targ = finalTarget[index == null ? i : index[i]];
					MolBond bond = null;
					MolBond other = null;
					bond = locateBondAccordingToPriority(input, null, atom, ind, ctab,
								parity_type, bondVisited,
								bridgeatom, atomInSmallestRing,
								null, bs);
					if (bond != null) {
						bs.set(input.indexOf(bond));
						suc = setWedgeLocal(bond, targ, current, atom, ringCount, input);
						if (null != bond) {
							other = null;
							if (atom.getBondCount() == 4 && targ != 0 &&
													targ != 3) {
								other = locateNextBondForParitySettings(input, bond,
											ind, ctab, parity_type, bondVisited,
											bridgeatom, atomInSmallestRing,
											null, bs);
							}
							if (other != null) {
								bs.set(input.indexOf(other));
								setWedgeLocal(other, targ, current, atom, ringCount, input);
							}
						}
					} else {
						suc = false;
						break;
					}
					if (!suc) break;
				}
			}
			// Any failure falls back to a global rebuild that clears all wedges and solves every
			// chiral cluster with backtracking.
			if (!suc) {
				suc = recursive2DLocalParitySet(input, finalTarget, parity_type,
									bridgeatom, ringCount);
			}
			return suc;
		}
		return false;
	}

    /**
     * Adjusts the wedges of atom i toward parity[i], starting from its current wedges. It either
     * re-steps them or clears one chosen bond and steps it, adding a second wedge on
     * four-connected atoms. Returns false when no suitable bond exists or stepping cannot reach
     * the target.
     */
    static boolean setParityUsingActualWedges(int i, MoleculeGraph mol, int[] parity,
                                              int[] stereoinfo, boolean[] isringbond,
                                              boolean[] bridgeatoms, int[] atomInSmallestRing,
                                              boolean[] stereobonds, int[] ringcount,
                                              boolean onefirstatom, BitSet sameparitybond) {
        MolAtom a = mol.getAtom(i);
        int[][] ctab = mol.getCtab();
        int targ = parity[i];
        // Unknown parity 3 is compared as no parity on both sides.
        targ = targ == 3 ? 0 : targ;
        int current = mol.getLocalParity(i);
        current = current == 3 ? 0 : current;
        if (targ != current) {
            // flipWedges returns false in every case, so after re-stepping the existing wedges the
            // method still goes on to locate a bond.
            if (onefirstatom && flipWedges(i, targ, mol)) {
                return true;
            }
            MolBond bond = locateFirstBondForParitySettings(mol, i, ctab, stereoinfo,
                        isringbond, bridgeatoms, atomInSmallestRing, parity,
                        onefirstatom, sameparitybond);
            // Without first-atom mode a differing parity is reported as failure, which makes the
            // caller rebuild the cluster.
            if (bond == null || !onefirstatom) return false;
            sameparitybond.set(mol.indexOf(bond));
            MolBond bond2 = null;
            // Only four-connected atoms with a definite target get a second bond; a zero target
            // only clears the first one.
            if (a.getBondCount() == 4 && targ != 0) {
                bond2 = locateNextBondForParitySettings(mol, bond, i, ctab, stereoinfo,
                             isringbond, bridgeatoms, atomInSmallestRing,
                             parity, sameparitybond);
            }
            // setWedge orients the bond away from the atom and records the swap in stereobonds, so
            // it can be undone.
            if (!setWedge(i, bond, targ, mol, stereobonds)) {
                return false;
            }
            if (null != bond2) {
                sameparitybond.set(mol.indexOf(bond2));
                // forceStepping makes the second bond start from a stepped state, instead of
                // accepting the parity the first wedge already produced with this bond unflagged.
                if (!setWedge(i, bond2, targ, mol, stereobonds, true)) {
                    return false;
                }
            }
        } else {
            // Parity already right: if exactly one wedge counts, a four-connected atom gets a
            // second one, and its step result is not checked.
            if (targ > 0 && numberOfWedgeSet(a, onefirstatom) == 1) {
                MolBond bond = getWedge(a);
                if (bond != null && onefirstatom) {
                    MolBond bond2 = null;
                    if (a.getBondCount() == 4) {
                        bond2 = locateNextBondForParitySettings(mol, bond, i, ctab,
                                                                stereoinfo, isringbond, bridgeatoms,
                                                                atomInSmallestRing, parity, sameparitybond);
                    }
                    if (bond2 != null) {
                        sameparitybond.set(mol.indexOf(bond2));
                        setWedgeLocal(bond2, targ, current, a, ringcount, mol);
                    }
                }
            }
        }
        return true;
    }

    static boolean flipWedges(int atomindex, int target, MoleculeGraph mol) {

    	MolAtom atom = mol.getAtom(atomindex);
    	int length = 0;
    	int c = atom.getBondCount();
    	int[] temp = new int[c];

    	for (int i = 0; i < c; i++) {
    		MolBond bond = atom.getBond(i);
    		if (isUpDownBond(bond, atom)) {
    			temp[length] = i;
    			bond.setFlags(0, STEREO1_MASK);
    			length++;
    		}
    	}
    	int[] bondsindex = new int[length];
    	System.arraycopy(temp, 0, bondsindex, 0, length);
    	for (int i = 0; i < length; i++) {
    		MolBond b = atom.getBond(bondsindex[i]);
    		setWedge(atomindex, b, target, mol, null, true);
    	}
    	return false;
    }

    static boolean recursive2DLocalParitySet(MoleculeGraph mol, int[] target, int[] parity_type,
											 boolean bridgeatom[], int[] ringcount) {
		resetUpDownFlags(mol);
        int[][] ctab = mol.getCtab();
        BondTable btab = mol.getBondTable();
        int len = target.length;
        int[] tmpparity = new int[len];
        boolean[] done = new boolean[len];
		for (int m = 0; m < len; m++) {
			int targ = target[m];
			// done keeps an atom from starting a second cluster after it has joined one; targets 0
			// and 3 never start one.
			if (!done[m] && targ != 0 && targ != 3) {
				int[] chiralcluster = findChiralClusters(target, m, mol, ctab);
                for (int i = 0; i < chiralcluster.length; i++) {
					done[chiralcluster[i]] = true;
				}
				boolean[] issecondtrial = new boolean[chiralcluster.length];
                MolBond[][] mb = setupStereoBonds(chiralcluster, bridgeatom, parity_type,
									  ringcount, ringcount, target, null, issecondtrial,
									  mol, ctab, btab, true);
				// tmpparity only receives the HASWEDGE bits that setStereoAtoms writes. The first
				// unsolvable cluster ends the method without restoring flags.
				if (!setStereoAtoms(mb, chiralcluster, 0, target, mol, tmpparity)) {
					return false;
				}
				setupSecondWedge(issecondtrial, mb, chiralcluster, target, null, mol);
            }
		}
		return true;
    }

    static int numberOfWedgeSet(MolAtom a, boolean onefirstatom) {
		// Counts bonds with any stereo flag, either included; in first-atom mode only bonds whose
		// first atom is a are counted.
		int c = 0;
		for (int i = a.getBondCount()-1; i >= 0; i--) {
			MolBond b = a.getBond(i);
			if ((b.getFlags() & STEREO1_MASK) != 0) {
				if (onefirstatom) {
					if (b.getAtom1() == a) c++;
				} else c++;
			}
		}
		return c;
	}

	static MolBond changeOneWedge(MolAtom a, int target, MoleculeGraph mol, int[] ringcount) {
		// Changes the wedge found by getWedge and returns it only when localParityTH in first-atom
		// mode then equals target exactly; otherwise returns null.
		MolBond bond = getWedge(a);
		if (bond == null) return null;
		int uf = bond.getFlags() & STEREO1_MASK;
		// An either bond is tried as up, and if that misses, as down.
		if (uf == BOND_EITHER) {
			bond.setFlags(BOND_UP, STEREO1_MASK);
			if (localParityTH(mol, a, ringcount, true) == target) return bond;
			bond.setFlags(BOND_DOWN, STEREO1_MASK);
		} else {
			if (target == 0) {
				bond.setFlags(0, STEREO1_MASK);
			} else if (target == 3) {
				bond.setFlags(BOND_EITHER, STEREO1_MASK);
				return bond;
			} else {
				// XOR with 48 swaps up and down: 16 ^ 48 = 32 and 32 ^ 48 = 16.
				bond.setFlags(uf ^ STEREO1_MASK, STEREO1_MASK);
			}
		}
		int l = localParityTH(mol, a, ringcount, true);
		if (l == target) return bond;
		else return null;
	}

    /**
     * Scans from the last bond down, so the highest-indexed flagged bond starting at a1 is
     * returned; either bonds count as well.
     */
    static MolBond getWedge(MolAtom a1) {
        // check bonds, if any of it has up or down flags (0x30) set
        for (int i = a1.getBondCount() - 1; i >= 0; --i) {
            MolBond b = a1.getBond(i);
            if (b.getAtom1() == a1 && (b.getFlags() & 0x30) != 0) {
                return b;
            }
        }
        return null;
    }

    /**
     * Clears the wedge. For parity 1 or 2 it orients the bond to start at ma and steps its wedge
     * state until localParityTH in first-atom mode matches, reading 3 as 0. Parity 3 makes the
     * bond either.
     */
    static boolean setWedgeLocal(MolBond wedge, int parity, int idx, MolAtom ma, int[] checkParity, MoleculeGraph mol) {
        // reset all wedges
        wedge.setFlags(0, 0x30);
        if (parity == 0) {
            // no wedge on chiral atom
            return true;
        } else if (parity != 3) { // neither parity, nor puckered
            boolean succeeded = false, tryagain = true;
            // The wedge counts for ma in first-atom mode only when ma is its first atom.
            if (wedge.getAtom1() != ma) wedge.swap();
            while (tryagain && !succeeded) {
                // Stepping stops when stepWedge reports no further state, so a failure means every
                // state was tried.
                tryagain = wedge.stepWedge();
                int p1 = localParityTH(mol, ma, checkParity, true);
                if (p1 == 3) p1 = 0; // if puckered is interpreted same as no parity
                succeeded = (parity == p1);
            }
            return succeeded;
        } else { // puckered
            // set both bonds pointing towards to chiral atom
            wedge.setFlags(0x30, 0x30);
        }
        return true;
    }

    static boolean isParityEqual(final int[] indices, int[] checkParity, MoleculeGraph mol) {
        // Compares the requested and the actual local parity of each listed atom, treating 3 as 0
        // on both sides.
        for (int i = 0; i < indices.length; ++i) {
            int index = indices[i];
            int p = checkParity[index];
            if (p == 3) p = 0; // treat puckered as no parity
            int p1 = mol.getLocalParity(index);
            if (p1 == 3) p1 = 0;
            if (p != p1) {
                return false;
            }
        }
        return true;
    }

    static void clearWedges(MoleculeGraph mg, int[] cluster) {
        // Unlike resetUpDownFlags, this also clears either bonds, and it clears every bond
        // touching a cluster atom whichever end comes first.
        for (int i = 0; i < cluster.length; ++i) {
            MolAtom ma = mg.getAtom(cluster[i]);
            for (int j=0; j < ma.getBondCount(); j++) {
                MolBond mb = ma.getBond(j);
                mb.setFlags(0, 0x30);
            }
        }
    }

    boolean setParity0D(int[] par) {
        // Writes the low three flag bits of each atom, then copies them to the original.
        if (par.length != mol.getAtomCount()) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setFlags(par[i], 7);
        }

        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        return true;
    }

    boolean setParity2D(int[] parities) {
        // Rebuilds every wedge: clears flags, groups parity atoms into clusters and solves each by
        // backtracking. A failing cluster returns all bonds to the flags saved right after
        // clearing, which also discards clusters already solved.
        if ((parities.length != mol.getAtomCount()) || (mol.getAtomCount() < 4)) {
            return false;
        }
        correctCanhaveparity(stereoInfo, parities);
        // After clearing only either bonds remain flagged, so HASWEDGE below ends up set only for
        // atoms touching one.
        resetUpDownFlags(mol);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).hasWedgedBond()) {
                stereoInfo[i] |= 0x20;
            } else {
                stereoInfo[i] &= ~0x20;
            }
        }
        MoleculeGraph mg = mol;
        Vector clusters = findChiralClusters(parities);
        boolean[] bridgeAtoms = setBridgeAtoms(parities, mg);

        // Records which bonds were swapped during orientation, so restoreWedges and
        // copyInfoToOriginal can undo or mirror them.
        boolean[] wedgedBonds = new boolean[mg.getBondCount()];
        int[] bondFlags = getBondFlags(mg);
        for (int j = 0; j < clusters.size(); j++) {
            int[] chiralCluster = (int[]) clusters.elementAt(j);
            boolean[] canChangePar = new boolean[chiralCluster.length];
            MolBond[][] bonds = setupStereoBonds(chiralCluster, bridgeAtoms,
                    stereoInfo, ringCount,
                    atomInSmallestRing,
                    parities, wedgedBonds,
                    canChangePar, mg, ctab, btab, this.useOnlyFirstAtom);

            boolean succeeded = setStereoAtoms(bonds, chiralCluster, 0, parities, mg, stereoInfo);

            if (!succeeded) {
                restoreWedges(mg, bondFlags, wedgedBonds);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            // Second wedges are added only after the cluster is solved, and their success is not
            // checked.
            setupSecondWedge(canChangePar, bonds, chiralCluster, parities, wedgedBonds, mg);
        }
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, wedgedBonds);
        return true;
    }

    // clears the up/down flags of all bonds except those having both flags set
    static void resetUpDownFlags(MoleculeGraph mg) {
        int ac = mg.getBondCount();
        for (int i = ac - 1; i >= 0; --i) {
            MolBond bond = mg.getBond(i);
            // Both flags set marks an either bond, and it is kept.
            if ((bond.getFlags() & 0x30) != 0x30) {
                bond.setFlags(0, 0x30);
            }
        }
    }

    static void resetUpDownFlags(int[] cluster, MoleculeGraph mg) {
        // null means the whole molecule. Otherwise only bonds whose first atom is listed are
        // cleared, since only those count as wedges in first-atom mode.
        if (cluster == null) {
            resetUpDownFlags(mg);
        } else {
            BitSet clust = new BitSet();
            for (int i = 0; i < cluster.length; ++i) {
                clust.set(cluster[i]);
            }
            int ac = mg.getBondCount();
            for (int i = ac - 1; i >= 0; --i) {
                MolBond bond = mg.getBond(i);
                if (clust.get(mg.indexOf(bond.getAtom1()))) {
                    if ((bond.getFlags() & 0x30) != 0x30) {
                        bond.setFlags(0, 0x30);
                    }
                }
            }
        }
    }

    boolean setParity(int atomIndex, int chParity) {
        // Changes the parity of one atom: the atom flags directly in 0D, or the wedges of the
        // cluster around it in 2D. Other dimensions return true without any change.
        if (mol.getAtomCount() < 4) {
            return false;
        }
        this.stereocalculated = false;
        this.axchiralityCalculated = false;
        if (mol.getDim() == 0) {
            mol.getAtom(atomIndex).setFlags(chParity, 7);
            // Marks HASPARITYVALUE, so the atom is ordered in calculateTHChirality, then calls
            // incGrinvCCOnly on the working graph.
            stereoInfo[atomIndex] |= 0x200;
            mol.incGrinvCCOnly();
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
            return true;
        } else if (mol.getDim() == 2) {
            int p0 = getParity(atomIndex);
            // An unchanged parity returns early without touching any wedge.
            if (p0 == chParity) {
                return true;
            }
            // The full parity vector with the one changed entry lets the cluster search and bond
            // selection see every neighbour's parity.
            int[] par = new int[mol.getAtomCount()];
            for (int i = 0; i < mol.getAtomCount(); i++) {
                par[i] = getParity(i);
            }
            par[atomIndex] = chParity;
            int[] chiralCluster = findChiralClusters(par, atomIndex, mol, ctab);
            for (int i = 0; i < chiralCluster.length; ++i) {
                MolAtom ma = mol.getAtom(chiralCluster[i]);
                // Clears the cluster atoms' own up/down flags, keeping either bonds, and refreshes
                // HASWEDGE for them.
                for (int j = 0; j < ma.getBondCount(); ++j) {
                    MolBond b = ma.getBond(j);
                    if ((b.getFlags() & 0x30) != 0x30) {
                        b.setFlags(0, 0x30);
                    }
                }
                if (mol.getAtom(chiralCluster[i]).hasWedgedBond()) {
                    stereoInfo[chiralCluster[i]] |= 0x20;
                } else {
                    stereoInfo[chiralCluster[i]] &= ~0x20;
                }
            }
            boolean[] bridgeAtoms = setBridgeAtoms(par, mol);
            boolean[] wedgedBonds = new boolean[mol.getBondCount()];
            int[] bondFlags = getBondFlags(mol);
            boolean[] canChangePar = new boolean[chiralCluster.length];
            MolBond[][] bonds = setupStereoBonds(chiralCluster, bridgeAtoms,
                    stereoInfo, ringCount,
                    atomInSmallestRing,
                    par, wedgedBonds,
                    canChangePar, mol, ctab, btab, this.useOnlyFirstAtom);
            boolean succeeded = setStereoAtoms(bonds, chiralCluster, 0, par, mol, stereoInfo);

            if (!succeeded) {
                restoreWedges(mol, bondFlags, wedgedBonds);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            setupSecondWedge(canChangePar, bonds, chiralCluster,
                    par, wedgedBonds, mol);

            // Afterwards HASPARITYVALUE reflects the parity reached: set for 1 or 2, cleared
            // otherwise.
            int p;
            for (int i = 0; i < chiralCluster.length; ++i) {
                p = mol.getLocalParity(chiralCluster[i]);
                stereoInfo[chiralCluster[i]] &= ~0x200;
                if (p == 1 || p == 2) {
                    stereoInfo[chiralCluster[i]] |= 0x200;
                }
            }

            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, wedgedBonds);
        }
        return true;
    }

    static int[] findChiralClusters(int[] parity,
    		int atomIndex, MoleculeGraph mg, int[][] ctab) {
        // count is -1 for atoms that cannot join a cluster (no definite parity); otherwise it is
        // the number of neighbours with positive parity, 3 included.
        int[] count = new int[mg.getAtomCount()];
        int[] chiralAtoms = null;
        int j;
        for (int i = 0; i < count.length; i++) {
            if (parity[i] > 0 && parity[i] != 3) {
                count[i] = 0;
                for (j = 0; j < ctab[i].length; j++) {
                    if (parity[ctab[i][j]] > 0) {
                        count[i]++;
                    }
                }
            } else {
                count[i] = -1;
            }
        }
        // Seeds the cluster with atomIndex whatever its own parity, and marks it so it is not
        // added twice.
        count[atomIndex] = -1;
        chiralAtoms = new int[1];
        chiralAtoms[0] = atomIndex;
        // chiralAtoms grows inside the loop and the bound is re-read on each pass, so this is a
        // breadth-first walk over adjacent atoms with definite parity.
        for (int i = 0; i < chiralAtoms.length; i++) {
            chiralAtoms = findChiralAtoms(i, count, chiralAtoms, ctab);
        }
        return chiralAtoms;
    }

    Vector<int[]> findChiralClusters(int[] parity) {
        // Splits all atoms with definite parity into connected clusters, each started at the
        // remaining atom with the most parity neighbours. Example: atoms 2 and 5 bonded with
        // parities 1 and 2, plus an isolated atom 7 with parity 1, give counts 1, 1 and 0, so the
        // clusters are {2, 5} and then {7}.
        Vector<int[]> clusters = new Vector<int[]>();
        int[] count = new int[mol.getAtomCount()];
        int[] chiralAtoms = null;
        int j, maxIndex;
        for (int i = 0; i < count.length; i++) {
            if (parity[i] > 0 && parity[i] != 3) {
                count[i] = 0;
                for (j = 0; j < ctab[i].length; j++) {
                    if (parity[ctab[i][j]] > 0) {
                        count[i]++;
                    }
                }
            } else {
                count[i] = -1;
            }
        }
        // findMaxNu returns the first index with the largest count above -1, and -1 once every
        // atom is marked.
        while ((maxIndex = findMaxNu(count)) > -1) { //find max with nu
            count[maxIndex] = -1; //let's mark it
            //create cluster with maxIndex
            chiralAtoms = new int[1];
            chiralAtoms[0] = maxIndex;
            for (int i = 0; i < chiralAtoms.length; i++) {
                chiralAtoms = findChiralAtoms(i, count, chiralAtoms, ctab);
            }
            clusters.addElement(chiralAtoms);
        }
        return clusters;
    }

    static int[] findChiralAtoms(int in, int[] count, int[] chiralAtoms, int[][] ctab) {
        // Appends the unmarked neighbours of chiralAtoms[in] and marks them -1, so each atom ends
        // up in at most one cluster.
        int ai = chiralAtoms[in];
        int j, l = 0;
        for (j = 0; j < ctab[ai].length; j++) {
            if (count[ctab[ai][j]] > -1) {
                l++;
            }
        }
        int[] newchiralAtoms = new int[chiralAtoms.length + l];
        System.arraycopy(chiralAtoms, 0, newchiralAtoms, 0, chiralAtoms.length);
        int runner = 0;
        for (j = 0; j < ctab[ai].length; j++) {
            int k = ctab[ai][j];
            if (count[k] > -1) {
                count[k] = -1;
                newchiralAtoms[chiralAtoms.length + runner] = k;
                runner++;
            }
        }
        return newchiralAtoms;
    }

    // marks the atoms having more than one neighbor with parity
    static boolean[] setBridgeAtoms(int[] parity, MoleculeGraph mg) {
        // Any positive parity counts, unknown 3 included; bridge atoms get priority when wedge
        // bonds are chosen.
        boolean[] bridgeAtoms = new boolean[mg.getAtomCount()];
        int[][] ctab = mg.getCtab();
        for (int i = 0; i < mg.getAtomCount(); i++) {
            int count = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (parity[ctab[i][j]] > 0) {
                    count++;
                }
            }
            if (count > 1) {
                bridgeAtoms[i] = true;
            }
        }
        return bridgeAtoms;
    }

    static MolBond[][] setupStereoBonds(int[] cluster, boolean[] bridgeAtoms,
            int[] stereoInfo,
            int[] ringCount, int[] atomInSmallestRing,
            int[] parity, boolean[] wedgedBonds,
    		boolean[] canChangePar, MoleculeGraph mg, int[][] ctab,
            BondTable btab, boolean onlyFirst) {
        MolBond[][] bonds = null;
        MolAtom ma;
        int bidx, acount, i, j, bondcount, neighborcount;
        bonds = new MolBond[cluster.length][];
        boolean[] sface = new boolean[mg.getBondCount()];
        for (int k = 0; k < cluster.length; k++) {
            i = cluster[k];
            ma = mg.getAtom(i);
            int[] c = ctab[i];
            acount = 0;
            bondcount = ma.getBondCount();
            int[] tmpcount = new int[bondcount];
            neighborcount = 0;
            for (j = 0; j < c.length; j++) {
                bidx = btab.getBondIndex(i, c[j]);
                // Only single bonds qualify. Unless onlyFirst is set, bonds to neighbours whose
                // parity is unknown (3) are skipped as well.
                if (ma.getBond(j).getType() == 1 && !sface[bidx] && (onlyFirst || parity[c[j]] != 3)) {
                    tmpcount[acount++] = j;
                    sface[bidx] = true;
                }
                // neighborcount counts neighbours outside any ring.
                if (ringCount[c[j]] == 0) {
                    neighborcount++;
                }
            }
            int g[] = new int[acount];
            System.arraycopy(tmpcount, 0, g, 0, acount);

            // reorder the candidate bonds in place
            rearrangeBondBasedOnAtno(mg, g, rearrangeSmallestRingBond(mg, g, rearrangeBridgeBond(mg, g, rearrangeBondBasedOnAtno(mg, g, rearrangeBondToTerminal(mg, g, 0, ma, c, stereoInfo),  ma, c, stereoInfo, ringCount, true, onlyFirst),  ma, c, stereoInfo, bridgeAtoms),  ma, c, stereoInfo, atomInSmallestRing),  ma, c, stereoInfo, ringCount, false, onlyFirst);

            // Orienting each candidate to start at the atom makes its wedge count for it; swaps
            // are recorded in wedgedBonds.
            for (j = 0; j < acount; j++) {
                swapBond(ma, ma.getBond(g[j]), btab.getBondIndex(i, c[g[j]]), wedgedBonds);
            }
            MolBond[] mb = new MolBond[acount];
            for (j = 0; j < acount; j++) {
                mb[j] = ma.getBond(g[j]);
            }
            bonds[k] = mb;
            // A second wedge is allowed only for four-connected atoms with definite parity that
            // have more than one non-ring neighbour.
            canChangePar[k] = (parity[i] != 3) && (c.length == 4) && (neighborcount > 1);
        }
        return bonds;
    }

    static boolean setupSecondWedge(boolean[] canChangePar, MolBond[][] bonds, int[] cluster, int[] parity,
    		boolean[] wedgedBonds, MoleculeGraph mg) {
        boolean succeeded = true;
        for (int k = cluster.length - 1; k >= 0; --k) {
            // Atoms not allowed a second wedge, or with a single candidate, are skipped.
            if (!canChangePar[k] || bonds[k].length <= 1) {
                continue;
            }
            boolean tryagain, psucceeded;
            MolBond wedge = bonds[k][0];
            MolBond mb = bonds[k][1];
            // Only the case of a wedged first candidate and an unflagged second one is handled.
            if ((wedge.getFlags() & 0x30) == 0 ||
                    (mb.getFlags() & 0x30) != 0) {
                continue;
            }
            tryagain = true;
            psucceeded = false;
            // The second bond is oriented to start at the cluster atom, with its swap recorded,
            // before stepping.
            swapBond(mg.getAtom(cluster[k]), mb, mg.indexOf(mb), wedgedBonds);
            while (tryagain && !psucceeded) {
                tryagain = mb.stepWedge();
                psucceeded = parityCheck(k, cluster, parity, mg);
            }
            succeeded = succeeded & psucceeded;
        }
        return succeeded;
    }

    static boolean setStereoAtoms(MolBond[][] bonds, int[] cluster, int position, int[] parity,
            MoleculeGraph mol, int[] stereoInfo) {
        MolBond[] mb = bonds[position];
        boolean b1 = true;
        while (true) {
            if (parityCheck(position, cluster, parity, mol)) {
                if (position + 1 < cluster.length) {
                    b1 = setStereoAtoms(bonds, cluster, position + 1, parity,
                            mol, stereoInfo);
                }
                if (b1) {
                    return true;
                }
            }
            if (!MolBond.stepWedge(mb)) {
                stereoInfo[cluster[position]] &= ~0x20;
                return false;
            } else {
                stereoInfo[cluster[position]] |= 0x20;
            }
        }
    }

    int getChirality(int atomIndex) {
        if (mol.getAtomCount() < 4) {
            return 0;
        }
        if (mol.getAtom(atomIndex).getBondCount() == 2) {
            return getAlleneLikeChirality(atomIndex);
        }
        stereogenicCenterCalculation();
        if (mol.getDim() != 2) {
            return (stereoInfo[atomIndex] & 8) > 0 ? chirality[atomIndex] : 0;
        }
        // in 2D a center without wedge is reported as 3
        return (stereoInfo[atomIndex] & 8) > 0 ? ((stereoInfo[atomIndex] & 0x20) > 0 ? chirality[atomIndex] : 3) : 0;
    }

    boolean setChirality(int atomIndex, int newChirality) {
        int current = getChirality(atomIndex);
        if (mol.getDim() <= 2) {
            if (current == newChirality) {
                return true;
            }
            if ((newChirality & 0x18) != 0 && newChirality != 24) {
                int parity = getParity(atomIndex);
                boolean succeeded;
                if ((current & 0x18) != 0) {
                    // invert the current parity
                    succeeded = setParity(atomIndex, parity ^ 3);
                } else {
                    succeeded = setParity(atomIndex, 1);
                    if (getChirality(atomIndex) != newChirality) {
                        succeeded = setParity(atomIndex, 2);
                    }
                }
                if (getChirality(atomIndex) != newChirality) {
                    setParity(atomIndex, 0);
                    succeeded = false;
                }
                return succeeded;
            }
            return setParity(atomIndex, newChirality);
        }
        return false;
    }

    private void stereogenicCenterCalculation() {
        if (!this.stereocalculated) {
            this.arommol = (MoleculeGraph)mol.clone();
            arommol.aromatize();
            replaceDoubleBondsForTH(arommol);

            fillHydrogenInfo(hydrogenInfo, arommol);

            int atomCount = arommol.getAtomCount();
            int bondCount = arommol.getBondCount();

            ez = new int[bondCount];
            int[] griv = new int[atomCount];
            arommol.getGrinv(griv, 9);
            int[] thcands = new int[atomCount];
            int[] possibleThCandidates = new int[atomCount];
            int thCands = 0;
            int noRc = 0;

            for (int i = 0; i < atomCount; ++i) {
                if ((stereoInfo[i] & 8) > 0 && bondConditionForParity(arommol.getAtom(i))) {
                    if (hasEqualGriv(ctab[i], griv)) {
                        possibleThCandidates[noRc++] = i;
                    } else {
                        thcands[thCands++] = i;
                    }
                }
            }
            int[] tmp = new int[thCands];
            System.arraycopy(thcands, 0, tmp, 0, thCands);
            int[] thCenters = tmp;
            int[] candidatesWithEqGriv = new int[noRc];
            System.arraycopy(possibleThCandidates, 0, candidatesWithEqGriv, 0, noRc);

            int ezcandc = 0;
            int ezcandwonly1c = 0;
            boolean[] eztest = new boolean[2];
            int[] tmp2;

            int[] smallestRings = arommol.getSmallestRingSizeForIdx();

            for (int i = 0; i < bondCount; ++i) {
                MolBond mb = arommol.getBond(i);
                int type = mb.getType();
                //can be a candidate
                if (type == 2 || type == 4 || type == 7) {
                    eztest[0] = false;
                    eztest[1] = false;
                    MolAtom ma1 = mb.getAtom1();
                    MolAtom ma2 = mb.getAtom2();
                    int idx1 = arommol.indexOf(ma1), idx2 = arommol.indexOf(ma2);
                    int sr1 = smallestRings[idx1], sr2 = smallestRings[idx2];
                    if (checkLigandAndBonds(ma1, ctab[idx1], idx2, 0, eztest, griv, hydrogenInfo, idx1)
                            && checkLigandAndBonds(ma2, ctab[idx2], idx1, 1, eztest, griv, hydrogenInfo, idx2)
                            && (sr1 == 0 || sr1 >= 8 || sr2 == 0 || sr2 >= 8)) {
                        // the atom buffers are reused for the bond candidates
                        if (eztest[0] && eztest[1]) {
                            thcands[ezcandc++] = i;
                        } else {
                            possibleThCandidates[ezcandwonly1c++] = i;
                        }
                    }
                }
            }
            tmp = new int[ezcandc];
            System.arraycopy(thcands, 0, tmp, 0, ezcandc);
            int[] ezcands = tmp;
            tmp2 = new int[ezcandwonly1c];
            System.arraycopy(possibleThCandidates, 0, tmp2, 0, ezcandwonly1c);
            int[] ezcandsWithEqGriv = tmp2;

            calculateTHChirality(arommol, thCenters, ctab, stereoInfo, ringCount, this.useOnlyFirstAtom, chirality, null, hydrogenInfo);

            int[] ranks = new int[atomCount];
            calculateEZ(arommol, ezcands, ctab, null, ranks, ez, hydrogenInfo, stereoInfo);

            boolean reiterate;
            do {
                reiterate = calculateTHChirality(arommol, candidatesWithEqGriv, ctab, stereoInfo, ringCount, this.useOnlyFirstAtom, chirality, ranks, hydrogenInfo);
                reiterate |= calculateEZ(arommol, ezcandsWithEqGriv, ctab, chirality, ranks, ez, hydrogenInfo, stereoInfo);
            } while (reiterate);
            closeSgroups(this.mol);
        }
        stereocalculated = true;
    }

    /////////////////////////////
    // chirality calculation
    /////////////////////////////

    private static boolean calculateTHChirality(MoleculeGraph mol, int[] cand, int[][] ctab,
            int[] stereoInfo, int[] ringCount, boolean useOnlyFirst,
            int[] chirality,
            int[] ranks, int[] hydrogenInfo) {
        boolean calcAgain = false;
        int i = 0;
        boolean[] trval = new boolean[1];
        int dim = mol.getDim();
        while (i < cand.length) {
            trval[0] = false;
            int idx = cand[i];
            if (idx >= 0) {
                int[] neighbors = ctab[idx];
                int ch = 0;
                if (!hasAmbiguousLigand(neighbors, mol)) {
                    int[] neworder = null;
                    if ((stereoInfo[idx] & 0x200) > 0) {
                        if (ranks == null) {
                            neworder = orderCIPConstitutional(neighbors, idx, mol, hydrogenInfo); //constitutional
                        } else {
                            neworder = orderCIPTopographical(neighbors, idx, mol, chirality, ranks, trval, hydrogenInfo, stereoInfo); //topographical
                        }
                    }
                    ch = calculateChiralirtyFromOrder(neworder, dim, mol, idx, neighbors, ringCount, useOnlyFirst, trval[0]);
                }
                chirality[idx] = ch == 0 ? 3 : ch;
                calcAgain |= (ch != 0);
                cand[i] = -1;
            }
            ++i;
        }
        return calcAgain;
    }

    private static boolean hasAmbiguousLigand(int[] neighbors, MoleculeGraph mol) {
        for (int neighbor : neighbors) {
            if (mol.getAtom(neighbor).getAtno() > 109) {
                return true;
            }
        }
        return false;
    }

    private static boolean calculateEZ(MoleculeGraph emol, int[] cand, int[][] ctab, int[] chirality,
    		int[] ranks, int[] ez, int[] hydrogenInfo, int[] stereoInfo) {
        boolean calcAgain = false;
        int i = 0;
        while (i < cand.length) {
            int bidx = cand[i];
            if (bidx >= 0) {
                MolBond mb = emol.getBond(bidx);
                int sa1 = emol.indexOf(mb.getAtom1());
                int sa2 = emol.indexOf(mb.getAtom2());
                MolAtom sam1 = getCTLigand(sa1, ctab[sa1], sa2, emol, chirality, ranks, hydrogenInfo, stereoInfo);
                if (sam1 != null) {
                    MolAtom sam2 = getCTLigand(sa2, ctab[sa2], sa1, emol, chirality, ranks, hydrogenInfo, stereoInfo);
                    if (sam2 != null) {
                        int ezCh = emol.getStereo2(mb, sam1, sam2);
                        ez[bidx] = ezCh;
                        ranks[sa1] = ezCh;
                        ranks[sa2] = ezCh;
                        calcAgain |= (ezCh != 0);
                        cand[i] = -1;
                    }
                }
            }
            ++i;
        }
        return calcAgain;
    }

    //works for all dimensions
    static int getLocalChirality(MoleculeGraph mol, int atno, int[] eq, int[] sig, int[] ringCount, boolean ud, boolean topographical, int[] xh) {
        if (mol.getParityType(atno) == 0) {
            return 0;
        }
        MolAtom a = mol.getAtom(atno);
        int dim = mol.getDim();
        int[] ctab = mol.getCtab()[atno];
        boolean needOrder = dim == 2 && a.hasWedgedBond() || dim != 2;

        int[] order = null;
        if (needOrder) {
            if (topographical) {
                order = orderCIPTopographical(ctab, atno, mol, eq, sig, null, xh, null);
            } else {
                order = orderCIPConstitutional(ctab, atno, mol, xh);
            }
        }
        return calculateChiralirtyFromOrder(order, dim, mol, atno, ctab, ringCount, ud, false);
    }

    private int getAlleneLikeChirality(int index) {
        if (mol.getParityType(index) != 2) {
            return 0;
        }
        if (!axchiralityCalculated) {
            if (arommol == null) {
                openSgroups(mol);
                arommol = (MoleculeGraph)mol.clone();
                arommol.aromatize();
            }
            fillHydrogenInfo(hydrogenInfo, arommol);
            for (int i = 0, cnt = mol.getAtomCount(); i < cnt; i++) {
                int parityType = mol.getParityType(i);
                int localParity = mol.getLocalParity(i);
                if (parityType == 2 && localParity != 0) {
                    int chir = localParity == 1 ? 256 : localParity == 2 ? 128 : localParity;
                    int alsign;
                    if ((chir & 3) != 0) {
                        alsign = 384;
                    } else {
                        int[] eq = new int[4];
                        int[] neig = new int[4];
                        int[] sig = new int[4];
                        if (getAllenicLigandsAndBondFlags(i, eq, neig, ctab, arommol, null, sig, useOnlyFirstAtom) == 0) {
                            continue;
                        }
                        int[] order = orderCIPConstitutionalAL(eq, neig, arommol, index, hydrogenInfo);
                        for (int j = 0; j < 4; j++) {
                            order[j] = (eq[j] >= 0 && ((hydrogenInfo[eq[j]] & 0x10000) != 0)) ? 4 : order[j];
                        }
                        alsign = calculateAlleneChiralityFromOrder(order, sig, chir);
                    }
                    chirality[i] = alsign;
                }
            }
            closeSgroups(mol);
            arommol = null;
        }
        axchiralityCalculated = true;
        return chirality[index];
    }

    private static int calculateAlleneChiralityFromOrder(int[] order, int[] sig, int chir) {
        fixAxialLigands(order);
        int alsign = MolAtom.paritySign(order[0], order[1], order[2], order[3]);
        int parity4 = MolAtom.paritySign(sig[0], sig[1], sig[2], sig[3]);
        if (alsign == 0) {
            //cannot determine due to equivalent ligands
            return 0;
        } else if (alsign != parity4) {
            chir = chir ^ 0x180;
        }
        return chir;
    }

    static void fixAxialLigands(int[] ligs) {
        if (!allDifferentIn(ligs)) {
            int min = Integer.MAX_VALUE;
            int minId = -1;
            for (int j = 0; j < 4; j++) {
                if (ligs[j] < min) {
                    min = ligs[j];
                    minId = j;
                }
            }
            int other = (minId % 2) ^ 1;
            other += (minId / 2) * 2;
            ligs[other] = min + 1;
            min += 1;
            for (int j = 0; j < 4; j++) {
                if (j != minId && j != other) {
                    ligs[j] += min;
                }
            }
        }
    }

    static boolean checkLigandAndBonds(MolAtom al, int[] ctab, int neig, int count, boolean[] equiv, int[] ring, int[] sig, int k) {
        int len = ctab.length;
        if (len < 2 || len > 3) {
            return false;
        }
        int db = (sig[k] >> 8) & 0xff;
        if (len == 2) {
            if (db > 0) {
                return false;
            }
            equiv[count] = true;
        }
        int[] eq4 = new int[2];
        int con = 0;
        int sh = 0;//shared atom
        for (int j = 0; j < len; j++) {
            MolBond b = al.getBond(j);
            int bt = b.getType();
            int l = ctab[j];
            if (l == neig || bt >= 2 && bt != 4) {
                sh++;
                continue;
            }

            if (len > 2) {
                MolAtom al4 = al.getLigand(j);
                if (al4.isQuery()) {
                    return false;
                }
                int element = al4.getAtno();
                if (element == 128 || element == 129 || element == 131 || element == 132 || element == 134) {
                    return false;
                }
            }

            eq4[con++] = ring[l];

        }
        if (sh > 1) {
            return false;
        }
        equiv[count] |= eq4[0] != eq4[1];
        return true;
    }

    static MolAtom getCTLigand(int atno, int[] ctab, int neig, MoleculeGraph mol, int[] eqClass, int[] sig, int[] xh, int[] ringCount) {
        if (ctab.length == 2) {
            return mol.getAtom(ctab[ctab[0] == neig ? 1 : 0]);
        }

        boolean[] equiv = new boolean[1];
        equiv[0] = false;
        int[] ctab3 = new int[2];
        int[] atno3 = new int[2];
        int sh = 0;//shared atom
        for (int j = 0; j < 3; j++) {
            int l = ctab[j];
            if (l != neig) {
                atno3[sh] = atno;
                ctab3[sh++] = l;
            }
        }

        int[] ct = null;
        if (eqClass == null) {
            ct = orderCIPConstitutional(ctab3, atno, mol, xh);
        } else {
            ct = orderCIPTopographical(ctab3, atno, mol, eqClass, sig, equiv, xh, ringCount);
        }
        if (ct == null || allEquals(ct, 2)) {
            return null;
        }
        return mol.getAtom(ctab3[minimumOf(ct)]);
    }

    static int calculateChiralirtyFromOrder(int[] order, int dim, MoleculeGraph mol, int atno, int[] ctab, int[] sig, boolean ud, boolean getPairs) {
        int ch = 0;
        if (allDifferentIn(order)) {
            if (dim < 2) {
                //hydrogens and lone pairs get the highest values
                int[] value = new int[ctab.length];
                for (int k = 0; k < ctab.length; k++) {
                    MolAtom ctab_atno = mol.getAtom(ctab[k]);
                    value[k] = isHydrogen(ctab_atno) ? Integer.MAX_VALUE : ctab_atno.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[k];
                }
                ArrayTools.sortDescending(value, order);
                //calculate order for dim 1
                int first = mol.getAtom(atno).getFlags() & 7;
                int find = order.length != 4 ? -1 : order[3];
                int cs_type = MolAtom.paritySign(order[0], order[1], order[2], find) < 0 ? first ^ 3 : first;
                if (cs_type == 0) {
                    cs_type = 3;
                }
                ch = cs_type;
            } else {
                int find = -1;
                int lpOrLone = -1;
                if (ctab.length == 4) {
                    find = ctab[3];
                    lpOrLone = order[3];
                } else {
                    MolAtom center = mol.getAtom(atno);
                    //add lone pair as a substituent
                    lpOrLone = isSulfoxideType(center) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
                }
                ch = stereoCalculationTH(mol, atno, ctab[0], ctab[1], ctab[2], find, order[0], order[1], order[2], lpOrLone, sig, ud);
            }
            //map parity 1/2 to 8/16 (or 32/64 for pairs), keep bit 4
            int parity = ch & 3;
            return (parity == 1 ? getPairs ? 32 : 8 : parity == 2 ? getPairs ? 64 : 16 : parity) | ch & 4;
        }
        return 0;

    }

    static int localParityTH(MoleculeGraph mol, MolAtom a, int[] sig, boolean ud) {
        int atno = mol.indexOf(a);
        int[] ctab = mol.getCtab()[atno];
        int find = 0, la = 0;
        if (ctab.length == 4) {            
            MolAtom a4 = mol.getAtom(ctab[3]);
            la = isHydrogen(a4) ? Integer.MAX_VALUE : a4.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[3];
            find = ctab[3];
        } else if (ctab.length == 3) {
            find = -1;
            la = isSulfoxideType(a) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
        } else {
            return 0;
        }
        MolAtom a1 = mol.getAtom(ctab[0]);
        int l1 = isHydrogen(a1) ? Integer.MAX_VALUE : a1.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[0];
        MolAtom a2 = mol.getAtom(ctab[1]);
        int l2 = isHydrogen(a2) ? Integer.MAX_VALUE : a2.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[1];
        MolAtom a3 = mol.getAtom(ctab[2]);
        int l3 = isHydrogen(a3) ? Integer.MAX_VALUE : a3.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[2];
        return stereoCalculationTH(mol, atno, ctab[0], ctab[1], ctab[2], find, l1, l2, l3, la, sig, ud);
    }

    static int localParityAL(MoleculeGraph mol, MolAtom a, int[] sig, boolean ud) {
        int atno = mol.indexOf(a);
        int[][] ctab = mol.getCtab();
        int[] eclass = new int[4];
        Arrays.fill(eclass, 0);
        int[] sclass = new int[4];
        int[] neighbors = new int[4];
        int[] atno4 = new int[4];

        int len = getAllenicLigandsAndBondFlags(atno, neighbors, atno4, ctab, mol, eclass, sclass, ud);

        int alsign;
        if (len > 1) {
            if (!checkLocalALCondition(neighbors, mol, sclass)) {
                return 0;
            }
            rearrangeAlleneLigands(neighbors, atno4, sclass, eclass);
            if (mol.getDim() == 2) {
                for (int k = 0; k < 4; k++) {
                    if (eclass[k] == 48) {
                        alsign = 3;
                        return alsign;
                    }
                }
            }
            MolAtom a1 = neighbors[0] >= 0 ? mol.getAtom(neighbors[0]) : null;
            MolAtom a2 = neighbors[1] >= 0 ? mol.getAtom(neighbors[1]) : null;
            MolAtom a3 = neighbors[2] >= 0 ? mol.getAtom(neighbors[2]) : null;
            //atom coordinates should not be null
            double d1 = a.getX();
            double d2 = a.getY();
            double d3 = a.getZ();
            double d4 = a1.getX();
            double d5 = a1.getY();
            double d6 = a1.getZ();
            double d7 = a2.getX();
            double d8 = a2.getY();
            double d9 = a2.getZ();
            double d10 = a3 == null ? 0 : a3.getX();
            double d11 = a3 == null ? 0 : a3.getY();
            double d12 = a3 == null ? 0 : a3.getZ();
            int dim = mol.getDim();
            if (len == 2) {
                //2 neighbors
                if (dim == 2 && eclass[0] == 0 && eclass[1] == 0) {
                    return 0;
                }

                if (dim == 2) {
                    //replace a ligand's position by its projection on the wedge
                    double[] pc = getWedgedProjection(atno, neighbors, atno4, eclass, mol);

                    //project to first or second ligand's wedge
                    if (eclass[0] > 0) {
                        d4 = pc[0];
                        d5 = pc[1];
                    } else if (eclass[1] > 0) {
                        d7 = pc[0];
                        d8 = pc[1];
                    }
                }
                //position of third ligand should be opposite of central atom
                if ((sclass[2] == Integer.MAX_VALUE - 2) ^ (neighbors[0] < neighbors[1])) {
                    d10 = d7;
                    d11 = d8;
                    d12 = d9 - 2 * (d9 - d3);
                } else {
                    d10 = d4;
                    d11 = d5;
                    d12 = d6 - 2 * (d6 - d3);
                }
            }
            if (dim == 2) {
                for (int k = 0; k < 4; k++) {
                    if (eclass[k] == 48) {
                        alsign = 3;
                        return alsign;
                    }
                }
            }
            alsign = determinantToParity(dim, atno,
                    neighbors[0], neighbors[1], neighbors[2], neighbors[3],
                    sclass[0], sclass[1], sclass[2], sclass[3],
                    eclass, d4, d5, d6, d7, d8, d9, d10, d11, d12,
                    d1, d2, d3, mol, sig, 2);
            if (alsign == 3) {
                alsign = 0;
            }

        } else {
            //fewer than two ligands found
            alsign = 0;
        }
        return alsign;
    }

    static void rearrangeAlleneLigands(int[] neighbors, int[] atno, int[] sclass, int[] eclass) {
        for (int j = 0; j < 3; j++) {
            if (neighbors[j] < 0) {
                putToTheBottom(neighbors, j);
                putToTheBottom(atno, j);
                putToTheBottom(sclass, j);
                putToTheBottom(eclass, j);
            }
        }
        //move a flagged last ligand into the empty third place
        if (neighbors[2] < 0 && eclass[3] > 0) {
            change(neighbors, 2, 3);
            change(atno, 2, 3);
            change(sclass, 2, 3);
            change(eclass, 2, 3);
        }

    }

    //project the wedged ligand onto the direction of its end atom
    static double[] getWedgedProjection(int atno, int[] neighbors, int[] atno4, int[] sig, MoleculeGraph mol) {
        int k = 0;
        //find the first wedged ligand
        while (k < 2) {
            if (sig[k] <= 0) {
                ++k;
            } else {
                break;
            }
        }
        MolAtom a = mol.getAtom(atno);
        MolAtom a1 = mol.getAtom(atno4[k]);
        MolAtom a2 = mol.getAtom(neighbors[k]);
        double x0 = a.getX();
        double y0 = a.getY();

        double[] p = new double[]{a2.getX() - x0, a2.getY() - y0};
        double[] u = new double[]{a1.getX() - x0, a1.getY() - y0};
        double n2 = p[0] * u[0] + p[1] * u[1];
        return new double[]{n2 * u[0] + x0, n2 * u[1] + y0};
    }

    static boolean checkLocalALCondition(int[] neighbors, MoleculeGraph mol, int[] sclass) {
        int st = 0, db = 0;
        for (int j = 0; j < 4; j++) {
            //start counting for the other end
            if (j == 2) {
                st = 0;
            }
            if (sclass[j] >= Integer.MAX_VALUE - 1) {
                //hydrogen or missing ligand
                st += 1;
                db += 1;
            }
            if (st == 2 || db == 3) {
                return false;
            }
        }
        return true;
    }

    private int parity3D(int index) {
        int parity = stereoInfo[index] & 3;
        int[] neig = null;
        int[] atno = null;
        int[] bond_eq = new int[4];
        Arrays.fill(bond_eq, 0);
        int l1 = -1, l2 = -1, l3 = -1, la = -1, l0 = -1;
        if (parity == 1) {//tetrahedral parity
            int[] ctab_at = ctab[index];
            int conn = ctab_at.length;
            MolAtom a = mol.getAtom(index);
            MolBond ltmp = mol.getBond(btab.getBondIndex(index, ctab_at[0]));
            bond_eq[0] = getBondFlag(ltmp, a, useOnlyFirstAtom);
            ltmp = mol.getBond(btab.getBondIndex(index, ctab_at[1]));
            bond_eq[1] = getBondFlag(ltmp, a, useOnlyFirstAtom);
            ltmp = mol.getBond(btab.getBondIndex(index, ctab_at[2]));
            bond_eq[2] = getBondFlag(ltmp, a, useOnlyFirstAtom);
            //hydrogens and lone pairs get the highest values
            l1 = (hydrogenInfo[ctab_at[0]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[ctab_at[0]] ? Integer.MAX_VALUE - 1 : ctab_at[0];
            l2 = (hydrogenInfo[ctab_at[1]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[ctab_at[1]] ? Integer.MAX_VALUE - 1 : ctab_at[1];
            l3 = (hydrogenInfo[ctab_at[2]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[ctab_at[2]] ? Integer.MAX_VALUE - 1 : ctab_at[2];
            if (conn == 4) {
                int l4 = ctab_at[3];
                ltmp = mol.getBond(btab.getBondIndex(index, l4));
                bond_eq[3] = getBondFlag(ltmp, a, useOnlyFirstAtom);
                la = (hydrogenInfo[l4] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[l4] ? Integer.MAX_VALUE - 1 : l4;
                l0 = (l4 << 1) + l4;
            } else if (conn == 3) {
                la = isSulfoxideType(mol.getAtom(index)) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
                l0 = (index << 1) + index;
            } else {
                return 0;
            }
            neig = new int[4];
            Arrays.fill(neig, -1);
            System.arraycopy(ctab[index], 0, neig, 0, conn);
        } else if (parity == 2) {//allenic parity
            int[] sclass = new int[4];
            neig = new int[4];
            atno = new int[4];
            int len = getAllenicLigandsAndBondFlags(index, neig, atno, ctab, mol, bond_eq, sclass, useOnlyFirstAtom);
            if (len > 1) {
                rearrangeAlleneLigands(neig, atno, sclass, bond_eq);
                l1 = sclass[0];
                l2 = sclass[1];
                l3 = sclass[2];
                la = sclass[3];
                l0 = (index << 1) + index;
            } else {
                return 0;
            }
        }

        if (mol.getDim() == 2) {
            for (int k = 0; k < 4; k++) {
                if (bond_eq[k] == 48) {
                    return 3;
                }
            }
        }
        return stereoCalculation(index, neig, atno, l1, l2, l3, la, l0, bond_eq, parity);
    }

    private int stereoCalculation(int index, int[] neig, int[] atno, int l1, int l2, int l3, int la, int l0, int[] bond_eq, int parity) {
        int dim = mol.getDim();
        double a2x = xyz[l0], a2y = xyz[l0 + 1], a2z = xyz[l0 + 2];
        int probe = (neig[0] << 1) + neig[0];
        double a0x = xyz[probe], a0y = xyz[probe + 1], a0z = xyz[probe + 2];
        probe = (neig[1] << 1) + neig[1];
        double a1x = xyz[probe], a1y = xyz[probe + 1], a1z = xyz[probe + 2];
        double a3x, a3y, a3z;
        if (neig[2] >= 0) {
            probe = (neig[2] << 1) + neig[2];
            a3x = xyz[probe];
            a3y = xyz[probe + 1];
            a3z = xyz[probe + 2];
        } else {
            if (dim == 2 && bond_eq[0] == 0 && bond_eq[1] == 0) {
                return 0;
            }
            if (dim == 2 && parity == 2) {
                //replace a ligand's position by its projection on the wedge
                double[] p3 = getWedgedProjection(index, neig, atno, bond_eq, mol);

                //project to first or second ligand's wedge
                if (bond_eq[0] > 0) {
                    a0x = p3[0];
                    a0y = p3[1];
                } else if (bond_eq[1] > 0) {
                    a1x = p3[0];
                    a1y = p3[1];
                }
            }
            //position of third ligand should be opposite of central atom
            if ((l3 == Integer.MAX_VALUE - 2) ^ (neig[0] < neig[1])) {
                a3x = a1x;
                a3y = a1y;
                a3z = a1z - 2 * (a1z - a2z);
            } else {
                a3x = a0x;
                a3y = a0y;
                a3z = a0z - 2 * (a0z - a2z);
            }
        }
        return determinantToParity(dim, index, neig[0], neig[1], neig[2], neig[3], l1, l2, l3, la, bond_eq,
                a0x, a0y, a0z, a1x, a1y, a1z, a3x, a3y, a3z,
                a2x, a2y, a2z, mol, ringCount, parity);
    }

    private static int getBondFlag(MolBond b, MolAtom a, boolean useOnlyFirstAtom) {
        int b_eq = b.getStereo1(a);
        if (useOnlyFirstAtom && b.getAtom1() != a) {
            b_eq = 0;
        }
        return b_eq;
    }

    private static int getAllenicLigandsAndBondFlags(int atno, int[] neig, int[] ends,
            int[][] ctab, MoleculeGraph mol, int[] sig, int[] ring, boolean useOnlyFirstAtom) {
        int q = 0, l = 0;
        int[] cn = ctab[atno];
        //find doubly bonded ligands
        int prev = 0;
        int bond_eqs = 0;
        for (int j = 0; j < cn.length; j++) {
            int p = 0;
            int sgn = 0;
            //oriented bond
            int l0 = atno;
            int l1 = cn[j];
            int counter = 0;
            BitSet path = new BitSet();
            //search for neighbors
            while (true) {
                path.set(l1);
                int[] sll = ctab[l1];
                MolAtom al1 = mol.getAtom(l1);
                if (sll.length == 2 && hasOnlyDoubleBond(al1)) {
                    int next = getIndexNotTo(l0, sll);
                    l0 = l1;
                    l1 = next;
                    ++counter;
                    //cycle found
                    if (path.get(l1)) {
                        return 0;
                    }
                    continue;
                } else if (sll.length >= 4) {
                    return 0;
                }
                //add 2 neighbors and possible lp info
                for (int k = 0; k < sll.length; k++) {
                    if (sll[k] == l0) {
                        continue;
                    }
                    neig[l] = sll[k];
                    MolAtom atom = mol.getAtom(sll[k]);
                    ring[l] = isHydrogen(atom) ? l < 2 ? Integer.MAX_VALUE : Integer.MAX_VALUE - 2 : sll[k];
                    if (sig != null) {
                        sig[l] = getBondFlag(al1.getBond(k), al1, useOnlyFirstAtom);
                        if (sig[l] != 0) {
                            ++p;
                            sgn = sig[l];
                        }
                    }
                    ++q;
                    ++l;
                    if (ends != null) {
                        ends[prev++] = l1;
                    }
                }
                if (sll.length == 2) {
                    neig[l] = -1;
                    ring[l] = l < 2 ? Integer.MAX_VALUE : Integer.MAX_VALUE - 2;
                    ++l;
                    if (ends != null) {
                        ends[prev++] = l1;
                    }
                } else if (sll.length < 2) {
                    return 0;
                }
                if (sig != null && p == 1) {
                    for (int n = 0; n < 2; ++n) {
                        if (sig[l - 1 - n] == 0) {
                            sig[l - 1 - n] = sgn ^ 0x30;
                        }
                    }
                }
                break;
            }
            if (j == 0) {
                bond_eqs = counter;
            } else {
                if (bond_eqs != counter) {
                    return 0;
                }
            }
        }
        l = q;//number of ligands
        return l;
    }

    private static boolean hasOnlyDoubleBond(MolAtom a) {
        for (int l = 0, cnt = a.getBondCount(); l < cnt; l++) {
            if (a.getBond(l).getType() != 2) {
                return false;
            }
        }
        return true;
    }

    private static int getIndexNotTo(int from, int[] neig) {
        int len = neig.length;
        for (int i = 0; i < len; ++i) {
            if (neig[i] != from) {
                return neig[i];
            }
        }
        return -1;
    }

   private static int stereoCalculationTH(MoleculeGraph mol, int n, int lig0, int lig1, int lig2, int lig3, int rank0, int rank1, int rank2, int rank3, int[] bondParity, boolean check_wedge_in_ring) {
      MolAtom baseatom = mol.getAtom(n);
      MolAtom fourthAtom = lig3 == -1 ? baseatom : baseatom.getLigand(3);
      MolAtom ligand0 = baseatom.getLigand(0);
      MolAtom ligand1 = baseatom.getLigand(1);
      MolAtom ligand2 = baseatom.getLigand(2);
      double qx = fourthAtom.getX();
      double qy = fourthAtom.getY();
      double qz = fourthAtom.getZ();
      double l0x = ligand0.getX();
      double l0y = ligand0.getY();
      double l0z = ligand0.getZ();
      double l1x = ligand1.getX();
      double l1y = ligand1.getY();
      double l1z = ligand1.getZ();
      double l2x = ligand2.getX();
      double l2y = ligand2.getY();
      double l2z = ligand2.getZ();
      int dim = mol.getDim();
      int[] lbf = new int[4];
      int i = 0;

      while (i < 3) {
         lbf[i] = getBondFlag(baseatom.getBond(i), baseatom, check_wedge_in_ring);
         i++;
      }

      if (lig3 >= 0) {
         lbf[3] = getBondFlag(baseatom.getBond(3), baseatom, check_wedge_in_ring);
      } else {
         lbf[3] = -1;
      }

      if (mol.getDim() == 2) {
         i = 0;

         while (i < 4) {
            if (lbf[i] == 48) {
               return 3;
            }

            i++;
         }
      }

      int vSign = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, lbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      return vSign;
   }

   private static int determinantToParity(int dim, int n, int lig0, int lig1, int lig2, int lig3, int rank0, int rank1, int rank2, int rank3, int[] lbf, double l0x, double l0y, double l0z, double l1x, double l1y, double l1z, double l2x, double l2y, double l2z, double qx, double qy, double qz, MoleculeGraph mol, int[] bondParity, int fixwedges) {
      int parity = 0;
      int paritySign = 0;
      int flag_of_n = mol.getAtom(n).getFlags() & 4;
      double v0x = l0x - qx;
      double v0y = l0y - qy;
      double v0z = l0z - qz;
      double v1x = l1x - qx;
      double v1y = l1y - qy;
      double v1z = l1z - qz;
      double v2x = l2x - qx;
      double v2y = l2y - qy;
      double v2z = l2z - qz;
      int wedgeparity = 0;
      int hashparity = 0;
      if (dim == 2) {
         // in 2D the z components are derived from the wedge and hash bond flags
         double P = 0.0;
         int lfwd = lbf[3];
         if (lig3 >= 0 && lfwd != 0) {
            if (lfwd == 16) {
               P = 1.0;
               ++wedgeparity;
            } else if (lfwd == 32) {
               P = -1.0;
               ++hashparity;
            } else {
               if (lfwd == 48) {
                  return 3;
               }

               P = 0.0;
            }
         }

         v0z = -P;
         lfwd = lbf[0];
         if (lfwd != 0) {
            if (lfwd == 16) {
               v0z += 1.0;
               ++wedgeparity;
            } else if (lfwd == 32) {
               v0z -= 1.0;
               ++hashparity;
            } else if (lfwd == 48) {
               return 3;
            }
         }

         v1z = -P;
         lfwd = lbf[1];
         if (lfwd != 0) {
            if (lfwd == 16) {
               ++v1z;
               ++wedgeparity;
            } else if (lfwd == 32) {
               --v1z;
               ++hashparity;
            } else if (lfwd == 48) {
               return 3;
            }
         }

         v2z = -P;
         lfwd = lbf[2];
         if (lfwd != 0) {
            if (lfwd == 16) {
               ++v2z;
               ++wedgeparity;
            } else if (lfwd == 32) {
               --v2z;
               ++hashparity;
            } else if (lfwd == 48) {
               return 3;
            }
         }

         if (fixwedges == 1 && lig3 < 0) {
            if (v2z != 0.0 && v0x * v1y == v0y * v1x && v0x * v1z == v0z * v1x) {
               v0z = -v2z;
               v1z = -v2z;
            } else if (v1z != 0.0 && v0x * v2y == v0y * v2x && v0x * v2z == v0z * v2x) {
               v0z = -v1z;
               v2z = -v1z;
            } else if (v0z != 0.0 && v1x * v2y == v1y * v2x && v1x * v2z == v1z * v2x) {
               v1z = -v0z;
               v2z = -v0z;
            }
         }

         if (wedgeparity == 0 && hashparity == 0) {
            return 3;
         }

         if (wedgeparity == 4 || hashparity == 4) {
            return 3;
         }

         if (fixwedges == 1) {
            if (lig3 < 0) {
               if (wedgeparity != 0 && hashparity != 0) {
                  return keepOneWedgeOnly(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, lbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, P, mol, bondParity);
               }
            } else if (wedgeparity != 3 && hashparity != 3 && wedgeparity + hashparity > 1) {
               return keepOneWedgeOnly(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, lbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, P, mol, bondParity);
            }
         }
      }

      parity = determinantToParity(v0x, v0y, v0z, v1x, v1y, v1z, v2x, v2y, v2z, dim);
      if (parity == 3) {
         return 3;
      } else {
         paritySign = MolAtom.paritySign(rank0, rank1, rank2, rank3);
         if (parity < 0) {
            paritySign = -paritySign;
         }

         return paritySign > 0 ? (2 | flag_of_n) : (paritySign < 0 ? (1 | flag_of_n) : 3);
      }
   }

   static int determinantToParity(double l0x, double l0y, double l0z, double l1x, double l1y, double l1z, double l2x, double l2y, double l2z, int dim) {
      double n0x = l0y * l1z - l0z * l1y;
      double n0y = l0z * l1x - l0x * l1z;
      double n0z = l0x * l1y - l0y * l1x;
      double n1x = l0y * l2z - l0z * l2y;
      double n1y = l0z * l2x - l0x * l2z;
      double n1z = l0x * l2y - l0y * l2x;
      double l0_len = l0x * l0x + l0y * l0y + l0z * l0z;
      double l1_len = l1x * l1x + l1y * l1y + l1z * l1z;
      double l2_len = l2x * l2x + l2y * l2y + l2z * l2z;
      if (dim > 2) {
         double n0_len = n0x * n0x + n0y * n0y + n0z * n0z;
         double n1_len = n1x * n1x + n1y * n1y + n1z * n1z;
         n0_len = Math.sqrt(n0_len);
         n1_len = Math.sqrt(n1_len);
         double dx = n0x / n0_len - n1x / n1_len;
         double dy = n0y / n0_len - n1y / n1_len;
         double dz = n0z / n0_len - n1z / n1_len;
         double dhh = dx * dx + dy * dy + dz * dz;
         double diffLen = Math.sqrt(dhh);
         double diffFromTwo = Math.abs(diffLen - 2.0);
         if (diffLen < diffFromTwo) {
            dhh = diffLen;
         } else {
            dhh = diffFromTwo;
         }

         // the two plane normals are (anti)parallel: the ligands are coplanar
         if (dhh < 0.1) {
            return 3;
         }
      }

      double l2det = n0x * l2x + n0y * l2y + n0z * l2z;
      if (l2det * l2det < 1.0E-16 * l0_len * l1_len * l2_len) {
         return 3;
      } else {
         return l2det > 0.0 ? 1 : -1;
      }
   }

   private static int keepOneWedgeOnly(int dim, int n, int lig0, int lig1, int lig2, int lig3, int rank0, int rank1, int rank2, int rank3, int[] lbf, double l0x, double l0y, double l0z, double l1x, double l1y, double l1z, double l2x, double l2y, double l2z, double qx, double qy, double qz, MoleculeGraph mol, int[] bondParity) {
      int[] nlbf = new int[4];
      int[] parx = new int[4];
      int pari = 0;
      if (lbf[0] > 0) {
         nlbf[0] = lbf[0];
         nlbf[3] = nlbf[2] = nlbf[1] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      if (lbf[1] > 0) {
         nlbf[1] = lbf[1];
         nlbf[3] = nlbf[2] = nlbf[0] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      if (lbf[2] > 0) {
         nlbf[2] = lbf[2];
         nlbf[3] = nlbf[1] = nlbf[0] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      if (lbf[3] > 0) {
         nlbf[3] = lbf[3];
         nlbf[2] = nlbf[1] = nlbf[0] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      int parity = allEquals(parx, pari) ? parx[0] : 3;
      if (parity == 3 && bondParity != null && bondParity[n] > 1) {
         nlbf[0] = bondParity[lig0] > 0 ? 0 : lbf[0];
         nlbf[1] = bondParity[lig1] > 0 ? 0 : lbf[1];
         nlbf[2] = bondParity[lig2] > 0 ? 0 : lbf[2];
         nlbf[3] = lig3 < 0 ? lbf[3] : (bondParity[lig3] > 0 ? 0 : lbf[3]);
         if (nlbf[0] != lbf[0] || nlbf[1] != lbf[1] || nlbf[2] != lbf[2] || nlbf[3] != lbf[3]) {
            parity = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
         }
      }

      return parity;
   }

   static boolean hasEqualGriv(int[] ligs, int[] grinv) {
      int g0 = grinv[ligs[0]];
      int g1 = grinv[ligs[1]];
      int g2 = grinv[ligs[2]];
      if (ligs.length == 4) {
         int g3 = grinv[ligs[3]];
         if (g0 == g3 || g1 == g3 || g2 == g3) {
            return true;
         }
      }

      return g0 == g1 || g0 == g2 || g1 == g2;
   }

   static boolean isDegenerateRingatom(int[] ligs, int[] grinv) {
      int g0 = grinv[ligs[0]];
      int g1 = grinv[ligs[1]];
      int g2 = grinv[ligs[2]];
      if (ligs.length == 4) {
         int g3 = grinv[ligs[3]];
         if (g0 == g3 && g1 == g3 || g0 == g3 && g2 == g3 || g1 == g3 && g2 == g3) {
            return true;
         }
      }

      return g0 == g1 && g0 == g2;
   }

   private static int equalGrinvinRing(int idx, int[] ligs, BondTable ctab, int[] grinv, boolean[] isRingBond) {
      int n = ligs.length;
      int equalGrinVinRing = 0;
      int i = 0;

      while (i < n) {
         int lig = ligs[i];
         int bondi = ctab.getBondIndex(idx, lig);
         int grilig = grinv[lig];
         if (isRingBond[bondi]) {
            for (int j = i + 1; j < n; ++j) {
               int lj = ligs[j];
               if (isRingBond[ctab.getBondIndex(idx, lj)] && grilig == grinv[lj]) {
                  ++equalGrinVinRing;
               }
            }
         } else {
            for (int j = i + 1; j < n; ++j) {
               int lj = ligs[j];
               if (!isRingBond[ctab.getBondIndex(idx, lj)] && grilig == grinv[lj]) {
                  return -1;
               }
            }
         }

         ++i;
      }

      return equalGrinVinRing + 1;
   }

   private void reset() {
      this.mol = null;
      this.xyz = null;
      this.grinv = null;
      this.stereoInfo = null;
      this.parity0D = null;
      this.parity3D = null;
      this.chirality = null;
      this.ctab = (int[][])null;
      this.btab = null;
      this.stereocalculated = false;
      this.axchiralityCalculated = false;
      this.arommol = null;
      this.ringCount = null;
   }

   private void initMolecule(MoleculeGraph origmol) {
      this.reset();
      this.origmol = origmol;
      int dim = origmol.getDim();
      this.bondIndexToExpanded = new int[origmol.getBondCount()];
      this.atomIndexToExpanded = new int[origmol.getAtomCount()];
      this.mol = expandSgroup(origmol, this.bondIndexToExpanded, this.atomIndexToExpanded);
      int n = this.mol.getAtomCount();
      int m = this.mol.getBondCount();
      this.ctab = this.mol.getCtab();
      this.btab = this.mol.getBondTable();
      this.ringCount = new int[n];
      this.isRingBond = new boolean[m];
      this.atomInSmallestRing = new int[n];
      this.hydrogenInfo = new int[n];
      this.stereoInfo = new int[n];
      int[] allenes;
      if (n < 4) {
         if (dim == 0) {
            this.parity0D = new int[n];
         }

         this.lastGrinvCC = this.origmol.getGrinvCC();
      } else {
         int[] lbf = new int[n];
         if (dim == 0) {
            for(int i = 0; i < n; ++i) {
               lbf[i] = this.mol.getAtom(i).getFlags() & 7;
            }

            this.parity0D = new int[n];
         }

         allenes = new int[m];
         ArrayList<BitSet> fragments = new ArrayList();
         calculateRingCount(this.mol, this.ringCount, this.isRingBond, this.atomInSmallestRing, fragments);
         this.grinv = new int[n];
         this.mol.getGrinv(this.grinv, 3);
         if (dim != 0) {
            this.isLP = new boolean[n];
            this.xyz = new double[n + (n << 1)];
            this.parity3D = new int[n];
         }

         this.chirality = new int[n];
         int[] isAlleneCenter = new int[n];

         for(int i = 0; i < n; ++i) {
            MolAtom atom = this.mol.getAtom(i);
            int aNo = atom.getAtno();
            int nHyd = 1;
            int[] ligs = this.ctab[i];
            int nb = ligs.length;
            int nhComp = 0;
            int nDoubleBond = 0;

            for(int j = 0; j < nb; ++j) {
               MolAtom lig = this.mol.getAtom(ligs[j]);
               if (lig.getAtno() == 1 && lig.getMassno() == 0) {
                  ++nhComp;
               }

               MolBond bond = atom.getBond(j);
               if (aNo == 6 && bond.getType() == 2 && lig.getAtno() == 6) {
                  ++nDoubleBond;
               }
            }

            if (nDoubleBond == 2 && nb == 2) {
               isAlleneCenter[i] = 1;
            } else {
               int isp = atom.getImplicitHcount();
               int lp = (aNo == 16 || aNo == 15) && ligs.length == 3 ? 1 : 0;
               boolean isStereo = false;
               isStereo = isp + nhComp < 2 && nb + isp + lp == 4;
               isStereo = isStereo && bondConditionForParity(atom);
               if (aNo == 7) {
                  isStereo |= checkFixedN(atom, i, this.btab, this.ctab, this.ringCount, this.isRingBond, this.atomInSmallestRing, allenes);
               }

               if (isStereo) {
                  this.stereoInfo[i] |= isStereo ? 9 : 0;
                  int rc = this.ringCount[i];
                  if (rc != 0) {
                     this.stereoInfo[i] |= 64;
                     if (rc > 2 && isDegenerateRingatom(ligs, this.grinv)) {
                        this.stereoInfo[i] = 0;
                        continue;
                     }
                  }

                  if (hasEqualGriv(ligs, this.grinv)) {
                     this.stereoInfo[i] |= 16;
                  } else {
                     this.stereoInfo[i] |= 4;
                  }

                  if (dim == 0) {
                     if ((atom.getFlags() & 7) != 0) {
                        this.stereoInfo[i] |= 512;
                     }
                  } else if (dim == 2) {
                     if (this.useOnlyFirstAtom) {
                        if (hasWedge(atom)) {
                           this.stereoInfo[i] |= 544;
                        }
                     } else if (atom.hasWedgedBond()) {
                        this.stereoInfo[i] |= 544;
                     }
                  } else {
                     this.stereoInfo[i] |= 512;
                  }
               }
            }
         }

         setSpiroAtoms(this.stereoInfo, fragments);
         assignAlleneParity(this.ctab, this.stereoInfo, isAlleneCenter, this.grinv);
         checkTopographicTHAtoms(this.stereoInfo, this.grinv, this.ctab);
         checkTopographicRingAtoms(this.stereoInfo, this.grinv, this.ctab, this.btab, this.isRingBond);

         for(int i = 0; i < n; ++i) {
            MolAtom atom = this.mol.getAtom(i);
            boolean hasChir = (this.stereoInfo[i] & 8) > 0 || (this.stereoInfo[i] & 2048) > 0;
            boolean is2Pair = (this.stereoInfo[i] & 3) == 2;
            if (dim == 0) {
               int f = lbf[i];
               this.parity0D[i] = hasChir || is2Pair ? (f == 0 ? 3 : f) : 0;
            } else {
               this.hydrogenInfo[i] |= isHydrogen(atom) ? 65536 : 0;
               this.isLP[i] = atom.getAtno() == 130;
               if (!hasChir) {
                  this.stereoInfo[i] &= -33;
               }

               int i3 = (i << 1) + i;
               this.xyz[i3] = atom.getX();
               this.xyz[i3 + 1] = atom.getY();
               this.xyz[i3 + 2] = atom.getZ();
            }
         }

         if (dim != 0) {
            boolean isDIM3 = dim == 3;
            int parity = 0;

            for(int ii = 0; ii < n; ++ii) {
               int p = this.stereoInfo[ii] & 3;
               boolean hasChir = (this.stereoInfo[ii] & 8) > 0 || (this.stereoInfo[ii] & 2048) > 0;
               if (p == 1 && hasChir) {
                  if (isDIM3) {
                     parity = parity3D(ii);
                     this.parity3D[ii] = parity == 0 ? 3 : parity;
                  } else if ((this.stereoInfo[ii] & 32) > 0) {
                     this.parity3D[ii] = parity3D(ii);
                  } else {
                     this.parity3D[ii] = 3;
                  }
               } else if (p == 2) {
                  parity = parity3D(ii);
                  this.parity3D[ii] = parity == 0 ? 3 : parity;
               }
            }
         }

         this.lastGrinvCC = this.origmol.getGrinvCC();
      }

   }

   static void replaceDoubleBondsForTH(MoleculeGraph mol) {
      int n = mol.getAtomCount();

      for(int i = 0; i < n; ++i) {
         MolAtom atom = mol.getAtom(i);
         int nbonds = atom.getBondCount();
         if (nbonds == 4) {
            for(int j = nbonds - 1; j >= 0; --j) {
               MolBond bond = atom.getBond(j);
               if (bond.getType() > 1) {
                  bond.setType(1);
               }
            }
         }
      }

   }

   private static void checkTopographicTHAtoms(int[] stereoInfo, int[] grinv, int[][] ctab) {
      int n = stereoInfo.length;
      int[] propagatedGriv = new int[n];
      int[] index = new int[n];

      boolean changed;
      do {
         changed = false;

         int local;
         for(int i = 0; i < n; ++i) {
            index[i] = i;
            propagatedGriv[i] = grinv[i] * n;
         }

         ArrayTools.sortDescending(propagatedGriv, index);

         // equal invariants following a stereo atom get increasing offsets
         for(int i = 0; i < n; ) {
            int idx = index[i];
            local = 1;
            int grvi = propagatedGriv[i];
            boolean flag = (stereoInfo[idx] & 8) > 0 && (stereoInfo[idx] & 512) == 0;
            ++i;

            for(; i < n && flag && grvi == propagatedGriv[i]; ++i) {
               propagatedGriv[i] += local++;
            }
         }

         long[] longGriv = new long[n];

         for(int i = 0; i < n; ++i) {
            longGriv[index[i]] = (long)propagatedGriv[i];
         }

         GraphInvariants.makeRanks(ctab, longGriv, propagatedGriv, true);

         for(int i = 0; i < n; ++i) {
            boolean hasTH = (stereoInfo[i] & 8) > 0;
            if (hasTH && hasEqualGriv(ctab[i], propagatedGriv)) {
               stereoInfo[i] &= -9;
               changed = true;
            }
         }
      } while(changed);

   }

   private static void checkTopographicRingAtoms(int[] stereoInfo, int[] grinv, int[][] ctab, BondTable btab, boolean[] isRingBond) {
      int n = stereoInfo.length;

      int i;
      for(i = 0; i < n; ++i) {
         int si = stereoInfo[i];
         if ((si & 64) != 0 && (si & 1) != 0 && (si & 8) == 0 && equalGrinvinRing(i, ctab[i], btab, grinv, isRingBond) == 2) {
            stereoInfo[i] |= 136;
         }
      }

      for(i = 0; i < n; ++i) {
         int si = stereoInfo[i];
         if ((si & 64) != 0 && (si & 128) != 0 && (si & 256) == 0) {
            hasFacingChiralNode(i, ctab, btab, grinv, isRingBond, stereoInfo);
         }

         stereoInfo[i] &= -257;
      }

   }

    static boolean isUnique(int neighIdx, int[] neigh, int[] types) {
        // get neighbour type
        final int len = neigh.length;
        final int type = types[neigh[neighIdx]];
        for (int i = 0; i < len; i++) {
            if (i != neighIdx && type == types[neigh[i]]) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasFacingChiralNode(final int index, final int[][] ctab, final BondTable bondorders,
            final int[] types, final boolean[] ringbonds, final int[] parities) {
        final int mpc = ctab.length;
        final BitSet currentnodes = new BitSet(mpc);
        final BitSet mntest = new BitSet(mpc);
        BitSet facingnodes = ((parities[index] & 0x200) > 0) ? new BitSet(mpc) : null;

        final int[] numberofneighbourstochain = new int[mpc];
        int i;

        // the non-unique neighbours of the index atom are followed further
        final int[] neigh1 = ctab[index];
        for (i = 0; i < neigh1.length; i++) {
            final int nneigh = neigh1[i];
            if (!isUnique(i, neigh1, types)) {
                mntest.set(nneigh);
            }
        }
        currentnodes.set(index);

        boolean throughring = false;
        while (!(throughring = stepBranch(mntest, currentnodes, facingnodes,
                numberofneighbourstochain, ctab, bondorders, types, ringbonds, parities)) && mntest.cardinality() > 0) {
        }

        if (!throughring) {
            parities[index] &= ~8;
        } else if (facingnodes != null) {
            for (int ind = facingnodes.nextSetBit(0); ind >= 0; ind = facingnodes.nextSetBit(ind + 1)) {
                parities[ind] |= 0x800;
            }
        }

        return throughring;
    }

    private static boolean stepBranch(final BitSet mntest, final BitSet currentnodes, final BitSet facingnodes,
            final int[] numberofneighbourstochain, final int[][] ctab, final BondTable bondorders, final int[] types,
            final boolean[] ringbonds, final int[] parities) {
        int nneigh;
        boolean throughring = false;
        // mark the next branch
        for (int i = mntest.nextSetBit(0); i >= 0; i = mntest.nextSetBit(i + 1)) {
            final int[] neigh = ctab[i];
            for (int j = 0; j < neigh.length; j++) {
                nneigh = neigh[j];
                if (!currentnodes.get(nneigh)) {
                    if (ringbonds[bondorders.getBondIndex(i, nneigh)]) {
                        numberofneighbourstochain[nneigh]++;
                    }
                    if (facingnodes != null && (parities[nneigh] & 0x400) > 0) {
                        facingnodes.set(nneigh);
                    }
                }
            }
        }
        // check if we reached the same node through a ring
        mntest.clear();
        for (int i1 = 0, len = numberofneighbourstochain.length; i1 < len; i1++) {
            int val = numberofneighbourstochain[i1];
            if (val > 0) {
                final boolean neareststereo = (parities[i1] & 8) != 0;
                if (neareststereo && val == 2) {
                    throughring = true;
                    parities[i1] |= 0x100;
                    if (facingnodes != null && (parities[i1] & 0x200) == 0) {
                        facingnodes.clear();
                    }
                } else if (neareststereo && val > 2) {
                    parities[i1] &= ~8;
                    parities[i1] |= 0x100;
                }
                currentnodes.set(i1);
                mntest.set(i1);
                numberofneighbourstochain[i1] = 0;
            }
        }
        return throughring;
    }

    static void setSpiroAtoms(final int[] parities, final ArrayList<BitSet> rcs) {
        final BitSet tmp = new BitSet(parities.length);
        final int sz = rcs.size();
        for (int i = 0; i < sz; i++) {
            final BitSet rc1 = rcs.get(i);
            for (int j = i + 1; j < sz; j++) {
                tmp.clear();
                tmp.or(rcs.get(j));
                tmp.and(rc1);
                // two ring systems sharing exactly one atom
                if (tmp.cardinality() == 1) {
                    parities[tmp.nextSetBit(0)] |= 0x400;
                }
            }
        }
    }

    private static void assignAlleneParity(final int[][] ctab, final int[] parities, final int[] levels,
            final int[] types) {
        boolean dif, moreone;
        final int len = ctab.length;
        int level = 1;
        BitSet oldlatom = null, latom = null;

        // raise the level of atoms having two neighbours at the current level, until nothing changes
        do {
            moreone = false;
            oldlatom = latom;
            latom = new BitSet();
            for (int i = 0; i < len; i++) {
                if (levels[i] >= level) {
                    final int[] neigh = ctab[i];
                    int nneigh = 0;
                    for (int j = 0; j < neigh.length && nneigh < 2; j++) {
                        if (levels[neigh[j]] >= level) {
                            nneigh++;
                        }
                    }
                    if (nneigh == 2) {
                        moreone = true;
                        levels[i]++;
                        latom.set(i);
                    }
                }
            }
            level++;
        } while (moreone && !(oldlatom != null && latom.equals(oldlatom)));

        // two-connected atoms whose neighbours are all on a lower level are allene-like candidates
        for (int i = 0; i < len; i++) {
            final int plevel = levels[i];
            if (ctab[i].length == 2 && plevel > 0) {
                dif = true;
                final int[] neigh = ctab[i];
                for (int j = 0; j < neigh.length; j++) {
                    if (levels[neigh[j]] >= plevel) {
                        dif = false;
                        break;
                    }
                }
                if (dif) {
                    parities[i] |= 2;
                }
            }
        }
        for (int i = 0; i < len; i++) {
            if ((parities[i] & 2) > 0) {
                final int maxlevel = levels[i];
                final int[] neigh = ctab[i];
                for (int nind = 0; nind < 2; nind++) {
                    int neigh_ind = neigh[nind];
                    int last = i;
                    int[] nneigh = ctab[neigh_ind];
                    int nnlen = nneigh.length;
                    // walk along the chain to its end
                    for (int j = 0; j < maxlevel - 1; j++) {
                        nneigh = ctab[neigh_ind];
                        if (nnlen == 2) {
                            if (nneigh[0] == last) {
                                last = neigh_ind;
                                neigh_ind = nneigh[1];
                            } else {
                                last = neigh_ind;
                                neigh_ind = nneigh[0];
                            }
                        } else {
                            parities[i] &= ~2;
                            break;
                        }
                    }
                    int[] lastnneighnums = new int[nnlen];
                    for (int j = 0; j < lastnneighnums.length; j++) {
                        lastnneighnums[j] = types[nneigh[j]];
                    }
                    dif = allDifferentIn(lastnneighnums);
                    if (!dif) {
                        parities[i] &= ~2;
                        break;
                    }
                    if ((parities[i] & 3) == 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns an expanded copy of the molecule if it has expandable S-groups, otherwise the molecule itself.
     *
     * @param mol the molecule
     * @param bondta filled with the bond indexes of the copy
     * @param atomta filled with the atom indexes of the copy
     * @return the expanded copy or the molecule itself
     */
    private static MoleculeGraph expandSgroup(final MoleculeGraph mol, final int[] bondta, final int[] atomta) {
        MoleculeGraph wm;
        if (mol.getDim() != 0 && mol instanceof Molecule && ((Molecule) mol).isExpandable(0)) {
            final Molecule expanded = (Molecule) ((Molecule) mol).clone();
            final SelectionMolecule smol = new SelectionMolecule();
            expanded.clonelesscopy(smol);
            expanded.setGUIContracted(false);
            createConversionIndexes(smol, expanded, bondta, atomta);
            wm = expanded;
        } else {
            wm = mol;
        }
        return wm;
    }

    /**
     * Creates atom and bond index translation tables: for each atom and bond of the selection, its index in the molecule.
     *
     * @param smol selection
     * @param mol molecule
     * @param bondta bond index table to fill
     * @param atomta atom index table to fill
     */
    static void createConversionIndexes(final SelectionMolecule smol, final Molecule mol, final int[] bondta, final int[] atomta) {
        final int len = smol.getAtomCount();
        for (int i = 0; i < len; i++) {
            atomta[i] = mol.indexOf(smol.getAtom(i));
        }
        final int slen = smol.getBondCount();
        for (int i = 0; i < slen; i++) {
            bondta[i] = mol.indexOf(smol.getBond(i));
        }
    }

    /**
     * Copies flags from the molecule the calculation was performed on back to the original molecule:
     * atom flags for 0D molecules, bond flags for 2D molecules.
     *
     * @param tmol molecule the calculation was performed on
     * @param mol target molecule
     * @param atomta atom index table, from mol to tmol
     * @param bondta bond index table, from mol to tmol; negative for missing bonds
     * @param b2keep bonds of tmol whose counterpart in mol is swapped, or null
     */
    static void copyInfoToOriginal(final MoleculeGraph tmol, final MoleculeGraph mol, final int[] atomta,
            final int[] bondta, final boolean[] b2keep) {
        // no self expansion so no copy issue
        if (tmol == mol) {
            return;
        }
        final int dim = tmol.getDim();
        if (dim == 0) {
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                mol.getAtom(i).setFlags(tmol.getAtom(atomta[i]).getFlags(), 7);
            }
            mol.incGrinvCCOnly();
        } else if (dim == 2) {
            for (int i = mol.getBondCount() - 1; i >= 0; i--) {
                if (bondta[i] >= 0) {
                    final MolBond mb = mol.getBond(i);
                    final MolBond rb = tmol.getBond(bondta[i]);
                    if (b2keep != null && b2keep[bondta[i]]) {
                        mb.swap();
                    }
                    mb.setFlags(rb.getFlags(), 48);
                }
            }
        }
    }

    /**
     * Checks whether the parities of the first atoms match their local parities; unknown parity (3) counts as none (0).
     */
    private static boolean parityCheck(final int step, final int[] ratoms, final int[] parities,
            final MoleculeGraph mg) {
        int p1, p2;
        for (int i = 0; i <= step; i++) {
            final int lp = parities[ratoms[i]];
            p1 = (lp == 3) ? 0 : lp;
            final int alp = mg.getLocalParity(ratoms[i]);
            p2 = (alp == 3) ? 0 : alp;
            if (p1 != p2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders the given neighbours of the reference atom by constitutional CIP rules.
     *
     * @param atoms neighbour atom indexes
     * @param ratom reference atom index
     * @param mg the molecule
     * @param types atom data used in digraph generation
     * @return the order of each neighbour, or null if the digraph could not be extended far enough
     */
    static int[] orderCIPConstitutional(final int[] atoms, final int ratom, final MoleculeGraph mg, final int[] types) {

        final int[][] ctab = mg.getCtab();
        boolean vege = false;
        boolean visited = true;
        final BitSet visitedatoms = new BitSet(mg.getAtomCount());
        final DiGraphElement digraph = new DiGraphElement(mg.getAtom(ratom), ratom);
        for (int level = 1; !vege && (visited = generateDigraph(digraph, level, ratom, -1, mg, ctab, visitedatoms,
                null, null, ratom, types, 0)); level++) {
            if (level == 1) {
                removeBranch(digraph, atoms);
            }
            vege = compareLevel(digraph, level, null, 2);
            if (!vege && level > 1) {
                resetAtomsAtAtoms(digraph, level, false, null, null);
            }
        }
        if (!visited) {
            return null;
        }
        final int[] ret = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            ret[i] = digraph.getBranch(mg.getAtom(atoms[i])).getOrder();
        }
        return ret;
    }

    static void removeBranch(final DiGraphElement digraph, final int[] atoms) {
        final DiGraphElement[] branches = digraph.getBranches();
        int remaining = 0;
        if (branches != null) {
            for (int i = 0, len = branches.length; i < len; i++) {
                if (branches[i] != null) {
                    final int j = branches[i].getIdx();
                    if (j >= 0 && !contains(atoms, j)) {
                        branches[i] = null;
                    } else {
                        remaining++;
                    }
                }
            }
            final DiGraphElement[] newbr = new DiGraphElement[remaining];
            int index = 0;
            for (int j = 0, n = branches.length; j < n; j++) {
                if (branches[j] != null) {
                    newbr[index++] = branches[j];
                }
            }
            digraph.setBranches(newbr);
        }
    }

    /**
     * Orders the given ligands of the reference atom by constitutional CIP rules.
     *
     * @param atoms ligand atom indexes, negative for a missing ligand
     * @param types per ligand atom index, marked visited and passed on as parent of the ligand branch
     * @param mg the molecule
     * @param ratom reference atom index
     * @param redinfo atom data used in digraph generation
     * @return the order of each ligand, 4 for missing ones
     */
    static int[] orderCIPConstitutionalAL(final int[] atoms, final int[] types, final MoleculeGraph mg,
            final int ratom, final int[] redinfo) {
        final int[][] ctab = mg.getCtab();
        int level = 1;
        boolean vege = false;
        final int mpc = mg.getAtomCount();
        final BitSet visitedatoms = new BitSet(mpc);
        final DiGraphElement digraph = new DiGraphElement(mg.getAtom(ratom), ratom);
        final DiGraphElement[] branches = new DiGraphElement[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] >= 0) {
                final MolAtom atom1 = mg.getAtom(atoms[i]);
                branches[i] = new DiGraphElement(atom1, atoms[i], 0, 0, null);
                visitedatoms.set(atoms[i]);
            } else {
                branches[i] = new DiGraphElement(1);
            }
            visitedatoms.set((types[i]));
        }
        digraph.setBranches(branches);

        vege = compareLevel(digraph, level, types, 2);
        level++;
        if (!vege) {
            resetAtomsAtAtoms(digraph, level, false, null, null);
        }
        while (!vege && recurseDigraphGeneration(digraph, level, types, mg, ctab, visitedatoms, null,
                null, 0, redinfo)) {
            vege = compareLevel(digraph, level, null, 2);
            if (!vege && level > 1) {
                resetAtomsAtAtoms(digraph, level, false, null, null);
            }
            level++;
        }

        final int[] ret = new int[atoms.length];
        for (int i = 0; i < ret.length; i++) {
            if (atoms[i] >= 0) {
                ret[i] = digraph.getBranch(mg.getAtom(atoms[i])).getOrder();
            } else {
                ret[i] = 4;
            }
        }
        return ret;
    }

    static int[] orderCIPTopographical(final int[] atoms, final int ratom, final MoleculeGraph mg,
            final int[] types, final int[] parities, final boolean[] helpbool,
            final int[] atomconfig, final int[] bondhighlight) {
        final int maxlevel = 3;
        int level = 1;
        final int[][] ctab = mg.getCtab();
        final BitSet currentnodes = new BitSet(mg.getAtomCount());
        final BitSet mntest = new BitSet(mg.getAtomCount());
        // neighbours not being ordered are marked as visited
        final int[] neigh1 = ctab[ratom];
        for (int i = 0; i < neigh1.length; i++) {
            final int nneigh = neigh1[i];
            if (!contains(atoms, nneigh)) {
                currentnodes.set(nneigh);
                mntest.set(nneigh);
            }
        }
        final DiGraphElement digraph = new DiGraphElement(mg.getAtom(ratom), ratom);
        while (generateDigraph(digraph, level, ratom, -1, mg, ctab, currentnodes, mntest, types,
                parities, ratom, atomconfig, maxlevel, bondhighlight)) {
            compareLevel(digraph, level, null, 2);
            if (level > 1) {
                resetAtomsAtAtoms(digraph, level, true, currentnodes, mntest);
            }
            resetGraph(digraph, level, mg);
            level++;
        }
        digraphTopoComparison(digraph, level, helpbool);
        final int[] ret = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            ret[i] = digraph.getBranch(mg.getAtom(atoms[i])).getOrder();
        }
        return ret;
    }

    private static void resetGraph(final DiGraphElement digraph, final int lev, final MoleculeGraph mg) {
        final int[] count = new int[mg.getAtomCount()];
        setCountAtLevel(digraph, count, lev - 1);
        final ArrayList<DiGraphElement> brs = new ArrayList<DiGraphElement>();
        addCommonElements(digraph, count, brs);
        final int sz = brs.size();
        // the children of atoms occurring more than once are not expanded further
        for (int i = 0; i < sz; i++) {
            final DiGraphElement phantom = brs.get(i);
            final DiGraphElement[] branches = phantom.getBranches();
            if (branches != null) {
                for (int j = 0, len = branches.length; j < len; j++) {
                    if (branches[j] != null) {
                        branches[j].setIdx(-1);
                    }
                }
            }
        }
    }

    private static void setCountAtLevel(final DiGraphElement digraph, final int[] count, final int level) {
        final DiGraphElement[] branches = digraph.getBranches();
        if (branches != null) {
            for (int i = 0, len = branches.length; i < len; i++) {
                if (branches[i] != null) {
                    if (level == 1) {
                        final int idx = branches[i].getIdx();
                        if (idx >= 0) {
                            count[idx]++;
                        }
                    } else {
                        setCountAtLevel(branches[i], count, level - 1);
                    }
                }
            }
        }
    }

    private static void addCommonElements(final DiGraphElement digraph, final int[] count,
            final ArrayList<DiGraphElement> brs) {
        final DiGraphElement[] branches = digraph.getBranches();
        if (branches != null) {
            for (int i = 0, len = branches.length; i < len; i++) {
                if (branches[i] != null) {
                    final int idx = branches[i].getIdx();
                    if (idx >= 0) {
                        if (count[idx] > 1) {
                            brs.add(branches[i]);
                        } else {
                            addCommonElements(branches[i], count, brs);
                        }
                    }
                }
            }
        }
    }

    private static boolean generateDigraph(final DiGraphElement digraph, final int level, final int nneigh,
            final int parent, final MoleculeGraph mg, final int[][] ctab, final BitSet visited, final int[] types,
            final int[] parities, final int ratom, final int[] atomconfig, final int maxlevel) {
        return generateDigraph(digraph, level, nneigh, parent, mg, ctab, visited, null, types, parities,
                ratom, atomconfig, maxlevel, null);
    }

    // int level - number of recursive calls
    private static boolean generateDigraph(final DiGraphElement digraph, final int level, final int nneigh,
            final int parent, final MoleculeGraph mg, final int[][] ctab, final BitSet visited, final BitSet currentnodes,
            final int[] types, final int[] parities, final int ratom, final int[] atomconfig,
            final int maxlevel, final int[] bondhighlight) {
        boolean wasnotvisited2 = false;
        boolean wasnotvisited = false;
        visited.set(nneigh);
        if (currentnodes != null) {
            currentnodes.set(nneigh);
        }
        final MolAtom actAtom = mg.getAtom(nneigh);
        final int nbondcount = actAtom.getBondCount();
        if (level == 1) {
            int len1 = nbondcount;
            if (parent != -1) {
                len1--;
            }
            final int extra = atomconfig[nneigh] & 0xff;
            len1 += extra;
            if ((maxlevel & 1) == 0 && nneigh != ratom) {
                len1 += numberOfImplicitAtoms(actAtom, mg.getAtom(ratom));
            }
            if (len1 == 0) {
                if ((maxlevel & 1) == 0) {
                    visited.clear(nneigh);
                }
                return false;
            }
            final DiGraphElement[] branches = new DiGraphElement[len1];
            int count = 0;
            final int[] neigh = ctab[nneigh];
            for (int i = 0; i < nbondcount; i++) {
                final int actn = neigh[i];
                final MolAtom anAtom = mg.getAtom(actn);
                if (actn == parent) {
                    continue;
                }
                int childBondParity = 0;
                if (types != null) {
                    childBondParity = types[actn];
                }
                int childAtomParity = 0;
                if (parities != null) {
                    childAtomParity = parities[actn];
                }
                if (!visited.get(actn)) {
                    int highlighting = 0;
                    if (bondhighlight != null && (bondhighlight[actn] & 4) == 0) {
                        highlighting = childBondParity & 0x18;
                    }
                    if (highlighting == 0 && (maxlevel & 2) != 0) {
                        highlighting = generateAuxStereo(actn, anAtom, digraph, ratom, types, parities, mg, atomconfig);
                    }
                    branches[count++] = new DiGraphElement(anAtom, actn, highlighting, childAtomParity, digraph);
                    if (currentnodes != null) {
                        if (currentnodes.get(actn)) {
                            wasnotvisited2 = true;
                        }
                        currentnodes.set(actn);
                    }
                } else {
                    // already visited atoms become duplicate nodes
                    branches[count++] = new DiGraphElement(anAtom, -1, childBondParity, childAtomParity, true);
                }
            }
            if (nneigh != ratom && (maxlevel & 1) == 0) { // add duplicates for multiple bonds
                int sumofatnum = 0, num = 0;
                for (int i = 0; i < nbondcount; i++) {
                    final int actn = neigh[i];
                    if (actn == ratom && actn == parent) {
                        continue;
                    }
                    final MolAtom anAtom = mg.getAtom(actn);
                    final MolBond b = actAtom.getBond(i);
                    final int a = b.getType();
                    if (a == 3) {
                        branches[count++] = new DiGraphElement(anAtom, -1, true);
                        branches[count++] = new DiGraphElement(anAtom, -1, true);
                    } else {
                        if (a == 2) {
                            branches[count++] = new DiGraphElement(anAtom, -1, true);
                        } else if (a == 4) {
                            sumofatnum += anAtom.getAtno();
                            num++;
                        }
                    }
                }
                // aromatic neighbours are represented by their averaged atomic number
                if (sumofatnum != 0) {
                    branches[count++] = new DiGraphElement(sumofatnum * 10000 / num);
                }
            }
            for (int j = 0; j < extra; j++) {
                branches[count++] = new DiGraphElement(10000);
            }
            digraph.setBranches(branches);
            wasnotvisited = true;

        } else {
            final DiGraphElement[] branches = digraph.getBranches();
            final int idx = digraph.getIdx();
            if (branches != null) {
                for (int i = 0; i < branches.length; i++) {
                    final DiGraphElement actA = branches[i];
                    final int actn = actA.getIdx();
                    if (actn < 0) {
                        continue;
                    }
                    wasnotvisited |= generateDigraph(actA, level - 1, actn, idx, mg, ctab, visited, currentnodes,
                            types, parities, ratom, atomconfig, maxlevel, bondhighlight);
                }
            }
        }
        if ((maxlevel & 1) == 0) {
            visited.clear(nneigh);
        }
        return wasnotvisited && !wasnotvisited2;
    }

    /**
     * Calculates the chirality of a neighbour atom from its own digraph, or 0 if it has no local parity.
     */
    static int generateAuxStereo(final int actn, final MolAtom anAtom, final DiGraphElement digraph, final int ratom,
            final int[] types, final int[] parities, final MoleculeGraph mg,
            final int[] atomconfig) {
        final int localParity = mg.getLocalParity(actn);
        if (localParity != 0 && localParity != 3) {
            final int[][] ctab = mg.getCtab();
            final BitSet visited = new BitSet(mg.getAtomCount());
            final DiGraphElement auxdigraph = new DiGraphElement(anAtom, actn);
            for (int level = 1; level < 10 && generateDigraph(auxdigraph, level, actn, -1, mg, ctab, visited,
                    types, parities, actn, atomconfig, 0); level++) {
                final DiGraphElement[] branches = auxdigraph.getBranches();
                final int idx = digraph.getIdx();
                if (idx < 0) {
                    return 0;
                }
                // the reference atom becomes a phantom in the other branches
                for (int i = branches.length - 1; i >= 0; i--) {
                    final DiGraphElement branch = branches[i];
                    if (idx != branch.getIdx()) {
                        replaceIdxWithPhantom(branch, ratom);
                    }
                }
                compareLevel(auxdigraph, level, null, 2);
                if (level > 1) {
                    resetAtomsAtAtoms(auxdigraph, level, false, null, null);
                }
            }
            final int[] neigh = ctab[actn];
            final int[] order = new int[neigh.length];
            for (int i = 0; i < neigh.length; i++) {
                order[i] = auxdigraph.getBranch(mg.getAtom(neigh[i])).getOrder();
            }
            return calculateChiralirtyFromOrder(order, mg.getDim(), mg, actn, neigh, null, true, false);
        }
        return 0;
    }

    static void replaceIdxWithPhantom(final DiGraphElement branch, final int replacedindex) {
        if (branch == null) {
            return;
        }
        if (branch.getIdx() == replacedindex) {
            branch.setToPhantom();
        } else {
            final DiGraphElement[] branches = branch.getBranches();
            if (branches == null) {
                return;
            }
            for (int i = branches.length - 1; i >= 0; i--) {
                replaceIdxWithPhantom(branches[i], replacedindex);
            }
        }
    }

    static boolean recurseDigraphGeneration(final DiGraphElement digraph, final int level, final int[] parents,
            final MoleculeGraph mg, final int[][] ctab, final BitSet visited,
            final int[] types, final int[] parities, final int maxlevel, final int[] atomconfig) {
        boolean modifyvalues = false;
        final DiGraphElement[] branches = digraph.getBranches();
        if (branches != null) {
            for (int i = 0; i < branches.length; i++) {
                final DiGraphElement actA = branches[i];
                final int actn = actA.getIdx();
                if (actn < 0) {
                    continue;
                }
                modifyvalues |= generateDigraph(actA, level - 1, actn, parents[i], mg, ctab, visited,
                        types, parities, digraph.getIdx(), atomconfig, maxlevel);
            }
        }
        return modifyvalues;
    }

    static boolean digraphTopoComparison(final DiGraphElement digraph, final int maxlevel, final boolean[] orduna2) {
        // rule 3 by levels, then rules 4 and 5
        for (int ah = 3; ah < 6; ah++) {
            if (ah == 3) {
                boolean b = false;
                for (int lv = 1; !b && (lv < maxlevel); lv++) {
                    b = compareLevel(digraph, lv, null, 1);
                }
                if (b) {
                    return true;
                }
            } else if (compareDigraphBranches(ah, digraph, maxlevel, orduna2)) {
                return true;
            }
        }
        return false;
    }

    static boolean compareDigraphBranches(final int ah, final DiGraphElement digraph, final int maxlevel, final boolean[] orduna2) {
        boolean fin = true;
        int lv = 1;
        do {
            fin = !compareUntilLevel(ah, digraph, lv, orduna2);
            lv++;
        } while (fin && lv < maxlevel);
        return !fin;
    }

    static boolean compareUntilLevel(final int ah, final DiGraphElement digraph, final int level,
            final boolean[] orduna2) {
        if (ah == 4) {
            return compareRule4(digraph, level);
        }
        if (ah == 5) {
            final boolean b = compareRule5(digraph, level);
            if (b) {
                orduna2[0] = true;
            }
            return b;
        }
        return false;
    }


    /**
     * Rule 4 requires to "include duplicate and replicated atoms in the
     * comparison; excludes all hydrogen atoms if there is a tie and
     * hydrogens are to be included in the selection; and the assignment of
     * highest value to he cis-position of double bond(s)".
     */
    static boolean compareRule4(DiGraphElement element, int depth) {
        int[] branchPos = new int[depth];
        DiGraphElement[] children = element.getBranches();
        int nextPos = 0;
        final int N = children.length;       // number of children

        int[] scores = new int[N];           // scores of all children
        for (int i=0; i<N; i++) {
            scores[i] = (4 - children[i].getOrder()) * 1000;
            // Non-atoms are biased to the end of the priority list
        }

        int[] markSens = new int[4];         // markSens[2] receives the
        // level at which the search continues

        for (int i=1; i<depth; i++) {
            do {
                markSens[2] = Integer.MIN_VALUE;
                for (int j=0; j<N; j++) {
                    branchPos[0] = j;

                    if (scores[j] > 0) {
                        markSens[0] = depth;
                        markSens[1] = i;
                        int is = isLike(element, branchPos, markSens);

                        if (is >= 0) {
                            scores[j] += is;
                        }
                    }
                }
                nextPos = markSens[2];

                if (nextPos > 1) {
                    branchPos[nextPos - 1]++;
                }

                for (int j=nextPos; j<depth; j++) {
                    branchPos[j] = 0;
                }
            }
            while (nextPos > 1); // now the next position varies

            // changed level, rearrange scores
            sort(scores, children);
            // children contains tree nodes
            replaceNumbers(scores);

            for (int j=0; j<children.length; j++) {
                children[j].setOrder(scores[j]);
                scores[j] = ((4 - children[j].getOrder()) * 1000);
            }

            element.setBranches(children);  // sorted and scored branches

            if (allDifferentIn(scores)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Rule 5 provides classification for "unlike duplicate and replicated
     * pairs of double bonds".
     */
    static boolean compareRule5(DiGraphElement element, int depth) {
        return compareLevel(element, depth, null, 3);
    }


    static int isLike(DiGraphElement element,
                      int[] branchPos, int[] markSens) {
        // element: the root atom, markSens[0,1]: depths
        int frq      = markSens[0];
        int level    = markSens[1];
        int lesoOne  = getTopologyAtLevel(element, branchPos, frq, 0);
        int lesoTwo  = getTopologyAtLevel(element, branchPos, level, 0);

        // increase depth have to be searched || markSens contains the
        // depth where Branches are not given
        if (lesoOne < 0) {
            markSens[2] = ((-lesoOne)>markSens[2]) ? (-lesoOne)
                          : markSens[2];
        } else {
            markSens[2] = frq;
        }
        if (lesoOne >= 0 && lesoTwo >= 0) {
            if (lesoOne > 0 && lesoTwo > 0) {
                if (lesoOne == lesoTwo) {
                    return 2;    // alike
                } else {
                    return 1;   // unlike
                }
            } else {
                return 0;     // unstereogenic
            }
        } else {
            return -1;      // error
        }
    }


    static int getTopologyAtLevel(DiGraphElement element,
                                  int[] branchPos, int frq, int index) {
        /* frq is the depth index
        which is referred to in branchPos, index is referred to in branchPos */
        DiGraphElement[] children = element.getBranches();

        // suppose a nonempty branchPos array
        if (children != null && branchPos[index] <= children.length - 1) {
            if (frq == 1) {
                return (children[branchPos[index]].getTopology() & 24);
            } else {
                int tmp = getTopologyAtLevel(children[branchPos[index]],
                                             branchPos, frq - 1, index + 1);

                if (tmp < 0 && branchPos[index] > children.length - 1) {
                    return -index;
                }
                return tmp;
            }
        } else {
            return -index;
        }
    }


    /**
     * Compares the children of the element, using the information about
     * configuration and priority of the element's children (stored in it)
     * gained from the lower level (child).
     * @param element the root
     * @param depth general is the contracted depth of the element's children
     * @param tombPos consider the priority of the connection points of a replicated
     *        node or not (null)
     * @param rule The mode of sorting: 1 adds topology, 2 uses the weight,
     *        3 adds the double bond topology (Rule 5)
     * @return True if all children of element could be compared based on
     *        their configuration and priority, false otherwise
     */
    static boolean compareLevel(DiGraphElement element,
                                int depth, int[] tombPos, int rule) {
        DiGraphElement[] children = element.getBranches();

        if (children == null) {
            return true;
        }

        if (depth == 1) {
            int[] nums = new int[children.length];

            for (int i=0; i<children.length; i++) {
                if (rule != 2) {
                    nums[i] = (4 - children[i].getOrder()) * 256;
                    // in this way atoms always have priority during sorting
                } else {
                    nums[i] = children[i].getWeight();
                }

                if (rule == 1) {
                    nums[i] += (children[i].getTopology() & 448);
                } else if (rule == 3) {
                    nums[i] += (children[i].getTopology() & 24);
                }
            }

            if (tombPos == null) {
                sort(nums, children);
            } else {
                sort(nums, children, tombPos);
            }

            replaceNumbers(nums);

            for (int i=0; i<children.length; i++) {
                children[i].setOrder(nums[i]);
            }

            return allDifferentIn(nums);
        }

        // call compareLevel for the children
        for (int i=0; i<children.length; i++) {
            compareLevel(children[i], depth - 1, null, rule);
        }

        /*  Compare the children by following them in the tree.
            If order is found stop the search. */
        boolean b1 = true;
        int[] weights = new int[children.length];
        int[][] briths = new int[weights.length][];

        for (int i = 0; i < briths.length; i++) {
            briths[i] = new int[depth - 1];
        }

        while (b1) {
            for (int i=0; i < children.length; i++) {
                weights[i] = getWeight(children[i], briths[i], depth - 1, rule);
            }
            if (allEqual(-(depth-1), weights)) {
                b1 = false;
            } else if (allNegative(weights)) {
                int max = getNegMax(weights);

                for (int i=0; i < briths.length; i++) {
                    if (weights[i] == max) {
                        briths[i][-max]++;

                        for (int j=0; j<-max; j++) {
                            briths[i][j] = 0;
                        }
                    }
                }
            } else {
                for (int i=0; i<briths.length; i++) {
                    if (weights[i] >= 0) {
                        briths[i][0]++;
                    }
                }
            }

            if (order(weights, children, briths)) {
                return true;
            }
        }
        return false;
    }


    static int getWeight(DiGraphElement element, int[] briths, int depth, int rule) {
        DiGraphElement[] children = element.getBranches();

        if (children != null && briths[depth - 1] <= children.length - 1) {
            if (depth == 1) {
                int sum = 0;

                if (rule != 2) {
                    sum = (4 - children[briths[depth - 1]].getOrder()) * 256;
                } else {
                    sum += children[briths[depth - 1]].getWeight();
                }
                if (rule == 1) {
                    sum += (children[briths[depth - 1]].getTopology() & 448);
                } else if (rule == 3) {
                    sum += (children[briths[depth - 1]].getTopology() & 24);
                }
                return sum;
            }

            int tmp = getWeight(children[briths[depth - 1]],
                                briths, depth - 1, rule);

            if (tmp < 0 && briths[depth - 1] > children.length - 1) {
                return -depth;
            } else {
                return tmp;
            }
        } else {
            return -depth;
        }
    }


    /**
     * Decides if children can be ranked or not
     * @param weights weights of children[0..3]
     * @param children children of an element
     * @param briths describes the branch positions over the tree (depth is
     *        fixed)
     */
    static boolean order(int[] weights, DiGraphElement[] children, int[][] briths) {
        // no weight comes from this level, nothing can be ranked
        if (allNegative(weights)) {
            return false;
        }

        int dH2 = 5;
        int maxWeight = getMax(weights);
        int elementWeight = maxWeight + dH2;

        // non-negative weights are from this level
        for (int i=0; i < weights.length; i++) {
            if (weights[i] < 0) {
                weights[i] = 0;
            }
            weights[i] = weights[i] + (elementWeight * (dH2 - children[i].getOrder()));
        }

        sort(weights, children, briths);
        replaceNumbers(weights);

        for (int i=0; i < weights.length; i++) {
            children[i].setOrder(weights[i]);
        }

        return allDifferentIn(weights);
    }


    /**
     * Clears the idx-s stored at the branches of an element whose order is
     * unique among the branches. If <code>isStereogenic</code> is false, the
     * idx-s of branches having equal atom index sets at the given level are
     * cleared as well.
     * @param level Deepness (N-1) as specified by compareLevel
     */
    static void resetAtomsAtAtoms(DiGraphElement element, int level , boolean isStereogenic, BitSet altSet, BitSet atomIdx) {
        // if the order of the elements at the atom is the same,
        // all the children at the atom stays here
        DiGraphElement[] children = element.getBranches();

        if (children == null) {
            return;
        }

        final int N = children.length;

        for (int i=0; i<N; i++) {
            DiGraphElement tmp = children[i];
            int order = tmp.getOrder();
            boolean b = true;
            int emlitt = 0;

            for (int j=i+1; j<N; j++) {
                if (children[j].getOrder() != order) {
                    break; // order is changed
                } else {
                    // order unchanged:
                    emlitt++;
                    b = false; // equal order, no prior scoring
                }
            }

            if (b) {
                removeIdxes(tmp, altSet, atomIdx);
            } else {
                i += emlitt; // every element has same order
            }
        }

        if (!isStereogenic) {
            BitSet[] sets = new BitSet[N];

            for (int i=0; i<sets.length; i++) {
                sets[i] = getBottomIdxSet(children[i], level);
            }

            for (int i=0; i<N; i++) {
                BitSet tmp = sets[i];

                if (tmp != null && tmp.cardinality() > 0) {
                    for (int j=i+1; j<N; j++) {
                        if (tmp.equals(sets[j])) {
                            // can not decide about the order of
                            // these branches
                            removeIdxes(children[i], null, null);
                            removeIdxes(children[j], null, null);
                        }
                    }
                }
            }
        }
    }

    static void removeIdxes(DiGraphElement element, BitSet altSet, BitSet atomIdx) {
        DiGraphElement[] children = element.getBranches();
        int N = (children == null) ? -1 : children.length;

        for (int i=0; i<N; i++) {
            removeIdxes(children[i], altSet, atomIdx);
        }

        if (altSet != null) {
            int idx = element.getIdx();

            if (idx >= 0) {
                altSet.clear(idx);
                atomIdx.clear(idx);
            }
        }
        element.setIdx(-1);
    }


    static BitSet getBottomIdxSet(DiGraphElement element, int nu) {
        BitSet ret = new BitSet();

        setAtomIdxAtLevel(ret, element, nu - 1);
        return ret;
    }


    static void setAtomIdxAtLevel(BitSet ret, DiGraphElement element, int mut) {
        DiGraphElement[] children = element.getBranches();

        if (children == null) {
            return;
        }
        final int N = children.length;

        if (mut == 1) {
            for (int i=0; i<N; i++) {
                DiGraphElement tmp = children[i];

                if (tmp != null) {
                    int idx = -1;

                    if ((tmp != null) && ((idx = tmp.getIdx()) >= 0)) {
                        ret.set(idx);
                    }
                }
            }
        } else {
            for (int i=0; i<N; i++) {
                DiGraphElement tmp = children[i];

                if (tmp != null) {
                    setAtomIdxAtLevel(ret, tmp, mut - 1);
                }
            }
        }
    }


    /**
     * Determines the number of electrons participating in connecting
     * multiple bonds of chiral atom, apart from its implicit H-atom.
     * @param atom1 The chiral atom
     * @param atom2 The implicit H atom, as a representative
     *        of all implicit H atoms around <code>atom1</code>
     * @return Sum of the extra bond orders of the bonds of atom1 not leading
     *        to atom2 (aromatic bonds count once)
     */
    static int numberOfImplicitAtoms(MolAtom atom1, MolAtom atom2) {
        int sum = 0;
        boolean b = true;

        for (int i=0; i < atom1.getBondCount(); i++) {
            MolBond bond = atom1.getBond(i);

            if (atom1.getLigand(i) != atom2) {
                int type = bond.getType();
                sum = sum + ((type > 0 && type < 4) ? (type - 1) : 0);
                if (type == 4 && b) { //aromatic
                    sum++;
                    b = false;
                }
            }
        }
        return sum;
    }


    // converts values from 1 to n, where n is number of different values
    // preserves equality for equality
    // the greatest value gets 1
    static void replaceNumbers(int[] values) {
        final int N = values.length;
        int[] cord = new int[N];

        for (int i=0; i<N; i++) {
            values[i] = values[i] + N;
            cord[i] = values[i];
        }
        ArrayTools.sortDescending(cord);
        int prev = -1;

        for (int i=0; i<cord.length; i++) {
            int val = cord[i];

            if (prev != val) {
                for (int j=0; j<values.length; j++) {
                    if (values[j] == val) {
                        values[j] = i + 1;
                    }
                }
            }
            prev = val;
        }
    }


    // Sort values and array in parallel
    // descending order
    static void sort(int[] prios, Object[] children) {
        final int N = prios.length;

        for (int i=1; i<N; i++) {
            int key = prios[i];
            Object childKey = children[i];
            int j = i - 1;

            while ((j >= 0) && (prios[j] < key)) {
                prios[j + 1] = prios[j];
                children[j + 1] = children[j];
                j--;
            }
            prios[j + 1] = key;
            children[j + 1] = childKey;
        }
    }


    static void sort(int[] nums, Object[] children, int[] tomb) {
        final int N = nums.length;

        for (int i=1; i<N; i++) {
            int key = nums[i];
            Object smth = children[i];
            int thing = tomb[i];
            int j = i - 1;

            while ((j >= 0) && (nums[j] < key)) {
                // We take care about Tombstones as well
                nums[j + 1] = nums[j];
                children[j + 1] = children[j];
                tomb[j + 1] = tomb[j];
                j--;
            }
            nums[j + 1] = key;
            children[j + 1] = smth;
            tomb[j + 1] = thing;
        }
    }


    static void sort(int[] nums, Object[] children, int[][] tomb) {
        final int N = nums.length;

        for (int i=1; i<N; i++) {
            int key = nums[i];
            Object smth = children[i];
            int[] thing = tomb[i]; // paths
            int j = i - 1;

            while ((j >= 0) && (nums[j] < key)) {
                // We take care about Tombstones as well
                nums[j + 1] = nums[j];
                children[j + 1] = children[j];
                tomb[j + 1] = tomb[j];
                j--;
            }
            nums[j + 1] = key;
            children[j + 1] = smth;
            tomb[j + 1] = thing;
        }
    }


    static boolean allDifferentIn(int[] candidates) {
        // checks an instance if all values are different or not
        if (candidates == null) {
            return false;
        }

        for (int i=0; i<candidates.length; i++) {
            int var = candidates[i];

            for (int j=i+1; j<candidates.length; j++) {
                if (var == candidates[j]) {
                    return false;
                }
            }
        }
        return true;
    }


    // the one with maximum negative number is still open
    static int getNegMax(int[] changedArray) {
        int max = Integer.MIN_VALUE;

        for (int i=0; i<changedArray.length; i++) {
            int tmp = changedArray[i];

            if (tmp < 0 && tmp > max) {
                max = changedArray[i];
            }
        }
        return max;
    }


    static int getMax(int[] arr) {
        int max = Integer.MIN_VALUE;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] > max) {
                max = arr[i];
            }
        }
        return max;
    }


    static int getMin(int[] arr) {
        int min = Integer.MAX_VALUE;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] < min) {
                min = arr[i];
            }
        }
        return min;
    }


    static boolean allNegative(int[] arr1) {
        for (int i=0; i < arr1.length; i++) {
            if (arr1[i] >= 0) {
                return false;
            }
        }
        return true;
    }


    static boolean allEqual(int value, int[] arr) {
        for (int i=0; i < arr.length; i++) {
            if (arr[i] != value) {
                return false;
            }
        }
        return true;
    }


    static boolean contains(MolBond[] bonds, MolBond mbond) {
        for (int i=0; i<bonds.length; i++) {
            if (bonds[i] == mbond) {
                return true;
            }
        }
        return false;
    }


    static boolean contains(int[] arr, int integ) {
        for (int i=0; i<arr.length; i++) {
            if (arr[i] == integ) {
                return true;
            }
        }
        return false;
    }


    static boolean containsMoreTimes(int[] arr, int integ) {
        int tbr = 0;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] == integ) {
                tbr++;

                if (tbr > 1) {
                    return true;
                }
            }
        }
        return false;
    }


    static boolean hasNoQuery(int[] ligandIdxs, MoleculeGraph molGraph) {
        // returns true when given atoms are all simple atoms
        MolAtom atom = null;

        for (int i=0; i<ligandIdxs.length; i++) {
            atom = molGraph.getAtom(ligandIdxs[i]);
            int atomNumber = atom.getAtno();

            // special (non-element) atom numbers
            if (atom.isQuery() ||
                    atomNumber == 128 ||
                    atomNumber == 129 ||
                    atomNumber == 131 ||
                    atomNumber == 132 ||
                    atomNumber == 134) {
                return false;
            }
        }
        return true;
    }


    static int minimumOf(int[] arr) {
        // returns index of minimum, if there is only one,
        // -3 if the minimum is multiple
        int min = Integer.MAX_VALUE;
        int minIdx = -1;
        boolean mult = false;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] == min) {
                mult = true;
            } else if (arr[i] < min) {
                minIdx = i;
                min = arr[i];
            }
        }
        return (mult) ? -3 : minIdx;
    }


    static void set(int nu, int[] setTo) {
        if (nu >= 0) {
            setTo[(nu / 32)] |= 1 << (31 - (nu%32));
        }
    }


    static boolean get(int nu, int[] getFrom) {
        return ((getFrom[(nu / 32)] & (1 << (31 - (nu % 32)))) != 0);
    }


    static boolean hasTwoDoubleBond(int i,
                                    int[][] ligands, int[][] bonds, MoleculeGraph g) {
        int sum = 0;

        for (int j=0; j<ligands[i].length; j++) {
            int index = ligands[i][j];

            if (g.getBond(bonds[i][index]).getType() == 2) {
                sum++;
            }
        }
        return sum == 2;
    }


    static void change(int[] openArray, int i1, int i2) {
        final int length = openArray.length;

        if (i1 > length - 1 || i2 > length - 1) {
            return;
        }
        int tmp = openArray[i1];
        openArray[i1] = openArray[i2];
        openArray[i2] = tmp;
    }


    static void putToTheBottom(int[] arr, int i) {
        final int length = arr.length;
        int[] tmp = new int[length];

        tmp[length - 1] = arr[i];
        System.arraycopy(arr, 0, tmp, 0, i);
        System.arraycopy(arr, i + 1, tmp, i, length - i - 1);
        System.arraycopy(tmp, 0, arr, 0, length);
    }


    static int[] putToTheTop(int[] arr, int i) {
        final int length = arr.length;
        int[] tmp = new int[length];

        tmp[0] = arr[i];
        System.arraycopy(arr, 0, tmp, 1, i);
        System.arraycopy(arr, i + 1, tmp, i + 1, length - i - 1);
        return tmp;
    }


    static MolBond[] putToTheTop(MolBond[] arr, int i) {
        MolBond[] tmp = new MolBond[arr.length];

        tmp[0] = arr[i];
        System.arraycopy(arr, 0, tmp, 1, i);
        System.arraycopy(arr, i + 1, tmp, i + 1, arr.length - i - 1);
        return tmp;
    }


    static int findMaxNu(int[] arr) {
        // returns with the index of the max number chosen from array
        int max = -1, maxi = -1;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] > max) {
                max = arr[i];
                maxi = i;
            }
        }
        return maxi;
    }


    static void swapBond(MolAtom a, MolBond b, int ptidx, boolean[] parities) {
        if (a != b.getAtom1()) {
            b.swap();

            if (parities != null) {
                parities[ptidx] = !parities[ptidx];
            }
            // exchange the up (16) and down (32) wedge styles
            int styleInt = b.getFlags() & 0x30;

            if (styleInt == 16) {
                b.setFlags(32, 48);
            } else if (styleInt == 32) {
                b.setFlags(16, 48);
            }
        }
    }


    void openSgroups(MoleculeGraph g) {
        if (g instanceof Molecule) {
            hasContractedGroup = ((Molecule)g).isGUIContracted();

            if (!hasContractedGroup) {
                ((Molecule)g).setGUIContracted(true);
            }
            if (hasContractedGroup || ((Molecule)g).isGUIContracted()) {
                ((Molecule)g).setGUIContracted(false, 16);
            }
        }
    }


    void closeSgroups(MoleculeGraph g) {
        if (hasContractedGroup) {
            ((Molecule)g).setGUIContracted(true);
            hasContractedGroup = false;
        }
    }


    /**
     * Determines the bond around <code>atom</code> being able to trace
     * the up/down settings. A wedged bond found this way loses its wedge
     * style.
     */
    static MolBond locateFirstBondForParitySettings(MoleculeGraph molg,
            int idAtom,
            int[][] ligands, int[] parities, boolean[] swapped,
            boolean[] bridgeFlags, int[] rings, int[] atnoKeys,
            boolean onlyFromAtomOne, BitSet lighted) {
        MolAtom atom = molg.getAtom(idAtom);
        int[] idLigands = ligands[idAtom];
        int cumul = 0;

        // cumul counts the number of bonds on which up/down will be traced
        // for the settings
        for (int j=0; j < idLigands.length; j++) {
            MolBond bond = atom.getBond(j);
            int styleInt = bond.getFlags() & 0x30;

            if (styleInt != 0) {
                if (!onlyFromAtomOne || (bond.getAtom1() == atom)) {
                    cumul++;
                } // counting wedged bonds
            }
        }

        if (idLigands.length != 4 && cumul > 1) {
            return null;
        }

        if (cumul >= 1) {
            for (int j=0; j < idLigands.length; j++) {
                int nu = idLigands[j];
                MolBond bond = atom.getBond(j);

                if ((parities[nu] & 1) == 0) {
                    int styleInt = bond.getFlags() & 0x30;

                    if (styleInt != 0) {
                        // unset WEDGE style
                        bond.setFlags(0, 48);
                        return bond;
                    }
                }
            }
        } else {
            // wedged bond is not yet assigned
            return locateBondAccordingToPriority(molg, null, atom,
                                                 idAtom, ligands, parities, swapped, bridgeFlags,
                                                 rings, atnoKeys, lighted);
        }
        return null;
    }


    /**
     * Locates the 'next' bond on which the up/down settings should be carried
     * out.
     * @param molg The molecule graph object to analyse
     * @param startingBond If this is the first attempt to assign the possible
     *        next <code>MolBond</code> object, then <code>startingBond=null</code>,
     *        otherwise it is the last <code>MolBond</code> for which the settings
     *        were already carried out
     * @return Returns the next <code>MolBond</code> object for which the settings
     *        should be carried out, or <code>null</code> if none was found
     */
    static MolBond locateNextBondForParitySettings(MoleculeGraph molg,
            MolBond startingBond, int idAtom,
            int[][] ligands, int[] parities, boolean[] swapped,
            boolean[] bridgeFlags, int[] rings, int[] atnoKeys,
            BitSet lighted) {
        MolAtom atom = molg.getAtom(idAtom);
        int[] idLigands = ligands[idAtom];

        for (int j=0; j < idLigands.length; j++) {
            int nu = idLigands[j];
            MolBond bond = atom.getBond(j);

            if (bond != startingBond) {
                if ((parities[nu] & 1) == 0) {
                    int styleInt = bond.getFlags() & 0x30;

                    if (styleInt != 0) {
                        // unset WEDGE style
                        bond.setFlags(0, 48);
                        return bond;
                    }
                }
            }
        }

        return locateBondAccordingToPriority(molg, startingBond, atom, idAtom,
                                             ligands, parities, swapped, bridgeFlags, rings, atnoKeys,
                                             lighted);
    }


    /**
     * Tries different approaches to locate the 'next' <code>MolBond</code>
     * object on which the parity will be removed:
     * a bond to a terminal atom, then a bond chosen by atomic number;
     * when <code>startingBond</code> is given, it stops there. Otherwise a
     * bridge bond, a bond of the smallest ring and finally a bond chosen by
     * atomic number without restriction are tried.
     */
    static MolBond locateBondAccordingToPriority(MoleculeGraph molg,
            MolBond startingBond, MolAtom atom, int idAtom,
            int[][] ligands, int[] parities, boolean[] swapped,
            boolean[] bridgeFlags, int[] rings, int[] atnoKeys,
            BitSet lighted) {
        MolBond retb = null;

        retb = locateBondToTerminal(molg, startingBond, atom,
                                    ligands[idAtom], parities);
        if (retb != null) {
            return retb;
        }
        retb = locateBondBasedOnAtno(molg, atom, idAtom, ligands[idAtom],
                                     parities, swapped, true, atnoKeys, lighted);
        if (retb != null) {
            return retb;
        }
        if (startingBond != null) {
            // when startingBond!=null,
            // the starting bond should have priority
            return null;
        }

        // a. bridge bonds have higher priority
        retb = locateBridgeBond(molg, atom, ligands[idAtom],
                                parities, bridgeFlags);
        if (retb != null) {
            return retb;
        }

        // b. smallest ring wins
        retb = locateSmallestRingBond(molg, atom, ligands[idAtom], parities,
                                      rings);
        if (retb != null) {
            return retb;
        }
        retb = locateBondBasedOnAtno(molg, atom, idAtom, ligands[idAtom],
                                     parities, swapped, false, atnoKeys, lighted);
        return retb;
    }


    /**
     * Moves the ligands connected by single bonds to hydrogens or to
     * 'terminal' atoms to the first (idx=startIndex) positions of the
     * <tt>ligandIdxs</tt> array, according to sort keys.
     * @param startIndex the first idx of the ligands array to be considered
     * @return <code>startIndex</code> plus the number of moved ligands
     */
    static int rearrangeBondToTerminal(MoleculeGraph molg,
                                       int[] ligandIdxs, int startIndex, MolAtom atom, int[] atomIdx2ligand,
                                       int[] ligTypes) {
        final int L = ligandIdxs.length;
        int num = 0;
        int bondType = 0;
        int curLnum = 0;
        int[] sortKeys = new int[L - startIndex];
        for (int i=startIndex; i<L; i++) {
            int nuidx = ligandIdxs[i]; // sequence num. in ligands
            MolAtom ligand = atom.getLigand(nuidx);
            MolBond bond = atom.getBond(nuidx);

            bondType = bond.getType();
            curLnum = ligand.getAtno();

            int treepath = atomIdx2ligand[nuidx];

            // "treepath" is the atom number in the multi-graph
            if (bondType != 1) {
                // do not consider aromatic or double bonds
                sortKeys[i - startIndex] = nuidx + Integer.MAX_VALUE - 65535;
            } else if ((curLnum == 1) || (curLnum == 130)) {
                // hydrogens get the first positions
                sortKeys[i - startIndex] = (1 << 16) + nuidx;
                num++;
            } else if (((ligTypes[treepath] & 1) != 0) ||
                       !seemsTerminal(ligand)) {
                // marked as it will get lower priority
                sortKeys[i - startIndex] = nuidx + Integer.MAX_VALUE - 65535;
            } else {
                // single neighbor can be considered to have lower priority
                sortKeys[i - startIndex] =
                    ((curLnum == 6) ? 109 : curLnum) <<
                    16; // 6->109, the higher priority
                sortKeys[i - startIndex] += nuidx;
                num++;
            }
        }

        // if num==0, there is no need to change the order of ligands
        if (num > 0) {
            changeOrder(ligandIdxs, sortKeys);
        }
        return startIndex + num;
    }

    /**
     * Writes the indexes held in the lower 16 bits of chaos2rank to the tail of chaos,
     * in ascending order of the rank held in the higher 16 bits.
     */
    static void changeOrder(int[] chaos, int[] chaos2rank) {
        ArrayTools.sortDescending(chaos2rank);
        int order = chaos2rank.length;
        for (int i = 0; i < order; i++) {
            chaos2rank[i] &= 0xffff; //remove the higher 16 bits
        }
        for (int i = 0; i < order / 2; i++) {
            int tmp = chaos2rank[i];
            chaos2rank[i] = chaos2rank[order - 1 - i];
            chaos2rank[order - 1 - i] = tmp;
        }
        System.arraycopy(chaos2rank, 0, chaos, chaos.length - order, order);
    }

    //    Search for a single bond to a hydrogen or to a terminal ligand without parity, preferring the lowest non-carbon atno
    static MolBond locateBondToTerminal(MoleculeGraph mol, MolBond bb, MolAtom atom, int[] chaos, int[] stereoInfo) {
        MolBond bondToTerminalNode = null;
        int minAtno = 99999;
        int foundidx = -1;
        int firstCarbon = -1;

        for (int i = 0; i < chaos.length; i++) {
            MolAtom liganda;
            MolBond trilligandab;
            int trillbondType;
            liganda = atom.getLigand(i);
            trilligandab = atom.getBond(i);
            trillbondType = trilligandab.getType();
            int ligandatNo = liganda.getAtno();
            int origidx = chaos[i];

            if (trilligandab != bb && trillbondType == 1) { // single bond
                if (ligandatNo == 1 || ligandatNo == 130) {
                    return trilligandab; //hydrogen or atno 130
                }

                if (ligandatNo == 6) { //carbon
                    if ((stereoInfo[origidx] & 0x1) == 0 && seemsTerminal(liganda)) {
                        firstCarbon = i;
                    }
                } else if ((stereoInfo[origidx] & 0x1) == 0 && ligandatNo < minAtno
                           && seemsTerminal(liganda)) {
                    minAtno = ligandatNo;
                    foundidx = i;
                }
            }
        }

        if (foundidx == -1) {
            foundidx = firstCarbon;
        }
        //if foundidx == -1 -> the terminal bond is not found

        if (foundidx != -1) {
            bondToTerminalNode = atom.getBond(foundidx);
        }

        return bondToTerminalNode;
    }

    static boolean seemsTerminal(MolAtom a) {
        int heavycount = 0;

        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getAtno() != 1) {
                heavycount++;
            }
        }
        return heavycount < 2;

    }

    /**
     * True if the atom has exactly one bond.
     */
    static boolean isTerminal(MolAtom a) {
        return a.getBondCount() == 1;
    }

    /**
     * Reorders the entries of flagarray from startIndex on so that the accepted single bonds
     * come first, by ascending atno (carbon counted as 109, parity ligands shifted by 109).
     * Returns the index after the accepted entries.
     */
    static int rearrangeBondBasedOnAtno(MoleculeGraph mol, int[] flagarray,
                                        int startIndex, MolAtom atom,
                                        int[] atno2idx, int[] stereoinfo,
                                        int[] colors, boolean onlyzerocolor,
                                        boolean shouldBeZTerminal) {
        int order = flagarray.length;
        int singleCount = 0;
        int[] chaos2rank = new int[order - startIndex];
        for (int i = startIndex; i < order; i++) {
            MolAtom liganda;
            MolBond trilligandab;
            int origatno;
            int origidx;
            int trillbondType;

            int orderedidx = flagarray[i];
            liganda = atom.getLigand(orderedidx);
            trilligandab = atom.getBond(orderedidx);
            trillbondType = trilligandab.getType();
            origatno = liganda.getAtno();
            origidx = atno2idx[orderedidx];
            if (trillbondType != 1 ||
                (!shouldBeZTerminal && (stereoinfo[origidx] & 1) != 0) ||
                (onlyzerocolor && colors[origidx] != 0)) {
                chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
            } else {
                if (origatno == 6) {
                    origatno = 109;
                }
                chaos2rank[i - startIndex] = ((origatno +
                                               ((stereoinfo[origidx] &
                                                 1) > 0 ?
                                                109 : 0)) << 16) + orderedidx;
                singleCount++;
            }
        }
        if (singleCount > 0) {
            Parity.changeOrder(flagarray, chaos2rank);
        } //order changes only if necessary
        return startIndex + singleCount;
    }

    /**
     * Finds a single bond of the atom that is not a chiral alias, preferring ligands without parity,
     * then bridge or tree ligands, and within each group the lowest non-carbon atno.
     */
    static MolBond locateBondBasedOnAtno(MoleculeGraph mol, MolAtom atom,
                                         int startIndex, int[] chaos,
                                         int[] stereoInfo,
                                         boolean[] handledBonds, boolean onlyzerocolor,
                                         int[] bprefs, BitSet chiralAliases) { //bprefs may be null
        MolBond recognizedBond = null;
        int[] foundidx = new int[] {
            -1, -1, -1, -1, -1, -1
        };
        int indexer = 0;
        int origatno;
        int minAtno = 99999;
        boolean onlyfirst = mol.isOnlyFirstAtomInStereoCalculation();

        for (int i = 0; i < chaos.length; i++) {
            MolAtom liganda = atom.getLigand(i);
            MolBond trilligandab = atom.getBond(i);
            int absorig = mol.indexOf(trilligandab);
            int trillbondtype = trilligandab.getType();
            origatno = liganda.getAtno();
            int origidx = chaos[i];
            if (trillbondtype == 1 &&
                !chiralAliases.get(absorig) &&
                (!onlyzerocolor || (onlyzerocolor && !handledBonds[absorig]))) {
                if ((stereoInfo[origidx] & 1) == 0) {
                    indexer = 0;
                } else {
                    if (bprefs != null && (bprefs[origidx] == 0 || bprefs[origidx] == 3)) {
                        indexer = 2;
                    } else{
                         if(onlyfirst){
                             indexer = 4;
                         }
                    }
                }

                if (origatno != 6 && origatno < minAtno) {
                    minAtno = origatno;
                    foundidx[indexer] = i;
                } else {
                    foundidx[indexer + 1] = i;
                }
            }
        }

        int found = -1;
        for (int j = 0; j < foundidx.length && found < 0; j++) {
            found = foundidx[j];
        }

        if (found != -1) {
            recognizedBond = atom.getBond(found);
        }
        return recognizedBond;
    }

    /**
     * Reorders the entries of chaos from startIndex on so that the single bonds to ring ligands
     * without parity come first. Returns the index after these entries.
     */
    static int rearrangeBridgeBond(MoleculeGraph mol, int[] chaos,
                                   int startIndex, MolAtom atom,
                                   int[] ligandatno2idx, int[] stereoinfo,
                                   boolean[] handledBonds) {
        int order = chaos.length;
        int singleCount = 0;
        int[] chaos2rank = new int[order - startIndex];
        for (int i = startIndex; i < order; i++) {
            int orderedidx = chaos[i];
            int origidx = ligandatno2idx[orderedidx];
            if (((stereoinfo[origidx] & 1) != 0) ||
                (!handledBonds[origidx])) {
                chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
            } else {
                MolBond trilligandab = atom.getBond(orderedidx);
                if (trilligandab.getType() ==
                    1) {
                    chaos2rank[i - startIndex] = ((1 << 16) + orderedidx);
                    singleCount++;
                } else {
                    chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
                }
            }
        }
        if (singleCount > 0) {
            Parity.changeOrder(chaos, chaos2rank);
        } //order changes only if necessary
        return startIndex + singleCount;
    }

    static MolBond locateBridgeBond(MoleculeGraph mol, MolAtom atom,
                                    int[] chaos, int[] ligandatno2idx,
                                    boolean[] handledBonds) {
        MolBond recognizedBond = null;
        for (int i = 0; i < chaos.length; i++) {
            int orderedidx = chaos[i];
            int origidx = ligandatno2idx[orderedidx];
            if (((origidx & 1) == 0) &&
                handledBonds[orderedidx]) {
                MolBond bondToTerminalNode = atom.getBond(i);
                if (bondToTerminalNode.getType() == 1) {
                    recognizedBond = bondToTerminalNode;
                    break;
                }
            }

        }
        return recognizedBond;
    }

    static int rearrangeSmallestRingBond(MoleculeGraph mol, int[] chaos,
                                         int startIndex, MolAtom atom,
                                         int[] ligandatno2idx,
                                         int[] stereoinfo, int[] rs) {
        int order = chaos.length;
        int singleCount = 0;
        int[] chaos2rank = new int[order - startIndex];
        for (int i = startIndex; i < order; i++) {
            MolAtom liganda;
            MolBond trilligandab;
            int origatno;
            int origidx;
            int trillbondType;

            int orderedidx = chaos[i];
            origidx = ligandatno2idx[orderedidx];
            if ((stereoinfo[origidx] & 1) != 0) {
                chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
            } else {
                liganda = atom.getLigand(orderedidx);
                trilligandab = atom.getBond(orderedidx);
                trillbondType = trilligandab.getType();
                if (trillbondType != 1) {
                    chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
                } else if (rs[origidx] > 0) {
                    origatno = liganda.getAtno();
                    if (origatno == 6) {
                        origatno = 109;
                    }
                    chaos2rank[i - startIndex] = ((origatno +
                                                   rs[origidx] * 109) << 16) +
                        orderedidx;
                    singleCount++;
                } else {
                    chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
                }
            }
        }
        if (singleCount > 0) {
            Parity.changeOrder(chaos, chaos2rank);
        } //order changes only if necessary
        return startIndex + singleCount;
    }

    static MolBond locateSmallestRingBond(MoleculeGraph mol, MolAtom atom,
                                          int[] chaos, int[] ligandatno2idx,
                                          int[] rs) {
        MolBond recognizedBond = null;
        //choose smallest ring
        //on equal ring size take the lowest non-carbon atno
        int minRs = 99999;
        int foundidx = -1;
        int firstCarbon = -1;
        int minAtno = 99999;
        for (int i = 0; i < chaos.length; i++) {
            int origidx = chaos[i];
            if ((ligandatno2idx[origidx] & 1) == 0) {
                MolAtom liganda = atom.getLigand(i);
                MolBond trilligandab = atom.getBond(i);
                int trillbondType = trilligandab.getType();
                int origatno = liganda.getAtno();

                if (trillbondType == 1) {
                    if (rs[origidx] < minRs) {
                        minRs = rs[origidx];

                        if (origatno != 6) {
                            minAtno = origatno;
                            foundidx = i;
                        } else {
                            firstCarbon = i;
                        }

                    } else if (rs[origidx] == minRs) {
                        if (origatno != 6 && origatno < minAtno) {
                            minAtno = origatno;
                            foundidx = i;
                        } else {
                            firstCarbon = i;
                        }
                    }
                }
            }
        }

        if (foundidx == -1) {
            foundidx = firstCarbon;
        }

        if (foundidx != -1) {
            recognizedBond = atom.getBond(foundidx);
        }

        return recognizedBond;
    }

    /**
     * Steps the wedge of the bond until the local parity of the atom equals the requested parity
     * (parity 3 is taken as 0).
     *
     * return true if the requested parity has been reached.
     * @param atomIdx int
     * @param bond MolBond
     * @param parity int
     * @param mol MoleculeGraph
     * @return boolean
     */
    static boolean setWedge(int atomIdx, MolBond bond, int parity,
                            MoleculeGraph mol, boolean[] swapvector) {
        return setWedge(atomIdx, bond, parity, mol, swapvector, false);
    }

    /**
     * Like the five-argument setWedge.
     * forceStepping => whether the wedge is stepped once before the parity is checked.
     */
    static boolean setWedge(int atomIdx, MolBond bond, int parity,
                            MoleculeGraph mol, boolean[] swapvector,
                            boolean forceStepping) {
        MolAtom atom = mol.getAtom(atomIdx);
        parity = parity == 3 ? 0 : parity;

        //first, clear the wedge flags of the bond
        bond.setFlags(0, 48);
        if (swapvector != null) {
            int bidx = mol.indexOf(bond);
            swapBond(atom, bond, bidx, swapvector);
        }

        boolean isOk = forceStepping ? bond.stepWedge() : true;
        int localParity = mol.getLocalParity(atomIdx);
        localParity = localParity == 3 ? 0 : localParity;
        boolean state = localParity != parity;
        while (state && isOk) { //stops also when the wedge can not be stepped
            isOk = bond.stepWedge();
            localParity = mol.getLocalParity(atomIdx);
            localParity = localParity == 3 ? 0 : localParity;
            state = localParity != parity;
        }
        return !state;
    }

    /**
     * return the index of the value, or -1 if it is missing
     */
    static int indexOf(int value, int[] array) {
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * For each atom puts the explicit hydrogen count into bits 8-15 and the implicit hydrogen count
     * into the low bits of hinfo; hydrogens get 0x10000.
     */
    static void fillHydrogenInfo(int[] hinfo, MoleculeGraph mol) {
        MolAtom atom;
        int hCondition;
        int viconnection;
        int atomCount = mol.getAtomCount();

        for (int i = 0; i < atomCount; i++) {
            atom = mol.getAtom(i);
            if (isHydrogen(atom)) {
                hinfo[i] = 0x10000; //bit 16 marks hydrogens
            } else {
                hCondition = getExplicitHcount(atom);
                hinfo[i] |= hCondition << 8;
                viconnection = atom.getImplicitHcount();
                hinfo[i] |= viconnection;
            }
        }
    }

    /**
     * Counts the hydrogen ligands of the atom.
     */
    static int getExplicitHcount(MolAtom atom) {
        int hconnection = 0;
        for (int i = 0, ii = atom.getBondCount(); i < ii; i++) {
            if (isHydrogen(atom.getLigand(i))) {
                hconnection++;
            }
        }
        return hconnection;
    }

    static boolean isHydrogen(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0;
    }

    /**
     * Returns true for a nitrogen with more than 3 ligands, and for a 3-connected ring nitrogen
     * whose bprefs value is 3 or whose ligands are all single bonded ring neighbours that are not
     * bridgeheads and whose bonds have an rmap value of at most 12.
     */
    static boolean checkFixedN(MolAtom atom, int atomIdx,
                               BondTable basictable, int[][] fconn,
                               int[] ringcounts, boolean[] bridges,
                               int[] bprefs, int[] rmap) {
        int[] origfcon = fconn[atomIdx];
        int[] origIdxes = basictable.getBondIndexesToAtom(atomIdx);

        if (atom.getAtno() != 7 || origfcon.length < 3) {
            return false;
        } else if (origfcon.length > 3) {
            return true;
        } else { //3 connected N

            if (ringcounts[atomIdx] == 0) { //not a ring atom
                return false;
            }

            if (bprefs[atomIdx] == 3) {
                return true;
            }
            for (int i = 0; i < origfcon.length; i++) {
                MolBond b = atom.getBond(i);
                int btype = b.getType();
                int lid = origfcon[i];

                if (!bridges[origIdxes[lid]] || btype != 1 ||
                    bridgeHead(lid, fconn[lid],
                               basictable.getBondIndexesToAtom(lid),
                               bridges) || rmap[origIdxes[lid]] > 12) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * True if the atom has exactly three ligands and all of them are connected by ring bonds.
     */
    static boolean bridgeHead(int atomIdx, int[] fconn, int[] bondIdxes,
                              boolean[] bridges) {
        int length = fconn.length;
        if (length != 3) {
            return false;
        }
        int ringBondCount = 0;
        for (int i = 0; i < length; i++) {
            if (bridges[bondIdxes[fconn[i]]]) {
                ringBondCount++;
            }
        }
        return ringBondCount > 2;
    }

    /**
     * False if the atom has a bond above double, or a double bond while it is not S, P or N,
     * or more than two double bonds, or a double bonded ligand that is neither terminal nor charged.
     */
    static boolean bondConditionForParity(MolAtom atom) {
        int atno = atom.getAtno();
        boolean considersSeperateDoubleBond = atno == 16 || atno == 15 ||
            atno == 7;

        int doublecount = 0;
        for (int j = 0, jj = atom.getBondCount(); j < jj; j++) {
            MolBond cezb = atom.getBond(j);
            int bondtype = cezb.getType();
            MolAtom cez = atom.getLigand(j);
            if (bondtype == 2) {
                doublecount++;
                if (!considersSeperateDoubleBond) {
                    return false;
                }
                if (doublecount > 2 ||
                    cez.getBondCount() != 1 && cez.getCharge() == 0) {
                    return false;
                }
            } else if (bondtype > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for S or P atoms whose double bonds all lead to terminal atoms and that have no higher bonds.
     */
    static boolean isSulfoxideType(MolAtom atom) {
        int atno = atom.getAtno();
        boolean considersSeperateDoubleBond = atno == 16 || atno == 15;
        if (!considersSeperateDoubleBond) {
            return false;
        }

        int doublecount = 0;
        for (int j = 0, jj = atom.getBondCount(); j < jj; j++) {
            MolBond cezb = atom.getBond(j);
            int bondtype = cezb.getType();
            MolAtom cez = atom.getLigand(j);

            if (bondtype == 2) {
                doublecount++;
                if (!considersSeperateDoubleBond ||
                    cez.getBondCount() != 1) {
                    return false;
                }
            } else if (bondtype > 2) {
                return false;
            }
        }
        return true;
    }

    static boolean allValueEquals(int[] intarr, int value) {
        for (int i = 0, ii = intarr.length; i < ii; i++) {
            if (intarr[i] != value) {
                return false;
            }
        }
        return true;
    }

    static boolean allEquals(int[] intarr, int orderedflagarrayength) {
        int lastvalue = intarr[0];
        for (int i = 1; i < orderedflagarrayength; i++) {
            if (lastvalue != intarr[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets bit 1 in storedflags for every atom with a nonzero ring count.
     */
    static void correctCanhaveparity(int[] storedflags, int[] ringcounts) {
        if (storedflags == null || storedflags.length != ringcounts.length) {
            return;
        }
        for (int i = ringcounts.length - 1; i >= 0; i--) {
            if (ringcounts[i] != 0) {
                storedflags[i] |= 1;
            }
        }
    }

    static int[] getBondFlags(MoleculeGraph mol) {
        int bondCount = mol.getBondCount();
        int[] flags = new int[bondCount];
        for (int i = 0; i < bondCount; i++) {
            MolBond a = mol.getBond(i);
            flags[i] = a.getFlags() & 0x30;
        }
        return flags;
    }

    static void restoreWedges(MoleculeGraph mol, int[] origflags,
                              boolean[] swapflagarray) {
        for (int i = 0; i < origflags.length; i++) {
            MolBond b = mol.getBond(i);
            if (swapflagarray[i]) {
                b.swap();
            }
            b.setFlags(origflags[i], 48);
        }
    }

    static int calculateRingCount(MoleculeGraph mol, int[] ringCounts,
                                  boolean[] handledBonds, int[] rsizes,
                                  ArrayList<BitSet> allSssr) {
        BondTable bt = null;
        if (handledBonds != null) {
            bt = mol.getBondTable();
        }
        int[][] sssr = mol.getCSSR();
        for (int i = 0, ii = sssr.length; i < ii; i++) {
            BitSet s = new BitSet(8);
            int[] r = sssr[i];
            for (int j = 0, jj = r.length; j < jj; j++) {
                int atomidx = r[j];
                s.set(atomidx);
                if (handledBonds != null) {
                    handledBonds[bt.getBondIndex(atomidx, r[(j + 1) % jj])] =
                        true;
                }

                if (rsizes != null && ringCounts[atomidx] == 0) {
                    //size of the first ring the atom is found in
                    rsizes[atomidx] = jj;
                }

                if (allSssr != null) {
                    allSssr.add(s);
                }
                ringCounts[atomidx]++;
            }
        }
        return sssr.length;
    }

    //index of the first negative value, or the length if there is none
    static int getFirstNegIdx(int[] sortedints) {
        int idx = sortedints.length;
        for (int i = 0; i < sortedints.length; i++) {
            if (sortedints[i] < 0) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * returns true if the bond starts at the atom and is an up or down wedge
     */
    static boolean isUpDownBond(MolBond bond, MolAtom atom) {
        if (bond.getAtom1() != atom) {
            return false;
        }
        int bondflag = bond.getFlags() & 0x30;
        if (bondflag == 16) {
            return true;
        } else if (bondflag == 32) {
            return true;
        }
        return false;
    }

    public static boolean convertFischerProjection(MoleculeGraph mol) {
        if (mol.getDim() != 2) {
            return false;
        }
        boolean changed = false;

        Parity currentInstance = new Parity();
        currentInstance.initMolecule(mol);
        mol = currentInstance.mol;
        int[] stereoflags = currentInstance.stereoInfo;
        int[][] sourceCtab = currentInstance.ctab;
        int atomCount = mol.getAtomCount();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = mol.getAtom(atomIndex);
            int[] atomCtab = sourceCtab[atomIndex];
            if (atom.getAtno() != 6) {
                continue;
            }
            if ((stereoflags[atomIndex] & 8) > 0) {
                if ((stereoflags[atomIndex] & 0x20) != 0) {
                    continue;
                }
                if (atomCtab.length != 4) {
                    continue;
                }

                MolAtom trillligand1 = atom.getLigand(0);
                MolAtom trillligand2 = atom.getLigand(1);
                MolAtom trillligand3 = atom.getLigand(2);
                MolAtom trillligand4 = atom.getLigand(3);

                double trillligand1x = trillligand1.getX();
                double trillligand1y = trillligand1.getY();
                double trillligand2x = trillligand2.getX();
                double trillligand2y = trillligand2.getY();
                double trillligand3x = trillligand3.getX();
                double trillligand3y = trillligand3.getY();
                double trillligand4x = trillligand4.getX();
                double trillligand4y = trillligand4.getY();

                MolBond brotOrig = null;

                // one ligand pair on a horizontal line and the other on a vertical line
                if (Math.abs(trillligand1y - trillligand2y) < 0.077 &&
                    Math.abs(trillligand3x - trillligand4x) < 0.077) {
                    brotOrig = atom.getBond(0);
                } else if (Math.abs(trillligand1y - trillligand3y) < 0.077 &&
                           Math.abs(trillligand2x - trillligand4x) < 0.077) {
                    brotOrig = atom.getBond(0);
                } else if (Math.abs(trillligand1y - trillligand4y) < 0.077 &&
                           Math.abs(trillligand2x - trillligand3x) < 0.077) {
                    brotOrig = atom.getBond(0);
                } else if (Math.abs(trillligand2y - trillligand3y) < 0.077 &&
                           Math.abs(trillligand1x - trillligand4x) < 0.077) {
                    brotOrig = atom.getBond(1);
                } else if (Math.abs(trillligand2y - trillligand4y) < 0.077 &&
                           Math.abs(trillligand1x - trillligand3x) < 0.077) {
                    brotOrig = atom.getBond(1);
                } else if (Math.abs(trillligand3y - trillligand4y) < 0.077 &&
                           Math.abs(trillligand1x - trillligand2x) < 0.077) {
                    brotOrig = atom.getBond(2);
                }

                if (brotOrig == null) {
                    continue;
                }
                if (atom != brotOrig.getAtom1()) {
                    brotOrig.swap();
                }
                brotOrig.setFlags(16, 48);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * At least one up/down flagged bond from atom.
     */
    static boolean hasWedge(MolAtom atom) {
        for (int j = 0, cc = atom.getBondCount(); j < cc; j++) {
            MolBond bond = atom.getBond(j);
            int bondflag = bond.getFlags() & 0x30;
            if ((bondflag == 16 || bondflag == 32) &&
                bond.getAtom1() == atom) {
                return true;
            }
        }
        return false;
    }

    static String toString(boolean[] boo) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < boo.length; i++) {
            if (boo[i]) {
                sb.append(i + " ");
            }
        }
        return sb.toString();
    }

    static String toString(int[] chaos) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chaos.length; i++) {
            sb.append(chaos[i] + " ");
        }
        return sb.toString();
    }

    static String toString(long[] chaos) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chaos.length; i++) {
            sb.append(chaos[i] + " ");
        }
        return sb.toString();
    }

    static void print(int[] chaos) {
        for (int i = 0; i < chaos.length; i++) {
            System.err.print(i + "-" + chaos[i] + " ");
        }
        System.err.println();
    }

    static void printDiGraph(DiGraphElement dge, int counter, int maxDepth) {
        for (int i = 0; i < counter; i++) {
            System.err.print(" ");
        }
        System.err.print(dge.getIdx() + 1 + " : " + dge.getOrder() + " " +
                         dge.getWeight() + " \n");
        if (dge.getBranches() != null && dge.getBranches().length != 0) {
            if (counter < maxDepth) {
                for (int i = 0; i < dge.getBranches().length; i++) {
                    printDiGraph(dge.getBranch(i), counter + 1, maxDepth);
                }
            }
        }
    }

    static void printorders(DiGraphElement[] disordered) {
        for (int i = 0; i < disordered.length; i++) {
            System.err.println(
                    "  idx " + (disordered[i].getIdx() + 1) + ":" +
                    disordered[i].getOrder());
        }
        System.err.println();
    }

    static void printIdxes(DiGraphElement[] disordered) {
        for (int i = 0; i < disordered.length; i++) {
            System.err.print(disordered[i].getIdx() + 1 + " ");
        }
        System.err.println();
    }

    static void saveDiGraphAsMrv(DiGraphElement graphEle, String file) {
        Molecule m = new Molecule();
        MolAtom orig = new MolAtom(6);
        orig.setAliasstr((graphEle.getIdx() + 1) + "");
        m.add(orig);
        convertBranchesToAtoms(graphEle, m, orig);
        try {
            FileOutputStream fout = new FileOutputStream(file);
            MolExporter me = new MolExporter(fout, "mrv");
            me.write(m);
            me.close();
        } catch (Exception e) {
        }
        System.err.println("DiGraph saved in " + file);
    }

    static void convertBranchesToAtoms(DiGraphElement orig, MoleculeGraph m,
                                       MolAtom origatom) {
        DiGraphElement[] st = orig.getBranches();
        int ii = st == null ? 0 : st.length;
        for (int j = 0; j < ii; j++) {
            DiGraphElement inner = st[j];
            if (inner == null) {
                continue;
            }
            MolAtom ma = new MolAtom(131);
            int idx = inner.getIdx();
            String atomrep = idx >= 0 ? "" + (idx + 1) : "p";
            int weight = inner.getWeight() / 100;

            ma.setAliasstr(atomrep + " " + weight);
            m.add(ma);
            m.add(new MolBond(ma, origatom));
            convertBranchesToAtoms(inner, m, ma);
        }
    }

    static String toStringHE(int level, int level2,
                             int rSizeNeighborhoodBranches) {
        StringBuffer sb = new StringBuffer();
        sb.append("has element at level " + level + " " +
                  ((rSizeNeighborhoodBranches & 0x1) > 0) + "    " +
                  "at level " + level2 + " " +
                  ((rSizeNeighborhoodBranches & 0x2) > 0));
        return sb.toString();
    }

    static void printStereoInfo(int[] stereoinfo) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < stereoinfo.length; i++) {
            int st = stereoinfo[i];
            sb.append(i + " " +
                      ((st & 1) > 0 ? "PARITY_TETRAHEDRAL " :
                       "") +
                      ((st & 2) > 0 ? "PARITY_ALLENE " : "") +
                      ((st & 4) > 0 ? "ASYMMETRIC " : "") +
                      ((st & 8) > 0 ? "CHIRALCENTER " : "") +
                      ((st & 0x20) > 0 ? "HASWEDGE " : "") +
                      ((st & 0x40) > 0 ? "RINGATOM " : "") +
                      ((st & 0x80) > 0 ? "TWOEQGRINVINRING " : "") +
                      "\n");
        }
        System.err.println(sb.toString());
    }

}
