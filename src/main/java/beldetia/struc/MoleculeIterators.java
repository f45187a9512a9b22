package beldetia.struc;

/**
 * Adapters that expose Molecule and Smolecule structures through a shared atom and bond iteration
 * interface. When hydrogens are excluded, atoms of type 1 and lone pairs of type 130 are both
 * skipped.
 */
public class MoleculeIterators {

    // Atom type 130 marks a lone pair.
    private static int countLonePairs(Molecule mol) {
        // Counts atoms whose atno is 130, for example 2 in a molecule holding two lone pair pseudo
        // atoms. Filtered counts subtract this total.
        int result = 0;

        for (int i = 0; i < mol.getAtomCount(); i++) {
            result += mol.getAtom(i).getAtno() == 130 ? 1 : 0;
        }

        return result;
    }

    /**
     * Same lone pair count as the Molecule overload, but it reads the Smolecule atom type.
     */
    private static int countLonePairs(Smolecule mol) {
        int result = 0;

        for (int i = 0; i < mol.getAtomCount(); i++) {
            result += mol.getAtomType(i) == 130 ? 1 : 0;
        }

        return result;
    }

    /**
     * Counts atoms of type 1. For Smolecule this count stands in for the explicit hydrogen count
     * used by Molecule.
     */
    private static int countH(Smolecule mol) {
        int result = 0;

        for (int i = 0; i < mol.getAtomCount(); i++) {
            result += mol.getAtomType(i) == 1 ? 1 : 0;
        }

        return result;
    }

    /**
     * Each call returns a new, unbound iterator. One of its setMolecule methods must be called
     * before any other method, or the first access to mol fails.
     */
    public MoleculeAtomIterator getMoleculeAtomIterator() {
        return new MoleculeAtomIterator();
    }

    public MoleculeBondIterator getMoleculeBondIterator() {
        return new MoleculeBondIterator();
    }

    public SmoleculeAtomIterator getSmoleculeAtomIterator() {
        return new SmoleculeAtomIterator();
    }

    public SmoleculeBondIterator getSmoleculeBondIterator() {
        return new SmoleculeBondIterator();
    }

    public static interface MoleculeInterface {

        AtomIteratorInterface getAtomIterator(boolean includeH);

        BondIteratorInterface getBondIterator(boolean includeH);

        AtomPropertyInterface getAtomProperty();

        int getAtomCount(boolean includeH);

        int getBondCount(boolean includeH);
    }

    public static interface AtomPropertyInterface {

        /**
         * Sets the molecule for the iterator.
         *
         * @param mol molecule
         */
        void setMolecule(Object mol);

        /**
         * Returns the type of the atom (atno).
         *
         * @param i index of the atom
         * @return atom type
         */
        int getType(int i);

        /**
         * Returns the label of the atom.
         *
         * @param i index of the atom
         * @return atom label
         */
        String getLabel(int i);

        /**
         * Returns the charge of the atom.
         *
         * @param i index of the atom.
         * @return atom charge
         */
        float getCharge(int i);

        /**
         * Returns the B factor of the atom.
         *
         * @param i index of the atom
         * @return atom b factor
         */
        float getBFactor(int i);

        /**
         * Returns the partial charge of the atom.
         *
         * @param i index of the atom
         * @return atom partial charge
         * @throws Exception if the partial charge cannot be determined
         */
        float getPartialAtomCharge(int i) throws Exception;

        /**
         * Returns the assigned residue type of the atom.
         *
         * @param i index of the atom
         * @return assigned residue type
         */
        int getResidueTypeId(int i);

        /**
         * Returns the secondary structure type of the atom.
         *
         * @param i index of the atom
         * @return secondary structure type
         */
        int getSecondaryStructureType(int i);

        /**
         * Returns the x coordinate of the atom.
         *
         * @param i index of the atom
         * @return x coordinate
         */
        float getX(int i);

        /**
         * Returns the y coordinate of the atom.
         *
         * @param i index of the atom
         * @return y coordinate
         */
        float getY(int i);

        /**
         * Returns the z coordinate of the atom.
         *
         * @param i index of the atom
         * @return z coordinate
         */
        float getZ(int i);

    }

    /**
     * Atom index iteration over one structure. next returns the index it moved to, and the
     * per-atom getters read the atom at current().
     */
    public static interface AtomIteratorInterface {

        public static final int SECONDARY_NONE = 0;

        /*
         * Returns the number of models in the given iterator.
         */
        public int getModelCount();

        /*
         * Iterates to the given model.
         */
        public void setModel(int model);

        /*
         * Resets the iterator to the begin of the iteration.
         */
        public void reset();

        /*
         * Returns true if there are more atoms to iterate.
         */
        public boolean hasNext();

        /*
         * Steps the iterator and returns an atom index.
         */
        public int next();

        /*
         * Returns the index of the current atom, i.e. the atom it points to.
         */
        public int current();

        /*
         * Returns the number of atoms.
         */
        public int getCount();

        /*
         * Returns the index of the current atom.
         */
        public int getCurrentAtomId();

        /*
         * Returns the maximal index of atoms.
         */
        public int getMaxIndex();

        public int getAtomType();

        /*
         * Returns the number of neighbors of the current atom.
         */
        public int getNeighborCount();

        public String getResidueAtomLabel();

        /*
         * Returns the type of the secondary structure of the current atom.
         */
        public int getSecondaryStructureType();

        /*
         * Determines whether the two given atoms are in the same
         * (sub)structure.
         */
        public boolean sameResidue(int a, int b);

        public void getCoords(float[] xyz);

        public float getX();

        public float getY();

        public float getZ();

    }

    /**
     * Bond iteration. The getters take NEIGHBOR, ATOM1 or ATOM2 to choose which atom of the
     * current bond they describe.
     */
    public static interface BondIteratorInterface {

        public static final int NEIGHBOR = 0;
        public static final int ATOM1 = 1;
        public static final int ATOM2 = 2;

        /*
         * Returns the number of models in the given iterator.
         */
        public int getModelCount();

        /*
         * Iterates to the given model.
         */
        public void setModel(int model);

        /*
         * Resets the iterator to the first bond, i.e. to the begin of the iteration.
         */
        public void reset();

        /*
         * Returns false when the iteration has ended.
         */
        public boolean hasNext();

        /*
         * Iterates to the next bond.
         */
        public void next();

        /*
         * Returns the number of Bonds.
         */
        public int getCount();

        /*
         * Returns the atom type of one of the atoms.
         * type:
         *   NEIGHBOR=0
         *   ATOM1=1
         *   ATOM2=2
         */
        public int getAtomType(int type);

        public float getX(int type);

        public float getY(int type);

        public float getZ(int type);

        public int getBondType();

        public int getResidueType(int type);

        /*
         * Determines whether the two given atoms are in the same
         * (sub)structure.
         */
        public boolean sameResidue(int a, int b);

        /*
         * Returns the type of the secondary structure of the given atom.
         */
        public int getSecondaryStructureType(int type);

        public int getAtomIndex(int type);

    }

    /**
     * Molecule adapter implementation of the AtomIteratorInterface.
     */
    public class MoleculeAtomIterator implements AtomIteratorInterface {

        protected Molecule mol;
        protected int currentAtom;
        protected boolean includeH;

        private int lonePairCount;

        /**
         * currentAtom starts at -1, so the iterator is unusable until setMolecule or reset sets it
         * to 0.
         */
        public MoleculeAtomIterator() {
            this.mol = null;
            this.currentAtom = -1;
            this.includeH = true;
            this.lonePairCount = 0;
        }

        public void setMolecule(Molecule mol, boolean includeH) {
            this.mol = mol;
            this.includeH = includeH;
            this.currentAtom = 0;

            // The lone pair count is cached here. Changes to the molecule after this call make
            // getCount stale until setMolecule is called again.
            this.lonePairCount = countLonePairs(mol);
        }

        /**
         * Keeps the includeH flag from earlier calls, which is true by default.
         */
        public void setMolecule(Molecule mol) {
            this.mol = mol;
            this.currentAtom = 0;

            this.lonePairCount = countLonePairs(mol);
        }

        /**
         * Changing the flag does not reposition the iterator.
         */
        public void setIncludeH(boolean includeH) {
            this.includeH = includeH;
        }

        public int getModelCount() {
            return 1;
        }

        public void setModel(int model) {
        }

        public void reset() {
            currentAtom = 0;
        }

        /**
         * When hydrogens are excluded, this scans forward from currentAtom without moving it. It
         * reports true if any atom other than type 1 or 130 remains.
         */
        public boolean hasNext() {
            if (includeH) {
                return currentAtom < mol.getAtomCount();
            }

            for (int i = currentAtom; i < mol.getAtomCount(); i++) {
                int at = mol.getAtom(i).getAtno();
                if (at != 1 && at != 130) {
                    return true;
                }
            }

            return false;
        }

        /**
         * With includeH, this returns the current index and then advances, so the first call
         * returns 0. Without it, the index is advanced before the check, so atom 0 is never
         * returned. At the end it returns -1 and currentAtom equals the atom count.
         */
        public int next() {
            if (includeH) {
                return currentAtom++;
            }

            currentAtom++;
            while (currentAtom < mol.getAtomCount()) {
                int at = mol.getAtom(currentAtom).getAtno();
                if (at != 1 && at != 130) {
                    return currentAtom;
                } else {
                    currentAtom++;
                }
            }

            return -1;
        }

        public int current() {
            return currentAtom;
        }

        public int getCount() {
            // For example, 10 atoms with 3 explicit hydrogens and 1 lone pair give 6. The result
            // depends on getExplicitHcount agreeing with the type 1 atoms that are skipped.
            return includeH ? mol.getAtomCount() : mol.getAtomCount() - mol.getExplicitHcount() - lonePairCount;
        }

        public int getCurrentAtomId() {
            return currentAtom;
        }

        /**
         * Equals the atom count, so it is one past the last valid index.
         */
        public int getMaxIndex() {
            return mol.getAtomCount();
        }

        public int getAtomType() {
            return mol.getAtom(currentAtom).getAtno();
        }

        public int getNeighborCount() {
            return mol.getAtom(currentAtom).getBondCount();
        }

        /**
         * The alias string is preferred. The element symbol is used only when the alias is null.
         */
        public String getResidueAtomLabel() {
            String ret = mol.getAtom(currentAtom).getAliasstr();
            if (ret != null) {
                return ret;
            }

            return PeriodicSystem.getSymbol(mol.getAtom(currentAtom).getAtno());
        }

        public int getSecondaryStructureType() {
            return SECONDARY_NONE;
        }

        public boolean sameResidue(int a, int b) {
            return true;
        }

        /**
         * xyz must have room for at least 3 values. Coordinates are narrowed from double to float.
         */
        public void getCoords(float[] xyz) {
            MolAtom atom = mol.getAtom(currentAtom);
            xyz[0] = (float) atom.getX();
            xyz[1] = (float) atom.getY();
            xyz[2] = (float) atom.getZ();
        }

        public float getX() {
            return (float) mol.getAtom(currentAtom).getX();
        }

        public float getY() {
            return (float) mol.getAtom(currentAtom).getY();
        }

        public float getZ() {
            return (float) mol.getAtom(currentAtom).getZ();
        }
    }

    /**
     * Molecule adapter implementation of the BondIteratorInterface.
     */
    public class MoleculeBondIterator implements BondIteratorInterface {

        /**
         * Bond index iteration over a Molecule. current holds the bond index, or -1 when nothing
         * is selected.
         */
        protected Molecule mol;

        protected boolean includeH;

        private int lonePairCount;

        protected int current;
        protected int next;
        protected int last;

        private int neighbour;
        private int atom1;
        private int atom2;

        public MoleculeBondIterator() {
            mol = null;
            current = -1;
            next = -1;
            last = 0;
            neighbour = -1;
            atom1 = -1;
            atom2 = -1;
            // Unlike the atom iterator, hydrogens are excluded by default.
            includeH = false;

            this.lonePairCount = 0;
        }

        public void setMolecule(Molecule mol, boolean includeH) {
            this.mol = mol;
            this.includeH = includeH;

            init();
        }

        public void setMolecule(Molecule mol) {
            this.mol = mol;

            init();
        }

        public void setIncludeH(boolean includeH) {
            this.includeH = includeH;
        }

        public int getModelCount() {
            return  1;
        }

        public void setModel(int model) {
        }

        /**
         * Tests the raw bond count and ignores the includeH filter.
         */
        public boolean empty() {
            return mol.getBondCount() == 0;
        }

        /**
         * Must be called before the first bond is read, because setMolecule only clears state.
         * After reset, current is the first bond that passes the filter, or -1 if there is none.
         */
        public void reset() {
            init();
            findNext();
            current = next;
        }

        public boolean end() {
            // The second check covers a current value equal to the bond count. findNext sets
            // current to -1 when it runs out of bonds, so that path ends the iteration.
            return current == -1 || current == mol.getBondCount();
        }

        public boolean hasNext() {
            return !end();
        }

        public void next() {
            findNext();
            current = next;
        }

        /**
         * Subtracts hydrogen and lone pair atom counts from the bond count. This assumes each such
         * atom carries exactly one bond.
         */
        public int getCount() {
            return includeH ? mol.getBondCount() : mol.getBondCount() - mol.getExplicitHcount() - lonePairCount;
        }

        /**
         * Any type other than ATOM1, including NEIGHBOR, reads atom2.
         */
        public int getAtomType(int type) {
            return mol.getAtom(type == ATOM1 ? atom1 : atom2).getAtno();
        }

        public float getX(int type) {
            if (type == NEIGHBOR) {
                // Returns NaN when no atom outside the bond is bound to either of its ends.
                return !findNeighbour() ? Float.NaN : (float) mol.getAtom(neighbour).getX();
            }

            return (float) mol.getAtom(type == ATOM1 ? atom1 : atom2).getX();
        }

        public float getY(int type) {
            if (type == NEIGHBOR) {
                return !findNeighbour() ? Float.NaN : (float) mol.getAtom(neighbour).getY();
            }

            return (float) mol.getAtom(type == ATOM1 ? atom1 : atom2).getY();
        }

        public float getZ(int type) {
            if (type == NEIGHBOR) {
                return !findNeighbour() ? Float.NaN : (float) mol.getAtom(neighbour).getZ();
            }

            return (float) mol.getAtom(type == ATOM1 ? atom1 : atom2).getZ();
        }

        public int getBondType() {
            return mol.getBond(current).getType();
        }

        public int getResidueType(int type) {
            return 0;
        }

        public int getSecondaryStructureType(int type) {
            return 0;
        }

        public boolean sameResidue(int a, int b) {
            return true;
        }

        public int getAtomIndex(int atomIdx) {
            return atomIdx == ATOM1 ? atom1 : atom2;
        }

        protected int getNeighborIndex() {
            findNeighbour();
            return neighbour;
        }

        /**
         * Clears the position and recounts lone pairs, so later edits to the molecule are seen
         * after reset.
         */
        private void init() {
            this.next = -1;
            this.current = -1;
            this.neighbour = -1;
            this.atom2 = -1;
            this.atom1 = -1;

            this.lonePairCount = countLonePairs(mol);
        }

        /**
         * Advances next past bonds that touch a type 1 or type 130 atom unless includeH is set. It
         * caches the end indices in atom1 and atom2 even for bonds it then skips.
         */
        private boolean findNext() {
            neighbour = -1;

            while (++next < mol.getBondCount()) {
                MolBond bond = mol.getBond(next);
                MolAtom a1 = bond.getAtom1();
                MolAtom a2 = bond.getAtom2();
                this.atom1 = mol.indexOf(a1);
                this.atom2 = mol.indexOf(a2);
                if (includeH == true) {
                    return true;
                }

                int at1 = a1.getAtno();
                int at2 = a2.getAtno();
                if (at1 != 1 && at2 != 1 &&
                        at1 != 130 &&
                        at2 != 130) {
                    return true;
                }
            }

            // Exhausted, so the end indices are cleared and current is set to -1, which makes
            // end() true.
            atom1 = -1;
            atom2 = -1;

            current = -1;

            return false;
        }

        /**
         * The result is cached until findNext clears it, so repeated coordinate calls scan only
         * once per bond. The lowest indexed atom bound to either end is chosen.
         */
        private boolean findNeighbour() {
            if (neighbour != -1) {
                return true;
            }

            neighbour = 0;

            while (neighbour < mol.getAtomCount()) {
                if (neighbour != atom1 && neighbour != atom2) {
                    if (mol.getAtom(atom1).isBoundTo(mol.getAtom(neighbour)) ||
                            mol.getAtom(atom2).isBoundTo(mol.getAtom(neighbour))) {
                        return true;
                    }
                }

                neighbour++;
            }

            neighbour = -1;

            return false;
        }
    }


    /**
     * Smolecule adapter implementation of the AtomIteratorInterface.
     */
    public class SmoleculeAtomIterator implements AtomIteratorInterface {

        Smolecule mol;

        /**
         * Per-atom coordinate arrays indexed by atom index. They are supplied from outside and
         * must cover every atom that is read.
         */
        public float[] xCoords;
        public float[] yCoords;
        public float[] zCoords;

        protected int currentAtom;

        protected boolean includeH;

        private int lonePairCount;
        private int hCount;

        public SmoleculeAtomIterator() {
            mol = null;
            xCoords = null;
            yCoords = null;
            zCoords = null;
            currentAtom = -1;
            includeH = true;

            this.lonePairCount = 0;
            this.hCount = 0;
        }

        /**
         * Unlike the Molecule version, this does not reset currentAtom, so reset() is needed
         * before iterating.
         */
        public void setMolecule(Smolecule mol) {
            this.mol = mol;

            this.lonePairCount = countLonePairs(mol);
            this.hCount = countH(mol);
        }

        public void setMolecule(Smolecule mol, boolean includeH) {
            this.mol = mol;
            this.includeH = includeH;

            this.lonePairCount = countLonePairs(mol);
            this.hCount = countH(mol);
        }

        public void setXCoords(float[] coords) {
            this.xCoords = coords;
        }

        public void setYCoords(float[] coords) {
            this.yCoords = coords;
        }

        public void setZCoords(float[] coords) {
            this.zCoords = coords;
        }

        public void setIncludeH(boolean includeH) {
            this.includeH = includeH;
        }

        /**
         * Reports 0 models, while the Molecule adapters report 1.
         */
        public int getModelCount() {
            return 0;
        }

        public void setModel(int model) {}

        public void reset() {
            currentAtom = 0;
        }

        public boolean hasNext() {
            if (includeH) {
                return currentAtom < mol.getAtomCount();
            }

            for (int i = currentAtom; i < mol.getAtomCount(); i++) {
               int at = mol.getAtomType(i);
               if (at != 1 && at != 130) {
                   return true;
               }
            }

            return false;
        }

        /**
         * Follows the same stepping rules as MoleculeAtomIterator.next, including the skip of atom
         * 0 when hydrogens are excluded.
         */
        public int next() {
            if (includeH) {
                return currentAtom++;
            }

            currentAtom++;
            while (currentAtom < mol.getAtomCount()) {
                int at = mol.getAtomType(currentAtom);
                if (at != 1 && at != 130) {
                    return currentAtom;
                } else {
                    currentAtom++;
                }
            }

            return -1;
        }

        public int current() {
            return currentAtom;
        }

        public int getCount() {
            return includeH ? mol.getAtomCount() : mol.getAtomCount() - hCount - lonePairCount;
        }

        public int getCurrentAtomId() {
            return currentAtom;
        }

        public int getMaxIndex() {
            return mol.getAtomCount();
        }

        public int getAtomType() {
            return mol.getAtomType(currentAtom);
        }

        public int getNeighborCount() {
            return 0;
        }

        public String getResidueAtomLabel() {
            return null;
        }

        public int getSecondaryStructureType() {
            return SECONDARY_NONE;
        }

        public boolean sameResidue(int a, int b) {
            return false;
        }

        public void getCoords(float[] xyz) {
            xyz[0] = xCoords[currentAtom];
            xyz[1] = yCoords[currentAtom];
            xyz[2] = zCoords[currentAtom];
        }

        public float getX() {
            return xCoords[currentAtom];
        }

        public float getY() {
            return yCoords[currentAtom];
        }

        public float getZ() {
            return zCoords[currentAtom];
        }

    }

    /**
     * Smolecule adapter implementation of the BondIteratorInterface.
     */
    public class SmoleculeBondIterator implements BondIteratorInterface {

        /**
         * Finds bonds by scanning atom pairs (i, j) with areNeighbors, since no bond list is read.
         * current counts the bonds found rather than indexing a bond.
         */
        protected Smolecule mol;

        public float[] xCoords;
        public float[] yCoords;
        public float[] zCoords;

        protected boolean includeH;

        private int lonePairCount;
        private int hCount;

        protected int current;
        protected int last;

        private int neighbour;
        private int atom1;
        private int atom2;

        public SmoleculeBondIterator() {
            mol = null;
            xCoords = null;
            yCoords = null;
            zCoords = null;
            current = -1;
            last = 0;
            neighbour = -1;
            // atom1 = 0 and atom2 = -1 make the first scan start at pair (0, 0).
            atom1 = 0;
            atom2 = -1;
            includeH = false;

            this.lonePairCount = 0;
            this.hCount = 0;
        }

        public void setMolecule(Smolecule mol, boolean includeH) {
            this.mol = mol;
            this.includeH = includeH;

            init();
        }

        public void setMolecule(Smolecule mol) {
            this.mol = mol;

            init();
        }

        public void setXCoords(float[] coords) {
            this.xCoords = coords;
        }

        public void setYCoords(float[] coords) {
            this.yCoords = coords;
        }

        public void setZCoords(float[] coords) {
            this.zCoords = coords;
        }

        public void setIncludeH(boolean includeH) {
            this.includeH = includeH;
        }

        public int getModelCount() {
            return 0;
        }

        public void setModel(int model) {}

        /**
         * When there are no bonds, current stays -1, so hasNext is false at once.
         */
        public void reset() {
            init();

            if (mol.getBondCount() > 0) {
                findNext();
            }
        }
    
        /**
         * Recounts hydrogens and lone pairs on every reset.
         */
        private void init() {
            current = -1;
            neighbour = -1;
            atom1 = 0;
            atom2 = -1;

            this.lonePairCount = countLonePairs(mol);
            this.hCount = countH(mol);
        }

        public boolean end() {
            // current is compared with the bond count. Because current counts accepted neighbor
            // pairs from -1, this relies on that count staying below getBondCount.
            return current == -1 || current == mol.getBondCount();
        }

        public boolean hasNext() {
            return !end();
        }

        /**
         * Unlike the Molecule adapter, current is updated inside findNext.
         */
        public void next() {
            findNext();
        }

        public int getCount() {
            return includeH ? mol.getBondCount() : mol.getBondCount() - hCount - lonePairCount;
        }

        public int getAtomType(int type) {
            return mol.getAtomType(type == ATOM1 ? atom1 : atom2);
        }

        public float getX(int type) {
            if (type == NEIGHBOR) {
                return !findNeighbour() ? Float.NaN : xCoords[neighbour];
            }

            return xCoords[type == ATOM1 ? atom1 : atom2];
        }

        public float getY(int type) {
            if (type == NEIGHBOR) {
                return !findNeighbour() ? Float.NaN : yCoords[neighbour];
            }

            return yCoords[type == ATOM1 ? atom1 : atom2];
        }

        public float getZ(int type) {
            if (type == NEIGHBOR) {
                return !findNeighbour() ? Float.NaN : zCoords[neighbour];
            }

            return zCoords[type == ATOM1 ? atom1 : atom2];
        }

        public int getBondType() {
            // The bond type is looked up from its two end atoms.
            return mol.getBondType(atom1, atom2);
        }

        public int getResidueType(int type) {
            return 0;
        }

        public boolean sameResidue(int a, int b) {
            return false;
        }

        public int getSecondaryStructureType(int type) {
            return 0;
        }

        public int getAtomIndex(int atomIdx) {
            return atomIdx == ATOM1 ? atom1 : atom2;
        }

        /**
         * Resets current to -1 and then adds one per neighbor pair found. With the inner loop
         * restarting from atom2 + 1, a pair such as (1, 0) can be reached as well as (0, 1).
         * Returning false leaves current at -1, which ends the iteration.
         */
        private boolean findNext() {
            neighbour = -1;
            current = -1;

            int at1, at2;

            int atCnt = mol.getAtomCount();
            for (int i = atom1; i < atCnt; i++) {
                for (int j = atom2 + 1; j < atCnt; j++) {
                    if (i == j) {
                        continue;
                    }

                    if (mol.areNeighbors(i, j)) {
                        current++;
                        atom1 = i;
                        atom2 = j;
                        if (includeH == true) {
                            return true;
                        }

                        at1 = mol.getAtomType(atom1);
                        at2 = mol.getAtomType(atom2);
                        if (at1 != 1 && at2 != 1 &&
                            at1 != 130 &&
                            at2 != 130) {
                            return true;
                        }
                    }
                }
            }

            // Restores the start-of-scan position.
            atom1 = 0;
            atom2 = -1;

            return false;
        }

        /**
         * Same cached neighbor search as the Molecule adapter, using areNeighbors.
         */
        private boolean findNeighbour() {
            if (neighbour != -1) {
                return true;
            }

            neighbour = 0;

            while (neighbour < mol.getAtomCount()) {
                if (neighbour != atom1 && neighbour != atom2) {
                    if (mol.areNeighbors(atom1, neighbour) || mol.areNeighbors(atom2, neighbour)) {
                        return true;
                    }
                }

                neighbour++;
            }

            neighbour = -1;

            return false;
        }

    }

}
