/*
 * Hands the page table, with the printer's default page, to a printer job and prints once the user
 * confirms the print dialog.
 */
package beldetia.marvin.modules.print;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints the viewer's cells on a printer chosen in the print dialog.
 */
public class Print2Device extends AbstractPrintControl {

    public Print2Device() {
    }

    public void doPrint() {
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat pf = job.defaultPage();
        job.setPrintable(table, pf);
        // A dismissed dialog ends without printing. initSettings must run first, because table is
        // unset until then.
        if (!job.printDialog()) return;
        try {
            job.print();
        } catch (PrinterException e) {
            System.err.println("Printing failed: " + e.getMessage());
        }
    }
}
