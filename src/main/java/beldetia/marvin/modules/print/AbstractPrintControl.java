package beldetia.marvin.modules.print;

import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Common part of the print modules: the page table of the viewer, made by the class that the
 * viewer's handler names (a grid table if it names none).
 */
abstract class AbstractPrintControl implements PrintControl {

    /** Resolution of the page images, in dots per inch. */
    protected static final int DPI = 150;

    protected ViewPanel view;
    protected MPageTable table;

    public void setContent(Object content) {
        view = (ViewPanel) content;
    }

    public void initSettings(int printType) {
        String name = null;
        if (view.getViewHandler() != null) {
            name = view.getViewHandler().getMultiPageSupportedPrintProviderClassName();
        }
        MPageTable t = null;
        if (name != null) {
            try {
                t = (MPageTable) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                System.err.println("Cannot instantiate " + name + ": " + e);
            }
        }
        table = t != null ? t : new GridBagMPageTable();
        table.init(view, printType);
    }

    /** A page as an image of the page format's size at {@link #DPI}. */
    protected BufferedImage pageImage(PageFormat pf, int page) {
        double f = DPI / 72.0;
        int w = (int) (pf.getWidth() * f);
        int h = (int) (pf.getHeight() * f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, w, h);
        g.scale(f, f);
        table.paintPage(g, new Rectangle((int) pf.getImageableX(), (int) pf.getImageableY(),
            (int) pf.getImageableWidth(), (int) pf.getImageableHeight()), page);
        g.dispose();
        return img;
    }
}
