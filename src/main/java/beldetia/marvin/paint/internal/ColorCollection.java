/*
 * Builds static color tables for elements, residue types, residue sequence positions, atom sets
 * and bond sets from one 78-entry palette when the class loads. Each table has two rows filled
 * from neighbouring palette entries. An instance chooses row 1 on a light background and row 0
 * otherwise, together with fixed foreground and highlight colors. It also caches Shades objects
 * per foreground color and counts the painters registered with it. The static getColor reads the
 * element table without an instance.
 */
package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the colors to be used by a painter.
 *
 */
public class ColorCollection {

    /**
     * Row 0 serves dark backgrounds and row 1 light ones. The same layout holds for every table
     * below.
     */
    private static final Color[][] ALL_RESTYPE_COLORS = new Color[2][35];
    private static final Color[][] ALL_RESSEQ_COLORS = new Color[2][64];
    private static final Color[][] ALL_ELEM_COLORS = new Color[2][110];
    /**
     * Only indices 1 to 63 are filled by the loops below, so index 0 of both rows stays null, as
     * it does in ALL_BONDSET_COLORS.
     */
    static final Color[][] ALL_ATOMSET_COLORS = new Color[2][64];
    static final Color[][] ALL_BONDSET_COLORS = new Color[2][64];

    static {
        // 78 colors, each given by three hex digits (r, g, b)
        String hexColors = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";

        Color[] colors = new Color[78];
        for (int i = 0, e = colors.length; i < e; i++) {
            // Reads three hex digits at a time, so palette entry i comes from characters 3i to
            // 3i+2.
            int col = Integer.parseInt(hexColors.substring(3 * i, 3 * i + 3), 16);
            int r = (col & 0xf00) >> 8;
            int g = (col & 0x0f0) >> 4;
            int b = (col & 0x00f);
            
            // Each 4-bit channel is copied into both nibbles of its byte. For example, the digits
            // "abc" give 0xaabbcc, which keeps 0 and f as full black and full white.
            colors[i] = new Color((r << 16) | (r << 20) | (g << 8) | (g << 12) | (b << 0) | (b << 4));
        }

        // Each character picks a palette pair: '0' to '9' give 0 to 9 and 'a' onward give 10 and
        // up. That value is doubled, so 'c' gives 24, with colors[24] for dark and colors[25] for
        // light backgrounds.
        String elemColorCodes = "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";

        for (int i = 0, e = elemColorCodes.length(); i < e; i++) {
            char c = elemColorCodes.charAt(i);
            int code = 2 * (c >= 'a' ? c - 'a' + 10 : c - '0');
            ALL_ELEM_COLORS[0][i] = colors[code];
            ALL_ELEM_COLORS[1][i] = colors[code + 1];
        }

        for (int i = 0; i < ALL_RESSEQ_COLORS[0].length; i++) {
            // The pair index wraps at the palette length. For example, i = 39 gives (78 % 78) = 0,
            // so sequence colors repeat after 39 positions.
            int code = (2 * i) % colors.length;
            ALL_RESSEQ_COLORS[0][i] = colors[code];
            ALL_RESSEQ_COLORS[1][i] = colors[code + 1];
        }

        // The loop starts at 1, leaving index 0 without a color.
        for (int i = 1; i < ALL_ATOMSET_COLORS[0].length; i++) {
            int code = (2 * i) % colors.length;
            ALL_ATOMSET_COLORS[0][i] = colors[code];
            ALL_ATOMSET_COLORS[1][i] = colors[code + 1];
        }
        for (int i = 1; i < ALL_BONDSET_COLORS[0].length; i++) {
            int code = (2 * i) % colors.length;
            ALL_BONDSET_COLORS[0][i] = colors[code];
            ALL_BONDSET_COLORS[1][i] = colors[code + 1];
        }

        String rescolors = "Baacc88" + "CCBBBBl" + "38mdno0" +
                           "pqrstuv" + "wxyzABB";

        // Lowercase letters map to 10 to 35 and uppercase letters to 36 onward. For example, 'B'
        // gives 37, doubled to 74, which selects colors[74] and colors[75].
        for (int i = 0, n = rescolors.length(); i < n; i++) {
            char c = rescolors.charAt(i);
            int code;
            if (c >= 'a' && c <= 'z') {
                code = c - 'a' + 10;
            } else if (c >= 'A' && c <= 'Z') {
                code = c - 'A' + 36;
            } else {
                code = c - '0';
            }

            code *= 2;
            ALL_RESTYPE_COLORS[0][i] = colors[code];
            ALL_RESTYPE_COLORS[1][i] = colors[code + 1];
        }
    }

    /**
     * Stored once in the constructor, because getExtraLabelColor and isLight both depend on the
     * same brightness test of bgColor.
     */
    private boolean bgIsLight;

    Color bgColor;
    Color fgColor;

    Color corruptedColor;
    Color highlightColor;
    Color atomHighlightColor;
    Color selectionColor;

    Color[] elemColors;
    /**
     * Created lazily by getShades and keyed by foreground color, so each foreground gets one
     * Shades object per collection.
     */
    transient Map<Color,Shades> shadeColorHash = null;

    Color[] residueTypeColors;
    Color[] residueSeqColors;

    public static final Color DARK_SHADOW_BLUE = new Color(199,227,255);
    public static final Color LIGHT_SHADOW_BLUE = new Color(199,225,225);

    private static final Color LIGHT_BLUE = new Color(160,215,255);
    private static final Color DARK_BLUE = new Color(0,0,155);
    public static final Color LIGHT_GREEN = new Color(160,255,215);
    public static final Color DARK_GREEN = new Color(0,155,0);

    public static final Color PINK = new Color(255,153,153);
    public static final Color RED  = new Color(184,28,28);

    static final Color LIGHT_GRAY = new Color(230, 230, 230);

    /**
     * Constructs a new <code>ColorCollection</code>.
     *
     * @param     bgColor the bgColor of the component the 
     * colors to be used for.
     */
    public ColorCollection(Color bgColor) {
        this.bgColor = bgColor;
        // The brightness test decides every other color, so that a black foreground appears on
        // light backgrounds and a white one on dark backgrounds.
        if (isLight(bgColor)) {
            bgIsLight = true;
            fgColor = Color.black;
            highlightColor = Color.magenta;
            atomHighlightColor = Color.blue;
            corruptedColor = Color.yellow;
            selectionColor = Color.green;
            elemColors = ALL_ELEM_COLORS[1];
            residueTypeColors = ALL_RESTYPE_COLORS[1];
            residueSeqColors = ALL_RESSEQ_COLORS[1];
        } else {
            bgIsLight = false;
            fgColor = Color.white;
            highlightColor = Color.orange;
            atomHighlightColor = Color.blue;
            corruptedColor = Color.darkGray;
            selectionColor = Color.blue;
            elemColors = ALL_ELEM_COLORS[0];
            residueTypeColors = ALL_RESTYPE_COLORS[0];
            residueSeqColors = ALL_RESSEQ_COLORS[0];
        }
        shadeColorHash = null;
        numPainters = 0;
    }

    /**
     * The color arrays are copied into new arrays, but the Shades objects in the map are shared
     * with the source. The painter count starts at zero, so a copy is unused until painters
     * register with it.
     */
    public ColorCollection(ColorCollection c) {
        this.bgIsLight = c.bgIsLight;
        this.bgColor = c.bgColor;
        this.fgColor = c.fgColor;
        this.corruptedColor = c.corruptedColor;
        this.highlightColor = c.highlightColor;
        this.atomHighlightColor = c.atomHighlightColor;
        this.selectionColor = c.selectionColor;

        elemColors = new Color[c.elemColors.length];
        System.arraycopy(c.elemColors, 0, elemColors, 0, c.elemColors.length);
        residueTypeColors = new Color[c.residueTypeColors.length];
        System.arraycopy(c.residueTypeColors, 0, residueTypeColors, 0, c.residueTypeColors.length);
        residueSeqColors = new Color[c.residueSeqColors.length];
        System.arraycopy(c.residueSeqColors, 0, residueSeqColors, 0, c.residueSeqColors.length);
        if (c.shadeColorHash != null) {
            shadeColorHash = new HashMap();
            for (Color fg: c.shadeColorHash.keySet()) {
                Shades s = c.shadeColorHash.get(fg);
                shadeColorHash.put(fg, s);
            }
        } else {
            shadeColorHash = null;
        }
        numPainters = 0;
    }

    public boolean isLight() {
        return bgIsLight;


    }
    @Override
    public Object clone() {
        return new ColorCollection(this);


    }
    public Color getBackground() {
        return bgColor;


    }
    public Color getForeground() {
        return fgColor;


    }
    public Color getCorruptedColor() {
        return corruptedColor;


    }
    public Color getHighlightColor() {
        return highlightColor;


    }
    public Color getSelectionColor() {
        return selectionColor;


    }
    public Color getAtomHighlightColor() {
        return atomHighlightColor;


    }
    public static Color getColor(int code, boolean darkCol) {
        Color[] ca = ALL_ELEM_COLORS[darkCol ? 0 : 1];
        // Codes at or past the table length fall back to entry 0 instead of failing.
        return ca[code < ca.length ? code : 0];


    }
    /**
     * Warning! For internal usage only!
     */
    public Color getElemColor(int code) {
        return elemColors[code < elemColors.length ? code : 0];


    }
    public Color getResidueTypeColor(int index) {
        return residueTypeColors[index < residueTypeColors.length ? index : 0];


    }
    public Color getResidueSeqColor(int index) {
        // Wraps with modulo, so any non-negative index maps to an entry. For example, 64 returns
        // entry 0.
        return residueSeqColors[index % residueSeqColors.length];


    }
    public Color getExtraLabelColor() {
        // Recomputes brightness from bgColor instead of reading bgIsLight.
        if (isLight(bgColor)) {
            return DARK_BLUE;


        } else {
            return LIGHT_BLUE;


        }
    }
    public Color getTextBoxColor() {
        return LIGHT_BLUE;


    }
    public Shades getShades(Color foreground) {
        if (shadeColorHash == null) {
            shadeColorHash = new HashMap();
        }
        Shades s = shadeColorHash.get(foreground);
        if (s == null) {
            // Builds 64 steps between the background and the requested foreground. The steps are
            // computed on their first getColor call and reused after that.
            s = new Shades(foreground, bgColor, 64);
            shadeColorHash.put(foreground, s);
        }
        return s;


    }
    public static boolean isLight(Color col) {
        // Light when the channel sum is at least half the maximum of 765. For example,
        // (128,128,128) sums to 384 and counts as light.
        return col.getRed() + col.getGreen() + col.getBlue() >= 384;


    }

    /**
     * Increased and decreased by registerPainter and unregisterPainter. Each register needs a
     * matching unregister, or isUsed stays true.
     */
    private int numPainters;

    void registerPainter() {
        ++numPainters;


    }
    void unregisterPainter() {
        --numPainters;


    }
    boolean isUsed() {
        return numPainters != 0;


    }
}
