package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads XYZ files: the number of atoms, a comment (taken as the molecule name), then the atoms
 * with their symbols (or atomic numbers) and Cartesian coordinates in Angstroms. The bonds are
 * computed from the distances by {@link BondsFromCoords}; its options (e.g. "b" for bond orders,
 * "f1.2" for the fudge factor) can be given as import options.
 */
public class XYZImport extends MolImportModule {

    /** Computes the bonds from the coordinates. */
    protected BondsFromCoords bondsFromCoords;

    private MolInputStream istream;
    private StringTokenizer tokenizer;
    private String line;

    public XYZImport() {
        bondsFromCoords = new BondsFromCoords();
        bondsFromCoords.initParser();
    }

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        istream = mis;
    }

    public void setOptions(String opts) {
        super.setOptions(opts);
        bondsFromCoords.initParser();
        if (opts != null) {
            int pos = 0;
            while (pos < opts.length()) {
                char c = opts.charAt(pos);
                if (c == ',' || c == ' ') {
                    ++pos;
                    continue;
                }
                int n = bondsFromCoords.parseOption(opts, pos);
                pos = n > pos ? n : pos + 1;
            }
        }
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String l = readLine();
        while (l != null && l.trim().length() == 0) {
            l = readLine();
        }
        if (l == null) {
            return false;
        }
        mol.clearForImport("xyz");
        mol.setDim(3);
        int n = readInteger();
        l = readLine();
        if (l == null) {
            throw new MolFormatException("comment line expected");
        }
        mol.setName(l.trim());
        for (int i = 0; i < n; ++i) {
            if (readLine() == null) {
                throw new MolFormatException("atom line " + (i + 1) + " expected");
            }
            String sym = nextToken();
            int atno = atomicNumberOf(sym);
            if (atno <= 0) {
                throw new MolFormatException("unknown element \"" + sym + "\"");
            }
            double x = readCoordinate();
            double y = readCoordinate();
            double z = readCoordinate();
            mol.reuseAtom(atno, i).setXYZ(x, y, z);
        }
        mol.endReuse(n);
        bondsFromCoords.calc(mol);
        return true;
    }

    private static int atomicNumberOf(String sym) {
        if (Character.isDigit(sym.charAt(0))) {
            try {
                return Integer.parseInt(sym);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        int e = 1;
        while (e < sym.length() && Character.isLetter(sym.charAt(e)) && e < 2) {
            ++e;
        }
        String s = sym.substring(0, 1).toUpperCase() + sym.substring(1, e).toLowerCase();
        int atno = MolAtom.numOf(s);
        if (atno <= 0 && s.length() > 1) {
            atno = MolAtom.numOf(s.substring(0, 1));
        }
        return atno;
    }

    /**
     * Reads the next line; the numbers of the line are then read by {@link #readInteger()} and
     * {@link #readCoordinate()}.
     * @return the line, or null at the end of the input
     */
    protected String readLine() throws IOException {
        line = istream.readLine();
        tokenizer = line != null ? new StringTokenizer(line) : null;
        return line;
    }

    private String nextToken() {
        if (tokenizer == null || !tokenizer.hasMoreTokens()) {
            throw new NumberFormatException("value expected in line \"" + line + "\"");
        }
        return tokenizer.nextToken();
    }

    /**
     * Reads the next integer of the current line.
     * @throws NumberFormatException if there is none
     */
    protected int readInteger() {
        return Integer.parseInt(nextToken());
    }

    /**
     * Reads the next real number of the current line.
     * @throws NumberFormatException if there is none
     */
    protected double readCoordinate() {
        String s = nextToken();
        return Double.parseDouble(s.replace('D', 'E').replace('d', 'e'));
    }
}
