package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named piece of the structure: a parent skeleton, a substituent, a characteristic group or a
 * whole fragment. A part is built on its own copy of the atoms (originalMolecule); the atom of
 * the parent it hangs on is the root, and its own atom bonded to the parent is the radical.
 */
abstract class Part {

    /**
     * The atom of the parent part this part is attached to (null for a parent).
     */
    MolAtom root;

    /**
     * The atom of this part that is bonded to the parent (null for a parent).
     */
    MolAtom radical;

    /**
     * The atoms of this part.
     */
    Molecule originalMolecule;

    /**
     * Parts attached to this part, named as its prefixes.
     */
    Part[] substituents;

    Modifiers modifiers;

    Part parent;

    /**
     * Which part names each atom of the whole structure (original atom -> part).
     */
    HashMap owners;

    /**
     * Atom index of this part -> atom index in the structure it was cut from.
     */
    int[] atomIndexMap;

    /**
     * Set when the name, though made of several words, needs no enclosing brackets as a prefix
     * (benzyl).
     */
    boolean notComplex = false;

    private String computedPrefixName;

    /**
     * Set while the prefix name is computed, since the printing of that name asks complex().
     */
    private boolean computingPrefixName;

    Part(MolAtom root) {
        this.root = root;
    }

    /**
     * A part made of the whole molecule m.
     */
    Part(Molecule m) {
        this.originalMolecule = m;
    }

    abstract String getName();

    /**
     * The name of the part standing alone, after the rewrites of whole names.
     */
    String getRewrittenName() {
        String name = getName();
        return modifiers == null ? name : modifiers.getFullName(name);
    }

    /**
     * The name of the part as a prefix of another; computed once until resetPrefixName.
     */
    String getPrefixName() {
        if (computedPrefixName == null) {
            computingPrefixName = true;
            try {
                computedPrefixName = computePrefixName();
            } finally {
                computingPrefixName = false;
            }
        }
        return computedPrefixName;
    }

    String computePrefixName() {
        return getName();
    }

    void resetPrefixName() {
        computedPrefixName = null;
    }

    int getCharge() {
        if (originalMolecule == null) {
            return 0;
        }
        int charge = 0;
        for (int i = originalMolecule.getAtomCount(); --i >= 0;) {
            charge += originalMolecule.getAtom(i).getCharge();
        }
        return charge;
    }

    boolean hasCharge() {
        return getCharge() != 0;
    }

    /**
     * A lone metal atom is the cationic part of a salt.
     */
    boolean isSalt() {
        if (originalMolecule == null || originalMolecule.getAtomCount() != 1) {
            return false;
        }
        int col = MolAtom.getColumn(originalMolecule.getAtom(0).getAtno());
        return col >= 1 && col <= 12 && originalMolecule.getAtom(0).getAtno() != 1;
    }

    boolean isHydrogen() {
        return originalMolecule != null && originalMolecule.getAtomCount() == 1
                && originalMolecule.getAtom(0).getAtno() == 1;
    }

    boolean isHydroxy() {
        return false;
    }

    boolean hasRadical() {
        return radical != null;
    }

    boolean isMethane() {
        return false;
    }

    /**
     * An unsubstituted benzene ring: six carbons, each bonded to two others of the part.
     */
    boolean isBenzene() {
        if (originalMolecule == null || originalMolecule.getAtomCount() != 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            MolAtom a = originalMolecule.getAtom(i);
            if (a.getAtno() != 6 || a.getBondCount() != 2) {
                return false;
            }
        }
        return originalMolecule.getBondCount() == 6;
    }

    MolAtom getAtom(int i) {
        return originalMolecule.getAtom(i);
    }

    int getAtomCount() {
        return originalMolecule == null ? 0 : originalMolecule.getAtomCount();
    }

    int getRadicalIndex() {
        return (radical == null || originalMolecule == null) ? -1 : originalMolecule.indexOf(radical);
    }

    /**
     * Juniority of the part as a suffix; -1 when it cannot be a suffix.
     */
    int suffixJuniority() {
        return -1;
    }

    /**
     * Seniority class of the skeleton: rings before chains, and a hydride of a single metal atom
     * last.
     */
    int getSeniorityClass() {
        return 1;
    }

    /**
     * Rank of the part when the parent is chosen; the lower the better. A part that may never be
     * the parent has Integer.MAX_VALUE.
     */
    int parentSeniority() {
        return 100 - getSeniorityClass();
    }

    boolean needsLocants() {
        return true;
    }

    /**
     * Whether the given locants are printed; one locant of hydrogen isotopes is printed only when
     * the part needs locants at all.
     */
    boolean needsLocants(int[] locants, boolean hydrogen) {
        return needsLocants();
    }

    boolean canHaveSuffix() {
        return true;
    }

    boolean ignoreBonds() {
        return false;
    }

    boolean noHydro() {
        return false;
    }

    /**
     * A compound prefix (one with locants or several words) is put in brackets.
     */
    boolean complex() {
        if (notComplex) {
            return false;
        }
        if (substituents != null && substituents.length > 0) {
            return true;
        }
        // a prefix that has prefixes of its own: (hydroxymethyl)
        if (modifiers != null && modifiers.substituents != null && !modifiers.substituents.isEmpty()) {
            return true;
        }
        if (computingPrefixName) {
            return false;
        }
        String name = getPrefixName();
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isDigit(c) || c == ',' || c == '-' || c == ' ') {
                return true;
            }
        }
        return false;
    }

    void setParent(Part parent) {
        this.parent = parent;
    }

    void addSubstituent(Part part) {
        appendSubstituent(part);
    }

    /**
     * Adds the parts to the substituents of this part, which names them itself.
     */
    void addSubstituents(Part[] parts) {
        if (parts == null) {
            return;
        }
        for (Part p : parts) {
            appendSubstituent(p);
        }
    }

    private void appendSubstituent(Part part) {
        if (part == null) {
            return;
        }
        if (substituents == null) {
            substituents = new Part[] {part};
        } else {
            Part[] a = new Part[substituents.length + 1];
            System.arraycopy(substituents, 0, a, 0, substituents.length);
            a[substituents.length] = part;
            substituents = a;
        }
        part.setParent(this);
    }

    /**
     * Adds a substituent at the given atom (index in this part); with modifiers it becomes one
     * of the prefixes numbered with this part.
     */
    void addSubstituent(Part substituent, int localAtom) {
        if (modifiers != null) {
            modifiers.addSubstituent(localAtom, substituent);
        } else {
            appendSubstituent(substituent);
        }
    }

    /**
     * Marks for removal the substituent entries that this part names itself; a simple part names
     * none.
     */
    void removeSubstituents(ArrayList substituents) {
    }

    /**
     * The part that names the given atom: this part, unless a part nested in it does.
     */
    Part getRealParent(MolAtom atom) {
        return this;
    }

    /**
     * Stereo of the bond to the parent, when this part describes it; 0 for none.
     */
    int getParentRootBondStereo() {
        return 0;
    }

    /**
     * Locant code of a hetero atom root (an N, O, P, S... locant): minus the atomic number.
     */
    static int heteroLocant(MolAtom atom) {
        return -atom.getAtno();
    }

    static String heteroSymbol(int heteroLocant) {
        return PeriodicSystem.getSymbol(-heteroLocant);
    }

    public String toString() {
        try {
            return getClass().getSimpleName() + " " + getName();
        } catch (RuntimeException e) {
            return getClass().getSimpleName();
        }
    }
}
