package beldetia.marvin.sketch.swing.modules.periodic;

import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.PeriodicSystem;

/**
 * Colors of the elements in the periodic system panel by the chosen scheme,
 * and the legend of the scheme.
 * <ul>
 * <li>0: CPK colors</li>
 * <li>1: blocks (s, p, d, f)</li>
 * <li>2: standard state (solid, liquid, gas)</li>
 * <li>3: metals, metalloids and nonmetals</li>
 * </ul>
 */
public class ElementColorizerHandler {

    private static final Color S_BLOCK = new Color(255, 153, 153);
    private static final Color P_BLOCK = new Color(255, 230, 140);
    private static final Color D_BLOCK = new Color(153, 204, 255);
    private static final Color F_BLOCK = new Color(170, 230, 170);
    private static final Color SOLID = new Color(200, 200, 200);
    private static final Color LIQUID = new Color(140, 190, 255);
    private static final Color GAS = new Color(255, 200, 120);
    private static final Color METAL = new Color(190, 190, 230);
    private static final Color METALLOID = new Color(200, 230, 160);
    private static final Color NONMETAL = new Color(255, 220, 150);

    private static final String[][] LEGEND_TEXTS = {
        {},
        {"s-block", "p-block", "d-block", "f-block"},
        {"Solid", "Liquid", "Gas"},
        {"Metal", "Metalloid", "Nonmetal"},
    };

    private static final Color[][] LEGEND_COLORS = {
        {},
        {S_BLOCK, P_BLOCK, D_BLOCK, F_BLOCK},
        {SOLID, LIQUID, GAS},
        {METAL, METALLOID, NONMETAL},
    };

    private int mode = 0;

    /**
     * Sets the scheme and shows its legend in the given labels; the labels not
     * needed by the scheme are hidden.
     *
     * @param labels the legend labels
     * @param m      the scheme
     */
    public void colorize(List<JLabel> labels, int m) {
        mode = (m >= 0 && m < LEGEND_TEXTS.length) ? m : 0;
        String[] texts = LEGEND_TEXTS[mode];
        Color[] colors = LEGEND_COLORS[mode];
        for (int i = 0; i < labels.size(); i++) {
            JLabel label = labels.get(i);
            if (i < texts.length) {
                label.setText(texts[i]);
                label.setBackground(colors[i]);
                label.setVisible(true);
            } else {
                label.setText("");
                label.setVisible(false);
            }
        }
    }

    /**
     * Gets the color of an element in the current scheme.
     *
     * @param atno the atomic number
     */
    public Color getColor(int atno) {
        switch (mode) {
            case 1:
                return getBlockColor(atno);
            case 2:
                return getStateColor(atno);
            case 3:
                if (PeriodicSystem.isMetalloid(atno)) {
                    return METALLOID;
                }
                return PeriodicSystem.isMetal(atno) ? METAL : NONMETAL;
            default:
                return ColorCollection.getColor(atno, false);
        }
    }

    /**
     * Tells whether the element is drawn with a colored background (the block,
     * state and metal schemes) or with colored text (the CPK scheme).
     */
    public boolean isBackgroundColored() {
        return mode != 0;
    }

    private static Color getBlockColor(int atno) {
        if ((atno >= 57 && atno <= 70) || (atno >= 89 && atno <= 102)) {
            return F_BLOCK;
        }
        int col = PeriodicSystem.getColumn(atno);
        if (atno == 2 || col <= 2) {
            return S_BLOCK;
        }
        return col >= 13 ? P_BLOCK : D_BLOCK;
    }

    private static Color getStateColor(int atno) {
        switch (atno) {
            case 1: case 2: case 7: case 8: case 9: case 10:
            case 17: case 18: case 36: case 54: case 86:
                return GAS;
            case 35: case 80:
                return LIQUID;
            default:
                return SOLID;
        }
    }
}
