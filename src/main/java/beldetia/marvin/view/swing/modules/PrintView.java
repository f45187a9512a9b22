/*
 * Prints the records of a grid view panel page by page, scrolling the view so that each page's
 * rows are on screen and then drawing the visible cells. A print job starts through
 * callback("print"), which shows the page and print dialogs and runs the job on its own thread.
 * The printing system then calls print() for each page index. print() saves the panel's
 * background, scrollbar maximum and scroll position, rounds the maximum up to whole pages, and
 * lets print0 scroll and draw. It then restores the saved state. Swing state is read and changed
 * only through invokeAndWait, and the view handler's scheduler is waited on so that drawing sees
 * finished rendering. Both viewPanel and molPanel must be set through "setViewPanel" before a
 * print starts.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * The printer job is given this object as its Printable, so the job's print() call comes back into
 * print() here.
 */
public class PrintView extends Print implements CallbackIface, Runnable, WindowListener, Printable {
    /**
     * Set only by the "setViewPanel" callback; print and print0 dereference it without a check.
     */
    private ViewPanel viewPanel = null;
    
    public int print(final Graphics graphics, PageFormat format, final int pageIndex) {
        final ViewHandler viewHandler = viewPanel.getViewHandler();
        final MDocStorage storage = viewHandler.getStorage();
        final int vrows = viewPanel.getVisibleRows();
        final int visibleCols = viewPanel.getVisibleCols();
        
        // A page holds vrows*visibleCols cells: with 25 records on a 3 by 4 grid, ceil(25/12) = 3
        // pages, so indexes 0 to 2 exist.
        if (pageIndex >= (int)Math.ceil((double)storage.getSize()/(double)(vrows*visibleCols))) {
            return Printable.NO_SUCH_PAGE;
        }
        
        final Color colorArray[] = new Color[1];
        final int[] scrollValues = new int[2];
        final int[] scrollBarsMax = new int[2];
        final int[] defScrollValue = new int[2];
        
        try {
            // The anonymous runnables can only pass values out through elements of final arrays,
            // which is why single values are wrapped in arrays. invokeAndWait blocks until the
            // event thread has filled them.
            EventQueue.invokeAndWait(new Runnable() { public void run() { 
                colorArray[0] = molPanel.getBackground();

                int[] max = viewPanel.getScrollBarsMax();
                int max1 = max[1];
                System.arraycopy(max, 0, scrollBarsMax, 0, 2);
                
                System.arraycopy(viewPanel.getScrollBarsValue(), 0, defScrollValue, 0, 2);

                // round the vertical maximum up to a whole number of pages
                int step = ((max1-1)/vrows + 1)*vrows;
                // With max1 = 10 and vrows = 3, step = (9/3+1)*3 = 12, so the last page can scroll
                // to a full set of rows; a maximum of 9 stays 9.
                viewPanel.setVerticalScrollBarMaximum(step);   
            } } );
        } catch (InterruptedException ie) {
        } catch (InvocationTargetException ie) { }
        
        final Color oldbg = colorArray[0];
        final int oldrows = scrollBarsMax[1];

        try {
            // defScrollValue holds the view's scroll position from before printing and arrives in
            // print0 as scrollValues. Its horizontal entry decides whether print0 scrolls.
            print0((Graphics2D)graphics, format, pageIndex, vrows, visibleCols, defScrollValue);
        } finally {
            // Running in finally puts the panel's on-screen maximum, vertical position and
            // background back even if drawing throws. The scheduler is awaited before the old
            // background returns.
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        viewPanel.setVerticalScrollBarMaximum(oldrows);
                        viewHandler.setScrollBarsValue(0, defScrollValue[1]);
                        try {
                            viewHandler.getScheduler().waitForAll();
                        } catch (InterruptedException ie) {}
                        molPanel.setBackground(oldbg);
                    }
                });
            } catch (InterruptedException ie) {
            } catch (InvocationTargetException ie) {}
        }

        // requesting the last record may load more, so the size is read again
        int size = storage.getSize();
        if (size > 0) {
            try {
                storage.getMainDoc(size-1);
            } catch (MDocStorage.RecordUnavailableException e) {
            } catch (IOException e) {}
            size = storage.getSize();
        }
        
        // The size used here may have grown through the load above. The next call, with
        // pageIndex+1, checks against that grown size at its first test.
        if (pageIndex < (int)Math.ceil((double)size/(double)(vrows*visibleCols))) {
            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }

    private void print0(final Graphics2D g, PageFormat format, final int pageIndex, final int vrows, final int visibleCols, final int[] scrollValues) {
        final ViewHandler viewHandler = viewPanel.getViewHandler();
        // Margins assume the imageable area is centred: a 612 by 792 page with a 540 by 720
        // imageable area gives a margin of 36 on each axis.
        final Dimension imageSize = new Dimension((int)Math.ceil(format.getImageableWidth()), (int)Math.ceil(format.getImageableHeight()));
        Dimension pageSize = new Dimension((int)Math.ceil(format.getWidth()), (int)Math.ceil(format.getHeight()));
        final Dimension margin = new Dimension((int)Math.ceil((pageSize.width-imageSize.width)/2.0), (int)Math.ceil((pageSize.height-imageSize.height)/2.0));
        
        final int[] scrollBarsMin = new int[2];
        
        try {
            EventQueue.invokeAndWait(new Runnable() { public void run() { 
                // Cells are drawn on white for paper. print() restores the saved background in its
                // finally block.
                molPanel.setBackground(Color.white);
                g.setColor(molPanel.getBackground());

                System.arraycopy(viewPanel.getScrollBarsMin(), 0, scrollBarsMin, 0, 2);
           }} );
        } catch (InterruptedException ie){
        } catch (InvocationTargetException ie){ }
        
        // The view is scrolled to the page only when the horizontal scroll value is -1. With a
        // minimum of 0, page 2, 3 rows and a row increment of 20, the vertical value becomes
        // 0+2*3*20 = 120.
        if (scrollValues[0] == -1) {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        final int scrollBarRowIncrement = viewHandler.getScrollBarRowIncrement();
                        final int scrollValue = scrollBarsMin[1]+pageIndex*vrows*scrollBarRowIncrement;
                        viewHandler.setScrollBarsValue(-1, scrollValue);
                    }
                });
                // Waiting here, after invokeAndWait returns, lets the cells brought into view by
                // the scroll finish loading before they are drawn.
                viewHandler.getScheduler().waitForAll();
            } catch (InterruptedException ie) {
            } catch (InvocationTargetException ie) {}
            
        } else {
            System.out.println("other scrollbar(s)");
        }

        try {
            EventQueue.invokeAndWait(new Runnable() { public void run() {
                // The visible components are drawn into the imageable size, offset by the margin.
                printVisibleComponents(g, imageSize, margin);
            }});
            viewHandler.getScheduler().waitForAll();
        } catch (InterruptedException ie) {
        } catch (InvocationTargetException ie) {}
    }
    
    @Override
    public Object callback(String method, Object arg) {
        // arg is always cast to MolPanel, while viewPanel is set only when arg is also a
        // ViewPanel.
        if (method.equals("setViewPanel")) {
            if (arg instanceof ViewPanel) 
                viewPanel = (ViewPanel)arg;
            molPanel = (MolPanel)arg;
        } else if (method.equals("print")) {
            PrinterJob job;
            try {
                job = PrinterJob.getPrinterJob();
            } catch (SecurityException se) {
                // When access to the printer is refused by a security check, a warning is shown
                // and no job starts.
                showWarning();
                return null;
            } 

            PageFormat format = new PageFormat();
            PageFormat chosenFormat = job.pageDialog(format);

            // PrinterJob.pageDialog returns the very object it was given when the user cancels, so
            // the identity test detects a cancelled dialog.
            if (chosenFormat != format) {
                job.setPrintable(this, chosenFormat);
                if (job.printDialog()) { 
                    final PrinterJob theJob = job;
                    // The job runs on a new thread because print() calls EventQueue.invokeAndWait,
                    // which may not be called from the event dispatch thread. Print failures only
                    // reach the stack trace.
                    new Thread() {
                        public void run() {
                            try
                            {
                                theJob.print();
                            }
                            catch (PrinterException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        }
        return null;
        
    }
}
