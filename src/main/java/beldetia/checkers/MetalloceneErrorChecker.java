/*
 * Recognizes metallocene-like structures: metals from a fixed list bound to five-membered rings.
 * Rings come from two sources. One is five-member all-carbon SSSR rings that pass a bond-pattern
 * test; the other is five-bond cycles rebuilt from the outer edges of three-member SSSR rings.
 * Metals that sit inside a ring, or that mix ring and non-ring neighbours, are dropped. The
 * remaining metals, the ring atoms and the metal-to-ring bonds are highlighted. Fewer than two
 * recognized rings gives null, exactly two gives METALLOCENE, and more gives
 * METALLOCENE_AMBIGUOUS.
 */
package beldetia.checkers;

import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetalloceneErrorChecker extends AbstractStructureChecker {

	/** Contains the valid metallic atomic numbers. */
	private static List<Integer> metallicAtomNumbers = new ArrayList<>(11);
	static {
		metallicAtomNumbers.add(22);// Ti
		metallicAtomNumbers.add(23);// V
		metallicAtomNumbers.add(24);// Cr
		metallicAtomNumbers.add(26);// Fe
		metallicAtomNumbers.add(27);// Co
		metallicAtomNumbers.add(28);// Ni
		metallicAtomNumbers.add(30);// Zn
		metallicAtomNumbers.add(40);// Zr
		metallicAtomNumbers.add(42);// Mo
		metallicAtomNumbers.add(44);// Ru
		metallicAtomNumbers.add(74);// W
	}

	public MetalloceneErrorChecker() {
		super(StructureCheckerErrorType.METALLOCENE);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		//Check and mark known metals
		int recognizedMetalloceneNumber = 0;
		List<MolAtom> metals = new ArrayList<>();
		for (int atomIdx = 0; atomIdx < molecule.getAtomCount(); atomIdx++) {
			MolAtom atom = molecule.getAtom(atomIdx);
			if (isMetal(atom)) {
				metals.add(atom);
			}
		}
		// With no listed metal there is nothing to recognize, so the ring work is skipped.
		if (metals.isEmpty()) {
			return null;
		}

		//Collecting 5 sized rings.
		List<List<MolAtom>> rings = new ArrayList<>();
		List<Integer> ringIndexes = new ArrayList<>();
		List<MolAtom> visitedElements = new ArrayList<>();
		List<MolBond> ligandBonds = new ArrayList<>();
		// Each row holds the atom indexes of one smallest ring; only rows of length 5 and 3 are
		// used, and other sizes are ignored.
		int[][] sssr = molecule.getSSSR();
		for (int fragmentIdx = 0; fragmentIdx < sssr.length; fragmentIdx++) {
			int[] fragmentAtomIndexes = sssr[fragmentIdx];
			if (fragmentAtomIndexes.length == 5) {
				// A five-member ring qualifies when all its atoms are carbon and it is aromatic by
				// StructureCheckerHelper, matches isCyclopentadien, or passes isAnyBondSystem.
				if (containsOnlyCarbon(fragmentAtomIndexes, molecule)
						&& (StructureCheckerHelper.isAromatic(fragmentAtomIndexes, molecule)
						|| isCyclopentadien(fragmentAtomIndexes, molecule)
						|| isAnyBondSystem(fragmentAtomIndexes, molecule))) {
					ringIndexes.add(fragmentIdx);
					List<MolAtom> atoms = new ArrayList<>();
					for (int i = 0; i < fragmentAtomIndexes.length; i++) {
						MolAtom atom = molecule.getAtom(fragmentAtomIndexes[i]);
						// visitedElements gathers ring atoms so that the metal pass below can tell
						// ring neighbours from outside ones.
						visitedElements.add(atom);
						atoms.add(atom);
					}
					rings.add(atoms);//Add new 5 sized ring to the rings.
				}
			} else if (fragmentAtomIndexes.length == 3) {//Basic ligand
				// Three-ring edges toggle in ligandBonds, so an edge shared by two triangles
				// cancels out. For example, triangles M-C1-C2 and M-C2-C3 share M-C2, leaving
				// M-C1, C1-C2, M-C3 and C2-C3.
				for (int i = 0; i < fragmentAtomIndexes.length; i++) {
					MolAtom atom1 = molecule.getAtom(fragmentAtomIndexes[i]);
					MolAtom atom2 = molecule.getAtom(fragmentAtomIndexes[(i + 1) % fragmentAtomIndexes.length]);
					MolBond bond = atom1.getBondTo(atom2);
					if (ligandBonds.contains(bond)) {
						ligandBonds.remove(bond);
					} else {
						ligandBonds.add(bond);
					}
				}
			}
		}

		//Extend the 5 sized existing rings, collecting the missing 5 sized rings
		List<MolAtom> ligandAtoms = new ArrayList<>();
		List<MolBond> markedLigandRingBonds = new ArrayList<>();
		int ligandRingCount = 0;
		// Leftover edges are chained into walks: start from one edge, then keep pulling any
		// remaining edge that touches the current end until the walk returns to its start atom or
		// nothing more is found.
		while (!ligandBonds.isEmpty()) {
			MolBond bond = ligandBonds.remove(0);
			List<MolBond> bondsOfRing = new ArrayList<>();
			bondsOfRing.add(bond);
			MolAtom firstAtom = bond.getAtom1();
			MolAtom otherAtom = bond.getOtherAtom(firstAtom);
			boolean modified = true;
			boolean isRing = false;
			while (!ligandBonds.isEmpty() && !isRing && modified) {
				bond = removeBondWithAtom(ligandBonds, otherAtom);
				modified = bond != null;
				// The pulled bond is consumed either way, but it is appended only if neither end
				// is a listed metal with four or more bonds.
				if (modified && (!metals.contains(bond.getAtom1()) || bond.getAtom1().getBondCount() < 4)
						&& (!metals.contains(bond.getAtom2()) || bond.getAtom2().getBondCount() < 4)) {
					bondsOfRing.add(bond);
					otherAtom = bond.getOtherAtom(otherAtom);
					isRing = firstAtom == otherAtom;
				}
			}
			// Only a closed walk of exactly five bonds counts as a ligand ring. Its bonds and
			// atoms are recorded without duplicates, and its atoms also join visitedElements.
			if (isRing && bondsOfRing.size() == 5) {
				ligandRingCount++;
				List<MolAtom> ringAtoms = new ArrayList<>();
				for (MolBond ringMolBond : bondsOfRing) {
					if (!markedLigandRingBonds.contains(ringMolBond)) {
						markedLigandRingBonds.add(ringMolBond);
					}
					if (!ligandAtoms.contains(ringMolBond.getAtom1())) {
						ligandAtoms.add(ringMolBond.getAtom1());
					}
					if (!ligandAtoms.contains(ringMolBond.getAtom2())) {
						ligandAtoms.add(ringMolBond.getAtom2());
					}
					if (!visitedElements.contains(ringMolBond.getAtom1())) {
						visitedElements.add(ringMolBond.getAtom1());
					}
					if (!visitedElements.contains(ringMolBond.getAtom2())) {
						visitedElements.add(ringMolBond.getAtom2());
					}
					if (!ringAtoms.contains(ringMolBond.getAtom1())) {
						ringAtoms.add(ringMolBond.getAtom1());
					}
					if (!ringAtoms.contains(ringMolBond.getAtom2())) {
						ringAtoms.add(ringMolBond.getAtom2());
					}
				}
				rings.add(ringAtoms);
			}
		}

		Set<MolAtom> removeableMetals = new HashSet<>();
		for (MolAtom metalAtom : metals) {
			boolean someMultiCenterOuterAtom = false;
			boolean someOuterAtom = false;
			boolean someInner = false;
			// Each neighbour is classed as inner (a ring atom), as an outer atom with atomic
			// number 137, or as another outer atom.
			for (int bondIdx = 0; bondIdx < metalAtom.getBondCount(); bondIdx++) {
				MolBond bond = metalAtom.getBond(bondIdx);
				final MolAtom otherAtom = bond.getOtherAtom(metalAtom);
				if (!visitedElements.contains(otherAtom) && otherAtom.getAtno() == 137) {
					someMultiCenterOuterAtom = true;
				} else if (!visitedElements.contains(otherAtom)) {
					someOuterAtom = true;
				} else {
					someInner = true;
				}
			}
			// A metal is dropped when it has outer atomic-number-137 neighbours but no ring
			// neighbour, or ring neighbours plus other outer neighbours, or when it is a ring atom
			// itself. For example, a listed metal bound to two ring carbons and one outside atom
			// is removed.
			if ((someMultiCenterOuterAtom && !someInner) || (someOuterAtom && someInner)) {
				removeableMetals.add(metalAtom);
			} else {
				if (visitedElements.contains(metalAtom)) {
					removeableMetals.add(metalAtom);
				}
			}
		}
		metals.removeAll(removeableMetals);

		List<MolAtom> highlightedAtoms = new ArrayList<>();
		List<MolBond> highlightedBonds = new ArrayList<>();
		for (MolAtom metalAtom : metals) {
			if (!highlightedAtoms.contains(metalAtom)) {
				highlightedAtoms.add(metalAtom);
			}
			//Collect the atoms and bonds of rings connected to the current metal atom
			for (Integer ringIndex : ringIndexes) {
				addAtoms(molecule, sssr, highlightedAtoms, ringIndex);
				addBonds(molecule, sssr, highlightedBonds, metalAtom, ringIndex);
			}
			for (MolAtom atom : ligandAtoms) {
				MolBond bond = atom.getBondTo(metalAtom);
				if (bond != null) {
					highlightedBonds.add(bond);
				}
			}
		}

		if (!metals.isEmpty()) {
			highlightedAtoms.addAll(ligandAtoms);

			// Counts SSSR rings plus rebuilt rings, and only if some metal survived; for example,
			// one of each gives 2, which calcErrorType maps to METALLOCENE.
			recognizedMetalloceneNumber = ligandRingCount + ringIndexes.size();
		}

		StructureCheckerErrorType errorType = calcErrorType(recognizedMetalloceneNumber);

		if (recognizedMetalloceneNumber < 2) {
			return null;
		} else {
			// The description gets half the ring count by integer division: 2 rings report 1, and
			// 5 rings report 2.
			return new MetalloceneCheckerResult(
					this,
					highlightedAtoms,
					highlightedBonds,
					errorType,
					molecule,
					getErrorDescription(recognizedMetalloceneNumber / 2),
					getName(),
					getLocalMenuName(),
					getHelpText(),
					getIcon(),
					rings,
					metals);
		}
	}

	private static boolean isMetal(MolAtom atom) {
		return metallicAtomNumbers.contains(atom.getAtno());
	}

	/**
	 * Removes and returns the first bond with the atom at either end, or null if there is none;
	 * list order decides which branch a walk follows.
	 */
	private static MolBond removeBondWithAtom(List<MolBond> bonds, MolAtom atom) {
		for (int i = 0; i < bonds.size(); i++) {
			MolBond bond = bonds.get(i);
			if (bond.getAtom1() == atom || bond.getAtom2() == atom) {
				bonds.remove(bond);
				return bond;
			}
		}
		return null;
	}

	private static boolean containsOnlyCarbon(int[] fragmentAtomIndexes, Molecule molecule) {
		for (int i = 0; i < fragmentAtomIndexes.length; i++) {
			if (molecule.getAtom(fragmentAtomIndexes[i]).getAtno() != 6) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts type-2 bonds between consecutive listed indexes and accepts exactly two of them,
	 * provided they are not consecutive in that walk.
	 */
	private static boolean isCyclopentadien(int[] fragmentAtomIndexes, Molecule molecule) {
		int doubleBondCount = 0;
		boolean onlyCarbon = true;
		boolean closedBondSystem = false;
		boolean previousIsDoubleBond = false;
		for (int i = 0; i < fragmentAtomIndexes.length - 1; i++) {
			MolAtom atom = molecule.getAtom(fragmentAtomIndexes[i]);
			onlyCarbon = atom.getAtno() == 6;
			MolBond bond = atom.getBondTo(molecule.getAtom(fragmentAtomIndexes[i + 1]));
			boolean isDoubleBond = bond.getType() == 2;
			if (isDoubleBond) {
				doubleBondCount++;
				if (previousIsDoubleBond) {
					closedBondSystem = true;
				}
				previousIsDoubleBond = true;
			} else {
				previousIsDoubleBond = false;
			}
		}
		return onlyCarbon && doubleBondCount == 2 && !closedBondSystem;
	}

	/**
	 * True only when every bond between consecutive listed indexes has type 0.
	 */
	private static boolean isAnyBondSystem(int[] fragmentAtomIndexes, Molecule molecule) {
		for (int i = 0; i < fragmentAtomIndexes.length - 1; i++) {
			MolAtom atom = molecule.getAtom(fragmentAtomIndexes[i]);
			MolBond bond = atom.getBondTo(molecule.getAtom(fragmentAtomIndexes[i + 1]));
			if (bond.getType() != 0) {
				return false;
			}
		}
		return true;
	}

	private static StructureCheckerErrorType calcErrorType(int recognizedMetalloceneNumber) {
		if (recognizedMetalloceneNumber == 2) {
			return StructureCheckerErrorType.METALLOCENE;
		} else {
			return StructureCheckerErrorType.METALLOCENE_AMBIGUOUS;
		}
	}

	/**
	 * Ring atoms not bonded to the metal contribute nothing.
	 */
	private static void addBonds(Molecule molecule, int[][] sssr, List<MolBond> highlightedBonds, MolAtom metalAtom, Integer ringIndex) {
		int[] fragmentAtomIndexes = sssr[ringIndex];
		for (int j = 0; j < fragmentAtomIndexes.length; j++) {
			MolBond b = molecule.getAtom(fragmentAtomIndexes[j]).getBondTo(metalAtom);
			if (b != null) {
				highlightedBonds.add(b);
			}
		}
	}

	private static void addAtoms(Molecule molecule, int[][] sssr, List<MolAtom> highlightedAtoms, Integer ringIndex) {
		for (int j = 0; j < sssr[ringIndex].length; j++) {
			highlightedAtoms.add(molecule.getAtom(sssr[ringIndex][j]));
		}
	}

}
