/*
 * Holds a lower and an upper distance bound between two typed nodes, and provides arithmetic on
 * such bounds: an overlap score between two ranges, their intersection, and a triangle-inequality
 * test across three ranges. The shared NodeColor decides whether node types are compatible and
 * supplies the type labels used in the text form.
 */
package beldetia.marvin.alignment;

class DistanceRange {

	private double min;
	private double max;
	private Node node1;
	private Node node2;
	private final NodeColor color;

	public DistanceRange(double min, double max, Node n1, Node n2,
					NodeColor color) {
		this.min = min;
		this.max = max;
		this.node1 = n1;
		this.node2 = n2;
		this.color = color;
	}

	/**
	 * The bounds start at 0 and the nodes are null; section only sets the bounds, so a range built
	 * this way can hold its result.
	 */
	public DistanceRange(NodeColor color) {
		node1 = null;
		node2 = null;
		this.color = color;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void setMin(double min) {
		this.min = min;
	}

	/**
	 * Returns the overlap of the two intervals divided by their combined span: (smaller max −
	 * larger min) / (larger max − smaller min), clamped to 0 when they are disjoint. Example:
	 * [1,3] and [2,5] give (3−2)/(5−1) = 0.25. The node types must match in either order,
	 * otherwise an exception is thrown.
	 */
	public double tanimoto(DistanceRange r) {
		if (min < 0 || max < 0) {
			throw new UnsupportedOperationException();
		}
		if (color.isSameTypeOrBothShapeLabelled(node1.getType(), r.getNode1().getType()) && color.isSameTypeOrBothShapeLabelled(node2.getType(), r.getNode2().getType())
						|| color.isSameTypeOrBothShapeLabelled(node2.getType(), r.getNode1().getType())
						&& color.isSameTypeOrBothShapeLabelled(node1.getType(), r.getNode2().getType())) {
			double minm = min;
			double minM = r.getMin();
			double maxm = max;
			double maxM = r.getMax();
			if (min > r.getMin()) {
				minM = min;
				minm = r.getMin();
			}
			if (max > r.getMax()) {
				maxM = max;
				maxm = r.getMax();
			}
			// The span is zero when both ranges collapse to the same single point; that case is
			// rejected rather than divided by.
			double devisor = maxM - minm;
			if (devisor <= 0) {
				throw new UnsupportedOperationException();
			}
			double tani = (maxm - minM) / devisor;
			if (tani < 0) {
				tani = 0;
			}
			return tani;
		} else {
			throw new UnsupportedOperationException("type mismatch");
		}
	}

	/**
	 * Writes the intersection of a and b into c and reports whether it is non-empty; c is updated
	 * even when false is returned. Example: [1,4] and [3,6] give c = [3,4] and true.
	 */
	public static boolean section(DistanceRange a, DistanceRange b, DistanceRange c) {
		c.setMin(Math.max(a.getMin(), b.getMin()));
		c.setMax(Math.min(a.getMax(), b.getMax()));
		if (c.getMax() < c.getMin()) {
			return false;
		}
		return true;
	}

	/**
	 * No bound's minimum may exceed the sum of the other two maxima, otherwise no three points
	 * could have these distances.
	 */
	public static boolean fulfillsTriangleInequality(DistanceRange a, DistanceRange b, DistanceRange c) {
		if (a.min > b.max + c.max) {
			return false;
		}
		if (b.min > a.max + c.max) {
			return false;
		}
		if (c.min > b.max + a.max) {
			return false;
		}
		return true;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public Node getNode1() {
		return node1;
	}

	public Node getNode2() {
		return node2;
	}

	public void setNode1(Node n) {
		this.node1 = n;
	}

	public void setNode2(Node n) {
		this.node2 = n;
	}

	@Override
	public String toString() {
		String str = "";
		if (node1 != null && node2 != null) {
			str = node1.getFirstAtomSeq() + " " + color.typeLabel(node1.getType());
			str += " | ";
			str += node2.getFirstAtomSeq() + " " + color.typeLabel(node2.getType())
							+ "\n";
		}
		str += " min: " + min + "\n max: " + max;
		return str;
	}
}
