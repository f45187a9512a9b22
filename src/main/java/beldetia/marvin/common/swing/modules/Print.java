/*
 * Prints either a live molecule panel or a molecule document through the Java print API. callback
 * takes setup messages (panel, molecule or document, atom size, bond spacing, display options),
 * and on "print" it runs the page and print dialogs, sizing the paper from the document's page
 * settings; the printer job then calls print once for each page index. With a panel set, print
 * scales the panel's visible child components onto one page; otherwise it builds a MolPainter and
 * draws the document, either fitted to one page or tiled over a grid of pages. If no printer job
 * can be obtained, the frame shows a warning window that a background thread closes.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.DocumentSettingsConstants;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;

/**
 * prints a component.
 */

public class Print extends JFrame 
    implements CallbackIface, Runnable, WindowListener, Printable {

    /**
     * These painter settings and dispopts are used only in the document path of print; callback
     * messages can replace them.
     */
    protected double atomSize = 0.4;
    protected double bondSpacing = 0.18;
    protected int dispopts = 0;
    /**
     * When non-null, print takes the panel path and ignores molecule and document.
     */
    protected MolPanel molPanel = null;
    /**
     * The setMol and setDocument messages set molecule and document together, each derived from
     * the other, so they stay paired.
     */
    private Molecule molecule = null;
    private MDocument document = null;
    public Image img;
    
    /**
     * The printer job calls this with page indexes 0, 1, 2 and so on until it gets NO_SUCH_PAGE.
     * pageSize is the imageable area and paperSize the whole sheet, each rounded up to whole
     * points.
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        int res = Printable.NO_SUCH_PAGE;

        Dimension pageSize = new Dimension((int) Math.ceil(pf.getImageableWidth()), 
            (int) Math.ceil(pf.getImageableHeight()));
        Dimension paperSize = new Dimension((int) Math.ceil(pf.getWidth()), 
            (int) Math.ceil(pf.getHeight()));

        if (molPanel != null) {
            

            // The panel path has only page 0; any other index keeps NO_SUCH_PAGE, which ends the
            // job.
            if (pageIndex == 0) {
                //get old background
                Color oldColor = molPanel.getBackground();
                // The background is switched to white for printing, and printVisibleComponents
                // fills with it through the graphics color; the old color is restored afterwards.
                molPanel.setBackground(Color.white);

                // background for the printed area
                g.setColor(molPanel.getBackground());

                // centered in the paper

                Dimension imgDim = new Dimension((int) Math.ceil((paperSize.width - 
                    pageSize.width) / 2.0), (int) Math.ceil((paperSize.height - 
                    pageSize.height) / 2.0));          
                // imgDim is half the unprintable border on each axis, which centers the imageable
                // area on the paper: a 612x792 sheet with a 468x648 area gives an offset of 72x72.
                printVisibleComponents((Graphics2D) g, pageSize, imgDim);

                //set oldbackground
                molPanel.setBackground(oldColor);
                
                res = Printable.PAGE_EXISTS;
            }
        }

        else {
            
            // The painter's bounds come from molecule before any scale is set, and both layouts
            // below depend on them.
            MolPainterCommon pallette = new MolPainterCommon();
            pallette.setDispopts(dispopts);
            pallette.setBondSpacing(bondSpacing);
            MolPainter painter = new MolPainter(pallette);       
            painter.setBackground(Color.white);
            painter.setAtomSize(atomSize);
            painter.setBoundsFor(molecule, false, false);


            if (document != null) {
                PageSettings docSettings = document.getPageSettings();

                    // With a grid of pages, indexes outside rows times columns end the job: 2 rows
                    // by 3 columns allows pages 0 to 5, and index 6 stops.
                    if (docSettings.getRowCount() > 0 && docSettings.getColumnCount() > 0) {
                        if (pageIndex >= docSettings.getColumnCount()*docSettings.getRowCount() ||
                            pageIndex < 0) {
                            
                            res = Printable.NO_SUCH_PAGE;
                            return res;
                        }
                    }

                // Single-page mode uses 90% of the largest scale that fits the imageable area,
                // then centers the drawing's bounding box on the paper.
                if (!docSettings.isMultiPageEnabled()) {

                    if (pageIndex != 0) {
                        res = Printable.NO_SUCH_PAGE;
                        return res;
                    }

                    painter.setScale(0.9*painter.maxScale(pageSize));

                    Rectangle bbox = painter.getBounds();
                    g.translate((paperSize.width-bbox.width)/2, (paperSize.height-bbox.height)/2);
                    painter.paintDocument((Graphics2D) g, document, null);

                }

                else {
		
                    // The printer scale is the smaller of the width and height ratios between the
                    // imageable area and the document's page minus its margins, so a whole
                    // printable page fits on the paper on both axes.
                    painter.setPrinterScale(Math.min(pf.getImageableWidth()/
                        Math.abs(docSettings.getWidth()-docSettings.getLeftMargin()-
                        docSettings.getRightMargin()), pf.getImageableHeight()/
                        Math.abs(docSettings.getHeight()-docSettings.getTopMargin()-
                        docSettings.getBottomMargin())));

                    int iX, iY;
                    // Page indexes map to grid cells row by row: with 3 columns, page 4 is column
                    // 1, row 1.
                    iX = pageIndex%docSettings.getColumnCount();//xIndex
                    iY = pageIndex/docSettings.getColumnCount();//yIndex

                    // get imageable page's upper left hand coordinate

                    double pfX = pf.getImageableX();
                    double pfY = pf.getImageableY();

                    // get upper left point of the paper in global coordinates

                    DPoint3 ulPaper = new DPoint3(0, 0, 0);
                    // calcGP rewrites the point in place, and the code reads x and y after each
                    // call; this gives the paper's origin in painter coordinates.
                    painter.calcGP(ulPaper);

                    // get upper right point of the printable area in global coordinates

                    DPoint3 brPaper = new DPoint3(docSettings.getWidth()-
                        docSettings.getLeftMargin()-docSettings.getRightMargin(), 0, 0);
                    painter.calcGP(brPaper);

                    // get lower left point of the printable area in global coordinates

                    DPoint3 blPaper = new DPoint3(0, docSettings.getHeight()-
                        docSettings.getTopMargin()-docSettings.getBottomMargin(), 0);
                    painter.calcGP(blPaper);

                    // get width and height of the printable area in global coordinates

                    double wPGl = Math.abs(brPaper.x-ulPaper.x);
                    double hPGl = Math.abs(blPaper.y-ulPaper.y);

                    DPoint3 upr = new DPoint3(docSettings.getWidth(), 0, 0);
                    painter.calcGP(upr);
                    DPoint3 blm = new DPoint3(0, docSettings.getHeight(), 0);
                    painter.calcGP(blm);

                    // stepX and stepY are a full page, margins included, in painter coordinates,
                    // which is the distance between neighboring pages of the grid.
                    double stepX = Math.abs(upr.x-ulPaper.x);
                    double stepY = Math.abs(blm.y-ulPaper.y);

                    // upr and blm are reused to measure the left and top margins, so mX and mY
                    // below move the imageable origin back by one margin.
                    upr.x = docSettings.getLeftMargin();
                    painter.calcGP(upr);
                    blm.y = docSettings.getTopMargin();
                    painter.calcGP(blm);

                    // MX, MY in global coordinate system

                    double mX, mY;

                    mX = pfX-Math.abs(upr.x-ulPaper.x);
                    mY = pfY-Math.abs(blm.y-ulPaper.y);

                    // distance from the origin to the current position in pages

                    double distY = iY*stepY;
                    double distX = iX*stepX;

                    // upper left corner of the current page's printable area
                    DPoint3 pt = (DPoint3) docSettings.getUpperLeftPoint().clone();
                    pt.x += (docSettings.getWidth()*iX+docSettings.getLeftMargin());
                    pt.y += (docSettings.getHeight()*iY+docSettings.getTopMargin());
                    painter.calcGP(pt);

                    // the left upper corner of the current header
                    DPoint3 lupco = (DPoint3) docSettings.getUpperLeftPoint().clone();
                    lupco.x += (docSettings.getWidth()*iX);
                    lupco.y += (docSettings.getHeight()*iY);
                    painter.calcGP(lupco);

                    /* doc's upper left point in global coordinate system */
                    DPoint3 dpGl = (DPoint3) docSettings.getUpperLeftPoint().clone();
                    painter.calcGP(dpGl);

                    // Shifting the graphics by the page's offset and the document origin, then
                    // forward by the margin term, brings the current page's area to the printed
                    // sheet.
                    g.translate((int) Math.ceil(0-distX-dpGl.x+mX),
                        (int) Math.ceil(0-distY-dpGl.y+mY));
                    // Clipping to the printable area keeps content of neighboring pages in the
                    // grid off this sheet.
                    g.setClip((int) Math.ceil(pt.x), (int) Math.ceil(pt.y), (int) 
                        Math.ceil(wPGl), (int) Math.ceil(hPGl));
                    painter.paintDocument((Graphics2D) g, document, null);

                    /* need to reset clip when painting header 
                    * clip is the header's bbox
                    */
                    g.setClip((int) Math.ceil(lupco.x), (int) Math.ceil(lupco.y), 
                        (int) Math.ceil(stepX), (int) Math.ceil(stepY));
                    painter.paintMultipageHeader((Graphics2D) g, document);
                }
            }

            // The document path reports a page for any index that passed the checks above.
            res = Printable.PAGE_EXISTS;
        }
        return res;
    }

    /**
     * d is the printable size and vdim the centering offset. Scrollbars are not printed, so their
     * thickness is taken from the panel size: a bar wider than tall is horizontal and takes away
     * its height, otherwise its width.
     */
    protected void printVisibleComponents(Graphics2D g, Dimension d, Dimension vdim) {

        Dimension compSize = molPanel.getSize();
        Component[] allComps = molPanel.getComponents();

        for (int i = 0; i < allComps.length; i++) {
            if (allComps[i] instanceof JScrollBar || allComps[i] instanceof Scrollbar) {
                if (allComps[i].getSize().width > allComps[i].getSize().height)
                    compSize.height -= allComps[i].getSize().height;
                else
                    compSize.width -= allComps[i].getSize().width;
            }
        }

        /*compute the scale ratio */
        double xScRat = d.width/(double) compSize.width;
        double yScRat = d.height/(double) compSize.height;
        double scRat = xScRat < yScRat ? xScRat : yScRat;

        /*compute the origin of compCanvas container */
        Point cont = new Point(vdim.width, vdim.height);
        // Only the axis with room left over is centered, and only when its ratio exceeds 1. With
        // the numbers above, cont.y is ceil((648-312)/2) = 168, plus the offset.
        if (xScRat < yScRat) {
            if (yScRat > 1.0)
                cont.y = (int) Math.ceil((d.height-compSize.height*scRat)/2.0)+vdim.height;
        } else {
            if (xScRat > 1.0)
                cont.x = (int) Math.ceil((d.width-compSize.width*scRat)/2.0)+vdim.width;
        }

        // The fill uses the color set in print and is 3 pixels larger than the scaled panel,
        // covering edges lost to rounding.
        g.fillRect(cont.x, cont.y, (int) Math.ceil(compSize.width*scRat)+3, 
            (int) Math.ceil(compSize.height*scRat)+3);

        Rectangle oldClip = new Rectangle(cont.x, cont.y, (int) 
            Math.ceil(compSize.width*scRat), (int) Math.ceil(compSize.height*scRat));


        // oldClip is the scaled panel area; each per-component clip below goes back to it.
        g.setClip(oldClip);

        for (int i = 0; i < allComps.length; i++) {

            if (allComps[i] instanceof JScrollBar || allComps[i] instanceof Scrollbar)
                continue;

            Dimension oldSize = allComps[i].getSize();
            Point oldLoc = allComps[i].getLocation();
            Font oldFont = null, compFont = null;
            Image buf = null;
            String strTag = null;
            int pointSize = -1;

            // View canvases are resized to the scale and painted in the last branch; a side that
            // is 1 pixel, a thin line, stays 1 pixel.
            if ((Object) allComps[i] instanceof ViewCanvas) {

                if (oldSize.height == 1)
                        // shrink only in x direction
                        allComps[i].setSize((int) Math.ceil(oldSize.width*scRat), 1);
                else if (oldSize.width == 1)
                    allComps[i].setSize(1, (int) Math.ceil(oldSize.height*scRat));
                else allComps[i].setSize((int) Math.ceil(oldSize.width*scRat), 
                    (int) Math.ceil(oldSize.height*scRat));
            }

            else if (allComps[i] instanceof MolButton) {

                // A button with text gets its font size scaled, rounded up, and is later drawn as
                // text. A button without text is first painted into an image at its original size
                // and later drawn scaled.
                if ((strTag = ((MolButton) allComps[i]).getText()) != null) {
                    compFont = ((MolButton) allComps[i]).getFont();
                    oldFont = compFont;
                    pointSize = (int) Math.ceil(compFont.getSize()*scRat);
                } 
                else {
                    buf = allComps[i].createImage(oldSize.width, oldSize.height);
                    allComps[i].paint(buf.getGraphics());
                }
                allComps[i].setSize((int) Math.ceil(oldSize.width*scRat), 
                    (int) Math.ceil(oldSize.height*scRat));
            }

            else if (allComps[i] instanceof JLabel || allComps[i] instanceof JTextArea) {

                // Labels and text areas with text get a scaled font, rounded down, applied to the
                // component; their text is drawn by hand below, and the font is restored at the
                // end.
                strTag = (allComps[i] instanceof JLabel) ? ((JLabel) allComps[i]).getText() : 
                    ((JTextArea) allComps[i]).getText();
                if (strTag != null) {

                    compFont = allComps[i] instanceof JLabel ? 
                        ((JLabel) allComps[i]).getFont() : 
                        ((JTextArea) allComps[i]).getFont();

                    pointSize = (int) Math.floor(compFont.getSize()*scRat);
                    oldFont = compFont;
                    allComps[i].setFont(compFont.deriveFont((float) pointSize));
                }
                allComps[i].setSize((int) Math.ceil(oldSize.width*scRat), 
                    (int) Math.ceil(oldSize.height*scRat));
            }

            int tX, tY;
            // A component's position is its own location scaled, plus the panel's origin on the
            // page.
            tX = cont.x+(int) Math.ceil(oldLoc.x*scRat);   
            tY = cont.y+(int) Math.ceil(oldLoc.y*scRat);

            if (allComps[i] instanceof MolButton || ((allComps[i] instanceof JLabel || 
                allComps[i] instanceof JTextArea) &&
                strTag != null)) {

                if (strTag != null) {
                    Dimension dim = allComps[i].getSize();
                    Color oldC = g.getColor();

                    // Clipping to the component's scaled bounds keeps long text from running over
                    // its neighbors.
                    g.setClip(tX, tY, dim.width, dim.height);

                    g.setColor(Color.black);
                    g.setFont(compFont.deriveFont((float) pointSize));

                    if (allComps[i] instanceof JTextArea) {
                        int tmpY;
                        StringTokenizer tokenizer = new StringTokenizer(strTag, "\n");

                        // The first baseline is one point size below the component's top, and each
                        // further line moves down by the point size. StringTokenizer returns no
                        // empty tokens, so blank lines are dropped.
                        tmpY = tY+pointSize;
                        while (tokenizer.hasMoreTokens()) {
                            strTag = tokenizer.nextToken();
                            g.drawString(strTag, tX, tmpY);
                            tmpY += pointSize;
                        }
                    } else
                        g.drawString(strTag, tX, tY+pointSize);
                    g.setClip(oldClip);
                    g.setColor(oldC);
                }
                else {
                    Dimension dim = allComps[i].getSize();
                    g.setClip(tX, tY, dim.width, dim.height);
                    g.drawImage(buf, tX, tY, dim.width, dim.height, null);
                    buf.flush();
                    g.setClip(oldClip);
                }
            }
            else {
                // Other components, view canvases among them, paint themselves into graphics moved
                // to their scaled position; the move is undone right after.
                g.translate(tX, tY);

                allComps[i].paint(g);

                allComps[i].setSize(oldSize);
                g.translate(-tX, -tY);
            }

            if (strTag != null)
                allComps[i].setFont(oldFont);

            // Every component gets its original size back, so the panel's layout is unchanged once
            // printing ends.
            allComps[i].setSize(oldSize);
        }
    }

    /**
     * Setup messages only store values. "print" builds the page format, runs both dialogs and
     * prints. Each call returns null.
     */
    public Object callback(String message, Object arg) {
        if (message.equals("setMolPanel"))
            molPanel = (MolPanel) arg;

        else if (message.equals("print")) {

            PrinterJob printJob;
            try {
                // getPrinterJob throws SecurityException when printing is not allowed; a warning
                // window is shown instead.
                printJob = PrinterJob.getPrinterJob();
            } catch (SecurityException e) {

                showWarning();
                return null;
            }

            PageFormat pf = new PageFormat();
            Paper paper = null;
            double marginL, marginR, marginT, marginB;

            if (document != null) {

                PageSettings documentPageSet = document.getPageSettings();
                paper = pf.getPaper();

                // Margins go from document units to points with the factor 72/4.2, so a left
                // margin of 4.2 becomes 72. Top and bottom are divided by -4.2, which flips their
                // sign.
                marginL = documentPageSet.getLeftMargin()/4.2*72.0;
                marginR = documentPageSet.getRightMargin()/4.2*72.0;
                marginT = documentPageSet.getTopMargin()/-4.2*72.0;
                marginB = documentPageSet.getBottomMargin()/-4.2*72.0;
                // If the document width matches no known paper size, sizes is null and the default
                // paper is kept unchanged.
                double[] sizes = getPosition(documentPageSet.getWidth());

                if (sizes != null) {
                    paper.setSize(sizes[0], sizes[1]);
                    paper.setImageableArea(marginL, marginT, sizes[0]-marginL-marginR, 
                        sizes[1]-marginT-marginB);
                }
                pf.setPaper(paper);
            }

            // pageDialog returns the same object it was given when the user cancels, so the
            // identity test below skips printing on cancel.
            PageFormat pageFormat = printJob.pageDialog(pf);

            if (pageFormat != pf) {

                printJob.setPrintable(this, pageFormat);
                boolean confirm = printJob.printDialog();

                if (confirm) {

                    try {
                        if (molecule != null) {

                            // Holding the molecule's lock during the whole print keeps other code
                            // that takes the same lock from changing the molecule between pages.
                            synchronized (molecule.getLock()) {
                                printJob.print();
                            }
                        } else
                            printJob.print();
                    }
                    catch (SecurityException e) {
                        molPanel.getErrorDisplay().firewallError(e,null);
                    } catch (PrinterException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (message.equals("setAtomSize"))
            atomSize = ((Double) arg).doubleValue();
        else if (message.equals("setBondSpacing"))
            bondSpacing = ((Double) arg).doubleValue();
        else if (message.equals("setDispopts"))
            dispopts = ((Integer) arg).intValue();
        else if (message.equals("setMol")) {
            molecule = (Molecule) arg;
            document = molecule != null ? molecule.getDocument() : null;
        } else if (message.equals("setDocument")) {
            document = (MDocument) arg;
            molecule = document != null ? (Molecule) document.getMainMoleculeGraph() : null;
        }

        return null;
    }

    /**
     * Exact linear search of MOL_XPOS for the width, skipping its last entry; a later match
     * overwrites an earlier one. The paper width and height come from XPOS and YPOS at the same
     * index, or null if none matched.
     */
    private double[] getPosition(double size) {
        double[] ret = null;
        int count = DocumentSettingsConstants.MOL_XPOS.length-1;
        int pos = -1;

        for (int i = 0; i < count; i++) {

            if (DocumentSettingsConstants.MOL_XPOS[i] == size)
                pos = i;
        }
        if (pos >= 0) {

            ret = new double[2];
            ret[0] = DocumentSettingsConstants.XPOS[pos];
            ret[1] = DocumentSettingsConstants.YPOS[pos];
        }
        return ret;
    }

    public void windowOpened(WindowEvent we) {}
    public void windowClosed(WindowEvent we) {}
    public void windowIconified(WindowEvent we) {}
    public void windowDeiconified(WindowEvent we) {}
    public void windowActivated(WindowEvent we) {}
    public void windowDeactivated(WindowEvent we) {}

    /**
     * Lets the user close the warning window before the timed close in run.
     */
    public synchronized void windowClosing(WindowEvent we) {

        this.setVisible(false);
        this.dispose();
    }

    /**
     * Runs on the thread started by showWarning: after 2 seconds it hides and disposes the frame.
     * If interrupted, the window stays open.
     */
    public void run() {

        try {
            Thread.sleep(2000);
            // close the warning window after a short delay
            this.setVisible(false);
            this.dispose();
        } catch (InterruptedException e) {}
    }

    /**
     * Builds a 300x100 window saying printing is not allowed, registers this frame as its own
     * window listener so closing works, shows it, then starts run to close it.
     */
    protected void showWarning() {
        JPanel p;
        JLabel l;

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridLayout(1, 1));
        p = new JPanel();
        contentPane.add(p);
        p.setBackground(new Color(0x800000));
        p.setLayout(new GridLayout(1, 1));
        l = new JLabel("Printing not allowed");
        l.setHorizontalAlignment(JLabel.CENTER);
        l.setVerticalAlignment(JLabel.CENTER);
        l.setFont(new Font("Times", Font.BOLD, 18));
        l.setForeground(new Color(0xffffff));
        p.add(l);
        this.getRootPane().setPreferredSize(new Dimension(300, 100));
        this.setTitle("Warning");
        this.addWindowListener(this);
        this.pack();
        this.setVisible(true);

        (new Thread(this)).start();
    }
}
