package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;
import java.util.Arrays;
import java.util.BitSet;

public final class Parity extends MarvinModule implements StereoConstants {

    private MoleculeGraph mol = null;
    private int[][] ctab = null;
    private BondTable btab = null;
    int[] stereoInfo = null;
    private double[] xyz = null;
    private int[] hydrogenInfo = null;
    private boolean[] isLP = null;
    private int[] parity3D = null;
    private MoleculeGraph arommol = null;
    private boolean axchiralityCalculated = false;
    private int[] chirality = null;
    private int[] ringCount = null;
    private boolean useOnlyFirstAtom = true;

    //works for all dimensions
    static int getLocalChirality(MoleculeGraph mol, int atno, int[] eq, int[] sig, int[] ringCount, boolean ud, boolean topographical, int[] xh) {
        // Atoms with no stereo parity type never get a chirality value, so the ranking work below
        // is skipped for them.
        if (mol.getParityType(atno) == 0) {
            return 0;
        }
        MolAtom a = mol.getAtom(atno);
        int dim = mol.getDim();
        int[] ctab = mol.getCtab()[atno];
        // A flat 2D drawing carries stereo information only through wedges, so CIP ranking is
        // needed in 2D only when the atom has a wedged bond, and always in 0D, 1D and 3D.
        boolean needOrder = dim == 2 && a.hasWedgedBond() || dim != 2;

        int[] order = null;
        if (needOrder) {
            if (topographical) {
                order = orderCIPTopographical(ctab, atno, mol, eq, sig, null, xh, null);
            } else {
                order = orderCIPConstitutional(ctab, atno, mol, xh);
            }
        }
        return calculateChiralirtyFromOrder(order, dim, mol, atno, ctab, ringCount, ud, false);
    }

    /**
     * Computes every allene-like (parity type 2) centre in one pass and caches the results in
     * chirality; later calls just read the cached entry.
     */
    private int getAlleneLikeChirality(int index) {
        if (mol.getParityType(index) != 2) {
            return 0;
        }
        if (!axchiralityCalculated) {
            // The aromatized clone is made once, with S-groups opened, so the ranking sees
            // expanded groups; S-groups are closed and the clone is dropped after the pass.
            if (arommol == null) {
                openSgroups(mol);
                arommol = (MoleculeGraph)mol.clone();
                arommol.aromatize();
            }
            fillHydrogenInfo(hydrogenInfo, arommol);
            for (int i = 0, cnt = mol.getAtomCount(); i < cnt; i++) {
                int parityType = mol.getParityType(i);
                int localParity = mol.getLocalParity(i);
                if (parityType == 2 && localParity != 0) {
                    // Local parity 1 maps to 256 and 2 maps to 128; any other value is kept, and
                    // if its low two bits are set it becomes 384 (256|128).
                    int chir = localParity == 1 ? 256 : localParity == 2 ? 128 : localParity;
                    int alsign;
                    if ((chir & 3) != 0) {
                        alsign = 384;
                    } else {
                        int[] eq = new int[4];
                        int[] neig = new int[4];
                        int[] sig = new int[4];
                        if (getAllenicLigandsAndBondFlags(i, eq, neig, ctab, arommol, null, sig, useOnlyFirstAtom) == 0) {
                            continue;
                        }
                        int[] order = orderCIPConstitutionalAL(eq, neig, arommol, index, hydrogenInfo);
                        for (int j = 0; j < 4; j++) {
                            // Hydrogen ligands, marked by bit 0x10000 in hydrogenInfo, are forced
                            // to rank 4 whatever the CIP ordering gave them.
                            order[j] = (eq[j] >= 0 && ((hydrogenInfo[eq[j]] & 0x10000) != 0)) ? 4 : order[j];
                        }
                        alsign = calculateAlleneChiralityFromOrder(order, sig, chir);
                    }
                    chirality[i] = alsign;
                }
            }
            closeSgroups(mol);
            arommol = null;
        }
        axchiralityCalculated = true;
        return chirality[index];
    }

    /**
     * Returns 0 when the ranks stay tied after fixAxialLigands. Otherwise, when the rank parity
     * differs from the wedge-flag parity, XOR with 0x180 swaps 256 and 128; 384 maps to itself.
     */
    private static int calculateAlleneChiralityFromOrder(int[] order, int[] sig, int chir) {
        fixAxialLigands(order);
        int alsign = MolAtom.paritySign(order[0], order[1], order[2], order[3]);
        int parity4 = MolAtom.paritySign(sig[0], sig[1], sig[2], sig[3]);
        if (alsign == 0) {
            //cannot determine due to equivalent ligands
            return 0;
        } else if (alsign != parity4) {
            chir = chir ^ 0x180;
        }
        return chir;
    }

    /**
     * Slots 0,1 are one end of the axis and slots 2,3 are the other. When ranks collide, the
     * lowest rank's partner on the same end becomes min+1 and the other end is shifted above that.
     * Example: {2,5,2,7} gives min 2 at slot 0, partner slot 1 becomes 3, slots 2,3 gain 3, result
     * {2,3,5,10}.
     */
    static void fixAxialLigands(int[] ligs) {
        if (!allDifferentIn(ligs)) {
            int min = Integer.MAX_VALUE;
            int minId = -1;
            for (int j = 0; j < 4; j++) {
                if (ligs[j] < min) {
                    min = ligs[j];
                    minId = j;
                }
            }
            // The partner index flips the low bit within the pair: 0<->1, 2<->3.
            int other = (minId % 2) ^ 1;
            other += (minId / 2) * 2;
            ligs[other] = min + 1;
            min += 1;
            for (int j = 0; j < 4; j++) {
                if (j != minId && j != other) {
                    ligs[j] += min;
                }
            }
        }
    }

    /**
     * The ligand atom must have two or three neighbours; bits 8..15 of sig[k] hold a count that
     * rules out the two-neighbour case when nonzero.
     */
    static boolean checkLigandAndBonds(MolAtom al, int[] ctab, int neig, int count, boolean[] equiv, int[] ring, int[] sig, int k) {
        int len = ctab.length;
        if (len < 2 || len > 3) {
            return false;
        }
        int db = (sig[k] >> 8) & 0xff;
        if (len == 2) {
            if (db > 0) {
                return false;
            }
            equiv[count] = true;
        }
        int[] eq4 = new int[2];
        int con = 0;
        int sh = 0;//shared atom
        for (int j = 0; j < len; j++) {
            MolBond b = al.getBond(j);
            int bt = b.getType();
            int l = ctab[j];
            // The neighbour back toward neig and non-single bonds other than type 4 are counted as
            // shared; more than one such bond rejects the ligand.
            if (l == neig || bt >= 2 && bt != 4) {
                sh++;
                continue;
            }

            if (len > 2) {
                MolAtom al4 = al.getLigand(j);
                if (al4.isQuery()) {
                    return false;
                }
                int element = al4.getAtno();
                // Query atoms and these atomic-number codes make the ligand unusable for this
                // check.
                if (element == 128 || element == 129 || element == 131 || element == 132 || element == 134) {
                    return false;
                }
            }

            eq4[con++] = ring[l];

        }
        if (sh > 1) {
            return false;
        }
        // eq4 has two slots; with two neighbours only the first is filled and the second stays 0.
        equiv[count] |= eq4[0] != eq4[1];
        return true;
    }

    /**
     * Returns the neighbour other than neig when there are two. With three, it ranks the two
     * non-neig neighbours and returns the lowest ranked, or null when ranking fails or gives all
     * 2s.
     */
    static MolAtom getCTLigand(int atno, int[] ctab, int neig, MoleculeGraph mol, int[] eqClass, int[] sig, int[] xh, int[] ringCount) {
        if (ctab.length == 2) {
            return mol.getAtom(ctab[ctab[0] == neig ? 1 : 0]);
        }

        boolean[] equiv = new boolean[1];
        equiv[0] = false;
        int[] ctab3 = new int[2];
        int[] atno3 = new int[2];
        int sh = 0;//shared atom
        for (int j = 0; j < 3; j++) {
            int l = ctab[j];
            if (l != neig) {
                atno3[sh] = atno;
                ctab3[sh++] = l;
            }
        }

        int[] ct = null;
        if (eqClass == null) {
            ct = orderCIPConstitutional(ctab3, atno, mol, xh);
        } else {
            ct = orderCIPTopographical(ctab3, atno, mol, eqClass, sig, equiv, xh, ringCount);
        }
        if (ct == null || allEquals(ct, 2)) {
            return null;
        }
        return mol.getAtom(ctab3[minimumOf(ct)]);
    }

    static int calculateChiralirtyFromOrder(int[] order, int dim, MoleculeGraph mol, int atno, int[] ctab, int[] sig, boolean ud, boolean getPairs) {
        int ch = 0;
        if (allDifferentIn(order)) {
            if (dim < 2) {
                //hydrogens and lone pairs get the highest values
                int[] value = new int[ctab.length];
                for (int k = 0; k < ctab.length; k++) {
                    MolAtom ctab_atno = mol.getAtom(ctab[k]);
                    value[k] = isHydrogen(ctab_atno) ? Integer.MAX_VALUE : ctab_atno.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[k];
                }
                // Ranks are sorted descending together with order, so hydrogen (MAX) and atno 130
                // (MAX-1) end up first.
                ArrayTools.sortDescending(value, order);
                //calculate order for dim 1
                int first = mol.getAtom(atno).getFlags() & 7;
                int find = order.length != 4 ? -1 : order[3];
                // A negative permutation sign swaps values 1 and 2 in the low two flag bits (first
                // ^ 3); a result of 0 is stored as 3.
                int cs_type = MolAtom.paritySign(order[0], order[1], order[2], find) < 0 ? first ^ 3 : first;
                if (cs_type == 0) {
                    cs_type = 3;
                }
                ch = cs_type;
            } else {
                int find = -1;
                int lpOrLone = -1;
                if (ctab.length == 4) {
                    find = ctab[3];
                    lpOrLone = order[3];
                } else {
                    MolAtom center = mol.getAtom(atno);
                    //add lone pair as a substituent
                    lpOrLone = isSulfoxideType(center) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
                }
                ch = stereoCalculationTH(mol, atno, ctab[0], ctab[1], ctab[2], find, order[0], order[1], order[2], lpOrLone, sig, ud);
            }
            //map parity 1/2 to 8/16 (or 32/64 for pairs), keep bit 4
            int parity = ch & 3;
            return (parity == 1 ? getPairs ? 32 : 8 : parity == 2 ? getPairs ? 64 : 16 : parity) | ch & 4;
        }
        return 0;

    }

    /**
     * Only three- or four-connected atoms get a tetrahedral parity; any other count returns 0.
     */
    static int localParityTH(MoleculeGraph mol, MolAtom a, int[] sig, boolean ud) {
        int atno = mol.indexOf(a);
        int[] ctab = mol.getCtab()[atno];
        int find = 0, la = 0;
        if (ctab.length == 4) {            
            MolAtom a4 = mol.getAtom(ctab[3]);
            la = isHydrogen(a4) ? Integer.MAX_VALUE : a4.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[3];
            find = ctab[3];
        } else if (ctab.length == 3) {
            find = -1;
            la = isSulfoxideType(a) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
        } else {
            return 0;
        }
        MolAtom a1 = mol.getAtom(ctab[0]);
        int l1 = isHydrogen(a1) ? Integer.MAX_VALUE : a1.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[0];
        MolAtom a2 = mol.getAtom(ctab[1]);
        int l2 = isHydrogen(a2) ? Integer.MAX_VALUE : a2.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[1];
        MolAtom a3 = mol.getAtom(ctab[2]);
        int l3 = isHydrogen(a3) ? Integer.MAX_VALUE : a3.getAtno() == 130 ? Integer.MAX_VALUE - 1 : ctab[2];
        return stereoCalculationTH(mol, atno, ctab[0], ctab[1], ctab[2], find, l1, l2, l3, la, sig, ud);
    }

    static int localParityAL(MoleculeGraph mol, MolAtom a, int[] sig, boolean ud) {
        int atno = mol.indexOf(a);
        int[][] ctab = mol.getCtab();
        int[] eclass = new int[4];
        Arrays.fill(eclass, 0);
        int[] sclass = new int[4];
        int[] neighbors = new int[4];
        int[] atno4 = new int[4];

        int len = getAllenicLigandsAndBondFlags(atno, neighbors, atno4, ctab, mol, eclass, sclass, ud);

        int alsign;
        if (len > 1) {
            if (!checkLocalALCondition(neighbors, mol, sclass)) {
                return 0;
            }
            rearrangeAlleneLigands(neighbors, atno4, sclass, eclass);
            if (mol.getDim() == 2) {
                for (int k = 0; k < 4; k++) {
                    // In 2D a bond flag of 48 on any allene ligand yields 3 directly; a 3 from
                    // determinantToParity, by contrast, is turned into 0 below.
                    if (eclass[k] == 48) {
                        alsign = 3;
                        return alsign;
                    }
                }
            }
            MolAtom a1 = neighbors[0] >= 0 ? mol.getAtom(neighbors[0]) : null;
            MolAtom a2 = neighbors[1] >= 0 ? mol.getAtom(neighbors[1]) : null;
            MolAtom a3 = neighbors[2] >= 0 ? mol.getAtom(neighbors[2]) : null;
            //atom coordinates should not be null
            double d1 = a.getX();
            double d2 = a.getY();
            double d3 = a.getZ();
            double d4 = a1.getX();
            double d5 = a1.getY();
            double d6 = a1.getZ();
            double d7 = a2.getX();
            double d8 = a2.getY();
            double d9 = a2.getZ();
            double d10 = a3 == null ? 0 : a3.getX();
            double d11 = a3 == null ? 0 : a3.getY();
            double d12 = a3 == null ? 0 : a3.getZ();
            int dim = mol.getDim();
            if (len == 2) {
                //2 neighbors
                if (dim == 2 && eclass[0] == 0 && eclass[1] == 0) {
                    return 0;
                }

                if (dim == 2) {
                    //replace a ligand's position by its projection on the wedge
                    double[] pc = getWedgedProjection(atno, neighbors, atno4, eclass, mol);

                    //project to first or second ligand's wedge
                    if (eclass[0] > 0) {
                        d4 = pc[0];
                        d5 = pc[1];
                    } else if (eclass[1] > 0) {
                        d7 = pc[0];
                        d8 = pc[1];
                    }
                }
                //position of third ligand should be opposite of central atom
                if ((sclass[2] == Integer.MAX_VALUE - 2) ^ (neighbors[0] < neighbors[1])) {
                    d10 = d7;
                    d11 = d8;
                    d12 = d9 - 2 * (d9 - d3);
                } else {
                    d10 = d4;
                    d11 = d5;
                    d12 = d6 - 2 * (d6 - d3);
                }
            }
            if (dim == 2) {
                for (int k = 0; k < 4; k++) {
                    if (eclass[k] == 48) {
                        alsign = 3;
                        return alsign;
                    }
                }
            }
            alsign = determinantToParity(dim, atno,
                    neighbors[0], neighbors[1], neighbors[2], neighbors[3],
                    sclass[0], sclass[1], sclass[2], sclass[3],
                    eclass, d4, d5, d6, d7, d8, d9, d10, d11, d12,
                    d1, d2, d3, mol, sig, 2);
            if (alsign == 3) {
                alsign = 0;
            }

        } else {
            //fewer than two ligands found
            alsign = 0;
        }
        return alsign;
    }

    /**
     * Placeholder slots (negative neighbour) among the first three are moved with putToTheBottom,
     * applied to all four parallel arrays so entries stay aligned.
     */
    static void rearrangeAlleneLigands(int[] neighbors, int[] atno, int[] sclass, int[] eclass) {
        for (int j = 0; j < 3; j++) {
            if (neighbors[j] < 0) {
                putToTheBottom(neighbors, j);
                putToTheBottom(atno, j);
                putToTheBottom(sclass, j);
                putToTheBottom(eclass, j);
            }
        }
        //move a flagged last ligand into the empty third place
        if (neighbors[2] < 0 && eclass[3] > 0) {
            change(neighbors, 2, 3);
            change(atno, 2, 3);
            change(sclass, 2, 3);
            change(eclass, 2, 3);
        }

    }

    //project the wedged ligand onto the direction of its end atom
    static double[] getWedgedProjection(int atno, int[] neighbors, int[] atno4, int[] sig, MoleculeGraph mol) {
        // k stops at the first of the two ligands with a positive flag; it reaches 2 when neither
        // has one.
        int k = 0;
        //find the first wedged ligand
        while (k < 2) {
            if (sig[k] <= 0) {
                ++k;
            } else {
                break;
            }
        }
        MolAtom a = mol.getAtom(atno);
        MolAtom a1 = mol.getAtom(atno4[k]);
        MolAtom a2 = mol.getAtom(neighbors[k]);
        double x0 = a.getX();
        double y0 = a.getY();

        double[] p = new double[]{a2.getX() - x0, a2.getY() - y0};
        double[] u = new double[]{a1.getX() - x0, a1.getY() - y0};
        // The result is the centre plus u scaled by the dot product p.u. Example: centre (0,0), u
        // (1,0), p (0.5,0.8) gives (0.5,0).
        double n2 = p[0] * u[0] + p[1] * u[1];
        return new double[]{n2 * u[0] + x0, n2 * u[1] + y0};
    }

    /**
     * st counts hydrogens or missing ligands per axis end (reset at slot 2) and db counts them
     * over all slots. Two at one end, or three overall, means no allene parity.
     */
    static boolean checkLocalALCondition(int[] neighbors, MoleculeGraph mol, int[] sclass) {
        int st = 0, db = 0;
        for (int j = 0; j < 4; j++) {
            //start counting for the other end
            if (j == 2) {
                st = 0;
            }
            if (sclass[j] >= Integer.MAX_VALUE - 1) {
                //hydrogen or missing ligand
                st += 1;
                db += 1;
            }
            if (st == 2 || db == 3) {
                return false;
            }
        }
        return true;
    }

    private int parity3D(int index) {
        int parity = stereoInfo[index] & 3;
        int[] neig = null;
        int[] atno = null;
        int[] bond_eq = new int[4];
        Arrays.fill(bond_eq, 0);
        int l1 = -1, l2 = -1, l3 = -1, la = -1, l0 = -1;
        // Low bits of stereoInfo: 1 selects tetrahedral and 2 selects allenic handling.
        if (parity == 1) {//tetrahedral parity
            int[] ctab_at = ctab[index];
            int conn = ctab_at.length;
            MolAtom a = mol.getAtom(index);
            MolBond ltmp = mol.getBond(btab.getBondIndex(index, ctab_at[0]));
            bond_eq[0] = getBondFlag(ltmp, a, useOnlyFirstAtom);
            ltmp = mol.getBond(btab.getBondIndex(index, ctab_at[1]));
            bond_eq[1] = getBondFlag(ltmp, a, useOnlyFirstAtom);
            ltmp = mol.getBond(btab.getBondIndex(index, ctab_at[2]));
            bond_eq[2] = getBondFlag(ltmp, a, useOnlyFirstAtom);
            //hydrogens and lone pairs get the highest values
            l1 = (hydrogenInfo[ctab_at[0]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[ctab_at[0]] ? Integer.MAX_VALUE - 1 : ctab_at[0];
            l2 = (hydrogenInfo[ctab_at[1]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[ctab_at[1]] ? Integer.MAX_VALUE - 1 : ctab_at[1];
            l3 = (hydrogenInfo[ctab_at[2]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[ctab_at[2]] ? Integer.MAX_VALUE - 1 : ctab_at[2];
            if (conn == 4) {
                int l4 = ctab_at[3];
                ltmp = mol.getBond(btab.getBondIndex(index, l4));
                bond_eq[3] = getBondFlag(ltmp, a, useOnlyFirstAtom);
                la = (hydrogenInfo[l4] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[l4] ? Integer.MAX_VALUE - 1 : l4;
                // Offsets into xyz are atom*3 (x,y,z per atom), e.g. atom 5 starts at 15. With
                // four ligands the fourth ligand's position is used as the reference point instead
                // of the centre.
                l0 = (l4 << 1) + l4;
            } else if (conn == 3) {
                la = isSulfoxideType(mol.getAtom(index)) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
                l0 = (index << 1) + index;
            } else {
                return 0;
            }
            neig = new int[4];
            Arrays.fill(neig, -1);
            System.arraycopy(ctab[index], 0, neig, 0, conn);
        } else if (parity == 2) {//allenic parity
            int[] sclass = new int[4];
            neig = new int[4];
            atno = new int[4];
            int len = getAllenicLigandsAndBondFlags(index, neig, atno, ctab, mol, bond_eq, sclass, useOnlyFirstAtom);
            if (len > 1) {
                rearrangeAlleneLigands(neig, atno, sclass, bond_eq);
                l1 = sclass[0];
                l2 = sclass[1];
                l3 = sclass[2];
                la = sclass[3];
                l0 = (index << 1) + index;
            } else {
                return 0;
            }
        }

        if (mol.getDim() == 2) {
            for (int k = 0; k < 4; k++) {
                if (bond_eq[k] == 48) {
                    return 3;
                }
            }
        }
        return stereoCalculation(index, neig, atno, l1, l2, l3, la, l0, bond_eq, parity);
    }

    private int stereoCalculation(int index, int[] neig, int[] atno, int l1, int l2, int l3, int la, int l0, int[] bond_eq, int parity) {
        int dim = mol.getDim();
        double a2x = xyz[l0], a2y = xyz[l0 + 1], a2z = xyz[l0 + 2];
        int probe = (neig[0] << 1) + neig[0];
        double a0x = xyz[probe], a0y = xyz[probe + 1], a0z = xyz[probe + 2];
        probe = (neig[1] << 1) + neig[1];
        double a1x = xyz[probe], a1y = xyz[probe + 1], a1z = xyz[probe + 2];
        double a3x, a3y, a3z;
        if (neig[2] >= 0) {
            probe = (neig[2] << 1) + neig[2];
            a3x = xyz[probe];
            a3y = xyz[probe + 1];
            a3z = xyz[probe + 2];
        } else {
            // In 2D, a two-ligand end with neither ligand wedged gives no stereo information.
            if (dim == 2 && bond_eq[0] == 0 && bond_eq[1] == 0) {
                return 0;
            }
            if (dim == 2 && parity == 2) {
                //replace a ligand's position by its projection on the wedge
                double[] p3 = getWedgedProjection(index, neig, atno, bond_eq, mol);

                //project to first or second ligand's wedge
                if (bond_eq[0] > 0) {
                    a0x = p3[0];
                    a0y = p3[1];
                } else if (bond_eq[1] > 0) {
                    a1x = p3[0];
                    a1y = p3[1];
                }
            }
            //position of third ligand should be opposite of central atom
            if ((l3 == Integer.MAX_VALUE - 2) ^ (neig[0] < neig[1])) {
                a3x = a1x;
                a3y = a1y;
                a3z = a1z - 2 * (a1z - a2z);
            } else {
                a3x = a0x;
                a3y = a0y;
                a3z = a0z - 2 * (a0z - a2z);
            }
        }
        return determinantToParity(dim, index, neig[0], neig[1], neig[2], neig[3], l1, l2, l3, la, bond_eq,
                a0x, a0y, a0z, a1x, a1y, a1z, a3x, a3y, a3z,
                a2x, a2y, a2z, mol, ringCount, parity);
    }

    /**
     * With useOnlyFirstAtom, a bond's stereo flag counts only when a is its first atom; otherwise
     * it reads as 0.
     */
    private static int getBondFlag(MolBond b, MolAtom a, boolean useOnlyFirstAtom) {
        int b_eq = b.getStereo1(a);
        if (useOnlyFirstAtom && b.getAtom1() != a) {
            b_eq = 0;
        }
        return b_eq;
    }

    /**
     * Follows each neighbour of atno through chains of two-connected, all-double-bonded atoms to
     * the chain's end atom. The result is up to two ligands per end, written to neig/ring/sig with
     * the end atom in ends. Returns the number of real ligands, or 0 on a cycle, on an end atom
     * with fewer than 2 or at least 4 neighbours, or when chain lengths differ between directions.
     */
    private static int getAllenicLigandsAndBondFlags(int atno, int[] neig, int[] ends,
            int[][] ctab, MoleculeGraph mol, int[] sig, int[] ring, boolean useOnlyFirstAtom) {
        int q = 0, l = 0;
        int[] cn = ctab[atno];
        //find doubly bonded ligands
        int prev = 0;
        int bond_eqs = 0;
        for (int j = 0; j < cn.length; j++) {
            int p = 0;
            int sgn = 0;
            //oriented bond
            int l0 = atno;
            int l1 = cn[j];
            int counter = 0;
            BitSet path = new BitSet();
            //search for neighbors
            while (true) {
                path.set(l1);
                int[] sll = ctab[l1];
                MolAtom al1 = mol.getAtom(l1);
                if (sll.length == 2 && hasOnlyDoubleBond(al1)) {
                    int next = getIndexNotTo(l0, sll);
                    l0 = l1;
                    l1 = next;
                    ++counter;
                    //cycle found
                    if (path.get(l1)) {
                        return 0;
                    }
                    continue;
                } else if (sll.length >= 4) {
                    return 0;
                }
                //add 2 neighbors and possible lp info
                for (int k = 0; k < sll.length; k++) {
                    if (sll[k] == l0) {
                        continue;
                    }
                    neig[l] = sll[k];
                    MolAtom atom = mol.getAtom(sll[k]);
                    // Hydrogens rank MAX on the first end (slots 0,1) and MAX-2 on the second, so
                    // the two ends can be told apart later.
                    ring[l] = isHydrogen(atom) ? l < 2 ? Integer.MAX_VALUE : Integer.MAX_VALUE - 2 : sll[k];
                    if (sig != null) {
                        sig[l] = getBondFlag(al1.getBond(k), al1, useOnlyFirstAtom);
                        if (sig[l] != 0) {
                            ++p;
                            sgn = sig[l];
                        }
                    }
                    ++q;
                    ++l;
                    if (ends != null) {
                        ends[prev++] = l1;
                    }
                }
                if (sll.length == 2) {
                    // An end atom with only two neighbours gets a placeholder slot (-1) so each
                    // end keeps two slots.
                    neig[l] = -1;
                    ring[l] = l < 2 ? Integer.MAX_VALUE : Integer.MAX_VALUE - 2;
                    ++l;
                    if (ends != null) {
                        ends[prev++] = l1;
                    }
                } else if (sll.length < 2) {
                    return 0;
                }
                // When exactly one bond at this end is flagged, the unflagged slots get the
                // opposite flag (XOR 0x30 swaps 16 and 32).
                if (sig != null && p == 1) {
                    for (int n = 0; n < 2; ++n) {
                        if (sig[l - 1 - n] == 0) {
                            sig[l - 1 - n] = sgn ^ 0x30;
                        }
                    }
                }
                break;
            }
            if (j == 0) {
                bond_eqs = counter;
            } else {
                if (bond_eqs != counter) {
                    return 0;
                }
            }
        }
        l = q;//number of ligands
        return l;
    }

    private static boolean hasOnlyDoubleBond(MolAtom a) {
        for (int l = 0, cnt = a.getBondCount(); l < cnt; l++) {
            if (a.getBond(l).getType() != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first neighbour different from from, or -1 when every entry equals from.
     */
    private static int getIndexNotTo(int from, int[] neig) {
        int len = neig.length;
        for (int i = 0; i < len; ++i) {
            if (neig[i] != from) {
                return neig[i];
            }
        }
        return -1;
    }
}
