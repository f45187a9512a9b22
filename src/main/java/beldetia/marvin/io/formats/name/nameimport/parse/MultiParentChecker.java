/*
 * Works on suffixes that carry their own structure. checkTree rewrites each such suffix named
 * "sulfon" into a fixed sulfonate suffix that no longer has a structure. checkTrees collects the
 * locants of these suffixes and moves each substituent whose locants all fall in that set under
 * the structure of the first suffix that covers them, trimming its last locant and marking it
 * space separated.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

import java.util.ArrayList;

public class MultiParentChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure node) {
        return correctSulfonate(getMultiParent(node));
    }

    private boolean correctSulfonate(ArrayList<Suffix> multiParent) {
        boolean changed = false;
        for (int i = 0; i < multiParent.size(); i++) {
            Suffix s = multiParent.get(i);
            // The suffix is changed in place: its value, name and type are replaced, and its
            // structure is dropped.
            if ("sulfon".equals(s.getStructure().getName())) {
                s.setValue("S(=O)(=O)[O-] |$1;;;4$|{SpaceAttach:4}");
                s.setName("sulfonate");
                s.setStructure(null);
                s.setType(4);
                changed = true;
            }
        }
        return changed;
    }

    public boolean checkTrees(Structure node) {
        boolean changed = true;

        ArrayList<Suffix> multiParent = getMultiParent(node); // {},{} ; ester
        LocantList l = getLocants(multiParent); //1,5,6,7
        if (l.size() == 0) {
            return false;
        }
        // Substituents are tested in list order against the combined locants of all
        // structure-carrying suffixes.
        for (int i = 0; i < node.substituentCount(); i++) {
            Structure sub = node.getSubstituent(i); //substituent -> 5,6 yl
            LocantList l1 = sub.getLocantInParent();
            if (l1 != null && l.containsAll(l1)) {
                changed |= addLigandToMultiParent(sub, multiParent);
                // A moved substituent leaves this list, and the next one shifts into its place, so
                // the index is stepped back.
                i--;
            }
        }
        return changed;
    }

    private ArrayList<Suffix> getMultiParent(Structure node) {
        ArrayList<Suffix> multiParent = new ArrayList<Suffix>();
        for (int i = 0; i < node.suffixCount(); i++) {
            if (node.getSuffix(i).getStructure() != null) {
                multiParent.add(node.getSuffix(i));
            }
        }
        return multiParent;
    }

    private LocantList getLocants(ArrayList<Suffix> multiParent) {
        LocantList l = new LocantList();
        for (int i = 0; i < multiParent.size(); i++) {
            l.tryAddLocant(multiParent.get(i).getLocant());
        }
        return l;
    }

    /**
     * Only the first suffix whose locants contain all of the ligand's locants receives it. The
     * result is false when no suffix does.
     */
    private boolean addLigandToMultiParent(Structure ligand, ArrayList<Suffix> multiParent) {
        LocantList l = ligand.getLocantInParent(); //1
        for (int i = 0; i < multiParent.size(); i++) {
            if (multiParent.get(i).getLocant().containsAll(l)) {
                // The last locant is dropped and the ligand is marked space separated before it is
                // detached from its old parent and added to the suffix's structure.
                ligand.removeLastLocant();
                ligand.setSpaceSeparated(true);
                Structure s = multiParent.get(i).getStructure();
                ligand.getParent().removeSubstituent(ligand);
                s.addSubstituent(ligand);
                return true;
            }
        }
        return false;
    }

}
