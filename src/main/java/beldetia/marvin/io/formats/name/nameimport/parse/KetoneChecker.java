/*
 * Regroups substituents under "keton"-named nodes, working bottom-up through the tree. When such a
 * node has three or more substituents, the ones at index 1 are moved under the first substituent
 * until only two remain or a space-separated one is reached. For example, [A, B, C] with none
 * space separated becomes [A, C], with B moved under A.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

public class KetoneChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure sub) {
        boolean changed = false;
        for (int i = 0; i < sub.substituentCount(); i++) {
            changed |= checkTree(sub.getSubstituent(i));
        }
        if (!(sub instanceof SimpleStructure) || sub.substituentCount() < 3) {
            return changed;
        }
        if (!((SimpleStructure) sub).getName().startsWith("keton")) { //no trying to merge difficult esters
            return changed;
        }
        // Index 1 is reread on every pass because each move shifts the following substituents
        // down.
        Structure first = sub.getSubstituent(0);
        while (sub.substituentCount() > 2 && !sub.getSubstituent(1).isSpaceSeparated()) {// do not touch: acetone methyl-propyl ether --> acetone met-prop-ether
            Structure st = sub.getSubstituent(1);
            first.addSubstituent(st);
            sub.removeSubstituent(st);
            changed = true;
        }
        return changed;
    }

}
