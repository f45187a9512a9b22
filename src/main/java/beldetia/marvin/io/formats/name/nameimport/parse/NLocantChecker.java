package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * An N locant ("N-methyl...") needs a nitrogen in the parent, in its skeleton or in one of its
 * suffixes (amine, amide...). A name with an N locant on a parent without any nitrogen is
 * rejected.
 */
public class NLocantChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure s = parent.getSubstituent(i);
            checkTree(s);
            if (!s.hasLocant()) {
                continue;
            }
            Locant l = s.getLocantInParent().getLocant(0);
            if (l instanceof AzaLocant && !hasNitrogen(parent)) {
                throw new NameImportException.ParseException("N locant on a parent without nitrogen: " + l);
            }
        }
        return false;
    }

    private static boolean hasNitrogen(Structure parent) {
        if (parent.hasAtom("N", true) || parent.hasAtom("n", true)) {
            return true;
        }
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure s = parent.getSubstituent(i);
            if (!s.hasLocant() && (s.hasAtom("N", true) || s.hasAtom("n", true))) {
                return true;
            }
        }
        return false;
    }
}
