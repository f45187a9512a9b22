/*
 * Stores a molecule as a compact graph over plain arrays, built from a Molecule, from another
 * Smolecule atom by atom, or by direct addAtom and addBond calls, and turned back into a Molecule
 * by the toMolecule methods. Atoms are dense indices. Bonds live in the parallel arrays bondAtom1,
 * bondAtom2 and bondFlags and are reached from an atom pair through a triangular connection table
 * that holds the bond index plus one. Per-atom properties are switched on by bits of arrayFlags
 * and are often allocated only when a nonzero value first arrives. Every structural change clears
 * the cached gearch, which gearch() rebuilds on the next request, and arrays grow by doubling when
 * capacity runs out.
 */
package beldetia.struc;

import beldetia.struc.gearch.SmoleculeGearch;
import beldetia.util.BondClassifier;

import java.io.Serializable;
import java.util.Arrays;

public class StaticMolecule implements WSmolecule, Serializable {
    public static final int MAX_ATOM_COUNT = 255;

    /**
     * Bond type codes; getBondType reads them from the low four bits of a bond's flags, so each
     * fits in 0xf.
     */
    public static final byte BOND_SINGLE = 1;
    public static final byte BOND_DOUBLE = 2;
    public static final byte BOND_TRIPLE = 3;
    public static final byte BOND_NORMALIZED = 4;

    /**
     * Position in this array is the row of queryProperty, so queryPropertyIndex maps "v" to 0 and
     * "H" to 1.
     */
    public static final String QUERY_PROPERTY_NAME[] = new String[] { "v", "H" };

    /**
     * When true, init runs the bond classifier and sets bit 0x400 in the flags of ring bonds,
     * which isRingBond then reads.
     */
    private boolean       ringPerception = false;

    private String        name;

    /**
     * Bits as the code uses them: 0x1 bond arrays, 0x2 charge, 0x4 radical, 0x8 hybridization,
     * 0x10 mass number, 0x20 implicit H, 0x40 explicit H, 0x80 valence, 0x100 atom map, 0x200
     * R-group id, 0x400 parity, 0x800 chirality.
     */
    private int arrayFlags;
    private int atomCount;
    /**
     * Lower-triangle adjacency of n*(n-1)/2 slots addressed through index(i, j); a slot holds bond
     * index + 1, and 0 means the two atoms are not bonded.
     */
    private short connectionTable[];
    /**
     * Stored as a byte, so one atom holds at most 127 neighbors.
     */
    private byte neighborCount[];
    /**
     * Row i lists the neighbor atom indices of atom i; only the first neighborCount[i] entries are
     * valid, rows start with 4 slots and grow one at a time in addNeighbour.
     */
    private short nodeEdgeList[][];

    // BOND DATA
    private int bondCount;
    /**
     * Bond endpoints by bond index; these and bondFlags are null unless arrayFlags has bit 0x1.
     */
    private short bondAtom1[];
    private short bondAtom2[];
    /**
     * Low four bits give the bond type; bit 0x400 marks a ring bond found during init.
     */
    private int    bondFlags[];

    // ATOM DATA
    private short atomType[];
    /**
     * Stays null until generateExtendedAtomType fills it.
     */
    private int extendedAtomType[];
    // for [a,n,...] queries
    private byte atomLists[][];
    /**
     * Allocated in allocate when the matching flag bit is set; otherwise created lazily on the
     * first nonzero value.
     */
    private byte implicitHcount[];
    private byte explicitHcount[];
    private byte valence[];

    /**
     * One row per QUERY_PROPERTY_NAME entry, each atom-capacity long; always allocated regardless
     * of arrayFlags.
     */
    private byte queryProperty[][];

    /**
     * Created lazily by setProperty or addAtom on the first nonzero value, so a null array means
     * every atom reads 0.
     */
    private byte radical[];
    private byte charge[];
    // defined only for isotopes
    private byte massno[];
    private byte hybridization[];

    private short atomMap[];
    /**
     * setRgroupId stores id + 1, while getRgroupId returns the stored value as is.
     */
    private short rgroupId[];

    private String sgroupId[];

    /**
     * Parity sits in bits 0x7 and chirality in bits 0x18 of the same byte, read by getParity and
     * getChirality.
     */
    private byte  atomStereo[];

    /**
     * Cached result of regenGearch; resetCC sets it to null after each change so gearch() rebuilds
     * it.
     */
    private SmoleculeGearch gearch;

    /**
     * Each thread gets its own BondClassifier, so the classify call and the isRingBond queries
     * that follow it in init run against one instance without sharing it between threads.
     */
    private static ThreadLocal bondClassifierHolder = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new BondClassifier();
        }
    };

    private static BondClassifier getBondClassifier() {
        return (BondClassifier)bondClassifierHolder.get();
    }


    /**
     * Starts with zero capacity and all twelve flag bits set; arrays reach a usable size through
     * ensureCapacity on the first addAtom or addBond.
     */
    public StaticMolecule() {
        // widest possible by default
        allocate(0, 0, 0x0fff);
    }

    public StaticMolecule(int maxAtomCount, int maxBondCount, int arrayFlags) {
        allocate(maxAtomCount, maxBondCount, arrayFlags);
    }

    /**
     * Capacity leaves out multicenter atoms (atno 137) because init skips them.
     */
    public StaticMolecule(Molecule mol) {
        name = mol.getName();
        int mcCount = multicenterAtomCount(mol);
        allocate(mol.getAtomCount() - mcCount, mol.getBondCount(), 0x0fff);
        init(mol);
    }

    public StaticMolecule(Molecule mol, boolean ringPerception) {
        name = mol.getName();
        int mcCount = multicenterAtomCount(mol);
        allocate(mol.getAtomCount() - mcCount, mol.getBondCount(), 0x0fff);
        this.ringPerception = ringPerception;
        init(mol);
    }

    /**
     * Returns a fresh empty molecule with the given capacities and flags.
     */
    public WSmolecule newInstance(int vertexCount, int edgeCount, int arrayFlags) {
        return new StaticMolecule(vertexCount, edgeCount, arrayFlags);
    }

    public void addAtom(Smolecule s, int i) {
        // The new atom's index is taken before addAtom(int) increments atomCount.
        int idx = atomCount;
        addAtom(s.getAtomType(i));
        if ((arrayFlags & 0x2) != 0) {
            int val = s.getCharge(i);
            if (val != 0) {
                // Created at the current atom capacity; ensureCapacity already ran in
                // addAtom(int), so idx is in range.
                if (this.charge == null) {
                    this.charge = new byte[atomType.length];
                }
                this.charge[idx] = (byte) val;
            }
        }
        if ((arrayFlags & 0x4) != 0) {
            int val = s.getRadical(i);
            if (val != 0) {
                if (this.radical == null) {
                    this.radical = new byte[atomType.length];
                }
                this.radical[idx] = (byte) val;
            }
        }
        if ((arrayFlags & 0x8) != 0) {
            int val = s.getHybridizationState(i);
            if (val != 0) {
                if (this.hybridization == null) {
                    this.hybridization = new byte[atomType.length];
                }
                this.hybridization[idx] = (byte) val;
            }
        }                
        if ((arrayFlags & 0x10) != 0) {
            int val = s.getMassno(i);
            if (val != 0) {
                if (this.massno == null) {
                    this.massno = new byte[atomType.length];
                }
                this.massno[idx] = (byte) val;
            }
        }
        if ((arrayFlags & 0x20) != 0) {
            int val = s.getImplicitHcount(i);
            if (val != 0) {
                if (this.implicitHcount == null) {
                    this.implicitHcount = new byte[atomType.length];
                }
                this.implicitHcount[idx] = (byte) val;
            }
        }
        if ((arrayFlags & 0x40) != 0) {
            int val = s.getExplicitHcount(i);
            if (val != 0) {
                if (this.explicitHcount == null) {
                    this.explicitHcount = new byte[atomType.length];
                }
                this.explicitHcount[idx] = (byte) val;
            }
        }
        if ((arrayFlags & 0x100) != 0) {
            // if the atommapping array is present
            int val = s.getAtomMap(i);
            if (val != 0) {
                if (this.atomMap == null) {
                    this.atomMap = new short[atomType.length];
                }
                this.atomMap[idx] = (short) val;
            }
        }
        if ((arrayFlags & 0x80) != 0) {
            int val = s.getValence(i);
            if (val != 0) {
                if (this.valence == null) {
                    this.valence = new byte[atomType.length];
                }
                this.valence[idx] = (byte) val;
            }
        }
        if ((arrayFlags & 0x200) != 0) {
            int val = s.getRgroupId(i);
            if (val != 0) {
                if (this.rgroupId == null) {
                    this.rgroupId = new short[atomType.length];
                }
                this.rgroupId[idx] = (short) val;
            }
        }

        if ((arrayFlags & 0x400) != 0) {
            int val = s.getParity(i);
            if (val != 0) {
                if (this.atomStereo == null) {
                    this.atomStereo = new byte[atomType.length];
                }
                this.atomStereo[idx] = (byte) val;
            } else {
                if (this.atomStereo != null) {
                    this.atomStereo[idx] = 0;
                }
            }
        }
        if ((arrayFlags & 0x800) != 0) {
            int val = s.getChirality(i);
            if (val != 0) {
                if (this.atomStereo == null) {
                    this.atomStereo = new byte[atomType.length];
                }
                // OR keeps the parity written above; parity 2 with chirality 0x10 gives 0x12.
                this.atomStereo[idx] |= (byte) val;
            } else {
                if (this.atomStereo != null) {
                    // Clears only the chirality bits 0x18 and leaves parity in place.
                    this.atomStereo[idx] &= ~0x18;
                }
            }
        }
        
    }

    /**
     * Grows every array first so the new index is in range; the element number is truncated to
     * short.
     */
    public void addAtom(int atno) {
        ensureCapacity(atomCount + 1, bondCount);
        atomType[atomCount++] = (short)atno;
        resetCC();
    }

    public void removeAtom(int atomIdx) {
        // Incident bonds go first, then the connection table and per-atom arrays are compacted,
        // then every stored atom index above atomIdx is decremented.
        int vertexCount = atomCount;
        // remove bonds connect to the atom to delete
        for (int i=getNeighborCount(atomIdx)-1; i>=0; i--) {
            int nbr = getNeighbor(atomIdx, i);
            int bondIdx = connectionTable[index(atomIdx, nbr)] - 1;
            removeBond(bondIdx);
        }
        // move connectionTable items
        for (int i=1; i<vertexCount; i++) {
            if (i != atomIdx) {
                int ii = i<atomIdx ? i : i-1;
                for (int j=0; j<i; j++) {
                    if (j != atomIdx) {
                        int ij = j<atomIdx ? j : j-1;
                        int oldIdx = i*(i-1)/2 + j;
                        int newIdx = ii*(ii-1)/2 + ij;
                        if (oldIdx != newIdx) {
                            connectionTable[newIdx] = connectionTable[oldIdx];
                            // Zeroing the old slot keeps entries past the shrunken triangle from
                            // reading as bonds.
                            connectionTable[oldIdx] = 0;
                        }
                    }
                }
            }
        }
        // move data array items
        remove(atomType, atomIdx, vertexCount, 0);
        remove(neighborCount, atomIdx, vertexCount, 0);
        remove(nodeEdgeList, atomIdx, vertexCount);
        // update nodeEdgeList items
        for (int i=0; i<vertexCount-1; i++) {
            byte nc = neighborCount[i];
            short nel[] = nodeEdgeList[i];
            for (int j=0; j<nc; j++) {
                if (nel[j] > atomIdx) {
                    nel[j]--;
                }
            }
        }
        // update bondAtom1/2 items
        if (bondAtom1 != null) {
            for (int i=0; i<bondCount; i++) {
                if (bondAtom1[i] > atomIdx) {
                    bondAtom1[i]--;
                }
                if (bondAtom2[i] > atomIdx) {
                    bondAtom2[i]--;
                }
            }
        }
        remove(extendedAtomType, atomIdx, vertexCount, 0);
        remove(atomLists, atomIdx, vertexCount);
        remove(hybridization, atomIdx, vertexCount, 0);
        remove(implicitHcount, atomIdx, vertexCount, 0);
        remove(explicitHcount, atomIdx, vertexCount, 0);
        remove(valence, atomIdx, vertexCount, 0);
        if (queryProperty != null) {
            for (int i=0; i<queryProperty.length; i++) {
                remove(queryProperty[i], atomIdx, vertexCount, 0);
            }
        }
        remove(radical, atomIdx, vertexCount, 0);
        remove(charge, atomIdx, vertexCount, 0);
        remove(massno, atomIdx, vertexCount, 0);
        remove(atomMap, atomIdx, vertexCount, 0);
        remove(rgroupId, atomIdx, vertexCount, 0);
        remove(atomStereo, atomIdx, vertexCount, 0);
        remove(sgroupId, atomIdx, vertexCount);

        --atomCount;
        resetCC();
    }

    /**
     * Needs the bond arrays from flag bit 0x1. The connection slot gets bondCount + 1 so that 0
     * can mean no bond, and each atom is appended to the other's neighbor list.
     */
    public void addBond(int atom1, int atom2, int bflags) {
        short a1 = (short) atom1;
        short a2 = (short) atom2;
        ensureCapacity(atomCount, bondCount + 1);

        bondAtom1[bondCount] = a1;
        bondAtom2[bondCount] = a2;
        connectionTable[index(a1, a2)]  = (short) (bondCount + 1);
        addNeighbour(a1, a2);
        addNeighbour(a2, a1);
        bondFlags[bondCount] = bflags;
        // A bond to hydrogen (atno 1) raises the partner's explicit H count; removeBond lowers it
        // again.
        if (explicitHcount != null) {
            if (atomType[atom1] == 1) {
                explicitHcount[atom2]++;
            }
            if (atomType[atom2] == 1) {
                explicitHcount[atom1]++;
            }
        }
        ++bondCount;
        resetCC();
    }

    public void removeBond(int idx) {
        // This local keeps the count from before removal while the arrays are shifted; the field
        // drops at the end.
        int bondCount = this.bondCount;
        short atom1 = bondAtom1[idx];
        short atom2 = bondAtom2[idx];

        // update connectionTable
        for (int i=idx+1; i<bondCount; i++) {
            int cti = index(bondAtom1[i], bondAtom2[i]);
            connectionTable[cti]--;
        }
        // remove data from data arrays
        remove(bondAtom1, idx, bondCount, 0);
        remove(bondAtom2, idx, bondCount, 0);
        // Uses the endpoints saved above, since the bond arrays have already been shifted.
        connectionTable[index(atom1, atom2)] = 0;
        remove(bondFlags, idx, bondCount, 0);
        removeNeighbor(atom1, atom2);
        removeNeighbor(atom2, atom1);
        if (explicitHcount != null) {
            if (atomType[atom1] == 1) {
                explicitHcount[atom2]--;
            }
            if (atomType[atom2] == 1) {
                explicitHcount[atom1]--;
            }
        }
        --this.bondCount;
        resetCC();
    }

    /**
     * A full row is replaced by one a single slot longer and the old entries are copied over.
     */
    private void addNeighbour(short atom1, short atom2) {
        int nbrCount = neighborCount[atom1];
        short nbrList[] = nodeEdgeList[atom1];
        if (nbrCount == nodeEdgeList[atom1].length) {
            nodeEdgeList[atom1] = new short[nbrCount + 1];
            System.arraycopy(nbrList, 0, nodeEdgeList[atom1], 0, nbrCount);
        }
        nodeEdgeList[atom1][nbrCount] = atom2;
        neighborCount[atom1]++;
    }

    /**
     * Compacts the row in place, dropping every entry equal to atom2, and stores the new length.
     */
    private void removeNeighbor(int atom1, int atom2) {
        int nbrCount = neighborCount[atom1];
        short nbrList[] = nodeEdgeList[atom1];
        int to = 0;
        for (int i=0; i<nbrCount; i++) {
            int atom = nbrList[i];
            if (atom != atom2) {
                nbrList[to++] = (short) atom;
            }
        }
        neighborCount[atom1] = (byte) to;
    }

    /**
     * Carries over only atom types, positive atom maps and bond flags; other per-atom properties
     * are not copied.
     */
    public Molecule toMolecule() {
        Molecule mol = new Molecule(null, atomCount, bondCount);
        // add atoms
        MolAtom atoms[] = addAtoms(mol);
        if (atomMap != null) {
            for (int i=0; i<atomCount; i++) {
                if (atomMap[i] > 0) {
                    atoms[i].setAtomMap(atomMap[i]);
                }
            }
        }
        // add bonds
        addBonds(mol, atoms);

        return mol;
    }

    /**
     * Appends one R-group atom (atno 134) per site, numbered from 1 and joined by a bond with
     * flags 1; sites {3, 5} give atom 3 an R1 and atom 5 an R2. Atom maps are not copied on this
     * path.
     */
    public Molecule toMolecule(int[] disconnectedSites) {
        if (disconnectedSites == null) {
            return toMolecule();
        }
        Molecule mol = new Molecule(null, atomCount + disconnectedSites.length, bondCount);
        // add atoms
        MolAtom atoms[] = addAtoms(mol);
        addBonds(mol, atoms);
        for (int i=0; i<disconnectedSites.length; i++) {
            // add an r-group atom
            MolAtom ratom = new MolAtom(134);
            ratom.setRgroup(i + 1);
            mol.add(ratom);
            // add bond
            mol.add(new MolBond(atoms[disconnectedSites[i]], ratom, 1));
        }
        return mol;
    }


    /**
     * coloredBonds holds bond indices; each bond whose atom pair matches one of them, plus both
     * its atoms, gets set sequence 2. The scan is bonds times colored entries.
     */
    public Molecule toColoredMolecule(int[] coloredBonds) {
        Molecule clone = new Molecule(null, atomCount, bondCount);
        MolAtom atoms[] = addAtoms(clone);
        for (int i=0; i<bondCount; i++) {
            int atom1 = bondAtom1[i];
            int atom2 = bondAtom2[i];
            MolBond bond = new MolBond(atoms[atom1], atoms[atom2], getBondFlags(i));
            clone.add(bond);
            if (bondInArray(atom1, atom2, coloredBonds)) {
                bond.setSetSeq(2);
                bond.getAtom1().setSetSeq(2);
                bond.getAtom2().setSetSeq(2);
            }
        }
        return clone;
    }


    private MolAtom[] addAtoms(Molecule mol) {
        MolAtom atoms[] = new MolAtom[atomCount];
        for (int i=0; i<atomCount; i++) {
            MolAtom ma = new MolAtom(getAtomType(i));
            mol.add(atoms[i] = ma);
        }
        return atoms;
    }

    private void addBonds(Molecule mol, MolAtom[] atoms) {
        for (int i=0; i<bondCount; i++) {
            int atom1 = bondAtom1[i];
            int atom2 = bondAtom2[i];
            mol.add(new MolBond(atoms[atom1], atoms[atom2], getBondFlags(i)));
        }
    }


    /**
     * Compares endpoints in either order, so a listed index matches any bond joining the same two
     * atoms.
     */
    private boolean bondInArray(int atom1, int atom2, int[] bonds) {
        for (int i=0; i<bonds.length; i++) {
            int atom1i = getAtom1(bonds[i]);
            int atom2i = getAtom2(bonds[i]);
            if ((atom1i == atom1 && atom2i == atom2)
                || (atom1i == atom2 && atom2i == atom1)) {
                return true;
            }
        }
        return false;
    }

    public void setName(String str) {
        name = str;
    }

    public void setAtomType(int i, byte atno) {
        atomType[i] = atno;
    }

    /**
     * Through setProperty, a zero value on a missing array leaves it null.
     */
    public final void setAtomMap(int i, int atomMap) {
        this.atomMap = setProperty(this.atomMap, i, atomMap);
    }

    public void setPerceiveRingBonds(boolean perceiveRingBonds) {
        this.ringPerception = perceiveRingBonds;
    }

    /**
     * Rebuilds the whole array at full atom capacity, not just atomCount entries; any earlier
     * values are dropped.
     */
    public void generateExtendedAtomType(boolean hasImplicitHydrogen) {
        extendedAtomType = new int[atomType.length];
        for (int i=0; i<extendedAtomType.length; i++) {
            extendedAtomType[i] = extendedAtomType(i, hasImplicitHydrogen);
        }
    }

    /**
     * Counts neighbors by element: carbon, nitrogen, oxygen, hydrogen (only when
     * hasImplicitHydrogen) and all others.
     */
    private int extendedAtomType(int a, boolean hasImplicitHydrogen) {
        int nc = 0;
        int no = 0;
        int nn = 0;
        int nh = 0;
        int nx = 0;
        int nbrCount = neighborCount[a];
        short nbrList[] = nodeEdgeList[a];
        for (int j=0; j<nbrCount; j++) {
            int nat = nbrList[j];
            switch (atomType[nat]) {
                case 1:
                    if (hasImplicitHydrogen) {
                        nh++;
                    }
                    break;
                case 6: nc++; break;
                case 7: nn++; break;
                case 8: no++; break;
                default: nx++; break;
            }
        }
        // packs the atom type and the neighbor counts into one int
        return (((((((((atomType[a] << (8)) + nc) << (2)) + nn) << (2)) + no) << (2)) + nh) << (2)) + nx;
    }

    /**
     * Expects atomMap to exist; setAtomMap or init creates it only for a nonzero map.
     */
    public void clearAtomMap(int i) {
        atomMap[i] = 0;
    }

    public final int getAtomMap(int i) {
        return atomMap == null ? 0 : atomMap[i];
    }

    /**
     * Empties the molecule for reuse. Properties whose bits were on and are now off are
     * zero-filled, or newly allocated if null, and 0xc00 covers both parity and chirality because
     * they share atomStereo.
     */
    public void reset(int arrayFlags) {
        int clearFlags = this.arrayFlags & ~arrayFlags;
        name = null;
        // Neighbor rows keep their arrays and only their counts are zeroed; the connection slots
        // are cleared from the bond list, so this must run before bondCount is set to 0.
        Arrays.fill(neighborCount, 0, atomCount, (byte) 0);
        for (int i=0; i<bondCount; i++) {
            int a1 = bondAtom1[i];
            int a2 = bondAtom2[i];
            connectionTable[index(a1, a2)] = (short) 0;
        }
        if ((clearFlags & 0x2) != 0) {
            charge = clearProperty(charge);
        }
        if ((clearFlags & 0x4) != 0) {
            radical = clearProperty(radical);
        }
        if ((clearFlags & 0x8) != 0) {
            hybridization = clearProperty(hybridization);
        }
        if ((clearFlags & 0x10) != 0) {
            massno = clearProperty(massno);
        }
        if ((clearFlags & 0x20) != 0) {
            implicitHcount = clearProperty(implicitHcount);
        }
        if ((clearFlags & 0x40) != 0) {
            explicitHcount = clearProperty(explicitHcount);
        }
        if ((clearFlags & 0x100) != 0) {
            atomMap = clearProperty(atomMap);
        }
        if ((clearFlags & 0x200) != 0) {
            rgroupId = clearProperty(rgroupId);
        }
        if ((clearFlags & 0xc00) != 0) {
            atomStereo = clearProperty(atomStereo);
        }
        atomCount = 0;
        bondCount = 0;
        this.arrayFlags = arrayFlags;
    }


    public final String getName() {
        return name;
    }

    public final int getAtomCount() {
        return atomCount;
    }

    public final int getBondCount() {
        return bondCount;
    }

    public final int getNeighborCount(int atom) {
        return neighborCount[atom];
    }

    public final int getNeighbor(int atom, int nbr) {
        return nodeEdgeList[atom][nbr];
    }

    public final boolean areNeighbors(int i, int j) {
        return connectionTable[index(i, j)] != 0;
    }


    public final int getAtom1(int bond) {
        return bondAtom1[bond];
    }

    public final int getAtom2(int bond) {
        return bondAtom2[bond];
    }


    public int getArrayFlags() {
        return arrayFlags;
    }

    public final int getAtomType(int i) {
        return atomType[i];
    }

    /**
     * Built lazily and dropped by resetCC after each change.
     */
    public final Gearch gearch() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch;
    }

    /**
     * Valid only after generateExtendedAtomType has run.
     */
    public final int getExtendedAtomType(int i) {
        return extendedAtomType[i];
    }

    public boolean matchingExtendedAtomType(int atom, int atomId) {
        return extendedAtomType[atom] == atomId;
    }

    public final int getBondType(int idx) {
        return bondFlags[idx] & 0xf;
    }

    public final int getBondFlags(int idx) {
        return bondFlags[idx];
    }


    /**
     * atomLists rows exist only for list atoms (atno 128 or 129) copied in init.
     */
    public final boolean inAtomList(int atom, int atno) {
        byte list[] = atomLists[atom];
        for (int j=0; j<list.length; j++) {
            if (list[j] == atno) {
                return true;
            }
        }
        return false;
    }

    public final void setImplicitHcount(int i, int val) {
        if (implicitHcount == null) {
            implicitHcount = new byte[atomType.length];
        }
        implicitHcount[i] = (byte) val;
    }
        
    public final int getImplicitHcount(int atom) {
        return implicitHcount != null ? implicitHcount[atom] : 0;
    }

    /**
     * Sums the whole array up to capacity, not only the first atomCount entries.
     */
    public final int getImplicitHcount() {
        int i = 0;
        if (implicitHcount != null) {
            for (int j=0; j<implicitHcount.length; j++) {
                i += implicitHcount[j];
            }
        }
        return i;
    }

    public final int getExplicitHcount(int atom) {
        return explicitHcount != null ? explicitHcount[atom] : 0;
    }

    public final int getHcount(int atom) {
        return getExplicitHcount(atom) + getImplicitHcount(atom);
    }

    public final int getValence(int i) {
        return valence != null ? valence[i] : 0;
    }

    public final void setValence(int i, int val) {
        valence = setProperty(valence, i, val);
    }

    public final int getHybridizationState(int i) {
        return hybridization != null ? hybridization[i] : 0;
    }

    /**
     * Writes directly, so the array must already exist from flag 0x8 at allocation or from
     * addAtom.
     */
    public void setHybridizationState(int i, int val) {
        hybridization[i] = (byte) val;
    }

    public final int getCharge(int atom) {
        return charge == null ? 0 : charge[atom];
    }

    public final void setCharge(int atom, int val) {
        charge = setProperty(charge, atom, val);
    }


    public final int getMassno(int atom) {
        return massno == null ? 0 : massno[atom];
    }

    public final void setMassno(int i, int val) {
        massno = setProperty(massno, i, val);
    }

    public final int getRadical(int atom) {
        return radical == null ? 0 : radical[atom];
    }

    public final void setRadical(int i, int val) {
        radical = setProperty(radical, i, val);
    }


    /**
     * A 1-based slot minus one gives the bond index, and an empty slot gives -1; the same atom
     * twice also gives -1.
     */
    public final int getBondIndex(int atom1, int atom2) {
        return atom1 == atom2 ? -1 : connectionTable[index(atom1, atom2)] - 1;
    }

    /**
     * Both a self pair and an unbonded pair throw instead of returning a type.
     */
    public final int getBondType(int a1, int a2) {
        if (a1 == a2) {
            throw new IllegalArgumentException("no "+"a"+a1+"-"+"a"+a2
                    +" bond");
        }
        int idx = connectionTable[index(a1, a2)];
        if (idx == 0) {
            throw new IllegalArgumentException("no "+"a"+a1+"-"+"a"+a2
                    +" bond");
        }
        return bondFlags[idx - 1] & 0xf;
    }

    /**
     * Bit 0x400 is set only by init when ring perception is on.
     */
    public final boolean isRingBond(int a1, int a2) {
        int idx = connectionTable[index(a1, a2)];
        return idx != 0 && (bondFlags[idx - 1] & 0x400) != 0;
    }

    /**
     * Keys other than "v" and "H" make queryPropertyIndex return -1, and indexing with it throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getQPropAsInt(int i, String key) {
        return queryProperty != null ? queryProperty[queryPropertyIndex(key)][i] : 0;
    }
    

    public final int getRgroupId(int atom) {
        return rgroupId == null
                ? 0 : rgroupId[atom];
    }

    public final void setRgroupId(int atom, int id) {
        rgroupId = setProperty(rgroupId, atom, id + 1);
    }

    /**
     * Low three bits of the shared stereo byte.
     */
    public final int getParity(int i) {
        return atomStereo == null
                ? 0 : atomStereo[i] & 0x7;
    }

    public final int getChirality(int i) {
        return atomStereo == null
                ? 0 : atomStereo[i] & 0x18;
    }

    public final int getAtomStereo(int i) {
        return atomStereo == null ? 0 : atomStereo[i];
    }

    public void setAtomStereo(int i, int val) {
        atomStereo = setProperty(atomStereo, i, val);
    }


    public String getSGroupId(int i) {
        return sgroupId == null ? null : sgroupId[i];
    }


    /**
     * Linear search over the two names; -1 when the key is not one of them.
     */
    private int queryPropertyIndex(String key) {
        for (int i=0; i<QUERY_PROPERTY_NAME.length; i++) {
            if (QUERY_PROPERTY_NAME[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * No bond ordering inside this method
     */
    private void init(Molecule mol) {
        // Hybridization is computed and bonds are classified before the atom loop, so the per-atom
        // reads and isRingBond queries below see results for this molecule.
        int flags = this.arrayFlags;
        this.atomCount = 0;
        this.bondCount = 0;
        if ((flags & 0x8) != 0) {
            mol.calcHybridization();
        }
        if (ringPerception) {
            // bond classification
            getBondClassifier().classify(mol);
        }
        for (int i=0; i<mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            // Local index of the atom about to be added; it trails the source index i once a
            // multicenter atom has been skipped.
            short as = (short) atomCount;
            // multicenter atoms are skipped
            if (atno == 137) {
                continue;
            }
            addAtom(atno);
            // atom lists
            if (atno == 128 || atno == 129) {
                // List atoms copy their element list as bytes.
                atomLists[as] = new byte[atom.getList().length];
                for (int j=0; j<atom.getList().length; j++) {
                    atomLists[as][j] = (byte) atom.getList()[j];
                }
            }
            if (atno == 134 || atno == 135) {
                copyRSG(mol, as);
            }
            // Only positive atom maps are stored.
            if (((flags & 0x100) != 0)
                && atom.getAtomMap() > 0) {
                atomMap = setProperty(atomMap, as, atom.getAtomMap());
            }
            if ((flags & 0x8) != 0) {
                hybridization[as] = (byte) atom.getHybridizationState();
            }
            if ((flags & 0x20) != 0) {
                implicitHcount[as] = (byte) atom.getImplicitHcount();
            }
            if ((flags & 0x40) != 0) {
                explicitHcount[as] = (byte) atom.getExplicitHcount();
            }
            if ((flags & 0x10) != 0) {
                massno = setProperty(massno, as, atom.getMassno());
            }
            if ((flags & 0x2) != 0) {
                charge = setProperty(charge, as, atom.getCharge());
            }
            if ((flags & 0x4) != 0) {
                radical = setProperty(radical, as, atom.getRadical());
            }
            if ((flags & 0x80) != 0) {
                valence = setProperty(valence, as, atom.getValence());
            }
            // parity
            if ((flags & 0x400) != 0) {
                int val = mol.getParity(i);
                if (val != 0) {
                    if (this.atomStereo == null) {
                        this.atomStereo = new byte[atomType.length];
                    }
                    this.atomStereo[i] = (byte) val;
                }
            }
            if ((flags & 0x800) != 0) {
                int val = mol.getChirality(i);
                if (val != 0) {
                    if (this.atomStereo == null) {
                        this.atomStereo = new byte[atomType.length];
                    }
                    this.atomStereo[i] |= (byte) val;
                }
            }
            // Query properties are copied for every atom whatever the flags say.
            queryProperty[queryPropertyIndex("H")][as] = (byte) atom.getQPropAsInt("H");
            queryProperty[queryPropertyIndex("v")][as] = (byte) atom.getValenceProp();
            // The neighbor row is sized to the source atom's bond count.
            if ((flags & 0x1) != 0) {
                int d = atom.getBondCount();

                neighborCount[as] = (byte) atom.getBondCount();
                nodeEdgeList[as] = new short[d];
                for (int j=0; j<d; j++) {
                    MolBond bond = atom.getBond(j);
                    MolAtom atom2 = bond.getOtherAtom(atom);
                    if (atom2.getAtno() == 137) {
                        continue;
                    }
                    short pi2 = (short) mol.indexOf(atom2);
                    nodeEdgeList[as][j] = pi2;
                    // Each bond is recorded only from the endpoint with the larger index, so it is
                    // stored once.
                    if (as > pi2) {
                        int flags2 = bond.getFlags();
                        if (ringPerception) {
                            if (getBondClassifier().isRingBond(pi2, as)) {
                                flags2 |= 0x400;
                            }
                        }

                        connectionTable[index(pi2, as)] = (short)(bondCount + 1);
                        // Grows the bond arrays by doubling when the next bond would not fit.
                        ensureCapacity(atomCount, bondCount + 1);
                        bondAtom1[bondCount] = pi2;
                        bondAtom2[bondCount] = as;
                        bondFlags[bondCount] = flags2;
                        bondCount++;
                    }
                }
            }
        }
        resetCC();
    }

    /** Reset canonical code */
    private void resetCC() {
        // Every structural mutator calls this so the next gearch() works from the current atoms
        // and bonds.
        gearch = null;
    }



    /**
     * A zero value never allocates, so a property no atom has keeps its array null; a new array is
     * sized to the atom capacity.
     */
    private byte[] setProperty(byte prop[], int pos, int val) {
        if (val == 0) {
            if (prop != null) {
                prop[pos] = 0;
            }
            return prop;
        }
        if (prop == null) {
            prop = new byte[nodeEdgeList.length];
        }
        prop[pos] = (byte) val;
        return prop;
    }

    private short[] setProperty(short prop[], int pos, int val) {
        if (val == 0) {
            if (prop != null) {
                prop[pos] = 0;
            }
            return prop;
        }
        if (prop == null) {
            prop = new short[nodeEdgeList.length];
        }
        prop[pos] = (short) val;
        return prop;
    }

    /**
     * Zero-fills the used entries of an existing array, or returns a new zeroed one at atom
     * capacity when it is null.
     */
    private byte[] clearProperty(byte bytes[]) {
        if (bytes != null) {
            Arrays.fill(bytes, 0, atomCount, (byte) 0);
            return bytes;
        } else {
            return new byte[atomType.length];
        }
    }

    private short[] clearProperty(short shorts[]) {
        if (shorts != null) {
            Arrays.fill(shorts, 0, atomCount, (short) 0);
            return shorts;
        } else {
            return new short[atomType.length];
        }
    }

    /**
     * R-group atoms (134) copy their group number into rgroupId and atno 135 copies its symbol
     * into sgroupId; each array is sized to the source atom count on first use.
     */
    private void copyRSG(Molecule parent, int pos) {
        MolAtom atom = parent.getAtom(pos);
        int atno = atom.getAtno();
        if (atno == 134) {
            if (rgroupId == null) {
                rgroupId = new short[parent.getAtomCount()];
            }
            rgroupId[pos] = (short) atom.getRgroup();
        } else if (atno == 135) {
            if (sgroupId == null) {
                sgroupId = new String[parent.getAtomCount()];
            }
            sgroupId[pos] = atom.getSymbol();
        }
    }


    /**
     * Maps an unordered pair to its lower-triangle slot, e.g. (3, 1) and (1, 3) both give 3*2/2 +
     * 1 = 4; callers keep i and j distinct.
     */
    private int index(int i, int j) {
        return i > j
                ? i*(i-1)/2 + j : j*(j-1)/2 + i;
    }


    /**
     * Number of atoms with atno 137, which init does not copy.
     */
    private int multicenterAtomCount(Molecule parent) {
        int count = 0;
        for (int i=0; i<parent.getAtomCount(); i++) {
            MolAtom atom = parent.getAtom(i);
            count +=  (atom.getAtno() == 137) ? 1 : 0;
        }
        return count;
    }

    /**
     * Sizes every array to the given capacity, with four-slot neighbor rows; implicit H, explicit
     * H, hybridization and valence are allocated here when their bits are set, the rest lazily.
     */
    private void allocate(int maxAtomCount, int maxBondCount, int arrayFlags) {
        this.arrayFlags = arrayFlags;

        atomCount = 0;
        bondCount = 0;
        connectionTable = new short[maxAtomCount*(maxAtomCount-1)/2];
        neighborCount = new byte[maxAtomCount];

        nodeEdgeList = new short[maxAtomCount][4];
        atomType = new short[maxAtomCount];
        atomLists = new byte[maxAtomCount][];
        implicitHcount = (arrayFlags & 0x20) != 0
                ? new byte[maxAtomCount] : null;
        explicitHcount = (arrayFlags & 0x40) != 0
                ? new byte[maxAtomCount] : null;
        hybridization = (arrayFlags & 0x8) != 0
                ? new byte[maxAtomCount] : null;
        valence = (arrayFlags & 0x80) != 0
                ? new byte[maxAtomCount] : null;
        queryProperty = new byte[QUERY_PROPERTY_NAME.length][maxAtomCount];
        // Without bit 0x1 the bond arrays stay null, and ensureCapacity never grows them.
        if ((arrayFlags & 0x1) != 0) {
            bondAtom1 = new short[maxBondCount];
            bondAtom2 = new short[maxBondCount];
            bondFlags = new int[maxBondCount];
        } else {
            bondAtom1 = null;
            bondAtom2 = null;
            bondFlags = null;
        }
    }


    private void ensureCapacity(int atomCapacity, int bondCapacity) {
        if (atomCapacity > atomType.length) {
            // Doubles the requested count, e.g. adding the first atom to an empty molecule gives
            // room for 2 atoms and 1 connection slot.
            int atomNum = 2 * atomCapacity;

            connectionTable = grow(connectionTable, atomNum*(atomNum-1)/2);
            neighborCount = grow(neighborCount, atomNum);
            // New neighbor rows get 4 slots; null property arrays stay null.
            nodeEdgeList = grow(nodeEdgeList, atomNum, 4);
            atomType = grow(atomType, atomNum);
            atomLists = grow(atomLists, atomNum);
            implicitHcount = grow(implicitHcount, atomNum);
            explicitHcount = grow(explicitHcount, atomNum);
            hybridization = grow(hybridization, atomNum);
            valence = grow(valence, atomNum);
            // Widens each query-property row instead of adding rows.
            queryProperty = grow2(queryProperty, atomNum);
            extendedAtomType = grow(extendedAtomType, atomNum);
            radical = grow(radical, atomNum);
            charge = grow(charge, atomNum);
            massno = grow(massno, atomNum);
            atomMap = grow(atomMap, atomNum);
            rgroupId = grow(rgroupId, atomNum);
            atomStereo = grow(atomStereo, atomNum);
            sgroupId = grow(sgroupId, atomNum);
        }
        // Bond arrays grow only when they exist.
        if ((bondFlags != null) && bondCapacity > bondFlags.length) {
            int bondNum = 2 * bondCapacity;
            bondAtom1 = grow(bondAtom1, bondNum);
            bondAtom2 = grow(bondAtom2, bondNum);
            bondFlags = grow(bondFlags, bondNum);
        }
    }

    public MPropertyContainer properties() {
        return null;
    }

    /**
     * Prints the full adjacency matrix of 1-based bond numbers, then each neighbor list and then
     * the atom types.
     */
    public void dump() {
        System.out.println("name = "+name);
        int atomCount = this.atomCount;
        for (int i=0; i<atomCount; i++) {
            for (int j=0; j<atomCount; j++) {
                if (i == j) {
                    System.out.print("0 ");
                } else {
                    System.out.print(connectionTable[index(i, j)]+" ");
                }
            }
            System.out.println();
        }
        System.out.println();

        System.out.println("bondCount = "+bondCount);
        for (int i=0; i<atomCount; i++) {
            for (int j=0; j<neighborCount[i]; j++) {
                System.out.print(nodeEdgeList[i][j]+", ");
            }
            System.out.println();
        }
        System.out.println();

        for (int i=0; i<atomCount; i++) {
            System.out.print(atomType[i]+", ");
        }
    }


    /**
     * Copies into a larger array; a null input stays null so absent properties are not created.
     */
    private static int[] grow(int[] in, int size) {
        if (in != null) {
            int[] out = new int[size];
            System.arraycopy(in, 0, out, 0, in.length);
            return out;
        }
        return null;
    }

    private static short[] grow(short[] in, int size) {
        if (in != null) {
            short[] out = new short[size];
            System.arraycopy(in, 0, out, 0, in.length);
            return out;
        }
        return null;
    }

    private static byte[] grow(byte[] in, int size) {
        if (in != null) {
            byte[] out = new byte[size];
            System.arraycopy(in, 0, out, 0, in.length);
            return out;
        }
        return null;
    }

    private static String[] grow(String[] in, int size) {
        if (in != null) {
            String[] out = new String[size];
            System.arraycopy(in, 0, out, 0, in.length);
            return out;
        }
        return null;
    }

    /**
     * Copies each existing row, and when size1 is not negative fills the new rows with arrays of
     * that length.
     */
    private static short[][] grow(short[][] in, int size, int size1) {
        if (in != null) {
            short[][] out = new short[size][];
            for (int i=0; i<in.length; i++) {
                if (in[i] != null) {
                    int len = in[i].length;
                    out[i] = new short[len];
                    System.arraycopy(in[i], 0, out[i], 0, len);
                }
            }
            if (size1 >= 0) {
                for (int i=in.length; i<size; i++) {
                    out[i] = new short[size1];
                }
            }
            return out;
        }
        return null;
    }

    /**
     * New rows are left null, which suits atomLists where only list atoms get a row.
     */
    private static byte[][] grow(byte[][] in, int size) {
        if (in != null) {
            byte[][] out = new byte[size][];
            for (int i=0; i<in.length; i++) {
                if (in[i] != null) {
                    int len = in[i].length;
                    out[i] = new byte[len];
                    System.arraycopy(in[i], 0, out[i], 0, len);
                }
            }
            return out;
        }
        return null;
    }

    /**
     * Keeps the row count and widens each row to size.
     */
    private static byte[][] grow2(byte[][] in, int size) {
        if (in != null) {
            byte[][] out = new byte[in.length][size];
            for (int i=0; i<in.length; i++) {
                System.arraycopy(in[i], 0, out[i], 0, in[i].length);
            }
            return out;
        }
        return null;
    }


    /**
     * count is the number of used entries before removal; the tail moves left one slot and the
     * freed last slot gets fill.
     */
    private static void remove(int[] array, int pos, int count, int fill) {
        if (array != null) {
            System.arraycopy(array, pos+1, array, pos, count-pos-1);
            array[count-1] = fill;
        }
    }

    private static void remove(short[] array, int pos, int count, int fill) {
        if (array != null) {
            System.arraycopy(array, pos+1, array, pos, count-pos-1);
            array[count-1] = (short) fill;
        }
    }

    private static void remove(short[][] array, int pos, int count) {
        if (array != null) {
            System.arraycopy(array, pos+1, array, pos, count-pos-1);
            array[count-1] = null;
        }
    }

    private static void remove(byte[] array, int pos, int count, int fill) {
        if (array != null) {
            System.arraycopy(array, pos+1, array, pos, count-pos-1);
            array[count-1] = (byte) fill;
        }
    }

    private static void remove(byte[][] array, int pos, int count) {
        if (array != null) {
            System.arraycopy(array, pos+1, array, pos, count-pos-1);
            array[count-1] = null;
        }
    }


    private static void remove(String[] array, int pos, int count) {
        if (array != null) {
            System.arraycopy(array, pos+1, array, pos, count-pos-1);
            array[count-1] = null;
        }
    }

    /**
     * Protected, so a subclass may build the cached gearch differently.
     */
    protected void regenGearch() {
        this.gearch = new SmoleculeGearch(this);
    }

}
