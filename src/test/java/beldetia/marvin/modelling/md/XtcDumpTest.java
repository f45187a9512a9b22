/*
 * Writes two frames of a carbon chain with XtcExport at precision 1000, runs XtcDump's main on the
 * file with standard output and error captured, and parses the printed coordinates back. Chains of
 * 3 and 12 atoms are used; chain puts atom i at (1.25i, 0.8(i mod 2), -0.3i), and every frame
 * shifts all atoms by +1 in x, so each printed value can be predicted from the atom index and the
 * frame number.
 */
package beldetia.marvin.modelling.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * XtcDump on a trajectory written by XtcExport: frames of few atoms (stored as floats) and of
 * many atoms (compressed), read back to the precision, up to the end of the file.
 */
public class XtcDumpTest {

    private static Molecule chain(int n) {
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6, 1.25 * i, 0.8 * (i % 2), -0.3 * i));
        }
        return m;
    }

    private static String dump(int atoms) throws Exception {
        File f = File.createTempFile("traj", ".xtc");
        f.deleteOnExit();
        Molecule m = chain(atoms);
        XtcExport x = new XtcExport();
        // Precision 1000 keeps three decimals, which is why the coordinate checks allow 1e-3.
        x.XtcSetPrecision(1000);
        FileOutputStream os = new FileOutputStream(f);
        // The molecule is written first and moved afterwards, so frame f holds x = 1.25i + f.
        for (int step = 0; step < 2; step++) {
            x.XtcSetStepNo(step);
            x.XtcWriteMol(os, m);
            for (int i = 0; i < atoms; i++) {
                MolAtom a = m.getAtom(i);
                a.setXYZ(a.getX() + 1, a.getY(), a.getZ());
            }
        }
        os.close();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(), be = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bo));
        System.setErr(new PrintStream(be));
        try {
            XtcDump.main(new String[] {f.getPath()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Anything written to standard error fails the test.
        assertEquals("", be.toString());
        return bo.toString();
    }

    @Test
    public void dumpsEveryFrameOfSmallAndCompressedTrajectories() throws Exception {
        for (int atoms : new int[] {3, 12}) {
            String s = dump(atoms);
            // The count must reach 2 but never 3, matching the two frames written, so nothing is
            // read past the end of the file.
            assertTrue(s, s.contains("Lepesszam: 2") && !s.contains("Lepesszam: 3"));
            // Captures the atom index and the three components of each printed x[i]={a, b, c}
            // entry.
            Matcher mt = Pattern.compile("x\\[(\\d+)\\]=\\{([^,]+), ([^,]+), ([^}]+)\\}").matcher(s);
            int n = 0;
            while (mt.find()) {
                int i = Integer.parseInt(mt.group(1));
                // Matches arrive frame by frame, so n/atoms is the frame: with 3 atoms the fifth
                // match (n = 4) is frame 1, and if it is atom 1 its x is 1.25 + 1 = 2.25.
                int frame = n / atoms;
                assertEquals(1.25 * i + frame, Double.parseDouble(mt.group(2)), 1e-3);
                assertEquals(0.8 * (i % 2), Double.parseDouble(mt.group(3)), 1e-3);
                assertEquals(-0.3 * i, Double.parseDouble(mt.group(4)), 1e-3);
                n++;
            }
            // Exactly two full frames must be printed, every atom once per frame.
            assertEquals(2 * atoms, n);
        }
    }
}
