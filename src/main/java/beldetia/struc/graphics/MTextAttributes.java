package beldetia.struc.graphics;

import java.awt.Color;
import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

/**
 * Class representing a set of text attributes.
 */
public class MTextAttributes implements Externalizable {

	private static final long serialVersionUID = 6561552003080652755L;
	/**
	 * The default state can be used to indicate that no attributes are set.
	 */
	public static final MTextAttributes DEFAULT = new MTextAttributes(
			                                          0, 0, null, null, 1, 0, 0);

	public static final int A_SUBLEVEL    = 1<<0;
	public static final int A_FOREGROUND  = 1<<1;
	public static final int A_FONT        = 1<<2;
	public static final int A_FONTFAMILY  = 1<<3;
	public static final int A_FONTSIZE    = 1<<4;
	/**
	 * A_FONT_BITS groups every bit that describes the base font; clearing it, as "font=DEFAULT"
	 * does, drops family, size, bold and italic together.
	 */
	public static final int A_BOLD        = 1<<5;
	public static final int A_ITALIC      = 1<<6;
	public static final int A_FONT_BITS   = A_FONT | A_FONTFAMILY | A_FONTSIZE | A_BOLD | A_ITALIC;
	public static final int A_SCALE       = 1<<7;
	public static final int A_DX          = 1<<8;
	public static final int A_DY          = 1<<9;
	/**
	 * A_ALL covers bits 0 to 9, that is 1023, so it must grow whenever a new attribute bit is
	 * added above A_DY.
	 */
	public static final int A_ALL         = (1<<10)-1;

	public static final double DEFAULT_SUPERSCRIPT_SCALE = 0.7;
	public static final double DEFAULT_SUPERSCRIPT_DELTAY = 0.6;
	public static final int    DEFAULT_SUPERSCRIPT_SUBLEVEL = 1;

	// settings specified by set bits
	private int setBits = 0; // initially set nothing

	private byte     subLevel = 0;                // SubLevel
	private Color    foregroundColor = null;      // Foreground color
	private MFont    baseFont = null;             // all
	private double   fontScale = 1;               // FontScale
	private double   deltaX = 0;                  // DeltaX
	private double   deltaY = 0;                  // DeltaY

	public MTextAttributes(int setBits, int subLevel, Color foreground,
			MFont baseFont, double scale, double dx, double dy) {
		this.setBits = setBits;
		this.subLevel = (byte) subLevel;
		this.foregroundColor = foreground;
		this.baseFont = baseFont;
		this.fontScale = scale;
		this.deltaX = dx;
		this.deltaY = dy;
	}

	private MTextAttributes(String props,
			                MFont baseFont, MFontCreator resMgr,
			                MTextAttributes defaultState)
	                     throws IllegalArgumentException {

		// valid format is: "{var1=value1,var2=value2,..,varn=valuen}"
		if (!(props.startsWith("{") && props.endsWith("}"))) {
			// A string without braces leaves every field at its initial value and setBits at 0, so
			// the result carries no attributes at all.
			return;
		}
		props = props.substring(1, props.length()-1);

		StringTokenizer tok = new StringTokenizer(props, ",");

		// the only case when a set bit is not set
		// because the decoded attributes do not have such
		// an attribute element
		setBits = defaultState.getSet();
		foregroundColor = defaultState.getForeground();
		subLevel  = defaultState.getSubLevel();
		fontScale = defaultState.getScale();
		deltaX    = defaultState.getDx();
		// When the default state has no base font the caller's baseFont supplies family, style and
		// size; if both are null this line throws a NullPointerException.
		MFont defbf = defaultState.getBaseFont(); if (defbf == null) {defbf=baseFont;}
		String family = defbf.getFamily();
		int    style  = defbf.getStyle();
		double size   = defbf.getSizeDouble();
		// note that deltaY is not taken from the default state

		while (tok.hasMoreTokens()) {

			String t = tok.nextToken();

			if (t.startsWith("subL=")) {
				// The "subL=" prefix is five characters long, so the rest is the level, e.g.
				// "subL=-1" gives subscript level -1; values outside -128..127 fail
				// Byte.parseByte.
				String param = t.substring(5);
				try {
					subLevel = Byte.parseByte(param);
					setBits  |= A_SUBLEVEL;
				}
				catch (NumberFormatException ex) {
					throw new IllegalArgumentException(
							"Cannot read " + param);
				}
			}
			else if (t.startsWith("fg=DEFAULT")) {
				foregroundColor = null;
				setBits &= ~A_FOREGROUND;
			}
			else if (t.startsWith("fg=#")) {
				String param = t.substring(4);
				int bgcolor=0;
				try {
					// The color is read as hex, e.g. "fg=#ff0000" gives 16711680, which new
					// Color(int) treats as red with full opacity.
					bgcolor = Integer.parseInt(param, 16);
				}
				catch (NumberFormatException ex) {
					throw new IllegalArgumentException(
							new StringBuilder("Cannot read font size: ").append(param).toString());
				}
				foregroundColor = new Color(bgcolor);
				setBits  |= A_FOREGROUND;
			}
			else if (t.startsWith("font=DEFAULT")) {
				// Resetting the font to zero values makes the check after the loop skip font
				// creation unless later tokens set family, style or size again.
				style = 0;
				size = 0.0;
				family = null;
				setBits &= ~A_FONT_BITS;
			}
			else if (t.startsWith("font=")) {
				family = t.substring(5);
				setBits |= A_FONTFAMILY;
			}
			else if (t.equals("bold")) {
				style |= Font.BOLD;
				setBits |= A_BOLD;
			}
			else if (t.equals("nobold")) {
				style &= ~Font.BOLD;
				setBits &= ~A_BOLD;
			}
			else if (t.equals("italic")) {
				style |= Font.ITALIC;
				setBits |= A_ITALIC;
			}
			else if (t.equals("noitalic")) {
				style &= ~Font.ITALIC;
				setBits &= ~A_ITALIC;
			}
			else if (t.startsWith("size=")) {
				try {
					size = Double.valueOf(t.substring(5)).doubleValue();
					setBits |= A_FONTSIZE;
				}
				catch (NumberFormatException ex) {
					throw new IllegalArgumentException("Cannot read " + t);
				}
			}
			else if (t.startsWith("scale=")) {
				try {
					fontScale = Double.valueOf(t.substring(6)).doubleValue();
					setBits |= A_SCALE;
				}
				catch (NumberFormatException ex) {
					throw new IllegalArgumentException("Cannot read " + t);
				}
			}
			else if (t.startsWith("dx=")) {
				String param = t.substring(3);
				try {
					deltaX = Double.valueOf(param).doubleValue();
					setBits |= A_DX;
				}
				catch (NumberFormatException ex) {
					throw new IllegalArgumentException("Cannot read " + param);
				}
			}
			else if (t.startsWith("dy=")) {
				String param = t.substring(3);
				try {
					deltaY = Double.valueOf(param).doubleValue();
					setBits |= A_DY;
				}
				catch (NumberFormatException ex) {
					throw new IllegalArgumentException("Cannot read " + param);
				}
			}
		}

		// the base font is only created if a font attribute is present
		if (family != null || style != Font.PLAIN || size != 0.0) {

			String basefontfamily = baseFont.getFamily();

			if (family == null) {
				family = basefontfamily;
			}
			// A size of zero means no size was given, so the caller's base font size fills it in;
			// a missing family is filled the same way.
			if (size == 0) {
				size = baseFont.getSizeDouble();
			}

			this.baseFont = resMgr.reuseFont(family, style, size);
		}
		// else baseFont stays null
	}

	/**
	 * Returns the set attributes.
	 */
	public int getSet() {
		return setBits;
	}
	/**
	 * Decodes the attribute properties and returns corresponding
	 * <code>MTextAttributes</code> instance.
	 */
	public MTextAttributes decode(String props, MFont baseFont, MFontCreator resMgr)
	                  throws IllegalArgumentException {

		return new MTextAttributes(props, baseFont, resMgr, this);
	}

	/**
	 * Returns subscript/superscript level of the attribute set.
	 * subLevel < 0 means subscript, whilst subLevel > 0 means
	 * superscript. In fact, the absolute value specifies the level
	 * of subscript or superscript.
	 */
	public byte getSubLevel() {
		return subLevel;
	}

	/**
	 * Returns the foreground color. A <code>null</code> foreground
	 * color means no change or the default color.
	 */
	public Color getForeground() {
		return foregroundColor;
	}

	/**
	 * Returns the base font. A <code>null</code> base font means
	 * no change or the default font.
	 */
	public MFont getBaseFont() {
		return baseFont;
	}

	/**
	 * Returns the base font family if the font or the font family is set,
	 * otherwise <code>null</code>.
	 */
	public String getFontFamily() {
		if ((setBits & (A_FONT|A_FONTFAMILY)) != 0 && baseFont != null) {
			return baseFont.getFamily();
		} else {
			return null;
		}
	}

	/**
	 * Returns the scaling factor of the base font size.
	 *
	 * @return the scaling factor.
	 */
	
	public double getScale() {
		return fontScale;
	}

	/**
	 * Returns the delta x specified for the character(s), meaning how much
	 * the specified character(s) is translated in x-direction
	 */
	public double getDx() {
		return deltaX;
	}

	/**
	 * Returns the delta y specified for the character(s), meaning how much
	 * the specified character(s) is translated in y-direction
	 */
	public double getDy() {
		return deltaY;
	}

	/**
	 * Returns true if the sub level, foreground color, base font, delta x
	 * and delta y all have their default values. The set bits and the
	 * scale are not checked.
	 */
	public boolean isDefault() {
		return subLevel == 0 && foregroundColor == null && baseFont == null && deltaX == 0 && deltaY == 0;
	}

	/**
	 * Check the <code>MFont</code> to see if it is the default font.
	 * @param defFont default font
	 * @return <code>true</code> if this font is the same
	 */
	public boolean isFontDefault(MFont defFont){
		return baseFont == null || this.equals(baseFont, defFont);
	}
	
	public boolean isFontRegular() {
		return baseFont == null || baseFont.getStyle() == Font.PLAIN;
	}
	
	/**
	 * Returns the string representation of the attributes, encoded
	 * without a default font and previous state.
	 * @see #encode
	 */
	public String toString() {
		return encode(null, null);
	}

	/**
	 * Returns the String representation of changes occurred between
	 * the specified state and <code>this</code>.
	 * String format of an attribute set is {attr1=val1,attr2=val2,...}.
	 */
	public String encode(MFont defaultBaseFont, MTextAttributes prevState) {

		Color foreground = getForeground();
		MFont basefont = getBaseFont();

		byte     prevSubLevel      = 0;
		Color    prevForeground    = null;
		MFont    prevBaseFont      = null;
		double   prevFontScale     = 1.0;
		double   prevDeltaX        = 0;

		if (prevState != null) {
			prevSubLevel      = prevState.getSubLevel();
			prevForeground    = prevState.getForeground();
			prevBaseFont      = prevState.getBaseFont();
			prevFontScale     = prevState.getScale();
			prevDeltaX        = prevState.getDx();
		}

		StringBuffer sb = new StringBuffer("{");
		boolean firsttoken = true;

		// subLevel
		if (getSubLevel() != prevSubLevel) {
			if (!firsttoken) sb.append(",");
			sb.append("subL=" + getSubLevel());
			firsttoken = false;
		}

		// Color
		if (!equals(foreground, prevForeground)) {

			if (!firsttoken) sb.append(",");
			if (foreground == null) {
				sb.append("fg=DEFAULT");
			} else {
				sb.append("fg=#");
				// zero-padded six digit hex value
				String colorstr = "00000"+Integer.toString(0xffffff&foreground.getRGB(), 16);
				sb.append(colorstr.substring(colorstr.length() - 6, colorstr.length()));
			}
			firsttoken = false;
		}
		// Basefont
		if (!equals(basefont, prevBaseFont)) {
			if (basefont == null) {
				if (!firsttoken) sb.append(",");
				sb.append("font=DEFAULT");
				firsttoken = false;
			}
			else {
				String prevFamily = null;
				int    prevStyle = 0;
				double prevSize = 0;
				if (prevBaseFont != null) {
					prevFamily = prevBaseFont.getFamily();
					prevStyle  = prevBaseFont.getStyle();
					prevSize   = prevBaseFont.getSizeDouble();
				} else if (defaultBaseFont != null) {
					prevFamily = defaultBaseFont.getFamily();
					prevStyle  = defaultBaseFont.getStyle();
					prevSize   = defaultBaseFont.getSizeDouble();
				}

				if (!equals(basefont.getFamily(), prevFamily)) {
					if (!firsttoken) sb.append(",");
					sb.append("font=");
					sb.append(basefont.getFamily());
					firsttoken = false;
				}
				int style = basefont.getStyle();
				// bold
				if (((style ^ prevStyle) & Font.BOLD) != 0) {
					if (!firsttoken) sb.append(",");
					sb.append((style & Font.BOLD) != 0 ? "bold" : "nobold");
					firsttoken = false;
				}
				// italic
				if (((style ^ prevStyle) & Font.ITALIC) != 0) {
					if (!firsttoken) sb.append(",");
					sb.append((style & Font.ITALIC) != 0 ? "italic" : "noitalic");
					firsttoken = false;
				}
				// size
				double size = basefont.getSizeDouble();
				if (size != prevSize) {
					if (!firsttoken) sb.append(",");
					sb.append("size=");
					sb.append(MFont.sizeToString(size));
					firsttoken = false;
				}
			}
		}
		// Scale
		if (getScale() != prevFontScale) {
			if (!firsttoken) sb.append(",");
			sb.append("scale=" + getScale());
			firsttoken = false;
		}
		// DeltaX
		if (getDx() != prevDeltaX) {
			if (!firsttoken) sb.append(",");
			sb.append("dx=" + getDx());
			firsttoken = false;
		}
		// DeltaY
		if (getDy() != 0) {
			if (!firsttoken) sb.append(",");
			sb.append("dy=" + getDy());
			firsttoken = false;
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * Checks whether the given attributes can directly follow this one.
	 * The base fonts are considered equal if one of them is
	 * <code>null</code> and the other state sets no font attribute.
	 *
	 * @param aCompState   The <code>MTextAttributes</code> object to compare
	 *                     to this object.
	 *
	 * @return  <code>true</code> if the given state is equivalent to this
	 *          object and has zero deltaY; <code>false</code> otherwise.
	 */
	public boolean equalsNext( MTextAttributes aCompState) {
		// basefont check

		boolean basefonteq = false;

		basefonteq = equals(baseFont, aCompState.baseFont);
		if (!basefonteq) {

			if (baseFont == null && aCompState.baseFont != null) {
				// A null base font counts as matching when the other state sets no font bits,
				// since neither then changes the font.
				basefonteq = (aCompState.setBits & A_FONT_BITS) == 0;
			}
			else if (baseFont != null && aCompState.baseFont == null) {
				basefonteq = (setBits & A_FONT_BITS) == 0;
			}
		}

		return subLevel == aCompState.subLevel &&
		  equals(foregroundColor, aCompState.foregroundColor) &&
		  basefonteq &&
		  fontScale == aCompState.fontScale &&
		  deltaX == aCompState.deltaX &&
		  // the following state must not be shifted vertically
		  aCompState.deltaY == 0;
	}

	/**
	 * <code>MTextAttributes</code> are equal if they have the same
	 * attribute values.
	 */
	public boolean equals(MTextAttributes aState) {

		return  aState == this ||
		  (aState != null &&
		   subLevel == aState.subLevel &&
		   this.equals(foregroundColor, aState.foregroundColor) &&
		   this.equals(baseFont, aState.baseFont) &&
		   fontScale == aState.fontScale &&
		   deltaX == aState.deltaX &&
		   deltaY == aState.deltaY);
	}

	public boolean equals(Object obj) {

		return obj == this ||
		  (obj instanceof MTextAttributes && equals((MTextAttributes) obj));
	}

	public boolean isCompatible( MTextAttributes prevastate , MTextAttributes prevcomp, MFont defFont) {

		int compset = prevastate.getSet();

		if ((compset & A_SUBLEVEL)   != 0) {
			if (prevcomp == null) {
				if (subLevel != prevastate.subLevel) {
					return false;
				}
			}
			else if (prevastate.subLevel != prevcomp.subLevel) {
				return false;
			}
		}
		if ((compset & A_FOREGROUND) != 0 &&
		  !equals(foregroundColor, prevastate.foregroundColor)) {

			return false;
		}
		if ((compset & A_FONT)    != 0 &&
		  !equals(this.baseFont, prevastate.baseFont)) {

			return false;
		}
		if ((compset & A_FONTFAMILY) != 0) {
			if (baseFont == null) {
				if (prevastate.baseFont != null &&
				  !haveEqualType(prevastate.baseFont, defFont)) {
					return false;
				}
			}
			else if (prevastate.baseFont != null) {
				if(!haveEqualType(baseFont, prevastate.baseFont)) {
					return false;
				}
			}
			else if (!haveEqualType(this.baseFont, defFont)) {
				return false;
			}
		}
		if ((compset & A_FONTSIZE)    != 0) {
			MFont basefont = prevastate.baseFont; if (basefont == null) {basefont = defFont;}
			if (baseFont == null && !haveEqualSize(basefont, defFont) ||
			  baseFont != null && !haveEqualSize(this.baseFont, basefont)) {
				return false;
			}
		}
		if ((compset & A_BOLD)    != 0) {
			int basestyle = prevastate.baseFont != null ? prevastate.baseFont.getStyle() : 0;
			if (baseFont == null && (basestyle & Font.BOLD) != 0 ||
			  baseFont != null && baseFont.isBold() != ((basestyle & Font.BOLD) != 0)) {
				return false;
			}
		}
		if ((compset & A_ITALIC)    != 0) {
			int basestyle = prevastate.baseFont != null ? prevastate.baseFont.getStyle() : 0;
			if (baseFont == null && (basestyle & Font.ITALIC) != 0 ||
			  baseFont != null && baseFont.isItalic() != ((basestyle & Font.ITALIC) != 0)) {
				return false;
			}
		}
		if ((compset & A_SCALE)   != 0 && fontScale != prevastate.fontScale) {
			return false;
		}

		if ((compset & A_DX)  != 0 && deltaX  != prevastate.deltaX) {
			return false;
		}
		if ((compset & A_DY) != 0 && deltaY != prevastate.deltaY) {
			return false;
		}
		return true;
	}

	/**
	 * Returns attributes holding what this state and the given state have
	 * in common. Set bits of attributes that differ are cleared.
	 */
	public MTextAttributes getCompatibleAttributes(MTextAttributes aState, MFont defFont,
			           MFontCreator resolver, int warnTypes) {

		byte        lSubLevel = 0;
		Color lColor = null;
		MFont  lBaseFont = null;
		// to be set because no default value
		double      lFontScale = 0.0;
		double      lDeltaX = 0.0;
		double      lDeltaY = 0.0;

		// warnTypes adds extra bits to check, so attributes named there are compared even when
		// aState does not set them.
		int  lSetBits = aState.getSet() | warnTypes;

		// SUBLEVEL ?
		if (subLevel == aState.subLevel) {
			lSubLevel = subLevel;
		}
		else {
			// On a conflict the level closer to zero wins, e.g. levels 2 and -1 give -1, and the
			// sublevel bit is cleared.
			lSubLevel = Math.abs(subLevel) < Math.abs(aState.subLevel) ? subLevel : aState.subLevel;
			lSetBits &= ~A_SUBLEVEL;
		}

		// Fore ?
		if ((lSetBits & A_FOREGROUND) != 0) {

			if (equals(foregroundColor, aState.foregroundColor)) {
				lColor = foregroundColor;
			}
			else {
				lSetBits &= ~A_FOREGROUND;
			}
		}
		// exact base font ?
		if ((lSetBits & A_FONT ) != 0) {

			if (equals(this.baseFont, aState.baseFont)) {
				lBaseFont = this.baseFont;
			}
			else {
				lSetBits &= ~A_FONT;
			}
		}
		// FONTFAMILY ?
		if ((lSetBits & A_FONTFAMILY) != 0) {
			if (baseFont == null) {
				if (aState.baseFont != null && !haveEqualType(aState.baseFont, defFont)) {
					lSetBits &= ~(A_FONTFAMILY|A_FONT);
				}
			}
			else if (aState.baseFont == null && !haveEqualType(baseFont, defFont)) {
				lSetBits &= ~(A_FONTFAMILY|A_FONT);
			}
			else if (aState.baseFont != null && haveEqualType(baseFont, aState.baseFont)) {
				lBaseFont = baseFont;
			}
			else {
				lSetBits &= ~(A_FONTFAMILY|A_FONT);
			}
		}

		if ((lSetBits & A_FONTSIZE) != 0) {
			if (baseFont == null) {
				if (aState.baseFont != null && !haveEqualSize(aState.baseFont, defFont)) {
					lSetBits &= ~(A_FONTSIZE|A_FONT);
				}
			}
			else if (aState.baseFont == null && !haveEqualSize(baseFont, defFont)) {
				lSetBits &= ~(A_FONTSIZE|A_FONT);
			}
			else if (aState.baseFont != null && haveEqualSize(baseFont, aState.baseFont)) {
				lBaseFont = baseFont;
			}
			else {
				lSetBits &= ~(A_FONTSIZE|A_FONT);
			}
		}

		if ((lSetBits & A_BOLD) != 0) {
			if (baseFont == null) {
				if (aState.baseFont != null && aState.baseFont.isBold()) {
					lSetBits &= ~(A_BOLD|A_FONT);
				}
			}
			else if (aState.baseFont != null && baseFont.isBold() != aState.baseFont.isBold()) {
				lSetBits &= ~(A_BOLD|A_FONT);
			}
			else if (aState.baseFont != null && baseFont.isBold() == aState.baseFont.isBold()) {
				lBaseFont = baseFont;
			}
			else {
				lSetBits &= ~(A_BOLD|A_FONT);
			}
		}

		if ((lSetBits & A_ITALIC) != 0) {
			if (baseFont == null) {
				if (aState.baseFont != null && aState.baseFont.isItalic()) {
					lSetBits &= ~(A_ITALIC|A_FONT);
				}
			}
			else if (aState.baseFont != null && baseFont.isItalic() != aState.baseFont.isItalic()) {
				lSetBits &= ~(A_ITALIC|A_FONT);
			}
			else if (aState.baseFont != null && baseFont.isItalic() == aState.baseFont.isItalic()) {
				lBaseFont = baseFont;
			}
			else {
				lSetBits &= ~(A_ITALIC|A_FONT);
			}
		}

		// SCALE ?
		if (fontScale == aState.fontScale) {
			lFontScale = fontScale;
		}
		else {
			// Differing scales resolve to the larger one and clear the scale bit, e.g. 0.7 and 1.0
			// give 1.0.
			lFontScale = this.fontScale > aState.fontScale ? this.fontScale : aState.fontScale;
			lSetBits &= ~A_SCALE;
		}
		// DX ?
		if ((lSetBits & A_DX) != 0) {

			if (deltaX == aState.deltaX) {
				lDeltaX = deltaX;
			}
			else {

				lSetBits &= ~A_DX;
			}
		}
		// DY ?
		if ((lSetBits & A_DY) != 0) {
			if (deltaY == aState.deltaY) {
				lDeltaY = deltaY;
			}
			else {

				lSetBits &= ~A_DY;
			}
		}

		// assemble the base font from the remaining font attributes
		if ((lSetBits & A_FONT) == 0 && lBaseFont != null) {

			String ffamily = defFont.getFamily();
			double fsize  = defFont.getSizeDouble();
			int fstyle = 0;
			if ((lSetBits & A_FONTFAMILY) != 0) {
				ffamily = lBaseFont.getFamily();
			}
			if ((lSetBits & A_FONTSIZE) != 0) {
				fsize = lBaseFont.getSizeDouble();
			}
			if ((lSetBits & A_BOLD) != 0 &&
			  lBaseFont.isBold()) {
				fstyle |= Font.BOLD;
			}
			if ((lSetBits & A_ITALIC) != 0 && lBaseFont.isItalic()) {

				fstyle |= Font.ITALIC;
			}

			lBaseFont = resolver.reuseFont(ffamily, fstyle, fsize);
			// if it is identical to the default basefont then we do
			// not need to set it
			if (lBaseFont.equals(defFont)) lBaseFont = null;
		}

		// Returning the shared DEFAULT instance avoids a new object when nothing is left in
		// common.
		if (
		  ( lSubLevel == 0 ) &&
		  ( lColor == null ) &&
		  ( lBaseFont == null  ) &&
		  ( lFontScale == 1 ) &&
		  ( lDeltaX == 0 ) &&
		  ( lDeltaY == 0 ) &&
		  ( lSetBits == 0 )
		  ) {
			return DEFAULT;
		}

		// Returning this when nothing changed lets callers compare results by identity.
		if (lSubLevel == subLevel &&
		  equals(lColor, foregroundColor) &&
		  equals(lBaseFont, baseFont) &&
		  lFontScale == fontScale &&
		  lDeltaX == deltaX &&
		  lDeltaY == deltaY &&
		  lSetBits == getSet()) {
			return this;
		}


		return new MTextAttributes(lSetBits,
		  lSubLevel,
		  lColor,
		  lBaseFont,
		  lFontScale,
		  lDeltaX,
		  lDeltaY);
	}

	/**
	 * Creates attributes from this state with the attributes set in
	 * <code>actattr</code> applied. If nothing changes, <code>this</code>
	 * is returned.
	 */
	public MTextAttributes createCompatible( MTextAttributes actattr,
	  MTextAttributes prevcomp, MFont defbasefont, MFontCreator fr) {

		int   newSubLevel  = this.subLevel;
		Color newForeground  = this.foregroundColor;
		MFont newFont      = this.baseFont;

		String newBasefontfamily = null;
		double newBasefontsize = 0.0;
		int    newBasefontstyle = 0;
		if (baseFont != null) {
			newBasefontfamily = baseFont.getFamily();
			newBasefontsize = baseFont.getSizeDouble();
			newBasefontstyle = baseFont.getStyle();
		}

		double newFontFactor = this.fontScale;
		double newDeltaX    = this.deltaX;
		double newDeltaY    = this.deltaY;
		int    newSet        = 0;

		int setprop = actattr.getSet();
		newSet = setprop | getSet();

		if ((setprop & A_SUBLEVEL)      != 0) {

			if ( prevcomp == null)
				newSubLevel = actattr.subLevel;
			else {
				// With a previous component the new level is shifted by the difference in absolute
				// levels, e.g. this at 2, prevcomp at 1 and actattr at 1 give 2; the result never
				// changes sign.
				int delta = Math.abs(subLevel) - Math.abs(prevcomp.subLevel);
				if (actattr.subLevel > 0) {
					newSubLevel = Math.max(actattr.subLevel + delta, 0);
				}
				else {
					newSubLevel = -Math.max(-actattr.subLevel + delta, 0);
				}
			}
		}

		if ((setprop & A_FOREGROUND) != 0) {
			newForeground = actattr.foregroundColor;
			// a null color clears the bit
			if (newForeground == null) {
				newSet &= ~A_FOREGROUND;
			}
		}

		if ((setprop & A_FONT) != 0) {
			newFont = actattr.baseFont;
			// a null font clears the bit
			if (newFont == null) {
				newSet &= ~A_FONT;
			}
		}

		if ((setprop & A_FONTFAMILY) != 0) {
			// Setting any single font property discards the exact font so that it is rebuilt from
			// family, size and style below.
			newFont = null;
			newBasefontfamily = actattr.baseFont != null ? actattr.baseFont.getFamily() : defbasefont.getFamily();
		}

		if ((setprop & A_FONTSIZE) != 0) {
			newFont = null;
			newBasefontsize = (actattr.baseFont != null ? actattr.baseFont : defbasefont).getSizeDouble();
		}

		int actbasefontstyle = actattr.baseFont != null ? actattr.baseFont.getStyle() : 0;

		if ((setprop & A_BOLD)      != 0) {
			newFont = null;
			// Only the bold bit is replaced; the italic bit of the current style is kept, and the
			// italic step below does the reverse.
			newBasefontstyle = newBasefontstyle & ~Font.BOLD | (actbasefontstyle & Font.BOLD);
		}
		if ((setprop & A_ITALIC)    != 0) {
			newFont = null;
			newBasefontstyle = newBasefontstyle & ~Font.ITALIC | (actbasefontstyle & Font.ITALIC);
		}

		// rebuild the base font from family, size and style; no values means no base font
		if (newFont == null && (setprop & (A_FONTFAMILY|A_FONTSIZE|A_BOLD|A_ITALIC)) != 0 ) {

			if (newBasefontfamily == null &&
			  newBasefontsize == 0.0 &&
			  newBasefontstyle == 0) {

				newFont = null;
			}
			else {
				// Missing family or size are taken from defbasefont, so a style change alone still
				// yields a complete font.
				if (newBasefontfamily == null) newBasefontfamily = defbasefont.getFamily();
				if (newBasefontsize == 0.0) newBasefontsize = defbasefont.getSizeDouble();

				newFont = fr.reuseFont(newBasefontfamily, newBasefontstyle, newBasefontsize);
			}
		}

		// a zero scale clears the scale bit
		if ((setprop & A_SCALE)     != 0) {
			newFontFactor = actattr.fontScale;
			if (newFontFactor == 0.0) {
				newSet &= ~A_SCALE;
			}
		}

		if ((setprop & A_DX)   != 0) {
			newDeltaX = actattr.deltaX;
		}

		if ((setprop & A_DY) != 0) {
			newDeltaY = actattr.deltaY;
		}

		if (newSet == getSet() &&
		  newSubLevel == subLevel &&
		  equals(newForeground, foregroundColor) &&
		  equals(newFont, baseFont) &&
		  newFontFactor == fontScale &&
		  newDeltaX == deltaX &&
		  newDeltaY == deltaY) {
			return this;
		}

		return new MTextAttributes( newSet,
		  newSubLevel,
		  newForeground,
		  newFont,
		  newFontFactor,
		  newDeltaX,
		  newDeltaY);
	}

	/**
	 * Removes the deltaY value.
	 *
	 * @return If deltaY != 0 or A_DY is set, a new attribute containing all
         *         the given attributes without deltaY, otherwise a reference
         *         to  this object.
	 */
	public MTextAttributes createNext() {

		if (deltaY != 0.0 || (getSet() & A_DY) != 0) {

			// The next state keeps everything except the vertical shift, which applies only to the
			// characters it was set for.
			return new MTextAttributes(getSet() & ~A_DY,
			  subLevel, foregroundColor, baseFont,
			  fontScale, deltaX, 0.0);
		}
		else return this;
	}

	/****************************************************************************
	 *     Interface Externalizable (Implemented methods)
	 ****************************************************************************/

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		// Only version 0 is understood; any higher version byte is rejected before further fields
		// are read.
		byte version = in.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize MTextAttributes with future version (" + version + ")");
		}

		// setBits is not part of the stream, so after reading it keeps whatever value the instance
		// already had, 0 for a fresh object.
		subLevel = in.readByte();

		// read flags that signal the presence of objects to be read
		byte flags = in.readByte();
		if ((flags & 1) != 0) {
			int col = in.readInt();
			foregroundColor = new Color(col);
		}
		else foregroundColor = null;

		if ((flags & (1<<1)) != 0) {
			String fontfamily = (String)in.readObject();
			double fsize = in.readDouble();
			boolean fbold = (flags & (1<<2)) != 0;
			boolean fitalic = (flags & (1<<3)) != 0;
			baseFont = new MFont(fontfamily,
					(fbold ? Font.BOLD : 0) | (fitalic ? Font.ITALIC : 0),
					fsize);
		}
		else baseFont = null;

		// A missing scale flag means the scale was exactly 1.0 when written, so 1.0 is restored
		// here rather than 0.
		fontScale = (flags & (1<<4)) != 0 ? in.readDouble() : 1.0;

		if ((flags & (1<<5)) != 0) {
			deltaX = in.readDouble();
			deltaY = in.readDouble();
		}
		else {
			deltaX = 0.0;
			deltaY = 0.0;
		}

	}

	public void writeExternal(ObjectOutput out) throws IOException {

		final byte version = 0;
		out.writeByte(version);
		out.writeByte(subLevel);

		byte flag = 0;
		if (foregroundColor != null) flag = 1;
		if (baseFont != null) {
			flag |= 1<<1;
			if (baseFont.isBold()) {
				flag |= 1<<2;
			}
			if (baseFont.isItalic()) {
				flag |= 1<<3;
			}
		}
		if (fontScale != 1.0) {
			flag |= 1<<4;
		}
		// deltaX and deltaY share one flag and are always written as a pair, so readExternal must
		// read both doubles whenever bit 5 is set.
		if (deltaX != 0.0 || deltaY != 0.0) {
			flag |= 1<<5;
		}
		out.writeByte(flag);

		// write those objects which are present
		if ((flag&1) != 0) {
			// getRGB includes alpha, but readExternal builds the color with new Color(int), which
			// ignores alpha, so transparency does not survive a round trip.
			out.writeInt(foregroundColor.getRGB());
		}
		if ((flag & (1<<1)) != 0) {
			// The style is not written as a value; bold and italic travel in flag bits 2 and 3 and
			// are rebuilt from them in readExternal.
			out.writeObject(baseFont.getFamily());
			out.writeDouble(baseFont.getSizeDouble());
		}
		if ((flag & (1<<4)) != 0){
			out.writeDouble(fontScale);
		}
		if ((flag & (1<<5)) != 0) {
			out.writeDouble(deltaX);
			out.writeDouble(deltaY);
		}
	}

	/**
	 * Two fonts are considered having equal type if they have
	 * the same family.
	 */
	private static boolean haveEqualType(MFont font1, MFont font2) {
		// Only the family is compared; style and size are checked separately by the callers.
		return font1.getFamily().equals(font2.getFamily());
	}
	/**
	 * Two fonts are considered having the same size if they have
	 * the same double size.
	 */
	private static boolean haveEqualSize(MFont font1, MFont font2) {
		return font1.getSizeDouble() == font2.getSizeDouble();
	}

	private static boolean equals(Object o1, Object o2) {
		// Two nulls count as equal, while one null and one value never do.
		return (o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equals(o2));
	}

	/**
	 * reuseFont lets callers share font instances instead of creating a new MFont for each
	 * attribute set.
	 */
	interface MFontCreator {
		/**
		 * Returns a font with the given family name, style and size.
		 */
		public MFont reuseFont(String lFamilyName, int lStyle, double lSize);
	}
}
