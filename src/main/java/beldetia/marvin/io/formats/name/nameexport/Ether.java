/*
 * Builds the substituent prefix name for an O, S, Se or Te bridge that joins an attachment atom to
 * a further substituent part, such as ethoxy, phenoxy or peroxy. getName reads the substituent's
 * prefix name, picks the element's terminal with any lambda marker, and joins the two. It caches
 * the result in name and complex, which complex() reads after rebuilding. Peroxide state is fixed
 * by the three-atom constructor or found lazily in getName. When found lazily, getName merges a
 * directly bonded ether of the same element, rewriting substituent, atom2 and peroxide.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

abstract class Ether extends SimplePart {
    /**
     * Cached result of getName before modifier prefixes are added; complex is set alongside it and
     * returned by complex().
     */
    String name;
    boolean complex;
    /**
     * the ether atom and, for peroxides, the second ether atom.
     */
    MolAtom atom, atom2;
    /**
     * atno of atom
     */
    int atno;

    /**
     * Group on the far side of the ether atom. setSubstituent also makes this ether its parent,
     * and getName may replace it when merging a peroxide.
     */
    private Part substituent;
    /**
     * peroxide-like ether
     */
    boolean peroxide;

    /**
     * @param mol
     * @param atno
     *            atomic number of the ether atom
     */
    Ether(Molecule mol, int atno) {
        super(mol);
        this.atno = atno;
    }

    /**
     * @param atom
     *            the atom to which this ether is attached
     * @param root
     *            the ether atom
     */
    Ether(MolAtom atom, MolAtom root) {
        super(atom);
        this.atom = root;
        this.atno = root.getAtno();
    }

    /**
     * @param atom
     *            the atom to which this ether is attached
     * @param root
     *            the ether atom
     * @param root2
     *            the other ether atom in peroxide
     */
    Ether(MolAtom atom, MolAtom root, MolAtom root2) {
        this(atom, root);
        atom2 = root2;
        peroxide = root2 != null;
    }

    @Override
    String getName() {
        // ethers of ... peroxides
        if (!peroxide && substituent instanceof Ether) {
            Ether subEther = (Ether) substituent;
            if (subEther.atom.getAtno() == atno) {
                substituent = subEther.substituent;
                atom2 = subEther.atom;
                peroxide = true;
            }
        }
        String subName = substituent.getPrefixName();
        String terminal = etherName();
        terminal = SimpleGroup.printIsotope(atom, terminal);
        // A substituent ending in phenyl loses those six characters, so 4-methylphenyl becomes
        // 4-methylphenoxy, which is treated as a simple name.
        if ((terminal == "oxy") && subName.endsWith("phenyl")) {
            // phenoxy
            name = subName.substring(0, subName.length() - 6) + "phenoxy";
            complex = false;
        } else {
            // shortcut ones ending in yl
            int n = 0;
            // Stem shortening applies only to plain oxy. For methyl, which ends with ethyl,
            // shortName returns 2 and the result is meth plus oxy, methoxy. Pentyl gives 0 and
            // falls through to pentyloxy.
            if (terminal == "oxy") {
                n = shortName(subName);
            }
            if (n > 0) {
                name = subName.substring(0, subName.length() - n) + terminal;
                complex = substituent.complex();
            } else if (substituent.complex()) {
                name = Util.parenthesize(subName) + terminal;
                complex = true;
            } else {
                name = subName + terminal;
                complex = true;
            }
        }

        // Substituents on the ether itself are printed first and the cached name is appended after
        // them, with Util handling the vowel at the join.
        if (!modifiers.isEmpty()) {
            StringBuffer branches = new StringBuffer();
            modifiers.printSubstituents(null, branches);
            Util.appendRemovingVowel(name, branches);
            return branches.toString();
        }
        return name;
    }

    /**
     * @return briefly the name of ether symbol
     */
    String etherName() {
        // With no ether atom the lambda value is -1 and the plain prefix is returned. A positive
        // lambda valence gives a dash, the lambda text, another dash and the prefix.
        String etherAnalogPrefix = etherAnalogPrefix();
        int lambdaO = (atom == null) ? -1 : HeteroAnalyser.lambdaValence(atom);
        if (lambdaO <= 0) {
            return etherAnalogPrefix;
        }
        StringBuffer buf = new StringBuffer("-");
        HeteroAnalyser.printLambda(lambdaO, buf);
        buf.append('-').append(etherAnalogPrefix);
        return buf.toString();
    }

    /**
     * @return the prefix of the replacement analog, if exists
     */
    String etherAnalogPrefix() {
        // Only atomic numbers 8, 16, 34 and 52 are accepted; any other raises IUPACNamer.Failure.
        // Only oxygen distinguishes a radical ether atom, naming it oxidanyl.
        switch (atno) {
        case 8:
            return peroxide ? "peroxy" : (this.isRadical() ? "oxidanyl" : "oxy");
        case 16:
            return peroxide ? "disulfanyl" : "sulfanyl";
        case 34:
            return peroxide ? "diselanyl" : "selanyl";
        case 52:
            return peroxide ? "ditellanyl" : "tellanyl";
        default:
            throw new IUPACNamer.Failure("incorrect ether");
        }
    }

    /**
     * @param name
     *            connected substituent name
     * @return the number of characters to shorten
     */
    static int shortName(String name) {
        // Matching is by suffix, so ethyl also covers methyl. The yl forms drop two characters and
        // the ane forms drop three, so propane leaves prop.
        if (name.endsWith("ethyl") || name.endsWith("propyl")
                        || name.endsWith("butyl")) {
            return 2;
        }

        if (name.endsWith("ethane") || name.endsWith("propane")
                        || name.endsWith("butane")) {
            return 3;
        }

        return 0;
    }

    @Override
    boolean complex() {
        // Rebuilds the name so the flag reflects the current substituent, including any peroxide
        // merge.
        getName();
        return complex;
    }

    boolean isRadical() {
        if (atom == null) {
            return false;
        }
        return Chem.isRealRadical(atom);
    }

    @Override
    int[][][] recognize() {
        // Offers no numbering candidates of its own.
        return null;
    }

    @Override
    String nameDescriptor(int[] lowestLocant,
            int[] mainChainLowestLocant, boolean first,
            boolean orderingDisabled) {
        return getName();
    }

    @Override
    Part getRealParent(MolAtom atom) {
        // Atoms are compared in the original molecule, and either ether atom belongs to this part.
        // Otherwise the search goes into the substituent, which must already be set, and finally
        // the base class.
        if (this.atom != null && atom == SubmoleculeBuilder.originalAtom(this.atom)) {
            return this;
        }
        if (atom2 != null && atom == SubmoleculeBuilder.originalAtom(atom2)) {
            return this;
        }

        Part part = substituent.getRealParent(atom);
        if (part != null) {
            return part;
        }
        return super.getRealParent(atom);
    }

    Part getSubstituent() {
        return substituent;
    }

    void setSubstituent(Part substituent) {
        this.substituent = substituent;
        substituent.setParent(this);
    }

    @Override
    void addSubstituent(Part part) {
        // Re-adding the ether's own substituent only restores its parent link, so it is not also
        // recorded as a modifier.
        if (part == substituent) {
            part.setParent(this);
        } else {
            super.addSubstituent(part);
        }
    }
}
