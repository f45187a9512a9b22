/*
 * Turns a molecule's coordinates about the bond between the two middle atoms of a dihedral, either
 * by a given angle or to reach a target angle. rotateTo measures the current dihedral from the
 * coordinate array taken at construction, works out the difference to the target and passes it to
 * rotateBy. rotateBy collects the atoms on the a3 side of the a2–a3 bond by a depth-first walk
 * over the connection table, rotates only those atoms, and writes the coordinates back into the
 * molecule.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class DihedralRotator {

	int[][] ctab;
	Molecule m;
	double[][] crd;
	/**
	 * bitset of visited nodes.
	 */
	BitSet visited;
	int visitedCount = 0;
	int[] atomsToRotate;

	public DihedralRotator(Molecule m) {
		this.m = m;
		ctab = m.getCtab();
		crd = MolGeom.getCoordniates(m);
		visited = new BitSet(m.getAtomCount());
		atomsToRotate = new int[m.getAtomCount()];
	}

	/**
	 * If the dihedral cannot be measured because of a linear bond angle, the exception is printed
	 * and the molecule is returned unrotated.
	 */
	public Molecule rotateTo(double angle, int a1, int a2, int a3, int a4) {
		try {
			double diff = MolGeom.dihedralDifference(angle, MolGeom.getDihedral(a1, a2, a3, a4, crd, true));
			rotateBy(diff, a1, a2, a3, a4);
		} catch (MolGeom.LinearBondAngleException e) {
			e.printStackTrace();
		}
		return m;
	}

	public Molecule rotateBy(double angle, int a1, int a2, int a3, int a4) {
		getAtomsToRotate(a2, a3);
		// Only the first visitedCount entries are valid, because atomsToRotate is reused across
		// calls and may still hold atoms from an earlier walk.
		int[] atoms = new int[visitedCount];
		for (int i = 0; i < visitedCount; i++) {
			atoms[i] = atomsToRotate[i];
		}
		MolGeom.rigidRotateQ(crd, atoms, angle, a2, a3, new double[3]);
		MolGeom.putCoordinates(m, crd);
		return m;
	}

	/**
	 * Recursive depth-first walk over the connection table; setting the visited bit before
	 * descending means each atom is recorded at most once.
	 */
	private void traverseOnBonds(int atom) {
		for (int i = 0; i < ctab[atom].length; i++) {
			int node = ctab[atom][i];
			if (!visited.get(node)) {
				atomsToRotate[visitedCount++] = node;
				visited.set(node, true);
				traverseOnBonds(node);
			}
		}
	}

	// collects the atoms reachable from distal without passing through anchor
	private void getAtomsToRotate(int anchor, int distal) {
		visitedCount = 0;
		visited.clear();
		// Marking anchor first stops the walk from crossing back over the rotated bond.
		visited.set(anchor);
		traverseOnBonds(distal);
	}

}
