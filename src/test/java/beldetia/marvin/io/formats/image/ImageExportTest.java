package beldetia.marvin.io.formats.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolConverter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Writes a molecule with the molconvert command in the image and vector graphics formats, and
 * checks the files: their format, their size, and that the molecule was drawn.
 */
public class ImageExportTest {

    /** Phenol with coordinates, so that no cleaning is needed. */
    private static final String PHENOL =
            "\n  test\n\n"
            + "  7  7  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    1.4000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.2124    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.2124   -0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000   -1.4000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2124   -0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2124    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    2.9000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  2  0\n  2  3  1  0\n  3  4  2  0\n  4  5  1  0\n  5  6  2  0\n  6  1  1  0\n"
            + "  1  7  1  0\n"
            + "M  END\n";

    private static void molconvert(String... args) {
        try {
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException ex) {
            // mainWithoutExit ends by throwing instead of exiting
            assertEquals("molconvert exit:0", ex.getMessage());
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }

    private static File convert(File dir, String format, String ext) throws IOException {
        File in = new File(dir, "phenol.mol");
        if (!in.exists()) {
            FileWriter w = new FileWriter(in);
            w.write(PHENOL);
            w.close();
        }
        File out = new File(dir, "phenol." + ext);
        molconvert(format, in.getPath(), "-o", out.getPath());
        assertTrue(format + " file written", out.length() > 0);
        return out;
    }

    private static byte[] head(File f, int n) throws IOException {
        byte[] b = new byte[n];
        InputStream in = new FileInputStream(f);
        try {
            int r = in.read(b);
            assertEquals(n, r);
        } finally {
            in.close();
        }
        return b;
    }

    /** Counts the pixels that differ from the background (the upper left pixel). */
    private static int drawnPixels(BufferedImage img) {
        int bg = img.getRGB(0, 0);
        int n = 0;
        for (int y = 0; y < img.getHeight(); ++y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                if (img.getRGB(x, y) != bg) {
                    ++n;
                }
            }
        }
        return n;
    }

    @Test
    public void imagesAndVectorGraphics() throws Exception {
        File dir = File.createTempFile("imgexport", "");
        dir.delete();
        dir.mkdirs();

        BufferedImage png = ImageIO.read(convert(dir, "png:w300,h200", "png"));
        assertEquals(300, png.getWidth());
        assertEquals(200, png.getHeight());
        assertTrue("bonds and labels are drawn", drawnPixels(png) > 300);
        // the background is white by default, the oxygen label is red
        assertEquals(0xffffff, png.getRGB(0, 0) & 0xffffff);

        BufferedImage jpeg = ImageIO.read(convert(dir, "jpeg:w120,h100,Q90", "jpg"));
        assertEquals(120, jpeg.getWidth());

        BufferedImage bmp = ImageIO.read(convert(dir, "msbmp:w100,h80,#ffff00", "bmp"));
        assertEquals(80, bmp.getHeight());
        assertEquals(0xffff00, bmp.getRGB(0, 0) & 0xffffff);

        assertEquals("P6\n100 100\n255\n", new String(head(convert(dir, "ppm:w100", "ppm"), 15), "US-ASCII"));

        String svg = new String(head(convert(dir, "svg:w200,h200", "svg"), 40), "UTF-8");
        assertTrue(svg.startsWith("<?xml"));
        assertEquals("%PDF", new String(head(convert(dir, "pdf:w200,h200", "pdf"), 4), "US-ASCII"));
        byte[] emf = head(convert(dir, "emf:w200,h200", "emf"), 44);
        // EMR_HEADER record with the " EMF" signature
        assertEquals(1, emf[0]);
        assertEquals(' ', emf[40]);
        assertEquals('E', emf[41]);
    }

    /** Counts the pixels whose red part is much stronger than their green and blue ones. */
    private static int redPixels(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); ++y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                int c = img.getRGB(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                if (r > g + 100 && r > b + 100) {
                    ++n;
                }
            }
        }
        return n;
    }

    private static BufferedImage image(Molecule mol, String opts) throws Exception {
        ImageExport ie = new ImageExport();
        ie.open("image:" + opts);
        return (BufferedImage) ie.convert(mol);
    }

    @Test
    public void optionsOfThePicture() throws Exception {
        Molecule mol = MolImporter.importMol(PHENOL);
        // the oxygen is red in the cpk colours, black in mono
        BufferedImage cpk = image(mol, "w200,h200");
        assertTrue(redPixels(cpk) > 10);
        assertEquals(0, redPixels(image(mol, "w200,h200,mono")));
        // without hydrogens the label is "O" instead of "OH"
        int withH = drawnPixels(cpk);
        int withoutH = drawnPixels(image(mol, "w200,h200,H_off"));
        assertTrue(withoutH + 20 < withH);
        // the two lone pairs of the oxygen are drawn as dots
        assertTrue(drawnPixels(image(mol, "w200,h200,lp")) > withH + 8);
        // a transparent background
        assertEquals(0, image(mol, "w100,h100,transbg").getRGB(0, 0) >>> 24);
        // a scale without a size: the size is that of the bounds (with their margins) at the scale,
        // 2 * (1.2124 + 0.8) by 2 * (2.15 + 0.8) coordinate units
        BufferedImage scaled = image(mol, "scale20");
        assertEquals(81, scaled.getWidth());
        assertEquals(118, scaled.getHeight());
        // the scale that fits 400x400 is capped by maxscale: the same drawing in a larger image
        // (but for the antialiasing of other fractions of pixels)
        int capped = drawnPixels(image(mol, "w400,h400,maxscale20"));
        assertTrue(Math.abs(capped - drawnPixels(scaled)) < 20);
        assertTrue(drawnPixels(image(mol, "w400,h400")) > 2 * capped);
    }

    @Test
    public void reactionPicture() throws Exception {
        File dir = File.createTempFile("imgexport", "");
        dir.delete();
        dir.mkdirs();
        File in = new File(dir, "esterification.smi");
        FileWriter w = new FileWriter(in);
        w.write("CCO.CC(=O)O>>CC(=O)OCC.O\n");
        w.close();
        File out = new File(dir, "esterification.png");
        molconvert("png:w600,h200", in.getPath(), "-o", out.getPath());
        BufferedImage img = ImageIO.read(out);
        assertEquals(600, img.getWidth());
        // reactants on the left, the arrow in the middle, the products on the right
        assertTrue(drawnPixels(img.getSubimage(0, 0, 150, 200)) > 50);
        assertTrue(drawnPixels(img.getSubimage(250, 0, 100, 200)) > 20);
        assertTrue(drawnPixels(img.getSubimage(450, 0, 150, 200)) > 50);
    }
}
