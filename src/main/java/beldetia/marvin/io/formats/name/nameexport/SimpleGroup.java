package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

/**
 * An amine nitrogen named as a group: "amine" as a suffix, "amino" as a prefix (and "azanyl",
 * "azanylidene"... for other bonds to the parent, through the radical ending of the prefix).
 */
class SimpleGroup extends CharacteristicGroup {

    /**
     * Amines are seniority class 19 of the characteristic groups (after alcohols and
     * hydroperoxides, before imines).
     */
    static final GroupDictionary.Structure AMINE = new GroupDictionary.Structure(19, 0, 0, "amine", "amino", "[NH2]");

    /**
     * The protonated or quaternary amine: a cation, seniority class 6 with the other "ium"
     * suffixes (ethanaminium, N,N,N-trimethylmethanaminium).
     */
    static final GroupDictionary.Structure AMINIUM = new GroupDictionary.Structure(6, 19, 0, "aminium", "azaniumyl",
            "[NH3+]");

    SimpleGroup(MolBond rootBond, MolAtom nitrogen) {
        super(rootOf(rootBond, nitrogen), null, nitrogen, nitrogen.getCharge() == 1 ? AMINIUM : AMINE, false,
                nitrogen.getCharge() == 1 ? "azaniumyl" : prefixName(rootBond), false, null);
        setRootBond(rootBond);
    }

    /**
     * The atom of the parent the nitrogen is bonded to (none for an amine that is the parent).
     */
    private static MolAtom rootOf(MolBond rootBond, MolAtom nitrogen) {
        return rootBond == null ? null : rootBond.getOtherAtom(nitrogen);
    }

    private static String prefixName(MolBond rootBond) {
        if (rootBond == null || rootBond.getType() == 1) {
            return "amino";
        }
        return rootBond.getType() == 2 ? "imino" : "nitrilo";
    }

    boolean isAmine() {
        return true;
    }

    /**
     * An amine that is the parent (no bond to a parent) has no free valence: it is named
     * "amine", not "amino".
     */
    boolean hasRadical() {
        return rootBond != null && super.hasRadical();
    }

    /**
     * Formal charge of the nitrogen: 1 for an ammonium (anilinium), -1 for an amide anion.
     */
    int getGroupCharge() {
        MolAtom n = SubmoleculeBuilder.originalAtom(radical);
        return n == null ? 0 : n.getCharge();
    }

    /**
     * Puts the isotope label of the atom before the name, as in (15N)amino; the name is returned
     * as it is for an atom of natural composition.
     */
    static String printIsotope(MolAtom atom, String name) {
        MolAtom a = SubmoleculeBuilder.originalAtom(atom);
        if (a == null || a.getMassno() == 0) {
            return name;
        }
        return "(" + Util.unicodeSuperscriptNumber(a.getMassno()) + PeriodicSystem.getSymbol(a.getAtno()) + ")" + name;
    }
}
