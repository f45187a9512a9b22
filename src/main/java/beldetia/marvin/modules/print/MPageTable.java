package beldetia.marvin.modules.print;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * The cells of a viewer laid out on pages, as a {@link Printable}. The subclasses give the
 * number of rows and columns of cells on a page.
 * <p>
 * Print types: 0 the selected cell, 1 the visible cells (one screen of the table), 2 all the
 * cells.
 */
public abstract class MPageTable implements Printable {

    /** The viewer printed. */
    protected ViewPanel view;
    /** The cell indexes printed, in order. */
    protected int[] cells = new int[0];

    /** Sets the viewer and what to print. */
    public void init(ViewPanel view, int printType) {
        this.view = view;
        int n = view.getCellCount();
        if (printType == 0) {
            int s = Math.max(0, view.getSelectedCellIndex());
            cells = n > 0 ? new int[] {Math.min(s, n - 1)} : new int[0];
        } else {
            int m = printType == 1 ? Math.min(n, Math.max(1, view.getVisibleRows() * view.getVisibleCols())) : n;
            cells = new int[m];
            for (int i = 0; i < m; i++) cells[i] = i;
        }
    }

    /** Rows of cells on a page. */
    protected abstract int getRowsPerPage();

    /** Columns of cells on a page. */
    protected abstract int getColsPerPage();

    /** Number of pages. */
    public int getPageCount() {
        int per = Math.max(1, getRowsPerPage() * getColsPerPage());
        return Math.max(1, (cells.length + per - 1) / per);
    }

    public int print(Graphics g, PageFormat pf, int page) {
        if (page >= getPageCount()) return NO_SUCH_PAGE;
        paintPage((Graphics2D) g, new Rectangle((int) pf.getImageableX(), (int) pf.getImageableY(),
            (int) pf.getImageableWidth(), (int) pf.getImageableHeight()), page);
        return PAGE_EXISTS;
    }

    /** Paints a page into the rectangle. */
    public void paintPage(Graphics2D g, Rectangle area, int page) {
        int rows = Math.max(1, getRowsPerPage());
        int cols = Math.max(1, getColsPerPage());
        int per = rows * cols;
        int w = area.width / cols;
        int h = area.height / rows;
        g.setColor(Color.white);
        g.fillRect(area.x, area.y, area.width, area.height);
        for (int k = 0; k < per; k++) {
            int c = page * per + k;
            if (c >= cells.length) break;
            Rectangle r = new Rectangle(area.x + (k % cols) * w, area.y + (k / cols) * h, w, h);
            g.setColor(Color.lightGray);
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            MDocument doc = view.getDocument(cells[c]);
            if (doc == null) continue;
            Rectangle inner = new Rectangle(r.x + 4, r.y + 4, r.width - 8, r.height - 8);
            MolPrinter mp = new MolPrinter(doc);
            mp.setScale(mp.maxScale(inner));
            Graphics2D g2 = (Graphics2D) g.create();
            g2.clipRect(inner.x, inner.y, inner.width, inner.height);
            mp.paint(g2, inner);
            g2.dispose();
        }
    }
}
