/*
 * Asks for a file name, adding ".pdf" when it is missing, and writes each page of the table as an
 * A4 PDF page. Each page holds a raster image of the page rendered by pageImage at DPI, not vector
 * drawing. A write failure is only reported on standard error.
 */
package beldetia.marvin.modules.print;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Prints the viewer's cells into a PDF file (A4 pages) chosen in a file dialog.
 */
public class Print2Pdf extends AbstractPrintControl {

    public Print2Pdf() {
    }

    public void doPrint() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
        if (fc.showSaveDialog(view) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        // Because the check ignores case, "cells" becomes "cells.pdf" and "a.PDF" is kept.
        if (!f.getName().toLowerCase().endsWith(".pdf")) f = new File(f.getPath() + ".pdf");
        try {
            write(f);
        } catch (Exception e) {
            System.err.println("Cannot write " + f + ": " + e.getMessage());
        }
    }

    /** Writes the pages into the file. */
    void write(File f) throws Exception {
        PDRectangle a4 = PDPage.PAGE_SIZE_A4;
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(a4.getWidth(), a4.getHeight());
        // The margins are 36 points on each side, so the cells are laid out in the A4 size minus
        // 72 points in each dimension.
        paper.setImageableArea(36, 36, a4.getWidth() - 72, a4.getHeight() - 72);
        pf.setPaper(paper);
        PDDocument doc = new PDDocument();
        try {
            for (int p = 0; p < table.getPageCount(); p++) {
                PDPage page = new PDPage(a4);
                doc.addPage(page);
                // pageImage renders the full paper at 150/72 times its size in points. Drawing it
                // over the whole page scales it back, and the margins come from the imageable area
                // painted inside it.
                PDPixelMap img = new PDPixelMap(doc, pageImage(pf, p));
                PDPageContentStream cs = new PDPageContentStream(doc, page);
                cs.drawXObject(img, 0, 0, a4.getWidth(), a4.getHeight());
                cs.close();
            }
            doc.save(f.getPath());
        } finally {
            // Closing in finally releases the document even when a page or the save fails.
            doc.close();
        }
    }
}
