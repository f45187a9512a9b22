/*
 * Runs the inherited ring search, but routes edge compatibility and graph access through a
 * Supergraph when the graph given is one. Both the one-argument constructor and setGraph first
 * hand the graph to the parent and then update the supergraph field. For any other graph type that
 * field is null, so the parent behaviour applies unchanged. getAromRings and getNonAromRings split
 * the found rings by isAromatic.
 */
package beldetia.enumeration.supergraph;

import beldetia.marvin.modules.FindAllRings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Class for accessing smallest set of ring paths or different smallest ring
 * set using logical aromaticity
 *
 */
public class SupergraphFindAllRings extends FindAllRings {
	/**
	 * Null unless the graph from the constructor or setGraph is a Supergraph; each override checks
	 * it to choose between supergraph and parent behaviour.
	 */
	private Supergraph supergraph = null;

	public SupergraphFindAllRings() {
		super();
	}

	public SupergraphFindAllRings(MoleculeGraph graph) {
		super(graph);
		this.setSupergraph(graph);
	}

	/**
	 * Sets the graph to work on and keeps it as supergraph
	 * if it is a {@link Supergraph}.
	 */
	@Override
	public void setGraph(MoleculeGraph g) {
		super.setGraph(g);
		// Refreshed on every call, so a supergraph from an earlier graph never keeps answering
		// compatibility checks for a new one.
		this.setSupergraph(g);
	}

	private void setSupergraph(MoleculeGraph g) {
		if (g instanceof Supergraph) {
			this.supergraph = (Supergraph)g;
		} else {
			this.supergraph = null;
		}
	}

	@Override
	protected boolean checkEdgeCompatibility(IntVector labelN1, IntVector labelN2, int idx, int e1OtherIdx, int e2OtherIdx) {
		if (supergraph == null) {
			return super.checkEdgeCompatibility(labelN1, labelN2, idx, e1OtherIdx, e2OtherIdx);
		}
		// Each label is resolved to a neighbour index of idx before the supergraph is asked
		// whether the two are compatible.
		int idx1 = getOriginalNeighbour(labelN1, idx, e1OtherIdx);
		int idx2 = getOriginalNeighbour(labelN2, idx, e2OtherIdx);
		return supergraph.isCompatible(idx1, idx2);
	}

	/**
	 * A null label yields otherIdx unchanged; otherwise returns the first ligand of atom idx whose
	 * index is in the label, or -1 when none is.
	 */
	private int getOriginalNeighbour(IntVector labelN, int idx, int otherIdx) {
		if (labelN == null) {
			return otherIdx;
		}
		MolAtom atom = supergraph.getAtom(idx);
		int count = atom.getBondCount();
		for (int j = 0; j < count; j++) {
			int nindex = supergraph.indexOf(atom.getLigand(j));
			if (labelN.contains(nindex)) {
				return nindex;
			}
		}
		return -1;
	}

	public int[][] getNonAromRings() {
		// Rings are kept in ringIdxes order; an empty ringIdxes gives an empty array.
		ArrayList list = new ArrayList(ringIdxes.length);
		for (int i = 0; i < ringIdxes.length; ++i) {
			if (!isAromatic(ringIdxes[i])) {
				list.add(ringIdxes[i]);
			}
		}
		// The sized array makes toArray return int[][] rather than Object[].
		int[][] nonAromRingIdxes = new int[list.size()][];
		list.toArray(nonAromRingIdxes);
		return nonAromRingIdxes;
	}

	public int[][] getAromRings() {
		ArrayList list = new ArrayList(ringIdxes.length);
		for (int i = 0; i < ringIdxes.length; ++i) {
			if (isAromatic(ringIdxes[i])) {
				list.add(ringIdxes[i]);
			}
		}
		int[][] aromRingIdxes = new int[list.size()][];
		list.toArray(aromRingIdxes);
		return aromRingIdxes;
	}

	@Override
	protected MoleculeGraph getGraph() {
		// Lets inherited code that reads the graph see the supergraph whenever one is set.
		return supergraph == null ? super.getGraph() : supergraph;
	}
}
