package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * An odd-membered Hantzsch-Widman ring (azole, triazole, azepine...) needs one indicated
 * hydrogen, unless a ring oxygen or sulfur holds the lone pair (1,2-oxazole). When the name
 * gives none, it is put on the lowest numbered nitrogen of the ring, as in "1,2,4-triazole" read
 * as 1H-1,2,4-triazole.
 */
public class HantzschWidmanChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        if (!(parent instanceof HantzschWidmanSystem) || parent.hydroCount() > 0 || parent.defaultHydro != null) {
            return changed;
        }
        if (parent.getAtomCount() % 2 == 0) {
            return changed;
        }
        int nitrogen = -1;
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure s = parent.getSubstituent(i);
            // a ring oxygen or sulfur gives the lone pair itself (oxazole, thiazole)
            if (s instanceof HeteroAtom && (s.hasAtom("O") || s.hasAtom("S"))) {
                return changed;
            }
            if (s instanceof HeteroAtom && s.hasAtom("N") && s.hasLocant()) {
                int loc = s.getLocantInParent().getLocant(0).getValue();
                if (nitrogen == -1 || loc < nitrogen) {
                    nitrogen = loc;
                }
            }
        }
        if (nitrogen == -1) {
            return changed;
        }
        parent.addHydro(new Hydro(new SimpleLocant(nitrogen)));
        return true;
    }
}
