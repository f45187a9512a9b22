package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a multiple (MUL) Sgroup.
 * Stores repeating unit atoms and attachment atoms.
 * Can expand and contract
 */
public class MultipleSgroup extends Sgroup implements Expandable {

    /**
     * Every field below is transient, so writeObject and readObject alone decide how this class's
     * state is stored.
     */
    private static final long serialVersionUID = -1146464131016252826L;

    /**
     * Repeating-unit atoms of one repeat, compared by identity throughout; contract keeps exactly
     * these atoms and removes the rest of the group.
     */
    transient MolAtom[] parentAtoms = new MolAtom[0];
    /**
     * Atoms where repeats link, each drawn from parentAtoms; an atom whose attach type is 2
     * appears twice, and expand treats entry 0 as the inbound link and entry 1 as the outbound
     * link.
     */
    private transient MolAtom[] attachAtoms = new MolAtom[0];
    /**
     * Filled by findExternalConnections during expand and set back to null before expand returns;
     * the three external arrays are parallel, sharing one index per crossing bond.
     */
    private transient MolBond[] externalBonds = null;
    private transient MolAtom[] externalAttachAtomsIn = null, externalAttachAtomsOut = null;
    /**
     * Number of repeats. setMultiplier rejects values below 1; in the expanded state it is
     * recomputed as group atom count divided by repeating-unit count, e.g. 12 atoms over 4 unit
     * atoms gives 3.
     */
    private transient int multiplier;
    private transient boolean expandedState = false;
    /**
     * Parent-molecule indices of the atoms removed by the last contract, in removal order; expand
     * reuses them only if they still fit the current molecule.
     */
    private transient int[] savedAtomIndices = null;

    /**
     * The multiplier starts at 1, and the flag decides whether the group begins as expanded or
     * contracted.
     */
    public MultipleSgroup(Molecule m, boolean expanded) {
        // sgroup type 1, xstate 1 when expanded, 2 otherwise
        super(m, 1, expanded ? 1 : 2);
        this.expandedState = expanded;
        this.multiplier = 1;
    }
    
    /**
     * Copies a group into another molecule: the superclass copy must list atoms in the same order
     * as the source's sgroupGraph, because each repeating-unit atom is mapped by its position
     * there.
     */
    protected MultipleSgroup(MultipleSgroup s, Molecule m, Sgroup parent) {
        super(s,m, parent);
        this.multiplier = s.multiplier;
        parentAtoms = new MolAtom[s.parentAtoms.length];
        for (int i=0; i<s.parentAtoms.length; ++i) {
            MolAtom ma = s.parentAtoms[i];
            // The position of the source atom in the source graph picks the atom at the same
            // position in this new group.
            int indexInSgroup = s.sgroupGraph.indexOf(ma);
            parentAtoms[i] = getAtom(indexInSgroup);
        }
        attachAtoms = new MolAtom[s.attachAtoms.length];
        for (int i=0; i<s.attachAtoms.length; ++i) {
            // Attach atoms are resolved through parentAtoms, so an attach atom that is not a
            // repeating-unit atom is left null in the copy.
            for (int j=0; j<s.parentAtoms.length; ++j) {
                if (s.parentAtoms[j]==s.attachAtoms[i]) {
                    attachAtoms[i] = parentAtoms[j];
                    break;
                }
            }
        }
        this.expandedState = s.expandedState;
    }
    

    /**
     * Query if a MolAtom is a repeating unit atom in the sgroup.
     */
    public final boolean isRepeatingUnitAtom(MolAtom mAtom) {
        // Identity scan over the unit, linear in its size; getRepeatingUnitAttach calls it once
        // per bond, so cost grows with unit size times degree.
        for (int i=0; i<parentAtoms.length; ++i) {
            if (mAtom==parentAtoms[i]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks whether a graph can be a multiple group graph: the number of
     * bonds leading from its atoms to atoms outside of it must be 0 or 2.
     * @param sel Molecule
     */
    public static boolean isAcceptableGraph(MoleculeGraph sel) {
        // A bond with one end inside the graph is counted once, from its inside end; e.g. a chain
        // segment bonded to one neighbour on each side gives 2 and is accepted, while a branch
        // point with three outside neighbours gives 3 and is rejected.
        int inMultDegree = 0;//count of bonds leaving the graph
        for (int j = 0; j < sel.getAtomCount(); j++) {
            MolAtom a = sel.getAtom(j);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                MolAtom o = b.getOtherAtom(a);
                if (!sel.contains(o)) {
                    inMultDegree += 1;
                }
            }
        }
        return inMultDegree == 0 || inMultDegree == 2;
    }

    /**
     * Returns how many attach slots an atom takes, 0, 1 or 2, from its attach value and its bonds
     * to atoms outside the unit; those bonds are also collected into externalBondsBranch, without
     * duplicates, when the list is non-null. Non-unit atoms always get 0.
     */
    private int getRepeatingUnitAttach(MolAtom mAtom, List<MolBond> externalBondsBranch) {
        if (!isRepeatingUnitAtom(mAtom)) {
            return 0;
        }
        //attach 0 -> 0, attach 3 -> 2, any other attach -> 1
        int allowedRUAtom = ( mAtom.getAttach() == 0 ) ? 0 : (
                mAtom.getAttach() == 3 ? 2 : 1);
        // Counts bonds whose other end is outside the repeating unit.
        int outReaction = 0;
        for (int j = 0; j < mAtom.getBondCount(); j++) {
            MolBond bond = mAtom.getBond(j);
            MolAtom otherAtom = bond.getOtherAtom(mAtom);
            if (!isRepeatingUnitAtom(otherAtom)) {
                //bond leaving the repeating unit
                if (externalBondsBranch != null && !externalBondsBranch.contains(bond)) {
                    externalBondsBranch.add(bond);
                }
                outReaction++;
            }
        }
        
        // Attach value 3 or two or more outside bonds gives 2; otherwise one outside bond or a
        // non-zero attach value gives 1. E.g. attach 0 with one outside bond gives 1, and attach 0
        // with two outside bonds gives 2.
        if (outReaction > 1 || allowedRUAtom == 2) {
            return 2;
        }
        if (outReaction == 1 || allowedRUAtom==1) {
            return 1;
        }
        return 0; // outReaction == 0
    }
    
    /**
     * find bonds, external attachatoms and corresponding bonds
     */
    private void findExternalConnections() {
        // findCrossingBonds and getCrossingAtoms come from the superclass; the outer atom of each
        // bond is derived from its inner atom, so all three arrays share one index per bond.
        // expand calls this before removing those bonds from the parent.
        externalBonds = findCrossingBonds();
        externalAttachAtomsIn = getCrossingAtoms(externalBonds);
        externalAttachAtomsOut = new MolAtom[externalBonds.length];
        for (int j = 0; j < externalBonds.length; j++) {
            MolBond bond = externalBonds[j];
            MolAtom inAtom = externalAttachAtomsIn[j];
            externalAttachAtomsOut[j] = bond.getOtherAtom(inAtom);
        }
    }
    
    public final int getRepeatingUnitAtomCount() {
        return parentAtoms.length;
    }
    
    /**
     * idx must lie in 0 to getRepeatingUnitAtomCount()-1.
     */
    public final MolAtom getRepeatingUnitAtom(int idx) {
        return parentAtoms[idx];
    }
    
    /**
     * The add and remove wrappers also update sgroupGraph and may briefly change the xstate; the
     * two-argument public form below keeps the bracket state instead.
     */
    public final void addRepeatingUnitAtom(MolAtom m) {
        setRepeatingUnitAtom(m,true,true,false);
    }
    public final void removeRepeatingUnitAtom(MolAtom m) {
        setRepeatingUnitAtom(m,false,true,false);
    }
    public final void setRepeatingUnitAtom(MolAtom m, boolean addElseRemove) {
        setRepeatingUnitAtom(m, addElseRemove, true, true);
    }
    /**
     * Adding an atom that is already in the unit, or removing one that is not, returns at once, so
     * parentAtoms never gets duplicates from here. regenGraph mirrors the change into sgroupGraph.
     */
    private void setRepeatingUnitAtom(MolAtom mAtom, boolean addElseRemove, boolean regenGraph, boolean keepBracketState) {
        if (isRepeatingUnitAtom(mAtom)==addElseRemove) {
            return;
        }
        int xstate = getXState();
        // With a non-empty unit and xstate 1 or 3, the xstate is set to 2 while the arrays change
        // and is restored afterwards, unless the caller asked to keep the bracket state.
        boolean xStateWasOverwritten = !keepBracketState && 
             ( xstate==3 || xstate==1 )
             &&
             parentAtoms.length!=0;
        if (xStateWasOverwritten) {
            setXState(2);
        }
        if (addElseRemove) {
            MolAtom[] tmp = new MolAtom[parentAtoms.length+1];
            System.arraycopy(parentAtoms, 0, tmp, 0, parentAtoms.length);
            tmp[tmp.length-1] = mAtom;
            this.parentAtoms = tmp;
            if (regenGraph) {
                if (!this.sgroupGraph.contains(mAtom)) {
                    this.sgroupGraph.add(mAtom);
                }
            }
        } else {
            parentAtoms = removeFromArray(parentAtoms,mAtom);
            if (regenGraph) {
                if (this.sgroupGraph.contains(mAtom)) {
                    this.sgroupGraph.removeAtom(mAtom);
                }
            }
        }
        
        if (xStateWasOverwritten) {
            setXState(xstate); //restore
        }
        // Integer division, so 7 group atoms over a unit of 3 gives a multiplier of 2; an empty
        // unit leaves the multiplier unchanged.
        if (expandedState && parentAtoms.length != 0) {
            this.multiplier = getAtomCount() / parentAtoms.length;
        }
    }
    
    /**
     * After the superclass adds the atom, an expanded group recomputes its multiplier from the new
     * atom count; with no repeating-unit atoms it is left as is.
     */
    public void add(MolAtom atom) {
    	super.add(atom);
    	if (isExpanded()) {
            int atoms = this.parentAtoms.length;
            if (atoms != 0) {
                this.multiplier = getAtomCount() / atoms;
            }
    	}
    }
    
    /**
     * Two passes: the first counts the survivors so the result has exact size, the second copies
     * them. Every identity match is dropped, and with no match the result is a same-length copy.
     */
    private static final MolAtom[] removeFromArray(MolAtom[] orig, MolAtom elem) {
        int size = 0;
        for (int i=0; i<orig.length; ++i) {
            if (orig[i]!=elem) {
                ++size;
            }
        }
        MolAtom[] res = new MolAtom[size];
        int k = 0;
        for (int i=0; i<orig.length; ++i) {
            if (orig[i]!=elem) {
                res[k++] = orig[i];
            }
        }
        return res;
    }
    
    public final int getMultiplier() {
        return this.multiplier;
    }
    /**
     * Only checks the range; it does not expand or contract the group, so the atoms present do not
     * change here.
     */
    public final void setMultiplier(int multiplier) {
        if ( multiplier<1 ) {
            throw new IllegalArgumentException("Invalid multiple group multiplier "+multiplier);
        }
        this.multiplier = multiplier;
    }

    /* (non-Javadoc)
     * @see beldetia.struc.Sgroup#newInstance()
     */
    public Sgroup newInstance() {
        // The new instance has no molecule, no atoms and a multiplier of 1; only the expanded flag
        // carries over.
        return new MultipleSgroup(null,this.expandedState);
    }
    
    public final void setAtom(int idx, MolAtom a) {
        // The old atom must be read before super.setAtom replaces it; then sgroupGraph is updated
        // at the same index and every parentAtoms slot holding the old atom is redirected.
        MolAtom old = this.sgroupGraph.getAtom(idx);
        super.setAtom(idx, a);
        this.sgroupGraph.setAtom(idx, a);
        for (int i=0; i<this.parentAtoms.length; ++i) {
            if (this.parentAtoms[i]==old) {
                this.parentAtoms[i] = a;
            }
        }
    }
    
    /**
     * Runs the superclass removal first, then drops the atom from the unit through the public
     * overload, which updates sgroupGraph and keeps the bracket state.
     */
    protected final void removeAtom(MolAtom a, int flags) {
        super.removeAtom(a, flags);
        if (isRepeatingUnitAtom(a)) {
            setRepeatingUnitAtom(a, false);
            //if alias, set all sub atoms to be in the repeating unit
            if ((flags&1)!=0) {
                // With flag 1 and an SgroupAtom, the atoms of that atom's group take its place in
                // the unit, added without touching sgroupGraph.
                if (a instanceof SgroupAtom) {
                    Sgroup parentSg = ((SgroupAtom)a).getSgroup();
                    for (int i=0; i<parentSg.getAtomCount(); ++i) {
                        setRepeatingUnitAtom(parentSg.getAtom(i), true, false, true);
                    }
                }
            }
        }
    }
    
    public final void replaceAtom(MolAtom old, MolAtom neu, int flags) {
        // Flag 2: the old atom is removed through the superclass with flag 2 cleared, and the new
        // atom inherits unit membership without being added to sgroupGraph.
        if ((flags & 2) != 0) {
            super.removeAtom(old,flags & ~2);
            int oldSize = this.parentAtoms.length;
            this.setRepeatingUnitAtom(old, false);
            // setRepeatingUnitAtom returns early for non-members, so a shorter array is the proof
            // that the old atom was in the unit.
            if (this.parentAtoms.length < oldSize) {
                //the replaced atom was a repeating unit atom, so the new one becomes one too
                if (!isRepeatingUnitAtom(neu)) {
                    this.setRepeatingUnitAtom(neu, true, false, true);
                }
            }
        } else {
            // Without flag 2 the atom is swapped by identity in parentAtoms, attachAtoms and
            // externalAttachAtomsIn before the superclass replaces it in the group.
            if (this.parentAtoms!=null) {
                for (int i=0; i<this.parentAtoms.length; ++i) {
                    if (this.parentAtoms[i]==old) {
                        this.parentAtoms[i] = neu;
                    }
                }
            }
            if (this.attachAtoms!=null) {
                for (int i=0; i<this.attachAtoms.length; ++i) {
                    if (this.attachAtoms[i]==old) {
                        this.attachAtoms[i] = neu;
                    }
                }
            }
            if (this.externalAttachAtomsIn!=null) {
                for (int i=0; i<this.externalAttachAtomsIn.length; ++i) {
                    if (this.externalAttachAtomsIn[i]==old) {
                        this.externalAttachAtomsIn[i] = neu;
                    }
                }
            }
            super.replaceAtom(old,neu, flags);
        }
    }
    
    /**
     * atomIdxMapping is not used; atoms are matched by their position in sgroupGraph inside the
     * copy constructor.
     */
    protected Sgroup cloneSgroup(Molecule mol, Sgroup parent, int[] atomIdxMapping) {
        MultipleSgroup msg = new MultipleSgroup(this, mol, parent);
        return msg;
    }
    
    public void setSubscript(String text) {
        // Surrounding whitespace is trimmed, so " 3 " sets 3; text that is not an integer is
        // rethrown as IllegalArgumentException.
        try {
            this.multiplier = Integer.parseInt(text.trim()); 
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException("Bad multiple group subscript, not an integer");
        }
    }
    public String getSubscript() {
        // An expanded group shows its repeats explicitly, so it has no subscript; e.g. a
        // contracted group with multiplier 3 returns "3".
        return expandedState ? "" : String.valueOf(this.multiplier);
    }
    /**
     * Expands a Multiple(MUL)Sgroup: atoms from sgroupGraph are replicated
     * multiplier-1 times in the parent graph. The repeats are joined by
     * single bonds between the attach atoms, and the external bonds are
     * reconnected to the first or last repeat.
     * If there are more than two external bonds that start from the group
     * the first two will be used, the others will just be removed.
     * <p>If the group is already expanded or its multiplier is 1, nothing
     * happens unless flag 1 is set, in which case the group is contracted
     * and expanded again. Unless flag 4 is set, child Sgroups are expanded too.
     */
    public final boolean expand(int flags) {
        boolean updated = false;
        // With flag 1, an expanded group or one with multiplier 1 is contracted first and then
        // expanded again below.
        if (multiplier==1 || expandedState) {
            if ((flags&1)==0) {
                return false;
            }
            contract(0);
            // A multiplier of 1 is marked expanded here, so the expansion block is skipped and
            // only child groups are handled.
            if (multiplier==1) {
                expandedState = true; //1 cannot be expanded, it is stored as expanded
            }
        }
        if (!expandedState) {
            if (!isVisible()) {
                throw new IllegalArgumentException("cannot expand invisible group");
            }
            MoleculeGraph mparent = this.getParentMolecule();
            SelectionMolecule sgr = sgroupGraph;
            // Group bonds are rebuilt, and attach atoms recomputed, before the external
            // connections are read and the graph is cloned.
            sgr.regenBonds();
            updateAttachAtomsForExpand();
            findExternalConnections();
            // The external bonds leave the parent now; at most two of them are recreated below
            // against the end repeats, and any others are not restored.
            for (int i=0; i<externalBonds.length; ++i) {
                mparent.removeBond(externalBonds[i]);
            }

            boolean indicesUsable = false;
            // Saved indices are used only if there are exactly atoms × (multiplier-1) of them and,
            // replayed from last to first as insertions, each index lies in 0 to the current atom
            // count, which grows by one per insertion. E.g. 10 atoms with saved {11, 10}: 10 ≤ 10,
            // then 11 ≤ 11, so they are usable.
            if (savedAtomIndices!=null) {
                indicesUsable = savedAtomIndices.length == sgr.getAtomCount()*(multiplier-1);
                int intCnt = mparent.getAtomCount();
                for (int i=savedAtomIndices.length-1; i>=0 && indicesUsable; --i) {
                    int idx = savedAtomIndices[i];
                    if (idx<0 || idx>intCnt) {
                        indicesUsable = false;
                    } else {
                        ++intCnt;
                    }
                }
            }

            MoleculeGraph[] clonedGraphs = new MoleculeGraph[multiplier-1];// internal graphs used by multgroup
            // Copies are built from the last to the first so the saved indices are consumed in
            // reverse. With 3 atoms per repeat and i = 0, atoms k = 0, 1, 2 go to the saved
            // entries at positions 2, 1 and 0.
            for (int i=multiplier-2; i>=0; --i) {
                SelectionMolecule copy = (SelectionMolecule)sgr.clone();
                //clear the attachment points of the copied atoms
                for (int k=0; k<copy.getAtomCount(); ++k) {
                    copy.getAtom(k).setAttach(0);
                }
                clonedGraphs[i] =  copy; 
                if (indicesUsable) {
                    for (int k=0; k<copy.getAtomCount(); ++k) {
                        mparent.insertAtom(
                            savedAtomIndices[(i+1) * sgr.getAtomCount() - k - 1], //try to preserve previous indices
                            copy.getAtom(k));
                    }
                    mparent.fuse(copy);
                } else {
                    mparent.fuse(copy);
                }
            }
            //mix the cloned graphs with sgr (highlevel-mult groups => 0,1,2,3,...
            MoleculeGraph[] tmpGraphs = new MoleculeGraph[multiplier];
            tmpGraphs[0] = clonedGraphs[0];
            tmpGraphs[1] = sgr;
            for (int i=2; i<multiplier; ++i) {
                tmpGraphs[i] = clonedGraphs[i-1];
            }
            // These are indices into the original graph; each copy keeps the same atom order, so
            // one index selects the matching atom in every repeat. One attach atom serves both
            // ends, and none gives -1.
            int attachAtom0 = attachAtoms.length > 0 ? sgr.indexOf(attachAtoms[0]) : -1;
            int attachAtom1 =
                attachAtoms.length > 1 ?
                    sgr.indexOf(attachAtoms[1])  :
                    (attachAtoms.length == 1? attachAtom0 : -1);
                    //if there is only one attach point return the same point form links
            //process the bonds between the repeats
            if (attachAtoms.length!=0) {
                // Coordinates are laid out only for a molecule with non-zero dimension and when
                // neither flag 1 nor flag 2 is set, with the original graph at position 1 as the
                // reference.
                if (mparent.getDim()!=0 && (flags&3)==0) {
                    this.setCoordsForExpand(tmpGraphs, 1, attachAtom0, attachAtom1);
                }
                // Links the outbound atom of repeat i-1 to the inbound atom of repeat i, so
                // multiplier 3 adds 2 bonds; each bond also joins the group graph.
                for (int i=1; i<tmpGraphs.length; ++i) {
                    MolAtom m0 = tmpGraphs[i-1].getAtom(attachAtom1);
                    MolAtom m1 = tmpGraphs[i].getAtom(attachAtom0);
                    MolBond betweenRepeats = new MolBond(m0, m1, 1);
                    mparent.add(betweenRepeats);
                    sgr.add(betweenRepeats); //re-attach bond to graph
                }
            } else {
                if (mparent.getDim()!=0 && (flags&3)==0) {
                    this.setCoordsForExpand(tmpGraphs, 1, -1, -1);
                }
            }
            //process the connectivity to the outside
            for (int i=0; i<externalBonds.length && i<2; ++i) {
                int inAtomIdx = sgr.indexOf(externalAttachAtomsIn[i]);
                MolAtom m2 = externalAttachAtomsOut[i];
                MolAtom target = null;
                // The first candidate is the inbound atom of the first repeat; the second, the
                // outbound atom of the last repeat, exists only when there are exactly two attach
                // entries.
                MolAtom[] possibleContacts = new MolAtom[this.attachAtoms.length];
                possibleContacts[0] = tmpGraphs[0].getAtom(attachAtom0);
                if (possibleContacts.length==2) {
                    possibleContacts[1] = tmpGraphs[tmpGraphs.length-1].getAtom(attachAtom1);
                }
                int nonnullCount = 0;
                for(int k=0; k<possibleContacts.length; ++k) {
                    if (possibleContacts[k]!=null) {
                        ++nonnullCount;
                    }
                }
                // With one candidate, the outer atom is rebonded only if it is still in the
                // parent's graph union.
                if (nonnullCount==1) {
                    if (mparent.getGraphUnion().contains(m2)) {
                        target = possibleContacts[0];
                    }
                } else if ( attachAtom0==attachAtom1 ) {
                    // One external bond on a doubled attach atom: it goes to whichever end repeat
                    // is nearer by squared distance, and a tie picks the first.
                    if (externalBonds.length==1) {
                        //decide betwen ring and hub by getting closer
                        double dx = m2.getX()-possibleContacts[0].getX();
                        double dy = m2.getY()-possibleContacts[0].getY();
                        double dz = m2.getZ()-possibleContacts[0].getZ();
                        double dist1 = dx*dx+dy*dy+dz*dz;
                        dx = m2.getX()-possibleContacts[1].getX();
                        dy = m2.getY()-possibleContacts[1].getY();
                        dz = m2.getZ()-possibleContacts[1].getZ();
                        double dist2 = dx*dx+dy*dy+dz*dz;
                        if (dist1==dist2) {
                            target = possibleContacts[0];
                        } else {
                            target = dist1 < dist2 ? possibleContacts[0] : possibleContacts[1];
                        }
                    } else {
                        //decide betwen parallel chain and criss-cross by getting closer
                        double dist1 = 0;
                        double dist2 = 0;
                        MolAtom[] membersOut = this.externalAttachAtomsOut;
                        for (int k=0; k<2; ++k) {
                            double dx = membersOut[k].getX()-possibleContacts[k].getX();
                            double dy = membersOut[k].getY()-possibleContacts[k].getY();
                            double dz = membersOut[k].getZ()-possibleContacts[k].getZ();
                            dist1 += dx*dx+dy*dy+dz*dz;
                            dx = membersOut[k].getX()-possibleContacts[1-k].getX();
                            dy = membersOut[k].getY()-possibleContacts[1-k].getY();
                            dz = membersOut[k].getZ()-possibleContacts[1-k].getZ();
                            dist2 += dx*dx+dy*dy+dz*dz;
                        }
                        target = possibleContacts[dist1 > dist2 ? 1-i : i];
                    }
                } else {
                    // Distinct attach atoms: the bond follows its inner atom's role, and an inner
                    // atom that is neither attach atom gets no new bond.
                    target = inAtomIdx == attachAtom0 ?
                        possibleContacts[0] : 
                        (inAtomIdx == attachAtom1 ? possibleContacts[1] : null);
                }
                if (target!=null) {
                    mparent.add(new MolBond(m2,target,1));
                }
            }
            externalBonds = null;
            externalAttachAtomsIn = null;
            externalAttachAtomsOut = null;
            //update sgroupGraph, add new atoms, bonds... to self graph
            for (int j=0; j<multiplier-1; ++j) {
                for  (int k=0; k<clonedGraphs[j].getAtomCount(); ++k) {
                    MolAtom a = clonedGraphs[j].getAtom(k);
                    sgr.add(a);
                    if (a instanceof SgroupAtom) {
                        SgroupAtom sga = (SgroupAtom)a;
                        this.addChildSgroup(sga.getSgroup());
                    }
                    for (Sgroup anc = this.getParentSgroup(); anc!=null; anc=anc.getParentSgroup()) {
                        anc.add(a);
                    }
                }
                for (int k=0; k<clonedGraphs[j].getBondCount(); ++k) {
                    MolBond b = clonedGraphs[j].getBond(k);
                    sgr.add(b);
                }
            }
            //end of expansion
            this.expandedState = true;
            // With flag 1 and xstate not 1, the xstate is set to 0 directly instead of calling the
            // superclass expand.
            if (getXState()!=1 && (flags&1)!=0) {
                super.setXState0(0);
                updated = true;
            } else {
                updated = super.expand(flags);
            }
        }//if needed & possible
        
        // Unless flag 4 is set, children are expanded too; the call comes before || updated so
        // every child still runs once updated is true.
        if ((flags&4)==0) {
            for (int i=0; i<this.getChildSgroupCount(); ++i) {
                Sgroup s = this.getChildSgroup(i);
                if (s instanceof Expandable) {
                    updated = ((Expandable)s).expand(flags) || updated;
                }
            }
        }
        
        return updated;
    }
    
    /**
     * Rebuilds attachAtoms with newly found attach atoms first, in graph order, then the existing
     * entries. Atoms already listed are skipped, so their count does not change, and a new atom of
     * attach type 2 is listed twice.
     */
    private void updateAttachAtomsForExpand() {
        SelectionMolecule sgr = sgroupGraph;
        List nattach = new ArrayList();
        for (int i=0; i<sgr.getAtomCount(); ++i) {
            MolAtom m = sgr.getAtom(i);
            int attTypeIndex = 0;
            for ( ; attTypeIndex<attachAtoms.length; ++attTypeIndex) {
                if (attachAtoms[attTypeIndex]==m) {
                    break; //already an attach atom
                }
            }
            if ( attTypeIndex==attachAtoms.length ) {
                int attchType = getRepeatingUnitAttach(m, null);
                for (int k=0; k<attchType; ++k) {
                    nattach.add(m);
                }
            }
        }
        for (int i=0; i<attachAtoms.length; ++i) {
            nattach.add(attachAtoms[i]);
        }
        attachAtoms = new MolAtom[nattach.size()];
        nattach.toArray(attachAtoms);
    }
    
    /**
     * Used in expand. Places the repeats next to each other and moves the
     * fragments attached to the group accordingly.
     * @param layerGraphs
     * @param graphIdxToBeTranslated graph that is used as reference point
     * @param inAtomIdx
     * @param outAtomIdx
     */
    private void setCoordsForExpand(MoleculeGraph[] layerGraphs, int graphIdxToBeTranslated,
        int inAtomIdx, int outAtomIdx) {
        // a1 and a2 are the link atoms of the reference repeat, while the attachment points are
        // measured on the repeat at position 1.
        MolAtom a1 = inAtomIdx >= 0 ? layerGraphs[graphIdxToBeTranslated].getAtom(inAtomIdx) : null;
        MolAtom a2 = outAtomIdx >= 0 ? layerGraphs[graphIdxToBeTranslated].getAtom(outAtomIdx) : null;
        DPoint3 ep1 = getAttachmentLocation(inAtomIdx, layerGraphs[1]);//template for ref point
        DPoint3 ep2 = getAttachmentLocation(outAtomIdx, layerGraphs[1]);//
        double dx, dy, dz;
        // Equal link atoms, including both absent, mean a ring or hub: repeats are spaced along x
        // by the reference width plus 1.54, e.g. x from 0 to 2 gives dx = 3.54.
        if (a1==a2) {
            //rings, hubs
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            for (int i=0; i<layerGraphs[graphIdxToBeTranslated].getAtomCount(); ++i) {
                double currentX = layerGraphs[graphIdxToBeTranslated].getAtom(i).getX();
                if (currentX < minX) {
                    minX = currentX;
                }
                if (currentX > maxX) {
                    maxX = currentX;
                }
            }
            dx = maxX - minX + 1.54; //quite good guess
            dy = dz = 0;
        } else {
            // Otherwise the step runs from the inbound to the outbound attachment point; a zero
            // step leaves every coordinate unchanged.
            dx = ep2.x - ep1.x;
            dy = ep2.y - ep1.y;
            dz = ep2.z - ep1.z;
            if (Math.sqrt(dx*dx + dy*dy + dz*dz) == 0) {
                return; //zero translation vector, nothing to do
            }
        }
        //move each graph as asked
        for (int j=0; j<layerGraphs.length; ++j) {
            if (j==graphIdxToBeTranslated) {
                continue;
            }
            for (int i=0; i<layerGraphs[j].getAtomCount(); ++i) {
                MolAtom a = layerGraphs[graphIdxToBeTranslated].getAtom(i);
                layerGraphs[j].getAtom(i).setXYZ(
                    a.getX() + dx * (j-graphIdxToBeTranslated),
                    a.getY() + dy * (j-graphIdxToBeTranslated),
                    a.getZ() + dz * (j-graphIdxToBeTranslated));
            }
        }
        if (inAtomIdx<0 || outAtomIdx<0) {
            return;//cannot move external graphs without attachpoints
        }
        //calculate moves for loose ends of attached graphs
        MoleculeGraph molGr = getParentMolecule().getGraphUnion();
        // Outer atoms missing from the union get fragIds.length as their fragment id, which
        // matches no atom, so nothing moves for them.
        int[] fragIds = molGr.getFragIds();
        List fragsForCalculation = new ArrayList();
        //for each loose end calculate necessary move:
        for (int i=0; i<this.externalAttachAtomsOut.length; ++i) {
            int fIdx = molGr.indexOf(externalAttachAtomsOut[i]);
            int fragId = fIdx >= 0 ? fragIds[fIdx] : fragIds.length;
            Integer fragIdO = new Integer(fragId);
            // Each fragment is moved at most once, by the first external bond that reaches it.
            if (!fragsForCalculation.contains(fragIdO)) {
                //each frag is loose end can move at most once
        		fragsForCalculation.add(fragIdO);
                int inIdx = layerGraphs[graphIdxToBeTranslated].indexOf(externalAttachAtomsIn[i]);
                double xoffset = 0;
                double yoffset = 0;
                double zoffset = 0;
                boolean isRange0 = false;
                boolean isRange1 = false;
                // One link atom with two outer atoms: if the vector from outer atom 0 to outer
                // atom 1 points against the step (negative dot product), the roles swap so the
                // nearer fragment follows the first repeat.
                if (inAtomIdx == outAtomIdx && externalAttachAtomsOut.length == 2) {
                    //attach to cycle - arc case
                    MolAtom endpoint0 = externalAttachAtomsOut.length > 0 ? externalAttachAtomsOut[0] : null;
                    MolAtom endpoint1 = externalAttachAtomsOut.length > 1 ? externalAttachAtomsOut[1] : null;
                    boolean fliped = false;
                    if (endpoint0 !=null && endpoint1 !=null) {
                        double score = (endpoint1.getX() - endpoint0.getX()) * dx +
                            (endpoint1.getY() - endpoint0.getY()) * dy +
                            (endpoint1.getZ() - endpoint0.getZ()) * dz;
                        if (score < 0) {
                            fliped = true;
                        }
                    }
                    isRange0 = (!fliped && i==0) || (fliped && i==1) ;
                    isRange1 = (!fliped && i==1) || (fliped && i==0); 
                } else {
                    isRange0 = inIdx == inAtomIdx;
                    isRange1 = inIdx == outAtomIdx;
                }
                
                // Range 0 follows the first repeat and range 1 the last; e.g. with 4 repeats and
                // ref 1 the offsets are -1·d and +2·d, and an atom in neither range gets 0.
                if (isRange0) {
                    xoffset = -graphIdxToBeTranslated * dx;
                    yoffset = -graphIdxToBeTranslated * dy;
                    zoffset = -graphIdxToBeTranslated * dz;
                } 
                if (isRange1) {
                    xoffset = (layerGraphs.length - graphIdxToBeTranslated-1) * dx;
                    yoffset = (layerGraphs.length - graphIdxToBeTranslated-1) * dy;
                    zoffset = (layerGraphs.length - graphIdxToBeTranslated-1) * dz;
                }
                //translate loose end
                translateFrag(molGr, fragIds, fragId,
                        xoffset, yoffset, zoffset, layerGraphs[graphIdxToBeTranslated]);
            }
        }
    }
    
    /**
     * Shifts every atom of the given fragment by the offset, except atoms of exclude, which the
     * caller uses for the reference repeat.
     */
    private static void translateFrag(MoleculeGraph molGr, int[] fragIds, int fragId,
            double xoffset, double yoffset, double zoffset, MoleculeGraph exclude) {
        for (int i=0; i<molGr.getAtomCount(); ++i) {
            MolAtom a = molGr.getAtom(i); 
            if (fragIds[i]==fragId && (!exclude.contains(a))) {
                a.setXYZ(a.getX() + xoffset, a.getY() + yoffset, a.getZ() + zoffset);
            }
        }    
    }
    
    /**
     * try to determine atom attachment location: the midpoint of the external
     * bond if there is one, otherwise a branch location computed for the atom.
     * Run only after setting ext conn.
     * @param inAtomIdx
     * @param molGr
     */
    private DPoint3 getAttachmentLocation(int inAtomIdx, MoleculeGraph molGr) {
        
        // A negative index means no attach atom and gives null.
        if (inAtomIdx < 0) {
            return null;
        }
        MolAtom attachAtom = molGr.getAtom(inAtomIdx);
        if (externalAttachAtomsIn==null || externalAttachAtomsIn.length == 0) {
            return getAttachmentLocation0(attachAtom, molGr);
        }
        // Entry 0 is used if the attach atom is the first inner atom, else entry 1; without such
        // an entry the branch location is used. The midpoint of (0,0,0) and (2,0,0) is (1,0,0).
        int idx = externalAttachAtomsIn[0] == attachAtom ? 0 : 1;
        if (idx >= externalAttachAtomsIn.length) {
            return getAttachmentLocation0(attachAtom, molGr);
        }
        DPoint3 pl1 = externalAttachAtomsIn[idx].getLocation();
        DPoint3 pl2 = externalAttachAtomsOut[idx].getLocation();
        return new DPoint3((pl1.x+pl2.x)/2, (pl1.y+pl2.y)/2, ((pl1.z+pl2.z)/2));
    }
    
    private DPoint3 getAttachmentLocation0(MolAtom attachAtom, MoleculeGraph molGr) {
        // The branch position comes from a module loaded by name and called with the atom and
        // 0.77; for dimensions other than 2 or 3 the atom's own location is returned.
        CallbackIface callback = (CallbackIface) MarvinModule.load("AtomBranchCoords", null);
        int dim = molGr.getDim();
        Object[] args = new Object[2];
        args[0] = attachAtom;
        args[1] = new Double(0.77);
        DPoint3 fixedLoc = null;
        if (dim == 2) {
            fixedLoc = (DPoint3)callback.callback("branch2d", args);
        } else if (dim == 3) {
            fixedLoc = (DPoint3)callback.callback("branch3d", args);
        } else {
            fixedLoc = attachAtom.getLocation();
        }
        return fixedLoc;
    }    
    /**
     * Fit the free ends of the moved multiplier repeats at contraction
     * to their attached atoms
     * @param outCrossingBondOtherEnds triples of other ends + saved atom + location
     */
    private void setCoordsForContract(List outCrossingBondOtherEnds) {
        // Each triple holds the outer atom, the kept attach atom, and the location of the removed
        // inner atom; the outer atom's fragment shifts by kept position minus removed position,
        // e.g. (5,0,0) minus (9,0,0) gives (-4,0,0), while group atoms stay put.
        MoleculeGraph molGr = getParentMolecule().getGraphUnion();
        int[] fragIds = molGr.getFragIds();
        ArrayList fragsTranslated = new ArrayList(); //list of Integers
        //for each link = for each attach atom translate the far component
        for (int i=0; i<outCrossingBondOtherEnds.size(); i+=3) {
            MolAtom m1 = (MolAtom)outCrossingBondOtherEnds.get(i);
            MolAtom m2 = (MolAtom)outCrossingBondOtherEnds.get(i+1);
            DPoint3 loc = (DPoint3)outCrossingBondOtherEnds.get(i+2);
            double xoffset = m2.getX() - loc.x;
            double yoffset = m2.getY() - loc.y;
            double zoffset = m2.getZ() - loc.z;
            int idx = molGr.indexOf(m1);
            // An outer atom no longer in the graph union is skipped.
            if (idx==-1) {
                continue;
            }
            int fragId = fragIds[idx];
            Integer fIdObj = new Integer(fragId);
            if (fragsTranslated.contains(fIdObj)) { //each frag moves at most once
                continue;
            }
            fragsTranslated.add(fIdObj);
            for (int k=0; k<molGr.getAtomCount(); ++k) {
                MolAtom at = molGr.getAtom(k); 
                if (fragIds[k]==fragId && (!this.sgroupGraph.contains(at))) {
                    at.setXYZ(at.getX() + xoffset, at.getY() + yoffset, at.getZ() + zoffset);
                }
            }
        }
    }
    
    public final boolean isExpanded() {
        return expandedState;
    }


    /**
     * Contracts children first unless flag 4 is set; then an expanded group keeps only its
     * repeating-unit atoms, rebonds the outside to them and records removed indices for the next
     * expand.
     */
    public final boolean contract(int flags) {
        if (!isVisible()) { //contracted, for example inner multiple sgroup
            throw new IllegalArgumentException("cannot contract invisible group");
        }
        boolean updated = false;
        if ((flags&4)==0) {
            for (int i =0; i<this.getChildSgroupCount(); ++i){
                Sgroup s = getChildSgroup(i);
                if (s instanceof Expandable) {
                    updated = ((Expandable)s).contract(flags) || updated;
                }
            }
        }
        MoleculeGraph molGr = this.getParentMolecule();
        if (expandedState) {
            List newA = new ArrayList();
            List<MolBond> externalBondsBranch = new ArrayList<MolBond>();
            // Attach atoms are recomputed from scratch, and every bond leaving the unit, including
            // those between repeats, is collected for removal.
            for (int i=getAtomCount()-1; i>=0; --i) {
                MolAtom a = getAtom(i);
                int attches = getRepeatingUnitAttach(a, externalBondsBranch);
                for (int j = 0; j < attches; ++j) {
                    newA.add(a);
                }
            }
            attachAtoms = new MolAtom[newA.size()];
            newA.toArray(attachAtoms);

            //hold other sgroup and saved atom, dispose the crossing bonds, add other atom for calculuation
            MolBond[] outCrossingBonds = findCrossingBonds();
            MolAtom[] outCrossingAtoms = getCrossingAtoms(outCrossingBonds);

            for (int i=0; i<externalBondsBranch.size(); ++i) { //remove bonds leaving the repeating unit from the molecule
                molGr.removeBond((MolBond)externalBondsBranch.get(i));
            }
            for (int i=0; i<outCrossingBonds.length; ++i) {
                molGr.removeBond(outCrossingBonds[i]);
            }
            List outCrossingBondOtherEnds = new ArrayList();//to avoid creating new object structure that is not canonical, just a list..
            for (int i=0; i<outCrossingBonds.length; ++i) {
                // The modulo maps an atom's position in the expanded graph to its place within one
                // repeat, which needs repeats stored in blocks of the unit size; e.g. unit size 3
                // maps index 7 to 1. A bond whose mapped index matches no attach atom is not
                // recreated.
                int inAtomIdx = sgroupGraph.indexOf(outCrossingAtoms[i]) % parentAtoms.length;
                MolAtom outAtom = outCrossingBonds[i].getOtherAtom(outCrossingAtoms[i]);
                MolAtom savedAtom = null;
                for (int k=0; k<attachAtoms.length; ++k) {
                    if (inAtomIdx==sgroupGraph.indexOf(attachAtoms[k])) {
                        savedAtom = attachAtoms[k];
                        break;
                    }
                }
                if ( savedAtom!=null ) {
                    outCrossingBondOtherEnds.add(outAtom);
                    outCrossingBondOtherEnds.add(savedAtom);
                    outCrossingBondOtherEnds.add(outCrossingAtoms[i].getLocation());
                }
            }
            // One saved slot per atom outside the unit; an array of the right size is reused.
            int sgRemovals = this.getAtomCount() - this.parentAtoms.length;
            if (savedAtomIndices==null || savedAtomIndices.length!=sgRemovals) {
                savedAtomIndices = new int[sgRemovals];
            }
            int removeCounter = 0;
            // Walking from the end keeps the not-yet-visited lower indices valid as atoms are
            // removed, and each parent index is read before its atom is removed.
            for (int i=getAtomCount()-1; i>=0; --i) {
                MolAtom a = getAtom(i);
                if (isRepeatingUnitAtom(a)) {
                    continue;
                }
                sgroupGraph.removeAtom(i);
                //save index for reexpand
                int idx = molGr.indexOf(a);
                removeGroupedAtom(molGr, a, null, 8);
                savedAtomIndices[removeCounter++] = idx;
                //remove from the ancestor sgroups as well
                for (Sgroup anc = this.getParentSgroup(); anc!=null; anc=anc.getParentSgroup()) {
                    this.removeAtom(anc, a, 0);
                }
            }
            // If fewer atoms were removed than expected, the array is trimmed so the size check in
            // expand stays exact.
            if (sgRemovals!=removeCounter) {
                int[] tmp = new int[removeCounter];
                System.arraycopy(savedAtomIndices, 0, tmp, 0, removeCounter);
                savedAtomIndices = tmp;
            }

            // Fragments are moved before the new bonds are made, and not at all for a molecule of
            // dimension 0.
            if (molGr.getDim()!=0) {
                this.setCoordsForContract(outCrossingBondOtherEnds);
            }
            // Each outer atom is bonded to the kept attach atom standing in for its removed inner
            // atom.
            for (int i=0; i<outCrossingBondOtherEnds.size(); i+=3) {
                MolAtom m1 = (MolAtom)outCrossingBondOtherEnds.get(i);
                MolAtom m2 = (MolAtom)outCrossingBondOtherEnds.get(i+1);
                molGr.add(new MolBond(m2,m1));
            }
            expandedState = false;
            updated = super.contract(flags);
        }
        return updated;
    }
    public final boolean isContracted() {
        return !expandedState;
    }
    /**
     * Brackets are shown only while contracted.
     */
    public boolean isBracketVisible() {
        return !this.expandedState;
    }
    
    public String toString(int flags) {
        // Appends multiplier, unit size and state to the superclass text, e.g. "[3*4a,X]" for an
        // expanded group; flag 1 adds the unit and full atom symbol lists on new lines.
        StringBuffer sb = new StringBuffer(super.toString(0));
        sb.append("[").append(getMultiplier()).append("*").append(parentAtoms.length).append("a,");
        sb.append(isExpanded() ? 'X' : 'C');
        if ((flags & 1) != 0) {
            sb.append("\n").append(getAtomSymbolListAsString(parentAtoms));
            sb.append("\n").append(getAtomSymbolListAsString(sgroupGraph.getAtomArray()));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Removes entry idx from parentAtoms: later entries shift left and the array is copied one
     * shorter, e.g. length 4 and idx 1 moves entries 2 and 3 to 1 and 2, giving length 3.
     */
    private void removeAttachAtom(int idx) {
        int size = parentAtoms.length;
        if (idx < size-1) {
            System.arraycopy(parentAtoms, idx + 1, parentAtoms, idx, size-1-idx);
        }
        size--;
        MolAtom[] na = new MolAtom[size];
        System.arraycopy(parentAtoms, 0, na, 0, size);
        parentAtoms = na;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The leading byte is a format version that readObject checks; attach atoms are written as
        // their index in parentAtoms, so the same atom objects are not written twice.
        out.writeByte(0);
        out.writeInt(multiplier);
        out.writeInt(parentAtoms.length);
        for (int i=0; i<parentAtoms.length; ++i) {
            out.writeObject(parentAtoms[i]);
        }
        out.writeInt(attachAtoms.length);
        for (int i=0; i<attachAtoms.length; ++i) {
            MolAtom m = attachAtoms[i];
            for (int j=0; j<parentAtoms.length; ++j) {
                if (parentAtoms[j]==m) {
                    out.writeInt(j);
                    break;
                }
            }
        }
        out.writeBoolean(expandedState);
        
    }
    
    /**
     * Fields are read in the order written, with parentAtoms first so attach indices can be
     * resolved; a version above 0 is rejected, and externalBonds and savedAtomIndices stay null
     * after reading.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        if (version>0) {
            throw new IOException("Cannot deserialize multiple Sgroup with future version ("+version+")");
        }
        multiplier = in.readInt();
        int size = in.readInt();
        parentAtoms = new MolAtom[size];
        for (int i=0; i<size; ++i) {
            parentAtoms[i] = (MolAtom)in.readObject();
        }
        size = in.readInt();
        attachAtoms = new MolAtom[size];
        for (int i=0; i<size; ++i) {
            int index = in.readInt();
            attachAtoms[i] = parentAtoms[index];
        }
        expandedState = in.readBoolean();
    }
    
}
