package beldetia.marvin.io.formats.skc.utils.text;

/**
 * The style of a run of text: font, size, bold, italic, underline, superscript
 * (sublevel "ady") and subscript (sublevel "scale").
 */
public class TextStyleMark implements Cloneable {

    private TextFont textFont;
    /** The RTF font size (in half points), -1 if not set. */
    private int fontSizeValue = -1;
    private boolean bold;
    private boolean italic;
    private boolean underLine;
    private boolean sublevelScale;
    private boolean sublevelAdy;
    private boolean magneto;

    public TextFont getTextFont() {
        return textFont;
    }

    public void setTextFont(TextFont f) {
        textFont = f;
    }

    public int getFontSizeValue() {
        return fontSizeValue;
    }

    public void setFontSizeValue(int v) {
        fontSizeValue = v;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean b) {
        bold = b;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean b) {
        italic = b;
    }

    public boolean isUnderLine() {
        return underLine;
    }

    public void setUnderLine(boolean b) {
        underLine = b;
    }

    /** Tells whether the text is subscript. */
    public boolean isSublevelScale() {
        return sublevelScale;
    }

    public void setSublevelScale(boolean b) {
        sublevelScale = b;
    }

    /** Tells whether the text is superscript. */
    public boolean isSublevelAdy() {
        return sublevelAdy;
    }

    public void setSublevelAdy(boolean b) {
        sublevelAdy = b;
    }

    public boolean isMagneto() {
        return magneto;
    }

    public void setMagneto(boolean b) {
        magneto = b;
    }

    /** The font size in points (half the RTF size), 0 if not set. */
    public float getFontSize() {
        return fontSizeValue < 0 ? 0f : fontSizeValue / 2f;
    }

    /** The font name without the closing ';', as bytes; null if there is no font. */
    public byte[] getFontNameByteArray() {
        if (textFont == null || textFont.getFontName() == null) {
            return null;
        }
        String n = textFont.getFontName().trim();
        while (n.endsWith(";")) {
            n = n.substring(0, n.length() - 1);
        }
        return n.getBytes();
    }

    /**
     * The style flags of the SKC text block: 1 bold, 2 italic, 4 underline, 8 superscript,
     * 0x10 subscript.
     */
    public byte getFontCoefficient() {
        int f = 0;
        if (bold) {
            f |= 1;
        }
        if (italic) {
            f |= 2;
        }
        if (underLine) {
            f |= 4;
        }
        if (sublevelAdy) {
            f |= 8;
        }
        if (sublevelScale) {
            f |= 0x10;
        }
        return (byte) f;
    }

    public TextStyleMark copy() {
        try {
            return (TextStyleMark) clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Tells whether the two marks give the same style. */
    public boolean sameStyle(TextStyleMark m) {
        return m != null && textFont == m.textFont && fontSizeValue == m.fontSizeValue
            && bold == m.bold && italic == m.italic && underLine == m.underLine
            && sublevelScale == m.sublevelScale && sublevelAdy == m.sublevelAdy;
    }
}
