package beldetia.struc.graphics;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * Font definition class containing font family, font style, and font size.
 * Uses Java size definition, namely that font size is a real number.
 */
public class MFont implements Serializable, Cloneable
{
	private static final long serialVersionUID = -7769715209509613515L;

	/** Font family class. */
	private static final Properties	FONT_FAMILY_HASH = new Properties();

	/** Font style class. */
	private static final HashMap<String,Integer>	STYLE_HASH;

	public static final int PLAIN = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;


	/** Font family */
	private transient String					theFamily;
	/** Font style */
	private transient short   					theStyle;
	/** Font size */
	private transient double 					theSize;
	/** AWT font object */
	private transient Font						awtFont;


	static
	{
		/*
		** Determine whether or not we're running running Java 1.0 or a browser
		** implementation that behaves like Java 1.0 in some fashion, by
		** looking at "java.version" first, and then at "java.vendor" and
		** "os.name".
		*/
		String  javaVersion     = System.getProperty("java.version"),
				javaOsName      = System.getProperty("os.name");
		boolean netscapeJ		= System.getProperty("java.vendor").equals("Netscape Communications Corporation");
		// && binds tighter than ||. So this matches 1.0.x, Netscape 1.1.2, or Netscape 1.1.5 only
		// on Mac OS. Elsewhere FONT_FAMILY_HASH stays empty and getAWTFont uses the family as
		// given.
		boolean java10OrNav31 = (javaVersion.startsWith("1.0") ||
				(netscapeJ &&
					(javaVersion.equals("1.1.2") ||
					 javaVersion.equals("1.1.5") &&
					 javaOsName.equals("Mac OS"))));

		if (java10OrNav31)
		{
			FONT_FAMILY_HASH.setProperty("sansserif",  "Helvetica");
		}

		HashMap	h = new HashMap();
		// An empty style name maps to PLAIN, so "Arial--12" parses as a plain font of size 12.
		h.put("",		     new Integer(PLAIN));
		h.put("PLAIN",		 new Integer(PLAIN));
		h.put("BOLD",		 new Integer(BOLD));
		h.put("ITALIC",      new Integer(ITALIC));
		h.put("BOLDITALIC",  new Integer(BOLD | ITALIC));
		STYLE_HASH = h;
	}


    /** Create a font. */
    public MFont(String family, int aStyle, double aSize)
    {
		theFamily   = family;
		// The style is narrowed to short; only the BOLD and ITALIC bits are read back.
		theStyle    = (short)aStyle;
		theSize		= aSize;
		awtFont		= null;
    }


    /** Create a font from a font specifier ala AWT or X 'family-style-size'.
    	Style must be one of PLAIN, BOLD, ITALIC, BOLDITALIC.
    */
    public MFont(String fontSpecifier) throws IllegalArgumentException
    {
		String family = null;
		int si = -1, style = 0, e;
		// The family ends at the first '-' that is followed by a known style name and another '-'.
		// This lets families contain hyphens: "Sans-Serif-BOLD-10" gives family "Sans-Serif",
		// BOLD, size 10.
		for (int i = 0; i < fontSpecifier.length(); i++) {
			if (fontSpecifier.charAt(i) != '-') {
				continue;
			}

			if ((e = fontSpecifier.indexOf('-', i + 1)) > i) {
				String styleName = fontSpecifier.substring(i + 1, e).toUpperCase();
				Object styleObj;

				if ((styleObj = (Object)STYLE_HASH.get(styleName)) != null) {
					family = fontSpecifier.substring(0, i).trim();
					si = e + 1;
					style = (styleObj != null) ? ((Integer)styleObj).intValue() : PLAIN;
					break;
				}
			}
		}

		// This also rejects an empty family, as in "-BOLD-10".
		if ((family == null) || (family.length() == 0)) {
			throw new IllegalArgumentException("font definition " +
				fontSpecifier + " does not contain a valid family name");
		} else if (si < 0) {
			throw new IllegalArgumentException("font definition " +
				fontSpecifier + " does not contain a valid style");
		}

		double	size;
		try {
			// Everything after the second '-' is the size, and fractions are allowed:
			// "Serif-PLAIN-10.5" gives 10.5.
			size = Double.valueOf(fontSpecifier.substring(si)).doubleValue();
		} catch (NumberFormatException t) {
			throw new IllegalArgumentException("font definition " +
				fontSpecifier + " does not contain a valid size");
		}

		theFamily   = family;
		theStyle    = (short)style;
		theSize		= size;
		awtFont		= null;
    }


    /** Create font from existing font. */
    public MFont(MFont source)
    {
		theFamily   = source.theFamily;
		theStyle    = source.theStyle;
		theSize		= source.theSize;
		// The cached AWT font is shared; java.awt.Font is immutable.
		awtFont		= source.awtFont;					// copy AWT font wrapper
    }


    /** Create font from existing AWT font. */
	public MFont(Font font)
	{
		theFamily	= font.getFamily();
		// The AWT style codes PLAIN=0, BOLD=1 and ITALIC=2 equal this class's constants, so the
		// style is stored unchanged.
		theStyle	= (short)font.getStyle();
		theSize		= font.getSize2D();
		awtFont		= font;
	}


    /** Returns the font family. */
    public String getFamily()
    {
        return theFamily;
    }


    /** Returns the font style. */
    public int getStyle()
    {
        return theStyle;
    }


    /** Returns the double font size. */
    public double getSizeDouble()
    {
        return theSize;
    }


    /** Returns true if the font is bold. */
    public boolean isBold()
    {
        return (theStyle & BOLD) != 0;
    }


    /** Returns true if the font is italic. */
    public boolean isItalic()
    {
        return (theStyle & ITALIC) != 0;
    }


	/** Returns an AWT font equivalent. */
	public Font getAWTFont()
	{
		Font awtFont = this.awtFont;

		if (awtFont == null) {
			// Create the AWT font wrapper
			String	name = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
			if (name == null) {
				name = theFamily;
			}

			// The Font constructor takes only an int size, so deriveFont restores the fractional
			// size. For example, 10.5 is built at 10 and derived to 10.5f. The result is cached
			// until the font is changed.
			this.awtFont = awtFont = new Font(name, theStyle, (int)theSize).deriveFont((float)theSize);
		}

		return awtFont;
	}


	/** Returns an AWT font equivalent with the size multiplied by the given factor. */
	public Font getScaledAWTFont(Float scaleFactor)
	{
		Font awtFont = this.awtFont;

		if (awtFont == null) {
			// Create the AWT font wrapper
			String	name = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
			if (name == null) {
				name = theFamily;
			}

			this.awtFont = awtFont = new Font(name, theStyle, (int)theSize).deriveFont((float)theSize * scaleFactor.floatValue());
		}
		else {
			// The scaled size is computed from theSize, not from the cached font's size. For
			// example, size 12 with factor 1.5 gives 18f.
			awtFont = awtFont.deriveFont((float)theSize * scaleFactor.floatValue());;
		}

		return awtFont;
	}


	/** Returns a string representation of this object */
    public String getString()
    {
		StringBuffer s = new StringBuffer(getFamily());
		s.append('-');
		int style = getStyle();
		// BOLD|ITALIC yields "BOLDITALIC", which STYLE_HASH accepts, so this string parses back
		// through MFont(String), e.g. "Serif-BOLDITALIC-10.5".
		if (style == Font.PLAIN) {
			s.append("PLAIN");
		} else {
			if ((style & BOLD) != 0) {
				s.append("BOLD");
			}
			if ((style & ITALIC) != 0) {
				s.append("ITALIC");
			}
		}

		s.append('-');
		s.append(sizeToString(getSizeDouble()));

		return s.toString();
    }


 	/** Compares the two fonts to see if they are equal. */
	public boolean equals(Object obj)
	{
		if (obj == this) {
			return true;
		} else if (obj == null || !(obj instanceof MFont)) {
			return false;
		}

		MFont mf = (MFont)obj;
		// The family is compared case-sensitively and the size by exact double equality; the
		// cached AWT font is ignored.
		return (getFamily().equals(mf.getFamily())) &&
			   (getStyle() == mf.getStyle()) &&
			   (getSizeDouble() == mf.getSizeDouble());
	}


    /** Creates a new font from this font. */
    public MFont cloneMFont()
    {
		return new MFont(this);
    }


    /** Creates a new MFont from this MFont. */
    public Object clone()
    {
		return cloneMFont();
    }


    /** Returns a string with the font size. */
    public static String sizeToString(double sizeDouble)
    {
		// Whole sizes are written without ".0", so 12.0 gives "12" while 12.5 stays "12.5". Values
		// outside the int range keep the double form.
		double rounded = Math.round(sizeDouble);

		if ((sizeDouble != rounded) ||
			(rounded < Integer.MIN_VALUE) ||
			(rounded > Integer.MAX_VALUE)) {
			return String.valueOf(sizeDouble);
		} else {
			return String.valueOf((int)rounded);
		}
    }


	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// The AWT font is not written; after reading, the field is null and getAWTFont rebuilds
		// it.
		out.writeByte(0);	// version number
		out.writeUTF(theFamily);
		out.writeShort(theStyle);
		out.writeDouble(theSize);
	}

	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		int version = in.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize font wrapper object with future version (" + version + ")");
		}

		theFamily	= in.readUTF();
		theStyle    = in.readShort();
		theSize		= in.readDouble();
	}
}
