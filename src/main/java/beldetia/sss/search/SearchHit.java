package beldetia.sss.search;

/**
 * Stores a single hit. It can be retrieved as an single hit array or as an group hit matrix.
 * It is used in the internal methods of substructure search.
 */
public class SearchHit {

	/** single hit */
	private int singleHit[] = null;
	
	/** group hit */
	private int groupHit[][] = null;
	
	// this constructor is only used internally
	private SearchHit() {
	}
	
	/**
	 * Stores the given array itself, not a copy; later changes to it show up in this hit.
	 */
	public SearchHit(int singleHit[]) {
		this(singleHit, null);
	}
	
	public SearchHit(int groupHit[][]) {
		this(null, groupHit);
	}
	
	/**
	 * @param singleHit may be null
	 * @param groupHit may be null
	 */
	public SearchHit(int singleHit[], int[][] groupHit) {
		// Asserts that at least one form is present; the getters convert from whichever form is
		// stored.
		assert (singleHit != null || groupHit != null);
		this.singleHit = singleHit;
		this.groupHit = groupHit;
	}
	
	/**
	 * Changes the single hit array. Does not delete the previously set group hit array.
	 * @param singleHit
	 */
	public void setSingleHit(int singleHit[]) {
		this.singleHit = singleHit;
	}
	
	/**
	 * Changes the group hit array. Does not delete the previously set single hit array.
	 * @param groupHit
	 */
	public void setGroupHit(int[][] groupHit) {
		this.groupHit = groupHit;
	}
	
	/**
	 * Returns the single hit array. If there is no single hit array set yet, it is converted
	 * from the group hit.
	 * @return single hit array
	 */
	public int[] getSingleHit() {
		// If both forms are stored, this returns the single form even when it no longer agrees
		// with the group form, because the setters do not keep the two in step.
		return (singleHit != null) ? singleHit : SearchUtil.convertToSingleHit(groupHit);
	}
	
	/**
	 * Returns the group hit array. If there is no group hit array set yet, it is converted
	 * from the single hit.
	 * @return group hit array
	 */
	public int[][] getGroupHit() {
		// Conversion builds a new matrix on every call when only the single form is stored. Values
		// of -2147483643 become empty groups.
		return (groupHit != null) ? groupHit : SearchUtil.convertToGroupHit(singleHit);
	}
	
	/**
	 * Returns the hit as target atom indices starting from 1 instead of 0.<br>
	 * Each group of the group hit is enclosed in braces. If both hits are stored,
	 * the single hit follows the groups after "Single: ".
	 */ 
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		if (groupHit != null) {
			for (int[] a : groupHit) { // for each group
				b.append("{");
				for (int x : a) {
					// The +1 is also applied to negative marker values, so those print as shifted
					// numbers.
					b.append(""+(x + 1) + " ");
				}
				b.append("} ");
			}
			if (singleHit!= null) {
				b.append("Single: ");
			}
		}
		if (singleHit != null) {
			for (int x : singleHit) {
				b.append(""+(x + 1) + " ");
			}
		}
		return b.toString();
	}
}
