/*
 * Assigns a type string to each atom of a Molecule from its element, neighbor count, bond angles
 * measured from 3D coordinates and bond lengths, and does all the work in the constructor, so
 * getType only reads finished results. The constructor runs five passes in order over the shared
 * types and redo arrays. They are: a local first typing; a pass over one-bond atoms that can also
 * rewrite the neighbor's type; a bond-length recheck of atoms flagged in redo; a demotion of sp2
 * carbons that have no unsaturated partner; and a last pass for charged nitrogens, carbons with
 * three planar nitrogens, and acid oxygens. Each pass reads types left by earlier passes, and
 * within a pass an atom with a lower index is already updated when a later atom reads it.
 * countFreeOx and countHeavy count terminal oxygens and heavy neighbors, and bondAngle supplies
 * angles in radians.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * No method shown changes types after the constructor returns, so a new instance is needed if the
 * molecule's geometry changes.
 */
public class AtomTypeAssign {
    private static final String HCARBON_TYPE = "HC";
    private static final String CARBON_TYPE = "C";
    private static final String NITROGEN_TYPE = "N";
    private static final String OXYGEN_TYPE = "O";
    private static final String SULFUR_TYPE = "S";
    private static final String HYDROGEN_TYPE = "H";
    private static final String SP_CARBON_TYPE = "C1";
    private static final String SP2_CARBON_TYPE = "C2";
    private static final String SP3_CARBON_TYPE = "C3";
    private static final String SP_NITROGEN_TYPE = "N1";
    private static final String SP2_NITROGEN_TYPE = "Npl";
    private static final String SP3_NITROGEN_TYPE = "N3";
    private static final String SP3_OXYGEN_TYPE = "O3";
    private static final String DO_OXYGEN_TYPE = "O2";
    private static final String OXYGEN_ANION_TYPE = "O-";
    private static final String SP_SULFUR_TYPE = "S3";
    private static final String DO_SULFUR_TYPE = "S2";
    private static final String SP3_SULFUR_TYPE = "S3+";
    /**
     * These limits are in radians, matching bondAngle. For two bonds an angle at or below SP3MAX
     * is sp3, at or below SPMIN is sp2, and larger is sp. For three bonds only the mean angle is
     * tested against SP3MAX.
     */
    private static final double SP3MAX = 1.9896753472735356;
    private static final double SPMIN = 2.792526803190927;
    private static final double MAY_BE_SP2 = 2.129301687433082;
    /**
     * Indexed in the same order as Molecule.getAtom; the element symbol stays as the type when no
     * rule applies.
     */
    private String[] types;
    /**
     * True for H, C, N, O, P and S; only these atoms get the neighbor-count and angle-based types
     * below.
     */
    private boolean[] isorg;
    private int[] redo; // 1: recheck sp3 carbon, 2: recheck sp3 nitrogen, 3: recheck sp2 carbon
    /**
     * Used to turn a neighbor MolAtom back into an index into types and redo.
     */
    Molecule mol;

    public AtomTypeAssign(Molecule m) {
        int natoms = m.getAtomCount();

        // All arrays are sized from the atom count at construction, so atoms added to the molecule
        // later have no entry.
        types = new String[natoms];
        mol = m;
        isorg = new boolean[natoms];
        redo = new int[natoms];

        // Initial assignment based on local structure
        for (int h = 0; h < natoms; h++) {
            MolAtom A = m.getAtom(h);
            int ligc = A.getBondCount();
            int ia = A.getAtno();
            String atype;

            if (A.isQuery()) { // query atoms are left untyped
                atype = "X";
            } else {
                // The symbol is the fallback type, for example for halogens, for oxygen with three
                // bonds, or for a one-bond carbon, nitrogen, oxygen or sulfur, which the second
                // pass refines by matching the bare symbol.
                atype = A.getSymbol();

                isorg[h] = ((ia == 1) || ((ia >= 6) && (ia <= 8)) || (ia == 15) ||
                            (ia == 16));

                // Counts oxygen neighbors whose only heavy neighbor is this atom. For example, a
                // carboxylate carbon with two terminal oxygens gets 2.
                int oxc = countFreeOx(m, h);

                if (ia == 1) {
                    atype = HYDROGEN_TYPE;

                    if ((ligc == 1) && (A.getLigand(0).getAtno() == 6)) {
                        atype = HCARBON_TYPE;
                    }
                } else if (isorg[h]) {
                    // Four neighbors: the type comes from the terminal oxygen count. For example,
                    // phosphorus with 2 or more gives Pac, with 1 gives Pox, and with 0 gives P3+.
                    if (ligc == 4) {
                        switch (ia) {
                        case 5: // B - boron
                            atype = (oxc >= 3) ? "Bac" : ((oxc >= 1) ? "Box" : "B");

                            break;

                        case 6: // C - carbon
                            atype = SP3_CARBON_TYPE;

                            break;

                        case 7: // N - nitrogen
                            atype = (oxc >= 1) ? "Nox" : "N3+";

                            break;

                        case 15: // P - phosphorus
                            atype = (oxc >= 2) ? "Pac"
                                               : ((oxc == 1) ? "Pox" : "P3+");

                            break;

                        case 16: // S - sulfer

                            // test for an SO3 or SOx fragment here instead
                            // of the 2 bond case
                            atype = (oxc >= 3) ? "Sac" : ((oxc >= 1) ? "Sox" : "S");

                            break;
                        }
                    } else if (ligc == 3) {
                        // first test for planarity i.e. mean of bond angles
                        MolBond b1 = A.getBond(0);
                        MolBond b2 = A.getBond(1);
                        MolBond b3 = A.getBond(2);
                        double sum = bondAngle(A, b1, b2);
                        sum += bondAngle(A, b1, b3);
                        sum += bondAngle(A, b2, b3);
                        // A planar center has pairwise angles near 2.09 each, so its mean 2.09 is
                        // not below SP3MAX and the center counts as planar. A pyramidal center
                        // near 1.91 counts as sp3.
                        boolean sp3center = ((sum / 3.0D) < SP3MAX);

                        switch (ia) {
                        case 5: // B - boron
                            atype = (oxc >= 1) ? "Box" : "B";

                            break;

                        case 6: // C - carbon

                            if (sp3center) {
                                atype = SP3_CARBON_TYPE;
                            } else {
                                // A planar carbon with at least two terminal oxygens, such as a
                                // carboxylate, becomes Cac. Otherwise it becomes C2.
                                atype = (oxc >= 2) ? "Cac" : SP2_CARBON_TYPE;
                            }

                            break;

                        case 7: // N - nitrogen

                            if (sp3center) {
                                atype = SP3_NITROGEN_TYPE;
                            } else {
                                atype = (oxc >= 2) ? "Ntr" : SP2_NITROGEN_TYPE;
                            }

                            break;

                        case 16: // S - sulfur
                            atype = (oxc >= 1) ? "Sox" : SP3_SULFUR_TYPE;

                            break;
                        }
                    } else if (ligc == 2) {
                        // first test for planarity i.e. the bond angle
                        double ang = bondAngle(A, A.getBond(0), A.getBond(1));
                        // Example: an angle of 1.91 gives sp3, 2.09 gives sp2 but not sp3, and
                        // 3.14 gives neither, so a carbon would become C3, C2 or C1.
                        boolean sp3center = (ang <= SP3MAX);
                        boolean sp2center = (ang <= SPMIN);
                        boolean maysp2 = (ang < MAY_BE_SP2);

                        switch (ia) {
                        case 6: // C - carbon

                            if (sp3center) {
                                atype = SP3_CARBON_TYPE;
                                // A nonzero redo value makes the third pass re-decide this
                                // angle-based type from the bond lengths.
                                redo[h] = 1; // return to see if this
                                // is bonded to sp2's to set geometry!
                            } else {
                                if (sp2center) {
                                    atype = SP2_CARBON_TYPE;
                                    redo[h] = 3; // return to see if this
                                                 // is bonded to sp2's
                                                 // to set geometry!
                                } else {
                                    atype = SP_CARBON_TYPE;
                                }
                            }

                            break;

                        case 7: // N - nitrogen

                            if (sp3center) {
                                atype = SP3_NITROGEN_TYPE;
                                redo[h] = 2; // return to see if this
                                             // is bonded to sp2's to set geometry!
                            } else {
                                atype = sp2center ? SP2_NITROGEN_TYPE : SP_NITROGEN_TYPE;
                            }

                            break;

                        case 8: // O - oxygen
                            atype = SP3_OXYGEN_TYPE;

                            break;

                        case 16: // S - sulfur
                            atype = SP_SULFUR_TYPE;

                            break;
                        }
                    }
                }

                // Query atoms never reach this store.
                types[h] = atype;
            }
        }

        // cross typing of N,C,O,S
        for (int ii = 0; ii < natoms; ii++) {
            MolAtom A = m.getAtom(ii);
            int ligc = A.getBondCount();
            MolBond b;
            int ia = A.getAtno();
            String atype = types[ii];

            // With a single bond no angle exists, so the length to the one neighbor and that
            // neighbor's type decide.
            if (ligc == 1) {
                b = A.getBond(0);

                double bl = b.getLength();
                MolAtom B = b.getOtherAtom(A);
                int ib = B.getAtno();
                // The neighbor's type may have been changed already by this pass if the neighbor
                // has a lower index.
                int ih = mol.indexOf(B);
                String btype = types[ih];

                switch (ia) {
                case 6: // C - carbon

                    // Only a carbon still carrying the bare symbol is refined. A 1.20 bond to a C1
                    // neighbor gives C1, a 1.34 bond to carbon gives C2, and a 1.50 bond gives C3.
                    if (CARBON_TYPE.equals(atype)) {
                        if (btype.startsWith(SP_CARBON_TYPE) &&
                                (bl <= 1.22D)) {
                            atype = SP_CARBON_TYPE;
                        } else if ((ib == 6) && (bl <= 1.41D)) {
                            atype = SP2_CARBON_TYPE;
                        } else {
                            atype = SP3_CARBON_TYPE;
                        }
                    }

                    // A nitrogen neighbor replaces the choice above using length alone: 1.30 gives
                    // C2 and 1.45 gives C3.
                    if (ib == 7) {
                        if (bl <= 1.37D) {
                            atype = SP2_CARBON_TYPE;
                        } else {
                            atype = SP3_CARBON_TYPE;
                        }
                    }

                    break;

                case 7: // N - nitrogen

                    // The first test that matches wins. A nitrogen 1.15 from a C1 carbon becomes
                    // N1, and one 1.47 from a C3 carbon becomes N3. Anything unmatched becomes
                    // Npl.
                    if (NITROGEN_TYPE.equals(atype)) {
                        if (btype.startsWith(SP_CARBON_TYPE) &&
                                (bl <= 1.20D)) {
                            atype = SP_NITROGEN_TYPE;
                        } else if ((btype.startsWith(SP2_CARBON_TYPE) ||
                                   btype.startsWith(SP3_CARBON_TYPE)) &&
                                (bl > 1.38D)) {
                            atype = SP3_NITROGEN_TYPE;
                        } else if (btype.startsWith(SP3_NITROGEN_TYPE) &&
                                (bl > 1.43D)) {
                            atype = SP3_NITROGEN_TYPE;
                        } else if (btype.startsWith(SP2_NITROGEN_TYPE) &&
                                (bl > 1.41D)) {
                            atype = SP3_NITROGEN_TYPE;
                        } else {
                            atype = SP2_NITROGEN_TYPE;
                        }
                    }

                    break;

                case 8: // O- oxygen

                    if (OXYGEN_TYPE.equals(atype)) {
                        // assign oxygen anions
                        if ("Cac Pac Sac Ntr".indexOf(btype) != -1) {
                            atype = OXYGEN_ANION_TYPE;

                            // assign double bonded Oxygens
                        } else if (("Nox Pox Sox").indexOf(btype) != -1) {
                            atype = DO_OXYGEN_TYPE;
                        } else if ((ib == 6) && (bl <= 1.30D)) {
                            atype = DO_OXYGEN_TYPE;
                            btype = SP2_CARBON_TYPE;
                            redo[ih] = 0;
                        } else if ("As".equals(btype) && (bl <= 1.685D)) {
                            atype = DO_OXYGEN_TYPE;
                        } else {
                            atype = SP3_OXYGEN_TYPE;
                        }
                    }

                    break;

                case 16: // S - sulfur

                    if (SULFUR_TYPE.equals(atype)) {
                        // Any one-bond sulfur on phosphorus becomes S2, whatever the length. A
                        // bond of 1.76 or less to carbon also gives S2 and forces the carbon to
                        // C2, as for oxygen.
                        if (ib == 15) {
                            atype = DO_SULFUR_TYPE;
                        } else if ((ib == 6) && (bl <= 1.76D)) {
                            atype = DO_SULFUR_TYPE;

                            btype = SP2_CARBON_TYPE;
                            redo[ih] = 0;
                        } else {
                            if ("As".equals(btype) && (bl <= 2.11D)) {
                                atype = DO_SULFUR_TYPE;
                            } else {
                                atype = SP_SULFUR_TYPE;
                            }
                        }
                    }

                    break;
                }

                types[ii] = atype;
                // The neighbor's type is always written back. It changes only when the oxygen or
                // sulfur branch set it to C2.
                types[ih] = btype;
            }
        }

        /* change initial assignment to sp3_carbon or sp3_nitrogen
            for those atoms that needed a planarity sum check to
            determine sp2_carbon or sp2_nitrogen; now that the whole
            molecule is typed we can use this information (in redo)
            to choose if this atom is indeed part of a double bond
            using bond distances; if this is not the case then it
            must be changed to SP3 hybridization */
        for (int i = 0; i < natoms; i++) {
            MolAtom A = m.getAtom(i);
            int j;
            int ligc = A.getBondCount();
            MolAtom B;
            double bl;
            boolean dblchk;

            int ia = A.getAtno();
            String atype = types[i];

            // The redo values set in the first pass select the check; those cleared in the second
            // pass fall to the default.
            switch (redo[i]) {
            case 1: // previously sp3 carbon; check bonds to neighbors
                for (j = 0; j < ligc; j++) {
                    B = A.getBond(j).getOtherAtom(A);
                    int ident = B.getAtno();
                    bl = A.getBond(j).getLength();

                    // Any short bond to C or N gives C2. The next loop runs afterwards, so any
                    // long bond wins: bonds of 1.40 and 1.55 to carbons end as C3.
                    if (((bl <= 1.42D) && (ident == 6)) ||
                            ((bl <= 1.41D) && (ident == 7))) {
                        atype = SP2_CARBON_TYPE;
                    }
                }

                for (j = 0; j < ligc; j++) {
                    B = A.getBond(j).getOtherAtom(A);
                    int ident = B.getAtno();
                    bl = A.getBond(j).getLength();

                    if (((bl > 1.53D) && (ident == 6)) ||
                            ((bl > 1.46D) && (ident == 7)) ||
                            ((bl > 1.44D) && (ident == 8))) {
                        atype = SP3_CARBON_TYPE;
                    }
                }

                break;

            case 2: // previously sp3 nitrogen; check bonds to neighbors
                for (j = 0; j < ligc; j++) {
                    B = A.getBond(j).getOtherAtom(A);
                    int ident = B.getAtno();
                    bl = A.getBond(j).getLength();

                    // For example, a bond of 1.35 to carbon or 1.30 to nitrogen makes this
                    // nitrogen Npl. With no short bond it stays N3.
                    if (((bl <= 1.38D) && (ident == 6)) ||
                            ((bl <= 1.32D) && (ident == 7))) {
                        atype = SP2_NITROGEN_TYPE;
                    }
                }

                break;

            case 3: // previously sp2 carbon; check bonds to neighbors

                /* the sp3 test is only done if no short bond was found */
                dblchk = false;

                // A short bond keeps C2, and the long-bond test is skipped. Without one, any long
                // bond gives C3; for example, two bonds of 1.48 to carbon exceed 1.45 and give C3.
                // With neither, the first-pass C2 stays.
                for (j = 0; j < ligc; j++) {
                    B = A.getBond(j).getOtherAtom(A);
                    int ident = B.getAtno();
                    bl = A.getBond(j).getLength();

                    if (((bl <= 1.42D) && (ident == 6)) ||
                            ((bl <= 1.41D) && (ident == 7))) {
                        atype = SP2_CARBON_TYPE;
                        dblchk = true;
                    }
                }

                if (!dblchk) {
                    for (j = 0; j < ligc; j++) {
                        B = A.getBond(j).getOtherAtom(A);
                        int ident = B.getAtno();
                        bl = A.getBond(j).getLength();

                        if (((bl > 1.53D) && (ident == 6)) ||
                                ((bl > 1.46D) && (ident == 7)) ||
                                ((bl > 1.44D) && (ident == 8)) ||
                                ((bl > 1.45D) && (ident == 6) && !dblchk)) {
                            atype = SP3_CARBON_TYPE;
                            dblchk = true;
                        }
                    }
                }

                break;

            default: // these could be sp or sp2 so should be fine as they were assigned
                break;
            }

            types[i] = atype;
        }

        /* sp2 carbons that have only sp3 carbons, hydrogens or certain
           other saturated neighbors are retyped as sp3 carbons */
        for (int i = 0; i < natoms; i++) {
            if (SP2_CARBON_TYPE.equals(types[i])) {
                MolAtom A = m.getAtom(i);
                boolean ok = false;
                int ligc = A.getBondCount();
                MolAtom B;
                int j;
                int ident = A.getAtno();

                // ok becomes true as soon as one neighbor's type is found in neither listed
                // string. For example, a C2 whose neighbors are C3 and HC has none, so it becomes
                // C3.
                for (j = 0; j < ligc; j++) {
                    B = A.getBond(j).getOtherAtom(A);
                    ident = B.getAtno();

                    int id = mol.indexOf(B);

                    // Lookup is by indexOf on space-separated strings, and types already changed
                    // in this loop for lower indices are the ones read.
                    if ("C3 DC HC N3 N3+ O3".indexOf(types[id]) == -1) {
                        if (("Pac Sac Sox C1 S3 Cac").indexOf(types[id]) == -1) {
                            ok = true;
                        }
                    }
                }

                if (!ok) {
                    types[i] = SP3_CARBON_TYPE;
                }
            }
        }

        for (int ii = 0; ii < natoms; ii++) {
            MolAtom A = m.getAtom(ii);
            int ligc = A.getBondCount();
            MolAtom B;
            int ia = A.getAtno();
            boolean cok = true; // all carbons
            boolean hok = true; // all hydrogens
            String atype = types[ii];
            int ih;
            String btype;

            // An N3 is either made planar by an unsaturated or oxidized neighbor, or made N3+ when
            // every neighbor is C3 or hydrogen.
            if ("N3".equals(atype)) {
                for (int h = 0; h < ligc; h++) {
                    B = A.getLigand(h);
                    ia = B.getAtno();
                    ih = mol.indexOf(B);
                    btype = types[ih];

                    // Only a two-bond N3 next to a listed type becomes Npl. The trailing space
                    // makes the search look for the type followed by a space, and the break ends
                    // the scan with cok false.
                    if ((ligc == 2) &&
                            (("Car C2 Sox Sac Pac So2 ").indexOf(btype.concat(" ")) !=
                                 -1)) {
                        cok = false;
                        atype = SP2_NITROGEN_TYPE;

                        break;
                    }

                    // Any neighbor other than C3 or hydrogen clears cok. For example, an N3 with
                    // neighbors C3, C3 and H ends as N3+.
                    if (SP3_CARBON_TYPE.equals(btype) || (ia == 1)) {
                        // do nothing
                    } else {
                        hok = cok = false;
                    }
                }

                if (cok) {
                    atype = "N3+";
                }
            } else if (SP2_CARBON_TYPE.equals(atype)) {
                int conGuads = 0;

                for (int h = 0; h < ligc; h++) {
                    B = A.getLigand(h);
                    ih = mol.indexOf(B);

                    // Counts neighbors with planar nitrogen types, again matching the type plus a
                    // trailing space.
                    if (("Npl N2 Ng+ ").indexOf(types[ih].concat(" ")) != -1) {
                        conGuads++;
                    }
                }

                // Exactly three such neighbors make the carbon C+, and every ligand of it is
                // relabeled Ng+.
                if (conGuads == 3) {
                    atype = "C+";

                    for (int h = 0; h < ligc; h++) {
                        B = A.getLigand(h);
                        ih = mol.indexOf(B);
                        types[ih] = "Ng+";
                    }
                }
            } else if (("Cac").equals(atype)) {
                for (int h = 0; h < ligc; h++) {
                    B = A.getLigand(h);
                    ih = mol.indexOf(B);

                    // Oxygens with no heavy neighbor besides this Cac carbon become O-.
                    if (types[ih].startsWith("O")) {
                        if (countHeavy(B) == 1) {
                            types[ih] = OXYGEN_ANION_TYPE;
                        }
                    }
                }
            }

            // Written at once, so later atoms in this loop see the new type.
            types[ii] = atype;
        }
    }

    /**
     * Counts neighbors heavier than hydrogen; the reverse order does not change the count.
     */
    private int countHeavy(MolAtom a) {
        int heavyCnt = 0;

        for (int j = a.getBondCount() - 1; j >= 0; j--) {
            if (a.getLigand(j).getAtno() > 1) {
                heavyCnt++;
            }
        }

        return heavyCnt;
    }

    /**
     * An oxygen neighbor counts only when this atom is its sole heavy neighbor, so an ester oxygen
     * bonded to two carbons is not counted.
     */
    private int countFreeOx(Molecule m, int h) {
        MolAtom A = m.getAtom(h);
        int oxc = 0;

        for (int j = 0; j < A.getBondCount(); j++) {
            MolAtom B = A.getLigand(j);

            if (B.getAtno() == 8) {
                if (countHeavy(B) == 1) {
                    oxc++;
                }
            }
        }

        return oxc;
    }

    /**
     * The index is the position used by Molecule.getAtom when this object was built.
     */
    public String getType(int atomIdx) {
        return types[atomIdx];
    }

    /**
     * d below is the dot product of the two bond vectors from A divided by the product of the
     * lengths reported by getLength, giving the cosine of the angle when those lengths match the
     * coordinate distances.
     */
    private double bondAngle(MolAtom A, MolBond a, MolBond b) {
        /* Compute the angle between two bonds.  The value outputed (in Radians)
           will range between 0 and PI */
        double a1 = a.getLength();
        double b1 = b.getLength();
        double prod = a1 * b1;

        // A length product below this limit skips the division and is treated as linear.
        if (prod >= 0.00000005D) {
            MolAtom B = a.getOtherAtom(A);
            MolAtom C = b.getOtherAtom(A);
            double ax = B.getX() - A.getX();
            double ay = B.getY() - A.getY();
            double az = B.getZ() - A.getZ();
            double bx = C.getX() - A.getX();
            double by = C.getY() - A.getY();
            double bz = C.getZ() - A.getZ();

            double d = ((ax * bx) + (ay * by) + (az * bz)) / prod;

            // Cosines at or below -0.99995 mean nearly straight bonds and return PI directly. For
            // example, collinear bonds give d = -1, and the callers then read PI as an sp center.
            if (d > -0.99995D) {
                return Math.acos(d);
            }
        }

        return Math.PI; // sp case (or bad bond lengths)
    }
}
