package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Exports molecules as images. This base class makes a java.awt.image.BufferedImage (format
 * "image"); its subclasses encode the image into a file format.
 * <p>
 * Options (separated by commas): w&lt;WIDTH&gt;, h&lt;HEIGHT&gt;, scale&lt;VALUE&gt;,
 * maxscale&lt;VALUE&gt;, atsiz&lt;VALUE&gt;, bondw&lt;VALUE&gt;, #[aa]rrggbb (background),
 * transbg, H_off, H_hetero, H_heteroterm, H_all, mono, cpk, shapely, group, atomset,
 * wireframe, wireknobs, sticks, ballstick, spacefill, noantialias, amap, anum, aprop, lp,
 * lpexpl, noatsym, ez, grinvVisible, bondLengthVisible, absLabelVisible, valenceErrorVisible,
 * noRGroups, chiral_off, chiral_selected, chiral_all, downwedge_X, anybond_X, cv_X,
 * ligandOrderVisibility_X, atomFont:NAME, wireThickness&lt;V&gt;, stickThickness&lt;V&gt;,
 * ballRadius&lt;V&gt;, setcolors[:a&lt;i&gt;:#rrggbb:b&lt;i&gt;:#rrggbb:...].
 * Defaults: w200,h200,atsiz0.4,bondw0.18,cpk; 2D: #ffffffff,wireframe.
 */
public class ImageExport extends MolExportModule implements ImageExportIface {
    /** Default image width and height. */
    public static final int DEFAULT_SIZE = 200;

    protected MolPainterCommon common;
    protected int width;
    protected int height;
    protected double scale;
    protected double maxScale;
    protected double atomSize;
    protected Color background;
    protected boolean transparent;
    protected boolean antialias;

    public ImageExport() {
        reset();
    }

    private void reset() {
        common = new MolPainterCommon();
        // explicit hydrogens shown, implicit hydrogens on heteroatoms and terminal atoms
        common.setDispopts(common.getDispopts() | 4);
        common.setImplicitH("heteroterm");
        common.setColorScheme("cpk");
        common.setDispQuality(1);
        width = -1;
        height = -1;
        scale = 0;
        maxScale = 0;
        atomSize = MolPainter.DEFAULT_ATOM_SIZE;
        background = null;
        transparent = false;
        antialias = true;
    }

    public Object open(String fmtopts) throws MolExportException {
        reset();
        return super.open(fmtopts);
    }

    protected int parseOption(String options, int i) throws IllegalArgumentException {
        int end = tokenEnd(options, i);
        String tok = options.substring(i, end);
        if (tok.length() == 0) {
            return i;
        }
        try {
            if (parseImageOption(tok)) {
                return end;
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Bad image option \"" + tok + "\"");
        }
        int n = super.parseOption(options, i);
        return n > i ? n : end;
    }

    private static int tokenEnd(String options, int i) {
        int end = options.indexOf(',', i);
        return end < 0 ? options.length() : end;
    }

    private static boolean startsNum(String tok, String prefix) {
        return tok.startsWith(prefix) && tok.length() > prefix.length()
                && (Character.isDigit(tok.charAt(prefix.length())) || tok.charAt(prefix.length()) == '.');
    }

    /**
     * Parses one option of the image formats.
     * @param tok the option
     * @return true if it is an image option
     */
    protected boolean parseImageOption(String tok) {
        if (startsNum(tok, "w")) {
            width = Integer.parseInt(tok.substring(1));
        } else if (startsNum(tok, "h")) {
            height = Integer.parseInt(tok.substring(1));
        } else if (startsNum(tok, "scale")) {
            scale = Double.parseDouble(tok.substring(5));
        } else if (startsNum(tok, "maxscale")) {
            maxScale = Double.parseDouble(tok.substring(8));
        } else if (startsNum(tok, "atsiz")) {
            atomSize = Double.parseDouble(tok.substring(5));
        } else if (startsNum(tok, "bondw")) {
            common.setBondSpacing(Double.parseDouble(tok.substring(5)));
        } else if (startsNum(tok, "wireThickness")) {
            common.setWireThickness(Double.parseDouble(tok.substring(13)));
        } else if (startsNum(tok, "stickThickness")) {
            common.setStickThickness(Double.parseDouble(tok.substring(14)));
        } else if (startsNum(tok, "ballRadius")) {
            common.setBallRadius(Double.parseDouble(tok.substring(10)));
        } else if (tok.startsWith("#")) {
            Color c = ColorParser.parseColor(tok);
            background = c;
            if (tok.length() == 9 && c.getAlpha() == 0) {
                transparent = true;
            }
        } else if (tok.equals("transbg")) {
            transparent = true;
        } else if (tok.startsWith("H_")) {
            common.setImplicitH(tok.substring(2));
        } else if (tok.equals("mono") || tok.equals("cpk") || tok.equals("shapely")
                || tok.equals("group") || tok.equals("atomset")) {
            common.setColorScheme(tok);
        } else if (tok.equals("wireframe") || tok.equals("wireknobs") || tok.equals("sticks")
                || tok.equals("ballstick") || tok.equals("spacefill")) {
            common.setRendering(tok);
        } else if (tok.equals("noantialias")) {
            antialias = false;
            common.setDispQuality(0);
        } else if (tok.equals("amap")) {
            common.setAtomMappingVisible(true);
        } else if (tok.equals("anum")) {
            common.setAtomNumbersVisible(true);
        } else if (tok.equals("aprop")) {
            common.setAtomPropertiesVisible(true);
        } else if (tok.equals("lp") || tok.equals("lpexpl")) {
            common.setLonePairsVisible(true);
            common.setLonePairsAutoCalc(tok.equals("lp"));
        } else if (tok.equals("grinvVisible")) {
            common.setGrinvVisible(true);
        } else if (tok.equals("absLabelVisible")) {
            common.setAbsLabelVisible(true);
        } else if (tok.equals("valenceErrorVisible")) {
            common.setValenceErrorVisible(true);
        } else if (tok.equals("noatsym") || tok.equals("ez") || tok.equals("bondLengthVisible")
                || tok.equals("noRGroups")) {
            // display details that the 2D painter does not draw
        } else if (tok.startsWith("chiral_")) {
            String s = tok.substring(7);
            common.setChiralitySupport(s.equals("off") ? 0 : s.equals("selected") ? 1 : 2);
        } else if (tok.startsWith("downwedge_")) {
            common.setDownWedge(tok.substring(10));
        } else if (tok.startsWith("anybond_")) {
            common.setAnyBond(tok.substring(8));
        } else if (tok.startsWith("cv_")) {
            common.setCarbonVisibility(tok.substring(3));
        } else if (tok.startsWith("ligandOrderVisibility_")) {
            common.setLigandOrderVisibility(tok.substring(22));
        } else if (tok.startsWith("atomFont:")) {
            Font f = common.getBaseFont();
            common.setBaseFont(new Font(tok.substring(9), f.getStyle(), f.getSize()));
        } else if (tok.startsWith("setcolors")) {
            common.setSetColoringEnabled(true);
            parseSetColors(tok);
        } else {
            return false;
        }
        return true;
    }

    private void parseSetColors(String tok) {
        String[] s = tok.split(":");
        for (int k = 1; k + 1 < s.length; k += 2) {
            String key = s[k];
            if (key.length() < 2) {
                continue;
            }
            int set = Integer.parseInt(key.substring(1));
            Color c = ColorParser.parseColor(s[k + 1]);
            switch (key.charAt(0)) {
            case 'a':
                common.setAtomSetColor(set, c);
                break;
            case 'b':
                common.setBondSetColor(set, c);
                break;
            case 'l':
                common.setExtraLabelSetColors(set, c);
                break;
            default:
                break;
            }
        }
    }

    public boolean isDocumentExport() {
        return true;
    }

    /** Returns the background color: the given one, or white (black for 3D molecules). */
    protected Color getBackground(MoleculeGraph mol) {
        if (background != null) {
            return background;
        }
        return mol != null && mol.getDim() == 3 ? Color.black : Color.white;
    }

    /**
     * Creates a painter for the molecule, with the bounds, scale and screen of the image.
     * @param doc the document to paint
     * @param mol the main molecule
     * @return the painter; its screen size is the image size
     */
    protected MolPainter createPainter(MDocument doc, MoleculeGraph mol) {
        MolPainter p = new MolPainter(common);
        p.setBackground(getBackground(mol));
        p.setTransparent(transparent);
        p.setAtomSize(atomSize);
        if (doc != null) {
            p.setBoundsFor(doc);
        } else {
            p.setBoundsFor(new MoleculeGraph[] {mol});
        }
        p.setCentralized(true);
        Dimension size = getImageSize(p);
        p.setScreen(size);
        return p;
    }

    /**
     * Sets the scale of the painter from the options, and returns the image size.
     */
    protected Dimension getImageSize(MolPainter p) {
        int w = width, h = height;
        if (scale > 0 && (w <= 0 || h <= 0)) {
            p.setScale(scale);
            Rectangle r = p.getBounds();
            if (w <= 0) {
                w = r.width;
            }
            if (h <= 0) {
                h = r.height;
            }
        } else {
            if (w <= 0) {
                w = h > 0 ? h : DEFAULT_SIZE;
            }
            if (h <= 0) {
                h = w;
            }
            double s = scale > 0 ? scale : p.maxScale(new Dimension(w, h));
            if (maxScale > 0 && s > maxScale) {
                s = maxScale;
            }
            p.setScale(s);
        }
        return new Dimension(Math.max(1, w), Math.max(1, h));
    }

    /**
     * Paints the molecule (with its document) into a new image.
     * @param mol the molecule
     * @return the image
     */
    public BufferedImage createImage(Molecule mol) {
        MDocument doc = mol.getDocument();
        if (doc != null && doc.getMainMoleculeGraph() != mol) {
            doc = null;
        }
        MolPainter p = createPainter(doc, mol);
        Dimension size = getImageSize(p);
        BufferedImage img = new BufferedImage(size.width, size.height,
                transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            if (!transparent) {
                g.setColor(p.getBackground());
                g.fillRect(0, 0, size.width, size.height);
            }
            paint(g, p, doc, mol);
        } finally {
            g.dispose();
        }
        return img;
    }

    /**
     * Paints the document (or the molecule if there is no document) with the painter.
     */
    protected void paint(Graphics2D g, MolPainter p, MDocument doc, MoleculeGraph mol) {
        if (doc != null) {
            p.paintDocument(g, doc, null);
        } else {
            p.paintMolecule(g, mol);
        }
    }

    /**
     * Converts a molecule: makes its image and encodes it.
     * @return the image (format "image") or its bytes
     */
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        BufferedImage img = createImage(mol);
        if (getClass() == ImageExport.class) {
            return img;
        }
        try {
            return encode(img);
        } catch (IOException ex) {
            throw new MolExportException("Cannot encode image: " + ex.getMessage(), ex);
        }
    }

    /**
     * Encodes an image.
     * @param img the image
     * @return the bytes
     * @throws IOException on encoding error
     */
    protected byte[] encode(BufferedImage img) throws IOException {
        return writeImageIO(img, "png");
    }

    /**
     * Encodes an image with javax.imageio.
     * @param img  the image
     * @param name the image format name of javax.imageio
     * @return the bytes
     * @throws IOException if there is no writer or it fails
     */
    protected static byte[] writeImageIO(BufferedImage img, String name) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (!ImageIO.write(img, name, os)) {
            throw new IOException("No " + name + " image writer");
        }
        return os.toByteArray();
    }

    /**
     * Encodes an image given as an AWT image (for example one taken from the screen).
     * @param image the image (java.awt.Image)
     * @param pm    the progress monitor, may be null
     * @return the bytes
     * @throws IOException on encoding error
     */
    public byte[] doExportImage(Object image, MProgressMonitor pm) throws IOException {
        BufferedImage img = toBufferedImage((Image) image);
        if (pm != null) {
            pm.initProgressMonitor("Encoding image", 0, 1);
        }
        byte[] b = encode(img);
        if (pm != null) {
            pm.setProgressValue(1);
        }
        return b;
    }

    /**
     * Converts an AWT image to a buffered image.
     */
    protected static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        int w = Math.max(1, image.getWidth(null));
        int h = Math.max(1, image.getHeight(null));
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return b;
    }

    /**
     * Returns the format to save with: the given one in lower case ("jpg" is "jpeg").
     */
    public String modifyFormat(String format) {
        if (format == null) {
            return null;
        }
        String f = format.toLowerCase();
        return f.equals("jpg") ? "jpeg" : f;
    }

    public MolImageSize getImageSize(Molecule mol, String format) {
        try {
            open(format);
        } catch (MolExportException ex) {
            return null;
        }
        MDocument doc = mol.getDocument();
        MolPainter p = createPainter(doc != null && doc.getMainMoleculeGraph() == mol ? doc : null, mol);
        Dimension d = getImageSize(p);
        return new MolImageSize(d.width, d.height, p.getScale());
    }

    public void drawMolecule(Graphics2D g, Molecule mol, String format) {
        try {
            open(format);
        } catch (MolExportException ex) {
            return;
        }
        MDocument doc = mol.getDocument();
        if (doc != null && doc.getMainMoleculeGraph() != mol) {
            doc = null;
        }
        paint(g, createPainter(doc, mol), doc, mol);
    }

    public void drawDocument(Graphics2D g, MDocument doc, String format) {
        try {
            open(format);
        } catch (MolExportException ex) {
            return;
        }
        paint(g, createPainter(doc, doc.getMainMoleculeGraph()), doc, doc.getMainMoleculeGraph());
    }
}
