/*
 * Holds the display settings shared by molecule painters. These are the base fonts, the per-set
 * atom and bond colors, fonts and line thicknesses, geometry sizes such as bond spacing and ball
 * radius, a fog level, and two packed int bit fields, dispopts and dispoptsExt, from which most
 * boolean and string options are read and written with masks and shifts. An atom or bond color is
 * resolved in order from the document's set settings, then this object's set palette chosen by a
 * light or dark background, then the color scheme bits. ColorCollection objects are cached per
 * background color and kept alive by register and unregister calls. The shared default color
 * palettes are copied before the first per-set change so the static arrays stay untouched.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is for storing/reusing variables common to many painters.
 */
public class MolPainterCommon implements DispOptConsts, Serializable {
    private static final long serialVersionUID = 9050050555856708244L;

    public static final Font DEFAULT_BASE_FONT;
    private static final Font DEFAULT_BASE_BOLD_FONT;
    private static final Font DEFAULT_BASE_ITALIC_FONT;
    private static final Font DEFAULT_BASE_SMALL_FONT;
    private static final Font DEFAULT_BASE_LABEL_FONT;
    private static final Font DEFAULT_BASE_BIG_BOLD_FONT;

    static {
        // On runtimes whose version string starts with "1.0" or equals "1.1.2", the family
        // "Helvetica" is used instead of "SansSerif"; all six default fonts share that one family.
        String version = System.getProperty("java.version");
        String systemFamilyName = "SansSerif";
        if (version.startsWith("1.0") || version.equals("1.1.2")) {
            systemFamilyName = "Helvetica";
        }
        DEFAULT_BASE_FONT = new Font(systemFamilyName, Font.PLAIN, 12);
        DEFAULT_BASE_BOLD_FONT = new Font(systemFamilyName, Font.BOLD, 12);
        DEFAULT_BASE_ITALIC_FONT = new Font(systemFamilyName, Font.ITALIC, 12);
        DEFAULT_BASE_SMALL_FONT = new Font(systemFamilyName, Font.PLAIN, 10);
        DEFAULT_BASE_LABEL_FONT = new Font(systemFamilyName, Font.PLAIN, 10);
        DEFAULT_BASE_BIG_BOLD_FONT = new Font(systemFamilyName, Font.BOLD, 18);
    }

    /**
     * These sizes match the point sizes used for the default fonts and by setBaseFont(Font), so
     * 12, 10, 10 and 18 stay in step with the static initializer.
     */
    public static final int BASE_FONT_SIZE = 12;
    static final int BASE_SMALL_FONT_SIZE = 10;
    static final int BASE_LABEL_FONT_SIZE = 10;
    public static final int BASE_BIG_FONT_SIZE = 18;

    private Font baseFont = DEFAULT_BASE_FONT;
    private Font baseBoldFont = DEFAULT_BASE_BOLD_FONT;
    private Font baseItalicFont = DEFAULT_BASE_ITALIC_FONT;
    private Font baseSmallFont = DEFAULT_BASE_SMALL_FONT;
    private Font baseLabelFont = DEFAULT_BASE_LABEL_FONT;
    private Font baseBigBoldFont = DEFAULT_BASE_BIG_BOLD_FONT;

    public static final double DEFAULT_BOND_SPACING = 0.18;
    public static final double DEFAULT_WIRE_THICKNESS = 0.064;
    public static final double DEFAULT_STICK_THICKNESS = 0.1;
    public static final double DEFAULT_BALL_RADIUS = 0.5;
    /**
     * Equal to the 0x40 value of the color scheme bits (mask 0xc0) that getColor maps to element
     * colors.
     */
    public static final int DEFAULT_COLOR_SCHEME = 0x40;

    /**
     * Fog levels on a 0 to 100 scale; fogFactor starts at MEDIUM_FOG, and
     * setDepthCueEnabled(false) drops it to 0.
     */
    public static final int NO_FOG = 0;
    public static final int WEAK_FOG = 33;
    public static final int MEDIUM_FOG = 66;
    public static final int STRONG_FOG = 100;

    /**
     * First index 0 holds the palette for dark backgrounds and 1 for light ones, chosen by
     * ColorCollection.isLight; starts out as the shared static ALL_ATOMSET_COLORS array until
     * setAtomSetColor copies it.
     */
    Color[/* dark, bright */][] atomSetColors;
    /**
     * Written only through setExtraLabelSetColors; the index must be below 64.
     */
    private Color[] extraLabelSetColors = new Color[64];
    Color[/* dark, bright */][] bondSetColors;
    /**
     * Cache of color collections keyed by background color, filled by reuseColorCollection and
     * emptied by freeColorCollection once a collection has no registered painters.
     */
    Map<Color, ColorCollection> colorCollectionMap;
    private Color multipageMarginColor;

    private boolean errorVisible = false;
    private boolean valenceErrorVisible = true;

    /**
     * Per-set font overrides; a null entry means no override, and getAtomSetFont then returns that
     * null.
     */
    private Font[] atomSetFonts;
    /**
     * Per-set line thicknesses; 0.0 means unset, which getBondSetLineThickness treats as "use the
     * document value or this entry".
     */
    private double[] bondSetLineThickness;

    private boolean valenceErrorVisibleInView = false;
    /**
     * Scratch storage for painters in this package, so they can reuse objects instead of
     * allocating them per call.
     */
    List<MolAtom> tmpAttachpts = new ArrayList<MolAtom>();
    DPoint3[] tmpPoints = new DPoint3[5];
    double[] tmpBondWeights = new double[3];

    /**
     * Builds a fresh palette state: 64 empty font and thickness slots, five preallocated scratch
     * points, the shared default atom and bond color palettes, a light gray margin color and an
     * empty color collection cache.
     */
    public MolPainterCommon() {
        // Set default fonts:
        this.atomSetFonts = new Font[64];
        bondSetLineThickness = new double[64];

        for (int i = 0; i < tmpPoints.length; i++) {
            tmpPoints[i] = new DPoint3();
        }

        // Set default atom set colors:
        this.atomSetColors = ColorCollection.ALL_ATOMSET_COLORS;
        this.bondSetColors = ColorCollection.ALL_BONDSET_COLORS;

        multipageMarginColor = Color.lightGray;

        colorCollectionMap = new HashMap<Color, ColorCollection>();
    }

    /**
     * Copies another instance's settings so the copy's palettes can change independently.
     */
    public MolPainterCommon(MolPainterCommon common) {
        baseFont = common.baseFont;
        baseBoldFont = common.baseBoldFont;
        baseItalicFont = common.baseItalicFont;
        baseSmallFont = common.baseSmallFont;
        baseLabelFont = common.baseLabelFont;
        baseBigBoldFont = common.baseBigBoldFont;

        // The new font array has the source's length but starts with every entry null; only the
        // thickness values are copied into it below.
        atomSetFonts = new Font[common.atomSetFonts.length];
        bondSetLineThickness = new double[common.bondSetLineThickness.length];

        System.arraycopy(common.bondSetLineThickness, 0, bondSetLineThickness, 0, common.bondSetLineThickness.length);

        // Each inner color array is copied, so the copy never aliases the source's palettes, even
        // when the source still points at the shared static defaults.
        atomSetColors = new Color[common.atomSetColors.length][];
        for (int i = 0; i < common.atomSetColors.length; ++i) {
            atomSetColors[i] = new Color[common.atomSetColors[i].length];
            System.arraycopy(common.atomSetColors[i], 0, atomSetColors[i], 0, common.atomSetColors[i].length);
        }

        bondSetColors = new Color[common.bondSetColors.length][];
        for (int i = 0; i < common.bondSetColors.length; ++i) {
            bondSetColors[i] = new Color[common.bondSetColors[i].length];
            System.arraycopy(common.bondSetColors[i], 0, bondSetColors[i], 0, common.bondSetColors[i].length);
        }

        // Relies on the field initializer having already created the five-element tmpPoints array;
        // each point is copied into a new DPoint3.
        for (int i = 0; i < common.tmpPoints.length; i++) {
            tmpPoints[i] = new DPoint3(common.tmpPoints[i]);
        }

        multipageMarginColor = common.multipageMarginColor;

        // Only the map is new; its ColorCollection values are the same instances as in the source,
        // so register and unregister counts are shared between both objects.
        colorCollectionMap = new HashMap<Color, ColorCollection>();
        for (Color key : common.colorCollectionMap.keySet()) {
            ColorCollection value = common.colorCollectionMap.get(key);
            colorCollectionMap.put(key, value);
        }
    }

    @Override
    public Object clone() {
        // Delegates to the copy constructor, so clone gets the same per-array copying rules.
        return new MolPainterCommon(this);
    }

    /**
     * Returns null when the document marks the set with color mode 2, which lets getColor fall
     * through to the color scheme. Otherwise a document color wins, and failing that the palette
     * entry for a light (index 1) or dark (index 0) background is used, with setSeq wrapped by the
     * palette length. setSeq must not be negative, or the remainder is negative and indexing
     * fails.
     */
    public Color getAtomSetColor(int setSeq, MDocument doc, ColorCollection colorCollection) {
        // For atoms and bonds, use color picker document or the MDocument's
        // color:
        Color c = null;

        if (doc != null) {
            if (doc.getAtomSetColorMode(setSeq) == 2) {
                return null;
            }
            c = doc.getAtomSetColor(setSeq);
        }
        int bArr = colorCollection.isLight() ? 1 : 0;

        return c != null ? c
                : atomSetColors[bArr][setSeq % atomSetColors[bArr].length];
    }

    /**
     * A document font for the set takes priority and is converted to an AWT font; otherwise the
     * palette is used modulo its length, e.g. setSeq 70 with 64 slots reads slot 6.
     */
    public Font getAtomSetFont(int setSeq, MDocument doc) {
        MFont f = null;

        if (doc != null) {
            f = doc.getAtomSetFont(setSeq);
        }
        return f != null ? f.getAWTFont() : atomSetFonts[setSeq % atomSetFonts.length];
    }

    /**
     * Writes into a new copy of the array and swaps it in, so any caller still holding the earlier
     * array keeps its old contents; i must be in 0..63.
     */
    public synchronized void setAtomSetFont(int i, Font font) {
        Font tfonts[] = atomSetFonts;
        Font nfonts[] = new Font[tfonts.length];
        System.arraycopy(tfonts, 0, nfonts, 0, nfonts.length);
        atomSetFonts = nfonts;
        atomSetFonts[i] = font;
    }

    /**
     * A nonzero document thickness wins; a document value of exactly 0.0 falls back to this
     * object's palette, where 0.0 is also the unset value.
     */
    public double getBondSetLineThickness(int setSeq, MDocument doc) {
        double t = 0.0;

        if (doc != null) {
            t = doc.getBondSetThickness(setSeq);
        }
        return t != 0.0 ? t : bondSetLineThickness[setSeq % bondSetLineThickness.length];
    }

    /**
     * Same copy-then-swap as setAtomSetFont, done under this object's lock.
     */
    public synchronized void setBondSetLineThickness(int i, double thickness) {
        double tthickness[] = bondSetLineThickness;
        double nthickness[] = new double[tthickness.length];
        System.arraycopy(tthickness, 0, nthickness, 0, nthickness.length);
        bondSetLineThickness = nthickness;
        bondSetLineThickness[i] = thickness;
    }

    /**
     * Returns whether the stored color differs from the new one in either the dark or light
     * palette, and then stores the same color in both, so a per-set color no longer depends on the
     * background. The first write copies the shared default palette into a private two-row array.
     */
    public boolean setAtomSetColor(int i, Color color) {
        if (atomSetColors == ColorCollection.ALL_ATOMSET_COLORS) {
            int Length = bondSetColors[0].length;
            Color[][] newc = new Color[2][Length];

            System.arraycopy(atomSetColors[0], 0, newc[0], 0, Length);
            System.arraycopy(atomSetColors[1], 0, newc[1], 0, Length);
            atomSetColors = newc;
        }

        boolean isChanged = isChanged(atomSetColors, color, i);

        atomSetColors[0][i] = color;
        atomSetColors[1][i] = color;
        return isChanged;
    }

    /**
     * Null-aware comparison: a null entry counts as changed only when the new color is non-null,
     * otherwise Color.equals decides; the dark row is tested first and the light row only if the
     * dark one is unchanged.
     */
    private boolean isChanged(Color[][] colors, Color color, int i) {
        boolean isChanged = colors[0][i] == null ? color != null
                : !colors[0][i].equals(color);

        isChanged = isChanged
                || (colors[1][i] == null ? color != null : !colors[1][i].equals(color));
        return isChanged;
    }

    /**
     * Same copy-on-first-write and dual-row store as setAtomSetColor, for the bond palette.
     */
    public boolean setBondSetColor(int i, Color color) {
        if (bondSetColors == ColorCollection.ALL_BONDSET_COLORS) {
            int length = bondSetColors[0].length;
            Color[][] newc = new Color[2][length];
            System.arraycopy(bondSetColors[0], 0, newc[0], 0, newc[0].length);
            System.arraycopy(bondSetColors[1], 0, newc[1], 0, newc[0].length);
            bondSetColors = newc;
        }
        boolean isChanged = isChanged(bondSetColors, color, i);

        bondSetColors[0][i] = color;
        bondSetColors[1][i] = color;
        return isChanged;
    }

    /**
     * Mirrors getAtomSetColor for bonds: mode 2 gives null, then the document color, then the
     * background-specific palette entry at setSeq modulo its length.
     */
    public Color getBondSetColor(int setSeq, MDocument doc, ColorCollection cc) {
        // For atoms and bonds, use color picker document or the MDocument's
        // color:
        Color c = null;

        if (doc != null) {
            if (doc.getBondSetColorMode(setSeq) == 2) {
                return null;
            }
            c = doc.getBondSetColor(setSeq);
        }

        int bArr = cc.isLight() ? 1 : 0;
        return c != null ? c : bondSetColors[bArr][setSeq % bondSetColors[bArr].length];
    }

    /**
     * Stores without bounds checking beyond the array's own, so i must be in 0..63.
     */
    public synchronized void setExtraLabelSetColors(int i, Color color) {
        extraLabelSetColors[i] = color;
    }

    /**
     * With a null atom, returns the first element color. When set coloring is on, a non-null set
     * color is returned first. Otherwise the scheme bits choose: 0x40 gives the element color by
     * atomic number, 0x80 the residue-type color and 0xc0 the residue-sequence color. A scheme
     * value of 0 reaches the final return and also yields the first element color.
     */
    public Color getColor(MolAtom atom, MDocument doc, ColorCollection colorCollection) {
        Color c;

        if (atom == null) {
            return colorCollection.elemColors[0];
        } else if (isSetColoringEnabled()) {
            // For atoms and bonds, use color picker document or the MDocument's
            // color:
            c = getAtomSetColor(atom.getSetSeq(), doc, colorCollection);
            if (c != null) {
                return c;
            }
        }

        switch (dispopts & 0xc0) {
        case 0x40:
            return colorCollection.getElemColor(atom.getAtno());
        case 0x80:
            return colorCollection.getResidueTypeColor(atom.getResidueType());
        case 0xc0:
            return colorCollection.getResidueSeqColor(atom.getResidueSeq());
        }
        return colorCollection.elemColors[0];
    }

    /**
     * Turns the resolved atom color into the collection's shade set for that color.
     */
    public Shades getShades(MolAtom atom, MDocument doc, ColorCollection colorCollection) {
        return colorCollection.getShades(getColor(atom, doc, colorCollection));
    }

    /**
     * A bond with a non-null set color is shaded with that color; otherwise a null bond uses the
     * first element color, and any other bond takes the shades of its first atom.
     */
    public Shades getShades(MolBond bond, MDocument doc, ColorCollection colorCollection) {
        // For atoms and bonds, use color picker document or the MDocument's
        // color:
        Color c;

        if (bond != null && isSetColoringEnabled()) {
            c = getBondSetColor(bond.getSetSeq(), doc, colorCollection);
            if (c != null) {
                return colorCollection.getShades(c);
            }
        }

        if (bond == null) {
            return colorCollection.getShades(colorCollection.elemColors[0]);
        }
        return getShades(bond.getAtom1(), doc, colorCollection);
    }

    /**
     * Writes this object's palette colors into the molecule's document for every set whose color
     * mode is still 0, leaving sets with another mode alone. A molecule without a document and
     * without atom or bond sets is skipped; one with sets gets a new MDocument. The background
     * picks the light or dark palette row, and masking with 0xffffff keeps only the red, green and
     * blue bytes, dropping alpha.
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color bg) {
        MDocument doc = mol.getDocument();

        if (doc == null) {
            if (!(mol.hasAtomSet() || mol.hasBondSet())) {
                return;
            }
            doc = new MDocument(mol);
        }
        final int bArr = ColorCollection.isLight(bg) ? 1 : 0;

        for (int i = 0; i < atomSetColors[bArr].length; ++i) {
            Color c = atomSetColors[bArr][i];
            int mode = doc.getAtomSetColorMode(i);

            if ((c != null) && (mode == 0)) {
                doc.setAtomSetRGB(i, c.getRGB() & 0xffffff);
            }
        }

        for (int i = 0; i < bondSetColors[bArr].length; ++i) {
            Color c = bondSetColors[bArr][i];
            int mode = doc.getBondSetColorMode(i);

            if ((c != null) && (mode == 0)) {
                doc.setBondSetRGB(i, c.getRGB() & 0xffffff);
            }
        }
    }

    /**
     * Returns the raw rendering bits (mask 0xe0000) still shifted left by 17, not the style index.
     */
    public int getRenderingStyle() {
        return dispopts & 0xe0000;
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public void setErrorVisible(boolean errorVisible) {
        this.errorVisible = errorVisible;
    }

    private boolean onButton = false;

    public void setOnButton(boolean onButton) {
        this.onButton = onButton;
    }

    public boolean isOnButton() {
        return onButton;
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    /**
     * Only the family of the given font is kept; style and size come from the fixed 12, 10 and 18
     * point sizes.
     */
    public void setBaseFont(Font font) {
        String fontName = font.getFamily();

        this.baseFont = new Font(fontName, Font.PLAIN, 12);
        this.baseBoldFont = new Font(fontName, Font.BOLD, 12);
        this.baseItalicFont = new Font(fontName, Font.ITALIC, 12);
        this.baseSmallFont = new Font(fontName, Font.PLAIN, 10);
        this.baseLabelFont = new Font(fontName, Font.PLAIN, 10);
        this.baseBigBoldFont = new Font(fontName, Font.BOLD, 18);
    }

    /**
     * With scaledFonts true this is the fixed-size variant. Otherwise the given size is the base,
     * the small and label fonts are size / 1.3 truncated, and the big bold font is size * 1.5
     * truncated; e.g. size 20 gives 15 and 30.
     */
    public void setBaseFont(Font font, boolean scaledFonts) {
        if (scaledFonts) {
            setBaseFont(font);
        } else {
            String fontName = font.getFamily();
            int fontStyle = font.getStyle();
            int fontSize = font.getSize();

            this.baseFont = new Font(fontName, fontStyle, fontSize);
            this.baseBoldFont = new Font(fontName, Font.BOLD, fontSize);
            this.baseItalicFont = new Font(fontName, Font.ITALIC, fontSize);
            this.baseSmallFont = new Font(fontName, fontStyle, (int) (fontSize / 1.3));
            this.baseLabelFont = new Font(fontName, fontStyle, (int) (fontSize / 1.3));
            this.baseBigBoldFont = new Font(fontName, Font.BOLD, (int) (fontSize * 1.5));
        }
    }

    public Font getBaseFont() {
        return baseFont;
    }

    public Font getBaseBoldFont() {
        return baseBoldFont;
    }

    public Font getBaseItalicFont() {
        return baseItalicFont;
    }

    public Font getBaseSmallFont() {
        return baseSmallFont;
    }

    public Font getBaseLabelFont() {
        return baseLabelFont;
    }

    public Font getBaseBigBoldFont() {
        return baseBigBoldFont;
    }

    public void setBondSpacing(double bondSpacing) {
        this.bondSpacing = bondSpacing;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double wireThickness) {
        this.wireThickness = wireThickness;
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double stickThickness) {
        this.stickThickness = stickThickness;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double ballRadius) {
        this.ballRadius = ballRadius;
    }

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int dispopts) {
        this.dispopts = dispopts;
    }

    /**
     * Replaces only the bits in mask with the matching bits of opt: with opt 0x80 and mask 0xc0,
     * bits 6 and 7 are cleared and then 0x80 is set.
     */
    @SuppressWarnings("boxing")
    public synchronized void setDispopts(int opt, int mask) {
        setDispopts(dispopts & ~mask | (opt & mask));
    }

    public int getDispoptsExt() {
        return dispoptsExt;
    }

    public void setDispoptsExt(int dispoptsExt) {
        this.dispoptsExt = dispoptsExt;
    }

    @SuppressWarnings("boxing")
    public void setDispoptsExt(int opt, int mask) {
        // Java gives & higher precedence than |, so this parses as (dispoptsExt & ~mask) | (opt &
        // mask), the same masked replace as setDispopts, but without locking.
        setDispoptsExt(dispoptsExt & ~mask | opt & mask);
    }

    public boolean isAtomSymbolsVisible3D() {
        return (dispopts & 0x400) != 0;
    }

    public boolean isImplicitHEnabled() {
        // True for rendering indexes 0 to 2, since index 2 shifted by 17 is exactly 0x40000.
        return (dispopts & 0xe0000) <= 0x40000;
    }

    public boolean isImplicitHEnabledWhenCarbon() {
        // True when the carbon visibility field (bits 28 and 29) holds any nonzero index.
        return (dispopts & 0x30000000) > 0;
    }

    public boolean isExplicitHVisible() {
        return (dispopts & 4) == 4;
    }

    public boolean isAtomVisible(MolAtom atom) {
        // Every non-hydrogen atom is visible; hydrogens (atomic number 1) only when bit 4 is set.
        return (dispopts & 4) != 0 || atom.getAtno() != 1;
    }

    public boolean isBondVisible(MolBond bond) {
        // A bond is hidden only when explicit hydrogens are off and at least one of its atoms is a
        // hydrogen.
        return (dispopts & 4) != 0
                || (bond.getAtom1().getAtno() != 1 && bond.getAtom2().getAtno() != 1);
    }

    public String getImplicitH() {
        // The implicit hydrogen level is the index in bits 0 and 1, unshifted.
        return IMPLICITH_LEVELS[(dispopts & 3)];
    }

    /**
     * The name is translated before taking the lock, so an unknown name throws without touching
     * dispopts.
     */
    public void setImplicitH(String str) {
        int flag = getImplicitHFlagsOf(str);

        synchronized (this) {
            dispopts = (dispopts & ~3) | flag;
        }
    }

    public String getColorScheme() {
        // Bits 6 and 7 hold the scheme index; e.g. 0x80 shifted right by 6 gives 2.
        return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
    }

    public void setColorScheme(String str) {
        // A name found in COLOR_SCHEMES stores its index shifted by 6, e.g. index 2 becomes 0x80.
        // The extra name "atomset" clears the scheme bits and turns on set coloring (0x100), and
        // any other name throws IllegalArgumentException.
        for (int i = COLOR_SCHEMES.length - 1; i >= 0; --i) {
            if (str.equals(COLOR_SCHEMES[i])) {
                synchronized (this) {
                    dispopts = (dispopts & ~0xc0) | (i << 6);
                }
                return;
            }
        }

        if (str.equals("atomset")) { //$NON-NLS-1$
            dispopts = (dispopts & ~0xc0)
                    | 0x100;
            return;
        }
        throw new IllegalArgumentException("setColorScheme(\"" + str
                + "\"): bad argument");
    }

    public boolean isSetColoringEnabled() {
        return (dispopts & 0x100) != 0;
    }

    public synchronized void setSetColoringEnabled(boolean b) {
        if (b) {
            dispopts |= 0x100;
        } else {
            dispopts &= ~0x100;
        }
    }

    public boolean isAbsLabelVisible() {
        return (dispopts & 0x2000000) != 0;
    }

    public synchronized void setAbsLabelVisible(boolean b) {
        if (b) {
            dispopts |= 0x2000000;
        } else {
            // 0xffffffff is -1 as an int, and -1 - x equals ~x, so this subtraction clears just
            // that one bit.
            dispopts &= 0xffffffff - 0x2000000;
        }
    }

    public boolean isRLogicVisible() {
        return (dispoptsExt & 0x10) != 0;
    }

    public synchronized void setRLogicVisible(boolean b) {
        if (b) {
            dispoptsExt |= 0x10;
        } else {
            dispoptsExt &= 0xffffffff - 0x10;
        }
    }

    /** Gets the name of the rendering style. */
    public String getRendering() {
        // Shifts the 3-bit rendering field down by 17 to index RENDERING_STYLES.
        return RENDERING_STYLES[(dispopts & 0xe0000) >> 17];
    }

    public void setRendering(String str) {
        int flag = getRenderingFlagsOf(str);

        synchronized (this) {
            dispopts = (dispopts & ~0xe0000) | flag;
        }
    }

    public int getDispQuality() {
        // Reads the single quality bit 23, so the result is 0 or 1.
        final int level = (dispopts & 0x800000) >> 23;

        return level;
    }

    public synchronized void setDispQuality(int level) {
        // level is shifted without masking, so only 0 or 1 keep the other bits of dispopts
        // unchanged.
        dispopts = (dispopts & ~0x800000) | (level << 23);
    }

    public synchronized String getDownWedge() {
        return DOWNWEDGE_MODES[(dispopts & 0x100000) >> 20];
    }

    public void setDownWedge(String str) {
        // Searches from the last mode down and stops at index 0 without testing it, so an unknown
        // name selects mode 0 rather than throwing.
        int i = DOWNWEDGE_MODES.length - 1;

        while (i > 0 && !str.equals(DOWNWEDGE_MODES[i])) {
            --i;
        }
        synchronized (this) {
            dispopts = (dispopts & ~0x100000)
                    | (i << 20);
        }
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean b) {
        valenceErrorVisible = b;
    }

    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisibleInView;
    }

    public void setValenceErrorVisibleInView(boolean b) {
        valenceErrorVisibleInView = b;
    }

    public boolean isAtomNumbersVisible() {
        return (dispopts & 0x800) != 0;
    }

    public synchronized void setAtomNumbersVisible(boolean b) {
        // Uses the same -1 minus mask trick as setAbsLabelVisible to clear bit 0x800.
        dispopts = b ? dispopts | 0x800 : dispopts & 0xffffffff - 0x800;
    }

    public boolean isAtomPropertiesVisible() {
        return (dispoptsExt & 8) != 0;
    }

    public synchronized void setAtomPropertiesVisible(boolean b) {
        dispoptsExt = b ? dispoptsExt | 8 : dispoptsExt & 0xffffffff
                - 8;
    }

    public boolean isAtomMappingVisible() {
        return (dispopts & 0x1000) != 0;
    }

    public synchronized void setAtomMappingVisible(boolean b) {
        dispopts = b ? dispopts | 0x1000 : dispopts & 0xffffffff - 0x1000;
    }

    public boolean areLonePairsVisible() {
        return (dispopts & 0x1000000) != 0;
    }

    public synchronized void setLonePairsVisible(boolean b) {
        dispopts = b ? dispopts | 0x1000000 : dispopts
                & 0xffffffff - 0x1000000;
    }

    public boolean areLonePairsAutoCalc() {
        return (dispopts & 0x8000000) != 0;
    }

    public synchronized void setLonePairsAutoCalc(boolean b) {
        dispopts = b ? dispopts | 0x8000000 : dispopts
                & 0xffffffff - 0x8000000;
    }

    public boolean isGrinvVisible() {
        return (dispopts & 0x200) != 0;
    }

    public synchronized void setGrinvVisible(boolean b) {
        dispopts = b ? dispopts | 0x200 : dispopts & 0xffffffff - 0x200;
    }

    public String getAnyBond() {
        // Bits 21 and 22 hold the index, matching the shift used by getAnyBondFlagsOf.
        return ANYBOND_STYLES[(dispopts & 0x600000) >> 21];
    }

    public void setAnyBond(String str) {
        int flag = getAnyBondFlagsOf(str);

        synchronized (this) {
            dispopts = (dispopts & ~0x600000) | flag;
        }
    }

    public String getCarbonVisibility() {
        return CARBON_VIS_STYLES[(dispopts & 0x30000000) >> 28];
    }

    public void setCarbonVisibility(String str) {
        int flag = getCarbonVisibilityFlagsOf(str);

        synchronized (this) {
            dispopts = (dispopts & ~0x30000000) | flag;
        }
    }

    public boolean isSetVisible(int set) {
        // Set n is visible when bit n of invisibleSets is clear; e.g. set 3 tests the mask 8.
        return (invisibleSets & (1 << set)) == 0;
    }

    public int getChiralitySupport() {
        // Chirality support is a two-bit level in bits 14 and 15; setChiralitySupport shifts its
        // level without masking, so it should stay within 0..3.
        return (dispopts & 0xc000) >> 14;
    }

    public synchronized void setChiralitySupport(int level) {
        dispopts = (dispopts & ~0xc000) | (level << 14);
    }

    public boolean isEzVisible() {
        return (dispopts & 0x10000) != 0;
    }

    public boolean isRgDefinitionVisible() {
        return (dispopts & 0x4000000) != 0;
    }

    public boolean areAttachmentPointsVisible() {
        return attachmentPointsVisible;
    }

    public void setAttachmentPointsVisible(boolean attachmentPointsVisible) {
        this.attachmentPointsVisible = attachmentPointsVisible;
    }

    /** Sort coordinates by z value. */
    synchronized void zsort(MoleculeGraph g, DPoint3[] temp, int N, Object[] weight,
            CTransform3D tr3d) {
        if (threedim == null) {
            threedim = (MarvinModule) MarvinModule.load("Threedim", null); //$NON-NLS-1$
        }

        Object[] newparam = new Object[5];

        newparam[0] = g;
        newparam[1] = temp;
        newparam[2] = new Integer(N);
        newparam[3] = weight;
        newparam[4] = tr3d;
        threedim.modfunc(newparam);
    }

    public void setAntialiasing(Graphics2D g2d, boolean antialias) {
        // Antialiasing is switched on only when the caller asks for it and the display quality bit
        // 23 is set; otherwise it is switched off.
        GraphicsUtil.setAntialias(g2d, (antialias & ((dispopts & 0x800000) >> 23 > 0)));
    }

    /** Returns the flags of the given implicit hydrogen level name. */
    public static int getImplicitHFlagsOf(String str)
            throws IllegalArgumentException {
        int j;
        String[] strg = IMPLICITH_LEVELS;

        for (j = 0; j < strg.length; ++j) {
            if (strg[j].equals(str)) {
                return j;
            }
        }
        throw new IllegalArgumentException("Illegal implicitH argument \"" + str
                + "\"");
    }

    /**
     * Returns the matching index already shifted to bits 21 and 22, ready to OR into dispopts.
     */
    public static int getAnyBondFlagsOf(String str) throws IllegalArgumentException {
        String ANYBOND_STRINGS[] = ANYBOND_STYLES;

        for (int j = 0; j < ANYBOND_STRINGS.length; ++j) {
            if (ANYBOND_STRINGS[j].equals(str)) {
                return j << 21;
            }
        }
        throw new IllegalArgumentException("Illegal anyBond style \"" + str + "\"");
    }

    public static int getCarbonVisibilityFlagsOf(String str)
            throws IllegalArgumentException {
        String CARBON_VIS_STRINGS[] = CARBON_VIS_STYLES;
        int j = 0;

        // Linear search that leaves j equal to the array length when nothing matches, which
        // triggers the exception below.
        while (j < CARBON_VIS_STRINGS.length && !CARBON_VIS_STRINGS[j].equals(str)) {
            ++j;
        }

        if (j < CARBON_VIS_STRINGS.length) {
            return j << 28;
        }
        throw new IllegalArgumentException("Illegal carbonVisibility style \"" + str
                + "\"");
    }

    /**
     * Returns the (internal stored) rendering flags of the
     * <code>renderingStyle</code> string.
     */
    public static int getRenderingFlagsOf(String renderingStyle)
            throws IllegalArgumentException {
        // Searches from the last style down and returns the index shifted by 17, e.g. index 2
        // gives 0x40000.
        for (int i = RENDERING_STYLES.length - 1; i >= 0; --i) {
            if (renderingStyle.equals(RENDERING_STYLES[i])) {
                return i << 17;
            }
        }
        throw new IllegalArgumentException("Illegal rendering mode \""
                + renderingStyle + "\"");
    }

    /**
     * Accepts any object; a non-matching value yields 0, and masking with 0x100000 keeps only the
     * bit for index 1.
     */
    public static int getDownWedgeOption(Object downWedgeMode) {
        for (int i = 0; i < DOWNWEDGE_MODES.length; ++i) {
            if (DOWNWEDGE_MODES[i].equals(downWedgeMode)) {
                return ((i << 20) & 0x100000);
            }
        }
        return 0;
    }

    /**
     * Unlike the setters, this clears the font and thickness arrays in place. It also points the
     * color palettes back at the shared static defaults, so the next per-set color change copies
     * them again.
     */
    public void clearSetPalette() {
        // Set default atom fonts:
        for (int i = 0; i < atomSetFonts.length; ++i) {
            atomSetFonts[i] = null;
        }

        for (int i = 0; i < bondSetLineThickness.length; ++i) {
            bondSetLineThickness[i] = 0.0;
        }

        atomSetColors = ColorCollection.ALL_ATOMSET_COLORS;
        bondSetColors = ColorCollection.ALL_BONDSET_COLORS;
    }

    public Color getMultipageMarginColor() {
        return multipageMarginColor;
    }

    public void setMultipageMarginColor(Color multipageMarginColor) {
        this.multipageMarginColor = multipageMarginColor;
    }

    /**
     * Each call registers one more painter on the cached collection for this background, creating
     * it on first request; every call should be matched by one freeColorCollection.
     */
    ColorCollection reuseColorCollection(Color background) {
        ColorCollection cc = colorCollectionMap.get(background);

        if (cc == null) {
            cc = new ColorCollection(background);
            colorCollectionMap.put(background, cc);
        }
        cc.registerPainter();
        return cc;
    }

    /**
     * Drops the cache entry only after the last registered painter has unregistered, keyed by the
     * collection's own background color.
     */
    void freeColorCollection(ColorCollection mpCC) {
        mpCC.unregisterPainter();
        if (!mpCC.isUsed()) {
            colorCollectionMap.remove(mpCC.getBackground());
        }
    }

    /** Returns the flags of the given ligand order visibility style name. */
    public static int getLigandOrderVisibilityFlagsOf(String str)
            throws IllegalArgumentException {
        // Returns the bare index, since the ligand order field occupies bits 0 and 1 of
        // dispoptsExt.
        for (int j = 0; j < LIGAND_ORDER_STYLES.length; ++j) {
            if (LIGAND_ORDER_STYLES[j].equals(str)) {
                return j;
            }
        }
        throw new IllegalArgumentException(
                "Illegal ligandOrderVisibility style \"" + str + "\"");
    }

    public String getLigandOrderVisibility() {
        // The ligand order setting lives in dispoptsExt, not in dispopts.
        return LIGAND_ORDER_STYLES[(dispoptsExt & 3)];
    }

    public void setLigandOrderVisibility(String str) {
        int flag = getLigandOrderVisibilityFlagsOf(str);

        synchronized (this) {
            dispoptsExt = (dispoptsExt & ~3) | flag;
        }
    }

    public boolean isAutomaticFogEnabled() {
        return (dispoptsExt & 0x20) != 0;
    }

    public void setAutomaticFogEnabled(boolean b) {
        // Same -1 minus mask clear as the other setters, on bit 0x20 of dispoptsExt, without
        // locking.
        dispoptsExt = b ? dispoptsExt | 0x20 : dispoptsExt & 0xffffffff
                - 0x20;
    }

    public boolean isDepthCueEnabled() {
        // Reads the same 0x20 bit that isAutomaticFogEnabled reads.
        return (dispoptsExt & 0x20) != 0;
    }

    public void setDepthCueEnabled(boolean b) {
        // Turning depth cueing off also sets the fog factor to 0; turning it on leaves the current
        // fog factor unchanged.
        setAutomaticFogEnabled(b);
        if (!b) {
            setFogFactor(0);
        }
    }

    public int getFogFactor() {
        return fogFactor;
    }

    public void setFogFactor(int fogFactor) {
        this.fogFactor = fogFactor;
    }

    /**
     * Loaded lazily by zsort; transient, so it is not serialized.
     */
    private transient MarvinModule threedim = null;

    private double bondSpacing = DEFAULT_BOND_SPACING;
    private double ballRadius = DEFAULT_BALL_RADIUS;
    private double wireThickness = DEFAULT_WIRE_THICKNESS;
    private double stickThickness = DEFAULT_STICK_THICKNESS;

    private int fogFactor = MEDIUM_FOG;
    /**
     * Starting value of the packed display flags that every mask-based getter and setter above
     * reads and updates.
     */
    private int dispopts = 276824406;
    /**
     * Extended flags start at 0, so ligand order index 0 is selected and R-logic, atom properties
     * and automatic fog are off.
     */
    private int dispoptsExt = 0;
    /**
     * One bit per set number; a set bit hides that set in isSetVisible, and 0 keeps all sets
     * visible.
     */
    public long invisibleSets = 0L;

    /**
     * Visibility of attachment points.
     */
    private boolean attachmentPointsVisible = true;
}
