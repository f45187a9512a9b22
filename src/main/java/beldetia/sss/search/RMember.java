package beldetia.sss.search;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Hashtable;

/** RMember represents the data of an R-group member */
public class RMember {
    /** the R-member molecule */
    public Molecule mol = null;

    /**
     * the primary hit list
     */
    public int[][] hitList = null;

    /** the list of group hits */
    private ArrayList<int[][]> groupHitList = null;

    /**
     * a list of stereo hashes for the primary and secondary hit list bindings
     */
    public Hashtable[] stereoList = null;

    /**
     * atom indices of the primary (index 0) and secondary (index 1) attachment points
     * in the mol structure, or -1 if not defined.
     * @see MolImportUtil#getAtomsWithAttachments(Molecule)
     */
    public int[] attIndex = new int[2];

    /** constructor */
    public RMember(Molecule mol) throws SearchException {
        this.mol = mol;

        // Both slots start at -1 so an unset attachment reads as undefined.
        for (int x = 0; x < attIndex.length; x++) {
            attIndex[x] = -1;
        } // no primary attachment

        MolAtom[] attachAtoms = MolImportUtil.getAtomsWithAttachments(mol);

        for (int i = 0; i < attachAtoms.length; i++) {

            if (attachAtoms[i] != null) {
                // Entry i of the returned array sets attIndex[i]; null entries keep -1.
                attIndex[i] = mol.indexOf(attachAtoms[i]);
            }
        }

        // A member without a primary attachment point is rejected.
        if (attIndex[0] == -1) {
            throw new SearchException("No primary attachment point defined.");
        }

        // Replace the "s" query property value -2 by the atom's current substitution count.
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getQPropAsInt("s") == -2) {
                atom.setQProp("s", atom.getBondCount() - atom.getExplicitHcount());
            }
        }

        // Attachments are cleared only after their atom indices have been recorded above.
        MolImportUtil.clearAttachments(mol);
    }

    /**
     * set primary hit list
     */
    public void setHitList(int[][] hitList) {
        this.hitList = hitList;
    }

    /**
     * get primary hit list
     */
    public int[][] getHitList() {
        return hitList;
    }


    /**
     * set stereo list
     */
    public void setStereoList(Hashtable[] stereoList) {
        this.stereoList = stereoList;
    }

    /**
     * get stereo list
     */
    public Hashtable[] getStereoList() {
        return stereoList;
    }


// -----------------------


    /**
     * used for adding group hit
     */
    public void addGroupHit(int[][] groupHit) {
        // The list is created on the first group hit, so getGroupHit returns null until then.
        if (this.groupHitList == null) {
            groupHitList = new ArrayList<int[][]>();
        }

        groupHitList.add(groupHit);
    }


    /**
     * get i-th group hit from the list, or null if there is none
     */
    public int[][] getGroupHit(int i) {

        if (this.groupHitList == null) {
            return null;
        }

        // Negative or too large indices return null instead of throwing.
        if ((i >= 0) && (i < groupHitList.size())) {
            return groupHitList.get(i);
        } else {
            return null;
        }

    }


// ---------------------


    /**
     * Sets the atom block.
     *
     * @param mol atom block of the R-group.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Gets the stored atom block.
     *
     * @return atom block of the R-group (this is a live object).
     */
    public Molecule getMolecule() {
        return mol;
    }
}
