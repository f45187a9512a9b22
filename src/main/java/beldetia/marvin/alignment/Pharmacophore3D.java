/*
 * Gives each atom of a molecule a bit-flag color (donor, acceptor, aromatic, charge, hydrogen,
 * lone pair or hydrophobic) and keeps the resulting molecule, with explicit lone-pair atoms, for
 * alignment. The constructor either reads stored colors from the PHColors property or builds them.
 * To build them it adds 3D hydrogens and types atoms with Dreiding. It then appends lone pairs and
 * places them with the private geometry helpers, drops hydrogens whose Dreiding type is not 1,
 * retypes, and derives flags from neighbours, bonds and charges. The static predicates and
 * typeLabel decode a single color value, so they work on any int from getColors without an
 * instance.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The Pharmacophore class stores atom color labels and provides an interface
 * to query atom colors.
 * <p/>
 * The color labels describe atom types that a plain Molecule does not distinguish:
 * Acceptor, Donor, Aromatic, Hydrophob, Positive, Negative, Hydrogen, Lone pair,
 * ring centers and shape.
 */

public class Pharmacophore3D {
    /**
     * Either the input molecule itself (stored-colors path) or a modified clone carrying hydrogens
     * and lone-pair atoms; in the computed path colors has one entry per atom of it.
     */
    private Molecule pharmacophore;
    /**
     * Flag bits, each a distinct power of two, so an atom's color is their bitwise OR and each is*
     * method tests one bit.
     */
    public static int DONR = 1;
    public static int ACCP = 4;
    public static int AROMATIC_ATOM = 8;
    public static int HYDR = 16;
    public static int POS = 32;
    public static int NEG = 64;
    public static int LP = 128;
    public static int H = 256;
    public static int AROMATIC_RINGCENTER = 512;
    public static int ALIPHATIC_RINGCENTER = 1024;
    public static int SHAPE = 2048;

    /**
     * Distance from the parent atom at which every placement helper puts a lone pair; the OH and
     * carbonyl helpers split it into sin 30° and cos 30° parts along two perpendicular unit
     * vectors, which still gives exactly this length.
     */
    private static double lpLength = 1.8;

    private int[] colors;


    /**
     * Leaves both fields null, so getColors and getPharmacophore return null on such an instance.
     */
    public Pharmacophore3D() {

    }

    /**
     * Create A pharmacophore from a molecule. If the molecule is already
     * a Pharmacophore(has a"PHColors" property) atom color labels are loaded, otherwise
     * they are calculate from the molecule.
     * The color labels can be queried for every atoms
     * inside a molecule.
     * See isAcceptor(int i), isAromatic(int i), isDonor(int i), isPositive(int i), isNegative(int i)
     */
    public Pharmacophore3D(Molecule m) throws AlignmentException {
        String pharccStr = m.getProperty("PHColors");
        if (pharccStr != null) {

            // The input is kept as it is, not cloned, and no hydrogens or lone pairs are added in
            // this path.
            pharmacophore = m;
            // Stored colors are underscore-separated integers, e.g. "16_5_8" gives {16, 5, 8}; a
            // non-numeric item makes parseInt throw NumberFormatException.
            String[] pharcc = pharccStr.split("_");
            colors = new int[pharcc.length];
            for (int i = 0; i < pharcc.length; i++) {
                colors[i] = Integer.parseInt(pharcc[i]);
            }
        } else {
            Dreiding dr = new Dreiding();
            dr.setAromatize(false);
            Molecule phar = m.cloneMolecule();

            try {
                MolGeom.addHydrogens3D(phar);
            } catch (GradientOptimization.GradientOptimizationException e) {
                // A failure of the hydrogen geometry optimization is rethrown as
                // AlignmentException.
                throw new AlignmentException(e);
            }
            //if there are aready lonepairs in the template molecule than they must be removed.
            for (int i = 0; i < phar.getAtomCount(); ) {
                if (phar.getAtom(i).getAtno() == 130) {
                    phar.removeAtom(i);
                } else {
                    i++;
                }
            }

            // Types are computed on phar before lone pairs exist, so the type IDs and ct used in
            // the loop below refer to phar's indices.
            dr.calculateAtomTypes(phar);

            // Lone pairs are added to this copy while phar and ct stay unchanged; the loop reads
            // index i from both as the same atom.
            pharmacophore = phar.cloneMolecule();

            int[][] ct = phar.getCtab();
            for (int i = 0; i < phar.getAtomCount(); ++i) {

                // Number of lone pairs Dreiding reports for atom i; zero skips all placement for
                // that atom.
                int numberofLpsToAdd = dr.addableLonePairCountOnOxNi(i);
                MolAtom[] lp;
                if (numberofLpsToAdd > 0) {
                    lp = new MolAtom[numberofLpsToAdd];
                    for (int lpi = 0; lpi < numberofLpsToAdd; lpi++) {
                        // Each lone pair is an atom with atomic number 130 bonded to atom i, the
                        // same number the removal loop above strips and the color loop below
                        // treats as an acceptor marker.
                        lp[lpi] = new MolAtom(130);
                        pharmacophore.add(lp[lpi]);
                        MolBond b = new MolBond(pharmacophore.getAtom(i), lp[lpi]);
                        pharmacophore.add(b);
                    }

                } else {
                    continue;
                }
                // Two lone pairs on a type-15 atom: its first ctab neighbour is taken as the
                // carbon, and another neighbour of that carbon fixes the plane the pairs lie in.
                if (numberofLpsToAdd == 2 && dr.getDreidingAtomTypeID(i) == 15) {
                    int carboxiCarbon = -1;
                    int carbonNeighbour = -1;
                    carboxiCarbon = ct[i][0];
                    if (ct[carboxiCarbon].length != 3 && phar.getAtom(carboxiCarbon).getAtno() == 6) {
                        throw new UnsupportedOperationException("carbonyl carbons should have 3 neighboring bond.");
                    }
                    boolean neighbourdone = false;
                    // Stops at the first neighbour of the carbon that is not atom i; if atom i is
                    // the carbon's only neighbour the flag stays false and the constructor throws.
                    for (int n = 0; n < ct[carboxiCarbon].length && !neighbourdone; ++n) {
                        carbonNeighbour = ct[carboxiCarbon][n];
                        if (carbonNeighbour != i) {
                            neighbourdone = true;
                        }
                    }
                    if (!neighbourdone) {
                        throw new UnsupportedOperationException("sp2 oxigen neighbour mismatch is this carbon monoxide?");
                    }
                    this.addCarboxiylLonePairCrd(carboxiCarbon, i, carbonNeighbour, lp[0], lp[1]);
                }
                // Type 13 with two lone pairs needs exactly two neighbours; the first ctab
                // neighbour goes to the helper's H argument and the second to R.
                if (numberofLpsToAdd == 2 && dr.getDreidingAtomTypeID(i) == 13) {
                    if (ct[i].length != 2) {
                        throw new UnsupportedOperationException("OH oxigens should have two neighbours.");
                    }
                    this.addOHLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(ct[i][0]), pharmacophore.getAtom(ct[i][1]), lp[0], lp[1]);
                }

                // Types 14 and 10 with one lone pair need exactly two neighbours; the pair goes on
                // the outer bisector of the two bonds.
                if (numberofLpsToAdd == 1 && (dr.getDreidingAtomTypeID(i) == 14 ||
                        dr.getDreidingAtomTypeID(i) == 10)) {

                    if (ct[i].length != 2) {
                        throw new UnsupportedOperationException("Heteroatoms (N,O) should have two neighbours in the ring.");
                    }
                    this.addArLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(ct[i][0]), pharmacophore.getAtom(ct[i][1]), lp[0]);
                }
                // Type 9 with one pair needs three neighbours; the pair points away from the sum
                // of the three bond directions.
                if (numberofLpsToAdd == 1 && dr.getDreidingAtomTypeID(i) == 9) {
                    if (ct[i].length != 3) {
                        throw new UnsupportedOperationException("Amines should have 3 neighbours.");
                    }
                    addAmineLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(ct[i][0]), pharmacophore.getAtom(ct[i][1]), pharmacophore.getAtom(ct[i][2]), lp[0]);
                }
                if (numberofLpsToAdd == 1 && dr.getDreidingAtomTypeID(i) == 11) {
                    if (ct[i].length != 2) {
                        throw new UnsupportedOperationException("The N in methylidene amin like substructures should have 2 neighbours.");
                    }
                    addMethilideneLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(ct[i][0]), pharmacophore.getAtom(ct[i][1]), lp[0]);
                }
                // Type 12 with one pair needs a single neighbour, which gives the axis the pair is
                // placed on.
                if (numberofLpsToAdd == 1 && dr.getDreidingAtomTypeID(i) == 12) {
                    if (ct[i].length != 1) {
                        throw new UnsupportedOperationException("The N in cyanide should have 1 neighbour.");
                    }

                    addCyanideLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(ct[i][0]), lp[0]);
                }

            }

            // Runs backwards so a removal does not shift indices still to be visited; hydrogens
            // (atomic number 1) whose type is not 1 are dropped, while the appended lone pairs
            // (number 130) are kept.
            for (int i = pharmacophore.getAtomCount() - 1; i >= 0; --i) {
                if (pharmacophore.getAtom(i).getAtno() == 1 && dr.getDreidingAtomTypeID(i) != 1) {
                    pharmacophore.removeAtom(i);
                }

            }
            // Connection table and types are rebuilt on pharmacophore, since the removals changed
            // its indices and it now holds the lone pairs.
            ct = pharmacophore.getCtab();
            dr.calculateAtomTypes(pharmacophore);

            colors = new int[pharmacophore.getAtomCount()];
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = 0;

                // A type-1 neighbour sets DONR, a lone-pair neighbour sets ACCP, and an aromatic
                // bond (type 4) sets AROMATIC_ATOM and ends the scan, so neighbours after it add
                // no bits.
                for (int n = 0; n < ct[i].length; ++n) {

                    if (dr.getDreidingAtomTypeID(ct[i][n]) == 1) {
                        colors[i] = colors[i] | DONR;
                    }
                    if (pharmacophore.getAtom(ct[i][n]).getAtno() == 130) {
                        colors[i] = colors[i] | ACCP;
                    }
                    int bindex = pharmacophore.getBondTable().getBondIndex(i, ct[i][n]);
                    MolBond b = pharmacophore.getBond(bindex);
                    if (b.getType() == 4) {
                        //aromatic ring

                        colors[i] = colors[i] | AROMATIC_ATOM;
                        break;
                    }


                }
                int drtype = dr.getDreidingAtomTypeID(i);


                // The sign of the atom's own charge gives POS or NEG; its own type 1 gives H and
                // type 58 gives LP.
                if (pharmacophore.getAtom(i).getCharge() > 0) {
                    colors[i] = colors[i] | POS;
                }
                if (pharmacophore.getAtom(i).getCharge() < 0) {
                    colors[i] = colors[i] | NEG;
                }
                if (drtype == 1) {
                    colors[i] = colors[i] | H;
                }
                if (drtype == 58) {
                    colors[i] = colors[i] | LP;
                }
                // Only an atom with no bit set becomes HYDR, so in this path HYDR never combines
                // with another flag. Example: an atom bonded to a type-1 atom and to a lone pair
                // gets 1 | 4 = 5.
                if (colors[i] == 0) {
                    colors[i] = HYDR;
                }


            }

        }
    }

    /**
     * Joins tags with semicolons in the fixed order ARM, ACC, DON, NEG, POS, H, HYD, LP, e.g. 5
     * gives "ACC;DON" and 0 gives "". A ring-center bit replaces all tags, with aliphatic checked
     * first, so 512 | 8 gives "AROMRINGC". SHAPE adds no tag.
     */
    public static String typeLabel(int c) {
        String label = "";
        String delimiter = ";";
        if (Pharmacophore3D.isAromatic(c)) {
            label = label + "ARM";
        }

        if (Pharmacophore3D.isAcceptor(c)) {
            if (!label.equals("")) label = label + delimiter;
            label = label + "ACC";
        }

        if (Pharmacophore3D.isDonor(c)) {
            if (!label.equals("")) label = label + delimiter;
            label = label + "DON";
        }
        if (Pharmacophore3D.isNegative(c)) {
            if (!label.equals("")) label = label + delimiter;
            label = label + "NEG";
        }
        if (Pharmacophore3D.isPositive(c)) {
            if (!label.equals("")) label = label + delimiter;
            label = label + "POS";
        }
        if (Pharmacophore3D.isH(c)) {
            if (!label.equals("")) label = label + delimiter;
            label = label + "H";
        }

        if (Pharmacophore3D.isHydrophobic(c)) {
            if (!label.equals("")) label = label + delimiter;
            label = label + "HYD";
        }
        if (Pharmacophore3D.isLP(c)) {
            if (!label.equals("")) label = label + delimiter;
            label = label + "LP";
        }

        if (Pharmacophore3D.isAliphaticRC(c)) {
            return "ALIPHRINGC";
        }

        if (Pharmacophore3D.isAromaticRC(c)) {
            return "AROMRINGC";
        }

        return label.trim();
    }

    /**
     * Returns the pharmacophore molecule.
     *
     * @return the pharmacophore molecule
     */
    public Molecule getPharmacophore() {
        return this.pharmacophore;
    }

    /**
     * Copies an atom's position into a new x, y, z array; putAtomCoords writes such an array back
     * to an atom.
     */
    private double[] getAtomCoords(MolAtom a) {
        double[] coords = new double[3];
        coords[0] = a.getX();
        coords[1] = a.getY();
        coords[2] = a.getZ();

        return coords;
    }

    private void putAtomCoords(double[] coords, MolAtom a) {
        a.setXYZ(coords[0], coords[1], coords[2]);
    }

    /**
     * Puts the pair on the N–C axis, lpLength from N on the side away from C.
     */
    private void addCyanideLonePairCrd(MolAtom N, MolAtom C, MolAtom lp) {
        double[] Ncoords = getAtomCoords(N);
        double[] Ccoords = getAtomCoords(C);
        double[] lpCoords = new double[3];
        MolGeom.minusVec(Ccoords, Ncoords, lpCoords);
        V.normalize(lpCoords);

        MolGeom.mul(lpCoords, -1 * Pharmacophore3D.lpLength);
        MolGeom.plusVec(Ncoords, lpCoords, lpCoords);
        this.putAtomCoords(lpCoords, lp);
    }

    /**
     * The two unit bond vectors are added, giving their bisector; the pair goes lpLength from N in
     * the opposite direction, in the plane of the three atoms.
     */
    private void addMethilideneLonePairCrd(MolAtom N, MolAtom R1, MolAtom R2, MolAtom lp) {
        double[] Ncoords = getAtomCoords(N);
        double[] R1coords = getAtomCoords(R1);
        double[] R2coords = getAtomCoords(R2);

        double[] NR1coords = new double[3];
        double[] NR2coords = new double[3];
        double[] NlpCoords = new double[3];

        MolGeom.minusVec(R1coords, Ncoords, NR1coords);
        MolGeom.minusVec(R2coords, Ncoords, NR2coords);

        V.normalize(NR1coords);
        V.normalize(NR2coords);

        MolGeom.plusVec(NR1coords, NR2coords, NlpCoords);
        V.normalize(NlpCoords);

        MolGeom.mul(NlpCoords, -1 * Pharmacophore3D.lpLength);
        MolGeom.plusVec(Ncoords, NlpCoords, NlpCoords);
        this.putAtomCoords(NlpCoords, lp);
    }

    /**
     * Sums the three unit bond vectors of N; the negated, normalized sum points to the open side
     * of a pyramidal N, and the pair is put lpLength out along it.
     */
    private void addAmineLonePairCrd(MolAtom N, MolAtom R1, MolAtom R2, MolAtom R3, MolAtom lp) {
        double[] Ncoords = getAtomCoords(N);
        double[] R1coords = getAtomCoords(R1);
        double[] R2coords = getAtomCoords(R2);
        double[] R3coords = getAtomCoords(R3);

        double[] NR1 = new double[3];
        double[] NR2 = new double[3];
        double[] NR3 = new double[3];
        double[] lpCoords = new double[3];

        MolGeom.minusVec(R1coords, Ncoords, NR1);
        MolGeom.minusVec(R2coords, Ncoords, NR2);
        MolGeom.minusVec(R3coords, Ncoords, NR3);

        V.normalize(NR1);
        V.normalize(NR2);
        V.normalize(NR3);

        MolGeom.plusVec(NR1, NR2, lpCoords);
        MolGeom.plusVec(NR3, lpCoords, lpCoords);

        V.normalize(lpCoords);

        MolGeom.mul(lpCoords, -1 * Pharmacophore3D.lpLength);
        MolGeom.plusVec(Ncoords, lpCoords, lpCoords);

        this.putAtomCoords(lpCoords, lp);

    }

    /**
     * Same bisector construction as the methylidene helper, applied to a ring heteroatom and its
     * two ring neighbours.
     */
    private void addArLonePairCrd(MolAtom O, MolAtom R1, MolAtom R2, MolAtom lp) {
        double[] R2coords = getAtomCoords(R2);
        double[] Ocoords = getAtomCoords(O);
        double[] R1corrds = getAtomCoords(R1);

        double[] OR1coords = new double[3];
        double[] OR2coords = new double[3];
        double[] lpCoords = new double[3];
        MolGeom.minusVec(R1corrds, Ocoords, OR1coords);
        MolGeom.minusVec(R2coords, Ocoords, OR2coords);
        V.normalize(OR1coords);
        V.normalize(OR2coords);

        MolGeom.plusVec(OR1coords, OR2coords, lpCoords);
        V.normalize(lpCoords);

        MolGeom.mul(lpCoords, -1 * Pharmacophore3D.lpLength);
        MolGeom.plusVec(Ocoords, lpCoords, lpCoords);
        this.putAtomCoords(lpCoords, lp);
    }

    /**
     * OHcross is the normal of the H–O–R plane and HoppositeBisect the unit vector opposite the
     * bonds' bisector. Each pair is sin30·L along the bisector plus or minus cos30·L along the
     * normal, so both sit L = lpLength from O, 60° from the bisector on either face of the plane.
     */
    private void addOHLonePairCrd(MolAtom O, MolAtom H, MolAtom R, MolAtom lp1, MolAtom lp2) {
        double tetrahedronAngle = Math.toRadians(30);
        double[] R2coords = getAtomCoords(R);
        double[] Ocoords = getAtomCoords(O);
        double[] R1corrds = getAtomCoords(H);

        double[] OR1coords = new double[3];
        double[] OR2coords = new double[3];
        double[] OHcross = new double[3];

        double[] HoppositeBisect = new double[3];

        double[] lpCoords1 = new double[3];
        double[] lpCoords2 = new double[3];

        MolGeom.minusVec(R1corrds, Ocoords, OR1coords);
        MolGeom.minusVec(R2coords, Ocoords, OR2coords);
        MolGeom.getVector3D(OR1coords, OR2coords, OHcross);
        V.normalize(OR1coords);
        V.normalize(OR2coords);
        MolGeom.plusVec(OR1coords, OR2coords, HoppositeBisect);
        MolGeom.mul(HoppositeBisect, -1);
        V.normalize(HoppositeBisect);
        V.normalize(OHcross);
        MolGeom.mul(HoppositeBisect, +Math.sin(tetrahedronAngle) * Pharmacophore3D.lpLength);
        MolGeom.mul(OHcross, +Math.cos(tetrahedronAngle) * Pharmacophore3D.lpLength);
        MolGeom.plusVec(HoppositeBisect, OHcross, lpCoords1);
        MolGeom.plusVec(Ocoords, lpCoords1, lpCoords1);
        this.putAtomCoords(lpCoords1, lp1);
        // Flipping the normal gives the mirror-image pair on the other face of the plane.
        MolGeom.mul(OHcross, -1);
        MolGeom.plusVec(HoppositeBisect, OHcross, lpCoords2);
        MolGeom.plusVec(Ocoords, lpCoords2, lpCoords2);
        this.putAtomCoords(lpCoords2, lp2);

    }

    /**
     * Places two pairs on the carbonyl O in the plane spanned by O, the carbon and the carbon's
     * other neighbour.
     */
    private void addCarboxiylLonePairCrd(int carbonammide, int CO, int carbonNeighbour, MolAtom lp1, MolAtom lp2) {
        double tetrahedronAngle = Math.toRadians(30);
        double[] Ccoords = getAtomCoords(pharmacophore.getAtom(carbonammide));
        double[] COcoords = getAtomCoords(pharmacophore.getAtom(CO));

        double[] ncoords = null;
        // Without a neighbour index, a reference point displaced from the carbon along x spans the
        // plane instead.
        if (carbonNeighbour != -1) {
            ncoords = getAtomCoords(pharmacophore.getAtom(carbonNeighbour));
        } else {
            ncoords = MolGeom.arrayCopy(Ccoords);
            ncoords[0] += 5;
            ncoords[0] += 5;
            ncoords[0] += 5;
        }

        double[] Coparallel = new double[3];
        double[] Cocross = new double[3];
        double[] cocrossField = new double[3];
        double[] cocrossTmp = new double[3];
        double[] cocrossPerp = new double[3];
        double[] lpCoords1 = new double[3];
        double[] lpCoords2 = new double[3];

        MolGeom.minusVec(ncoords, COcoords, Cocross);
        MolGeom.minusVec(Ccoords, COcoords, Coparallel);

        V.normalize(Cocross);
        V.normalize(Coparallel);

        // cocrossTmp is the plane normal; crossing it with the O→C vector gives cocrossPerp, an
        // in-plane direction perpendicular to the C=O axis.
        MolGeom.getVector3D(Cocross, Coparallel, cocrossTmp);
        MolGeom.minusVec(Ccoords, COcoords, cocrossField);
        MolGeom.getVector3D(cocrossTmp, cocrossField, cocrossPerp);
        V.normalize(cocrossPerp);

        // cocrossField now points from O away from C. Each pair is sin30·L along it plus or minus
        // cos30·L along cocrossPerp, so both lie lpLength from O at 120° from the O→C direction.
        MolGeom.mul(cocrossField, -1);
        V.normalize(cocrossField);
        MolGeom.mul(cocrossField, +Math.sin(tetrahedronAngle) * Pharmacophore3D.lpLength);
        MolGeom.mul(cocrossPerp, +Math.cos(tetrahedronAngle) * Pharmacophore3D.lpLength);
        MolGeom.plusVec(cocrossField, cocrossPerp, lpCoords1);
        MolGeom.plusVec(COcoords, lpCoords1, lpCoords1);
        this.putAtomCoords(lpCoords1, lp1);

        MolGeom.mul(cocrossPerp, -1);
        MolGeom.plusVec(cocrossField, cocrossPerp, lpCoords2);
        MolGeom.plusVec(COcoords, lpCoords2, lpCoords2);
        this.putAtomCoords(lpCoords2, lp2);
    }


    /**
     * Each predicate tests one bit, so a color can satisfy several, e.g. 5 is both a donor and an
     * acceptor.
     */
    public static boolean isDonor(int i) {
        return ((i & DONR) == DONR);
    }

    public static boolean isAliphaticRC(int i) {
        return (i & ALIPHATIC_RINGCENTER) == ALIPHATIC_RINGCENTER;
    }

    public static boolean isAromaticRC(int i) {
        return (i & AROMATIC_RINGCENTER) == AROMATIC_RINGCENTER;
    }

    /**
     * Sets the SHAPE bit and keeps all the others.
     */
    public static int labelWithShape(int i) {
        return i | SHAPE;
    }

    public static boolean isShape(int i) {
        return (i & SHAPE) == SHAPE;
    }

    /**
     * OR then XOR clears exactly the bits of type: color 5 with type 4 gives 5 ^ 4 = 1, and color
     * 1 with type 4 gives (1 | 4) ^ 4 = 1 as well.
     */
    public static int withoutType(int color, int type) {
        return (color | type) ^ type;
    }

    public static boolean isAcceptor(int i) {
        return ((i & ACCP) == ACCP);
    }

    public static boolean isAromatic(int i) {
        return ((i & AROMATIC_ATOM) == AROMATIC_ATOM);
    }

    public static boolean isHydrophobic(int i) {
        return ((i & HYDR) == HYDR);
    }

    public static boolean isPositive(int i) {
        return ((i & POS) == POS);
    }

    public static boolean isNegative(int i) {
        return ((i & NEG) == NEG);
    }

    public static boolean isH(int i) {
        return ((i & H) == H);
    }

    public static boolean isLP(int i) {
        return ((i & LP) == LP);
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this object's colors.
     */
    public int[] getColors() {
        return colors;
    }
}
