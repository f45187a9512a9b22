package beldetia.marvin.paint.internal;

import java.awt.Font;
import java.awt.Graphics;

/**
 * Caches fonts in one array per style, indexed by point size. makeFont reads and writes the cache
 * only while holding fontcacheLock.
 */
public class FontMaker {

    private static Object fontcacheLock = new Object();
    private static Font[][] fontcache = new Font[4][];

    /**
     * Each style is left with an empty array, so the next request for it takes the grow branch.
     */
    public static void staticReset() {
        fontcache = new Font[4][];
        for (int i = 0; i < fontcache.length; ++i) {
            fontcache[i] = new Font[0];
        }
    }


    /**
     * Creates a java.awt.Font. Fonts with the same
     * style and size are created only once and then cached for further reuse.
     * Caching can be reset through calling the static method <code>staticReset()</code>.
     *
     * @param style it can be java.awt.Font.PLAIN, BOLD and ITALIC, and any combination of them
     * @param size font size in pt. Note: it's more efficient to collect the fonts
     * of a particular style in one place and started from the smallest sizes to the
     * bigger ones. It reduces memory allocation in the <code>fontcache</code> object.
     * @param font font whose name is used
     * @return the created font
     */
    public static Font makeFont(int style, int size, Font font) {
        // style indexes fontcache directly, so only 0 to 3 (PLAIN, BOLD, ITALIC and BOLD|ITALIC)
        // are valid, and size must not be negative.
        synchronized (fontcacheLock) {
            // synchronized on cacheLock
            Font[] v = fontcache[style];
            Font rv = null;

            // create the size vector or extend it if size is bigger then
            // any previous ones
            if (v == null) {
                v = fontcache[style] = new Font[size + 1];
            } else if (size >= v.length) {
                // The array grows to exactly size + 1 and the old entries are copied, so every
                // request above the current largest size allocates a new array.
                Font[] vv = new Font[size + 1];
                System.arraycopy(fontcache[style], 0, vv, 0, fontcache[style].length);
                v = fontcache[style] = vv;
            } else {
                // font size and style are in the cache
                rv = v[size];
            }
            // check if font with name was set and same as before
            if (rv == null || (rv != null && !rv.getFontName().equals(font.getFontName()))) {
                // create new font
                rv = new Font(font.getName(), style, size);
                // add font into the cache
                v[size] = rv;
            }
            // Only one font per style and size is kept, so alternating between font names
            // recreates the font each time.
            return rv;
        }
    }


    /**
     * Try to create fonts based on the actual scale of MolPainter, possibly reusing
     * already present fonts in <code>fonts</code> argument, and creating new ones
     * only if necessessary
     * @param g graphics
     * @param fonts font array. If fonts in it is not null, they will be attempted to use only.
     * @param scale relative size of fonts
     * @param reasfac scaling factor of the font sizes
     * @param font font whose name is used
     * @return font array of six entries: four text fonts followed by
     * two bold graphics fonts
     */
    public static Font[] initFonts(Graphics g, Font[] fonts, double scale, double reasfac, Font font) {
        // sizes and styles of the four text fonts
        double[] fonsizes = { scale, scale, scale / 1.3, scale / 1.3 };
        int[] fonstyles = { Font.PLAIN, Font.ITALIC, Font.PLAIN, Font.PLAIN };

        Font[] res = new Font[6];
        // fonts may hold at most six entries; slots it does not supply start as null.
        System.arraycopy(fonts, 0, res, 0, fonts.length);

        for (int i = 3; i >= 0; i--) {
            // Sizes are rounded to the nearest point and capped at 1200. For scale 10 and reasfac
            // 1.5 the sizes are 15, 15, 12 and 12, since 10 / 1.3 * 1.5 is about 11.5.
            int siz = (int) (reasfac * fonsizes[i] + 0.5);
            if (siz > 1200) {
                siz = 1200; // limit
            }
            // A negative scale or a size under 2 clears the slot instead of making a font.
            if (fonsizes[i] < 0 || siz < 2) {
                res[i] = null;
            } else if (res[i] == null || res[i].getSize() != siz) {
                res[i] = makeFont(fonstyles[i], siz, font);
            }
        }

        // Font 0 is kept only when fonts 1 to 3 also exist. Without it, fonts 4 and 5 keep
        // whatever the fonts argument held.
        if (res[1] == null || res[2] == null ||
            res[3] == null) {
            res[0] = null;
        }

        // graphics fonts are derived from the first text font
        if (res[0] != null) {
            res[4] = makeFont(Font.BOLD, res[0].getSize(), font);
            // This uses integer arithmetic, so a base size of 15 gives 15 * 18 / 12 = 22.
            res[5] = makeFont(Font.BOLD, res[0].getSize() * 18 / 12, font);
        }
        return res;
    }
}
