package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.HashMap;

public class Oxime extends SimpleStructure {
    /**
     * Number of oxime groups this suffix stands for; values above 1 split locants off the parent's
     * ketone or aldehyde suffix.
     */
    int multiplicity = 1; //multiplicity of the suffix
    
    public Oxime(String smile, int multi, String name) {
        super(smile, name);
        multiplicity = multi;
    }

    protected String printValue() {
        String value = super.printValue();
        if (multiplicity == 1) {
            return value;
        }
        // Multiplicity is shown only when above 1, e.g. value(2*).
        return value + "(" + multiplicity + "*)";
    }

    protected void preProcess() {
        derivationCheck();
    }

    protected Molecule getMol() {
        Molecule mol = super.getMol();
        // With a single substituent, the second R-group entry is dropped so only one attachment
        // remains.
        if (substituentCount() == 1 && rgroups.size() == 2) {
            rgroups.remove(1);
        }
        return mol;
    }
    
    /**
     * Checks whether the oxime name part corresponds to a derivative or not.
     * @return boolean value indicating whether the name is a derivative or not.
     */
    protected boolean derivationCheck() {
        // IUPAC style (oxime on its parent) is tried first; CAS style (oxime as substituent) only
        // if that fails.
        if (checkAsIUPAC()) {
            return true; // IUPAC compliant derivative
        }
        return checkAsCAS();
    }

    protected boolean checkAsIUPAC() {
        if (substituentCount() == 0) {
            return false;
        }
        Structure parent = getSubstituent(0); //IUPAC derivation, the suffix is at the very first struc?
        // If the first substituent has a locant of type 6, the second substituent is taken as the
        // parent instead, when one exists.
        if (parent.getLocantInParent() != null && parent.getLocantInParent().getType() == 6 && substituentCount() > 1) {
            parent = getSubstituent(1);
        }
        LocantList unSaturated = null;
        boolean isKetone = false;
        //now we have to check whether the structure contains any suffixes
        for (int i = 0; i < parent.suffixCount(); i++) {
            Suffix suffix = parent.getSuffix(i);
            isKetone = isKetone(suffix);
            // Locants of a type 2 suffix are remembered; a later carbonyl suffix must cover all of
            // them to count as a derivative.
            if (suffix.getType() == 2) {
                unSaturated = suffix.getLocant();
            }
            if (isKetone || isAldehyde(suffix)) {
                if (unSaturated != null && suffix.getLocant() != null && !suffix.getLocant().containsAll(unSaturated)) {
                    return false; // cannot be derivative
                }
                setValue(isKetone ? "NO" : "C=NO"); // now change the "icolumn" to NO
                LocantList oximeNumber = getOximeNumbering(parent, suffix, i, false);
                //we need to set the oxygen of icolumn to be attached to the suffix atom
                suffix.setValue(isKetone ? "=NO" : "C=NO");
                // The parent gets a "yl" suffix at the oxime locants so the oxime nitrogen bonds
                // to the former carbonyl atom (double bond for ketones).
                parent.addSuffix(SuffixFactory.createSuffix(isKetone ? "|=" : "|", "yl", oximeNumber, 1, 2));
                return true;
            }
        }
        return false;

    }

    /**
     * The method checks whether the O-oxime is the parent or substituent
     * in the derivative oxime.
     * @return true if the parent is oxime
     * otherwise false, when the oxime is substituent
     */
    protected boolean checkAsCAS() {
        if (getParent() == null) {
            return false;
        }
        Structure parent = getParent();
        // Greek-letter locants are not treated as locants here; a locant of value 1 skips the
        // coverage check below.
        boolean hasLocantInParent = hasLocant() && !getLocantInParent().getLocant(0).isGreekLetter(); //no O-all oximes
        boolean hasFirstLocant = hasLocantInParent && getLocantInParent().getLocant(0).getValue() == 1;
        for (int i = 0; i < parent.suffixCount(); i++) {
            Suffix suffix = parent.getSuffix(i);
            boolean isKetone = isKetone(suffix);
            if (isKetone || isAldehyde(suffix)) {
                if (hasLocantInParent && suffix.hasLocant() && !suffix.getLocant().containsAll(getLocantInParent()) && !hasFirstLocant) {
                    return false; // cannot be derivative
                }
                setValue(isKetone ? "NO" : "C=NO"); // now change the "icolumn" to NO
                LocantList lastLocant = getOximeNumbering(parent, suffix, i, true); //the first set is used
                //we need to set the oxygen of icolumn to be attached to the suffix atom
                suffix.setValue(isKetone ? "=NO" : "C=NO");
                setLocantInParent(lastLocant);
                String value = isKetone ? "|=" : "|";
                LocantList locants = new LocantList();
                // The oxime itself bonds through its own atom 1 via the new "yl" suffix.
                locants.tryAddLocant(new SimpleLocant(1, 0));
                addSuffix(SuffixFactory.createSuffix(value, "yl", locants, 1, 2));
                return true;
            }
        }
        return false;

    }

    /**
     * Gets the locants both for the CAS and IUPAC Derivational nomenclatures
     * @param parent = oxime parent
     * @param suff = suffix
     * @param index = suffix index
     * @param cas = a boolean that indicates the derivational nomenclature used (true = CAS, false = IUPAC)
     * @return The locants
     */
    private LocantList getOximeNumbering(Structure parent, Suffix suff, int index, boolean cas) {
        // Cached R-groups are cleared because the suffix atom changes and the old attachment
        // mapping would be stale.
        rgroups.clear(); //remove the "previous" rgroup calcualtion since the suffix atom will be changed
        if (!suff.hasLocant()) {
            if (!cas) {
                parent.calcLocants(suff);
            } else {
                // In CAS mode locants are computed on a clone without this oxime, so its presence
                // does not change the parent's numbering.
                Structure clone = parent.cloneStructure();
                for (int i = 0; i < clone.substituentCount(); i++) {
                    if (clone.getSubstituent(i).cloneOf == this) {
                        clone.removeSubstituent(i);
                    }
                }
                clone.calcLocants(clone.getSuffix(index));
                suff.setLocant(clone.getSuffix(index).getLocant());
            }
        }
        LocantList lastLocant = new LocantList();
        // When the carbonyl suffix occurs more often than the oxime, the surplus locants stay on
        // the parent as a separate suffix, taken first from locants not named by the oxime, then
        // from the end of the list.
        if (multiplicity < suff.getMultiplicity()) { //remove the necessary locants from the suffix
            if (hasLocant() && suff.getLocant().containsAll(getLocantInParent())) {
                for (int i = 0; i < suff.getLocant().size(); i++) {
                    if (!getLocantInParent().contains(suff.getLocant().getLocant(i))) {
                        Locant l = suff.getLocant().removeLocant(i--);
                        lastLocant.addLocant(l);
                    }
                }
            }
            // Example: suffix multiplicity 3, oxime 1, nothing moved yet: 2 locants are taken from
            // the end.
            int realMulti = suff.getMultiplicity() - multiplicity - lastLocant.size();
            for (int m = 0; m < realMulti; m++) {
                Locant l = suff.locant.removeLocant(suff.locant.size() - m - 1);
                lastLocant.addLocant(l); // the ring atoms will be the highest numbers = last in the locants
            }
            parent.addSuffix(SuffixFactory.createSuffix(suff.getValue(), suff.getName(), lastLocant, lastLocant.size(), suff.getType(), suff.getRadical()));
        }
        if (multiplicity > 1) {
            suff.setMultiplicity(multiplicity - 1);
            // With no split, the last locant is moved out so the oxime keeps exactly one locant.
            if (lastLocant.size() == 0) { // it is only one locant - send it back because hasLocant is true
                lastLocant.tryAddLocant(suff.getLocant().getLocant(suff.getLocantCount() - 1));
                suff.getLocant().removeLocant(suff.getLocantCount() - 1);
            } else {
                lastLocant = new LocantList();
                lastLocant.addLocant(suff.getLocant().removeLocant(0));
            }
        } else {
            // The carbonyl suffix is fully consumed by the oxime, so it is removed and all its
            // locants go to the oxime.
            parent.removeSuffix(suff);
            return suff.getLocant();
        }
        return lastLocant;
    }

    private boolean isKetone(Suffix suffix) {
        return suffix.getName().equals("on") || suffix.getName().equals("al");
    }

    private boolean isAldehyde(Suffix suffix) {
        return suffix.getName().indexOf("aldehyd") > -1;
    }

    /**
     * Maps the functional group to the substituent given by locant. However, if
     * the functional group is a "structural" oxime (the name is not a derivative 
     * of oxime i.e parentOxime = null), then the functional group
     * is mapped to the parent.
     * @param switched  The substituent where the mapping is done
     * @param locant    It indicates where the mapping is done (its "private" numbering)
     * @param parentMole The parent structure where the mapping is done
     * @param atomList The atom numbering of the parent structure is added to this
     * @param rgroups   It indicates where the attachment points are - refers to the
     *                  atomList 
     */
    protected void mapFunctionalGroup(Structure switched, Locant locant, Molecule parentMole, IntVector atomList, HashMap<Integer, Integer> rgroups) {
        Molecule mol = switched.buildMolecule();
        int i = 0;
        for (i = 0; i < mol.getAtomCount(); i++) {
            // The first negatively charged atom of the substituent is taken as the mapping point;
            // without one nothing is mapped.
            if (mol.getAtom(i).getCharge() < 0) {
                break; //first negatively charged atom
            }
        }
        if (i == mol.getAtomCount()) {
            return; // no charged atom, nothing to map
        }
        // Atom index after appending: parent atom count plus the offset inside the substituent.
        int atomIndex = parentMole.getAtomCount() + i;
        int number = locant.getValue() + basicAtomCount;
        rgroups.put(number, atomIndex);
        atomList.add(number);
        if (locant.getParent() > 0) {
            // Locants with a parent level above 0 are also recorded as space attachments.
            spaceAttach.add(number);
        }
    }
   
}
