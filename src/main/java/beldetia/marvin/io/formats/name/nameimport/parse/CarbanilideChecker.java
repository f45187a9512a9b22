package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

import java.util.ArrayList;

/**
 * Carbanilide (1,3-diphenylurea) has two phenyl rings, the second numbered with primes. When a
 * ring locant is repeated without primes ("4,4-dichlorocarbanilide"), the repeat belongs to the
 * second ring and gets the prime.
 */
public class CarbanilideChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        if (!"carbanilide".equals(parent.getName())) {
            return changed;
        }
        ArrayList<Locant> seen = new ArrayList<Locant>();
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure s = parent.getSubstituent(i);
            if (!s.hasLocant() || !(s.getLocantInParent().getLocant(0) instanceof SimpleLocant)) {
                continue;
            }
            Locant l = s.getLocantInParent().getLocant(0);
            if (l.getParent() == 0 && seen.contains(l)) {
                s.setLocantInParent(new SimpleLocant(l.getValue(), 1));
                changed = true;
            } else {
                seen.add(l);
            }
        }
        return changed;
    }
}
