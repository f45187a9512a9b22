package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * A "hydrogen" prefix with a locant on a ring ("2-hydrogen...") is indicated hydrogen, not a
 * hydrogen atom substituent: it is turned into a hydro entry of the ring. Hydrogen words without
 * locant ("sodium hydrogen carbonate") stay, they name the acidic hydrogen. In the late pass
 * (after locants were calculated) an unlocated hydrogen of a ring with no other hydro entry
 * becomes unlocated indicated hydrogen.
 */
public class HydrogenChecker implements Refactoring<Structure> {

    private final boolean late;

    public HydrogenChecker(boolean late) {
        this.late = late;
    }

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        if (!parent.isCyclic()) {
            return changed;
        }
        for (int i = parent.substituentCount() - 1; i >= 0; i--) {
            Structure s = parent.getSubstituent(i);
            if (!"hydrogen".equals(s.getName()) || s.isSpaceSeparated() || s.substituentCount() > 0) {
                continue;
            }
            if (s.hasLocant()) {
                Locant l = s.getLocantInParent().getLocant(0);
                if (!(l instanceof SimpleLocant) || !parent.hasLocant(l)) {
                    continue;
                }
                parent.removeSubstituent(i);
                parent.addHydro(new Hydro((SimpleLocant) l));
                changed = true;
            } else if (late && parent.hydroCount() == 0) {
                parent.removeSubstituent(i);
                parent.addHydro(new Hydro("hydro", ""));
                changed = true;
            }
        }
        return changed;
    }
}
