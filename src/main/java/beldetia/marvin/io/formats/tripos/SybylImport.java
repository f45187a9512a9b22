/*
 * Reads one molecule per readMol call from the fixed-column layout SybylExport writes: header with
 * atom count and name, atom lines, a bond count line, bond lines and a closing line that must hold
 * 0. The current line and the cursor indx are fields shared with atoi, which reads from indx and
 * advances it, so indx is reset to 0 before each line's fields are parsed. Atomic numbers come
 * from atypes by Sybyl type number, falling back to the atom symbol, and format errors are raised
 * as MolFormatException tagged with the line number n.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Import module for the Sybyl MOL format.
 */

public class SybylImport extends MolImportModule {

    private String line;
    private int indx;
    private MolInputStream istream;

    /**
     * Atomic numbers indexed by Sybyl atom type number (0 if unknown).
     */
    private static int[] atypes =
        new int[35];

    static {
        StringTokenizer t = new StringTokenizer(
            "0 6 6 6 6 7 7 7 8 8 16 7 15 1 35 17 9 53 16 7 0 11 19 20 3 13 0 14"
            + " 7 16 16 7 6 6 6 ");
        // The token list has exactly one entry per slot of atypes, so the loop fills every slot.
        int i = 0;
        while (t.hasMoreElements()) {
            atypes[i++] = Integer.parseInt(t.nextToken());
        }
    }


    /**
     * Must be called before readMol, which reads from the stream stored here.
     */
    public void initMolImport(MolInputStream istream)
        throws IOException{
        this.istream = istream;
    }


    public boolean readMol(Molecule destMol) throws IOException {
        // 1-based number of the last line read within this molecule, used only in error messages.
        int n = 1;
        MolInputStream istream = this.istream;
        try {
            indx = 0;
            if ((line = istream.readLine()) == null) {
                return false;
            }
            // A header too short to hold the 20-column name field counts as no molecule, not as an
            // error.
            if (line.length() < 28) {
                return false;
            }
            int natoms = atoi(4);
            destMol.clearForImport("sybyl");
            destMol.setName(line.substring(8, 28).trim());
            boolean dim0 = true;
            for (int i = 0; i < natoms; i++) {
                indx = 0;
                n++;
                if ((line = istream.readLine()) == null || line.length() < 36) {
                    throw new MolFormatException(String.valueOf(n) +
                                                 ": atom " + "line too short");
                }
                // Fixed columns: type in 4–7, then x, y and z in 9-column fields from column 8,
                // and the symbol from column 35 to the end of the line.
                int atomType = Integer.parseInt(line.substring(4, 8).trim());
                double x = Double.valueOf(line.substring(8, 17));
                double y = Double.valueOf(line.substring(17, 26));
                double z = Double.valueOf(line.substring(26, 35));
                // Coordinates within 0.00005 of zero count as zero, half a unit of the fourth
                // decimal the exporter writes. Any nonzero z marks the molecule 3D; if every atom
                // lies at the origin, the molecule is marked 0-dimensional.
                boolean d0 = x > -0.00005 && x < 0.00005 && y > -0.00005 &&
                    y < 0.00005;
                if (z < -0.00005 || z > 0.00005) {
                    destMol.setDim(3);
                    d0 = false;
                }
                dim0 = dim0 && d0;
                int isotope = 0;
                String atomSymbol = line.substring(35);
                int atn = 0;
                // A type number outside the table, or one mapping to 0, falls back to the element
                // named by the symbol text; if that also gives 0, the atom is rejected.
                if (atomType >= 0 && atomType < atypes.length) {
                    atn = atypes[atomType];
                }
                if (atn == 0) {
                    atn = MolAtom.numOf(atomSymbol);
                }
                if (atn == 0) {
                    throw new MolFormatException(String.valueOf(n) +
                                                 ": unknown atom type \"" +
                                                 atomSymbol + "\"");
                }
                MolAtom a = destMol.reuseAtom(atn, i);
                a.setForSpecIsotopeSymbol(atomSymbol);
                a.setXYZ(x, y, z);
            }
            if (dim0) {
                destMol.setDim(0);
            }
            indx = 0;
            n++;
            if ((line = istream.readLine()) == null || line.length() < 4) {
                throw new MolFormatException(String.valueOf(n) +
                                             ": line too short");
            }
            int nbonds = atoi(4);
            for (int i = 0; i < nbonds; i++) {
                n++;
                indx = 0;
                if ((line = istream.readLine()) == null || line.length() < 25) {
                    throw new MolFormatException(String.valueOf(n) +
                                                 ": bond " + "line too short");
                }
                int bnr = atoi(4);
                int a1 = atoi(4) - 1;
                int a2 = atoi(4) - 1;
                // 13 columns hold the nine spaces plus the 4-wide type; code 5 is aromatic and is
                // stored as 4.
                int type = atoi(13);
                if (type == 5) {
                    type = 4;
                }
                // Both atom indices must fall inside this molecule's atom list, and the type must
                // be 1–4 or 8.
                if (a1 < 0 || a1 >= natoms ||
                    a2 < 0 || a2 >= natoms ||
                    type < 1 || (type > 4 && type != 8)) {
                    throw new MolFormatException(String.valueOf(n) +
                                                 ": bond error");
                }
                destMol.add(new MolBond(destMol.getAtom(a1),
                                        destMol.getAtom(a2),
                                        type));
            }
            indx = 0;
            n++;
            if ((line = istream.readLine()) == null || line.length() < 4) {
                throw new MolFormatException(String.valueOf(n) +
                                             ": line too short");
            }
            // The closing line's first four columns must parse to 0, matching the exporter's "   0
            // MOL".
            int last = atoi(4);
            if (last != 0) {
                throw new MolFormatException(String.valueOf(n) +
                                             ": wrong last line");
            }
            destMol.endReuse(natoms);
        } catch (NumberFormatException e) {
            throw new MolFormatException(String.valueOf(n) + ": error in line");
        }
        destMol.valenceCheck();
        return true;
    }


    public Molecule createMol() {
        return new Molecule();
    }


    /**
     * Molecules cannot be skipped without parsing, so skipMol and skipToNext also report false.
     */
    public boolean isSkippingSupported() {
        return false;
    }

    public boolean skipMol() {
        return false;
    }

    public boolean skipToNext() {
        return false;
    }


    /**
     * Parses the len-column field at indx and moves indx to its end. Leading spaces shorten len,
     * so the field still ends at indx+len: on "  12 MOL", atoi(4) skips two spaces, parses "12"
     * and leaves indx at 4. A line shorter than indx+len yields 0 and leaves indx where it was.
     */
    private int atoi(int len) {
        int iin = indx;
        if (line.length() < iin + len) {
            return 0;
        }
        String s = line;
        while (s.charAt(iin) == ' ') {
            iin++;
            len--;
        }
        int r = Integer.parseInt(s.substring(iin, indx = iin+len));
        return r;
    }
}
