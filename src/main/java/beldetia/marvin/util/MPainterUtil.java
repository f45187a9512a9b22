package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.image.ImageExportIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class MPainterUtil {
    /**
     * draw molecule to a g2d with marvin painter, format is e.g. "pdf", "png", corresponding to supported image export formats
     */
    public static void draw(Molecule mol, Graphics g2d, String format) {
 		// Export modules are looked up with an "image:" prefix, for example "png" becomes
 		// "image:png".
 		format = "image:"+format;
		MolExportModule exp = null;
		try {
			exp = MFileFormatUtil.createExportModule(format);
			if (exp == null) {
				return;
			}
			if (mol == null) {
				return;
			}
			// Formats whose module is not an image exporter are silently ignored. g2d must be a
			// Graphics2D or the cast throws.
			if (exp instanceof ImageExportIface) {
				((ImageExportIface)exp).drawMolecule((Graphics2D)g2d, mol, format);
			}
		} catch (MolExportException ex) {
			System.err.println(ex.toString());
			return;
		}
    }

    /**
     * draw document to a g2d with marvin painter, format is e.g. "pdf", "png", corresponding to supported image export formats
     */
    public static void draw(MDocument md, Graphics g2d, String format) {
 		format = "image:"+format;
		MolExportModule exp = null;
		try {
			exp = MFileFormatUtil.createExportModule(format);
			if (exp == null) {
				return;
			}
			if (md == null) {
				return;
			}
			if (exp instanceof ImageExportIface) {
				((ImageExportIface)exp).drawDocument((Graphics2D)g2d, md, format);
			}
		} catch (MolExportException ex) {
			System.err.println(ex.toString());
			return;
		}
    }
    
}
