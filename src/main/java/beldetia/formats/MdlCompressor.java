package beldetia.formats;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Converts MDL molfiles (and the molfiles in SDfiles, Rxnfiles and RDfiles) between the V2000
 * form and the compressed form of the "cs" formats (csmol, cssdf, csrxn, csrdf).
 *
 * In the compressed form the header lines, the counts line and the property lines are kept;
 * an atom line is written in 10 characters for 2D (x, y, symbol) or 14 characters for 3D
 * (x, y, z, symbol) and a bond line in 6 characters (first atom, second atom, type, stereo).
 * A coordinate takes 4 characters: the value in 1/10000 Angstroms plus 2^23, in base 64 with
 * the digits {@link #DIGITS}; an atom index 2 characters of base 64; the symbol 2 characters
 * padded with a space. The other fields of the atom and bond lines are written in the property
 * lines of the molfile (charges and isotopes by "M  CHG" and "M  ISO" lines), so an atom or
 * bond line having any of them is kept in V2000 form.
 */
public class MdlCompressor {

    /** Mode of {@link #convert}: converts compressed molfiles to the V2000 form. */
    public static final int DECOMPRESS = 0;

    /** Mode of {@link #convert}: converts V2000 molfiles to the compressed form. */
    public static final int COMPRESS = 1;

    /** The digits of the base 64 numbers. */
    static final String DIGITS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$";

    private static final int COORD_OFFSET = 1 << 23;

    private MdlCompressor() {
    }

    /**
     * Converts the molfiles of the data.
     * @param data the text (ASCII)
     * @param mode {@link #COMPRESS} or {@link #DECOMPRESS}
     * @return the converted text
     * @throws IOException if a molfile is invalid
     */
    public static byte[] convert(byte[] data, int mode) throws IOException {
        String s;
        try {
            s = new String(data, "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            throw new IOException(ex.getMessage());
        }
        String r = convert(s, mode);
        return r.getBytes("ISO-8859-1");
    }

    /**
     * Converts the molfiles of the text.
     * @param text the text
     * @param mode {@link #COMPRESS} or {@link #DECOMPRESS}
     * @return the converted text
     * @throws IOException if a molfile is invalid
     */
    public static String convert(String text, int mode) throws IOException {
        String[] lines = text.split("\n", -1);
        java.util.List<String> out = new java.util.ArrayList<String>(lines.length);
        int i = 0;
        while (i < lines.length) {
            String l = stripCR(lines[i]);
            if (isCountsLine(l) && i >= 3) {
                int na = intField(l, 0, 3);
                int nb = intField(l, 3, 3);
                out.add(lines[i]);
                ++i;
                for (int k = 0; k < na && i < lines.length; ++k, ++i) {
                    String a = stripCR(lines[i]);
                    out.add(mode == COMPRESS ? compressAtom(a) : decompressAtom(a));
                }
                for (int k = 0; k < nb && i < lines.length; ++k, ++i) {
                    String b = stripCR(lines[i]);
                    out.add(mode == COMPRESS ? compressBond(b) : decompressBond(b));
                }
                continue;
            }
            out.add(lines[i]);
            ++i;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < out.size(); ++k) {
            if (k > 0) {
                sb.append('\n');
            }
            sb.append(out.get(k));
        }
        return sb.toString();
    }

    private static String stripCR(String l) {
        return l.endsWith("\r") ? l.substring(0, l.length() - 1) : l;
    }

    /** Tells whether the line is a V2000 counts line. */
    private static boolean isCountsLine(String l) {
        return l.length() >= 39 && l.substring(34, 39).equals("V2000");
    }

    private static int intField(String l, int start, int len) {
        if (l.length() <= start) {
            return 0;
        }
        String s = l.substring(start, Math.min(l.length(), start + len)).trim();
        try {
            return s.length() == 0 ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean isCompressedAtom(String l) {
        return l.length() == 10 || l.length() == 14;
    }

    private static String compressAtom(String l) throws IOException {
        if (isCompressedAtom(l) || l.length() < 34) {
            return l;
        }
        // all fields after the symbol must be zero
        String rest = l.length() > 34 ? l.substring(34) : "";
        if (rest.replace('0', ' ').trim().length() != 0) {
            return l;
        }
        String sym = l.substring(31, 34).trim();
        if (sym.length() > 2) {
            return l;
        }
        double x = parseCoord(l, 0);
        double y = parseCoord(l, 10);
        double z = parseCoord(l, 20);
        StringBuilder sb = new StringBuilder(14);
        sb.append(encodeCoord(x)).append(encodeCoord(y));
        if (z != 0) {
            sb.append(encodeCoord(z));
        }
        sb.append(sym);
        if (sym.length() < 2) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String decompressAtom(String l) throws IOException {
        if (!isCompressedAtom(l)) {
            return l;
        }
        boolean is3D = l.length() == 14;
        double x = decodeCoord(l.substring(0, 4));
        double y = decodeCoord(l.substring(4, 8));
        double z = is3D ? decodeCoord(l.substring(8, 12)) : 0;
        String sym = l.substring(is3D ? 12 : 8).trim();
        StringBuilder sb = new StringBuilder(69);
        appendCoord(sb, x);
        appendCoord(sb, y);
        appendCoord(sb, z);
        sb.append(' ').append(sym);
        for (int k = sym.length(); k < 3; ++k) {
            sb.append(' ');
        }
        sb.append(" 0  0  0  0  0  0  0  0  0  0  0  0");
        return sb.toString();
    }

    private static String compressBond(String l) {
        if (l.length() == 6 || l.length() < 12) {
            return l;
        }
        String rest = l.length() > 12 ? l.substring(12) : "";
        if (rest.replace('0', ' ').trim().length() != 0) {
            return l;
        }
        int a1 = intField(l, 0, 3);
        int a2 = intField(l, 3, 3);
        int t = intField(l, 6, 3);
        int st = intField(l, 9, 3);
        if (a1 >= 4096 || a2 >= 4096 || t >= 64 || st >= 64) {
            return l;
        }
        return base64(a1, 2) + base64(a2, 2) + DIGITS.charAt(t) + DIGITS.charAt(st);
    }

    private static String decompressBond(String l) throws IOException {
        if (l.length() != 6) {
            return l;
        }
        int a1 = unbase64(l.substring(0, 2));
        int a2 = unbase64(l.substring(2, 4));
        int t = unbase64(l.substring(4, 5));
        int st = unbase64(l.substring(5, 6));
        StringBuilder sb = new StringBuilder(21);
        appendInt(sb, a1);
        appendInt(sb, a2);
        appendInt(sb, t);
        appendInt(sb, st);
        sb.append("  0  0  0");
        return sb.toString();
    }

    private static void appendInt(StringBuilder sb, int v) {
        String s = String.valueOf(v);
        for (int k = s.length(); k < 3; ++k) {
            sb.append(' ');
        }
        sb.append(s);
    }

    private static double parseCoord(String l, int start) throws IOException {
        String s = l.substring(start, Math.min(l.length(), start + 10)).trim();
        try {
            return s.length() == 0 ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid coordinate \"" + s + "\"");
        }
    }

    private static String encodeCoord(double x) throws IOException {
        long v = Math.round(x * 10000) + COORD_OFFSET;
        if (v < 0 || v >= (1L << 24)) {
            throw new IOException("Coordinate out of the compressible range: " + x);
        }
        return base64((int) v, 4);
    }

    private static double decodeCoord(String s) throws IOException {
        return (unbase64(s) - COORD_OFFSET) / 10000.0;
    }

    private static void appendCoord(StringBuilder sb, double x) {
        String s = new java.math.BigDecimal(x).setScale(4, java.math.BigDecimal.ROUND_HALF_UP)
                .toPlainString();
        if (s.startsWith("-") && Double.parseDouble(s) == 0) {
            s = s.substring(1);
        }
        for (int k = s.length(); k < 10; ++k) {
            sb.append(' ');
        }
        sb.append(s);
    }

    private static String base64(int v, int len) {
        char[] c = new char[len];
        for (int i = len - 1; i >= 0; --i) {
            c[i] = DIGITS.charAt(v & 63);
            v >>= 6;
        }
        return new String(c);
    }

    private static int unbase64(String s) throws IOException {
        int v = 0;
        for (int i = 0; i < s.length(); ++i) {
            int d = DIGITS.indexOf(s.charAt(i));
            if (d < 0) {
                throw new IOException("Invalid compressed molfile character '" + s.charAt(i) + "'");
            }
            v = (v << 6) | d;
        }
        return v;
    }
}
