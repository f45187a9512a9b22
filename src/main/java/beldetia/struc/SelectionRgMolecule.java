package beldetia.struc;

import beldetia.util.BondTable;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A {@link MoleculeGraph} that supports R-groups.</p>
 *
 * <p>This class is not thread safe. Apply the graph-level synchronization if you need
 * to use it in a multithreaded environment.</p>
 *
 */
public class SelectionRgMolecule extends SelectionMolecule implements RgMoleculeGraphIface {
	/**
	 * Keeps the low 15 bits of a value, so 0x8003 & RG_ID_MASK gives 3.
	 */
	public static final int RG_ID_MASK = 0x7fff;

	/**
	 * Holds the atoms and bonds outside the R-groups. Every index-based atom and bond accessor
	 * below works on this graph alone.
	 */
	private transient SelectionMolecule root;
	/**
	 * Stays null until the first addRgroup and is reset to null by removeAll. Every reader treats
	 * null as having no R-groups.
	 */
	private transient RgroupContainer   rgroupContainer = null;
	
	/**
	 * Creates an empty molecule.
	 */
	public SelectionRgMolecule() {
		root = new SelectionMolecule();
		root.parentGraph = this;
	}

	/**
	 * returns the Root Graph
	 * @return the root graph
	 */
	public MoleculeGraph getRootG() {
		return root;
	}

	/**
	 * @return the number of R-groups on the molecule.
	 */
	public int getRgroupCount() {
		return (rgroupContainer != null)
			? rgroupContainer.getRgroupCount()
			: 0;
	}

    /**
     * @param rgindex base-0 index of the relevant R-group.
     * @return the number of members in the selected R-group. This information is
     * related to the specific representation of the molecule.
     */
	public int getRgroupMemberCount(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRgroupMemberCount(rgindex);
		}
		// With no container this throws for any index, so callers should check getRgroupCount
		// first.
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule" +
				", cannot get R-group member count for " + rgindex);
	}

	/**
	 * Fetch an R-group member.
	 * @param rgindex base-0 index of the selected R-group.
	 * @param mindex base-0 index of the selected member. This index is compatible
	 * with the specific representation of the molecule.
	 * @return the selected R-group member
	 */
	public MoleculeGraph getRgroupMemberG(int rgindex, int mindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRgroupMember(rgindex, mindex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule" +
				", cannot get R-group member " + rgindex + ", " + mindex);
	}

	/**
	 * returns the Rgroup Id
	 * @param rgindex the index of Rgroup
	 * @return the Rgroup Id
	 */
	public int getRgroupId(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRgroupId(rgindex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule" +
				", cannot get R# ID for " + rgindex);
	}

	public int findRgroupIndex(int rgid) {
		return rgroupContainer != null ? rgroupContainer.findRgroupIndex(rgid) : -1;
	}

	/**
	 * returns the logic relationship of Rgroups on the molecule.
	 * @param rgindex the index of Rgroup
	 * @return any logical operator, as numeric constant
	 */
	public int getRlogic(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRlogic(rgindex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule" +
				", cannot get R-logic " + rgindex);
	}

	/**
	 * @param rgindex base-0 index on the selected R-group.
	 * @return the range value corresponding to the supplied R-group index.
	 */
	public String getRlogicRange(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRlogicRange(rgindex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule" +
				", cannot get R-logic range " + rgindex);
	}

	/**
	 * identifies the Rgroup an atom belongs to
	 * @param atom the atom
	 * @return the R-group ID, or -1 if there are no R-groups.
	 */
	public int rgroupIdOf(MolAtom atom) {
		return rgroupContainer != null ? rgroupContainer.rgroupIdOf(atom) : -1;
	}

	/**
	 * identifies the Rgroup an atom belongs to
	 * @param atom the atom
	 * @return the R-group index, or -1 if there are no R-groups.
	 */
	public int rgroupIndexOf(MolAtom atom) {
		return rgroupContainer != null ? rgroupContainer.rgroupIndexOf(atom) : -1;
	}
	
	public long getRgroupMemberID(MolAtom atom) {
		// Returns -1 when there are no R-groups.
		return rgroupContainer != null ? rgroupContainer.getRgroupMemberID(atom) : -1;
	}

	public int getRgroupIndex(long memberID) {
		// Decodes the member ID on its own, so it works even when this molecule has no R-groups.
		return RgroupContainer.getRgroupIndex(memberID);
	}

	public int getRgroupMemberIndex(long memberID) {
		return RgroupContainer.getRgroupMemberIndex(memberID);
	}

	public int[][] getCtab() {
		return root.getCtab();
	}

	public int[][] getBtab() {
		return getBondTable().getMatrixArray();
	}

	public BondTable getBondTable() {
		return root.getBondTable();
	}

	public int getAtomCount() {
		// Counts root atoms only, while contains also searches R-group members.
		return root.getAtomCount();
	}

	public MolAtom getAtom(int n) {
		return root.getAtom(n);
	}

	public void setAtom(int n, MolAtom a) {
		root.setAtom(n,a);
	}

    public void add(MolAtom atom) {
        root.add(atom);
    }
    
    protected void insertNullAtoms(int start, int count) {
    	root.insertNullAtoms(start, count);
    }
    
    protected void insertNullBonds(int start, int count) {
    	root.insertNullBonds(start, count);
    }

    public int getBondCount() {
        return root.getBondCount();
    }

    public MolBond getBond(int n) {
        return root.getBond(n);
    }
    
	public void setBond(int n, MolBond b) {
		root.setBond(n,b);
	}

    public void add(MolBond bond) {
        root.add(bond);
    }
    
    public int indexOf(MolAtom a) {
        return root.indexOf(a);
    }

    public int indexOf(MolBond b) {
        return root.indexOf(b);
    }
	
    public boolean contains(MolAtom a) {
        if (root.contains(a)) return true;
        return rgroupContainer != null && rgroupContainer.contains(a);
    }
    
    public boolean contains(MolBond b) {
        if (root.contains(b)) return true;
        return rgroupContainer != null && rgroupContainer.contains(b);
    }
	
    public boolean isEmpty() {
        if (!root.isEmpty()) {
        	return false;
        }
        // An R-group with no members still makes the molecule non-empty.
        return (0 == getRgroupCount());
    }
	
    public void removeAtom(MolAtom aa, int atno) {
        // The atom is removed from the root and then from any R-group member that holds it.
        root.removeAtom(aa, atno);
		if (rgroupContainer != null) {
			rgroupContainer.removeAtom(aa, atno, this);
		}
    }
    
    public void removeAtom(int n, int atno) {
        // The index refers to the root, so R-group members are left untouched.
        root.removeAtom(n, atno);
    }
    
    public void cleanupRemovedRgroupMember(MoleculeGraph m, int rgindex) {
        // DO NOTHING
    }

    protected void removeBond(MolBond mb, int bondno) {
        root.removeBond(mb, bondno);
		if (rgroupContainer != null) {
			rgroupContainer.removeBond(mb, bondno);
		}
    }

    protected void removeBond(int n, int bondno) {
        root.removeBond(n, bondno);
    }
    
	public void removeAllBonds() {
		root.removeAllBonds();
		if (rgroupContainer != null) {
			rgroupContainer.removeAllBonds();
		}
	}

	/** removes the root graph and the R-groups from the molecule. */
    public void removeAll() {
        super.removeAll();
        root.removeAll();
        if (rgroupContainer != null) {
            rgroupContainer.removeAll();
            // Dropping the container makes getRgroupCount return 0 again.
            rgroupContainer = null;
        }
    }

    /**
     * Adds an R-group member.
     * @param rgid the actual identifier of the R-group
     * @param rbrmol the R-group molecule itself
     */
    public int addRgroup(int rgid, SelectionMolecule rbrmol) {
        // The member takes this molecule's super graph and location, and this molecule becomes its
        // parent.
        rbrmol.superGraph = this.superGraph;
        rbrmol.parentGraph = this;
        rbrmol.setLocation(getLocation());
		int ret;
		if (rgroupContainer != null) {
			ret = rgroupContainer.addRgroup(rgid, rbrmol);
		} else {
			RgroupContainer container = new RgroupContainer();
			ret = container.addRgroup(rgid, rbrmol);
			// The field is assigned only after addRgroup returns, so a failing add leaves it null.
			rgroupContainer = container;
		}
		return ret;
	}

	protected void fuse0(MoleculeGraph frag, boolean collapsenonbonding) {
		root.fuse0(frag, collapsenonbonding);
	}

	public void fuse(MoleculeGraph frag, boolean collapsenonbonding) {
		// An empty fragment changes nothing.
		if (frag.isEmpty()) {
			return;
		}

		// A fragment without R-groups is fused through the plain graph path.
		if (!(frag instanceof RgMoleculeGraphIface)) {
			super.fuse(frag, collapsenonbonding);
			return;
		}

		// Captured once, so if this molecule starts with no R-groups, every member of the fragment
		// is added as a new member, even when two share an R-group ID.
		RgroupContainer targetrbr = rgroupContainer;
		RgMoleculeGraphIface rgfrag = (RgMoleculeGraphIface)frag;
		fuse0(rgfrag.getRootG(), collapsenonbonding);
		for (int i = 0; i < rgfrag.getRgroupCount(); i++) {
			int rgid = rgfrag.getRgroupId(i);
			for (int j = 0; j < rgfrag.getRgroupMemberCount(i); j++) {
				MoleculeGraph member = rgfrag.getRgroupMemberG(i, j);
				MoleculeGraph matching = null;
				if (targetrbr != null) {
					matching = targetrbr.findRgroupMemberFor(member, rgid);
				}
				if (matching != null) {
					// A member with the same R-group ID is merged in place. Otherwise the fragment
					// member is fused into a new SelectionMolecule that is added as a member.
					matching.fuse0(member, collapsenonbonding);
				} else {
					SelectionMolecule rgblock = new SelectionMolecule();
					rgblock.fuse(member, collapsenonbonding);
					addRgroup(rgid, rgblock);
				}
			}
		}
	}

	public void transform(CTransform3D trans3d, boolean incbonds) {
	    super.transform(trans3d, incbonds);
		// The root and every R-group member are moved as well, so all the parts stay aligned.
		root.transform(trans3d, incbonds);
		if (rgroupContainer != null) {
			rgroupContainer.transform(trans3d, incbonds);
		}
	}
	
	/** @inheritDoc */
	public MoleculeGraph getGraphUnion() {
		// With R-groups present, the result is a new graph that holds the root and all members.
		// Without them, the root's union is returned.
		if (0 != getRgroupCount()) {
			SelectionMolecule mp = new SelectionMolecule();
			fillSelectionMolecule(mp);
			return mp;
		} else {
			return root.getGraphUnion();
		}
	}
    
    /** Inner function used by {@link #getGraphUnion()}. */
    protected void fillSelectionMolecule(SelectionMolecule mp) {
        // The root atoms come first, then the members in R-group order and member order.
        root.addAtomsAndBondsTo(mp);
        int rcount = getRgroupCount();
        for (int i = 0; i < rcount; i++) {
            int gcount = getRgroupMemberCount(i);
            for (int j = 0; j < gcount; j++) {
                getRgroupMemberG(i, j).addAtomsAndBondsTo(mp);
            }
        }
    }
    
    public String toString() {
        StringBuffer out = new StringBuffer(super.toString());

        out.append('[');
        int c = 0;
        int anum = getRootG().getAtomCount();
        int bnum = getRootG().getBondCount();
        if (0 != anum) {
            // A single atom with no bonds is printed by symbol, as in "[C]". Otherwise counts are
            // printed, as in "[5a,4b,R1,R2]".
            if ((1 == anum) && (0 == bnum)) {
                out.append(getRootG().getAtom(0).getSymbol());
                out.append(',');
            } else {
                out.append(anum);
                out.append('a');
                out.append(',');
            }
            c++;
        }
        if (0 != bnum) {
            out.append(bnum);
            out.append('b');
            out.append(',');
            c++;
        }
        
        int towrap = 3;
        int rcount = getRgroupCount();
        // Up to three R-group IDs are listed. With more, only the count is shown, as in "4R".
        if (rcount <= towrap) {
            for (int i = 0; i < rcount; i++) {
                int rgid = getRgroupId(i);
                out.append('R');
                out.append(rgid);
                out.append(',');
                c++;
            }
        } else {
            out.append(rcount);
            out.append('R');
            out.append(',');
            c++;
        }        
        
        // drop the trailing comma
        if (0 != c) {
            out.setLength(out.length() - 1);
        }

        out.append(']');

        return out.toString();
    }

    /** @inheritDoc */
    public void clonelesscopy(MoleculeGraph a) {
        // Always throws.
        throw new RuntimeException(
            "SelectionRgMolecule.clonelesscopy not implemented");
    }

    /** @inheritDoc */
    public void clonecopy(MoleculeGraph a) {
        super.clonecopy(a);

        if (a instanceof SelectionRgMolecule) {
            SelectionRgMolecule arb = (SelectionRgMolecule)a;
            root.clonecopy(arb.root);

            // A source with no R-groups, whether the container is null or empty, leaves the target
            // with a null container.
            if ((rgroupContainer != null) && (0 != rgroupContainer.getRgroupCount()))
            {
                RgroupContainer arbrbr;
				if (arb.rgroupContainer != null) {
					arbrbr = arb.rgroupContainer;
					// The target container is cleared first so that none of its old members
					// remain.
					arbrbr.clear();
				} else {
					arb.rgroupContainer = arbrbr = new RgroupContainer();
				}
                    
                for (int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
                    // The rgroups, rlogic and rranges lists are filled in step, one entry per
                    // R-group index.
                    List members = rgroupContainer.rgroups.get(i);
                    List rmols = new ArrayList();
					arbrbr.rgroups.add(rmols);
					arbrbr.rlogic.add(rgroupContainer.rlogic.get(i));
					arbrbr.rranges.add(rgroupContainer.getRlogicRange(i));
					
                    for (int j = 0; j < members.size(); j++) {
                        SelectionMolecule rbrmol = (SelectionMolecule)members.get(j);
						SelectionMolecule rmol = new SelectionMolecule();
						// Each member is copied into a new graph whose parent is the target.
						rbrmol.clonecopy(rmol);
                        rmol.superGraph = arb.superGraph;
                        rmol.parentGraph = arb;
						rmols.add(rmol);
                    }
                }
            } else {
                arb.rgroupContainer = null;
            }
        } else {
            // Only SelectionRgMolecule targets are supported.
            throw new RuntimeException("SelectionRgMolecule.clonecopy to " + a.getClass() + " not implemented");
        }
    }

    /** @inheritDoc */
    public Object clone() {
        SelectionRgMolecule src = new SelectionRgMolecule();

        // The clone is built by copying onto a new, empty instance.
        clonecopy(src);

        return src;
    }
}
