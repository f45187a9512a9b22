package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * Carbonic acid (O=C(O)O, numbered O1 C2 O3) takes its esters and salts on its two OH oxygens:
 * space-separated groups without locant ("carbonic acid diethyl ester") go to O1 and O3 in turn.
 */
public class CarbonicAcidChecker implements Refactoring<Structure> {

    private static final int[] OXYGENS = {1, 3};

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        String name = parent.getName();
        if (name == null || !(name.equals("carbonic acid") || name.equals("carbonate"))) {
            return changed;
        }
        int next = 0;
        for (int i = 0; i < parent.substituentCount() && next < OXYGENS.length; i++) {
            Structure s = parent.getSubstituent(i);
            if (s.hasLocant()) {
                continue;
            }
            SimpleLocant l = new SimpleLocant(OXYGENS[next++]);
            if (!parent.hasLocant(l)) {
                return changed;
            }
            s.setLocantInParent(l);
            changed = true;
        }
        return changed;
    }
}
