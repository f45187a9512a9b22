/*
 * Builds the name pieces for one dictionary functional group: its prefix, suffix or parent-name
 * form, with the locants, isotopes, chirality and E/Z marks of what hangs off it. The static
 * create picks the prefix text (radical, turned or plain), fixes an "yl" ending to the bond order,
 * then builds the part. getName takes the prefix form when asPrefix is set and the parent form
 * otherwise, and both paths go through substituents, which fills a Modifiers builder and returns
 * an interned string. Many string checks here use ==, so they match only the identical String
 * instance, such as an interned literal.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

class CharacteristicGroup extends SubstituablePart {

    MolAtom alternateRoot;
    MolBond rootBond;
    String prefixName;
    boolean eatCarbon = false;
    /**
     * When true, getName and getSuffixName give the prefix form instead of the parent or suffix
     * form.
     */
    boolean asPrefix;
    /**
     * A non-null value marks the group as turned (see isTurned) and stands in for radical in
     * isUsualRadical.
     */
    MolAtom usualRadical;
    GroupDictionary.Structure group;
    /**
     * Scanned for isotope labels and by getRealParent; when the group eats carbon, atoms[0] is
     * left out of the isotope labels.
     */
    MolAtom[] atoms;
    /**
     * -1 means no override, so suffixJuniority falls back to the dictionary value; forceAsSuffix
     * sets 1.
     */
    private int specialJuniority = -1;
    /**
     * When set, its two atoms' indexes in originalMolecule are added as a double-bond stereo mark
     * for prefix and parent forms.
     */
    MolBond ezBond;

    /**
     * The radical name wins over the plain prefix only for a real radical, and a turned name wins
     * over both and forces prefix form. If the chosen name ends in "yl", its last two letters are
     * replaced by Chem.substituentEnding[valence]; for example, a type 2 bond from nominalRoot to
     * rootRadical uses substituentEnding[2].
     */
    static CharacteristicGroup create(MolAtom nominalRoot, MolAtom alternateRoot,
                                      MolAtom rootRadical, GroupDictionary.Structure group,
                                      boolean prefixWanted, MolAtom usualRadical) {
        boolean turned = (usualRadical != null);
        String prefixName = group.prefixName;
        if (group.radicalName != null && Chem.isRealRadical(rootRadical)) {
            prefixName = group.radicalName;
        }
        if (turned && group.turnedPrefixName != null) {
            if (group.turnedRadicalName != null && Chem.isRealRadical(rootRadical)) {
                prefixName = group.turnedRadicalName;
            } else {
                prefixName = group.turnedPrefixName;
            }
            prefixWanted = true;
        }
        if (nominalRoot != null && rootRadical != null &&
            prefixName != null && prefixName.endsWith("yl")) {
            int valence = -1;
            // Reference test: valence comes from the radical count only when the chosen name is
            // the very turnedRadicalName instance, and otherwise from the bond order. A missing
            // bond or a count of zero or less leaves the name as it is.
            if (prefixName == group.turnedRadicalName) {
                valence = Chem.effectiveRadicalCount(rootRadical, false);
            } else {
                MolBond bond = nominalRoot.getBondTo(rootRadical);
                if (bond != null) {
                    valence = bond.getType();
                }
            }
            if (valence > 0) {
                prefixName = prefixName.substring(0,
                                                  prefixName.length() - 2) +
                             Chem.substituentEnding[valence];
            }
        }
        return new CharacteristicGroup(nominalRoot, alternateRoot,
                                       rootRadical, group, group.eatCarbon,
                                       prefixName, prefixWanted, usualRadical);
    }

    CharacteristicGroup(MolAtom radical) {
        super(radical);
    }

    /**
     * The first atom goes to the superclass, and rootRadical is then stored in radical.
     */
    CharacteristicGroup(MolAtom radical, MolAtom alternateRoot,
                        MolAtom rootRadical,
                        GroupDictionary.Structure group, boolean eatCarbon, String prefixName,
                        boolean prefixWanted, MolAtom usualRadical) {
        super(radical);
        this.radical = rootRadical;
        this.alternateRoot = alternateRoot;
        this.group = group;
        this.eatCarbon = eatCarbon;
        this.prefixName = prefixName;
        this.asPrefix = prefixWanted;
        this.usualRadical = usualRadical;
    }

    /**
     * Returns as soon as a second atom with that atomic number is seen; atoms must be set before
     * this is called.
     */
    boolean hasSeveral(int atno) {
        int n = 0;
        MolAtom[] atoms = this.atoms;
        for (MolAtom atom : atoms) {
            if (atom.getAtno() == atno && ++n == 2) {
                return true;
            }
        }
        return false;
    }

    void setRootBond(MolBond rootBond) {
        this.rootBond = rootBond;
    }

    /**
     * With no root bond this counts as a single bond (1).
     */
    int getType() {
        return (rootBond == null) ? 1 : rootBond.getType();
    }

    @Override
    String getName() {
        if (asPrefix) {
            return getPrefixName();
        } else {
            return getParentName();
        }
    }

    /**
     * "amido" becomes "formamido"; any other name ending in "amido" that does not start with
     * "carba" gets "methan" in front when it starts with a vowel and "methane" otherwise.
     */
    private String unsubstitutedVersion(String name) {
        // special case because its prefix is amido
        if (name == "amido") {
            return "formamido";
        } else if (name.endsWith("amido") && !name.startsWith("carba")) {
            if (Util.isVowel(name.charAt(0))) {
                return "methan" + name;
            } else {
                return "methane" + name;
            }
        } else {
            return name;
        }
    }

    /**
     * A null array counts as unlocated, and so does -899, the marker computeRoots gives a
     * substituent with no locant.
     */
    private boolean hasUnlocatedSubstituent(int[] locants) {
        if (locants == null) {
            return true;
        }
        for (int i = locants.length; --i >= 0;) {
            if (locants[i] == -899) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locants are computed only for the parent form or a turned group, and otherwise stay null.
     * Null locants count as unlocated, so the one-carbon stem from unsubstitutedVersion is used
     * only when there are no substituents or every one has a locant.
     */
    String substituents(String name, boolean prefix, boolean suffix) {
        boolean parent = (!prefix && !suffix);
        StringBuffer b = new StringBuffer();
        Modifiers modifiers = new Modifiers(this);
        if (substituents != null) {
            int[] locants = (!parent && !isTurned()) ? null : computeRoots();
            modifiers.addSubstituents(locants, substituents);
            if (!hasUnlocatedSubstituent(locants)) {
                name = unsubstitutedVersion(name);
            }
        } else {
            name = unsubstitutedVersion(name);
        }
        if (atoms != null) {
            for (MolAtom atom : atoms) {
                // Skips null atoms, atoms with mass number 0, and the eaten carbon; each isotope
                // is added without a locant (-899).
                if (atom != null &&
                    (atom != atoms[0] || !group.eatCarbon) &&
                    atom.getMassno() != 0) {
                    modifiers.addIsotope(-899, atom.getAtno(), atom.getMassno());
                }
            }
        }
        // Suffix forms carry no chirality or E/Z marks.
        if (!suffix) {
            modifiers.addChiralAtom(Chem.getChirality(radical));
            if (ezBond != null) {
                modifiers.addBond(2,
                        originalMolecule.indexOf(ezBond.getAtom1()),
                        originalMolecule.indexOf(ezBond.getAtom2()));
            }
        }
        modifiers.printPrefix(null, null, b);
        // Trims "benzene" to "benz" so that "amido" follows it directly.
        if (name == "amido" && b.toString().endsWith("benzene")) {
            b.delete(b.length() - 3, b.length());
        }
        // A hyphen goes between the modifier text and a name that itself contains a hyphen.
        if (b.length() > 0 && name.indexOf('-') != -1) {
            b.append('-');
        }
        b.append(name);
        // Interned so callers can compare the result with ==.
        return modifiers.getFullName(b.toString()).intern();
    }

    @Override
    boolean needsLocants() {
        if (group == null || substituents == null) {
            return false;
        } else if (!group.needsLocants()) {
            return false;
        } else {
            boolean located = false;
            for (Part part : substituents) {
                if (part != null) {
                    MolAtom atom = SubmoleculeBuilder.originalAtom(part.root);
                    if (atom != null && atom.getExtraLabel() == null &&
                        !isUsualRadical(atom)) {
                        located = true;
                    }
                }
            }
            return located;
        }
    }

    boolean isTurned() {
        return usualRadical != null;
    }

    boolean isUsualRadical(MolAtom a) {
        return (a == SubmoleculeBuilder.originalAtom(usualRadical != null ?
            usualRadical : radical));
    }

    /**
     * Per substituent: -899 when its root has no original atom or is the usual radical, -900 for
     * the " " label instance, and heteroLocant for an unlabeled atom. Any other label throws. The
     * loop assumes every element is non-null.
     */
    int[] computeRoots() {
        if (!needsLocants()) {
            return null;
        }
        int[] locants = new int[substituents.length];
        for (int i = substituents.length; --i >= 0;) {
            MolAtom atom = SubmoleculeBuilder.originalAtom(substituents[i].root);
            if (atom == null || isUsualRadical(atom)) {
                locants[i] = -899;
            } else {
                String label = atom.getExtraLabel();
                if (label == " ") {
                    locants[i] = -900;
                } else if (label == null) {
                    locants[i] = heteroLocant(atom);
                } else {
                    throw new IUPACNamer.Failure("Locants should assigned to " +
                                                 "all atoms in the group: " +
                                                 group);
                }
            }
        }
        return locants;
    }

    @Override
    String computePrefixName() {
        return substituents(getPrefixNameEnd(), true, false);
    }

    String getPrefixNameEnd() {
        if (prefixName != null) {
            return prefixName;
        }
        throw new IUPACNamer.Failure("Group " + group +
                                     " cannot be expressed as a prefix");
    }

    /**
     * In prefix mode the bare prefix is returned without substituent modifiers.
     */
    String getSuffixName() {
        if (asPrefix) {
            return getPrefixNameEnd();
        } else if (group.suffixName == null) {
            throw new IUPACNamer.Failure("Group " + group +
                                         " cannot be a suffix");
        } else {
            return substituents(group.suffixName, false, true).intern();
        }
    }

    String getParentName() {
        return substituents(getParentNameStem(), false, false);
    }

    /**
     * A radical uses prefixName and anything else uses the suffix. The carbox- stems are rewritten
     * to one-carbon parents, e.g. "carboxylate" becomes "formate".
     */
    private String getParentNameStem() {
        String s = hasRadical() ? prefixName : group.suffixName;
        if (s == null) {
            throw new IUPACNamer.Failure("Group " + group +
                                         " cannot be a parent");
        } else if (s == "carboxamide") {
            return "formamide";
        } else if (s == "carboximidamide") {
            return "methanimidamide";
        } else if (s == "carboxylate") {
            return "formate";
        } else {
            return s;
        }
    }

    boolean isAmine() {
        return group != null && group.suffixName == "amine";
    }

    @Override
    boolean isHydroxy() {
        return (group != null && group.prefixName == "hydroxy");
    }

    /**
     * Returns <code>true</code> if the suffix of this structure is 'one'
     */
    boolean isKetone() {
        return (group.suffixName == "one");
    }

    /**
     * Returns <code>true</code> if the suffix of this structure is 'one' and
     * the root atom is not in columns 14-16 of the periodic table.
     */
    boolean isNonSuffixKetone() {
        if (isKetone() && root != null) {
            int group = PeriodicSystem.getColumn(root.getAtno());
            return (group < 14 || group > 16);
        }
        return false;

    }

    boolean isEster() {
        return (group != null && group.getSuffix1() == 9);
    }

    void forceAsSuffix() {
        specialJuniority = 1;
    }

    /**
     * Back to -1, so the dictionary juniority applies again.
     */
    void clearAsSuffix() {
        specialJuniority = -1;
    }

    @Override
    int suffixJuniority() {
        // Comes before any forceAsSuffix override, so a non-suffix ketone stays at -1.
        if (isNonSuffixKetone()) {
            return -1;
        }
        return (specialJuniority != -1) ?
            specialJuniority :
            group.suffixJuniority;
    }

    @Override
    int parentSeniority() {
        // A group with no suffix name gets the largest possible seniority as a parent.
        if (group != null && group.suffixName == null) {
            return Integer.MAX_VALUE;
        } else {
            return super.parentSeniority();
        }
    }

    @Override
    boolean complex() {
        if (group != null && group.complex) {
            return true;
        } else if (substituents == null) {
            return false;
        } else if (group == null) {
            return true;
        } else if (group.acceptsSubstituents &&
                   substituents.length == 1 &&
                   substituents[0].isMethane()) {
            return false;
        } else if (noYl() && substituents.length == 1) {
            return false;
        } else {
            return true;
        }
    }

    boolean noYl() {
        return (prefixName != null && prefixName.endsWith("amido"));
    }

    @Override
    void addSubstituents(Part[] substituents) {
        if (substituents == null || substituents.length == 0) {
            return;
        } else {
            super.addSubstituents(substituents);
            if (group != null && (group.acceptsSubstituents || noYl())) {
                Part[] parts = substituents;
                for (int i = parts.length; --i >= 0;) {
                    if (parts[i] instanceof SimplePart) {
                        SimplePart part = (SimplePart) parts[i];
                        if (group.acceptsSubstituents) {
                            part.modifiers.setEnding("");
                        } else if (part.root.getAtno() == 7) {
                            continue; // NH2-[PREFIX]amido -> [PREFIX]amine
                        } else if (!part.needsLocants()) {
                            part.modifiers.noPrintedEnding();
                        } else {
                            part.modifiers.setEnding(""); // catena-2,6-diamine
                        }
                    }
                }
            }
            findSubstituentsOnSubstituents();

        }
    }

    /**
     * Any substituent whose root is the same original atom as another substituent's radical is
     * attached under that substituent and nulled here. The array is then rebuilt without the nulls
     * in reverse order; for example, three parts with one nested give an array of two.
     */
    private void findSubstituentsOnSubstituents() {
        int numberOfSubSubstituents = 0;
        for (int i = substituents.length; --i >= 0;) {
            for (int j = substituents.length; --j >= 0;) {
                if (i == j) {
                    continue;
                }
                Part substituent = substituents[i];
                Part substituted = substituents[j];
                if (substituent != null && substituted != null &&
                    SubmoleculeBuilder.originalAtom(substituent.root) ==
                    SubmoleculeBuilder.originalAtom(substituted.radical)) {
                    substituted.addSubstituent(substituent,
                                               substituted.originalMolecule.
                                               indexOf(substituted.radical));
                    substituents[i] = null;
                    numberOfSubSubstituents++;
                }
            }
        }
        if (numberOfSubSubstituents > 0) {
            Part[] moved = new Part[substituents.length -
                numberOfSubSubstituents];
            int next = 0;
            for (int i = substituents.length; --i >= 0;) {
                if (substituents[i] != null) {
                    moved[next++] = substituents[i];
                }
            }
            substituents = moved;
        }
    }

    @Override
    void removeSubstituents(ArrayList removedChain) {
        if (substituents == null) {
            return;
        }
        for (int i = substituents.length; --i >= 0;) {
            substituents[i].removeSubstituents(removedChain);
        }
    }

    @Override
    Part getRealParent(MolAtom atom) {
        if (atom == SubmoleculeBuilder.originalAtom(radical)) {
            return this;
        }
        if (atoms != null) {
            for (int i = atoms.length; --i >= 0;) {
                if (atom == atoms[i]) {
                    return this;
                }
            }
        }
        if (substituents != null) {
            for (int i = substituents.length; --i >= 0;) {
                Part part = substituents[i].getRealParent(atom);
                if (part != null) {
                    return part;
                }
            }
        }
        return super.getRealParent(atom);
    }

    @Override
    int getParentRootBondStereo() {
        if (rootBond == null) {
            return 0;
        }
        return Modifiers.getBondStereo(rootBond);
    }

    String getPrefix() {
        if (group == null) {
            return null;
        } else {
            return group.getPrefix();
        }
    }

    @Override
    int getCharge() {
        int groupCharge = (group == null) ? 0 : group.getCharge();
        return groupCharge == 0 ? super.getCharge() : groupCharge;
    }
}
