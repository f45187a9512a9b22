/*
 * Line border that paints its sides with the shared dashed stroke instead of a solid line.
 */
package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

public class AlchemistDashedBorder extends LineBorder {

    private static final long serialVersionUID = 4638234623453024011L;
    
    public AlchemistDashedBorder(Color color) {
        super(color);
    }
    
    public AlchemistDashedBorder(Color color, int thickness, boolean roundedCorners) {
        super(color, thickness, roundedCorners);
    }
    
    public AlchemistDashedBorder(Color color, int thickness) {
        super(color, thickness);
    }
    
    /**
     * Paints the border with a dashed stroke, one line per unit of thickness on each side.
     */
    public void paintBorder(Component c, Graphics g, 
                               int x, int y, int width, int height) {
        // Works on a copy of the graphics so the colour and stroke set here do not leak to the
        // caller; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setColor(lineColor);
        g2.setStroke(AlchemistGraphicsUtilities.dashedStroke);          
            // Each pass draws the top, left, bottom and right lines moved inward by i; with
            // thickness 2 and height 5 at y 0, the top lines fall on rows 0 and 1 and the bottom
            // lines on rows 4 and 3.
            for(int i = 0; i < thickness; i++)  {
            g2.drawLine(x, y + i, x + width - 1, y + i);
            g2.drawLine(x + i, y ,x + i, y + height - 1);
            g2.drawLine(x , y + height - i - 1, x + width, y + height - i - 1);
            g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
          } 
        g2.dispose();
      }

}
