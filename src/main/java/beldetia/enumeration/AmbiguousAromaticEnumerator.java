/*
 * Builds query-molecule variants of a source molecule in which qualifying five-membered rings, and
 * optionally terminal ligands and single bonds between rings, are widened to also match aromatic
 * forms. setMol runs init, which filters the SSSR in two passes of filterRings (first with
 * preCheck on the plain molecule, then against the aromatized clone molAr), drops bonds fused to
 * aromatic systems, and sets up a BackTrack with two choices per remaining ring. hasMoreElements0
 * and nextElement0 then either walk those choices through generateOutMolFast or emit one combined
 * molecule, and finally widen the recorded ligand and bridge bonds. init reads mode and
 * ligandsNeeded, so setFeatures has to be called before setMol.
 */
package beldetia.enumeration;

import beldetia.marvin.modules.FindAllRings;
import beldetia.sss.search.Search;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.util.ArrayTools;
import beldetia.util.BackTrack;
import beldetia.util.BondClassifier;
import beldetia.util.BondTable;
import beldetia.util.IntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-molecule analysis is kept in fields filled by init and read by the enumeration methods; the
 * scratch arrays bondTypes and bondTypesAr are shared between the ring filter helpers.
 */
public class AmbiguousAromaticEnumerator extends MolEnumerator {
    /**
     * mol and grInvCC together form the key setMol uses to skip recomputation.
     */
    Molecule mol = null;
    long grInvCC = -1;
    /**
     * One slot per ambiguous ring, each with limit 2; null when no ring qualifies or in LEVEL_TWO.
     */
    BackTrack bt = null;
    /**
     * True while the single non-backtracking output is still pending; cleared in init when nothing
     * can be produced.
     */
    boolean first = false;
    int ambigRingsNo = 0;
    /**
     * Atom index arrays of qualifying rings, rotated in place by isAmbigRing so the chosen start
     * atom sits at index 0.
     */
    private int[][] ambigRings;
    /**
     * Parallel to ambigRings: entry k of a row is the bond joining ring atoms k and k+1
     * (wrapping), until removeFusedToAromatic removes bonds from it.
     */
    private int[][] ambigRingBonds = null; // speed benefit of using already calculated bond-rings
    private boolean ligandsNeeded = true;

    private final int LEVEL_AMBIGAROM = 0;
    private final int LEVEL_ONE = 1;
    private final int LEVEL_TWO = 2;
    /**
     * Read by init and the enumeration methods; normally set through setFeatures, which maps
     * feature bits onto 0, 1 or 2.
     */
    private int mode = 1; // 0,1,2

    /**
     * 16452 is 16384 + 64 + 4, the three feature bits setFeatures keeps.
     */
    private static final int MASK = 16452;


    /**
     * Each entry is {bond index, ring atom index}; the other end of the bond is a terminal atom.
     */
    ArrayList<int[]> singleLigands = null; // first element is the bond index
    // second element is the ring atom of the bond
    ArrayList<int[]> bridgeBonds = null;  // bonds between rings, with atoms index 1
    // and 2


    boolean[] singleOrDoubleBond = null;

    /**
     * Built only in LEVEL_TWO when ligands are needed; supplies ring membership in place of the
     * SSSR marking.
     */
    BondClassifier bc = null;

    /**
     * Only rings of exactly this size qualify; the bondTypes arrays and the modulo arithmetic in
     * hasAmbigBondTypes assume it.
     */
    private static final int RING_SIZE = 5;

    /**
     * At this many ambiguous rings or more the BackTrack is bypassed and createCommon builds a
     * single widened molecule instead.
     */
    private static final int MAX_RINGS = 5;

    /**
     * Selects the pass of filterRings: true for the first pass on the plain molecule, false for
     * the second pass that also reads molAr.
     */
    boolean preCheck = false;

    private static final int NUM_OF_AMBIG_FOR_REMOVAL = 1;

    /**
     * Leaves mol null; init returns at once for a null molecule, so setMol must be called before
     * enumerating.
     */
    public AmbiguousAromaticEnumerator() {
    }

    /**
     * Runs init with the default mode 1 and ligandsNeeded true.
     */
    public AmbiguousAromaticEnumerator(Molecule molP) {
        setMol(molP);

    }

    /**
     * Recomputes only when a different molecule is given or its grinvCC changed, so a mode change
     * through setFeatures after this call takes effect only on the next differing setMol.
     */
    public void setMol(Molecule molP) {
        if (mol == molP && grInvCC == molP.getGrinvCC()) {
            return;
        }
        mol = molP;
        grInvCC = mol.getGrinvCC();
        init();
    }

    /**
     * bt and the two scratch bond-type arrays are cloned, while ring tables, ligand lists,
     * classifier and molAr are shared by reference; if super.clone throws, null is returned.
     */
    public Object clone() {
        AmbiguousAromaticEnumerator aae = null;
        try {
            aae = (AmbiguousAromaticEnumerator) super.clone();

            aae.mol = mol;
            aae.molAr = molAr;
            aae.ambigRings = ambigRings;
            aae.ambigRingBonds = ambigRingBonds;
            aae.ambigRingsNo = ambigRingsNo;

            aae.bondTypes = (int[]) bondTypes.clone();
            aae.bondTypesAr = (int[]) bondTypesAr.clone();

            aae.first = first;
            aae.bt = bt == null ? null : (BackTrack) bt.clone();
            aae.preCheck = preCheck;
            aae.ligandsNeeded = ligandsNeeded;
            aae.singleLigands = singleLigands;
            aae.bridgeBonds = bridgeBonds;
            aae.singleOrDoubleBond = singleOrDoubleBond;

            aae.bc = bc;

            aae.mode = mode;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return aae;
    }

    private void init() {
        if (mol == null) {
            return;
        }
        // Assume one output is pending; the end of init clears this when there is nothing to
        // produce.
        first = true;
        bridgeBonds = null;
        singleLigands = null;
        molAr = null;
        boolean ringBonds[] = null;
        boolean ringAtoms[] = null;
        int bondCount = mol.getBondCount();
        // Ring marking arrays are needed only for the ligand and bridge scan, which runs in modes
        // 1 and 2.
        if (mode > 0) {
            ringAtoms = new boolean[mol.getAtomCount()];
            ringBonds = new boolean[bondCount];
        }
        int[][] rings = null;
        boolean found = false;
        // Ring analysis runs only in modes 0 and 1; in LEVEL_TWO found stays false and the ring
        // state is reset below.
        if (mode < LEVEL_TWO) {
            // The outer array is cloned because filterRings writes null into rejected entries.
            rings = (int[][]) mol.getSSSR().clone();
            if (mode == LEVEL_ONE) {
                BondTable btab = mol.getBondTable();
                for (int i = 0; i < rings.length; i++) {
                    for (int j = 0; j < rings[i].length; j++) {
                        // Each ring bond is looked up from consecutive ring atoms, the last atom
                        // pairing with the first.
                        ringBonds[btab.getBondIndex(rings[i][j], rings[i][(j + 1) % rings[i].length])] = true;
                        ringAtoms[rings[i][j]] = true;
                    }
                }
            }
            preCheck = true; // need to calculate ambigRings list in a preliminary way (with query-molecule)
            // First pass: size, aromatic-bond, atom-type and the two single bonds around the start
            // atom are checked on the plain molecule.
            ambigRings = filterRings(rings);

            found = ambigRings != null;

            if (found) {
                if (molAr == null) {
                    // The second filter pass reads bond types from molAr through setBondTypes, so
                    // it must exist before preCheck is cleared.
                    molAr = getAromatizedMolecule(mol);
                }
                preCheck = false;
                // Second pass rechecks the surviving rings against aromatized bond types and may
                // rotate them again.
                ambigRings = filterRings(ambigRings);
                found = ambigRings != null;
                if (found) {
                    ambigRingsNo = ambigRings.length;
                    ambigRingBonds = new int[ambigRingsNo][];
                    for (int i = 0; i < ambigRingsNo; i++) {
                        // Computed from the rotated ring, so bond 0 always starts at the selected
                        // start atom.
                        ambigRingBonds[i] = getBondIndexes(ambigRings[i]);
                    }
                    // May shrink ambigRingsNo, so the limits below use the updated count.
                    found = removeFusedToAromatic();
                    int limits[] = new int[ambigRingsNo];
                    for (int i = 0; i < ambigRingsNo; i++) {
                        limits[i] = 2;
                    }
                    // Each ring gets the choices 0 and 1, which generateOutMolFast reads as keep
                    // original or make aromatic.
                    bt = new BackTrack(limits);
                }
            }
        }
        if (mode > 0) {
            bridgeBonds = new ArrayList<int[]>();
            singleLigands = new ArrayList<int[]>();
            singleOrDoubleBond = new boolean[bondCount];

            if (ligandsNeeded) {
                // LEVEL_TWO has no SSSR marking, so ring atoms come from the BondClassifier
                // instead.
                if (mode == LEVEL_TWO) {
                    bc = new BondClassifier();
                    bc.classify(mol);
                    for (int i = 0; i < mol.getAtomCount(); i++) {
                        ringAtoms[i] = bc.isRingAtom(i);
                    }
                }
                MolBond b = null;
                int type;
                for (int i = 0; i < bondCount; i++) {
                    b = mol.getBond(i);
                    type = b.getType();

                    MolAtom a1 = b.getAtom1();
                    MolAtom a2 = b.getAtom2();
                    int node1 = mol.indexOf(a1);
                    int node2 = mol.indexOf(a2);
                    // Only acyclic bonds are candidates for ligand or bridge widening.
                    if (((mode == LEVEL_TWO) && !bc.isRingBond(node1, node2)) // not in a ring
                            || ((mode == LEVEL_ONE) && !ringBonds[i])
                            ) {
                        findExtraVagueBonds(i, type, a1, a2, node1, node2, ringAtoms[node1], ringAtoms[node2]);
                    }
                }

                // Output built later from molAr needs the aromatized clone even when no ambiguous
                // ring was found.
                if (hasBondsChangingToSA()) {
                    if (molAr == null) {
                        molAr = getAromatizedMolecule(mol);
                    }
                }
            }
        }
        // With no ambiguous ring the ring state is cleared; modes 0 and 1 then produce nothing
        // unless ligand or bridge bonds were recorded in mode 1, while LEVEL_TWO keeps first set.
        if (!found) {
            ambigRings = null;
            ambigRingsNo = 0;
            bt = null;
            if ((mode != LEVEL_TWO) && ((
                    mode == LEVEL_AMBIGAROM) || (singleLigands.size() == 0 && bridgeBonds.size() == 0))) {
                first = false;
            }
        }
    }

    /**
     * The method number comes from the source molecule's AROMATIZATION_METHOD property and
     * defaults to 2; the source is left unchanged because aromatization runs on a clone.
     */
    private Molecule getAromatizedMolecule(Molecule molecule) {
        Object prop = mol.getPropertyObject("AROMATIZATION_METHOD");
        int aromMeth = (prop instanceof Integer) ? ((Integer) prop).intValue() : 2;
        if (aromMeth == 2) {
            molecule.getSSSR();
        }
        Molecule arom = molecule.cloneMolecule();
        arom.aromatize(aromMeth);
        return arom;
    }

    /**
     * A bond whose first atom is a ring atom with fewer than four bonds becomes a bridge if the
     * second atom is also a ring atom and the type is 1, or a single ligand if the second atom is
     * terminal and the type is 1 or 5; the reverse orientation is tried only when the first branch
     * does not apply.
     */
    private final void findExtraVagueBonds(int bond, int bondType, MolAtom a1, MolAtom a2, int node1, int node2, boolean isRingAtom1, boolean isRingAtom2) {
        if (isRingAtom1 && a1.getBondCount() < 4) {
            if (isRingAtom2 && (bondType == 1)) {
                bridgeBonds.add(new int[]{bond, node1, node2});
                setSorDBond(bond, bondType);
            } else if ((a2.getBondCount() == 1) && (bondType == 1 || bondType == 5)) {
                singleLigands.add(new int[]{bond, node1});
                setSorDBond(bond, bondType);
            }
        } else if (isRingAtom2 && a2.getBondCount() < 4 && a1.getBondCount() == 1) {
            if (bondType == 1 || bondType == 5) {
                singleLigands.add(new int[]{bond, node2});
                setSorDBond(bond, bondType);
            }
        }
    }

    /**
     * Records whether changeBondToOrAromatic must replace the bond with a query bond (type 5) or
     * just widen its type.
     */
    private void setSorDBond(int bond, int bondType) {
        if (bondType == 5) {
            singleOrDoubleBond[bond] = true;
        } else {
            singleOrDoubleBond[bond] = false;
        }
    }

    /**
     * Counts how many ambiguous rings share each bond; a bond used by only one ring that is type 4
     * in molAr with both ends fused to type 4 bonds outside the ring is dropped from that ring's
     * list. Returns whether any ring remains.
     */
    private final boolean removeFusedToAromatic() {
        int ambigCount[] = new int[mol.getBondCount()];
        int i, j, b;
        MolBond bondAr;
        int ringBonds[];
        for (i = 0; i < ambigRingsNo; i++) {
            ringBonds = ambigRingBonds[i];
            for (j = 0; j < ringBonds.length; j++) {
                ambigCount[ringBonds[j]]++;
            }
        }
        boolean hasRingAllBondsRemoved = false;
        IntArray toDelete = new IntArray(MAX_RINGS);
        for (i = 0; i < ambigRingsNo; i++) {
            ringBonds = ambigRingBonds[i];
            toDelete.clear();
            for (j = 0; j < ringBonds.length; j++) {
                b = ringBonds[j];
                bondAr = molAr.getBond(b);
                if (ambigCount[b] == 1 && isAromaticFuseBond(bondAr, molAr, ringBonds)) {
                    toDelete.add(b);
                }
            }
            if (toDelete.size() != 0) {
                int newL = ringBonds.length - toDelete.size();
                // A ring left with a single bond is removed below; for example five bonds with
                // four deleted gives newL 1.
                hasRingAllBondsRemoved |= newL == 1;
                int newRingBonds[] = new int[newL];
                int k = 0;
                for (j = 0; j < ringBonds.length; j++) {
                    if (!toDelete.contains(ringBonds[j])) {
                        newRingBonds[k++] = ringBonds[j];
                    }
                }
                ambigRingBonds[i] = newRingBonds;
            }
        }
        if (hasRingAllBondsRemoved) {
            // Rebuilds both parallel tables keeping only rings with more than one remaining bond,
            // so indexes in ambigRings and ambigRingBonds stay aligned.
            ArrayList<int[]> nonRemovedRings = new ArrayList<int[]>();
            ArrayList<int[]> nonRemovedRingBonds = new ArrayList<int[]>();
            for (i = 0; i < ambigRingsNo; i++) {
                if (ambigRingBonds[i].length > 1) {
                    nonRemovedRings.add(ambigRings[i]);
                    nonRemovedRingBonds.add(ambigRingBonds[i]);
                }
            }
            ambigRingsNo = nonRemovedRings.size();
            ambigRings = listToArray(nonRemovedRings);
            ambigRingBonds = listToArray(nonRemovedRingBonds);
        }
        return ambigRingsNo != 0;
    }

    private int[][] listToArray(List<int[]> list) {
        int[][] ret = new int[list.size()][];
        int n = list.size();
        for (int i = 0; i < n; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Both ends of a type 4 bond must pass isAromaticFusedAtom for the bond to count as a fuse
     * bond.
     */
    private boolean isAromaticFuseBond(MolBond bondAr, Molecule molAr, int[] ringBonds) {
        if (bondAr.getType() != 4) {
            return false;
        }
        MolAtom atom1 = bondAr.getAtom1();
        MolAtom atom2 = bondAr.getAtom2();
        return isAromaticFusedAtom(atom1, bondAr, molAr, ringBonds) && isAromaticFusedAtom(atom2, bondAr, molAr, ringBonds);
    }

    /**
     * The atom must have exactly three bonds, and every bond other than bondAr that is not in this
     * ring's bond list must be type 4; bond indexes are taken in molAr.
     */
    private boolean isAromaticFusedAtom(MolAtom atom1, MolBond bondAr, Molecule molAr, int[] ringBonds) {
        boolean r = true;
        if (atom1.getBondCount() != 3) {
            r = false;
        }
        for (int i = 0; i < atom1.getBondCount(); i++) {
            MolBond otherBond = atom1.getBond(i);
            if (otherBond != bondAr) {
                int bi = molAr.indexOf(otherBond);
                if (!ArrayTools.foundInArray(ringBonds, bi)) {
                    if (otherBond.getType() != 4) {
                        r = false;
                    }
                }
            }
        }
        return r;
    }

    /**
     * Rejected rings are set to null in the caller's array; returns that same array when all pass,
     * null when none do, otherwise a compacted copy.
     */
    private int[][] filterRings(int[][] rings) {
        if (rings == null || rings.length == 0) {
            return null;
        }
        int i, ambigs = 0;
        for (i = 0; i < rings.length; i++) {
            int[] ring = rings[i];
            boolean isAmbig = true;
            // The size test must stay first: bondTypes holds five entries, hasAromatic fills it
            // through setBondTypes, and isAmbigRing then reads it for the same ring.
            if (ring.length != RING_SIZE || hasAromatic(ring) || containsNonAromaticAtomType(ring) || !isAmbigRing(ring)) {
                isAmbig = false;
            }
            if (isAmbig) {
                ambigs++;
            } else {
                rings[i] = null;
            }
        }
        int[][] ret;
        if (ambigs == rings.length) {
            ret = rings;
        } else if (ambigs == 0) {
            ret = null;
        } else {
            ret = new int[ambigs][];
            int retI = 0;
            for (i = 0; i < rings.length; i++) {
                if (rings[i] != null) {
                    ret[retI] = rings[i];
                    retI++;
                }
            }
        }
        return ret;
    }

    /**
     * Among positions whose atom passes hasCorSInAtom0 and whose bonds fit hasAmbigBondTypes from
     * there, picks the atom with fewest bonds (earliest on ties) and rotates the ring to start at
     * it. For example idx 2 turns {a,b,c,d,e} into {c,d,e,a,b}.
     */
    private boolean isAmbigRing(int[] ring) {
        int i;
        int idx = -1;
        int minBonds = 100;

        for (i = 0; i < RING_SIZE; i++) {
            if (hasCorSInAtom0(ring, i) && hasAmbigBondTypes(bondTypes, bondTypesAr, i)) {
                int bondCount = mol.getAtom(ring[i]).getBondCount();
                if (bondCount < minBonds) {
                    minBonds = bondCount;
                    idx = i;
                }
            }
        }
        if (idx > 0) {
            shift(ring, idx);
        }
        return idx >= 0;
    }

    /**
     * bondTypes[i] is the type of the bond from ring[i] to ring[(i+1) % length]; the aromatized
     * types are filled only in the second pass, when molAr exists.
     */
    private void setBondTypes(int[] ring) {
        int bondIdx;
        BondTable btab = mol.getBondTable();

        for (int i = 0; i < ring.length; i++) {
            bondIdx = btab.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
            if (preCheck) {
                bondTypes[i] = mol.getBond(bondIdx).getType();
            } else {
                // preCheck false
                bondTypes[i] = mol.getBond(bondIdx).getType();
                bondTypesAr[i] = molAr.getBond(bondIdx).getType();
            }
        }
    }

    private int[] getBondIndexes(int[] ring) {
        int[] idxs = new int[ring.length];
        BondTable btab = mol.getBondTable();
        for (int i = 0; i < ring.length; i++) {
            idxs[i] = btab.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
        }
        return idxs;
    }

    // single bonds on both sides of the starting atom, the other three bonds
    // are checked against the given query bond types unless aromatic
    private boolean hasAmbigBondTypes(int[] bondTypesP, int[] bondTypesArP, int shift) {
        // With start atom s, bonds s and (s+4) mod 5 are the two bonds touching it; bonds s+1 and
        // s+3 are tested against query type 7 and the bond opposite the start atom, s+2, against
        // 6. For s=3: bonds 3 and 2 must match 1, bonds 4 and 1 are tested against 7, bond 0
        // against 6.
        int ringSize = RING_SIZE;
        return
                Search.areMatchingBondTypes(1, bondTypesP[shift])
                        &&
                        Search.areMatchingBondTypes(1, bondTypesP[(4 + shift) % ringSize])
                        &&
                        matchingOrArom(bondTypesArP, bondTypesP, (1 + shift) % ringSize, 7)
                        &&
                        matchingOrArom(bondTypesArP, bondTypesP, (3 + shift) % ringSize, 7)
                        &&
                        matchingOrArom(bondTypesArP, bondTypesP, (2 + shift) % ringSize, 6)
                ;
    }

    /**
     * During preCheck this always succeeds, so the first pass checks only the two bonds around the
     * start atom; later a type 4 bond in molAr also passes.
     */
    private boolean matchingOrArom(int[] bondTypesArP, int[] bondTypesP, int i, int qBondType) {
        return
                preCheck
                        ||
                        bondTypesArP[i] == 4
                        ||
                        Search.areMatchingBondTypes(qBondType, bondTypesP[i]);
    }

    /**
     * Always fills bondTypes for the ring as a side effect relied on by isAmbigRing; only the
     * first pass rejects rings that already hold a type 4, 6 or 7 bond.
     */
    private boolean hasAromatic(int[] ring) {
        setBondTypes(ring);
        if (!preCheck) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (canBeAromaticBond(bondTypes[i], false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Atno 128 passes if its list holds 6 or 16; 129 passes unless its list holds both; 6, 16,
     * 131, 132 and 134 pass directly; everything else fails.
     */
    private boolean hasCorSInAtom0(int[] ring, int shift) {
        boolean ret = false;
        MolAtom ma = mol.getAtom(ring[shift]);
        int[] list = null;
        switch (ma.getAtno()) {
            case 128:
                list = ma.getList();
                if (ArrayTools.foundInArray(list, 6) || ArrayTools.foundInArray(list, 16)) {
                    ret = true;
                }
                break;
            case 129:
                list = ma.getList();
                if (!ArrayTools.foundInArray(list, 6) || !ArrayTools.foundInArray(list, 16)) {
                    ret = true;
                }
                break;
            case 6:
            case 16:
            case 131:
            case 132:
            case 134:
                ret = true;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Rotates left in place: the atom at idx moves to position 0 and order is kept.
     */
    private void shift(int[] ring, int idx) {
        if (idx == 0) {
            return;
        }
        int ac[] = (int[]) ring.clone();
        for (int i = 0; i < ring.length; i++) {
            ring[i] = ac[(i + idx) % ring.length];
        }
    }

    //
    // exotic atoms in rings (query atoms are allowed)
    //
    private boolean containsNonAromaticAtomType(int[] ring) {
        // Applied only in the first pass; atno values of 128 and above are never rejected here.
        if (!preCheck) {
            return false;
        }
        for (int i = 0; i < ring.length; i++) {
            MolAtom ma = mol.getAtom(ring[i]);
            int atno = ma.getAtno();
            if (!FindAllRings.aromElements(atno) && atno < 128) {
                return true;
            }
        }
        return false;
    }

    /**
     * In modes 0 and 1, with no ambiguous ring or with MAX_RINGS or more, only the pending single
     * output counts, and the no-ring case also needs a ligand or bridge bond; otherwise the
     * BackTrack decides. LEVEL_TWO yields one molecule only when ligand or bridge bonds were
     * recorded.
     */
    protected boolean hasMoreElements0() {
        if (mode < LEVEL_TWO) {
            if (ambigRingsNo == 0 || ambigRingsNo >= MAX_RINGS) {
                if ((ambigRingsNo >= MAX_RINGS) || hasBondsChangingToSA()) {
                    return first;
                } else {
                    return false;
                }
            }
            return bt.hasMoreElements();
        } else {
            return (first && ligandsNeeded && hasBondsChangingToSA());
        }
    }

    private boolean hasBondsChangingToSA() {
        return ((singleLigands != null && singleLigands.size() != 0) || (bridgeBonds != null && bridgeBonds.size() != 0));
    }

    private Molecule nextElement0() {
        Molecule r = null;
        if (hasMoreElements0()) {
            // The literal 5 matches MAX_RINGS; bt is null whenever no ambiguous ring survived.
            if (bt == null || ambigRingsNo >= 5) {
                if ((ambigRingsNo >= MAX_RINGS)) {
                    first = false;
                    r = createCommon();
                } else {
                    first = false;

                    if (molAr == null) {
                        molAr = getAromatizedMolecule(mol);
                    }
                    // LEVEL_TWO returns the source as is, modes 0 and 1 the aromatized form,
                    // before the ligand widening below.
                    r = mode < LEVEL_TWO ? molAr.cloneMolecule() : mol.cloneMolecule();
                }
            } else {
                int[] nextConfig = (int[]) bt.nextElement();
                r = generateOutMol(nextConfig);
            }
        }
        // LEVEL_TWO widens every recorded bond; mode 1 widens a ligand only when its ring atom,
        // and a bridge only when both ends, still have another bond of type 4, 6, 7 or 0 in r,
        // which may come from the ring widening just applied.
        if (mode > 0 && ligandsNeeded) {
            int[] indices = null;
            if (mode == LEVEL_TWO) {
                for (int i = 0; i < singleLigands.size(); i++) {
                    indices = singleLigands.get(i);
                    changeBondToOrAromatic(r, indices[0]);
                    changeOtherAtomToOrAromatic(r, indices[1], indices[0]);
                }
                for (int i = 0; i < bridgeBonds.size(); i++) {
                    changeBondToOrAromatic(r, bridgeBonds.get(i)[0]);
                }
            } else {
                for (int i = 0; i < singleLigands.size(); i++) {
                    indices = singleLigands.get(i);
                    if (canBeAromaticAtom(r, indices[1], indices[0])) {
                        changeBondToOrAromatic(r, indices[0]);
                        changeOtherAtomToOrAromatic(r, indices[1], indices[0]);
                    }
                }
                for (int i = 0; i < bridgeBonds.size(); i++) {
                    indices = bridgeBonds.get(i);
                    if (canBeAromaticAtom(r, indices[1], indices[0]) && canBeAromaticAtom(r, indices[2], indices[0])) {
                        changeBondToOrAromatic(r, bridgeBonds.get(i)[0]);
                    }
                }
            }
        }
        return r;
    }

    /**
     * Works on the terminal end of the ligand bond; atno 134 is left alone, otherwise query
     * aromaticity 0 becomes 3 and any other value gets bit 1 set.
     */
    private void changeOtherAtomToOrAromatic(Molecule m, int atom, int ligandIndex) {
        MolAtom otherAtom = m.getBond(ligandIndex).getOtherAtom(m.getAtom(atom));
        if (otherAtom.getAtno() == 134) {
            return;
        }
        if (otherAtom.getQueryAromaticity() == 0) {
            otherAtom.setQueryAromaticity(3);
        } else {
            otherAtom.setQueryAromaticity(otherAtom.getQueryAromaticity() | 1);
        }
    }

    /**
     * Bonds recorded with type 5 are replaced by a query bond; the rest get their type widened by
     * addAromToBond.
     */
    private void changeBondToOrAromatic(Molecule r, int index) {
        if (singleOrDoubleBond[index]) {
            insertQueryBond(r, index);
        } else {
            addAromToBond(r.getBond(index), true);
        }
    }

    /**
     * Builds a type 0 query bond between the same atoms with the same flags, appends the
     * alternative to any existing query string after ';', and replaces the original bond with it.
     */
    private final void insertQueryBond(Molecule r, int bondIndex) {
        MolBond bond = r.getBond(bondIndex);
        QueryBond qb = new QueryBond(bond.getAtom1(), bond.getAtom2(), bond.getFlags());
        qb.setType(0);
        String qstr = bond.getQuerystr();
        if (qstr == null) {
            // single, double or aromatic
            qb.setQuerystr("-,=,:");
        } else {
            qb.setQuerystr(qstr + ";-,=,:");
        }
        r.removeBond(bondIndex);
        r.add(qb);
    }

    /**
     * True if any bond of the atom other than the ligand bond has type 4, 6, 7 or 0.
     */
    private final boolean canBeAromaticAtom(Molecule m, int atom, int ligandIndex) {
        MolAtom a = m.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (m.indexOf(b) != ligandIndex && canBeAromaticBond(b.getType(), true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 0 counts only when isValidANY is set, so the hasAromatic check on plain ring bonds
     * ignores it.
     */
    private final boolean canBeAromaticBond(int type, boolean isValidANY) {
        if (type == 4 || type == 6 || type == 7) {
            return true;
        }
        return isValidANY ? (type == 0) : false;
    }

    /**
     * The random flag is ignored; output order is fixed.
     */
    protected Molecule nextElement0(boolean random) {
        return nextElement0();
    }

    private Molecule generateOutMol(int[] nextConfig) {
        return generateOutMolFast(nextConfig);
    }

    /**
     * Choice 0 marks the ring's start atom DO_NOT_AROMATIZE and restores source bond types;
     * nonzero sets all its remaining bonds to 4. All restorations run before any aromatization, so
     * a bond shared by a restored ring and an aromatic ring ends up type 4.
     */
    private Molecule generateOutMolFast(int[] nextConfig) {
        int i, j;

        Molecule r = (Molecule) molAr.clone();
        r.setValenceCheckEnabled(false);
        if (ambigRingsNo != 0) {
            for (i = 0; i < ambigRingsNo; i++) {
                int[] ring = ambigRings[i];
                int[] ringBonds = ambigRingBonds[i];

                if (nextConfig[i] == 0) {
                    r.getAtom(ring[0]).setQProp("DO_NOT_AROMATIZE", 1);

                    changeToOriginal(r, ringBonds);
                }
            }

            for (i = 0; i < ambigRingsNo; i++) {
                int[] ringBonds = ambigRingBonds[i];

                if (nextConfig[i] != 0) {
                    changeToAromaticByBonds(r, ringBonds, false);
                }
            }
        }
        return r;
    }

    /**
     * Used when there are too many rings to enumerate: every remaining ambiguous ring bond of a
     * source clone is widened in place.
     */
    private Molecule createCommon() {
        Molecule mol1 = (Molecule) mol.clone();
        if (ambigRingBonds != null) {
            for (int i = 0; i < ambigRingBonds.length; i++) {
                int[] ringBonds = ambigRingBonds[i];
                changeToAromaticByBonds(mol1, ringBonds, true);
            }
        }
        return mol1;
    }

    /**
     * The bond type lives in the low four bits of the flags; only those bits are replaced by the
     * source type and the others are kept.
     */
    private void changeToOriginal(Molecule mol1, int[] ringBonds) {
        MolBond b;
        int origBt;
        int flags, otherFlags;
        for (int j = 0; j < ringBonds.length; j++) {
            origBt = mol.getBond(ringBonds[j]).getType();
            b = mol1.getBond(ringBonds[j]);
            flags = b.getFlags();
            otherFlags = flags & ~0xf;
            b.setFlags(otherFlags | origBt);
        }
    }

    private void changeToAromaticByBonds(Molecule mol1, int[] ringBonds, boolean or) {
        for (int b : ringBonds) {
            addAromToBond(mol1.getBond(b), or);
        }
    }

    /**
     * With or false the type becomes 4; with or true 1 maps to 6, 2 to 7, 3 and 5 to 0, and other
     * types such as 4 stay unchanged. For example flags with low bits 2 get low bits 7.
     */
    private final void addAromToBond(MolBond b, boolean or) {
        int flags = b.getFlags();
        int newBt;
        if (!or) {
            newBt = 4;
        } else {
            newBt = flags & 0xf;
            switch (newBt) {
                case 1:
                    newBt = 6;
                    break;
                case 2:
                    newBt = 7;
                    break;
                case 3:
                    newBt = 0;
                    break;
                case 5:
                    newBt = 0;
                    break;
            }
        }
        flags = (flags & ~0xf) | newBt;
        b.setFlags(flags);
    }

    /**
     * Resets ligandsNeeded on every call; after masking, 4 gives mode 0, 68 gives LEVEL_TWO
     * without ligands, 16388 gives LEVEL_ONE and 16452 gives LEVEL_TWO, while any other masked
     * value is stored in mode unchanged.
     */
    public void setFeatures(int features) {
        ligandsNeeded = true;
        mode = (features & MASK);
        switch (mode) {
            case 4:
                mode = LEVEL_AMBIGAROM;
                break;
            case 68:
                mode = LEVEL_TWO;
                ligandsNeeded = false;
                break;
            case 16388:
                mode = LEVEL_ONE;
                break;
            case 16452:
                mode = LEVEL_TWO;
                break;
        }
    }

    /**
     * Scratch arrays sized to RING_SIZE, refilled by setBondTypes for each ring tested and shared
     * between the filter helpers.
     */
    private int[] bondTypes = new int[5];
    private int[] bondTypesAr = new int[5];
    /**
     * Aromatized clone of mol, created lazily by init or nextElement0 and reset to null on each
     * init.
     */
    private Molecule molAr;

}
