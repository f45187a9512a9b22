package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

/**
 * Makes the multiplicity of each suffix agree with its locants: "ethane-1,2-ol" is read as
 * ethane-1,2-diol, while more multiplied suffixes than locants (and more than one locant) is an
 * error.
 */
public class NumberingChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        for (int i = 0; i < parent.suffixCount(); i++) {
            Suffix s = parent.getSuffix(i);
            int count = s.getLocantCount();
            if (count == 0 || s.getLocant().isOrthoMetaPara()) {
                continue;
            }
            if (count > s.getMultiplicity() && s.getMultiplicity() == 1) {
                s.setMultiplicity(count);
                changed = true;
            } else if (count > 1 && count < s.getMultiplicity()) {
                throw new NameImportException.ParseException("Number of locants (" + count
                        + ") does not match multiplier (" + s.getMultiplicity() + ") of " + s.getName());
            }
        }
        return changed;
    }
}
