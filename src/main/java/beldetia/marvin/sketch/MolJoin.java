/*
 * Finds where a structure being placed (other) meets a target molecule and then performs that
 * join. The constructor does all the finding. findPrimary pairs a target atom with a nearby atom
 * of other, using screen coordinates produced by the given transform. A BondMerger then aligns
 * other onto that pair, and findSecondary collects further target/other atom pairs that overlap
 * within mergeDistance. Finally corruption() lists bonds that lie too close to an atom. The fields
 * primary, secondary, corrupt, atoms, bonds and transformedOther are filled by the constructor and
 * read later by hilitJoins, which paints the result, and join, which merges atoms, fuses documents
 * and repairs aromaticity and hydrogens.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class for finding and storing one or more joins and/or corruptions.
 */
public class MolJoin implements Serializable {
    
    private static final long serialVersionUID = 1880834186820654343L;
    
    /**
     * Aromatizes bonds after join if aromaticity is restored.
     */
    public static final int AROMATIC = 1;
    /**
     * Automatically adjusts the hydrogen atoms of the connecting atoms.
     */
    public static final int AUTOH = 2;
    /**
     * Join option: bond.
     */
    public static final int BOND = 4;
    /**
     * Do not merge the joined atoms into the Sgroups of the molecule being merged into.
     */
    public static final int LOCAL_MERGE = 8;
    /**
     * Template join mode.
     */
    public static final int TEMPLATE = 16;
    /**
     * The simplest form of joining: no second primary join pair is searched.
     */    
    public static final int SIMPLE_MERGE = 0x20;

    /**
     * Molecule that receives the join; merge and join change its atoms, bonds and Sgroups in
     * place.
     */
    private Molecule target;
    /**
     * Structure being placed; merged atoms and spoiled bonds are removed from it, and its
     * coordinates are overwritten with the aligned ones before merging.
     */
    private MoleculeGraph other;
    /**
     * Copy of other moved by the BondMerger transform in findSecondary, with the same atom order
     * as other so atoms can be matched by index; when no primary join exists the constructor
     * points it at other itself.
     */
    private MoleculeGraph transformedOther = null;
    
    /**
     * Target atoms not belonging to other that are still join candidates; findPrimary fills it,
     * and findSecondary removes each atom that gets paired or that is a primary atom.
     */
    private List<MolAtom> atoms = new ArrayList<MolAtom>();
    /**
     * Target bonds not belonging to other; corruption tests the atoms of other against these.
     */
    private List<MolBond> bonds = new ArrayList<MolBond>();
    /**
     * Primary join as flat pairs (target atom, other atom), of length 2 or 4, or null when nothing
     * was found; with an exact atom both members of the pair are the same object.
     */
    private MolAtom[] primary;
    /**
     * Secondary pairs in the same (target atom, other atom) layout, set by findSecondary only when
     * at least one overlap was found, otherwise null.
     */
    private MolAtom[] secondary;
    /**
     * Bonds that would be crossed by the placed structure; null rather than empty when there are
     * none.
     */
    private MolBond[] corrupt;
    /**
     * Threshold radius for secondary pairing (compared squared) and for corruption, and the ring
     * size used when highlighting secondary pairs.
     */
    private double mergeDistance;
    /**
     * Bit mask tested for SKIP_H by isSkipped and for SIMPLE_MERGE in findPrimary.
     */
    private int theFindOptions;
    
    /**
     * Selectors for changeProperty: CMD_SUM adds two query values and CMD_MIN picks one of them.
     */
    private static final int CMD_SUM = 0;
    private static final int CMD_MIN = 1;

    /**
     * Bit for the find options; it has the same value as AROMATIC, so which meaning applies
     * depends on the method that receives the mask.
     */
    public static final int SKIP_H = 1;

    /**
     * Constructor.
     *
     * @param t             the target molecule
     * @param mg            the molecule to be appended or corrupted
     * @param scrDist       the screen distance
     * @param scrBondlength the merge distance
     * @param exactAtom     the atom given as primary join (may be null)
     * @param trs           transformation
     */
    public MolJoin(Molecule t, MoleculeGraph mg, double scrDist, double scrBondlength, MolAtom exactAtom,
                   CTransform3D trs) {
        // Hydrogens are skipped only when other has more than one atom, so that a single hydrogen
        // being placed can still be found as a join partner.
        this(t, mg, scrDist, scrBondlength, exactAtom, trs, (mg.getAtomCount() > 1) ? SKIP_H : 0);
    }

    /**
     * Constructor.
     *
     * @param target        the target molecule
     * @param other         the molecule to be appended or corrupted
     * @param scrDist       the screen distance
     * @param scrBondlength the merge distance
     * @param exactAtom     the atom given as primary join (may be null)
     * @param trs           transformation
     * @param findOption    finding option
     */
    public MolJoin(Molecule target, MoleculeGraph other, double scrDist, double scrBondlength, MolAtom exactAtom,
                   CTransform3D trs, int findOption) {

        // Local list, distinct from the secondary field, of every atom taking part in a join;
        // corruption skips these. It stays empty when no primary join exists.
        List<MolAtom> secondary = new ArrayList<MolAtom>();

        this.target = target;
        this.other = other;
        this.mergeDistance = scrBondlength;
        this.theFindOptions = findOption;

        // Must run first: it fills atoms and bonds and sets primary, which everything below
        // depends on.
        findPrimary(scrDist, exactAtom, trs);

        // Without a primary join no alignment happens, so other is used untransformed and every
        // atom of the target union that canMerge accepts becomes a candidate again.
        if (primary == null) {
            transformedOther = other;
            MoleculeGraph otherGraph = target.getGraphUnion();
            atoms = getAtomList(otherGraph);
            bonds = getBondList(otherGraph);

            // Iterating backwards lets removals happen without shifting the indices still to be
            // visited.
            for (int i = atoms.size() - 1; i >= 0; --i) {
                if (!canMerge(atoms.get(i), other)) {
                    atoms.remove(i);
                }
            }
        } else {
            MolAtom a1 = primary[0];
            MolAtom a2 = primary[1];

            BondMerger bm;
            // Two primary pairs give the BondMerger two anchor points, so it can fix orientation
            // as well as position; a single pair anchors one point only.
            if (primary.length == 4) {
                MolAtom a3 = primary[2];
                MolAtom a4 = primary[3];

                bm = new BondMerger(new MolAtom[] {a1, a3}, new MolAtom[] {a2, a4}, trs);
            } else {
                bm = new BondMerger(a1, a2, trs);
            }

            // findSecondary also builds transformedOther and sets the secondary field; the
            // returned list is extended here with the primary atoms.
            secondary = findSecondary(bm);

            for (int index = 0; index < primary.length; ++index) {
                secondary.add(primary[index]);
            }
        }

        List<MolBond> toCorruption = new ArrayList<MolBond>();
        // Both graphs have the same atom and bond order, so geometry is read from the transformed
        // copy while the objects at the same index in the original are the ones reported.
        MoleculeGraph other1 = this.transformedOther.getGraphUnion();
        MoleculeGraph other2 = this.other.getGraphUnion();

        // The first pass tests the aligned atoms of other against target bonds; the second tests
        // target atoms against the aligned bonds of other and reports the matching original bonds.
        corruption(getAtomList(other1), bonds, getAtomList(other2), bonds, toCorruption, secondary);
        corruption(atoms, getBondList(other1), atoms, getBondList(other2), toCorruption, secondary);

        int len2;
        // corrupt is allocated only when at least one bond was found, so callers see null, never
        // an empty array.
        if ((len2 = toCorruption.size()) != 0) {
            toCorruption.toArray(corrupt = new MolBond[len2]);
        }
    }

    /**
     * A pair is accepted when both atoms exist, the R-group check passes, and the atoms are in
     * different fragments or allowJoin permits the distance. Both pairs accepted gives a 4-element
     * primary, one gives 2, and none leaves primary unchanged.
     */
    private void setPrimary(MolAtom a1, MolAtom a2, MolAtom a3, MolAtom a4, double scrDist) {

        boolean firstJoinOk = (a1 != null && a2 != null && checkRgroupConnections(a1, a2)
                               && (!inSameFragment(a1, a2) || allowJoin(a1, a2, scrDist)));

        boolean secondJoinOk = (a3 != null && a4 != null && checkRgroupConnections(a1, a2)
                                && (!inSameFragment(a3, a4) || allowJoin(a3, a4, scrDist)));


        if (firstJoinOk && secondJoinOk) {
            primary = new MolAtom[4];
            primary[0] = a1;
            primary[1] = a2;
            primary[2] = a3;
            primary[3] = a4;
        } else if (firstJoinOk) {
            primary = new MolAtom[2];
            primary[0] = a1;
            primary[1] = a2;
        } else if (secondJoinOk) {
            primary = new MolAtom[2];
            primary[0] = a3;
            primary[1] = a4;
        }
    }

    /**
     * Returns false if the R-group attachment atoms together already have two or more bonds.
     */
    private boolean checkRgroupConnections(MolAtom a1, MolAtom a2) {
        // Applies only when both atoms have an attachment point order and one of them has atomic
        // number 138; the pair then passes only if their bond counts add up to less than 2, e.g. 1
        // + 0 passes and 1 + 1 fails.
        if (a1.getRgroupAttachmentPointOrder() != -1
                && a2.getRgroupAttachmentPointOrder() != -1
                && (a1.getAtno() == 138 || a2.getAtno() == 138)) {
            return a1.getBondCount() + a2.getBondCount() < 2;
        }
        return true;
    }

    /**
     * Performs both the merging (by bond-merger and / or local merge) and optimized
     * merging of Sgroups if needed. The resulting "surviving" atoms are returned.
     * @param activeFragMol the selection of the active fragment
     * @param mg the active fragment
     * @param opt join options
     * @return the surviving atoms
     */
    private List<MolAtom> merge(SelectionMolecule activeFragMol, MoleculeGraph mg, int opt) {
        // Processes the primary pairs first (f = 0) and then the secondary pairs (f = 1). Each
        // pair is either handled by one of two single-bond special cases or merged atom by atom,
        // and Sgroup membership and the selection are updated as it goes.
        List<MolAtom> mergedAtoms = new ArrayList<MolAtom>();

        for (int f = 0; f < 2; f++) {
            MolAtom[] atoms = (f == 0) ? primary : secondary;
            if (atoms == null) {
                continue;
            }

            // Before a cross-fragment primary merge the aligned coordinates are copied into other
            // by atom index, which relies on transformedOther being an index-aligned copy.
            if (f == 0 && !inSameFragment(atoms[0], atoms[1])) {
                /*
                 * f > 0 doesn't need to change "other" coords, since
                 * the secondary bond merger already took care of that.
                 */
                MoleculeGraph g = other.getGraphUnion();
                MoleculeGraph h = transformedOther.getGraphUnion();

                for (int i = 0; i < g.getAtomCount(); ++i) {
                    MolAtom b = h.getAtom(i);
                    g.getAtom(i).setLocation(b.getLocation());
                }
            }

            // Case where both other and the active fragment are one bond and both primary partners
            // in other have atomic number 0: the bond is rebuilt between the two target atoms
            // atoms[0] and atoms[2] with the flags of the placed bond, instead of merging atoms.
            if (other.getAtomCount() == 2 && other.getBondCount() == 1
                && activeFragMol.getAtomCount() == 2 && activeFragMol.getBondCount() == 1
                && atoms.length == 4 && atoms[1].getAtno() == 0 && atoms[3].getAtno() == 0) {
                MolBond bondToMerge = other.getBond(0);
                MolBond newBond = new MolBond(atoms[0], atoms[2], bondToMerge.getFlags());

                activeFragMol.removeAll();


                // An equal bond already in target is replaced in its slot; otherwise the new bond
                // is appended.
                int ix1 = target.indexOf(newBond);
                if (ix1 < 0) {
                    target.add(newBond);
                } else {
                    target.setBond(ix1, newBond);
                }

                MolAtom a1 = newBond.getAtom1();
                MolAtom a2 = newBond.getAtom2();
                if (!mergedAtoms.contains(a1)) {
                    mergedAtoms.add(a1);
                }
                if (!mergedAtoms.contains(a2)) {
                    mergedAtoms.add(a2);
                }
                if (isSgroupRemovable(newBond, target)) {
                    ungroupSgroupOf(newBond, target);
                }
                // The selection is reset to exactly the new bond and its two end atoms.
                activeFragMol.add(newBond.getAtom1());
                activeFragMol.add(newBond.getAtom2());
                activeFragMol.add(newBond);
            } else if (other.getAtomCount() == 2 && other.getBondCount() == 1
                       && activeFragMol.getAtomCount() == 2 && activeFragMol.getBondCount() == 1
                       && atoms.length == 2 && atoms[0].getAttach() != 0 && atoms[1].getAtno() == 0
                       && !target.contains(other.getBond(0).getOtherAtom(atoms[1]))) {
                MolBond bondToMerge = other.getBond(0);
                MolAtom atomToBind = other.getBond(0).getOtherAtom(atoms[1]);

                // The old bond leaves other, and a new bond with the same flags links atoms[0] to
                // the far atom; the atomic number 0 atom is not added to target.
                other.removeBond(bondToMerge);
                activeFragMol.removeAll();

                bondToMerge = new MolBond(atoms[0], atomToBind, bondToMerge.getFlags());
                target.add(atomToBind);
                target.add(bondToMerge);
            } else {
                // General path: each pair is merged by merge(MolAtom, MolAtom, MoleculeGraph),
                // whose return value may be either atom of the pair.
                for (int t = 0; t < atoms.length; t += 2) {
                    MolAtom ap = atoms[t];
                    MolAtom g = atoms[t + 1];

                    MolAtom surviving = merge(ap, g, mg);

                    // When both atoms have atomic number 137, every member of the dropped atom's
                    // multicenter Sgroup moves into the survivor's multicenter Sgroup, and the
                    // emptied group is ungrouped.
                    if (ap.getAtno() == 137 && g.getAtno() == 137) {
                        MolAtom merged = (surviving == ap) ? g : ap;

                        MulticenterSgroup survivingMultiGroup = target.findContainingMulticenterSgroup(surviving);
                        MulticenterSgroup mergedMultiGroup = target.findContainingMulticenterSgroup(merged);
                        for (int i = 0; i < mergedMultiGroup.getAtomCount(); ++i) {
                            survivingMultiGroup.add(mergedMultiGroup.getAtom(i));
                        }
                        target.ungroupSgroup(mergedMultiGroup);
                    }
                    
                    // The vanished atom leaves the selection and the survivor joins it, together
                    // with each survivor bond whose other end is already selected, so that bonds
                    // between selected atoms stay selected.
                    if (ap != g) {
                        activeFragMol.removeAtom((surviving == ap) ? g : ap);
                        if (!activeFragMol.contains(surviving)) {
                            activeFragMol.add(surviving);
                        }
                        for (int i = 0; i < surviving.getBondCount(); ++i) {
                            MolBond b = surviving.getBond(i);
                            if (!activeFragMol.contains(b) && activeFragMol.contains(b.getOtherAtom(surviving))) {
                                activeFragMol.add(b);
                            }
                        }
                    }

                    // Looked up before mergeToSgroup so that the same Sgroup is both extended and
                    // then used for the attachment check below.
                    Sgroup selectedGroup = target.findSmallestSgroupContaining(surviving);

                    mergeToSgroup(surviving, target, selectedGroup, opt);
                    if (!mergedAtoms.contains(surviving)) {
                        mergedAtoms.add(surviving);
                    }

                    // For a superatom Sgroup (type 0), a survivor that is still a free legal
                    // attachment atom keeps its Sgroup intact.
                    boolean correctAttachment = ((selectedGroup != null
                                                  && selectedGroup.getType() == 0)
                                                 ? ((SuperatomSgroup) selectedGroup)
                                                 .isFreeLegalAttachAtom(surviving) : false);

                    Sgroup[] groupsToUngroup;
                    // Nothing is ungrouped for the trivial self-pair of an exact-atom join (ap ==
                    // g, a single pair and no secondary pairs); any other pair ungroups the
                    // removable Sgroups around the survivor.
                    if (!correctAttachment
                        && ((groupsToUngroup = getRemovableSgroups(surviving, target)) != null)
                        && (ap != g || atoms.length != 2 || secondary != null)) {
                        ungroupSgroupOf(target, groupsToUngroup);
                    }
                }
            }
        }

        return mergedAtoms;
    }

    /**
     * Performs both the merging (by bond-merger and / or local merge) and optimized
     * merging of Sgroups if needed for template joins. The resulting "surviving" atoms are returned.
     * @param activeFragMol the selection of the active fragment
     * @param mg the active fragment
     * @param opt join options
     * @return the surviving atoms
     */
    private List<MolAtom> mergeTemplate(SelectionMolecule activeFragMol, MoleculeGraph mg, int opt) {
        // Same flow as merge, with three differences: coordinates are always copied for the
        // primary pass, each atom merge runs on a clone of the active fragment, and there is
        // neither multicenter handling nor the superatom attachment check before ungrouping.
        List<MolAtom> mergedAtoms = new ArrayList<MolAtom>();

        for (int f = 0; f < 2; f++) {
            MolAtom[] atoms = (f == 0) ? primary : secondary;
            if (atoms == null) {
                continue;
            }

            if (f == 0) {
                /*
                 * f > 0 doesn't need to change "other" coords, since
                 * the secondary bond merger already took care of that.
                 */
                MoleculeGraph g = other.getGraphUnion();
                MoleculeGraph h = transformedOther.getGraphUnion();

                for (int i = 0; i < g.getAtomCount(); ++i) {
                    MolAtom b = h.getAtom(i);
                    g.getAtom(i).setLocation(b.getLocation());
                }
            }

            if (other.getAtomCount() == 2 && other.getBondCount() == 1
                && activeFragMol.getAtomCount() == 2 && activeFragMol.getBondCount() == 1
                && atoms.length == 4 && atoms[1].getAtno() == 0 && atoms[3].getAtno() == 0) {
                MolBond bondToMerge = other.getBond(0);
                MolBond newBond = new MolBond(atoms[0], atoms[2], bondToMerge.getFlags());

                activeFragMol.removeAll();


                int ix1 = target.indexOf(newBond);
                if (ix1 < 0) {
                    target.add(newBond);
                } else {
                    target.setBond(ix1, newBond);
                }

                MolAtom a1 = newBond.getAtom1();
                MolAtom a2 = newBond.getAtom2();
                if (!mergedAtoms.contains(a1)) {
                    mergedAtoms.add(a1);
                }
                if (!mergedAtoms.contains(a2)) {
                    mergedAtoms.add(a2);
                }
                if (isSgroupRemovable(newBond, target)) {
                    ungroupSgroupOf(newBond, target);
                }
                activeFragMol.add(newBond.getAtom1());
                activeFragMol.add(newBond.getAtom2());
                activeFragMol.add(newBond);
            } else if (other.getAtomCount() == 2 && other.getBondCount() == 1
                       && activeFragMol.getAtomCount() == 2 && activeFragMol.getBondCount() == 1
                       && atoms.length == 2 && atoms[0].getAttach() != 0 && atoms[1].getAtno() == 0
                       && !target.contains(other.getBond(0).getOtherAtom(atoms[1]))) {
                MolBond bondToMerge = other.getBond(0);
                MolAtom atomToBind = other.getBond(0).getOtherAtom(atoms[1]);

                other.removeBond(bondToMerge);
                activeFragMol.removeAll();

                bondToMerge = new MolBond(atoms[0], atomToBind, bondToMerge.getFlags());
                target.add(atomToBind);
                target.add(bondToMerge);
            } else {
                for (int t = 0; t < atoms.length; t += 2) {
                    MolAtom ap = atoms[t];
                    MolAtom g = atoms[t + 1];

                    // The clone means replaceAtom updates a throwaway copy, so the active fragment
                    // passed in keeps its original atom slots.
                    MolAtom surviving = merge(ap, g, (MoleculeGraph) mg.clone());

                    if (ap != g) {
                        activeFragMol.removeAtom((surviving == ap) ? g : ap);
                        if (!activeFragMol.contains(surviving)) {
                            activeFragMol.add(surviving);
                        }
                        for (int i = 0; i < surviving.getBondCount(); i++) {
                            MolBond b = surviving.getBond(i);
                            if (!activeFragMol.contains(b) && activeFragMol.contains(b.getOtherAtom(surviving))) {
                                activeFragMol.add(b);
                            }
                        }
                    }

                    Sgroup selectedGroup = target.findSmallestSgroupContaining(surviving);

                    mergeToSgroup(surviving, target, selectedGroup, opt);
                    if (!mergedAtoms.contains(surviving)) {
                        mergedAtoms.add(surviving);
                    }

                    Sgroup[] groupsToUngroup;
                    if (((groupsToUngroup = getRemovableSgroups(surviving, target)) != null)
                        && (ap != g || atoms.length != 2 || secondary != null)) {
                        ungroupSgroupOf(target, groupsToUngroup);
                    }
                }
            }
        }

        return mergedAtoms;
    }
    
    /**
     * Grows the given Sgroup across the bonds of the survivor. This happens only for Sgroup types
     * 2, 13, 8 and 9, and not at all when LOCAL_MERGE is set or there is no Sgroup. Neighbours
     * that are in no Sgroup are added to the group and to all of its ancestors, and the method
     * then recurses from each of them.
     */
    private void mergeToSgroup(MolAtom surviving, Molecule target, Sgroup group, int opt) {
        if (group == null || (opt & LOCAL_MERGE) != 0) {
            return;
        }
        if (group.getType() != 2 && group.getType() != 13
            && group.getType() != 8 && group.getType() != 9) {
            return;
        }
        for (int j = 0; j < surviving.getBondCount(); ++j) {
            MolBond b = surviving.getBond(j);
            MolAtom otherAtom = (surviving == b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            // A contracted neighbour brings its whole superatom Sgroup in as a child of the group.
            if( otherAtom instanceof SgroupAtom){
                SuperatomSgroup otherGroup = ((SgroupAtom)otherAtom).getSgroup();
                group.addChildSgroup(otherGroup);
            }
            Sgroup s = target.findSgroupContaining(otherAtom);

            if (s == null) {
                /*
                 * A new merge creates a fictitious dummy atom in a bond and this bond
                 * is expected to be attached onto the fragment to be merged. The merged fragment
                 * still has this fictitious link atom and it shouldn't be added to the Sgroup
                 */
                if(otherAtom.getAtno()!=(MolAtom.numOf("*"))) group.add(otherAtom);
                // Ancestors receive the neighbour even when the group itself skipped a star atom,
                // and the recursion still continues from it.
                Sgroup parentAncestor = group;
                while((parentAncestor = parentAncestor.getParentSgroup()) != null) {
                    parentAncestor.add(otherAtom);
                }
                mergeToSgroup(otherAtom, target, group, opt);
            }

        }

        // Types other than 2 get their bracket coordinates regenerated; the type of the first
        // bracket is used, so such a group is expected to have at least one bracket.
        if (group.getType() != 2) {
            MBracket td = (MBracket) group.getBrackets().get(0);
            CleanUtil.generateBracketCoords(group, td.getType());
        }
    }

    /**
     * Returns the removeable Sgroups that include the specified Sgroup atom.
     *
     * @param a      the specified atom
     * @param target the specified molecule
     * @return the removeable Sgroups that include the specified Sgroup atom. Returns null,
     * if no removeable Sgroup contains the specified atom.
     */
    public static Sgroup[] getRemovableSgroups(MolAtom a, Molecule target) {
        // Walks from the smallest Sgroup holding the atom up through its parents, stopping at the
        // first ancestor that no longer contains the atom, and keeps the removable ones in
        // smallest-first order. The result is null, never an empty array, when none qualify.
        Sgroup smallest = target.findSmallestSgroupContaining(a);
        if (smallest != null) {
            List<Sgroup> l = new ArrayList<Sgroup>();

            for (Sgroup act = smallest;
                 (act != null) && (act.indexOf(a) >= 0);
                 act = act.getParentSgroup()) {

                if (isRemovable(act, a)) {
                    l.add(act);
                }
            }
            if (l.size() == 0) {
                return null;
            }
            Sgroup[] v1 = new Sgroup[l.size()];
            l.toArray(v1);
            return v1;
        }
        return null;
    }

    /**
     * Returns true if the specified Sgroup is removable and, for a superatom Sgroup,
     * the external connections of the atom exceed its attachment limit.
     *
     * @param s the specified Sgroup
     * @param a the specified atom
     * @return true if the Sgroup can be removed
     */
    private static boolean isRemovable(Sgroup s, MolAtom a) {
        // A superatom Sgroup (type 0) is also removable only when the atom has more external
        // connections than its attach value allows. Attach 1 or 2 allows 1 and attach 3 allows 2,
        // so attach 3 with 2 external connections keeps the group while 3 connections make it
        // removable; any other attach value allows 0.
        if (s.getType() == 0) {
            int external = ((SuperatomSgroup) s).getExternalConnections(a);

            int attachLimit;
            switch (a.getAttach()) {

            case 1:
            case 2:
                attachLimit = 1;
                break;

            case 3:
                attachLimit = 2;
                break;

            default:
                attachLimit = 0;
                break;
            }

            return (s.isRemovable() && (external > attachLimit));
        } else {
            return s.isRemovable();
        }
    }

    /**
     * Returns true if the Sgroups containing the end atoms of the bond are removable.
     *
     * @param b  mergeable bond
     * @param target the specified molecule
     */
    public static boolean isSgroupRemovable(MolBond b, Molecule target) {
        // True when neither end is in an Sgroup; otherwise every Sgroup containing an end atom
        // must report itself removable.
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();

        Sgroup s1 = target.findSgroupContaining(a1);
        Sgroup s2 = target.findSgroupContaining(a2);

        if (s1 == null && s2 != null) {
            return s2.isRemovable();
        } else if (s1 != null && s2 == null) {
            return s1.isRemovable();
        } else if (s1 == null && s2 == null) {
            return true;
        } else {
            return (s1.isRemovable() && s2.isRemovable());
        }
    }
    /**
     * Merge attributes of <CODE>src</CODE> and <CODE>dst</CODE>.
     */
    private static void mergeAtomData(MolAtom dst, MolAtom src) {
        // Copies the merge-relevant data of src onto dst, which survives. Location is always taken
        // over and implicit hydrogens are cleared. Then the atom map, charge and electron state,
        // query properties, alias, extra label, attach value, element data, query string and
        // stereo group are combined according to the rules below.
        if (src == null || src == dst) {
            return;
        }

        int dstno = dst.getAtno();
        int srcno = src.getAtno();
        int map = src.getAtomMap();
        // hasmap is true when src has no map (0) or dst can take one.
        boolean hasmap = !(map != 0 && !dst.isMappable());

        dst.setLocation(src.getLocation());
        dst.setImplicitHcount(0);

        // Atomic numbers 209 and 210 transfer only location, cleared implicit hydrogens and the
        // map, and then stop.
        if (srcno == 209 || srcno == 210) {
            if (hasmap) {
                dst.setAtomMap(map);
            }
            return;
        }

        // An existing nonzero map on dst is never overwritten.
        if (hasmap && dst.getAtomMap() == 0) {
            dst.setAtomMap(map);
        }

        String dstquery = dst.getQuerystr();
        String query = src.getQuerystr();
        boolean dstHadQueryProp = dst.hasQProps();
        // An unbonded src with atomic number 131 and a query string counts as 0 from here on, so
        // its atomic number is not copied and dst keeps its element.
        if (srcno == 131 && query != null && src.getBondCount() == 0) {
            srcno = 0; // for query property, so we do not store atom number
        }
        if (dstquery != null) {
            dstquery = dst.getQuerystr();
        }

        if (query != null) {
            query = src.getQuerystr();
        }
        
        // Charge, electron and radical state are not combined into a contracted Sgroup atom.
        if( ! (dst instanceof SgroupAtom) ) {
            mergeElectronShellProperties(dst, src);
        }

        // A src with a real element wipes the query properties of dst first, so only those of src
        // remain; an element-less src adds to what dst already has.
        if( srcno != 0 ) dst.clearQProps();
        addPropsOf(dst, src);

        String alias = src.getAliasstr();
        if (alias != null && alias.length() != 0) {
            dst.setAliasstr(alias);
        }

        String extLabel = src.getExtraLabel();
        if (extLabel != null && extLabel.length() != 0) {
            dst.setExtraLabel(extLabel);
        }

        // The attach value of dst wins when it is set; otherwise that of src is taken.
        if (dst.getAttach() == 0) {
            dst.setAttach(src.getAttach());
        }
        if (srcno != 0) {
            dst.setAtno(srcno);
            dst.setRgroup(src.getRgroup());
            dst.setMassno(src.getMassno());
            dst.setList(src.getList());
        }

        boolean dstQueryExist = dstquery != null;

        // A query string is copied only when dst had none, and only if src is a bare query atom
        // (atomic number 0, uncharged, without query properties or bonds) or dst was atomic number
        // 0 with no query properties of its own.
        if (!dstQueryExist && query != null) {
            // 'dstHadQueryProp' in the condition prevents
            // query properties from disappearing
            if ((srcno == 0 && src.getCharge() == 0 && !src.hasQProps() && src.getBondCount() == 0)
                || (dstno == 0 && dstHadQueryProp == false)) {
                
                dst.setQuerystr(query);
            }
        }

        // A stereo group from an element-less src toggles: if dst already has the same type and
        // number it resets to type 0, number 1; otherwise it takes the values of src.
        int srcsgt = src.getStereoGroupType();
        if (srcno == 0 && srcsgt != 0) {
            int srcsgn = src.getStereoGroupNumber();

            if (dst.getStereoGroupType() == srcsgt && dst.getStereoGroupNumber() == srcsgn) {
                dst.setStereoGroupType(0);
                dst.setStereoGroupNumber(1);
            } else {
                dst.setStereoGroupType(srcsgt);
                dst.setStereoGroupNumber(srcsgn);
            }
        }
    }
    
    /**
     * Combines charge, electron property, radical and flag bit 0x10000 of src into dst. The
     * charges are added, with the charge of dst ignored when src has atomic number 134. Example:
     * src +1, dst -1 gives 0.
     */
    private static void mergeElectronShellProperties(MolAtom dst, MolAtom src) {
        int dstno = dst.getAtno();
        int srcno = src.getAtno();
        int srcCharge = src.getCharge();
        int dstCharge = (srcno == 134) ? 0 : dst.getCharge();
        int srcRadical = src.getRadical();
                
        boolean queryElement = (srcno == 0 && src.getBondCount() == 0);

        boolean onlyCharge = (queryElement && src.hasQProps() == false
                && src.getValenceProp() == 0 && srcRadical == 0 && srcCharge != 0);
        boolean onlyQProps = (queryElement && src.hasQProps() == true
                && src.getValenceProp() == 0 && srcRadical == 0 && srcCharge == 0);

        boolean onlyChargeChanged = (queryElement && src.hasQProps() == false
                && src.getValenceProp() == 0 && srcRadical == 0 && srcCharge == 0);
        
        
        // Example with srcno 134: src -1, dst +2 gives -1, because dstCharge was forced to 0.
        dst.setCharge(srcCharge + dstCharge);

        // Incrementer.
        if (srcCharge == 0 && onlyCharge == false && onlyQProps == false && onlyChargeChanged == false
            && src.getElectronProp() != -2) {
            // Electron property -1 of src steps dst through 0..4 cyclically, and -3 on dst counts
            // as 0 first. Example: dst 4 gives (4 + 1) % 5 = 0 and dst -3 gives 1; a nonnegative
            // src value is simply copied.
            int newECharge = dst.getElectronProp();
            if (src.getElectronProp() == -1) {
                if (dst.getElectronProp() == -3) {
                    newECharge = 0;
                } else {
                    newECharge = dst.getElectronProp();
                }
                newECharge = (newECharge + 1) % 5;
            } else if (src.getElectronProp() >= 0) {
                newECharge = src.getElectronProp();
            }
            dst.setElectronProp(newECharge);
        }

        // Radical incrementer.
        if (srcCharge == 0 && onlyCharge == false && onlyQProps == false && onlyChargeChanged == false) {
            // Electron property -2 of src flips the radical of dst between 0 and 1; -3, or a src
            // with a real element, copies the radical of src.
            if (src.getElectronProp() == -2) {
                dst.setRadical((dst.getRadical() + 1) % 2);
            } else if (src.getElectronProp() == -3 || srcno != 0) {
                dst.setRadical(srcRadical);
            }
        }

        // Bit 0x10000 is kept if either atom has it, unless both atoms have real elements and
        // neither is a query atom; setFlags with a mask writes only that bit.
        int flag65536 = (dst.getFlags() | src.getFlags()) & 0x10000;
        if (dstno != 0 && srcno != 0 && !dst.isQuery() && !src.isQuery()) {
            flag65536 = 0;
        }
        dst.setFlags(flag65536, 0x10000);
    }
    
    /**
     * Combines the query properties of src into dst. H, v, X, R, rb, s, D and h are summed, while
     * r is combined with CMD_MIN, which keeps the larger value. Aromaticity and remote aromaticity
     * ("u") follow their own rules.
     */
    private static void addPropsOf(MolAtom dst, MolAtom src) {
        changeProperty("H", src, dst, CMD_SUM);
        changeProperty("v", src, dst, CMD_SUM);
        changeProperty("X", src, dst, CMD_SUM);
        changeProperty("R", src, dst, CMD_SUM);
        changeProperty("r", src, dst, CMD_MIN);
        changeProperty("rb", src, dst, CMD_SUM);
        changeProperty("s", src, dst, CMD_SUM);
        changeProperty("D", src, dst, CMD_SUM);
        changeProperty("h", src, dst, CMD_SUM);

        int dstAr = dst.getQueryAromaticity();
        int srcAr = src.getQueryAromaticity();
        // Unset aromaticity on dst takes the value of src; otherwise an element-less src with
        // value 1 increments the value of dst.
        if (dstAr == 0) {
            dst.setQueryAromaticity(srcAr);
        } else if (srcAr == 1 && src.getAtno() == 0) {
            dst.incQueryAromaticity();
        }

        // remote aromaticity - same rule as other properties
        int srcRm = src.getQPropAsInt("u");
        // A set "u" on src toggles dst: unset (-1) takes the value of src, and any set value is
        // cleared to -1. Example: src 2, dst -1 gives 2, and merging src 2 again gives -1.
        if (srcRm != -1) {
            dst.setQProp("u", (dst.getQPropAsInt("u") == -1) ? srcRm : -1);
        }
    }
    
    /**
     * Applies one property of src to dst. The markers 255, 257 and 256 decrement, increment or set
     * a fixed value. An element-less src overwrites dst with any value other than -1. Other
     * nonnegative values are combined by cmd, and -2 is copied as is.
     */
    private static void changeProperty(String prop, MolAtom src, MolAtom dst, int cmd) {
        int dstProp;
        int srcProp;
        boolean isValence = prop.equals("v");

        srcProp = (isValence) ? src.getValenceProp() : src.getQPropAsInt(prop);

        if (srcProp == 255) {
            /* If this is an incrementer we don't do our own incrementing yet:
               we pass the "decrement" job to the surviving atom. */
            if (isValence) {
                dst.decValenceProp();
            } else {
                dst.decQProp(prop);
            }
        } else if (srcProp == 257) {
            if (isValence) {
                dst.incValenceProp();
            } else {
                dst.incQProp(prop);
            }
        } else if (srcProp == 256) {
            dst.setQProp(prop, 256);
        } else if (srcProp != -1 && src.getAtno() == 0) {
            if (isValence) {
                dst.setValenceProp(srcProp);
            } else {
                dst.setQProp(prop, srcProp);
            }
        } else if (srcProp >= 0) {
            int[] minmax;
            dstProp = (isValence) ? dst.getValenceProp() : dst.getQPropAsInt(prop);
            minmax = (isValence) ? dst.getValencePropMinMax() : dst.getQPropMinMax(prop);

            // Sum: an unset dst counts as 0 and the total is capped at the upper limit. Example:
            // dst -1, src 2 gives 2; dst 3, src 2 with limit 4 gives 5, capped to 4.
            if (cmd == CMD_SUM) {
                dstProp = (dstProp < 0) ? 0 : dstProp;
                dstProp = dstProp + srcProp;
                dstProp = (dstProp <= minmax[1]) ? dstProp : minmax[1];
            } else if (cmd == CMD_MIN) {
                // Takes src when dst is unset or smaller: dst 3, src 5 gives 5; dst 6, src 5 keeps
                // 6.
                dstProp = (dstProp < 0 || dstProp < srcProp) ? srcProp : dstProp;
            } else {
                dstProp = srcProp;
            }

            if (isValence) {
                dst.setValenceProp(dstProp);
            } else {
                dst.setQProp(prop, dstProp);
            }
        } else if (srcProp == -2) {
            // eg. for query charge default is -2 which is query
            // but when you do rs or merge molecules with spacebar query
            // is kept as an actual property - and not as a default charge -
            // this should not be a problem, cxcalc interpret it as a query
            dst.setQProp(prop, -2);
        }
    }
    
    /**
     * Returns first primary pair.
     *
     * @return first pair or <CODE>null</CODE> if there is no join
     */
    public MolAtom[] getPrimary() {
        return primary;
    }

    /**
     * Returns the secondary join atoms (if exist).
     *
     * @return secondary join atoms or <CODE>null</CODE> if none was found
     */
    public MolAtom[] getSecondary() {
        return secondary;
    }

    /**
     * Decides if atom join exists in primary or in secondary.
     *
     * @param a atom
     */
    public boolean isJoin(MolAtom a) {
        // Identity comparison over both pair arrays, so an equal but different atom object is not
        // a join.
        if (primary != null) {
            for (int i = 0; i < primary.length; i++) {
                if (primary[i] == a) {
                    return true;
                }
            }
        }

        if (secondary != null) {
            for (int i = 0; i < secondary.length; i++) {
                if (secondary[i] == a) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns potential corruptions.
     *
     * @return potential corruptions
     */
    public MolBond[] getCorrupt() {
        return corrupt;
    }

    /**
     * Scans the target union, skipping atoms of other and skipped hydrogens. Each atom is
     * transformed to screen space and paired with the nearest atom of other, and every scanned
     * atom becomes a secondary candidate. When no atom pair exists it falls back to an
     * atom-on-bond search; otherwise it looks for a second primary pair next to the first before
     * calling setPrimary.
     */
    private void findPrimary(double scrDist, MolAtom exactAtom, CTransform3D trs) {
        MolAtom a1 = null;
        MolAtom a2 = null;
        // Single-element array so that findNearAtom can shrink the search radius; every later hit
        // must then beat the best distance so far, and the last pair kept is the closest one.
        double[] d = new double[] {scrDist};
        MoleculeGraph otherGraph = target.getGraphUnion();
        MoleculeGraph otherGraph2 = other.getGraphUnion();
        int otherGraphSize = otherGraph.getAtomCount();
        // With a lone atom on either side, hitting the atom's label also counts as a hit, not only
        // distance.
        boolean labIsImportant = (otherGraphSize <= 1 || otherGraph2.getAtomCount() <= 1);
        DPoint3 tr1 = new DPoint3();
        DPoint3 tr2 = new DPoint3();


        for (int i = 0; i < otherGraphSize; i++) {
            MolAtom a = otherGraph.getAtom(i);
            a.getLocation(tr1);
            trs.transform(tr1);

            if (isSkipped(a) || other.contains(a)) {
                continue;
            }

            MolAtom maybeAp = findNearAtom(other.getAtomArray(), tr1.x, tr1.y, d, labIsImportant, trs,
                                           theFindOptions);

            /*
             * A contracted Sgroup atom cannot be replaced if it has too few free attachment points.
             */
            if (maybeAp != null && !canBeReplacedBy(maybeAp, a)) {
                maybeAp = null;
            }

            // A label hit can set the radius above scrDist, so it is clamped back before the next
            // atom.
            if (d[0] > scrDist) {
                d[0] = scrDist;
            }
            // Label fallback: an atom of other whose screen point lies inside the label of the
            // target atom is taken if canBeReplacedBy allows it.
            if (maybeAp == null && labIsImportant) {
                for (int j = 0; j < otherGraph2.getAtomCount(); j++) {
                    MolAtom b = otherGraph2.getAtom(j);
                    b.getLocation(tr2);
                    trs.transform(tr2);

                    if (a.insideLabel(tr2.x, tr2.y) && canBeReplacedBy(b, a)) {
                        maybeAp = b;
                        break;
                    }
                }
            }

            if (maybeAp != null) {
                a1 = a;
                a2 = maybeAp;
            }
            atoms.add(a);
        }

        for (int i = 0; i < otherGraph.getBondCount(); i++) {
            MolBond b = otherGraph.getBond(i);
            if (!other.contains(b)) {
                bonds.add(b);
            }
        }


        // A given exact atom overrides any distance match and pairs the atom with itself; the
        // second primary search below still runs from its neighbours.
        if (exactAtom != null) {
            /* The atom which is the primary is already given. */
            a1 = exactAtom;
            a2 = exactAtom;
        }

        // Atom-on-bond fallback: freeBond holds target bonds whose two ends are both neither
        // mergeable nor in other. Each atom of other is tested against them with a shrinking
        // radius, so the closest hit wins.
        if (a1 == null) {
            /*
             * Search for a pair of bond and atom.
             * The bond is on "target" and the atom is on "other" molecule.
             */
            List<MolBond> freeBond = new ArrayList<MolBond>();
            for (int i = 0; i < otherGraph.getBondCount(); i++) {
                MolBond b = otherGraph.getBond(i);
                MolAtom b0 = b.getAtom1();
                MolAtom b1 = b.getAtom2();
                if (!(canMerge(b0, other) || canMerge(b1, other) || other.contains(b0)
                      || other.contains(b1))) {
                    freeBond.add(b);
                }
            }

            MolAtom mergeAtom = null;
            MolBond surviveWithAtom = null;
            d[0] = scrDist;
            DPoint3 loc = new DPoint3();

            for (int i = 0; i < otherGraph2.getAtomCount(); i++) {
                MolAtom a = otherGraph2.getAtom(i);
                a.getLocation(loc);
                trs.transform(loc);

                MolBond[] bonds = new MolBond[freeBond.size()];
                freeBond.toArray(bonds);
                MolBond surv = findNearBond(bonds, loc.x, loc.y, d, trs, theFindOptions);
                if (surv != null) {
                    mergeAtom = a;
                    surviveWithAtom = surv;
                }
            }

            // The bond end nearer to the matched atom becomes the target partner; squared screen
            // distances are enough for the comparison.
            if (mergeAtom != null) {
                MolAtom b0 = surviveWithAtom.getAtom1();
                MolAtom b1 = surviveWithAtom.getAtom2();
                DPoint3 p0 = b0.getLocation();
                DPoint3 p1 = b1.getLocation();
                DPoint3 p2 = mergeAtom.getLocation();

                trs.transform(p0);
                trs.transform(p1);
                trs.transform(p2);
                double dx = p0.x - p2.x;
                double dy = p0.y - p2.y;
                double dist0 = dx * dx + dy * dy;

                dx = p1.x - p2.x;
                dy = p1.y - p2.y;
                double dist1 = dx * dx + dy * dy;
                setPrimary((dist0 < dist1) ? b0 : b1, mergeAtom, null, null, scrDist);
            }
        } else {
            /* Potential second primary join: */
            MolAtom a3 = null;
            MolAtom a4 = null;
            d[0] = scrDist;
            DPoint3 loc = new DPoint3();

            for (int i = 0; i < a2.getBondCount(); i++) {
                MolAtom neighb = a2.getLigand(i);
                if (!isSkipped(neighb) && other.contains(neighb)
                    && !(neighb instanceof SgroupAtom)) {
                    neighb.getLocation(loc);
                    trs.transform(loc);

                    for (MolAtom a : atoms) {
                        if (!canMerge(a, other)) {
                            continue;
                        }

                        boolean joinIsAllowed = (isNearIn2D(a, loc.x, loc.y, d, trs)
                                                 || (labIsImportant && a.insideLabel(loc.x, loc.y)));
                        boolean forbiddenExtraBond = ((theFindOptions & SIMPLE_MERGE) != 0);

                        if (a != a1 && a != a2 && a != neighb && joinIsAllowed
                            && a.getBondTo(a1) == null && !forbiddenExtraBond) {
                            a3 = a;
                            a4 = neighb;
                        }
                    }
                }
            }

            setPrimary(a1, a2, a3, a4, scrDist);
        }
    }

    /**
     * A partner whose parent holds only one atom is always joinable; otherwise the coordinate
     * distance between the two atoms must be below sd.
     */
    private boolean allowJoin(MolAtom s, MolAtom d, double sd) {
        /* A lone atom can always be joined. */
        if (d.getParent() != null && d.getParent().getAtomCount() == 1) {
            return true;
        } else {
            return s.getLocation().distance(d.getLocation()) < sd;
        }
    }

    /**
     * Builds transformedOther, pins the primary partners of other onto their target atoms, and
     * pairs every other atom that lands within mergeDistance of a remaining target atom, snapping
     * it there. Returns the (target, other) pairs flat and also stores them in the secondary
     * field.
     */
    private List<MolAtom> findSecondary(BondMerger bm) {
        // Compared with squared distances: mergeDistance 0.5 gives 0.25, so offsets (0.3, 0.3, 0)
        // with 0.18 pair up while (0.4, 0.4, 0) with 0.32 do not.
        double bonLenSq = mergeDistance * mergeDistance;
        /*
          Correction: remove the atom(s) participating in the primary merge point
        */
        if (primary != null) {
            // Primary target atoms are already taken, so they must not be paired again.
            atoms.remove(primary[0]);
            if (primary.length == 4) {
                atoms.remove(primary[2]);

                MolBond otherBond = new MolBond(primary[1], primary[3]);
                if (other.contains(otherBond)) {
                    otherBond = new MolBond(primary[0], primary[2]);
                    bonds.remove(otherBond);
                }
            }
        }
        List<MolAtom> mergedAtoms = new ArrayList<MolAtom>();
        transformedOther = (MoleculeGraph) other.clone();
        // A single placed bond is not transformed; it keeps its coordinates.
        if (!other.isBond()) {
            CTransform3D trs = bm.getTransform();
            transformedOther.transform(trs);
        }
        MoleculeGraph otherGraph = other.getGraphUnion();
        MoleculeGraph transformedOtherGraph = transformedOther.getGraphUnion();
        DPoint3 location = new DPoint3();

        for (int i = 0; i < transformedOtherGraph.getAtomCount(); i++) {
            MolAtom a2 = transformedOtherGraph.getAtom(i);
            if (isSkipped(a2)) {
                continue;
            }
            // Same index in the original graph, so each pair records the original object of other
            // rather than its clone.
            MolAtom a1 = otherGraph.getAtom(i);
            if (a1 instanceof SgroupAtom) {
                continue;
            }

            // Primary partners are snapped exactly onto their target atoms before the distance
            // tests.
            if (primary != null) {
                if (a1 == primary[1]) {
                    primary[0].getLocation(location);
                    a2.setLocation(location);
                } else if (primary.length == 4 && a1 == primary[3]) {
                    // second primary pair
                    primary[2].getLocation(location);
                    a2.setLocation(location);
                }
            }

            // An atom of other that is itself a primary target atom (as with an exact atom) is not
            // paired again.
            if (primary != null
                && (primary[0] == a1 || (primary.length >= 4 && primary[2] == a1))) {
                continue;
            }

            // Backwards because matches are removed in place. The loop does not stop after a
            // match, so one atom of other can pair with several target atoms, snapping to each in
            // turn.
            for (int j = atoms.size() - 1; j >= 0; j--) {
                MolAtom a0 = atoms.get(j);
                if (isSkipped(a0)) {
                    continue;
                }

                // An atom shared by target and other is dropped as a candidate instead of being
                // paired with itself.
                if (a0 == a1) {
                    atoms.remove(j);
                } else {
                    double dx = a2.getX() - a0.getX();
                    double dy = a2.getY() - a0.getY();
                    double dz = a2.getZ() - a0.getZ();

                    if (dx * dx + dy * dy + dz * dz < bonLenSq) {
                        a2.setLocation(a0.getLocation());
                        mergedAtoms.add(a0);
                        mergedAtoms.add(a1);
                        atoms.remove(j);
                    }
                }
            }
        }

        int size;
        if ((size = mergedAtoms.size()) != 0) {
            mergedAtoms.toArray(secondary = new MolAtom[size]);
        }

        return mergedAtoms;
    }

    /**
     * SKIP_H makes hydrogens invisible to every search in this class.
     */
    private boolean isSkipped(MolAtom a) {
        return (theFindOptions & SKIP_H) != 0 && a.getAtno() == 1;
    }

    /**
     * A crossing bond is not reported as corrupted when it or a second-pair primary target atom
     * has atomic number 137.
     */
    private boolean isExtraJoinAllowed(MolBond crossingBond) {
        /*
         * Extra joins are unwanted unless the crossing bond or a primary merge point
         * involves a multicenter atom.
         */
        if (crossingBond.getAtom1().getAtno() == 137
                || crossingBond.getAtom2().getAtno() == 137) {
            return true;
        }

        if (primary != null && primary.length == 4) {
            if (primary[0].getAtno() == 137
                    || primary[2].getAtno() == 137) {
                return true;
            }
        }

        return false;
    }

    /**
     * atoms1 and bonds1 supply coordinates, while atoms2 and bonds2 hold the objects reported at
     * the same indices, so each pair of lists must match in size and order. Each atom other than
     * hydrogen and atomic number 137, and not already joined, is tested against every bond that
     * does not touch it.
     */
    private void corruption(List<MolAtom> atoms1, List<MolBond> bonds1, List<MolAtom> atoms2,
                            List<MolBond> bonds2, List<MolBond> toCorruption, List<MolAtom> secondary) {
        double[] dist = new double[1];
        DPoint3 location = new DPoint3();

        for (int i = 0; i < atoms1.size(); ++i) {
            MolAtom atA1 = atoms1.get(i);
            MolAtom atA2 = atoms2.get(i);
            atA1.getLocation(location);

            if (atA1.getAtno() == 1 || atA1.getAtno() == 137) {
                continue;
            }

            if (secondary.contains(atA2)) {
                continue;
            }

            for (int j = 0; j < bonds1.size(); ++j) {
                MolBond b1 = bonds2.get(j);
                if (b1.getAtom1() == atA2 || b1.getAtom2() == atA2) {
                    continue;
                }
                if (isSkipped(b1.getAtom1()) || isSkipped(b1.getAtom2())) {
                    continue;
                }

                // The radius is reset for each bond, so every bond is judged on its own against
                // mergeDistance rather than against the closest bond so far.
                dist[0] = mergeDistance;
                MolBond b2 = bonds1.get(j);
                if (isNearIn3D(b2.getAtom1(), b2.getAtom2(), location.x, location.y, location.z, dist, 1.0)
                    && !toCorruption.contains(b1)) {
                    // Not reported when the bond and the atom all belong to other, since that is
                    // internal geometry, or when isExtraJoinAllowed accepts it.
                    if (!((other.contains(b1.getAtom1()) && other.contains(b1.getAtom2()))
                          && (other.contains(atA2)))
                        && !isExtraJoinAllowed(b1)) {
                        toCorruption.add(b1);
                    }
                }
            }
        }
    }

    /**
     * Hilites the found join(s).
     *
     * <p>Hilites the found corruption (if exists and is not atom).
     *
     * @param molPainter       molpainter
     * @param columnMolGraph   the structure whose corrupted bonds are drawn
     * @param originalMolGraph original structure
     * @param scale            ring size of the primary joins
     * @param g                graphics
     */
    public void hilitJoins(MolPainter molPainter, MoleculeGraph columnMolGraph,
                           MoleculeGraph originalMolGraph, double scale, Graphics2D g) {
        // Draws each join pair as a ring around both atoms plus a line between them, in the
        // highlight colour. Then the corrupted bonds present in columnMolGraph are drawn in the
        // corrupted colour.
        int len;

        g.setColor(molPainter.getColors().getHighlightColor());
        if (primary != null) {
            len = primary.length;
        } else {
            len = 0;
        }
        int totalSize = len;
        if (secondary != null) {
            totalSize += secondary.length;
        }

        // Both arrays hold whole pairs, so stepping by 2 over their combined length never splits a
        // pair; indices below len come from primary and the rest from secondary.
        for (int i = 0; i < totalSize; i += 2) {
            MolAtom a1;
            MolAtom a2;
            double s = scale;

            if (i < len) {
                a1 = primary[i];
                a2 = primary[i + 1];
                s = scale;
            } else {
                a1 = secondary[i - len];
                a2 = secondary[i + 1 - len];
                // Secondary rings are sized by mergeDistance, while primary rings use the caller's
                // scale.
                s = mergeDistance;
            }

            DPoint3 p1 = a1.getLocation();
            DPoint3 p2 = a2.getLocation();

            molPainter.ringAround(p1, p2, s, g);

            molPainter.calcGP(p1);
            molPainter.calcGP(p2);

            g.drawLine((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
        }

        g.setColor(molPainter.getColors().getCorruptedColor());
        int newLen = (corrupt != null) ? corrupt.length : 0;

        molPainter.recalcScreenCoords(columnMolGraph);
        /*
         * Corruptions are not hilited for special or query atoms.
         */
        if (other.isAtom()) {
            MolAtom a = other.getAtom(0);
            if (a.getAtno() >= 200 || a.isQProp()) {
                newLen = 0;
            }
        }

        MolPainterCommon common = molPainter.getCommon();
        AtomLabeller atomLabeller = new AtomLabeller(common);
        atomLabeller.setMol(columnMolGraph);
        LinePainter lp = new LinePainter(common, molPainter.getColors(), molPainter.getLineThickness(),
                molPainter.getLineThicknessAsInt());

        for (int i = 0; i < newLen; i++) {
            MolBond b = corrupt[i];
            if (columnMolGraph.contains(b)) {
                molPainter.bondLine(g, lp, columnMolGraph, b, 3, atomLabeller,
                                    columnMolGraph.getDocument(), 0, null);
            }
        }
    }

    /**
     * Ungrouping Sgroup of a given molecule.
     *
     * @param bo molecule bond to remove
     * @param g1 the molecule
     */
    static void ungroupSgroupOf(MolBond bo, Molecule g1) {
        // The Sgroup of a1 is dissolved when both ends share it or when a1 has no attach value;
        // otherwise that of a2 is dissolved if a2 has no attach value. Nothing happens unless
        // isSgroupRemovable agrees.
        if (!isSgroupRemovable(bo, g1)) {
            return;
        }

        MolAtom a1 = bo.getAtom1();
        MolAtom a2 = bo.getAtom2();

        Sgroup s1 = g1.findSgroupContaining(a1);
        Sgroup s2 = g1.findSgroupContaining(a2);

        if (s1 == null && s2 == null) {
            return;
        } else if (s1 == s2 || (s1 != null && a1.getAttach() == 0)) {
            g1.ungroupSgroup(s1);
        } else if (s2 != null && a2.getAttach() == 0) {
            g1.ungroupSgroup(s2);
        }
    }

    /**
     * Each Sgroup is ungrouped in its own parent molecule, not in m; the result only tells whether
     * an array was given.
     */
    static boolean ungroupSgroupOf(Molecule m, Sgroup[] sgroups) {
        if (sgroups != null) {
            for (int i = 0; i < sgroups.length; i++) {
                Molecule mol = sgroups[i].getParentMolecule();
                mol.ungroupSgroup(mol.indexOf(sgroups[i]), 0);
            }
            return true;
        }

        return false;
    }

    /**
     * A star atom that marks an end of a repeating unit Sgroup in the parent of ap takes the
     * atomic number of g, so the end group gets a concrete element.
     */
    private void specifyEndgroupIfNeeded(MolAtom ap, MolAtom g) {
        if (ap == null || ap.getSymbol() == null || !ap.getSymbol().equals("*")) {
            return;
        } 
    
        MoleculeGraph for_test_parent = ap.getParent();
        if (for_test_parent instanceof Molecule) {
            Molecule for_test_mol = (Molecule) for_test_parent;
            for (int t = 0; t < for_test_mol.getSgroupCount(); t++) {
                if (for_test_mol.getSgroup(t) instanceof RepeatingUnitSgroup) {
                    RepeatingUnitSgroup sru = (RepeatingUnitSgroup) for_test_mol.getSgroup(t);
                    if (sru.isStarAtom(ap)) {
                        ap.setAtno(g.getAtno());
                    }
                }
            }
        }
    }

    /**
     * Merges ap (target side) with g (other side) and returns the surviving atom. Which one
     * survives depends on contracted Sgroup atoms, bare query atoms, attachment point changes and
     * atomic number 137. Afterwards bonds left looping on one atom, or left stale on g, are
     * removed from target and other.
     */
    private MolAtom merge(MolAtom ap, MolAtom g, MoleculeGraph otherGraph) {

        if (ap == null || ap == g) {
            return ap;
        }

        // Saved before specifyEndgroupIfNeeded, which may change the atomic number of ap; the
        // bare-query test below must see the unmodified atomic number of g.
        int originalAtno = g.getAtno();
        specifyEndgroupIfNeeded(ap, g);

        //---------------------- merge -----------------//
        if (g instanceof SgroupAtom) {
            // Contracted atom of other: g survives. If its superatom has a different number of
            // attachment atoms than crossing bonds, the attachment points are restored.
            target.mergeAtoms(g, ap);
            SgroupAtom otherSgroupAtom = (SgroupAtom)g;
            SuperatomSgroup superatomSgroup = otherSgroupAtom.getSgroup();
            if( superatomSgroup!=null ) {
                if( superatomSgroup.getAttachAtoms().length != superatomSgroup.findCrossingBonds().length) {
                    // As the attachment atom gets corrupted, restore the crossing bonds to its defined attachment atoms
                    superatomSgroup.restoreAttachmentPoints();
                }
            }
            other.removeAtom(ap);
            replaceAtom(ap, g, otherGraph);
        } else if (ap instanceof SgroupAtom && g.getBondCount() != 0) {

            // Contracted target atom: if g fits into its free attachment points the roles swap and
            // the contracted atom survives; otherwise an element-less g becomes carbon before
            // absorbing ap.
            if (canBeReplacedBy(ap, g)) {//regular sgroup atom
                MolAtom tmp = ap;
                ap = g;
                g = tmp;
            } else if (g.getAtno() == 0) { 
                // use carbon for an unspecified atom
                g.setAtno(6);
            }
            target.mergeAtoms(g, ap);
            other.removeAtom(ap);
            replaceAtom(ap, g, otherGraph);
        } else {
            // An unbonded element-less, query (131 with query string) or 200–215 atom of other
            // only donates its data: ap survives and no bonds need reconnecting. This early return
            // skips the bond cleanup at the end.
            if (((originalAtno == 0)
                 || (originalAtno == 131 && g.getQuerystr() != null)
                 || (originalAtno >= 200 && originalAtno <= 215))
                && g.getBondCount() == 0) {
                mergeAtomData(ap, g);
                replaceAtom(g, ap, otherGraph);
                return ap;
            }
            // When isAttachmentPointChanged holds, ap survives unchanged and g is only swapped out
            // in otherGraph.
            if (isAttachmentPointChanged(originalAtno, ap, g)) {
                replaceAtom(g, ap, otherGraph);
                return ap;
            }

            // An atomic number 137 target atom survives. If g has a single bond, its neighbour is
            // pushed outward by half the bond vector: g at (0,0) and neighbour at (1,0) move the
            // neighbour to (1.5,0).
            if (ap.getAtno() == 137) {
                if (g.getBondCount() == 1) {
                    DPoint3 location = g.getLocation();
                    MolAtom changedAtom = g.getBond(0).getOtherAtom(g);
                    DPoint3 changedLocation = changedAtom.getLocation();

                    changedLocation.x += 0.5 * (changedLocation.x - location.x);
                    changedLocation.y += 0.5 * (changedLocation.y - location.y);
                    changedLocation.z += 0.5 * (changedLocation.z - location.z);
                    changedAtom.setLocation(changedLocation);
                }
                /*
                 * Swap the roles of the two atoms.
                 */
                MolAtom temp = ap;
                ap = g;
                g = temp;
            }

            // An element-less survivor takes the data of ap, so the merged atom keeps a real
            // element.
            if (g.getAtno() == 0) {
                mergeAtomData(g, ap);
            }
            g.twicesumbonds(false, false);

            replace(g, ap, otherGraph);
        }

        MoleculeGraph otherTarget = target.getGraphUnion();
        // Backwards over target bonds: self-loops left by merging, and bonds that name g but are
        // not in the bond list of g, are removed from both molecules.
        for (int i = otherTarget.getBondCount() - 1; i >= 0; --i) {
            MolBond b = otherTarget.getBond(i);
            boolean spoiled = false;

            if (b.getAtom1() == b.getAtom2()) {
                spoiled = true;
            } else if (b.getAtom1() == g || b.getAtom2() == g) {
                spoiled = true;
                for (int j = 0; j < g.getBondCount(); ++j) {
                    if (g.getBond(j) == b) {
                        spoiled = false;
                        break;
                    }
                }
            }
            if (spoiled) {
                target.removeBond(b);
                other.removeBond(b);
            }
        }
        
        final MoleculeGraph otherGraphUnion = other.getGraphUnion();
        for (int i = otherGraphUnion.getBondCount() - 1; i >= 0; --i) {
            MolBond b = otherGraphUnion.getBond(i);
            boolean spoiled = false;
            
            if (b.getAtom1() == b.getAtom2()) {
                spoiled = true;
            }
            if (spoiled) {
                other.removeBond(b);
            } 
        }
        return g;
    }

    private boolean isAttachmentPointChanged( int originalAtno, MolAtom ap, MolAtom g) {
    
        // True when a single atom with atomic number 134 lands on a target atom whose R-group id
        // equals that of g, or when a single atomic number 138 atom without an attachment order is
        // placed.
        final boolean attachmentAtomIsRgroup = originalAtno == 134 &&
                other.isAtom() && 
                target instanceof RgMolecule &&
                ((RgMolecule)target).rgroupIdOf( ap ) == g.getRgroup();
        final boolean otherIsNonRgroup = other.isAtom() &&
                g.getAtno() == 138 &&
                g.getRgroupAttachmentPointOrder() == -1;
        final boolean isAttachmentPointChanged = attachmentAtomIsRgroup || otherIsNonRgroup;
        return isAttachmentPointChanged;
    }

    /**
     * Depth-first collection of the connected fragment of dscr; the recursion depth grows with
     * fragment size.
     */
    private boolean inSameFragment(MolAtom dscr, MolAtom src) {
        SelectionMolecule g = new SelectionMolecule();
        findFragment(g, dscr);  
        return g.contains(src);
    }

    private void findFragment(SelectionMolecule g, MolAtom a) {
        g.add(a);
        for (int i = 0; i < a.getBondCount(); i++) {   
            if (g.indexOf(a.getBond(i).getOtherAtom(a)) == -1) {
                findFragment(g, a.getBond(i).getOtherAtom(a));
            }
        }
    } 

    /**
     * The location of src is read before the merge; when both atoms were already in one fragment
     * the survivor is moved to where src stood.
     */
    private void replace(MolAtom dst, MolAtom src, MoleculeGraph otherGraph) {
        DPoint3 location = src.getLocation();
        boolean sameFragement = inSameFragment(dst, src);
        target.mergeAtoms(dst, src);
        other.removeAtom(src);
        replaceAtom(src, dst, otherGraph);
        if (sameFragement) {
            dst.setLocation(location);
        }
    }
    
    /**
     * Makes the join defined.
     *
     * <p>Informs the caller by returning <code>null</code> if no atoms were merged,
     * or with the newly selected part of the molecule.
     *
     * @param mo          the molecule to join
     * @param findOptions options of the join
     * @return the selected modified part of the molecule or <code>null</code>
     */
    public SelectionMolecule join(MoleculeGraph mo, int findOptions) {
        // Applies the join found by the constructor, so call it only after construction. It merges
        // via mergeTemplate when findOptions is exactly TEMPLATE and via merge otherwise, fuses
        // documents and selection into target, then repairs aromaticity, valences, ring query
        // properties and explicit hydrogens. Returns the selection of the modified part, or null
        // when no atom was merged.
        MoleculeGraph g;
        MoleculeGraph display;
        MDocument targetdoc = target.getDocument();
        MDocument otherdoc = mo.getDocument();
        SelectionMolecule ans;

        if (mo instanceof Molecule) {
            ans = ((Molecule) mo).newSelectionMolecule();
        } else {
            ans = new SelectionMolecule();
        }
        
        // The selection needs a document of its own so that fuseDoc can carry drawing objects of
        // the incoming document into it.
        if (otherdoc != null) {
            if (targetdoc == null) {
                /* Create a document for the target. */
                targetdoc = new MDocument(target);
            }
            if (ans.getDocument() == null) {
                MSelectionDocument aa = new MSelectionDocument(ans);
                assert ans.getDocument() == aa;
            }
        }

        /* Importing the possible objects of the other document into the selection document */
        fuseDoc(mo, ans);


        // Get the active fragment (the part which should be preserved).
        g = getActiveFrag();

        boolean aromatize = false;
        boolean dearomatize = false;
        // Identity map, so each bond object keeps its own saved type; taken before any
        // aromatization so the original types can be restored.
        Map<MolBond, Integer> hm = new IdentityHashMap<MolBond, Integer>();

        saveBondOrders(g, hm);
        saveBondOrders(mo, hm);

        // With AROMATIC set, the fragment is aromatized when mo is aromatic and it is not. An
        // unaromatic mo with more than two atoms and bonds is tested on a clone, and only if the
        // clone becomes aromatic are both sides switched.
        if (g.getAtomCount() > 0 && ((findOptions & AROMATIC) != 0)) {
            if (isAromatic(mo)) {
                dearomatize = !isAromatic(g);
            } else {
                if (mo.getAtomCount() > 2 && mo.getBondCount() > 2) {
                    MoleculeGraph gClone = (MoleculeGraph) mo.clone();

                    gClone.aromatize();

                    aromatize = isAromatic(gClone);
                    if (aromatize) {
                        dearomatize = !isAromatic(g);
                    }
                }
            }
        }

        if (dearomatize) {
            g.aromatize();
        }
        if (aromatize) {
            mo.aromatize();
        }

        List<MolAtom> mergedAtoms;

        // Exact equality: TEMPLATE combined with any other bit goes through merge instead.
        if (findOptions == TEMPLATE) {
            mergedAtoms = mergeTemplate(ans, g, findOptions);
        } else {
            mergedAtoms = merge(ans, g, findOptions);
        }

        // if mol is just added and no coincidence is found then
        // no new selection should be made
        boolean noAddHappened = (mergedAtoms.size() == 0
                                 && ((targetdoc != null && otherdoc != null)
                                     ? targetdoc.contains(otherdoc) : target.contains(mo)));

        // Counts taken before fusing; at the end the totals of target must equal these sums or mo
        // is emptied.
        MoleculeGraph aside = mo.getGraphUnion();
        int asn = aside.getAtomCount();      // original number of atoms
        int bsn = aside.getBondCount();     // original number of bonds
        MoleculeGraph atgVector = target.getGraphUnion();
        int osn = atgVector.getAtomCount();
        int bsnOfO = atgVector.getBondCount();

        if (noAddHappened) {
            display = aside;
        } else {
            fuseDoc(ans, target);

            // Get the modified active fragment again.
            if (g.getAtomCount() > 0) {
                display = getConnectedPart(target, g.getAtom(0));
            } else {
                display = aside;
            }
        }

        if (!noAddHappened) {
            /* Atoms with ring query properties to check after the join */
            List<MolAtom> hlist = new ArrayList<MolAtom>();
            for (int m = aside.getAtomCount() - 1; m >= 0; --m) {
                MolAtom a = aside.getAtom(m);
                boolean qProps = (a.getQProp("R") != null) || (a.getQProp("r") != null);
                if (qProps && !mergedAtoms.contains(a)) {
                    hlist.add(a);
                }
            }

            // Transfer aromaticity to the changed molecule...
            if (dearomatize) {
                // aromatize information has been collected earlier
                // if it cannot be memorized, take care of it at this moment
                display.dearomatize();
                if (isAromatic(display)) {
                    restoreBondOrders(display, hm);
                }
            }


            /* Explicit hydrogen atoms are in use						*/
            // Expand selection frag with hydrogens.
            boolean useExpl = true;

            // If there is any contracted sgroup, then do the transformation even if it contains explicit H atom(s).
            if ((mo instanceof Molecule && ((Molecule) mo).countExpandableContractableSgroups() != 0)
                || target.countExpandableContractableSgroups() != 0) {
                useExpl = false;
            }
            
            // A placed bond containing hydrogen, or a single placed atom with atomic number below
            // 1 or 200 and above, also disables it.
            if (mo.getBondCount() == 1 && mo.getAtomCount() == 2) {
                MolAtom a1 = mo.getAtom(0);
                MolAtom a2 = mo.getAtom(1);
                useExpl &= (a1.getAtno() != 1 && a2.getAtno() != 1);
            } else if (mo.getAtomCount() == 1) {
                int a1na = mo.getAtom(0).getAtno();
                useExpl &= !(a1na < 1 || a1na >= 200);
            }

            // Both lists are built before any hydrogen is removed, so the atoms later getting
            // hydrogens back include the parents of the removed ones.
            MolAtom[] explicitH = listExplicitHAtoms(mergedAtoms.iterator(), mo);
            MolAtom[] atomsForHAdding = listAtomsForExplicitHAdding(mergedAtoms.iterator());
            MoleculeGraph atoms = target.getGraphUnion();

            int origAtoms = atoms.getAtomCount();

            /* Contract selection frag Hs.'                  */
            if (useExpl) {
                for (int m = 0; m < explicitH.length; ++m) {
                    mo.removeAtom(explicitH[m]);
                    ans.removeAtom(explicitH[m]);
                }
            }

            /* Error correction on the atoms */
            addNeighbors(mergedAtoms);
            for (MolAtom a : mergedAtoms) {
                a.valenceCheck();
            }
             
            /* Make the possibly contracted Hs back if needed	*/
            if (useExpl) {
                // Hydrogens are re-added only when the atom count changed in between or AUTOH is
                // set.
                if (atoms.getAtomCount() != origAtoms || (findOptions & AUTOH) != 0) {
                    target.addExplicitHydrogens(0, atomsForHAdding);
                }
            }

            for (MolAtom a : hlist) {
                a.qpropCheck();
            }
            
        }
        
        // Clear the "any bonds from coordinates" property if the added structure has typed bonds
        MoleculeGraph otherGraph = mo.getGraphUnion();
        // A placed bond of nonzero type clears the target property "anyBondsFromCoords".
        for (int i = 0; i<otherGraph.getBondCount(); ++i) {
            if (otherGraph.getBond(i).getType() != 0) {
                target.setProperty("anyBondsFromCoords",null);
                break;
            }
        }
        
        /* Checks if the atom(s) are really put onto the document */
        MoleculeGraph after = target.getGraphUnion();
        // If the target did not gain exactly the atoms and bonds of mo, mo is emptied.
        if (after.getAtomCount() != osn + asn || after.getBondCount() != bsnOfO + bsn) {
            mo.removeAll();
        }

        return (mergedAtoms.size() > 0) ? ans : null;
    }

    /**
     * n is fixed before the loop, so only the original atoms contribute neighbours: one ring, not
     * transitive.
     */
    private static void addNeighbors(List<MolAtom> l) {
        for (int j = 0, n = l.size(); j < n; j++) {
            MolAtom a = l.get(j);
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom b = a.getLigand(i);
                if (!l.contains(b)) {
                    l.add(b);
                }
            }
        }
    }

    /**
     * Collects hydrogens bonded to exactly one non-hydrogen atom among the given atoms, plus
     * hydrogen neighbours of the non-hydrogen ones. A single hydrogen that is itself the placed
     * structure is exempt.
     */
    private MolAtom[] listExplicitHAtoms(Iterator<MolAtom> it, MoleculeGraph source) {
        MolAtom onlyAtom = null;
        if (source.isAtom() && other.isAtom()) {
            MolAtom a = source.getAtom(0);
            if (a == other.getAtom(0) && a.getAtno() == 1) {
                onlyAtom = source.getAtom(0);
            }
        }

        List<MolAtom> explicitH = new ArrayList<MolAtom>();
        while (it.hasNext()) {
            MolAtom a = it.next();
            int atno = a.getAtno();
            if (atno == 1 && a != onlyAtom && a.getBondCount() == 1
                && a.getBond(0).getOtherAtom(a).getAtno() != 1) {
                explicitH.add(a);
                continue;
            }
            if (atno != 1) {
                for (int i = 0; i < a.getBondCount(); i++) {
                    MolAtom b = a.getLigand(i);
                    if (b.getAtno() == 1) {
                        explicitH.add(b);
                    }
                }
            }
        }
        MolAtom[] mh = new MolAtom[explicitH.size()];
        explicitH.toArray(mh);
        return mh;
    }

    /**
     * Merged hydrogens are replaced by their single non-hydrogen neighbour; other non-hydrogen
     * atoms are kept as they are.
     */
    private MolAtom[] listAtomsForExplicitHAdding(Iterator<MolAtom> it) {
        List<MolAtom> ret = new ArrayList<MolAtom>();
        while (it.hasNext()) {
            MolAtom a = it.next();
            int atno = a.getAtno();
            if (atno == 1 && a.getBondCount() == 1 && a.getBond(0).getOtherAtom(a).getAtno() != 1) {
                ret.add(a.getBond(0).getOtherAtom(a));
            } else if (atno != 1) {
                ret.add(a);
            }
        }
        MolAtom[] mh = new MolAtom[ret.size()];
        ret.toArray(mh);
        return mh;
    }

    /**
     * A contracted atom can be replaced only by an atom whose bond count fits its free legal
     * attachment atoms: 2 bonds against 1 free attachment atom gives false.
     */
    static boolean canBeReplacedBy(MolAtom ap, MolAtom a) {
        if (a != null && ap instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) ap;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] freeattach = sg.getFreeLegalAttachAtoms();
            return a.getBondCount() <= freeattach.length;
        }
        return true;
    }

    /**
     * A contracted ap needs a free attachment atom, and bp then needs one too if contracted, or at
     * least one implicit hydrogen otherwise.
     */
    static boolean canJoinByBond(MolAtom ap, MolAtom bp) {
        if (bp != null && (ap instanceof SgroupAtom)) {
            SgroupAtom sa = (SgroupAtom) ap;
            SuperatomSgroup sg = sa.getSgroup();

            return (sg.getFreeLegalAttachAtoms().length == 0) ? false
                : (bp instanceof SgroupAtom) ? (((SgroupAtom) bp).getSgroup()
                                                .getFreeLegalAttachAtoms().length > 0) : bp.getImplicitHcount() > 0;
        }
        return true;
    }

    /**
     * True only when start is an ordinary atom with more than one bond and ap is a contracted atom
     * with exactly one free attachment atom.
     */
    static boolean canBeSproutTo(MolAtom ap, MolAtom start) {
        if (start.getBondCount() > 1 && !(start instanceof SgroupAtom)) {
            if (ap instanceof SgroupAtom) {
                SgroupAtom sa = (SgroupAtom) ap;
                SuperatomSgroup sg = sa.getSgroup();
                return (sg.getFreeLegalAttachAtoms().length == 1);
            }
        }
        return false;
    }

    /**
     * True only when start has exactly one bond and ap is a contracted atom with exactly one free
     * attachment atom.
     */
    static boolean canBeSpiroTo(MolAtom ap, MolAtom start) {
        if (start.getBondCount() == 1) {
            if (ap instanceof SgroupAtom) {
                SgroupAtom sa = (SgroupAtom) ap;
                SuperatomSgroup sg = sa.getSgroup();
                return (sg.getFreeLegalAttachAtoms().length == 1);
            }
        }
        return false;
    }

    // Checks if the merged atom a can make a join with g
    private boolean canMerge(MolAtom a, MoleculeGraph g) {
        // Ordinary atoms merge unless skipped; contracted atoms merge only onto a single placed
        // bond and only while they have a free attachment atom.
        if (!(a instanceof SgroupAtom)) {
            return (!isSkipped(a));
        } else {
            return (g.isBond() && canBeBound(a));
        }
    }

    /** Checks "attachability" of the atom. */
    public static boolean canBeBound(MolAtom a) {
        if (a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            SuperatomSgroup sg = sa.getSgroup();
            return (sg.getFreeLegalAttachAtoms().length != 0);
        } else if (a.getAtno() == 138) {
            return a.getBondCount() == 0;
        }
        return true;
    }

    /**
     * Returns the nearest atom by screen distance if it is within dist[0] or, when labels count,
     * if the point hits its label; dist[0] is then set to that distance, which can exceed the old
     * radius after a label hit. Scanning backwards with strict < makes the higher index win a tie.
     */
    private static MolAtom findNearAtom(MolAtom[] ma, double sx, double sy, double[] dist,
                                        boolean labIsImportant, CTransform3D trs, int findOptions) {
        MolAtom ret = null;
        double md = Double.MAX_VALUE;

        for (int i = ma.length - 1; i >= 0; --i) {
            MolAtom a = ma[i];
            if ((findOptions & SKIP_H) != 0 && a.getAtno() == 1) {
                continue;
            }

            double d = distance2D(a, sx, sy, trs);
            if (d < md) {
                ret = a;
                md = d;
            }
        }

        if (md <= dist[0] || (labIsImportant && ret != null && ret.insideLabel(sx, sy))) {
            dist[0] = md;
            return ret;
        }
        return null;
    }

    /**
     * Public form without hydrogen skipping; the radius is not reported back.
     */
    public static MolAtom findNearAtom(MolAtom[] ma, double sx, double sy, double dist,
                                       boolean labIsImportant, CTransform3D trs) {
        double[] mindist = new double[] {dist};
        return findNearAtom(ma, sx, sy, mindist, labIsImportant, trs, 0);
    }

    private static MolBond findNearBond(MolBond[] ma, double x, double y, double[] d,
                                        CTransform3D trs, int findOptions) {
        MolBond ret = null;

        // Every qualifying bond shrinks d, so the last bond returned is the closest one.
        for (int i = 0; i < ma.length; i++) {
            MolBond b = ma[i];
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            if ((findOptions & SKIP_H) != 0 && (a1.getAtno() == 1 || a2.getAtno() == 1)) {
                continue;
            }

            if (isNearIn2D(a1, a2, x, y, d, 1, trs)) {
                ret = b;
            }
        }

        return ret;
    }

    public static MolBond findNearBond(MolBond[] ma, double x, double y, double dist,
                                       CTransform3D trs) {
        double[] mindist = new double[] {dist};
        return findNearBond(ma, x, y, mindist, trs, 0);
    }

    public static MolAtom[] findNearAtomPair(MolAtom[][] ma, double x, double y, double dist,
                                             double scale, CTransform3D trs) {
        double[] mindist = new double[] {dist};
        return findNearAtomPair(ma, x, y, mindist, scale, trs);
    }

    private static MolAtom[] findNearAtomPair(MolAtom[][] ma, double x, double y, double[] d,
                                              double scale, CTransform3D trs) {
        MolAtom[] ret = null;

        for (int i = 0; i < ma.length; i++) {
            // Same shrinking radius as findNearBond, so the closest pair wins.
            if (isNearIn2D(ma[i][0], ma[i][1], x, y, d, scale, trs)) {
                ret = new MolAtom[2];
                ret[0] = ma[i][0];
                ret[1] = ma[i][1];
            }
        }

        return ret;
    }

    private static boolean isNearIn2D(MolAtom a, double x, double y, double[] minDist,
                                      CTransform3D trs) {
        double d = distance2D(a, x, y, trs);
        if (d < minDist[0]) {
            minDist[0] = d;
            return true;
        }
        return false;
    }

    /**
     * Returns true if the distance between the given atom and point is smaller
     * than the given <code>dist</code> parameter.
     *
     * @param a            the atom to compute its distance from the given point
     * @param x            the x coord of the point
     * @param y            the y coord of the point
     * @param z            the z coord of the point
     * @param minDist      an array with the possible minimum distance.
     * @return true if the distance between the atom and the point is smaller then the minimum distance
     */
    private static boolean isNearIn3D(MolAtom a, double x, double y, double z, double[] minDist) {
        double d = distance3D(a, x, y, z);
        if (d < minDist[0]) {
            minDist[0] = d;
            return true;
        }
        return false;
    }

    /**
     * Returns true if the distance between the given fragment (given by an atom pair) and
     * point is smaller than the given dist parameter.
     *
     * @param a1            the first atom of the fragment
     * @param a2            the second atom of the fragment
     * @param x             the x coord of the point
     * @param y             the y coord of the point
     * @param ds            an array with the possible minimum distance
     * @param scale         its shape is a rectangle of scale times the original thickness
     * @param trs      transformation
     * @return true if the distance between the fragment and the point is smaller than the minimum distance
     */
    private static boolean isNearIn2D(MolAtom a1, MolAtom a2, double x, double y, double[] ds,
                                      double scale, CTransform3D trs) {
        // Tests a point against a bond in screen space. A zero-length bond falls back to the atom
        // test. A bond shorter than 1.54, or a point within len·scale of p2, is then checked for a
        // projection strictly between the ends and a perpendicular distance below ds[0]. Example:
        // p1 (0,0), p2 (2,0), point (1,0.3) gives projection 1 and distance 0.3.
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();

        trs.transform(p1);
        trs.transform(p2);

        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-8) {
            return isNearIn2D(a1, x, y, ds, trs);
        }
        dx = p2.x - x;
        dy = p2.y - y;
        double dist1 = Math.sqrt(dx * dx + dy * dy);
        if (len < 1.54 || dist1 <= len * scale) {
            dx = x - p1.x;
            dy = y - p1.y;

            double proj = (dx * (p2.x - p1.x) + (dy * (p2.y - p1.y))) / len;
            if (proj > 0 && proj < len) {
                double d = (dx * (p2.y - p1.y) - (dy * (p2.x - p1.x))) / len;
                d = (d < 0) ? -d : d;

                if (d < ds[0]) {
                    ds[0] = d;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isNearIn3D(MolAtom a1, MolAtom a2, double x, double y, double z,
                                      double[] minDist, double scale) {
        // The length uses only x and y, and the 2D gate against len·scale works as in the screen
        // version; the projection and the cross product then include z and are divided by that
        // planar length.
        double v1x = a2.getX() - a1.getX();
        double v1y = a2.getY() - a1.getY();
        double v1z = a2.getZ() - a1.getZ();

        double len = Math.sqrt(v1x * v1x + v1y * v1y );

        if (len < 1e-8) {
            return isNearIn3D(a1, x, y, z, minDist);
        }

        double dx = a2.getX() - x;
        double dy = a2.getY() - y;
        // Check distance in 2D.
        if (Math.sqrt(dx * dx + dy * dy) > len * scale) {
            return false;    
        }

        double v2x = x - a1.getX();
        double v2y = y - a1.getY();
        double v2z = z - a1.getZ();

        double proj = (v1x * v2x + v1y * v2y + v1z * v2z) / len;

        // Click point must be inside rectangular bounding box at this point.
        if (proj > 0 && proj < len) {
            double v3x = (v1y * v2z - v1z * v2y) / len;
            double v3y = (v1z * v2x - v1x * v2z) / len;
            double v3z = (v1x * v2y - v1y * v2x) / len;
            double distVector = Math.sqrt(v3x * v3x + v3y * v3y + v3z * v3z);
            if (distVector < minDist[0]) {
                minDist[0] = distVector;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the distance of the atom from the given screen coords.
     *
     * @param a    the atom to compute its distance from the given screen coord.
     * @param x    the x screen coord.
     * @param y    the y screen coord.
     * @param trs transformation
     * @return the distance between the atom and the screen coord.
     */
    private static double distance2D(MolAtom a, double x, double y, CTransform3D trs) {
        DPoint3 p = a.getLocation();
        trs.transform(p);
        double dx = p.x - x;
        double dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the distance of the atom from the given coord in 3D space.
     *
     * @param a    the atom to compute its distance from the given 3D point.
     * @param x    the x coord.
     * @param y    the y coord.
     * @param z    the z coord.
     * @return the distance between the atom and the 3D point.
     */
    private static double distance3D(MolAtom a, double x, double y, double z) {
        double dx = a.getX() - x;
        double dy = a.getY() - y;
        double dz = a.getZ() - z;

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Collects the target-union fragments of the primary atoms with atoms of other removed, then
     * adds the fragments of the secondary atoms, which are not filtered against other.
     */
    private MoleculeGraph getActiveFrag() {
        SelectionMolecule m = new SelectionMolecule();
        MoleculeGraph mo = target.getGraphUnion();

        if (primary != null) {
            for (int i = 0; i < primary.length; i++) {
                int x = mo.indexOf(primary[i]);
                if (x < 0) {
                    continue;
                }
                mo.findFrag(x, m);
            }

            for (int i = m.getAtomCount() - 1; i >= 0; i--) {
                MolAtom a = m.getAtom(i);
                if (other.contains(a)) {
                    m.removeAtom(i);
                }
            }
        }

        if (secondary != null) {
            for (int j = 0; j < secondary.length; j++) {
                int i = mo.indexOf(secondary[j]);
                if (i >= 0) {
                    mo.findFrag(i, m);
                }
            }
        }

        return m;
    }

    /**
     * Finds the connected frag in the given graph which contains the given atom.
     *
     * @param mo the given graph
     * @param a  the given atom
     * @return the connected frag which contains the given atom.
     */
    private static MoleculeGraph getConnectedPart(MoleculeGraph mo, MolAtom a) {
        SelectionMolecule g = new SelectionMolecule();
        MoleculeGraph vect = mo.getGraphUnion();

        int i = vect.indexOf(a);
        if (i >= 0) {
            vect.findFrag(i, g);
        }

        return g;
    }

    /**
     * Checks the aromatic flag in bonds.
     *
     * @param g the graph to be checked for aromatic flag in bonds.
     * @return true if the graph has an aromatic bond.
     */
    private static boolean isAromatic(MoleculeGraph g) {
        // Bond type 4 counts as aromatic; one such bond anywhere in the union is enough.
        MoleculeGraph h = g.getGraphUnion();
        for (int i = 0; i < h.getBondCount(); i++) {
            MolBond b = h.getBond(i);
            if (b.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the bond orders so they can be restored later.
     *
     * @param   g    molecule graph
     * @param   hm   backup hashmap
     */
    private static void saveBondOrders(MoleculeGraph g, Map<MolBond, Integer> hm) {
        MoleculeGraph h = g.getGraphUnion();
        for (int i = 0; i < h.getBondCount(); i++) {
            MolBond b = h.getBond(i);
            hm.put(b, new Integer(b.getType()));
        }
    }

    /**
     * Restores bond orders from <code>hm</code>.
     *
     * @param   g    molecule graph
     * @param   hm   backup hashmap
     */
    private static void restoreBondOrders(MoleculeGraph g, Map<MolBond, Integer> hm) {
        // Bonds created after saving have no entry and keep their current type.
        MoleculeGraph h = g.getGraphUnion();
        for (int i = 0; i < h.getBondCount(); i++) {
            MolBond b = h.getBond(i);
            Integer order = hm.get(b);
            if (order != null) {
                b.setType(order.intValue());
            }
        }
    }

    /**
     * The slot of o takes n only when o is present and n is not, so g never holds n twice.
     */
    private static void replaceAtom(MolAtom o, MolAtom n, MoleculeGraph g) {
        int j = g.indexOf(o);
        if (j >= 0 && !g.contains(n)) {
            g.setAtom(j, n);
        }
    }

    /**
     * Fuses the documents of the two given molecules (if exist).
     */
    private static void fuseDoc(MoleculeGraph g, MoleculeGraph h) {
        // Fuse.
        MDocument gdoc = g.getDocument();
        MDocument hdoc = h.getDocument();

        if (gdoc != null) {
            List<Integer> torem = new ArrayList<Integer>();
            for (int i = 0; i < gdoc.getObjectCount(); ++i) {
                MObject o = gdoc.getObject(i);

                if ((o instanceof MChemicalStruct)
                    && ((MChemicalStruct) o).getMoleculeGraph() == g) {
                    continue;
                }

                // internally selectable objects are not moved
                if (!o.isInternalSelectable()) {
                    if (!hdoc.contains(o)) {
                        hdoc.addObject(o);
                    }
                    torem.add(new Integer(i));
                }
            }

            // Removal in reverse index order keeps the remaining stored indices valid.
            for (int i = torem.size() - 1; i >= 0; --i) {
                gdoc.removeObject(torem.get(i).intValue());
            }
        }
        h.fuse(g);
    }

    private static List<MolAtom> getAtomList(MoleculeGraph g) {
        ArrayList<MolAtom> ret = new ArrayList<MolAtom>();
        Collections.addAll(ret, g.getAtomArray());
        return ret;
    }

    private static List<MolBond> getBondList(MoleculeGraph g) {
        ArrayList<MolBond> ret = new ArrayList<MolBond>();
        Collections.addAll(ret, g.getBondArray());
        return ret;
    }
}
