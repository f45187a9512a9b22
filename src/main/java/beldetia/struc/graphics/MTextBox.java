package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.FontMetrics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;

/**
 * layouts rich text within a rectangular frame.
 */
public class MTextBox extends MRectangle {

	private static final long serialVersionUID = -7272723232157967384L;

	/**
	 * scale (pt) of the default font.
	 */
	public static final int FONT_DEFAULT_SCALE = 10;

	/**
	 * horizontal alignment constants.
	 */
	public static final int ALIGN_LEFT = 0;
	/**
	 * horizontal alignment constants.
	 */
	public static final int ALIGN_CENTER = 1;
	/**
	 * horizontal alignment constants.
	 */
	public static final int ALIGN_RIGHT = 2;

	/**
	 * vertical alignment constants.
	 */
	public static final int ALIGN_TOP = 0;
	/**
	 * vertical alignment constants.
	 */
	public static final int ALIGN_BOTTOM = 2;

	private transient MTextDocument text;
	private transient double fontScale; /* scale of default font in points. */
	private transient int horizontalAlignment;
	private transient int verticalAlignment;

	/** cursor row from top, 0-based */
	transient int cursorRow;

	/** cursor column from left, 0-based */
	transient int cursorColumn;

	/** position of text cursor in the contained text, for example 2*/
	transient int cursorPosition;

	/**
	 * attributes of the text where the cursor is.
	 */
	private transient MTextAttributes textAttributesAtCursor;

	private transient int selectionStartPosition;
	private transient int selectionEndPosition;

	private transient List<MTextDocument.Portion> wrappedLines;
	private transient int selectionStartRow;
	private transient int selectionStartColumn;
	private transient int selectionEndRow;
	private transient int selectionEndColumn;

	transient double currentHeight;
	transient double currentWidth;
	transient FontMetrics currentDefaultFontMetrics;

	/**
	 * indicates whether the box should be resized vertically.
	 */
	transient boolean autoHeight;

	/**
	 * minimum height in A, used for the autoHeight property.
	 */
	private transient double minimumHeight;

	/**
	 * indicates whether the minimum height has been set. It is
	 * cleared when the points of the box are set.
	 */
	private transient boolean minimumHeightSet;

	private transient boolean autoSize;

	private ActionMap actionMap = null;

	/**
	 * constructs an empty text box.
	 */
	public MTextBox() {
	    text = new MTextDocument();
	    fontScale = FONT_DEFAULT_SCALE;
	    horizontalAlignment = ALIGN_LEFT;
	    verticalAlignment = ALIGN_TOP;
	    cursorPosition = 0;
	    cursorRow = cursorColumn = 0;

	    selectionStartPosition = 0;
	    selectionStartRow = 0;
	    selectionStartColumn = 0;

	    selectionEndPosition = 0;
	    selectionEndRow = 0;
	    selectionEndColumn = 0;
	    wrappedLines = new ArrayList<MTextDocument.Portion>();
	}

	/**
	 * clone constructor.
	 * @param box the MTextBox to be cloned.
	 */
	protected MTextBox(MTextBox box) {
		super(box);
		text = new MTextDocument(box.text);
		autoSize = box.autoSize;
		fontScale = box.fontScale;
		horizontalAlignment = box.horizontalAlignment;
		verticalAlignment = box.verticalAlignment;
		this.cursorRow = box.cursorRow;
		this.cursorColumn = box.cursorColumn;
		// The cursor is set through setCursorPos0 so that the attributes at the cursor are derived
		// from the copied document. Copying the reference would share that object with the source
		// box.
		setCursorPos0(box.cursorPosition);
		selectionStartPosition = box.selectionStartPosition;
		selectionStartRow = box.selectionStartRow;
		selectionStartColumn = box.selectionStartColumn;
		selectionEndPosition = box.selectionEndPosition;
		selectionEndRow = box.selectionEndRow;
		selectionEndColumn = box.selectionEndColumn;
		wrappedLines = new ArrayList<MTextDocument.Portion>(box.wrappedLines.size());
		// The wrapped lines are copied into a new list, but the Portion objects in it are shared
		// with the source box.
		wrappedLines.addAll(box.wrappedLines);
    }

	/**
	 * clones this MTextBox.
	 */
	public Object clone() {
		return new MTextBox(this);
	}

    public ActionMap getActionMap() {
        return actionMap;
    }

    public void setActionMap(ActionMap actionMap) {
        this.actionMap = actionMap;
    }

	/**
	 * returns the underlying MTextDocument instance.
	 */
	public MTextDocument getTextDocument() {
	    return text;
	}

    /**
	 * use this for getting the original text.
	 * @return plain (unformatted) text of the text box contained.
	 * @see #setText
	 */
	public String getText() {
	    return text.getPlainText();
	}

	/**
	 * @param text plain (unformatted) text to be set to the text box.
	 * @see #getText
	 * @see #setAttribute
	 */
	public void setText(String text) {
	    this.text.setPlainText(text);
	}

	public boolean isEditable() {
	    return true;
	}

	/**
	 * returns the font that is the "base font" (i.e., the font without any additional
	 * style) of the text box.
	 */
	public final MFont getBaseFont() {
	    return text.getDefaultFont();
	}

	/**
	 * Returns the base font family (i.e., without any added style) of the text box, see
	 * {@link #getBaseFont()}.
	 */
	public final String getBaseFontFamily() {
	    return getBaseFont().getFamily();
	}

	/**
	 * sets the base font family of the text box.
	 *
	 * @param family the family of the base font to set.
	 */
	public final void setBaseFontFamily(String family) {
	    MFont defaultFont = text.getDefaultFont();
	    text.setDefaultFont(new MFont(family, defaultFont.getStyle(), defaultFont.getSizeDouble()));
	}

	/**
	 * a bitwise or of the MFont constants (BOLD|ITALIC for example)
	 * @return base font style.
	 */
	public final int getBaseFontStyle() {
	    return getBaseFont().getStyle();
	}

	/**
	 * a bitwise or of the MFont constants (BOLD|ITALIC for example)
	 * @param style base font style to set.
	 */
	public final void setBaseFontStyle(int style) {
	    MFont defaultFont = text.getDefaultFont();
	    text.setDefaultFont(new MFont(defaultFont.getFamily(), style, defaultFont.getSizeDouble()));
	}

	/**
	 * @return the font size of a 100% size text.
	 */
	public final double getFontScale() {
		return fontScale;
	}

	/**
	 * @param fontScale font scale (100% size) to set.
	 * @see #getFontScale
	 */
	public final void setFontScale(double fontScale) {
		this.fontScale = fontScale;
	}

	/**
	 * @return the horizontal alignment of the text box, one of the
	 * ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT constants
	 * @see #getVerticalAlignment
	 */
	public final int getHorizontalAlignment(){
	    return horizontalAlignment;
	}

	/**
	 * @param alignment horizontal alignment to set, one of the
	 * ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT constants.
	 */
	public final void setHorizontalAlignment(int alignment) {
	    this.horizontalAlignment = alignment;
	}

	/**
     * @return vertical alignment of the text box, one of the
     * ALIGN_TOP, ALIGN_CENTER, ALIGN_BOTTOM constants.
	 * @see #setVerticalAlignment(int)
     */
    public final int getVerticalAlignment() {
	    return verticalAlignment;
	}

	/**
	 * @param alignment vertical alignment to set, one of the
	 * ALIGN_TOP, ALIGN_CENTER, ALIGN_BOTTOM constants.
	 */
	public final void setVerticalAlignment(int alignment) {
		this.verticalAlignment = alignment;
	}

	/**
	 * @return The number of formatted lines in this text box.
	 */
	public int getLineCount() {
		return wrappedLines.size();
	}

	/**
	 * @param row index of the formatted line
	 * @return the row-th formatted line of the text.
	 */
	public MTextDocument.Portion getLine(int row) {
		return wrappedLines.get(row);
	}

	public void clearLines() {
	    wrappedLines.clear();
	}

	int getLinePosition(int row) {
		return getLine(row).getStartPos();
	}

	/**
	 * @param autoSize When the autoSize property is set to true, the size of the textbox
	 * is automatically adjusted to the length of the text.
	 */
	public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

	/**
	 * @return the textbox resizes automatically if this flag is true.
	 */
	public boolean isAutoSize() {
        return autoSize;
    }


	/**
	 * @return true if the text is empty (length=0), false otherwise.
	 */
	public boolean isEmpty() {
		return text.getPlainText().length() == 0;
	}

	public boolean hasRichText() {
		// The text counts as rich when it has more than one section, or when its single section
		// has non-default attributes.
		return text.getSectionCount() != 1 || !text.getSection(0).getAttributes().isDefault();
	}

	public void addAttributeKeys(List<String> attributeKeys) {
		super.addAttributeKeys(attributeKeys);
		attributeKeys.add("fontScale");
		attributeKeys.add("halign");
		attributeKeys.add("valign");
		attributeKeys.add("autoSize");
	}

	public void addCdataAttributeKeys(List<String> attributeKeys) {
		attributeKeys.add("text");
	}

	public String getAttribute(String key) {
		// Keys known to the superclass take priority, so these names must not clash with its keys.
		String attrib = super.getAttribute(key);
		if (attrib != null)
			return attrib;

		if (key.equalsIgnoreCase("text"))
			return text.toString();
		if (key.equalsIgnoreCase("fontScale"))
			return String.valueOf(fontScale);
		if (key.equalsIgnoreCase("halign"))
			return horizontalAlignment == ALIGN_RIGHT ? "RIGHT" : horizontalAlignment == ALIGN_CENTER ? "CENTER" : "LEFT";
		if (key.equalsIgnoreCase("valign"))
			return verticalAlignment == ALIGN_BOTTOM ? "BOTTOM" : verticalAlignment == ALIGN_CENTER ? "CENTER" : "TOP";
		if (key.equalsIgnoreCase("autoSize"))
			return String.valueOf(autoSize);
		return null;
	}

	public void setAttribute(String key, String value) {
		if (key.equalsIgnoreCase("text"))
			text.readFromString(value);
		else if (key.equalsIgnoreCase("fontScale"))
		    fontScale = Double.valueOf(value).doubleValue();
		else if (key.equalsIgnoreCase("halign")) {
		    if (value.equalsIgnoreCase("RIGHT"))
		        horizontalAlignment = ALIGN_RIGHT;
		    else if (value.equalsIgnoreCase("CENTER"))
				horizontalAlignment = ALIGN_CENTER;
			else if (value.equalsIgnoreCase("LEFT"))
				horizontalAlignment = ALIGN_LEFT;
			else
				throw new IllegalArgumentException("invalid horizontal alignment " + value);
		} else if (key.equalsIgnoreCase("valign")) {
			if (value.equalsIgnoreCase("BOTTOM"))
			    verticalAlignment = ALIGN_BOTTOM;
			else if (value.equalsIgnoreCase("CENTER"))
			    verticalAlignment = ALIGN_CENTER;
			else if (value.equalsIgnoreCase("TOP"))
				verticalAlignment = ALIGN_TOP;
			else
				throw new IllegalArgumentException("invalid vertical alignment " + value);
		} else if (key.equalsIgnoreCase("autoSize"))
	            this.autoSize = Boolean.valueOf(value).booleanValue();
		else
			super.setAttribute(key, value);
	}

	public boolean hasSelection() {
		return selectionEndPosition != selectionStartPosition;
	}

	public String getSelectedString() {
		if (hasSelection())
			return text.substring(getSelectionStartPos(), getSelectionEndPos());
		// With no selection this returns null, not an empty string.
		return null;
	}

	/**
	 * Deletes backwards from the cursor, see MTextBoxModule#deleteCharBackwards.
	 */
	public void deleteCharBackward() {
	    MTextBoxModule.deleteCharBackwards(this);
	}
	/**
	 * Deletes forward from the cursor, see MTextBoxModule#deleteChar.
	 */
	public void deleteChar() {
	    MTextBoxModule.deleteChar(this);
	}

	/**
	 * Adds a character to the cursor position, or replaces the selection
	 */
	public void addChar(char ch) {
	    addString(String.valueOf(ch));
	}

	/**
	 * Adds a string to the cursor position, or replaces the selection.
	 * @see #getCurrentTextAttributes
	 * @see #getCursorPos
	 * @see #setCursorPos
	 */
	public void addString(String string) {
	    MTextBoxModule.addString(this, string);
	    // After insertion, createNext derives the attributes for the following character from
	    // those just used.
	    if (textAttributesAtCursor != null)
	        textAttributesAtCursor = textAttributesAtCursor.createNext();
	}

	/**
	 * @return the value of the text cursor's position.
	 */
	public int getCursorPos() {
	    return cursorPosition;
	}

	/**
	 * @param cursorPos new position of the cursor to set.
	 * @param select when true all the text between the old and the new cursor
	 * position is selected, if there was nothing selected before, then the selection
	 * grows from and to this cursor, when false, the selection is cleared.
	 * @see #setCursorPos0
	 */
	public void setCursorPos(int cursorPos, boolean select) {
		// When there is no selection yet, the old cursor becomes the anchor. Later calls only move
		// the end, so the selection may run backwards; getSelectionStartPos and getSelectionEndPos
		// order the two values.
		if (select) {
			if (!hasSelection())
				selectionStartPosition = cursorPosition;
			selectionEndPosition = (cursorPos);
		} else
			unselectContents();
		setCursorPos0(cursorPos);
	}

	/**
	 * @return the index of the closest section before the cursor (or before the
	 * selection) whose absolute sublevel is lower than the current one, or -1.
	 */
    public final int getPreviousNormalTextSectionIndex() {
		int sectionIndex = -1;

		int subLevel = 0;

		if (hasSelection()) {
			int startPos = getSelectionStartPos();
			int endPos = getSelectionEndPos();
			// A selection that begins at position 0 has nothing before it, so the index stays -1
			// and the method returns -1.
			if (startPos > 0) {
				MTextAttributes attr = text.getAttributes(startPos, endPos - startPos, 0);
				sectionIndex = text.getSectionIndexOfCharAt(startPos - 1);
				subLevel = attr.getSubLevel();
			}
		} else if (cursorPosition > 0) {
			sectionIndex = text.getSectionIndexOfCharAt(cursorPosition - 1);
			MTextAttributes attr = textAttributesAtCursor;
			if (attr == null)
				attr = text.getSection(sectionIndex).getAttributes();
			subLevel = attr.getSubLevel();
		}
		// Sublevels are compared by absolute value, so a level and its negative count as equally
		// deep. The search walks backwards from the section before the cursor or the selection.
		subLevel = Math.abs(subLevel);
		for (int i = sectionIndex; i >= 0; i--) {
			MTextDocument.Section section = text.getSection(i);
			MTextAttributes attr = section.getAttributes();
			if (Math.abs(attr.getSubLevel()) < subLevel)
				return i;
		}
		return -1;
	}

	/**
	 * @return When there is a selection, returns the subLevel of the section containing
	 * the first selected character. When there is no selection, then
	 * this method returns the sublevel of the attributes at the cursor if it is set,
	 * 0 otherwise.
	 */
	public final int getCurrentSubLevel() {
		MTextAttributes attr = getCurrentTextAttributes(0);
		if (hasSelection()) {
			int pos = getSelectionStartPos();
			int sectionIndex = text.getSectionIndexOfCharAt(pos);
			MTextDocument.Section section = text.getSection(sectionIndex);
			return section.getAttributes().getSubLevel();
		} else {
			// bit 1: sublevel is set
			if (attr != null && (attr.getSet() & 1) != 0)
				return attr.getSubLevel();
			return 0;
		}
	}

	/**
	 * @return the number of scripts of the given type at the cursor position,
	 * see MTextDocument#getScriptCount.
	 */
	public final int getCurrentScriptCount(int scriptType) {
		return text.getScriptCount(getCursorPos(), scriptType);
	}

	/**
	 * returns the attributes of the current text. When there is a selection,
	 * the attributes of the selected range are returned. When there is no selection
	 * the attributes at the cursor are returned, or null if there are none.
	 * @see #setCurrentTextAttributes
	 */
	public final MTextAttributes getCurrentTextAttributes(int attributeSet) {
		if (hasSelection()) {
			int start = getSelectionStartPos();
			int end = getSelectionEndPos();
			return text.getAttributes(start, end - start, attributeSet);
		} else {
			MTextAttributes attr = textAttributesAtCursor;
		    if (attributeSet != 0 && attr != null) {
				attr = attr.getCompatibleAttributes(attr, text.getDefaultFont(), text, attributeSet);
			}
			return attr;
		}
	}

	/**
	 * @return the attributes stored for the cursor position (i.e., for the
	 * next character to be inserted), may be null.
	 */
	public final MTextAttributes getTextAttributesAtCursor() {
	    return textAttributesAtCursor;
	}

	/**
	 * sets the given set of attributes to all of the selected
	 * characters.
	 * @param attr may be incomplete
	 * @see #getCurrentTextAttributes
     * @see #getTextAttributesAtCursor
	 */
	public void setCurrentTextAttributes(MTextAttributes attr) {
		if (hasSelection()) {
			int startPos = getSelectionStartPos();
			int endPos = getSelectionEndPos();
			text.setAttributes(startPos, endPos - startPos, attr);
		} else {
		    // no selection, store attributes for the next character
			textAttributesAtCursor =
			    textAttributesAtCursor == null ? attr : textAttributesAtCursor.createCompatible(attr, null, text.getDefaultFont(), text);
		}
	}

	/**
	 * @return true, if the text is in default font, see #isFontDefaultInRange.
	 * when there is no selection, the method returns true if the font of the character
	 * at the cursor is default.
     */
    public final boolean isCurrentFontDefault() {
		if (hasSelection()) {
			int startPos = getSelectionStartPos();
			int endPos = getSelectionEndPos();
			return text.isFontDefaultInRange(startPos, endPos - startPos);
		} else {
			MTextAttributes attr = textAttributesAtCursor;
			return attr == null || attr.isFontDefault(text.getDefaultFont());
		}
	}

	/**
	 * @return true, if the text is in regular font, see #isFontRegularInRange.
	 * when there is no selection, the method returns true if the font of the character
	 * at the cursor is regular.
     */
    public final boolean isCurrentFontRegular() {
	    if (hasSelection()) {
			int startPos = getSelectionStartPos();
			int endPos = getSelectionEndPos();
			return text.isFontRegularInRange(startPos, endPos - startPos);
		} else {
			MTextAttributes attr = textAttributesAtCursor;
			return attr == null || attr.isFontRegular();
		}
	}

	/**
	 * @return the current foreground, or null if it is not known.
	 */
	public final Color getCurrentForeground() {
		if (hasSelection()) {
			int startPos = getSelectionStartPos();
			int endPos = getSelectionEndPos();
			MTextAttributes attr = text.getAttributes(startPos, endPos - startPos, 0);
			// bit 2: font color is set
			if (attr != null && (attr.getSet() & 2) != 0)
				return attr.getForeground();
			return null;
		} else {
			MTextAttributes attr = textAttributesAtCursor;
			return attr != null ? attr.getForeground() : null;
		}
	}

	public final void setCurrentForeground(Color foreground) {
	    MTextAttributes attr = getCurrentTextAttributes(0);
		if (attr != null) {
	        // The vertical offset is kept only for a selection; attributes for new typing start at
	        // dy 0.
	        double dy = hasSelection() ?  attr.getDy() : 0.0;

	        attr = new MTextAttributes(
	            2, attr.getSubLevel(), foreground,
	            attr.getBaseFont(), attr.getScale(), attr.getDx(), dy);
		} else
			attr = new MTextAttributes(2,0,foreground,null,1,0,0);

        setCurrentTextAttributes(attr);
	}

	public final void setCurrentFont(MFont font, int fontStyle) {
		MTextAttributes attr = getCurrentTextAttributes(0);
		if (attr != null) {
		    double dy = hasSelection() ?  attr.getDy() : 0.0;

	        attr = new MTextAttributes(
	            fontStyle, attr.getSubLevel(),
	            attr.getForeground(), font, attr.getScale(), attr.getDx(), dy);
		} else
			attr = new MTextAttributes(fontStyle,0,null,font,1,0,0);

        setCurrentTextAttributes(attr);
	}

	/**
	 * @param pos new position of the cursor to set.
	 *
	 * @see #setCursorPos
	 */
	void setCursorPos0(int pos) {
		int oldPos = cursorPosition;
		cursorPosition = pos;
	    // The attributes for the next typed character come from the character just before the
	    // cursor. At a section start they come from the previous section, unless this is the first
	    // section; inside a section createNext is applied.
	    if (pos >= 0 && pos < text.length()) {
			int sectionIndex = text.getSectionIndexOfCharAt(pos);
			MTextDocument.Section section = text.getSection(sectionIndex);
			if (section.getPosition() == pos && sectionIndex > 0)
				section = text.getSection(--sectionIndex);
			MTextAttributes attr = section.getAttributes();
			if (section.getPosition() < pos)
			    attr = attr.createNext();
			textAttributesAtCursor = attr;
	    } else if (pos == text.length() && text.length() != 0) {
			MTextDocument.Section section = text.getSection(text.getSectionCount() - 1);
	        MTextAttributes attr = section.getAttributes();
	        if (section.getPosition() < pos)
			    attr = attr.createNext();
	        textAttributesAtCursor = attr;
	    } else {
    		textAttributesAtCursor = null;
	    }
	}

	/**
	 * Moves the cursor up.
	 *
	 * @param select when true the text between cursor and the new cursor is selected.
	 */
	public void cursorUp(boolean select) {
		MTextBoxModule.cursorUp(this, select);
	}

	/**
	 * Moves the cursor down.
	 *
	 * @param select when true the text between cursor and the new cursor is selected.
	 */
	public void cursorDown(boolean select) {
		MTextBoxModule.cursorDown(this, select);
	}

	/**
	 * Moves the cursor to the beginning of the current row.
	 *
	 * @param select when true the text between cursor and the new cursor is selected.
	 */
	public void cursorToRowStart(boolean select) {
		MTextBoxModule.cursowToRowStart(this, select);
	}

	/**
	 * Moves the cursor to the end of the current row.
	 *
	 * @param select when true the text between cursor and the new cursor is selected.
	 */
	public void cursorToRowEnd(boolean select) {
		MTextBoxModule.cursowToRowEnd(this, select);
	}

	/**
	 * This returns the smaller of the anchor and the end, so callers get start <= end whatever the
	 * direction of the selection.
	 */
	public int getSelectionStartPos() {
		return selectionStartPosition < selectionEndPosition ?
		selectionStartPosition : selectionEndPosition;
	}

	public int getSelectionEndPos() {
		return selectionStartPosition < selectionEndPosition ?
		selectionEndPosition : selectionStartPosition;
	}

	public int getSelectionStartRow() {
		return selectionStartRow;
	}

	public int getSelectionEndRow() {
		return selectionEndRow;
	}

	public int getSelectionStartColumn() {
		return selectionStartColumn;
	}

	public int getSelectionEndColumn() {
		return selectionEndColumn;
	}

	/**
	 * Sets the row of the current cursor (0-based)
	 */
	public void setCursorRow(int row) {
	    cursorRow = row;
	}

	/**
	 * @return The row of the current cursor (0-based)
	 */
	public int getCursorRow() {
	    return cursorRow;
	}

	/**
	 * @return The column of the current cursor (0-based).
	 */
    public int getCursorColumn() {
	    return cursorColumn;
	}

	/**
	 * @param currentWidth current paint width to set.
	 *
	 * @see #getCurrentWidth
	 */
	public void setCurrentWidth(double currentWidth) {
		this.currentWidth = currentWidth;
	}

	/**
	 * @return The MTextBox's current width in A, for paint.
	 */
	public double getCurrentWidth() {
		return currentWidth;
	}

	/**
	 * @param currentHeight current paint height to set.
	 *
	 * @see #getCurrentHeight
	 */
	public void setCurrentHeight(double currentHeight) {
		this.currentHeight = currentHeight;
	}

	/**
	 * @return the height of the current MTextBox (in A) for paint.
	 */
	public double getCurrentHeight() {
		return currentHeight;
	}

	/**
	 * sets whether the box should be resized vertically.
	 */
	public void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
	}

	/**
	 * returns true, if the box should be resized vertically.
	 */
	public boolean isAutoHeight() {
		return autoHeight;
	}

	/**
	 * sets the minimum height in Angstrom, used when the autoHeight property is set.
	 */
	public void setMinimumHeight(double minimumHeight) {
		this.minimumHeight = minimumHeight;
	}

	/**
	 * @return the minimum height in Angstrom.
	 */
	public double getMinimumHeight() {
		return minimumHeight;
	}

	/**
	 * sets whether the minimum height has been set. It is cleared
	 * by {@link #setPoints}.
	 * @see #minimumHeight
	 */
	public void setMinimumHeightSet(boolean isSet) {
		minimumHeightSet = isSet;
	}

	/**
	 * see {@link #setMinimumHeightSet}
	 */
	public boolean isMinimumHeightSet() {
		return minimumHeightSet;
	}

	/**
	 * stores the font metrics of the default font, used for text cursor
	 * positioning calculations.
	 * @param currentFontMetrics the font metrics to be set.
	 * @see #getCurrentDefaultFontMetrics
	 */
	public void setCurrentDefaultFontMetrics(FontMetrics currentFontMetrics) {
		this.currentDefaultFontMetrics = currentFontMetrics;
	}

	/**
	 * @return the stored font metrics.
	 * @see #setCurrentDefaultFontMetrics
	 */
	public FontMetrics getCurrentDefaultFontMetrics() {
	    return currentDefaultFontMetrics;
	}

	public void setPoints(MPoint[] points) {
		super.setPoints(points);
		// New points invalidate any minimum height, so the next auto-height pass sets it again.
		minimumHeightSet = false;
	}

	public boolean hasColor() {
		return true;
	}

	public boolean hasBackground() {
		return true;
	}

	public boolean hasFace() {
		return true;
	}

	public void transform(CTransform3D m, int part, CTransform3D mInv) {
		super.transform(m, part, mInv);
		double scale = m.getScale();
		fontScale *= scale;
		// snap the font scale to a multiple of 0.5 when it is within rounding error
		if (Math.abs(2*fontScale - Math.round(2*fontScale)) < 1e-12)
			fontScale = 0.5 * Math.round(2*fontScale);
	}

	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}

	public void unselectContents() {
		super.unselectContents();
		// Equal start and end positions mean there is no selection; see hasSelection.
		selectionStartPosition = 0;
		selectionEndPosition = 0;
	}

	/**
	 * This is used for a position after the last added line. Any of cursor or selection ends equal
	 * to pos get row = current line count and column 0.
	 */
	public void setRowAndColumn0(int pos) {
	    int lineCount = getLineCount();
	    if (cursorPosition == pos) {
		cursorRow = lineCount;
		cursorColumn = 0;
	    }
	    if (getSelectionStartPos() == pos) {
		selectionStartRow = lineCount;
		selectionStartColumn = 0;
	    }
	    if (getSelectionEndPos() == pos) {
		selectionEndRow = lineCount;
		selectionEndColumn = 0;
	    }
	}

	/*
	 * cursor column should be text.length() if the cursor
	 *   is at the end of the text and there is no line break
	 * cursor column should be 0 if the cursor
	 *   is at the end of the text and there is a line break
	 */

	public void addLine(MTextDocument.Portion line) {
		int row0 = line.getStartPos();
		int lineCount = getLineCount();
		// A position equal to the line end still belongs to this line. If the line ends in '\n',
		// the position moves to column 0 of the next row, so a cursor after a line break is shown
		// on the following line.
		if (cursorPosition >= row0 && cursorPosition <= line.getEndPos()) {
		    cursorRow = lineCount;
		    cursorColumn = cursorPosition - row0;
		    if (cursorColumn == line.length() && line.endsWith('\n')) {
		        cursorColumn = 0;
		        cursorRow++;
		    }
		}
		if (getSelectionStartPos() >= row0 && getSelectionStartPos() <= line.getEndPos()) {
		    selectionStartRow = lineCount;
		    selectionStartColumn = getSelectionStartPos() - row0;
		    if (selectionStartColumn == line.length() && line.endsWith('\n')) {
		        selectionStartColumn = 0;
		        selectionStartRow++;
		    }
		}
		if (getSelectionEndPos() >= row0 && getSelectionEndPos() <= line.getEndPos()) {
		    selectionEndRow = lineCount;
		    selectionEndColumn = getSelectionEndPos() - row0;
		    if(selectionEndColumn == line.length() && line.endsWith('\n')) {
		        selectionEndColumn = 0;
		        selectionEndRow++;
		    }
		}
		wrappedLines.add(line);
	}

	/**
	 * @see MTextBoxModule#determinePosition
	 */
	public int determinePosition(DPoint3 p, boolean wantClosestChar) {
	    return MTextBoxModule.determinePosition(this, p, wantClosestChar);
	}

	/**
	 * used by text wrapping algorithm. Characters in the string should immediately
	 * be breaking the string to lines.
	 */
	public String getPreBreakingChars() {
	    // An empty string means no character forces a break before itself.
	    return "";
	}

	/**
	 * used by text wrapping algorithm. The characters at which a line may be broken.
	 */
	public String getBreakingChars() {
	    return " \t";
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeByte(3); // version
		text.writeExternal(out);
		out.writeDouble(fontScale);

		// The alignments share one byte, horizontal in bits 0-1 and vertical in bits 2-3, so each
		// value must stay within 0..3; for example RIGHT (2) with BOTTOM (2) is written as 2 | (2
		// << 2) = 10.
		out.writeByte((byte)(horizontalAlignment | (verticalAlignment << 2)));

		out.writeInt(cursorPosition);
		out.writeInt(selectionStartPosition);
		out.writeInt(selectionEndPosition);
		int flags = (autoSize ? 1 : 0);
		out.writeInt(flags);
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// The version byte decides which fields follow: version 0 has no font scale, and versions
		// below 3 have no alignment byte. Any change to writeObject must raise the version and
		// keep these branches readable.
		byte ver = in.readByte();
		if (ver > 3)
			throw new IOException("Cannot deserialize text object with future version (" + ver + ")");

		text = new MTextDocument();
		text.readExternal(in);
		// Version 0 streams carry no font scale, so the field keeps the Java default of 0.0 rather
		// than FONT_DEFAULT_SCALE.
		if (ver > 0)
			fontScale = in.readDouble();

		if (ver > 2) {
			byte ha = in.readByte();
			// This unpacks the byte written by writeObject: 10 gives horizontal 10 & 3 = 2 and
			// vertical (10 >> 2) & 3 = 2.
			horizontalAlignment = (ha & 3);
			verticalAlignment = (ha >> 2) & 3;
		} else {
			horizontalAlignment = ALIGN_LEFT;
			verticalAlignment = ALIGN_TOP;
		}
		cursorPosition = in.readInt();
		selectionStartPosition = in.readInt();
		selectionEndPosition = in.readInt();
		int flags = in.readInt();
		autoSize = (flags & 1) != 0;
		// Wrapped lines, rows, columns and the attributes at the cursor are transient and not
		// restored here. The line list is recreated empty so that getLineCount and addLine work
		// before the next layout pass.
		wrappedLines = new ArrayList<MTextDocument.Portion>();
	}
}
