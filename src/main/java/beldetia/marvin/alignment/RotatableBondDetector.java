package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Checks if a bond is rotatable or not<br>
 */

public class RotatableBondDetector {

	/**
	 * Connection table: ctab[i] lists the atom indices of the neighbors of atom i. Every lookup
	 * below indexes it by atom index, never by bond index.
	 */
	Molecule m;
	int[][] ctab;

	public RotatableBondDetector(Molecule m) {
		this.m = m;
		this.ctab = m.getCtab();
	}

	private boolean isAromaticAtom(int atomIndex) {
		// Bond type 4 is aromatic. An atom counts as aromatic if at least one of its bonds has
		// that type.
		return (hasBondType(atomIndex, 4, -1) > 0);
	}

	/**
	 * counts the bonds of the given type of the selected atom <br>
	 * -1 atomicNumber means any atomicnumber
	 */
	private int hasBondType(int atomIndex, int bondType, int atomicNumber) {
		int count = 0;
		for (int k = 0; k < ctab[atomIndex].length; k++) {
			if (m.getBond(m.getBondTable().getBondIndex(atomIndex, ctab[atomIndex][k])).getType() == bondType) {
				if (atomicNumber == -1 || atomicNumber == m.getAtom(ctab[atomIndex][k]).getAtno()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Checks if the given bond (bondIndex in the bond table) is rotatable or not
	 */
	public boolean isRotatableBond(int bondIndex) {
		// Bond types as used here: 1 single, 2 double, 3 triple, 4 aromatic.
		int type = m.getBond(bondIndex).getType();
		// aromatic, double or triple bond
		if (type == 4 || type == 2 || type == 3) {
			return false;
		}

		// A single bond next to a linear triple bond gives no usable torsion.
		if (isAcetileneNeighborSingleBond(bondIndex)) {
			return false;
		}


		MolAtom atom1 = m.getBond(bondIndex).getAtom1();
		MolAtom atom2 = m.getBond(bondIndex).getAtom2();
		int atom1Index = m.indexOf(atom1);
		int atom2Index = m.indexOf(atom2);
		// Exclude bonds to terminal atoms
		if (((ctab[atom1Index].length < 2) || (ctab[atom2Index].length < 2))) {
			return false;
		}

		// Exclude bonds between N and a carbonyl, thiocarbonyl or sulfonyl atom
		boolean atom1N = atom1.getAtno() == 7; // nitrogen
		boolean atom2N = atom2.getAtno() == 7; // nitrogen
		// Exactly one end must be nitrogen, so N-N bonds skip these checks.
		if (atom1N && !atom2N || atom2N && !atom1N) {
			int heteroIndex = ((atom1N) ? atom2Index : atom1Index);
			if (m.getAtom(heteroIndex).getAtno() == 6) {
				if (hasBondType(heteroIndex, 2, 8) == 1) {
					return false; // exclude bonds which are next to =O bond (both for
				}
				// aromatic ring or other rings)
				if (hasBondType(heteroIndex, 2, 16) == 1) {
					return false; // exclude bonds which are next to =S bond
				}
			}
			if (m.getAtom(heteroIndex).getAtno() == 16) {
				if (hasBondType(heteroIndex, 2, 8) == 2) { // Sulphur atoms with 2 double bonds to
					return false; // oxygens
				}
			}
		}

		// count the aromatic atoms
		boolean atom1Aro = isAromaticAtom(atom1Index);
		boolean atom2Aro = isAromaticAtom(atom2Index);
		// Here the bond is single and both ends or neither end is aromatic. A single bond linking
		// two aromatic rings counts as rotatable.
		if (atom1Aro && atom2Aro || !atom1Aro && !atom2Aro) {
			return true;
		}
		// Past this point exactly one end is aromatic.
		int nonAromaticIndex = (!atom1Aro) ? atom1Index : atom2Index;
		if (m.getAtom(nonAromaticIndex).getAtno() == 6) { // carbon
			// exclude methylamidinium group
			if (hasBondType(nonAromaticIndex, 1, 7) == 1
					&& hasBondType(nonAromaticIndex, 2, 7) == 1) {
				return false;
			}
		}
		// Exclude N bonds which are adjacent to a heteroatom (e.g. connected to
		// aromatic system), conjugated
		if (m.getAtom(nonAromaticIndex).getAtno() == 7) { // nitrogen
			// exclude nitro group
			if (hasBondType(nonAromaticIndex, 1, 8) == 1
					&& hasBondType(nonAromaticIndex, 2, 8) == 1) {
				return false;
			}
			// exclude nitroso group
			if (ctab[nonAromaticIndex].length == 2 && hasBondType(nonAromaticIndex, 2, 8) == 1) {
				return false;
			}
			// three single bonds: rotatable only next to a carbonyl or thiocarbonyl carbon
			if (hasBondType(nonAromaticIndex, 1, -1) == 3) {
				for (int k = 0; k < ctab[nonAromaticIndex].length; k++) {
					int neighborIndex = ctab[nonAromaticIndex][k];
					if (m.getAtom(neighborIndex).getAtno() == 6 && (hasBondType(neighborIndex, 2, 8) == 1 // carbonyl
																			// group
							|| hasBondType(neighborIndex, 2, 16) == 1)) { // thio
																									// group
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * counts the rotatable bonds
	 */
	int rotatableBondCount() {
		int count = 0;
		for (int bondIndex = 0; bondIndex < m.getBondCount(); bondIndex++) {
			if (isRotatableBond(bondIndex)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Is the middle of an acetylene group => cannot rotate
	 */
	boolean isAcetileneNeighborSingleBond(int bi) {
		// Also true for the triple bond itself, but isRotatableBond has already rejected type 3
		// before calling this.
		int tripleBond = 3;
		MolAtom atom1 = m.getBond(bi).getAtom1();
		MolAtom atom2 = m.getBond(bi).getAtom2();
		int ai1 = m.indexOf(atom1);
		int ai2 = m.indexOf(atom2);
		// we test for triple bond, if the neighbour atom has 2 neighbours and
		// one is connected by triple bond => we have an acetylen group
		if (ctab[ai1].length == 2) {
			int bi1 = m.getBondTable().getBondIndex(ai1, ctab[ai1][0]);
			int bi2 = m.getBondTable().getBondIndex(ai1, ctab[ai1][1]);
			if (m.getBond(bi1).getType() == tripleBond || m.getBond(bi2).getType() == tripleBond) {
				return true;
			}
		}
		if (ctab[ai2].length == 2) {
			int bi1 = m.getBondTable().getBondIndex(ai2, ctab[ai2][0]);
			int bi2 = m.getBondTable().getBondIndex(ai2, ctab[ai2][1]);
			if (m.getBond(bi1).getType() == tripleBond || m.getBond(bi2).getType() == tripleBond) {
				return true;
			}
		}
		return false;
	}


}
