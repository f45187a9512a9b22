/*
 * Wraps a Molecule as a sketch template that holds a display name, left and right abbreviations, a
 * rotation unit and an editable flag. createTemplate fills these values from the molecule's name
 * and properties. The long name and the left abbreviation are also written back into the molecule,
 * so the molecule carries them as well.
 */
package beldetia.marvin.sketch.templates;

import beldetia.struc.Molecule;

public final class Template {
	
	/**
	 * Molecule property keys. createTemplate reads all three, and setAbbreviation writes
	 * ABBREVIATION.
	 */
	public static final String ABBREVIATION = "abbreviation";
	public static final String RIGHT_ABBREVIATION = "right_abbreviation";
	public static final String ROTATION_UNIT = "rotation.unit";

	private Molecule molecule;
	private String longName;
	private String leftAbbreviation;
	private String rightAbbreviation;
	private int rotationUnit;
	private boolean editable = false;

	public static Template createTemplate(Molecule molecule) {
		Template tsi = new Template(molecule);

		tsi.setLongName(molecule.getName());

		// When the molecule has no name and is a single atom, the name falls back to the atom's
		// alias string, and then to its element symbol if there is no alias.
		if ("".equals(molecule.getName()) && molecule.isAtom()) {
			tsi.setLongName(molecule.getAtom(0).getAliasstr());
			if (tsi.getLongName() == null)
				tsi.setLongName(molecule.getAtom(0).getSymbol());
		}
		tsi.setLeftAbbreviation(getAbbreviation(molecule));
		tsi.setRightAbbreviation(molecule.getProperty(RIGHT_ABBREVIATION));
		tsi.setRotationUnit(molecule.getProperty(ROTATION_UNIT));
		return tsi;
	}

	/**
	 * Returns the ABBREVIATION property when it is set. Otherwise it returns the first S-group's
	 * subscript, which is read only when getSgroupLigands is non-null, or null.
	 */
	public static String getAbbreviation(Molecule mol) {
		String subscript = null;
        if (mol.getSgroupLigands()!=null)
            subscript = mol.getSgroup(0).getSubscript();
		String abbreviation = mol.getProperty(ABBREVIATION);
		if (abbreviation != null) {
			return abbreviation;
		}
		return subscript;
	}

	/**
	 * Stores the abbreviation as the first S-group's subscript when ligands exist, and always as
	 * the ABBREVIATION property, so getAbbreviation reads it back either way.
	 */
	public static void setAbbreviation(Molecule mol, String abbreviation) {
        if (mol.getSgroupLigands()!=null)
		    mol.getSgroup(0).setSubscript(abbreviation);
		mol.setProperty(ABBREVIATION, abbreviation);
	}

	public Template(Molecule molecule) {
		this.molecule = molecule;
	}

	public Molecule getMolecule() {
		return this.molecule;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		molecule.setName(longName);
		this.longName = longName;
	}

	public String getLeftAbbreviation() {
		return leftAbbreviation;
	}

	/**
	 * A null value leaves both this field and the molecule unchanged.
	 */
	public void setLeftAbbreviation(String leftAbbreviation) {
		if (leftAbbreviation != null) {
			this.leftAbbreviation = leftAbbreviation;
			setAbbreviation(molecule, leftAbbreviation);
		}
	}

	public String getRightAbbreviation() {
		return rightAbbreviation;
	}

	public void setRightAbbreviation(String rightAbbreviation) {
		this.rightAbbreviation = rightAbbreviation;
	}

	public int getRotationUnit() {
		return rotationUnit;
	}

	/**
	 * Null or non-numeric text, such as "abc", keeps the previous value, which starts at 0.
	 */
	public void setRotationUnit(String rotationUnit) {
		if (rotationUnit == null)
			return;
		try {
			this.rotationUnit = Integer.parseInt(rotationUnit);
		} catch (NumberFormatException e) {
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

}
