package beldetia.marvin.io.formats.name.nameexport;

/**
 * Dictionary entry of an acid group (carboxylic, sulfonic, carbonic, mineral acids...). Acids
 * are seniority class 7 of the characteristic groups; group and index order them within it.
 */
class Acid extends GroupDictionary.Structure {

    static final int SENIORITY_CLASS = 7;

    /**
     * False for the mineral acids (phosphoric, sulfuric, boric...), whose esters are named by
     * functional class names (triethyl phosphate), not as esters of the acid group.
     */
    boolean ester = true;

    /**
     * Esters are seniority class 9 of the characteristic groups (after anhydrides).
     */
    static final int ESTER_CLASS = 9;

    private final String smarts;

    /**
     * Anions are seniority class 4 of the characteristic groups (with olate).
     */
    static final int ANION_CLASS = 4;

    private GroupDictionary.Structure esterEntry;

    private GroupDictionary.Structure anionEntry;

    Acid(int group, int index, String suffixName, String prefixName, String smarts) {
        super(SENIORITY_CLASS, group, index, suffixName, prefixName, smarts);
        this.smarts = smarts;
        // the acid group matches its anion too (carboxylate), named by anion()
        ignoreCharge = true;
    }

    /**
     * The entry of the esters of the acid, whose alkyl group on the oxygen is written as a
     * separate word before the name of the anion: "ic acid" becomes "ate" (carboxylate, "oate"
     * on a chain), "ous acid" becomes "ite". Null for an acid whose esters are not named so.
     */
    synchronized GroupDictionary.Structure ester() {
        if (!ester) {
            return null;
        }
        if (esterEntry == null) {
            esterEntry = ateEntry(ESTER_CLASS, 0);
        }
        return esterEntry;
    }

    /**
     * The entry of the anion of the acid (its OH without the hydrogen), named as the esters are:
     * sodium benzoate, ethanoate.
     */
    synchronized GroupDictionary.Structure anion() {
        if (anionEntry == null) {
            anionEntry = ateEntry(ANION_CLASS, -1);
        }
        return anionEntry;
    }

    private GroupDictionary.Structure ateEntry(int seniorityClass, final int charge) {
        if (suffixName == null || !suffixName.endsWith("ic acid") && !suffixName.endsWith("ous acid")) {
            return null;
        }
        String stem = suffixName.substring(0, suffixName.length() - " acid".length());
        String name = stem.endsWith("ic") ? stem.substring(0, stem.length() - 2) + "ate"
                : stem.substring(0, stem.length() - 3) + "ite";
        GroupDictionary.Structure entry = new GroupDictionary.Structure(seniorityClass, getSuffix2(),
                (suffixJuniority >>> 8) & 0xFF, name.intern(), null, smarts) {
            int getCharge() {
                return charge;
            }
        };
        entry.eatCarbon = eatCarbon;
        entry.needLocant = needLocant;
        return entry;
    }

    Acid notEster() {
        ester = false;
        return this;
    }
}
