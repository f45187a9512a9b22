/*
 * Keeps references to atoms and bonds that belong to other graphs: they are added through the
 * WithoutChangingIt helpers, and isRealAtomParent reports false. Each change to the atom or bond
 * arrays resets the connection table, and regenCtabs rebuilds it from only those bonds that are in
 * the selection and whose two atoms are too. Clones get their atoms' and bonds' parent and index
 * fields pointed at the clone. A 2D clean runs on the merged parent molecules and passes the
 * indexes of the unselected atoms to partialClean.
 */
package beldetia.struc;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.SelectionMoleculeGearch;
import beldetia.util.BondTable;

/**
 * Holds a subset of the atoms and bonds of a molecule.
 */
public class SelectionMolecule extends MoleculeGraph {
    @Override
	protected boolean isRealAtomParent() { return false; }

    @Override
	public void setBond(int index, MolBond bond) {
		theBonds[index] = bond;
        resetCtab();
    }

    @Override
	public void add(MolBond bond) {
    	addBond0(bond);
        resetCtab();
    }

    /**
     * Exchanges the two array slots; nothing else is updated here.
     */
    public void swapAtoms(int a, int b) {
    	MolAtom t = theAtoms[a];
    	theAtoms[a] = theAtoms[b];
    	theAtoms[b] = t;
    }

    @Override
	public void removeAtom(MolAtom atom) { removeAtom(atom, 0); }
    @Override
	public void removeAtom(int ix) { removeAtom(ix, 0); }
    @Override
	public void removeBond(MolBond bond) { removeBond(bond, 0); }
    @Override
	public void removeBond(int ix) { removeBond(ix, 0); }

    @Override
	protected void addAtom0(MolAtom atom) {
        addAtomWithoutChangingIt(atom);
        resetCtab();
    }

    @Override
	protected void setAtom0(int ix, MolAtom atom) {
    	theAtoms[ix] = atom;
    }

    @Override
	protected void addBond0(MolBond bond) {
    	addBondWithoutChangingIt(bond);
        resetCtab();
    }

    @Override
	protected void regenCtabs() {
    	// For each atom ai, ctab[ai] lists the indexes of neighbours reached by a selected bond
    	// whose other atom is also selected, and btab maps each (ai, neighbour) pair to that
    	// bond's index. Example: an atom with 3 bonds, 2 of them selected and leading to selected
    	// atoms, gets a row of length 2.
    	int an = atomCount;
    	ctab = new int[an][];
    	btab = BondTable.createBondTable(an);
    	// tmp is a scratch row reused for every atom; each row is copied out at its exact length.
    	int[] tmp = new int[an];

    	for (int ai = 0; ai < an; ai++) {
            MolAtom a1 = theAtoms[ai];
            int di = 0;
            int bn = a1.getBondCount();
            for (int bi = 0; bi < bn; bi++) {
        	    	MolBond b = a1.getBond(bi);
        	    	MolAtom a2 = b.getOtherAtom(a1);
                // if both the atom and the bond belong to this molecule
                int bix = findBond(b);
                int ix;
                if (bix >= 0 && (ix = findAtom(a2)) >= 0) {
                    tmp[di++] = ix;
                    btab.setBondIndex(ai, ix, bix);
                }
            }
            // trim the array to store it forever
            ctab[ai] = new int[di];
            System.arraycopy(tmp, 0, ctab[ai], 0, di);
    	}
    }

    // Adds the atoms and bonds of another molecule.
    @Override
	protected void fuse0(MoleculeGraph mol, boolean mergeEq) {
    	if (mol instanceof MoleculeGraph) {
    		updateDim(mol);
    	}
    	// Counts taken before injecting let the method reset the connection table only when
    	// something was added; with mergeEq, atoms and bonds already found by indexOf are skipped.
    	int ofsa = atomCount;
    	int ofsb = bondCount;
    	// Inject atoms
    	for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            int ix = mergeEq ? indexOf(a) : -1;
            if (ix < 0) {
            		addAtom0(a);
            }
    	}
        // Inject bonds
        for (int i = 0; i < mol.getBondCount(); ++i) {
        	MolBond b = mol.getBond(i);
            int ix = mergeEq ? indexOf(b) : -1;
            if (ix < 0) {
            		addBond0(b);
            }
        }

        if (atomCount != ofsa || bondCount != ofsb) { // at least one atom or bond added.
        	resetCtab();
        }
    }

    // Transform the entire molecule with the specified transformation matrix.
    @Override
	public void transform(CTransform3D tr) { transform(tr, true); }

    // Clones this molecule by copying this molecule's data to the specified molecule.
    @Override
	public void clonecopy(MoleculeGraph clone) {
    	// After the normal copy, fixParents makes each atom and bond in the clone refer to the
    	// clone and renumbers them from 0.
    	super.clonecopy(clone);
    	fixParents(clone);
    }

    @Override
    protected boolean clonecopyMoleculeGraphWithoutSgroups(int[] ix, MolBond[] tr, int om, MoleculeGraph res)
    {
    	// The same parent fix follows the copy made without S-groups; the superclass's chirality
    	// result is returned unchanged.
    	boolean oldChiral = super.clonecopyMoleculeGraphWithoutSgroups(ix, tr, om, res);
    	fixParents(res);
    	return oldChiral;
    }

    // Makes the atoms and bonds of the given graph point back to it.
    private void fixParents(MoleculeGraph par) {
        for (int i = 0; i < par.getAtomCount(); ++i) {
        	MolAtom atm = (MolAtom)par.getAtom(i);
        	atm.parentGraph = par;
        	atm.index = i;
        }
    	for (int i = 0; i < par.getBondCount(); ++i) {
    		MolBond bnd = par.getBond(i);
    		bnd.setParent(par);
    		bnd.setIndex(i);
    	}
	}

    @Override
	public Object clone() {
    	SelectionMolecule clone = new SelectionMolecule();
        clonecopy(clone);
        return clone;
    }

	@Override
	public boolean clean(int dim, String param, MProgressMonitor container) {
		// dim & 3 keeps the low two bits; only mode 2 takes the parent-based path, while other
		// modes use the superclass clean.
		int mode = dim & 3;
		if (mode == 2) {

			int remCount = 0;
			// Fuses the parent of each selected atom into one molecule; if any atom has no parent,
			// remCount becomes -1 and the selection is cleaned alone with no excluded atoms.
			SelectionMolecule full = new SelectionMolecule(); // use the full parent molecules
			for (int i = getAtomCount() - 1; i >= 0; --i) {
				MolAtom atm = (MolAtom)getAtom(i);
				if (atm.getParent() == null) {
					remCount = -1;
					break;
				} else {
					full.fuse(atm.getParent());
				}
			}
			int[] rem;
			if (remCount == -1) {
				full = this;
				rem = null;
			} else { // indexes of atoms not in the selection
				// rem holds full's indexes of atoms outside the selection, filled in descending
				// order; 3 selected atoms out of a 10-atom parent give 7 entries.
				rem = new int[full.getAtomCount() - getAtomCount()];
				for (int i = full.getAtomCount() - 1; i >= 0; --i) {
					MolAtom atm = full.getAtom(i);
					if (!contains(atm)) {
						rem[remCount++] = i;
					}
				}
			}
			// Each atom's flags are set from its local parity in full before partialClean runs.
			for (int i = 0; i < full.getAtomCount(); ++i) {
				MolAtom atm = full.getAtom(i);
				atm.setFlags(full.getLocalParity(i));
			}

			// "2" is appended to param, giving "2" for null and "x2" for "x".
			return full.partialClean(2, rem, param == null ? "2" : param + "2");
		} else {
			return super.clean(mode, param, container);
		}
	}
	/**
	 * Skips the parent lookup and cleans this graph alone, with no progress monitor.
	 */
	protected boolean cleanOnlySelection2D(int dim, String param) { // cleans only the selection, without using the parent molecules
		return super.clean(dim, param, null);
	}

	// PROTECTED PROPERTIES:
    @Override
	protected boolean isGrinvCCValid() { return false; }

    @Override
	protected void checkBondConsistency()
    { }

	@Override
	protected MoleculeGraphGearch createGearch() {
		return new SelectionMoleculeGearch(this);
	}
}
