/*
 * Writes a molecule as Sybyl MOL text: a header with atom count and name, one fixed-column line
 * per atom, a bond count line, one line per bond, and a closing "   0 MOL" line. Atom type strings
 * from AtomTypeAssign become Sybyl type numbers through the static atomtypes table. The text is
 * built in the inherited stringBuffer, which convert clears first, so it holds only the latest
 * molecule.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class SybylExport extends MolExportModule {

    /**
     * Maps atom type strings to Sybyl type numbers; the static block fills it once and afterwards
     * it is only read.
     */
    private static Hashtable atomtypes = new Hashtable();

    static {
        StringTokenizer t = new StringTokenizer(
            " X 26 Mn 26 Fe 26 Li 26 Du 26 C3 1 C2 2 C1 4 Cac 2 Cbl 2 C- 1 N3+ 31"
            + " N3 5 N2 19 Npl 19 Naz 6 N1 7 Nox 6 Ntr 6 Ng+ 31 O3 8 Oes 8 O2 9"
            + " O- 9 S3 10 S 10 S3+ 10 S2 18 Sac 29 So2 30 Sox 30 Bac 26 Box 26"
            + " B 26 P3 12 Pac 12 Pox 12 P3+ 12 P 12 HC 13 H- 13 H 13 DC 13 D 13"
            + " F 16 Cl 15 Br 14 I 17 Ge 26 Sn 26 Pb 26 Se 26 Te 26 O 8 Lp 20 C."
            + " 2 NC 6 N2+ 6 Z0 26 HO 13 H+ 13 HN 13 Cx 1 W 26 Car 3 Nar 11 Nam"
            + " 28 Na 21 K 22 Ca 23 Al 25 Si 27 OCO2 32 C+ 33"

            + " Pd 26 Pt 26 Ni 26 Cu 26"

            + " N4 31 C 1 V 0 Zn 0 Cany 33 Nany 33 Oany 33 Sany 33 Rar 33 R 33"
            + " Nr 33 Oco2 9 So 30");

        // Tokens alternate symbol and number, so each pass consumes one pair; a repeated symbol
        // keeps its last number.
        while (t.hasMoreTokens()) {
            String symbol = t.nextToken();
            Integer val   = Integer.valueOf(t.nextToken());
            atomtypes.put(symbol, val);
        }
    }

    public Object convert(Molecule m) {
        m = preconvert(m);

        StringBuffer s = stringBuffer;
        s.setLength(0);

        AtomTypeAssign ass = new AtomTypeAssign(m);

        int i;

        int natoms = m.getAtomCount();
        // The count fills 4 columns and " MOL" the next 4, so the name occupies columns 8–27,
        // where SybylImport reads it.
        appendRight(natoms, 4, ' ');
        s.append(" MOL");
        appendRight(m.getName(), 20, ' ');
        appendRight("0", 12, ' ');
        s.append("\n");

        for (i = 0; i < natoms; i++) {
            MolAtom a = m.getAtom(i);
            appendRight(i+1, 4, ' ');
            Integer m2i = (Integer)
                (atomtypes.get(ass.getType(i)));
            // Type strings missing from the table are written as type 0.
            appendRight(m2i==null ? 0 : m2i.intValue(), 4, ' ');

            // Each coordinate takes 9 columns, so x, y and z span columns 8–34 and the symbol
            // starts at column 35.
            appendRight(a.getX());
            appendRight(a.getY());
            appendRight(a.getZ());

            s.append(a.getSymbol());
            s.append("\n");
        }

        int nbonds = m.getBondCount();
        appendRight(nbonds, 4, ' ');
        s.append(" MOL\n");

        for (i = 0; i < nbonds; i++) {
            MolBond b = m.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int i1 = m.indexOf(a1);
            int i2 = m.indexOf(a2);
            appendRight(i+1, 4, ' ');
            appendRight(i1+1, 4, ' ');
            appendRight(i2+1, 4, ' ');

            // Nine spaces plus the 4-wide type form the 13-column field that the importer reads as
            // the bond type.
            s.append("         ");

            int type = b.getType();
            // Aromatic bonds get Sybyl code 5; other bonds are written as their numeric type.
            if (type == MolBond.AROMATIC) {
                type = 5;
            }
            appendRight(type, 4, ' ');
            s.append("\n");
        }

	s.append("   0 MOL\n");

        return s.toString();
    }

    /**
     * Formats |d| with four decimals, prefixes a space or minus and keeps the rightmost nine
     * characters, e.g. -3.5 gives "  -3.5000".
     */
    private void appendRight(double d) {
        double ad = Math.abs(d);

        int n = (int) ad;
        int f = (int) (10000.0 * (ad - n) + 0.5);

        // Rounding can carry into the integer part: 1.99996 gives f=10000, so n becomes 2, and the
        // last four digits of "000010000" below give "2.0000".
        if (f == 10000) {
            n++;
        }

        // Zero padding makes the last four characters the fraction digits, e.g. f=50 gives "0050".
        String s = "0000".concat(String.valueOf(f));

        int fe = s.length();
        String stmp = "    ";

        if (d < 0) {
            stmp = stmp.concat("-");
        } else {
            stmp = stmp.concat(" ");
        }

        stmp = stmp.concat(String.valueOf(n).concat(".").
                       concat(s.substring(fe-4, fe)));
        fe = stmp.length();
        stringBuffer.append(stmp.substring(fe-9, fe));
    }
}
