/*
 * Prepares this structure before its molecule is built, and only on the first build. It adds the
 * default stereo locant and may merge a run of nested phosphate clones into one chain structure.
 * It then places hydroxy groups at three fixed locants and hands off to SimpleStructure. A hydroxy
 * is dropped when a matching suffix or a "deoxy" substituent sits at its locant. Any other
 * substituents at that locant are moved under the hydroxy. A merged phosphate chain is written as
 * SMILES with an atom-label section and a list of attachment numbers.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class NucleoBase extends SimpleStructure {
    public NucleoBase(String value, String name) {super(value, name);}

    public NucleoBase(String value, String name, LocantList locant) {super(value, name, locant);}

    /**
     * The preparation steps run only while no molecule is stored; once one exists it is returned
     * as is, so the stereo locant, phosphate merge and hydroxy groups are not added twice.
     */
    protected Molecule buildMolecule() {
        if (molecule == null) { // molecule not built yet
            stereoLocants.tryAddLocant(defaultStereo);
            if (!IUPACParserCore.revolution) {
                handleMultipliedPhosphates();
            }
            addHydroxyGroups();
            return super.buildMolecule();
        }
        return molecule;
    }
    
    /**
     * Each locant is built from the value 2, 3 or 5 with 1 as the second argument; addHydroxyGroup
     * may still skip or cancel any of the three.
     */
    protected void addHydroxyGroups() {
        SimpleStructure hydroxy1 = new SimpleStructure("O", "hydroxy");
        hydroxy1.setLocantInParent(new SimpleLocant(2, 1));
        addHydroxyGroup(hydroxy1);
        SimpleStructure hydroxy2 = new SimpleStructure("O", "hydroxy");
        hydroxy2.setLocantInParent(new SimpleLocant(3, 1));
        addHydroxyGroup(hydroxy2);
        SimpleStructure hydroxy3 = new SimpleStructure("O", "hydroxy");
        hydroxy3.setLocantInParent(new SimpleLocant(5, 1));
        addHydroxyGroup(hydroxy3);
    }

    /**
     * It adds a hydroxy group to the parent structure with the help
     * of the specified hydroxy group structure.
     * @param hydroxy = hydroxy group to add to the parent structure
     */
    protected void addHydroxyGroup(SimpleStructure hydroxy) {
        // A suffix at the same locant replaces the hydroxy, so nothing is added or moved.
        if (ignoredBySuffix(hydroxy)) {
            return;
        }
        ArrayList<Structure> toRemove = new ArrayList<Structure>();
        Locant locant2 = hydroxy.getLocantInParent().getLocant(0);
        for (int i = 0; i < substituentCount(); i++) {
            Structure subst = getSubstituent(i);
            Locant locant1 = null;
            // A substituent matches when its first locant is simple and has the same parent and
            // value as the hydroxy's first locant.
            if ((subst.hasLocant()) && ((locant1 = subst.getLocantInParent().getLocant(0)) instanceof SimpleLocant) && (locant1.getParent() == locant2.getParent()) && (locant1.getValue() == locant2.getValue())) {
                if ((subst instanceof SimpleStructure) && ((SimpleStructure)subst).getName().equals("deoxy")) {
                    // A matching "deoxy" cancels the hydroxy: it is removed and no hydroxy is
                    // added, and matches collected earlier in the loop stay on this structure.
                    removeSubstituent(i); // remove deoxy => no hydroxy group
                    return;
                }
                toRemove.add(subst);
            }
        }
        Structure currStruc = null;
        // Each matched substituent moves onto the hydroxy at locant 1 and leaves this structure,
        // so it binds through the hydroxy oxygen.
        while (!toRemove.isEmpty()) {
            currStruc = toRemove.remove(0);
            if (Util.isAcetate(currStruc)) { // IUPAC: The contraction must be preceded by O
                setOxyToAttach(currStruc);
            }
            hydroxy.addSubstituent(currStruc);
            currStruc.setLocantInParent(1);
            removeSubstituent(currStruc);
        }
        addSubstituent(hydroxy);
    }
        
    /**
     * Returns true when a suffix with a simple first locant matches the hydroxy's locant and has
     * type 4, or has type 2 while this structure has a parent.
     */
    protected boolean ignoredBySuffix(SimpleStructure hydr) {
        Locant locant1 = hydr.getLocantInParent().getLocant(0);
        for (int i = 0; i < suffixCount(); i++) {
            Suffix suff = getSuffix(i);
            Locant locant2 = null;
            if ((suff.hasLocant()) && (locant2 = suff.getLocant().getLocant(0)) instanceof SimpleLocant) {
                if ((locant2.getParent() == locant1.getParent()) && (locant2.getValue() == locant1.getValue())) {
                    if (suff.getType() == 4) {
                        return true;
                    }
                    if (suff.getType() == 2 && parent != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the first substituent named "phosphate" is merged; later ones are left untouched.
     */
    protected void handleMultipliedPhosphates() {
        for (int i = 0; i < substituentCount(); i++) {
            if ((getSubstituent(i) instanceof SimpleStructure) && ((SimpleStructure)getSubstituent(i)).getName().equals("phosphate")) { //names with multiplied phosphates
                createPhosphateChain(i);
                return;
            }
        }
    }

    /**
     * Acts only when an attachment index is waiting and the structure is not space separated: the
     * first index leaves spaceAttach, is mapped to an atom of the built molecule, and that atom
     * gets the alias "toremove".
     */
    private void setOxyToAttach(Structure currStruc) {
        if (!currStruc.spaceAttach.isEmpty() && !currStruc.spaceSeparated) {
            Integer alias = currStruc.spaceAttach.remove(0);
            currStruc.buildMolecule();
            alias = currStruc.getAtomIndex(alias);
            currStruc.molecule.getAtom(alias).setAliasstr("toremove"); //O will be removed
        }
    }

    private void createPhosphateChain(int phosphateIndex) {
        Structure phosphate = getSubstituent(phosphateIndex);
        StringBuffer phosphateChainSmiles = new StringBuffer("");
        // Counting also strips the nested clones from the original phosphate; a count of 1 returns
        // before any replacement, so a lone phosphate stays as it was.
        int phosphNum = getPhosphateChain(phosphate, phosphateChainSmiles);
        if (phosphNum == 1) { // it is a phosphate
            return; //no changes
        }
        StringBuffer numbering = new StringBuffer("");
        IntVector attach = new IntVector();
        getPhosphateChainNumbering(numbering, phosphNum, attach);
        phosphateChainSmiles.append(numbering);
        System.out.println("SMI " + phosphateChainSmiles);
        SimpleStructure phosphateChain = new SimpleStructure(phosphateChainSmiles.toString(), phosphNum + "phosphate", phosphate.getLocantInParent());
        phosphate.cloneProperties(phosphateChain);
        phosphateChain.spaceAttach = attach;
        phosphateChain.setSpaceSeparated(true);
        phosphateChain.locantsBefore = null;
        removeSubstituent(phosphate);
        addSubstituent(phosphateChain);
    }

    /**
     * Phosphates on the dideoxy unit are still "at the end" of the hierarchy
     * @param phosphate = maximalize phosphate chain
     * @param phosphateChainSmiles = phosphate chain SMILES
     * @return number of phosphates in the chain
     */
    private int getPhosphateChain(Structure phosphate, StringBuffer phosphateChainSmiles) {
        // Each extra unit is appended per nested clone, then the final "O" becomes "[O-]"; for two
        // units: "P(=O)([O-])OP(=O)([O-])[O-]", four atoms per unit.
        int number = 1;
        phosphateChainSmiles.append("P(=O)([O-])O");
        String phosphateSmile = "P(=O)([O-])O";
        while (phosphate.substituentCount() > 0 && phosphate.getSubstituent(0).isCloneOf(phosphate.getCloneOf())) {
            number++;
            phosphate.removeSubstituent(0);
            phosphateChainSmiles.append(phosphateSmile);
        }
        phosphateChainSmiles.delete(phosphateChainSmiles.length() - 1, phosphateChainSmiles.length());
        phosphateChainSmiles.append("[O-]");
        return number;
    }

    /**
     * Each unit gets labels P = j+1, double-bonded O blank, charged O = 2n+1 onward, bridging O =
     * j+2; for n = 2 this gives " |$1;;5;2;3;;6;4$|" and attach = [4, 5, 6].
     */
    private void getPhosphateChainNumbering(StringBuffer numbering, int phosphNum, IntVector attach) {
        numbering.append(" |$");
        int currOxygen = 2 * phosphNum + 1;
        attach.add(2 * phosphNum);
        for (int j = 0; j < 2 * phosphNum; j += 2) {
            numbering.append((j + 1) + ";;" + currOxygen + ";" + (j + 2) + "");
            if (j + 2 < 2 * phosphNum) {// not end of the chain
                numbering.append(";");
            }
            attach.add(currOxygen++);
        }
        numbering.append("$|");
    }

}
