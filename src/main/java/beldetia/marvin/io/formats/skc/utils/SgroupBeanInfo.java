package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SgroupBeanInfo.
 * <p>
 * 
 */
public class SgroupBeanInfo implements Serializable {
	/**
	 * This number identifies the serialised form and has to stay the same for saved instances to
	 * read back.
	 */
	private static final long serialVersionUID = 5776994285220996828L;
	/**
	 * @uml.property name="pathes"
	 */
	private Map<Integer, List<MolAtom>> pathes;

	/**
	 * @uml.property name="sgroup"
	 * @uml.associationEnd
	 */
	private Sgroup sgroup;

	/**
	 * @uml.property name="fragment"
	 * @uml.associationEnd
	 */
	private Segment fragment;

	/**
	 * If this SGroup has been processed
	 * 
	 * @uml.property name="processed"
	 */
	private boolean processed = false;

	/**
	 * @uml.property name="childrenSGroupInfos"
	 */
	private Map<Sgroup, SgroupBeanInfo> childrenSGroupInfos = new HashMap<Sgroup, SgroupBeanInfo>();

	/**
	 * Gets the pathes.
	 * 
	 * @return the pathes.
	 * @uml.property name="pathes"
	 */
	public Map<Integer, List<MolAtom>> getPathes() {
		// Maps a segment id to a list of atoms; the map stays null until setPathes is called.
		return pathes;
	}

	/**
	 * Sets the pathes.
	 * 
	 * @param pathes
	 *            the pathes to set.
	 * @uml.property name="pathes"
	 */
	public void setPathes(Map<Integer, List<MolAtom>> pathes) {
		this.pathes = pathes;
	}

	/**
	 * Gets the sgroup.
	 * 
	 * @return the sgroup.
	 * @uml.property name="sgroup"
	 */
	public Sgroup getSgroup() {
		return sgroup;
	}

	/**
	 * Sets the sgroup.
	 * 
	 * @param sgroup
	 *            the sgroup to set.
	 * @uml.property name="sgroup"
	 */
	public void setSgroup(Sgroup sgroup) {
		this.sgroup = sgroup;
	}

	/**
	 * Gets the fragment.
	 * 
	 * @return the fragment.
	 * @uml.property name="fragment"
	 */
	public Segment getFragment() {
		return fragment;
	}

	/**
	 * Sets the fragment.
	 * 
	 * @param fragment
	 *            the fragment to set.
	 * @uml.property name="fragment"
	 */
	public void setFragment(Segment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Gets the processed.
	 * 
	 * @return the processed.
	 * @uml.property name="processed"
	 */
	public boolean isProcessed() {
		return processed;
	}

	/**
	 * Sets the processed.
	 * 
	 * @param processed
	 *            the processed to set.
	 * @uml.property name="processed"
	 */
	public void setProcessed(boolean processed) {
		// Parents check this flag through isChildrenProcessed.
		this.processed = processed;
	}

	/**
	 * Checks whether all child SGroups have been processed.
	 * 
	 * @return true if every child SGroup is processed.
	 */
	public boolean isChildrenProcessed() {
		// Returns true when there are no children, so a leaf group counts as ready.
		boolean result = true;
		if (!childrenSGroupInfos.isEmpty()) {
			Collection<SgroupBeanInfo> beanInfoes = childrenSGroupInfos.values();
			for (SgroupBeanInfo beanInfo : beanInfoes) {
				if (!beanInfo.isProcessed()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Add a child SGroup.
	 * 
	 * @param childSGroup
	 *            the child SGroup.
	 */
	public void addChildSgroupInfo(SgroupBeanInfo childSGroup) {
		// Entries are keyed by the child's sgroup, so a second child with the same sgroup replaces
		// the first.
		childrenSGroupInfos.put(childSGroup.getSgroup(), childSGroup);
	}

	/**
	 * Check if there are any children SGroups.
	 * 
	 * @return if there are any children SGroups.
	 */
	public boolean hasChildSgroups() {
		return (childrenSGroupInfos.size() > 0);
	}

	/**
	 * Merge path into one path;
	 * 
	 * @param segmentIds
	 * @param rootSegmentId
	 */
	public void connectPathes(Set<Integer> segmentIds, Integer rootSegmentId) {
		// A null or empty map is left unchanged.
		if ((pathes != null) && (!pathes.isEmpty())) {
			List<MolAtom> rootList = new ArrayList<MolAtom>();
			boolean changed = false;
			for (Integer segmentId : segmentIds) {
				// Ids that are not in the map are skipped.
				if (pathes.keySet().contains(segmentId)) {
					changed = true;
					// Atoms are added in the iteration order of segmentIds, and duplicates are
					// kept. For example, with paths {1=[a], 2=[b]}, ids {1,2} and root 9, the
					// result is {9=[a,b]}.
					rootList.addAll(pathes.get(segmentId));
					pathes.remove(segmentId);
				}
			}
			if (changed) {
				// The root entry is written only when at least one id matched, and it replaces any
				// path the root already had.
				pathes.put(rootSegmentId, rootList);
			}
		}
	}
}
