package beldetia.marvin.util;

/**
 * ColorPaletteUtil contains built-in palettes.
 *
 */
public class ColorPaletteUtil {
    /** built-in Red to Blue palette */
    public static final int COLOR_MAPPER_RED_TO_BLUE = 0;
    /** built-in Blue to Red palette */
    public static final int COLOR_MAPPER_BLUE_TO_RED = 1;
    /** built-in Rainbow palette */
    public static final int COLOR_MAPPER_RAINBOW = 2;
    /** built-in Reverse rainbow palette */
    public static final int COLOR_MAPPER_REVERSE_RAINBOW = 3;
    /** built-in Blue to Green palette */
    public static final int COLOR_MAPPER_BLUE_TO_GREEN = 4;
    /** built-in Green to Blue palette */
    public static final int COLOR_MAPPER_GREEN_TO_BLUE = 5;
    /** built-in Fire palette */
    public static final int COLOR_MAPPER_FIRE = 6;
    /** built-in Blue palette */
    public static final int COLOR_MAPPER_BLUE = 7;
    /** built-in Green palette */
    public static final int COLOR_MAPPER_GREEN = 8;
    /** built-in Yellow palette */
    public static final int COLOR_MAPPER_YELLOW = 9;
    
    // Base colors
    public static final byte white[] = {127, 127, 127};
    /**
     * Components top out at 127, the largest positive byte, so these arrays cannot hold a full 0
     * to 255 channel without turning negative.
     */
    public static final byte black[] = {0, 0, 0};
    public static final byte blue[] = {0, 0, 127};
    public static final byte green[] = {0, 127, 0};
    public static final byte red[] = {127, 0, 0};
    public static final byte yellow[] = {127, 127, 0};
    /**
     * These arrays are public and mutable, and the palettes below hold references to them, so
     * changing an element here also changes every palette that uses that color.
     */
    public static final byte cyan[] = {0, 109, 109};
    public static final byte lightgray[] = {89, 89, 89};
        
    // Built-in palette descriptions
    private static final byte[][][] palettes;
    /**
     * Each palette lists its stops in order; a caller that reverses the order gets the mirror
     * palette, which is how rainbow and reverserainbow relate.
     */
    private static final byte[][] rainbow = {blue,cyan,green,yellow,red};
    private static final byte[][] reverserainbow = {red,yellow,green,cyan,blue};
    private static final byte[][] red2blue = {red,lightgray,blue};
    private static final byte[][] blue2red = {blue,lightgray,red};
    private static final byte[][] green2blue = {green,cyan,blue};
    private static final byte[][] blue2green = {blue,cyan,green};
    /**
     * Fire runs from white through two intermediate stops to black, five stops in all.
     */
    private static final byte[][] fire = {white, new byte[]{127, 127, 63}, new byte[]{127, 63, 0}, new byte[]{63, 0, 0}, black,};
    /**
     * The single-hue palettes run from light gray to the pure color and have just two stops.
     */
    private static final byte[][] bluePal = {lightgray,blue};
    private static final byte[][] greenPal = {lightgray,green};
    private static final byte[][] yellowPal = {lightgray,yellow};

    // Built-in palette identifier strings
    protected static final String[] paletteStrings = {"Red to Blue", "Blue to Red", "Rainbow","Reverse Rainbow","Blue to Green",
        "Green to Blue", "Fire", "Blue", "Green", "Yellow"};

    static {
        // Positions here must follow the COLOR_MAPPER constants and paletteStrings; for example
        // index 6 is fire, COLOR_MAPPER_FIRE and "Fire" all at once.
        palettes = new byte[][][]{red2blue,blue2red,rainbow,reverserainbow,blue2green,green2blue,fire, bluePal, greenPal, yellowPal};
    }

    /**
     * @return the names of the built in palettes.
     */
    public static String[] getBuiltInPalettes() {
        // This returns the internal array itself, so a caller that writes into it changes later
        // name lookups.
        return paletteStrings;
    }

    /**
     * @param paletteId the id of the palette.
     * @return The palette description.
     */
    public static byte[][] getBuiltInPalette(int paletteId) {
        // Out-of-range ids raise ArrayIndexOutOfBoundsException, while the name-based overload
        // returns null instead.
        return palettes[paletteId];
    }

    /**
     * @param paletteId the id of the palette.
     * @return The name of the palette.
     */
    public static String getBuiltInPaletteString(int paletteId) {
        return paletteStrings[paletteId];
    }

    /**
     * Searches for the palette name and returns the palette description.
     * @param paletteString the name of the palette.
     * @return the palette description, if the palette name was found.
     * Otherwise null.
     */
    public static byte[][] getBuiltInPalette(Object paletteString) {
        byte[][] palette = null;
        int id = getBuiltInPaletteId(paletteString);
        if (id != -1) {
            // A null or unknown name leaves id at -1, which skips this lookup and returns null.
            palette = palettes[id];
        }
        return palette;
    }

    /**
     * Searches for the palette name and returns the index
     * of the palette in the internal description.
     * @param paletteString the name of the palette.
     * @return the index of the palette if the palette name was found.
     * Otherwise -1.
     */
    public static int getBuiltInPaletteId(Object paletteString) {
        int id = -1;
        for (int i = 0; i < paletteStrings.length; ++i) {
            // The comparison calls equals on the stored name, so a null argument simply fails to
            // match, and matching is case sensitive.
            if (paletteStrings[i].equals(paletteString)) {
                id = i;
                break;
            }
        }
        return id;
    }


}
