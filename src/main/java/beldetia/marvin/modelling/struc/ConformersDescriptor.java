/*
 * Records one molecule's topology together with several 3D conformers, so that conformer
 * coordinates and energies can travel with the molecule as a property and be turned back into
 * molecules later. createAndStoreDescriptor and createAndStoreConformersDescriptor read
 * coordinates and energies, build the topology and fragment maps from the molecule, split the data
 * per fragment through storeResults and attach the result under CONFDESCPROPKEY. getConformers and
 * constructConformers look that property up, pick the largest fragment and write one molecule per
 * conformer of it through writeCoords. checkStructure compares the stored topology and interatomic
 * distances with a molecule, and several lookups drop the property when that check fails.
 * convertToString and the String constructor turn the state into newline-separated lines and back.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Stores descriptor for a conformer ensemble. An ensemble consists of multiple
 * conformers of multiple molecule fragments. The conformer index of fragments
 * in an actual conformer of the full molecule can be arbitrary.
 * 
 * Energy: the energy for each fragment and each conformer, energy[fragments][conformers]
 * Coordinates: for each atom the coordinates for each conformer as a 3D array coords[atoms][conformers][3]
 * 
 */

public class ConformersDescriptor extends MProp {
    /**
     * Property key used by every store, lookup and invalidate call here, so all of them address
     * the same slot in a molecule's properties.
     */
    public static final String CONFDESCPROPKEY = "Clean3DConformersDescriptor";


    /***********************/
    /* molecule descriptor */
    /***********************/

    int[] anum;		    /* atomic numbers */
    /**
     * Two rows of atom indices: bat[0][i] and bat[1][i] are the two ends of bond i, with indices
     * in molecule atom order.
     */
    int[][] bat;		/* bond atom assignment */
    /**
     * One code per bond, as produced by calcBdescArray (1, 2, 4, 8 or 16).
     */
    int[] bdesc;		/* bond types */

    /** Returns the atomic numbers */
    public static int[] calcAnumArray(final Molecule m) {
        // Sized and filled in molecule atom order, so index i here lines up with getAtom(i), with
        // bat's indices and with the first index of coords.
        final int[] anum = new int[m.getAtomCount()];

        for (int i = 0; i < m.getAtomCount(); i++) {
            anum[i] = m.getAtom(i).getAtno();
        }

        return anum;
    }


    /** Creates and stores a descriptor from the molecule and its conformers */
    public static ConformersDescriptor createAndStoreDescriptor(final Molecule m, final Molecule[] va) {
        // Reads energies and coordinates from the conformer molecules, then hands them to
        // createAndStoreConformersDescriptor, which does the per-fragment split and attaches the
        // descriptor to m.
        final int confCount = va.length;
        final double[] energy = new double[confCount];
        for (int j = 0; j < confCount; j++) {
            try {
                // A missing or non-numeric ENERGY value throws, is caught below and leaves that
                // conformer's energy at 0.0, so parsing problems only show on stderr.
                energy[j] = Double.parseDouble(va[j].getProperty("ENERGY"));
            } catch (final Exception e) {
                System.err.println("Problem parsing energy for conformer " + j);
            }
        }

        // The first conformer fixes the expected atom count, so va needs at least one entry;
        // coordinates are then copied by atom index, treating atom i of each conformer as atom i
        // of m.
        final int atomCount = va[0].getAtomCount();

        // Layout here is [conformer][atom][xyz]; the descriptor keeps [atom][conformer][xyz], and
        // storeResults does that transposition.
        final double[][][] coords = new double[confCount][atomCount][3];
        for (int j = 0; j < confCount; j++) {
            if (va[j].getAtomCount() != atomCount)
                {throw new IndexOutOfBoundsException("Atom count mismatch.");}
            for (int i = 0; i < atomCount; i++) {
                final MolAtom ai = va[j].getAtom(i);
                coords[j][i][0] = ai.getX();
                coords[j][i][1] = ai.getY();
                coords[j][i][2] = ai.getZ();
            }
        }
        return createAndStoreConformersDescriptor(m, coords, energy);
    }


    /**
     * Checks that coords and energy agree on conformer count and that every conformer has the same
     * atom count, builds the descriptor from m, copies each fragment's atom rows out of coords and
     * stores them, then attaches the descriptor to m.
     */
    public static ConformersDescriptor createAndStoreConformersDescriptor(
            final Molecule m, final double[][][] coords,
            final double energy[]) {
        if (coords.length != energy.length)
            {throw new IndexOutOfBoundsException("Conformer count mismatch.");}
        final int confCount = coords.length;
        final int atomCount = coords[0].length;
        for (int i = 0; i < confCount; i++) {
            if (coords[i].length != atomCount)
                {throw new IndexOutOfBoundsException("Atom count mismatch.");}
        }

        final ConformersDescriptor cd = new ConformersDescriptor(m); /* creates molecule descriptor, separates fragments  */

        final SelectionMolecule[] frags = cd.getFrags();
        final int[][] frag_ats = cd.getFragToAtoms();

        for (int frag = 0; frag < frags.length; frag++) {
            // The whole-molecule energy goes to fragment 0 and every other fragment gets zeros of
            // the same length, so summing over fragments with the same conformer index restores
            // the input. Example: energy {-5.2, -4.8} and three fragments give {-5.2, -4.8}, {0,
            // 0}, {0, 0}; choosing conformer 1 everywhere sums to -4.8.
            final double[] fragEnergy = frag == 0 ? energy : new double[confCount];
            final double[][][] fragCoords = new double[confCount][frag_ats[frag].length][3];
            for (int j = 0; j < confCount; j++) {
                for (int i = 0; i < frag_ats[frag].length; i++) {
                    for (int k = 0; k < 3; k++) {
                        // frag_ats[frag][i] maps the fragment's local atom i to its index in m,
                        // which is also its index in coords.
                        fragCoords[j][i][k] = coords[j][frag_ats[frag][i]][k];
                    }
                }
            }
            // Called once per fragment, which fills every coords entry and every energy row the
            // constructor left empty.
            cd.storeResults(frag, fragCoords, fragEnergy);
        }
        // Attaching happens only after all fragments are stored, so the property never holds a
        // half-filled descriptor from this path.
        cd.storeInSourceStructure();
        return cd;
    }



    /** Returns a 2xn integer array containing indices of the two terminal atoms for each bond */
    public static int[][] calcBatArray(final Molecule m) {
        // Each bond's end atoms are turned into molecule indices with indexOf, giving positions
        // that stay valid in constructTopology, where atoms are added in the same order.
        final int[][] bat = new int[2][m.getBondCount()];

        for (int i = 0; i < m.getBondCount(); i++) {
            bat[0][i] = m.indexOf(m.getBond(i).getAtom1());
            bat[1][i] = m.indexOf(m.getBond(i).getAtom2());
        }

        return bat;
    }

    /** Returns the n bond type values (single, double, triple, aromatic, other) */
    public static int[] calcBdescArray(final Molecule m) {
        final int[] bdesc = new int[m.getBondCount()];

        for (int i = 0; i < m.getBondCount(); i++) {
            // Bond types 1, 2, 3 and 4 become the distinct powers of two 1, 2, 4 and 8; any other
            // type becomes 16. Example: a type 3 bond is stored as 4.
            bdesc[i] = m.getBond(i).getType() == 1 ? 1 :
                    m.getBond(i).getType() == 2 ? 2 :
                            m.getBond(i).getType() == 3 ? 4 :
                                    m.getBond(i).getType() == 4 ? 8 : 16;
        }

        return bdesc;
    }


    /** construct topology without coordinates from descriptor  */
    public Molecule constructTopology() {
        // Adds one atom per anum entry before any bond, so bat's indices refer to the atoms just
        // added. No coordinates are set.
        final Molecule m = new Molecule();
        for (int i = 0; i < anum.length; i++)
            {m.add(new MolAtom(anum[i]));}

        for (int i = 0; i < bdesc.length; i++) {
            int btype = 1;
            // Reverses calcBdescArray; code 16 matches no case and keeps btype 1, so bond types
            // other than 1 to 4 come back as type 1.
            switch (bdesc[i]) {
                case 1:
                    btype = 1;
                    break;
                case 2:
                    btype = 2;
                    break;
                case 4:
                    btype = 3;
                    break;
                case 8:
                    btype = 4;
                    break;
                default:
                    break;
            }
            final MolAtom atom1 = m.getAtom(bat[0][i]);
            final MolAtom atom2 = m.getAtom(bat[1][i]);
            m.add(new MolBond(atom1, atom2, btype));
        }

        return m;
    }



    /****************************/
    /* structural data (source) */
    /****************************/

    double[][][] coords;	// the coordinates as a three dimensional array [atom][conformer][x]
    /**
     * One row per fragment, with one energy per conformer of that fragment; rows stay null until
     * storeResults fills them.
     */
    double[][] energy;	   // energy as a two dimensional array, [fragment][conformer]
    /**
     * atomToFrag[i] is the fragment index of atom i; writeCoords uses it to pick each atom's
     * conformer from confsel.
     */
    int[] atomToFrag;	    /* trivial inverse of fragToAtoms */
    /**
     * Local atom i of fragment f is molecule atom fragToAtoms[f][i]; storeResults, checkStructure
     * and writeConformer all translate through it.
     */
    int[][] fragToAtoms;	/* atom indices of each fragment */
    /**
     * Molecule the descriptor was built from and the target of storeInSourceStructure and
     * writeCoordsBack; the String constructor and cloneProp do not set it.
     */
    Molecule source;
    /**
     * Fragment molecules from findFrags; storeResults takes fragment atom counts from it and
     * writeConformer copies atoms from it. The String constructor and cloneProp do not set it.
     */
    SelectionMolecule[] fragments;


    /**
     * Returns the stored array itself, not a copy, so changes made by the caller alter this
     * descriptor.
     */
    public double[][][] getCoords() {
        return coords;
    }


    public void setCoords(final double[][][] coords) {
        this.coords = coords;
    }

    public void setEnergy(final double[][] energy) {
        this.energy = energy;
    }

    public double[][] getEnergy() {
        return energy;
    }

    public int[] getAtomToFrag() {
        return atomToFrag;
    }

    public int[][] getFragToAtoms() {
        return fragToAtoms;
    }


    /***************************/
    /* derived data (from src) */
    /***************************/


    /** Returns for each fragment the list of containing atom indicies */
    public static int[][] calcFragToAtoms(final Molecule m) {
        // Fragment order and atom order inside each fragment follow what findFrags returns;
        // checkStructure recomputes this array and needs the same order to report a match.
        final SelectionMolecule[] f = m.findFrags();
        final int[][] f2a = new int[f.length][];
        for (int i = 0; i < f.length; i++) {
            f2a[i] = new int[f[i].getAtomCount()];
            for (int j = 0; j < f[i].getAtomCount(); j++) {
                f2a[i][j] = m.indexOf(f[i].getAtom(j));
            }
        }
        return f2a;
    }


    /** Returns for each atom the index of the fragment containing it */
    public static int[] calcAtomToFrag(final Molecule m, final int[][] f2a) {
        // Inverts the fragment lists. Example: f2a {{0, 2}, {1}} gives a2f {0, 1, 0}. An atom
        // listed in no fragment keeps the default 0.
        final int[] a2f = new int[m.getAtomCount()];
        for (int i = 0; i < f2a.length; i++) {
            for (int j = 0; j < f2a[i].length; j++) {
                a2f[f2a[i][j]] = i;
            }
        }

        return a2f;
    }




    /** Main constructor taking Molecule m as input */
    public ConformersDescriptor(final Molecule m) {
        // Builds topology and fragment maps from m, but only the outer energy and coords arrays;
        // their entries stay null until storeResults runs for each fragment, and writeCoords,
        // checkStructure and convertToString read every entry.
        this.source = m;
        anum = calcAnumArray(m);
        bat = calcBatArray(m);
        bdesc = calcBdescArray(m);

        // fragments and fragToAtoms come from separate findFrags calls, and storeResults indexes
        // both with the same frag, so they have to list fragments in the same order.
        fragments = m.findFrags();
        fragToAtoms = calcFragToAtoms(m);
        atomToFrag = calcAtomToFrag(m, fragToAtoms);

        energy = new double[fragments.length][];
        coords = new double[m.getAtomCount()][][];
    }


    public SelectionMolecule[] getFrags() {
        return fragments;
    }

    /**
     * Single-conformer form: wraps one coordinate set and one energy into arrays of length 1.
     */
    public void storeResults(final int frag, final double[][] fragCoords, final double fragEnergy) {
        storeResults(frag, new double[][][]{fragCoords}, new double[]{fragEnergy});
    }

    /**
     * fragCoords is [conformer][local atom][xyz] in fragment atom order. Any earlier results for
     * this fragment are replaced, and the data is stored transposed as coords[molecule
     * atom][conformer][xyz].
     */
    public void storeResults(final int frag, final double[][][] fragCoords, final double[] fragEnergy) {
        final int confCount = fragEnergy.length;
        final int atomCount = fragments[frag].getAtomCount();
        if (confCount != fragCoords.length)
            {throw new IndexOutOfBoundsException("Conformer count mismatch");}

        // Old rows are replaced before the per-conformer atom check below, so a mismatch found
        // there leaves this fragment partly overwritten.
        energy[frag] = new double[confCount];
        for (int i = 0; i < atomCount; i++) {
            coords[fragToAtoms[frag][i]] = new double[confCount][3];
        }

        for (int j = 0; j < confCount; j++) {
            energy[frag][j] = fragEnergy[j];
            if (fragCoords[j].length != atomCount)
                {throw new IndexOutOfBoundsException("Atom count mismatch");}
            for (int i = 0; i < atomCount; i++) {
                for (int k = 0; k < 3; k++) {
                    coords[fragToAtoms[frag][i]][j][k] = fragCoords[j][i][k];
                }
            }
        }
    }




    /********************/
    /* debugging utilities */
    /********************/

    public static boolean cmpIntArray(final int[] a1, final int[] a2) {
        // Returns false when either side is null, including when both are.
        if (a1 == null || a2 == null)
            {return false;}

        if (a1.length != a2.length)
            {return false;}

        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i])
                {return false;}
        }

        return true;
    }

    /**
     * Equality within an absolute tolerance def, inclusive. Example: with def 0.01, 1.000 and
     * 1.009 match, 1.000 and 1.011 do not.
     */
    public static boolean cmpDoubleArray(final double[] a1, final double[] a2, final double def) {
        if (a1 == null || a2 == null)
            {return false;}

        if (a1.length != a2.length)
            {return false;}

        for (int i = 0; i < a1.length; i++) {
            if (Math.abs(a1[i] - a2[i]) > def)
                {return false;}
        }

        return true;
    }

    /**
     * Row-by-row comparison; a null row on either side, or rows of different lengths, counts as a
     * mismatch.
     */
    public static boolean cmpIntIntArray(final int[][] a1, final int[][] a2) {
        if (a1 == null || a2 == null)
            {return false;}

        if (a1.length != a2.length)
            {return false;}

        for (int i = 0; i < a1.length; i++) {
            if (a1[i] == null || a2[i] == null || a1[i].length != a2[i].length)
                {return false;}
            for (int j = 0; j < a1[i].length; j++) {
                if (a1[i][j] != a2[i][j])
                    {return false;}
            }
        }

        return true;
    }

    /**
     * Checks atomic numbers, fragment lists, the atom-to-fragment map, bond ends and bond codes in
     * that order, returning false at the first mismatch, then requires each fragment to have at
     * least one conformer whose pairwise geometry fits m within def. printErrors only adds stderr
     * tracing.
     */
    public boolean checkStructure(final Molecule m, final double def, final boolean printErrors) {
        if (printErrors)
            {System.err.println("        Checking anum");}
        if (!cmpIntArray(anum, calcAnumArray(m))) {
            if (printErrors)
                {System.err.println("        mismatch");}
            return false;
        }

        if (printErrors)
            {System.err.println("        Checking fragToAtom");}
        if (!cmpIntIntArray(fragToAtoms, calcFragToAtoms(m))) {
            if (printErrors)
                {System.err.println("        mismatch");}
            return false;
        }

        if (printErrors)
            {System.err.println("        Checking atomToFrag");}
        // The expected map is rebuilt from the stored fragToAtoms, sized by m's atom count, so
        // this checks the stored map against the stored fragment lists and m's size.
        if (!cmpIntArray(atomToFrag, calcAtomToFrag(m, fragToAtoms))) {
            if (printErrors)
                {System.err.println("        mismatch");}
            return false;
        }

        if (printErrors)
            {System.err.println("        Checking bat");}
        if (!cmpIntIntArray(bat, calcBatArray(m))) {
            if (printErrors)
                {System.err.println("        mismatch");}
            return false;
        }

        if (printErrors)
            {System.err.println("        Checking bdesc");}
        if (!cmpIntArray(bdesc, calcBdescArray(m))) {
            if (printErrors)
                {System.err.println("        mismatch");}
            return false;
        }

        if (printErrors)
            {System.err.println("        Checking coordinates");}
        /* each fragment needs at least one conformer whose squared atom distances match the molecule */
        for (int fn = 0; fn < fragToAtoms.length; fn++) {
            boolean failfree = false;
            // A fragment's conformer count is read from its first atom; storeResults gives every
            // atom of a fragment the same count.
            final int confCount = coords[fragToAtoms[fn][0]].length;
            final int fatomCount = fragToAtoms[fn].length;
            for (int conf = 0; conf < confCount; conf++) {
                boolean fail = false; /* presumption */
                for (int i = 0; i < fatomCount && !fail; i++) {
                    for (int j = i + 1; j < fatomCount; j++) {
                        final int idx1 = fragToAtoms[fn][i];
                        final int idx2 = fragToAtoms[fn][j];
                        final MolAtom atom1 = m.getAtom(idx1);
                        final MolAtom atom2 = m.getAtom(idx2);
                        // Squared distances are compared, so def bounds squared length and rigid
                        // moves of a conformer still match. Example: distances 1.50 and 1.503
                        // square to 2.25 and about 2.259, a difference under 0.01.
                        final double d1 = V.dot(V.minus(coords[idx1][conf], coords[idx2][conf]));
                        final double d2 = V.dot(V.minus(
                                new double[]{atom1.getX(), atom1.getY(), atom1.getZ()},
                                new double[]{atom2.getX(), atom2.getY(), atom2.getZ()}));
                        if (Math.abs(d2 - d1) > def) {
                            fail = true;
                            if (printErrors)
                                {System.err.println("          Frag#" + fn + " conf#" + conf + "  failed on distance " + idx1 + "-" + idx2 + " (" + Math.sqrt(d1) + "-" + Math.sqrt(d2) + ")");}
                            break;
                        }
                    }
                    // The inner break only ends the j loop; this ends the i loop so the next
                    // conformer is tried.
                    if (fail) break; /* break from atom outer loop */
                }
                if (!fail) {
                    failfree = true;
                    break;
                } /* break from conformer loop */
            }
            // Reaching here means no conformer of this fragment matched, so the whole check fails.
            if (!failfree) {
                return false;
            } /* break from fragment loop */
        }
        return true;
    }


    /*******************************/
    /* retrieving & restoring data */
    /*******************************/



    public static ConformersDescriptor getConformersDescriptor(final Molecule m, final boolean checkStructure) {
        // Returns the stored descriptor, or null when absent or of another class. With
        // checkStructure set, a descriptor that fails against m at tolerance 0.01 is also removed
        // from m.
        final MProp confprop = m.properties().get(CONFDESCPROPKEY);
        if (confprop == null) {
                return null;
        }
        if (!ConformersDescriptor.class.isInstance(confprop)) {
                return null;
        }
        final ConformersDescriptor cd = (ConformersDescriptor) confprop;

        if (checkStructure) {
            if (!cd.checkStructure(m, 0.01, false)) {
                invalidate(m);
                return null;
            }
            return cd;
        }
        return cd;
    }

    /**
     * Appends SDF text for one fragment to fname, for conformer conf or, with conf -1, for every
     * conformer in order. Exceptions are caught and printed, so failures do not reach the caller.
     */
    public void writeConformer(final String fname, final int frag, final int conf) {
        final String format = "sdf";
        final Molecule fr = new Molecule();
        // fr gets the fragment's atoms in fragments[frag] order, and the loop below pairs atom i
        // with fragToAtoms[frag][i], which needs both lists in the same order.
        fragments[frag].clonecopy(fr);
        fr.setDim(3);
        try {
            final PrintStream stream = new PrintStream(new FileOutputStream(fname, true));
            boolean loop = true;
            int lconf = 0;
            while (loop) {
                // a conformer index can be specified to select a single conformer, or -1 can be given to select all conformers
                if (conf != -1) {
                    lconf = conf;
                    loop = false;
                }
                for (int i = 0; i < fr.getAtomCount(); i++) {
                    final double[] coors = coords[fragToAtoms[frag][i]][lconf];
                    fr.getAtom(i).setXYZ(coors[0], coors[1], coors[2]);
                }
                stream.print(fr.toFormat(format));
                if (loop) {
                    lconf++;
                    // In all-conformers mode the loop stops once lconf reaches the fragment's
                    // conformer count.
                    loop = lconf < getConformersCount(frag);
                }
            }
        } catch (final Exception e) {
            System.err.println("Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Lookup without any structure check; verbose only prints why nothing was returned.
     */
    private static ConformersDescriptor retrieveConformersDescriptor(final Molecule mol, final boolean verbose) {
        if (verbose) {System.err.println("retrieveConformersDescriptor()");}
        final MProp prop = mol.properties().get(CONFDESCPROPKEY);
        if (prop == null) {
            if (verbose) {System.err.println("   no descriptor, exiting");}
            return null;
        }
        if (!ConformersDescriptor.class.isInstance(prop)) {
            if (verbose) {System.err.println("   corrupt descriptor, exiting");}
            return null;
        }
        return (ConformersDescriptor) prop;
    }

    /**
     * Unlike getConformers and check, a failed check here leaves the descriptor attached.
     */
    public static boolean checkConformersDescriptor(final Molecule mol, final boolean verbose) {
        final ConformersDescriptor cd = retrieveConformersDescriptor(mol, verbose);
        if (cd == null) {
            return false;
        }
        return cd.checkStructure(mol, 0.01, verbose);
    }

    /**
     * Presence and class only; the stored data is not compared with mol.
     */
    public static boolean checkDescriptorPresence(final Molecule mol, final boolean verbose) {
        return retrieveConformersDescriptor(mol, verbose) != null;
    }


    /**
     * Builds conformer molecules from the stored topology alone, with no check against src. The
     * fragment with most atoms is chosen, with ties going to more conformers, and one molecule is
     * made per conformer of it. Example: fragments of 12 atoms with 5 conformers and 12 atoms with
     * 8 conformers give 8 molecules.
     */
    public static Molecule[] constructConformers(final Molecule src) {
        final ConformersDescriptor cd = retrieveConformersDescriptor(src, false);
        if (cd == null) {
            return null;
        }

        int f = 0;
        final int[][] frag_ats = cd.getFragToAtoms();
        for (int i = 1; i < frag_ats.length; i++) {
            if ((frag_ats[i].length > frag_ats[f].length) ||
                    ((frag_ats[i].length == frag_ats[f].length) && (cd.getConformersCount(i) > cd.getConformersCount(f))))
                    {f = i;}
        }

        final int confs = cd.getConformersCount(f);
        // Every other fragment keeps index 0, so only the chosen fragment changes between output
        // molecules.
        final int[] confsel = new int[frag_ats.length];
        final Molecule[] mlst = new Molecule[confs];

        final Molecule m = cd.constructTopology();
        if (m == null) {
            return null;
        }
        for (int i = 0; i < confs; i++) {
            // Each conformer is written into its own clone of the topology, so writing one does
            // not change the others.
            final Molecule mc = (Molecule) m.clone();
            confsel[f] = i;
            cd.writeCoords(mc, confsel, true, true);
            mlst[i] = mc;
        }

        return mlst;
    }

    /**
     * Like constructConformers, but validates against src first, removing the descriptor and
     * returning null on failure, and copies src itself, keeping its properties and document,
     * rather than a bare topology.
     */
    public static Molecule[] getConformers(final Molecule src, final boolean verbose) {
        if (verbose) {System.err.println("getConformers()");}
        final ConformersDescriptor cd = retrieveConformersDescriptor(src, verbose);
        if (cd == null) {
            return null;
        }
        if (verbose) {System.err.println("   checking descriptor");}
        if (!cd.checkStructure(src, 0.01, verbose)) {
            if (verbose) {System.err.println("       check failed, invalidate and exit");}
            invalidate(src);
            return null;
        }

        int f = 0;
        final int[][] frag_ats = cd.getFragToAtoms();
        for (int i = 1; i < frag_ats.length; i++) {
            if ((frag_ats[i].length > frag_ats[f].length) ||
                    ((frag_ats[i].length == frag_ats[f].length) && (cd.getConformersCount(i) > cd.getConformersCount(f))))
                    {f = i;}
        }

        final int confs = cd.getConformersCount(f);
        final int[] confsel = new int[frag_ats.length];
        if (verbose) {System.err.println("   largest fragment is #" + f + " (" + frag_ats[f].length + " atoms), " + confs + " conformers");}
        final Molecule[] mlst = new Molecule[confs];
        for (int i = 0; i < confs; i++) {
            final MDocument doc = src.getDocument();
            Molecule mc = null;
            // Multi structure document: the original document has to be cloned not to modify it
            if (doc != null) {
                // writeCoords then addresses this copy by atom index, so the main molecule of the
                // cloned document has to list atoms in src's order.
                mc = (Molecule) ((MDocument) doc.clone()).getMainMoleculeGraph();
            } else {
                mc = (Molecule) src.clone();
            }
            confsel[f] = i;
            cd.writeCoords(mc, confsel, true, true);
            mlst[i] = mc;
        }
        if (verbose) {System.err.println("   done");}

        return mlst;
    }


    /**
     * Zero when no energy rows exist; otherwise the length of that fragment's row, which must
     * already be filled.
     */
    public int getConformersCount(final int fragindex) {
        if (energy == null || energy.length == 0) {
            return 0;
        }
        return energy[fragindex].length;
    }



    /**
     * Overwrites whatever descriptor the source molecule held under the key.
     */
    public void storeInSourceStructure() {
        source.properties().set(CONFDESCPROPKEY, this);
    }

    /**
     * Stores null under the key, after which the lookups here find no descriptor instance.
     */
    public static void invalidate(final Molecule mol) {
        mol.properties().set(CONFDESCPROPKEY, null);
    }

    /**
     * Boolean form of getConformersDescriptor with checking on: false when absent, of another
     * class or failing at tolerance 0.01, and the failing case also removes the descriptor.
     */
    public static boolean check(final Molecule m) {
        final MProp confprop = m.properties().get(CONFDESCPROPKEY);
        if (confprop == null) {
                return false;
        }
        if (!ConformersDescriptor.class.isInstance(confprop)) {
                return false;
        }
        final ConformersDescriptor cd = (ConformersDescriptor) confprop;
        if (!cd.checkStructure(m, 0.01, false)) {
            invalidate(m);
            return false;
        }

        return true;
    }

    /** Writes the coordinates to a molecule */
    public static void writeCoords(final Molecule m, final double[][] coords) {
        writeCoords(m, coords, false);
    }

    /** Writes the coordinates to a molecule */
    public static void writeCoords(final Molecule m, final double[][] coords, final boolean fullflags) {
        if (coords.length != m.getAtomCount())
            {throw new UnsupportedOperationException();}
        for (int i = 0; i < coords.length; i++) {
            m.getAtom(i).setXYZ(coords[i][0], coords[i][1], coords[i][2]);
        }
        m.setDim(3);
        for (int i = 0; i < m.getBondCount(); i++)
            {m.getBond(i).setFlags(0, 1008);}
    }


    /**
     * confsel gives one conformer index per fragment, and null means conformer 0 everywhere. With
     * wenergy, ENERGY becomes the sum of the selected fragment energies. Example: rows {-3, -2}
     * and {0, 0} with confsel {1, 0} give -2.0. m must list atoms in descriptor order.
     */
    public void writeCoords(final Molecule m, final int[] confsel, final boolean dostereo, final boolean wenergy) {
        if (m == null) {
            return;
        }
        if (wenergy) {
            double etot = 0.;
            for (int i = 0; i < energy.length; i++) {
                etot += energy[i][confsel == null ? 0 : confsel[i]];
            }
            m.setProperty("ENERGY", "" + etot);
        }

        for (int i = 0; i < m.getAtomCount(); i++) {
            final MolAtom atom = m.getAtom(i);
            final int frag = atomToFrag[i];
            // Only a stderr diagnostic; the lookup below still runs and fails on an empty row.
            if (coords[i].length == 0) {
                System.err.println("coords[ " + i + "].length=0");
            }
            if (confsel != null && confsel.length == 0) {
                System.err.println("confsel.length=0");
            }
            // Each atom takes the conformer selected for its own fragment, so fragments can sit in
            // different conformers within one molecule.
            final double[] coors = coords[i][confsel == null ? 0 : confsel[frag]];
            atom.setX(coors[0]);
            atom.setY(coors[1]);
            atom.setZ(coors[2]);
        }
        m.setDim(3);
        if (dostereo) {
            final int flags = 1008;
            for (int i = 0; i < m.getBondCount(); i++) {
                m.getBond(i).setFlags(0, flags);
            }
        }
    }

    /**
     * Writes into the molecule the descriptor was built from, changing its coordinates and, with
     * wenergy, its ENERGY property.
     */
    public void writeCoordsBack(final int[] confsel, final boolean dostereo, final boolean wenergy) {
        writeCoords(source, confsel, dostereo, wenergy);
    }


    /************************/
    /* string serialization */
    /************************/

    public int getPropArraySize() {
        return -1;
    }


    /**
     * Space-separated with no trailing separator; an empty array appends nothing.
     */
    public static void appendIntArrayToStringBuffer(final StringBuffer sb, final int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (i != 0)
                {sb.append(' ');}
            sb.append(arr[i]);
        }
    }


    /**
     * Returns null, not an empty string, for an empty array.
     */
    public static String intarrayToString(final int[] arr) {
        String str = null;
        for (int i = 0; i < arr.length; i++) {
            if (i == 0) {
                str = "" + arr[i];
            } else {
                str += " " + arr[i];
            }
        }
        return str;
    }


    public static int[] stringToIntarray(final String str) {
        // StringTokenizer treats runs of spaces as one separator, so an all-space or empty string
        // yields an empty array; a non-integer token throws NumberFormatException.
        final StringTokenizer st = new StringTokenizer(str, " ");
        final int[] arr = new int[st.countTokens()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = Integer.parseInt(st.nextToken());
        }
        return arr;
    }


    public static void appendDoubleArrayToStringBuffer(final StringBuffer sb, final double[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (i != 0)
                {sb.append(' ');}
            sb.append(arr[i]);
        }
    }


    public static String doublearrayToString(final double[] arr) {
        // Returns null for an empty array, like intarrayToString.
        String str = null;
        for (int i = 0; i < arr.length; i++) {
            if (i == 0) {
                str = "" + arr[i];
            } else {
                str += " " + arr[i];
            }
        }
        return str;
    }


    /**
     * Double.parseDouble reads back the text that StringBuffer.append(double) writes, and a
     * malformed token throws NumberFormatException.
     */
    public static double[] stringToDoublearray(final String str) {
        final StringTokenizer st = new StringTokenizer(str, " ");
        final double[] arr = new double[st.countTokens()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = Double.parseDouble(st.nextToken());
        }
        return arr;
    }


    @Override
    public String convertToString(final String obsolete, final int obsolete2) throws MolExportException {
        // Both parameters are ignored. Output lines are: atomic numbers, bond first atoms, bond
        // second atoms, bond codes, per-atom conformer counts, then one xyz line per atom per
        // conformer, the atom-to-fragment map, the fragment count, and for each fragment its atom
        // list followed by its energies. Example: 2 atoms, 1 fragment, 3 conformers give 5 + 6 + 1
        // + 1 + 2 = 15 lines.
        if (CleanArgs.doVerbose())
            {CleanArgs.verboseInc("ConformersDescriptor2string");}
        int rccdim = 0; /* number of coordinates for SrcMoleculeDescriptor */
        final int[] coordCounts = new int[anum.length]; /* number of coordinates for each atom */
        for (int i = 0; i < anum.length; i++)
            {coordCounts[i] = coords[i].length;}

        /* first, we estimate the buffer size */
        int eic = 0; /* estimated intcount */
        int edc = 0; /* estimated doublecount */
        int ecc = 0; /* estimated charcount  */
        eic += rccdim;
        eic += (anum.length + bat[0].length + bat[1].length + bdesc.length);
        for (int i = 0; i < coords.length; i++) {
            for (int j = 0; j < coords[i].length; j++)
                {edc += coords[i][j].length;}
        }
        eic += (atomToFrag.length + 1);

        for (int i = 0; i < fragToAtoms.length; i++) {
            eic += fragToAtoms[i].length;
            edc += energy[i].length;
        }
        // The estimate only sets the buffer's initial capacity; the buffer grows if the text is
        // longer.
        ecc += edc * 19; /* because of double: 17 digit, minus sign, comma */
        ecc += eic * 3; /* in general two digits and comma */

        final StringBuffer sb = new StringBuffer(ecc);
        appendIntArrayToStringBuffer(sb, anum);
        sb.append('\n');

        appendIntArrayToStringBuffer(sb, bat[0]);
        sb.append('\n');

        appendIntArrayToStringBuffer(sb, bat[1]);
        sb.append('\n');

        appendIntArrayToStringBuffer(sb, bdesc);
        sb.append('\n');


        // Per-atom conformer counts let the String constructor know how many coordinate lines
        // belong to each atom.
        appendIntArrayToStringBuffer(sb, coordCounts);
        sb.append('\n');

        for (int i = 0; i < coords.length; i++) {
            if (CleanArgs.doVerbose())
                {CleanArgs.verbose("Export atom index " + i);}
            for (int j = 0; j < coords[i].length; j++) {
                appendDoubleArrayToStringBuffer(sb, coords[i][j]);
                sb.append('\n');
            }
        }


        appendIntArrayToStringBuffer(sb, atomToFrag);
        sb.append('\n');

        // The fragment count lets the parser know how many atom-list and energy line pairs follow.
        sb.append(fragToAtoms.length);
        sb.append('\n');


        for (int i = 0; i < fragToAtoms.length; i++) {
            appendIntArrayToStringBuffer(sb, fragToAtoms[i]);
            sb.append('\n');
            appendDoubleArrayToStringBuffer(sb, energy[i]);
            sb.append('\n');
        }

        if (CleanArgs.doVerbose())
            {CleanArgs.verbose("eic: " + eic + " edc: " + edc + " ecc: " + ecc + " rcc: " + sb.length());}
        if (CleanArgs.doVerbose())
            {CleanArgs.verboseDec("Done.");}
        return sb.toString();
    }


    /**
     * Leaves every field null; cloneProp fills the arrays itself.
     */
    ConformersDescriptor() {
    }

    /**
     * Parses lines in the order convertToString writes them. source and fragments are not
     * restored, so methods that use them need a descriptor built from a molecule.
     */
    public ConformersDescriptor(final String str) {
        final StringTokenizer st = new StringTokenizer(str, "\n");
        anum = stringToIntarray(st.nextToken());
        bat = new int[2][];
        bat[0] = stringToIntarray(st.nextToken());
        bat[1] = stringToIntarray(st.nextToken());
        bdesc = stringToIntarray(st.nextToken());
        final int[] coordCounts = stringToIntarray(st.nextToken());
        coords = new double[anum.length][][];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new double[coordCounts[i]][];
            for (int j = 0; j < coords[i].length; j++) {
                coords[i][j] = stringToDoublearray(st.nextToken());
            }
        }
        atomToFrag = stringToIntarray(st.nextToken());
        fragToAtoms = new int[Integer.parseInt(st.nextToken())][];
        energy = new double[fragToAtoms.length][];
        for (int i = 0; i < fragToAtoms.length; i++) {
            fragToAtoms[i] = stringToIntarray(st.nextToken());
            energy[i] = stringToDoublearray(st.nextToken());
        }
    }

    @Override
    public MProp cloneProp() {
        try {
            final ConformersDescriptor c = new ConformersDescriptor();
            c.anum = U.clone(anum);
            c.bat = U.clone(bat);
            c.bdesc = U.clone(bdesc);
            c.coords = U.clone(coords);
            c.atomToFrag = U.clone(atomToFrag);
            c.fragToAtoms = U.clone(fragToAtoms);
            c.energy = U.clone(energy);
            return c;
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public Object getPropValue() {
        return this;
    }

    @Override
    public String getPropType() {
        return "beldetia.marvin.modelling.struc.ConformersDescriptor";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }
}
