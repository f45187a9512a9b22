package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Holds a molecule read from a string or bytes (any format the importer recognizes; query
 * formats like SMARTS in query mode), and computes its hashed path fingerprint.
 * <p>
 * The fingerprint sets, for every linear path of the molecule of at most the given number of
 * bonds (single atoms included), a few bits chosen by a hash of the path's atoms and bonds.
 * A substructure's fingerprint bits are a subset of the bits of its superstructures.
 */
public class MolHandler {

    private Molecule molecule;
    private boolean queryMode = false;

    /** Holds an empty molecule. */
    public MolHandler() {
        molecule = new Molecule();
    }

    /** Holds a molecule. */
    public MolHandler(Molecule m) {
        molecule = m;
    }

    /**
     * Reads a molecule from a string.
     * @throws MolFormatException if the string is not a molecule
     */
    public MolHandler(String molString) throws MolFormatException {
        this(molString, false);
    }

    /**
     * Reads a molecule from a string; in query mode, query features (like SMARTS) are read.
     */
    public MolHandler(String molString, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        setMolecule(molString);
    }

    /**
     * Reads a molecule from bytes.
     */
    public MolHandler(byte[] molBytes) throws MolFormatException {
        molecule = read(molBytes);
    }

    /**
     * Reads a molecule from bytes; in query mode, query features (like SMARTS) are read.
     */
    public MolHandler(byte[] molBytes, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        molecule = read(molBytes);
    }

    /**
     * Sets whether the strings are read as queries.
     */
    public void setQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * Reads the molecule from a string.
     */
    public void setMolecule(String molString) throws MolFormatException {
        try {
            molecule = read(molString.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new MolFormatException(e);
        }
    }

    public void setMolecule(Molecule m) {
        molecule = m;
    }

    private Molecule read(byte[] bytes) throws MolFormatException {
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(bytes));
            try {
                mi.setQueryMode(queryMode);
                Molecule m = mi.read();
                if (m == null) {
                    throw new MolFormatException("No molecule found");
                }
                return m;
            } finally {
                mi.close();
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Aromatizes the molecule with the given method (MoleculeGraph.AROM_...).
     */
    public void aromatize(int method) {
        molecule.aromatize(method);
    }

    /**
     * Moves and rotates another molecule in the plane so that its atoms mapped from the atoms
     * of this molecule lie closest to them.
     * @param target the molecule to align
     * @param mapping the target atom index of each atom of this molecule, negative if unmapped
     */
    public void align(Molecule target, int[] mapping) {
        MolAligner aligner = new MolAligner(molecule, target);
        MolAligner.AlignmentResult r = aligner.calculate(mapping);
        if (r.angles[0] != null) {
            target.transform(MolAligner.getTransform(r));
        }
    }

    /**
     * Returns the molecule in the given format.
     */
    public String toFormat(String format) {
        return molecule.toFormat(format);
    }

    /**
     * Tells whether a format is a Daylight line notation (SMILES, SMARTS and their extended
     * forms), given with or without options.
     */
    public static boolean isDaylightFormat(String format) {
        if (format == null) {
            return false;
        }
        String f = format.toLowerCase();
        int i = f.indexOf(':');
        if (i >= 0) {
            f = f.substring(0, i);
        }
        return f.equals("smiles") || f.equals("smarts") || f.equals("cxsmiles")
            || f.equals("cxsmarts");
    }

    /**
     * Tells whether an atom is a plain hydrogen: no isotope, no charge, no radical.
     */
    public static boolean isPlainH(MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0
            && a.getRadical() == 0;
    }

    /**
     * Returns the fingerprint as bytes.
     * @param numberOfInts the length of the fingerprint in 32 bit integers
     * @param numberOfOnes the number of bits set for each path
     * @param numberOfEdges the maximum number of bonds of the paths
     */
    public byte[] generateFingerprintInBytes(int numberOfInts, int numberOfOnes,
                                             int numberOfEdges) {
        int[] fp = generateFingerprintInInts(numberOfInts, numberOfOnes, numberOfEdges);
        byte[] b = new byte[fp.length * 4];
        for (int i = 0; i < fp.length; ++i) {
            b[4 * i] = (byte) (fp[i] >>> 24);
            b[4 * i + 1] = (byte) (fp[i] >>> 16);
            b[4 * i + 2] = (byte) (fp[i] >>> 8);
            b[4 * i + 3] = (byte) fp[i];
        }
        return b;
    }

    /**
     * Returns the fingerprint as integers.
     * @see #generateFingerprintInBytes(int, int, int)
     */
    public int[] generateFingerprintInInts(int numberOfInts, int numberOfOnes,
                                           int numberOfEdges) {
        int[] fp = new int[numberOfInts];
        int nbits = numberOfInts * 32;
        if (nbits == 0) {
            return fp;
        }
        MoleculeGraph g = molecule.getGraphUnion();
        int n = g.getAtomCount();
        int[][] ctab = g.getCtab();
        BondTable btab = g.getBondTable();
        int[] path = new int[numberOfEdges + 1];
        boolean[] onPath = new boolean[n];
        for (int i = 0; i < n; ++i) {
            path[0] = i;
            onPath[i] = true;
            walk(g, ctab, btab, path, 0, onPath, numberOfEdges, fp, nbits, numberOfOnes);
            onPath[i] = false;
        }
        return fp;
    }

    private void walk(MoleculeGraph g, int[][] ctab, BondTable btab, int[] path, int len,
                      boolean[] onPath, int maxEdges, int[] fp, int nbits, int ones) {
        addPath(g, btab, path, len, fp, nbits, ones);
        if (len == maxEdges) {
            return;
        }
        int last = path[len];
        for (int k = 0; k < ctab[last].length; ++k) {
            int next = ctab[last][k];
            if (!onPath[next]) {
                onPath[next] = true;
                path[len + 1] = next;
                walk(g, ctab, btab, path, len + 1, onPath, maxEdges, fp, nbits, ones);
                onPath[next] = false;
            }
        }
    }

    /**
     * Sets the bits of a path; a path and its reverse give the same bits.
     */
    private static void addPath(MoleculeGraph g, BondTable btab, int[] path, int len, int[] fp,
                                int nbits, int ones) {
        long h1 = 1469598103934665603L;
        long h2 = 1469598103934665603L;
        for (int i = 0; i <= len; ++i) {
            h1 = mix(h1, atomCode(g.getAtom(path[i])));
            h2 = mix(h2, atomCode(g.getAtom(path[len - i])));
            if (i < len) {
                h1 = mix(h1, bondCode(g, btab, path[i], path[i + 1]));
                h2 = mix(h2, bondCode(g, btab, path[len - i], path[len - i - 1]));
            }
        }
        Random r = new Random(Math.min(h1, h2));
        for (int j = 0; j < ones; ++j) {
            int bit = r.nextInt(nbits);
            fp[bit >>> 5] |= 1 << (bit & 31);
        }
    }

    private static long mix(long h, int v) {
        h ^= v;
        h *= 1099511628211L;
        return h;
    }

    private static int atomCode(MolAtom a) {
        return (a.getAtno() << 8) ^ (a.getCharge() + 16);
    }

    private static int bondCode(MoleculeGraph g, BondTable btab, int a1, int a2) {
        int b = btab.getBondIndex(a1, a2);
        if (b < 0) {
            return 0;
        }
        MolBond bond = g.getBond(b);
        return 1000 + bond.getType();
    }
}
