package beldetia.marvin.util.text;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts colors to and from strings. A color string is either "#rrggbb" (or "#aarrggbb"),
 * a "0x" prefixed hexadecimal number, or a color name like "red" or "lightGray".
 */
public class ColorParser {
    private static final Map<String, Color> NAMES = new HashMap<String, Color>();

    static {
        NAMES.put("black", Color.black);
        NAMES.put("blue", Color.blue);
        NAMES.put("cyan", Color.cyan);
        NAMES.put("darkgray", Color.darkGray);
        NAMES.put("darkgrey", Color.darkGray);
        NAMES.put("gray", Color.gray);
        NAMES.put("grey", Color.gray);
        NAMES.put("green", Color.green);
        NAMES.put("lightgray", Color.lightGray);
        NAMES.put("lightgrey", Color.lightGray);
        NAMES.put("magenta", Color.magenta);
        NAMES.put("orange", Color.orange);
        NAMES.put("pink", Color.pink);
        NAMES.put("red", Color.red);
        NAMES.put("white", Color.white);
        NAMES.put("yellow", Color.yellow);
    }

    private ColorParser() {
    }

    /**
     * Parses a color string.
     * @param s the string
     * @return the color
     * @throws IllegalArgumentException if the string is not a color
     */
    public static Color parseColor(String s) throws IllegalArgumentException {
        if (s == null) {
            throw new IllegalArgumentException("null color");
        }
        String t = s.trim();
        Color c = NAMES.get(t.toLowerCase(Locale.ENGLISH));
        if (c != null) {
            return c;
        }
        String hex = null;
        if (t.startsWith("#")) {
            hex = t.substring(1);
        } else if (t.startsWith("0x") || t.startsWith("0X")) {
            hex = t.substring(2);
        }
        if (hex == null || (hex.length() != 6 && hex.length() != 8)) {
            throw new IllegalArgumentException("Unknown color: " + s);
        }
        try {
            long v = Long.parseLong(hex, 16);
            if (hex.length() == 8) {
                return new Color((int) v, true);
            }
            return new Color((int) v);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Unknown color: " + s);
        }
    }

    /**
     * Converts a color to "#rrggbb".
     * @param c the color, or null for an unset color
     * @return the string, or null for an unset color
     */
    public static String toString(Color c) {
        return c != null ? toString(c.getRGB()) : null;
    }

    /**
     * Converts an RGB value to "#rrggbb".
     * @param rgb the color value, the alpha bits are ignored
     * @return the string
     */
    public static String toString(int rgb) {
        String s = Integer.toHexString(rgb & 0xffffff);
        StringBuilder sb = new StringBuilder("#");
        for (int i = s.length(); i < 6; ++i) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
