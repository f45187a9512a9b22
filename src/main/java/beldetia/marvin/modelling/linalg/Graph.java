/*
 * Holds an undirected graph as parallel endpoint arrays e1/e2 with in-use counts n and e, optional
 * node objects and adjacency lists ctab, plus static helpers that label nodes from adjacency data.
 * A graph is filled either from ctab or by addNode/addEdge, which grow storage through ensureNode
 * and ensureEdge. findLayeredSequence starts at the node findAcyclicCenterIndex picks and lists
 * nodes layer by layer, while findCenterInCyclic returns every node of minimal eccentricity.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.io.Serializable;

public class Graph {

	Object[] nodes = null;

	int[] e1 = null;

	int[] e2 = null;

	int n = 0;

	int e = 0;

	int[][] ctab = null;

	public Graph() {
	
	}
	
	/**
	 * Gives each index the smallest index linked to it through pairs (bnum[i], bcol[i]) whose ctab
	 * values are equal, by pulling the larger label down to the smaller until a pass changes
	 * nothing. Example: ctab {5,5,7}, bnum {1}, bcol {0} gives {0,0,2}.
	 */
	public static int[] createSetVectors(int[] ctab, int bnum[],int bcol[]){
		int[] retval = new int[ctab.length];
		for(int i=0;i<retval.length;i++){
			retval[i] = i;
		}
		boolean changed = true;
		while(changed){
			changed = false;
			for(int i=0;i<bnum.length;i++){
				if(ctab[bnum[i]] == ctab[bcol[i]] && retval[bnum[i]]!=retval[bcol[i]]){
					if(retval[bnum[i]]>retval[bcol[i]]){
						retval[bnum[i]] = retval[bcol[i]];
					}else{
						retval[bcol[i]] = retval[bnum[i]];						
					}
					changed = true;
				}
			}
		}
		
		return retval;
	}


	public final static int CHAIN_NODE = 1;	
	public final static int RING_NODE = 2;	
	public final static int IRBB_NODE = 3;	
	public final static int RINGSETLIGAND_NODE = 4;	
	
	//INCLUDED RINGS Based Bridge
	
	public static int[] classifyNodes(int[][] rings,int[][] ctab){
		// Labels in stages: ring members become RING_NODE, other nodes with one neighbour become
		// RINGSETLIGAND_NODE, unmarked nodes then become CHAIN_NODE, and whatever is still 0 ends
		// as IRBB_NODE. A null rings array skips the first stage.
		int[] retval = new int[ctab.length];
		if(rings!=null){
			for(int i=0;i<rings.length;i++){
				for(int j=0;j<rings[i].length;j++){
					retval[rings[i][j]] = RING_NODE;
				}
			}
		}
		for(int i=0;i<ctab.length;i++){
			if(retval[i] == 0 && ctab[i].length==1){
				retval[i] = RINGSETLIGAND_NODE;
			}
		}
		// An unmarked node becomes CHAIN_NODE once at most one neighbour is not CHAIN_NODE; the
		// loop repeats because each new mark can lower a neighbour's count. A node with no
		// neighbours counts 0 and is marked at once.
		boolean changed = true;
		while(changed){
			changed = false;
			for(int i=0;i<ctab.length;i++){
				if(retval[i]==0){
					int cnt = 0;
					for(int j=0;j<ctab[i].length;j++){
						if(retval[ctab[i][j]]!=CHAIN_NODE){
							cnt++;
						}
					}				
					if(cnt<=1){
						changed = true;
						retval[i] = CHAIN_NODE;
					}
				}
			}
		}
		for(int i=0;i<retval.length;i++){
			if(retval[i] == 0){
				retval[i] = IRBB_NODE;
			}
		}
		return retval;
	}

	/**
	 * Empty Graph.
	 * 
	 * @param numOfNodes
	 *            Number of node-s.
	 * @param numOfEdges
	 *            Number of edge-s.
	 */
	public Graph(int numOfNodes, int numOfEdges) {
		nodes = new Object[numOfNodes];
		e1 = new int[numOfEdges];
		e2 = new int[numOfEdges];
	}

	/**
	 * Builds the graph from adjacency lists; the lists are kept and the
	 * edges are derived from them.
	 * 
	 * @param ctab
	 *            Neighbour indices of each node.
	 */
	public Graph(int[][] ctab) {
		nodes = new Object[ctab.length];
		this.ctab = ctab;

		for (int i = 0; i < ctab.length; i++) {
			nodes[i] = null;
		}
		n = ctab.length;
		int esum = 0;
		for (int i = 0; i < ctab.length; i++) {
			esum += ctab[i].length;
		}
		// Each undirected edge appears in both endpoint lists, so half the total length is the
		// edge count, and keeping only lower-to-higher pairs stores it once. Example: ctab
		// {{1},{0,2},{1}} gives esum 4, e 2, edges (0,1) and (1,2).
		e = esum / 2;

		e1 = new int[esum];
		e2 = new int[esum];

		int cnt = 0;
		for (int i = 0; i < ctab.length; i++) {
			for (int j = 0; j < ctab[i].length; j++) {
				if (i < ctab[i][j]) {
					e1[cnt] = i;
					e2[cnt] = ctab[i][j];
					cnt++;
				}
			}
		}
	}

	/**
	 * Grows nodes to idx*2+10 when idx is not a valid slot, copying the old entries; length 10
	 * with idx 10 becomes 30.
	 */
	void ensureNode(int idx) {
		if (nodes == null) {
			nodes = new Object[idx * 2 + 10];
		} else {
			if (nodes.length <= idx) {
				Object[] nnodes = new Object[idx * 2 + 10];
				for (int i = 0; i < nodes.length; i++) {
					nnodes[i] = nodes[i];
				}
				nodes = nnodes;
			}
		}
	}

	void ensureEdge(int e) {
		if (e1 == null) {
			e1 = new int[e * 2 + 10];
			e2 = new int[e * 2 + 10];
		} else {
			if (e1.length <= e) {
				int[] ne1 = new int[e * 2 + 10];
				int[] ne2 = new int[e * 2 + 10];
				for (int i = 0; i < e1.length; i++) {
					ne1[i] = e1[i];
					ne2[i] = e2[i];
				}
				e1 = ne1;
				e2 = ne2;
			}
		}
	}

	public int addNode(Object node) {
		ensureNode(n);
		nodes[n] = node;
		n++;
		return n - 1;
	}

	public int addEdge(int node1, int node2) {
		ensureEdge(e);
		e1[e] = node1;
		e2[e] = node2;
		e++;
		return e - 1;
	}

	/**
	 * Linear search with equals over the first n nodes; a null argument matches the first null
	 * slot, and -1 means no match.
	 */
	public int retrieveNode(Object node) {
		for (int i = 0; i < n; i++) {
			if (node == null && nodes[i] == null) {
				return i;
			}
			if (node != null && node.equals(nodes[i])) {
				return i;
			}
		}
		return -1;
	}

	// ////////////////////////////////////////////////////////
	// /////////// in context of acyclic molecule
	// ////////////////////////////////////////////////////////
	/**
	 * Center of an acyclic graph.
	 */
	public int findAcyclicCenterIndex() {
		// Marks every degree-1 node, then in rounds marks each unmarked node adjacent to a node
		// marked before the round; an ends as the highest index marked in the last round. Example:
		// path 0-1-2-3 marks 0 and 3, then 1 and 2, returning 2. With no degree-1 node the result
		// is -1.
		int an = -1;
		boolean akt[] = new boolean[n];
		boolean kov[] = new boolean[n];

		int deg[] = new int[n];
		for (int i = 0; i < e; i++) {
			deg[e1[i]]++;
			deg[e2[i]]++;
		}
		for (int i = 0; i < n; i++) {
			if (deg[i] == 1) {
				akt[i] = true;
				an = i;
			} else {
				akt[i] = false;
			}
		}
		boolean tr = true;
		while (tr) {
			tr = false;
			for (int i = 0; i < n; i++) {
				kov[i] = akt[i];
				if (akt[i] == false) {
					for (int j = 0; j < e; j++) {
						if ((e1[j] == i && akt[e2[j]] == true)
								|| (e2[j] == i && akt[e1[j]] == true)) {
							tr = true;
							kov[i] = true;
							an = i;
						}
					}
				}
			}
			// Swapping buffers means nodes marked this round spread only in the next round, so
			// each round advances exactly one hop.
			boolean vol[] = akt;
			akt = kov;
			kov = vol;
		}
		return an;
	}

	// ////////////////////////////////////////////////////////
	// /////////// in context of cyclic molecule
	// ////////////////////////////////////////////////////////
	/**
	 * Center of a cyclic graph.
	 */
	int[] findCenterInCyclic() {
		// Distances are hop counts found by relaxing every edge in both directions for all sources
		// until a pass changes nothing; -1 marks an unreachable pair, which never raises an
		// eccentricity.
		if (n == 1) {
			return new int[] { 0 };
		}
		int[][] dist = new int[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				dist[i][j] = -1;
			}
		}
		for (int i = 0; i < n; i++) {
			dist[i][i] = 0;
		}

		boolean tr = true;
		while (tr) {
			tr = false;
			for (int i = 0; i < e; i++) {
				int ei1 = e1[i];
				int ei2 = e2[i];
				for (int j = 0; j < n; j++) {
					if (dist[j][ei1] != -1 && dist[j][ei2] > dist[j][ei1] + 1) {
						dist[j][ei2] = dist[j][ei1] + 1;
						tr = true;
					}
					if (dist[j][ei1] != -1 && dist[j][ei2] == -1) {
						dist[j][ei2] = dist[j][ei1] + 1;
						tr = true;
					}

					if (dist[j][ei2] != -1 && dist[j][ei1] > dist[j][ei2] + 1) {
						dist[j][ei1] = dist[j][ei2] + 1;
						tr = true;
					}
					if (dist[j][ei2] != -1 && dist[j][ei1] == -1) {
						dist[j][ei1] = dist[j][ei2] + 1;
						tr = true;
					}
				}
			}
		}

		int[] ecc = new int[n];

		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (ecc[i] < dist[i][j]) {
					ecc[i] = dist[i][j];
				}
			}
		}

		// Tracks the smallest eccentricity and how many nodes share it, restarting the count at 1
		// when a smaller value appears. Example: path 0-1-2 has eccentricities {2,1,2}, so the
		// result is {1}.
		int mvalue = ecc[0];
		int counter = 1;
		for (int i = 1; i < n; i++) {
			if (mvalue == ecc[i]) {
				counter++;
			} else {
				if (mvalue > ecc[i]) {
					mvalue = ecc[i];
					counter = 1;
				}
			}
		}
		int retval[] = new int[counter];
		int cnt = 0;

		for (int i = 0; i < n; i++) {
			if (mvalue == ecc[i]) {
				retval[cnt] = i;
				cnt++;
			}
		}
		return retval;
	}

	/**
	 * Each round takes the unvisited ends of edges with exactly one visited end and appends them
	 * in ascending index order. Example: path 0-1-2 starts at 1 and yields {1,0,2}; slots for
	 * nodes never reached stay 0.
	 */
	public int[] findLayeredSequence() {
		int[] retval = new int[n];
		boolean km[] = new boolean[n];

		int cent = findAcyclicCenterIndex();
		int idx = 1;

		km[cent] = true;
		retval[0] = cent;
		boolean tmp[] = new boolean[n];
		boolean tr = true;
		while (tr) {
			tr = false;
			for (int i = 0; i < n; i++) {
				tmp[i] = false;
			}
			for (int i = 0; i < e; i++) {
				if (km[e1[i]] ^ km[e2[i]]) {
					tr = true;
					tmp[e1[i]] = !km[e1[i]];
					tmp[e2[i]] = !km[e2[i]];
				}
			}
			for (int i = 0; i < n; i++) {
				if (tmp[i] == true) {
					retval[idx++] = i;
					km[i] = true;
				}
			}
		}
		return retval;
	}

	/**
	 * Every listed node and each edge endpoint must hold a non-null object, since toString is
	 * called on it.
	 */
	public void printout(debugPrintout dp) {
		dp.printB("Nodes: " + n);
		dp.printB("Edges: " + e);

		dp.Tstart();
		dp.Trow();
		dp.TprintBC(2, "Nodes");
		dp.Trow();
		dp.TprintBC("#");
		dp.TprintBC("desc");
		for (int i = 0; i < n; i++) {
			dp.Trow();
			dp.TprintBC("" + i);
			dp.Tprint(nodes[i].toString());
		}
		dp.Tstop();

		dp.Tstart();
		dp.Trow();
		dp.TprintBC(4, "Edges");
		dp.Trow();
		dp.TprintBC("#");
		dp.TprintBC("n1-n2");
		dp.TprintBC("desc1");
		dp.TprintBC("desc2");
		for (int i = 0; i < e; i++) {
			dp.Trow();
			dp.TprintBC("" + i);
			dp.Tprint(e1[i] + " - " + e2[i]);
			dp.Tprint(nodes[e1[i]].toString());
			dp.Tprint(nodes[e2[i]].toString());
		}
		dp.Tstop();
	}

	public static interface Node {
		public boolean isEqual(Node n);
	}

	public static class NTuple implements Serializable {

		public int[] c = null;

		public String toString() {
			String retval = "";
			for (int i = 0; i < c.length; i++) {
				retval += "[" + c[i] + "]";
			}
			return retval;
		}

		public boolean equals(Object o) {
			if (o == null || NTuple.class.isInstance(o) == false) {
				return false;
			} else {
				NTuple nt = (NTuple) o;
				if (c == null || nt.c == null || c.length != nt.c.length) {
					return false;
				} else {
					for (int i = 0; i < c.length; i++) {
						if (c[i] != nt.c[i]) {
							return false;
						}
					}
				}
				return true;
			}
		}

		public NTuple(int i, int j) {
			c = new int[2];
			c[0] = i;
			c[1] = j;
		}

		public int getV(int idx) {
			return c[idx];
		}
	}

}
