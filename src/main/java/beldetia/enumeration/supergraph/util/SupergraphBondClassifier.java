package beldetia.enumeration.supergraph.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.util.BackTrack;
import beldetia.util.RgMoleculeBondClassifier;
import beldetia.util.RingClassifier;

public class SupergraphBondClassifier implements RingClassifier {
	//the underlying supergraph
	Supergraph sg = null;
	MoleculeGraph origUnion;
	//ring classifier used for markush structures
	RingClassifier markushBC = null;
	//decides if the bond is between attachments or in attachments
	MarkushBetweenConnsClassifier mbcc = null;

	public void classify(MoleculeGraph graph) {
		// The argument must be a Supergraph, otherwise the cast throws; ring tests are answered on
		// the original molecule.
		sg = (Supergraph)graph;
		origUnion = sg.getOrigUnion();
		mbcc = null;
		//markush ring classifier
		markushBC = new RgMoleculeBondClassifier();
		markushBC.classify(sg.getMolecule()); 
	}

	public boolean isRingAtom(int i) {
		// Only the atom's first original index is checked.
		int oi = sg.getOrigAtomIndex0(i);
		if (markushBC.isRingAtom(oi)) {
			return true;
		}
		return false;
	}

	public boolean isRingBond(int i, int j) {
		int[][] origatoms = new int[2][];
		origatoms[0] = sg.getGraphUnionWalk(i);
		origatoms[1] = sg.getGraphUnionWalk(j);
		// Every pairing of an original atom of i with one of j is tried; if no pair is bonded in
		// the union, the bond is not a ring bond.
		BackTrack bt = new BackTrack(origatoms);
		// the first pair of original atoms bound in the union decides
		while (bt.hasMoreElements()) {
			int[] oi = (int[])bt.nextElement();
			if (isConnectedInUnion(origatoms[0][oi[0]], origatoms[1][oi[1]])) {
				if (markushBC.isRingBond(origatoms[0][oi[0]], origatoms[1][oi[1]])) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	private boolean isConnectedInUnion(int atomIndex1, int atomIndex2) {
		MolAtom ma1 = origUnion.getAtom(atomIndex1);
		MolAtom ma2 = origUnion.getAtom(atomIndex2);
		return ma1.isBoundTo(ma2);
	}
}
