/*
 * A refactoring pass: for a structure named "phenoxy" it adds locant 99 to the first suffix
 * lacking a locant and returns true. Any other structure, or one whose suffixes all have locants,
 * is left unchanged and gives false.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

/**
 * Sets the "O" position of phenoxy to 99 on its first suffix without a locant
 */
public class PhenoxyChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        if ("phenoxy".equals(parent.getName())) {
            for(int i = 0; i < parent.suffixCount(); i++) {
                Suffix suff = parent.getSuffix(i);
                if (!suff.hasLocant()) {
                    suff.addLocant(new SimpleLocant(99));
                    return true;
                }
            }
        }
        return changed;
    }

}
