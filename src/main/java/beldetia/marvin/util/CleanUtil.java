package beldetia.marvin.util;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.HybridizationStateConsts;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.BondTable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Routines for obtaining a nice 2D layout.
 */
public class CleanUtil implements HybridizationStateConsts {

    private static final double CCLENGTH = 1.54;
    private static final int CISTRANS = 192;
    private static final int PARITY_EITHER = 3;
    private static final int STEREO1_MASK = 48;
    private static final int CTUMASK = 448;

    /**
     * Compute sum distance square of atoms from given reference point.
     *
     * @param g Molecular graph to compute the sum for.
     * @param p The reference point.
     *
     * @return Sum of distance squares over all atoms of 'g' from 'p'.
     */
    public static double sumDistanceSquare(MoleculeGraph g, DPoint3 p) {
        // The result is unused.
        g.getGraphUnion();

        double sum = 0.0;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            double dx = a.getX() - p.x;
            double dy = a.getY() - p.y;
            double dz = a.getZ() - p.z;

            sum += dx * dx + dy * dy + dz * dz;
        }

        return sum;
    }

    /**
     * Calculates the badness (strain) of adding 'extra' atom to 'origmg'.
     *
     * @param origmg The original molecular graph.
     * @param fragmg New fragment containing only new atoms.
     * @param extra an additional atom counted with the fragment, may be null
     * @param bonds additional bonds to consider, may be null
     * @return the calculated badness (strain)
     */
    public static double calcBadness(MoleculeGraph origmg, MoleculeGraph fragmg, MolAtom extra, MolBond[] bonds) {
        MolAtom a1;
        MolAtom a2;
        double x1;
        double y1;
        double z1;
        double x2;
        double y2;
        double z2;
        double dx;
        double dy;
        double dz;
        double dist2;
        MolBond b;
        double oblength;
        DPoint3 atompt = new DPoint3();
        DPoint3 thatpt = new DPoint3();
        double bad = 0;
        MolAtom[] origAtoms = origmg.getAtomArray();
        MolAtom[] fragAtoms = fragmg.getAtomArray();

        List all = new ArrayList(origAtoms.length);

        for (int i = 0; i < origAtoms.length; i++) {
            all.add(origAtoms[i]);
        }

        List these = new ArrayList(fragAtoms.length);

        for (int i = 0; i < fragAtoms.length; i++) {
            these.add(fragAtoms[i]);
        }

        // Leaves 'all' holding only original atoms outside the fragment, so pairs are scored only
        // across the two sets.
        for (int i = 0; i < these.size(); i++) {
            all.remove((MolAtom) these.get(i));
        }

        // The extra atom is scored with the fragment but not twice if it is already in it.
        if (extra != null && !these.contains(extra)) {
            these.add(extra);
        }

        for (int i = 0; i < all.size(); i++) {
            a1 = (MolAtom) all.get(i);
            a1.getLocation(atompt);
            x1 = atompt.x;
            y1 = atompt.y;
            z1 = atompt.z;

            for (int i2 = 0; i2 < these.size(); i2++) {
                a2 = (MolAtom) these.get(i2);
                a2.getLocation(thatpt);
                x2 = thatpt.x;
                y2 = thatpt.y;
                z2 = thatpt.z;
                dx = x2 - x1;
                dy = y2 - y1;
                dz = z2 - z1;
                dist2 = (dx * dx) + (dy * dy) + (dz * dz);
                b = null;

                for (int k = 0; k < a1.getBondCount() && b == null; k++) {
                    MolBond bnd = a1.getBond(k);

                    if (bnd.getAtom1() == a2 || bnd.getAtom2() == a2) {
                        b = bnd;
                    }
                }

                // Explicit bonds are checked only when no existing bond joins the pair.
                if (bonds != null) {
                    for (int k = 0; k < bonds.length && b == null; k++) {
                        MolBond bnd = bonds[k];
                        MolAtom ba1 = bnd.getAtom1();
                        MolAtom ba2 = bnd.getAtom2();

                        if (((ba1 == a1) && (ba2 == a2)) || ((ba1 == a2) && (ba2 == a1))) {
                            b = bnd;
                        }
                    }
                }

                if (b != null) {
                    oblength = origmg.getDesiredLength(b);
                    // attract bonded atoms
                    oblength *= oblength;

                    if (dist2 < oblength) {
                        // Bonded pairs cost 0 at the desired length and rise towards 1 when
                        // squeezed or stretched; squared lengths are compared, so no square root
                        // is needed.
                        bad += (1 - (dist2 / oblength));
                    } else {
                        bad += (1 - (oblength / dist2));
                    }
                } else {
                    // repulse non-bonded atoms
                    oblength = 2.3716; // CCLENGTH * CCLENGTH

                    if (dist2 < oblength) {
                        bad += (2 - (dist2 / oblength));
                    } else {
                        bad += (oblength / dist2);
                    }
                }
            }
        }

        return bad;
    }

    /**
     * Creates an array to hold the coordinates of all atoms in the given molecularGraph.
     *
     * @param mg the molecular graph
     * @return array to hold the coordinates of all atoms of the molecularGraph. It contains 0s.
     */
    public static double[] createSavedCoordsArray(MoleculeGraph mg) {
        return new double[mg.getAtomCount() * 3];
    }

    /**
     * Saves all coordinates to the given array.
     *
     * @param mg the molecular graph
     * @param a the array to hold the saved coordinates
     */
    public static void saveCoords(MoleculeGraph mg, double[] a) {
        int c = mg.getAtomCount();
        int p = 0;

        for (int i = 0; i < c; i++) {
            MolAtom atom = mg.getAtom(i);

            a[p++] = atom.getX();
            a[p++] = atom.getY();
            a[p++] = atom.getZ();
        }
    }

    /**
     * Restores all coordinates from the given array.
     *
     * @param mg the molecular graph
     * @param a the array that holds the saved coordinates
     */
    public static void restoreCoords(MoleculeGraph mg, double[] a) {
        int c = mg.getAtomCount();
        int p = 0;

        for (int i = 0; i < c; i++) {
            double x = a[p++];
            double y = a[p++];
            double z = a[p++];

            // The array must hold at least three values per atom in atom-index order, as written
            // by saveCoords.
            mg.getAtom(i).setXYZ(x, y, z);
        }
    }

    /**
     * Creates a rotation matrix for given bond.
     *
     * @param b the given bond.
     * @param angle the angle of the rotation in radians.
     * @return a CTransform3D instance representing the rotation matrix about given bond and angle
     */
    public static CTransform3D createRotationAboutBond(MolBond b, double angle) {
        DPoint3 v1 = b.getAtom1().getLocation();
        DPoint3 v2 = b.getAtom2().getLocation();
        DPoint3 center = new DPoint3((v1.x + v2.x) / 2.0, (v1.y + v2.y) / 2.0, (v1.z + v2.z) / 2.0);

        double x = v2.x - v1.x;
        double y = v2.y - v1.y;
        double z = v2.z - v1.z;
        // Zero when both atoms share a location; the division then yields NaN.
        double d = Math.sqrt((x * x) + (y * y) + (z * z));
        x /= d;
        y /= d;
        z /= d;

        CTransform3D result = new CTransform3D();
        result.setRotation(x, y, z, angle);
        result.setRotationCenter(center);

        // avoid tiny rounding residues instead of exact 0 values
        setSmallToZero(result, 1E-12);

        return result;
    }

    private static void setSmallToZero(CTransform3D trf, double eps) {
        trf.m00 = setSmallToZero(trf.m00, eps);
        trf.m01 = setSmallToZero(trf.m01, eps);
        trf.m02 = setSmallToZero(trf.m02, eps);
        trf.m03 = setSmallToZero(trf.m03, eps);

        trf.m10 = setSmallToZero(trf.m10, eps);
        trf.m11 = setSmallToZero(trf.m11, eps);
        trf.m12 = setSmallToZero(trf.m12, eps);
        trf.m13 = setSmallToZero(trf.m13, eps);

        trf.m20 = setSmallToZero(trf.m20, eps);
        trf.m21 = setSmallToZero(trf.m21, eps);
        trf.m22 = setSmallToZero(trf.m22, eps);
        trf.m23 = setSmallToZero(trf.m23, eps);

        trf.m30 = setSmallToZero(trf.m30, eps);
        trf.m31 = setSmallToZero(trf.m31, eps);
        trf.m32 = setSmallToZero(trf.m32, eps);
        trf.m33 = setSmallToZero(trf.m33, eps);
    }

    private static double setSmallToZero(double number, double eps) {
        return Math.abs(number) > eps ? number : 0.0;
    }

    /**
     * Places all disconnected components of a molecular graph next to each other.
     *
     * @param g the molecular graph
     * @return {@code true} if the components have been rearranged, {@code false} otherwise.
     */
    public static boolean arrangeComponents(MoleculeGraph g) {
        return arrangeComponents(g, true);
    }

    /**
     * Arrange all components of a molecular graph next to each other with honouring the extra sgroup
     * parameter.
     *
     * @param g the molecular graph. It might be an extended molecular graph (rgroups, reaction) as well.
     * @param arrangeExtra whether the data sgroup labels and the sgroup brackets are rearranged as well.
     * @return {@code true} if the components have been rearranged, {@code false} otherwise.
     */
    public static boolean arrangeComponents(MoleculeGraph g, boolean arrangeExtra) {
        return arrangeComponents(g, arrangeExtra, false);
    }

    /**
     * Arrange all components of a molecular graph next to each other.
     *
     * @param g the molecular graph. It might be an extended molecular graph (rgroups, reaction) as well.
     * @param arrangeExtra whether the data sgroup labels and the sgroup brackets are rearranged as well.
     * @param prune whether the fragments of a simple molecular graph are arranged too
     * @return {@code true} if the components have been rearranged, {@code false} otherwise.
     */
    public static boolean arrangeComponents(MoleculeGraph g, boolean arrangeExtra, boolean prune) {
        boolean retval = arrangeComponentMolecules(g, prune);
        if (arrangeExtra) {
            arrangeDataSgroupData(g);
            arrangeSgBrackets(g);
        }
        return retval;
    }

    /**
     * Arranges molecules next to each other.
     * Called by {@code arrangeComponents(MoleculeGraph)}
     *
     * @param g the molecular graph.
     * @param prune whether the fragments of a simple molecular graph are arranged too
     * @return {@code true} if the components have been rearranged, {@code false} otherwise.
     */
    private static boolean arrangeComponentMolecules(MoleculeGraph g, boolean prune) {
        double[] xminmax = null;
        if (g instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) g;
            MoleculeGraph scaffold = rgm.getRoot();
            int rvcount = rgm.getRgroupCount();
            if (rvcount == 0) {
                if (scaffold instanceof RxnMolecule) {
                    // GUI contraction is switched on for the layout and restored afterwards so the
                    // caller's state is kept.
                    boolean guiContBackup = rgm.isGUIContracted();
                    rgm.setGUIContracted(true);
                    arrangeReaction((RxnMolecule) scaffold);
                    rgm.setGUIContracted(guiContBackup);
                    return true;
                } else if (prune) {
                    MoleculeGraph[] frags = scaffold.findFrags(SelectionMolecule.class);
                    if (frags.length != 1) {
                        arrangeMolecules(frags, 2, -1);
                        return true;
                    }
                }
                return false;
            }

            boolean guiContBackup = rgm.isGUIContracted();
            rgm.setGUIContracted(true);

            if (scaffold instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) scaffold;
                arrangeReaction(rxn);
                Molecule[] mols = null;
                if (rxn.getProductCount() > 0) {
                    mols = new Molecule[rxn.getProductCount()];
                    for (int i = 0; i < mols.length; i++) {
                        mols[i] = rxn.getProduct(i);
                    }
                } else if (rxn.getReactantCount() > 0) {
                    mols = new Molecule[rxn.getReactantCount()];
                    for (int i = 0; i < mols.length; i++) {
                        mols[i] = rxn.getReactant(i);
                    }
                } else if (rxn.getAgentCount() > 0) {
                    mols = new Molecule[rxn.getAgentCount()];
                    for (int i = 0; i < mols.length; i++) {
                        mols[i] = rxn.getAgent(i);
                    }
                }
                // The R-group definitions are placed to the right of the first non-empty side of
                // the reaction; with no components mols stays null.
                xminmax = XYminmax(mols);
            } else {
                MoleculeGraph[] frags = scaffold.findFrags(SelectionMolecule.class);
                arrangeMolecules(frags, 2, -1);
                xminmax = XYminmax(scaffold);
            }

            double scaffold_xmax = xminmax[1];
            double scaffold_ycenter = (xminmax[2] + xminmax[3]) / 2;
            double LABEL_LEFT_MARGIN = 4.62; // 3 * CCLENGTH
            CTransform3D t3d = new CTransform3D();
            Molecule[][] rgms = new Molecule[rvcount][];
            for (int i = 0, n = rgms.length; i < n; i++) {
                rgms[i] = new Molecule[rgm.getRgroupMemberCount(i)];
                int m = rgm.getRgroupMemberCount(i);
                for (int j = 0; j < m; j++) {
                    rgms[i][j] = rgm.getRgroupMember(i, j);
                }
                arrangeMolecules(rgms[i], 2, -1);
                xminmax = XYminmax(rgms[i]);
                // Shifts each R-group so its top lies LABEL_LEFT_MARGIN below the current
                // reference height.
                double voffset = scaffold_ycenter - xminmax[3] - LABEL_LEFT_MARGIN;

                t3d.setTranslation(scaffold_xmax - xminmax[0] + LABEL_LEFT_MARGIN, voffset, 0);
                for (int j = 0; j < m; j++) {
                    rgm.getRgroupMember(i, j).transform(t3d, false);
                }

                // the next rgroup is placed below this one
                scaffold_ycenter = voffset + xminmax[2];
                t3d.setIdentity();
            }
            rgm.setGUIContracted(guiContBackup);
            return true;

        } else if (g instanceof RxnMolecule) {
            RxnMolecule rxnmol = (RxnMolecule) g;
            boolean guiContBackup = rxnmol.isGUIContracted();
            rxnmol.setGUIContracted(true);
            arrangeReaction(rxnmol);
            rxnmol.setGUIContracted(guiContBackup);
            return true;

        } else if (prune) {
            MoleculeGraph[] frags = g.findFrags(SelectionMolecule.class);
            if (frags.length != 1) {
                arrangeMolecules(frags, 2, -1);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Arranges reactants, products and agents of the given reaction molecule.
     */
    public static void arrangeReaction(RxnMolecule rxn) {
        double[] xminmax = null;

        MoleculeGraph[] agents = null;
        double agent_xmin = 0;
        double agent_xmax = 0;
        double agent_width = 0;
        double agent_ymax = 0;
        int agentCount = rxn.getAgentCount();
        if (agentCount > 0) {
            agents = new MoleculeGraph[agentCount];
            for (int i = 0, j = 0; i < agentCount; i++) {
                agents[j++] = rxn.getAgent(i);
            }

            // agents are kept in one row
            arrangeMolecules(agents, 2, agents.length);

            xminmax = XYminmax(agents);
            agent_xmin = xminmax[0];
            agent_xmax = xminmax[1];
            agent_width = agent_xmax - agent_xmin;
            agent_ymax = xminmax[2];
        }
        DPoint3[] ar = new DPoint3[2];

        double L_ARROW_GAP_PERCENT = 0.1;
        // The arrow spans the agents plus 10% of their width on each side; with no agents it
        // starts at 0.
        ar[0] = new DPoint3((agent_xmin - (agent_width * L_ARROW_GAP_PERCENT)), 0, 0);
        // A zero end point would give a zero length arrow, so one C-C length is used instead.
        double arrend = ((agent_xmax + (agent_width * L_ARROW_GAP_PERCENT)) == 0)
                ? (CCLENGTH) : (agent_xmax + (agent_width * L_ARROW_GAP_PERCENT));

        ar[1] = new DPoint3(arrend, 0, 0);
        rxn.setReactionArrowEndPoints(ar);

        double ar_length = ar[1].x - ar[0].x;
        double ar_lpart = ar_length / 3;
        // The gap between the arrow and the molecules is a third of the arrow but at least two
        // bond lengths. Example: arrow 9 long gives 3; arrow 3 long gives 3.08.
        double R_ARROW_GAP = (ar_lpart < (2 * CCLENGTH)) ? (2 * CCLENGTH) : (ar_length / 3);

        CTransform3D t3d = new CTransform3D();

        // arrange agents first
        if (agentCount > 0) {
            t3d.setIdentity();

            // Centres the agents horizontally on the arrow and lifts their lowest atom half a gap
            // above it.
            DPoint3 trfv = new DPoint3(ar[0].x + (ar[1].x - ar[0].x) / 2 - (agent_xmin + agent_width / 2),
                    (ar[1].y - ar[0].y) / 2 - agent_ymax + R_ARROW_GAP / 2, 0);
            t3d.setTranslation(trfv);

            for (int i = 0, n = agents.length; i < n; i++) {
                agents[i].transform(t3d, false);
            }
        }

        // arrange reactants
        int rtcount = rxn.getReactantCount();
        if (rtcount > 0) {
            MoleculeGraph[] reactants = new MoleculeGraph[rtcount];
            for (int i = 0, j = 0; i < rtcount; i++) {
                reactants[j++] = rxn.getReactant(i);
            }
            arrangeMolecules(reactants, 2, reactants.length);
            xminmax = XYminmax(reactants);
            double reactants_xmax = xminmax[1];
            double reactants_ycenter = (xminmax[3] + xminmax[2]) / 2;
            // Right edge of the reactants goes one gap left of the arrow start, vertically centred
            // on it.
            DPoint3 trfv = new DPoint3(ar[0].x - reactants_xmax - R_ARROW_GAP, ar[0].y - reactants_ycenter, 0);
            t3d.setIdentity();
            t3d.setTranslation(trfv);

            for (MoleculeGraph reactant : reactants) {
                reactant.transform(t3d, false);
            }
        }

        // arrange products
        int ptcount = rxn.getProductCount();
        if (ptcount > 0) {
            MoleculeGraph[] products = new MoleculeGraph[ptcount];
            for (int i = 0, j = 0; i < ptcount; i++) {
                products[j++] = rxn.getProduct(i);
            }

            arrangeMolecules(products, 2, products.length);
            xminmax = XYminmax(products);

            double products_xmin = xminmax[0];
            double products_ycenter = (xminmax[3] + xminmax[2]) / 2;

            // Left edge of the products goes one gap right of the arrow end.
            DPoint3 trfv = new DPoint3(ar[1].x - products_xmin + R_ARROW_GAP, ar[1].y - products_ycenter, 0);
            t3d.setIdentity();
            t3d.setTranslation(trfv);

            for (MoleculeGraph product : products) {
                product.transform(t3d, false);
            }
        }

        // A degenerate arrow is rebuilt from the final layout.
        if (ar[0].distance2D(ar[1]) == 0) {
            rxn.recalcReactionArrow();
        }
    }

    /**
     * Arranges molecules in several lines under each other.
     *
     * @param mols the molecular graphs to be arranged
     * @param suggestedGap  distance between atoms of molecules in 'cclengths', not counting the left margin
     * @param wrap the number of columns in the grid, if negative then a square
     */
    public static void arrangeMolecules(MoleculeGraph[] mols, int suggestedGap, int wrap) {
        MoleculeGraph c;

        double[] xmin = new double[mols.length];
        double[] xmax = new double[mols.length];
        double[] ymin = new double[mols.length];
        double[] ymax = new double[mols.length];
        double rowymin;
        double ymaxs;

        double x = 0; // x location
        double y = 0; // y location

        // Negative wrap gives a nearly square grid: 5 molecules gives 3 columns.
        int columnCount = (wrap < 0) ? ((int) Math.round(Math.ceil(Math.sqrt(mols.length)))) : wrap;

        // move the centers onto origo
        int idx = 0;
        for (int i = 0, n = mols.length; i < n; i++) {
            c = mols[i];

            DPoint3 p = c.calcCenter();
            CTransform3D t3d = new CTransform3D();

            t3d.setIdentity();
            t3d.setTranslation(-p.x, -p.y, 0);
            // Each molecule is centred first so the stored bounding boxes are relative to its own
            // centre and the row placement below adds offsets.
            c.transform(t3d, false);

            // determine bbox
            double[] xyminmax = XYminmax(c);

            xmin[i] = xyminmax[0];
            xmax[i] = xyminmax[1];
            ymin[i] = xyminmax[2];
            ymax[i] = xyminmax[3];
        }

        while (idx < mols.length) {

            // place the row and find min of ymin for it
            rowymin = Double.MAX_VALUE;
            int i = idx;
            boolean prevSmall = false;
            while ((i - idx) < columnCount) {
                if (i >= mols.length) {
                    break;
                }
                c = mols[i];
                boolean smallIon = isSmallIon(c);
                if (i > idx) {
                    if (prevSmall && smallIon) {
                        // Adjacent single-atom charged ions sit half a C-C length apart rather
                        // than a full gap.
                        x = x - xmin[i] + 0.77;
                    } else {
                        // Steps from the previous right edge to this molecule's centre plus the
                        // gap, since xmin is negative after centring.
                        x = x - xmin[i] + ((double) suggestedGap) * CCLENGTH;   // atoms on x axis from left (left margin)
                    }
                }
                CTransform3D t3d = new CTransform3D();

                t3d.setIdentity();
                t3d.setTranslation(x, y, 0);
                c.transform(t3d, false);

                // keep the lowest ymin
                rowymin = (rowymin > ymin[i]) ? ymin[i] : rowymin;

                // update x for next component
                x += xmax[i];
                i++;
                prevSmall = smallIon;
            }

            // the next row starts where this one ended
            idx = i;

            // plus gap
            x = 0.0D;
            // rowymin is relative to centres, so the next row starts below the lowest atom of this
            // row plus the gap.
            y += rowymin - ((double) suggestedGap) * CCLENGTH;

            // find max of ymax for the next row
            ymaxs = -Double.MAX_VALUE;
            // Scans the next row only to read its tallest ymax, so it clears the gap; i is then
            // discarded.
            while ((i - idx) < columnCount) {
                if (i >= mols.length) {
                    break;
                }

                ymaxs = (ymaxs < ymax[i]) ? ymax[i] : ymaxs;
                i++;
            }

            // the highest atom of the next row goes below the gap
            y = y - ymaxs;
        }
    }

    static boolean isSmallIon(MoleculeGraph c) {
        if (c.getAtomCount() != 1) {
            return false;
        }
        if (c.getAtom(0).getCharge() == 0) {
            return false;
        }
        // small ion
        return true;
    }

    /**
     * Determine coordinates of molecular graph.
     * Return min and max X and Y
     * @param mg the molecular graph
     * @return the array {xmin, xmax, ymin, ymax}
     */
    private static double[] XYminmax(MoleculeGraph mg) {

        int natoms = mg.getAtomCount();

        // An empty graph reports a zero box at the origin.
        if (natoms == 0) {
            return new double[]{0, 0, 0, 0};
        }

        double[] minmax = new double[4];
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        // compute bounding box
        for (int i = 0; i < natoms; i++) {
            double x[] = mg.getVisibleCoords(mg.getAtom(i));
            // The left bound is widened by 0.22 per label character; the right bound uses the atom
            // position alone.
            double lablen = (mg.getAtom(i).getAtomSymbol(1, -1, null, null)).length() * 0.22; // approximate label width

            // take into account the atom label length at the left end, too
            if (((x[0] - lablen) < xmin)) {
                xmin = x[0] - lablen;
            }
            if (x[0] > xmax) {
                xmax = x[0];
            }
            if (x[1] < ymin) {
                ymin = x[1];
            }
            if (x[1] > ymax) {
                ymax = x[1];
            }
        }

        minmax[0] = xmin;
        minmax[1] = xmax;
        minmax[2] = ymin;
        minmax[3] = ymax;
        return minmax;
    }

    /**
     * Determine coordinates of molecular graph array, in the same format as XYminmax
     * Returns min and max X and Y
     * @param mol the molecular graphs
     * @return the array {xmin, xmax, ymin, ymax}
     */
    private static double[] XYminmax(MoleculeGraph[] mol) {
        // An empty array leaves the ±MAX_VALUE sentinels in the result.
        double[] minmax = new double[4];
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;

        // compute bounding box
        for (MoleculeGraph mg : mol) {
            double[] mgmm = XYminmax(mg);
            xmin = (xmin > mgmm[0]) ? mgmm[0] : xmin;
            xmax = (xmax < mgmm[1]) ? mgmm[1] : xmax;
            ymin = (ymin > mgmm[2]) ? mgmm[2] : ymin;
            ymax = (ymax < mgmm[3]) ? mgmm[3] : ymax;
        }

        minmax[0] = xmin;
        minmax[1] = xmax;
        minmax[2] = ymin;
        minmax[3] = ymax;

        return minmax;
    }

    /**
     * Arrange the data sgroups in the given molecular graph and sets their x,y coordinates relative to
     * the last 'closed' tree of sgroups.
     *
     * @param g the molecular graph
     */
    public static void arrangeDataSgroupData(MoleculeGraph g) {
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            int sgroupCount = m.getSgroupCount();
            for (int i = 0; i < sgroupCount; i++) {
                Sgroup sg = m.getSgroup(i);
                if (sg instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) sg;
                    // Only detached labels with data are moved.
                    if (!dsg.isDataDetached() || dsg.getData() == null) {
                        continue;
                    }
                    if (dsg.isAbsolutePlacement()) {
                        SuperatomSgroup lastClosed = getLastClosedSgroup(dsg);
                        double[] minmax = null;
                        if (lastClosed == null) {
                            // Without a contracted superatom ancestor the label goes by the
                            // sgroup's own box: offset from its xmax and ymin.
                            minmax = XYminmax(dsg.getSgroupGraph());
                        } else {
                            SgroupAtom sa = lastClosed.getSuperAtom();
                            minmax = new double[4];
                            // A contracted ancestor anchors the label at its superatom instead.
                            minmax[1] = sa.getX();
                            minmax[2] = sa.getY();
                        }
                        minmax[1] += 0.77;
                        minmax[2] -= 0.77;
                        dsg.setX(minmax[1]);
                        dsg.setY(minmax[2]);
                    } else {
                        // Relative placement always uses a fixed offset of half a C-C length.
                        dsg.setX(0.77);
                        dsg.setY(-0.77);
                    }
                }
            }
        }
    }

    /**
     * Returns the outermost contracted superatom among the ancestors, since the recursion reaches
     * the root before testing the nearer parents.
     */
    private static SuperatomSgroup getLastClosedSgroup(Sgroup sg) {
        Sgroup parent = sg.getParentSgroup();
        SuperatomSgroup lastClosed = null;
        if (parent != null) {
            lastClosed = getLastClosedSgroup(parent);
        }
        if (lastClosed == null && parent instanceof SuperatomSgroup) {
            SuperatomSgroup parentSsg = (SuperatomSgroup) parent;
            if (parentSsg.isContracted()) {
                lastClosed = parentSsg;
            }
        }
        return lastClosed;
    }

    /**
     * Converts CISTRANS flagged double bonds into wiggly single bonds.
     *
     * @param g the molecular graph
     * @return true if all succeeded
     */
    public static boolean setCTWigglyBond(MoleculeGraph g) {
        boolean ok = true;
        int bondCount = g.getBondCount();
        int[][] ctab = g.getCtab();
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = g.getBond(i);
            // Only bonds whose CTU bits are exactly CISTRANS are converted; the bits are cleared
            // just when a wiggly bond was set or was already present.
            if ((bond.getFlags() & CTUMASK) == CISTRANS) {
                int attachIdx1 = g.indexOf(bond.getAtom1());
                int attachIdx2 = g.indexOf(bond.getAtom2());
                // The same ctab is shared across iterations, computed once before the bond flags
                // change.
                if (setCTWigglyBond(g, attachIdx1, attachIdx2, ctab)) {
                    bond.setFlags(0, CTUMASK);
                } else {
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * Converts CT style geometry flag into wiggly bond.
     *
     * @param g the molecular graph
     * @param n0 index of the double bond
     * @return if modification is ok
     */
    public static boolean setCTWigglyBond(MoleculeGraph g, int n0) {
        MolBond clickedBond = g.getBond(n0);
        if (clickedBond.getType() != MolBond.DOUBLE) {
            return false;
        }
        boolean changed = true;
        int c = clickedBond.getFlags() & CTUMASK;
        if (c == CISTRANS) {
            int attachIdx1 = g.indexOf(clickedBond.getAtom1());
            int attachIdx2 = g.indexOf(clickedBond.getAtom2());
            int[][] ctab = g.getCtab();
            if (setCTWigglyBond(g, attachIdx1, attachIdx2, ctab)) {
                clickedBond.setFlags(0, CTUMASK);
            } else {
                changed = false;
            }
        }
        return changed;
    }

    /**
     * Sets the wiggly flag on a single bond next to the given double bond atoms.
     *
     * @param g the molecular graph
     * @param attachIdx1 index of first attached atom.
     * @param attachIdx2 index of second attached atom.
     * @param ctab ctab from caller
     * @return true if modification was made or is not needed
     */
    static boolean setCTWigglyBond(MoleculeGraph g, int attachIdx1, int attachIdx2, int[][] ctab) {
        MolAtom a1 = g.getAtom(attachIdx1);
        MolAtom a2 = g.getAtom(attachIdx2);
        int[] ringSizes = g.getSmallestRingSizeForIdx();
        // An existing wiggly bond on either atom already expresses the undefined geometry.
        if (hasWiggly(a1) || hasWiggly(a2)) {
            return true;
        }
        // Ring double bonds whose atoms are both in rings under 8 atoms are left alone unless
        // isSameSSSR returns false.
        if (ringSizes[attachIdx1] > 0 && ringSizes[attachIdx2] > 0
                && ringSizes[attachIdx1] < 8 && ringSizes[attachIdx2] < 8 && !isSameSSSR(attachIdx1, attachIdx2, g)) {
            return true;
        }
        MolBond mybond = null;
        // prefer the atom having exactly two neighbours, with a neighbour of no defined parity
        if (ctab[attachIdx1].length == 2 && ctab[attachIdx2].length != 2) {
            for (int i = 0, n = ctab[attachIdx1].length; i < n; i++) {
                // Assumes a1's bond order matches the ctab neighbour order.
                MolBond neigh = a1.getBond(i);
                int parity1 = g.getLocalParity(ctab[attachIdx1][i]);
                if (neigh.getType() == MolBond.SINGLE && (parity1 == 0 || parity1 == PARITY_EITHER) && (neigh.getFlags() & STEREO1_MASK) != STEREO1_MASK) {
                    mybond = neigh;
                    break;
                }
            }
        } else if (ctab[attachIdx2].length == 2 && ctab[attachIdx1].length != 2) {
            for (int i = 0, n = ctab[attachIdx2].length; i < n; i++) {
                MolBond neigh = a2.getBond(i);
                int parity2 = g.getLocalParity(ctab[attachIdx2][i]);
                if (neigh.getType() == MolBond.SINGLE && (parity2 == 0 || parity2 == PARITY_EITHER) && (neigh.getFlags() & STEREO1_MASK) != STEREO1_MASK) {
                    mybond = neigh;
                    break;
                }
            }
        }
        if (mybond != null) {
            mybond.setFlags(STEREO1_MASK, STEREO1_MASK);
            // A wiggly bond must start at a double bond atom, so the bond is reversed when needed.
            if (!(mybond.getAtom1() == a1 || mybond.getAtom1() == a2)) {
                mybond.swap();
            }
            return true;
        }

        // next: a terminal single bond on the first atom
        for (int i = 0, n = ctab[attachIdx1].length; i < n; i++) {
            MolBond neigh = a1.getBond(i);
            // Second choice: a single bond to a terminal neighbour, one with just one connection.
            if (neigh.getType() == MolBond.SINGLE && ctab[ctab[attachIdx1][i]].length == 1) {
                mybond = neigh;
                break;
            }
        }
        if (mybond != null) {
            mybond.setFlags(STEREO1_MASK, STEREO1_MASK);
            if (mybond.getAtom1() != a1) {
                mybond.swap();
            }
            return true;
        }

        // next: a terminal single bond on the second atom
        for (int i = 0, n = ctab[attachIdx2].length; i < n; i++) {
            MolBond neigh = a2.getBond(i);
            if (neigh.getType() == MolBond.SINGLE && ctab[ctab[attachIdx2][i]].length == 1) {
                mybond = neigh;
                break;
            }
        }
        if (mybond != null) {
            mybond.setFlags(STEREO1_MASK, STEREO1_MASK);
            if (mybond.getAtom1() != a2) {
                mybond.swap();
            }
            return true;
        }

        // next: a single bond to a neighbour of no defined parity on the first atom
        for (int i = 0, n = ctab[attachIdx1].length; i < n; i++) {
            MolBond neigh = a1.getBond(i);
            int parity1 = g.getLocalParity(ctab[attachIdx1][i]);
            if (neigh.getType() == MolBond.SINGLE && (parity1 == 0 || parity1 == PARITY_EITHER) && (neigh.getFlags() & STEREO1_MASK) != STEREO1_MASK) {
                mybond = neigh;
                break;
            }
        }
        if (mybond != null) {
            mybond.setFlags(STEREO1_MASK, STEREO1_MASK);
            if (mybond.getAtom1() != a1) {
                mybond.swap();
            }
            return true;
        }

        // last: the same on the second atom
        for (int i = 0, n = ctab[attachIdx2].length; i < n; i++) {
            MolBond neigh = a2.getBond(i);
            int parity2 = g.getLocalParity(ctab[attachIdx2][i]);
            if (neigh.getType() == MolBond.SINGLE && (parity2 == 0 || parity2 == PARITY_EITHER) && (neigh.getFlags() & STEREO1_MASK) != STEREO1_MASK) {
                mybond = neigh;
                break;
            }
        }
        if (mybond != null) {
            mybond.setFlags(STEREO1_MASK, STEREO1_MASK);
            if (mybond.getAtom1() != a2) {
                mybond.swap();
            }
            return true;
        }

        // False when no suitable single bond exists on either atom.
        return false;
    }

    static boolean isSameSSSR(int idx1, int idx2, MoleculeGraph g) {
        int[][] sssrPerAtom = g.getSSSRIdxesForAtoms();
        int ringCount = g.getSSSR().length;
        BitSet vect1 = new BitSet(ringCount);
        int[] ind = sssrPerAtom[idx1];
        for (int j = ind.length - 1; j >= 0; j--) {
            vect1.set(ind[j]);
        }
        BitSet vect2 = new BitSet(ringCount);
        ind = sssrPerAtom[idx2];
        for (int j = ind.length - 1; j >= 0; j--) {
            vect2.set(ind[j]);
        }
        vect1.and(vect2);
        // Returns true when the two atoms share no SSSR ring.
        return vect1.cardinality() == 0;
    }

    /**
     * Examines if the given atom has a wiggly single bond starting from it.
     */
    public static boolean hasWiggly(MolAtom atom) {
        for (int i = 0, n = atom.getBondCount(); i < n; i++) {
            MolBond bond = atom.getBond(i);
            // Wiggly bonds count only when they start at this atom.
            if (bond.getAtom1() == atom && (bond.getFlags() & STEREO1_MASK) == STEREO1_MASK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets CT flag to crossed bond.
     *
     * @param g the molecular graph
     */
    public static void setCTCrossedBond(MoleculeGraph g) {
        int bondCount = g.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = g.getBond(i);
            if (bond.getType() == MolBond.DOUBLE) {
                boolean crossed = false;
                MolAtom a1 = bond.getAtom1();
                for (int j = 0, n = a1.getBondCount(); j < n; j++) {
                    MolBond neigh = a1.getBond(j);
                    // Wiggly bonds starting at either double bond atom are cleared and the double
                    // bond is flagged as CISTRANS.
                    if (neigh.getAtom1() == a1 && (neigh.getFlags() & STEREO1_MASK) == STEREO1_MASK) {
                        neigh.setFlags(0, STEREO1_MASK);
                        crossed = true;
                    }
                }

                MolAtom a2 = bond.getAtom2();
                for (int j = 0, n = a2.getBondCount(); j < n; j++) {
                    MolBond neigh = a2.getBond(j);
                    if (neigh.getAtom1() == a2 && (neigh.getFlags() & STEREO1_MASK) == STEREO1_MASK) {
                        neigh.setFlags(0, STEREO1_MASK);
                        crossed = true;
                    }
                }

                if (crossed) {
                    bond.setFlags(CISTRANS, CTUMASK);
                }
            }
        }
    }

    /**
     * Returns for each atom whether it is in hybridization state 1, 2 or 3 and starts a stereo bond,
     * a wiggly bond on an atom with a double bond excepted.
     */
    public static boolean[] isNonPreferredStereoAtom(MoleculeGraph g) {
        int amax = g.getAtomCount();
        boolean[] nonPreferredStereoAtom = new boolean[amax];
        g.calcHybridization();
        for (int i = 0; i < amax; i++) {
            int hyb = g.getAtom(i).getHybridizationState();
            if (hyb == 3 || hyb == 2 || hyb == 1) {
                MolAtom atom = g.getAtom(i);
                for (int n = atom.getBondCount() - 1; n >= 0; n--) {
                    MolBond b = atom.getBond(n);
                    int flags = b.getFlags() & STEREO1_MASK;
                    if (flags != 0 && b.getAtom1() == atom) {
                        // Wedges always count; a wiggly bond counts only when the atom has no
                        // double bond.
                        if (flags != STEREO1_MASK || !hasDoubleNeighbour(atom)) {
                            nonPreferredStereoAtom[i] = true;
                        }
                    }
                }
            }
        }
        return nonPreferredStereoAtom;
    }

    private static boolean hasDoubleNeighbour(MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (atom.getBond(i).getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the CISTRANS flag of double bonds in small rings (ring size < 8)
     * and flips the CT flag where the ring geometry requires it.
     *
     * @param g the molecular graph
     * @return true if no CT flag had to be flipped
     */
    public static boolean removeCTflagFromSmallRings(MoleculeGraph g) {
        int[][] rings = g.getCSSR();
        BondTable bonTab = g.getBondTable();
        boolean ok = true;
        for (int i = 0; i < rings.length; i++) {
            int[] ring = rings[i];
            int n = ring.length;
            if (n < 8) {
                for (int j = 0; j < n; j++) {
                    int idx1 = ring[j];
                    // Walks each ring as 4-atom windows; the middle bond is tested and its outer
                    // atoms define the ring geometry.
                    int idx2 = ring[(j + 1) % n];
                    int idx3 = ring[(j + 2) % n];
                    int idx4 = ring[(j + 3) % n];
                    MolBond b = g.getBond(bonTab.getBondIndex(idx2, idx3));
                    if (b.getType() == MolBond.DOUBLE) {
                        int cdwginfo = b.getFlags() & CTUMASK;
                        if (cdwginfo == CISTRANS) {
                            // Clears only the CISTRANS bits.
                            b.setFlags(0, CISTRANS);
                        } else if (cdwginfo == 128 || cdwginfo == 64) {
                            int geom44 = b.transformCT(g.getAtom(idx1), g.getAtom(idx4), cdwginfo);
                            if (geom44 == 64) {
                                // XOR swaps the values 128 and 64.
                                b.setFlags(cdwginfo ^ CISTRANS, CTUMASK);
                                ok = false;
                            }
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Rearranges the brackets of s-groups.
     * Call after the last step of cleanup or arrangement.
     * @param g the molecular graph
     */
    public static void arrangeSgBrackets(MoleculeGraph g) {
        if (!((g instanceof Molecule))) {
            return;
        }

        Molecule m = (Molecule) g;
        int sgroupCount = m.getSgroupCount();
        for (int i = 0; i < sgroupCount; i++) {
            Sgroup sdat = m.getSgroup(i);
            if (sdat.getBracketCount() <= 0) {
                continue;
            }

            // Each nesting level widens brackets by half a C-C length, so nested brackets do not
            // overlap.
            double deepnessFactor = ((double) getDeepness(sdat)) * CCLENGTH / 2.0D;

            double xmin = Double.MAX_VALUE;
            double xmax = -Double.MAX_VALUE;
            double ymin = Double.MAX_VALUE;
            double ymax = -Double.MAX_VALUE;
            for (int j = 0; j < sdat.getAtomCount(); j++) {
                double x = sdat.getAtom(j).getX();
                if (x > xmax) {
                    xmax = x;
                }
                if (x < xmin) {
                    xmin = x;
                }
                double y = sdat.getAtom(j).getY();
                if (y > ymax) {
                    ymax = y;
                }
                if (y < ymin) {
                    ymin = y;
                }
            }

            ArrayList orBrackets = sdat.getBrackets();
            MBracket br1 = (MBracket) orBrackets.get(0);

            int bracketOrientation = br1.getBracketOrientation();

            // Orientation 4 gives two side brackets 0.385 wide; 5 gives one box.
            if (bracketOrientation == 4) {
                br1.setCorners(new MPoint(xmin - deepnessFactor,
                        ymax + deepnessFactor, 0),
                        new MPoint(xmin - deepnessFactor + 0.385, ymin - deepnessFactor, 0));

                if (orBrackets.size() > 1) {
                    MBracket br = (MBracket) orBrackets.get(1);
                    br.setCorners(new MPoint(xmax + deepnessFactor,
                            ymin - deepnessFactor, 0),
                            new MPoint(xmax + deepnessFactor - 0.385,
                                    ymax + deepnessFactor, 0));
                }
            } else if (bracketOrientation == 5) {
                br1.setCorners(new MPoint(xmin - deepnessFactor, ymax + deepnessFactor),
                        new MPoint(xmax + deepnessFactor, ymin - deepnessFactor));
            }
        }
    }

    /**
     * Returns the deepness of a given sgroup considering the nesting hierarchy.
     */
    private static int getDeepness(Sgroup sgroup) {
        int deepest = 0;
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            // Only children without crossing bonds add nesting depth.
            if (sgroup.getChildSgroup(i).findCrossingBonds().length == 0) {
                deepest = Math.max(getDeepness(sgroup.getChildSgroup(i)), deepest);
            }
        }
        return deepest + 1;
    }

    /**
     * Calculate dividing point for two points and their division ratio
     * @param point1 first point
     * @param point2 second point
     * @param division the division ratio
     * @return the point between the points according to the division ratio
     */
    public static DPoint3 calcDividingPoint(DPoint3 point1, DPoint3 point2, double division) {

        DPoint3 retval = new DPoint3();
        // Weighted average: division 1 gives the midpoint, 0.7 gives a point 0.7/1.7 of the way
        // from point1; division -1 divides by zero.
        retval.x = (point1.x + (division * point2.x)) / (1 + division);
        retval.y = (point1.y + (division * point2.y)) / (1 + division);
        retval.z = (point1.z + (division * point2.z)) / (1 + division);

        return retval;
    }

    /**
     * Calc simple repeating unit bracket based on point1, point2 and a division ratio
     * @param point1 endpoint of ratio segment
     * @param point2 endpoint of ratio segment
     * @param division ratio along line of points
     * @return the generated array of point describing the simple repeating unit bracket.
     */
    public static DPoint3[] calcSimplePolymerBracket(DPoint3 point1, DPoint3 point2, double division) {
        DPoint3[] retval = new DPoint3[4];

        final double BRACKET_DISTANCE = 0.9239999999999999;

        // calc segment
        double lenght = point1.distance(point2);
        // Identical points give zero length and NaN here.
        double x = (point1.x - point2.x) / lenght;
        double y = (point1.y - point2.y) / lenght;

        // get the dividing point
        DPoint3 mdp = calcDividingPoint(point1, point2, division);

        // bracket central line end points, perpendicular to the segment at BRACKET_DISTANCE
        DPoint3[] brckptvect = new DPoint3[2];
        // (y,-x) is the unit segment direction turned by 90 degrees, so the two ends sit
        // BRACKET_DISTANCE on each side of the dividing point, perpendicular to the segment in the
        // XY plane.
        brckptvect[0] = new DPoint3(mdp.x + y * BRACKET_DISTANCE, mdp.y - x * BRACKET_DISTANCE, mdp.z);
        brckptvect[1] = new DPoint3(mdp.x - y * BRACKET_DISTANCE, mdp.y + x * BRACKET_DISTANCE, mdp.z);
        retval[0] = brckptvect[0];
        retval[1] = brckptvect[1];

        DPoint3[] notch = calcBracketEndPoints(brckptvect, point1, 0.385);
        retval[2] = notch[0];
        retval[3] = notch[1];
        return retval;
    }

    /**
     * Calculate points of bracket notches
     * @param brckpoints the two points of the bracket
     * @param between the point the notches point towards
     * @param brsize the size of the bracket notch
     * @return the two notch end points
     */
    public static DPoint3[] calcBracketEndPoints(DPoint3[] brckpoints, DPoint3 between, double brsize) {
        DPoint3[] ends = new DPoint3[2];

        // 1. length of the bracket central line
        double cline = brckpoints[0].distance(brckpoints[1]);

        // 2. distances of the bracket points from 'between'
        double bpd0 = brckpoints[0].distance(between);
        double bpd1 = brckpoints[1].distance(between);

        // 3. projection of 'between' onto the central line
        double projh = (bpd0 * bpd0 - bpd1 * bpd1 + cline * cline) / (2 * cline);

        // 4. division ratio of the projection
        double betwdivrat = projh / (cline - projh);

        // 5. the projected point
        DPoint3 divp = new DPoint3((brckpoints[0].x + (betwdivrat * brckpoints[1].x)) / (1 + betwdivrat), (brckpoints[0].y + (betwdivrat * brckpoints[1].y)) / (1 + betwdivrat), (brckpoints[0].z + (betwdivrat * brckpoints[1].z)) / (1 + betwdivrat));

        // 6. unit vector from the projected point towards 'between'
        double bpdivlen = between.distance(divp);
        // Zero length when 'between' lies on the central line, which gives NaN coordinates.
        DPoint3 bpv = new DPoint3((between.x - divp.x) / bpdivlen, (between.y - divp.y) / bpdivlen, (between.z - divp.z) / bpdivlen);

        // 7. calculate bracket end points
        ends[0] = new DPoint3(brckpoints[0].x + (bpv.x * brsize), brckpoints[0].y + (bpv.y * brsize), brckpoints[0].z + (bpv.z * brsize));
        ends[1] = new DPoint3(brckpoints[1].x + (bpv.x * brsize), brckpoints[1].y + (bpv.y * brsize), brckpoints[1].z + (bpv.z * brsize));

        return ends;

    }

    /**
     * Generates brackets for the given Sgroup.
     * @param sgroup the Sgroup
     * @param brackType the type of the bracket
     */
    public static void generateBracketCoords(Sgroup sgroup, int brackType) {
        generateBracketCoords(sgroup, brackType, false);
    }

    /**
     * Generates brackets for the given Sgroup.
     * @param sgroup the Sgroup
     * @param brackType the type of the bracket
     * @param generateCoords if true, simple brackets get a wider margin
     */
    public static void generateBracketCoords(Sgroup sgroup, int brackType, boolean generateCoords) {
        if (sgroup instanceof RepeatingUnitSgroup && sgroup.findCrossingBonds().length != 0) {
            generateSRUBracketCoords((RepeatingUnitSgroup) sgroup, brackType, generateCoords);
        } else {
            generateSimpleBracketCoords(sgroup, brackType, generateCoords);
        }
    }

    /**
     * Generates brackets for the given Sgroup of repeating unit type.
     * @param sgroup the Sgroup
     * @param brackType the type of the bracket
     * @param generateCoords if true, simple brackets get a wider margin
     */
    private static void generateSRUBracketCoords(RepeatingUnitSgroup sgroup, int brackType, boolean generateCoords) {
        MolBond[] crossingBonds = sgroup.findCrossingBonds();
        // Zero or one crossing bond, or set head and tail bonds, fall back to a simple box
        // bracket.
        if (crossingBonds.length == 0 || crossingBonds.length == 1
                || (sgroup.getHeadCrossingBonds() != null && sgroup.getTailCrossingBonds() != null)) {
            generateSimpleBracketCoords(sgroup, brackType, generateCoords);
            return;
        }

        // Clears old brackets, then adds one bracket per crossing bond near the inner atom.
        sgroup.initBrackets();
        for (int i = crossingBonds.length - 1; i >= 0; i--) {
            MolBond b = crossingBonds[i];
            MolAtom inAtom = (sgroup.indexOf(b.getAtom1()) >= 0) ? b.getAtom1() : b.getAtom2();
            MolAtom outAtom = b.getOtherAtom(inAtom);
            double multipleDivisionRatio = 0.7D;
            Sgroup parent = sgroup.getParentSgroup();
            if (sgroup.getType() == 2 && parent != null && parent.getType() == 5 && parent.findCrossingBonds().length > 0) {
                multipleDivisionRatio = 0.1;
            }
            if (sgroup.getType() == 5) {
                multipleDivisionRatio = 0.9D;
            }
            DPoint3[] brckpts = calcSimplePolymerBracket(inAtom.getLocation(), outAtom.getLocation(), multipleDivisionRatio);

            createBracket(sgroup, brckpts, brackType);
        }

    }

    /**
     * Create a bracket to the sgroup from the given bracket points
     * @param sgroup the sgroup or polymersgroup
     * @param brckpts2 the points calculated for the new bracket
     * @param brackType the type of the bracket
     */
    public static void createBracket(Sgroup sgroup, DPoint3[] brckpts2, int brackType) {
        MPoint[] mbrckpts2 = new MPoint[4];
        mbrckpts2[0] = new MPoint(brckpts2[0]);
        // The order runs end, notch, notch, end so the bracket's polyline is drawn as one
        // continuous stroke.
        mbrckpts2[1] = new MPoint(brckpts2[2]);
        mbrckpts2[2] = new MPoint(brckpts2[3]);
        mbrckpts2[3] = new MPoint(brckpts2[1]);

        MBracket brck = new MBracket();

        brck.setPoints(mbrckpts2);
        brck.setBracketOrientation(4);
        brck.setType(brackType);

        sgroup.addBracket(brck);
    }

    /**
     * Generates a simple bracket for the given Sgroup.
     * @param sgroup the Sgroup
     * @param brackType the type of the bracket
     * @param generateCoords if true, the bracket gets a wider margin
     */
    private static void generateSimpleBracketCoords(Sgroup sgroup, int brackType, boolean generateCoords) {
        // Types 0 and 10 and sgroups without brackets get none.
        if (!sgroup.hasBrackets() || sgroup.getType() == 0 || sgroup.getType() == 10) {
            return;
        }
        double deepnessFactor = ((double) getDeepness(sgroup)) * CCLENGTH / 2.0D;
        if (generateCoords) {
            // Adds a sixth of a C-C length.
            deepnessFactor += 0.25666666666666665;
        }

        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (int j = 0; j < sgroup.getAtomCount(); j++) {
            double x = sgroup.getAtom(j).getX();
            if (x > xmax) {
                xmax = x;
            }
            if (x < xmin) {
                xmin = x;
            }
            double y = sgroup.getAtom(j).getY();
            if (y > ymax) {
                ymax = y;
            }
            if (y < ymin) {
                ymin = y;
            }
        }

        sgroup.initBrackets();
        MBracket brck = new MBracket(new MPoint(xmin - deepnessFactor, ymax + deepnessFactor), new MPoint(xmax + deepnessFactor, ymin - deepnessFactor));
        brck.setType(brackType);

        sgroup.addBracket(brck);
    }

    /**
     * Set the best position for the ligand relatively to the center atom
     * @param centeratom the central atom
     * @param ligand the ligand to be placed
     */
    public static void setBestLigandPosition(MolAtom centeratom, MolAtom ligand) {
        setBestLigandPosition(centeratom, ligand, -1.0);
    }

    /**
     * Set the best position for the ligand relatively to the center atom
     * @param centeratom the central atom
     * @param ligand the ligand to be placed
     * @param explength the expected bond length, or -1 for the default bond length
     */
    public static void setBestLigandPosition(MolAtom centeratom, MolAtom ligand, double explength) {

        // determine the positions
        int[][] nap = DrawingUtil.bondIndices1(centeratom);
        double[] bondangles = DrawingUtil.bondAngles(centeratom, nap[1]);
        double[] angleDiffs = DrawingUtil.calcAngleDiffs(bondangles, nap[1], ((nap[0].length > 0) ? nap[0] : null));
        DrawingUtil.sortDiffs(angleDiffs, bondangles, nap[1], ((nap[0].length > 0) ? nap[0] : null));

        // assign an angle
        // find the region with largest angle
        // default is last, too
        int i = nap[1].length - 1;

        // with three regularly placed neighbours use the preferred direction
        if (nap[1].length == 3 && DrawingUtil.regular(angleDiffs)) {
            i = (nap[0].length > 0) ? DrawingUtil.detDesBondIndex(bondangles, nap[0]) : 0;
        }

        // Index -1 places the ligand straight up; otherwise it bisects the chosen angular gap.
        double a = (i == -1) ? (Math.PI / 2) : (angleDiffs[i] / 2) + bondangles[i];
        // -1 selects the tabulated desired length for a single bond between the two elements.
        double len = explength == -1.0D ? MolBond.desiredLength(centeratom.getAtno(), ligand.getAtno(), 1, 2) : explength;
        ligand.setXYZ(centeratom.getX() + len * Math.cos(a), centeratom.getY() + len * Math.sin(a), centeratom.getZ());
    }
}
