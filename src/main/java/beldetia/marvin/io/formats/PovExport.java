/*
 * Writes a molecule as POV-Ray scene text: a fixed camera and two light sources, then one blob
 * holding a sphere per atom. Each sphere is shifted so the molecule's center sits at the origin
 * and is sized and colored by atomic number. Numbers go into the inherited stringBuffer through
 * appendRight, which writes four decimals.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.List;
import java.util.StringTokenizer;

public class PovExport extends MolExportModule {
    /**
     * Indexed by atomic number: the 36 tokens fill indexes 1 to 36, and index 0 stays 0.0.
     */
    private static final double[] atsizes;

    static {
        atsizes = new double[37];
        StringTokenizer st = new StringTokenizer("0.03 0.1 0.152 0.112 0.088 " +
            "0.077 0.070 0.066 0.064 0.1 0.186 0.160 0.143 0.117 0.110 0.104 " +
            "0.099 0.1 0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 0.1 0.128 " +
            "0.133 0.122 0.122 0.121 0.117 0.114 0.1 ");
        for (int i = 1; st.hasMoreTokens(); i++) {
            String token = st.nextToken();
            atsizes[i] = Double.valueOf(token).doubleValue();
        }
    }

    protected void getOptionDescriptors(String format, String defOpt,
            List desList) {
        // Replaces the caller's default option string with "H -H" before passing on.
        super.getOptionDescriptors(format, "H -H", desList);
    }

    public Object convert(Molecule mol) {
        double bondlength = mol.bondlength();

        // text and the buffer appendRight writes to are the same object, so literal pieces and
        // formatted numbers come out in call order.
        StringBuffer text = stringBuffer;
        text.setLength(0);
        text.append("camera { location <0,0,10> look_at <0,0,0> " +
            "angle 90 }\n");
        text.append("light_source { <500,500,2000> rgb <1,1,1> }\n");
        text.append("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");
        text.append("blob {\n");
        text.append("\tthreshold 0.4\n");

        int atn = mol.getAtomCount();
        DPoint3 center = mol.calcCenter();
        for (int i = 0; i < atn; i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            a.getSymbol();
            text.append("\tsphere { <");
            appendRight(a.getX() - center.x);
            text.append(",");
            appendRight(a.getY() - center.y);
            text.append(",");
            appendRight(a.getZ() - center.z);
            text.append(">, ");
            double size = 1.0;
            // Atomic numbers beyond the table, 37 and up, get a size factor of 1.0.
            if (atno < atsizes.length) {
                size = atsizes[atno];
            }
            // The radius scales with the molecule's bond length; for carbon, factor 0.077 and bond
            // length 1.5 give 0.077 × 18.75 ≈ 1.4438.
            appendRight(size * (12.5 * bondlength));
            Color c = ColorCollection.getColor(atno, true);
            text.append(", 1 pigment { rgb <");
            // Color channels from 0 to 255 become fractions from 0 to 1, for example 255 becomes
            // 1.0000.
            appendRight(((double) c.getRed()) / 255);
            text.append(",");
            appendRight(((double) c.getGreen()) / 255);
            text.append(",");
            appendRight(((double) c.getBlue()) / 255);
            text.append("> } }\n");
        }
        text.append("\tfinish { phong 1 }\n");
        text.append("}\n");
        return text.toString();
    }

    private void appendRight(double d) {
        // Formats the magnitude, then prefixes "-" for negatives; -1.23456 gives i 1, f
        // (int)(2345.6 + 0.5) = 2346, so "-1.2346".
        double v = Math.abs(d);
        int i = (int) v;
        int f = (int) (10000 * (v - Math.floor(v)) + 0.5);
        // A fraction that rounds up to 10000 carries into the integer part; 2.99996 gives i 3 and,
        // after the cut to four digits, "3.0000".
        if (f == 10000) {
            i++;
        }
        // Left-pads with zeros and keeps the last four digits, so f 5 becomes "0005".
        String ff = "0000".concat(String.valueOf(f));
        ff = ff.substring(ff.length() - 4);
        if (d < 0) {
            stringBuffer.append("-");
        }
        stringBuffer.append(i);
        stringBuffer.append(".");
        stringBuffer.append(ff);
    }
}
