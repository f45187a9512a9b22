package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Factory class for iterators of MoleculeGraph objects.
 * <P/>
 * Instantiates and uses in class filters for behavioral settings when iterating, like:
 * </br>
 * <li> explicit hydrogen atoms
 * <li> pseudo atoms
 * <li> multicenter atoms
 * <li> lone-pair atoms
 * <li> coordinate bonds
 * <li> bonds to multicenter.
 */
public class IteratorFactory {

    /**
     * Atom and bond flags are separate bit sets, so the same bit value means different things in
     * the two parameters. For example, 0x0001 means SKIP_EXPLICIT_H for atoms and
     * SKIP_COORDINATE_BONDS for bonds.
     */
    public static final int INCLUDE_ALL_BONDS = 0x0000;
    public static final int SKIP_COORDINATE_BONDS = 0x0001;
    public static final int SKIP_COVALENT_BONDS = 0x0002;
    /**
     * REPLACE_COORDINATE_BONDS hides coordinate bonds that touch a multicenter atom and makes the
     * bond iterators add generated bonds instead. That replacement does not happen when
     * SKIP_COORDINATE_BONDS is also set.
     */
    public static final int REPLACE_COORDINATE_BONDS = 0x0004;

    public static final int INCLUDE_ALL_ATOMS = 0x0000;
    public static final int SKIP_EXPLICIT_H = 0x0001;
    public static final int SKIP_MULTICENTER = 0x0002;
    public static final int SKIP_LONE_PAIR = 0x0004;
    public static final int SKIP_PSEUDO_ATOM = 0x0008;

    /**
     * This is the same value as INCLUDE_CHEMICAL_ATOMS. Explicit hydrogens are still iterated.
     */
    public static final int INCLUDE_CHEMICAL_ATOMS = SKIP_MULTICENTER | SKIP_LONE_PAIR |
            SKIP_PSEUDO_ATOM;
    public static final int INCLUDE_CHEMICAL_ATOMS_ONLY = SKIP_MULTICENTER | SKIP_LONE_PAIR |
            SKIP_PSEUDO_ATOM;

    private int bondRelatedBehavior = INCLUDE_ALL_BONDS;
    private int atomRelatedBehavior = INCLUDE_ALL_ATOMS;

    private Molecule molecule = null;

    //cached values
    private boolean skip_multicenter = false;
    private boolean skip_lone_pair = false;
    private boolean skip_explicit_h = false;
    private boolean skip_pseudo_atom = false;
    private boolean skip_coordinate_bond = false;
    private boolean skip_covalent_bond = false;
    /**
     * These cached flags are derived only in the three-argument constructor. The one-argument
     * constructor leaves them false, which matches the INCLUDE_ALL defaults.
     */
    private boolean replace_bonds_to_multicenter_with_secondary = false;

    /**
     * Instantiates a new iterator factory for finding atoms and bonds of the given molecule.
     *
     * @param molecule          the molecule
     * @param atomRelatedBehavior describes the behavior of the factory related to atoms. OR-ed values of the statics.
     * @param bondRelatedBehavior describes the behavior of the factory related to bonds. OR-ed values of the statics.
     */
    public IteratorFactory(Molecule molecule, int atomRelatedBehavior, int bondRelatedBehavior) {
        this.molecule = molecule;
        this.bondRelatedBehavior = bondRelatedBehavior;
        this.atomRelatedBehavior = atomRelatedBehavior;

        skip_multicenter = (this.atomRelatedBehavior & SKIP_MULTICENTER) != 0;
        skip_lone_pair = (this.atomRelatedBehavior & SKIP_LONE_PAIR) != 0;
        skip_explicit_h = (this.atomRelatedBehavior & SKIP_EXPLICIT_H) != 0;
        skip_pseudo_atom = (this.atomRelatedBehavior & SKIP_PSEUDO_ATOM) != 0;
        skip_coordinate_bond = (this.bondRelatedBehavior & SKIP_COORDINATE_BONDS) != 0;
        skip_covalent_bond = (this.bondRelatedBehavior & SKIP_COVALENT_BONDS) != 0;
        replace_bonds_to_multicenter_with_secondary = (this.bondRelatedBehavior & REPLACE_COORDINATE_BONDS) != 0;
    }

    /**
     * Instantiates a new iterator factory for finding atoms and bonds of the given molecule.
     *
     * @param molecule the molecule
     */
    public IteratorFactory(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Creates an atom iterator of the molecule.
     *
     * @return the atom iterator
     */
    public AtomIterator createAtomIterator() {
        return new AtomIterator();
    }

    /**
     * Creates a bond iterator of the molecule.
     *
     * @return the bond iterator
     */
    public BondIterator createBondIterator() {
        return new BondIterator();
    }

    /**
     * Creates an atom neighbours iterator for the given atom of the molecule.
     *
     * @param atom the atom, the neighbours of which this iterator iterates.
     * @return the atom neighbours iterator
     */
    public AtomNeighbourIterator createAtomNeighbourIterator(MolAtom atom) {
        return new AtomNeighbourIterator(atom);
    }

    /**
     * Creates a bond neighbours iterator for the given atom of the molecule.
     *
     * @param atom the atom the incident bonds of which this iterator iterates.
     * @return the bond neighbours iterator
     */
    public BondNeighbourIterator createBondNeighbourIterator(MolAtom atom) {
        return new BondNeighbourIterator(atom);
    }

    /**
     * Creates a molecule iterator for reaction components, if the wrapped molecule is an RxnMolecule.
     * The order of the molecules iterated is as follows
     * Reactants in the order they appear
     * Products in the order they appear
     * Agents in the order they appear
     *
     * @return the reaction component iterator
     */
    public RxnComponentIterator createRxnComponentIterator() {
        return new RxnComponentIterator();
    }

    /**
     * Creates a molecule iterator for Rgroup members, if the wrapped molecule is an RgMolecule.
     * The members are iterated Rgroup by Rgroup, in member order.
     *
     * @return the Rgroup member iterator
     */
    public RgComponentIterator createRgComponentIterator() {
        return new RgComponentIterator();
    }

    /**
     * Extra behavior of the factory. This method is used for filtering atoms from the iteration, while atomRelatedBehavior
     * or bondRelatedBehavior field from the constructor do not provide proper filters.
     * Normally is overridden, when atomRelatedBehavior or bondRelatedBehavior field from the constructor do not provide proper filters.
     * The default implementation always returns false.
     *
     * @param atom the atom to handle
     * @return </code>false</code> if this iterator may iterate the atom;
     *         <code>true</code>  if this iterator may not iterate the atom;
     */
    public boolean isExcludedAtom(MolAtom atom) {
        return false;
    }

    /**
     * Extra behavior of the factory. This method is used for filtering bonds from the iteration, while atomRelatedBehavior
     * or bondRelatedBehavior field from the constructor do not provide proper filters.
     * Normally is overridden, when atomRelatedBehavior or bondRelatedBehavior field from the constructor do not provide proper filters.
     * The default implementation always returns false.
     *
     * @param bond the bond to handle
     * @return </code>false</code> if this iterator may iterate the bond;
     *         <code>true</code>  if this iterator may not iterate the bond;
     */
    public boolean isExcludedBond(MolBond bond) {
        return false;
    }

    //
    // Utility methods
    //
    public int numberOfAtoms() {
        return numberOf(new AtomIterator());
    }

    public int numberOfBonds() {
        return numberOf(new BondIterator());
    }

    public int numberOfNeighbours(MolAtom atom) {
        return numberOf(new BondNeighbourIterator(atom));
    }

    private int numberOf(Iterator<?> it) {
        int count = 0;
        while (it.hasNext()) {
            it.next();
            count++;
        }
        return count;
    }

    // atomic number 137: multicenter atom, 130: lone pair
    private boolean isExcludedAtomPrivate(MolAtom atom) {
        // The flag checks are skipped entirely when no atom flag is set. The overridable
        // isExcludedAtom hook is always consulted, so subclasses can exclude atoms even with
        // INCLUDE_ALL_ATOMS.
        if (atomRelatedBehavior != INCLUDE_ALL_ATOMS) {
            if (skip_multicenter && atom.getAtno() == 137) {
                return true;
            }
            if (skip_pseudo_atom && atom.isPseudo()) {
                return true;
            }
            if (skip_lone_pair && atom.getAtno() == 130) {
                return true;
            }
            if (skip_explicit_h && atom.getAtno() == 1) {
                return true;
            }
        }
        return isExcludedAtom(atom);
    }

    private boolean isExcludedBondPrivate(MolBond bond) {
        if (bondRelatedBehavior != INCLUDE_ALL_BONDS) {
            if (skip_coordinate_bond && bond.isCoordinate()) {
                return true;
            }
            if (skip_covalent_bond && !bond.isCoordinate()) {
                return true;
            }
            // With replacement on, coordinate bonds to a multicenter atom (atno 137) are hidden
            // here. The generated secondary bonds, which have order 9, take their place.
            if (replace_bonds_to_multicenter_with_secondary && bond.isCoordinate() &&
                    (bond.getAtom1().getAtno() == 137 ||
                            bond.getAtom2().getAtno() == 137)) {
                return true;
            }
        }
        return isExcludedBond(bond);
    }

    //
    //ITERATORS
    //
    public class RgComponentIterator implements Iterator<Molecule> {
        private RgMolecule rgm = null;
        private int current_rgroup = 0;
        private int current_member = 0;
        private int rgroup_count = 0;

        public RgComponentIterator() {
            if (molecule instanceof RgMolecule) {
                rgm = (RgMolecule) molecule;
                rgroup_count = rgm.getRgroupCount();
            }
        }

        public boolean hasNext() {
            // hasNext() stops at the first R-group that has zero members, so any later R-groups
            // are never reached. rgm is touched only when rgroup_count > 0, which keeps a
            // non-RgMolecule from causing a null access.
            return (current_rgroup < rgroup_count &&
                    current_member < rgm.getRgroupMemberCount(current_rgroup));
        }

        /**
         * Unlike next(), this does not check hasNext(), so it must only be called while hasNext()
         * is true.
         */
        public Molecule nextComponent() {
            Molecule m = rgm.getRgroupMember(current_rgroup, current_member);
            current_member++;
            if (current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
                current_rgroup++;
                current_member = 0;
            }
            return m;
        }

        public Molecule next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Molecule m = rgm.getRgroupMember(current_rgroup, current_member);
            current_member++;
            if (current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
                current_rgroup++;
                current_member = 0;
            }
            return m;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    public class RxnComponentIterator
        implements Iterator<Molecule> {

        int index = 0;
        private int nr   =0;
        private int m    =0;
        private int n    =0;
        private RxnMolecule rxn = null;

        /**
         * The components are laid out on one index line: reactants in [0, nr), products in [nr, m)
         * and agents in [m, n). For example, with 2 reactants, 1 product and 1 agent, index 3 maps
         * to getAgent(3 - 3). For a non-reaction molecule n stays 0, so the iteration is empty.
         */
        public RxnComponentIterator() {
            if (molecule instanceof RxnMolecule) {
                rxn = (RxnMolecule) molecule;
                nr = rxn.getReactantCount();
                int np = rxn.getProductCount();
                int na = rxn.getAgentCount();
                m = nr+np;
                n = m + na;
            }
        }

        /**
         * This is the unchecked variant: past n it calls getAgent with an out-of-range index.
         */
        public Molecule nextComponent() {
            Molecule mm = null;

            if ( index < nr ) {
                mm = rxn.getReactant(index);
            } else if ( index < m ) {
                mm = rxn.getProduct(index-nr);
            } else {
                mm = rxn.getAgent(index-m);
            }
            index++;
            return mm;
        }

        public boolean hasNext() {
            return index < n;
        }

        public Molecule next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Molecule mm = null;
            if ( index < nr ) {
                mm = rxn.getReactant(index);
            } else if ( index < m ) {
                mm = rxn.getProduct(index-nr);
            } else {
                mm = rxn.getAgent(index-m);
            }
            index++;
            return mm;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    public abstract class NeighbourIterator<E> implements Iterator<E> {

        protected MolAtom atom = null;
        protected int currentBond = 0;

        /**
         * Secondary bonds are generated per iterator and come after the atom's real bonds. Indexes
         * at or beyond atom.getBondCount() refer to this list.
         */
        protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();

        public NeighbourIterator(MolAtom atom) {
            this.atom = atom;

            generateSecondaryBonds();

            // If the centre atom itself is excluded, the cursor is set to the end so the iteration
            // is empty. Otherwise the cursor starts at -1 and moves to the first bond that passes
            // both the bond filter and the neighbour filter.
            if (isExcludedAtomPrivate(atom)) {
                currentBond = getBondCount();
            } else {
                currentBond = nextBondIndex(currentBond - 1);
            }
        }

        private int getBondCount() {
            return atom.getBondCount() + secondaryBonds.size();
        }

        protected MolBond getBond(int index) {
            if (index < atom.getBondCount()) {
                return atom.getBond(index);
            } else {
                return secondaryBonds.get(index - atom.getBondCount());
            }
        }

        private void generateSecondaryBonds() {
            if (replace_bonds_to_multicenter_with_secondary &&
                    !skip_coordinate_bond) {

                // If the atom belongs to a multicenter Sgroup whose central atom has only
                // coordinate bonds, the atom gets order-9 bonds to the partners of those
                // coordinate bonds.
                MolAtom secondaryAtom = getSecondaryNeighbour(atom);
                if (secondaryAtom != null) {
                    MolAtom otherAtom;
                    for (int i = 0; i < secondaryAtom.getBondCount(); i++) {
                        if (secondaryAtom.getBond(i).isCoordinate()) {
                            otherAtom = secondaryAtom.getBond(i).getOtherAtom(secondaryAtom);
                            secondaryBonds.add(new MolBond(atom, otherAtom, 9));
                        }
                    }
                }

                MolAtom other;
                for (int i = 0; i < atom.getBondCount(); i++) {
                    MolBond b = atom.getBond(i);
                    if (b.isCoordinate()) {
                        other = b.getOtherAtom(atom);
                        // When a coordinate bond goes to a multicenter atom (atno 137), the atom
                        // gets one order-9 bond to each atom of that multicenter Sgroup.
                        // findContainingMulticenterSgroup is assumed to return non-null in this
                        // case.
                        if (other.getAtno() == 137) {
                            MulticenterSgroup sg = molecule.findContainingMulticenterSgroup(other);
                            for (int si = 0; si < sg.getAtomCount(); si++) {
                                secondaryBonds.add(new MolBond(sg.getAtom(si), atom, 9));
                            }
                        }
                    }
                }
            }
        }

        // returns the central atom of the multicenter Sgroup (type 14) containing the atom
        private MolAtom getSecondaryNeighbour(MolAtom at) {
            Sgroup smsg = molecule.findSmallestSgroupContaining(at);
            if (smsg != null && smsg.getType() == 14) {
                MulticenterSgroup msg = (MulticenterSgroup) smsg;
                MolAtom centralAtom = msg.getCentralAtom();

                if (centralAtom == null || centralAtom.getBondCount() <= 0 || msg.hasNonCoordinateBond()) {
                    return null;
                } else {
                    return centralAtom;
                }
            }
            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return currentBond < getBondCount();
        }

        protected int nextBondIndex(int index) {
            MolBond bnd;
            index++;
            while (index < getBondCount()) {
                bnd = getBond(index);
                if (!isExcludedBondPrivate(bnd) &&
                        !isExcludedAtomPrivate(bnd.getOtherAtom(atom))) {
                    break;
                }
                index++;
            }
            return index;
        }
    }

    public class AtomNeighbourIterator extends NeighbourIterator<MolAtom> {

        public AtomNeighbourIterator(MolAtom atom) {
            super(atom);
        }

        /**
         * This is the unchecked variant of next(). Calling it once hasNext() is false indexes past
         * the bonds.
         */
        public MolAtom nextAtom() {
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret).getOtherAtom(atom);
        }

        public MolAtom next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret).getOtherAtom(atom);
        }
    }


    public class BondNeighbourIterator extends NeighbourIterator<MolBond> {

        public BondNeighbourIterator(MolAtom atom) {
            super(atom);
        }

        /**
         * This is the unchecked variant of next(). Calling it once hasNext() is false indexes past
         * the bonds.
         */
        public MolBond nextBond() {
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret);
        }

        public MolBond next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret);
        }
    }


    public class AtomIterator implements Iterator<MolAtom> {
        int currentAtom = 0;

        public AtomIterator() {
            // Starting from -1 lets nextAtomIndex find index 0 itself if that atom is not
            // excluded. The cursor always points at the next atom to return, or at getAtomCount()
            // when the iteration is done.
            currentAtom = nextAtomIndex(currentAtom - 1);
        }

        public boolean hasNext() {
            return currentAtom < molecule.getAtomCount();
        }

        private int nextAtomIndex(int ind) {
            ind++;
            while (ind < molecule.getAtomCount() && isExcludedAtomPrivate(molecule.getAtom(ind))) {
                ind++;
            }
            return ind;
        }

        /**
         * This is the unchecked variant of next(). Past the end, getAtom is called with an
         * out-of-range index.
         */
        public MolAtom nextAtom() {
            int ret = currentAtom;
            currentAtom = nextAtomIndex(currentAtom);
            return molecule.getAtom(ret);
        }

        public MolAtom next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int ret = currentAtom;
            currentAtom = nextAtomIndex(currentAtom);
            return molecule.getAtom(ret);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public class BondIterator implements Iterator<MolBond> {

        protected int currentBond = 0;
        protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();

        public BondIterator() {
            generateSecondaryBonds();
            // Starting from -1 lets the first bond be returned if it passes. Generated bonds are
            // indexed after molecule.getBondCount().
            currentBond = nextBondIndex(currentBond - 1);
        }

        private int getBondCount() {
            return molecule.getBondCount() + secondaryBonds.size();
        }

        protected MolBond getBond(int index) {
            if (index < molecule.getBondCount()) {
                return molecule.getBond(index);
            } else {
                return secondaryBonds.get(index - molecule.getBondCount());
            }
        }

        private void generateSecondaryBonds() {
            if (replace_bonds_to_multicenter_with_secondary &&
                    !skip_coordinate_bond) {

                MolBond bnd;
                MolAtom b1;
                MolAtom b2;
                for (int i = 0; i < molecule.getBondCount(); i++) {
                    bnd = molecule.getBond(i);

                    if (bnd.isCoordinate()) {
                        b1 = bnd.getAtom1();
                        b2 = bnd.getAtom2();

                        // Each coordinate bond with a multicenter end expands into order-9 bonds
                        // to every atom of the Sgroup. When both ends are multicenter, it expands
                        // into the full cross product. For example, Sgroups of 3 and 2 atoms give
                        // 6 bonds.
                        if (b1.getAtno() == 137 ||
                                b2.getAtno() == 137) {
                            if (b1.getAtno() == 137 &&
                                    b2.getAtno() == 137) {
                                //generate all
                                MulticenterSgroup sg1 = molecule.findContainingMulticenterSgroup(b1);
                                MulticenterSgroup sg2 = molecule.findContainingMulticenterSgroup(b2);
                                for (int j = 0; j < sg1.getAtomCount(); j++) {
                                    for (int k = 0; k < sg2.getAtomCount(); k++) {
                                        secondaryBonds.add(new MolBond(sg1.getAtom(j), sg2.getAtom(k), 9));
                                    }
                                }
                            } else if (b1.getAtno() == 137) {
                                MulticenterSgroup sg1 = molecule.findContainingMulticenterSgroup(b1);
                                for (int j = 0; j < sg1.getAtomCount(); j++) {
                                    secondaryBonds.add(new MolBond(sg1.getAtom(j), b2, 9));
                                }
                            } else if (b2.getAtno() == 137) {
                                MulticenterSgroup sg1 = molecule.findContainingMulticenterSgroup(b2);
                                for (int j = 0; j < sg1.getAtomCount(); j++) {
                                    secondaryBonds.add(new MolBond(b1, sg1.getAtom(j), 9));
                                }
                            }
                        }
                    }
                }
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return currentBond < getBondCount();
        }

        private int nextBondIndex(int ind) {
            ind++;
            MolBond bnd;
            while (ind < getBondCount()) {
                bnd = getBond(ind);
                // A bond is returned only if the bond passes its filter and neither of its end
                // atoms is excluded.
                if (!isExcludedBondPrivate(bnd) && !isExcludedAtomPrivate(bnd.getAtom1()) && !isExcludedAtomPrivate(bnd.getAtom2())) {
                    break;
                }
                ind++;
            }
            return ind;
        }

        /**
         * This is the unchecked variant of next(). Calling it once hasNext() is false indexes past
         * the bonds.
         */
        public MolBond nextBond() {
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret);
        }

        public MolBond next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret);
        }
    }
}
