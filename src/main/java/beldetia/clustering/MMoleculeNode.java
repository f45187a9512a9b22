/*
 * Wraps a molecule as a node of the cluster hierarchy and hands every property call to the
 * molecule's own property container, so node and molecule properties are one set. It is written
 * and read as the base node data (the id) followed by the molecule as one serialized object.
 */
package beldetia.clustering;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A node holding a molecule; the properties of the node are those of the molecule.
 */
public class MMoleculeNode extends MBaseNode {

    protected Molecule mol;

    /**
     * MGraph.readNode creates nodes through this no-argument form by class name; the molecule
     * stays null until loadNodeData fills it, and property calls before that fail.
     */
    public MMoleculeNode() {
    }

    public MMoleculeNode(Molecule m) {
        mol = m;
    }

    private MPropertyContainer props() {
        return mol.properties();
    }

    public Object getContent() {
        return mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    /**
     * The properties already live on the molecule, so the molecule itself is returned.
     */
    public Molecule getMoleculeWithProperty() {
        return mol;
    }

    public int getPropertyCount() {
        return props().size();
    }

    public String getPropertyKey(int i) {
        return props().getKey(i);
    }

    public String getProperty(String key) {
        return props().getString(key);
    }

    public Object getPropertyObject(String key) {
        return props().getObject(key);
    }

    public void setProperty(String key, String value) {
        props().setString(key, value);
    }

    public void setPropertyObject(String key, Object value) {
        props().setObject(key, value);
    }

    public void convertPropertiesToStringProperties() {
        for (int i = 0; i < props().size(); i++) {
            String k = props().getKey(i);
            Object o = props().getObject(k);
            if (o != null && !(o instanceof String)) {
                props().setString(k, o.toString());
            }
        }
    }

    /**
     * The copy holds the same molecule object, so property changes show through both nodes.
     */
    public MBaseNode copy() {
        return new MMoleculeNode(mol);
    }

    @Override
    protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
            throws IOException, ClassNotFoundException {
        super.loadNodeData(in, multiNodes);
        // The molecule is read after the id, in the order saveNodeData wrote them.
        mol = (Molecule) in.readObject();
    }

    @Override
    public void saveNodeData(ObjectOutputStream out, Vector multiNodes,
                             Integer actualSerialForMultiNodes) throws IOException {
        super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
        out.writeObject(mol);
    }
}
