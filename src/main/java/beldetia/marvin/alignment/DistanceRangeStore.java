/*
 * Builds the pairwise distance ranges among the selected nodes, each widened by TOLERANCE, and
 * from them a set of histograms per node, one for each node type present. The constructor fills
 * the ranges in upper-triangle order and maps every index pair to its range through a symmetric
 * index table. It then works out which types occur and only then builds the histograms, because
 * histogram building reads color and selectedTypes.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class DistanceRangeStore {
	/**
	 * Public and mutable, but it is read only during construction, so a change affects only stores
	 * built afterwards.
	 */
	public static double TOLERANCE = 0.2;
	private NodeColor color;
	private DistanceRange[] ranges;
	private Node[] selected;
	private int[][] index;
	private int[] selectedTypes;
	/**
	 * Histogram bin width in distance units; calling setBin after construction does not rebuild
	 * histograms that already exist.
	 */
	private double bin = 0.3;
	private AtomicHistogram[][] histograms;

	/**
	 * min and max must hold one entry per unordered pair, in the order (0,1), (0,2), …, (1,2), …;
	 * for 4 nodes that is 6 entries, and any other length throws.
	 */
	public DistanceRangeStore(double[] min, double[] max, NodeColor color, Node[] selected) {
		int n = selected.length;
		int range = n * (n - 1) / 2;
		if (min.length != max.length || min.length != range) {
			System.err.println(min.length + " " + max.length + " " + range + " "
							+ n);
			throw new UnsupportedOperationException();
		} else {
			this.selected = selected;
			ranges = new DistanceRange[min.length];
			index = new int[selected.length][selected.length];
			int k = 0;

			for (int i = 0; i < selected.length - 1; i++) {
				for (int j = i + 1; j < selected.length; j++) {
					DistanceRange r = new DistanceRange(min[k] - TOLERANCE, max[k] + TOLERANCE, selected[i], selected[j], color);
					ranges[k] = r;
					index[i][j] = k;
					index[j][i] = k;
					k++;
				}
			}

			//gather different solvable types
			BitSet b = new BitSet();
			boolean shapeLabelled = false;
			for (int i = 0; i < selected.length; i++) {
				int t = color.withoutShapeLabel(selected[i].getType());
				if (color.isSelected(t)) {
					b.set(t, true);
				}
				if (color.isShapeLabelled(selected[i].getType())) {
					shapeLabelled = true;
				}
			}
			// One slot for each distinct selected type with its shape label stripped, plus one
			// shared SHAPE slot when any node carries a shape label.
			int r = b.cardinality() + (shapeLabelled ? 1 : 0);
			selectedTypes = new int[r];
			k = 0;
			for (int i = 0; i < b.length(); i++) {
				if (b.get(i)) {
					selectedTypes[k++] = i;
				}
			}
			if (shapeLabelled) {
				selectedTypes[k] = NodeColor.SHAPE;
			}

			this.color = color;
			generateHistograms();
		}

	}

	public Node[] getSelected() {
		return selected;
	}

	/**
	 * The order of i and j does not matter because index is filled symmetrically.
	 */
	DistanceRange get(int i, int j) {
		return ranges[index[i][j]];
	}

	private void generateHistograms() {
		histograms = new AtomicHistogram[selected.length][];
		for (int i = 0; i < selected.length; i++) {
			histograms[i] = atomicHistograms(i);
		}
	}

	public AtomicHistogram[] getHistogram(int atomSeq) {
		return histograms[atomSeq];
	}

	/**
	 * For each type, finds the bin span that covers all ranges from this node to nodes of that
	 * type, then counts how many of those ranges cover each bin. Example with bin 0.3: ranges
	 * [0.5,1.0] and [0.8,1.4] span bins 1–4 and 2–5, so minIndex is 1, maxIndex is 5, and values
	 * is [1,2,2,1].
	 */
	private AtomicHistogram[] atomicHistograms(int atomSeq) {
		AtomicHistogram[] hs = new AtomicHistogram[selectedTypes.length];
		int hc = 0;
		for (int i = 0; i < selectedTypes.length; i++) {
			int minIndex = -1;
			int maxIndex = -1;

			//min-max interval
			for (int j = 0; j < selected.length; j++) {
				if (j == atomSeq || !color.isSameTypeOrBothShapeLabelled(selected[j].getType(), selectedTypes[i])) {
					continue;
				}
				DistanceRange r = get(atomSeq, j);
				int min = (int) Math.floor(r.getMin() / bin);
				int max = (int) Math.ceil(r.getMax() / bin);
				if (minIndex == -1 || minIndex > min) {
					minIndex = min;
				}
				if (maxIndex == -1 || maxIndex < max) {
					maxIndex = max;
				}
			}
			// A type with no partner node gets no histogram and is dropped during compaction, so
			// the returned array can be shorter than selectedTypes and its positions need not line
			// up with it.
			if (maxIndex != -1) {
				hc++;
				int[] values = new int[maxIndex - minIndex];
				for (int j = 0; j < selected.length; j++) {
					if (j == atomSeq || !color.isSameTypeOrBothShapeLabelled(selected[j].getType(), selectedTypes[i])) {
						continue;
					}
					DistanceRange r = get(atomSeq, j);
					int min = (int) Math.floor(r.getMin() / bin) - minIndex;
					int max = (int) Math.ceil(r.getMax() / bin) - minIndex;
					for (int k = min; k < max; k++) {
						values[k]++;
					}
				}
				hs[i] = new AtomicHistogram(selectedTypes[i], values, bin, minIndex);
			}
		}
		AtomicHistogram[] atomHist = new AtomicHistogram[hc];
		int k = 0;
		for (int i = 0; i < hs.length; i++) {
			if (hs[i] != null) {
				atomHist[k++] = hs[i];
			}
		}
		return atomHist;
	}

	public void setBin(double bin) {
		this.bin = bin;

	}

}
