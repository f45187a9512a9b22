package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFileChooser;

/**
 * Saves the picture of a panel as an image file (or posts it to a server URL): chooses the file
 * and format, asks the image options, creates the images to paint on and runs the export.
 * The bitmap formats (png, jpeg, ppm, msbmp) are painted on images; the vector formats
 * (svg, pdf, emf) on {@link ExportGraphics} objects given by their export modules.
 */
public class SaveImageTool {
    /** The image formats offered by the file chooser. */
    public static final String[] FORMATS = {"png", "jpeg", "msbmp", "ppm", "svg", "pdf"};

    private final Container parent;
    private final HourglassHandler hourglass;
    private final ParentPanelIface parentPanel;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private String format = "png";
    private File imageFile = null;
    private URL imageSaveURL = null;
    private URL imageShowURL = null;
    private double magnification = 1.0;
    private boolean transparent = false;
    private Dimension imageSize = null;
    private Object exportModule = null;

    /**
     * @param parent      the panel whose picture is saved
     * @param hourglass   shows the wait cursor while modules load
     * @param parentPanel the owner of the dialogs
     */
    public SaveImageTool(Container parent, HourglassHandler hourglass, ParentPanelIface parentPanel) {
        this.parent = parent;
        this.hourglass = hourglass;
        this.parentPanel = parentPanel;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    /** Returns the panel whose picture is saved. */
    public Container getParentContainer() {
        return parent;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String f) {
        String old = format;
        format = f != null ? f.toLowerCase() : null;
        changes.firePropertyChange("imageSaveFormat", old, format);
    }

    public File getImageFile() {
        return imageFile;
    }

    public URL getImageSaveURL() {
        return imageSaveURL;
    }

    public void setImageSaveURL(URL u) {
        imageSaveURL = u;
    }

    public URL getImageShowURL() {
        return imageShowURL;
    }

    public void setImageShowURL(URL u) {
        imageShowURL = u;
    }

    /** Returns the magnification chosen in the options dialog. */
    public double getMagnification() {
        return magnification;
    }

    /** Tells whether a transparent background was chosen. */
    public boolean isTransparent() {
        return transparent;
    }

    /** Returns the size of the images, or null before they are created. */
    public Dimension getImageSize() {
        return imageSize;
    }

    /** Returns the export module of the format. */
    public Object getExportModule() {
        if (exportModule == null && format != null) {
            exportModule = MarvinModule.load(moduleName(format) + "Export", hourglass);
        }
        return exportModule;
    }

    private static String moduleName(String fmt) {
        if (fmt.equals("svg") || fmt.equals("pdf") || fmt.equals("emf")) {
            return "beldetia.marvin.io.formats.vectgraphics."
                    + Character.toUpperCase(fmt.charAt(0)) + fmt.substring(1);
        }
        return "beldetia.marvin.io.formats.image."
                + Character.toUpperCase(fmt.charAt(0)) + fmt.substring(1);
    }

    private static boolean isVectorFormat(String fmt) {
        return fmt.equals("svg") || fmt.equals("pdf") || fmt.equals("emf");
    }

    /**
     * Shows the file chooser of image files.
     * @param cn   the index of the cell whose image is saved (unused by the chooser)
     * @param name the name of the molecule file, its base name is offered
     * @return true if a file was chosen
     */
    public boolean showFileChooser(int cn, String name) {
        JFileChooser jfc = new JFileChooser();
        ImageFileFilter selected = null;
        for (int i = 0; i < FORMATS.length; ++i) {
            ImageFileFilter f = new ImageFileFilter(FORMATS[i]);
            jfc.addChoosableFileFilter(f);
            if (FORMATS[i].equals(format)) {
                selected = f;
            }
        }
        if (selected != null) {
            jfc.setFileFilter(selected);
        }
        if (name != null) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            jfc.setSelectedFile(new File(base + "." + (selected != null ? selected.getExtension() : format)));
        }
        if (jfc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        File f = jfc.getSelectedFile();
        if (jfc.getFileFilter() instanceof ImageFileFilter) {
            ImageFileFilter ff = (ImageFileFilter) jfc.getFileFilter();
            setFormat(ff.getFormat());
            if (!ff.accept(f)) {
                f = new File(f.getPath() + "." + ff.getExtension());
            }
        }
        imageFile = f;
        exportModule = null;
        return true;
    }

    /**
     * Asks the image options (for formats that have an options dialog) and creates the images
     * to paint on.
     * @param d     the size of the panel picture
     * @param bg    the background color
     * @param scale the scale of the panel
     * @param count the number of images (frames)
     * @return the images (or export graphics for vector formats), null if cancelled
     */
    public Object[] createInitialImages(Dimension d, Color bg, double scale, int count) {
        Dimension size = new Dimension(d);
        magnification = 1.0;
        transparent = false;
        exportModule = null;
        String fmt = format != null ? format : "png";
        if (isVectorFormat(fmt)) {
            imageSize = size;
            Object[] r = new Object[count];
            for (int i = 0; i < count; ++i) {
                r[i] = new VectorPicture(size, bg);
            }
            return r;
        }
        Object dlg = MarvinModule.load("swing." + Character.toUpperCase(fmt.charAt(0))
                + fmt.substring(1) + "ExportOptsDialog", hourglass);
        if (dlg instanceof MarvinModule) {
            MarvinModule m = (MarvinModule) dlg;
            Object[] images = (Object[]) m.modfunc(new Object[] {size, Double.valueOf(scale), bg, this, fmt,
                                                                 Integer.valueOf(count)});
            if (images == null) {
                return null;
            }
            Object mag = m.modfunc("getMag");
            magnification = mag instanceof Double ? ((Double) mag).doubleValue() : 1.0;
            transparent = Boolean.TRUE.equals(m.modfunc("isTransparent"));
            Object sz = m.modfunc("getImageSize");
            imageSize = sz instanceof Dimension ? (Dimension) sz : size;
            Object em = m.modfunc("createExportModule");
            if (em != null) {
                exportModule = em;
            }
            return images;
        }
        imageSize = size;
        return createBackgroundImages(parent, size, bg.getRGB(), count);
    }

    /**
     * Creates images filled with a color.
     * @param c     the component the images belong to (unused for buffered images)
     * @param size  the size
     * @param argb  the fill color with alpha
     * @param count the number of images
     * @return the images
     */
    public static Image[] createBackgroundImages(Component c, Dimension size, int argb, int count) {
        Image[] r = new Image[count];
        int w = Math.max(1, size.width), h = Math.max(1, size.height);
        for (int i = 0; i < count; ++i) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(argb, true));
            g.setComposite(java.awt.AlphaComposite.Src);
            g.fillRect(0, 0, w, h);
            g.dispose();
            r[i] = img;
        }
        return r;
    }

    /**
     * Exports the painted images to the chosen file (or posts them to the save URL).
     * @param images the images returned by createInitialImages, painted
     */
    public void exportImage(Object[] images) {
        Object m = MarvinModule.load("swing.Export2dImage", hourglass);
        if (!(m instanceof MarvinModule)) {
            return;
        }
        Hashtable<String, Object> h = new Hashtable<String, Object>();
        h.put("images", images);
        Object em = getExportModule();
        if (em != null) {
            h.put("exportModule", em);
        }
        h.put("format", format != null ? format : "png");
        h.put("saveImageTool", this);
        if (imageFile != null && imageSaveURL == null) {
            h.put("file", imageFile.getPath());
        }
        ((MarvinModule) m).modfunc(h);
    }

    /**
     * A picture of a vector format: painted on the graphics that the export module creates.
     */
    private static class VectorPicture implements ExportGraphics {
        private final Dimension size;
        private final Color background;

        VectorPicture(Dimension size, Color background) {
            this.size = size;
            this.background = background;
        }

        public Graphics2D getGraphics2D(CallbackIface module) {
            return (Graphics2D) module.callback("createGraphics", new Object[] {this, size, background});
        }
    }
}
