/*
 * Swing tree node holding one molecule as "smiles:q" text in its user object, plus a map of string
 * properties. setMolecule stores the structure text, copies the SAVED_PROPERTIES keys and computes
 * EXACT_MASS. getMolecule and getReaction re-parse the text on every call and re-attach those
 * properties. Node identity in equals and hashCode is the "Synthesis Code" property. The excluded,
 * loading, childrenLoaded and loadPercentage fields are plain state set by callers.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public class AlchemistMoleculeTreeNode extends DefaultMutableTreeNode {
	
	private static final long serialVersionUID = -518836374221676074L;
	
	private boolean excluded = false;
	private boolean loading = false;
	private boolean childrenLoaded = false;
	private int loadPercentage = 0;
	/**
	 * All values are stored as strings. The numeric getters parse them on each read.
	 */
	private Map<String,String> properties = null;
	/**
	 * This is filled on first use by getMoleculeName. setMolecule does not reset it.
	 */
	private String moleculeName = null;
	
	
	/**
	 * Only these keys are copied in by setMolecule and back out by getMolecule and getReaction.
	 * EXACT_MASS is copied and then overwritten by the computed mass.
	 */
	private static String[] SAVED_PROPERTIES = 	{"Synthesis Code","METABOLIZER_PARENTSYNTHESISCODE","CHILDDEPTH","METABOLIZER_SYNTHESISLEVEL",
												 "ACCUMULATION","PRODUCTION","TRANSMISSIVITY","EXACT_MASS","STABILITY","PARENTS","SPEED_CATEGORY","METABOLIC_TREE_COUNT"};
	
	private static final String MOLECULE_FORMAT = "smiles:q";
	
	//depth is stored in the properties map
	//synthesis code
	//parent id
	/**
	 * Initializes a new instance of AlchemistMoleculeTreeNode from the given
	 * molecule and its saved properties
	 */
	public AlchemistMoleculeTreeNode(Molecule molecule) {
		// The map must exist before setMolecule runs, because setMolecule writes into it.
		this.properties = new HashMap<String,String>();
		setMolecule(molecule);
	}

	public AlchemistMoleculeTreeNode(String uniqueID) {
		this(new Molecule());
		properties.put("Synthesis Code", uniqueID);
	}
	
	
	public boolean isLoading() {
		return loading;
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	
	public int getLoadPercentage() {
		return loadPercentage;
	}
	
	public void setLoadPercentage(int loadPercentage) {
		this.loadPercentage = loadPercentage;
	}
	
	/**
	 * Returns the stored structure of this node, which may be a reaction
	 * @return Molecule
	 */
	public Molecule getReaction() {
		// An empty or unparsable structure string yields an empty Molecule, which still receives
		// the saved properties.
		Molecule mol = new Molecule();
		
		try {
			if(!getUserObject().toString().equals(""))
				mol = MolImporter.importMol(getUserObject().toString());
		} catch (MolFormatException e) {
			//TODO: this seems incorrect, silence of exception should be weighted
		}
		
		// The properties are copied onto a freshly parsed molecule, so changing the returned
		// molecule does not change this node.
		for(int i=0; i < SAVED_PROPERTIES.length; ++i) {
			mol.setProperty(SAVED_PROPERTIES[i],properties.get(SAVED_PROPERTIES[i]));
		}
		
		return mol;
	}
	
	/**
	 * Unlike getReaction, a reaction is reduced to its first product when that product exists.
	 */
	public Molecule getMolecule() {
		Molecule mol = new Molecule();
		
		try {
			if(!getUserObject().toString().equals("")) {
				mol = MolImporter.importMol(getUserObject().toString());
				
				if(mol.isReaction()) {
					if(RxnMolecule.getReaction(mol).getProduct(0) != null) {
						mol = RxnMolecule.getReaction(mol).getProduct(0);
					}
				}
			}
		} catch (MolFormatException e) {
			//TODO: this seems incorrect, silence of exception should be weighted
		}
		
		for(int i=0; i < SAVED_PROPERTIES.length; ++i) {
			mol.setProperty(SAVED_PROPERTIES[i],properties.get(SAVED_PROPERTIES[i]));
		}
		
		return mol;
	}
	
	/**
	 * Sets the molecule represented by this node
	 * @param molecule
	 */
	public void setMolecule(Molecule molecule) {
		// Only the structure text is kept. Properties outside SAVED_PROPERTIES are dropped.
		setUserObject(molecule.toFormat(MOLECULE_FORMAT));
		
		for(int i=0; i < SAVED_PROPERTIES.length; ++i) {
			properties.put(SAVED_PROPERTIES[i],molecule.getProperty(SAVED_PROPERTIES[i]));
		}
		
		Molecule mol = molecule;
		
		// For a reaction A>>B, the mass is taken from B, the first product.
		if(mol.isReaction())
			if(RxnMolecule.getReaction(mol).getProduct(0) != null)
				mol = RxnMolecule.getReaction(mol).getProduct(0);
		
		properties.put("EXACT_MASS", String.valueOf(mol.getExactMass()));
	}
	
	/**
	 * @return the childrenLoaded
	 */
	public boolean isChildrenLoaded() {
		return childrenLoaded;
	}

	/**
	 * @param childrenLoaded the childrenLoaded to set
	 */
	public void setChildrenLoaded(boolean childrenLoaded) {
		this.childrenLoaded = childrenLoaded;
	}
	
	/**
	 * Checks whether two nodes represent the same molecule, based on synthesis
	 * code, which is treated as unique.
	 * @param obj
	 * @return true if they represent the same molecule or false otherwise
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Nodes with the same synthesis code are equal even if their structures differ.
		if(obj == null || !(obj instanceof AlchemistMoleculeTreeNode) || (((AlchemistMoleculeTreeNode)obj).getUniqueID() == null)) {
			return false;
		}

		return getUniqueID().equals(((AlchemistMoleculeTreeNode)obj).getUniqueID());//synthese code based 
	}
	
	
	@Override
	public int hashCode() {
		// Uses the same key as equals, so equal nodes hash alike.
		return getUniqueID().hashCode();
		
	}
	
	public String getProperty(String key) {
		return properties.get(key);
	}
	
	/**
	 * Returns 0 for a missing or unparsable value. For example, "3.5" gives 0.
	 */
	public int getPropertyInt(String key) {
		String prop = properties.get(key);
		int result = 0;
		try {
			result = prop != null ? Integer.parseInt(prop) : 0;
		} catch(Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Returns 0.0f for a missing or unparsable value.
	 */
	public float getPropertyFloat(String key) {
		String prop = properties.get(key);
		float result = 0.0f;
		try {
			result = prop != null ? Float.parseFloat(prop) : 0.0f;
		} catch(Exception e) {
			
		}
		
		return result;
	}
	
	public void setProperty(String key,String value) {
		properties.put(key,value);
	}
	
	public void setProperty(String key,int value) {
		properties.put(key,String.valueOf(value));
	}
	
	public void setProperty(String key,float value) {
		properties.put(key,String.valueOf(value));
	}
	
	public String getParentID() {
		return properties.get("METABOLIZER_PARENTSYNTHESISCODE");
	}
	
	public void setParentID(String parentID) {
		properties.put("METABOLIZER_PARENTSYNTHESISCODE",parentID);
	}
	
	public void setChildrenDepth(int depth) {
		setProperty("CHILDDEPTH",depth);
	}
	
	public int getChildrenDepth() {
		return getPropertyInt("CHILDDEPTH");
	}
		
	public String getUniqueID() {
		return getProperty("Synthesis Code");
	}
	
	public void setUniqueID(String uniqueID) {
		setProperty("Synthesis Code", uniqueID);
	}
	
	public int getSynthesisLevel() {
		return getPropertyInt("METABOLIZER_SYNTHESISLEVEL");
	}
	
	/**
	 * Returns -1, not 0, when the value is missing or not an integer, so an absent stability can
	 * be told apart from level 0.
	 */
	public int getStabilityLevel() {
		String stab = getProperty("STABILITY");
		 
		if(stab != null) {
			try {
				return Integer.parseInt(stab);
			} catch(NumberFormatException nfe) {
				return -1;
			}
		}
		return -1;
	}
	
	public float getAccumulation() {
		return getPropertyFloat("ACCUMULATION");
	}
	
	public void setAccumulation(float value) {
		setProperty("ACCUMULATION",value);
	}
	
	public float getProduction() {
		return getPropertyFloat("PRODUCTION");
	}
	
	public void setProduction(float value) {
		setProperty("PRODUCTION",value);
	}
	
	public String getTreeRootSynthesisCode() {
		// The tree root code is stored under the METABOLIC_TREE_COUNT key.
		return getProperty("METABOLIC_TREE_COUNT");
	}
	
	public void setTreeRootSynthesisCode(String treeRootSynthesisCode) {
		setProperty("METABOLIC_TREE_COUNT", treeRootSynthesisCode);
	}
	
	public boolean isExcluded() {
		return excluded;
	}
	
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}
	
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		
		buff.append(getClass().getName());
		buff.append("[molecule=\"" + getUserObject().toString() + "\",");
		// Properties appear in hash-map order, not insertion order.
		Iterator<String> iterator = properties.keySet().iterator();
		while(iterator.hasNext()) {
			String name = iterator.next();
			buff.append(name + "=\"" + properties.get(name) + "\", ");	
		}
		buff.append("isExcluded=\"" + excluded + "\",");
		buff.append("isLoading=\"" + loading + "\",");
		buff.append("loadPercentage=\"" + loadPercentage + "\",");
		buff.append("isChildrenLoaded=\"" + childrenLoaded + "\"]");

		return buff.toString();
	}

	public boolean isLeaf(boolean ignoreVirtualChildren) {
		// With the flag set, a node is a leaf when it has no children or when its first child's ID
		// starts with "virtual". Only the first child is checked.
		if(ignoreVirtualChildren) {
			if(getChildCount() > 0) {
				return ((AlchemistMoleculeTreeNode)getChildAt(0)).getUniqueID().startsWith("virtual");
			} else {
				return true;
			}
		} else {
			return isLeaf();
		}
	}

	public String getMoleculeName() {
		if(moleculeName == null) {
			// Uses getMolecule, so for a reaction the name is that of its first product.
			moleculeName = getMolecule().toFormat("name");
		}
		return moleculeName;
	}
}
