/*
 * Minimal force field for exercising dihedral code. Each dihedral's energy is the cosine of its
 * angle and its gradient is the negative sine. Long-range terms are zero, init and setCoordinates
 * do nothing, and optimize returns null. setDihedrals must be called before any energy or gradient
 * method.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.Vector;

class FFTest implements ForceFieldInterface {

	Vector<Dihedral> dihedrals;

	public void init(Molecule m) {
	}

	public void setDihedrals(Vector<Dihedral> dihedrals) {
		this.dihedrals = dihedrals;
	}

	public double[][] optimize() {
		return null;
	}

	public void setCoordinates(double[][] coords) {
	}

	/**
	 * Finds the dihedral whose second and third nodes start at the given atom indices; the first
	 * match wins, and no match throws.
	 */
	public double dihedralEnergy(int firstAtomIndex, int lastAtomIndex) {
		for (int i = 0; i < dihedrals.size(); i++) {
			Dihedral d = dihedrals.elementAt(i);
			if (d.nB.getFirstAtomSeq() == firstAtomIndex && d.nC.getFirstAtomSeq() == lastAtomIndex) {
				return Math.cos(d.getAngle());
			}
		}
		throw new UnsupportedOperationException();
	}

	public double longRangeEnergy(int firstAtomIndex, int lastAtomIndex) {
		return 0;
	}

	/**
	 * Uses the same lookup as dihedralEnergy; −sin is the derivative of cos with respect to the
	 * angle.
	 */
	public double dihedralGradient(int firstAtomIndex, int lastAtomIndex) {
		for (int i = 0; i < dihedrals.size(); i++) {
			Dihedral d = dihedrals.elementAt(i);
			if (d.nB.getFirstAtomSeq() == firstAtomIndex && d.nC.getFirstAtomSeq() == lastAtomIndex) {
				return -Math.sin(d.getAngle());
			}
		}
		throw new UnsupportedOperationException();
	}

	public double longRangeGradient(int firstAtomIndex,
					int lastAtomIndex) {
		return 0;
	}
}
