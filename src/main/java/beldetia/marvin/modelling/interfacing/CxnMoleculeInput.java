/*
 * Wraps either a whole Molecule or a SelectionMolecule as calculation input and answers fragment,
 * coordinate and 3D-validity queries about it. findFrags splits the structure into connected
 * fragments, each wrapped in a new instance that keeps a map from its atoms to the container's
 * atom indices, and getAtomToFrag inverts those maps. The fragment split, the single-fragment
 * check, the atom-to-fragment map and the built cleaning Fragments are each computed once and
 * cached in fields. The store methods write onto the wrapped Molecule and so need the Molecule
 * constructor, while getSelMolFrag needs a selection.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.util.BondTable;

import java.util.BitSet;

public class CxnMoleculeInput implements CalculationInput {
    
	private Molecule mol = null;
	private SelectionMolecule selMol = null;
    int singleFragStatus = 0; // 0:unknown; 1:true; 2:false
    /**
     * For an instance built by findFrags, entry j is the container index of this fragment's atom
     * j; it stays null for instances built from a whole structure.
     */
    private int[] fragIndex = null; 
    //ALL atoms are numbered here (for main molecule, too!)
    private int[] atomToFrag = null;
	/**
	 * Fragment inputs from the first findFrags call, reused by every later call and by
	 * getAtomToFrag.
	 */
	private CxnMoleculeInput[] infrags = null;
	
	/**
	 * Property key and marker values written by the store methods below.
	 */
	public static String ENERGYPROPLABEL = "Energy";
	public static String ENERGYPROPABORTEDVALUE = "CLEAN3D_ABORTED";
	public static String ENERGYPROPFAILEDVALUE = "CLEAN3D_FAILED";
    /**
     * getSelMolFrag caches the hydrogenized and non-hydrogenized Fragment separately.
     */
    private Fragment selMolFragH = null;
    private Fragment selMolFragNonH = null;

    /* Maps each atom index to the index of the fragment containing it. */
    public int[] getAtomToFrag() {
        // Built once: every entry starts at -1, then each fragment's index map stamps that
        // fragment's position onto its atoms. For example, fragments with indexes {0,2} and {1}
        // give [0,1,0]. An atom claimed by two fragments throws UnsupportedOperationException, and
        // an atom in no fragment keeps -1.
        if (atomToFrag == null) {
            findFrags();
            atomToFrag = new int[getAtomCount()];
            for (int i=0; i < atomToFrag.length; ++i) atomToFrag[i] = -1;
            for (int i=0; i < infrags.length; ++i)  {
                int[] looseFragIndexes = infrags[i].getFragIndex();
                for (int j=0; j < looseFragIndexes.length; ++j) {
                   if (atomToFrag[looseFragIndexes[j]] != -1) throw new java.lang.UnsupportedOperationException();
                   atomToFrag[looseFragIndexes[j]] = i;
                }
            }
        }
        return atomToFrag;
    }
                
	public CxnMoleculeInput(Molecule _mol) {
		mol = _mol;
	}
	
	public CxnMoleculeInput(SelectionMolecule _selMol) {
		selMol = _selMol;
	}
    
    /**
     * Used by findFrags for each fragment; the index array is kept as given, not copied.
     */
    public CxnMoleculeInput(SelectionMolecule _selMol, int[] _fragIndex) {
        selMol = _selMol;
        fragIndex = _fragIndex;
    }
    
    public int[] getFragIndex() {
        return fragIndex;
    }
 
	private boolean isSelMolPresent() {
		return (selMol != null);
	}
	
	private boolean isMolPresent() {
		return (mol != null);
	}
    
    public Molecule getMol() {
        return mol;
    }
	
	public SelectionMolecule getSelMol() {
		return selMol;
	}
	
	public int getAtomCount() {
		if (isMolPresent()) return getMol().getAtomCount();
		if (isSelMolPresent()) return getSelMol().getAtomCount();
		// With neither structure present this throws; findFrags and getMoleculeGraph follow the
		// same rule.
		throw new java.lang.UnsupportedOperationException();
	}
	
	public CalculationInput[] findFrags() {
		// The split runs only on the first call; later calls return the same cached array.
		if (infrags == null) {
		SelectionMolecule[] fragms = null;
        MoleculeGraph containerMolecule = null;
		if (isMolPresent()) {
            containerMolecule = getMol();
			fragms = getMol().findFrags();
            // Each fragment is given the container's dimension.
            for (int i=0; i < fragms.length; ++i) fragms[i].setDim(getMol().getDim());
		} else { 
			if (isSelMolPresent()) {
                containerMolecule = getSelMol();
				fragms = (SelectionMolecule[]) getSelMol().findFrags(SelectionMolecule.class);
                for (int i=0; i < fragms.length; ++i) fragms[i].setDim(getSelMol().getDim());
			} else {
			throw new java.lang.UnsupportedOperationException();
			}
		}
		infrags = new CxnMoleculeInput[fragms.length];
		for (int i=0; i < infrags.length; ++i) {
            // calculate indexes mapping the subfrag molecule atoms to the original mol atoms
            int[] looseFragIndexes = new int[fragms[i].getAtomCount()];
            for (int j=0; j < looseFragIndexes.length; ++j) {
                // Maps fragment atom j to its index in the container; for example, a fragment made
                // of container atoms 3 and 7 gets [3,7].
                looseFragIndexes[j] = containerMolecule.indexOf(fragms[i].getAtom(j));
            }
            infrags[i] = new CxnMoleculeInput(fragms[i],looseFragIndexes);
		}
		}
		return infrags;
	}
	
	public MoleculeGraph getMoleculeGraph() {
		if (isMolPresent()) return getMol();
		if (isSelMolPresent()) return getSelMol();
		throw new java.lang.UnsupportedOperationException();
	}
	public boolean isSingleFrag() {
        // Iterative depth-first search from atom 0 over the connection table, with currentAtomIdx
        // as an explicit stack. An atom is marked before it is pushed, so each atom is pushed at
        // most once and the stack never exceeds the atom count.
        if (singleFragStatus == 0) {
			MoleculeGraph mol = getMoleculeGraph();
			BitSet isTaken = new BitSet(mol.getAtomCount());
			isTaken.set(0);
			int[] currentAtomIdx = new int[mol.getAtomCount()];
            currentAtomIdx[0] = 0;
            int lstptr = 1;
            int[][] ctab = mol.getCtab();
            while (lstptr > 0) {
                int atCr = currentAtomIdx[--lstptr];
                for (int i=0; i < ctab[atCr].length; ++i) {
                    int atN = ctab[atCr][i];
                    if (isTaken.get(atN)) continue;
                    isTaken.set(atN);
                    currentAtomIdx[lstptr++] = atN;
                }
            }
            // For example, with atoms 0 and 1 bonded and atom 2 isolated, the search marks 0 and
            // 1, the cardinality 2 differs from 3, and the status becomes 2.
            singleFragStatus = (isTaken.cardinality() == mol.getAtomCount()) ? 1 : 2;
		}
		return singleFragStatus == 1;
	}
	public void storeConformer(MultipleConformerResult result,boolean singleFrag) {
		// serialize coordinates into molecule
        ConformersDescriptor.writeCoords(mol, result.getCoordinates(0), true);
        mol.setDim(3);
        // add conformers descriptor
        if (singleFrag) {
            ConformersDescriptor.createAndStoreConformersDescriptor(mol,result.getCoordinates(),result.getEnergy());
        }
	}
	public void storeEnergy(double energyValue) {
		// Rounds to two decimals before storing the string form; for example, -12.3456 becomes
		// rint(-1234.56)/100 = -12.35.
		String energyString = "" + Math.rint(energyValue*100d)/100d; // round value
		mol.setProperty(ENERGYPROPLABEL,energyString);
	}
    public void storeEnergyAborted() {
        mol.setProperty(ENERGYPROPLABEL,ENERGYPROPABORTEDVALUE);
    }
    public void storeEnergyFailed() {
        mol.setProperty(ENERGYPROPLABEL,ENERGYPROPFAILEDVALUE);
    }
	public void removeEnergyProperty() {
		mol.setProperty(ENERGYPROPLABEL,null);
	}

	public boolean isMolecule3D() {
		// Returns false at once unless the dimension is 3. Each fragment is then checked
		// separately: its coordinates must pass U.isDoubleOK, no two unbonded atoms may lie closer
		// than 1, and every bonded pair must be between 0.6 and 5 apart. For example, one bond of
		// length 0.5 or 5.2 makes the whole molecule count as not 3D.
		if (getMol().getDim() != 3) return false;
        MoleculeGraph[] frags = getMol().findFrags(SelectionMolecule.class);
        for (int fN=0; fN < frags.length; ++fN) {
            SelectionMolecule frag = (SelectionMolecule) frags[fN];
            BondTable bt = frag.getBondTable();
    		double[][] coords = new double[frag.getAtomCount()][3];
            for (int i=0; i < coords.length; ++i) {
                MolAtom at = frag.getAtom(i);
                coords[i][0] = at.getX();
                coords[i][1] = at.getY();
                coords[i][2] = at.getZ();
            }
    		if (!U.isDoubleOK(coords)) return false;
            // check if bonds have a valid distances and atoms do not overlap
            final double goodBondSize1 = 1d;
            final double goodBondSize2 = .6d;
            final double badBondSize = 5d;
            // Each pair within a fragment is visited once (j < i); atoms of different fragments
            // are never compared, so separate fragments may overlap.
            for (int i=1; i < frag.getAtomCount(); ++i) {
                for (int j=0; j < i; ++j) {
                    double dist = V.vectLen(coords[i],coords[j]);
                    int bondIndex = bt.getBondIndex(i,j);
                    if (bondIndex == -1)  { // no bond between atoms
                        if (dist < goodBondSize1) return false; // atoms overlap
                    } else {
                        if ((dist < goodBondSize2) || (dist > badBondSize)) return false; // bond size not good
                    }
                }
            }
        }
		return true;
	}
	
    /**
     * Built on first request for each hydrogen mode. The selection is copied into a standalone
     * Molecule, hydrogens are added if asked, and the first fragment is taken, which must cover
     * every atom, so the selection must be one connected fragment. That fragment is then wrapped
     * with its stereo criteria. UnsupportedOperationException is thrown if the copy changes the
     * atom count, if hydrogenizing fails, or if the copy splits.
     */
    public Fragment getSelMolFrag(boolean withHs,CleanSettings cset) {
        Fragment selMolF = (withHs) ? selMolFragH : selMolFragNonH;
        if (selMolF == null) {
            debugPrintout debug = CleanArgs.getDebug();
            Molecule selMolCopy = new Molecule();
            getSelMol().clonecopy(selMolCopy);
            if (getAtomCount() != selMolCopy.getAtomCount()) 
                throw new java.lang.UnsupportedOperationException();
            if (withHs && !selMolCopy.hydrogenize(true)) throw new java.lang.UnsupportedOperationException("Hydrogenize failed");
            SelectionMolecule frag = selMolCopy.findFrags()[0];
            if (frag.getAtomCount() != selMolCopy.getAtomCount()) throw new java.lang.UnsupportedOperationException();
            myMolecule fragMol = new myMolecule(frag, debug,cset);
            if (debug != null) {
                fragMol.placeApplet("Molecule");
                debug.incLevel("MyMole details");
                fragMol.printout(debug);
                debug.decLevel();
            }
            StereoCriteriaList sCrL = new StereoCriteriaList(frag,cset,fragMol.ctab,fragMol.bat,fragMol.bonds);
            if (debug != null) sCrL.printout(debug, fragMol);
            Fragment frg = new Fragment(fragMol,cset);
            frg.setStereo(sCrL);
            selMolF = frg;
            if (withHs) selMolFragH = selMolF; else selMolFragNonH = selMolF;
        }
        // After the store above, the cached field and selMolF are the same object.
        return (withHs) ? selMolFragH : selMolFragNonH;
    }
    
    /**
     * Reads the current atom positions in atom order, preferring the selection when both
     * structures are present, and gives them as a single conformer.
     */
    public double[][] getSingleFragCoordinates() {
        double[][] molAtoms = new double[getAtomCount()][3];
        if (isSelMolPresent()) {
            SelectionMolecule fragMol = getSelMol();
            for (int i=0; i < molAtoms.length; ++i) {
                molAtoms[i][0] = fragMol.getAtom(i).getX();
                molAtoms[i][1] = fragMol.getAtom(i).getY();
                molAtoms[i][2] = fragMol.getAtom(i).getZ();
            }
        } else {
            Molecule fragMol = getMol();
            for (int i=0; i < molAtoms.length; ++i) {
                molAtoms[i][0] = fragMol.getAtom(i).getX();
                molAtoms[i][1] = fragMol.getAtom(i).getY();
                molAtoms[i][2] = fragMol.getAtom(i).getZ();
            }
        }
        return molAtoms;
    }
    
    public double[][] getCoordinates(int conformerIndex) {
        // An input holds exactly one conformer, so any index but 0 throws.
        if (conformerIndex != 0) throw new java.lang.IndexOutOfBoundsException();
        return getSingleFragCoordinates();
	}
	public double[][][] getCoordinates() {
		return new double[][][]{getSingleFragCoordinates()};
   	}
    
	/**
	 * An input carries no energy, which matches isEnergyAvailable returning false.
	 */
	public double getEnergy(int conformerIndex) {
		throw new java.lang.UnsupportedOperationException();
	}
	public double[] getEnergy() {
		throw new java.lang.UnsupportedOperationException();
   	}
    
	public boolean isEnergyAvailable() {
		return false;
	}
	public boolean isCoordinatesAvailable() {
		return true;
	}
    
    /**
     * The input serves as its own descriptor, which CxnMoleculeAdapter casts back to
     * CxnMoleculeInput.
     */
    public CalculationInput getInputDescriptor() {
        return this;
    }
}
