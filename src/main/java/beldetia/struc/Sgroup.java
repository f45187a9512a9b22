package beldetia.struc;

import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Sgroup implements Serializable
{
	private static final long serialVersionUID = -6209766549185582411L;
	public static final int 
		SGROUP_TYPE_COUNT = 16,
		
		// 'sgroup type'
		ST_SUPERATOM      = 0,
		ST_MULTIPLE       = 1,
		ST_SRU            = 2,
		ST_MONOMER        = 3,
		ST_MER            = 4,
		ST_COPOLYMER      = 5,
		ST_CROSSLINK      = 6,
		ST_MODIFICATION   = 7,
		ST_MIXTURE        = 8,
		ST_FORMULATION    = 9,
		ST_DATA           = 10,
		ST_ANY            = 11,
		ST_GENERIC        = 12,
		ST_COMPONENT      = 13,
		ST_MULTICENTER    = 14,
		ST_GRAFT          = 15,

		// 'sgroup subtype'
		SST_ALTERNATING   = 1,
		SST_RANDOM        = 2,
		SST_BLOCK         = 3,

		// 'sgroup connectivity' 
		SCN_EITHER_UNKNOWN = 0,
		SCN_HEAD_TO_HEAD   = 1,
		SCN_HEAD_TO_TAIL   = 2,

		// X-states
		XSTATE_NONE = 0,
		XSTATE_X = 1,
		XSTATE_C = 2,
		XSTATE_XC = 3,
		
		// sort order
		SORT_PARENT_CHILD = 1,
		SORT_CHILD_PARENT = 2,
		
		PR_ATSYMS = 1;
	
	protected static final int RA_IN_EXPAND = 1;
	protected static final int RA_REMOVE_EXCEPT_RU = 2;
	
	public static final int CHARGE_ON_ATOMS  = 1;
	public static final int CHARGE_ON_GROUP = 2;
	
	private transient	Molecule parentMolecule;
	protected transient	Sgroup	parentSgroup;
	private transient	Sgroup[] children;
	
	protected transient	int	sgroupType;
	private transient	int	sgroupSubType = 0;
	private transient	String sgroupSubscript = null;
	protected transient	SelectionMolecule	sgroupGraph = new SelectionMolecule();
	private transient	int	   sgroupConnectivity = SCN_EITHER_UNKNOWN;
	private transient	int    expandedState = XSTATE_NONE;
	protected transient ArrayList<MObject> brackets = null; //List of MObject s
	private transient int attributes = CHARGE_ON_ATOMS;
	
	public Sgroup(Molecule _parentMolecule, int _sgroupType)
	{
		this(_parentMolecule, _sgroupType, RA_IN_EXPAND);
	}
	
	public Sgroup(Molecule _parentMolecule, int _sgroupType, int _expandAction)
	{
		parentMolecule = _parentMolecule;
		sgroupType = _sgroupType;
		expandedState = _expandAction;
	}
	
	protected Sgroup(Sgroup _src, Molecule _dstParentMolecule, Sgroup _dstParentSgroup)
	{
		this(_src, _dstParentMolecule, _dstParentSgroup, null);
	}
	
	/**
	 * Creates a copy of the source S-group (including its child S-groups) attached
	 * to the given destination parent molecule and parent S-group.
	 * @param _src The source S-group for clone
	 * @param _dstParentMolecule the destination parent Molecule
	 * @param _dstParentSgroup the destination parent S-group, or null
	 * @param _atomTraflo optional mapping from new atom indices to atom indices of the source parent molecule
	 */
	protected Sgroup(Sgroup _src, Molecule _dstParentMolecule, Sgroup _dstParentSgroup, int[] _atomTraflo)
	{
		if(_dstParentSgroup != null && _dstParentSgroup.getParentMolecule() != _dstParentMolecule)
			throw new IllegalArgumentException("new parent molecule differs from the new parent S-group's parent molecule");
		
		// The inverse map turns source-molecule atom indices into destination indices, with -1 for
		// source atoms that have no counterpart. Example: traflo {3, 5} on a 6-atom source gives
		// inverse {-1,-1,-1,0,-1,1}. Each traflo entry must be a valid index in the source
		// molecule.
		int[] atomTrafloInversed = null;
		if(_atomTraflo != null && _src.getParentMolecule() != null)
		{
			//prepare direction-aware transformation
			atomTrafloInversed = new int[_src.getParentMolecule().getAtomCount()];
			for(int atomIndex = 0; atomIndex < atomTrafloInversed.length; atomIndex++)
				atomTrafloInversed[atomIndex] = -1;
			//initialize
			for(int newAtomIdx = 0; newAtomIdx < _atomTraflo.length; newAtomIdx++)
				atomTrafloInversed[_atomTraflo[newAtomIdx]] = newAtomIdx;
		}
		// The atom list counts as redefined when the mapping keeps fewer (or more) atoms than the
		// source molecule has; bonds must then be rebuilt from the kept atoms instead of being
		// mapped one by one.
		boolean isRedefinedAtomList = (_atomTraflo != null && atomTrafloInversed != null && _atomTraflo.length != atomTrafloInversed.length);
		
		sgroupGraph = _src.cloneStructure();
		
		if(_src.brackets != null)
		{
			//clones the bracket list:
			brackets = new java.util.ArrayList<MObject>();
			for(int brtIdx = 0, nbr = _src.brackets.size(); brtIdx < nbr; brtIdx++) {
				MObject originalBracket = _src.brackets.get(brtIdx);
				MObject clonedBracket = (MObject)originalBracket.clone();
				brackets.add(clonedBracket);
			}
		}
		
		sgroupType = _src.sgroupType;
		sgroupSubType = _src.sgroupSubType;
		sgroupConnectivity = _src.sgroupConnectivity;
		sgroupSubscript = _src.sgroupSubscript;
		attributes = _src.attributes;
		parentMolecule = _dstParentMolecule;
		parentSgroup = _dstParentSgroup;
		expandedState = _src.expandedState;
		
		// Each cloned atom is replaced by its counterpart: first from the destination molecule,
		// otherwise from the new parent S-group, otherwise the cloned atom is kept and only its
		// bond references are redirected to the cloned bonds.
		for(int atomIndex = 0; atomIndex < _src.sgroupGraph.getAtomCount(); atomIndex++)
		{
			MolAtom origin = _src.sgroupGraph.getAtom(atomIndex);
			MolAtom dest = null;
			int realIndex = -1;
			if (_src.parentMolecule != null)
				realIndex = _src.parentMolecule.indexOf(origin);
			if (realIndex >= 0)
			{
				if (_dstParentMolecule != null)
				{
					if(atomTrafloInversed == null)
						dest = _dstParentMolecule.getAtom(realIndex);
					else if(atomTrafloInversed[realIndex] != -1)
						dest = _dstParentMolecule.getAtom(atomTrafloInversed[realIndex]);
					
					// A source atom with no mapped counterpart keeps the cloned atom in the graph.
					if(dest != null) {
						sgroupGraph.setAtom(atomIndex, dest);
					}
				}
			}
			else if(_src.parentSgroup != null && (realIndex = _src.parentSgroup.indexOf(origin)) >= 0)
			{
				// This branch uses the new parent S-group, so it needs a non-null destination
				// parent whenever the source atom was found only in the source parent S-group.
				dest = parentSgroup.getAtom(realIndex);
				sgroupGraph.setAtom(atomIndex, dest);
			}
			else
			{
				dest = getAtom(atomIndex);
				for(int bondIndex = 0; bondIndex < dest.getBondCount(); bondIndex++)
				{
					MolBond	bond = dest.getBond(bondIndex);
					int	bondGraphIndex = _src.sgroupGraph.indexOf(bond);
					if(bondGraphIndex < 0) continue;
					dest.theBonds[bondIndex] = sgroupGraph.getBond(bondGraphIndex);
				}
			}
			int attach = dest!=null ? dest.getAttach() : 0;
			// Only attachment points that belonged to the source group are re-bound to this copy;
			// attachments owned by other S-groups are left untouched.
			if(attach == 0 || origin.getAttachParentSgroup() != _src)
				continue;
			
			dest.setAttach(attach, this);
		}
		
		if(_dstParentMolecule!=null)
		{
			// Without a redefined atom list the bond order of the source graph is kept, and each
			// bond is swapped for the destination bond at the same molecule index.
			if(isRedefinedAtomList==false)
			{
				for(int bondIndex = 0; bondIndex < _src.sgroupGraph.getBondCount(); bondIndex++)
				{
					MolBond	bond = _src.sgroupGraph.getBond(bondIndex);
					int	realIndex = -1;
					if(_src.parentMolecule != null)
						realIndex = _src.parentMolecule.indexOf(bond);
					if(realIndex<0)
						continue;
					sgroupGraph.theBonds[bondIndex] = _dstParentMolecule.getBond(realIndex);
				}
			}else
			{//re-define based on atom loops, as not all the bonds are required anymore, so for instance if we have this subgraph:
			 //X0-X1-X2-X3, but just (X0,X1) & (X2,X3) are atomIndeces in the sub-sgroup, bond X1-X2 is illegal:
				for(int atomIndex = 0; atomIndex < this.getAtomCount(); atomIndex++)
				{
					MolAtom atomInTarget = getAtom(atomIndex);
					for(int bondIdx = 0; bondIdx < atomInTarget.getBondCount(); bondIdx++)
					{
						MolBond bond = atomInTarget.getBond(bondIdx);
						if(indexOf(bond) == -1 && this.indexOf(bond.getOtherAtom(atomInTarget)) != -1)
							this.sgroupGraph.add(bond);
					}
				}
			}
		}
		
		if(_src.children == null)
			children = null;
		else
		{
			// Children are cloned with this object as their parent and the same atom mapping, so
			// the copy keeps the whole subtree.
			children = new Sgroup[_src.children.length];
		
			for(int childIndex = 0; childIndex < children.length; childIndex++)
			{
				children[childIndex] = _src.children[childIndex].cloneSgroup(_dstParentMolecule, this, _atomTraflo);
			}
		}
	}
	
	public void setSgroupGraph(SelectionMolecule newSgroupGraph)
	{
		sgroupGraph = newSgroupGraph;
		for(int i = 0, n = sgroupGraph.getAtomCount(); i < n; i++)
		{
			MolAtom atom = sgroupGraph.getAtom(i);
			int attach = atom.getAttach();
			if(attach == 0)
				continue;
			atom.setAttach(attach, this);
		}
	}
	
	public SelectionMolecule getSgroupGraph()
	{
		// Returns a fused copy, so changes to the result do not alter this group's graph.
		SelectionMolecule copy = new SelectionMolecule();
		copy.fuse(sgroupGraph);
		return copy;
	}
		
	protected final void setParentMolecule(Molecule parmol)
	{
		parentMolecule = parmol;
	}
	
	public final Molecule getParentMolecule()
	{
		return parentMolecule;
	}
	
	public final int getChildSgroupCount()
	{
		return children!=null ? children.length : 0;
	}
	
	public final Sgroup getChildSgroup(int index)
	{
		return children[index];
	}
	
	public final void addChildSgroup(Sgroup newChild)
	{
		// A child can have only one parent; adding it again, or to a second parent, throws instead
		// of creating a shared subtree.
		if(newChild.parentSgroup == null)
		{
			Sgroup[] childs;
			if(children == null)
			{
				childs = new Sgroup[1];
				childs[0] = newChild;
			}
			else
			{
				childs = new Sgroup[children.length+1];
				// The array is replaced rather than grown in place, so the cost of each add is
				// linear in the number of children.
				System.arraycopy(children,0,childs,0,childs.length-1);
				childs[childs.length-1] = newChild;
			}
			children = childs;
			newChild.parentSgroup = this;
		}
		else if(newChild.parentSgroup == this)
			throw new IllegalArgumentException("Sgroup already added");
		else
			throw new IllegalArgumentException("Sgroup cannot be added to more than one parent");
	}
	
	public final void removeChildSgroup(Sgroup removable)
	{
		if(removable.parentSgroup == this)
		{
			int index = -1;
			if(children != null)
				for(int i = 0; i < children.length; i++)
					if(children[i] == removable)
					{
						index = i;
						break;
					}
			if(index < 0) throw new IllegalArgumentException("Sgroup cannot be found in children list of its parent");
			if(children.length == 1) children = null;
			else
			{
				Sgroup[] childsNew = new Sgroup[children.length-1];
				System.arraycopy(children,0,childsNew,0,index);
				System.arraycopy(children,index+1,childsNew,index,childsNew.length-index);
				children = childsNew;
			}
			removable.parentSgroup = null;
		}
		else if(removable.parentSgroup == null)
			throw new IllegalArgumentException("Sgroup already removed");
		else
			throw new IllegalArgumentException("Sgroup cannot be removed from children list of non-parent group");
	}
	
	void removeChildren()
	{
		if(children == null) return;
		for(int i = 0; i < children.length; i++)
		{
			Sgroup child = children[i];
			// Only children that still point back to this group are detached, so a child already
			// moved elsewhere keeps its new parent.
			if(child.parentSgroup == this) child.parentSgroup = null;
		}
		children = null;
	}
	
	/**
	 * returns the smallest S-group containing parameter atom
	 * if atom belongs to the group's child, it returns the child's smallest S-group containing atom,
	 * if atom does not belong to this Sgroup it returns null
	 * @param atom
	 */
	public final Sgroup	findSmallestSgroupContaining(MolAtom atom)
	{
		// Only direct membership in this group's graph counts here; findSmallestSgroupOf also
		// looks inside S-group atoms.
		if(indexOf(atom) < 0) return null;
			
		for(int childIndex = 0; childIndex < getChildSgroupCount(); childIndex++)
		{
			Sgroup childResult = getChildSgroup(childIndex).findSmallestSgroupContaining(atom);
			if(childResult != null) return childResult;
		}
		return this;
	}
	
	public final Sgroup	findSmallestSgroupOf(MolAtom atom)
	{
		if(!hasAtom(atom)) return null;
			
		for(int childIndex = 0; childIndex < getChildSgroupCount(); childIndex++)
		{
			Sgroup childResult = getChildSgroup(childIndex).findSmallestSgroupOf(atom);
			if(childResult != null) return childResult;
		}
		return this;
	}
	
	public final Sgroup getParentSgroup()
	{
		return parentSgroup;
	}
	
	/**
	 * Returns the current X-state of this S-group.
	 *
	 * @return the current X-state of the S-group
	 * @see #setXState(int)
	 * @see #setXState(int, int)
	 */
	public final int getXState()
	{
		return expandedState;
	}
	
	/**
	 * Convenience method for setXState(state, 0).
	 * @param newState
	 * @see #setXState(int, int)
	 */
	public final void setXState(int newState)
	{
		setXState(newState, 0);
	}
	
	/**
	 * Changes the X-state of the S-group by calling the appropriate
	 * {@link #expand(int)} and {@link #contract(int)} methods.
	 * Nothing happens if the new state equals the current one.
	 *
	 * @param newState the new X-state to make
	 * @param flags additional flags passed to expand() when switching from
	 * XSTATE_C to XSTATE_XC
	 * @see #getXState
	 * @see Sgroup#contract(int)
	 * @see Sgroup#expand(int)
	 */
	public final void setXState(int newState, int flags) throws IllegalArgumentException
	{
		int currentState = getXState();
		if(currentState == newState) return;
		
		// 6 = 4 | RA_REMOVE_EXCEPT_RU
		if(currentState == XSTATE_C)
		{
			// Only the C-to-XC step passes the caller's flags on to expand().
			if(newState == XSTATE_X) expand(4);
			else if(newState == XSTATE_XC) expand(6 | flags);
		}
		else if(currentState == XSTATE_X)
		{
			if(newState == XSTATE_C) contract(4);
			else if(newState == XSTATE_XC)
			{
				contract(4);
				expand(6);
			}
		}
		else if(currentState == XSTATE_XC)
		{
			if(newState == XSTATE_C) contract(6);
			else if(newState == XSTATE_X)
			{
				contract(4);
				expand(4);
			}
		}
	}
	
	/**
	 * Virtual method to enable expansion dependent subclass to set the XState data field.
	 * Default method sets the XState data field to passed parameter.
	 *
	 * @see Sgroup#setXState(int, int)
	 */
	protected void setXState0(int state)
	{
		expandedState = state;
	}
	
	boolean expandRecursively(int flags) throws IllegalArgumentException
	{
		boolean done = expand(flags);
		for(int i = 0; i < getChildSgroupCount(); i++)
			done |= getChildSgroup(i).expandRecursively(flags);
		return done;
	}
		
	public boolean setGUIStateRecursively(boolean value)
	{
		return setGUIStateRecursively(value, 0);
	}
	
	public boolean setGUIStateRecursively(boolean value, int flags) throws IllegalArgumentException
	{
		boolean done = false;
		if(value)
		{
			// Contracting goes children first and then this group; expanding (the else branch)
			// goes this group first and then its children, so nested groups are handled in
			// opposite order.
			for(int i = 0; i < getChildSgroupCount(); i++)
				done |= getChildSgroup(i).setGUIStateRecursively(value, flags);
			
			if(getXState() == XSTATE_XC)
			{
				setXState(XSTATE_C);
				done = true;
			}
		}else
		{
			if(getXState() == XSTATE_C)
			{
				setXState(XSTATE_XC, flags);
				done = true;
			}
			for(int i = 0; i < getChildSgroupCount(); i++)
				done |= getChildSgroup(i).setGUIStateRecursively(value, flags);
		}
		return done;
	}
	
	
	/**
	* Expands the group. The base implementation only updates the X-state.
	*
	* @param newState expansion flags
	* @return true
	* @see Sgroup#setXState(int)
	*/
	protected boolean expand(int newState) throws IllegalArgumentException
	{
		// With RA_IN_EXPAND set, a group that is not already in XSTATE_X resets to XSTATE_NONE;
		// otherwise the new state is XC when RA_REMOVE_EXCEPT_RU is set and X when it is not.
		if(expandedState != XSTATE_X && (newState & RA_IN_EXPAND) != 0)
			expandedState = 0; // XSTATE_NONE
		else
			expandedState = ((newState & RA_REMOVE_EXCEPT_RU) != 0 ? XSTATE_XC : XSTATE_X);
		
		return true;
	}
	
	/**
	* Contracts the group. The base implementation only sets the X-state to XSTATE_C.
	*
	* @param newState contraction flags
	* @return true
	*/
	protected boolean contract(int newState) throws IllegalArgumentException
	{
		expandedState = XSTATE_C;
		return true;
	}
	
	/**
	 * Returns the superscript of the group, determined by its connectivity.
	 * @return 'hh', 'ht' or an empty string
	 */
	public String getSuperscript()
	{
		if (sgroupConnectivity == SCN_HEAD_TO_HEAD)
			return "hh";
		else if (sgroupConnectivity == SCN_HEAD_TO_TAIL)
			return "ht";
		else if (sgroupConnectivity == SCN_EITHER_UNKNOWN)
			return "";
		else return "";
	}
	
	public boolean isOrderedComponentSgroup()
	{
		if (getType() == Sgroup.ST_COMPONENT)
		{
			if (sgroupSubscript == null)
				return false;
			// A component subscript counts as ordered when it has more than one character. An
			// empty subscript makes substring(1) throw.
			return !sgroupSubscript.substring(1).equals("");
		}
		return false;
	}
	
	/**
	 * Returns the subscript of the group.
	 * @return 'c' (or the set subscript) for components, 'co', 'ran', 'alt', 'blk' for co-polymers,
	 * 'n' for SRUs without subscript, 'mer' for mers, the set subscript or empty string for other groups
	 */
	public String getSubscript()
	{
		if(sgroupType == ST_COMPONENT)
			return sgroupSubscript == null ? "c" : sgroupSubscript;
		else if(sgroupType == ST_MIXTURE)
			return "mix";
		else if(sgroupType == ST_FORMULATION)
			return "f";
		else if(sgroupType == ST_COPOLYMER && sgroupSubType == SST_RANDOM)
			return "ran";
		else if(sgroupType == ST_COPOLYMER && sgroupSubType == SST_ALTERNATING)
			return "alt";
		else if(sgroupType == ST_COPOLYMER && sgroupSubType == SST_BLOCK)
			return "blk";
		else if(sgroupType == ST_COPOLYMER && sgroupSubType == 0)
			return "co";
		else if(sgroupType == ST_ANY) {
			return "any";
		} else if(sgroupType == ST_CROSSLINK)
			return "xl";
		else if(sgroupType == ST_GRAFT)
			return "grf";
		else if(sgroupType == ST_MER) {
			return "mer";
		} else if(sgroupType == ST_MODIFICATION)
			return "mod";
		else if(sgroupType == ST_MONOMER) {
			return "mon";
		}
		else if(sgroupSubscript != null) {
			return sgroupSubscript;
		}else if(sgroupType == ST_GENERIC)
			return "";
		else if(sgroupType == ST_DATA)
			return "";
		else if(sgroupType == ST_SRU && sgroupSubscript == null)
			return "n";
		else return "";
	}

	public void setSubscript(String subscript)
	{
		sgroupSubscript = subscript;
	}

	public int getType()
	{
		return sgroupType;
	}
	
	public int getSubType()
	{
		return sgroupSubType;
	}
	
	public void setSubType(int subType)
	{
		sgroupSubType = subType;
	}
	
	public int getConnectivity()
	{
		return sgroupConnectivity;
	}
	
	public void setConnectivity(int connectivity)
	{
		sgroupConnectivity = connectivity;
	}
	
	/**
	 * Returns {@code true} if this group has brackets.
	 * @return {@code true} if the group has brackets, otherwise {@code false}
	 */
	public boolean hasBrackets()
	{
		return true;
	}
	
	public final SelectionMolecule cloneStructure()
	{
		sgroupGraph.regenBonds();
		return (SelectionMolecule)sgroupGraph.clone();
	}

	/**
	 * Creates a new basic Molecule with a deep copy of this S-group's structure without
	 * any S-groups, except this S-group and its subgroups.
	 * @return a new Molecule object
	 * @see #createMolecule(Molecule)
	 */
	public Molecule createMolecule()
	{
		Molecule	mol = new Molecule();
		createMolecule(mol);
		return mol;
	}
	
	/**
	 * Creates a deep copy of this S-group and puts it into the specified molecule.
	 * 
	 * @param toMol the molecule to put the result into.
	 * @return the copy of this S-group
	 * @see #createMolecule()
	 * @see #cloneStructure()
	 */
	public Sgroup createMolecule(Molecule toMol)
	{
		// The clone has no parent molecule, so its graph keeps its own cloned atoms, which are
		// then fused into toMol and assigned to the new group.
		Sgroup	newSgroup = cloneSgroup(null, null);
		toMol.fuse(newSgroup.sgroupGraph);
		for (int atomId = 0; atomId < toMol.getAtomCount(); ++atomId)
			toMol.setSgroupParent(toMol.getAtom(atomId), newSgroup, true);
		
		return newSgroup;
	}
	
	public final MolAtom[]	getAtomArray()
	{
		return sgroupGraph.getAtomArray();
	}
	
	public final MolAtom	getAtom(int index)
	{
		return sgroupGraph.getAtom(index);
	}
	
	public final int countAllAtoms()
	{
		int atomCount = 0;
		for (int atomIndex = sgroupGraph.getAtomCount()-1; atomIndex >= 0; atomIndex--)
			atomCount += sgroupGraph.getAtom(atomIndex).countAllAtoms();
		return atomCount;
	} 
	
	public final boolean isEmpty()
	{
		return sgroupGraph.getAtomCount() == 0;
	}
	
	public final Sgroup cloneSgroup(Molecule _dstParentMolecule, Sgroup _dstParentSuperSgroup)
	{
		return cloneSgroup(_dstParentMolecule, _dstParentSuperSgroup, null);
	}
	
	protected Sgroup cloneSgroup(Molecule _dstParentMolecule, Sgroup _dstParentSuperSgroup, int[] _atomTraflo)
	{
		return new Sgroup(this, _dstParentMolecule, _dstParentSuperSgroup, _atomTraflo);
	}

	public final	int	getAtomCount()
	{
		return sgroupGraph.getAtomCount();
	}
		
	public int	indexOf(MolAtom atom)
	{
		return sgroupGraph.indexOf(atom);
	}
	
	public int	indexOf(MolBond bond)
	{
		return sgroupGraph.indexOf(bond);
	}
	
	public boolean	hasAtom(MolAtom atom)
	{
		// Atoms with atomic number 135 are treated as S-group atoms, and their own S-group is
		// searched recursively, so atoms hidden inside contracted subgroups are also found.
		if(indexOf(atom) >= 0) return true;
		
		for(int i = 0; i < getAtomCount(); i++)
		{
			MolAtom thisAtom = getAtom(i);
			// 135: S-group atom
			if(thisAtom.getAtno() == 135 &&
				((SgroupAtom)thisAtom).getSgroup().hasAtom(atom)) return true;
		}
		return false;
	}

   /**
     * Checks if all atoms of an S-group are included in this.
     * 
     * @param 	other The other S-group.
     * @return	true if all atoms of other S-group are included in this S-group
     *          and other S-group is not empty
     *          otherwise false
     */
    public boolean containsAllAtomsOf(Sgroup other) {
        int queryLength = other.getAtomCount();
        // An empty other group always yields false, even though it is trivially included.
        if (queryLength == 0) {
            return false;
        }
        for (int i = 0; i < queryLength; i++) {
            if (!this.hasAtom(other.getAtom(i))) {
                return false;
            }
        }
        return true;
    }


	public void	add(MolAtom atom)
	{
		if(indexOf(atom)==-1) sgroupGraph.add(atom);
	}
	
	public void setAtom(int atomIndex, MolAtom atom)
	{
		sgroupGraph.setAtom(atomIndex, atom);
	}
	
	public void removeBonds()
	{
		sgroupGraph.removeAllBonds();
	}
	
	public final void removeAtom(MolAtom removable)
	{
		removeAtom(removable, 0);
	}
	
	protected void removeAtom(MolAtom removable, int flags)
	{
		// Bonds of the atom are removed from the graph before the atom itself, so no bond in the
		// graph is left pointing at an atom that is no longer there.
		for(int i = 0; i < removable.getBondCount(); i++)
			sgroupGraph.removeBond(removable.getBond(i));
		sgroupGraph.removeAtom(removable);
	}
	
	protected static void removeAtom(Sgroup sgroup, MolAtom removable, int flags)
	{
		sgroup.removeAtom(removable, flags);
	}
	
	protected void removeBond(MolBond removable)
	{
		sgroupGraph.removeBond(removable);
	}
	
	public final void replaceAtom(MolAtom original, MolAtom target)
	{
		replaceAtom(original, target, 0);
	}
	
	public void replaceAtom(MolAtom original, MolAtom target, int flags)
	{
		// With RA_REMOVE_EXCEPT_RU the original atom is removed instead of replaced, and the flag
		// is cleared before the call is passed on.
		if((flags & RA_REMOVE_EXCEPT_RU) != 0)
		{
			removeAtom(original, flags & ~RA_REMOVE_EXCEPT_RU);
		}else
		{
			int atomIndex = sgroupGraph.indexOf(original);
			if(atomIndex >= 0)
				sgroupGraph.setAtom(atomIndex, target);
			// The replacement is propagated up the parent chain so every enclosing group refers to
			// the same target atom.
			if(parentSgroup!=null)
				parentSgroup.replaceAtom(original, target, flags);
		}
	}
	
	public MolBond[]	findCrossingBonds()
	{
		ArrayList<MolBond> list = new ArrayList<MolBond>();
		for(int aaIndex = 0; aaIndex < sgroupGraph.getAtomCount(); aaIndex++)
		{
			MolAtom atom = sgroupGraph.getAtom(aaIndex);
			for(int bIndex = 0; bIndex < atom.getBondCount(); bIndex++)
			{
				MolBond bond = atom.getBond(bIndex);
				MolAtom oAtom = bond.getOtherAtom(atom);
				if(!sgroupGraph.contains(oAtom))
					list.add(bond);
			}
		}
		MolBond[] bonds = new MolBond[list.size()];
		list.toArray(bonds);
		return bonds;
	}
	
	public MolAtom[] getCrossingAtoms(MolBond[] bonds) throws IllegalArgumentException
	{
		MolAtom[] atoms = new MolAtom[bonds.length];
		for(int i = 0; i < atoms.length; i++)
		{
			MolBond bond = bonds[i];
			MolAtom a1 = bond.getAtom1();
			MolAtom a2 = bond.getAtom2();
			if(sgroupGraph.contains(a1))
			{
				if(sgroupGraph.contains(a2))
					throw new IllegalArgumentException("bond[" + i + "]=" + bond + " is not a crossing bond, the group contains both " + a1 + " and " + a2);
				atoms[i] = a1;
			}else if(sgroupGraph.contains(a2))
			{
				atoms[i] = a2;
			}else
			{
				throw new IllegalArgumentException("bond[" + i + "]=" + bond + " is not a crossing bond, the group contains neither " + a1 + " nor " + a2);
			}
		}
		return atoms;
	}
	
	protected static void removeGroupedAtom(MoleculeGraph molecule, MolAtom atom, MolBond[] bonds, int flags)
	{
		molecule.removeAtom(atom, flags);
		if(bonds == null)
			atom.removeAllBonds();
		else for(int i = 0; i < bonds.length; i++)
			atom.removeBond(bonds[i]);
	}
	
	/**
	 * Returns whether inner brackets are drawn or not (that is, whether children are drawn).
	 * They are visible if this group has no parent or the parent's children are visible.
	 * 
	 * @return true if the inner brackets are drawn, otherwise false
	 */
	public boolean areChildSgroupsVisible()
	{
		Sgroup parent = getParentSgroup();
		return parent==null || parent != null && parent.areChildSgroupsVisible();
	}
	
	public final boolean isVisible()
	{
		Sgroup parent = getParentSgroup();
		return parent==null || parent != null && parent.areChildSgroupsVisible();
	}
	
	public boolean isBracketVisible()
	{
		return sgroupType != ST_DATA;
	}
	
	protected void transformByParent(CTransform3D trafo, boolean clearOldRU)
	{
		if (brackets != null)
			for (int brIdx = 0; brIdx < brackets.size(); brIdx++)
				brackets.get(brIdx).transform(trafo, 0, null);
	}
	
	public static void sort(Sgroup[] sgroups, int sortOrder)
	{
		// This is a selection-style pass: for each position it keeps jumping to the parent (or
		// child) of the current pick until none remains later in the array, then swaps that group
		// into place. It is quadratic or worse in the array length.
		for(int actual = 0; actual < sgroups.length; actual++)
		{
			int minIndex = actual;
			Sgroup minSgroup = sgroups[actual];
			boolean transition = true;
			while(transition)
			{
				transition = false;
				for(int test = actual+1; test < sgroups.length; test++)
				{
					Sgroup testSgroup = sgroups[test];
					// Only direct parent/child links are compared, so groups that are not related
					// stay in their relative positions.
					if(sortOrder == SORT_PARENT_CHILD && minSgroup.getParentSgroup() == testSgroup
					|| sortOrder == SORT_CHILD_PARENT && testSgroup.getParentSgroup() == minSgroup)
					{
						minIndex = test;
						minSgroup = testSgroup;
						transition = true;
					}
				}
			}
			sgroups[minIndex] = sgroups[actual];
			sgroups[actual] = minSgroup;
		}
	}
	
	public final String	toString()
	{
		return toString(0);
	}
	
	public String	toString(int flags)
	{
		// Keeps only the part after the last '.' of Object.toString(), that is, the simple class
		// name plus hash.
		String s = super.toString();
		int minusIndex = s.lastIndexOf('.');
		if(minusIndex >= 0) s = s.substring(minusIndex+1);
		if((flags & PR_ATSYMS) != 0)
			s += '[' + getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + ']';
		return s;
	}
	
	protected static String	getAtomSymbolListAsString(MolAtom[] atoms)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < atoms.length; i++)
		{
			if(i!=0) sb.append(',');
			sb.append(atoms[i].getSymbol());
			// 135: S-group atom
			if(atoms[i].getAtno() == 135)
			{
				SgroupAtom sgroupAtom = (SgroupAtom)atoms[i];
				// Each S-group atom is tagged with its group's hash code in hex, so different
				// groups with the same symbol can be told apart.
				sb.append("@" + Integer.toString(sgroupAtom.getSgroup().hashCode(), 16));
			}
		}
		return sb.toString();
	}
	
	private static boolean hasNullBond(MoleculeGraph molecule)
	{
		for(int i = 0; i < molecule.getAtomCount(); i++)
		{
			MolAtom atom = molecule.getAtom(i);
			for(int j = 0; j < atom.getBondCount(); j++)
			{
				if(atom.getBond(j) == null) return true;
			}
		}
		return false;
	}

	/**
	 * Checks if this S-gorup is descendant of the argument S-group
	 *
	 * @param	possibleParent	the possible parent S-group
	 * @return	true if the argument is really a parent of this S-group
	 * 			otherwise false
	 */
	public boolean isDescendantOf(Sgroup possibleParent) {
		// The tree below possibleParent is searched depth-first, so the cost grows with the size
		// of that subtree.
		for (int i = possibleParent.getChildSgroupCount() - 1; i >= 0; i--) {
			Sgroup child = possibleParent.getChildSgroup(i);
			if (child == this) {
				return true;
			} else if (this.isDescendantOf(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>Checks if this S-group can be removed by user action.</P>
	 * 
	 * <p>Currently it is true only for expanded multiple S-groups and
	 *    for superatom S-groups.
	 * </p>
	 * 
	 * @return	true if <code>this</code> is removable otherwise false 
	 */
	public boolean isRemovable() {
		// The cast is safe only if every ST_MULTIPLE group is a MultipleSgroup instance.
		return (sgroupType == Sgroup.ST_MULTIPLE &&
					 ((MultipleSgroup)this).isExpanded()) ||
					sgroupType == Sgroup.ST_SUPERATOM;
	}

	/**
	 * Checks if this S-group is selected or the partly selected.
	 * 
	 * @param	selection	the selected substructure
	 * @return	true if this S-group is selected or the partly selected
	 *          otherwise false
	 */
	public boolean isSelected(MoleculeGraph selection) {
		if (selection == null) {
			return false;
		}

		/* check if the selection contains at least one atom of the S-group */
		for (int i = selection.getAtomCount() - 1; i >= 0; i--) {
			if (this.indexOf(selection.getAtom(i)) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if this S-group is totally selected: all its atoms are in the
	 * selection and all its brackets are selected.
	 * 
	 * @param	selection	the selected substructure
	 * @return	true if this S-group is totally selected
	 * 			otherwise false
	 */
	public boolean isTotalSelected(MoleculeGraph selection) {
		if (selection == null) {
			return false;
		}

		/* check if all atoms of the S-group are in the selection */
		int count = this.getAtomCount();
		for (int i = 0; i < count; i++) {
			if (selection.indexOf(this.getAtom(i)) == -1) {
				return false;
			}
		}

		/* check if all objects of the S-group are also selected */
		if (brackets != null) {
			for (int i = 0; i < brackets.size(); i++) {
				if (!brackets.get(i).isSelected()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks if this S-group is partly but not totally selected.
	 * 
	 * @param	selection	the selected substructure
	 * @return	true if this S-group is partly selected
	 * 			otherwise false
	 */
	public boolean isPartSelected(MoleculeGraph selection) {
		// True only when at least one atom is selected and either some atom or some bracket is
		// not.
		return !isTotalSelected(selection) && isSelected(selection);
	}  

    //MObjects related

	public void clearObjects() {
		brackets = null;
	}

	public void removeObject(MObject object) {
		if (brackets != null) {
			brackets.remove(object);
		}
	}

	public void selectAllObjects(boolean state) {
		if (brackets != null) {
			for (int i = 0, nbr = brackets.size(); i< nbr; i++) {
				brackets.get(i).setSelected(state);
			}
		}
	}

	public void addBracket(MObject object) {
		if (brackets == null) {
			brackets = new ArrayList<MObject>();
		}
		brackets.add(object);
	}

	public void initBrackets() {
		if (brackets == null) {
			brackets = new ArrayList<MObject>();
		} else {
			brackets.clear();
		}
	}

	public int getBracketCount() {
		return brackets == null ? 0 : brackets.size();
	}

	public ArrayList<MObject> getBrackets() {
		return brackets;
	}

	//End of MObjects related

	public int getChargeLocation() {
		return attributes;
	}
	
	public void setChargeLocation(int location) {
        this.attributes = location;
    }
	
	public int getTotalCharge() {
		int charge = 0;
		for(int i = getAtomCount() - 1; i > -1; i--) {
			charge += getAtom(i).getCharge();
		}
		return charge;
	}

	private static final byte SG_PARENTSGROUP = 1;
	private static final byte SG_CHILDREN =    2;
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Bump this together with the version checks in readObject whenever a field is added;
		// fields are read back strictly in the order they are written here.
		final byte version = 4; // serialization format version
		
		out.writeByte(version);
		out.writeObject(parentMolecule);
		byte flags = 0;
		// The flags byte records which optional sections follow, so readObject knows whether to
		// read a parent S-group and a children array.
		flags |= (parentSgroup!=null ? SG_PARENTSGROUP : 0);
		flags |= (children!=null ? SG_CHILDREN : 0);
		out.writeByte(flags);
		if((flags & SG_PARENTSGROUP) != 0)
			out.writeObject(parentSgroup);
		if((flags & SG_CHILDREN) != 0)
		{
			out.writeInt(children.length);
			for(int i = 0; i < children.length; i++)
				out.writeObject(children[i]);
		}
		// Type and subtype are written as single bytes, so values must stay within the byte range
		// to round-trip.
		out.writeByte(getType());
		out.writeByte(getSubType());
		out.writeObject(sgroupSubscript);
		out.writeShort(getConnectivity());

		int graphAtomCount = sgroupGraph.getAtomCount();
		out.writeInt(graphAtomCount);
		for(int i = 0; i < graphAtomCount; i++)
			out.writeObject(sgroupGraph.getAtom(i));

		out.writeInt(expandedState);
		out.writeInt(attributes);
		
		int count = (brackets == null) ? 0 :brackets.size();

		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			out.writeObject(brackets.get(i));
		}
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		byte version = in.readByte();
		// Streams with a higher format version than 4 are rejected; every lower version is
		// accepted, and later fields are read only when the version is high enough to have written
		// them.
		if(version > 4)
			throw new IOException("Cannot deserialize Sgroup with future version (" + version + ")");
		setParentMolecule((Molecule)in.readObject());
		// Format version 0 has no flags byte, parent S-group or children, so those reads are
		// skipped and the S-group tree stays empty.
		if (version != 0)
		{
		byte flags = in.readByte();
		if((flags & SG_PARENTSGROUP) != 0)
			parentSgroup = (Sgroup)in.readObject();
		if((flags & SG_CHILDREN) != 0)
		{
			int count = in.readInt();
			children = new Sgroup[count];
			for(int i = 0; i < count; i++)
				children[i] = (Sgroup)in.readObject();
		}
		}
		sgroupType = in.readByte();
		sgroupSubType = in.readByte();
		sgroupSubscript = (String)in.readObject();
		sgroupConnectivity = in.readShort();
		// Format version 0 stored one more object after the connectivity; it is read and discarded
		// so the atom count that follows lines up.
		if (version == 0)
			in.readObject(); // skipped field of format version 0

		int graphAtomCount = in.readInt();
		sgroupGraph = new SelectionMolecule();
		for(int i = 0; i < graphAtomCount; i++)
		{
			MolAtom atom = (MolAtom)in.readObject();
			sgroupGraph.add(atom);
		}
		// Bonds are rebuilt from the atoms' bond lists only when every bond reference is non-null;
		// a null bond left by partial deserialization would otherwise break the regeneration.
		if(! hasNullBond(sgroupGraph))
			sgroupGraph.regenBonds();

		if (version > 1)
			expandedState = in.readInt();
		if (version > 2)
			attributes = in.readInt();
		if (version > 3) {//brackets
			int count = in.readInt();
			// The bracket list stays null when the stored count is zero, which matches what
			// getBracketCount() and the copy constructor expect for a group without brackets.
			if (count > 0) {
				brackets = new ArrayList<MObject>();
			}
			for (int i = 0; i < count; i++) {
				MObject br = (MObject) in.readObject();
				brackets.add(br);
			}
		}
	}
}
