package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Logger;

public final class Parity extends MarvinModule implements StereoConstants {
    private static final Logger logger = Logger.getLogger(Parity.class.getName());
    static final int ATOM_LIST = 128;
    static final int ATOM_NOTLIST = 129;
    static final int ATOM_ANY = 131;
    static final int ATOM_HETERO = 132;
    static final int ATOM_RGROUP = 134;
    static final int CHIRALITY_MP = 384;
    static final int BOND_UP = 16;
    static final int BOND_DOWN = 32;
    static final int BOND_EITHER = 48;
    static final int BOND_ANY = 0;
    static final int STEREO1_MASK = 48;
    static final int STEP_LIMIT = 1000000;
    static final int LP = 130;
    static final int H_ORDER = 2147483647;
    static final int LP_ORDER = 2147483646;
    static final int ALLENIC_IMPL_H2 = 2147483645;
    static final int UPPERMASK = 2147418112;
    static final double DET2_THRESHOLD = 1e-16;
    static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;
    static final int UNIQUE_MASK = 1;
    static final int CIB_MASK = 2;
    static final int EZINFO = 1;
    static final int WEIGHT = 2;
    static final int RS = 3;
    static final int LIKE = 2;
    static final int UNLIKE = 1;
    private MoleculeGraph mol = null;
    private MoleculeGraph origmol = null;
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;
    private long lastGrinvCC = 0;
    private int step = 0;
    private int[][] ctab = null;
    private BondTable btab = null;

    /* stereoinfo values: */
    static final int PARITY_TYPEMASK = 3;
    static final int ASYMMETRIC = 1 << 2;
    static final int CHIRALCENTER = 1 << 3;
    static final int EQGRINV = 1 << 4;      /*does the atom have any equivalent atoms (degenerated atoms)*/
    static final int HASWEDGE = 1 << 5;
    static final int RINGATOM = 1 << 6;     /* is on a ring */
    static final int TWOEQGRINVINRING = 1 << 7;
    static final int CHECKED = 1 << 8;
    static final int HASPARITYVALUE = 1 << 9;
    static final int SPIRO = 1 << 10;
    static final int SPIROPARITY = 1 << 11;

	int[] stereoInfo = null;
    private boolean[] isRingBond = null;
    private int[] grinv = null;

	private int[] parity0D = null;
	private double[] xyz = null;
	private int[] hydrogenInfo = null;
	private static final int ISHYDROGEN = 1 << 16;
	private static final int HMASK = (1 << 8) - 1;
	private static final int EXPLICITHOFFSET = 8;
	private static final int SPHERIC = 1<<0;
    private static final int AUXINFO = 1<<1;
	private static final int HYDROGEN_ORDER = 1<<2;
    private boolean[] isLP = null;

    private int[] parity3D = null;
    private MoleculeGraph arommol = null;

   	private boolean stereocalculated = false;
    private boolean axchiralityCalculated = false;
   	private int[] chirality = null;
   	private int[] ez = null;

    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;
    private boolean hasContractedGroup = false;

    private boolean useOnlyFirstAtom = true;

    static {
        try {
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
    	// Opcodes: 1/2 get/set parity, 3/4 get/set chirality, 5 can-have-parity, 6/8 set all
    	// parities without/with wedge reuse, 7 reset, 10 change counter, 11 E/Z value; any other
    	// value returns null.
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
            	// ez is filled lazily; setParity clears stereocalculated so the next query
            	// recomputes it.
            	if (!stereocalculated) stereogenicCenterCalculation();
            	return new Integer(ez[index]);
            }
    	} else if (obj instanceof MoleculeGraph) {
    		initMolecule((MoleculeGraph)obj);
    	} else if (obj instanceof Object[]) {
			Object[] args =(Object[])obj;
			MoleculeGraph input = (MoleculeGraph)args[0];
			if (args[1] instanceof MolAtom) {
				int dim = input.getDim();
				ringCount = new int[input.getAtomCount()];
                calculateRingCount(input, ringCount, null, null, null);
				MolAtom atom = (MolAtom)args[1];
				int m = ((Integer)args[2]).intValue();
				int parity = 0;
				if (m == 1) {
					// Below 2D the parity is read from the low three flag bits of the atom instead
					// of being computed from coordinates.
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
				// Anything other than an int array and a Boolean in these slots yields null.
				if (args[2] instanceof int[] && args[3] instanceof Boolean) {
					int[] atoms = (int[])args[2];
					int[] order = (int[])args[2];
					boolean to_front = ((Boolean)args[3]).booleanValue();
					int[] hinfo = new int[input.getAtomCount()];
					fillHydrogenInfo(hinfo, input);
					int extparity = getLocalChirality(input, index, atoms, order, ringCount, useOnlyFirstAtom, to_front, hinfo);
					return new Integer(extparity);
				}
				return null;
			} else if (args[1] instanceof Boolean) {
                boolean reset = ((Boolean) args[1]).booleanValue();
                boolean res = setLocalParity(input, (int[]) args[2], (int[]) args[3], reset);
                return new Boolean(res);
			} else {
				int dim = input.getDim();
				// Dimension 0 clears atom parity bits, dimension 2 clears wedge bits; other
				// dimensions are left unchanged.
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
			useOnlyFirstAtom(((Boolean)obj).booleanValue());
		}
		return null;
    }

    /**
     * Each call builds a new Parity and recomputes stereo information for the whole molecule.
     */
    public static boolean[] asymmetricAtoms(MoleculeGraph mol) {
		Parity p = new Parity();
		p.initMolecule(mol);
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
		for (int i = 0; i < natoms; i++) {
			if ((stereoinfo[i] & CHIRALCENTER)  > 0) a[i] = true;
		}
		return a;
	}

	public void useOnlyFirstAtom(boolean value) {
        if (value != useOnlyFirstAtom) {
            useOnlyFirstAtom = value;
            // The counter changes whenever the flag changes, so callers reading it through opcode
            // 10 can tell that earlier results may be stale.
            lastGrinvCC++;
        }
    }

    /**
     * Only non-hydrogen atoms with three or four bonds, no triple bonds and at most one hydrogen
     * pass.
     */
    public static boolean isTHParityLocalConditionFulfilled(MolAtom atom) {
        int atno = atom.getAtno();
		if (atno == 1) return false;
		int bondcount = atom.getBondCount();
		if (bondcount < 3 || bondcount > 4) return false;
		int implicitH = atom.getImplicitHcount();
		if (implicitH > 1) return false;

		// A three-bonded atom with no implicit H qualifies only as sulfur, or as nitrogen whose
		// twicesumbonds reports 6.
		if (bondcount == 3 && implicitH == 0 && atno != 16 &&
		   !(atno == 7 && atom.twicesumbonds(true, false) == 6)) {
		   return false;
		}

		int hcount = 0;
		boolean is_relaxed = (atno == 16 || atno == 15);
		int numberOfDoubleBond = 0;
		MolAtom ligand;
		for (int i = bondcount-1; i >= 0; i--) {
			ligand = atom.getLigand(i);
			// Only hydrogens with mass number 0 count toward the H limit; isotopic hydrogens are
			// treated as ordinary ligands.
			if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
				hcount++;
			}
			int type = atom.getBond(i).getType();
			if (type == 2) {
				numberOfDoubleBond++;
				if (is_relaxed) {
					// For S and P a double bond is allowed only once, and only to a ligand that is
					// terminal or charged; && binds tighter than ||.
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
		// Implicit and explicit hydrogens together may not exceed one.
		if (implicitH + hcount > 1) return false;
		return true;
    }

    boolean canHaveParity(int index) {
    	// Molecules with fewer than four atoms never report a parity.
    	if (mol.getAtomCount() < 4) return false;
    	return (stereoInfo[index] & PARITY_TYPEMASK) > 0;
    }

    int getParity(int index) {
		if (mol.getAtomCount() < 4) return 0;
		// Every nonzero dimension reads parity3D, including 2D.
		if (mol.getDim() == 0) {
			return parity0D[index];
		} else {
			return parity3D[index];
		}
	}

    /**
     * Re-applies the current parities: 2D rewrites wedges, dimension 1 uses the 0D setter, and
     * other dimensions return false.
     */
    boolean resetParity() {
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
        correctCanhaveparity(stereoInfo, args);

        // A parity array must hold one entry per atom.
        if (args.length != mol.getAtomCount()) return false;
        // Cached stereo and axial chirality results no longer match once parities are rewritten.
        stereocalculated = false;
        axchiralityCalculated = false;

        if (mol.getDim() == 0) {
            return setParity0D(args);
        } else if (mol.getDim() == 2) {
            boolean succ = true;
            boolean[] stereobonds = new boolean[mol.getBondCount()];
            int[] olduf = getBondFlags(mol);
			boolean[] bridgeatom = setBridgeAtoms(args, mol);
			if (wedgeMode) {
            	BitSet bs = new BitSet(mol.getBondCount());
	            int k = 0;
	            // The first failing atom stops this pass; the remaining atoms are handled per
	            // chiral cluster below.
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
	                int[] atms;
	                Vector v = findChiralClusters(args);
	                for (int i = 0; i < v.size(); i++) {
	                	atms = (int[])v.elementAt(i);
	                	// Only clusters whose parities differ from the requested ones have their
	                	// wedges cleared and rebuilt.
	                	if (!isParityEqual(atms, args, mol)) {
	                    	clearWedges(mol, atms);
	                    	boolean[] issecondtrial = new boolean[atms.length];
                            MolBond[][] mb = setupStereoBonds(atms, bridgeatom, stereoInfo, ringCount, atomInSmallestRing, args,
                                              stereobonds, issecondtrial, mol, ctab, btab, useOnlyFirstAtom);
	                    	if (!setStereoAtoms(mb, atms, 0, args, mol, stereoInfo)) {
	                        	// On failure the original up/down flags are restored and copied
	                        	// back without stereo bond marks.
	                        	restoreWedges(mol, olduf, stereobonds);
                                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
	                        	return false;
	                    	}
	                    	setupSecondWedge(issecondtrial, mb, atms, args, stereobonds, mol);
						}
					}
				}
				copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, stereobonds);
            	return true;
			} else return setParity2D(args);
		}
		return false;
	}

	static boolean setLocalParity(MoleculeGraph input, int[] index, int[] target,
								  boolean redefine) {
		int atno = input.getAtomCount();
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
			// An all-zero target only clears the wedges; no bonds are searched.
			if (allValueEquals(target, 0)) {
				resetUpDownFlags(index, input);
				return true;
			}

			boolean suc = true;
			int[] parity_type = new int[atno];
			int[] finalTarget = new int[atno];
			int[] startTarget = new int[atno];
			for (int i = atno-1; i >= 0; i--) {
				parity_type[i] = input.getParityType(i);
				int p = input.getLocalParity(i);
				finalTarget[i] = p;
				// startTarget keeps the current parity only for atoms with a nonzero parity type;
				// others start from 0.
				startTarget[i] = (parity_type[i] != 0) ? p : 0;
			}
			if (index != null) {
				for (int i = 0; i < len; i++) finalTarget[index[i]] = target[i];
			} else {
				// With no index array finalTarget is the caller's array itself, and its length was
				// checked against the atom count above.
				finalTarget = target;
			}

			boolean[] bondVisited = new boolean[input.getBondCount()];
			int[] atomInSmallestRing = new int[atno];
			int[] ringCount = new int[atno];
			calculateRingCount(input, ringCount, bondVisited, atomInSmallestRing, null);
			boolean[] bridgeatom = setBridgeAtoms(finalTarget, input);
			int[][] ctab = input.getCtab();
			if (redefine) {
				// Collects every bond given a wedge in this pass; each bond search receives it.
				BitSet bs = new BitSet(input.getBondCount());
				for (int i = len-1; i >= 0; i--) {
					int ind = index == null ? i : index[i];
					MolAtom atom = input.getAtom(ind);
					int current = startTarget[ind];
					int targ = finalTarget[ind];
					MolBond bond = null;
					MolBond other = null;
					if (targ != current) {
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
							// A second wedge is only sought for four-bonded atoms whose target is
							// 1 or 2.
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
						// The parity already matches; an atom with a single own wedge may still
						// get a second one.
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
				// All wedges of the indexed atoms are cleared first, so every atom starts from
				// parity 0.
				resetUpDownFlags(index, input);
				BitSet bs = new BitSet(input.getBondCount());
				for (int i = len-1; i >= 0; i--) {
					int ind = index == null ? i : index[i];
					MolAtom atom = input.getAtom(ind);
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
			// Any failure falls back to clearing all wedges and rebuilding them cluster by
			// cluster.
			if (!suc) {
				suc = recursive2DLocalParitySet(input, finalTarget, parity_type,
									bridgeatom, ringCount);
			}
			return suc;
		}
		return false;
	}

    static boolean setParityUsingActualWedges(int i, MoleculeGraph mol, int[] parity,
                                              int[] stereoinfo, boolean[] isringbond,
                                              boolean[] bridgeatoms, int[] atomInSmallestRing,
                                              boolean[] stereobonds, int[] ringcount,
                                              boolean onefirstatom, BitSet sameparitybond) {
        MolAtom a = mol.getAtom(i);
        int[][] ctab = mol.getCtab();
        int targ = parity[i];
        // Parity 3 is folded into 0 on both sides, so an atom moving between 0 and 3 counts as
        // unchanged here.
        targ = targ == 3 ? 0 : targ;
        int current = mol.getLocalParity(i);
        current = current == 3 ? 0 : current;
        if (targ != current) {
            // flipWedges always returns false, so after it rewrites this atom's wedges the code
            // below still looks for a new first bond.
            if (onefirstatom && flipWedges(i, targ, mol)) {
                return true;
            }
            MolBond bond = locateFirstBondForParitySettings(mol, i, ctab, stereoinfo,
                        isringbond, bridgeatoms, atomInSmallestRing, parity,
                        onefirstatom, sameparitybond);
            // Without onefirstatom no wedge is placed and the atom is reported as failed.
            if (bond == null || !onefirstatom) return false;
            sameparitybond.set(mol.indexOf(bond));
            MolBond bond2 = null;
            if (a.getBondCount() == 4 && targ != 0) {
                bond2 = locateNextBondForParitySettings(mol, bond, i, ctab, stereoinfo,
                             isringbond, bridgeatoms, atomInSmallestRing,
                             parity, sameparitybond);
            }
            if (!setWedge(i, bond, targ, mol, stereobonds)) {
                return false;
            }
            if (null != bond2) {
                sameparitybond.set(mol.indexOf(bond2));
                if (!setWedge(i, bond2, targ, mol, stereobonds, true)) {
                    return false;
                }
            }
        } else {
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

    /**
     * Up/down bonds of the atom are recorded and cleared first, then each is set again for the
     * target parity.
     */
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
		// Clears wedges in the whole molecule, discarding any partial result of the caller.
		resetUpDownFlags(mol);
        int[][] ctab = mol.getCtab();
        BondTable btab = mol.getBondTable();
        int len = target.length;
        int[] tmpparity = new int[len];
        boolean[] done = new boolean[len];
		for (int m = 0; m < len; m++) {
			int targ = target[m];
			// Atoms with target 0 or 3 start no cluster; every member of a processed cluster is
			// marked done so it is not handled twice.
			if (!done[m] && targ != 0 && targ != 3) {
				int[] chiralcluster = findChiralClusters(target, m, mol, ctab);
                for (int i = 0; i < chiralcluster.length; i++) {
					done[chiralcluster[i]] = true;
				}
				boolean[] issecondtrial = new boolean[chiralcluster.length];
                MolBond[][] mb = setupStereoBonds(chiralcluster, bridgeatom, parity_type,
									  ringcount, ringcount, target, null, issecondtrial,
									  mol, ctab, btab, true);
				if (!setStereoAtoms(mb, chiralcluster, 0, target, mol, tmpparity)) {
					return false;
				}
				setupSecondWedge(issecondtrial, mb, chiralcluster, target, null, mol);
            }
		}
		return true;
    }

    /**
     * With onefirstatom only wedges whose first atom is this atom are counted.
     */
    static int numberOfWedgeSet(MolAtom a, boolean onefirstatom) {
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
		MolBond bond = getWedge(a);
		if (bond == null) return null;
		int uf = bond.getFlags() & STEREO1_MASK;
		// An "either" wedge is tried as up, then as down; the result is checked by recomputing the
		// local parity below.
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
				// XOR with STEREO1_MASK swaps up and down: 16 ^ 48 = 32 and 32 ^ 48 = 16.
				bond.setFlags(uf ^ STEREO1_MASK, STEREO1_MASK);
			}
		}
		// On a mismatch the bond keeps its new flags even though null is returned.
		int l = localParityTH(mol, a, ringcount, true);
		if (l == target) return bond;
		else return null;
	}

}
