package beldetia.marvin.io.formats.name.nameexport;

/**
 * Dictionary entry of an aldehyde group (carbaldehyde and its chalcogen analogues), seniority
 * class 15 of the characteristic groups: after nitriles (14), before ketones (16).
 */
class Aldehyde extends GroupDictionary.Structure {

    static final int SENIORITY_CLASS = 15;

    Aldehyde(int group, int index, String suffixName, String prefixName, String smarts) {
        super(SENIORITY_CLASS, group, index, suffixName, prefixName, smarts);
        // the carbon of -CHO is a chain carbon: propanal, and 3-oxo for a formyl inside a chain
        carbonEating();
    }
}
