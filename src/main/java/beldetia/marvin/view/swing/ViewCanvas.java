/*
 * A Swing canvas that shows one cell of a molecule view panel. It paints the cell's document, lets
 * the mouse move, zoom and rotate the view, builds the right-click menu, steps through the pages
 * of a multipage document and exports images. setDocument only queues a document and painter pair,
 * and paintGraphics applies the newest pair before it paints. Each drag builds a CTransform3D and
 * passes it through transform() to the painter, and preTransform0 keeps the orientation that
 * rewind and saveImage restore. getPreferredSize caches its result in preferredSize1, which
 * several setters and a property change clear. Most painter access is synchronized on the canvas.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * This class is used by the viewer.
*/


public class ViewCanvas extends MolCanvas
        implements MouseListener, MouseMotionListener,
        ActionListener, PropertyChangeListener, CallbackIface {

    private static final long serialVersionUID = 3979819797881974530L;
    /**
     * Lower bounds for the preferred size inside the zoom window: smaller painter bounds are
     * raised to these, and the multipage preferred size is exactly this pair.
     */
    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 200;
    /**
     * Upper bounds inside the zoom window; when either bounds dimension goes over its limit,
     * winScale shrinks by the smaller ratio and the size becomes exactly 600×600.
     */
    private static final int MAX_WIDTH = 600;
    private static final int MAX_HEIGHT = 600;
	
    /**
     * Menu item added to the popup outside the zoom window; its listener is this canvas, which
     * reacts to the "window" command by asking the panel for winmode 1 for this cell.
     */
    private MAction windowAction; //can be saved
    private MDocument document;
    /**
     * True for any nonzero winmode; selects winScale-based scaling in painting and sizing, hides
     * the window and pages items in the popup, and drops the header allowance in the page-fit
     * methods.
     */
    private boolean inZoomWindow = false; //can be saved

    /**
     * Last popup shown; while it is visible a press only closes it, drags are ignored and DnD is
     * refused.
     */
    private transient JPopupMenu currentPopup;
    /** The ViewPanel which controls this. You can call
        setDocument(null, null, index) to dissociate the currently associated document
    */
    protected ViewPanel viewPanel;
    /**
     * Only used to refresh its status bar after a drag over a multipage document.
     */
    private MViewFrame viewFrame;
    private transient DnD viewDnD;
    /**
     * Index of this canvas's cell in the view panel, compared with the panel's selected index; the
     * one-argument constructor uses -2.
     */
    private int cellIndex;
	
    /**
     * Scale factor used inside the zoom window; set by setReqScale and overwritten by
     * getPreferredSize when it clamps the size, and by calcMultipagePreferredSize.
     */
    double	winScale; //can be saved
	
    /**
     * Center given through setCenter; calcTransformedCenter maps it through the current rotation
     * transform.
     */
    private DPoint3 moleculeCenter = null;
	
    /**
     * Cached preferred size; null forces getPreferredSize to recompute it.
     */
    private Dimension preferredSize1 = null;
	
    /**
     * Size from setReqSize; it is the preferred size outside the zoom-window branch, where a null
     * value makes getPreferredSize throw, and the fallback when there is no document.
     */
    private Dimension requestedSize = null;
	
    /**
     * When set, paintGraphics draws an error message in place of the molecule.
     */
    boolean error; //can be saved
    private MolPainter painter;
    /**
     * When non-null, overrides the background that the view panel would pick for this cell.
     */
    private Color moleculeBackground = null; //can be saved

    /**
     * Queue of {document, painter} pairs guarded by its own lock; the next paint applies only the
     * last pair and discards the rest.
     */
    private Vector pendingUpdates = new Vector();

    /**
     * Rotation transform captured on each non-popup mouse press, handed out through the
     * "getSavedTransform" callback.
     */
    private transient CTransform3D savedTransform;
	
    /**
     * Also refreshed after every applied drag and by setAnimIndex(0), cleared by
     * initCellRendering, and restored by rewind and saveImage.
     */
    private transient CTransform3D preTransform0 = null; //transform saved at the first frame
    /**
     * Set when a drag lowered display quality from 1 to 0, so that the next paint can restore
     * quality 1 once it has painted.
     */
    private boolean isLowQuality = false;
	

    /** Creates a canvas that is not yet attached to a view panel.
    */
    public ViewCanvas() {
        // With no view panel this only clears the drag-and-drop helper; unlike the full
        // constructor it registers no mouse listeners and creates no window action.
        initTransient();
    }

    public ViewCanvas(ViewPanel viewPanel) {
        // The panel must be non-null here; the painter is built from the panel's shared painter
        // settings and no document is set.
        this(viewPanel, null, new MolPainter(viewPanel.painterCommon), -2);
    }
	
    public ViewCanvas(ViewPanel viewPanel,
                      MDocument document,
                      MolPainter painter,
                      int cellIndex) {
        // The document is stored directly here, not queued, so no bounds or scale are fitted until
        // a queued update or setReqSize.
        windowAction = new MAction("window", ViewPanel.RESOURCES.getString("windowMenuLabel"));
        windowAction.addActionListener(this);
        this.viewPanel = viewPanel;
        this.document = document;
        this.painter = painter;
        this.cellIndex = cellIndex;
        addMouseListener(this);
        addMouseMotionListener(this);
        // With a panel, registers this canvas for the panel's property changes and creates the DnD
        // helper.
        initTransient();
        // Starts outside the zoom window and clears the cached preferred size.
        setWinmode(0);
    }

    public boolean isSelected() {
        // Reads the panel into a local once; the result is true only when a panel is attached and
        // its selected cell is this one.
        ViewPanel vp = viewPanel;
        return
        vp != null &&
                vp.getSelectedCellIndex() == cellIndex;
	}
	
    @Override
    public void setEnabled(boolean enabled){
		
    
        // Listeners are added or removed only on a real state change, so repeated calls with the
        // same value never register this canvas twice.
        boolean old = isEnabled();
		
        super.setEnabled(enabled);
		
        if(old && !enabled){
			
            removeMouseListener(this); 
            removeMouseMotionListener(this); 
			
        }else if(!old && enabled){
			
            addMouseListener(this); 
            addMouseMotionListener(this);

        }
		
    }
	
    public boolean isInWin() {
        return inZoomWindow;
	}

    public synchronized void setWinmode(int winmode) {
        // Any nonzero mode counts as the zoom window; the cache is cleared because the preferred
        // size depends on the mode.
        this.inZoomWindow = (winmode != 0);
        preferredSize1 = null;
	}

    public MAction getWindowAction() {
        return windowAction;
	}
	
    public MolPainter getPainter() {
        return painter;
	}

    public void setMolbg(Color col) {
        moleculeBackground = col;
	}

    public MDocument getDocument() {
        return document;
	}

    /** Queues the document and painter; they are applied at the next paint.
        Without a painter the current document is dropped.
    */
    public void setDocument(MDocument doc, MolPainter mp, int index) {
        // The cell index changes at once while the document change waits for the next paint; with
        // a null painter the document is cleared now but the current painter stays, so paint shows
        // "no molecule found", and a pair queued earlier still applies.
        if (mp != null) {
            synchronized(pendingUpdates) {
                pendingUpdates.addElement(new Object[]{doc, mp});
            }
        } else {
            this.document = null;
        }
        this.cellIndex = index;
    }
	
    void setDocumentImmediately(MDocument doc) {
        // Replaces the document without touching the painter, its bounds or the pending queue.
        document = doc;
	}
	
	
    @Override
    public void paint(Graphics g) {
        MMoleculeMovie animation = null;
        if (document != null) {
            animation = document.getMoleculeMovie();
        }
        // Paints at zoom 1, not plain, with the document movie's current frame, or frame 0 without
        // a movie.
        paintGraphics(g, getSize(), false, 1.0, (animation != null)?animation.getCurrentFrameIndex():0);
	}

    @Override
    public void update(Graphics g) {
        MMoleculeMovie animation = null;
        if (document != null) {
            animation = document.getMoleculeMovie();
        }
        // Goes straight to paintGraphics with the same arguments as paint.
        paintGraphics(g, getSize(), false, 1.0, (animation != null)?animation.getCurrentFrameIndex():0);
	}
	
    /**
     * isPlain skips the background fill and the selection marks so that exports can control the
     * background; zoom enlarges the painted image; animIndex is the frame given to a newly applied
     * document.
     */
    public synchronized void paintGraphics(Graphics g,
                                           Dimension dim,
                                           boolean isPlain,
                                           double zoom,
                                           int animIndex) {
        synchronized(pendingUpdates) {
            // Only the newest queued pair matters; earlier ones are dropped without being applied.
            int last = pendingUpdates.size() - 1;
            if (last >= 0) {
                Object[] doc = (Object[])pendingUpdates.elementAt(last);
                setDocumentAndPainter((MDocument)doc[0], (MolPainter)doc[1], animIndex);
                pendingUpdates.removeAllElements();
            }
        }

        MolPainter mp = painter;
        // Without a positive size, a painter or a panel, only fills the area with the component
        // background.
        if ((dim.width <= 0) || (dim.height <= 0) || (mp == null)
            || (viewPanel == null)) {
            g.setColor(getBackground());
            g.fillRect(0, 0, dim.width, dim.height);
            return;
        }

        int dim3d = getDim();
        // The 3D-ness of the primary molecule picks both the panel background and the rendering
        // style for this cell.
        Color molbg = moleculeBackground != null ? moleculeBackground :
                viewPanel.getMolbg(dim3d, cellIndex);
        String blend = viewPanel.getRendering(dim3d);

        mp.setBackground(molbg);

        // Plain painting leaves the target's existing pixels as the background.
        if (!isPlain) {
            g.setColor(molbg);
            g.fillRect(0, 0, dim.width, dim.height);
        }

        if ((document == null) || error) {
            FontMetrics fm = g.getFontMetrics();
            int y = fm.getAscent();
            int dy = fm.getDescent();
            // With an error, a missing document means the molecule could not be read; otherwise
            // the parameters failed. The second line is placed at 2*ascent+descent so it sits
            // below the first.
            if (error) {
                g.drawString((document == null) ? "cannot read molecule; invalid format" : "cannot read applet parameters", 0, y);
                g.drawString("see Java Console", 0, 2*y + dy);
            } else
                g.drawString("no molecule found", 0, y);
        } else {
            double scale = 0;
            if (inZoomWindow) {
                // In the zoom window the scale is the canvas-to-preferred ratio times winScale:
                // 400×300 against 200×200 with winScale 1.5 gives min(2, 1.5)*1.5 = 2.25, which is
                // reported back to the view handler. getPreferredSize may itself reset the painter
                // scale when its cache is empty.
                mp.setScreen(dim);
                Dimension preferredSize = getPreferredSize();
                scale = Math.min((double)dim.width/preferredSize.width,
                                 (double)dim.height/preferredSize.height)*winScale;
                viewPanel.getViewHandler().setWinScale(cellIndex, scale);
            } else {
                // A multipage document keeps the painter's current scale, set by page fitting and
                // zooming; otherwise a positive panel tab scale wins, else the largest scale that
                // fits the canvas.
                if(isMultipageEnabled()) {
                    scale = mp.getScale();
                } else {
                    double tabScale = viewPanel.getTabScale(true);
                    scale = (tabScale > 0) ? tabScale : mp.maxScale(dim);
                }
            }

            // An export at a zoom above 1 paints the same view into a zoom times larger image.
            Dimension zdim = new Dimension((int)Math.round(dim.width*zoom),
                                           (int)Math.round(dim.height*zoom));
            // For example a 300×200 canvas with zoom 2 is painted as 600×400 at twice the scale.
            mp.setScreen(zdim);
            mp.setScale(scale*zoom);

            // Store the previous blend type.
            String prevBlend = mp.getCommon().getRendering();
            try {
                Graphics2D g2 = (Graphics2D)g;

                // Set the blend type.
                mp.getCommon().setRendering(blend);

                // A graphics context without a clip gets one covering the zoomed area before
                // painting.
                if (g2.getClip() == null)
                    g2.setClip(0, 0, zdim.width, zdim.height);
                mp.paintDocument(g2, document, null);
                if (isMultipageEnabled()) {
                    mp.paintMultipage(g2, document);
                    mp.paintMultipageHeader(g2, document);
                    // The info line uses the component size, not the zoomed size, and is drawn
                    // only outside the zoom window.
                    if (!inZoomWindow)
                        mp.paintMultipageInfo(g2, getSize(), ViewPanel.RESOURCES.getString("multipageInfo"));
                }
            } catch(SecurityException e) {
                // Reported through the panel's firewall error display; the finally block still
                // restores rendering and scale.
                viewPanel.getErrorDisplay().firewallError(e, null);
            } finally {
                // Reset blend type to the previously stored value, and the unzoomed scale that a
                // multipage view reads back.
                mp.getCommon().setRendering(prevBlend);
                mp.setScale(scale);
			}
		}
		
        // Selection marks appear only when the panel allows selection, this cell is selected,
        // painting is not plain, and there is more than one molecule or the code runs as an
        // applet; blue on light backgrounds, orange otherwise.
        if(viewPanel.isSelectable() && isSelected() && !isPlain && (viewPanel.getMolCount() != 1 || Environment.APPLET)) {
            g.setColor(ColorCollection.isLight(molbg) ? Color.blue : Color.orange);

            // draw a corner mark in each of the four corners
            int y0 = 1, y1 = 1 + dim.width / 10, x0 = 1, x1 = 1 + dim.height / 10;
            for (int i = 0; i < 4; ++i) {
                if ((i&1) == 1) {
                    y0 = dim.width - 1 - y0;
                    y1 = dim.width - 1 - y1;
                }
                if (i == 2) {
                    x0 = dim.height - 1 - x0;
                    x1 = dim.height - 1 - x1;
                }
                g.drawLine(y0, x0, y1, x0);
                g.drawLine(y0, x0, y0, x1);
            }
        }
		
        if (isLowQuality) {
            // The frame just painted already used quality 0; only later paints get quality 1 back.
            mp.getCommon().setDispQuality(1);
            isLowQuality = false;
        }

        // shade the molecule to show that it is disabled
        if (!this.isEnabled()) {
            // Alpha 180 of 255 in the background colour lets the molecule show faintly through.
            g.setColor(new Color(molbg.getRed(), molbg.getGreen(), molbg.getBlue(), 180));
            g.fillRect(0, 0, dim.width, dim.height);
        }
	}

    /**
     * Applies a queued pair: the document field may become null, but the painter is fitted to an
     * empty-molecule document instead. The frame index is set, the scale fitted to the current
     * size, the starting orientation recorded and, for a multipage document, the page fitted.
     */
    private void setDocumentAndPainter(MDocument doc,
                                       MolPainter painter,
                                       int aIndex) {
        Dimension _dim = getSize();

        document = doc;
        if (doc == null) {
            doc = new MDocument(new Molecule());
        }

        MMoleculeMovie animation = doc.getMoleculeMovie();
        if (animation != null) {
            animation.setCurrentFrameIndex(aIndex);
        }

        this.painter = painter;
        painter.setBoundsFor(doc);
        painter.setScreen(_dim);
        painter.setScale(painter.maxScale(_dim));
        // The existing object is reused and filled with the painter's rotation transform.
        if (preTransform0 == null) {
            preTransform0 = new CTransform3D();
        }
        painter.getRTransform(preTransform0);
        if (doc.getPageSettings().isMultiPageEnabled())
            fitPage();
	}
	
	
    int getDim () {
        // The primary molecule's dimension, or 0 without a document; it selects the background and
        // rendering style.
        return (document != null) ?
                document.getPrimaryMolecule().getDim() : 0;
	}

    //========================== MouseListener interface ==========================
    public void mouseEntered(MouseEvent e) {
        if (!isEnabled()) {
			return;
		}

        // Keyboard focus is taken on hover only when running inside an applet.
        if(viewPanel.getApplet() != null) {
            requestFocusInWindow();
		}

        try {
			final String msg = "Right click for menu";

            viewPanel.showStatus (msg);
        } catch(NullPointerException ex) {}
	}

    public void mouseExited(MouseEvent e) {
        if (!isEnabled()) {
			return;
		}
		
        try {
            viewPanel.showStatus ("");
        } catch(NullPointerException ex) {}
	}
	
    public void mouseClicked(MouseEvent e) {
        if (!isEnabled()) {
			return;
		}
		
        requestFocusInWindow();
        int modifiers = e.getModifiers();
        int clickcount = e.getClickCount();

        // The left-button bit is masked out so only clicks with no other button or modifier key
        // are handled; a triple click does nothing.
        switch (modifiers & ~InputEvent.BUTTON1_MASK) {
        case 0:
            if (clickcount == 2) {
                viewPanel.doubleClick(cellIndex);
            } else if (clickcount == 1) {
                synchronized(viewPanel.getMolPanelLock()) {
                    // Shadows the field so clicking the already selected cell passes -1 and
                    // deselects it; the panel's lock keeps the check and the update together.
                    int cellIndex = this.cellIndex;
                    // clicking the selected cell deselects it
                    if (viewPanel.getSelectedCellIndex() == cellIndex)
                        cellIndex = -1;
                    viewPanel.setSelectedCellIndex(cellIndex);
                    break;
				}
			}
            break;
		}
	}
	
    public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) {
			return;
		}
		
        // Popup triggers are checked on release as well as on press because platforms report them
        // on different events; the cell is selected before its menu opens.
        if (e.isPopupTrigger() && viewPanel.arePopupMenusEnabled()) {
            viewPanel.setSelectedCellIndex(cellIndex);
            showPopup(e);
		}
        if (!viewPanel.isAnimated(cellIndex)) { // otherwise repainted by the animator
            repaint();
		}
	}
	
    public synchronized void mousePressed(MouseEvent e) {
        if (!isEnabled()) {
			return;
		}
		
        // The drag starting point is recorded on every enabled press, before any popup handling.
        viewPanel.updateCleanDim(this);
        initDrag(e);

        boolean callPopup = e.isPopupTrigger() &&
                viewPanel.arePopupMenusEnabled();
        // A press while the popup is visible only closes it, even when the press is itself a popup
        // trigger.
        if (popupVisible()) {
            currentPopup.setVisible(false);
            currentPopup = null;
        } else if (callPopup) {
            viewPanel.setSelectedCellIndex(cellIndex);
            showPopup(e);
		}

        // Popup presses keep the earlier saved transform.
        if (!callPopup)
            savedTransform = painter.getRTransform();
	}
	
    private boolean popupVisible() {
        return ((currentPopup != null) && currentPopup.isVisible());
	}
	
    /**
     * A fresh menu is built on each call. The save-as items appear only for a document without a
     * movie, the window and pages items only outside the zoom window, and the animation items are
     * updated with this cell's animation state and length before showing.
     */
    private void showPopup(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        JMenu transForm;
        menu.add(transForm = viewPanel.createTransformMenu(true));
        viewPanel.addTransformViewMenuItems(transForm, true, null);

        viewPanel.addAnimationMenu(menu, true, cellIndex, null);
        menu.addSeparator();
        viewPanel.addViewSubmenus(menu, true);
        menu.addSeparator();

        JMenu edit;
        menu.add(edit = BasicActions.createEditMenu(false));
        viewPanel.makeEditMenu(edit, true, null);

        JMenu structure;
        menu.add(structure = BasicActions.createStructureMenu(false));
        viewPanel.makeStructureMenu(structure, true, null);

        menu.addSeparator();

        if(this.document != null && this.document.getMoleculeMovie() == null){
            viewPanel.makeSaveAsMenu(menu, true, null);
        }

        viewPanel.addPrintMenu(menu, true, null);

        if (!inZoomWindow) {
            menu.addSeparator();
            windowAction.addTo(menu, java.awt.event.KeyEvent.VK_COMMA);
            windowAction.setEnabled(viewPanel.isDetachable());

            if(isMultipageEnabled()) {
                viewPanel.addPagesMenu(menu, true);
            }
            menu.addSeparator();
        }

        viewPanel.addHelpMenu(menu, true, null);

        MolPanel.setPopupHeavyWeight(menu);
        viewPanel.setAnimMenuItems(viewPanel.isAnimated(cellIndex),
                                   viewPanel.getAnimLength(cellIndex));

        menu.show(e.getComponent(), e.getX(), e.getY());
        currentPopup = menu;
	}
	
    private void scale(double scale) {
        // Composed through transform(), so the factor is relative to the current view.
        CTransform3D transform = new CTransform3D();
        transform.setIdentity();
        transform.setScale(scale);

        transform(transform);
    }

    private void scroll(double x, double y) {
        // Translates only in x and y; z stays 0.
        CTransform3D transform = new CTransform3D();
        transform.setIdentity();
        transform.setTranslation(x, y, 0.0);

        transform(transform);
    }

    /**
     * Scrolls so the selected page sits centred in the canvas; pixel offsets are divided by
     * painter scale/1.54, so at scale 30.8 a 100-pixel offset becomes 5 units. The halving uses
     * integer division, and y is inverted because screen y grows downward.
     */
    public void centralize(PageSettings settings) {
        Dimension canvasSize = getSize();
        DPoint3 currentPageCenter =
                painter.getSelectedMultipageCell(settings);
        Dimension docSize = painter.getMultipageCellBounds(settings);
        double screenUnit = painter.getScale()/1.54;

        scroll(((canvasSize.width - docSize.width)/2 - currentPageCenter.x)/screenUnit,
                (currentPageCenter.y - (canvasSize.height - docSize.height)/2)/screenUnit);

    }

    /**
     * Remembers the selected page's position, scales to fit the width, then scrolls the page's
     * left edge to 2 pixels while returning it to its earlier vertical position.
     */
    public void fitPageWidth() {
        if(!isMultipageEnabled()) {
			return;
		}

        PageSettings settings = document.getPageSettings();
        DPoint3 center = painter.getSelectedMultipageCell(settings);

        Dimension canvasSize = getSize();
        scale(painter.getWidthFitScale(canvasSize, document));


        DPoint3 newCenter = painter.getSelectedMultipageCell(settings);
        double screenUnit = painter.getScale()/1.54;

        scroll((2.0 - newCenter.x)/screenUnit,
                (newCenter.y - center.y)/screenUnit);
    }

    /**
     * Outside the zoom window 1.5 times the base font size is taken from the height for the
     * header; after scaling, the page top goes to 2 pixels and its horizontal position is
     * restored.
     */
    public void fitPageHeight() {
        if(!isMultipageEnabled()) {
			return;
		}

        Dimension canvasSize = getSize();
        if(!inZoomWindow) {
            // need extra place for the header
            canvasSize.height -= painter.getCommon().getBaseFont().getSize()*1.5;
		}
        PageSettings settings = document.getPageSettings();
        DPoint3 center = painter.getSelectedMultipageCell(settings);

        scale(painter.getHeightFitScale(canvasSize, document));

        DPoint3 newCenter = painter.getSelectedMultipageCell(settings);
        double screenUnit = painter.getScale()/1.54;

        scroll((center.x - newCenter.x)/screenUnit,
                (newCenter.y - 2.0)/screenUnit);
    }

    /**
     * Uses the smaller of the height and width fit scales: with 0.8 and 1.2 the page is
     * height-limited, so it is centred horizontally with its top at 2 pixels; otherwise its left
     * edge goes to 2 pixels and it is centred vertically. Equal scales take the height branch.
     */
    public void fitPage() {
        if(!isMultipageEnabled()) {
			return;
		}

        Dimension canvasSize = getSize();
        if(!inZoomWindow) {
            // need extra place for the header
            canvasSize.height -= painter.getCommon().getBaseFont().getSize()*1.5;
		}
        PageSettings settings = document.getPageSettings();
        double hScale = painter.getHeightFitScale(canvasSize, document);
        double fitScale = Math.min(hScale, painter.getWidthFitScale(canvasSize, document));
        scale(fitScale);
        DPoint3 center = painter.getSelectedMultipageCell(settings);

        double screenUnit = painter.getScale()/1.54;
        Dimension pageSize = painter.getMultipageCellBounds(settings);
        if(fitScale == hScale)
            scroll(((canvasSize.width - pageSize.width)/2 - center.x)/screenUnit,
                    (center.y - 2.0)/screenUnit);
        else
            scroll((2.0 - center.x)/screenUnit,
                    (center.y - (canvasSize.height - pageSize.height)/2)/screenUnit);
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Ctrl or navigation mode 0 translates; Shift or mode 32 and mode 8 zoom-rotate, with
     * different flags; mode 16 rotates about z and mode 24 rotates in 3D, each about the computed
     * centre. Other modes leave the identity transform.
     */
    public void mouseDragged(MouseEvent e) {
        if (!isEnabled()) {
			return;
		}
		
        // The check runs before any lock, so a non-draggable panel changes nothing.
        if (!viewPanel.isDraggable())
            return;
        boolean isAnimated = viewPanel.isAnimated(cellIndex);
        int modifiers = e.getModifiers();
        double[] spinParams = null;
        synchronized(this) {
            if ((document != null) && ! document.isEmpty() &&
                    !popupVisible()) {
                // set the quality according to the mouse
                // drag action
                if (painter.getCommon().getDispQuality() == 1) {
                    isLowQuality = true;
                    painter.getCommon().setDispQuality(0);
                }
                CTransform3D transform = new CTransform3D();
                double scale = painter.getScale();
                int navMode = getNavMode();
                DPoint3 tc = calcTransformCenter(navMode);
                int x = e.getX();
                int y = e.getY();

                transform.setIdentity();

                if ((modifiers & InputEvent.CTRL_MASK) != 0 ||
                        navMode == 0) {
                    // Pixel movement is divided by the scale, so a 30-pixel drag at scale 15 moves
                    // 2 units; y is negated because screen y grows downward.
                    transform.setTranslation((x - draggedPointerX)/scale,
                                             (draggedPointerY - y)/scale, 0.0);
                } else {
                    if ((modifiers & InputEvent.SHIFT_MASK) != 0 ||
                            navMode == 32) {
                        zoomRotate(e, transform, true);
                        transform.setRotationCenter(tc);
                    } else if (navMode == 8) {
                        zoomRotate(e, transform, false);
                        transform.setRotationCenter(tc);
                    } else if (navMode == 16) {
                        rotZ(e, transform);
                        transform.setRotationCenter(tc);
                    } else if (navMode == 24) {
                        rot3D(e, transform);
                        transform.setRotationCenter(tc);
                        // Drag-to-spin replaces the rotation: speed is 500*dragPhi/dt with dt at
                        // least 1 to avoid dividing by zero, the axis comes from dragPhiX and
                        // dragPhiY, and the panel spins the cell instead of the transform being
                        // applied.
                        if (isAnimated && viewPanel.getDragToSpin()) {
							long dt = getDragTime(e);
							
							dt = Math.max(dt, 1);
                            spinParams = new double[4];
                            spinParams[0] = 500.0*dragPhi/dt;
                            spinParams[1] = dragPhiX;
                            spinParams[2] = dragPhiY;
                            spinParams[3] = 0.0;

                        }
					}
				}
                if (spinParams == null) {
                    transform(transform);
                    // Every applied drag updates the recorded orientation, so rewind returns to
                    // the latest dragged view.
                    if (preTransform0 == null) {
                        preTransform0 = new CTransform3D();
					}
                    painter.getRTransform(preTransform0);
				}
			}
		}
        if (spinParams != null)
            viewPanel.setSpin(cellIndex, spinParams);

        // Runs outside the lock and even when no transform was applied, so the multipage layout
        // and frame status bar track the current size.
        if(document != null && document.getPageSettings().isMultiPageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), getSize());
            if(viewFrame != null)
                viewFrame.updateStatusBarSettings();
        }
        repaint();

        // Stored after the repaint request so the next drag measures its delta from this event.
        draggedPointerX = e.getX();
        draggedPointerY = e.getY();
	}

    /**
     * Lets the panel compute this cell's transformed centre into a new point.
     */
    public DPoint3 calcTransformCenter() {
        DPoint3 p = new DPoint3();
        viewPanel.calcTransformedCenter(cellIndex, p);
        return p;
    }

    protected DPoint3 getCenter() {
        return moleculeCenter;
    }

    public void setCenter(DPoint3 p) {
        moleculeCenter = p;
    }

    /**
     * Copies the stored centre and applies the painter's rotation transform to the copy; with no
     * centre set, p is left unchanged.
     */
    public synchronized void calcTransformedCenter(DPoint3 p) {
        DPoint3 mc = moleculeCenter;
        if (mc != null) {
            p.x = mc.x;
            p.y = mc.y;
            p.z = mc.z;
            painter.getRTransform().transform(p);
        }
    }

    /**
     * Synchronized so that drags, exports and animation do not change the painter at the same
     * time.
     */
    public synchronized void transform(CTransform3D aTransform) {
        painter.transform(aTransform, false);
    }

    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
	   	
        if(actionCommand != null) {
            // Only the "window" command is handled; the finally block ends the hourglass even if
            // switching to winmode 1 throws.
            if(actionCommand.equals("window")) {
                viewPanel.beginHourglass();
                try {
                    viewPanel.setWinmode(1, cellIndex);
                } finally {
                    viewPanel.endHourglass();
				}
			}
		}	
	}
	
    public synchronized void setReqScale(double aScale) {
        // Clears the cache because the zoom-window preferred size is derived from winScale.
        winScale = aScale;
        preferredSize1 = null;
	}
	
    public Dimension getReqSize() {
        return requestedSize;
	}
	
    /**
     * Unless the panel scales tabs automatically, the painter is fitted to the new size at once;
     * the size is stored and the cache cleared either way.
     */
    public synchronized void setReqSize(Dimension aSize) {
        final boolean autoTabScale = (viewPanel != null && viewPanel.getAutoTabScale());

        requestedSize = aSize;

        if (painter != null && !autoTabScale) {
            painter.setBoundsFor(document);
            painter.setScreen(aSize);
            painter.setScale(painter.maxScale(aSize));
        }

        preferredSize1 = null;
	}
	
    /**
     * Sets winScale so a page fits a 196-pixel box at the current painter scale, for example a
     * 392×196 page gives min(0.5, 1.0) times the scale; it then fits the page and returns
     * MIN_WIDTH×MIN_HEIGHT.
     */
    private Dimension calcMultipagePreferredSize(MDocument doc) {
        Dimension result = new Dimension();
        Dimension pageSize = painter.getMultipageCellBounds(doc.getPageSettings());

        winScale = Math.min(196.0/pageSize.width,
                            196.0/pageSize.height)*painter.getScale();
        pageSize.width *= winScale;
        pageSize.height *= winScale;

        result.width = MIN_WIDTH;
        result.height = MIN_HEIGHT;
        fitPage();
        return result;
    }

    @Override
    public Dimension getPreferredSize() {
        // A negative tab scale stands in for "no panel", so only a positive tab scale chooses the
        // cached branch.
        final double tabScale = (viewPanel != null) ? viewPanel.getTabScale(true) : -1;
        final boolean autoTabScale = (viewPanel != null && viewPanel.getAutoTabScale());
        final boolean singleCell = (viewPanel != null && (viewPanel.getCellCount() == 1));
        final boolean zoom = inZoomWindow;

        // The cached branch applies in the zoom window, or for a fixed tab scale on a single-cell,
        // non-auto panel; computing it sets the painter's scale and bounds as a side effect.
        if (zoom || ((tabScale > 0) && !autoTabScale && singleCell)) {
            final double scale = (zoom) ? winScale : tabScale;
            Dimension size = preferredSize1;
            if (size == null) {
                MDocument doc = document;
                if (doc == null) {
                    size = requestedSize; // used as a default
                } else {
                    painter.setScale(scale);
                    painter.setBoundsFor(doc);
                    Rectangle rec = painter.getBounds();
                    // In the zoom window small bounds are raised, so 150×80 becomes 200×200; a
                    // 1200×300 result exceeds the limit, giving min(600/300, 600/1200) = 0.5,
                    // halving winScale relative to the painter scale, and a 600×600 size.
                    size = new Dimension(
                            (zoom && (rec.width < MIN_WIDTH)) ? MIN_WIDTH : rec.width,
                            (zoom && (rec.height < MIN_HEIGHT)) ? MIN_HEIGHT : rec.height);
                    if(zoom && (rec.width > MAX_WIDTH || rec.height > MAX_HEIGHT)) {
                        double wScale = (double)MAX_WIDTH/rec.width;
                        double scaleHeight = (double)MAX_HEIGHT/rec.height;
                        wScale = Math.min(scaleHeight, wScale);
                        winScale = painter.getScale()*wScale;
                        size.width = MAX_WIDTH;
                        size.height = MAX_HEIGHT;
                    }

                    if(doc.getPageSettings().isMultiPageEnabled()) {
                        size = calcMultipagePreferredSize(doc);
                    }
                }
                // With no document and no requested size the cached value stays null and is
                // recomputed on each call.
                preferredSize1 = size;
            }
            return size;
        } else {
            Dimension d = requestedSize;

            if (requestedSize == null)
                throw new RuntimeException(
                        "ViewCanvas.getPreferredSize() " +
                        "returns null because setReqSize had not been called");
            if(document != null) {
                if(document.getPageSettings().isMultiPageEnabled()) {
                    // A multipage document replaces the requested size and the cache with the
                    // page-fitted size.
                    Dimension bounds = calcMultipagePreferredSize(document);
                    preferredSize1 = bounds;
                    requestedSize = bounds;
                    d = bounds;
                }
            }

            return d;
        }
	}
	
    @Override
    public Dimension getMinimumSize() {
        // Layouts are not allowed to shrink the canvas below its preferred size.
        return getPreferredSize();
	}
	
	
    void clean(final int dim) {
        try {
            // Any other Throwable, errors included, is reported with a module name built from dim,
            // so dim 2 gives "Clean2D".
            viewPanel.clean0(cellIndex, dim, true);
            repaint();
        } catch(SecurityException e) {
            viewPanel.getErrorDisplay().firewallError(e, null);
        } catch(Throwable err) {
            viewPanel.getErrorDisplay().error("Error in module Clean"+dim+"D", err);
		}
	}

    public int getCellIndex() {
        return cellIndex;
	}
	
    public int getAnimLength() {
        MMoleculeMovie animation = null;
        if (document != null) {
            animation = document.getMoleculeMovie();
        }
        // One frame is reported when there is no document or no movie.
        return (animation != null) ?
                animation.getMoleculeCount() : 1;
	}
	
    public void rewind() {
		
        // The document must be non-null; frame 0 and the recorded orientation are restored under
        // the lock, and the repaint happens outside it.
        synchronized(this) {
            MMoleculeMovie animation =
                    document.getMoleculeMovie();
            if (animation != null)
                animation.setCurrentFrameIndex(0);
            if (preTransform0 != null)
                painter.setRTransform(preTransform0);
        }
        repaint();
	}
	
    public void setAnimIndex(int index) {
        synchronized(this) {
            MMoleculeMovie animation =
                    document.getMoleculeMovie();
            if (animation != null)
                animation.setCurrentFrameIndex(index);
            // Showing frame 0 records the current orientation, so later rewinds and exports start
            // from it.
            if (index == 0) {
                if (preTransform0 == null) {
                    preTransform0 = new CTransform3D();
				}
                painter.getRTransform(preTransform0);
			}
		}
        repaint();
	}
	
    public int getAnimIndex() {
        MMoleculeMovie animation = null;
        if (document == null) {
            return 0;
        }
        animation = document.getMoleculeMovie();
        return (animation != null) ?
                animation.getCurrentFrameIndex() : 0;
	}
	
    /**
     * Unknown commands and unmatched conditions return null.
     */
    public Object callback(String cmd, Object param) {
        if (cmd.equals("setTransform")) {
            painter.setRTransform((CTransform3D)param);
            repaint();
        } else if (cmd.equals("canbeDnDdrag")) {
            // Bits 3 to 5 of the display options must all be zero for a drag to start, so options
            // 0x08 give 1 and refuse it; an open popup or a missing document also refuse it.
            int htrans = (viewPanel.getDispopts()&0x38)
                >> 3;
            if (document != null && !popupVisible() &&
                htrans == 0) {
                return new Boolean(true);
            }
        } else if (cmd.equals("startrot")) {
            // The panel's animation state is updated first, then the command is forwarded to this
            // cell's frame when one exists.
            CallbackIface cb =
                    (CallbackIface)viewPanel.getViewHandler().getFrame(cellIndex);
            viewPanel.setAnimatedIfNeeded(cellIndex);
            if (cb != null)
                cb.callback(cmd, param);
        } else if (cmd.equals("stoprot")) {
            CallbackIface cb =
                    (CallbackIface)viewPanel.getViewHandler().getFrame(cellIndex);
            viewPanel.setAnimatedIfNeeded(cellIndex);
            if (cb != null)
                cb.callback(cmd, param);
        } else if (cmd.equals("getSavedTransform")) {
            return savedTransform;
        } else if (cmd.equals("getIndex")) {
            return new Integer(cellIndex);
        } else if (cmd.equals("debug")) {
            int debug = viewPanel.getDebug();
            if (viewDnD != null)
                viewDnD.setDebug(debug);
        }

        return null;
	}
	
    void saveImage() {
        try {
            Dimension _d2 = getSize();

            // Animated cells export one image per movie frame, or the spin length when the movie
            // has a single frame; static cells export one image.
            int imageCount = getAnimLength();

            if(viewPanel.isAnimated(cellIndex)) {
                if(imageCount == 1)
                    imageCount = viewPanel.getSpinAnimLength(cellIndex);
            } else {
                imageCount = 1;
            }

            SaveImageTool sit = viewPanel.getSaveImageTool();
            Object images[] =
                    sit.createInitialImages(_d2, viewPanel.getMolbg(),
                                            painter.getScale(), imageCount);
            // EMF on Windows is written directly from the primary molecule; the global GUI
            // property flag is forced on only while the properties are merged and then restored.
            // On success the normal export is skipped, and on failure it continues below.
            if(sit.getFormat() != null && sit.getFormat().equals("emf") && Environment.MSWINDOWS) {
                int temp = 0;
                Molecule molecule = viewPanel.getDocument(cellIndex).getPrimaryMolecule();
                boolean gui;
                gui = viewPanel.getSaveGlobalGUIProperties();
                viewPanel.setSaveGlobalGUIProperties(true);
                Properties p = ImageExportUtil.mergeProperties(viewPanel.getUserSettings(),
                        viewPanel.getGlobalGUIProperties(), new Rectangle(sit.getImageSize()));
                p.setProperty("isSketcher","true");
                p.setProperty("transbg", Boolean.toString(sit.isTransparent()));
                viewPanel.setSaveGlobalGUIProperties(gui);
                String pStr = ImageExportUtil.createImageExporterParameter(p, "emf", molecule.getDocument());
                boolean b = ImageExportUtil.generateEMFToFile(molecule.toFormat("mrv"),
                        pStr, sit.getImageFile().getAbsolutePath());
                if(b) {
                    viewPanel.setSaveCwdToUserSettings(sit.getImageFile());
                    return;
				}
			}
            if(images != null) {
                double magnification = sit.getMagnification();

                MarvinModule m = viewPanel.getAnimatorForSaving(cellIndex);
				
                // This is to avoid a failure caused by concurrent
                // invocations of accessing the MolPainter instance.
                synchronized(this) {
                    // Restore the preTransform0 matrix.
                    if(preTransform0 != null) {
                        // Frames are exported starting from the recorded orientation, not from the
                        // current view.
                        painter.setRTransform(preTransform0);
					}

                    for(int i = 0; i < imageCount; i++) {
                        Graphics2D g;
                        // The type of the first element decides how every image yields its
                        // Graphics2D.
                        if(images[0] instanceof Graphics2D) {
                            g = (Graphics2D)images[i];
                        } else if(images[0] instanceof ExportGraphics) {
                            Object expModule = sit.getExportModule();
                            g = (Graphics2D)
                                    ((ExportGraphics)images[i]).getGraphics2D((CallbackIface)expModule);
                        } else {
                            g = (Graphics2D)((Image)images[i]).getGraphics();
						}
						
                        // A single image shows the currently displayed frame; a sequence uses
                        // frames in order.
                        int displayIndex = (imageCount == 1) ? getAnimIndex() : i;

                        // Any animator module is advanced once before each frame.
                        if(m != null)
                            m.modfunc("next");

                        boolean useTransparency = getPainter().isTransparent();
                        // The painter's own transparency is swapped for the export setting only
                        // around this plain, magnified paint.
                        getPainter().setTransparent(sit.isTransparent());
                        paintGraphics(g, _d2, true, magnification, displayIndex);
                        getPainter().setTransparent(useTransparency);
					}
				}

                sit.exportImage(images);
			}
        } catch(OutOfMemoryError _err) {
            viewPanel.getErrorDisplay().error("Image size error." +
                                              "\nReduce the scale parameter's value.", _err);
		}
	}
	
	
    public synchronized DnD getDnD() {
        // Built once, only with a panel and when the version string does not start with "1.1";
        // initTransient and writeObject clear it.
        if (viewDnD == null && viewPanel != null &&
                !System.getProperty("java.version").startsWith("1.1")) {
            viewDnD = new DnD(
                    "view.swing.ViewDnD", this, viewPanel, viewPanel,
                    java.awt.dnd.DnDConstants.ACTION_COPY_OR_MOVE,
                    "ACTION_COPY",
                    viewPanel.getDebug());
        }
        return viewDnD;
	}
	
    public void propertyChange(PropertyChangeEvent pce) {
        String propName = pce.getPropertyName();

        if(propName.equals("navmode")) {
            Cursor c = viewPanel.getCurrentCursor();
            // The wait cursor is replaced by the default cursor so the canvas does not keep
            // showing it.
            if ( c.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) )
                c = Cursor.getDefaultCursor();
            setCursor(c);
        } else if (propName.equals("tabScale")) {
            // The tab scale feeds getPreferredSize, so the cache must be rebuilt.
            preferredSize1 = null;
        }
 	}
	
    public void initCellRendering() {
        // Afterwards rewind leaves the orientation unchanged until a new one is recorded.
        preTransform0 = null;
        savedTransform = null;
    }
	
    /**
     * Each call registers this canvas with the panel again, so repeated calls without removal add
     * duplicate registrations.
     */
    public void initTransient() {
		
        if(viewPanel != null)
            viewPanel.addPropertyChangeListener(this);
		
        viewDnD = null;
        if(viewPanel != null)
            getDnD();
    }
	
    protected void removeFromListeners() {
        // Needs both the panel and the window action, which the no-argument constructor does not
        // set.
        viewPanel.removePropertyChangeListener(this);
		windowAction.removeActionListener(this);
    }

    public void removePopupMenu() {
        currentPopup = null;
    }
	
    private synchronized void writeObject(ObjectOutputStream s)
            throws IOException {
        // Unregistering first balances the initTransient call after writing, which registers again
        // and rebuilds the DnD helper so the canvas keeps working.
        if (viewPanel != null) {
            viewPanel.removePropertyChangeListener(this);
		}
        viewDnD = null;
		
        s.defaultWriteObject();

        initTransient();
	}

    public void setViewFrame(MViewFrame vf) {
        viewFrame = vf;
    }

    public void resetView() {
        // Clears the cache because the painter reset changes the derived sizes; multipage
        // documents are refitted to the page.
        painter.resetMolPainter();
        preferredSize1 = null;
        if(isMultipageEnabled())
            fitPage();
        else
            painter.setBoundsFor(document);
        repaint();
    }

    public boolean isMultipageEnabled() {
        if(document == null)
            return false;
        return document.getPageSettings().isMultiPageEnabled();
    }

    public void previousPage() {
        if(!isMultipageEnabled())
            return;
        PageSettings settings = document.getPageSettings();

        // Moving back from page 0 stays on page 0.
        int page = settings.getSelectedPage() - 1;
        if(page >= 0)
            settings.setSelectedPage(page);
        else
            settings.setSelectedPage(0); // Default

        centralize(settings);
        repaint();
    }

    public void nextPage() {
        if(!isMultipageEnabled())
            return;
        PageSettings settings = document.getPageSettings();

        int page = settings.getSelectedPage() + 1;
        // Pages are counted as columns times rows: with 2×3 there are 6, so page 5 stays on 5.
        int nPages = settings.getColumnCount()*settings.getRowCount();
        if(page <= nPages - 1)
            settings.setSelectedPage(page);
        else
            settings.setSelectedPage(nPages - 1); // Default

        centralize(settings);
        repaint();
    }

    public void firstPage() {
        if(!isMultipageEnabled())
            return;
        PageSettings settings = document.getPageSettings();
        settings.setSelectedPage(0);

        centralize(settings);
        repaint();
    }

    public void lastPage() {
        if(!isMultipageEnabled())
            return;
        PageSettings settings = document.getPageSettings();
        // The last page index is columns times rows minus one.
        int page = settings.getColumnCount()*settings.getRowCount() - 1;
        settings.setSelectedPage(page);

        centralize(settings);
        repaint();
    }
}
