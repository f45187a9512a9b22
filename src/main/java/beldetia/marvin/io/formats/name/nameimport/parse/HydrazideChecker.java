package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

/**
 * "Acetic acid hydrazide": a space-separated hydrazide word after an acid replaces the OH of the
 * acid group by NHNH2. The hydrazide word is taken away, its substituents go to the acid.
 */
public class HydrazideChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        if (!Util.isAcid(parent)) {
            return changed;
        }
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure h = parent.getSubstituent(i);
            if (!"hydrazide".equals(h.getName()) || h.hasLocant()) {
                continue;
            }
            if (toHydrazide(parent)) {
                parent.removeSubstituent(i);
                parent.addSubstituent(h.getSubstituentList());
                return true;
            }
        }
        return changed;
    }

    private static boolean toHydrazide(Structure parent) {
        if (parent instanceof SimpleStructure && ((SimpleStructure) parent).getName().indexOf("acid") > -1) {
            SimpleStructure acid = (SimpleStructure) parent;
            String v = replaceOH(acid.getValue());
            if (v != null) {
                acid.setValue(v);
                return true;
            }
        }
        for (int i = 0; i < parent.suffixCount(); i++) {
            Suffix suff = parent.getSuffix(i);
            if (suff.getType() == Suffix.ACID) {
                String v = replaceOH(suff.getValue());
                if (v != null) {
                    suff.setValue(v);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first single-bonded O (not the "=O") becomes "NN"; null when there is none.
     */
    private static String replaceOH(String val) {
        String masked = val.replace("=O", "&&");
        if (masked.indexOf('O') < 0) {
            return null;
        }
        return masked.replaceFirst("O", "NN").replace("&&", "=O");
    }
}
