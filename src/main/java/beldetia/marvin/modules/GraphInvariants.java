/*
 * Assigns canonical ranks to the atoms of a molecule graph. Each atom first gets a long whose bit
 * fields pack local features. Atoms are then re-ranked, pass after pass, by the product of the
 * primes indexed by their neighbours' ranks, until the ranking stops splitting. modfunc is the
 * entry point: it sets the instance's modeFlag bits, builds the initial invariants through
 * makeInitial and getInitialInvariants, and refines them with makeRanks, which starts from
 * genRanks. In unique mode, correctGrinvCalc and addChiralityToGraphInvariants fold ring parity
 * and chirality into the invariants first, while makeStereoRanks keeps splitting ties between
 * stereo atoms using the instance's stereo and calculatedChirality arrays.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Gearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;

import java.util.Arrays;

/**
 * Calls on one instance share modeFlag, stereo and calculatedChirality, so each call starts from
 * whatever the previous call left behind; the "clone" request to modfunc hands out a fresh
 * instance with its own state.
 */
public final class GraphInvariants extends MarvinModule implements StereoConstants{

    /**
     * Indexed by atomic number; each entry holds the first mass number, counting up from the
     * atomic number itself, for which MolAtom.isotopeType reports a nonzero type. Entry 0 stays 0,
     * so atomic numbers outside the table fall back to the full mass number in
     * getInitialInvariants.
     */
    private static final int[] MIN_MASSNO = new int[110];
    static {
        MIN_MASSNO[0] = 0;
        for (int i=1; i<MIN_MASSNO.length; i++) {
            int massno;
            for (massno=i; MolAtom.isotopeType(i,massno) == 0; massno++);
            MIN_MASSNO[i] = massno;
        }
    }

    /**
     * Prime cache shared by all instances; it is only read and replaced while holding the class
     * lock, and a published array is never written again because getPrimeNumbers always extends a
     * fresh copy.
     */
    private static long[] primeNumbers0 = {2};


    private final static int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    /**
     * Bits of modeFlag; the integer flags passed to modfunc and read from getGrinvOptions use
     * other bit values (0x1, 0x4, 0x20) that are mapped onto these.
     */
    public static final int MASK_UNIQUE_SMILES = 1;
    public static final int MASK_IGNORE_EXPLICIT_H = 2;
    public static final int MASK_INCLUDE_ATOM_MAPS = 4;

    /**
     * modfunc clears the explicit-H and atom-map bits on every call, but the unique bit survives
     * from earlier calls unless a Boolean flag or makeInitial(mol, unique, noHydro) overwrites it.
     */
    private int modeFlag = 0;


    /**
     * Per-atom stereo codes: 0 none, 1 or 2 possible, 11 or 12 confirmed; a confirmed code is the
     * possible code plus 10, so code % 10 gives the kind and code < 10 means not yet confirmed.
     */
    private int[] stereo = null; // sztereó jelölések atomonként (makeStereoRanks alatt)

    // esetszétválasztás:
    static final int NO_STEREO           =  0;
    static final int STEREO_PAR          = 11;
    private static final int STEREO_DBS  = 12;

    // possible stereo atoms:
    static final int POSSIBLE_STEREO_PAR = 1;
    private static final int POSSIBLE_STEREO_DBS = 2;

    /**
     * Cache of getChirality results, indexed by atom; modfunc resets it, so within one call values
     * computed by addChiralityToGraphInvariants are reused by stereoAdjustment.
     */
    private int[] calculatedChirality = null;

    /**
     * Expects {MoleculeGraph, int[] output ranks} with an optional third selector, writes ranks
     * into the second element and returns the number of distinct ranks; "clone" yields a new
     * instance, anything else null.
     */
    public Object modfunc(Object par) {
        if (par instanceof Object[]) {
            Object[] paramArray = (Object[])par;
            MoleculeGraph mol = (MoleculeGraph) paramArray[0];
            int[] ranks = (int[]) paramArray[1];
            int rankCount;
            modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
            modeFlag &= ~MASK_INCLUDE_ATOM_MAPS;
            calculatedChirality = null;
            long[] grinv;
            // With only two elements the unique bit left by an earlier call still decides whether
            // ring parity and chirality are folded in.
            if (paramArray.length==2) {
                grinv = makeInitial(mol);
            } else {
                // This path runs after the explicit-H bit was cleared, so stereo ranks requested
                // by "s" always keep explicit hydrogens.
                if (paramArray[2] instanceof String && paramArray[2].equals("s"))
                    return makeStereoRanks(ranks, mol);
                else if (paramArray[2] instanceof Integer) {
                    int flags = (Integer)paramArray[2];
                    // The explicit-H bit is set before the stereo test on purpose: flags 0x3 give
                    // stereo ranks that skip plain hydrogens, while the unique and atom-map bits
                    // are not yet set on that path.
                    if ((flags & 0x1) != 0)
                        modeFlag |= MASK_IGNORE_EXPLICIT_H;
                    if ((flags & 0x2)==0x2)
                        return makeStereoRanks(ranks, mol);
                    if ((flags & 0x4) != 0)
                        modeFlag |= MASK_UNIQUE_SMILES;
                    if ((flags & 0x20) != 0)
                        modeFlag |= MASK_INCLUDE_ATOM_MAPS;
                } else if (paramArray[2] instanceof Boolean) {
                    if (((Boolean)paramArray[2]).booleanValue())
                        modeFlag |= MASK_UNIQUE_SMILES;
                    else
                        modeFlag &= ~MASK_UNIQUE_SMILES;
                }
                // Passes the current bits straight back, so this only rewrites the same modeFlag
                // bits before building the invariants.
                grinv = makeInitial(mol, isUniqueNeeded(), isNoHydro());
            }
            // The ranks array must hold at least one entry per atom of the connection table; plain
            // hydrogens skipped in noHydro mode receive -1.
            rankCount = makeRanks(mol.getCtab(), grinv, ranks, isNoHydro());
            return new Integer(rankCount);
        } else if (par.equals("clone"))
            return new GraphInvariants();
        else
            return null;
    }

    /**
     * Sztereó információval bővített rangokat állít elő, illetve azt is
     * kiszámolja, mely atomok tekinthetők sztereó atomnak.
     * @param stereoRanks kimeneti rangok tömbje
     * @param mol MoleculeGraph
     * @return a különböző rangok száma
     */
    private Integer makeStereoRanks(int[] stereoRanks, MoleculeGraph mol) {
        // makeInitial may already have applied correctGrinvCalc in unique mode; the second call
        // here refines the resulting ranks again with ring parity.
        long[] grinv = makeInitial(mol);
        correctGrinvCalc(grinv, mol, isNoHydro());

        int rankCount = 0;
        int oldRankCount = 0;
        rankCount = makeRanks(mol.getCtab(), grinv, stereoRanks, isNoHydro());

        // The stereo array is built only once per call from the first ranks and is then updated in
        // place by the loop below.
        if (stereo == null){
            stereo = findStereoAtoms(mol.getAtomCount(), mol, stereoRanks);
        }

        // Stops once a pass leaves the rank count unchanged or no two stereo atoms still share a
        // rank; oldRankCount starts at 0, so an empty molecule skips the loop.
        while (oldRankCount != rankCount && consideringStereoMakesSense(mol, stereoRanks, stereo)) {
            updateStereoWithNewGrinv(mol, stereoRanks, stereo);

            for (int i=0; i<mol.getAtomCount(); i++) {
                // Atoms ranked -1 keep the -1 that makeRanks left in grinv, so they stay excluded
                // in the next ranking.
                if (stereoRanks[i] != -1)
                    grinv[i] = 100*stereoRanks[i]+stereoAdjustment(mol, i, stereoRanks);
            }
            oldRankCount = rankCount;
            rankCount = makeRanks(mol.getCtab(), grinv, stereoRanks, isNoHydro());
        }
        // Cleared so that the next call recomputes stereo atoms for its own molecule and ranks.
        stereo = null;
        return new Integer(rankCount);
    }


    /**
     * Promotes a possible stereo atom to confirmed once all its neighbours have pairwise different
     * ranks; confirmed and non-stereo atoms are left unchanged.
     */
    static void updateStereoWithNewGrinv(MoleculeGraph mol, int[] actualRanks, int[] stereo) {
        for (int i=0; i<stereo.length; i++) {
            if (stereo[i] == POSSIBLE_STEREO_DBS) {
                if (hasDiffGrinvNeighbors(mol, i, actualRanks))	// ha egy csucsponthoz nem rendelheto parositas, akkor nem is stereo centrum
                    stereo[i] = STEREO_DBS;
            } else if (stereo[i] == POSSIBLE_STEREO_PAR) {
                if (hasDiffGrinvNeighbors(mol, i, actualRanks))	// ha egy csucsponthoz nem rendelheto parositas, akkor nem is stereo centrum
                    stereo[i] = STEREO_PAR;
            }
        }
    }


    /**
     * Returns a tie-breaking value from 0 to 4: 1 or 2 for chirality codes 16 or 8 of a confirmed
     * centre, 3 or 4 for double-bond codes 64 or 128, otherwise 0.
     */
    private int stereoAdjustment(MoleculeGraph mol, int index, int[] indexGrinv) {
        if (stereo[index] < 10)
            return 0;

        if (stereo[index] == STEREO_PAR) {
            if (calculatedChirality == null)
                calculatedChirality = new int[mol.getAtomCount()];
            // Cached chirality is returned as is, so later loop passes reuse the code computed
            // from the ranks of the first pass that produced a nonzero value.
            int chir = getChirality(mol, index, indexGrinv, calculatedChirality);
            if (chir == 16) {
                return 1;
            } else if (chir == 8) {
                return 2;
            }
        } else {
            if (stereo[index] == STEREO_DBS) {
                int bindex,ctatom;
                int[] nbors = mol.getCtab()[index];
                // Scans neighbours until a double bond yields code 64 or 128; a double bond giving
                // any other code lets the scan go on to further neighbours.
                for (int i = 0; i < nbors.length; i++){
                    ctatom = nbors[i];
                    bindex = mol.getBondTable().getBondIndex(index, ctatom);
                    MolBond bond = mol.getBond(bindex);
                    if (bond.getType() == 2) {
                        if (mol.isRingBond(bindex)) {
                            // A double bond inside a ring demotes the atom for good, so
                            // consideringStereoMakesSense and later passes ignore it.
                            stereo[index] = 0;
                            return 0;
                        }
                        int calcStereo = calcGrinvBasedEZ(mol, bond, index, ctatom, indexGrinv);
                        if (calcStereo == 64) {
                            return 3;
                        } else if (calcStereo == 128) {
                            return 4;
                        }
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Returns 8 or 16 for a centre with parity 1 or 2 and at least three neighbours, otherwise the
     * raw local parity, or 0 for nitrogen found in fewer than three entries of its SSSR index
     * list.
     */
    private static int getChirality(MoleculeGraph mol, int idx, int[] grinv, int[] chirality) {
        if (chirality[idx] != 0) {
            return chirality[idx];
        }
        // This nitrogen check comes before the cache lookup's store, so the 0 it returns is never
        // cached and is recomputed on each call.
        if (mol.getAtom(idx).getAtno() == 7 && mol.getSSSRIdxesForAtoms()[idx].length < 3) {
            return 0;
        }
        int chir;
        int[] nbors = mol.getCtab()[idx];
        int len = nbors.length;
        int parity = mol.getLocalParity(idx);
        if (len > 2 && parity != 0 && parity != 3) {
            int[] orderTrack = new int[4];
            // j grows with i, so only the first four neighbours are read; plain hydrogen (atomic
            // number 1 with mass number 0 or 1) is entered as -1 instead of its rank.
            for (int i = 0, j = 0; i < nbors.length && j < 4; i++) {
                MolAtom a = mol.getAtom(nbors[i]);
                int massno = a.getMassno();
                if (a.getAtno() != 1 || (massno != 0 && massno != 1)) {
                    orderTrack[j++] = grinv[nbors[i]];
                } else {
                    orderTrack[j++] = -1;
                }
            }
            // Pads missing slots with -1; without this a three-neighbour atom would carry a zero,
            // which is a real rank.
            for (int i = orderTrack.length - 1; i >= len; --i) {
                orderTrack[i] = -1;
            }
            // Compares the parity of the neighbours taken in connection-table order with the
            // parity of their ranks; when they disagree, the stored parity is read the other way
            // round.
            int neighborParity = MolAtom.paritySign(
                    nbors[0], nbors[1], nbors[2], len>3 ? nbors[3] : -1);
            int chirParity = MolAtom.paritySign(orderTrack[0], orderTrack[1],
                    orderTrack[2], orderTrack[3]);
            chir = parity == 1 ? 8 : 16;
            if (neighborParity == 0 || chirParity == 0) {
                chir = 0;
            } else if (neighborParity != chirParity) {
                // XOR with 0x18 swaps the two codes: 8 ^ 24 = 16 and 16 ^ 24 = 8.
                chir ^= 0x18;
            }
        } else {
            chir = parity;
        }
        // Code 3 is never cached, so it is recomputed on each call; a result of 0 is stored but
        // still recomputed, as the lookup only accepts nonzero entries.
        if (chir != 3) {
            chirality[idx] = chir;
        }
        return chir;
    }


    /**
     * Meghatározza a kettős kötés konfigurációját a két végatom
     * legnagyobb rangú szomszédai alapján.
     * @return a kötés sztereó kódja
     */
    static int calcGrinvBasedEZ(MoleculeGraph mol, MolBond bond, int atno1, int atno2, int[] grinv) {
        if (!mol.canBeCT(atno1, atno2, false))
            return 0;

        int actAtno = -10, maxAtno = -1;
        int actGrinv;

        // Keressük a legnagyobb szomszédot
        int[][] ctab = mol.getCtab();
        for (int neighbor : ctab[atno1]) {
            actGrinv = grinv[neighbor];
            if (neighbor != atno2 && actGrinv > actAtno) {
                maxAtno = neighbor;
                actAtno = actGrinv;
            }
        }
        int thirdAtom = maxAtno;

        // Keressük a legnagyobb szomszédot
        actAtno = -10; maxAtno = -1;
        for (int neighbor : ctab[atno2]) {
            actGrinv = grinv[neighbor];
            if (neighbor != atno1 && actGrinv > actAtno) {
                maxAtno = neighbor;
                actAtno = actGrinv;
            }
        }
        int fourthAtom = maxAtno;

        int stereo = 0;
        int dim = mol.getDim();
        int bondFlags = 0;
        MolAtom a1 = mol.getAtom(thirdAtom);
        MolAtom a4 = mol.getAtom(fourthAtom);

        // Below two dimensions no coordinates are used: the code comes from the bond flags masked
        // with 0x1c0; otherwise it is computed from the coordinates.
        if (dim<2) {
            bondFlags = bond.getFlags();
            stereo = bond.transformCT(a1, a4, bondFlags & 0x1c0);
        } else {
            stereo = bond.calcStereo2(a1, a4);
        }
        return stereo;
    }

    /* *******************************************************************/
    /* KOVETELMÉNYEK AZ ESETSZÉTVÁLASZTÁS MEGÁLLAPITÁSÁRA */

    /**
     * Segéd módszer az esetszétválasztási ciklushoz.
     * A gyűrűbeli kettős kötések atomjait közben kiveszi a sztereó atomok közül.
     * @return igaz, ha két sztereó atomnak még azonos a rangja
     */
    static boolean consideringStereoMakesSense(MoleculeGraph mol, int[] actualRanks, int[] stereo) {
        int atno = mol.getAtomCount();
        for (int atno1=0; atno1<atno;atno1++) {
            if (stereo[atno1] > 0) {
                for (int atno2=atno1+1; atno2<atno;atno2++) {
                    if (stereo[atno2]>0 && actualRanks[atno1] == actualRanks[atno2]) {
                        // The % 10 test covers both possible (2) and confirmed (12) double-bond
                        // atoms.
                        if (stereo[atno1]%10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, atno1)) {
                            stereo[atno1] = NO_STEREO;
                            // After the first atom is dropped, the break moves on to the next
                            // first atom, since that atom can no longer tie with any other.
                            break;
                        } else if (stereo[atno2]%10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, atno2)) {
                            stereo[atno2] = NO_STEREO;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Only the first double bond among the atom's bonds decides the answer; an atom with no double
     * bond returns false.
     */
    private static boolean isRingDoubleAtom(MoleculeGraph mol, int atno) {
        BondTable bondTable = mol.getBondTable();
        int[][] ctab = mol.getCtab();
        for (int i=0; i<ctab[atno].length; i++) {
            int bond = bondTable.getBondIndex(ctab[atno][i], atno);
            if (mol.getBond(bond).getType() == 2)
                return mol.isRingBond(bond);
        }
        return false;
    }

    /**
     * Megjelöli a lehetséges sztereó atomokat (paritással rendelkező
     * centrumok és sztereó kettős kötések atomjai).
     * @return sztereó kódok atomonként
     */
    private int[] findStereoAtoms(int atno, MoleculeGraph mol, int[] actualRanks) {
        int[] stereo = new int[atno];

        int parity;

        for (int atno1=0; atno1<atno; atno1++) {
            if (actualRanks[atno1] != -1) {
                parity = mol.getLocalParity(atno1);
                if (parity == 2 || parity == 1) {
                    if (hasDiffGrinvNeighbors(mol, atno1, actualRanks))	// ha egy csucsponthoz nem rendelheto parositas, akkor nem is stereo centrum
                        stereo[atno1] = STEREO_PAR;
                    else
                        stereo[atno1] = POSSIBLE_STEREO_PAR;
                }
            }
        }

        MolBond bond;
        int stereo2, bondNum = mol.getBondCount();
        for (int bond1=0; bond1<bondNum; bond1++) {
            bond = mol.getBond(bond1);
            if (bond.getType() == 2) {
                stereo2 = bond.calcStereo2();
                // Only bonds whose stereo code is neither 0 nor 192 are re-evaluated with their CT
                // atoms, and both ends are labelled only for codes 64 or 128.
                if (stereo2 != 192 && stereo2 != 0) {
                    stereo2 = mol.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4());
                    if (stereo2 == 128 || stereo2 == 64) {
                        // Both ends must have distinct neighbour ranks for a confirmed label;
                        // otherwise both ends become possible and may be promoted later by
                        // updateStereoWithNewGrinv.
                        if (hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom1()), actualRanks) && hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom2()), actualRanks)){	// ha egy csucsponthoz nem rendelheto parositas, akkor nem is stereo centrum
                            stereo[mol.indexOf(bond.getAtom1())] = STEREO_DBS;
                            stereo[mol.indexOf(bond.getAtom2())] = STEREO_DBS;
                        } else {
                            stereo[mol.indexOf(bond.getAtom1())] = POSSIBLE_STEREO_DBS;
                            stereo[mol.indexOf(bond.getAtom2())] = POSSIBLE_STEREO_DBS;
                        }
                    }
                }
            }
        }
        return stereo;
    }


    /**
     * True when no two neighbours share a rank, and so also for atoms with zero or one neighbour;
     * two skipped hydrogens both ranked -1 count as equal and give false.
     */
    static boolean hasDiffGrinvNeighbors(MoleculeGraph mol, int index, int[] actualRanks) {
        int neigh1,neigh2;
        int[] ctab = mol.getCtab()[index];
        for (int i=0; i<ctab.length; i++) {
            neigh1 = ctab[i];
            for (int j=i+1; j<ctab.length; j++){
                neigh2 = ctab[j];
                if (actualRanks[neigh1] == actualRanks[neigh2]) {
                    return false;
                }
            }
        }
        return true;
    }

    /* *******************************************************************/


    /**
     * Létrehozza a kezdeti {@link beldetia.struc.MoleculeGraph#getGrinv()
     * grafinvariáns}-t.
     * @param mol - gráf
     * @param uniqueNeeded - szét kell-e szedni sztereócentrumok szerint
     * @param noHydro - explicit hidrogének figyelmen kívül hagyása
     */
    public long[] makeInitial(MoleculeGraph mol, boolean uniqueNeeded, boolean noHydro) {
        if (uniqueNeeded)
            modeFlag |= MASK_UNIQUE_SMILES;
        else
            modeFlag &= ~MASK_UNIQUE_SMILES;
        if (noHydro)
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        else
            modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
        return makeInitial(mol);
    }


    public long[] makeInitial(MoleculeGraph mol, boolean noHydro) {
        return makeInitial(mol, false, noHydro);
    }


    /**
     * Works on the graph union; in unique mode, for a nonzero getGrinvCC and a molecule that is
     * not a SelectionMolecule, the packed invariants are first replaced by parity-corrected ranks
     * and then, for multi-chiral molecules, get chirality bits.
     */
    public long[] makeInitial(MoleculeGraph mol) {
        mol = mol.getGraphUnion();
        long[] grinv = getInitialInvariants(mol, isNoHydro(), isMappingConsidered());
        if (isUniqueNeeded() && mol.getGrinvCC() != 0 && !(mol instanceof SelectionMolecule)) {
            correctGrinvCalc(grinv, mol, isNoHydro());
            mol.adjustMultiChiralFlag();
            if (mol.isMultiChiral())
                grinv = addChiralityToGraphInvariants(grinv, mol);
        }
        return grinv;
    }


    /**
     * Takes its mode bits from the molecule's stored grinv options, using the same bit values as
     * modfunc; bits are only set here, never cleared, and unlike makeInitial the ring-parity
     * correction is not applied, so chirality is ORed into the raw packed values.
     */
    public long[] recalcCanInv(MoleculeGraph mol) {
        mol = mol.getGraphUnion();
        int grinvFlags = mol.getGrinvOptions();
        if ((grinvFlags & 0x1) != 0) {
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        }
        if ((grinvFlags & 0x4) != 0) {
            modeFlag |= MASK_UNIQUE_SMILES;
        }
        if ((grinvFlags & 0x20) != 0) {
            modeFlag |= MASK_INCLUDE_ATOM_MAPS;
        }
        long[] grinv = getInitialInvariants(mol, isNoHydro(), isMappingConsidered());
        if (isUniqueNeeded() && mol.getGrinvCC() != 0 && !(mol instanceof SelectionMolecule)) {
            mol.adjustMultiChiralFlag();
            if (mol.isMultiChiral())
                grinv = addChiralityToGraphInvariants(grinv, mol);
        }
        return grinv;
    }

    /**
     * Létrehozza a kezdeti gráfinvariánst atomonként, bitmezőkbe csomagolva:
     * fragmentméret, szomszédszám, kötésrendösszeg, rendszám, töltés,
     * hidrogénszám, izotóp, atom map és legkisebb gyűrűméret.
     * @param mol - gráf
     * @param noH - explicit hidrogének figyelmen kívül hagyása
     * @param addAtomMap - atom map információk figyelembevételének a beállítása
     */
    private static long[] getInitialInvariants(MoleculeGraph mol, boolean noH, boolean addAtomMap) {
        // Konnektivitási tömb előállítása, fragmentek elkülönítése
        mol = mol.getGraphUnion();
        // Fragment ids index the size array from getFragSizes, so each id must be below the atom
        // count.
        int[] fragids = mol.getFragIds();
        int[] fragsizes = getFragSizes(fragids);
        int[] smallestring =  generateSmallestRingToIdx(mol);
        int[][] ctab = mol.getCtab();
        BondTable bondTable = mol.getBondTable();

        int[] neighbor;
        MolAtom atom, atom1;
        int atomicNum, value, bondValency, bond;

        int ctabLength = ctab.length;
        long[] grinv = new long[ctabLength];

        // A kezdeti grinv elkészítése
        for (int atno = 0; atno<ctabLength; atno++) {
            neighbor = ctab[atno];
            atom = mol.getAtom(atno);
            // Egyszerű (izotóp nélküli) hidrogén kihagyása
            if (noH && isPlainH(atom)) {
                // -1 has every bit set and later marks the atom as excluded in genRanks and
                // makeRanks.
                grinv[atno] = -1;
            } else {
                // 1. Fragment méret
                grinv[atno] |= (long) fragsizes[fragids[atno]] << 48;

                // 2. A szomszédos kötések kötésrendjének összege, 3. Szomszédok száma
                // Maximum 7 szomszéd vehető figyelembe
                int valence = neighbor.length<7?neighbor.length:7;
                int atomValue = 0;

                for (int neighb=0; neighb<neighbor.length; neighb++) {
                    atom1 = mol.getAtom(neighbor[neighb]);
                    if (atom1.getAtno()!=1) {

                        bond =  bondTable.getBondIndex(atno, neighbor[neighb]);
                        bondValency = mol.getBond(bond).getType();
                        // Each non-hydrogen neighbour adds 3 for bond type 4, twice the bond type
                        // for types 1 to 3, and 0 for other types; e.g. one double and two single
                        // bonds give 4 + 2 + 2 = 8.
                        atomValue += (bondValency == 4) ? 3 : (bondValency <= 3 ? 2*bondValency : 0);
                    } else if (noH && isPlainH(atom1)) {
                        valence--;
                    }
                }

                // Only four bits are kept, so a sum of 16 is stored as 0.
                grinv[atno] |= (long) (atomValue & 0xF) << 41;
                grinv[atno] |= (long) valence << 45;
                // 4. Rendszám (R-csoportnál 127 + az R-csoport sorszáma)
                atomicNum = atom.getAtno();
                // Atomic number 134 is stored as 127 plus the R-group number, masked to eight bits
                // at shift 34.
                grinv[atno] |= (long) ((atomicNum == 134? 127 + atom.getRgroup() :
                    atomicNum) & 0xFF) << 34;


                // 5. Töltés
                value = atom.getCharge();
                value = value>7 ? 7 : (value<-7 ? -7 : value);
                // Charge is clamped to -7..7, and negative values are stored as 8 plus their
                // magnitude; e.g. -3 becomes 11 and +3 stays 3.
                grinv[atno] |= (long) ( (value<0 ? 8 - value : value) & 0xF ) << 30;

                // 6. Kötőhelyi hidrogének
                value = atom.getImplicitHcount() + atom.getExplicitHcount();
                // The hydrogen count is capped at 15; the shift is done in int, and 15 << 26 still
                // fits below the sign bit.
                grinv[atno] |= (value<15 ? value : 15) << 26;

                // 7. Izotóp: tömegszám a legkisebb tömegszámhoz képest
                value = atom.getMassno();
                if (value != 0) {
                    // Stores the distance from the element's smallest mass number in six bits;
                    // atomic numbers of 110 or more subtract 0, so their full mass number is
                    // masked instead.
                    value -= MIN_MASSNO[(atomicNum < MIN_MASSNO.length) ? atomicNum : 0];
                    grinv[atno] |= ((value & 0x3F) << 20);
                }

                // 8. Atom map
                if (addAtomMap) {
                    value = atom.getAtomMap();
                    if (value > 0) {
                        // Atom maps above 255 keep only their low eight bits at shift 10; bits 18
                        // and 19 are left free for the chirality codes of
                        // addChiralityToGraphInvariants.
                        grinv[atno] |= ((value & 0xFF) << 10);
                    }
                }

                // 9. Atom legkisebb gyűrűmérete
                if (smallestring[atno]>2) {
                    // Smallest ring size minus 2, capped at 7: a 3-ring gives 1, a 6-ring gives 4,
                    // rings of 9 or more give 7, and atoms in no ring give 0.
                    int ringsize = smallestring[atno]-2;
                    ringsize = ringsize > 7 ? 7 : ringsize;
                    grinv[atno] |= ringsize << 6;
                }
            }
        }
        return grinv;
    }

    private boolean isNoHydro() {
        return (modeFlag & MASK_IGNORE_EXPLICIT_H) == MASK_IGNORE_EXPLICIT_H;
    }

    private boolean isMappingConsidered() {
        return (modeFlag & MASK_INCLUDE_ATOM_MAPS) == MASK_INCLUDE_ATOM_MAPS;
    }

    private boolean isUniqueNeeded() {
        return (modeFlag & MASK_UNIQUE_SMILES) == MASK_UNIQUE_SMILES;
    }

    /**
     * Only an unspecified mass number counts here, while getChirality also treats mass number 1 as
     * plain hydrogen.
     */
    private static boolean isPlainH(MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0;
    }


    /* *******************************************************************/


    /**
     * Iteratív rangsorolás: minden atom értéke a szomszédai rangjához
     * tartozó prímszámok szorzata, amíg a rangok változnak.
     * @param atomTable kapcsolati tábla
     * @param grinv kezdeti invariánsok (felülíródik)
     * @param grinv2 kimeneti rangok
     * @param noHash a -1 invariánsú atomok kihagyása
     * @return a különböző rangok száma
     */
    public static int makeRanks(int[][] atomTable, long[] grinv, int[] grinv2, boolean noHash) {
        long value = -1, row;
        int counter;
        int changed;
        int[] neighbor;
        int index, index1, index2;
        int numberOfAtoms = atomTable.length;
        // Ranks never reach the atom count, so this many primes always covers every index used
        // below.
        long[] primenumbers = getPrimeNumbers(numberOfAtoms);
        int actcounters = genRanks(grinv, grinv2, noHash, numberOfAtoms);

        boolean repeat = true;
        int[] tempInvField = new int[numberOfAtoms];
        // A szomszédok rangjaihoz tartozó prímszámok szorzata
        while (repeat) {
            for (index2=0; index2<numberOfAtoms; index2++) {
                if (grinv2[index2] == -1)
                    continue;
                row = 1;
                neighbor = atomTable[index2];
                for (index1 = 0; index1<neighbor.length; index1++)
                    if (grinv2[neighbor[index1]] != -1)
                        row *= primenumbers[grinv2[neighbor[index1]]];
                grinv[index2] = row;
            }
            // Sorban veszi ezeket és helyébe szubsztituálja az értékeket
            counter = 0;
            for (index1=0; index1<numberOfAtoms; index1++)
                tempInvField[index1] = -1;
            // Old rank classes are handled in order, and inside each class the smallest product
            // takes the next rank; e.g. in class 0, an atom with one rank-1 neighbour (product 3)
            // gets 0 and one with rank-1 and rank-2 neighbours (3 * 5 = 15) gets 1.
            for (row=0; row<actcounters; row++) {
                do {
                    value = Long.MAX_VALUE;
                    index = 0;
                    index1 = 0;
                    for (index2=0; index2<numberOfAtoms; index2++)
                        if ((tempInvField[index2] == -1) && (grinv2[index2] == row)) {
                            index1++;
                            // Using <= leaves index at the last atom holding the minimum, so the
                            // following scan up to index reaches every atom of the class with that
                            // value.
                            if (grinv[index2] <= value) {
                                value = grinv[index2];
                                index = index2;
                            }
                        }
                    if (index1 != 0) {
                        index++;
                        for (index2=0; index2<index; index2++)
                            if (grinv2[index2] == row && grinv[index2] == value)
                                tempInvField[index2] = counter;
                        counter++;
                    }
                } while (index1 != 0);
            }
            // Classes can only split, never merge, so labels are identical exactly when no class
            // split, and the loop ends after at most as many passes as there are atoms.
            changed = 0;
            repeat = false;
            for (index1=0; index1<numberOfAtoms && changed == 0; index1++)
                changed = (tempInvField[index1] != grinv2[index1])?1:0;
            System.arraycopy(tempInvField, 0, grinv2, 0, numberOfAtoms);
            actcounters = counter;
            repeat = (changed != 0);
        }
        return actcounters;
    }


    /**
     * A rendezett invariánsokból kezdeti rangokat képez.
     * @param grinv invariánsok (a végén -1-gyel töltődik fel)
     * @param grinv2 kimeneti rangok
     * @param noH a -1 értékű atomok -1 rangot kapnak
     * @param numberOfAtoms atomok száma
     * @return a különböző értékek száma
     */
    public static int genRanks(long[] grinv, int[] grinv2, boolean noH, int numberOfAtoms) {
        if (numberOfAtoms == 0) {
            return 0;
        }
        int[] index;
        int actcounters;
        index = new int[grinv2.length];
        for (int i=0; i<numberOfAtoms; i++)
        	index[i] = i;
        ArrayTools.sort(grinv, index, 0, numberOfAtoms);
        actcounters = 0;
        long rowValue = -1, value;
        int actNonHCounter = 0;
        for (int index2=0; index2<numberOfAtoms; index2++) {
            value = grinv[index2];
            // Each -1 moves actNonHCounter past itself, so the first real value after the skipped
            // atoms gets rank 0 instead of 1.
            if (noH && value == -1) {
                grinv2[index[index2]] = -1;
                actNonHCounter = index2 + 1;
                continue;
            }
            if (index2>actNonHCounter && rowValue != value){
                actcounters++;
            }
            grinv2[index[index2]] = actcounters;
            rowValue = value;
        }
        // The whole of grinv is overwritten with -1, so callers that still need the values must
        // pass a copy, as addChiralityToGraphInvariants does.
        Arrays.fill(grinv, -1);
        actcounters++;
        return actcounters;
    }


    /**
     * Returns, per atom, the size of the smallest SSSR ring containing it, or 0 for atoms in no
     * ring.
     */
    public static int[] generateSmallestRingToIdx(MoleculeGraph mol) {
        int[] smallestring = new int[mol.getAtomCount()];
        Gearch r =  mol.smol().gearch();
        int sssrc = r.getSSSRCount();
        for (int i = 0; i < sssrc; i++) {
            int ringsize = r.getSSSRAtomCount(i);
            for (int j = 0; j < ringsize; j++) {
                int atomidx = r.getSSSRAtom(i, j);
                if (smallestring[atomidx] == 0 || smallestring[atomidx] > ringsize) {
                    smallestring[atomidx] = ringsize;
                }
            }
        }
        return smallestring;
    }


    /**
     * fragment_ids tömb alapján kiszámítja a fragmentek méretét
     * @param fragIds   Atomok fragmentazonositói
     * @return  fragmentazonositók alapján egyes fragmentek méretei
     */
    private static int[] getFragSizes(int[] fragIds) {
        // The count array is sized by the number of atoms, so every fragment id must be below it;
        // e.g. ids 0, 0, 1 give sizes [2, 1], and an empty input gives an empty array.
        int max = fragIds.length;
        int[] fs = new int[max];        // Darabszamolasi mezo
        int counter_max = -1, actcounter, context;

        for (int i=0; i<max; i++) {
            context = fragIds[i];
            actcounter = fs[context]+1;
            fs[context] = actcounter;
            if (context>counter_max)
                counter_max = context;
        }
        counter_max++;
        int[] fsa = new int[counter_max]; // Darabszam tomb
        System.arraycopy(fs, 0, fsa, 0, counter_max);
        return fsa;
    }


    /**
     * The ranks used for chirality always treat -1 atoms as excluded; codes 3, 8 and 16 become the
     * values 1, 2 and 3 in bits 18 and 19, and other codes add nothing.
     */
    private long[] addChiralityToGraphInvariants(long[] grinv, MoleculeGraph mol) {
        mol = mol.getGraphUnion();
        int atomNum = mol.getAtomCount();
        int[] grinv2 = new int[atomNum];

        long[] grinvWithoutChirality = new long[atomNum];
        // Copied because genRanks sorts its input in place and then fills it with -1.
        System.arraycopy(grinv, 0, grinvWithoutChirality, 0, atomNum);
        genRanks(grinvWithoutChirality, grinv2, true, atomNum);

        for (int atno=0; atno<atomNum; atno++) {
            if (isNoHydro() && grinv[atno] == -1) {
                continue;
            }

            if (calculatedChirality == null) {
                calculatedChirality = new int[mol.getAtomCount()];
            }
            int idxChirality = getChirality(mol, atno, grinv2, calculatedChirality);
            switch (idxChirality) {
                case 3:
                    grinv[atno] |= 0x40000L;
                    break;
                case 8:
                    grinv[atno] |= 0x80000L;
                    break;
                case 16:
                    grinv[atno] |= 0xc0000L;
                    break;
                default:
                    break;
            }
        }
        return grinv;
    }


    /**
     * Returns an array holding at least alength primes in increasing order; it may be the shared
     * cached array and may be longer, so callers must only read it.
     */
    public static long[] getPrimeNumbers(int alength) {
        long[] primeNumbers;
        synchronized (GraphInvariants.class) {
            primeNumbers = primeNumbers0;
        }
        int oldcapacity = primeNumbers.length;
        if (oldcapacity >= alength) {
            return primeNumbers;
        }
        long actPrime = primeNumbers[oldcapacity - 1];
        long[] extended = new long[alength];
        System.arraycopy(primeNumbers, 0, extended, 0, oldcapacity);
        primeNumbers = extended;

        int count = oldcapacity;
        long actprimesqrt;
        loop0:
        while (count < alength) {
            actPrime += 1;
            // Trial division runs up to half the candidate, not its square root, which costs more
            // divisions but only needs primes already found; e.g. 3 is tested against 2 alone, and
            // 9 stops at 3.
            actprimesqrt = actPrime / 2;
            int divIdx = 0;
            long divisor;
            do {
                divisor = primeNumbers[divIdx];
                if (actPrime % divisor == 0)
                    continue loop0;
                divIdx++;
            } while (divisor < actprimesqrt);
            primeNumbers[count++] = actPrime;
        }
        // Another thread may have published a longer table in the meantime, so the new one
        // replaces the cache only if it is longer.
        synchronized (GraphInvariants.class) {
            if (alength > primeNumbers0.length)
                primeNumbers0 = primeNumbers;
        }
        return primeNumbers;
    }


    /**
     * A gyűrűatomok lokális paritásával finomítja az invariánsokat;
     * végül az invariáns tömbbe a kapott rangok kerülnek.
     * @param invariant invariánsok (felülíródik)
     * @param mol molekula
     * @param noHydro explicit hidrogének figyelmen kívül hagyása
     */
    static void correctGrinvCalc(long[] invariant, MoleculeGraph mol, boolean noHydro) {
        int[][] cssr = mol.getCSSR();
        int cssrc = cssr.length;
        if (cssrc==0)
            return;

        // Hány gyűrűben szerepel az egyes atom
        int[] ringBudgets = new int[mol.getAtomCount()];
        for (int i=0; i<cssrc; i++) {
            int[] ring = cssr[i];
            int numberOfRingAtoms = ring.length;
            for (int ringAtomIdx=0; ringAtomIdx < numberOfRingAtoms; ringAtomIdx++){
                // Counts ring memberships per atom, since only atoms in fewer than three CSSR
                // rings receive a parity term.
                ringBudgets[ring[ringAtomIdx]]++;
            }
        }

        int[] rankTable = new int[invariant.length];
        int[][] atomTable = mol.getCtab();
        // Számitsuk ki a rangokat
        makeRanks(atomTable, invariant, rankTable, noHydro);
        int rankTableLength = rankTable.length;
        // Helyet hagyunk a paritás hozzáadásához
        for (int i = 0; i<rankTableLength; i++)
            invariant[i] = (rankTable[i] == -1)?-1:(rankTable[i] * rankTableLength);
        // Nézzük végig a gyűrűk csúcspontjait
        for (int i = 0; i<cssrc; i++) {
            int[] ring = cssr[i];
            int numberOfRingAtoms = ring.length;
            for (int ringAtomIdx = 0; ringAtomIdx < numberOfRingAtoms; ringAtomIdx++){
                int searchedAtom = ring[ringAtomIdx];
                if (ringBudgets[searchedAtom]<3 && !hasDiffGrinvNeighbors(mol, searchedAtom, rankTable)){
                    // An atom in two rings gets one term per ring, and the two terms add up.
                    invariant[searchedAtom]+=convertRingParity(ringAtomIdx, atomTable[searchedAtom], rankTable, mol, ring);
                }
            }
        }
        // eredményrangsorolás számitása
        makeRanks(atomTable, invariant, rankTable, noHydro);
        for (int i = 0; i<rankTableLength; i++) {
            invariant[i] = rankTable[i];
        }
    }


    /**
     * Egy gyűrűatom lokális paritását a gyűrűbeli és a gyűrűn kívüli
     * szomszédok sorrendjéhez igazítja.
     * @param ringIdx az atom indexe a gyűrűben
     * @param vertexRings az atom szomszédai
     * @param grinv2 rangok
     * @param mol molekula
     * @param inRing a gyűrű atomjai
     * @return a paritás, vagy 0
     */
    static int convertRingParity(int ringIdx, int[] vertexRings, int[] grinv2, MoleculeGraph mol, int[] inRing) {
        int parity = mol.getLocalParity(inRing[ringIdx]);

        // Paritás nélküli atomnál nincs korrekció
        if (parity == 0 || parity == 3)
            return 0;

        // A gyűrűbeli két szomszéd
        int ringNeigh1 = inRing[((ringIdx - 1) + inRing.length) % inRing.length];
        int ringNeigh2 = inRing[(ringIdx + 1) % inRing.length];

        // A gyűrűn kívüli szomszédok
        int neigh1Idx, neigh2Idx;
        neigh1Idx = -1;
        neigh2Idx = -1;
        for (int neighbor : vertexRings) {
            if (neighbor != ringNeigh1 && neighbor != ringNeigh2) {
                // The first off-ring neighbour goes to neigh1Idx and every later one to neigh2Idx,
                // so with more than two only the last one is kept.
                if (neigh1Idx >= 0) {
                    neigh2Idx = neighbor;
                } else {
                    neigh1Idx = neighbor;
                }
            }
        }

        if (neigh2Idx>=0) {
            // Rang szerint rendezzük; azonos rangnál nincs korrekció
            int iter;
            if (grinv2[neigh1Idx]<grinv2[neigh2Idx]) {
                iter = neigh2Idx; neigh2Idx = neigh1Idx; neigh1Idx = iter;
            } else if (grinv2[neigh1Idx]==grinv2[neigh2Idx]) {
                return 0;
            }
        } else {
            // With a single off-ring neighbour, the fourth argument of paritySign is
            // Integer.MAX_VALUE; with none, the third is also -1.
            neigh2Idx = Integer.MAX_VALUE;

        }
        // parity ^ 3 swaps 1 and 2, so the result follows whether the ordering of these atom
        // indices has positive sign.
        return 0 < MolAtom.paritySign(ringNeigh1, ringNeigh2, neigh1Idx, neigh2Idx)
               ? parity : parity ^ 3;
    }

}
