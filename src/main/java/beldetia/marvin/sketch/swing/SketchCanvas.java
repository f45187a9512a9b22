/*
 * Shows a molecule in a Swing canvas and lets the user edit it through a MolEditor. Mouse input,
 * menu actions and atom or bond property changes become editor calls, and the owning SketchPanel's
 * controls, scale and scrollbars are then refreshed. The constructor builds a painter from the
 * panel's shared painter settings and hands it to the editor. It also registers the canvas for the
 * panel's property changes and for its own mouse events. Painting draws the molecule through the
 * editor, then draws typed key-in text with its completion list, and dims the canvas when it is
 * disabled. Image export and cleaning change editor state temporarily or on copies: exports move
 * the corner under the panel lock and restore it, and cleaning works on a cloned document and
 * applies the result on the event dispatch thread.
 */
package beldetia.marvin.sketch.swing;

import beldetia.license.LicenseException;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Implementing CallbackIface lets the editor and loaded modules query this canvas by message
 * string through callback().
 */
public final class SketchCanvas extends MolCanvas implements MouseListener,
            MouseMotionListener, PropertyChangeListener, StereoConstants,
            CallbackIface {
    
    private static final long serialVersionUID = -6133440285863686988L;
    
    /**
     * Holds the molecule, selection, undo history and painter; nearly every action of this canvas
     * is forwarded to it by numeric code.
     */
    MolEditor medit;            // Molecule editor.
    private SketchPanel sketchPanel; // The parent panel.
    /**
     * Transient, so the popup is not serialized; writeObject also drops the reference.
     */
    private transient JPopupMenu currentPopup = null; // The actual pop-up
    /**
     * Set when a press did nothing but close a popup, so the release of that same click performs
     * no edit.
     */
    private boolean popdown = false; // true if pop-up was just hidden
    /**
     * Set by ctrlOptDrag when a copy-drag mode switch took place and cleared on every press; it
     * also answers the "canbeDnDcopy" callback.
     */
    private boolean ctrlKeyPress = false; // true if the control key is pressed
    /**
     * Becomes true on the first drag event of a gesture made without copy mode, so a copy modifier
     * pressed later in the same drag is ignored.
     */
    private boolean notCopy = false; // true if the drag is not in copy mode
    /**
     * Records whether a 3D-rotation drag has already been written to history; mouseReleased and
     * undo clear it.
     */
    private boolean isViewRotated = false;
    /**
     * Returned by getPreferredSize and replaceable through setPrefsize.
     */
    private Dimension prefsize = new Dimension(430, 350);
    /**
     * Area covered by the last painted key-in text; it only grows while painting, and
     * repaintKeyinString uses it so older, larger text is also repainted.
     */
    private Rectangle keyboardInputRect = new Rectangle(0, 0, 0, 0);
    /**
     * When there are more completions than this, 15 of them are drawn followed by a "..." line, so
     * at most 16 lines appear.
     */
    private static final int MAX_COMPLETIONS = 16;


    /**
     * The painter is created with zero values and then given the panel's current scale, so the
     * editor starts at the panel's zoom.
     */
    SketchCanvas(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
        MolPainter painter = new MolPainter(sketchPanel.painterCommon, 0.0, 0.0, 0.0, 0.0);
        painter.setScale(sketchPanel.getScale());
        medit = new MolEditor(painter, this);
        sketchPanel.addPropertyChangeListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    void stop() {
        // Dropping the reference makes popupVisible return false from now on.
        currentPopup = null;
    }

    // Molecule
    void setMol(Molecule mol) {
        // Code 0 loads the molecule into the editor before any view state is restored from its
        // document.
        medit.edit(0,mol);
        MDocument doc = mol.getDocument();
        Object scale = null;
        if (doc != null) {
            // Restores the view rotation stored in the document and reads its stored zoom, which
            // is only used below.
            medit.getPainter().setRTransformFromDocument(doc);
            scale = doc.properties().getObject("scale");
        }
        if (sketchPanel != null) {
            UserSettings userSettings = sketchPanel.getUserSettings();
            // The stored zoom is applied only when the user settings ask to keep the zoom factor
            // in MRV files; the cast requires the property to hold a Double.
            if ((scale != null) && (userSettings != null)
                    && userSettings.getSaveLoadZoomFactorToMRV()) {
                sketchPanel.setScale((Double) scale);
            }
            sketchPanel.setScrollbars(true);
        }
        repaint();
    }

    /**
     * Returns the MolEditor object.
     */
    public MolEditor getEditor() {
        return medit;
    }
    
    // atomSize 
    double getAtomSize() {
        return medit.getAtomSize();
    }

    void setAtomAndBondSizes(double atomSize, double bondSize) {
        // Runs under the panel lock, which the image export methods also take, so an export never
        // sees the painter being swapped.
        synchronized (sketchPanel.getMolPanelLock()) {
                MolPainterCommon common = sketchPanel.painterCommon;
                // Bond spacing is written to the shared painter settings before the new painter is
                // built from them.
                common.setBondSpacing(bondSize);
                MolPainter painter = new MolPainter(common, 0.0, 0.0, 0.0, 0.0);
                painter.setBackground(sketchPanel.getBackground());
                painter.setScale(sketchPanel.getScale());
                painter.setAtomSize(atomSize);
                medit.setPainter(painter);
                // The editor is given both sizes after receiving the new painter, so its edits use
                // the new painter.
                medit.edit(10,atomSize);
                medit.edit(11,bondSize);
                repaint();
        }
    }

    // Molecule
    Molecule getMol() {
        return medit.getMol();
    }

    // Painter
    public MolPainter getPainter() {
        return medit.getPainter();
    }

    // select
    void selectAll() {
        // The editor action is identified only by its code; the canvas just repaints afterwards.
        medit.edit(13);
        repaint();
    }

    // map
    void mapAtoms(int type){
        // Applies the caller's code first, then the fixed follow-up code 25.
        medit.edit(type);
        medit.edit(25);
        repaint();
    }
    void unmapAtoms(){
        medit.edit(26);
        repaint();
    }

    // corners
    void setCorner(int x, int y, boolean keepIt) {
        medit.setCorner(new Point(x, y), keepIt);
        repaint();
    }

    Point getCorner() {
        return medit.getCorner();
    }

    // reset
    void reset() {
        // After the editor reset, any pending key-in text is discarded and the scrollbars are
        // recomputed.
        medit.edit(12);
        sketchPanel.clearKeyin();
        repaint();
        if (sketchPanel != null) {
            sketchPanel.setScrollbars(true);
        }
    }

    // delete selection
    void delSel() {
        // Does nothing without a selection; otherwise the removal is followed by a full reset and
        // a control refresh.
        if (medit.hasSelection()) {
            medit.edit(20);
            reset();
            
            sketchPanel.updateControls();
        }
    }

    boolean isUndoEnabled() {
        return medit.isUndoEnabled();
    }

    boolean isRedoEnabled() {
        return medit.isRedoEnabled();
    }

    // un-do
    public void undo() {
        // A successful undo may restore a different zoom and corner, so the panel scale, clean
        // dimension and scrollbars are resynced from the editor. isViewRotated is cleared so the
        // next rotation drag starts a new history entry. Controls refresh even when nothing was
        // undone.
        if (medit.undo()) {
            isViewRotated = false;
            double scale = medit.getPainter().getScale();
            sketchPanel.setScale(scale);
            Point pt = medit.getCorner();
            int dim = medit.getMolDim();
            sketchPanel.setCleanDim(dim);
            sketchPanel.setScrollbarsAfterUndo(pt, medit.getScrollBarVals());
        }
        sketchPanel.updateControls();
    }

    void redo() {
        // Mirrors undo: the panel's scale, clean dimension and scrollbars are resynced from the
        // restored editor state.
        if (medit.redo()) {
            double scale = medit.getPainter().getScale();
            sketchPanel.setScale(scale);
            Point pt = medit.getCorner();
            int dim = medit.getMolDim();
            sketchPanel.setCleanDim(dim);
            sketchPanel.setScrollbarsAfterUndo(pt, medit.getScrollBarVals());
        }
        sketchPanel.updateControls();
    }

    // pieces
    Molecule getPiece() {
        return medit.getPiece();
    }

    // Set mode to 'sm'
    void setSketchMode(SketchMode sm, boolean fromDrag) {
      SketchMode oldSM = medit.getSketchMode();
      // fromDrag selects edit code 1 instead of 0, and the return value tells whether the mode
      // change counted as a proper change.
      boolean proper_change = medit.edit(fromDrag ? 1 : 0,sm);
      sketchPanel.backToSketching(false);
      // The extra edit runs only when the editor's mode object actually changed.
      if (medit.getSketchMode() != oldSM) {
        medit.edit(10);
      }
      repaint();
      // A proper change fires the selection-changed event before controls refresh; the panel also
      // fires a SketchChangeEvent of type 5.
      if (proper_change) {
          medit.invokeSelectionChangedEvent();
          sketchPanel.updateControls();
      }
      if (sketchPanel != null) {
          sketchPanel.updateControls();
          sketchPanel.setScrollbars();
          sketchPanel.fireChangeEvent(new SketchChangeEvent(sketchPanel, 5));
      }
    }


    // Draw the Mol.
    public void paint(Graphics gr) {
        // Screen painting uses the canvas size, no export flag and a scale factor of 1.
        paintGraphics((Graphics2D)gr, getSize(), false, 1.0);
    }

    public void update(Graphics gr) {
        // Paints directly instead of deferring to the inherited update, so no separate background
        // clear comes first.
        paintGraphics((Graphics2D)gr, getSize(), false, 1.0);
    }

    public void paintGraphics(Graphics2D gr, Dimension mySize, boolean isExport, double exportedMolScale) {
        // Whether a popup is showing is passed to the editor's paint.
        boolean forQT = popupVisible();
    	MolPainter mp = medit.getPainter();
        // Security and license errors are reported instead of thrown, so the key-in overlay and
        // disabled shading are still drawn.
        try {
            medit.paint(gr, mySize, mp.getCommon().getDispopts(), forQT, isExport, exportedMolScale);
        } catch (SecurityException se){
            sketchPanel.getErrorDisplay().firewallError(se, null);
        } catch (LicenseException le){
            sketchPanel.getErrorDisplay().error(le.getMessage(), le);
        }
        String keyinString = sketchPanel.getKeyinString();
        if (keyinString != null && keyinString.length() != 0) {
            FontMetrics fm = getFontMetrics(getFont());
            gr.setFont(getFont());
            String[] possibleCompletions = sketchPanel.getKeyinPossibleCompletions();
            int numPossible = possibleCompletions.length;
            String succ = keyinString;
            if (numPossible != 0) {
                // Takes the typed-length prefix of the first completion, so the shown text uses
                // the completion's spelling; typing "cl" with first completion "Cl" shows "Cl".
                succ = possibleCompletions[0].substring(0, keyinString.length());
            }
            Color mfg = mp.getColors().getForeground();
            // The area is reset before every overlay paint and then rebuilt by displayKeyin.
            keyboardInputRect.width = 0;
            keyboardInputRect.height = 0;
            boolean indicateMany = false;
            int numPossibleToPaint = numPossible;
            if (numPossibleToPaint > MAX_COMPLETIONS) {
            	indicateMany = true;
            	numPossibleToPaint = MAX_COMPLETIONS - 1;
            }
            boolean doRectCalc = true;
            if (numPossibleToPaint > 0) {
            	Color mbg = mp.getBackground();
            	// Completions use the midpoint of the background and foreground colours; a white
            	// background and black foreground give (127,127,127).
            	gr.setColor(new Color((mbg.getRed() + mfg.getRed()) / 2, (mbg.getGreen() + mfg.getGreen()) / 2, (mbg.getBlue() + mfg.getBlue()) / 2));
            	for (int i = 0; i < numPossibleToPaint;i++) {
            		String possibleStrToPaint = possibleCompletions[i];
            		if (i == 0) {
            			// The first line is rebuilt from the shown prefix plus the rest of the
            			// first completion.
            			possibleStrToPaint = succ.concat(possibleStrToPaint.substring(succ.length()));
            		}
            		displayKeyin(possibleStrToPaint, i, gr, fm, doRectCalc);
            	}
            	if (indicateMany) {
            		displayKeyin("...", numPossibleToPaint, gr, fm, doRectCalc);
            	}
            	doRectCalc = false;
            }
            gr.setColor(mfg);
            // Draws the typed prefix in the foreground colour over the start of the first line.
            displayKeyin(succ, 0, gr, fm, doRectCalc);
        }
        if (!isEnabled()) {
            Color mbg = mp.getBackground();
            // A disabled canvas is covered with the background colour at alpha 180 of 255, so the
            // molecule shows through faded.
            gr.setColor(new Color(mbg.getRed(), mbg.getGreen(), mbg.getBlue(), 180));
            gr.fillRect(0, 0, mySize.width, mySize.height);
        }
    }

   /**
     * Returns the image of the molecule.
     * @param factor the magnification to apply to the current scale of this
     * molecule view.
     */
    public Image getImage(double factor) {
        Image img = null;
        synchronized (sketchPanel.getMolPanelLock()) {
        double oldScale = medit.getPainter().getScale();
        // The bounding rectangle is multiplied by factor divided by the painter scale; a 400x200
        // rectangle with factor 2 and scale 20 gives a 40x20 image.
        double newScale = factor / oldScale;
        Point oldcorner = medit.getCorner();
        // The corner is moved to the origin without keeping it, so the bounding rectangle is
        // measured in a fixed frame; the old corner is restored with keep set at the end.
        medit.setCorner(new Point(0,0), false);
        Rectangle bb = medit.calcMolBoundingRectangle();
        double x = bb.getWidth() * newScale;
        double y = bb.getHeight() * newScale;
        Dimension d = new Dimension((int)Math.round(x), (int)Math.round(y));
        img = SaveImageTool.createBackgroundImages(this, d, sketchPanel.getMolbg().getRGB(), 1)[0];
        if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
                // A graphics object without a clip is clipped to the image size before painting.
                if (g.getClip() == null) {
                    g.setClip(0, 0, d.width, d.height);
                }
            // Shifts the rectangle's scaled top-left corner to the image origin.
            g.translate((int)Math.round(-newScale * bb.x), (int)Math.round(-newScale * bb.y));
            paintGraphics(g, d, true, newScale);
        }
        medit.setCorner(oldcorner,true);
        }
        return img;
    }

    /**
     * Returns the image of the molecule.
     * @param d the dimension of the generated image.
     */
    public Image getImage(Dimension d) {
        Image img = null;
        synchronized (sketchPanel.getMolPanelLock()) {
        Point oldcorner = medit.getCorner();
        medit.setCorner(new Point(0,0), false);
        Rectangle bb = medit.calcMolBoundingRectangle();
        double xfact = d.width / bb.getWidth();
        double yfact = d.height / bb.getHeight();
        double newScale;
        // The smaller ratio is used so the whole molecule fits, and the other axis is offset to
        // centre it. For a 200x100 image and a 100x100 rectangle, xfact is 2 and yfact is 1, so
        // the scale is 1 and bb.x moves left by 50.
        if (xfact < yfact) {
            newScale = xfact;
            int nw = (int)Math.round(xfact * bb.getHeight());
            bb.y -= Math.round((d.height - nw) / (2.0 * newScale));
        } else {
            newScale = yfact;
            int nw = (int)Math.round(yfact * bb.getWidth());
            bb.x -= Math.round((d.width - nw) / (2.0 * newScale));
        }
        img = SaveImageTool.createBackgroundImages(this, d, sketchPanel.getMolbg().getRGB(), 1)[0];
        if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
            g.translate((int)Math.round(-newScale * bb.x), (int)Math.round(-newScale * bb.y));
            paintGraphics(g, d, true, newScale);
        }
        medit.setCorner(oldcorner,true);
        }
        return img;
    }

    /**
     * Returns array of double values: index 0 contains the molecule width,
     * index 1 contains the molecule height (in Angstroms).
     */
    public double[] getBoundRectSize() {
        double bounds[] = medit.calcMolBoundsInMolCoords();
        // Indices 0 to 2 hold the minimum point and 3 to 5 the maximum.
        DPoint3 minPt = new DPoint3(bounds[0], bounds[1], bounds[2]); // minimum point
        DPoint3 maxPt = new DPoint3(bounds[3], bounds[4], bounds[5]); // maximum point
        MolPainter p = medit.getPainter();
        // The corners are converted to screen coordinates, and the result relies on calcGP
        // updating the passed points in place.
        p.calcGP(minPt);
        p.calcGP(maxPt);
        double scale = p.getScale();
        // Dividing the screen-space extent by the scale returns it to molecule units.
        double[] result = new double[] {(maxPt.x - minPt.x) / scale,
                                                   (maxPt.y - minPt.y) / scale};
        return result;
    }

    private void displayKeyin(String str, int lineNum, Graphics gr, FontMetrics fm, boolean doRectCalc) {
    	int lineHeihgt = fm.getHeight();
    	int baseLine = fm.getAscent() + lineNum * lineHeihgt;
    	gr.drawString(str, 0, baseLine);
    	// Only grows the area: width to the widest string drawn, height to the lowest descent
    	// reached.
    	if (doRectCalc) {
    		int strWidth = fm.stringWidth(str);
            int xFin = baseLine + fm.getDescent();
            if (keyboardInputRect.width < strWidth) {
            	keyboardInputRect.width = strWidth;
            }
            if (keyboardInputRect.height < xFin) {
            	keyboardInputRect.height = xFin;
            }
    	}
    }

    /**
     * Computes the area the current key-in text and completions need, and repaints only that
     * top-left region.
     */
    void repaintKeyinString() {
        FontMetrics fm = getFontMetrics(getFont());
        String[] possibleCompletions = sketchPanel.getKeyinPossibleCompletions();
        String succ = sketchPanel.getKeyinString();
        if (possibleCompletions.length != 0) {
        	// Same shown-prefix rule as in paintGraphics, so the measured width matches what is
        	// drawn.
        	succ = possibleCompletions[0].substring(0, succ.length());
        }
        int width = fm.stringWidth(succ);
        for (int i = 0; i < possibleCompletions.length; i++) {
        	String possibleStrToPaint = possibleCompletions[i];
			if (i == 0) {
    			possibleStrToPaint = succ + possibleStrToPaint.substring(succ.length());
    		}
            int width2 = fm.stringWidth(possibleStrToPaint);
            if (width2 > width) {
            	width = width2;
            }
        }
        int height = fm.getHeight();
        if (possibleCompletions.length != 0) {
        	int numPossible = (possibleCompletions.length > MAX_COMPLETIONS) ? possibleCompletions.length : MAX_COMPLETIONS;
        	height *= numPossible;
        }
        // Taking the larger of the new area and the last painted area makes the repaint also erase
        // longer or taller text from before.
        if (width < keyboardInputRect.width) {
        	width = keyboardInputRect.width;
        }
        if (height < keyboardInputRect.height) {
        	height = keyboardInputRect.height;
        }
        repaint(0, 0, width, height);
    }

    // ==================== Mouse Event Handling =======================

    void click(long when) {
        DPoint3 pp = getPointerPos(); // Pointer position in molcoor.
        Point pntGP = medit.getPainter().calcGP(pp.x, pp.y, pp.z);
        processEvent(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, when,
                                    MouseEvent.BUTTON1_MASK,
                                    pntGP.x, pntGP.y, 0, false));
        processEvent(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, when,
                                    MouseEvent.BUTTON1_MASK,
                                    pntGP.x, pntGP.y, 0, false));
    }

    /*
     * MouseListener methods.
     */

    public void mouseClicked(MouseEvent evt) {
        if (!isEnabled())
            return;

        int modifiers = evt.getModifiers();

        // In any navigation mode, a plain left click with no shift or ctrl that is not a popup
        // trigger returns the panel to sketching.
        if (getNavMode() != 0
            && (modifiers & InputEvent.BUTTON1_MASK) != 0
            && (modifiers & (InputEvent.SHIFT_MASK |
                             InputEvent.CTRL_MASK)) == 0
            && !evt.isPopupTrigger()) {
                sketchPanel.backToSketching(true);
        }
    }

    public void mousePressed(MouseEvent evt) {
        if (!isEnabled())
            return;
        popdown = false;
        // Per-gesture flags are reset on every press.
        ctrlKeyPress = false;
        notCopy = false;
        // Focus is taken so key-in typing reaches the canvas, and the pointer position is stored
        // before any editor command reads it.
        requestFocusInWindow();
        setScreenPointerPos(evt.getX(), evt.getY());
        // If a pop-up is in display, just hide it.
        if (popupVisible()) {
            currentPopup.setVisible(false);
            popdown = true;
            return;
        }
        if (evt.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(evt);
            return ;
        }

        if (evt.getButton() != MouseEvent.BUTTON1) {
            return; // only left button handled
        }
        
        if (getNavMode() == 0) {
            // 6: double click, 5: single press
            int pressEvent = (evt.getClickCount() > 1) ? 6 : 5;
            // A positive editor result means the drawing extent changed, so scrollbars are
            // updated.
            if (medit.command(pressEvent, evt.getModifiers()) > 0) {
              sketchPanel.setScrollbars();
            }
            repaint();
        }
        // Drag tracking starts in every mode that reaches this point, including navigation modes.
        initDrag(evt);
    }

    private void showPopup(MouseEvent evt) {
        // Trigger = button 3 maybe along with others.
        
        JPopupMenu pop = sketchPanel.showPopup(evt);
        // A null result from the panel leaves any earlier popup reference in place.
        if (pop != null) {
            currentPopup = pop;
        }
    }

    boolean popupVisible() {
        return currentPopup != null && currentPopup.isVisible();
    }

    // Get the pointer position stored in MolEditor.
    public DPoint3 getPointerPos() {
        return medit.getPointerPos();
    }

    /**
     * Converts screen coordinates to molecule coordinates and returns the editor's answer, which
     * the mouse handlers use to decide whether to repaint.
     */
    public boolean setScreenPointerPos(int scrx, int scry) {
        MolPainter p = medit.getPainter();
        DPoint3 pt = p.calcMolP(scrx, scry); // position in molcoor
        return medit.setPointerPos(pt);
    }

    public void mouseReleased(MouseEvent evt) {
        if (!isEnabled())
            return;
        setScreenPointerPos(evt.getX(), evt.getY());
        // Leaving the 3D-rotation mode clears the flag, so a later rotation starts a new history
        // entry.
        if (getNavMode() != 24) {
        	isViewRotated = false;
        }        
        if (!popdown && !popupVisible()) {
            // The popup trigger is checked on release as well because, in Java, some platforms
            // report it on press and others on release.
            if (evt.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
                showPopup(evt);
                return;
            }

            if (evt.getButton() != MouseEvent.BUTTON1) {
                return; // only left button handled
            }

            if (getNavMode() == 0) {
                // Code 7 ends the edit gesture in sketch mode; the scrollbars, canvas, controls
                // and panel are then refreshed.
                medit.command(7, evt.getModifiers());
                sketchPanel.setScrollbars(true);
                repaint();
                sketchPanel.updateControls();
                sketchPanel.repaint();
            } else {
                if (getNavMode() == 24) {
                    getEditor().setActualRotate3dPhiX_Y(false);
                    // The first 3D-rotation release records history. Later ones step back and
                    // record again, so consecutive rotations collapse into one history entry.
                    if (!isViewRotated) {
                        getEditor().historize();
                        isViewRotated = true;
                    } else {
                        getEditor().backInHistory();
                        getEditor().historize();
                    }                    
                }
                // Navigation may have zoomed or moved the view, so the scrollbars and panel scale
                // are resynced from the painter.
                sketchPanel.setScrollbars(true);
                sketchPanel.setScale(getPainter().getScale());
            }
        }
        
    }

    public void mouseEntered(MouseEvent evt) {
        if (!isEnabled())
            return;
        setScreenPointerPos(evt.getX(), evt.getY());
        // Enter and exit send codes 3 and 4 after the pointer position is stored.
        medit.command(3, evt.getModifiers());
        repaint();
    }

    public void mouseExited(MouseEvent evt) {
        if (!isEnabled())
            return;
        setScreenPointerPos(evt.getX(), evt.getY());
        medit.command(4, evt.getModifiers());
        repaint();
    }

    /*
     * Mouse Motion Listener interface.
     */

    public void mouseMoved(MouseEvent evt) {
        if (!isEnabled())
            return;
        if (popupVisible()) {
            return;
        }
        // The pointed objects before and after the move are compared by reference.
        Object oldAtom = medit.getObjectAtPointer();

        // The non-short-circuit | makes the move command run even when the position update already
        // reports a change.
        if ((setScreenPointerPos(evt.getX(), evt.getY()) |
             (medit.command(1,
                            evt.getModifiers()) > 0))) {
            repaint();
        }
        Object newAtom = medit.getObjectAtPointer();
        if (oldAtom != newAtom){
                // A changed pointed object is announced as "objectAtPointer" and clears pending
                // key-in text.
                sketchPanel.changeListeners.firePropertyChange("objectAtPointer", oldAtom, newAtom);
                sketchPanel.clearKeyin();
        }
    }

    public void mouseDragged(MouseEvent evt) {
        if (!isEnabled())
            return;
        if (popupVisible()) {
            return;
        }
        int newDraggedPointerX  = evt.getX();
        int newDraggedPointerY  = evt.getY();
        int npm = getNavMode();
        // A navigation drag builds a delta transform about the transform centre. Modes 32 and 8
        // use zoomRotate with different flags, 16 rotates about Z and 24 rotates in 3D. Other
        // non-zero modes leave the delta at identity and apply nothing.
        if (npm != 0) {
            MolPainter p = getPainter();
            DPoint3 cp = calcTransformCenter(npm); // center of transformation
            CTransform3D delta = new CTransform3D(); // delta transformation
            delta.setIdentity();

            if (npm == 32) {
                zoomRotate(evt, delta, true);
                delta.setRotationCenter(cp);
                p.transform(delta, true);
            } else if (npm == 8) {
                zoomRotate(evt, delta, false);
                delta.setRotationCenter(cp);
                p.transform(delta, true);
            } else if (npm == 16) {
                rotZ(evt, delta);
                delta.setRotationCenter(cp);
                p.transform(delta, false);
            } else if (npm == 24) {
                rot3D(evt, delta);
                delta.setRotationCenter(cp);
                p.transform(delta, false);
            }

            // After the view changes, the pointed object is cleared, the current sketch mode is
            // reapplied, and the drag position is stored for the next delta.
            medit.setPointedObject(null); // recalc
            medit.setSketchMode(medit.getSketchMode(), false);
            draggedPointerX = newDraggedPointerX;
            draggedPointerY = newDraggedPointerY;
            repaint();
        } else {
            // Auto-scroll runs first because it compares against the previous drag position, which
            // it then overwrites.
            doDragging(newDraggedPointerX, newDraggedPointerY);
            boolean b = setScreenPointerPos(newDraggedPointerX,
                                            newDraggedPointerY);
            // A copy switch is tried only while notCopy is false. Once a drag event passes without
            // a copy switch, notCopy is set and no switch follows in that gesture; after a
            // successful switch, ctrlKeyPress keeps notCopy false.
            if (getEditor().isCopyDrag(evt.getModifiers()) || ctrlKeyPress) {
            	if (!notCopy) {
            		ctrlOptDrag(newDraggedPointerX, newDraggedPointerY);
            	}
            }
            if (!ctrlKeyPress) {
            	notCopy = true;
            }
            boolean c = medit.command(2,
                                      evt.getModifiers()) > 0;
            // The clean dimension is refreshed on every edit drag, and scrollbars only when the
            // command reports a change.
            sketchPanel.setCleanDim(medit.getMolDim());
            if (c) {
                sketchPanel.setScrollbars();
            }
            if (b || c) {
                repaint();
            }
        }
    }

    private void ctrlOptDrag(int newDraggedPointerX, int newDraggedPointerY) {
    	MolEditor me = getEditor();
        try {
        	// A null mode means no copy switch. Otherwise the copy flag is set, the pointed object
        	// is cleared, the mode is applied as coming from a drag, and the matching toolbar
        	// button is pressed.
        	SketchMode m = me.ctrlOptDrag(sketchPanel, newDraggedPointerX, newDraggedPointerY);
            if (m == null) {
            	return;
            } else {
            	ctrlKeyPress = true;
                me.setPointedObject(null);
                setSketchMode(m, true);
                sketchPanel.pressButton(m, false);
            }
        } catch (SecurityException e) {
        	e.printStackTrace();
        	sketchPanel.getErrorDisplay().firewallError(e,null);
        }
    }

    /**
     * Returns the document's centre under the painter's current rotation transform.
     */
    public DPoint3 calcTransformCenter() {
        CTransform3D ct = getPainter().getRTransformRef();
        MDocument doc = medit.getDocument();
        return doc.calcCenter(ct);
    }

    // If pointer is in the 'scrolled' area of the panel then 'scroll'.
    public void doDragging(int xPointer, int yPointer) {
        Dimension size = getSize();
        // The auto-scroll margin is 1/32 of each side; a 640-pixel width gives a left band below
        // 20 and a right band from 620.
        double partInDragMode = 0.03125;
        int left = (int)(size.width * partInDragMode + 0.5);
        int right = (int)(size.width * (1 - partInDragMode) + 0.5);
        int top = (int)(size.height * partInDragMode + 0.5);
        int bottom = (int)(size.height * (1 - partInDragMode) + 0.5);

        int dx = 0;
        int oldDraggedPointerX = draggedPointerX;

        boolean xLeft = ((xPointer >= 0 && xPointer < left)
                         || (oldDraggedPointerX >= 0 && oldDraggedPointerX < left));

        boolean xRight = ((xPointer >= right && xPointer < size.width)
                          || (oldDraggedPointerX >= right && oldDraggedPointerX < size.width));

        if (xLeft || xRight) {
            // Scrolling uses five times the pointer movement. It is zeroed when the pointer moves
            // away from the edge whose band the current or previous position lies in. Moving from
            // 15 to 10 in the left band scrolls by -25.
            dx = 5 * (xPointer - oldDraggedPointerX);
            if ((xLeft && dx > 0) || (xRight && dx < 0)) {
                dx = 0;
            }
        }

        int dy = 0;
        int oldDraggedPointerY = draggedPointerY;

        boolean yLeft = ((yPointer >= 0 && yPointer < top)
                         || (oldDraggedPointerY >= 0 && oldDraggedPointerY < top));

        boolean yRight = ((yPointer >= bottom && yPointer < size.height)
                          || (oldDraggedPointerY >= bottom && oldDraggedPointerY < size.height));

        if (yLeft || yRight) {
            dy = 5 * (yPointer - oldDraggedPointerY);
            if ((yLeft && dy > 0) || (yRight && dy < 0)) {
                dy = 0;
            }
        }

        if (dx != 0 || dy != 0) {
            sketchPanel.scroll(dx, dy);
        }

        // The stored drag position is updated even when no scroll happens.
        draggedPointerX = xPointer; // update drag-pointer
        draggedPointerY = yPointer;
    }

    public void propertyChange(PropertyChangeEvent evt){
        // Listen for changes of scale
        String propName = evt.getPropertyName();
        Object newVal = evt.getNewValue();
        // Only "scale" is handled; its new value must be a Double, and a missing painter is
        // ignored.
        if (propName.equals("scale")) {
            double newScale = ((Double)newVal).doubleValue();
            MolPainter p = medit.getPainter();
            if (p != null) {
                p.setScale(newScale);
                repaint();
            }
        }
    }
    
    void setPrefsize(Dimension size){
        prefsize=size;
    }
    
    public Dimension getPreferredSize(){
        return prefsize;
    }
    
    void aromatize(int sMode){
        try{
            // Security exceptions from these structure edits go to the panel's firewall error
            // display instead of propagating.
            medit.edit(21,sMode);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        }catch (SecurityException se){
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
    }
    
    void dearomatize(){
        try{
            medit.edit(22,-1);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        }catch (SecurityException se){
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
    }
    
    void hydrogenize(int sketcherMode, boolean hydrogenizeall){
        try{
            // The caller's mode is passed straight through as the editor code.
            medit.edit(sketcherMode,hydrogenizeall);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        }catch (SecurityException se){
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
    }

    /**
     * Clean method of the canvas.
     * @param dim dimension.
     */
    void clean(int dim) {
        try {
            // Cleaning works on a clone of the document's main molecule graph, so the shown
            // document is untouched until the result is applied.
            final Molecule clonedMol = (Molecule)medit.getDocument().cloneDocument().getMainMoleculeGraph();
            MDialogProgressMonitor mon = new MDialogProgressMonitor(sketchPanel, "Cleaning...");
            String opts = sketchPanel.getCleanOpts(dim);
            if (dim == 2) {
                clean2DImpl(clonedMol, mon, opts);
            } else {
                clonedMol.clean(dim, opts, mon);
            }
            // The result is applied through edit code 1 on the event dispatch thread, or
            // immediately when already on it.
            runInEDT(new Runnable() {
                @Override
                public void run() {
                    medit.edit(1, clonedMol);
                    sketchPanel.updateControls();
                }
            });
        } catch (SecurityException se){
            sketchPanel.getErrorDisplay().firewallError(se, null);
        } catch (Throwable t){
            sketchPanel.getErrorDisplay().error("Error in module Clean" + dim + "D", t);
        }
    }
    
    private void clean2DImpl(Molecule mol, MProgressMonitor pm, String params) {
        // An "H" is appended to the options when the panel's H option is on.
        String opts = sketchPanel.getCleanHOption() ? params + "H" : params;
        // The view transform is reset only when nothing or everything is selected, so a partial
        // clean keeps the current orientation.
        if (!medit.hasSelection() || medit.isAllSelected()) {
            medit.getPainter().setIdentityTransform();
        }
        // Runs a full 2D clean when the partial or template clean does not succeed.
        if (!partial2DClean(mol, opts)) {
            mol.clean(2, opts, pm);
        }
    }
    
    private boolean partial2DClean(Molecule mol, String opts) {
        // With a partial selection, fixedOut lists the indices of the unselected atoms of the
        // shown document's union graph, which are then passed to the clone. Ten atoms with three
        // selected give seven fixed indices.
        if (medit.hasSelection() && !isAllAtomSelected()) {
            MoleculeGraph all = medit.getDocument().getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sel = medit.getSelectionDocument().getMainMoleculeGraph();
            int[] fixedOut = new int[all.getAtomCount() - sel.getAtomCount()];
            int pos = 0;
            for (int i = 0; i < all.getAtomCount(); i++) {
                if (sel.indexOf(all.getAtom(i)) == -1) {
                    fixedOut[pos++] = i;
                }
            }
            return mol.partialClean(2, fixedOut, opts);
            
        } else {
            // Without a partial selection, any panel 2D clean templates are used; with none, false
            // is returned so the caller runs a full clean.
            Molecule[] cleanTemplates = sketchPanel.getTemplateHandler().getClean2DTemplates();
            if (cleanTemplates != null && cleanTemplates.length > 0) {
                return mol.partialClean(cleanTemplates, opts);
            }
        }
        return false;
    }
    
    private static void runInEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
    
    /**
     * Compares atom counts only, so it is true when the selection has as many atoms as the whole
     * union graph.
     */
    private boolean isAllAtomSelected() {
        return medit.getSelectionMolecule().getAtomCount()
                == medit.getDocument().getMainMoleculeGraph().getGraphUnion().getAtomCount();
    }

    /**
     * Saves the image of this canvas.
     */
    void saveImage() {
        try {
            Dimension d = getSize();
            SaveImageTool sit = sketchPanel.getSaveImageTool();
            Object[] gr = sit.createInitialImages(d, sketchPanel.getMolbg(),
                                                  medit.getPainter().getScale(), 1);
            // EMF output goes through a separate exporter only on Windows.
            boolean supportsExportEMF = sit.getFormat() != null && sit.getFormat().equals("emf") && Environment.MSWINDOWS;
            if (supportsExportEMF) {
                int outImageSize = 0;
                Molecule mol = getMol();
                // Saving global GUI properties is switched on just long enough to collect them,
                // then the previous value is restored.
                boolean origSaveGlobalGUIProperties = sketchPanel.getSaveGlobalGUIProperties();
                sketchPanel.setSaveGlobalGUIProperties(true);
                Properties properties = ImageExportUtil.mergeProperties(sketchPanel.getUserSettings(),
                        sketchPanel.getGlobalGUIProperties(), new Rectangle(sit.getImageSize()));
                properties.setProperty("isSketcher", "true");
                properties.setProperty("transbg", Boolean.toString(sit.isTransparent()));
                sketchPanel.setSaveGlobalGUIProperties(origSaveGlobalGUIProperties);
                String exporterParam = ImageExportUtil.createImageExporterParameter(properties,
                        "emf", mol.getDocument());
                boolean success = ImageExportUtil.generateEMFToFile(mol.toFormat("mrv"), exporterParam, sit.getImageFile().getAbsolutePath());
                // A successful EMF export returns early; a failed one falls through to the normal
                // image export below.
                if (success) {
                    sketchPanel.setSaveCwdToUserSettings(sit.getImageFile());
                    return;
                }
            }
            if (gr != null) {
                double imageScale = sit.getMagnification();
                Graphics2D image = null;
                // The first export element may be a Graphics2D, an ExportGraphics that needs the
                // export module as callback, or an Image whose graphics are used.
                if (gr[0] instanceof Graphics2D) {
                    image = (Graphics2D)gr[0];
                } else if (gr[0] instanceof ExportGraphics) {
                    CallbackIface cb = (CallbackIface)sit.getExportModule();
                    image = ((ExportGraphics)gr[0]).getGraphics2D(cb);
                } else {
                    image = (Graphics2D)((Image)gr[0]).getGraphics();
                }
                // The painter's transparency is set to the export choice only for this paint and
                // then restored.
                boolean oldTransparency = medit.getPainter().isTransparent();
                medit.getPainter().setTransparent(sit.isTransparent());
                paintGraphics(image, d, true, imageScale);
                medit.getPainter().setTransparent(oldTransparency);
                sit.exportImage(gr);
                sketchPanel.setSaveCwdToUserSettings(sit.getImageFile());
            }
        } catch (OutOfMemoryError oome) {
            sketchPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.", oome);
        }
    }

    public Object callback(String message, Object param){
        // Unknown messages, and known ones whose condition fails, return null rather than
        // Boolean.FALSE.
        if (message.equals("canbeDnDdrag")){
            if (medit.maybeDnDDrag() && !popupVisible()) {
                return Boolean.TRUE;
            }
        } else if (message.equals("canbeDnDcopy")) {
        	if (ctrlKeyPress) {
            	return Boolean.TRUE;
            }        	
        } else if (message.equals("fireMolPropertyChange")) {
            // The parameter must be an array holding the old molecule at index 0 and the new one
            // at index 1.
            Molecule[] mols = (Molecule[])param;
            PropertyChangeSupport pcs = sketchPanel.changeListeners;
            if (pcs != null) {
                pcs.firePropertyChange("mol", mols[0], mols[1]);
            }
        } else if (message.equals("fireSelectionPropertyChange")) {
            PropertyChangeSupport pcs = sketchPanel.changeListeners;
            if (pcs != null) {
                // Three events are fired: the selection text, and the editor's selection state
                // both directly and negated.
                pcs.firePropertyChange("selectionChanged", null, param.toString());
                pcs.firePropertyChange("hasSelection", null, Boolean.valueOf(getEditor().hasSelection()));
            	pcs.firePropertyChange("selectionEmpty", null, Boolean.valueOf(!getEditor().hasSelection()));
            }
        } else if (message.equals("internalError")) {
            sketchPanel.getErrorDisplay().error("Internal error.", (Throwable)param);
        } else if (message.equals("createMsm")) {
            Molecule mol = (Molecule)param;
            return sketchPanel.createSM(mol);
        } else if (message.equals("getPanel")) {
            return sketchPanel;
        }
        return null;
    }
    
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Runs under the panel lock. During default serialization the popup is dropped and the
        // canvas is detached from the panel's listeners, then reattached.
        Object synchTarget = sketchPanel != null ? sketchPanel.getMolPanelLock() : new Object();
        synchronized (synchTarget) {
            if (sketchPanel != null) {
                currentPopup = null;
                sketchPanel.removePropertyChangeListener(this);
            }
            out.defaultWriteObject();
            if (sketchPanel != null) {
                sketchPanel.addPropertyChangeListener(this);
            }
        }
    }
    
    // Set the flags to model BOND flags.
    public void setBondFlags(MolBond mb,int k){
        int bNo = medit.indexOf(mb);
        // Repaints only when the editor reports that the bond edit changed something; controls and
        // focus are refreshed either way.
        if (medit.abEdit(42,bNo,k)){
            repaint();
        }
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    public void alignToBond(MolBond mb, int type){
    	int bNo = medit.indexOf(mb);
        // A bond not found in the editor is ignored silently, while a type other than 0 or 1
        // throws.
        if (bNo<0) return;
        int action = -1; 
        if (type == 0) {
        	action = 13;
        } else if (type == 1) {
        	action = 14;
        } else {
        	throw new IllegalArgumentException("Unknown alignment!");
        }
    	medit.edit(action, bNo);
		repaint();
        sketchPanel.setScrollbars();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }
    
    // Set the properties of an atom.
    
    public void setCharge(MolAtom ma, int charge){
        // The editor is called only when the charge differs from the atom's current one;
        // setRadical follows the same rule.
        if (charge != ma.getCharge()) {
                int aNo = medit.indexOf(ma);
            medit.abEdit(22,aNo,charge);
            afterAtomAction();
        }
    }
    
    public void setStereo(MolAtom ma, int stereo){
        int aNo = medit.indexOf(ma);
        medit.abEdit(25,aNo,stereo);
        afterAtomAction();
    }

    public void setAtomMap(MolAtom atom, int atomMap) {
        int aNo = medit.indexOf(atom);
        medit.abEdit(26, aNo, atomMap);
        afterAtomAction();
    }

    public void setEnhancedStereo(MolAtom ma, int stereo){
        int aNo = medit.indexOf(ma);
        medit.abEdit(30, aNo, stereo);
        afterAtomAction();
    }

    public void toggleAtomAttachmentPoint(MolAtom ma) {
        int aNo = medit.indexOf(ma);
        // Uses the plain edit code and resetControls, which also resets the view and key-in state.
        medit.edit(12, aNo);
        resetControls();
    }

    public void setRGroup(MolAtom ma, int rGroup){
        int aNo = medit.indexOf(ma);
        medit.abEdit(24,aNo,rGroup);
        afterAtomAction();
    }

    public void setLigandOrder(MolAtom molAtom, MolBond bond, int order) {
        medit.changeLigandOrder(molAtom, bond, order);
        afterAtomAction();
    }
    
    public void setReactionStereo(MolAtom ma, int reactionStereo){
        int aNo = medit.indexOf(ma);
        medit.abEdit(29,aNo,reactionStereo);
        afterAtomAction();
    }
    
    public void setRadical(MolAtom ma, int radical){
        if (radical != ma.getRadical()) {
                int aNo = medit.indexOf(ma);
            medit.abEdit(23,aNo,radical);
            afterAtomAction();
        }
    }

    public void setIsotope(MolAtom ma, int isotope){
        int aNo = medit.indexOf(ma);
        // An invalid isotope is reported, and the buttons and controls are still refreshed.
        try {
            medit.abEdit(21,aNo,isotope);
        } catch (IllegalArgumentException iae) {
            sketchPanel.getErrorDisplay().error(iae.getMessage(), iae);
        }
        sketchPanel.mbuttonfit();
        resetControls();
    }

    public void doBranchAtom(MolAtom ma){
        int aNo = medit.indexOf(ma);
        // Branching runs only for an atom the editor finds; the controls reset in both cases.
        if (aNo >= 0) {
            medit.edit(16,aNo);
            sketchPanel.mbuttonfit();
        }
        resetControls();
    }

    public void doAddRgroupAttachmentPoint(MolAtom ma) {
        int aNo = medit.indexOf(ma);
        
        if (aNo >= 0) {
            medit.addRgroupAttachment(ma);            
            sketchPanel.mbuttonfit();
        }
        resetControls();
    }

    public void setLinkNodeMaxRepetition(MolAtom ma, int n) {
        try{
            // A null atom creates a new link node with index -1 instead of editing an existing
            // atom.
            if (ma != null) {
                int aNo = medit.indexOf(ma);
                medit.abEdit(28,aNo, n);
            } else {
                medit.createLinkNode(28, -1, n);
            }
        } catch (IllegalArgumentException iae) {
            sketchPanel.getErrorDisplay().error(iae.getMessage(), iae);
        }
        sketchPanel.mbuttonfit();
        resetControls();
    }

    /**
     * An internally selectable object is replaced by its container, so dialogs and ordering act on
     * the whole object.
     */
    private MObject extractObject(MObject mobj) {
        MObject o = mobj;
        if (o.isInternalSelectable()) {
            o = medit.getContainerMObject(o);
        }
        return o;
    }

    // Show mobject dialog.
    public void showObjectPropertiesDialog(MObject mobj){
        showObjectPropertiesDialog(new MObject[] {extractObject(mobj)});
    }

    public void showObjectPropertiesDialog(MObject[] mobjs){
        // The properties dialog is loaded as a module. If it cannot be loaded, nothing happens;
        // otherwise it receives the panel and objects before being shown.
        CallbackIface cb = (CallbackIface)MarvinModule.load("sketch.swing.MObjectPropertiesDialog", sketchPanel);
        if (cb == null) {
            return;
        }
        cb.callback("setSketchPanel", sketchPanel);
        cb.callback("setMObjects", mobjs);
        cb.callback("show", null);
        repaint();
    }

    // Set the object to front.
    public void moveObjectToFront(MObject mobj){
        // The front position is the last object index and the back position is 0.
        medit.edit(0, extractObject(mobj), medit.getDocument().getObjectCount() - 1);
        repaint();
    }

    public void moveObjectToBack(MObject mobj){
        medit.edit(0, extractObject(mobj), 0);
        repaint();
    }
    
    
    // Remove the mobject.
    public void removeObject(MObject mobj){
    	medit.edit(1, mobj, 0);
        sketchPanel.updateControls();
    }

    // Remove the bond.
    public void removeBond(MolBond mb){
        // Code 11 is issued with no argument before the indexed call, as in the atom removal
        // methods.
        medit.edit(11);
        int bNo = medit.indexOf(mb);
        if (bNo >= 0) {
            medit.edit(11,bNo);
            repaint();
        }
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }
    
    public void doRemoveAtoms(MolAtom[] atoms) {
        medit.edit(11);
        // Atoms are removed one by one, and the buttons and controls refresh once after the loop.
        for (int i = 0; i < atoms.length; i++) {
            removeAtomImpl(atoms[i]);
        }
        sketchPanel.mbuttonfit();
        resetControls();
    }

    public void doRemoveAtom(MolAtom ma){
        medit.edit(11);
        removeAtomImpl(ma);
        sketchPanel.mbuttonfit();
        resetControls();
    }

    private void removeAtomImpl(MolAtom ma) {
        int aNo = medit.indexOf(ma);
        medit.edit(10,aNo);
    }

    /**
     * Unlike afterAtomAction, this also calls reset, which clears key-in text and recomputes
     * scrollbars.
     */
    private void resetControls() {
        repaint();
        reset();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    private void afterAtomAction() {
        repaint();
        sketchPanel.mbuttonfit();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }
    
    public void setRgroupAttachmentPointOrder(MolAtom ma, int order) {
        medit.setRgroupAttachmentPointOrder(ma, order);
        afterAtomAction();
    }

}
