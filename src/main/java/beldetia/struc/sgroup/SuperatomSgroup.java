/*
 * Models a group of atoms that is shown either as its full subgraph (expanded) or as one
 * SgroupAtom, superAtom, standing in for it in the parent molecule (contracted). expand and
 * contract move the grouped atoms, the crossing bonds and the superatom between the parent
 * molecule and every ancestor S-group. While the group is contracted, attachAtoms is kept parallel
 * to the superatom's bonds. contract records savedAtomIndices so that a later expand can put the
 * atoms back at their former positions. Attachment values 1, 2 and 3 on grouped atoms decide how
 * attachment atoms are ordered and chosen. The transient state is written and read by the private
 * writeObject and readObject methods.
 */
package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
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

/**
 * Superatom Sgroup. It contains connection table to change the molecule's
 * appearance. A SuperatomSgroup has two modes: expanded and contracted mode.
 * In contracted mode the molecule graph contains one superatom that is only
 * the appearance of the molecule graph of the group. The expanded atoms are
 * hidden in the molecule. In expanded mode the molecule graph is
 * displayed, and the superatom is appear too. The superatom does not
 * contain the connection table. The superatom and the invisible atoms are
 * Sgroup atoms. All atoms are hidden, which are grouped by this Sgroup
 * and not grouped by deeper groups.
 * When a Sgroup is expanded, there is a possibility that the original
 * atom order can be restored if it was a contracted group before.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    
    private static final long serialVersionUID = 2968529752634209305L;    

    /**
     * Per-axis tolerance used by setSgroupGraph to decide that a group atom sits at the
     * superatom's position; the x, y and z differences must each be below it.
     */
    private static final double COORD_TOLERANCE = 1e-5;
    
    /**
     * While contracted, entry i is the group atom that bond i of superAtom reaches inside the
     * group, so the same atom can appear more than once; expand and expandOther reset it to an
     * empty array.
     */
    transient MolAtom[] attachAtoms = new MolAtom[0];

    /**
     * Stands in for the whole group in the parent molecule while contracted; its sgroup field
     * points back to this group.
     */
    transient SgroupAtom superAtom = new SgroupAtom(this);

    /**
     * Mirrors the base state passed by the constructor below: true maps to state 1 and false to
     * state 2.
     */
    private transient boolean expandedState = false;

    /*
     * Determines the saved positions of the atoms above before contract so
     * the expand can be performed with the same position values.
     */
    private transient int[] savedAtomIndices = null;    
    
    /**
     * New groups start expanded.
     */
    public SuperatomSgroup(Molecule molecule) {
        this(molecule,true);        
    }
    
    public SuperatomSgroup(Molecule molecule,boolean expandedState) {
        // type 0, state 1 = expanded, 2 = contracted
        super(molecule,0,expandedState ? 1 : 2);
        this.expandedState = expandedState;
    }

    /**
     * Copy constructor used by cloneSgroup. selatomind maps each atom index in the new parent
     * molecule to an index in the original's parent molecule, or is null when the copy keeps every
     * atom at the same index. The superatom is taken from the copied parent S-group first, then
     * from the copied parent molecule, and these two must agree; when neither holds it, a fresh
     * clone is made.
     */
    protected SuperatomSgroup(SuperatomSgroup origSuper,Molecule parentMol,
            Sgroup parent,int[] selatomind) {
        super(origSuper,parentMol,parent,selatomind);
                
        // Each attachment atom is mapped by its index in the original's group graph to the copy's
        // atom at the same index, so duplicate entries stay duplicated.
        MolAtom[] origAttaches = origSuper.attachAtoms;
        MolAtom[] newAttaches = new MolAtom[origAttaches.length];
        for (int i=0; i<origAttaches.length; ++i) {
            MolAtom oldAttach = origAttaches[i];
            int oldind = origSuper.sgroupGraph.indexOf(oldAttach);
            MolAtom newAttach = getAtom(oldind);
            newAttaches[i] = newAttach;
        }
        setAttachAtoms(newAttaches);
        
        // Cleared so that only the lookups below decide which superatom instance the copy shares.
        superAtom = null;
        if (parent != null) {
            // The same index is then read from the copied parent, which requires the parent copy
            // to keep its atoms in the same order.
            int ind = origSuper.getParentSgroup().indexOf(origSuper.superAtom);
            if (ind >= 0) {
                // the superatom is attached to the parent sgroup
                superAtom = (SgroupAtom)parent.getAtom(ind);                
            }
        }        
        expandedState = origSuper.expandedState;        
        if (parentMol != null) {
            MoleculeGraph origParentMol = origSuper.getParentMolecule();
            int superatomind = -1;
            if (origParentMol != null) {
                superatomind = origParentMol.indexOf(origSuper.superAtom);
            }
            int indInUs = -1;
            // Translates the superatom's index into the copy: with selatomind {4,7,9} and an
            // original index of 7 the loop gives 1; without selatomind the index is kept.
            if (superatomind >= 0) {
                // the superatom is in the original parent molecule
                if (selatomind != null) {
                    for (int i=0; i<selatomind.length; ++i) {
                        if (selatomind[i] == superatomind) {
                            indInUs = i;
                            break;
                        }
                    }
                } else {
                    indInUs = superatomind;
                }
            }
            if (indInUs >= 0) {
                SgroupAtom atom = (SgroupAtom)parentMol.getAtom(indInUs);
                atom.sgroup = this;
                if (superAtom != null && superAtom != atom) {
                    // the superatom is under the parent sgroup is a different
                    //atom than that is under the parent molecule
                    throw new RuntimeException("superatom in parent S-group is "+
                            "different than superatom in parent molecule");
                }
                superAtom = atom;
            }
        }
        // Reached when neither copied container held the superatom, for example when the selection
        // left it out.
        if (superAtom == null) {            
            superAtom = origSuper.superAtom.cloneFromSgroupCopy();
        }
        // Set in every case so that the shared or cloned superatom reports this copy as its group.
        superAtom.sgroup = this;
    }
    
    /**
     * Returns the superatom of this group.
     */
    public final SgroupAtom getSuperAtom() {
        return superAtom;
    }

    /**
     * Returns the array of the attachment points.
     */
    public final MolAtom[] getAttachAtoms() {
        // Returns a copy, so changing the returned array does not change the group's attachment
        // list.
        MolAtom[] retval = new MolAtom[attachAtoms.length];
        System.arraycopy(attachAtoms,0,retval,0,retval.length);
        return retval;
    }

    /**
     * Called from removeBond when the detached attachment atom carries value 0. The scan keeps the
     * last atom marked 1 or 3 and the last atom marked 2 or 3. If no atom carries 1 or 3, the old
     * atom gets 1; otherwise it gets 2 (or 3 if it is the atom found). For example, when another
     * atom already holds 1, the old atom becomes 2.
     */
    private void tryToRestoreAttachAtomInfo(MolAtom oldAttachAtom) {
        MolAtom attach1Atom = null;
        MolAtom attach2Atom = null;
        for (int i=0; i<sgroupGraph.getAtomCount(); ++i) {
            MolAtom atom = sgroupGraph.getAtom(i);
            int attach = atom.getAttach();
            if (attach == 1 || attach == 3) {
                attach1Atom = atom;
            }
            if (attach == 2 || attach == 3) {
                attach2Atom = atom;
            }
        }
        if (attach1Atom == null) {
            int attach = (oldAttachAtom != attach2Atom) ? 1 : 3;
            oldAttachAtom.setAttach(attach);
        } else {
            int attach = (oldAttachAtom != attach1Atom) ? 2 : 3;
            oldAttachAtom.setAttach(attach);
        }
    }
    
    /**
     * Determines the crossing bonds of this Sgroup by findCrossingBonds()
     * and sets the legal attachment atoms as the attachment points.
     */
    public void restoreAttachmentPoints() {
        // The attachment points become the legal attachment atoms: at most one per value 1 to 3,
        // ordered by sortAtoms.
        findCrossingBonds();        
        setAttachAtoms(getLegalAttachAtoms());
    }

    /**
     * Moves attachment atoms to the front of the returned graph in attachAtoms order: for each i,
     * the atom at position j is swapped to i when j > i. A duplicate entry is already in front, so
     * its j is below i and it is not moved again. For example, attachAtoms [A5, A2] in a graph
     * A0..A5 swaps 0 with 5, then 1 with 2. An attachment atom missing from the graph is an error.
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule sgr = super.getSgroupGraph();
        int mincnt = Math.min(attachAtoms.length,sgr.getAtomCount());
        // sort the atoms in sgr.graph so that the attachments are first
        for (int i=0; i<mincnt; ++i) {
            int j = sgr.indexOf(attachAtoms[i]);
            if (j < 0) {
                throw new RuntimeException("invalid SuperatomSgroup: attachment"+
                                             " atom is not in the graph");
            }
            if (i < j) {                
                sgr.swapAtoms(i, j);
            }
        }
        return sgr;
    }

    /**
     * After the graph is replaced while contracted, attachAtoms is rebuilt so that its length
     * equals the superatom's bond count, origcnt, and stays parallel to those bonds; in the
     * expanded state nothing beyond the base call happens.
     */
    public void setSgroupGraph(SelectionMolecule sgr) {
        super.setSgroupGraph(sgr);
        if (!expandedState) {
            int origcnt = superAtom.getBondCount();
            MolAtom optionalAP = null;
            ArrayList apolist = new ArrayList();
            // The last atom marked 3 becomes the optional attachment point, and atoms marked 1 or
            // 2 are collected in graph order.
            for (int i=0; i<sgr.getAtomCount(); ++i) {
                MolAtom atom = sgr.getAtom(i);
                int attachval = atom.getAttach();
                if (attachval == 3) {
                    optionalAP = atom;
                } else if (attachval == 1 || 
                        attachval == 2) {
                    apolist.add(atom);
                }
            }            
            // The fallback applies only when the superatom has exactly two bonds, no atom is
            // marked 3 and the count of atoms marked 1 or 2 is not two. A one-atom graph uses that
            // atom. Otherwise the single atom lying on the superatom within COORD_TOLERANCE is
            // used; no match, or more than one, leaves no choice.
            if (optionalAP == null && apolist.size() != origcnt && origcnt == 2) {
                // this is the upgrade case for getting two optional attachment points
                // it is allowed to have one atom that is an optional ap and it is also an lepto ap
                // or the atom has an attachment point value in new molecule graph
                if (sgr.getAtomCount() == 1) {
                    optionalAP = sgr.getAtom(0);
                } else {
                    int optionalAPCount = 0;
                    for (int i=0; i<sgr.getAtomCount(); ++i) {
                        MolAtom atom = sgr.getAtom(i);
                        if (Math.abs(atom.getX()-superAtom.getX()) < COORD_TOLERANCE &&
                                Math.abs(atom.getY()-superAtom.getY()) < COORD_TOLERANCE &&
                                Math.abs(atom.getZ()-superAtom.getZ()) < COORD_TOLERANCE) {
                            ++optionalAPCount;
                            optionalAP = atom;
                        }
                    }
                    if (optionalAPCount != 1) {
                        optionalAP = null;
                    }
                }
            }
            MolAtom[] sgroupa = null;
            // Every branch produces exactly origcnt entries. For example, two bonds with atoms
            // marked 1 and 2 give [a1, a2]; two bonds with one atom marked 3 give [a3, a3];
            // otherwise the first two graph atoms are used.
            if (apolist.size() != 0 && apolist.size() == origcnt) {
                sgroupa = new MolAtom[apolist.size()];
                apolist.toArray(sgroupa);
            } else if (optionalAP != null) {
                // the number of attachment points shall be equal
                // to the number of crossing bonds
                sgroupa = new MolAtom[origcnt];
                for (int i=0; i<origcnt; ++i) {
                    sgroupa[i] = optionalAP;
                }
            } else {
                sgroupa = new MolAtom[origcnt];
                for (int i=0; i<origcnt; ++i) {
                    sgroupa[i] = sgr.getAtom(i);
                }
            }
            setAttachAtoms(sgroupa);
        }
    }

    protected Sgroup cloneSgroup(Molecule parentMol,Sgroup parentSgroup,
        int[] selectedAtomIndices) {
        return new SuperatomSgroup(this,parentMol,parentSgroup,selectedAtomIndices);
    }

    /**
     * The old atom is read before the graph slot is overwritten. Every attachAtoms entry that
     * pointed to it is then redirected, so the attachment list never refers to an atom that has
     * been replaced.
     */
    public final void setAtom(int ind, MolAtom atom) {
        MolAtom oldatom = sgroupGraph.getAtom(ind);

        super.setAtom(ind,atom);
        sgroupGraph.setAtom(ind, atom);

        for (int i=0; i<attachAtoms.length; ++i) {
            if (attachAtoms[i] == oldatom) {
                attachAtoms[i] = atom;
            }
        }
    }

    /**
     * Removes every occurrence of the atom from attachAtoms, not only the first.
     */
    protected final void removeAtom(MolAtom atom,int ind) {
        super.removeAtom(atom,ind);
        removeAttachAtomFromArray(atom);
    }
    /**
     * A superatom bond's index also indexes attachAtoms, so the superatom connection and the
     * matching attachment entry are removed together; the detached atom gets an attachment value
     * if it has none.
     */
    public final void removeBond(MolBond bond) {
        super.removeBond(bond);

        int ind = superAtom.indexOf(bond);
        if (ind >= 0) {
            superAtom.removeConnection(ind);
            MolAtom oldAttachAtom = attachAtoms[ind];
            removeAttachAtomFromArray(ind);
            if (oldAttachAtom.getAttach() == 0) {
                tryToRestoreAttachAtomInfo(oldAttachAtom);
            }
        }
    }

    /**
     * When expanded, the base crossing bonds are sorted together with their crossing atoms by
     * attachment preference. When contracted, they are simply the superatom's bonds in its own
     * order, which is the order attachAtoms follows.
     */
    public MolBond[] findCrossingBonds() {
        MolBond[] xbonds;
        if (expandedState) {
            xbonds = super.findCrossingBonds();
            MolAtom[] xatoms = super.getCrossingAtoms(xbonds);
            sortAtoms(xatoms,xbonds);
        } else {
            xbonds = new MolBond[superAtom.getBondCount()];
            for (int i=0; i<xbonds.length; ++i) {
                xbonds[i] = superAtom.getBond(i);
            }
        }
        
        return xbonds;
    }

    /**
     * When contracted, every crossing bond ends at the superatom, so it is repeated once per bond.
     */
    public MolAtom[] getCrossingAtoms(MolBond[] xbonds) {
        MolAtom[] retval;
        if (expandedState) {
            retval = super.getCrossingAtoms(xbonds);
        } else {
            retval = new MolAtom[xbonds.length];
            for (int i=0; i<xbonds.length; ++i) {
                retval[i] = superAtom;
            }
        }
        return retval;        
    }

    /**
     * Returns the most likely attachment atom. An atom with attachment
     * value 1 is preferred over 3, 3 over 2, and any marked atom over an
     * unmarked one. Of equally likely atoms the first one is returned.<br>
     * If the group is contracted the method returns one of the attachment
     * atoms. If the group is expanded the method returns one of the
     * crossing atoms.
     * @return the attachment atom
     */
    public MolAtom findAttachAtom() {
        MolAtom a;
        // findMostLikelyAttachAtom returns null only for an empty array, so each branch here
        // yields an atom whenever its candidate array is non-empty.
        if (isContracted()) {
            if (attachAtoms.length > 0) {
                a = findMostLikelyAttachAtom(attachAtoms);
            } else {
                a = findMostLikelyAttachAtom(getLegalAttachAtoms());                    
            }
        } else {
            MolBond[] bonds = findCrossingBonds();
            if (bonds.length != 0) {
                // we assert bonds.length==crossingAtoms.length
                a = findMostLikelyAttachAtom(getCrossingAtoms(bonds));
            } else {
                a = findMostLikelyAttachAtom(getLegalAttachAtoms());
            }
        }
        // This fallback covers empty candidate arrays; an empty group still yields null.
        if (a == null) {
            a = findMostLikelyAttachAtom(getAtomArray());
        }
        return a;
    }

    /**
     * When expanded, only the superatom is moved, because transformAtomOnly leaves the group graph
     * alone. When contracted, the whole group graph is transformed, since contract removed those
     * atoms from the parent molecule.
     */
    protected void transformByParent(CTransform3D trans,boolean trd) {
        if (expandedState) {
            superAtom.transformAtomOnly(trans,trd);
        } else {
            sgroupGraph.transform(trans,trd);
        }
    }
    
    /**
     * An atom replaces the current choice only when it ranks strictly higher, so the earliest of
     * equally ranked atoms is kept; the first non-null atom is always taken, even if unmarked.
     */
    private static MolAtom findMostLikelyAttachAtom(MolAtom[] as) {
        MolAtom choice = null;
        for (int i=0; i<as.length; ++i) {
            if (isMoreLikelyAttachThan(as[i],choice)) {
                choice = as[i];
            }
        }
        return choice;
    }

    /**
     * The ranking is 1 above 3, 3 above 2, and any nonzero value above 0; a current choice marked
     * 1 is never replaced. For example, a choice marked 2 is replaced by a candidate marked 3, but
     * not the reverse.
     */
    private static boolean isMoreLikelyAttachThan(MolAtom a1,MolAtom a2) {
        if (a2 == null) {
            return (a1 != null);
        }
        int a1a = a1.getAttach();
        int a2a = a2.getAttach();
        if (a2a == 0) {
            return (a1a != 0);            
        } else if (a2a == 2) {
            return (a1a == 1) || (a1a == 3);
        } else if (a2a == 3) {
            return (a1a == 1); 
        } else {
            return false;            
        }                                                   
    }

    /**
     * Returns whether the group has brackets, that is, whether it is expanded.
     */
    public boolean hasBrackets() {
        return expandedState;
    }

    /**
     * Also accepts any SgroupAtom whose group is this one, so the superatom counts as a member
     * even when the base check rejects it.
     */
    public boolean hasAtom(MolAtom atom) {
        if (super.hasAtom(atom)) {
            return true;
        } else {
            if (atom instanceof SgroupAtom) {
                return ((SgroupAtom)atom).getSgroup() == this;
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing to this group unless it is contracted, and throws if it is invisible. The
     * superatom's bonds are detached, the superatom leaves the molecule and every ancestor, and
     * the group atoms return at their saved positions or at its slot. Next come the optional
     * coordinate callback, then the internal and crossing bonds and a valence check. Children are
     * expanded afterwards unless calcMode bit 4 is set. The result is true if the base call or any
     * child reports true.
     */
    public final boolean expand(int calcMode) throws IllegalArgumentException {        
        boolean before = false;
        if (!expandedState) {
            if (!isVisible()) {
                throw new IllegalArgumentException(
                        "cannot expand invisible group");
            }
            Molecule molecule = getParentMolecule();
            // Taken before the superatom is removed; it is the insertion point for the first group
            // atom and the start value of the restorability check.
            int suatomindex = molecule.indexOf(superAtom);

            // get and order the bonds based on their position in the molecule
            MolBond[] xbonds = superAtom.unbind(attachAtoms,calcMode);
            int[] bondinds = new int[xbonds.length];
            // Records each crossing bond's current molecule index in bondinds before
            // removeGroupedAtom changes the molecule; the bonds are later reinserted at these
            // indices.
            int[] orderinds = orderBonds(xbonds,bondinds,molecule);

            // remove atoms and bonds from the sgroup and from its parents
            removeGroupedAtom(molecule,superAtom,null,0);
            Sgroup parentSgroup = getParentSgroup();
            while (parentSgroup != null) {
                removeAtom(parentSgroup,superAtom,1);
                parentSgroup = parentSgroup.getParentSgroup();
            }

            // restore original atom order
            boolean restorable = (savedAtomIndices != null);
            if (restorable) {
                int cnt = molecule.getAtomCount();
                int mindex = suatomindex;
                for (int i=savedAtomIndices.length-1; i>=0; --i) {
                    if (savedAtomIndices[i] < 0 || savedAtomIndices[i] > cnt) {
                        restorable = false;
                        break;
                    }
                    if (savedAtomIndices[i] < mindex) {
                        ++mindex;
                    }
                    ++cnt;
                }
                restorable &= (savedAtomIndices.length != 0);
                if (restorable) {
                    restorable &= (savedAtomIndices[0] == mindex);
                }
            }
            // Inserting in reverse order puts each atom at the index it was removed from, because
            // contract recorded those indices one removal after another. The fallback puts atom 0
            // in the superatom's slot and appends the rest.
            if (restorable) {
                for (int i=savedAtomIndices.length-1; i>=0; --i) {
                    molecule.insertAtom(savedAtomIndices[i],getAtom(i));
                }
            } else {
                if (getAtomCount() != 0) {
                    molecule.insertAtom(suatomindex,getAtom(0));
                }
                for (int i=1; i<getAtomCount(); ++i) {
                    molecule.add(getAtom(i));
                }
            }
            // Every ancestor gets all group atoms back, which undoes the superatom removal above.
            parentSgroup = getParentSgroup();
            while (parentSgroup != null) {
                for (int i=0; i<getAtomCount(); ++i) {
                    parentSgroup.add(getAtom(i));
                }
                parentSgroup = parentSgroup.getParentSgroup();
            }

            MoleculeGraph sgr = sgroupGraph;

            // Coordinates are recalculated only for a molecule with nonzero dimension when
            // calcMode bit 2 is clear. A SecurityException propagates; any other load failure is
            // printed and the method returns false before the bonds below are added. All inputs
            // are passed before the final expand action.
            if (molecule.getDim() != 0 && (calcMode & 2) == 0) {
                CallbackIface cbi = null; 
                try {
                    cbi = (CallbackIface)MarvinModule.load("SuperatomSgroupCoords", null);
                } catch (SecurityException ex) {
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                if (cbi != null) {
                    cbi.callback("setMol",molecule);
                    cbi.callback("setSgroupBonds",xbonds);
                    cbi.callback("setSgroupGraph",sgr);
                    cbi.callback("setOptions",new Integer(calcMode));
                    cbi.callback("expand",this);
                }
            }

            // order is OK if  {ord[i]}={i}
            for (int i=0; i<sgr.getBondCount(); ++i) {
                molecule.add(sgr.getBond(i));
            }
            // Crossing bonds go back in ascending order of their recorded indices, so each lands
            // where it was. For example, bondinds {7,3} gives orderinds {1,0}: bond 1 is inserted
            // at 3, then bond 0 at 7.
            for (int i=0; i<orderinds.length; ++i) {
                int bind = orderinds[i];
                molecule.insertBond(bondinds[bind],xbonds[bind]);
            }
            // Done before the next step clears attachAtoms, because these are the atoms that
            // regained outside bonds.
            for (int i=0; i<attachAtoms.length; ++i) {
                attachAtoms[i].valenceCheck(0);
            }            

            setAttachAtoms(new MolAtom[0]);
            // Set before super.expand so that the base class sees the new state.
            expandedState = true;
            before = super.expand(calcMode);
        }
        // Runs even when this group was already expanded; calcMode bit 4 keeps child groups as
        // they are.
        if ((calcMode & 4) == 0) {
            // loop calls expand() on element that are Expandable
            for (int i=0; i<getChildSgroupCount(); ++i) {
                Sgroup sgroup = getChildSgroup(i);
                if (sgroup instanceof Expandable) {
                    before = ((Expandable)sgroup).expand(calcMode) || before;
                }
            }
        }
        return before;
    }
    
    /**
     * Expands this sgroup together with the first sgroup of the other
     * molecule, which must be a contracted superatom sgroup.
     */
    public final boolean expandOther(int calcMode,Molecule other) throws IllegalArgumentException {
        boolean before = false;
        SuperatomSgroup otherGroup = (SuperatomSgroup)other.getSgroup(0);
        // Works only when both groups are contracted; the cast fails at run time if the other
        // molecule's first S-group is not a SuperatomSgroup.
        if (!(expandedState || otherGroup == null || otherGroup.expandedState)) {
            // Throws only when both groups are invisible.
            if (!isVisible() && !otherGroup.isVisible()) {
                throw new IllegalArgumentException(
                        "cannot expand invisible group");
            }
            Molecule Thismol = getParentMolecule();
            Molecule Othermol = otherGroup.getParentMolecule();
            
            int thisindex = Thismol.indexOf(superAtom);
            int otherindex = Othermol.indexOf(otherGroup.superAtom);

            // get and order the bonds based on their position in the molecule
            MolBond[] xbonds = superAtom.unbind(attachAtoms);
            MolBond[] otherXBonds = otherGroup.superAtom.unbind(otherGroup.attachAtoms);

            int[] bondinds = new int[xbonds.length];
            int[] otherBondinds = new int[otherXBonds.length];
            
            int[] orderinds = orderBonds(xbonds,bondinds,Thismol);
            int[] otherOrderinds = orderBonds(otherXBonds,otherBondinds,Othermol);

            // remove atoms and bonds from the sgroup and from its parents
            removeGroupedAtom(Thismol,superAtom,null,0);
            removeGroupedAtom(Othermol,otherGroup.superAtom,null,0);

            Sgroup parentSgroup = getParentSgroup();
            while (parentSgroup != null) {
                removeAtom(parentSgroup,superAtom,1);
                parentSgroup = parentSgroup.getParentSgroup();
            }

            // restore original atom order
            boolean restorable = (savedAtomIndices != null);
            if (restorable) {
                int cnt = Thismol.getAtomCount();
                int mindex = thisindex;
                for (int i = savedAtomIndices.length - 1; i >= 0; --i) {
                    if (savedAtomIndices[i] < 0 || savedAtomIndices[i] > cnt) {
                        restorable = false;
                        break;
                    }
                    if (savedAtomIndices[i] < mindex) {
                        ++mindex;
                    }
                    ++cnt;
                }
                restorable &= (savedAtomIndices[0] == mindex);
            }
            if (restorable) {
                for(int i = savedAtomIndices.length-1; i >= 0; --i) {
                    Thismol.insertAtom(savedAtomIndices[i],getAtom(i));
                }
            } else {
                // Unlike expand, atom 0 is inserted without checking the group's atom count.
                Thismol.insertAtom(thisindex,getAtom(0));

                for(int i = 1; i < getAtomCount(); ++i) {
                    Thismol.add(getAtom(i));
                }
                
                Othermol.insertAtom(otherindex,otherGroup.getAtom(0));

                for(int i = 1; i < otherGroup.getAtomCount(); ++i) {
                    Othermol.add(otherGroup.getAtom(i));
                }
            }

            // Only this group's ancestors get the atoms back here.
            parentSgroup = getParentSgroup();
            while (parentSgroup != null) {
                for (int i=0; i<getAtomCount(); ++i) {
                    parentSgroup.add(getAtom(i));
                }
                parentSgroup = parentSgroup.getParentSgroup();
            }
            
            MoleculeGraph sgr = sgroupGraph;            

            // Same module as in expand, with the other group's graph passed through setOtherSgroup
            // and expandOther as the final action; a load failure returns false before the bonds
            // below are added.
            if (Thismol.getDim() != 0 && (calcMode & 2) == 0) {
                CallbackIface cbi = null; 
                try {
                    cbi = (CallbackIface)MarvinModule.load("SuperatomSgroupCoords", null);
                } catch (SecurityException ex) {
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                if (cbi != null) {
                    // expand this and other superatom
                    cbi.callback("setMol",Thismol);
                    cbi.callback("setSgroupBonds",xbonds);
                    cbi.callback("setSgroupGraph",sgr);
                    cbi.callback("setOptions",calcMode);
                    cbi.callback("setOtherSgroup",otherGroup.getSgroupGraph());
                    cbi.callback("expandOther",this);
                }
            }

            // order is OK if ord[i]=i
            for (int i=0; i<sgr.getBondCount(); ++i) {
                Thismol.add(sgr.getBond(i));
            }

            for (int i=0; i<otherGroup.getSgroupGraph().getBondCount(); ++i) {
                Othermol.add(otherGroup.getSgroupGraph().getBond(i));
            }

            // Crossing bonds of each molecule are reinserted in ascending order of their recorded
            // indices, as in expand.
            for (int i=0; i<orderinds.length; ++i) {
                int bind = orderinds[i];
                Thismol.insertBond(bondinds[bind],xbonds[bind]);
            }

            for (int i=0; i<otherOrderinds.length; ++i) {
                int bind = otherOrderinds[i];
                Othermol.insertBond(otherBondinds[bind],otherXBonds[bind]);
            }
            
            for (int i=0; i<attachAtoms.length; ++i) {
                attachAtoms[i].valenceCheck(0);
            }            

            for (int i=0; i<otherGroup.attachAtoms.length; ++i) {
                otherGroup.attachAtoms[i].valenceCheck(0);
            }            

            setAttachAtoms(new MolAtom[0]);
            
            expandedState = true;            
            before = super.expand(calcMode);

            // mark the other sgroup expanded
            otherGroup.setAttachAtoms(new MolAtom[0]);
            otherGroup.expandedState = true;
        }
        
        return before;
    }

    /**
     * Returns the state of this sgroup.
     */
    public final boolean isExpanded() {
        return expandedState;
    }

    /**
     * Child groups are contracted first unless calcMode bit 4 is set, and only visible Expandable
     * children are contracted. This group then acts only if it is expanded: it binds the superatom
     * to the crossing atoms and removes the group atoms while recording their indices. Then come
     * the optional coordinate callback, the superatom's insertion at the earliest removed
     * position, and the bonds in their former order. An invisible group throws before anything
     * changes.
     */
    public final boolean contract(int calcMode)
        throws IllegalArgumentException {
        if (!isVisible())  {
            throw new IllegalArgumentException(
                    "cannot contract invisible group");
        }
        boolean before = false;
        if ((calcMode & 4) == 0) {
            // loop calls contract() on element that are Expandable
            // child Sgroups are contracted prior to super Sgroups !
            for (int i=0; i<getChildSgroupCount(); ++i) {
                Sgroup sgroup = getChildSgroup(i);
                if (sgroup instanceof Expandable && sgroup.isVisible()) {
                    before = ((Expandable)sgroup).contract(calcMode) || before;
                }
            }
        }                

        if (expandedState) {
            Molecule molecule = getParentMolecule();

            // Sorted crossing bonds and their atoms become attachAtoms before bind, so bond i
            // pairs with attachment atom i.
            MolBond[] bonds = findCrossingBonds();
            setAttachAtoms(getCrossingAtoms(bonds));

            superAtom.bind(attachAtoms,bonds);

            // remember the position of the atoms in the original mol
            // so they can be restored by expand
            int insindex = molecule.getAtomCount();
            // The array is reused when its length still matches the atom count and reallocated
            // otherwise.
            if (savedAtomIndices == null || savedAtomIndices.length != getAtomCount()) {
                savedAtomIndices = new int[getAtomCount()];
            }

            // Bond order before any removal; it is used below to put the crossing bonds and the
            // group's own bonds back in the same relative order.
            MolBond[] bondind = molecule.getBondArray();
            for(int i = 0; i < getAtomCount(); ++i) {
                MolAtom atom = getAtom(i);
                // An atom not in the molecule gives -1, which leaves insindex alone but is saved
                // and later makes expand fall back to plain insertion.
                int ioldpos = molecule.indexOf(atom);
                if (ioldpos >= 0 && ioldpos < insindex) {
                    insindex = ioldpos;
                }
                removeGroupedAtomInContract(atom,bonds);
                // in fact, we saved the index at this point after the removeGroupedAtom()
                // for one of the removed atoms in the sgoup. However since all the inner
                // atoms of the sgoup were removed after this one till the last one,
                // then when in expand() time insertAtom on the savedAtomIndices is
                // declared, the atoms are already available for insertion in the molecule
                savedAtomIndices[i] = ioldpos;

                // replace atom with this atom in all superior sgroups
                Sgroup parentSgroup = getParentSgroup();
                // Option 2 makes a SuperatomSgroup ancestor keep its attachAtoms unchanged, as its
                // replaceAtom shows.
                while (parentSgroup != null) {
                    parentSgroup.replaceAtom(atom,superAtom,2);
                    parentSgroup = parentSgroup.getParentSgroup();
                }
            }
            // The same coordinate module as in expand, without setOptions; a load failure returns
            // false after the atoms have already been removed.
            if (molecule.getDim() != 0 && (calcMode & 2) == 0) {
                CallbackIface cbi = null;
                try {
                    cbi = (CallbackIface)MarvinModule.load("SuperatomSgroupCoords", null);
                } catch (SecurityException ex) {
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                if (cbi != null) {
                    cbi.callback("setMol",molecule);
                    cbi.callback("setSgroupBonds",bonds);
                    cbi.callback("setSgroupGraph",sgroupGraph);
                    cbi.callback("contract",this);
                }
            }
            // The superatom is inserted only after all removals, so insindex refers to the
            // shortened atom list.
            molecule.insertAtom(insindex,superAtom);
            Sgroup parentSgroup = getParentSgroup();
            while (parentSgroup != null) {
                parentSgroup.add(superAtom);
                parentSgroup = parentSgroup.getParentSgroup();
            }

            for(int i = 0; i < bonds.length; ++i) {
                molecule.insertBondInOrder(bonds[i],bondind);
            }

            // The group's bonds are rebuilt and then sorted by the same bond snapshot as the
            // molecule.
            sgroupGraph.regenBonds();
            sgroupGraph.sortBondsAccordingTo(bondind);
            
            expandedState = false;
            // When this group changes state, the returned value is the base result; otherwise it
            // is the combined child result.
            before = super.contract(calcMode);
        }
        return before;
    }
    
    /**
     * If the atom being removed is the superatom of a nested SuperatomSgroup, that group's
     * attachment list is copied first and put back after removeGroupedAtom, so the nested group
     * ends with the list it had before.
     */
    private void removeGroupedAtomInContract(MolAtom atom,MolBond[] skip) {
        Molecule molecule = getParentMolecule();
        SuperatomSgroup subSgroup = null;
        if (atom instanceof SgroupAtom) {
            SgroupAtom sgAtom = (SgroupAtom)atom;
            Sgroup sg = sgAtom.getSgroup();
            if (sg instanceof SuperatomSgroup) {
                subSgroup = (SuperatomSgroup)sg;
            }
        }
        MolAtom[] savedAttachArr = subSgroup != null ? subSgroup.getAttachAtoms() : null;
        removeGroupedAtom(molecule,atom,skip,0);
        if (savedAttachArr != null) {
            subSgroup.setAttachAtoms(savedAttachArr);
        }
    }     

    /**
     * Fills bondind with each bond's molecule index (-1 if absent) and returns the positions
     * ordered by ascending index. For example, bondind {7,3,5} gives {1,2,0}: the first pass swaps
     * to {1,0,2}, and the second swaps to {1,2,0}.
     */
    private static int[] orderBonds(MolBond[] bonds,int[] bondind,MoleculeGraph molecule) {
        int[] ord = new int[bonds.length];
        for(int i = 0; i < ord.length; ++i) {
            ord[i] = i;
        }
        // store the index of each bond in the molecule,
        // then sort the order array by these indices

        for(int i = 0; i < bonds.length; ++i) {
            bondind[i] = molecule.indexOf(bonds[i]);
        }
        for(int i = 0; i < (bonds.length - 1); ++i) {
            for(int j = i + 1; j < bonds.length; ++j) {
                if(bondind[ord[j]] < bondind[ord[i]]) {
                    int n = ord[i];
                    ord[i] = ord[j];
                    ord[j] = n;
                }
            }
        }
        return ord;
    }

    /**
     * Returns whether the sgroup is contracted (collapsed).
     */
    public final boolean isContracted() {
        return !expandedState;
    }

    /**
     * Always false, while hasBrackets reports whether the group is expanded.
     */
    public boolean isBracketVisible() {
        return false;
    }

    /**
     * A null graph gives false. When contracted, only the superatom is looked for. When expanded,
     * every group atom must be present, and an empty group gives true.
     */
    public boolean isTotalSelected(MoleculeGraph mol) {
        if (mol == null) {
            return false;
        }
        if (!expandedState) {
            return mol.indexOf(superAtom) != -1;
        } else {
            int anum = getAtomCount();
            int i=0;
            while (i<anum && mol.indexOf(getAtom(i)) != -1) {
                ++i;
            }            
            return i==anum;
        }
    }

    /**
     * Child groups count as visible only while this group is expanded.
     */
    public boolean areChildSgroupsVisible() {
        return expandedState && super.areChildSgroupsVisible();
    }

    /**
     * Keeps the first atom in graph order for each attachment value 1, 2 and 3, so there are at
     * most three; values must stay within 0..3 because they index the four-slot array. For
     * example, values 2,1,2,3 yield the first 2, the 1 and the 3, which are then ordered by
     * sortAtoms.
     */
    public final MolAtom[] getLegalAttachAtoms() {
        MolAtom[] tmparr = new MolAtom[4];
        int cnt = 0;
        for (int i=0; i<sgroupGraph.getAtomCount(); ++i) {
            MolAtom atom = sgroupGraph.getAtom(i);
            int attachval = atom.getAttach();
            if (attachval != 0) {
                if (tmparr[attachval] == null) {
                    tmparr[attachval] = atom;
                    ++cnt;
                }
            }
        }
        MolAtom[] retval = new MolAtom[cnt];
        int m = 0;
        for (int k=0; k<tmparr.length; ++k) {
            if (tmparr[k] != null) {
                retval[m++] = tmparr[k];
            }
        }
        sortAtoms(retval,null);        
        return retval;
    }

    /**
     * Sorts the crossing bonds by their attachment atoms and reorders
     * them accordingly in the parent molecule.
     */
    public void sortXBonds() {
        // When contracted, attachAtoms is copied so that sorting does not reorder the field
        // itself.
        MolBond[] xbonds = findCrossingBonds();
        MolAtom[] xatoms = expandedState ? super.getCrossingAtoms(xbonds) :
                new MolAtom[attachAtoms.length];
        if (!expandedState) {
            System.arraycopy(attachAtoms,0,xatoms,0,xatoms.length);
        }
        sortAtoms(xatoms,xbonds);
        Molecule molecule = getParentMolecule();
        sortBondsInMol(molecule,xbonds);        
    }

    /**
     * Each molecule slot that holds any of the given bonds is overwritten with the next bond in
     * array order. The set of slots stays the same, but their contents follow the array. For
     * example, molecule [b0, x1, b2, x0] and array [x0, x1] give [b0, x0, b2, x1].
     */
    private static void sortBondsInMol(final MoleculeGraph molecule,
            final MolBond[] bonds) {
        int k = 0;
        int molbondcnt = molecule.getBondCount();
        for (int j=0; j<molbondcnt && k < bonds.length; ++j) {
            MolBond bond = molecule.getBond(j);
            int s = 0;
            while (s<bonds.length && bonds[s] != bond) {
                ++s;
            }
            if (s < bonds.length) {
                molecule.setBond(j,bonds[k]);
                ++k;
            }
        }
    }

    /**
     * For each position i, every later atom that ranks better than the current one is swapped in,
     * and its bond moves with it when a bond array is given, keeping atoms and bonds paired.
     */
    private static void sortAtoms(MolAtom[] atoms,MolBond[] bonds) {
        int len = atoms.length;
        for (int i=0; i<len-1; ++i) {
            MolAtom a1 = atoms[i];
            for (int j=i+1; j<len; ++j) {
                if (isBetterAPO(atoms[j],a1)) {
                    atoms[i] = atoms[j];
                    atoms[j] = a1;
                    a1 = atoms[i];
                    if (bonds != null) {
                        swap(bonds,i,j);
                    }
                }
            }
        }
    }
    
    /**
     * Ranks 1 first, then 2, then 3, then 0, which differs from isMoreLikelyAttachThan's order of
     * 1, 3, 2. An atom marked 1 counts as better even against another 1.
     */
    private static boolean isBetterAPO(MolAtom a1,MolAtom a2) {
        int a1a = a1.getAttach();
        int a2a = a2.getAttach();
        return (((a1a != 0) && (a2a == 0)) ||
                (a1a == 1) ||
                ((a1a == 2) && (a2a != 1)));
    }
    
    private static void swap(MolBond[] bonds,int i,int j) {
        MolBond bond = bonds[i];
        bonds[i] = bonds[j];
        bonds[j] = bond;
    }

    /**
     * Returns whether the given atom is a legal attachment atom,
     * i.e., whether the given atom is bound to any of the legal
     * attachment atoms of this sgroup.
     * @param a the atom about which it is checked whether it is
     *          attached to a legal attachment atom
     * @return whether the atom is legally attached
     */
    public final boolean isLegalAttachment(MolAtom a) {
        MolAtom[] atoms = getLegalAttachAtoms();
        boolean r = false;
        // Returns true at the first legal attachment atom bonded to a.
        for (int i=0; i<atoms.length && r==false; ++i) {
            if (atoms[i].isBoundTo(a)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true, if atom has apolar, lepto or ambiguous attachement, and
     * the atom is not used in any other attachment of this superatom
     * AND is not bonded to any atoms outside this superatom
     */
    public final boolean isFreeLegalAttachAtom(MolAtom atom) {
        int attach;
        attach=atom.getAttach();
        if(attach==0) return false;
        // An atom marked 3 may already have one external bond and one attachAtoms entry; any other
        // marked atom must have neither. For example, value 1 with no external bond and no entry
        // is free, and so is value 3 with one external bond and one entry.
        int outports=getExternalConnections(atom);
        if((outports==0) || ((outports == 1) && (attach==3))) {
            int i;
            int cnt=0;
            for(i=0;i<attachAtoms.length;i++)
            {
                if(attachAtoms[i]==atom)
                    cnt++;
            }
            if(((attach==3) && (cnt==1)) ||
                    cnt==0)
                return true;
        }
        return false;
    }

    /**
     * Counts the bonds of the atom whose other end, from getLigand, is not in this group.
     */
    public int getExternalConnections(MolAtom atom) {
        int outports = 0;
        for (int i=0; i<atom.getBondCount(); ++i) {
            int j = indexOf(atom.getLigand(i));
            if(j<0) ++outports;
        }
        return outports;
    }
    
    /**
     * The method returns those legal attachment atoms of the Sgroup's
     * graph which are free in the sense of isFreeLegalAttachAtom().
     */
    public final MolAtom[] getFreeLegalAttachAtoms() {
        // Non-free atoms are nulled out and the rest are compacted, keeping their order from
        // getLegalAttachAtoms.
        MolAtom[] a = getLegalAttachAtoms();
        int cnt=a.length;
        for(int i=0;i<a.length;i++) {
            if(!isFreeLegalAttachAtom(a[i])) {
                a[i]=null;
                cnt--;
            }
        }
        MolAtom[] r=new MolAtom[cnt];
        int j=0;
        for(int i=0;i<a.length;i++) {
            if(a[i]!=null) {
                r[j++]=a[i];
            }
        }
        return r;
    }

    /**
     * Copies the group into a new Molecule through the base class, then gives attachment values to
     * copied crossing atoms that lack one. A crossing atom with several crossing bonds gets 3;
     * other atoms get the next free value of 1 or 2. When this group is contracted, each newly
     * marked atom is added once to the copy's attachAtoms.
     */
    public Molecule createMolecule() {
        Molecule moridx = new Molecule();
        SuperatomSgroup newsuper = (SuperatomSgroup)super.createMolecule(moridx);
        
        MolAtom[] crossatoms = getCrossingAtoms(findCrossingBonds());
        boolean[] retrieved = new boolean[crossatoms.length];
        // mark the attachment values in use
        boolean[] bits = new boolean[4];
        for (int i=0; i<sgroupGraph.getAtomCount(); ++i) {
            bits[sgroupGraph.getAtom(i).getAttach()] = true;
        }
        // i is the first unused value among 1 and 2, else 3. For example, if 1 is in use and 2 is
        // not, i is 2; attachment values must lie in 0..3 to index bits.
        int i=bits[1] ? (bits[2] ? 3 : 2) : 1;
        // map the crossing atoms into the new molecule
        for (int k=0; k<crossatoms.length; ++k) {
            // Maps by index in this group, so the copy must keep the group's atom order.
            crossatoms[k] = newsuper.getAtom(indexOf(crossatoms[k]));
        }
        for (int k=0; k<crossatoms.length; ++k) {
            MolAtom atom = crossatoms[k];
            // Each distinct crossing atom is handled once; bondcnt counts how many crossing bonds
            // share it.
            if (!retrieved[k]) {
                retrieved[k] = true;
                int bondcnt = 1;
                for (int j=0; j<crossatoms.length; ++j) {
                    if (!retrieved[j] && crossatoms[j] == atom) {
                        retrieved[j] = true;
                        ++bondcnt;
                    }
                }
                // Atoms that already carry a value keep it.
                if (atom.getAttach() == 0) {
                    if (bondcnt > 1) {
                        atom.setAttach(3,newsuper);
                    } else if (i<=2) {
                        atom.setAttach(i,newsuper);
                        ++i;
                        // After 1 is used, i moves to 2, or jumps to 3 if 2 is taken, which stops
                        // further single-bond atoms from getting a value.
                        if(bits[i]) {
                            i=3;
                        }
                    }
                    // Only the contracted copy keeps attachment atoms.
                    if (!expandedState && atom.getAttach() != 0) {
                        boolean found = false;
                        for (int l=0; !found && l<newsuper.attachAtoms.length; ++l) {
                            found = (newsuper.attachAtoms[l] == atom);
                        }
                        if (!found) {
                            newsuper.addAttachAtom(atom);
                        }
                    }
                }
            }
        }
        return moridx;
    }

    protected void addAttachAtom(MolAtom atom) {
        MolAtom[] newattaches = new MolAtom[attachAtoms.length + 1];
        System.arraycopy(attachAtoms,0,newattaches,0,attachAtoms.length);
        newattaches[attachAtoms.length] = atom;
        setAttachAtoms(newattaches);        
    }

    /**
     * The given array becomes the internal one without copying.
     */
    private void setAttachAtoms(MolAtom[] newattaches) {
        attachAtoms = newattaches;
    }

    /**
     * Walks backwards so that shifting after a removal never skips an entry that is still to be
     * checked.
     */
    private void removeAttachAtomFromArray(MolAtom atom) {
        for (int i=attachAtoms.length-1; i>=0; --i) {
            if (attachAtoms[i] == atom) {
                removeAttachAtomFromArray(i);
            }
        }
    }

    /**
     * ind must lie in 0..length-1. The tail is shifted left in place and then copied into a
     * shorter array; for example, [a,b,c] at 1 becomes [a,c,c], then [a,c].
     */
    void removeAttachAtomFromArray(int ind) {
        int cnt = attachAtoms.length;
        if (ind < cnt - 1) {
            System.arraycopy(attachAtoms,ind+1,attachAtoms,ind,cnt-1-ind);
        }
        MolAtom[] newattaches = new MolAtom[cnt - 1];
        System.arraycopy(attachAtoms,0,newattaches,0,cnt - 1);
        setAttachAtoms(newattaches);
    }

    public final void replaceAtom(MolAtom orig,MolAtom subst,int cdeloptions) {
        super.replaceAtom(orig,subst,cdeloptions);
        // Option bit 2 leaves attachAtoms alone; contract uses it when swapping grouped atoms for
        // the superatom in ancestors.
        if (attachAtoms != null && (cdeloptions & 2) == 0) {
            for (int i=0; i<attachAtoms.length; ++i) {
                if (attachAtoms[i] == orig) {
                    attachAtoms[i] = subst;
                }
            }
        }
    }

    /**
     * When contracted, this makes every attachment entry the superatom itself, since
     * getCrossingAtoms returns it for every bond.
     */
    public final MolBond[] updateSgroupCrossings() {
        MolBond[] bonds = findCrossingBonds();
        setAttachAtoms(getCrossingAtoms(bonds));
        return bonds;
    }

    /**
     * Bit 1 of mode adds the group atoms' symbols; X marks expanded and C marks contracted.
     */
    public String toString(int mode) {
        String base = super.toString(0);
        if ((mode & 1) != 0) {
            return base + "["+this.getSubscript() + 
                    (isExpanded() ? ",X:" : ",C:") + ":" +
                    getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + "]";
        } else {
            return base + "["+this.getSubscript() + 
                    (isExpanded() ? ",X]" : ",C]");
        }
    }
    
    public final boolean setGUIStateRecursively(boolean guistate) throws IllegalArgumentException {
        boolean didit = super.setGUIStateRecursively(guistate);

        Sgroup sg = getParentSgroup();
        // A contracted group's superatom is added to each ancestor that lacks it.
        if (guistate && isContracted() && sg != null) {
            // Special handling -> need to add the superatom...
            while(sg != null)
            {
                if (sg.indexOf(superAtom) == -1) {
                    sg.add(superAtom);
                }
                sg = sg.getParentSgroup();
            }
        }
        return didit;
    }

    /**
     * Stream layout: version byte 1, attachment count and atoms, superatom, state, then the saved
     * index count and values, where null is written as 0; readObject reads the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(1); // version
        out.writeInt(attachAtoms.length);
        for(int i=0;i<attachAtoms.length;i++) {
            out.writeObject(attachAtoms[i]);
        }
        out.writeObject(superAtom);
        out.writeBoolean(expandedState);
                
        // v1
        int sz = savedAtomIndices!=null ? savedAtomIndices.length : 0;
        out.writeInt(sz);
        for (int i=0;i<sz;i++) {
            out.writeInt(savedAtomIndices[i]);
        }
    }
    
    /**
     * Versions above 1 are rejected, and version 0 streams carry no saved indices. A written count
     * of 0, from either a null or an empty array, leaves savedAtomIndices null.
     */
    private void readObject(ObjectInputStream in) 
        throws ClassNotFoundException,IOException {
        byte version = in.readByte();
        if (version > 1) {
            throw new IOException("Cannot deserialize superatom Sgroup with "+
                    "future version ("+version+")");
        }
        int len=in.readInt();
        attachAtoms=new MolAtom[len];
        for(int i=0;i<len;i++) {
            attachAtoms[i]=(MolAtom)in.readObject();
        }
        superAtom=(SgroupAtom)in.readObject();
        expandedState=in.readBoolean();
        
        if (version > 0) {
            int sz = in.readInt();
            if (sz>0) {
                savedAtomIndices = new int[sz];
                for (int i=0;i<sz;i++) {
                    savedAtomIndices[i] = in.readInt();
                }
            }
        }        
    }
    
}
