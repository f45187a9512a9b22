/*
 * Decides whether a 2D structure looks like a doodle. Its element mix must qualify, and at least
 * one of four geometry checkers must flag a large share of the bonds or atoms. The four helper
 * checkers are held as fields and rerun on each call. A match yields one result with nothing
 * highlighted. Dimensions 0 and 3 are skipped.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class OCRErrorChecker extends AbstractStructureChecker {

	/**
	 * These sub-checkers are reused for every molecule; their results only feed the ratios in
	 * hasTooManyDrawingProblem.
	 */
	BondAngleChecker angleChecker = new BondAngleChecker(0.1);
	BondLengthChecker lengthChecker = new BondLengthChecker();
	OverlappingAtomsChecker overlappingAtomsChecker = new OverlappingAtomsChecker();
	OverlappingBondsChecker overlappingBondsChecker = new OverlappingBondsChecker();

	public OCRErrorChecker() {
		super(StructureCheckerErrorType.DOODLE);
		setName("OCR Error");
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		if (molecule.getDim() == 0 || molecule.getDim() == 3) {
			return null;
		}
		// The element test runs first, and && skips all four geometry checks when it fails.
		if (compoundsLookLikeDoodle(molecule) && hasTooManyDrawingProblem(molecule)) {
			return new DefaultStructureCheckerResult(
					this,
					new ArrayList<>(),
					new ArrayList<>(),
					getErrorType(),
					molecule,
					getDescription(),
					getName(),
					getLocalMenuName(),
					getHelpText(),
					getIcon());
		}
		return null;
	}

	private boolean hasTooManyDrawingProblem(Molecule molecule) {
		// Triggers above 49% of bonds for length or overlapping bonds, above 89% of bonds for
		// angles, or above 49% of atoms for overlapping atoms; for example, 5 bad lengths among 10
		// bonds gives 0.5 and triggers.
		return getProblemPercent(molecule, lengthChecker, molecule.getBondCount()) > 0.49
				|| getProblemPercent(molecule, angleChecker, molecule.getBondCount()) > 0.89
				|| getProblemPercent(molecule, overlappingBondsChecker, molecule.getBondCount()) > 0.49
				|| getProblemPercent(molecule, overlappingAtomsChecker, molecule.getAtomCount()) > 0.49;
	}

	private double getProblemPercent(Molecule molecule, StructureChecker checker, int normalizingFactor) {
		StructureCheckerResult result = checker.check(molecule);
		// Divides the number of bonds in the sub-result by the given count; a null sub-result
		// counts as 0.
		return result == null ? 0 : (double) result.getBonds().size() / normalizingFactor;
	}

	private static boolean compoundsLookLikeDoodle(Molecule molecule) {
		int hydrogenCount = 0;
		int carbonCount = 0;
		int oxygenCount = 0;
		int iodineCount = 0;
		int nonCHOINumber = 0;
		int nonStandardNumber = 0;
		for (int atomIdx = 0; atomIdx < molecule.getAtomCount(); atomIdx++) {
			int atno = molecule.getAtom(atomIdx).getAtno();
			if (atno == 1) {
				hydrogenCount++;
			} else if (atno == 6) {
				carbonCount++;
			} else if (atno == 8) {
				oxygenCount++;
			} else if (atno == 53) {
				iodineCount++;
			} else if (atno < 128) {
				nonCHOINumber++;
			} else {
				nonStandardNumber++;
			}
		}
		// Atoms numbered 128 or higher are left out of the base used by every ratio below.
		int withoutStandard = molecule.getAtomCount() - nonStandardNumber;
		// Needs fewer than 4 oxygens and fewer than 4 iodines, a limit on other elements, and
		// mostly H plus C or under 15 counted atoms. For example, with 6 C, 5 H and 1 N, the base
		// is 12, which exceeds 10, and 1/12 ≈ 0.083 is not below 0.015, so the result is false.
		return oxygenCount < 4 && iodineCount < 4
				&& (nonCHOINumber == 0 || (nonCHOINumber == 1 && withoutStandard <= 10)
				|| (double) nonCHOINumber / withoutStandard < 0.015)
				&& (((double) hydrogenCount + carbonCount) / withoutStandard > 0.9
				|| withoutStandard < 15);
	}

}
