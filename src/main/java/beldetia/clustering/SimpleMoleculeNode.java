/*
 * Keeps a molecule as a StaticMolecule together with its own copy of the molecule's properties,
 * and rebuilds a full Molecule on demand. All property reads and writes go to that container, and
 * getMoleculeWithProperty copies them onto a freshly rebuilt molecule. Serialization writes the
 * molecule after the superclass data and reads it back in the same order.
 */
package beldetia.clustering;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class SimpleMoleculeNode extends MBaseNode {

    protected StaticMolecule sm = null;
    protected MPropertyContainer properties;

    public SimpleMoleculeNode() {
    }

    public SimpleMoleculeNode(Molecule m){
    	createRepresentation(m);
    }

    /**
     * Copies share the same StaticMolecule but get a cloned property container, so property
     * changes on a copy do not reach the original.
     */
    public SimpleMoleculeNode(SimpleMoleculeNode n) {
    	sm = n.sm;
    	properties = (MPropertyContainer)n.properties.clone();
    }
    
    /**
     * Wraps the given StaticMolecule directly and starts with no properties.
     */
    public SimpleMoleculeNode(StaticMolecule m) {        
        sm = m;
        properties = new MPropertyContainer();
    }

    public SimpleMoleculeNode(Molecule m, MGraph g) {
        super(g);
        createRepresentation(m);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sm = null;
    }

    private void createRepresentation(Molecule m) {
        sm = new StaticMolecule(m, false);
        // The clone keeps later changes to the source molecule's properties from showing up in
        // this node.
        properties = (MPropertyContainer)m.properties().clone();
    }

    @Override
    public Object getContent() {
        return sm;
    }

    @Override
    public Molecule getMolecule() {
    	// Each call converts and cleans the molecule anew, so every caller gets a separate
    	// Molecule.
    	Molecule m = sm.toMolecule();
    	m.clean(2, null);
    	return m;
    }


    @Override
	public Molecule getMoleculeWithProperty()
	{	
		Molecule tmpmol = getMolecule();
		// Every stored property is set on the rebuilt molecule under its own key.
		for (int i=0;i<getPropertyCount();i++)
		{
			tmpmol.setPropertyObject(
				getPropertyKey(i), 
				getPropertyObject(getPropertyKey(i)));
		}
		return tmpmol;
	}

    @Override
	public int getPropertyCount() {
        return properties.size();
	}

    @Override
	public String getPropertyKey(int i) {
        return properties.getKey(i);
	}

    @Override
	public String getProperty(String key) {
        return properties.getString(key);
	}

    @Override
	public Object getPropertyObject(String key) {
        return properties.getObject(key);
	}

    @Override
	public void setProperty(String key, String value) {
        properties.setString(key, value);		
	}

    @Override
	public void setPropertyObject(String key, Object value) {
        properties.setObject(key, value);		
	}

    @Override
	public void convertPropertiesToStringProperties(){
    	// Values that are not strings are replaced by their toString text, and strings are left as
    	// they are.
    	for(int j=0;j<properties.size();j++){
    		String propKey = properties.getKey(j);
    		if(!(properties.getObject(propKey) instanceof String))
    			properties.setString(propKey, properties.getObject(propKey).toString());
    	}
    }
    
    @Override
    protected void loadNodeData(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
        super.loadNodeData(in, multiNodes);
        // Must read in the same order saveNodeData writes: superclass data first, then the
        // molecule.
        sm = (StaticMolecule)in.readObject();
    }

    @Override
    public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes) throws IOException {
        super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
        // Writes an empty StaticMolecule when none is held, so loadNodeData always finds an object
        // to read after the superclass data.
        out.writeObject((sm==null)?new StaticMolecule():sm);
    }

    @Override
	public MBaseNode copy() {
	    return new SimpleMoleculeNode(this);
	}
}
