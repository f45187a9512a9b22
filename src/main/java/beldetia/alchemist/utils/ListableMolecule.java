package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

/**
 * A wrapper class for a molecule to have a custom display in collection views.
 * Mainly overrides toString() so it is possible to return arbitrary values
 */
public class ListableMolecule {

	/** silence the deserializer */
	private static final long serialVersionUID = -941137332420023590L;

	private Molecule mol = null;

	/**
	 * Create a new wrapper around the given Molecule
	 * @param molecule
	 */
	public ListableMolecule(Molecule molecule) {
		mol  = molecule;
	}

	/**
	 * Get the wrapped molecule 
	 * @return molecule
	 */
	public Molecule getMolecule() {
		return mol;
	}

	/**
	 * Assign a new molecule to the wrapper
	 * @param mol to assign
	 */
	public void setMolecule(Molecule mol) {
		this.mol = mol;
	}

	@Override
	public String toString() {
		// Lists show the NAME property, or "Unnamed" when it is absent. A null molecule makes this
		// method and setName throw NullPointerException.
		String name = mol.getProperty("NAME"); 
		return name != null ? name : "Unnamed";
	}

	/**
	 * Set the title of the molecule
	 * @param name of the molecule
	 */
	public void setName(String name) {
		// Writes the same NAME property that toString reads, so the displayed text follows it.
		mol.setProperty("NAME",  name);
	}
	
	



}
