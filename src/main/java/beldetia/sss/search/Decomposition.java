package beldetia.sss.search;

import beldetia.sss.search.ratom.LigandHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * One R-group decomposition of a target by a query; the constructor stores clones, so later
 * changes to the inputs are not seen.
 */
public class Decomposition {
    public static final int ATTACHMENT_NONE = 0;
    public static final int ATTACHMENT_POINT = 1;
    public static final int ATTACHMENT_MAP = 2;
    public static final int ATTACHMENT_LABEL = 3;
    /**
     * RLABEL is 5 and ATOM is 4; the values are out of declaration order.
     */
    public static final int ATTACHMENT_RLABEL = 5;
    public static final int ATTACHMENT_ATOM = 4;

    private static final String SEPARATOR = ";";

    private Molecule origQuery, origTarget;
    private Molecule query, target;
    private int[][] groupHit;
    private Molecule[] ligands;
    private Molecule scaffold;
    
    private int attachmentType;
    
    private int[] qRoot = null;
    private int[] ligandIds = null;

    protected Decomposition(Molecule query, Molecule target, int[][] groupHit, Molecule[] ligands, Molecule scaffold,
            int attachmentType) {
        this.query = query;
        this.target = target;
        this.groupHit = groupHit;
        this.ligands = ligands;
        this.scaffold = scaffold;
        this.attachmentType = attachmentType;
        // setQRoot must run before cloning, because cloneLigands uses qRoot to share clones.
        init();
    }

    private void init() {
        setQRoot();
        origQuery = query;
        origTarget = target;
        // origQuery and origTarget keep the passed objects for the identity checks in equals; the
        // working copies are clones.
        query = query.cloneMolecule();
        target = target.cloneMolecule();
        ligands = cloneLigands();
        scaffold = scaffold.cloneMolecule();
        LigandHandler.clearAttachQueryIndexes(scaffold);
        setLigandIds();
    }
    
    private void setQRoot() {
        // qRoot[i] is the lowest query index holding the same ligand object as i, or i itself when
        // there is no ligand, so shared ligands are cloned and coloured once.
        qRoot = new int[query.getAtomCount()];
        for (int i = 0; i < qRoot.length; i++) {
            if (ligands[i] != null) {
                for (int j = 0; j <= i; j++) {
                    if (ligands[j] == ligands[i]) {
                        qRoot[i] = j;
                        break;
                    }
                }
            } else {
                qRoot[i] = i;
            }
        }
    }

    private Molecule[] cloneLigands() {
        Molecule[] mols = new Molecule[ligands.length];
        for (int i = 0; i < mols.length; i++) {
            if (ligands[i] != null) {
                if (qRoot[i] < i) {
                    // Reuses the clone made for the first index, keeping identity sharing among
                    // the cloned ligands.
                    mols[i] = mols[qRoot[i]];
                } else {
                    mols[i] = ligands[i].cloneMolecule();
                    LigandHandler.clearAttachQueryIndexes(mols[i]);
                }
            }
        }
        return mols;
    }

    private void setLigandIds() {
        ligandIds = new int[target.getAtomCount()];
        // -2 marks a target atom with no hit, -1 a scaffold hit, and a value of 0 or more the
        // query index of an R-atom.
        Arrays.fill(ligandIds, -2);
        for (int i = 0; i < groupHit.length; i++) {
            // Atomic number 134 is treated as an R-group atom; every other query atom maps to a
            // single target atom.
            if (query.getAtom(i).getAtno() != 134) { // scaffold atom: hits a single target atom
                assert (groupHit[i].length == 1);
                if (groupHit[i][0] >= 0) {
                    ligandIds[groupHit[i][0]] = -1;
                }
            } else {
                for (int targetIndex : groupHit[i]) { // OR-vector
                    // The first R-atom in query order to claim a target atom keeps it.
                    if (targetIndex >= 0 && ligandIds[targetIndex] == -2) {
                        ligandIds[targetIndex] = i;
                    }
                }
            }
        }
    }
    
    /**
     * 
     * @param o The other object
     * @return true if o is a decomposition of the same query and target objects assigning the same R-groups to the
     * target atoms.<br>
     * This returns false in case of explicit mapping and implicit H mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Decomposition)) {
            return false;
        }
        Decomposition d = (Decomposition)o;
        // Decompositions compare only when they come from the very same query and target objects.
        if (!(origQuery == d.origQuery && origTarget == d.origTarget)) {
            return false;
        }
        assert (ligandIds.length == d.ligandIds.length);
        for (int i = 0; i < ligandIds.length; i++) {
            if (ligandIds[i] >= 0 && d.ligandIds[i] >= 0) {
                // Two R-atoms are counted as equal when their R-group numbers match, even if they
                // are different atoms.
                if (origQuery.getAtom(ligandIds[i]).getRgroup() != origQuery.getAtom(d.ligandIds[i]).getRgroup()) {
                    return false;
                }
            } else if (ligandIds[i] != d.ligandIds[i]) {
                return false;
            }
        }
        // Q1 or Q2 has an explicitly mapped H where the other has an implicitly mapped H
        int targetAtomCount = origTarget.getAtomCount();
        int h1 = 0;
        int h2 = 0;
        int[] implh2rmapdiff = new int[origQuery.getAtomCount()];
        for (int i = 0; i < implh2rmapdiff.length; i++) {
            if (groupHit[i].length == 1) {
                int m = groupHit[i][0];
                // A negative hit that is Integer.MIN_VALUE or greater than -targetAtomCount is
                // counted as an implicit H hit.
                if (m < 0 && (m == Integer.MIN_VALUE || m > -targetAtomCount)) {
                    implh2rmapdiff[i] += origQuery.getAtom(i).getRgroup();
                    h1++;
                }
            }
            if (d.groupHit[i].length == 1) {
                int m = d.groupHit[i][0];
                if (m < 0 && (m == Integer.MIN_VALUE || m > -targetAtomCount)) {
                    implh2rmapdiff[i] -= origQuery.getAtom(i).getRgroup();
                    h2++;
                }
            }
        }
        if (h1 != h2) {
            return false;
        }
        // test if the R-sites of different implicitly mapped H-s matches
        for (int i = 0; i < implh2rmapdiff.length; i++) {
            if (implh2rmapdiff[i] != 0) {
                for (int j = i+1; j < implh2rmapdiff.length; j++) {
                    if (implh2rmapdiff[j] + implh2rmapdiff[i] == 0) {
                        implh2rmapdiff[i] = 0;
                        implh2rmapdiff[j] = 0;
                        break;
                    }
                }
                if (implh2rmapdiff[i] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    /**
     * For each query atom the indexes of its hits
     *
     * @return [i][j] indicates the j-th target atom for the i-th query atom
     */
    public int[][] getGroupHit() {
        return groupHit;
    }

    public Molecule[] getLigands() {
        return ligands;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * @return For each target atom index the hit index of the corresponding query atom, -1 for scaffold atom, -2 for
     *         unmapped ligand atom.
     */
    public int[] getLigandIds() {
        return ligandIds;
    }

    private int getQIndex(int i) {
        if (ligands[i] == null) {
            return i;
        }
        for (int j = 0; j < i; j++) {
            if (ligands[j] == ligands[i]) {
                return j;
            }
        }
        return i;
    }

    /**
     * Colors the atoms of the scaffold, query and ligands according to the corresponding match. Multiple members of an
     * OR-vector in the target will get the color of the query atom.
     */
    public void color() {
        color(scaffold);
        color(query);
        for (int i = 0; i < groupHit.length; i++) {
            // OR-vector target atoms take the colour of the root query atom.
            int c = query.getAtom(qRoot[i]).getSetSeq();
            for (int t : groupHit[i]) {
                if (t >= 0) {
                    target.getAtom(t).setSetSeq(c);
                }
            }
            if (qRoot[i] == i) {
                Molecule ligand = ligands[i];
                if (ligand != null) {
                    for (int j = ligand.getAtomCount() - 1; j >= 0; j--) {
                        MolAtom atom = ligand.getAtom(j);
                        // Attachment atoms get colour 1; other ligand atoms get the root atom's
                        // colour.
                        atom.setSetSeq(LigandHandler.isAttachmentAtom(atom) ? 1 : c);
                    }
                }
            }
        }
    }

    /**
     * Colors the atoms of mol according to the atom.rgroup values
     */
    public static void color(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            // The colour is R-group number plus one, so atoms with R-group 0 get colour 1.
            atom.setSetSeq(atom.getRgroup() + 1);
        }
    }

    /**
     * Colors the target, query and ligand atoms according to the corresponding match.
     *
     * @param colorTag the name of the tag to store the color indices, each integer is delimited by a char: as many numbers
     *            as there are atoms in the molecule. <br>
     *            For ligands index 0 means the attachment atoms. For target "-" means no corresponding query atom, 0
     *            means the atom is in the scaffold
     */
    public void color(String colorTag) {
        color(scaffold, colorTag);
        color(query, colorTag);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < groupHit.length; i++) {
            if (qRoot[i] == i) {
                Molecule ligand = ligands[i];
                if (ligand != null) {
                    int c = query.getAtom(qRoot[i]).getRgroup();
                    int count = ligand.getAtomCount();
                    for (int j = 0; j < count; j++) {
                        MolAtom atom = ligand.getAtom(j);
                        b.append("" + (LigandHandler.isAttachmentAtom(atom) ? 0 : c) + SEPARATOR);
                    }
                    if (b.length() > 0) {
                        // Drops the trailing separator, for example "1;0;1;" becomes "1;0;1"; an
                        // empty molecule stores null.
                        ligand.setProperty(colorTag, b.substring(0, b.length() - 1));
                        b.setLength(0);
                    } else {
                        ligand.setProperty(colorTag, null);
                    }
                }
            }
        }
        for (int m : ligandIds) {
            b.append(getCode(m) + SEPARATOR);
        }
        if (b.length() > 0) {
            target.setProperty(colorTag, b.substring(0, b.length() - 1));
        } else {
            target.setProperty(colorTag, null);
        }
    }

    private String getCode(int m) {
        switch (m) {
        case -2:
            return "-"; // Unassigned atom
        case -1:
            return "0"; // Scaffold atom
        default:
            return "" + query.getAtom(m).getRgroup();
        }
    }

    public static void color(Molecule mol, String colorTag) {
        StringBuffer b = new StringBuffer();
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            b.append("" + mol.getAtom(i).getRgroup() + SEPARATOR);        
        }
        if (b.length() > 0) {
            mol.setProperty(colorTag, b.substring(0, b.length() - 1));
        } else {
            mol.setProperty(colorTag, null);
        }
    }
}
