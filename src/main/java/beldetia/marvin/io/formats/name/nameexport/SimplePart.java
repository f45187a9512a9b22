package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * A part named as one skeleton (chain, ring, ring system) with its modifiers: multiple bonds,
 * hydro prefixes, substituent prefixes, suffixes and the ending. The subclasses tell the possible
 * numberings (recognize, addMissingNumbering) and the name of the bare skeleton
 * (nameDescriptor); the numbering is chosen by the modifiers (lowest locants rules) and the name
 * assembled here.
 */
abstract class SimplePart extends Part {

    /**
     * Per atom, the prime (component) code of its locant; 0 for plain locants.
     */
    int[] primes;

    SimplePart(MolAtom root) {
        super(root);
        modifiers = new Modifiers(this);
    }

    private boolean analysed = false;

    /**
     * A part made of the whole molecule m (a copy cut for it).
     */
    SimplePart(Molecule m) {
        super((MolAtom) null);
        originalMolecule = m;
        primes = new int[m.getAtomCount()];
        modifiers = new Modifiers(this);
    }

    /**
     * Registers the unsaturation of the skeleton with the modifiers, once: a skeleton whose name
     * implies the most double bonds (a retained or Hantzsch-Widman name) gets hydro prefixes and
     * indicated hydrogen for its saturated atoms, any other gets its multiple bonds (ene, yne).
     */
    private void analyse() {
        if (analysed || originalMolecule == null) {
            return;
        }
        analysed = true;
        if (hasRetainedName()) {
            SaturationAnalyser.analyse(this, modifiers);
        } else {
            analyseAtoms(originalMolecule, modifiers);
        }
    }

    /**
     * A part made of the molecule m, cut out of a larger one: atomIndexMap gives for each atom of
     * m its index in that molecule.
     */
    SimplePart(Molecule m, int[] atomIndexMap) {
        this(m);
        this.atomIndexMap = atomIndexMap;
    }

    /**
     * Records the multiple bonds, the isotopes and the stereocentres of the atoms with the
     * modifiers. Aromatic bonds must have been resolved into single and double ones before.
     */
    static void analyseAtoms(Molecule mol, Modifiers modifiers) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int type = b.getType();
            if (type == 2 || type == 3 || type == MolBond.AROMATIC) {
                modifiers.addBond(type, mol.indexOf(b.getAtom1()), mol.indexOf(b.getAtom2()));
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getMassno() != 0) {
                modifiers.addIsotope(i, a.getAtno(), a.getMassno());
            }
            // R or S of the atom in the whole molecule
            modifiers.addChiralAtom(i, Chem.getChirality(a));
        }
    }

    /**
     * The possible numberings as {descriptor, numbering} pairs; numbering[atom] is the locant of
     * the atom. The default numbers the atoms in their order.
     */
    int[][][] recognize() {
        int n = getAtomCount();
        int[] numbering = new int[n];
        for (int i = 0; i < n; i++) {
            numbering[i] = i + 1;
        }
        return new int[][][] {{null, numbering}};
    }

    /**
     * Completes candidates that have no numbering yet, starting from the given atoms.
     */
    int[][][] addMissingNumbering(int[][][] numbers, IntVector startAtoms, boolean lowestLocants) {
        return numbers;
    }

    /**
     * Completes candidates that have no numbering yet, from what the modifiers need located.
     */
    int[][][] addMissingNumbering(int[][][] numbers, Modifiers modifiers) {
        return numbers;
    }

    /**
     * Whether the skeleton is a ring system (a fused one: furo[3,2-b]pyridine).
     */
    boolean cyclic() {
        return originalMolecule != null && originalMolecule.getSSSR().length > 0;
    }

    boolean ignoreHeteroAtoms() {
        return false;
    }

    boolean hasRetainedName() {
        return false;
    }

    boolean hasSaturatedBase() {
        return false;
    }

    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        return heteroAtoms.length > 1;
    }

    /**
     * Name of the bare skeleton with the given numbering.
     */
    String nameDescriptor(int[] descriptor, int[] numbering, boolean firstOrder, boolean spiro) {
        return Chem.carbonChainName(getAtomCount());
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean firstOrder, boolean spiro, boolean asSubstituent) {
        return nameDescriptor(descriptor, numbering, firstOrder, spiro);
    }

    /**
     * Writes the hetero atom part of the name (replacement prefixes like "oxa") before the
     * skeleton name.
     */
    void namePrefix(int[] descriptor, int[] numbering, boolean firstOrder, boolean spiro,
                    boolean hasSubstituentNames, StringBuffer sb) {
        if (ignoreHeteroAtoms() || !HeteroAnalyser.hasHeteroAtoms(originalMolecule)) {
            return;
        }
        sb.append(new HeteroAnalyser(this).print(descriptor, numbering));
    }

    /**
     * Makes the given atom the free valence of the part, bonded to its parent by a bond of the
     * given order (yl, ylidene, ylidyne).
     */
    void setRadical(MolAtom atom, int bondType) {
        radical = atom;
        int index = originalMolecule.indexOf(atom);
        int t = bondType >= 1 && bondType < Chem.substituentEnding.length ? bondType : 1;
        modifiers.setEnding(index, Chem.substituentEnding[t]);
    }

    private int[][][] candidates() {
        int[][][] numbers = recognize();
        if (numbers == null) {
            return null;
        }
        // the hetero atoms are numbered first (pyridine), then what the modifiers locate
        numbers = addMissingNumbering(numbers, null, false);
        if (cyclic() && numbers.length > 1 && numbers[0][1] != null
                && HeteroAnalyser.hasHeteroAtoms(originalMolecule)) {
            // lowest locants to the hetero atoms before any modifier (1,2-oxazole)
            numbers = HeteroAnalyser.bestHeteroResults(originalMolecule, numbers);
        }
        numbers = addMissingNumbering(numbers, modifiers);
        if (numbers.length == 1 && numbers[0][1] == null) {
            // nothing to locate (cyclohexane): the atoms in their order
            numbers = new int[][][] {{numbers[0][0], recognizeDefault()}};
        }
        return numbers;
    }

    private int[] recognizeDefault() {
        int n = getAtomCount();
        int[] numbering = new int[n];
        for (int i = 0; i < n; i++) {
            numbering[i] = i + 1;
        }
        return numbering;
    }

    /**
     * The possible {descriptor, numbering} pairs of the part; with useModifiers only those
     * preferred by the lowest locant rules of the modifiers.
     */
    int[][][] bestNumberings(boolean useModifiers) {
        analyse();
        int[][][] numbers = candidates();
        ArrayList<int[][]> best = new ArrayList<int[][]>();
        if (numbers == null) {
            return new int[0][][];
        }
        for (int[][] c : numbers) {
            if (c[1] == null) {
                continue;
            }
            if (!useModifiers || best.isEmpty()) {
                best.add(c);
                continue;
            }
            int cmp = modifiers.compare(c[1], best.get(0)[1]);
            if (cmp < 0) {
                best.clear();
                best.add(c);
            } else if (cmp == 0) {
                best.add(c);
            }
        }
        return best.toArray(new int[best.size()][][]);
    }

    /**
     * Chooses the numbering with the lowest locants and writes prefixes, skeleton name, multiple
     * bonds, suffixes and ending.
     */
    String getName() {
        analyse();
        int[][][] numbers = candidates();
        if (numbers == null || numbers.length == 0) {
            throw new IUPACNamer.Failure("No numbering for " + getClass().getSimpleName());
        }
        int[] descriptor = null;
        int[] numbering = null;
        for (int[][] c : numbers) {
            if (c[1] == null) {
                continue;
            }
            if (numbering == null || modifiers.compare(c[1], numbering) < 0) {
                descriptor = c[0];
                numbering = c[1];
            }
        }
        if (numbering == null) {
            throw new IUPACNamer.Failure("No numbering for " + getClass().getSimpleName());
        }
        StringBuffer sb = new StringBuffer();
        if (modifiers.printPrefix(numbering, primes, sb)) {
            return modifiers.getFullName(sb.toString());
        }
        // hetero atom locants of the parent itself: written with a dash, not bracketed as in a
        // fusion name; the visible (not spiro-hidden) hetero atoms
        StringBuffer hetero = new StringBuffer();
        namePrefix(descriptor, numbering, false, true, true, hetero);
        if (hetero.length() > 0 && Character.isDigit(hetero.charAt(0))) {
            Util.appendDash(sb);
        }
        sb.append(hetero);
        String skeleton = nameDescriptor(descriptor, numbering, true, false);
        // the multiple bonds replace the "ane" of the saturated name: prop-1-ene, buta-1,3-diene
        if (modifiers.numberOfBonds() > 0 && skeleton.endsWith("ane")) {
            skeleton = skeleton.substring(0, skeleton.length() - 3);
        }
        sb.append(skeleton);
        modifiers.printSuffix(numbering, primes, false, false, sb);
        return modifiers.getFullName(sb.toString());
    }
}
