package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * This class performs 2D coordinate cleaning
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    /**
     * Only the value 1 turns on the diagnostic messages.
     */
    private static int Error = 0;

    private boolean partialCleanForMolecules = false;
    private int[] fixedAtoms = null;
    private boolean addHydrogensToChiralAtoms = false;
    private boolean useStereoFromFlags = false;

    int[][] ctab;

    /**
     * Reports whether bond i crosses, or lies closer than min_sq_dist to, another bond that shares
     * no atom with it and has both ends at z 2. If both ends of bond i are in one component, bonds
     * wholly inside that component are skipped. The first hit goes to coag when coag is given.
     */
    static boolean bondCoincidence(int i, MoleculeGraph g, int[] comPar,
                                   double min_sq_dist, int[] coag) {
        int n = g.getBondCount();
        MolBond m = g.getBond(i);
        int a1 = g.indexOf(m.getAtom1());
        int a2 = g.indexOf(m.getAtom2());
        int ca1 = comPar[a1] & 0xffff;
        int ca2 = comPar[a2] & 0xffff;
        int c = ca1 == ca2 ? ca1 : -1;
        for (int j = 0; j < n; j++) {
            MolBond other = g.getBond(j);
            MolAtom b1 = other.getAtom1();
            int ba1 = g.indexOf(b1);
            MolAtom b2 = other.getAtom2();
            int ba2 = g.indexOf(b2);
            int cb1 = comPar[ba1] & 0xffff;
            int cb2 = comPar[ba2] & 0xffff;
            int cb = cb1 == cb2 ? cb1 : -1;
            if (a1 != ba1 && a1 != ba2 && a2 != ba1 && a2 != ba2 &&
                b1.getZ() == 2 && b2.getZ() == 2
                && (c == -1 || c != cb)) {

                boolean commonatom3 = common3(ca1, ca2, cb1, cb2);
                // The distance test is skipped when common3 holds for the component ids, but a
                // crossing always counts.
                if (crossing(m, other) ||
                    (!commonatom3 && calcDist(m, other) < min_sq_dist)) {
                    if (coag != null) {
                        coag[0] = i;
                        coag[1] = j;
                    }
                    return true;
                }
            }
        } // runs on bonds
        return false;
    } // end of bondCoincidence(...)

    /**
     * Checks if the bond has no common atom with any other bond of registered bond array
     * and there is at least a pair of bond which crosses each other!!!!!! If no bond is
     * crossed by this bond, then returns false.
     */
    static boolean bondCross(MolBond m, MoleculeGraph molgraph) {
        int n = molgraph.getBondCount();
        for (int i = 0; i < n; i++) {
            MolBond other = molgraph.getBond(i);
            // Bond m shares atoms with itself, so it is never compared against itself.
            if (!hasCommonAtom(other, m)) {
                if (crossing(other, m)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if two MolBond has a common elemnt in their first and second pairs added to them
     */
    public static boolean hasCommonAtom(MolBond mb1, MolBond mb2) {
        MolAtom a11 = mb1.getAtom1();
        MolAtom a12 = mb1.getAtom2();
        MolAtom a21 = mb2.getAtom1();
        MolAtom a22 = mb2.getAtom2();

        // Atoms are compared by reference.
        if (a11 == a21 || a11 == a22 || a12 == a21 || a12 == a22) {
            return true;
        }

        return false;
    }

    /**
     * Checks in terms of a given comparability parameter whether atoms coincide. A pair at maximum can be found!
     *
     * @param searchedCompPar The searched comparability parameter, if -1 it ignores it.
     * @param comPar The comparability parameter
     * @param min_sq_dist The minimum square distance, under it that is a coincidence.
     * @param coag If a pair found, returns the coagulated pair at coag[0] and coag[1].
     * @return returns true if at least a pair of atoms was coagulated
     */
    public static boolean coincidingAtoms(int searchedCompPar, MoleculeGraph g, int[] comPar, double min_sq_dist, int[] coag) {
        // A searched id of -1 checks every atom. With comPar given, only atoms of different
        // components are compared, which also stops an atom matching itself. Only atoms with z 2
        // take part, and the first pair in i, j order is reported.
        int n = g.getAtomCount();
        int c = -1;
        for (int i = 0; i < n; i++) {
            MolAtom a1 = g.getAtom(i);
            if (comPar != null) {
                c = comPar[i] & 0xffff;
            }

            if ((comPar != null && c == searchedCompPar) || searchedCompPar == -1) {
                if (a1.getZ() != 2) continue;
                for (int j = 0; j < n; j++) {
                    MolAtom a2 = g.getAtom(j);
                    if (a2.getZ() != 2) continue;
                    int cy = -1;
                    if (comPar != null) {
                        cy = comPar[j] & 0xffff;
                    }

                    if (comPar == null || cy != c) {
                        if (dist2(a1, a2) < min_sq_dist) {
                            if (coag != null) {
                                coag[0] = i;
                                coag[1] = j;
                            }
                            return true;
                        }
                    }
                } // validates a2
            } // validates a1
        } // runs on atoms

        return false;
    }

    /**
     * Checks in terms of a given comparability parameter whether atoms coincide
     *
     * @param c The comparability parameter
     */
    static boolean coincidingAtoms(int c, MoleculeGraph g, int[] comPar,
                                   double min_sq_dist) {
        // Compares atoms within one component, excluding an atom with itself and ignoring z.
        // comPar must not be null.
        int n = g.getAtomCount();
        int cc = -1;
        for (int i = 0; i < n; i++) {
            MolAtom a1 = g.getAtom(i);
            if ((cc = comPar[i] & 0xffff) == c) {
                for (int j = 0; j < n; j++) {
                    MolAtom a2 = g.getAtom(j);
                    int cy = -1;
                    if ((cy = comPar[j] & 0xffff) == cc) {
                        if (i != j && dist2(a1, a2) < min_sq_dist) {
                            return true;
                        }
                    }
                } // validates a2
            } // validates a1
        } // runs on atoms
        return false;
    }

    /**
     * Checks an individual atom whether it has coinciding atoms.
     *
     * @param searchedIdx the index of the checked atom
     * @param min_sq_dist The minimum square distance, under it that is a coincidence.
     * @param coag If a pair found, returns the coagulated pair at coag[0] and coag[1].
     * @return returns true if at least a pair of atoms was coagulated
     */
    static boolean atomCoincidence(int searchedIdx, MoleculeGraph g, int[] comPar,
                                   double min_sq_dist, int[] coag) {
        // comPar must not be null because it is read before the loop. The searched atom is tested
        // whatever its z. Its partners need z 2 and a different component.
        int n = g.getAtomCount();
        int c = -1;
        MolAtom a1 = g.getAtom(searchedIdx);
        c = comPar[searchedIdx] & 0xffff;

        for (int j = 0; j < n; j++) {
            if (j == searchedIdx) continue;
            MolAtom a2 = g.getAtom(j);
            if (a2.getZ() != 2) continue;
            int cy = -1;
            if (comPar != null) {
                cy = comPar[j] & 0xffff;
            }

            if (comPar == null || cy != c) {
                if (dist2(a1, a2) < min_sq_dist) {
                    if (coag != null) {
                        coag[0] = searchedIdx;
                        coag[1] = j;
                    }
                    return true;
                }
            }
        } // validates a2
        return false;
    }

    /**
     * Calculates the sum of the 1/dist2 distances and multiplies them by various factors
     * if there is any overlapping.
     *
     */
    static double getDistanceSqSumms(MoleculeGraph g, int[] flags) {
        // relation between atoms on different components
        final double disconnectedfac = 1.5;
        int n = g.getAtomCount();
        double summ = 0;
        // Each unordered pair of atoms with z 2 is counted once. flags needs an entry for every
        // atom.
        for (int i = 0; i < n; i++) {
            MolAtom a1 = g.getAtom(i);
            int fl_a1 = flags[i];
            if (a1.getZ() != 2) continue;
            double x1 = a1.getX();
            double y1 = a1.getY();
            for (int j = i + 1; j < n; j++) {
                MolAtom a2 = g.getAtom(j);
                int fl_a2 = flags[j];

                if (a2.getZ() != 2) continue;
                // flag 4 marks a disconnected atom
                boolean isa1disconnected = (fl_a1 & 4) == 4;
                boolean isa2disconnected = (fl_a2 & 4) == 4;

                double dx = x1 - a2.getX();
                double dy = y1 - a2.getY();
                double dist2 = dx * dx + dy * dy;
                // Closer pairs are clamped to this floor, so one term is at most about 15.18. Only
                // clamped pairs get the disconnected factor. One disconnected atom raises the
                // floor to about 0.0988 (term about 10.12), and two raise it to about 0.1482 (term
                // about 6.75).
                if (dist2 < 0.06587777777777777) {
                    dist2 = 0.06587777777777777;
                    if (isa1disconnected) {
                        dist2 *= disconnectedfac;
                    }
                    if (isa2disconnected) {
                        dist2 *= disconnectedfac;
                    }
                }
                summ += (1 / dist2);
            }
        }
        return summ;
    }

    /**
     * Returns true if all of the bonds' length are in the plection range
     */
    static boolean bondLengthAcceptable(double plection, MoleculeGraph mb) {
        // The tolerance is squared and compared with the difference of squared lengths. Example:
        // plection 0.5 accepts squared lengths from 2.1216 to 2.6216. A graph with no bonds
        // passes.
        plection *= plection;
        for (int i = mb.getBondCount() - 1; i >= 0; --i) {
            MolBond b = mb.getBond(i);
            double diff = Math.abs(dist2(b.getAtom1(), b.getAtom2()) - 2.3716);
            if (diff > plection) {
                return false;
            }
        }
        return true;
    }

    static void changeInternalAngleAtFixed(int a, int flags[], int comPar[],
                                           double[][] intang, int ctab[][], BondTable bt,
                                           BitSet moving, MoleculeGraph xyfwd,
                                           int debuglevel) {
        setFragmentTo(1, moving, xyfwd);
        changeInternalAngleAtFixed(a, flags, comPar, intang, ctab, bt, xyfwd,
                                   debuglevel);
    }

    /**
     * Calculates the new cordinates of the flipped external atoms
     * @param a the bot atom
     */
    static void changeInternalAngleAtFixed(int a, int flags[], int comPar[],
                                           double[][] intang, int ctab[][], BondTable bt,
                                           MoleculeGraph xyfwd,
                                           int debuglevel) {
        int p[] = ctab[a];
        int n = p.length;

        // There are three cases. A fixed atom with a non-fixed ring atom gets its whole component
        // mirrored and returns. A stereo atom first flips its group partner. Then the angles
        // around a are negated or rotated.
        int flag_a = flags[a];
        int a_c = comPar[a] & 0xffff;

        if (debuglevel > 5) {
            System.err.println("        changeInternalAngleAtFixed " + (a + 1));
        }

        // flag 1 marks a fixed atom
        if ((flag_a & 1) != 0 && hasNonfixedRingAtom(a, a_c, p, flags, comPar, xyfwd)) {
            int fromaidx = -1;
            // The last neighbour with z 2 becomes the second point of the mirror line. With none,
            // nothing is flipped.
            for (int i = p.length - 1; i >= 0 && fromaidx < 0; --i) {
                int t = p[i];
                if (xyfwd.getAtom(t).getZ() == 2) {
                    fromaidx = t;
                }
            }
            if (fromaidx == -1) {
                if (Error == 1) {
                    System.err.println("No from atom found for ring flip");
                }
                return;
            }
            flipRingCoordinatesAndIntAngs(a, fromaidx, ctab, bt, comPar, intang, flags, xyfwd);

            if (debuglevel > 5) {
                System.err.println("        Ring Internal Angle changed");
            }
            return;
        } // Ring was fixed

        // flag 0x400 marks a stereo atom
        if ((flag_a & 0x400) != 0) {
            if (debuglevel > 5) {
                System.err.println("        " + (a + 1) + " STEREOATOM flip");
            }
            // need to find reference atom
            int sg = comPar[a] >> 16;
            // The high 16 bits of comPar hold the group id compared here, and the low 16 bits hold
            // the component id. The break means only the first matching neighbour is handled.
            for (int i = 0; i < p.length; i++) {
                int t = p[i];
                int refg = comPar[t] >> 16;
                if (sg == refg) {
                    if (debuglevel > 5) {
                        System.err.println("also flip STEREOATOM " + (t + 1));
                    }
                    if ((flags[t] & 1) != 0) {
                        // flip whole side group
                        int len = ctab.length;
                        // a is marked before the selection and cleared after it, so the stereo
                        // atom itself is never among the flipped atoms.
                        BitSet flipatoms = new BitSet(len);
                        // don't take into account the STEREOATOM which is also in side group
                        flipatoms.set(a);
                        recursiveSelectAtomToTransformation(t, ctab, flipatoms);
                        flipatoms.clear(a);

                        // keep only the heavy atoms of the side group
                        for (int j = 0; j < len; ++j) {
                            // Only atoms with z 2 stay in the set. They are lowered to 1 during
                            // the ring flip and raised back to 2 after the transformation below.
                            if (flipatoms.get(j)) {
                                MolAtom ma = xyfwd.getAtom(j);
                                if (ma.getZ() == 2) {
                                    // make fixed heavy atom hydrogen and on next
                                    // step will become heavy atom again
                                    ma.setZ(1);
                                } else {
                                    flipatoms.clear(j);
                                }
                            }
                        } // run of atoms

                        // turn the stereo center into fixed atom
                        MolAtom mt = xyfwd.getAtom(t);
                        mt.setZ(2);
                        // with flip of parent could make also flip of inner side groups
                        BitSet flipped = flipRingCoordinatesAndIntAngs(t, a, ctab, bt, comPar,
                                    intang, flags, xyfwd);
                        // Ring atoms already mirrored by the call above are removed, so the same
                        // pi rotation is not applied twice, which would undo it.
                        flipatoms.andNot(flipped);

                        // This uses the same t to a axis as the ring flip, so the side group moves
                        // together with the ring.
                        CTransform3D ct3d = getFlippingTrasformation(t, a, xyfwd);
                        // flip atoms of sidegroup
                        int tt = -1;
                        while ((tt = flipatoms.nextSetBit(tt + 1)) >= 0) {
                            if (flipatoms.get(tt)) {
                                MolAtom mat = xyfwd.getAtom(tt);
                                mat.transform(ct3d, false);
                                mat.setZ(2);
                            }
                        }
                        // turn stereo center into the rotatable
                        mt.setZ(1);
                    } else { // external neighbour of fixed atom
                        flipInternalAngle(t, ctab[t], bt, intang);
                    }
                    break;
                }
            }
        } // stereo atom check


        // recalculate angles
        if (n < 4) {
            // With at most three neighbours the angles are only negated, and the cyclic shift
            // below is skipped.
            flipInternalAngle(a, p, bt, intang);
            return;
        }
        // n becomes the rotatable ligand count. The loop below must not find more neighbours with
        // z other than 2 than this, or the arrays overflow.
        int fixed = fixedLigandCount(xyfwd.getAtom(a));
        n -= fixed; // rotatable ligands
        int fixedatom = 0;
        int fixedlig = 0;
        int bondidxs[] = new int[n];
        int ligs[] = new int[n];
        double ias[] = new double[n];
        int c = 0;
        // switch rotatable ligands
        for (int i = 0; i < p.length; i++) {
            int t = p[i];
            MolAtom ma = xyfwd.getAtom(t);
            if (ma.getZ() != 2) {
                int b = bt.getBondIndex(a, t);
                bondidxs[c] = b;
                ligs[c] = t;
                c++;
            } else {
                // If several neighbours have z 2, the last one becomes the reference bond.
                fixedlig = bt.getBondIndex(a, t);
                fixedatom = t;
            }
        }
        for (int i = 0; i < c; i++) {
            int b = bondidxs[i];
            ias[i] = intang[fixedlig][b];
        }

        // Each rotatable ligand's angle moves to the bond of the next ligand, cyclically. Example:
        // angles a0, a1, a2 go to ligands 1, 2, 0.
        for (int i = 0; i < c; i++) {
            int i1 = (i + 1) % c;
            int b1 = bondidxs[i1];
            intang[fixedlig][b1] = ias[i];
        }
        resolveIntAngFromReference(fixedatom, a, bt, p, intang);
    }

    static BitSet flipRingCoordinatesAndIntAngs(int fixed, int from, int[][] ctab, BondTable bt,
                                                int[] comPar, double[][] intang,
                                                int flags[], MoleculeGraph xyfwd) {

        // switch ring neighbours
        int ringnr = comPar[fixed] & 0xffff;
        int m = ctab.length;
        boolean[] eligibleChain = new boolean[m];

        for (int i = 0; i < m; i++) {
            if ((comPar[i] & 0xffff) == ringnr) { // ring
                flipInternalAngle(i, ctab[i], bt, intang);

                // atoms which are not heavy get their non-fixed neighbours flipped too
                if (xyfwd.getAtom(i).getZ() != 2) {
                    // Atoms whose z is not 2 carry the flip into their non-fixed neighbours.
                    // eligibleChain is shared across the whole loop, so the recursion enters each
                    // atom at most once.
                    recursiveIntangChange(i, intang, ctab, bt, flags, eligibleChain);
                }
            }
        }
        // flip coordinates
        CTransform3D ct3d = getFlippingTrasformation(fixed, from, xyfwd);

        // This runs only after the angle pass. That pass reads z to decide which ring atoms
        // propagate, and this loop sets every ring atom's z to 2.
        BitSet flippedRingAtoms = new BitSet(m);
        for (int i = m - 1; i >= 0; --i) {
            if ((comPar[i] & 0xffff) != ringnr) continue;

            flippedRingAtoms.set(i);
            MolAtom ma = xyfwd.getAtom(i);
            ma.transform(ct3d, false);
            ma.setZ(2);
        }
        return flippedRingAtoms;
    }

    static void recursiveIntangChange(int a, double[][] intang, int[][] ctab,
                                      BondTable bt, int[] flags, boolean[] eligibleChain) {
        // The atom is marked before its neighbours are visited, so the recursion ends on cycles.
        // It also stops at fixed atoms (flag 1), so the flip spreads only through the non-fixed
        // chain.
        eligibleChain[a] = true;
        int lignei[] = ctab[a];
        for (int i : lignei) {
            if (eligibleChain[i] || (flags[i] & 1) != 0) {
                continue;
            }
            // flip internal angles of the neighbour
            flipInternalAngle(i, ctab[i], bt, intang);
            // flip further the neighbours of that heavy atom
            recursiveIntangChange(i, intang, ctab, bt, flags, eligibleChain);
        }
    }

    /**
     * Swiches the order of neighbour atoms.
     *
     * @param ctabline the list of neighbours
     */
    static void flipInternalAngle(int a, int[] ctabline, BondTable bt, double[][] intang) {
        // Every neighbour must be bonded to a in bt. Each unordered pair is visited once.
        int n = ctabline.length;
        for (int i = 0; i < n; i++) {
            int ti = ctabline[i];
            int bi = bt.getBondIndex(ti, a);
            for (int j = i + 1; j < n; j++) {
                int tj = ctabline[j];
                int bj = bt.getBondIndex(tj, a);
                double angij = intang[bi][bj];
                // The stored angle is negated and its old value goes into the transposed cell, so
                // an antisymmetric pair stays antisymmetric. Example: 0.5 and -0.5 become -0.5 and
                // 0.5.
                intang[bi][bj] = -angij;
                intang[bj][bi] = angij;
            }
        }
    }

    /**
     * Returns a transformation that mirrors the plane through the line of the two atoms
     * (a rotation by pi around that line).
     *
     * @param fixed index of the atom on the mirror line, also the rotation center
     * @param from index of the other atom on the mirror line
     */
    static CTransform3D getFlippingTrasformation(int fixed, int from, MoleculeGraph xyfwd) {
        MolAtom ma = xyfwd.getAtom(fixed);
        MolAtom mb = xyfwd.getAtom(from);
        return getFlippingTrasformation(ma.getLocation(), mb.getLocation());
    }

    /**
     * Rotating by pi about an axis in the xy plane mirrors x and y across the line through both
     * points and maps z to 2*ma.z - z. Because z holds the atom state here, callers reset it
     * afterwards. Example: centre z 2 and atom z 1 give z 3.
     */
    static CTransform3D getFlippingTrasformation(DPoint3 ma, DPoint3 mb) {
        double x = ma.x;
        double y = ma.y;
        double dx = x - mb.x;
        double dy = y - mb.y;

        CTransform3D ct3d = new CTransform3D();
        ct3d.setRotation(dx, dy, 0, Math.PI);
        ct3d.setRotationCenter(ma);
        return ct3d;
    }

    /**
     * Mirrors the atoms having the given comparability id through the line of the two points,
     * keeping their heavy/light state.
     */
    static void flipCoordinatesWithId(DPoint3 fixed, DPoint3 from,
                                      int refId, int comPar[], MoleculeGraph xyfed) {
        CTransform3D ct3d = getFlippingTrasformation(fixed, from);

        for (int i = xyfed.getAtomCount() - 1; i >= 0; --i) {
            if ((comPar[i] & 0xffff) != refId) continue;

            MolAtom ma = xyfed.getAtom(i);
            // The heavy state is read before the transform because the rotation changes z.
            boolean isHeavy = ma.getZ() == 2;
            ma.transform(ct3d, false);
            if (isHeavy) {
                ma.setZ(2);
            } else {
                ma.setZ(1);
            }
        }
    }

    /**
     * Returns a copy of the graph union prepared for cleaning: hydrogens added to chiral
     * centres if requested, electron flow and multicenter bonds set up, fixed atoms marked.
     */
    MoleculeGraph cloneAndInitialize(MoleculeGraph origMg) {

        MoleculeGraph mg = origMg.getGraphUnion();

        if (addHydrogensToChiralAtoms) {
            // add impicit hydrogens to tetrahedral and alleneic centres of external structure!!!!
            int[][] ctab = mg.getCtab();
            int ctablen = ctab.length;
            int[] pars = new int[ctablen];
            for (int i = 0; i < ctablen; i++) {
                pars[i] = mg.getParity(i);
            }
            // Parities are written into the atoms of origMg, not the copy, using the union's
            // indices, so the caller's structure changes.
            if (!useStereoFromFlags) {
                for (int i = 0; i < ctablen; i++) {
                    MolAtom ma = origMg.getAtom(i);
                    if (pars[i] > 0) {
                        ma.setFlags(pars[i], 7);
                    }
                }
            }
            // This uses the ctab taken before any hydrogen is added, so each centre is judged on
            // its original neighbours. Any neighbour that has only one neighbour suppresses the
            // addition, not only a hydrogen.
            for (int i = 0; i < ctablen; i++) {
                if (pars[i] == 1 || pars[i] == 2) {
                    MolAtom ma = mg.getAtom(i);
                    if (ma.getImplicitHcount() > 0) {
                        boolean found = false;
                        int[] lig = ctab[i];
                        for (int j = 0; j < lig.length; j++) {
                            if (ctab[lig[j]].length == 1) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // places a hydrogen if it seems to miss
                            MolAtom h = new MolAtom(1);
                            mg.add(h);
                            mg.add(new MolBond(ma, h, 1));
                        }
                    }
                }
            }
        }

        MoleculeGraph clone = new MoleculeGraph();
        mg.clonecopy(clone);

        // Atom maps are cleared first because the value 2 marks the fixed atoms below.
        for (int i = clone.getAtomCount() - 1; i >= 0; --i) {
            clone.getAtom(i).setAtomMap(0);
        }

        // Both setups find clone atoms by the index of the matching source atom, so they rely on
        // the clone keeping mg's atom order.
        electronFlowSetup(origMg, mg, clone);
        multicenterBondSetup(origMg, clone);

        int ccnt = clone.getAtomCount();
        // mark fixed atoms
        if (partialCleanForMolecules) {
            // fixedAtoms must be set whenever partial cleaning is on. Its entries index atoms of
            // the clone.
            int l = fixedAtoms.length;
            for (int i = 0; i < l; i++) {
                MolAtom ma = clone.getAtom(fixedAtoms[i]);
                ma.setAtomMap(2);
            }
        }
        return clone;
    } // end of cloneAndInitialize()

    /**
     * Creating new bond have MEFlow characteristics for ... (since we use clonecopy!!)
     */
    static void electronFlowSetup(MoleculeGraph source, MoleculeGraph fed, MoleculeGraph fwd) {
        MDocument doc = source.getDocument();
        // Without a document, no flow bonds are added.
        if (doc != null) {
            int ocnt = doc.getObjectCount();
            for (int i = 0; i < ocnt; i++) {
                MObject mo = doc.getObject(i);
                if (mo instanceof MEFlow) {
                    MEFlow mef = (MEFlow) mo;
                    Object endpoint = mef.getMolObject(1);
                    // An atom-pair endpoint links its two atoms. A single-atom endpoint is linked
                    // only when the start is an atom; other start kinds are ignored.
                    if (endpoint instanceof MolAtom[]) {
                        MolAtom[] endmas = (MolAtom[]) endpoint;
                        MolAtom ma1 = fwd.getAtom(fed.indexOf(endmas[0]));
                        MolAtom ma2 = fwd.getAtom(fed.indexOf(endmas[1]));
                        fwd.add(new MolBond(ma1, ma2, 0));
                    } else if (endpoint instanceof MolAtom) {
                        MolAtom ma2 = fwd.getAtom(fed.indexOf((MolAtom) endpoint));
                        Object startpoint = mef.getMolObject(0);
                        if (startpoint instanceof MolAtom) {
                            MolAtom ma1 = fwd.getAtom(fed.indexOf((MolAtom) startpoint));
                            fwd.add(new MolBond(ma1, ma2, 0));
                        }
                    }
                }
            }
        }
    } // end of electronFlowSetup(...)

    static void multicenterBondSetup(MoleculeGraph source, MoleculeGraph fwd) {
        if (source instanceof Molecule) {
            Molecule clipped = (Molecule) source;
            // fwBonds is taken before any change and is indexed like the source's bonds. Entries
            // are replaced as bonds are rewired, so later lookups by source index reach the new
            // bond.
            MolBond[] fwBonds = fwd.getBondArray();

            for (int i = 0; i < clipped.getSgroupCount(); i++) {
                Sgroup sg = clipped.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup mcSg = (MulticenterSgroup) sg;
                    MolAtom centralAtom = mcSg.getCentralAtom();
                    int bondCount = centralAtom.getBondCount();
                    for (int j = 0; j < bondCount; j++) {
                        MolBond mb = centralAtom.getBond(j);
                        MolAtom closedPath = isClosedPath(mb, centralAtom, clipped, fwd, mcSg);
                        if (closedPath != null) {

                            MolAtom srcCentralAtom = fwd.getAtom(clipped.indexOf(centralAtom));
                            int bondidx = clipped.indexOf(mb);
                            MolBond graphMolBond = fwBonds[bondidx];
                            MolAtom clima = graphMolBond.getOtherAtom(srcCentralAtom);
                            // The replacement keeps the old bond's flags and is added before the
                            // old bond is removed.
                            MolBond newMb = new MolBond(clima, closedPath, mb.getFlags());
                            fwd.add(newMb);
                            // here, instead of remove and replace bond we can simply 
                            // change one of the end atom of the bond!!!!!!!!!!!!!!
                            fwBonds[bondidx] = newMb;
                            fwd.removeBond(graphMolBond);
                        } // ciklikus zaras detektalva
                    } // szomszedok vizsgalata
                } // multicenter detektalasa
            } // sgroupok vizsgalata
        } // if source is molecule
    } // end of multicenterBondSetup(...)

    static MolBond locateBond(MolBond mb, Molecule clipped, MoleculeGraph fwd) {
        int a1 = clipped.indexOf(mb.getAtom1());
        int a2 = clipped.indexOf(mb.getAtom2());
        int bidx = fwd.getBondTable().getBondIndex(a1, a2);
        // Returns null when the two atoms are not bonded in fwd.
        return bidx >= 0 ? fwd.getBond(bidx) : null;
    }

    /**
     * Finds the atom of the graph that corresponds to the middle of the multicenter group's chain
     * reached from the given bond, or returns null if there is no single such path.
     */
    static MolAtom isClosedPath(MolBond startBond, MolAtom startAtom, Molecule clipped, MoleculeGraph others, MulticenterSgroup mcSg) {

        int startIdx = clipped.indexOf(replaceCenterAtomWithSgroupAtom(startBond.getOtherAtom(startAtom), clipped));
        if (startIdx < 0 && Error == 1) {
            System.err.println("Some problem during multicenterBondSetup, close path finding");
            return null;
        }

        // The start atom is left out of the set that backTrack searches.
        int natoms = mcSg.getAtomCount();
        BitSet sgroupAtoms = new BitSet(natoms);
        for (int i = 0; i < natoms; i++) {
            MolAtom ma = mcSg.getAtom(i);
            if (ma == startAtom) continue;

            int aidx = clipped.indexOf(ma);
            if (aidx >= 0) {
                sgroupAtoms.set(aidx);
            } else {
                if (Error == 1) {
                    System.err.println("Some problem during multicenterBondSetup, multicenter atom identification");
                }
            }
        }

        int[][] ctab = others.getCtab();
        IntVector branchAtoms = new IntVector();
        BitSet used = new BitSet(others.getAtomCount());
        used.set(startIdx);
        backTrack(startIdx, ctab, used, branchAtoms, sgroupAtoms);

        // Only a single branch atom gives an answer. Zero or several return null.
        if (branchAtoms.size() == 1) {
            MolAtom ma = clipped.getAtom(branchAtoms.get(0));
            int idxVivul = mcSg.indexOf(ma);

            // find the corresponding center atom
            int natomsVivul = mcSg.getAtomCount();
            boolean[] used2 = new boolean[natomsVivul];
            boolean[] cacheVivul = new boolean[natomsVivul];
            int[][] sgCtab = getCtab(mcSg);
            int vivulbranch = getLongestChainSet(idxVivul, new int[]{1, 1}, sgCtab, used2, cacheVivul, null);

            // The middle of the longest chain is taken. Example: a chain value of 5 gives position
            // 2.
            int midvivul = vivulbranch / 2;
            int closestCenter = getElemenetAt(idxVivul, midvivul, used2, sgCtab);
            if (closestCenter < 0 && Error == 1) {
                System.err.println("Some problem during multicenterBondSetup, center atom location");
                return null;
            }
            MolAtom closeClimaAdd = mcSg.getAtom(closestCenter);
            return others.getAtom(clipped.indexOf(closeClimaAdd));
        } // exactly one such atom
        return null;
    } // end of isClosedPath(...)
} // end of Clean2D
