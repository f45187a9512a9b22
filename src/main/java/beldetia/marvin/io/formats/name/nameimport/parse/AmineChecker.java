package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * In "ethylmethylamine" and "triethylamine" the amine word is the parent nitrogen itself, so its
 * unlocated substituents all go on the nitrogen (N locants).
 */
public class AmineChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        String name = parent.getName();
        if (name == null || !(name.equals("amine") || name.equals("amin") || name.equals("azane"))) {
            return changed;
        }
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure s = parent.getSubstituent(i);
            if (!s.hasLocant() && !s.isSpaceSeparated()) {
                s.setLocantInParent(new AzaLocant("N"));
                changed = true;
            }
        }
        return changed;
    }
}
