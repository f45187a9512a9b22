/*
 * Reads the atom part of a Gaussian cube record into a molecule: after two comment lines, the
 * third line gives the atom count, three axis lines are skipped, and each atom line yields an
 * atomic number and Bohr coordinates scaled to Angstrom. Bonds are then derived from the
 * coordinates; grid values are not read here.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.formats.xyz.XYZImport;
import beldetia.struc.Molecule;

import java.io.IOException;

public class CubeImport extends XYZImport {

    // 1 Bohr = 0.5291772 Angstroms
    private static final double BOHR_TO_ANGSTROMS_FACTOR = 0.5291772;

    private static double convertAfterImport(double bohrCoord) {
        return bohrCoord * BOHR_TO_ANGSTROMS_FACTOR;
    }

    public boolean readMol(Molecule mol) throws IOException  {
        mol.clearForImport("cube");
        mol.setDim(3);

        // Each false return means the input ended before a line the layout requires.
        if (!skipLines(2)) return false;

        // third line (natoms and origo coordinates)
        String line = readLine();
        if (line == null) return false;
        int n = readInteger();

        if (!skipLines(3)) return false;

        //atom lines
        for (int i = 0; i < n; i++) {
            line = readLine();
            if (line == null) return false;
            int atno = readInteger();

            // The column after the atomic number is read and dropped; CubeExport writes the atomic
            // number there again.
            readCoordinate(); // skipped column

            double x = convertAfterImport(readCoordinate());
            double y = convertAfterImport(readCoordinate());
            double z = convertAfterImport(readCoordinate());

            mol.reuseAtom(atno, i).setXYZ(x, y, z);
        }
        mol.endReuse(n);
        bondsFromCoords.calc(mol);
        return true;
    }

    private boolean skipLines(int m) throws IOException {
        for (int k = 0; k < m; k++) {
            String line = readLine();
            if (line == null) return false;
        }
        return true;
    }
}
