/*
 * Floyd–Warshall all-pairs shortest paths over a graph whose edges all have length 1, keeping
 * distances in d and the node before each target in pred. calculate(MoleculeGraph) sizes the
 * arrays from the atom count. The int[][] and BondTable overloads reuse arrays sized by setNNodes
 * or an earlier call.
 */
package beldetia.util;

import beldetia.struc.MoleculeGraph;

/**
 * Computes shortest path between the nodes of a graph.
 */

public class ShortestPath {
	protected int nNodes = 0;
	protected int maxNodes = 0;

	private int pred[][] = null;
	private int d[][] = null;

	public ShortestPath() {
		maxNodes = 0;
		nNodes = 0;
	}


	public void calculate(MoleculeGraph mol) {

		// initialize nNodes
		nNodes = mol.getAtomCount();
		BondTable bt = mol.getBondTable();
		alloc();
		init(bt);

		// Tries every node u as an intermediate; e.g. for the chain 0-1-2, d[0][2] starts at 3
		// (nNodes) and drops to 1 + 1 = 2 via u = 1, with pred[0][2] taken from pred[1][2] = 1.
		for (int u = 0; u < nNodes; u++){
			for (int i = 0; i < nNodes; i++){
				for (int j = 0; j < nNodes; j++){
					int altRoute = d[i][u] + d[u][j];
					if (altRoute < d[i][j]){
						d[i][j] = altRoute;
						pred[i][j] = pred[u][j];
					}
				}
			}
		}
	}

	public int minDist(int i, int j){
		return d[i][j];
	}

	/**
	 * Writes the path backwards from j to i and returns its node count, so backward needs room for
	 * minDist(i, j) + 1 entries. For the chain above, getPath(0, 2) fills {2, 1, 0} and returns 3;
	 * an unreachable pair yields just {i}.
	 */
	public int getPath(int i, int j, int[] backward){
		int n = 0;

		while ((pred[i][j] != -1) && (i != j)){
			backward[n++] = j;
			j = pred[i][j];
		}
		backward[n++] = i;

		return n;
	}


	// unconnected node pairs get nNodes as distance, longer than any real path
	private void init(BondTable bondTable){
		for (int i = 0; i < nNodes; i++) {
 			for (int j = i + 1; j < nNodes; j++) {
				if (bondTable.getBondIndex(i, j)>-1){
					d[i][j] = d[j][i] = 1;
					pred[i][j] = i;
					pred[j][i] = j;
				}
				else{
					d[i][j] = d[j][i] = nNodes;
					pred[j][i] = pred[i][j] = -1;
				}
			}
		}
	}
        private void init(int[][] bondTable){
		for (int i = 0; i < nNodes; i++) {
 			for (int j = i + 1; j < nNodes; j++) {
				// Here any entry above -1 counts as an edge.
				if (bondTable[i][j]>-1){
					d[i][j] = d[j][i] = 1;
					pred[i][j] = i;
					pred[j][i] = j;
				}
				else{
					d[i][j] = d[j][i] = nNodes;
					pred[j][i] = pred[i][j] = -1;
				}
			}
		}
	}

	/**
		Allocating memory.
	*/
	private void alloc(){
		// Only grows: a smaller graph reuses the larger arrays and reads only their top-left
		// nNodes block.
		if (nNodes > maxNodes){
			maxNodes = nNodes;
			pred = new int[nNodes][nNodes];
			d = new int[nNodes][nNodes];
		}
	}

	public void setNNodes(int nNodes)
	{
		this.nNodes = nNodes;
		this.pred = new int[nNodes][nNodes];
		this.d = new int[nNodes][nNodes];
	}

        public void calculate(int[][] bt){
		init(bt);
		for (int u = 0; u < nNodes; u++){
			for (int i = 0; i < nNodes; i++){
				for (int j = 0; j < nNodes; j++){
					int altRoute = d[i][u] + d[u][j];
					if (altRoute < d[i][j]){
						d[i][j] = altRoute;
						pred[i][j] = pred[u][j];
					}
				}
			}
		}
	}
        public void calculate(BondTable bt){
		init(bt);
		for (int u = 0; u < nNodes; u++){
			for (int i = 0; i < nNodes; i++){
				for (int j = 0; j < nNodes; j++){
					int altRoute = d[i][u] + d[u][j];
					if (altRoute < d[i][j]){
						d[i][j] = altRoute;
						pred[i][j] = pred[u][j];
					}
				}
			}
		}
	}

}
