package beldetia.clustering;

import beldetia.struc.Molecule;

/**
 * A molecule node whose molecule is shared with other nodes: a structure that is a member of
 * several clusters. Nodes made from another one hold the same molecule object.
 */
public class MMultiMoleculeNode extends MMoleculeNode {

    public MMultiMoleculeNode() {
    }

    public MMultiMoleculeNode(Molecule m) {
        super(m);
    }

    /**
     * A node sharing the molecule of the other node.
     */
    public MMultiMoleculeNode(MMultiMoleculeNode other) {
        super(other.mol);
    }

    @Override
    public MBaseNode copy() {
        return new MMultiMoleculeNode(this);
    }
}
