package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Raises an error by default if there are too long ( > 1.848) or too short
 * ( < 1.232 ) bonds with the exception of too long bonds in a five membered
 * ring where the neighbouring ring bonds are orthogonal to the bond.
 */
public class BondLengthChecker extends BondChecker {

	/**
	 * Key for "short bond length" (lower bound). Boolean.
	 */
	public static final String PROPERTY_KEY_SHORT = "short";

	/**
	 * Key for "long bond length" (upper bound). Boolean.
	 */
	public static final String PROPERTY_KEY_LONG = "long";

	/**
	 * Whether too long bonds are checked. (Default: true)
	 */
	private boolean detectTooLongBonds;

	/**
	 * Whether too short bonds are checked. (Default: true)
	 */
	private boolean detectTooShortBonds;

	/**
	 * Whether too long bonds are checked. (Default: true)
	 *
	 * @param detectTooLongBonds
	 *            whether too long bonds are checked. (Default: true)
	 */
	public void setDetectTooLongBonds(boolean detectTooLongBonds) {
		this.detectTooLongBonds = detectTooLongBonds;
	}

	/**
	 * Whether too short bonds are checked. (Default: true)
	 *
	 * @param detectTooShortBonds
	 *            whether too short bonds are checked. (Default: true)
	 */
	public void setDetectTooShortBonds(boolean detectTooShortBonds) {
		this.detectTooShortBonds = detectTooShortBonds;
	}

	public boolean isDetectTooLongBonds() {
		return detectTooLongBonds;
	}

	public boolean isDetectTooShortBonds() {
		return detectTooShortBonds;
	}

	/**
	 * Constructor. Both too short and too long bonds are checked.
	 */
	public BondLengthChecker() {
		super(StructureCheckerErrorType.BOND_LENGTH);
		detectTooLongBonds = true;
		detectTooShortBonds = true;
	}

	/**
	 * Reads properties "short" and "long". See {@link #BondLengthChecker()}
	 * 
	 * @param properties
	 *            properties
	 */
	public BondLengthChecker(Map<String, String> properties) {
		super(StructureCheckerErrorType.BOND_LENGTH);
		detectTooShortBonds = Boolean.parseBoolean(properties.get(PROPERTY_KEY_SHORT));
		detectTooLongBonds = Boolean.parseBoolean(properties.get(PROPERTY_KEY_LONG));
	}

	/**
	 * The molecule is checked only if its dimension is not 0 and not 3.
	 *
	 * @param mol the molecule to check
	 * @return result containing the invalid bonds
	 */
	@Override
	protected StructureCheckerResult check1(Molecule mol) {
		if (mol.getDim() == 0 || mol.getDim() == 3) {
			return null;
		}
		return super.check1(mol);
	}

	/**
	 * The bond is regarded invalid if it is not a coordinate bond and its length is out of
	 * the checked bounds (see {@link #setDetectTooShortBonds(boolean) } and {@link #setDetectTooLongBonds(boolean)}).
	 * In case of too long a bond, the bond is valid if it is in a five membered ring
	 * where its neighbouring ring bonds are orthogonal to it.
	 *
	 * @param mol the molecule to check
	 * @param bond   the bond to check
	 * @return true if bond length is invalid.
	 */
	@Override
	protected boolean check(Molecule mol, MolBond bond) {
		if (bond.getType() == 9) {// coordinate bond
			return false;
		}
		double bondlength = bond.getLength();
		// Limits are 20 percent around 1.54: above 1.848 is too long, below 1.232 is too short.
		if (detectTooLongBonds && bondlength > 1.54 * 1.2) {
			// The too long exception applies only when both end atoms lie in one five membered
			// SSSR ring.
			int[][] sssrBonds = mol.getSSSR();
			MolAtom atom11 = bond.getAtom1();
			MolAtom atom12 = bond.getAtom2();
			for (int[] rings : sssrBonds) {
				if (rings.length != 5) {
					continue;
				}
				boolean found1 = false;
				boolean found2 = false;
				int foundindex1 = -1;
				int foundindex2 = -1;
				for (int i = 0; i < rings.length; i++) {
					if (mol.getAtom(rings[i]) == atom11) {
						found1 = true;
						foundindex1 = i;
					} else if (mol.getAtom(rings[i]) == atom12) {
						found2 = true;
						foundindex2 = i;
					}
				}
				if (!(found1 && found2)) {
					continue;
				}
				// m1 is the ring neighbour of atom1 other than atom2, found by stepping back or,
				// if that gives atom2, forward with wrap-around.
				MolAtom m1 = mol.getAtom(foundindex1 == 0 ? rings[rings.length - 1] : rings[foundindex1 - 1]);
				if (m1 == atom12) {
					m1 = mol.getAtom(foundindex1 == rings.length - 1 ? rings[0] : rings[foundindex1 + 1]);
				}

				// m2 is chosen the same way for atom2, so m1b and m2b are the ring bonds flanking
				// the checked bond.
				MolAtom m2 = mol.getAtom(foundindex2 == 0 ? rings[rings.length - 1] : rings[foundindex2 - 1]);
				if (m2 == atom11) {
					m2 = mol.getAtom(foundindex2 == rings.length - 1 ? rings[0] : rings[foundindex2 + 1]);
				}
				MolBond m1b = atom11.getBondTo(m1);
				MolBond m2b = atom12.getBondTo(m2);
				// Both flanking bonds must be near perpendicular for the long bond to be accepted.
				if (m1b != null && m2b != null && isOrtogonal(bond, m1b)
						&& isOrtogonal(bond, m2b)) {
					return false;
				}
			}

		}
		// Reached also when no five membered ring excused the long bond.
		return (detectTooShortBonds && bondlength < 1.54 * 0.8) || (detectTooLongBonds && bondlength > 1.54 * 1.2);
	}

	private static boolean isOrtogonal(MolBond bond, MolBond secondbond) {
		double cosofangle = StructureCheckerHelper.calculateCosAFromScalarMul(bond, secondbond);
		// The 0.02 limit on the cosine allows roughly 1.15 degrees off a right angle.
		return Math.abs(cosofangle) < 0.02;// angle between the bonds is close to 90 degrees
	}


}
