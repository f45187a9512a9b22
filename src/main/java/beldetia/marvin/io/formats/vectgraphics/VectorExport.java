package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The base of the vector graphics exports: the molecule is painted on a
 * {@link VectorGraphics} that records the drawing, and the subclass writes the recording.
 * As a module it also gives the graphics that the panels paint their pictures on
 * ("createGraphics" command) and writes those pictures (doExportImage).
 */
public abstract class VectorExport extends ImageExport implements CallbackIface {
    private final Map<Object, VectorGraphics> pictures = new IdentityHashMap<Object, VectorGraphics>();

    /**
     * Writes the recorded drawing.
     * @param g the recording
     * @return the file contents
     * @throws IOException on writing error
     */
    protected abstract byte[] write(VectorGraphics g) throws IOException;

    /**
     * Makes the result of convert from the file contents: the bytes, or the text for text
     * formats.
     */
    protected Object result(byte[] b) throws IOException {
        return b;
    }

    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        MDocument doc = mol.getDocument();
        if (doc != null && doc.getMainMoleculeGraph() != mol) {
            doc = null;
        }
        MolPainter p = createPainter(doc, mol);
        Dimension size = getImageSize(p);
        VectorGraphics g = newGraphics(size, transparent ? null : p.getBackground());
        paint(g, p, doc, mol);
        try {
            return result(write(g));
        } catch (IOException ex) {
            throw new MolExportException("Cannot write " + getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
    }

    private static VectorGraphics newGraphics(Dimension size, Color bg) {
        VectorGraphics g = new VectorGraphics(Math.max(1, size.width), Math.max(1, size.height));
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, g.getWidth(), g.getHeight());
        }
        return g;
    }

    /**
     * Commands: "createGraphics" with {picture, size (Dimension), background (Color)} gives a
     * new recording graphics for the picture.
     */
    public Object callback(String command, Object arg) {
        if ("createGraphics".equals(command)) {
            Object[] a = (Object[]) arg;
            VectorGraphics g = newGraphics((Dimension) a[1], transparent ? null : (Color) a[2]);
            pictures.put(a[0], g);
            return g;
        }
        return null;
    }

    /**
     * Writes a picture painted on the graphics given by "createGraphics".
     */
    public byte[] doExportImage(Object image, MProgressMonitor pm) throws IOException {
        if (image instanceof ExportGraphics) {
            VectorGraphics g = pictures.remove(image);
            if (g == null) {
                g = (VectorGraphics) callback("createGraphics", new Object[] {image, new Dimension(1, 1), null});
                pictures.remove(image);
            }
            return write(g);
        }
        return super.doExportImage(image, pm);
    }
}
