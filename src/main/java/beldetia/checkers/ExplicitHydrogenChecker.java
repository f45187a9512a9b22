/*
 * Flags explicit hydrogen atoms that MolAtom reports as implicitizable under a bit mask built from
 * six search options. Each option sets one bit in implicitizeFlag. Both constructors and every
 * setter rebuild the mask, so check, createResult, equals and hashCode all read the current
 * options. check asks MolAtom about one atom using the mask, and createResult wraps the collected
 * atoms together with the mask into a result, or returns null when there are none.
 */
package beldetia.checkers;

import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExplicitHydrogenChecker extends AtomChecker {

	public static final String PROPERTY_KEY_LONELY = "lonely";
	public static final String PROPERTY_KEY_CHARGED = "charged";
	public static final String PROPERTY_KEY_MAPPED = "mapped";
	public static final String PROPERTY_KEY_ISOTOPIC = "isotopic";
	public static final String PROPERTY_KEY_RADICAL = "radical";
	public static final String PROPERTY_KEY_WEDGED = "wedged";

	/**
	 * Derived from the six search fields; only setImplicitizeFlag assigns it, so it always matches
	 * them.
	 */
	private int implicitizeFlag;

	private boolean searchLonely;
	private boolean searchCharged;
	private boolean searchMapped;
	private boolean searchIsotopic;
	private boolean searchRadical;
	private boolean searchWedged;

	public ExplicitHydrogenChecker() {
		// The no-argument form turns every search on, giving mask 1|2|4|8|0x10|0x20 = 0x3F.
		this(true, true, true, true, true, true);
	}

	private ExplicitHydrogenChecker(boolean searchLonely, boolean searchCharged, boolean searchMapped, boolean searchIsotopic, boolean searchRadical, boolean searchWedged) {
		super(StructureCheckerErrorType.EXPLICIT_H);
		this.searchLonely = searchLonely;
		this.searchCharged = searchCharged;
		this.searchMapped = searchMapped;
		this.searchIsotopic = searchIsotopic;
		this.searchRadical = searchRadical;
		this.searchWedged = searchWedged;
		// Must follow the field assignments, because the mask is computed from those fields.
		setImplicitizeFlag();
	}

	/** Builds the flag bits passed to {@link MolAtom#isImplicitizableH(int)}. */
	private void setImplicitizeFlag() {
		// Bit layout: lonely 1, isotopic 2, charged 4, radical 8, mapped 0x10, wedged 0x20. For
		// example, enabling only lonely and charged gives 1 | 4 = 5.
		int flag = 0;
		if (searchLonely) {
			flag |= 1;
		}
		if (searchCharged) {
			flag |= 4;
		}
		if (searchMapped) {
			flag |= 0x10;
		}
		if (searchIsotopic) {
			flag |= 2;
		}
		if (searchRadical) {
			flag |= 8;
		}
		if (searchWedged) {
			flag |= 0x20;
		}
		this.implicitizeFlag = flag;
	}

	public ExplicitHydrogenChecker(Map<String, String> properties) {
		// Boolean.parseBoolean gives false for null or any text other than "true"
		// (case-insensitive). So an absent key disables that search, and an empty map yields mask
		// 0.
		this(Boolean.parseBoolean(properties.get(PROPERTY_KEY_LONELY)),
				Boolean.parseBoolean(properties.get(PROPERTY_KEY_CHARGED)),
				Boolean.parseBoolean(properties.get(PROPERTY_KEY_MAPPED)),
				Boolean.parseBoolean(properties.get(PROPERTY_KEY_ISOTOPIC)),
				Boolean.parseBoolean(properties.get(PROPERTY_KEY_RADICAL)),
				Boolean.parseBoolean(properties.get(PROPERTY_KEY_WEDGED)));
	}

	public boolean isSearchLonely() {
		return searchLonely;
	}

	public boolean isSearchCharged() {
		return searchCharged;
	}

	public boolean isSearchMapped() {
		return searchMapped;
	}

	public boolean isSearchIsotopic() {
		return searchIsotopic;
	}

	public boolean isSearchRadical() {
		return searchRadical;
	}

	public boolean isSearchWedged() {
		return searchWedged;
	}

	public void setSearchLonely(boolean searchLonely) {
		this.searchLonely = searchLonely;
		// Each setter rebuilds the mask at once; without this, check would keep using the old
		// bits.
		setImplicitizeFlag();
	}

	public void setSearchCharged(boolean searchCharged) {
		this.searchCharged = searchCharged;
		setImplicitizeFlag();
	}

	public void setSearchMapped(boolean searchMapped) {
		this.searchMapped = searchMapped;
		setImplicitizeFlag();
	}

	public void setSearchIsotopic(boolean searchIsotopic) {
		this.searchIsotopic = searchIsotopic;
		setImplicitizeFlag();
	}

	public void setSearchRadical(boolean searchRadical) {
		this.searchRadical = searchRadical;
		setImplicitizeFlag();
	}

	public void setSearchWedged(boolean searchWedged) {
		this.searchWedged = searchWedged;
		setImplicitizeFlag();
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// Whether an atom counts is left entirely to MolAtom, given the current mask.
		return atom.isImplicitizableH(implicitizeFlag);
	}

	@Override
	protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> atoms) {
		// An empty hit list means no error and returns null. Otherwise the result gets the hits,
		// an empty bond list, a description sized by the hit count, and the same mask.
		return atoms.size() == 0 ? null : new ExplicitHydrogenResult(
				this,
				atoms,
				new ArrayList<>(),
				molecule,
				getErrorDescription(atoms.size()),
				implicitizeFlag,
				getName(),
				getLocalMenuName(),
				getHelpText(),
				getIcon());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// Beyond the superclass test, only the mask is compared, so two checkers with the same six
		// options are equal. The cast relies on super.equals having returned true.
		return this.implicitizeFlag == ((ExplicitHydrogenChecker) obj).implicitizeFlag;
	}

	@Override
	public int hashCode() {
		// Adds the mask to the superclass hash, so checkers that equals treats as equal, which
		// share a mask, also hash alike.
		return super.hashCode() + 31 * implicitizeFlag;
	}

}
