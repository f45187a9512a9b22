package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A NodeList instance is a list of Node instances corresponding to one AlignmentMolecule
 * instance. Nodes usually corresponds to atoms (G3datom, GeneralStructure.Atom),
 * but can corresponds to more than one atoms in case of ring centers of any NodeList
 * representation.
 */
class NodeList<T extends Node> implements Iterable<T>, Serializable {

	/**
	 * Stores the nodes.
	 */
	Vector<T> sum;

	/**
	 * Marks the assigned nodes by their index.
	 */
	BitSet assigned;

	/**
	 * Temporary bitset to used in get(BitSet) function.
	 */
	static BitSet tmp = new BitSet();

	/**
	 * Object used to made decisions in colored operations.
	 */
	NodeColor color;

	public NodeList(NodeColor color) {
		this.sum = new Vector<T>();
		this.color = color;
		this.assigned=new BitSet();
	}

	/**
	 * Returns nodes which belong to shape.
	 * @return arr
	 */
	Node[] getShapeNodes() {
		int count=0;
		// getRealAtomCount equals size here, so every node is scanned.
		for (int i = 0; i < getRealAtomCount(); i++) {
			Node n = sum.get(i);
			if(color.isShapeLabelled(n.getType()))
				count++;
		}
		Node[] arr = new Node[count];
		int index=0;
		for (int i = 0; i < getRealAtomCount(); i++) {
			Node n = sum.get(i);
			if(color.isShapeLabelled(n.getType()))
				arr[index++]=n;
		}
		return arr;
	}

	/**
	 * Returns selected nodes as specified by sign in NodeColor.
	 * @return
	 */
	Node[] getSelectedNodes() {
		int count=0;
		for (int i = 0; i < size(); i++) {
			Node n = sum.get(i);
			if(n.isSelected())
				count++;
		}
		Node[] arr = new Node[count];
		int index=0;
		for (int i = 0; i < size(); i++) {
			Node n = sum.get(i);
			if(n.isSelected())
				arr[index++]=n;
		}
		return arr;
	}


	public void initSelectionAndTypes() {

	}





	/**
	 * Get maximal or minimal value of a coordinate over the real atom nodes having
	 * the same atomtype value as specified.
	 * @param coord index of the coordinate to used
	 * @param max true for the maximum, false for the minimum
	 * @param type
	 * @return
	 */
	double getMinMax(int coord, boolean max, int type) {
		// NEGATIVE_INFINITY is returned when no real atom matches the type, for the minimum as
		// well as the maximum.
		double m=Double.NEGATIVE_INFINITY;
		boolean first=true;
		for (Node n : sum) {
			if(n.isRealAtom() && color.isSameType(type, n.getType())) {
				double x = n.getCrd()[coord];
				if(first) {
					m=x;
					first=false;
				}
				if(max) {
					if(x>m)
						m=x;
				}
				else if(x<m)
					m=x;
			}
		}
		return m;

	}

	public void setAssigned(int i, boolean b) {
		assigned.set(i, b);
	}

	public Iterator<T> iterator() {
		return sum.iterator();
	}

	public void add(T n) {
		sum.add(n);
	}

	public T get(int i) {
		return sum.get(i);
	}

	public  int size() {
		return sum.size();
	}

	public int getRealAtomCount() {
		return this.size();
	}

	boolean isAssigned(int i) {
		return assigned.get(i);
	}

	public void clearAssigned() {
		assigned.clear();
	}


	/**
	 * Returns the first node whose marked atom set equals b2 exactly, or null when none does.
	 */
	public T get(BitSet b2) {
		for (T n : sum) {
			// markAtoms clears tmp before marking, so nothing left over from an earlier node can
			// cause a false match.
			tmp = n.markAtoms(tmp);
			if(b2.equals(tmp))
				return n;
		}
		return null;
	}
}
