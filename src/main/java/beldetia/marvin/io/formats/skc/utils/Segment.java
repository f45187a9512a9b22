package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Segment Determine the Segment of a given seperated molecule.
 * <p>
 * 
 */
public class Segment {

	/**
	 * @uml.property name="segmentId"
	 */
	private int segmentId = 0;

	/**
	 * @uml.property name="parents"
	 */
	private List<Segment> parents = null;

	/**
	 * @uml.property name="children"
	 */
	private List<Segment> children = new ArrayList<Segment>();

	/**
	 * @uml.property name="molAtoms"
	 */
	private Set<MolAtom> molAtoms = new HashSet<MolAtom>();

	/**
	 * @uml.property name="molBonds"
	 */
	private Set<MolBond> molBonds = new HashSet<MolBond>();
	
	/**
	 * These sgroups and objects lists are initialised eagerly here, but setters can replace them
	 * with null later.
	 */
	private List<Sgroup> sgroups = new ArrayList<Sgroup>();
	
	private List<Object> objects = new ArrayList<Object>();

	/**
	 * @uml.property name="molBondxes"
	 */
	private List<MolBondInfo> molBondxes = new ArrayList<MolBondInfo>();

	/**
	 * @uml.property name="sgroupInfoList"
	 */
	private List<SgroupInfo> sgroupInfoList = new ArrayList<SgroupInfo>();

	/**
	 * @uml.property name="globalUniqueId"
	 */
	private static int globalUniqueId = 0;

	/**
	 * Construct
	 */
	public Segment() {
		// Each instance made through this constructor takes the next id from a shared counter, so
		// the ids here start at 1 and increase.
		super();
		// The id comes from a counter shared by all segments in the JVM, so it stays unique only
		// among segments built this way.
		segmentId = getNextUniqueId();
	}

	/**
	 * Puts the object on the objects list, creating the list first if a setter left it null.
	 * Children added here are separate from the Segment children list.
	 */
	public void addChild(Object o){
		if(objects == null){
			objects = new ArrayList<Object>();
		}
		objects.add(o);
	}
	public void addAtom(MolAtom atom){
		// The atoms are held in a set, so adding the same atom twice has no effect.
		molAtoms.add(atom);
	}
	
	public void addBond(MolBond bond){
		molBonds.add(bond);
	}
	
	/**
	 * Returns the live list, so changes made through it also change this segment.
	 */
	public List<Sgroup> getSgoups() {
		return sgroups;
	}

	public void setSgoups(List<Sgroup> sgroups) {
		this.sgroups = sgroups;
	}
	
	public void addSgroup(Sgroup sgroup){
		// Duplicates are allowed here, unlike in addSgroupInfo.
		sgroups.add(sgroup);
	}
	public void addSegment(Segment child){
		// Skips the null and duplicate checks that addChildSegment makes.
		children.add(child);
	}
	
	/**
	 * Construct
	 * 
	 * @param segmentId
	 *            the specified segment id
	 */
	public Segment(int segmentId) {
		// The id given here is not taken from the shared counter, so it can collide with generated
		// ids.
		super();
		this.segmentId = segmentId;
	}

	/**
	 * Construct
	 * 
	 * @param molecule
	 *            the seperated molecule
	 */
	public Segment(MoleculeGraph molecule) {
		// This constructor sets no id, so segmentId stays at 0. Duplicate atoms and bonds in the
		// molecule collapse into the sets.
		molAtoms.addAll(Arrays.asList(molecule.getAtomArray()));
		molBonds.addAll(Arrays.asList(molecule.getBondArray()));
	}

	/**
	 * Add child segments
	 * 
	 * @param segment
	 *            child segment.
	 */
	public void addChildSegment(Segment segment) {
		// Guards against children having been set to null through setChildren.
		if (children == null) {
			children = new ArrayList<Segment>();
		}
		// A null segment is ignored, and a segment already in the list is not added a second time;
		// the check uses equals.
		if ((segment != null) && (!children.contains(segment))) {
			children.add(segment);
		}
	}

	/**
	 * Gets the segmentId.
	 * 
	 * @return the segmentId.
	 * @uml.property name="segmentId"
	 */
	public int getSegmentId() {
		return segmentId;
	}

	/**
	 * Sets the segmentId.
	 * 
	 * @param segmentId
	 *            the segmentId to set.
	 * @uml.property name="segmentId"
	 */
	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}

	/**
	 * Gets the parents.
	 * 
	 * @return the parents.
	 * @uml.property name="parents"
	 */
	public List<Segment> getParents() {
		return parents;
	}

	/**
	 * Sets the parents.
	 * 
	 * @param parents
	 *            the parents to set.
	 * @uml.property name="parents"
	 */
	public void setParents(List<Segment> parents) {
		this.parents = parents;
	}

	/**
	 * Gets the children.
	 * 
	 * @return the children.
	 * @uml.property name="children"
	 */
	public List<Segment> getChildren() {
		return children;
	}

	/**
	 * Sets the children.
	 * 
	 * @param children
	 *            the children to set.
	 * @uml.property name="children"
	 */
	public void setChildren(List<Segment> children) {
		this.children = children;
	}

	/**
	 * Gets the molAtoms.
	 * 
	 * @return the molAtoms.
	 * @uml.property name="molAtoms"
	 */
	public List<MolAtom> getMolAtoms() {
		// Returns a new list on every call, so changes to it do not reach the segment, and the
		// order follows the HashSet rather than insertion.
		return new ArrayList<MolAtom>( molAtoms);
	}

	/**
	 * Sets the molAtoms.
	 * 
	 * @param molAtoms
	 *            the molAtoms to set.
	 * @uml.property name="molAtoms"
	 */
	public void setMolAtoms(List<MolAtom> molAtoms) {
		// Copies the atoms into a new set, dropping duplicates; a null list throws.
		this.molAtoms = new HashSet<MolAtom>(molAtoms);
	}

	/**
	 * Gets the molBondxes.
	 * 
	 * @return the molBondxes.
	 * @uml.property name="molBondxes"
	 */
	public List<MolBondInfo> getMolBondxes() {
		return molBondxes;
	}

	/**
	 * Sets the molBondxes.
	 * 
	 * @param molBondxes
	 *            the molBondxes to set.
	 * @uml.property name="molBondxes"
	 */
	public void setMolBondxes(List<MolBondInfo> molBondxes) {
		this.molBondxes = molBondxes;
	}

	/**
	 * Add file site molecule bond info to this segment.
	 * 
	 * @param molBondInfo
	 *            file site molecule bond info.
	 */
	public void addMolBondx(MolBondInfo molBondInfo) {
		// Nulls and entries already in the list (by equals) are skipped, so each bond info appears
		// at most once.
		if ((molBondInfo != null) && (!molBondxes.contains(molBondInfo))) {
			molBondxes.add(molBondInfo);
		}
	}

	/**
	 * Add an atom to all atoms of this segment
	 * 
	 * @param atom
	 *            the specific molecular atom
	 */
	public void addMolAtom(MolAtom atom) {
		if ((atom != null) && (!molAtoms.contains(atom))) {
			molAtoms.add(atom);
		}
	}

	/**
	 * Generate unique id for a segment.
	 * 
	 * @return the unique id for a segment.
	 */
	private int getNextUniqueId() {
		// The lock on the class makes the increment atomic across threads. With ids 1, 2 and 3
		// already given out, the next call returns 4.
		synchronized (Segment.class) {
			return ++globalUniqueId;
		}
	}

	/**
	 * Gets the sgroupInfoList.
	 * 
	 * @return the sgroupInfoList.
	 * @uml.property name="sgroupInfoList"
	 */
	public List<SgroupInfo> getSgroupInfoList() {
		return sgroupInfoList;
	}

	/**
	 * Add SgroupInfo to this segment's s-group info list.
	 * 
	 * @param sgroupInfo
	 *            the s-group info.
	 */
	public void addSgroupInfo(SgroupInfo sgroupInfo) {
		if ((sgroupInfo != null) && (!sgroupInfoList.contains(sgroupInfo))) {
			sgroupInfoList.add(sgroupInfo);
		}
	}

	@Override
	public String toString() {
		// Includes atoms, bond infos and sgroup infos, but leaves out plain bonds and children.
		StringBuffer res = new StringBuffer(" ");
		res.append("Segment ID( " + segmentId + " )");
		res.append(", MolAtom  List ::" + getMolAtoms());
		res.append(", MolBondx List ::" + getMolBondxes());
		res.append(", Sgroup   List ::" + getSgroupInfoList());
		return res.toString();
	}

	public List<MolBond> getMolBonds() {
		// Like getMolAtoms, this returns a new list that does not follow insertion order.
		return new ArrayList<MolBond>(molBonds);
	}

	public void setMolBonds(List<MolBond> molBonds) {
		// The copy removes duplicates; a null list throws.
		this.molBonds = new HashSet<MolBond>(molBonds);
	}
	public List<Object> getObjects() {
		if(objects == null || objects.isEmpty()){
			// When the list is empty, it is filled once in this order: atoms, bonds, child
			// segments, then sgroups. Children added only through addChild are returned as they
			// are.
			objects.addAll(molAtoms);
			objects.addAll(molBonds);
			objects.addAll(children);
			objects.addAll(sgroups);
		}
		return objects;
	}

	public void setObjects(List<Object> objects) {
		this.objects = objects;
	}
}
