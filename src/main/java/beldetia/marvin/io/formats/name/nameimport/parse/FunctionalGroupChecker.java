package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * Functional class names ("methyl alcohol", "ethyl bromide", "benzyl cyanide") name the group as
 * a separate word. The group word is the parent and the alkyl word before it is its ordinary
 * substituent, so the space separation is dropped and the two are bonded.
 */
public class FunctionalGroupChecker implements Refactoring<Structure> {

    static final String[] CLASS_WORDS = {"alcohol", "fluoride", "chloride", "bromide", "iodide", "cyanide",
        "isocyanide", "cyanate", "isocyanate", "thiocyanate", "isothiocyanate", "azide", "mercaptan",
        "hydroperoxide", "amine"};

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        if (!isClassWord(parent.getName()) || parent.substituentCount() != 1) {
            return changed;
        }
        Structure s = parent.getSubstituent(0);
        if (s.isSpaceSeparated() && !s.hasLocant()) {
            s.setSpaceSeparated(false);
            changed = true;
        }
        return changed;
    }

    static boolean isClassWord(String name) {
        if (name == null) {
            return false;
        }
        for (String w : CLASS_WORDS) {
            if (w.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
