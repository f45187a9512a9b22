package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * "Diphenyl disulfide", "methyl propyl disulfide": the groups in front of a disulfide (or
 * diselenide, peroxide...) word go one on each end of the chain, locants 1 and 2.
 */
public class DisulfideChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        String name = parent.getName();
        if (name == null || !(name.equals("disulfide") || name.equals("diselenide") || name.equals("ditelluride")
                || name.equals("peroxide"))) {
            return changed;
        }
        int next = 1;
        for (int i = 0; i < parent.substituentCount() && next <= 2; i++) {
            Structure s = parent.getSubstituent(i);
            if (s.hasLocant()) {
                next = Math.max(next, s.getLocantInParent().getLocant(0).getValue() + 1);
                continue;
            }
            s.setLocantInParent(new SimpleLocant(next++));
            s.setSpaceSeparated(false);
            changed = true;
        }
        return changed;
    }
}
