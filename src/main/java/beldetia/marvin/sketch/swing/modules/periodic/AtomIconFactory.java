package beldetia.marvin.sketch.swing.modules.periodic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import beldetia.struc.PeriodicSystem;

/**
 * Creates the icons of the element buttons: the symbol of the element in the
 * color of the chosen scheme.
 */
public class AtomIconFactory {

    private static final int SIZE = 26;

    /**
     * Gets the icon of an element.
     */
    public Icon getIcon(int atno, ElementColorizerHandler ech) {
        return new AtomIcon(PeriodicSystem.getSymbol(atno), ech.getColor(atno), ech.isBackgroundColored(), false);
    }

    /**
     * Gets the icon of a selected (pressed) element button.
     */
    public Icon getSelectedIcon(int atno, ElementColorizerHandler ech) {
        return new AtomIcon(PeriodicSystem.getSymbol(atno), ech.getColor(atno), ech.isBackgroundColored(), true);
    }

    private static class AtomIcon implements Icon {
        private final String symbol;
        private final Color color;
        private final boolean background;
        private final boolean selected;

        AtomIcon(String symbol, Color color, boolean background, boolean selected) {
            this.symbol = symbol;
            this.color = color;
            this.background = background;
            this.selected = selected;
        }

        public int getIconWidth() {
            return SIZE;
        }

        public int getIconHeight() {
            return SIZE;
        }

        public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color bg = background ? color : Color.WHITE;
            Color fg = background ? Color.BLACK : color;
            if (selected) {
                bg = bg.darker();
                fg = background ? Color.WHITE : fg.darker();
            }
            g.setColor(bg);
            g.fillRect(x, y, SIZE, SIZE);
            g.setColor(selected ? Color.BLACK : Color.GRAY);
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
            g.setFont(new Font("SansSerif", Font.BOLD, 12));
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(symbol);
            g.setColor(fg);
            g.drawString(symbol, x + (SIZE - w) / 2, y + (SIZE + fm.getAscent() - fm.getDescent()) / 2);
            g.dispose();
        }
    }
}
