package beldetia.marvin.io.formats.image;

import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * An export module that paints molecules: it can tell the image size and draw on a graphics.
 */
public interface ImageExportIface {
    /**
     * Returns the size of the image of the molecule with the given format options.
     * @param mol    the molecule
     * @param format the format with options, e.g. "png:w300"
     * @return the size
     */
    MolImageSize getImageSize(Molecule mol, String format);

    /**
     * Draws the molecule on the graphics with the given format options.
     */
    void drawMolecule(Graphics2D g, Molecule mol, String format);

    /**
     * Draws the document on the graphics with the given format options.
     */
    void drawDocument(Graphics2D g, MDocument doc, String format);
}
