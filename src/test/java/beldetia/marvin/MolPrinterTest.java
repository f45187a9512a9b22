/*
 * Draws the molecule parsed from CCO into a white 200 by 150 image and counts pixels by colour:
 * dark pixels for bonds and red ones for the oxygen label. setScale(maxScale(r)) fits the drawing
 * to the rectangle before paint is called.
 */
package beldetia.marvin;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

import beldetia.formats.MolImporter;

/**
 * MolPrinter draws a molecule into the graphics context its caller hands in.
 */
public class MolPrinterTest {

    @Test
    public void drawsEthanolIntoTheGivenGraphics() throws Exception {
        MolPrinter printer = new MolPrinter(MolImporter.importMol("CCO"));
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 150);
        Rectangle r = new Rectangle(0, 0, 200, 150);
        printer.setScale(printer.maxScale(r));
        printer.paint(g, r);
        g.dispose();

        int dark = 0;
        int red = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                Color c = new Color(img.getRGB(x, y));
                // Dark means all three channels are below 100; red means red is above 180 and the
                // other two below 100. The white background matches neither test.
                if (c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100) {
                    dark++;
                } else if (c.getRed() > 180 && c.getGreen() < 100 && c.getBlue() < 100) {
                    red++;
                }
            }
        }
        // The limits of more than 50 dark and more than 5 red pixels only show that something was
        // drawn, not its exact shape.
        assertTrue("bonds drawn: " + dark, dark > 50);
        assertTrue("oxygen label drawn in red: " + red, red > 5);
    }
}
