package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SgroupInfo.
 * <p>
 * Since the Sgroup will be different in each file format,extended API will be
 * consist.
 * 
 */
public class SgroupInfo extends Sgroup {
	/**
	 * This fixed serialVersionUID must stay the same for saved instances to deserialise.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * @uml.property name="expandedFlag"
	 */
	private boolean expandedFlag;

	/**
	 * @uml.property name="sgroupType"
	 */
	private int sgroupType;

	/**
	 * @uml.property name="subType"
	 */
	private int subType;

	/**
	 * @uml.property name="multiplier"
	 */
	private int multiplier;

	/**
	 * @uml.property name="maxRepetition"
	 */
	private int maxRepetition;

	/**
	 * @uml.property name="connectivity"
	 */
	private String connectivity;

	/**
	 * @uml.property name="subscript"
	 */
	private String subscript;

	/**
	 * @uml.property name="carrierMap"
	 */
	private Map<String, Object> carrierMap = new HashMap<String, Object>();

	/**
	 * @uml.property name="molAtoms"
	 */
	private List<MolAtom> molAtoms = new ArrayList<MolAtom>();

	/**
	 * @uml.property name="molBondInfoes"
	 */
	private List<MolBondInfo> molBondInfoes = new ArrayList<MolBondInfo>();

	// Add for file format SKC
	/**
	 * JSuperAtom SGroup text.
	 * 
	 * @uml.property name="superAtomSgroupText"
	 */
	private String superAtomSgroupText;

	/**
	 * JSuperAtom type.
	 * 
	 * @uml.property name="sgroupTypeStr"
	 */
	private String sgroupTypeStr;

	/**
	 * Both the molecule and the type go to the Sgroup constructor; the local sgroupType field is
	 * separate and stays 0 until setSgroupType is called.
	 */
	public SgroupInfo(Molecule mol, int type) {
		super(mol, type);
	}

	/**
	 * Add file site molecule atom to list.
	 * 
	 * @param molAtom
	 *            the specific molecular atom
	 */
	public void addMolAtomToSgroup(MolAtom molAtom) {
		// Nulls and atoms already in the list (by equals) are skipped, so insertion order is kept
		// with no duplicates.
		if ((molAtom != null) && (!molAtoms.contains(molAtom))) {
			molAtoms.add(molAtom);
		}
	}

	/**
	 * Add molecule atoms to this S-group
	 * 
	 * @param molAtomList
	 *            the specific molecular atoms
	 */
	public void addMolAtomsToSgroup(List<MolAtom> molAtomList) {
		// Null or empty lists are ignored. Each element is filtered as in addMolAtomToSgroup,
		// which includes duplicates within the list passed in.
		if ((molAtomList != null) && (!molAtomList.isEmpty())) {
			for (MolAtom molAtom : molAtomList) {
				if ((molAtom != null) && (!molAtoms.contains(molAtom))) {
					molAtoms.add(molAtom);
				}
			}
		}
	}

	/**
	 * Add file site molecule bondx info to list.
	 * 
	 * @param molBondInfo
	 *            file site molecule bondx infoes added to this s-group, this
	 *            related to Xbond and Hbond
	 */
	public void addMolBondInfoToSgroupInfo(MolBondInfo molBondInfo) {
		// Nulls and entries already in the list are skipped.
		if ((molBondInfo != null) && (!molBondInfoes.contains(molBondInfo))) {
			molBondInfoes.add(molBondInfo);
		}
	}

	/**
	 * Add molecule bondx infoes to this file site sgroup
	 * 
	 * @param molBondInfoList
	 *            molecule bondx info list
	 */
	public void addMolBondInfoesToSgroupInfo(List<MolBondInfo> molBondInfoList) {
		// Same per-item filtering as addMolBondInfoToSgroupInfo; a null or empty list does
		// nothing.
		if ((molBondInfoList != null) && (!molBondInfoList.isEmpty())) {
			for (MolBondInfo molBondInfo : molBondInfoList) {
				if ((molBondInfo != null) && (!molBondInfoes.contains(molBondInfo))) {
					molBondInfoes.add(molBondInfo);
				}
			}
		}
	}

	/**
	 * Gets the expandedFlag.
	 * 
	 * @return the expandedFlag.
	 * @uml.property name="expandedFlag"
	 */
	public boolean isExpandedFlag() {
		return expandedFlag;
	}

	/**
	 * Sets the expandedFlag.
	 * 
	 * @param expandedFlag
	 *            the expandedFlag to set.
	 * @uml.property name="expandedFlag"
	 */
	public void setExpandedFlag(boolean expandedFlag) {
		this.expandedFlag = expandedFlag;
	}

	/**
	 * Gets the subType.
	 * 
	 * @return the subType.
	 * @uml.property name="subType"
	 */
	public int getSubType() {
		return subType;
	}

	/**
	 * Sets the subType.
	 * 
	 * @param subType
	 *            the subType to set.
	 * @uml.property name="subType"
	 */
	public void setSubType(int subType) {
		this.subType = subType;
	}

	/**
	 * Gets the multiplier.
	 * 
	 * @return the multiplier.
	 * @uml.property name="multiplier"
	 */
	public int getMultiplier() {
		return multiplier;
	}

	/**
	 * Sets the multiplier.
	 * 
	 * @param multiplier
	 *            the multiplier to set.
	 * @uml.property name="multiplier"
	 */
	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	/**
	 * Gets the maxRepetition.
	 * 
	 * @return the maxRepetition.
	 * @uml.property name="maxRepetition"
	 */
	public int getMaxRepetition() {
		return maxRepetition;
	}

	/**
	 * Sets the maxRepetition.
	 * 
	 * @param maxRepetition
	 *            the maxRepetition to set.
	 * @uml.property name="maxRepetition"
	 */
	public void setMaxRepetition(int maxRepetition) {
		this.maxRepetition = maxRepetition;
	}

	/**
	 * Gets the connectivity.
	 * 
	 * @return the connectivity.
	 * @uml.property name="connectivity"
	 */
	public String getSgroupConnectivity() {
		// These accessors use the prefix "Sgroup" in their names so they do not clash with the
		// connectivity accessors inherited from Sgroup.
		return connectivity;
	}

	/**
	 * Sets the connectivity.
	 * 
	 * @param connectivity
	 *            the connectivity to set.
	 * @uml.property name="connectivity"
	 */
	public void setSgroupConnectivity(String connectivity) {
		this.connectivity = connectivity;
	}

	/**
	 * Gets the subscript.
	 * 
	 * @return the subscript.
	 * @uml.property name="subscript"
	 */
	public String getSubscript() {
		return subscript;
	}

	/**
	 * Sets the subscript.
	 * 
	 * @param subscript
	 *            the subscript to set.
	 * @uml.property name="subscript"
	 */
	public void setSubscript(String subscript) {
		this.subscript = subscript;
	}

	/**
	 * get property in the carrier
	 * 
	 * @param key
	 * @return the stored value, or null if absent
	 */
	public Object getPropertyFromCarrier(String key) {
		// Returns null both when the key is absent and when null was stored under it.
		return carrierMap.get(key);
	}

	/**
	 * add property to the carrier
	 * 
	 * @param key
	 * @param value
	 */
	public void addPropertyToCarrier(String key, Object value) {
		// Putting a key that already exists replaces its old value.
		carrierMap.put(key, value);
	}

	/**
	 * remove property from the carrier
	 * 
	 * @param key
	 */
	public void removePropertyFromCarrier(String key) {
		carrierMap.remove(key);
	}

	/**
	 * Gets the molAtoms.
	 * 
	 * @return the molAtoms.
	 * @uml.property name="molAtoms"
	 */
	public List<MolAtom> getMolAtoms() {
		// Returns the live list, so adding to it directly skips the null and duplicate checks.
		return molAtoms;
	}

	/**
	 * Gets the molBondInfoes.
	 * 
	 * @return the molBondInfoes.
	 * @uml.property name="molBondInfoes"
	 */
	public List<MolBondInfo> getMolBondInfoes() {
		return molBondInfoes;
	}

	/**
	 * Gets the sgrouptype.
	 * 
	 * @return the sgrouptype.
	 * @uml.property name="sgroupType"
	 */
	public int getSgroupType() {
		// This is the local field, separate from the type given to the Sgroup constructor.
		return sgroupType;
	}

	/**
	 * Sets the sgrouptype.
	 * 
	 * @param sgrouptype
	 *            the sgrouptype to set.
	 * @uml.property name="sgroupType"
	 */
	public void setSgroupType(int sgrouptype) {
		this.sgroupType = sgrouptype;
	}

	/**
	 * Gets the superAtomSgroupText.
	 * 
	 * @return the superAtomSgroupText.
	 * @uml.property name="superAtomSgroupText"
	 */
	public String getSuperAtomSgroupText() {
		return superAtomSgroupText;
	}

	/**
	 * Sets the superAtomSgroupText.
	 * 
	 * @param superAtomSgroupText
	 *            the superAtomSgroupText to set.
	 * @uml.property name="superAtomSgroupText"
	 */
	public void setSuperAtomSgroupText(String superAtomSgroupText) {
		this.superAtomSgroupText = superAtomSgroupText;
	}

	/**
	 * Gets the sgroupTypeStr.
	 * 
	 * @return the sgroupTypeStr.
	 * @uml.property name="sgroupTypeStr"
	 */
	public String getSgroupTypeStr() {
		return sgroupTypeStr;
	}

	/**
	 * Sets the sgroupTypeStr.
	 * 
	 * @param sgroupTypeStr
	 *            the sgroupTypeStr to set.
	 * @uml.property name="sgroupTypeStr"
	 */
	public void setSgroupTypeStr(String sgroupTypeStr) {
		this.sgroupTypeStr = sgroupTypeStr;
	}

	/**
	 * Convert to string representation.
	 */
	public String toSgroupInfoString() {
		// Starts from the inherited string and adds the local atoms and bond infos on new lines.
		StringBuffer resultBuffer = new StringBuffer(super.toString());
		resultBuffer.append("\nMolAtom ::" + molAtoms);
		resultBuffer.append("\n MolBondx ::" + molBondInfoes);
		return resultBuffer.toString();

	}

}
