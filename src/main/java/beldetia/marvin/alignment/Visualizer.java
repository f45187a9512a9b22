/*
 * Builds one combined Molecule from a list of AlignmentMolecules so that alignment steps can be
 * displayed or dumped to files. init clones each original molecule and may add extra nodes:
 * Gaussian products, ring-center nodes and molecule centers. It records every displayed node in
 * myNodes and fills crd in the same order. The code relies on myNodes, the atoms of m2show and the
 * rows of crd sharing one index, because getAtomSeq turns nodes into atom indices when constraints
 * and overlaps are drawn as type-0 bonds. showSteps flattens crd into crdOneDim and, when
 * calcVolume is set, serializes a copy carrying volume data. closeFile closes the streams that
 * init opened.
 */
package beldetia.marvin.alignment;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Helps the process of visualizing the alignment steps.
 */
class Visualizer {
	Molecule m2show;
	/**
	 * Holds x, y, z of each crd row in sequence, three entries per atom; row 2, for example, fills
	 * indices 6 to 8.
	 */
	double[] crdOneDim;
	double[][] crd;
	BondTable btab;
	boolean ringsRestored = false;
	boolean showExtraNodes = false;
	boolean wantCenter = false;
	boolean writeMolStream = false;
	boolean calcVolume = false;
	boolean coloredVolume = false;
	/**
	 * Changed through setShowRingCenter; it governs whether multicenter nodes are added, placed in
	 * crd and linked by overlap bonds.
	 */
	boolean showSelectedNodes = true;
	boolean showProxy = false;
	boolean showMolCenter = false;
	MolExporter me;
	Vector<AlignmentMolecule> am;
	Molecule mvol;
	ObjectOutputStream oo;
	VolumeOverlapGrid vg;
	/**
	 * Numbers the vol_ files written by showSteps, one per call.
	 */
	int step = 0;
	/**
	 * Position in this list equals the atom index in m2show.
	 */
	Vector<Node> myNodes = new Vector<Node>();
	VolumeOverlap vol;
	private boolean showAtomic = false;
	double scale = 10;

	public Visualizer() {
	}

	public void setVol(VolumeOverlap vol) {
		this.vol = vol;
	}

	public void setVg(VolumeOverlapGrid vg) {
		this.vg = vg;
	}

	public void setShowExtraNodes(boolean showExtraNodes) {
		this.showExtraNodes = showExtraNodes;
	}

	public void setShowRingCenter(boolean showRingCenter) {
		this.showSelectedNodes = showRingCenter;
	}

	/**
	 * Linear search using equals that returns -1 if the node is absent. If two entries match, it
	 * prints the whole list to stderr and throws UnsupportedOperationException, so displayed nodes
	 * must be distinct under equals.
	 */
	private int getAtomSeq(Node n) {
		int result = -1;
		for (int i = 0; i < myNodes.size(); i++) {
			Node node = myNodes.get(i);
			if (n.equals(node)) {
				if (result != -1) {
					int count = 0;
					for (Node node2 : myNodes) {
						System.err.println(count + " " + node2);
						count++;
					}
					System.err.println("");
					System.err.println("want:");
					System.err.println(n);
					System.err.println("found: " + result + " and " + i);
					throw new UnsupportedOperationException();
				}
				result = i;
			}
		}
		return result;
	}

	public void setWriteMolStream(boolean writeMolStream) {
		this.writeMolStream = writeMolStream;
	}

	public void setCalcVolume(boolean calcVolume) {
		this.calcVolume = calcVolume;
	}

	private Molecule createMolecule(AlignmentMolecule am) {
		// Works on a clone, so the added nodes and bonds do not change the original molecule.
		Molecule result = am.getMoleculeOrig().cloneMolecule();


		// Real atoms come first, so entry i of myNodes matches atom i of the clone.
		for (int i = 0; i < am.getAtomCount(); i++) {
			myNodes.add(am.getAtom(i));
		}
		if (this.showExtraNodes) {
			am.addGaussProducts(result);
			if (am.nodes instanceof GaussianSum) {
				GaussianSum sum = (GaussianSum) am.nodes;
				// Product nodes sit between the real atoms and the trailing multicenter nodes;
				// with size 20, 12 real atoms and 3 multicenter nodes, this takes indices 12 to
				// 16.
				for (int i = sum.getRealAtomCount(); i < sum.size() - sum.getMulticenterNodeCount(); i++) {
					myNodes.add(sum.get(i));
				}
			}
		}

		if (this.showSelectedNodes) {
			am.addRingCenterNodes(result);
			if (am.nodes instanceof GaussianSum) {
				GaussianSum sum = (GaussianSum) am.nodes;
				// The last getMulticenterNodeCount entries; in the example above, indices 17 to
				// 19.
				for (int i = sum.size() - sum.getMulticenterNodeCount(); i < sum.size(); i++) {
					myNodes.add(sum.get(i));
				}
			}

		}
		if (showMolCenter) {
			am.addMolCenters(result);
			if (am.center != null) {
				// These two entries mirror center and centerActual, the same two coordinates that
				// fillCrds appends under the same condition.
				myNodes.add(new NodeSimple(am.molID, am.nodes.size(), am.center, 0, 0));
				myNodes.add(new NodeSimple(am.molID, am.nodes.size(), am.centerActual, 0, 0));
			}
		}
		return result;
	}

	/**
	 * fill the crd[][] coordinate array with the molecule's atom coordinates
	 * starting at startPos, returns the next free position
	 */
	private int fillCrds(AlignmentMolecule am, int startPos) {
		// Appends in the same order as createMolecule (atoms, products, multicenter nodes,
		// centers), so row k of crd belongs to atom k of m2show.
		int result = startPos;
		for (int i = 0; i < am.getAtomCount(); i++) {
			crd[result++] = am.getAtom(i).getCrd();
		}

		if (this.showExtraNodes) {
			for (int i = am.getAtomCount(); i < am.getNodeCount(); i++) {
				Node node = am.nodes.get(i);
				if (node instanceof MolecularGaussianProduct) {
					crd[result++] = node.getCrd();
				}
			}
		}
		if (this.showSelectedNodes) {
			for (int i = am.getAtomCount(); i < am.getNodeCount(); i++) {
				Node node = am.nodes.get(i);
				if (node instanceof MultiCenterGaussian) {
					crd[result++] = node.getCrd();
				}
			}
		}
		if (showMolCenter) {
			if (am.center != null) {
				crd[result++] = am.center;
				crd[result++] = am.centerActual;
			}
		}
		return result;

	}

	/**
	 * Builds one molecule from all aligned molecules. Constraints and overlaps
	 * are shown as bonds of type 0.
	 */
	public void init(Vector<AlignmentMolecule> am, Vector<? extends Interaction> ex) {
		// Cleared so that a repeated init does not shift indices or leave duplicate entries for
		// getAtomSeq to trip on.
		myNodes.removeAllElements();
		this.am = am;
		// create all-in-one molecule with original molecule (bonds,
		// coordinates)
		m2show = createMolecule(am.get(0));
		
		// fuse appends each molecule's atoms after the earlier ones, the same molecule order in
		// which myNodes was filled.
		for (int i = 1; i < am.size(); i++) {
			m2show.fuse(createMolecule(am.get(i)));
		}
		// create coordinate array and fill it
		btab = m2show.getBondTable();
		// One row per atom of the fused molecule, including any added nodes.
		crd = new double[m2show.getAtomCount()][];
		int nextAppendPos = 0;
		for (int i = 0; i < am.size(); i++) {
			nextAppendPos = fillCrds(am.get(i), nextAppendPos);
		}

		crdOneDim = new double[crd.length * 3];
		// write these coordinates to the molecule
		MolGeom.putCoordinates(m2show, crd);
		// set the new non bonds as new bonds => rings
		for (AlignmentMolecule alignmentMolecule : am) {
			// Only non-rigid molecules carry ring constraints, wishes and proximity pairs; the
			// cast requires every non-rigid AlignmentMolecule to be a FlexibleMolecule.
			if (alignmentMolecule.isRigid() == false) {
				FlexibleMolecule fm = (FlexibleMolecule) alignmentMolecule;
				Vector<MolecularConstraint> constraints = fm.getRingConstraints();
				for (MolecularConstraint con : constraints) {
					addInternalConstraint(this.getAtomSeq(con.getNode1()), this.getAtomSeq(con.getNode2()));
				}
				if (fm.getWishes() != null) {
					Vector<MolecularConstraint> cs = fm.getWishes();
					for (MolecularConstraint con : cs) {
						addInternalConstraint(this.getAtomSeq(con.getNode1()), this.getAtomSeq(con.getNode2()));
					}
				}
				if (showProxy) {
					Node[][] proxy = fm.getProximityEnabledNodes();
					for (int i = 0; i < proxy.length; i++) {
						// Only proximity pairs that involve a multicenter node are drawn.
						if (proxy[i][0] instanceof MultiCenterGaussian || proxy[i][1] instanceof MultiCenterGaussian) {
							addInternalConstraint(this.getAtomSeq(proxy[i][0]), this.getAtomSeq(proxy[i][1]));
						}
					}
				}
			} // if rigid
		}
		if (ex != null && !this.calcVolume) {
			// show violations
			System.err.println("ex: " + ex.size());
			for (Interaction interaction : ex) {
				int from = -1;
				int to = -1;
				from = this.getAtomSeq(interaction.getNode1());
				to = this.getAtomSeq(interaction.getNode2());

			}

			// TODO go on here providing edges between expected bad contacts
		}
		// Each overlap category is drawn only under the flag that put its nodes into the molecule,
		// so getAtomSeq can find them; atomic overlaps also skip disabled constraints.
		if (this.vol != null) {
			if (showAtomic) {
				for (int i = 0; i < vol.atomicOverlaps.size(); i++) {
					VolumeOverlapConstraint con = vol.atomicOverlaps.elementAt(i);
					if (con.isDisabled()) {
						continue;
					}
					int from = -1;
					int to = -1;
					Node a = con.getNode1();
					Node b = con.getNode2();
					from = this.getAtomSeq(a);
					to = this.getAtomSeq(b);

					addInternalConstraint(from, to);
				}
			}
			if (showExtraNodes) {
				for (int i = 0; i < vol.productOverlaps.size(); i++) {
					VolumeOverlapConstraint con = vol.productOverlaps.elementAt(i);
					int from = -1;
					int to = -1;
					Node a = con.getNode1();
					Node b = con.getNode2();
					from = this.getAtomSeq(a);
					to = this.getAtomSeq(b);

					addInternalConstraint(from, to);
				}
			}
			if (showSelectedNodes) {
				for (int i = 0; i < vol.selectedNodeOverlaps.size(); i++) {
					VolumeOverlapConstraint con = vol.selectedNodeOverlaps.elementAt(i);
					int from = -1;
					int to = -1;
					Node a = con.getNode1();
					Node b = con.getNode2();
					from = this.getAtomSeq(a);
					to = this.getAtomSeq(b);

					addInternalConstraint(from, to);
				}
			}

		}
		// Centering acts on crd after putCoordinates, so the centered values reach crdOneDim
		// below.
		if (wantCenter) {
			MolGeom.center(crd);
		}
		int i = 0;
		for (int j = 0; j < crd.length; j++) {
			crdOneDim[i++] = crd[j][0];
			crdOneDim[i++] = crd[j][1];
			crdOneDim[i++] = crd[j][2];
		}
		// The molecule stream and the volume stream are exclusive: each opens only when the other
		// flag is off.
		if (writeMolStream && !calcVolume) {
			// The file name is the current time in milliseconds.
			String f = "" + System.currentTimeMillis() + ".sdf";
			System.err.println("write stream to: " + f);
			try {
				me = new MolExporter(new FileOutputStream(f), "sdf");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // write to stream
		if (calcVolume && !writeMolStream) {
			// Fixed name, so each such init overwrites the previous file.
			String f = "2strucSingleCol_2.ser";
			try {
				oo = new ObjectOutputStream(new FileOutputStream(f));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // write volumes
	}

	/**
	 * Show these atoms as connected with bonds
	 */
	private void addInternalConstraint(int from, int to) {
		// Adds a type-0 bond when the atoms are unbonded; otherwise it retypes the existing bond
		// to 0, so a constraint between bonded atoms replaces that bond's drawn order.
		if (btab.getBondIndex(from, to) == -1) {
			MolAtom a = m2show.getAtom(from);
			MolAtom b = m2show.getAtom(to);
			MolBond mb = new MolBond(a, b);
			mb.setType(0);
			m2show.add(mb);
		} else {
			m2show.getBond(btab.getBondIndex(from, to)).setType(0);
		}
	}

	/**
	 * direct showing
	 */
	public void showSteps() {
		// Re-flattens crd, so crdOneDim reflects whatever the crd rows currently hold.
		int i = 0;
		for (int j = 0; j < crd.length; j++) {
			crdOneDim[i++] = crd[j][0];
			crdOneDim[i++] = crd[j][1];
			crdOneDim[i++] = crd[j][2];
		}
		if (calcVolume) {
			// write only molecule and volume
			mvol = m2show.cloneMolecule();
			MolGeom.putCoordinates(mvol, crd);
			try {
				vg.update();
				vg.fillVolData(mvol);
				String s = "vol_" + (step++) + ".ser";
				ObjectOutput out = new ObjectOutputStream(new FileOutputStream(s));
				out.writeObject(mvol);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(0);
			}

		}
	}

	/**
	 * Expects init to have run with the same flags, since it closes the exporter or object stream
	 * opened there.
	 */
	public void closeFile() {
		if (writeMolStream) {
			try {
				me.close();
			} catch (MolExportException e) {
				e.printStackTrace();
				System.exit(0);
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(0);
			}
		}
		if (calcVolume) {
			try {
				oo.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(0);
			}
		}
	}

}
