/*
 * Depth-first search that flags atoms lying on paths between atoms with attachment orders.
 * traverseAll starts a walk from each unvisited atom that has attachments and records its first
 * order in startingAtt. When the visitor reaches an atom whose first order differs, it flags that
 * atom and every atom on the current path. Atoms with exactly two orders are flagged directly.
 * atomBetween is sized in alloc and cleared in init.
 */
package beldetia.enumeration.supergraph.util;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.util.DFS;
import beldetia.util.DFSVisitor;

class MarkushBetweenConnsClassifier extends DFS {
	class MBCCVisitor extends DFSVisitor {
		MBCCVisitor(DFS dfs) {
			super(dfs);
		}

		public void visit(int index) {
			if (hasAttachment(index)) {
				int[] attV = getAttach(index);
				// Reaching an atom with the same first attachment order as the start flags
				// nothing.
				if (attV[0] != startingAtt) {
					for (int i = pathlen - 1; i >= 0; i--) {
						atomBetween[path[i]] = true;
					}
					atomBetween[index] = true;
				}
			}
		}
	}

	private boolean[] atomBetween;
	private int startingAtt = 0;

	public void classify(MoleculeGraph graph) {
		setCgraph(graph);
		// Adds the visitor only when no visitor list exists yet, so repeated classify calls do not
		// stack visitors.
		if (visitors == null) {
			addVisitor(new MBCCVisitor(this));
		}
		traverseAll();
	}

	public void traverseAll() {
		setAllPathMode(true);
		for (int index = 0; index < ctab.length; index++) {
			if (visited[index] == 0 && hasAttachment(index)) {
				int[] attV = getAttach(index);
				if (attV.length == 2) { // we also have the trivial paths: A1-A2
					visited[index] = 2;
					atomBetween[index] = true;
				} else {
					startingAtt = attV[0];
					dfsroot = dfsindex;
					traverse(index);
				}
			}
		}
	}

	public boolean isAtomBetween(int index) {
		return atomBetween[index];
	}

	private int[] getAttach(int index) {
		MolAtom ma = cgraph.getAtom(index);
		return MolImportUtil.getAttachmentOrders(ma);
	}

	private boolean hasAttachment(int index) {
		return getAttach(index).length != 0;
	}

	@Override
	public void init() {
		// Clears all flags so a new classification starts with no atom marked.
		for (int i = 0; i < atomBetween.length; i++) {
			atomBetween[i] = false;
		}
		super.init();
	}

	@Override
	protected void alloc(int capacity) {
		int n = getPreferredSize(capacity);
		// Sized with the same preferred size as the parent's arrays, so every index the search
		// visits has a flag.
		atomBetween = new boolean[n];
		super.alloc(capacity);
	}
}
