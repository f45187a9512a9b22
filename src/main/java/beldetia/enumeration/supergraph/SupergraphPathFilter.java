/*
 * Path filter that asks a Supergraph whether a node may extend a path, by checking it against the
 * node before it; aromaticity questions go straight to the supergraph.
 */
package beldetia.enumeration.supergraph;

import beldetia.sss.screen.PathFilter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class SupergraphPathFilter implements PathFilter {
	private Supergraph supergraph = null;

	public SupergraphPathFilter(Supergraph supergraph) {
		this.supergraph = supergraph;
	}

	public boolean isCompatible(MolAtom node, MolAtom[] path, int length) {
		int nodeIndex = supergraph.indexOf(node);
		// Only when length exceeds 1 is the node compared with path[length - 2]; shorter paths are
		// always accepted.
		if (length > 1) {
			int prevIndex = supergraph.indexOf(path[length - 2]);
			if (!supergraph.isCompatible(nodeIndex, prevIndex)) {
				return false;
			}
		}
		return true;
	}

	public boolean isAmbiguousAromaticBond(MolBond bond) {
		return supergraph.isAmbiguousAromaticBond(bond);
	}

	public int getLogicalAromaticity(MolAtom a1, MolAtom a2, MolAtom a3, MolBond b12, MolBond b23) {
		return supergraph.getLogicalAromaticity(a1, a2, a3, b12, b23);
	}
}
