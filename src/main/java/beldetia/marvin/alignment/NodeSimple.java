package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

/**
 * A simple class which knows only the position "crd", the "type" meta information,
 * and own identifier that is the sequence number of the atom in the molecule.
 */

class NodeSimple implements Node, VanDerWaalsInterface {
	private double[] crd;
	private int molID, nodeSeq;
	private int type;
	private int originalAtomType;
	private double vanDerWaalsRadius;
	/**
	 * True if this Node is a centering member.
	 */
	private boolean centeringMember=false;
	
	public NodeSimple(int moleculeID, int seq, double[] crdOfNode, int type, int originalAtomType) {
		// The array is stored as given, so changes made through the caller's reference move this
		// node too.
		this.crd = crdOfNode;
        this.molID = moleculeID;
        this.nodeSeq = seq;

		this.type = type;
        this.originalAtomType = originalAtomType;
	}

	public double[] getCrd() {
		return crd;
	}
	
	public String toString() {
		return "molID: "+molID+" nodeSeq: "+nodeSeq;
	}
	
	public double getDistSQ(Node node) {
		return MolGeom.getDistSq(crd,node.getCrd());
	}


    public int getMolID() {
        return molID;
    }

	/**
	 * This overloads equals(Node) and does not override equals(Object); identity is the pair of
	 * molecule id and atom sequence, and coordinates and type play no part.
	 */
	public boolean equals(Node n2) {
		if(n2 instanceof NodeSimple &&
                ((NodeSimple)n2).nodeSeq==nodeSeq &&
                molID==n2.getMolID())
			return true;
		return false;
	}

	public boolean isRealAtom() {
		return true;
	}

	
	
	public int getFirstAtomSeq() {
		return nodeSeq;
	}

	public int getNextAtomSeq() {
		// -1 shows that this node stands for a single atom only.
		return -1;
	}

	/**
	 * Returns atom type of nodest as used in Pharmacophore3D or Dreiding class.
	 * @return type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * A single-atom node shares a member only with an equal node.
	 */
	public boolean hasCommonMember(Node n) {
		return this.equals(n);
	}

	public BitSet markAtoms(BitSet tmp) {
		// The bitset passed in is cleared and reused, not copied, so the caller gets back the same
		// object.
		tmp.clear();
		tmp.set(nodeSeq,true);
		return tmp;
	}

	public void setType(int type) {
		this.type=type;
	}

	public void setMolID(int molID) {
		this.molID = molID;
	}

	
	public int getOriginalAtomType() {
		return originalAtomType;
	}

	
	/**
	 * This stays 0 until setVanDerWaalsRadius is called.
	 */
	public double getVanDerWaalsRadius() {
		return vanDerWaalsRadius;
	}

	public void setVanDerWaalsRadius(double v) {
		this.vanDerWaalsRadius = v;
	}

	public void setCenteringMember(boolean b) {
		this.centeringMember=b;
	}

	public boolean isCenteringMembers() {
		return centeringMember;
	}

    public boolean isSelected() {
        // A NodeSimple is never selected, so NodeList.getSelectedNodes leaves it out.
        return false;
    }
}
