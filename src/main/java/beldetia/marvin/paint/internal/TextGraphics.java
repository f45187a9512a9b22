package beldetia.marvin.paint.internal;

import beldetia.marvin.util.text.SimpleTeX;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

/**
 * Lays out and draws a SimpleTeX string segment by segment. Each segment's attribute bits choose
 * its script level, font and any line break.
 */
public class TextGraphics {

    public static final int INIT = 0;
    public static final int DRAW = 1;
    public static final int CLEAR = 2;
    public static final int CLEARSEL = 3;

    private static final boolean descentHints[] = new boolean[256];

    static {
        // These characters reach below the baseline. A segment containing one gets its highlight
        // box extended by the font descent.
        String s = "fgjpq()";
        for (int i = 0; i < s.length(); i++) {
            descentHints[s.charAt(i)] = true;
        }
    }
    private SimpleTeX tex;

    public TextGraphics(String s, int[] layout) {
        // layout[0] is passed to SimpleTeX, and layout[3] and layout[4] receive the caret position
        // that draw later reads.
        tex = new SimpleTeX(s, layout != null ? layout[0] : -1);
        if (layout != null) {
            layout[3] = tex.getAlignStringIndex(); // index of the string containing the caret
            layout[4] = tex.getAlignCharIndex(); // index of the char being right of the caret
        }
    }

    public int draw(int mode, int x, int y, Graphics2D g, MolPainterCommon mp, double scale, Font f, FontMetrics met, Font ft, FontMetrics fm, Font td, FontMetrics tdm, int[] layout, Color bg) {
        // mp is not used by this overload; measureFromStart is false and no shapes are collected.
        return draw(mode, x, y, g, scale, f, met, ft, fm, td, tdm, layout, false, null, bg);
    }

    /**
	 * Draws text, also manages highlighting, calculate layout on devices' display
	 *
	 * @param mode. Can be INIT (initializing), DRAW (draw on screen), CLEAR (used for rectangle
	 * coordinate selection calculation), CLEARSEL (clears the selected part of text).
	 * @param x start position of drawing char string, left baseline x coordinate
	 * @param y same for y coordinate
	 * @param g graphics of painting
	 * @param scale scaling factor
	 * @param f current font
	 * @param met current font metrics
	 * @param ft second font
	 * @param fm metrics of the second font
	 * @param td third font
	 * @param tdm metrics of the third font
	 * @param layout contains basic layout parameters
	 * @param measureFromStart means text length calculated from start
	 * @param shapes boundary of char string, returned
	 * @param clearRectColor color used to clear the text area, or null
	 * @return the maximal line width in the lower 16 bits and the summed height
	 * of the line breaks in the upper 16 bits
	 */
    public int draw(int mode, int x, int y, Graphics2D g, double scale, Font f, FontMetrics met, Font ft, FontMetrics fm, Font td, FontMetrics tdm, int[] layout, boolean measureFromStart, ArrayList<RoundRectangle2D> shapes, Color clearRectColor) {
        int subAsc = (int) Math.round((scale * tdm.getAscent()) / 2.0);
        int width = 0;
        // x offsets of the normal (0) and the script (1, 2) text
        int[] wys = new int[4];
        wys[0] = 0;
        wys[2] = 0;
        wys[1] = 0;

        int actualLineCount = 0;
        int actualTabStart = 0;
        int maxWidth = 0;
        int rwidth = y;
        int top = 0;
        int rwidthsum = 0; // sum of the heights of the line breaks

        for (int i = 0; i < tex.getStringCount(); i++) {
            String item = tex.getString(i);
            boolean tab = false; // indicating actual line needs tab starting.
            if (item.length() > 0 && item.charAt(0) == '\t') { // tab readed -> need tab behaviour
                item = item.substring(1);
                if (mode == INIT) {
                    tab = true; // tabbing line, if exist.
                } else {
                    // Outside INIT, a tabbed line starts at layout[5] instead of 0.
                    wys[2] = wys[1] = wys[0] = layout[5]; // start the line from the layout start
                }
            }
            int style = tex.getAttributes(i);

            // Bits 0-1 select the script level, bit 2 (4) the third font, bit 3 (8) the second
            // font, and bits 4-5 (16, 32) a line break after the segment.
            int font = style & 3; // 0 for normal text, otherwise script
            int wi = 0; // char string width
            FontMetrics fmet = null;
            Font fnt;
            int ytt;
            if (font != 0) {
                fnt = td;
                fmet = tdm;
                // Screen y grows downward, so level 2 is raised by half the third font's ascent
                // and level 1 lowered by it.
                ytt = font == 2 ? y - subAsc : y + subAsc;
                if (ytt > rwidth) {
                    rwidth = ytt;
                }
            } else if ((style & 8) != 0) {
                fnt = ft;
                fmet = fm;
                ytt = y;
            } else if ((style & 4) != 0) {
                fnt = td;
                fmet = tdm;
                ytt = y;
            } else {
                fnt = f;
                fmet = met;
                ytt = y;
            }
            wi = (int) Math.round((scale * fmet.stringWidth(item)));
            width += wi; // running width of the text
            int hi = (int) Math.round((scale * fmet.getAscent())); // char string height

            // highlighting calculuns
            int a, c, d;
            // Empty segments draw nothing but still take part in the caret, width and line-break
            // steps below.
            if (wi > 0) {
                // top is the upper y coordinate of the char string
                if (mode == CLEAR || mode == CLEARSEL) {
                    for (int j = 0; j < item.length(); j++) {
                        char chr = item.charAt(j);
                        if (chr < descentHints.length && descentHints[chr]) {
                            hi += (int) Math.round((scale * fmet.getDescent()));
                            break;
                        }
                    }
                    top = ytt - (int) Math.round((scale * fmet.getAscent()));
                    if (mode == CLEAR) {
                        if (shapes != null && clearRectColor == null) {
                            // The box is 10% wider and 30% taller than the text, with arcs of 75%
                            // of each side. Shapes are collected only when no clearing color is
                            // given.
                            shapes.add(new RoundRectangle2D.Double(x + wys[font], top, 1.1 * (double) wi, 1.3 * (double) hi,
                                    0.75 * (double) wi, 0.75 * (double) hi));
                        } else if (clearRectColor != null) {
                            clearRect(g, x + wys[font], top, wi, hi, clearRectColor);
                        }
                    } else if (mode == CLEARSEL) {
                        // This fills with the color already set on g.
                        g.fillRoundRect(x + wys[font], top, (int) Math.round(1.1 * wi), (int) Math.round(1.3 * hi),
                                (int) Math.round(0.75 * wi), (int) Math.round(0.75 * hi));
                    }
                } else if (mode == DRAW) {
                    g.setFont(fnt);
                    g.drawString(item, x + wys[font], ytt);
                }
            }
            // setting highlight parts
            if (layout != null && i == layout[3]) {
                a = layout[4]; // charIndex
                // layout[1] is the selection length, clipped to the segment end. layout[5]
                // receives the x where the selection starts and layout[6] its width.
                c = a + layout[1]; // selectedCharIndex limit
                if (c > item.length()) {
                    c = item.length();
                }
                if (a > 0) {
                    d = a;
                    layout[6] = (int) Math.round((scale * fmet.stringWidth(item.substring(d, c))));
                    if (measureFromStart) { // measured from the start of the string
                        layout[5] = (int) Math.round((scale * fmet.stringWidth(item.substring(0, d))));
                    } else {
                        // width counts every segment so far, including those on earlier lines.
                        layout[5] = width - layout[6];
                    }
                } else {
                    layout[5] = wys[0];
                    if (c < item.length()) {
                        layout[6] = (int) Math.round((scale * fmet.stringWidth(item.substring(0, c))));
                    } else {
                        layout[6] = wi;
                    }
                }
            }
            // if size has changed, the corrections should be
            // made in wys...
            if (font == 0) {
                wys[0] = wys[0] + wi;
                wys[2] = wys[0];
                wys[1] = wys[0];
            } else {
                wys[font] += wi;
                // Superscript and subscript advance separately from the same base, and following
                // text continues after the wider one. With the base at 40, a subscript 10 wide and
                // a superscript 14 wide, normal text resumes at 54.
                wys[0] = Math.max(wys[1], wys[2]);
            }

            if (wys[0] > maxWidth) {
                maxWidth = wys[0]; // widest line so far
            }
            if (tab) {
                if (wys[0] > actualTabStart) {
                    actualTabStart = wys[0];
                }
            }
            // line break
            if ((style & 48) != 0) {
                int shiftInt;
                // The break height comes from the main font f, whatever font the segment used; bit
                // 32 also adds its descent.
                shiftInt = (int) Math.round(scale * met.getAscent());
                if ((style & 32) != 0) {
                    shiftInt += (int) Math.round(scale * met.getDescent());
                }
                rwidth = y += shiftInt; // increase rwidth height
                rwidthsum += shiftInt;
                actualLineCount++;
                wys[0] = (wys[2] = (wys[1] = 0));
            }
        }
        if (mode == INIT) {
            if (layout != null) {
                // In INIT the widest tabbed line is measured from layout[5], so the width includes
                // the tab indent.
                int tabWidth = actualTabStart + layout[5];
                if (tabWidth > maxWidth) {
                    maxWidth = tabWidth;
                }
            }
        }
        // The width goes in the low 16 bits and the break heights in the high bits. A line 120
        // wide with 30 of breaks gives 120 | 30 << 16 = 1966200, and a width above 65535 would
        // spill into the height.
        return maxWidth | (rwidthsum << 16);
    }

    private void clearRect(Graphics2D g, int x, int y, int width, int height, Color color) {
        g.setColor(color);
        g.fillRoundRect(x, y, (int) (1.1 * width), (int) (1.3 * height), (int) (0.75 * width), (int) (0.75 * height));
    }
}
