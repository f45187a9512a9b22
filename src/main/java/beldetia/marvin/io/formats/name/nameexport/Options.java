package beldetia.marvin.io.formats.name.nameexport;

/**
 * Settings of name generation. They are static: one setting holds for all names generated until
 * it is changed, and the export module resets them for each export.
 */
public class Options {

    /**
     * Use traditional (common) names of whole molecules from the dictionary where one is known.
     */
    public static boolean traditionalFullNames = false;

    /**
     * Generate a common (traditional) name instead of the preferred IUPAC name.
     */
    public static boolean common = false;

    /**
     * Generate every kind of name (preferred, traditional, common).
     */
    public static boolean all = false;

    /**
     * Write Greek letters, primes and arrows as Unicode characters instead of ASCII spellings.
     */
    public static boolean unicode = false;

    /**
     * Write every locant, also those IUPAC allows to leave out (as in ethanol, propanoic acid).
     */
    public static boolean strictLocants = false;

    /**
     * When choosing the numbering, give low locants to saturated atoms (hydro prefixes and
     * indicated hydrogen) before the detachable prefixes.
     */
    public static boolean minimizeSaturatedAtomsFirst = true;

    /**
     * Take italic parts (like the "tert" of tert-butyl or the "N" of N-methyl) into account when
     * the prefixes are put into alphabetical order.
     */
    public static boolean italicsSpecialForOrdering = false;

    /**
     * Use the traditional names of groups (isopropyl, tert-butyl...) instead of the systematic
     * ones (propan-2-yl, 2-methylpropan-2-yl).
     */
    public static boolean traditionalGroups = false;

    /**
     * Back to the preferred IUPAC name settings.
     */
    public static void resetToDefault() {
        traditionalFullNames = false;
        common = false;
        all = false;
        unicode = false;
        strictLocants = false;
        minimizeSaturatedAtomsFirst = true;
        italicsSpecialForOrdering = false;
        traditionalGroups = false;
    }

    /**
     * Preferred IUPAC names: systematic group names, no whole-molecule common names.
     */
    public static void IUPAC() {
        traditionalGroups = false;
        traditionalFullNames = false;
        common = false;
    }

    /**
     * Traditional names: common group names and whole-molecule names from the dictionary.
     */
    public static void traditional() {
        traditionalGroups = true;
        traditionalFullNames = true;
        common = true;
    }
}
