package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

/**
 * Document whose copy constructor gives each chemical structure its own graph.
 */
public class MSelectionDocument extends MDocument
{
	private static final long serialVersionUID = 2379294894434293119L;

	public MSelectionDocument(SelectionMolecule selMol) {
		super(selMol);
	}

	// copy constructor: chemical structures get their own cloned graphs
	public MSelectionDocument(MSelectionDocument org) {
		super(org, false);
		for (int i = 0; i < objects.size(); i++){
			MObject obj = objects.get(i);         
			if(obj instanceof MChemicalStruct) {
				MChemicalStruct mstruct = (MChemicalStruct)obj;
				MChemicalStruct mstructCopy = (MChemicalStruct)mstruct.clone();
				objects.set(i, mstructCopy);
				// Only a graph that pointed back at the source document is repointed to the copy.
				if(mstruct.getMoleculeGraph().theDocument == org) {
					mstructCopy.getMoleculeGraph().theDocument = this;
				}
				// The copy's main structure must be the cloned object, not the source's.
				if(mstruct == org.mainMChemicalStruct) {
					this.mainMChemicalStruct = mstructCopy;
				}
				// refill the copied graph with the source graph's content
				MoleculeGraph gSource = mstruct.getMoleculeGraph();
				MoleculeGraph gTarget = mstructCopy.getMoleculeGraph();
				gTarget.clear();
				gTarget.fuse(gSource);
			}
		}
	}
	
	public MDocument cloneDocument(){		
		return new MSelectionDocument(this);
	}
	
	
	/**
	 * Append an object to the end of the MDocument.
	 * @param mobject object to add
	 */
	public void addObject(MObject mobject) {
		// Appends without touching highlighting or the main structure.
		objects.add(mobject);
	} 
	
	//Remove Object
	public void removeObject(MObject mobject) {
		int idx = objects.indexOf ( mobject );
		if (idx >= 0) {
			removeObject(idx);
		}
	}
	
	/**
	 * Remove the object at the given position from the MDocument and unhighlight it.
	 * @param idx the position of the object to be removed in the MDocument
	 * @see #removeObject(MObject)
	 */
	public void removeObject(int idx) {
		MObject mobject = getObject(idx);
		// Removing the main structure leaves mainMChemicalStruct null.
		if (mobject == mainMChemicalStruct) {
			mainMChemicalStruct = null;
		}
		objects.remove(idx);
		unhighlight(mobject);
	}
	
	/**
	 * Put the given object at the given position.
	 * The object at <code>idx</code> will be substituted with
	 * <code>newobject</code>.
	 * 
	 * @param newobject object to put
	 * @param idx position to put
	 * 
	 */
	public void setObject(MObject newobject, int idx) {
		MObject oldobject = (MObject) getObject(idx);
		// Re-setting the same object keeps its highlight.
		if (oldobject != newobject) {
			unhighlight(oldobject);
			objects.set(idx, newobject);
		}
	}
	
	//Clear
	public void clear() {
		// Leaves only the main structure, emptied. mainMChemicalStruct must be non-null here.
		objectContainingSelection = null;
		objects.clear();
		objects.add(mainMChemicalStruct);

		mainMChemicalStruct.getMoleculeGraph().removeAll();
		this.unhighlightAll();
	}

    public Sgroup findSelectedSgroup() {
        MoleculeGraph mol = getMainMoleculeGraph();
        // Requires at least one atom. The parent of atom 0 serves as the Sgroup root.
        Molecule root = (Molecule)mol.getAtom(0).getParent();
        int n = mol.getAtomCount();

        // Returns the smallest Sgroup of the first atom, in atom order, that belongs to any
        // Sgroup.
        for(int i = 0; i < n; i++) {
            Sgroup s = root.findSmallestSgroupContaining(mol.getAtom(i));
            if (s != null) {
                return s;
            }
        }
        return null;
    }
}
