/*
 * Builds the naming part for an acyclic chain of atoms by copying the chain atoms into a small
 * molecule of their own and turning the branches attached to them into substituents, suffix groups
 * or a radical ending held in the modifiers. The static create methods first try specialChain,
 * which turns a lone carbon with one simple branch into a suffix part, or an amine chain into a
 * group, and only otherwise construct a Chain; both paths set the result's owners to the shared
 * map passed in. The chain field holds positions in the copied molecule and may lose an end
 * position when a characteristic group absorbs that end carbon. recognize, nameDescriptor and
 * getName then turn those positions into locants and a parent name, with retained and traditional
 * names swapped in last.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A free chain.
 * 
 */
public class Chain extends SimplePart {
    /* The original atom indexes of the chain. */
    int[] chain;
    /**
     * Parts attached to the chain; the constructor finds each one's position by matching its root
     * against originalChain.
     */
    Part[] branches;

    /*
     * A copy of the exported molecule, for canonicalization. The order of the
     * atoms are different than the molecule being exported, so we have to keep
     * a map.
     */
    Molecule completeMolecule;
    /**
     * Indexed by atom index in completeMolecule; the constructor reads it to fill atomIndexMap for
     * each chain atom and leaves atomIndexMap alone when this is null.
     */
    int[] completeAtomIndexMap;
    /**
     * Chain atoms in order. The constructor holds the caller's atoms here while it resolves branch
     * and radical positions, then overwrites each entry with the matching atom of the copied
     * molecule; the array is the caller's own, so the caller sees the replacement too.
     */
    MolAtom[] originalChain;
    /**
     * Bond from the radical atom to the rest of the molecule, or null; when set, its bond type
     * picks the substituent ending.
     */
    MolBond rootBond;

    /*
     * Note: This attribute is not to be relied upon. The purpose of it is to
     * avoid finding the same name twice when trying to find the senior chain.
     * It will not be cleared after finding the senior chain, but copying this
     * Chain may reset this attribute.
     */
    private boolean isMonoRadical = false;

    /**
     * A null rootBond sets noRoot, which turns off the single-carbon shortcut in specialChain and
     * leaves only the amine check; otherwise a Chain is built without the yl suffix form.
     */
    static Part create(Molecule m, HashMap owners, int[] completeAtomIndexMap,
            MolAtom first, MolBond rootBond, MolAtom[] chain, Part[] branches,
            int[] atomIndexMap) {
        Part p = specialChain(m, owners, chain, branches, rootBond,
                rootBond == null);
        if (p == null) {
            p = new Chain(m, completeAtomIndexMap, owners, first, rootBond,
                    chain, branches, atomIndexMap, false);
        }
        p.owners = owners;
        return p;
    }

    /**
     * @param yl
     *            true: creates radical suffix, false: radical prefix or no
     *            radical
     */
    static Part create(Molecule m, HashMap owners, int[] completeAtomIndexMap,
            MolAtom root, MolAtom first, MolAtom[] chain, Part[] branches,
            boolean yl) {
        // The bond passed on runs from first to root, or is null when first is null; without a
        // root only the amine case can apply. A special part gets root set here, while the Chain
        // constructor sets root itself.
        Part p = specialChain(m, owners, chain, branches,
                first == null ? null : first.getBondTo(root), root == null);
        if (p != null) {
            p.root = root;
        } else {
            p = new Chain(m, completeAtomIndexMap, owners, root, first, chain,
                    branches, yl);
        }
        p.owners = owners;
        return p;
    }

    /**
     * @param noRoot
     *            only for amines
     */
    static Part specialChain(Molecule m, HashMap owners, MolAtom[] chain,
            Part[] branches, MolBond rootBond, boolean noRoot) {
        // Shortcut for a single carbon with exactly one branch and a root: a branch named "one"
        // makes the carbon a carbonyl suffix, and a non-complex branch whose name maps in
        // carboGroupName, e.g. "thione" to "carbothioyl", makes that suffix instead, registered
        // under the branch's radical atom.
        if (chain.length == 1 && chain[0].getAtno() == 6 && branches != null
                && branches.length == 1 && !noRoot) {
            Part p = branches[0];
            String name = null;
            // A branch whose name cannot be built throws; it is treated as having no name, so the
            // code falls through to the amine check.
            try {
                name = p.getName();
            } catch (RuntimeException e) {
                // ignore
            }
            if (name != null) {
                if (name.equals("one")) {
                    Suffix suffix = new Suffix(m, chain[0], "carbonyl");
                    owners.put(SubmoleculeBuilder.originalAtom(chain[0]),
                            suffix);
                    return suffix;
                }
                String newName;
                if ((newName = carboGroupName(name)) != null && !p.complex()) {
                    Suffix suffix = new Suffix(m, chain[0], newName);
                    owners
                            .put(
                                    SubmoleculeBuilder
                                            .originalAtom(((CharacteristicGroup) p).radical),
                                    suffix);
                    return suffix;
                }
            }
        }

        // An amine chain becomes a SimpleGroup on its first atom that carries every branch as a
        // substituent; a null result tells the callers to build an ordinary Chain.
        if (Acyclic.isAmine(chain)) {
            CharacteristicGroup group = new SimpleGroup(rootBond, chain[0]);
            group.originalMolecule = m;
            owners.put(SubmoleculeBuilder.originalAtom(chain[0]), group);
            group.addSubstituents(branches);
            return group;
        }

        return null;
    }

    /**
     * Maps the name of a one-carbon branch to the carbo-prefixed group name that replaces it, or
     * returns null when no mapping exists.
     */
    private static String carboGroupName(String name) {
        if (name == "thione") {
            return "carbothioyl";
        } else if (name == "selone") {
            return "carboselenoyl";
        } else if (name == "tellone") {
            return "carbotelluroyl";
        } else if (name == "imine") {
            return "carboximidoyl";
        } else if (name == "hydrazinylidene") {
            return "carbohydrazonoyl";
        } else {
            return null;
        }
    }

    /**
     * Creates a chain from the existing molecule. Must not have branches or a
     * radical connection point. The whole molecule will be the chain itself.
     * Not to be used by {@link SubmoleculeBuilder}, where branches and a
     * radical are expected.
     */
    Chain(Molecule m) {
        // No branches, radical or builder data are involved; the order comes only from walking the
        // molecule in findChain, which throws if the molecule is not an unbranched path.
        super(m);
        this.chain = findChain();
    }

    private Chain(Molecule m, int[] completeAtomIndexMap, HashMap owners,
            MolAtom root, MolAtom first, MolAtom[] chain, Part[] branches,
            boolean yl) {
        // The root bond is derived from root to first and no atomIndexMap is passed on; first
        // becomes the radical, while this.root is set to root afterwards.
        this(m, completeAtomIndexMap, owners, first, root == null ? null : root
                .getBondTo(first), chain, branches, null, yl);
        this.root = root;
    }

    /**
     * @param yl
     *            true: creates radical suffix, false: radical prefix or no
     *            radical
     */
    private Chain(Molecule completeMolecule, int[] completeAtomIndexMap,
            HashMap owners, MolAtom radical, MolBond rootBond,
            MolAtom[] chain, Part[] branches, int[] atomIndexMap, boolean yl) {

        // The copied molecule becomes originalMolecule with its atoms in chain order, so atom i of
        // the copy comes from chain[i].
        super(Chain.molecule(chain, completeMolecule, completeAtomIndexMap));

        this.owners = owners;

        if (completeAtomIndexMap != null) {
            this.completeAtomIndexMap = completeAtomIndexMap;
            this.atomIndexMap = new int[chain.length];
            for (int i = 0; i < chain.length; i++) {
                // atomIndexMap[i] holds the mapped index, in completeMolecule terms, of chain atom
                // i.
                this.atomIndexMap[i] = this.completeAtomIndexMap[completeMolecule
                        .indexOf(chain[i])];
            }
        }
        this.completeMolecule = completeMolecule;
        this.originalChain = chain;

        // Starts as the identity 0..n-1, e.g. [0,1,2] for three atoms, and is trimmed below when
        // an end carbon is eaten.
        this.chain = new int[this.originalChain.length]; // it may change
                                                            // with det. subst.
        for (int i = this.originalChain.length; --i >= 0;) {
            this.chain[i] = i;
        }

        this.branches = branches;
        this.rootBond = rootBond;

        // radical ending
        if (radical != null) {
            String ending;
            // With a root bond, the ending follows its bond type; otherwise it follows the free
            // valence, which is standard valence minus used valence plus charge, e.g. an uncharged
            // carbon with valence 3 gives 1, and a value outside 0..3 gives no ending.
            if (rootBond != null) {
                modifiers.setRootBond(rootBond, !yl);
                ending = Chem.substituentEnding[rootBond.getType()];
            } else {
                int freeValence = Chem.standardValence(radical.getAtno())
                        - radical.getValence() + radical.getCharge();
                if (0 <= freeValence && freeValence <= 3) {
                    ending = Chem.substituentEnding[freeValence];
                } else {
                    ending = null;
                }
            }
            // The ending is recorded at the radical's position in the chain.
            int rootIndex = Util.indexOf(radical, this.originalChain);
            modifiers.setEnding(rootIndex, ending);
        }

        // determine branch indexes and find suffixes
        if (branches != null) {
            IntVector branchIndexes = new IntVector();
            branchIndexes.setSize(branches.length);
            for (int i = branches.length; --i >= 0;) {
                // A branch root that is not a chain atom is mapped through atomIndexMap and looked
                // up again; a hit is stored as -1 - p, e.g. position 2 becomes -3.
                int p = Util.indexOf(branches[i].root, this.originalChain);
                if (p == -1) {
                    p = Util.indexOf(completeMolecule.getAtom(atomIndexMap[completeMolecule
                            .indexOf(branches[i].root)]),
                            this.originalChain);
                    if (p != -1) {
                        p = -1 - p;
                    }
                }
                branchIndexes.set(i, p);
            }

            // findSuffixGroup receives a mutable list, and branchArray is rebuilt from whatever
            // that list holds afterwards.
            ArrayList branchList = new ArrayList(Arrays.asList(branches));
            modifiers.findSuffixGroup(completeMolecule, branchIndexes,
                    branchList);
            Part[] branchArray = (Part[]) branchList.toArray(new Part[branchList
                    .size()]);

            // The positions kept after carbon eating are those from firstUsedAtom up to, but not
            // including, lastUsedAtom.
            int firstUsedAtom = 0;
            int lastUsedAtom = chain.length;

            // eat -CHO and make oxo group
            for (int i = branchArray.length; --i >= 0;) {
                Part b = branchArray[i];
                if (b != null && b instanceof CharacteristicGroup) {
                    CharacteristicGroup g = (CharacteristicGroup) b;
                    // For a group that eats its carbon root: a formyl that is not the suffix just
                    // becomes oxo; otherwise, when the carbon is a chain end, the group moves to
                    // the neighbouring chain atom and that end is dropped, e.g. on the last of
                    // four atoms it moves to index 2 and lastUsedAtom becomes 3. A middle carbon
                    // is left as it is.
                    if (g.eatCarbon && g.root.getAtno() == 6) {
                        if (g.prefixName == "formyl"
                                && !modifiers.isSuffix(g)) {
                            g.prefixName = "oxo";
                        } else {
                            if (g.root == this.originalChain[0]) {
                                firstUsedAtom = 1;
                                g.root = this.originalChain[1];
                                g.eatCarbon = false;
                                branchIndexes.set(i, Util.indexOf(g.root,
                                        this.originalChain));
                            } else if (g.root == this.originalChain[this.originalChain.length - 1]) {
                                lastUsedAtom = this.originalChain.length - 1;
                                g.root = this.originalChain[lastUsedAtom - 1];
                                g.eatCarbon = false;
                                branchIndexes.set(i, Util.indexOf(g.root,
                                        this.originalChain));
                            }
                        }
                    }
                }
            }
            // Trimming keeps the stored values, so four atoms with the first eaten give chain
            // [1,2,3], while originalChain still lists all four.
            if (firstUsedAtom != 0
                    || lastUsedAtom != this.originalChain.length) {
                int[] trimmedChain = new int[lastUsedAtom - firstUsedAtom];
                System.arraycopy(this.chain, firstUsedAtom, trimmedChain, 0,
                        lastUsedAtom - firstUsedAtom);
                this.chain = trimmedChain;
            }
            // add all other branches
            modifiers.addSubstituents(branchIndexes == null ? null
                    : branchIndexes.toArray(), branchArray);
        }

        // replace the original atoms with their copies in the chain molecule
        for (int i = 0; i < this.originalChain.length; i++) {
            // Atom i of the copied molecule corresponds to originalChain[i]; the radical is
            // swapped for its copy too, so later code works only with atoms of the chain molecule.
            MolAtom p = originalMolecule.getAtom(i);
            if (radical == this.originalChain[i]) {
                radical = p;
            }
            this.originalChain[i] = p;
        }

        // Runs after the swap, because getSingleMetalAtom reads the copied molecule and
        // originalAtom leads back to the source atom for its hydrogen count.
        handleHydrido();

        this.radical = radical;
    }

    /**
     * @return chain length
     */
    int length() {
        return this.chain.length;
    }

    /**
     * @return the atom if this chain is a metal hydride else null
     */
    private MolAtom getSingleMetalAtom() {
        // Checks the trimmed positions; only a single atom whose column is 3 to 12 of the periodic
        // table counts.
        if (this.chain.length != 1) {
            return null;
        }
        MolAtom atom = this.originalMolecule.getAtom(0);
        int col = MolAtom.getColumn(atom.getAtno());
        if (3 <= col && col <= 12) {
            return atom;
        } else {
            return null;
        }
    }

    /**
     * Adds hydrido branches if this chain contains only one hydrogenated metal
     * atom.
     */
    private void handleHydrido() {
        MolAtom metal = getSingleMetalAtom();
        if (metal == null) {
            return;
        }
        // Adds one hydrido prefix per hydrogen on the source atom, e.g. three prefixes for a metal
        // carrying three hydrogens.
        for (int i = Chem.getHCount(SubmoleculeBuilder.originalAtom(metal)); --i >= 0;) {
            modifiers.addPrefix("hydrido");
        }
    }

    int getSeniorityClass() {
        // A single metal hydride atom gets seniority class 0 instead of the superclass value.
        if (getSingleMetalAtom() != null) {
            return 0;
        }
        return super.getSeniorityClass();
    }

    /**
     * Clones each chain atom in order, links every clone to its source atom as both parent and
     * original, and joins consecutive clones with a new bond that copies the flags of the bond
     * between the source atoms; consecutive chain atoms are therefore expected to be bonded.
     */
    static Molecule molecule(MolAtom[] chain, Molecule m, int[] indexMap) {
        Molecule dest = new Molecule();
        for (int i = 0; i < chain.length; i++) {
            MolAtom atom = (MolAtom) chain[i].clone();

            // for submolecules to know which atoms they are based on
            SubmoleculeBuilder.setParentAtom(atom, chain[i]);
            SubmoleculeBuilder.setOriginalAtom(atom, chain[i]);
            dest.add(atom);
            if (i > 0) {
                MolBond bond = chain[i - 1].getBondTo(chain[i]);
                dest.add(new MolBond(dest.getAtom(i - 1), atom, bond
                        .getFlags()));
            }
        }

        return dest;
    }

    /**
     * A single atom needs a locant only if it is a carbon with an amide ending, and a chain of
     * three or more positions always needs locants.
     */
    boolean needsLocants() {
        if (this.chain.length == 1) {
            if (this.originalChain[0].getAtno() == 6) {
                if (this.modifiers.getEnding() == "amide") {
                    return true;
                }
            }
            return false;
        }
        if (this.chain.length > 2) {
            return true;
        }

        // if the ends are different there need to be locants
        if (this.originalChain[0].getAtno() != this.originalChain[1].getAtno()) {
            return true;
        }

        // Unless strictLocants is set, acetic acid is named without locants.
        if (!Options.strictLocants && isAceticAcid()) {
            return false;
        }

        int branchCount = this.modifiers.getNumberOfSubstituents();
        String ending = this.modifiers.getEnding();
        // An ending that starts with "yl" uses up one terminal hydrogen, which lowers the branch
        // count at which locants are needed.
        int yl = ending != null && ending.startsWith("yl") ? 1 : 0;

        // two substituents on two fully substituted atoms need no locants
        if (branchCount == 2 && yl == 0) {
            if (Chem.getHCount(SubmoleculeBuilder
                    .originalAtom(this.originalChain[0])) == 0
                    && Chem.getHCount(SubmoleculeBuilder
                            .originalAtom(this.originalChain[1])) == 0) {
                return false;
            }
        }

        // if the number of branches is greater than or equal to the number
        // of terminal hydrogen atoms
        return branchCount >= (yl != 0 ? 1 : 2);
    }

    /**
     * A free chain is every simple path in the molecule. This method returns
     * the chain that contains the first atom of the molecule, from one
     * terminal atom to the other.
     * 
     * @return the free chain as atom indices.
     */
    int[] findChain() {
        // Walks from atom 0 along unused neighbours to one terminal atom, then walks from atom 0
        // the other way while filling the array from the back, so the result lists atom indexes
        // from one end to the other.
        int length = this.originalMolecule.getAtomCount();
        int[] chain = new int[length];

        // single atom
        if (length == 1) {
            // A lone atom gives [0].
            return chain;
        }

        boolean[] inChain = new boolean[length];

        // start with the first atom and walk to a terminal atom in one
        // direction, then in the other
        int index = 0;
        MolAtom start = this.originalMolecule.getAtom(index);

        MolAtom last = start;
        int chainLength = 0;
        chain[chainLength++] = index;
        inChain[index] = true;

        // The condition keeps going at atom 0 even when it has a single bond and stops at the
        // first later atom with at most one bond; an atom with bonds but no unused neighbour, as
        // in a ring, fails.
        outer: while (!(chainLength != 1 && last.getBondCount() <= 1)) {
            for (int i = last.getBondCount(); --i >= 0;) {
                MolAtom atom = last.getLigand(i);
                index = this.originalMolecule.indexOf(atom);
                if (!inChain[index]) {
                    last = atom;
                    inChain[index] = true;
                    chain[chainLength++] = index;
                    continue outer;
                }
            }
            throw new IUPACNamer.Failure("Not a chain");
        }

        // move the part found so far to the end of the array and fill the
        // rest backwards while walking from the start atom the other way
        System.arraycopy(chain, 0, chain, this.originalMolecule.getAtomCount()
                - chainLength, chainLength);
        chainLength = this.originalMolecule.getAtomCount() - chainLength;

        last = start;
        // When atom 0 is terminal this loop does not run, and all slots must already be full.
        outer: while (last.getBondCount() > 1) {
            for (int i = last.getBondCount(); --i >= 0;) {
                MolAtom atom = last.getLigand(i);
                index = this.originalMolecule.indexOf(atom);
                if (!inChain[index]) {
                    last = atom;
                    inChain[index] = true;
                    chain[--chainLength] = index;
                    continue outer;
                }
            }
            throw new IUPACNamer.Failure("Not a chain");
        }
        // Unfilled slots mean some atoms lie off the walked path, as with a branch.
        if (chainLength != 0) {
            throw new IUPACNamer.Failure("Not a chain");
        }

        return chain;
    }

    /**
     * Numbers every chain position from both ends, e.g. chain [1,2,3] gives locants 1,2,3 and
     * reverse 3,2,1 at indexes 1..3. Both arrays are sized by completeMolecule's atom count,
     * unused entries stay 0, and each numbering is paired with a null.
     */
    int[][][] recognize() {
        int[] locants = new int[this.completeMolecule.getAtomCount()];
        int[] reverse = new int[locants.length];
        for (int i = this.chain.length; --i >= 0;) {
            locants[this.chain[i]] = i + 1;
            reverse[this.chain[i]] = this.chain.length - i;
        }
        return new int[][][] { { null, locants }, { null, reverse } };
    }

    /**
     * Single atoms and N–N chains are named without heteroatom handling; the inline note refers to
     * di(hetero)diazene and di(hetero)diazyne.
     */
    boolean ignoreHeteroAtoms() {
        if (this.chain.length == 1) {
            return true;
        } else if (isHydrazineFamily()) {
            return true; // di(hetero)diazene and di(hetero)diazyne
        } else {
            return false;
        }
    }

    /**
     * For N–N chains the bond order chooses hydrazine, diazene or diazyne in nameDescriptor
     * instead.
     */
    boolean ignoreBonds() {
        if (isHydrazineFamily()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An N–N chain gets a fixed name from its bond modifiers, checked in the order diazene, then
     * diazyne. A single atom is named by MonoNuclear, and once a yl ending has been seen,
     * isMonoRadical keeps the radical flag for later calls on this object. Longer chains use the
     * chain name for their length, or an empty stem when chain is true.
     */
    String nameDescriptor(int[] c, int[] r, boolean p, boolean chain) {

        if (isHydrazine()) {
            return "hydrazine";
        } else if (isDiazene()) {
            return "diazene";
        } else if (isDiazyne()) {
            return "diazyne";
        }

        if (this.chain.length == 1) {
            MolAtom atom = this.originalMolecule.getAtom(this.chain[0]);
            boolean yl = false;
            if (this.modifiers.getEnding() == "yl" || this.isMonoRadical) {
                yl = true;
                this.isMonoRadical = true;
            }
            return MonoNuclear.baseName(atom, this.modifiers, yl, true, false);
        }
        return (chain ? "" : Chem.carbonChainName(this.chain.length));
    }

    /**
     * Post-processes the built name: a single-atom name ending in a listed form takes the short
     * form, e.g. "trimethylsilanyl" becomes "trimethylsilyl"; after that, whole names are swapped
     * for retained names, or for traditional ones when that option is on.
     */
    String getName() {
        String name = super.getName();

        if (this.chain.length == 1) {
            for (int i = 0; i < retainedNames.length; i += 2) {
                String from = retainedNames[i];
                // The first matching pair wins, and the list order keeps "silanyl" from matching
                // "silanylium", which does not end with it.
                if (name.endsWith(from)) {
                    return name.substring(0, name.length() - from.length())
                            + retainedNames[i + 1];
                }
            }
        }

        if (name.equals("ethanedial")) {
            return "oxaldehyde";
        }

        if (name.equals("2-methylpropan-2-yl")) {
            return "tert-butyl";
        }

        if (Options.traditionalGroups) {
            if (name.equals("propan-2-yl")) {
                return "isopropyl";
            }
            if (name.equals("butan-2-yl")) {
                return "sec-butyl";
            }
        }

        // Only the bare name marks the part as not complex; a substituted name keeps its prefix
        // and swaps only the trailing phenylmethyl.
        if (name.equals("phenylmethyl")) {
            this.notComplex = true;
            return "benzyl";
        } else if (name.endsWith(")phenylmethyl")) {
            return name.substring(0, name.length()
                    - "phenylmethyl".length())
                    + "benzyl";
        }

        return name;
    }

    /**
     * Read two at a time: an ending to replace, followed by its replacement.
     */
    static final String[] retainedNames = { "silanyl", "silyl", "silanylium",
            "silylium", "germanyl", "germyl", "plumbanyl", "plumbyl",
            "stannanyl", "stannyl" };

    /**
     * Uses the untrimmed atoms, so a chain shortened by carbon eating is still judged by its full
     * length.
     */
    boolean isMethane() {
        return this.originalChain.length == 1 && this.originalChain[0].getAtno() == 6;
    }

    /**
     * True only for two carbons with exactly one suffix group, and only if that group's prefix
     * name is carboxy.
     */
    boolean isAceticAcid() {
        if (this.originalChain.length != 2) {
            return false;
        }
        if (this.originalChain[0].getAtno() != 6
                || this.originalChain[1].getAtno() != 6) {
            return false;
        }
        if (this.modifiers.suffixGroups == null
                || this.modifiers.suffixGroups.size() != 1) {
            return false;
        }
        return "carboxy".equals(this.modifiers.suffixGroup(0).prefixName);
    }

    boolean isAminoAcid() {
        return this.originalChain.length == 1
                && AminoAcid.isAminoAcid(this.originalChain[0]);
    }

    boolean isHydrazineFamily() {
        return this.originalChain.length == 2
                && this.originalChain[0].getAtno() == 7
                && this.originalChain[1].getAtno() == 7;
    }

    boolean isHydrazine() {
        // Hydrazine means neither double nor triple bond modifiers are present.
        return isHydrazineFamily() && this.modifiers.bonds2.size() == 0
                && this.modifiers.bonds3.size() == 0;
    }

    boolean isDiazene() {
        return isHydrazineFamily() && this.modifiers.bonds2.size() > 0;
    }

    boolean isDiazyne() {
        return isHydrazineFamily() && this.modifiers.bonds3.size() > 0;
    }

    boolean canHaveSuffix() {
        // A one-atom chain that isCoA accepts can take no suffix; every other chain defers to the
        // superclass.
        if (this.originalChain.length == 1 && Canonicalizer.isCoA(this.originalChain[0])) {
            return false;
        } else {
            return super.canHaveSuffix();
        }
    }
}
