package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * RgroupInfo.
 *
 */
public class RgroupInfo {

	/**
	 * @uml.property  name="rgroupId"
	 */
	private int rgroupId = 0;

	/**
	 * @uml.property  name="rmol"
	 * @uml.associationEnd
	 */
	private Molecule rmol = null;

	/**
	 * @uml.property  name="molBondxes"
	 */
	private List<MolBondInfo> molBondxes = null;

	/**
	 * @uml.property  name="thenRstr"
	 */
	private String thenRstr = null;

	/**
	 * @uml.property  name="restHstr"
	 */
	private String restHstr = null;

	/**
	 * @uml.property  name="range"
	 */
	private String range = null;

	/**
	 * Creates a new RgroupInfo object.
	 */
	public RgroupInfo() {
		// The molecule and the bond info list are created here, so the add methods can be called
		// on a fresh instance without a null check.
		rmol = new Molecule();
		molBondxes = new ArrayList<MolBondInfo>();
	}

	/**
	 * Gets the rgroupId.
	 *
	 * @return the rgroupId.
	 * @uml.property  name="rgroupId"
	 */
	public int getRgroupId() {
		// Defaults to 0 until an id is set.
		return rgroupId;
	}

	/**
	 * Sets the rgroupId.
	 *
	 * @param rgroupId the rgroupId to set.
	 * @uml.property  name="rgroupId"
	 */
	public void setRgroupId(int rgroupId) {
		this.rgroupId = rgroupId;
	}

	/**
	 * Gets the rmol.
	 *
	 * @return the rmol.
	 * @uml.property  name="rmol"
	 */
	public Molecule getRmol() {
		// Returns the live molecule, so changes made through it also change what this group holds.
		return rmol;
	}

	/**
	 * Sets the rmol.
	 *
	 * @param rmol the rmol to set.
	 * @uml.property  name="rmol"
	 */
	public void setRmol(Molecule rmol) {
		// Replacing the molecule redirects later addMolAtom and addMolBond calls to the new one;
		// passing null makes those calls throw.
		this.rmol = rmol;
	}

	/**
	 * Gets the molBondxes.
	 *
	 * @return the molBondxes.
	 * @uml.property  name="molBondxes"
	 */
	public List<MolBondInfo> getMolBondxes() {
		// Returns the live list rather than a copy.
		return molBondxes;
	}

	/**
	 * Sets the molBondxes.
	 *
	 * @param molBondxes the molBondxes to set.
	 * @uml.property  name="molBondxes"
	 */
	public void setMolBondxes(List<MolBondInfo> molBondxes) {
		// Passing null makes a later addMolBondx throw a NullPointerException.
		this.molBondxes = molBondxes;
	}

	/**
	 * Gets the thenRstr.
	 *
	 * @return the thenRstr.
	 * @uml.property  name="thenRstr"
	 */
	public String getThenRstr() {
		// This string and the next two stay null until they are set.
		return thenRstr;
	}

	/**
	 * Sets the thenRstr.
	 *
	 * @param thenRstr the thenRstr to set.
	 * @uml.property  name="thenRstr"
	 */
	public void setThenRstr(String thenRstr) {
		this.thenRstr = thenRstr;
	}

	/**
	 * Gets the restHstr.
	 *
	 * @return the restHstr.
	 * @uml.property  name="restHstr"
	 */
	public String getRestHstr() {
		return restHstr;
	}

	/**
	 * Sets the restHstr.
	 *
	 * @param restHstr the restHstr to set.
	 * @uml.property  name="restHstr"
	 */
	public void setRestHstr(String restHstr) {
		this.restHstr = restHstr;
	}

	/**
	 * Gets the range.
	 *
	 * @return the range.
	 * @uml.property  name="range"
	 */
	public String getRange() {
		return range;
	}

	/**
	 * Sets the range.
	 *
	 * @param range the range to set.
	 * @uml.property  name="range"
	 */
	public void setRange(String range) {
		this.range = range;
	}

	/**
	 * Method adds the molecule atom.
	 *
	 * @param molAtom the molecule atom to add.
	 */
	public void addMolAtom(MolAtom molAtom) {
		// The atom goes straight into the current molecule, with no duplicate or null check made
		// here.
		rmol.add(molAtom);
	}

	/**
	 * Method adds the molecule bond.
	 *
	 * @param molBond the molecule bond to add.
	 */
	public void addMolBond(MolBond molBond) {
		// The bond is added to the same molecule as the atoms, so its atoms are expected to be
		// added there as well.
		rmol.add(molBond);
	}

	/**
	 * Method adds the MolBondInfo.
	 *
	 * @param molBondInfo the molecule bond info to add.
	 */
	public void addMolBondx(MolBondInfo molBondInfo) {
		// Unlike Segment.addMolBondx, this method allows duplicates and nulls.
		molBondxes.add(molBondInfo);
	}
}
