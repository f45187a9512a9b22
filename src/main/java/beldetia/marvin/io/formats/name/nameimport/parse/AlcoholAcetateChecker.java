package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

/**
 * Names like "cholesterol acetate" or "menthol formate" name the ester of an alcohol by the
 * alcohol's own name. The ester oxygen is the acid's, so one "ol" suffix of the space-separated
 * alcohol becomes the free valence ("yl") at the same place: cholesteryl acetate.
 */
public class AlcoholAcetateChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        String name = parent.getName();
        if (name == null || !(name.endsWith("ate") || name.endsWith("ite"))) {
            return changed;
        }
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure alcohol = parent.getSubstituent(i);
            if (!alcohol.isSpaceSeparated()) {
                continue;
            }
            for (int j = 0; j < alcohol.suffixCount(); j++) {
                Suffix s = alcohol.getSuffix(j);
                if ("ol".equals(s.getName()) && s.getMultiplicity() == 1) {
                    alcohol.removeSuffix(s);
                    Suffix yl = SuffixFactory.createSuffix("|", "yl", s.hasLocant() ? s.getLocant() : null, 1, Suffix.RADICAL);
                    alcohol.addSuffix(yl);
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }
}
