package beldetia.struc;

import beldetia.util.BondTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A molecule with R-group definitions: a root structure (which may be a reaction) and, for each
 * R-group, its member fragments with the R-logic (occurrence range, rest H, if-then).
 * <p>
 * The atom and bond accessors work on the root structure; {@link #getGraphUnion()} gives the
 * root and all the members together. S-groups of the root atoms belong to this molecule.</p>
 * <p>
 * This class is not thread safe. Apply the graph-level synchronization if you need
 * to use it in a multithreaded environment.</p>
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {
    private static final long serialVersionUID = 7463012295114503681L;

    /**
     * The R-group id is kept in the low 15 bits of the R-logic value.
     */
    public static final int RG_ID_MASK = RgroupContainer.RG_ID_MASK;

    /**
     * Holds the atoms and bonds outside the R-groups.
     */
    private transient Molecule root;
    /**
     * Null until the first addRgroup; null means no R-groups.
     */
    private transient RgroupContainer rgroupContainer = null;

    /**
     * Creates an empty molecule.
     */
    public RgMolecule() {
        root = new Molecule();
        root.superGraph = this.superGraph;
        root.parentGraph = this;
    }

    // ------------------------------------------------------------------ root

    /**
     * Returns the root structure.
     */
    public Molecule getRoot() {
        return root;
    }

    public MoleculeGraph getRootG() {
        return root;
    }

    /**
     * Sets the root structure (a molecule or a reaction).
     */
    public void setRoot(Molecule m) {
        if (root != null && root != m) {
            removeSgroupsOf(root, RMSG_KEEP_MULTICENTER);
        }
        root = m;
        m.superGraph = this.superGraph;
        m.parentGraph = this;
        addSgroupsOf(m);
        resetCtab();
        resetGrinvInParents();
    }

    // -------------------------------------------------------------- R-groups

    public int getRgroupCount() {
        return rgroupContainer != null ? rgroupContainer.getRgroupCount() : 0;
    }

    /**
     * @param rgindex base-0 index of the R-group
     * @return the number of members of the R-group
     */
    public int getRgroupMemberCount(int rgindex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupMemberCount(rgindex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule"
            + ", cannot get R-group member count for " + rgindex);
    }

    /**
     * Returns an R-group member.
     * @param rgindex base-0 index of the R-group
     * @param mindex base-0 index of the member
     */
    public Molecule getRgroupMember(int rgindex, int mindex) {
        if (rgroupContainer != null) {
            return (Molecule) rgroupContainer.getRgroupMember(rgindex, mindex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule"
            + ", cannot get R-group member " + rgindex + ", " + mindex);
    }

    public MoleculeGraph getRgroupMemberG(int rgindex, int mindex) {
        return getRgroupMember(rgindex, mindex);
    }

    /**
     * Returns the R-group id of an R-group.
     * @param rgindex base-0 index of the R-group
     */
    public int getRgroupId(int rgindex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupId(rgindex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule"
            + ", cannot get R# ID for " + rgindex);
    }

    /**
     * Returns the index of the R-group with the given id, or -1.
     */
    public int findRgroupIndex(int rgid) {
        return rgroupContainer != null ? rgroupContainer.findRgroupIndex(rgid) : -1;
    }

    /**
     * Returns the R-logic value of an R-group: the id in the low bits, the "if then" R-group id
     * above them and the rest H flag in the top bit.
     */
    public int getRlogic(int rgindex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogic(rgindex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule"
            + ", cannot get R-logic " + rgindex);
    }

    public void setRlogic(int rgindex, int value) {
        if (rgroupContainer == null) {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule"
                + ", cannot set R-logic " + rgindex);
        }
        rgroupContainer.setRlogic(rgindex, value);
    }

    /**
     * Returns the occurrence range of an R-group, like "&gt;0" or "1-3".
     */
    public String getRlogicRange(int rgindex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogicRange(rgindex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule"
            + ", cannot get R-logic range " + rgindex);
    }

    /**
     * Sets the occurrence range of an R-group.
     * @throws IllegalArgumentException if the range has a syntax error
     */
    public void setRlogicRange(int rgindex, String value) throws IllegalArgumentException {
        if (rgroupContainer == null) {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule"
                + ", cannot set R-logic range " + rgindex);
        }
        rgroupContainer.setRlogicRange(rgindex, value);
    }

    /**
     * Returns the id of the R-group whose member contains the atom, or -1.
     */
    public int rgroupIdOf(MolAtom atom) {
        return rgroupContainer != null ? rgroupContainer.rgroupIdOf(atom) : -1;
    }

    /**
     * Returns the index of the R-group whose member contains the atom, or -1.
     */
    public int rgroupIndexOf(MolAtom atom) {
        return rgroupContainer != null ? rgroupContainer.rgroupIndexOf(atom) : -1;
    }

    /**
     * Returns an id of the member containing the atom (R-group index and member index), or -1.
     * @see #getRgroupIndex(long)
     * @see #getRgroupMemberIndex(long)
     */
    public long getRgroupMemberID(MolAtom atom) {
        return rgroupContainer != null ? rgroupContainer.getRgroupMemberID(atom) : -1;
    }

    public int getRgroupIndex(long memberID) {
        return RgroupContainer.getRgroupIndex(memberID);
    }

    public int getRgroupMemberIndex(long memberID) {
        return RgroupContainer.getRgroupMemberIndex(memberID);
    }

    /**
     * Adds an R-group member.
     * @param rgid the R-group id (or a whole R-logic value)
     * @param m the member
     * @return the index of the R-group
     */
    public int addRgroup(int rgid, Molecule m) {
        m.superGraph = this.superGraph;
        m.parentGraph = this;
        if (m.getDim() == 0 && getDim() != 0) {
            m.setDim(getDim());
        }
        int ret;
        if (rgroupContainer != null) {
            ret = rgroupContainer.addRgroup(rgid, m);
        } else {
            RgroupContainer container = new RgroupContainer();
            ret = container.addRgroup(rgid, m);
            rgroupContainer = container;
        }
        resetGrinvInParents();
        return ret;
    }

    /**
     * Returns a new R-group molecule with the given root and a copy of the R-group definitions
     * of this molecule.
     */
    public Molecule addRgroupsTo(Molecule m) {
        RgMolecule r = new RgMolecule();
        r.setRoot(m);
        r.setDim(m.getDim());
        for (int i = 0; i < getRgroupCount(); i++) {
            int rlogic = getRlogic(i);
            String range = getRlogicRange(i);
            int idx = -1;
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                idx = r.addRgroup(rlogic, getRgroupMember(i, j).cloneMolecule());
            }
            if (idx >= 0) {
                r.setRlogic(idx, rlogic);
                r.rgroupContainer.rranges.set(idx, range);
            }
        }
        return r;
    }

    /**
     * Tells whether an R-group member consists of atoms of the set only.
     */
    public boolean hasRgroupContainedBy(Set<?> atoms) {
        return rgroupContainer != null && rgroupContainer.hasRgroupContainedBy(atoms);
    }

    /**
     * Dissolves the R-group members that consist of atoms of the set only: their atoms and
     * bonds go to the root structure.
     * @return the number of members dissolved
     */
    public int unRgroupAtoms(Set<?> atoms) {
        if (rgroupContainer == null) {
            return 0;
        }
        int n = 0;
        for (Iterator<MoleculeGraph> it = rgroupContainer.removeRgroupsConsistingOf(atoms);
             it.hasNext();) {
            MoleculeGraph mg = it.next();
            root.fuse(mg, false);
            ++n;
        }
        for (int i = rgroupContainer.getRgroupCount() - 1; i >= 0; --i) {
            if (rgroupContainer.getRgroupMemberCount(i) == 0) {
                rgroupContainer.removeRgroup(i);
            }
        }
        if (n != 0) {
            resetCtab();
            resetGrinvInParents();
        }
        return n;
    }

    /**
     * Called when a member became empty and was dropped from its R-group.
     */
    public void cleanupRemovedRgroupMember(MoleculeGraph m, int rgindex) {
        m.parentGraph = null;
        resetGrinvInParents();
    }

    // ------------------------------------------------------ atoms and bonds

    /** The root shares the document of the R-group molecule; R-group members have none. */
    protected MDocument getDocumentForChild(MoleculeGraph component) {
        return component == root ? getDocument() : null;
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

    protected void resetCtab() {
        super.resetCtab();
        if (root != null) {
            root.resetCtab();
        }
    }

    public int getAtomCount() {
        return root.getAtomCount();
    }

    public MolAtom getAtom(int n) {
        return root.getAtom(n);
    }

    public void setAtom(int n, MolAtom a) {
        root.setAtom(n, a);
    }

    public MolAtom[] getAtomArray() {
        return root.getAtomArray();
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

    public MolBond[] getBondArray() {
        return root.getBondArray();
    }

    public void setBond(int n, MolBond b) {
        root.setBond(n, b);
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
        if (root.contains(a)) {
            return true;
        }
        return rgroupContainer != null && rgroupContainer.contains(a);
    }

    public boolean contains(MolBond b) {
        if (root.contains(b)) {
            return true;
        }
        return rgroupContainer != null && rgroupContainer.contains(b);
    }

    public boolean isEmpty() {
        if (!root.isEmpty()) {
            return false;
        }
        return getRgroupCount() == 0;
    }

    public boolean hasAtomSet() {
        return root.hasAtomSet() || (rgroupContainer != null && rgroupContainer.hasAtomSet());
    }

    public boolean hasBondSet() {
        return root.hasBondSet() || (rgroupContainer != null && rgroupContainer.hasBondSet());
    }

    /**
     * Removes the atom from the root or from the R-group member that holds it; with
     * RMCLEANUP_FROMSGROUPS, also from the S-groups.
     */
    public void removeAtom(MolAtom atom, int flags) {
        if ((flags & RMCLEANUP_FROMSGROUPS) != 0) {
            for (int i = getSgroupCount() - 1; i >= 0; --i) {
                Sgroup sg = getSgroup(i);
                if (sg.indexOf(atom) >= 0) {
                    sg.removeAtom(atom);
                }
            }
        }
        root.removeAtom(atom, flags);
        if (rgroupContainer != null) {
            rgroupContainer.removeAtom(atom, flags, this);
        }
        resetCtab();
    }

    /**
     * Removes a root atom.
     */
    public void removeAtom(int n, int flags) {
        removeAtom(root.getAtom(n), flags);
    }

    protected void removeBond(MolBond b, int flags) {
        root.removeBond(b, flags);
        if (rgroupContainer != null) {
            rgroupContainer.removeBond(b, flags);
        }
        resetCtab();
    }

    protected void removeBond(int n, int flags) {
        root.removeBond(n, flags);
        resetCtab();
    }

    public void removeAllBonds() {
        root.removeAllBonds();
        if (rgroupContainer != null) {
            rgroupContainer.removeAllBonds();
        }
        resetCtab();
    }

    /** Removes the root structure and the R-groups. */
    public void removeAll() {
        super.removeAll();
        root.removeAll();
        if (rgroupContainer != null) {
            rgroupContainer.removeAll();
            rgroupContainer = null;
        }
    }

    public void replaceBond(MolBond curr, MolBond replace) {
        root.replaceBond(curr, replace);
        if (rgroupContainer != null) {
            rgroupContainer.replaceBond(curr, replace);
        }
    }

    public void regenBonds() {
        root.regenBonds();
        if (rgroupContainer != null) {
            rgroupContainer.regenBonds();
        }
    }

    public void sortBondsAccordingTo(MolBond[] b2) {
        root.sortBondsAccordingTo(b2);
        if (rgroupContainer != null) {
            rgroupContainer.sortBondsAccordingTo(b2);
        }
    }

    public void setDim(int dim) {
        super.setDim(dim);
        if (root != null) {
            root.setDim(dim);
        }
        if (rgroupContainer != null) {
            rgroupContainer.setDim(dim);
        }
    }

    public boolean isAbsStereo() {
        return root.isAbsStereo()
            && (rgroupContainer == null || rgroupContainer.isAbsStereo());
    }

    public void setAbsStereo(boolean value) {
        super.setAbsStereo(value);
        if (root != null) {
            root.setAbsStereo(value);
        }
        if (rgroupContainer != null) {
            rgroupContainer.setAbsStereo(value);
        }
    }

    public void setLocation(DPoint3 p) {
        super.setLocation(p);
        if (root != null) {
            root.setLocation(p);
        }
        if (rgroupContainer != null) {
            rgroupContainer.setLocation(p);
        }
    }

    public void implicitizeHydrogens(int flags, MolAtom[] hNeighbours, boolean performCleaning) {
        root.implicitizeHydrogens(flags, hNeighbours, performCleaning);
        if (rgroupContainer != null) {
            rgroupContainer.implicitizeHydrogens(flags, hNeighbours);
        }
    }

    protected void fuse0(MoleculeGraph frag, boolean rebond) {
        root.fuse0(frag, rebond);
    }

    /**
     * Fuses a fragment: its root into the root, its R-group members into the members with
     * the same id (or as new members).
     */
    public void fuse(MoleculeGraph frag, boolean rebond) {
        if (frag.isEmpty()) {
            return;
        }
        if (!(frag instanceof RgMoleculeGraphIface)) {
            super.fuse(frag, rebond);
            return;
        }
        RgroupContainer targetrbr = rgroupContainer;
        RgMoleculeGraphIface rgfrag = (RgMoleculeGraphIface) frag;
        fuse0(rgfrag.getRootG(), rebond);
        for (int i = 0; i < rgfrag.getRgroupCount(); i++) {
            int rgid = rgfrag.getRgroupId(i);
            for (int j = 0; j < rgfrag.getRgroupMemberCount(i); j++) {
                MoleculeGraph member = rgfrag.getRgroupMemberG(i, j);
                MoleculeGraph matching = null;
                if (targetrbr != null) {
                    matching = targetrbr.findRgroupMemberFor(member, rgid);
                }
                if (matching != null) {
                    matching.fuse0(member, rebond);
                } else {
                    Molecule rgblock = new Molecule();
                    rgblock.fuse(member, rebond);
                    addRgroup(rgid, rgblock);
                }
            }
        }
    }

    /**
     * Reuses or creates an atom of the root structure (importers fill the root this way).
     */
    public MolAtom reuseAtom(int atno, int i) {
        MolAtom a = root.reuseAtom(atno, i);
        resetCtab();
        return a;
    }

    /**
     * Drops the root atoms from index i on.
     */
    public void endReuse(int i) {
        root.endReuse(i);
        resetCtab();
    }

    /**
     * Clears the root structure and drops the R-groups.
     */
    public void clear() {
        super.clear();
        if (root != null) {
            root.clear();
        }
    }

    /**
     * Prepares for reading a new structure: the root keeps its atoms for reuse and loses its
     * bonds, the R-groups are dropped.
     */
    public void clearForImport(String format) {
        super.clearForImport(format);
        if (root != null) {
            root.clearForImport(format);
        }
        if (rgroupContainer != null) {
            rgroupContainer.removeAll();
            rgroupContainer = null;
        }
    }

    public void pack() {
        super.pack();
        root.pack();
    }

    public DPoint3[] getPoints() {
        return getGraphUnion().getPoints();
    }

    public DPoint3[] getEnclosingCube() {
        return getGraphUnion().getEnclosingCube();
    }

    public boolean isQuery() {
        if (root.isQuery()) {
            return true;
        }
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                if (getRgroupMember(i, j).isQuery()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void qpropCheck(java.util.List<MolAtom> atomList) {
        if (atomList != null) {
            super.qpropCheck(atomList);
            return;
        }
        root.qpropCheck(null);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                getRgroupMember(i, j).qpropCheck(null);
            }
        }
    }

    /**
     * Without R-groups the root structure stands for the whole molecule: it takes over the
     * S-groups, properties, name, comment and input format of this wrapper and is returned
     * detached from it (in its own most simplified form). With R-groups this molecule is returned.
     */
    protected Molecule getMostSimplifiedMolecule() {
        if (root == null || getRgroupCount() != 0) {
            return this;
        }
        Molecule r = root;
        r.superGraph = r;
        r.parentGraph = null;
        Sgroup[] sgs = getSgroupArray();
        for (int i = 0; i < sgs.length; i++) {
            if (sgs[i].getParentSgroup() == null && r.indexOf(sgs[i]) < 0) {
                r.addSgroup(sgs[i], true);
            }
        }
        MPropertyContainer props = properties();
        String[] keys = props.getKeys();
        for (int i = 0; i < keys.length; i++) {
            if (r.properties().get(keys[i]) == null) {
                r.properties().set(keys[i], props.get(keys[i]));
            }
        }
        String name = getName();
        if (name != null && name.length() != 0
            && (r.getName() == null || r.getName().length() == 0)) {
            r.setName(name);
        }
        String comment = getComment();
        if (comment != null && comment.length() != 0
            && (r.getComment() == null || r.getComment().length() == 0)) {
            r.setComment(comment);
        }
        if (r.getInputFormat() == null) {
            r.setInputFormat(getInputFormat());
        }
        return r.getMostSimplifiedMolecule();
    }

    public void transform(CTransform3D trans3d, boolean incbonds) {
        super.transform(trans3d, incbonds);
        root.transform(trans3d, incbonds);
        if (rgroupContainer != null) {
            rgroupContainer.transform(trans3d, incbonds);
        }
    }

    /**
     * Returns the root structure together with the R-group members.
     */
    public MoleculeGraph getGraphUnion() {
        if (getRgroupCount() != 0) {
            SelectionMolecule mp = new SelectionMolecule();
            root.getGraphUnion().addAtomsAndBondsTo(mp);
            for (int i = 0; i < getRgroupCount(); i++) {
                for (int j = 0; j < getRgroupMemberCount(i); j++) {
                    getRgroupMember(i, j).getGraphUnion().addAtomsAndBondsTo(mp);
                }
            }
            return mp;
        }
        return root.getGraphUnion();
    }

    // --------------------------------------------------------------- copying

    public MoleculeGraph newInstance() {
        RgMolecule that = new RgMolecule();
        makeItSimilar(that);
        return that;
    }

    public Molecule cloneMolecule() {
        RgMolecule m = new RgMolecule();
        clonecopy(m);
        return m;
    }

    /**
     * Copies into another molecule: into an R-group molecule the root, the R-groups and the
     * S-groups; into another molecule only the root.
     */
    public void clonecopy(MoleculeGraph g) {
        if (g instanceof RgMolecule) {
            // The S-groups belong to the root and the R-group members; their clones come with
            // the cloned parts and are listed here the same way as in this molecule.
            RgMolecule t = (RgMolecule) g;
            clonecopyWithoutSgroups(t);
            t.removeAllSgroups();
            t.addSgroupsOf(t.root);
            for (int i = 0; i < t.getRgroupCount(); i++) {
                for (int j = 0; j < t.getRgroupMemberCount(i); j++) {
                    t.addSgroupsOf(t.getRgroupMember(i, j));
                }
            }
        } else {
            root.clonecopy(g);
        }
    }

    /**
     * Copies the selected root atoms (indexes in the root) into another graph.
     */
    public void clonecopy(int[] map, MoleculeGraph g) {
        root.clonecopy(map, g);
    }

    /**
     * Adds the S-group to the root structure, which owns the S-groups of an R-group molecule;
     * it is listed here as well.
     */
    public void addSgroup(Sgroup sgroup, boolean moveParentFwd) {
        if (root == null) {
            super.addSgroup(sgroup, moveParentFwd);
            return;
        }
        if (!moveParentFwd && sgroup.getParentMolecule() == this) {
            sgroup.setParentMolecule(root);
        }
        root.addSgroup(sgroup, moveParentFwd);
        if (indexOf(sgroup) < 0) {
            addSgroupsOf(root);
        }
        resetCtab();
    }

    protected void clonecopyWithoutSgroups(Molecule mol) {
        super.clonecopyWithoutSgroups(mol);
        if (mol instanceof RgMolecule) {
            RgMolecule t = (RgMolecule) mol;
            t.setRoot(root.cloneMolecule());
            t.rgroupContainer = null;
            if (rgroupContainer != null && rgroupContainer.getRgroupCount() != 0) {
                RgroupContainer c = new RgroupContainer();
                for (int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
                    List<MoleculeGraph> rmols = new ArrayList<MoleculeGraph>();
                    c.rgroups.add(rmols);
                    c.rlogic.add(rgroupContainer.rlogic.get(i));
                    c.rranges.add(rgroupContainer.getRlogicRange(i));
                    for (int j = 0; j < rgroupContainer.getRgroupMemberCount(i); j++) {
                        Molecule m = ((Molecule) rgroupContainer.getRgroupMember(i, j))
                            .cloneMolecule();
                        m.superGraph = t.superGraph;
                        m.parentGraph = t;
                        rmols.add(m);
                    }
                }
                t.rgroupContainer = c;
            }
        }
    }

    public String toString() {
        StringBuffer out = new StringBuffer(getClass().getName());
        out.append('[');
        out.append(root.getAtomCount()).append('a');
        out.append(',').append(root.getBondCount()).append('b');
        for (int i = 0; i < getRgroupCount(); i++) {
            out.append(",R").append(getRgroupId(i));
        }
        out.append(']');
        return out.toString();
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.writeByte(0); // version
        out.writeObject(root);
        int n = getRgroupCount();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeInt(getRlogic(i));
            out.writeObject(getRlogicRange(i));
            int mc = getRgroupMemberCount(i);
            out.writeInt(mc);
            for (int j = 0; j < mc; j++) {
                out.writeObject(getRgroupMember(i, j));
            }
        }
    }

    private void readObject(java.io.ObjectInputStream in)
        throws java.io.IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version > 0) {
            throw new java.io.IOException("Cannot deserialize RgMolecule with future version ("
                                          + version + ")");
        }
        root = (Molecule) in.readObject();
        int n = in.readInt();
        rgroupContainer = null;
        if (n > 0) {
            RgroupContainer c = new RgroupContainer();
            for (int i = 0; i < n; i++) {
                c.rlogic.add(Integer.valueOf(in.readInt()));
                c.rranges.add((String) in.readObject());
                int mc = in.readInt();
                List<MoleculeGraph> rmols = new ArrayList<MoleculeGraph>();
                for (int j = 0; j < mc; j++) {
                    rmols.add((MoleculeGraph) in.readObject());
                }
                c.rgroups.add(rmols);
            }
            rgroupContainer = c;
        }
    }
}
