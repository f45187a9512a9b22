/*
 * Paints a text box whose four corner points may be rotated or skewed, drawing each wrapped line
 * of its styled text inside that quadrilateral. paint measures the transformed corners, derives a
 * scaled font size and unit edge directions, wraps the text into lines and may resize the box to
 * fit. It then lets the rectangle painter draw the frame and clips to the box before drawing.
 * Lines are drawn section by section, with selection highlighting and the cursor on top. Drawing
 * goes through a Graphics2D transform that maps text units onto the box edges, so all layout
 * values (widths, heights, alignment offsets) are in unscaled text units. Graphics state (font,
 * colour, clip, transform) is saved at the start of paint and restored at its end.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * MPainter for text boxes.
 */
public class MTextBoxPainter extends MRectanglePainter {

    /** {@inheritDoc} */
    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D ctm, int opt, Color col, Color selCol, Color cursorCol) {
        MTextBox tb = (MTextBox) obj;
        CTransform3D tbCtm = tb.convertTransform(ctm, true);
        double fontSize = 0.6160000000000001 * tb.getFontScale() / 100.0;
        MPoint mp0 = tb.getPoint(0);
        MPoint mp1 = tb.getPoint(1);
        MPoint mp2 = tb.getPoint(2);
        MPoint mp3 = tb.getPoint(3);

        DPoint3 p0 = mp0.getLocation(tbCtm);
        DPoint3 p1 = mp1.getLocation(tbCtm);
        DPoint3 p2 = mp2.getLocation(tbCtm);
        DPoint3 p3 = mp3.getLocation(tbCtm);

        // length of edges
        double dx, dy, dz;
        // edge1len runs from corner 0 to 1 (text x direction), edge0len from 0 to 3 (text y
        // direction), edge2len from 1 to 2.
        double edge1len, edge0len, edge2len;
        dx = p1.x - p0.x;
        dy = p1.y - p0.y;
        dz = p1.z - p0.z;
        edge1len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx = p3.x - p0.x;
        dy = p3.y - p0.y;
        dz = p3.z - p0.z;
        edge0len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx = p2.x - p1.x;
        dy = p2.y - p1.y;
        dz = p2.z - p1.z;
        edge2len = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Fallback unit directions for edges too short to normalize: text x maps to screen
        // (1,0,0), text y and the right edge to (0,1,0).
        double heightX = 1.0;
        double heightY = 0.0;
        double heightZ = 0.0;

        double heightSpanX = 0.0;
        double heightSpanY = 1.0;
        double heightSpanZ = 0.0;

        double widthSpanX = 0.0;
        double widthSpanY = 1.0;
        double widthSpanZ = 0.0;

        fontSize = Math.abs(tbCtm.getScale() * fontSize);

        // normalize edge directions unless an edge is too short
        if (edge1len > fontSize * 0.1) {
            dx = p1.x - p0.x;
            dy = p1.y - p0.y;
            dz = p1.z - p0.z;
            heightX = dx / edge1len;
            heightY = dy / edge1len;
            heightZ = dz / edge1len;
        }
        if (edge0len > fontSize * 0.1) {
            dx = p3.x - p0.x;
            dy = p3.y - p0.y;
            dz = p3.z - p0.z;
            heightSpanX = dx / edge0len;
            heightSpanY = dy / edge0len;
            heightSpanZ = dz / edge0len;
        }
        if (edge2len > fontSize * 0.1) {
            dx = p2.x - p1.x;
            dy = p2.y - p1.y;
            dz = p2.z - p1.z;
            widthSpanX = dx / edge2len;
            widthSpanY = dy / edge2len;
            widthSpanZ = dz / edge2len;
        }

        // Stores the box height in text units, e.g. a 50-pixel left edge with fontSize 2 gives 25.
        tb.setCurrentHeight(edge0len / fontSize);

        AffineTransform saveNormalTM;

        Font curF = g.getFont();
        g.setFont(tb.getBaseFont().getAWTFont());
        FontMetrics fm = g.getFontMetrics();
        tb.setCurrentDefaultFontMetrics(fm);
        // Wrapping needs the base font metrics set on g just above, because every width is
        // measured with them.
        wrap(tb, g, fm, p0, p1, fontSize);

        saveNormalTM = setAffineTransform(g, p0.x, p0.y, heightX * fontSize, heightY * fontSize, heightSpanX * fontSize,
                heightSpanY * fontSize);

        double height1 = getTextHeight(tb, g, fm);

        // With no auto sizing, the first painted height becomes the minimum height, recorded once.
        // Otherwise the box is resized when the text height changed and is not below that minimum,
        // or always under auto size; the auto-height flag is then cleared so it acts for one paint
        // only.
        if (!tb.isAutoHeight() && !tb.isAutoSize()) {
            if (!tb.isMinimumHeightSet()) {
                tb.setMinimumHeight(tb.getCurrentHeight());
                tb.setMinimumHeightSet(true);
            }
        } else {
            if ((height1 != tb.getCurrentHeight() && height1 >= tb.getMinimumHeight()) || tb.isAutoSize()) {
                doAutoSize(tb, tbCtm, mp0, p0, p1, p3, height1, fontSize, heightX, heightY, heightZ, heightSpanX, heightSpanY,
                        heightSpanZ, widthSpanX, widthSpanY, widthSpanZ);
            }
            tb.setAutoHeight(false);
        }
        g.setTransform(saveNormalTM);

        // The frame is drawn with the original transform, after any resize above has moved the
        // points.
        super.paint(tb, g, ctm, opt, col, selCol, cursorCol);

        // These two graphics classes get no clip. Elsewhere the clip is the box outline, or, when
        // a clip already exists, the intersection of both bounding rectangles.
        Shape oldClip = g.getClip();
        // freehep EMF and PDF graphics are not clipped
        if (!(g.getClass().getName().equals("org.freehep.graphicsio.emf.EMFGraphics2D") ||
                g.getClass().getName().equals("org.freehep.graphicsio.pdf.PDFGraphics2D"))) {
            if (oldClip == null) {
                g.setClip(tb.getClip(tbCtm));
            } else {
                g.setClip(tb.getClip(tbCtm).getBounds2D().createIntersection(oldClip.getBounds2D()));
            }
        }

        setAffineTransform(g, p0.x, p0.y, heightX * fontSize, heightY * fontSize, heightSpanX * fontSize, heightSpanY * fontSize);

        Color cc = g.getColor();
        if (col != null)
            g.setColor(col);
        Color bc;
        // Without a box background the selection colour is the bitwise inverse of the current RGB.
        if ((bc = tb.getBackground()) == null) {
            bc = new Color(~g.getColor().getRGB());
        }

        // Per line, subl[0] holds the line's start x; drawTextLine rewinds x to the stored entry
        // when a section flips to the opposite sub level.
        double subl[] = new double[256];
        // bit 1: antialiasing
        if ((opt & 1) != 0)
            GraphicsUtil.setAntialias(g, true);
        boolean isAligned;
        double x0, y0;
        // lineTop starts at the vertical alignment offset and moves down by each line's ascent
        // plus descent; the baseline is lineTop plus ascent.
        double lineTop = alignVertically(tb, height1);
        for (int i = 0, l = tb.getLineCount(); i < l; i++) {
            MTextDocument.Portion line = tb.getLine(i);
            y0 = lineTop + line.getAscent(g, fm);
            x0 = p0.x;
            // Lines that follow a break inside a word are not aligned, so they start at the left
            // edge.
            isAligned = isLineAligned(tb, i);

            if (isAligned)
                x0 += alignHorizontally(tb, line.portionWidth(g, fm));

            // Lines whose top lies below the box height are skipped but still advance lineTop. A
            // trailing newline is stripped so it is neither drawn nor highlighted.
            if (lineTop < tb.getCurrentHeight()) {
                if (line.endsWith('\n')) {
                    line = line.getPortion(0, line.length() - 1);
                }
                subl[0] = x0;
                drawText(tb, g, fm, line, i, x0, p0.y + y0, col, bc, subl);
            }
            lineTop = y0 + line.getDescent(g, fm);
        }
        // bit 2: cursor
        if ((opt & 2) != 0 && tb.isEditable()) {
            drawCursor(tb, g, p0, fm, cursorCol, height1);
        }
        if ((opt & 1) != 0)
            GraphicsUtil.setAntialias(g, false);

        g.setTransform(saveNormalTM);
        g.setClip(oldClip);
        g.setColor(cc);
        g.setFont(curF);
    }

    /**
     * paint passes corner 0 as p1, corner 1 as p0 and corner 3 as p2. Points are moved in screen
     * space and mapped back through the inverted transform before setPoints. Because p1 is changed
     * in place when repositioned, the caller's corner 0 used later for drawing sees the new
     * position.
     */
    private void doAutoSize(MTextBox tb, CTransform3D ctm, MPoint mp0, DPoint3 p1, DPoint3 p0, DPoint3 p2, double height1,
            double fontSize, double heightX, double heightY, double heightZ, double heightSpanX, double heightSpanY,
            double heightSpanZ, double widthSpanX, double widthSpanY, double widthSpanZ) {
        boolean isNameRotated = false;
        if (tb instanceof MNameTextBox) {
            isNameRotated = ((MNameTextBox) tb).isAutoResize();
        }
        CTransform3D invctm = new CTransform3D(ctm);
        invctm.invert();
        int ha = tb.getHorizontalAlignment();
        int va = tb.getVerticalAlignment();
        tb.setCurrentHeight(height1);
        // Text-unit height and width times fontSize give screen lengths for the new edges.
        double h = height1 * fontSize;
        double w = tb.getCurrentWidth() * fontSize;
        if (tb.isAutoSize()) {
            // 0: left/top, 1: center, 2: right/bottom
            if (ha != 0 || va != 0) {
                if (ha == 1) {
                    double cp_x = (p1.x + p0.x) / 2.0;
                    double cp_y = (p1.y + p0.y) / 2.0;
                    double cp_z = (p1.z + p0.z) / 2.0;
                    p1.x = cp_x - 0.5 * heightX * w;
                    p1.y = cp_y - 0.5 * heightY * w;
                    p1.z = cp_z - 0.5 * heightZ * w;
                } else if (ha == 2) {
                    p1.x = p0.x - heightX * w;
                    p1.y = p0.y - heightY * w;
                    p1.z = p0.z - heightZ * w;
                }

                if (va == 1) {
                    double cp_x = (p1.x + p2.x) / 2.0;
                    double cp_y = (p1.y + p2.y) / 2.0;
                    double cp_z = (p1.z + p2.z) / 2.0;
                    p1.x = cp_x - 0.5 * heightSpanX * h;
                    p1.y = cp_y - 0.5 * heightSpanY * h;
                    p1.z = cp_z - 0.5 * heightSpanZ * h;
                } else if (va == 2) {
                    p1.x = p2.x - heightSpanX * h;
                    p1.y = p2.y - heightSpanY * h;
                    p1.z = p2.z - heightSpanZ * h;
                }
                DPoint3 pp = new DPoint3(p1);
                invctm.transform(pp);
                mp0 = new MPoint(pp);
            }
            // New corner 1 lies w along the top-edge direction from the anchor.
            p0 = new DPoint3(p1);
            p0.x += heightX * w;
            p0.y += heightY * w;
            p0.z += heightZ * w;
        } else {
            p0 = new DPoint3(p0);
        }
        // Corner 2 lies h from corner 1 along the right-edge direction, and corner 3 lies h from
        // corner 0 along the left-edge direction.
        p2 = new DPoint3(p0);
        DPoint3 p3 = new DPoint3(p1);

        p2.x += widthSpanX * h;
        p2.y += widthSpanY * h;
        p2.z += widthSpanZ * h;
        p3.x += heightSpanX * h;
        p3.y += heightSpanY * h;
        p3.z += heightSpanZ * h;

        invctm.transform(p0);
        invctm.transform(p2);
        invctm.transform(p3);
        MPoint[] mpoints = new MPoint[4];
        mpoints[0] = mp0;
        mpoints[1] = new MPoint(p0);
        mpoints[2] = new MPoint(p2);
        mpoints[3] = new MPoint(p3);
        tb.setPoints(mpoints);
        // The auto-resize flag read before setPoints is set again after it.
        if (isNameRotated) {
            ((MNameTextBox) tb).setAutoResize(true);
        }
    }

    /**
     * Draws one wrapped line with selection highlighting. For selected segments, g is set to
     * fillColor and col is passed as the fill, so the rectangle uses col and sections without
     * their own foreground draw their text in fillColor. Rows strictly inside the selection are
     * fully highlighted. The start row draws its unselected prefix plainly, then either the
     * in-line span plus the plain rest, or the selection to the line end. The end row highlights
     * up to the end column.
     */
    private void drawText(MTextBox tb, Graphics2D g, FontMetrics fm, MTextDocument.Portion line, int row, double x0, double y,
            Color col, Color fillColor, double[] subl) {
        if (tb.hasSelection()) {
            if (row > tb.getSelectionStartRow() && row < tb.getSelectionEndRow()) {
                g.setColor(fillColor);
                drawTextLine(tb, g, fm, col, line, x0, y, subl);
                g.setColor(col);
                return;
            }
            if (row == tb.getSelectionStartRow()) {
                drawTextLine(tb, g, fm, null, line.getPortion(0, tb.getSelectionStartColumn()), x0, y, subl);
                g.setColor(fillColor);
                // selection inside one line
                if (tb.getSelectionEndRow() == tb.getSelectionStartRow() && tb.getSelectionEndColumn() <= line.length()) {
                    drawTextLine(tb, g, fm, col, line.getPortion(0, tb.getSelectionEndColumn()), tb.getSelectionStartColumn(), x0,
                            y, subl);
                    g.setColor(col);
                    drawTextLine(tb, g, fm, null, line, tb.getSelectionEndColumn(), x0, y, subl);
                    return;
                }
                drawTextLine(tb, g, fm, col, line, tb.getSelectionStartColumn(), x0, y, subl);
                g.setColor(col);
                return;
            }
            if (row == tb.getSelectionEndRow()) {
                g.setColor(fillColor);
                drawTextLine(tb, g, fm, col, line.getPortion(0, tb.getSelectionEndColumn()), x0, y, subl);
                g.setColor(col);
                drawTextLine(tb, g, fm, null, line, tb.getSelectionEndColumn(), x0, y, subl);
                return;
            }
        }
        drawTextLine(tb, g, fm, null, line, x0, y, subl);
    }

    /**
     * Draws a line from a column onward, shifting x by the width of the skipped prefix; for column
     * 3, x0 moves right by the width of the first three characters.
     */
    private void drawTextLine(MTextBox tb, Graphics2D g, FontMetrics fm, Color fillColor, MTextDocument.Portion line, int column,
            double x0, double y, double[] subl) {
        if (column > 0) {
            x0 += line.getPortion(0, column).portionWidth(g, fm);
            line = line.getPortion(column, line.length());
        }
        drawTextLine(tb, g, fm, fillColor, line, x0, y, subl);
    }

    /**
     * Splits the line at document section boundaries and draws each piece with its own font,
     * colour, horizontal offset and vertical shift. Each drawString returns the advanced x, which
     * chains the pieces. An empty line draws nothing.
     */
    private void drawTextLine(MTextBox tb, Graphics2D g, FontMetrics fmStart, Color fillColor, MTextDocument.Portion line, double x0,
            final double y, double[] subl) {
        if (line.length() == 0)
            return;
        int lineStartPos = line.getStartPos();
        int lineEndPos = line.getEndPos();
        int sectionStartIndex = tb.getTextDocument().getSectionIndexOfCharAt(lineStartPos);
        int sectionEndIndex = tb.getTextDocument().getSectionIndexOfCharAt(lineEndPos);

        double x = x0;
        double dy;
        MTextDocument.Section s;
        String t;
        MTextAttributes ts;

        s = tb.getTextDocument().getSection(sectionStartIndex);
        byte subLevel = s.getAttributes().getSubLevel();
        int sectionStartPos = s.getPosition();

        // The section's vertical shift is subtracted from the baseline, so a positive shift raises
        // the text.
        dy = tb.getTextDocument().getSectionShiftY(sectionStartIndex);
        Color prevColor = g.getColor();
        if (sectionStartIndex == sectionEndIndex) {
            // section completely in one document section
            x = drawString(tb, g, x, y - dy, line.getPlainText(), sectionStartIndex, prevColor, fillColor);
            tb.getTextDocument().updateSubLevel(subl, x, sectionStartIndex);
        } else {
            x = drawString(tb, g, x, y - dy, s.substring(lineStartPos - sectionStartPos), sectionStartIndex, prevColor, fillColor);
            tb.getTextDocument().updateSubLevel(subl, x, sectionStartIndex);
            for (int i = sectionStartIndex + 1; i < sectionEndIndex; i++) {
                s = tb.getTextDocument().getSection(i);
                ts = s.getAttributes();
                t = s.getString();
                byte su = ts.getSubLevel();
                // When a section has the opposite non-zero sub level of the previous one, x
                // rewinds to the position held in subl for that level before drawing.
                if (su != 0 && su == -subLevel) {
                    x = subl[Math.abs(subLevel) - 1];
                }
                subLevel = su;
                dy = tb.getTextDocument().getSectionShiftY(i);
                x = drawString(tb, g, x + ts.getDx(), y - dy, t, i, prevColor, fillColor);
                tb.getTextDocument().updateSubLevel(subl, x, i);
            }
            sectionStartIndex = sectionEndIndex;
            if (sectionStartIndex < tb.getTextDocument().getSectionCount()) {
                s = tb.getTextDocument().getSection(sectionStartIndex);
                sectionStartPos = s.getPosition();
                // Skips the last section when the line ends exactly where it starts, which would
                // draw an empty piece.
                if (lineEndPos != sectionStartPos) // no empty parts
                {
                    ts = s.getAttributes();
                    byte su = ts.getSubLevel();
                    if (su != 0 && su == -subLevel) {
                        x = subl[Math.abs(subLevel) - 1];
                    }
                    subLevel = su;
                    t = s.substring(0, lineEndPos - sectionStartPos);
                    dy = tb.getTextDocument().getSectionShiftY(sectionStartIndex);
                    x = drawString(tb, g, x + ts.getDx(), y - dy, t, sectionStartIndex, prevColor, fillColor);
                    tb.getTextDocument().updateSubLevel(subl, x, sectionStartIndex);
                }
            }
        }

        // drawString sets per-section colours, so the colour in effect before the line is
        // restored.
        g.setColor(prevColor);
    }

    /**
     * Uses the section's base font when set, otherwise the box font, scaled by the section scale,
     * and the section foreground or else prevColor. The return value is x plus the section's
     * fractional string width, so the next piece starts flush after it.
     */
    private double drawString(MTextBox tb, Graphics2D g, double x, double y, String textPart, int sectionIndex, Color prevColor,
            Color fillColor) {
        MTextDocument.Section s = tb.getTextDocument().getSection(sectionIndex);
        MTextAttributes ts = s.getAttributes();
        MFont baseFont = ts.getBaseFont();
        MFont textBoxBaseFont = tb.getBaseFont();
        double tscale = ts.getScale();
        FontMetrics ftm = null;
        if (baseFont != null) {
            g.setFont(baseFont.getScaledAWTFont((float) tscale));
            ftm = s.getFontMetrics(g, textBoxBaseFont);
        } else {
            g.setFont(textBoxBaseFont.getScaledAWTFont((float) tscale));
            ftm = g.getFontMetrics();
        }

        Color fore = ts.getForeground();
        g.setColor(fore != null ? fore : prevColor);

        // The fill rectangle spans ascent above the baseline to descent below it, with rounded
        // integer corners.
        if (fillColor != null) {
            Color textColor = g.getColor();
            int h = ftm.getAscent();
            int d = ftm.getDescent();
            int bx, by, bw, bh;
            bx = (int) Math.round(x);
            by = (int) Math.round(y - h);
            bw = ftm.stringWidth(textPart);
            bh = h + d;
            g.setColor(fillColor);
            g.fillRect(bx, by, bw, bh);
            g.setColor(textColor);
        }
        g.drawString(textPart, (float) x, (float) y);

        return x + s.doubleStringWidth(textPart, ftm, g);
    }

    /**
     * Draws the cursor as a vertical line when a cursor colour is given, or the box is selected
     * and empty, and the cursor position is not negative.
     */
    private void drawCursor(MTextBox tb, Graphics2D g, DPoint3 p0, FontMetrics fm, Color selCol, double height) {
        if ((selCol != null || (tb.isSelected() && tb.isEmpty())) && tb.getCursorPos() >= 0) {
            double cursorX = 0.0;
            // cursorX is the width of the characters before the cursor column on its row, ignoring
            // a trailing newline.
            if (tb.getCursorColumn() > 0 && tb.getCursorRow() < tb.getLineCount()) {
                MTextDocument.Portion p = tb.getLine(tb.getCursorRow());
                if (p.endsWith('\n')) {
                    p = p.getPortion(0, p.length() - 1);
                }
                cursorX = p.getPortion(0, tb.getCursorColumn()).portionWidth(g, fm);
            }
            double ah = 1.0;
            double shift = 0.0;
            int sectionIndex;
            double realHeight = alignVertically(tb, height);

            MTextDocument.Portion line;
            boolean isLineAligned = true;
            double ow = 0.0;
            // Adds the heights of all rows above the cursor row to the vertical alignment offset.
            for (int i = 0; i < tb.getCursorRow(); i++) {
                line = tb.getLine(i);
                realHeight += line.getAscent(g, fm) + line.getDescent(g, fm);
            }

            // Clamps the position into [0, length-1], or to 0 for empty text. Unless the cursor is
            // at the end, a position at a section start takes the previous section, so the cursor
            // follows the text to its left.
            int cp = Math.max(tb.getCursorPos(), 0);
            cp = Math.min(cp, Math.max(tb.getTextDocument().length() - 1, 0));
            sectionIndex = tb.getTextDocument().getSectionIndexOfCharAt(cp);
            MTextDocument.Section curSection = tb.getTextDocument().getSection(sectionIndex);
            if (tb.getCursorPos() != tb.getTextDocument().length()) {
                if (curSection.getPosition() == cp && sectionIndex > 0)
                    curSection = tb.getTextDocument().getSection(--sectionIndex);
            }
            MTextAttributes curTS = curSection.getAttributes();

            double ty = 0, y = 0;
            double dy;
            double realX = 0, ascent;
            FontMetrics ftm = null;
            MTextAttributes cts = null;

            if (tb.getLineCount() == 0) {
                ascent = fm.getAscent();
                isLineAligned = true;
                ow = 0.0f;
            } else {
                line = tb.getLine(tb.getCursorRow());
                ascent = line.getAscent(g, fm);
                ow = line.portionWidth(g, fm);
                isLineAligned = isLineAligned(tb, tb.getCursorRow());
            }
            // ty is the baseline of the cursor row in text units; ah and shift keep it unscaled
            // and unshifted.
            ty = p0.y + ascent + shift + ah * realHeight;
            realX = p0.x + cursorX;
            if (isLineAligned) {
                realX += alignHorizontally(tb, ow);
            }

            cts = tb.getTextAttributesAtCursor();
            MFont curBaseFont = tb.getBaseFont();
            if (cts != null) {
                MFont tbaseFont = cts.getBaseFont();
                if (tbaseFont == null) {
                    tbaseFont = curBaseFont;
                }
                byte prevSL = curTS.getSubLevel();
                byte curSL = cts.getSubLevel();
                double scale = cts.getScale();
                double fs = tbaseFont.getSizeDouble() * scale;

                Font asf = tbaseFont.getAWTFont();
                asf = tbaseFont.getScaledAWTFont((float) scale);
                // Entering a deeper sub level shifts by the current section shift plus the
                // attribute dy times the font size. Leaving a level or flipping sign measures from
                // the previous normal section's shift instead. Otherwise the current section's
                // metrics and shift are used.
                if (Math.abs(prevSL) < Math.abs(curSL)) {
                    dy = tb.getTextDocument().getSectionShiftY(sectionIndex);
                    dy += cts.getDy() * fs;
                    y = ty - dy;
                    ftm = g.getFontMetrics(asf);
                } else if (curSL == -prevSL || Math.abs(prevSL) > Math.abs(curSL)) {
                    int prevTrueSI = tb.getPreviousNormalTextSectionIndex();
                    y = ty;
                    if (prevTrueSI >= 0) {
                        y -= tb.getTextDocument().getSectionShiftY(prevTrueSI);
                    }
                    dy = cts.getDy() * fs;
                    y -= dy;
                    ftm = g.getFontMetrics(asf);
                } else {
                    ftm = curSection.getFontMetrics(g, curBaseFont);
                    dy = tb.getTextDocument().getSectionShiftY(sectionIndex);
                    y = ty - dy;
                }
            } else {
                ftm = curSection.getFontMetrics(g, curBaseFont);
                dy = tb.getTextDocument().getSectionShiftY(sectionIndex);
                y = ty - dy;
            }

            // Falls back to the base metrics when no section metrics were found.
            if (ftm == null) {
                ftm = fm;
            }

            ascent = ftm.getAscent();
            double descent = ftm.getDescent();

            // The cursor runs from descent below to ascent above the computed baseline, at the
            // rounded x.
            int ax, ay, bx, by;
            ax = (int) Math.round(realX);
            ay = (int) Math.round(y + descent);
            bx = (int) Math.round(realX);
            by = (int) Math.round(y - ascent);
            g.drawLine(ax, ay, bx, by);

        }
    }

    /**
     * Sets the box width in text units from the top edge, or starts at 0 under auto size and grows
     * to the widest hard line. It first splits only at newlines; when a line is wider than the
     * rounded width, it hands over to the static wrap from the start of that line.
     */
    private void wrap(MTextBox tb, Graphics2D g, FontMetrics fm, DPoint3 p0, DPoint3 p1, double fontSize) {
        double dx, dy, dz;
        dx = p1.x - p0.x;
        dy = p1.y - p0.y;
        dz = p1.z - p0.z;
        if (tb.isAutoSize())
            tb.setCurrentWidth(0);
        else
            tb.setCurrentWidth(Math.sqrt(dx * dx + dy * dy + dz * dz) / fontSize);
        tb.clearLines();
        double w = 0;
        boolean break_ = false;
        MTextDocument.Portion lastLine;
        int p = 0;
        // setRowAndColumn0 is updated with each new line start, with row reset to 0 first.
        tb.setCursorRow(0);
        for (int i = p; i < tb.getTextDocument().length() && !break_; i++) {
            if (tb.getTextDocument().charAt(i) == '\n') {
                lastLine = tb.getTextDocument().getPortion(p, i);
                w = lastLine.portionWidth(g, fm);
                if (tb.isAutoSize() && w > tb.getCurrentWidth())
                    tb.setCurrentWidth(w);
                if (w <= Math.round(tb.getCurrentWidth()) || tb.isAutoSize()) {
                    tb.addLine(tb.getTextDocument().getPortion(p, i + 1));
                    p = i + 1;
                    tb.setRowAndColumn0(p);
                } else {
                    break_ = true;
                }
            }
        }
        if (!break_) {
            lastLine = tb.getTextDocument().getPortion(p, tb.getTextDocument().length());
            if (lastLine.length() != 0) {
                w = lastLine.portionWidth(g, fm);
                if (tb.isAutoSize() && w > tb.getCurrentWidth())
                    tb.setCurrentWidth(w);
                if (w <= Math.round(tb.getCurrentWidth()) || tb.isAutoSize()) {
                    tb.addLine(lastLine);
                } else {
                    break_ = true;
                }
            }
        }
        if (break_) {
            wrap(tb, p, g, fm);
        }
        // A trailing newline gets an empty last line so the cursor can sit after it.
        if (tb.getTextDocument().endsWith('\n')) {
            tb.addLine(tb.getTextDocument().getPortion(tb.getTextDocument().length(), tb.getTextDocument().length()));
        }
    }

    private boolean isLineAligned(MTextBox tb, int lineIdx) {
        boolean isAligned = true;
        if (lineIdx != 0) {
            int prevLineEndPos = tb.getLine(lineIdx - 1).getEndPos();
            char ch = (prevLineEndPos > 0) ? tb.getTextDocument().charAt(prevLineEndPos - 1) : 0;
            isAligned = (" \t\n".indexOf((int) ch) >= 0);
        }
        return isAligned;
    }

    private double alignHorizontally(MTextBox tb, double ow) {
        double realX = 0.0f;
        // 0: left, 1: center, 2: right
        if (tb.getHorizontalAlignment() != 0) {
            if (tb.getHorizontalAlignment() == 2)
                realX = tb.getCurrentWidth() - ow;
            else
                realX = (tb.getCurrentWidth() - ow) / 2.0f;
        }
        return realX;
    }

    /**
     * Same rule vertically, using the box height and the text height.
     */
    private double alignVertically(MTextBox tb, double height) {
        double realHeight = 0.0f;
        // 0: top, 1: center, 2: bottom
        if (tb.getVerticalAlignment() != 0) {
            if (tb.getVerticalAlignment() == 2)
                realHeight = tb.getCurrentHeight() - height;
            else
                realHeight = (tb.getCurrentHeight() - height) / 2.0f;
        }
        return realHeight;
    }

    /**
     * With no lines, returns one empty line's height from the base metrics.
     */
    private double getTextHeight(MTextBox tb, Graphics2D g, FontMetrics fm) {
        double height = 0.0f;
        int l = tb.getLineCount();
        if (l == 0) {
            height = fm.getAscent() + fm.getDescent();
        } else {
            MTextDocument.Portion line;
            for (int i = 0; i < l; i++) {
                line = tb.getLine(i);
                height += line.getAscent(g, fm) + line.getDescent(g, fm);
            }
        }
        return height;
    }

    /**
     * Greedy wrap from p0, measuring the growing portion p0..i inclusive. A newline ends a line.
     * On overflow, the line breaks after the current character when it is a breaking character,
     * else at the last remembered portion that ended with a breaking character past the line
     * start. Failing both, it breaks at a position found by scanning backwards. Whatever remains
     * after the loop becomes the last line.
     */
    static void wrap(MTextBox tb, int p0, Graphics g, FontMetrics fm) {
        MTextDocument text = tb.getTextDocument();
        int p1 = -1, p2 = -1;
        MTextDocument.Portion currentLine;
        MTextDocument.Portion m = null;
        char ch;

        for (int i = p0; i < text.length(); i++) {
            ch = text.charAt(i);
            currentLine = text.getPortion(p0, i + 1);
            // if line breaks
            if (ch == '\n') {
                tb.addLine(currentLine);
                p0 = i + 1; // set start position of next line
                m = null;
            } else {
                if (currentLine.portionWidth(g, fm) > tb.getCurrentWidth()) {
                    // in this line
                    if (tb.getBreakingChars().indexOf(ch) > -1) {
                        // we break.
                        tb.addLine(currentLine);
                        p0 = i + 1;
                        m = null;
                    } else if (m != null) {
                        // break at last break character:
                        tb.addLine(m);
                        // i is not rewound; characters from p2 to i now belong to the new line,
                        // measured from p0=p2 on the next step.
                        p0 = p2;
                        m = null;
                    } else {
                        // no break character in this line.
                        p1 = findBreakingCharacter(tb, text, p0, i);
                        // Continuing the loop from i = p1 resumes measurement at the character
                        // right after the break.
                        i = p1;
                        tb.addLine(text.getPortion(p0, i));
                        p0 = i;
                    }
                } else {
                    // otherwise if a character and not at beginning of line
                    if (tb.getBreakingChars().indexOf(ch) > -1 && i > p0) {
                        m = currentLine;
                        p2 = i + 1;
                    }
                }

            }
            tb.setRowAndColumn0(p0);
        }
        if (p0 < text.length()) {
            // space for rest of line
            tb.addLine(text.getPortion(p0, text.length()));
        }
    }

    // scans backwards for a breaking character (break after it) or a
    // pre-breaking character (break before it); falls back to p
    private static int findBreakingCharacter(MTextBox tb, MTextDocument s, int p0, int p) {
        // Scans from p down to p0+1. For "abc-def" with p0=0, p=6 and '-' as a breaking character,
        // '-' at index 3 returns 4, giving the line "abc-". A pre-breaking character at i returns
        // i, so it starts the next line.
        for (int i = p; i > p0; i--) {
            if (tb.getBreakingChars().indexOf(s.charAt(i)) > -1) {
                return i + 1;
            } else if (tb.getPreBreakingChars().indexOf(s.charAt(i)) > -1) {
                return i;
            }
        }
        return p;
    }

    private static AffineTransform setAffineTransform(Graphics2D g, double originx, double originy, double m00, double m10,
            double m01, double m11) {
        // identity at origin but scaled
        AffineTransform at = new AffineTransform(m00, m10, m01, m11, originx - m00 * originx - m01 * originy, originy - m10 * originx
                - m11 * originy);
        // The new transform keeps (originx, originy) fixed: with m00=2, m01=0, the point
        // (originx+10, originy) maps to (originx+20, originy). Pre-concatenating runs the old
        // transform after it, so existing view scaling still applies.
        AffineTransform oldTransform = g.getTransform();
        at.preConcatenate(oldTransform);
        g.setTransform(at);
        return oldTransform;
    }
}
