/*
 * Builds a Molecule whose content comes from importing MRV text into itself, either from a clone
 * of another molecule or from a text block read line by line. toString wraps the MRV export in
 * braces on their own lines, both getters hand out clones, and setProperty stores nothing.
 */
package beldetia.marvin.modelling.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

/**
 * A Molecule that can be converted to and rebuilt from its MRV text block.<br/>
 *
 */

public class MoleculeWithExtraProperties extends Molecule implements MoleculeEncapsulator{

	public static final String ENCAPSULATOR = "MoleculeEncapsulator";

	private final String encapsulatorName = this.getClass().getName();

	public MoleculeWithExtraProperties(Molecule mol) {
		Molecule molClone = mol.cloneMolecule();
		try {
			MolImporter.importMol(molClone.toFormat("mrv"), this);
		} catch (MolFormatException e) {
			// An import failure only prints the stack trace, and the instance is kept as the
			// superclass constructor left it.
			e.printStackTrace();
		}
	}

	public MoleculeWithExtraProperties(String mrvString) {
		// Splits on newlines so getStringBlock can take the MRV block from the lines.
		StringTokenizer stokStrings = new StringTokenizer(mrvString,"\n");
		String molText = StringConversionUtility.getStringBlock(stokStrings);
		try {
			MolImporter.importMol(molText, this);
		} catch (MolFormatException e) {
			e.printStackTrace();
		}
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\n");
		sb.append(this.toFormat("mrv"));
		sb.append("\n");
		sb.append("}");
		return sb.toString();
	}

	public Molecule getMoleculeWithExtraProperties() {
		return cloneMolecule();
	}

	public Molecule getMolecule() {
		return cloneMolecule();
	}

	public void setProperty(String key, Object value) {
		// Properties are not stored.
	}

}
