/*
 * Renders JTable cells with one reused JTextPane that each call to getTableCellRendererComponent
 * reconfigures for the current cell. The call picks colors from the selection state, an optional
 * RowColorFunction and the table or its header. It then turns the value into text, building HTML
 * with bold keys for "key=value" lines when the content type is text/html, applies the component
 * font as character attributes and highlights matches of the FindInfo word. paint draws the text,
 * then a grid line or a zigzag torn edge along the bottom and right sides, using the gridColor
 * stored by the last render call.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A text cell renderer that supports HTML contents.
 * The renderer is a JTextPane extended with painting a torn paper effect when the
 * text is clipped due to cell truncation.
 */
public class TextCellRenderer extends JTextPane implements TableCellRenderer {

    /**
     * Used only by the HTML conversion: true joins lines with <br>, false puts each line in its
     * own NOWRAP table row.
     */
    private boolean lineWrap;
    private FindInfo findInfo;

    /**
     * Constant to specify rendering of the cell as a header
     * @see #TextCellRenderer(int, RowColorFunction, FindInfo)
     */
    public static final int HEADER = 1;

    /**
     * Bit mask; only the HEADER bit is tested.
     */
    private int options;
    /**
     * Holds the foreground color until the first render call, then the grid color of the last
     * table rendered; paint and drawTornEdge stroke with it.
     */
    private Color gridColor;
    private RowColorFunction rowColorFunc;

    /**
     * Constructs a TextCellRenderer with specified options.
     * @param options if it contains HEADER then cells are rendered as headers.
     * @param rowColorFunc row color function to specify foreground and background colors of rows, 
     * or null.
     * @param findInfo FindInfo to use for text search, or null.
     */
    public TextCellRenderer(int options, RowColorFunction rowColorFunc, FindInfo findInfo) {
        setEditable(false);
        setLineWrap(true);
        this.options = options;
        this.rowColorFunc = rowColorFunc;
        this.findInfo = findInfo;
        gridColor = getForeground();
    }

    public boolean getLineWrap() {
        return lineWrap;
    }

    public void setLineWrap(boolean b) {
        lineWrap = b;
    }

    public void paint(Graphics g) {
        super.paint(g);

        Dimension prefSize = getPreferredSize();
        Dimension actSize = getSize();

        Graphics2D g2d = (Graphics2D)g;
        // Tooth size is a third of the line height: a 15 px line gives 5, so each tooth is 5 px
        // deep and 10 px wide, and the loops step by 10.
        int stdTearSize = g2d.getFontMetrics().getHeight() / 3;

        // torn edge or grid line at bottom edge
        if (prefSize.height > actSize.height) {
            // Text is cut off vertically. Teeth go right to left with their base on y = height,
            // just below the visible area. With width 100 and tooth size 5 they start at x = 99,
            // 89, ..., 9, each reaching 10 px to the left.
            int y = actSize.height;
            for (int x = actSize.width - 1; x > 0; x -= 2 * stdTearSize) {
                drawTornEdge(g2d, x, y, stdTearSize, stdTearSize, false);
            }
        } else {
            // Content fits, so a plain grid line is drawn on the last visible row.
            g.setColor(gridColor);
            g.drawLine(0, actSize.height - 1, actSize.width - 1, actSize.height - 1);
        }

        // torn edge or grid line at right edge
        if (prefSize.width > actSize.width) {
            // Same idea on the right side: base on x = width, teeth pointing left, stepping upward
            // from the bottom.
            int x = actSize.width;
            for (int y = actSize.height - 1; y > 0; y -= 2 * stdTearSize) {
                drawTornEdge(g2d, x, y, stdTearSize, stdTearSize, true);
            }
        } else {
            g.setColor(gridColor);
            g.drawLine(actSize.width - 1, 0, actSize.width - 1, actSize.height - 1);
        }
    }

    /**
     * Builds one triangle. The fill in the background color hides the text beneath it, while only
     * the two slanted sides are stroked in the grid color, which gives the torn look.
     */
    private void drawTornEdge(Graphics2D g2d, int x, int y, int xOffset, int yOffset, boolean vertical) {
        
        GeneralPath bgPoly = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
        bgPoly.moveTo(x, y);

        if (vertical) {
            bgPoly.lineTo(x - xOffset, y - yOffset);
            bgPoly.lineTo(x, y - 2 * yOffset);
        } else {
            bgPoly.lineTo(x - xOffset, y - yOffset);
            bgPoly.lineTo(x - 2 * xOffset, y);
        }

        // Cloned before closing the path, so the stroke leaves out the base that lies on the cell
        // edge.
        GeneralPath fgPoly = (GeneralPath)bgPoly.clone();
        bgPoly.lineTo(x, y);

        g2d.setColor(getBackground());
        g2d.fill(bgPoly);

        g2d.setColor(gridColor);
        g2d.draw(fgPoly);
    }

    public Component getTableCellRendererComponent(
                JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {

        // Row function colors come first and the table or header colors fill the gaps. Selection
        // overrides both, so a row background is ignored for selected cells.
        Color foreground = null;
        Color background = null;
        if (rowColorFunc != null) {
            background = rowColorFunc.rowBackground(row);
            foreground = rowColorFunc.rowForeground(row);
        }
        // Stored here for the paint call that follows this render.
        gridColor = table.getGridColor();

        String valueStr;
        if (isSelected) {
            foreground = table.getSelectionForeground();
            super.setBackground(table.getSelectionBackground());
        } else {
            if ((options & HEADER) != 0) {
                JTableHeader h = table.getTableHeader();
                if (foreground == null) {
                    foreground = h.getForeground();
                }
                super.setBackground(background != null ? background : h.getBackground());
            } else {
                if (foreground == null) {
                    foreground = table.getForeground();
                }
                super.setBackground(background != null ? background : table.getBackground());
            }
        }
        super.setForeground(foreground);

        // convert value into a string: null value => empty string
        valueStr = value != null ? value.toString() : "";

        // html conversion
        if (getContentType().equals("text/html")) {
            // StringTokenizer skips empty tokens, so blank lines vanish. With line wrap on,
            // "a=1\nb" becomes "<b>a</b> = 1<br>\nb".
            StringTokenizer st = new StringTokenizer(valueStr, "\n");
            StringBuffer sb = new StringBuffer();
            if (!getLineWrap()) {
                sb.append("<table CELLSPACING=0 CELLPADDING=0><tr>\n<td NOWRAP>");
            }

            for (int i = 0; st.hasMoreTokens(); i++) {
                if (i != 0) {
                    if (getLineWrap()) {
                        sb.append("<br>\n");
                    } else {
                        sb.append("</td></tr>\n<tr><td NOWRAP>");
                    }
                }
                String line = st.nextToken();
                // Splits at the first '=' only: "x = y=z" gives the key "x" and the value "y=z".
                int equalsIndex = line.indexOf('=');
                if (equalsIndex >= 0) {
                    sb.append("<b>");
                    sb.append(line.substring(0, equalsIndex).trim());
                    sb.append("</b> = ");
                    sb.append(line.substring(equalsIndex + 1).trim());
                } else {
                    sb.append(line);
                }
            }
            if (!getLineWrap()) {
                sb.append("</td></tr></table>");
            }
            valueStr = sb.toString();
        }

        // set the text and apply the font style
        setText(valueStr);
        // Must run after setText, because the attributes are applied to the content that is
        // already in the document.
        Font font = getFont();
        if (font != null) {
            setJTextPaneFont(font, foreground);
        }

        // highlight
        String findWord = findInfo != null ? findInfo.getWord() : null;
        // When a search word is set, the first match offset is scrolled into view. A failed
        // mapping is ignored.
        if (findWord != null) {
            int pos = search(
                this, findWord, findInfo.getMatchCase(), table.getSelectionBackground());
            if (pos != -1) {
                try {
                    scrollRectToVisible(modelToView(pos));
                } catch (BadLocationException ex) {
                }
            }
        }

        return this;
    }

    /**
     * Removes all earlier highlights first, since the same component is reused for every cell. It
     * then scans the document text, lowercasing both sides unless matchCase is set. Matches do not
     * overlap: the scan resumes at the end of each match, so "aa" in "aaa" marks only 0 to 2.
     * Returns the first match offset, or -1 for a null or empty word, no match or unreadable text.
     */
    private static int search(JTextComponent component, String word, boolean matchCase, Color color) {
        if (word == null || word.equals("")) {
            return -1;
        }

        int firstPos = -1;

        // remove old highlights
        Highlighter highlighter = component.getHighlighter();
        Highlighter.Highlight[] highlights = highlighter.getHighlights();
        for (int i = 0; i < highlights.length; i++) {
            highlighter.removeHighlight(highlights[i]);
        }

        // search new
        Highlighter.HighlightPainter painter = null;
        String value = null;
        try {
            Document doc = component.getDocument();
            value = doc.getText(0, doc.getLength());
            if (!matchCase) value = value.toLowerCase();
        } catch (BadLocationException ex) {
            return -1;
        }
        if (!matchCase) word = word.toLowerCase();

        int wordLen = word.length();
        int pos = 0;
        while (true) {
            pos = value.indexOf(word, pos);
            if (pos == -1) {
                break;
            }
            int endPos = pos + wordLen;
            // Created on the first match and shared by all later ones.
            if (painter == null) {
                painter = new DefaultHighlighter.DefaultHighlightPainter(color);
            }
            try {
                highlighter.addHighlight(pos, endPos, painter);
            } catch (BadLocationException ex) {
            }
            if (firstPos == -1) {
                firstPos = pos;
            }
            pos = endPos;
        }

        return firstPos;
    }

    /**
     * Copies family, size, italic, bold and the given color into the input attributes. It merges
     * them (replace false) over the whole document, up to one position past getLength.
     */
    private void setJTextPaneFont(Font font, Color color) {
        MutableAttributeSet attr = getInputAttributes();
        StyleConstants.setFontFamily(attr, font.getFamily());
        StyleConstants.setFontSize(attr, font.getSize());
        StyleConstants.setItalic(attr, (font.getStyle() & Font.ITALIC) != 0);
        StyleConstants.setBold(attr, (font.getStyle() & Font.BOLD) != 0);
        StyleConstants.setForeground(attr, color);
        StyledDocument doc = getStyledDocument();
        doc.setCharacterAttributes(0, doc.getLength() + 1, attr, false);
    }

    /**
     * Intentionally does nothing.
     */
    public void invalidate() {}

    /**
     * Intentionally does nothing.
     */
    public void revalidate() {}

    /**
     * Intentionally does nothing.
     */
    public void validate() {}

    /**
     * Intentionally does nothing.
     */
    public void repaint() {}

    /**
     * Intentionally does nothing.
     */
    public void repaint(Rectangle r) {}

    /**
     * Intentionally does nothing.
     */
    public void repaint(int x, int y, int width, int height) {}

    /**
     * Intentionally does nothing.
     */
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

    /**
     * Fires only "document" property changes.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Every other property change is dropped. This keeps reconfiguring the renderer for each
        // cell from firing events, while listeners still hear about document changes.
        if ("document".equals(propertyName)) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

}
