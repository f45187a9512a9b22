/*
 * A refactoring pass that folds an unlocanted "peroxy" substituent into an acid. For a structure
 * that Util.isAcid accepts, the first such substituent is removed, its own substituents are added
 * to the parent, and the acid's value gains an extra O. An acid-named simple structure has its own
 * value rewritten; otherwise every type-0 suffix value is. At most one substituent is folded per
 * call, and the result reports whether the tree changed.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

/**
 * This class iterates through the subtree and change "peroxy" structure to be "OO" in acids
 * 
 *
 */
public class PeroxyChecker implements Refactoring<Structure> {


    public boolean checkTree(Structure parent){
        boolean changed = false;
        // check whether I need to add peroxy or not
        if (!Util.isAcid(parent)){
            return changed;
        }        
        int subsCnt = parent.substituentCount();
        for(int i = 0; i < subsCnt; i++) {
            Structure subs = parent.getSubstituent(i);
            // Locanted substituents are never treated as the acid's peroxy group.
            if (subs.hasLocant()) continue;            
            if (isPeroxy(subs)) {
                addPeroxyToAcid(parent);
                parent.addSubstituent(subs.getSubstituentList());
                parent.removeSubstituent(i);
                return true;
            }
        }        
        return changed;
    }

    private static boolean isPeroxy(Structure subs) {
        return "peroxy".equals(subs.getName());
    }

    private static void addPeroxyToAcid(Structure parent) {
        SimpleStructure acid = parent instanceof SimpleStructure ? (SimpleStructure) parent : null;
        if (acid != null && acid.getName().indexOf("acid") > -1) {
            acid.setValue(addPeroxy(acid.getValue()));
        }
        else {
            for(int i = 0; i < parent.suffixCount(); i++) {
                Suffix suff = parent.getSuffix(i);
                if (suff.getType() == 0) {
                    suff.setValue(addPeroxy(suff.getValue()));
                }
            }
        }
    }

    /**
     * Shields each "=O" with a placeholder, so replaceFirst doubles only the first other O:
     * "C(=O)O" becomes "C(&&)O", then "C(&&)OO", then "C(=O)OO".
     */
    private static String addPeroxy(String val) {
        return val.replace("=O", "&&").replaceFirst("O", "OO").replace("&&", "=O");
    }
 
    
}
