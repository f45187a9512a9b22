package beldetia.enumeration.homology;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * The positions of the R-group members of an R-group molecule in its graph union, taken when
 * it is made: the atoms of a member follow each other in the union from the member's index on.
 */
public class StaticRgMolecule {

    private final int[][] memberIndexes;

    /**
     * Takes the positions of the members.
     *
     * @param mol the R-group molecule
     */
    public StaticRgMolecule(RgMolecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        int offset = mol.getAtomCount();
        memberIndexes = new int[mol.getRgroupCount()][];
        for (int i = 0; i < memberIndexes.length; i++) {
            memberIndexes[i] = new int[mol.getRgroupMemberCount(i)];
            for (int j = 0; j < memberIndexes[i].length; j++) {
                Molecule member = mol.getRgroupMember(i, j);
                if (member.getAtomCount() > 0) {
                    offset = union.indexOf(member.getAtom(0));
                }
                memberIndexes[i][j] = offset;
                offset += member.getAtomCount();
            }
        }
    }

    /**
     * Returns the graph union index of the first atom of an R-group member.
     *
     * @param rgIndex     the R-group index
     * @param memberIndex the member index in the R-group
     * @return the union index
     */
    public int getMemberIndex(int rgIndex, int memberIndex) {
        return memberIndexes[rgIndex][memberIndex];
    }
}
