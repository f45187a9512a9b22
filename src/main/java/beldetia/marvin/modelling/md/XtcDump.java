/*
 * Command-line dump: opens the file named by the first argument, walks it frame by frame through
 * XtcImport and prints each atom's x, y, z values.
 */
package beldetia.marvin.modelling.md;

import java.io.FileInputStream;
import java.io.IOException;

public class XtcDump {

    public static void main(String[] args) {
        try {
            FileInputStream fis = new FileInputStream(args[0].toString());

            XtcImport xi = new XtcImport(fis, true);

            int lepesszam = 1;
            double[] coords;

            while (xi.XtcNextStep()) {
                coords = new double[xi.XtcGetAtomNum() * 3];
                // The counter line is printed only when coordinates were read, but the counter
                // advances for every frame.
                if (xi.XtcGetCoordinates(coords))
                    System.out.println("Lepesszam: " + lepesszam);
                lepesszam++;

                for (int i = 0; i < xi.natoms; i++) {
                    System.out.println("      x[" + i + "]={" + coords[i * 3] + ", " + coords[i * 3 + 1] + ", " + coords[i * 3 + 2] + "}");
                }
            }
        } catch (IOException ioe) {
            System.err.println("File cannot be opened!");
        }
    }
}
