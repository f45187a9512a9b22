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

    Acid(int group, int index, String suffixName, String prefixName, String smarts) {
        super(SENIORITY_CLASS, group, index, suffixName, prefixName, smarts);
    }

    Acid notEster() {
        ester = false;
        return this;
    }
}
