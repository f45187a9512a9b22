package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * A {@link beldetia.enumeration.ExpansionCounter} calculates the number of structures
 * represented by a Markush structure. The count is calculated from an expansion graph
 * built over the variable parts of the structure (R-groups, link nodes, repeating units,
 * bond lists and multicenter bonds). Depending on the size of the structure the count
 * can very easily reach very large numbers, therefore it is also available as a
 * {@link BigInteger} or as a String.
 * <p/>
 * First one has to create an {@link ExpansionCounter} object and set the Markush structure
 * with the {@link #setMolecule(beldetia.struc.Molecule)} method, then one can get the
 * number of generated structures with the {@link #countExpansions()} method, e.g. like this:</p>
 * <pre>
 * // load a Markush structure from a file
 * String filename = "markush.mol";
 * MolImporter reader = new MolImporter(filename);
 * Molecule markush = reader.read();
 *
 * // creates a new ExpansionCounter instance
 * ExpansionCounter counter = new ExpansionCounter();
 *
 * // sets the Markush structure
 * counter.setMolecule(markush);
 *
 * // calculate the number of structures represented by the Markush structure
 * long count = counter.countExpansions();
 * System.out.println("Expansion count: " + count);
 * </pre>
 *
 * @see beldetia.enumeration.ExpansionAlgorithm
 */
public class ExpansionCounter extends ExpansionHelper implements Licensable {
    private String licenseEnvironment = "";
    // property names in the expansionGraph
    private static final String MULTIPLICITY = "MULTIPLICITY";
    private static final String MINREP = "MINREP";
    private static final String MAXREP = "MAXREP";
    private static final String DEPTH = "DEPTH";
    private static final String MULTIBOND = "MULTIBOND";
    private static final String RGROUP_MEMBER_INDEX = "RGROUP_MEMBER_INDEX"; // rgroup member index
    private static final String ORIGINDEX = "origIndex";

    private Molecule origMol = null;
    private MoleculeGraph expansionGraph = null;
    private MolAtom expansionRoot = null;
    private int[] expansionSequence = null;
    private MultiBond[] multiBonds = null;
    private boolean approx = false;
    boolean anyQueryBond = false;

    // enumerate homology groups or not
    private boolean enumHomology = true;

    /**
     * Returns null when the structure is valid for enumeration; otherwise it returns the
     * validation message.
     */
    public static String getMarkushErrorMessage(Molecule molecule) {
        try {
            checkMarkushStructure(molecule);
        } catch (ExpansionException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Builds only the raw graph: it skips the license check and the pruning step, and any
     * structural problem is thrown as an ExpansionException.
     */
    public static void checkMarkushStructure(Molecule molecule) throws ExpansionException {
        ExpansionCounter counter = new ExpansionCounter();
        counter.setEnumerateHomology(false);
        counter.setMolecule(molecule);
        counter.createExpansionGraph0();
    }

    private MultiBond[] createMultiBonds(MoleculeGraph expansionGraph) throws ExpansionException {
        ArrayList list = new ArrayList();
        ArrayList processed = new ArrayList();
        MultiBond bond = null;
        for (int i = 0; i < multicenterSgroups.length; ++i) {
            MulticenterSgroup group = multicenterSgroups[i];
            MolAtom atom1 = group.getCentralAtom();
            if (ExpansionUtil.isMarkedAtom(atom1)) {
                // Looks at every bond of the multicenter central atom whose other end is marked.
                // Such a bond becomes a MultiBond with both ends stored as atom sets.
                for (int j = atom1.getBondCount() - 1; j >= 0; --j) {
                    MolBond rBond = atom1.getBond(j);
                    MolAtom atom2 = rBond.getOtherAtom(atom1);
                    if (ExpansionUtil.isMarkedAtom(atom2)) {
                        bond = null;
                        // the other end is the central atom of an already processed multicenter
                        if (atom2.getAtno() == 137) {
                            for (int k = processed.size() - 1; k >= 0; --k) {
                                MulticenterSgroup g = (MulticenterSgroup) processed.get(k);
                                if (g.getCentralAtom() == atom2) {
                                    bond = new MultiBond(group, g, rBond, expansionGraph);
                                    break;
                                }
                            }
                        } else {
                            bond = new MultiBond(group, atom2, rBond, expansionGraph);
                        }
                    }
                    // A bond of type 9 is left out of the list even when a MultiBond was built for
                    // it. Its constructor checks have still run, so it can still throw.
                    if (rBond.getType() != 9 && bond != null) {
                        list.add(bond);
                    }
                }
                processed.add(group);
            }
        }
        MultiBond[] ret = new MultiBond[list.size()];
        list.toArray(ret);
        return ret;
    }

    /**
     * Creates a new {@link beldetia.enumeration.ExpansionCounter} instance.
     */
    public ExpansionCounter() {
    }

    /**
     * Creates a new {@link beldetia.enumeration.ExpansionCounter} instance with the supplied {@link beldetia.struc.Molecule}.
     *
     * @param mol a Markush structure to be counted
     * @see #setMolecule(beldetia.struc.Molecule)
     */
    public ExpansionCounter(Molecule mol) {
        this(mol, null);
    }

    /**
     * Creates a new {@link beldetia.enumeration.ExpansionCounter} instance and set the {@link beldetia.struc.Molecule} representing
     * the user given substrate with an array of atom indexes representing the union atoms used in multicenter
     * and/or magic rings.
     *
     * @param mol          a Markush structure to be counted
     * @param unionIndexes an array of atom indexes representing union atoms or
     *                     null if not used
     * @see #setMolecule(beldetia.struc.Molecule)
     */
    public ExpansionCounter(Molecule mol, int[] unionIndexes) {
        setMolecule(mol, unionIndexes);
    }

    /**
     * Set the {@link beldetia.struc.Molecule} representing the user given substrate.
     * The {@link beldetia.enumeration.ExpansionCounter} clones an internal copy of the
     * supplied structure because the structure will be changed during the work.
     * All S-groups of the copy are expanded.
     *
     * @param mol a {@link beldetia.struc.Molecule} to be counted
     */
    public void setMolecule(Molecule mol) {
        setMolecule(mol, null);
    }

    /**
     * Set the {@link beldetia.struc.Molecule} representing the user given substrate with an array of atom indexes
     * representing the union atoms used in multicenter and/or magic rings.
     *
     * @param mol          a {@link beldetia.struc.Molecule} to be expanded
     * @param unionIndexes an array of atom indexes representing union atoms or
     *                     null if not used
     * @see #setMolecule(beldetia.struc.Molecule)
     */
    public void setMolecule(Molecule mol, int[] unionIndexes) {
        // Work on a clone because the copy is modified below: set sequences are reset and the
        // structure is expanded and converted. The caller's molecule is left untouched.
        mol = mol.cloneMolecule();
        mol.setGUIContracted(false);
        origMol = mol;
        // Set sequences are reset to 0 because the graph code uses set sequence values (1, 2, 4,
        // 5) as node and edge markers.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            mol.getAtom(i).setSetSeq(0);
        }
        for (int i = mol.getBondCount() - 1; i >= 0; --i) {
            mol.getBond(i).setSetSeq(0);
        }
        if (unionIndexes != null) {
            ExpansionUtil.markUnionAtoms(mol, unionIndexes);
        }
        // homology
        if (enumHomology && HomologyConstants.containsHomology(mol)) {
            HomologyConversionUtil hUtil = new HomologyConversionUtil(mol, true, false);
            mol = hUtil.getConvertedMol();
        }
        super.setMolecule(mol);
        // Clearing these forces the expansion graph to be rebuilt on the next count call, so it
        // never reflects an earlier molecule.
        expansionGraph = null;
        expansionRoot = null;
        expansionSequence = null;
    }

    protected void setApproximateCount(boolean isApprox) {
        approx = isApprox;
    }

    /**
     * Check if the markush structure enumeration will produce approximate count number.
     * Approximate count means that some of the unique combinations that the {@link ExpansionAlgorithm}
     * will generate, might represent the same structure.
     * <p/>
     * For example, multicenter atoms that can be repeated by link nodes make some
     * of the counted atom compositions repeated.
     *
     * @return true if the count might differ from the number of different structures,
     *         otherwise false
     */
    public boolean isApproximateCount() {
        if (approx) {
            return true;
        }
        // This must be called after a count; multiBonds is set during graph building, and each
        // approx flag is only set by countMultiplicity.
        for (int i = 0; i < multiBonds.length; ++i) {
            if (multiBonds[i].approx) {
                return true;
            }
        }
        return false;
    }

    public boolean isExpandable(MolAtom atom) {
        return ExpansionUtil.isMarkedAtom(atom) && super.isExpandable(atom);
    }

    /**
     * Checks whether a bond between two marked atoms should be used in the enumeration.
     *
     * @return true if bond is expandable
     */
    public boolean isExpandable(MolBond mapBond) {
        return ExpansionUtil.isMarkedAtom(mapBond.getAtom1()) && ExpansionUtil.isMarkedAtom(mapBond.getAtom2()) && super.isExpandable(mapBond);
    }

    public boolean isExpandable(RepeatingUnitSgroup sgroup) {
        return ExpansionUtil.isMarkedSgroup(sgroup) && super.isExpandable(sgroup);
    }

    public boolean isExpandableMultiBond(MolBond bond) {
        return ExpansionUtil.isMarkedAtom(bond.getAtom1()) && ExpansionUtil.isMarkedAtom(bond.getAtom2()) && super.isExpandableMultiBond(bond);
    }

    /**
     * Returns the number of decimal digits of
     * the possible unique enumeration count.
     *
     * @return the number of characters needed to represent the possible number of generated molecules
     */
    public int countExpansionsMagnitude() throws ExpansionException {
        // Counts the decimal digits of the exact count, so it never overflows; for example, 12345
        // gives 5.
        return countExpansionsString().length();
    }

    /**
     * Returns the number of unique structures that can be generated
     * as a String.
     *
     * @return the number of possible unique structures
     * @throws ExpansionException if the original structure is not suitable for enumeration or the original structure graph is not connected
     */
    public String countExpansionsString() throws ExpansionException {
        return countExpansionsLarge().toString();
    }

    /**
     * Returns the number of unique structures that can be generated as a
     * {@link BigInteger} instance.
     *
     * @return the total number of unique structures that can be generated
     * @throws ExpansionException if the original structure is not suitable for enumeration or
     *                            the original structure graph is not connected
     */
    public BigInteger countExpansionsLarge() throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }

        return countExpansionsLarge(expansionRoot);
    }

    /**
     * Returns the number of unique structures that can be generated by a specific
     * substituent position given by the rgroupNumber argument as a {@link BigInteger}
     * instance.
     *
     * @param rgroupNumber the atom index of the R-atom or link node
     * @return the possible number of combinations at the selected substitution position
     * @throws ExpansionException if the original structure is not suitable for enumeration or
     *                            the original structure graph is not connected
     */
    public BigInteger countExpansionsLarge(int rgroupNumber) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }

        return countExpansionsLarge(getAtomFromExpansionGraph(rgroupNumber));
    }

    /**
     * Returns the number of unique structures that can be generated by every rgroup
     * member nodes.
     *
     * @param atomIndex atom index of an R-atom
     * @return an array of number of combinations at every rgroup member, or null
     *         if the atom is not in the expansion graph
     * @throws ExpansionException if the original structure is not suitable for enumeration or
     *                            the original structure graph is not connected
     * @see #countExpansionsLarge(MolAtom)
     */
    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int atomIndex) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }

        MolAtom atom = getAtomFromExpansionGraph(atomIndex);
        if (atom == null) {
            return null;
        }

        ArrayList tmp = new ArrayList();
        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolBond bond = atom.getBond(i);
            // Only member edges (set sequence 1) that leave this atom are collected as R-group
            // members.
            if (bond.getAtom1() == atom && bond.getSetSeq() == 1) {
                tmp.add(bond.getAtom2());
            }
        }

        BigInteger[] ret = new BigInteger[tmp.size()];
        for (int i = 0; i < ret.length; i++) {
            MolAtom child = (MolAtom) tmp.get(i);
            // Each result is stored at the member's own index, not in bond order. This assumes the
            // member indexes are exactly 0 to n-1.
            ret[child.getQPropAsInt(RGROUP_MEMBER_INDEX)] = countExpansionsLarge(child);
        }

        return ret;
    }

    /**
     * Returns the number of unique structures that can be generated by a specific 
     * RepeatingUnit Sgroup given by the specified argument as a {@link BigInteger} instance.
     *
     * @param sgroupIndex the position number of a repeating unit
     * @return the possible number of combinations at the selected repeating unit
     * @throws ExpansionException if the original structure is not suitable for enumeration or
     *                            the original structure graph is not connected
     * @throws ExpansionException if the repeating unit is not found in the expansion graph
     */
    public BigInteger countRepUnitChildrenExpansionsLarge(int sgroupIndex) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }

        // mol is the copy made when the molecule was set, so the S-group index refers to that
        // copy, not to the caller's molecule.
        MolAtom atom = getAtomFromExpansionGraph(mol.getSgroup(sgroupIndex));
        if (atom == null) {
            throw new ExpansionException("RepeatingUnit not found in expansion graph.");
        }
        return countChildrenExpansionsLarge(atom);
    }

    /**
     * Returns the number of unique structures that can be generated by all dependent children
     * nodes at a specific position given by the atomIndex argument as a {@link BigInteger} instance.
     *
     * @param atomIndex the atom index position number
     * @return the possible number of combination of all dependent children nodes
     * @throws ExpansionException if the original structure is not suitable for enumeration or
     *                            the original structure graph is not connected
     * @throws ExpansionException if the atomIndex argument does not represent an atom of the expansion graph
     * @see #countChildrenExpansionsLarge(beldetia.struc.MolAtom)
     */
    public BigInteger countChildrenExpansionsLarge(int atomIndex) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }

        MolAtom atom = getAtomFromExpansionGraph(atomIndex);
        if (atom == null) {
            throw new ExpansionException("Atom: " + atomIndex + " not found in expansion graph.");
        }

        return countChildrenExpansionsLarge(atom);
    }

    /**
     * Returns the number of unique structures that can be generated from the specified 
     * expansion graph atom as a {@link BigInteger} instance.
     * The result is computed from the children expansion counts, then multiplied out
     * for repeating units and link nodes. The result is cached on the atom.
     *
     * @param atom atom from the expansion graph
     * @return the possible number of combination at the selected position, using the sub nodes
     */
    private BigInteger countExpansionsLarge(MolAtom atom) {
        // Cached multiplicity: the long counter stores a Long and this method stores a BigInteger.
        // Both are read here, so results cached by either counter are reused.
        Object multProp = atom.getQProp(MULTIPLICITY);
        if (multProp instanceof BigInteger) {
            return ((BigInteger) multProp);
        } else if (multProp != null) {
            return BigInteger.valueOf(((Long) multProp).longValue());
        }
        BigInteger multiplicity = BigInteger.ONE;
        // A set sequence of 4 marks a multicenter helper node; its count comes from the
        // MultiBond's atom ends, not from its children.
        if (atom.getSetSeq() == 4) {
            multiplicity = countMultiBondExpansionsLarge(atom);
        } else {
            multiplicity = countChildrenExpansionsLarge(atom);
            RepeatingUnitSgroup rnGroup = (RepeatingUnitSgroup) atom.getQProp("REPEATINGUNIT");
            if (rnGroup != null) {
                int crossingBondCount = rnGroup.findCrossingBonds().length;
                // The repeating-unit formula is only applied to units with 2 to 4 crossing bonds;
                // for any other count the children product is used as it stands.
                if (crossingBondCount > 1 && crossingBondCount <= 4) {
                    IntRange subscript = new IntRange(rnGroup.getSubscript());
                    // Caps the number of exponents taken from the subscript at 10, so open-ended
                    // subscripts give a finite count.
                    subscript.setMaxCount(10);
                    multiplicity = countRepeatingUnitMultiplicityLarge(multiplicity, subscript);
                }
            } else {
                // A value of -1 means the node has no link-node repetition range stored.
                int minRep = atom.getQPropAsInt(MINREP);
                if (minRep != -1) {
                    multiplicity = countLinkNodeMultiplicityLarge(multiplicity, minRep, atom.getQPropAsInt(MAXREP));
                }
            }
        }
        // Caching here also means shared children (OR members reached from several parents) are
        // computed only once.
        atom.setQProp(MULTIPLICITY, multiplicity);
        // Appends the multiplicity to the label so that exported graphs show it. Calling this
        // again on an uncached atom would append the text a second time.
        atom.setExtraLabel(atom.getExtraLabel() + " M: " + multiplicity);
        return multiplicity;
    }

    /**
     * Returns the children expansion count.
     * Children connected with a dependent (OR) connection are summed, the others (AND)
     * are multiplied. The final value is the product of the OR sum and the AND product,
     * or the AND product alone if there is no OR child.
     * If the argument atom does not have child than 1 will be returned (or the list size for
     * atom lists).
     *
     * @param parent parent atom from the expansion graph
     * @return the possible number of combination using children nodes
     */
    private BigInteger countChildrenExpansionsLarge(MolAtom parent) {
        BigInteger multOR = BigInteger.ZERO;
        // An atom-list node (atomic number 128) starts from its list length, so a list of 3
        // elements multiplies the result by 3.
        BigInteger multAND = parent.getAtno() == 128 ? BigInteger.valueOf(parent.getList().length) : BigInteger.ONE;
        for (int i = parent.getBondCount() - 1; i >= 0; --i) {
            MolBond b = parent.getBond(i);
            if (b.getAtom1() == parent) {
                BigInteger childMult = countExpansionsLarge(b.getAtom2());
                // Set sequence 1 marks the alternative (R-group member) edges; these are summed,
                // while every other edge is independent and is multiplied in.
                if (b.getSetSeq() == 1) {
                    multOR = multOR.add(childMult);
                } else {
                    multAND = multAND.multiply(childMult);
                }
            }
        }
        // A zero OR sum means there is no alternative child, so it must not zero out the product.
        // For example, members 2 + 3 with AND product 4 give 20.
        return multOR.equals(BigInteger.ZERO) ? multAND : multOR.multiply(multAND);
    }

    private BigInteger countMultiBondExpansionsLarge(MolAtom atom) {
        return BigInteger.valueOf(countMultiBondExpansions(atom));
    }

    /**
     * Returns the sum of <code>base^k</code> for k in [<code>minRep</code>...<code>maxRep</code>].
     *
     * @param base   the base value
     * @param minRep the lower bound of inclusive range
     * @param maxRep the upper bound of inclusive range
     * @return the number of combinations for a LinkNode evaluated on the number of combination of its children
     */
    private static BigInteger countLinkNodeMultiplicityLarge(BigInteger base, int minRep, int maxRep) {
        // A base of 1 would make the closed form below divide by zero; every repetition count then
        // adds exactly one, so the sum is the number of counts in the range. For example, min 1
        // and max 3 give 3.
        if (base.equals(BigInteger.ONE)) {
            return BigInteger.valueOf((maxRep - minRep) + 1);
        }

        // Geometric series closed form: (base^(max+1) - base^min) / (base - 1). For example, base
        // 2, min 1, max 3 gives (16 - 2) / 1 = 14 = 2 + 4 + 8. The division is always exact.
        return ((base.pow(maxRep + 1)).subtract(base.pow(minRep))).divide(base.subtract(BigInteger.ONE));
    }

    /**
     * Returns the sum of <code>base^k</code> for each k taken from
     * the <code>subscript</code> range.
     *
     * @param base      the base value
     * @param subscript a valid subscript range
     * @return the number of combinations for a repeating unit
     */
    private static BigInteger countRepeatingUnitMultiplicityLarge(BigInteger base, IntRange subscript) {
        if (base.equals(BigInteger.ONE)) {
            return BigInteger.valueOf(subscript.size());
        }

        BigInteger ret = BigInteger.ZERO;
        while (subscript.hasNext()) {
            int i = subscript.next();
            ret = ret.add(base.pow(i));
        }

        return ret;
    }

    ////////////////////////// long expansion counters //////////////////////////

    /**
     * Returns the number of unique structures that can be generated as long value.
     *
     * @return the number of possible unique structures
     * @throws ArithmeticOverflowException if the number of expansions is larger than <code>Long.MAX_VALUE</code>
     * @throws ExpansionException          if the original structure is not suitable for enumeration or the original structure graph is not connected
     */
    public long countExpansions() throws ExpansionException, ArithmeticOverflowException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }

        return countExpansions(expansionRoot);
    }

    /**
     * Returns the number of unique structures that can be generated from the specified
     * expansion graph atom as long value.
     * The result is computed from the children expansion counts, then multiplied out
     * for repeating units and link nodes. The result is cached on the atom.
     *
     * @param atom atom from the expansion graph
     * @return the possible number of combination using children nodes
     * @throws ArithmeticOverflowException if the number of expansions is larger than <code>Long.MAX_VALUE</code>
     */
    private long countExpansions(MolAtom atom) {
        Object multProp = atom.getQProp(MULTIPLICITY);
        if (multProp instanceof BigInteger) {
            // A BigInteger in the cache means an earlier large count found the value did not fit
            // in a long. Reporting overflow at once avoids a ClassCastException.
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow)");
        } else if (multProp != null) {
            return ((Long) multProp).longValue();
        }
        long multiplicity = 1L;
        if (atom.getSetSeq() == 4) {
            multiplicity = countMultiBondExpansions(atom);
        } else {
            multiplicity = countChildrenExpansions(atom);
            RepeatingUnitSgroup rnGroup = (RepeatingUnitSgroup) atom.getQProp("REPEATINGUNIT");
            if (rnGroup != null) {
                int crossingBondCount = rnGroup.findCrossingBonds().length;
                if (crossingBondCount > 1 && crossingBondCount <= 4) {
                    IntRange subscript = new IntRange(rnGroup.getSubscript());
                    subscript.setMaxCount(10);
                    multiplicity = countRepeatingUnitMultiplicity(multiplicity, subscript);
                }
            } else {
                int minRep = atom.getQPropAsInt(MINREP);
                if (minRep != -1) {
                    multiplicity = countLinkNodeMultiplicity(multiplicity, minRep, atom.getQPropAsInt(MAXREP));
                }
            }
        }
        // Stored as a Long so that the BigInteger counter can read it back through its Long
        // branch.
        atom.setQProp(MULTIPLICITY, new Long(multiplicity));
        atom.setExtraLabel(atom.getExtraLabel() + " M: " + multiplicity);
        return multiplicity;
    }

    /**
     * Returns the children expansion count.
     * Children connected with a dependent (OR) connection are summed, the others (AND)
     * are multiplied. The final value is the product of the OR sum and the AND product,
     * or the AND product alone if there is no OR child.
     * If the argument atom does not have child than 1 will be returned (or the list size for
     * atom lists).
     *
     * @param parent parent atom from the expansion graph
     * @return the possible number of combination using children nodes
     */
    private long countChildrenExpansions(MolAtom parent) {
        long multOR = 0L;
        // An atom list contributes its length as a factor. Other nodes start from 1, so a
        // childless node counts as one structure.
        long multAND = parent.getAtno() == 128 ? parent.getList().length : 1L;
        for (int i = parent.getBondCount() - 1; i >= 0; --i) {
            MolBond b = parent.getBond(i);
            if (b.getAtom1() == parent) {
                long childMult = countExpansions(b.getAtom2());
                if (b.getSetSeq() == 1) {
                    checkAddition(multOR, childMult);
                    multOR += childMult;
                } else {
                    checkMultiplication(multAND, childMult);
                    multAND *= childMult;
                }
            }
        }

        long ret = multAND;
        // Zero means there were no OR children; multiplying by it would wrongly give zero.
        if (multOR != 0) {
            checkMultiplication(multOR, multAND);
            ret *= multOR;
        }
        return ret;
    }

    /**
     * Returns the number of all possible multi bond combination: the product of
     * the atom counts at the two ends of the multicenter bond.
     *
     * @param atom an expansion graph atom with a multi bond
     * @return the number of possible combination for multi atom bond
     */
    private long countMultiBondExpansions(MolAtom atom) {
        return ((MultiBond) atom.getQProp(MULTIBOND)).countMultiplicity();
    }

    /**
     * Returns the sum of <code>base^k</code> for k in [<code>minRep</code>...<code>maxRep</code>].
     *
     * @param base   the base value
     * @param minRep the lower bound of inclusive range
     * @param maxRep the upper bound of inclusive range
     * @return the number of combinations for a LinkNode evaluated on the number of combination of its children
     * @throws ArithmeticOverflowException if <code>base^(maxRep+1)</code> is larger than <code>Long.MAX_VALUE</code>
     */
    private static long countLinkNodeMultiplicity(long base, int minRep, int maxRep) {
        // A base of 1 would make the division below by zero; the result is the count of repetition
        // values, as in the BigInteger version.
        if (base == 1) {
            return (maxRep - minRep) + 1;
        }

        // ret starts at base and is multiplied maxRep more times, so it ends as base^(maxRep+1);
        // each step is checked because this is the largest term.
        long ret = base;
        for (int i = 0; i < maxRep; ++i) {
            checkMultiplication(ret, base);
            ret *= base;
        }

        // tmp becomes base^minRep, or base itself when minRep is 0 or 1. It is never larger than
        // ret, so its multiplications are not checked.
        long tmp = base;
        for (int i = 1; i < minRep; ++i) {
            tmp *= base;
        }

        // Same closed form as the BigInteger version. For example, base 3, min 2, max 3 gives (81
        // - 9) / 2 = 36 = 9 + 27.
        return (ret - tmp) / (base - 1);
    }

    /**
     * Returns the sum of <code>base^k</code> for each k taken from
     * the <code>subscript</code> range.
     *
     * @param base      the base value
     * @param subscript a valid subscript range
     * @return the number of combinations for a repeating unit
     * @throws ArithmeticOverflowException if the sum is larger than <code>Long.MAX_VALUE</code>
     */
    private static long countRepeatingUnitMultiplicity(long base, IntRange subscript) {
        if (base == 1) {
            return subscript.size();
        }

        // current holds base^k and is only multiplied up from the previous exponent, which relies
        // on the subscript range yielding exponents in ascending order.
        long ret = 0L;
        // Starting at 1 with pre 0 means an exponent of 0 adds base^0 = 1.
        long current = 1L;
        int pre = 0;
        while (subscript.hasNext()) {
            int k = subscript.next();
            for (int i = pre; i < k; ++i) {
                checkMultiplication(current, base);
                current *= base;
            }
            checkAddition(ret, current);
            ret += current;
            pre = k;
        }
        return ret;
    }

    private static void checkAddition(long a1, long a2) throws ArithmeticOverflowException {
        // This is tested before adding, so no wrapped sum is ever produced. The test is written as
        // a subtraction to avoid overflowing itself; it assumes a1 is not negative.
        if (a2 > Long.MAX_VALUE - a1) {
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow: " + a1 + " + " + a2 + ")");
        }
    }

    private static void checkMultiplication(long a1, long a2) throws ArithmeticOverflowException {
        // Multiplying by zero can't overflow, and the zero check also keeps the division from
        // failing. This is valid for non-negative operands only.
        if (a1 != 0 && a2 > Long.MAX_VALUE / a1) {
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow: " + a1 + " * " + a2 + ")");
        }
    }
    ////////////////////////// expansion graph generators //////////////////////////

    /**
     * Returns the full expansion graph represented by a {@link MoleculeGraph}.
     * The returned expansion graph can be used for information extraction rather
     * than generation all possible structures in one step.<br/>
     * The graph contains several types of nodes:
     * <ul>
     * <li>A root helper node.</li>
     * <li>A node represents an expandable node from the original structure.</li>
     * <li>A repeating unit in the graph is referred by a node that represent that S-group.</li>
     * <li>A bond list in the graph is represented by a helper node whose multiplicity
     * equals to the number of possible bond types in the list.</li>
     * <li>An R-group member is represented with a helper node.</li>
     * <li>A multicenter bond is represented with a helper node.</li>
     * </ul>
     * Indirect dependencies are removed from the graph and every node gets a depth.
     *
     * @return the expansion graph of the underlying structure
     * @throws ExpansionException if the original structure is not suitable for enumeration or the original structure graph is not connected
     */
    public MoleculeGraph createExpansionGraph() throws ExpansionException {
        // The license is checked only on this public path; the raw graph built for validation
        // skips it.
        checkLicense();

        createExpansionGraph0();
        // Pruning must follow graph creation because it walks expansionSequence, which is computed
        // at the end of createExpansionGraph0.
        removeIndirectDependencies();

        return expansionGraph;
    }

    private void createExpansionGraph0() throws ExpansionException {
        MoleculeGraph g = super.createExpansionGraph();
        expansionGraph = new Molecule();
        for (int i = 0, n = g.getAtomCount(); i < n; ++i) {
            MolAtom a = g.getAtom(i);
            MolAtom clone = (MolAtom) a.clone();
            // expansionRoot points into the base graph g until this point; afterwards it points
            // into the cloned graph that every count uses.
            if (expansionRoot == a) {
                // the root is replaced by its clone
                expansionRoot = clone;
            } else if (clone.isLinkNode()) {
                int min = clone.getMinRepetitions();
                int max = clone.getMaxRepetitions();
                // A cloned link node is turned into a plain repetition marker: its outer atoms are
                // cleared and its repetition limit is set to 1. The real range is kept in MINREP
                // and MAXREP for the count.
                clone.setSetSeq(5);
                clone.setLinkNodeOuterAtom(0, -1);
                clone.setLinkNodeOuterAtom(1, -1);
                clone.setMaxRepetitions(1);
                clone.setQProp(MINREP, min);
                clone.setQProp(MAXREP, max);
                clone.setQProp(ORIGINDEX, mol.indexOf(a));
                clone.setExtraLabel("link: " + min + " - " + max);
            } else if (clone.getAtno() == 134) {
                clone.setQProp(ORIGINDEX, mol.indexOf(a));
            } else if (clone.getSetSeq() == 4) {
                ((MultiBond) clone.getQProp(MULTIBOND)).setHelper(clone);
            }
            expansionGraph.add(clone);
        }
        // Atoms were added in the same order, so indexes in g map directly to atoms of the clone.
        for (int i = g.getBondCount() - 1; i >= 0; --i) {
            MolBond b = g.getBond(i);
            MolAtom a1 = b.getAtom1(); // parent
            MolAtom a2 = b.getAtom2(); // child
            MolAtom atom1 = expansionGraph.getAtom(g.indexOf(a1));
            MolAtom atom2 = expansionGraph.getAtom(g.indexOf(a2));
            expansionGraph.add(b.cloneBond(atom1, atom2));
        }
        expansionSequence = findExpansionSequence(expansionGraph, expansionGraph);
    }

    /**
     * Walks nodes in sequence order from the root. For each node, any non-member parent edge
     * coming from a shallower parent than the deepest parent is dropped. This leaves only the most
     * direct dependency, so a factor is not multiplied in twice.
     */
    private void removeIndirectDependencies() {
        ArrayList depList = new ArrayList();
        for (int i = 0; i < expansionSequence.length; ++i) { // go direction from root to leaves
            MolAtom child = expansionGraph.getAtom(expansionSequence[i]);
            int depth = -1;
            for (int j = child.getBondCount() - 1; j >= 0; --j) {
                MolBond b = child.getBond(j);
                if (b.getAtom2() == child) { // parent bond connection
                    // Parents appear earlier in the sequence, so their depth is already set. The
                    // root has no parent and gets depth 0.
                    depth = Math.max(b.getAtom1().getQPropAsInt(DEPTH), depth);
                    // Member edges (set sequence 1) are alternatives, not dependencies, so they
                    // are never removed.
                    if (b.getSetSeq() != 1) {
                        depList.add(b);
                    }
                }
            }
            for (int j = depList.size() - 1; j >= 0; --j) {
                MolBond b = (MolBond) depList.get(j);
                if (b.getAtom1().getQPropAsInt(DEPTH) < depth) {
                    expansionGraph.removeBond(b);
                }
            }
            depList.clear();
            child.setQProp(DEPTH, depth + 1);
            child.setExtraLabel(child.getExtraLabel() + "  D:" + (depth + 1));
        }
    }

    protected boolean areBondsIncluded() {
        return true;
    }

    protected void initExpansionGraph(MoleculeGraph expGraph) throws ExpansionException {
        super.initExpansionGraph(expGraph);

        // The root helper collects every independent variable part. Its children are multiplied
        // together to give the total count.
        MolAtom root = createHelperAtom(3);
        root.setExtraLabel("root");
        expansionRoot = root;
        expGraph.add(root);

        // add atoms
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = mol.getAtom(i);
            if (isExpandable(a)) {
                connect(expGraph, root, a);
            }
        }

        // add repunit nodes of the root structure
        Molecule parentMol = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup) {
                // Only repeating units of the root structure hang from the root; units inside
                // R-group members are reached through their member node.
                if (sgroup.getParentMolecule() == parentMol && isExpandable((RepeatingUnitSgroup) sgroup)) {
                    connect(expGraph, root, (MolAtom) helperTable.get(sgroup));
                }
            }
        }

        // add bond lists
        for (int i = mol.getBondCount() - 1; i >= 0; --i) {
            MolBond b = mol.getBond(i);
            if (isExpandable(b)) {
                addBondListExpansion(expGraph, root, b);
            }
        }

        // add multicenter bonds
        multiBonds = createMultiBonds(expGraph);
        for (int i = 0; i < multiBonds.length; ++i) {
            addMultiBondExpansion(expGraph, root, multiBonds[i]);
        }
    }

    protected void addRgroupMemberExpansion(MoleculeGraph expansionGraph, MolAtom root, Molecule member, int index) {
        // Each member gets one helper node shared through helperTable. It is expanded only once,
        // but it is linked as an alternative to every parent that reaches it.
        MolAtom atom = (MolAtom) helperTable.get(member);
        if (atom == null) {
            atom = createHelperAtom(1);
            atom.setExtraLabel("rgroup");
            atom.setQProp(RGROUP_MEMBER_INDEX, index);
            expansionGraph.add(atom);
            helperTable.put(member, atom);
            super.addRgroupMemberExpansion(expansionGraph, atom, member, index);
        }
        // Edge type 1 marks an OR alternative, so member counts are summed.
        connect(expansionGraph, root, atom, 1);
    }

    protected void addBondListExpansion(MoleculeGraph gMolecule, MolAtom parent, MolBond child) {
        connect(gMolecule, parent, getBondHelper(child, gMolecule));
    }

    private MolAtom getBondHelper(MolBond b, MoleculeGraph g) {
        MolAtom atom = (MolAtom) helperTable.get(b);
        if (atom == null) {
            atom = createHelperAtom(2);
            int m = getBondTypes(b).length;
            // A bond-list helper has a precomputed multiplicity, the number of bond types it can
            // take, so counting never recurses into it.
            atom.setQProp(MULTIPLICITY, new Long(m));
            atom.setExtraLabel("bond: " + m);
            g.add(atom);
            helperTable.put(b, atom);
        }
        return atom;
    }

    protected void addMultiBondExpansion(MoleculeGraph gMolecule, MolAtom root, MultiBond mb) {
        MolAtom helper = createHelperAtom(4);
        helper.setQProp(MULTIBOND, mb);
        gMolecule.add(helper);
        connect(gMolecule, root, helper);
        mb.setHelper(helper);
    }

    protected void addMultiBondExpansion(MoleculeGraph gMolecule, MolAtom parent, MolBond b) {
        MultiBond mb = getMultiBond(b);
        // Assumes the bond was turned into a MultiBond; a bond skipped by createMultiBonds gives
        // null here.
        connect(gMolecule, parent, mb.helper);
    }

    private MultiBond getMultiBond(MolBond rb) {
        for (int i = 0; i < multiBonds.length; ++i) {
            if (multiBonds[i].sourceBond == rb) {
                return multiBonds[i];
            }
        }
        return null;
    }

    private MolAtom getAtomFromExpansionGraph(int atomNumber) {
        for (int i = expansionGraph.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = expansionGraph.getAtom(i);
            // Only link nodes and R-atoms (atomic number 134) carry ORIGINDEX, so other atom
            // indexes are not found.
            if (atom.getQPropAsInt(ORIGINDEX) == atomNumber) {
                return atom;
            }
        }
        return null;
    }

    private MolAtom getAtomFromExpansionGraph(Sgroup sgroup) {
        for (int i = expansionGraph.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = expansionGraph.getAtom(i);
            if (atom.getQProp("REPEATINGUNIT") == sgroup) {
                return atom;
            }
        }
        return null;
    }

    public static void main(String args[]) throws Exception {
        ExpansionCounter counter = new ExpansionCounter();
        MolExporter exporter = new MolExporter(System.out, "mrv");
        MolImporter importer = new MolImporter(args[0]);
        Molecule mol = null;
        while ((mol = importer.read()) != null) {
            counter.setMolecule(mol);
            mol = (Molecule) counter.createExpansionGraph();
            String count = counter.countExpansionsString();
            mol.setProperty("COUNT", "" + count);
            System.err.println("count = " + count);
            exporter.write(mol);
        }
        importer.close();
        exporter.close();
    }

    private class MultiBond {
        int[] atomIndexes1 = null;
        int[] atomIndexes2 = null;

        MolBond sourceBond = null;
        MolAtom helper = null;
        MolAtom parent = null;
        boolean approx = false;

        MultiBond(MulticenterSgroup g1, MolAtom a2, MolBond b, MoleculeGraph g) throws ExpansionException {
            this(g1.getAtomArray(), new MolAtom[]{a2}, b, g);
        }

        MultiBond(MulticenterSgroup g1, MulticenterSgroup g2, MolBond b, MoleculeGraph g) throws ExpansionException {
            this(g1.getAtomArray(), g2.getAtomArray(), b, g);
        }

        MultiBond(MolAtom[] atomList1, MolAtom[] atomList2, MolBond b, MoleculeGraph g) throws ExpansionException {
            checkAtoms(atomList1);
            checkAtoms(atomList2);
            checkBond(b);

            sourceBond = b;
            atomIndexes1 = getAtomIndexes(atomList1, g);
            atomIndexes2 = getAtomIndexes(atomList2, g);
        }

        private void checkAtoms(MolAtom[] group) throws ExpansionException {
            // A single-atom end is not checked; only multicenter atom sets are checked for defined
            // R-atoms.
            if (group.length > 1) {
                for (int i = 0; i < group.length; ++i) {
                    checkAtom(group[i]);
                }
            }
        }

        private void checkAtom(MolAtom a) throws ExpansionException {
            if (a.getAtno() == 134 && rgmol != null && rgmol.findRgroupIndex(a.getRgroup()) != -1) {
                throw new ExpansionException("R-atom (union atom: " +
                        (union.indexOf(a) + 1) + ") in multicenter is not allowed.");
            }
        }

        private void checkBond(MolBond b) throws ExpansionException {
            MolAtom a = b.getAtom1();
            MolAtom ia = b.getAtom2();
            Molecule m = (Molecule) a.getParent();
            int idx = m.indexOf(a);
            int iidx = m.indexOf(ia);
            int bidx = m.indexOf(b);
            // The work is done on a clone so that cutting the bond and ungrouping S-groups leave
            // the structure unchanged.
            m = (Molecule) m.cloneMolecule();
            m.removeBond(bidx); // cut tmp
            for (int i = m.getSgroupCount() - 1; i >= 0; --i) {
                Sgroup sgroup = m.getSgroup(i);
                if (!(sgroup instanceof MulticenterSgroup)) {
                    m.ungroupSgroup(sgroup, 0);
                }
            }
            int fragMap[] = m.getFragIds();
            // After the bond is cut, its two ends must lie in separate fragments; otherwise the
            // bond would close a ring inside one fragment.
            if (fragMap[idx] == fragMap[iidx]) {
                throw new ExpansionException("Position variation / coordinate bond connects atoms in same fragment. Atoms: " +
                        (mol.indexOf(a) + 1) + ", " + (mol.indexOf(ia) + 1));
            }
        }

        private int[] getAtomIndexes(MolAtom[] atoms, MoleculeGraph graph) {
            int[] indexes = new int[atoms.length];
            for (int i = 0; i < atoms.length; ++i) {
                indexes[i] = graph.indexOf(atoms[i]);
            }
            return indexes;
        }

        void setHelper(MolAtom helper) {
            this.helper = helper;
        }

        long countMultiplicity() {
            // The helper's first ligand is taken as its parent in the graph. An atom that is that
            // parent counts as a single atom, not by its repetition maximum.
            parent = helper.getLigand(0);
            long f1 = countAtoms(atomIndexes1);
            long f2 = countAtoms(atomIndexes2);
            // When a link node repeats an atom of the set, f exceeds the set size. Some
            // combinations may then be the same structure, so the count is only approximate.
            approx = f1 > atomIndexes1.length || f2 > atomIndexes2.length;
            helper.setExtraLabel("multiBond: " + f1 + "x" + f2);
            // Not checked for overflow, unlike the other long products.
            return f1 * f2;
        }

        private long countAtoms(int[] indexes) {
            long ret = 0L;
            int minRep = -1;
            for (int i = 0; i < indexes.length; ++i) {
                if (indexes[i] == -1) {
                    // An index of -1 is an atom that is not in the expansion graph; it counts as
                    // one attachment position.
                    ret += 1L; // atom not in the expansion graph
                } else {
                    MolAtom a = expansionGraph.getAtom(indexes[i]);
                    minRep = a.getQPropAsInt(MINREP);
                    if (a == parent || minRep == -1) {
                        ret += 1L;
                    } else {
                        // A repeatable atom contributes one position per possible copy, up to its
                        // maximum repetition.
                        ret += (long) a.getQPropAsInt(MAXREP);
                    }
                }
            }
            return ret;
        }
    }


    public static class ArithmeticOverflowException extends ArithmeticException {
        public ArithmeticOverflowException() {
        }

        public ArithmeticOverflowException(String s) {
            super(s);
        }
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    /**
     * Checks if this object is licensed or not.
     *
     * @throws LicenseException if not
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin", licenseEnvironment);
    }

    int[] getBondTypes(MolBond b) {
        int type = b.getType();
        // With the anyQueryBond flag set, an "any" bond (type 0) is expanded into five concrete
        // bond types.
        if (anyQueryBond && type == 0) {
            return new int[]{1, 2, 3, 4, 9};
        }
        return BOND_TYPES[type];
    }

    /**
     * Enumerate or leave as atom list the homology groups.
     *
     * @param enumerate enumerate homology group(s) or not
     */
    public void setEnumerateHomology(boolean enumerate) {
        enumHomology = enumerate;
    }
}
