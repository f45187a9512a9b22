package beldetia.marvin.sketch.swing;

import beldetia.formats.MolFormatException;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MNameTextBox;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * Sketch Panel allows users to draw molecules on a scrollable canvas. It manages the scrollbars,
 * the periodic system dialog, the abbreviated groups and the keyboard input of the sketcher.
 * <br>SketchPanel provides possibilities for the user to select and modify the type of the {@link
 * #setSketchMode(beldetia.marvin.sketch.SketchMode, boolean, boolean, boolean, boolean) sketch mode}.
 */
public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener {
  ///////////////////////////////////////////////////////
  //
  //  Data Members
  //
	private SketchCanvas sketchCanvas = null;
	/**
	 * Guards allAbbrevGroups and the lazy creation of keyboardInput.
	 */
	private transient Object abbrevGroupLock = new Object(); // lock object for synchronization
	private transient KeyboardInput keyboardInput;
	
	private boolean hasStatusBar = false;

	private boolean periodicSystemEnabled = true;

	private TemplateHandler templateHandler;

	// all the groups that contain all the groups EXCEPT the user ones stored in usrAbbrevGroups
	private AbbrevGroupCollection abbrevGroups = null;
	/**
	 * A fixed table of 128 slots; empty slots stay null.
	 */
	private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
	// contains all the abbreviated groups
	private AbbrevGroupCollection allAbbrevGroups = null;

	private boolean abbrevGroupsAllowed = true;

	// null if not created
	private PeriodicSystemDialog periodicSystemDialog;

	private JScrollBar hscrollbar;
	private JScrollBar vscrollbar;
	/**
	 * When false, the next setScrollbars call centres the view.
	 */
	private boolean scrlpos;
	private SketchMode lastSelectSM;
	private boolean detached = false;
	private Timer configurationSaveTimer;
	
	
  ///////////////////////////////////////////////////////
  //
  //  Methods
  //
  
  /**
   * Resets the current selection conformation.
   */
	public void doClean3dSelConf() {
		clean3dSelConf(0, getMol());
	}

  
  /**
   * Resets current coordinates of the view (all structures) to the ones stored in the document.
   */
  
	public void doResetView() {
		MolEditor ed = sketchCanvas.getEditor();
		MDocument doc = ed.getDocument();
		int index = 0;
		if (ed.isMultipageEnabled())
			index = doc.getPageSettings().getSelectedPage();
		MolPainter painter = ed.getPainter();

		painter.resetMolPainter();
		sketchCanvas.reset();

		keyboardInput.clear();
		backToSketching(true);
		painter.setBoundsFor(doc);
		autoScale();
		// The fixed scale is applied after autoScale.
		setScale(28.0);

		// Cleared so that setScrollbars recentres the view.
		scrlpos = false;
		setScrollbars();

		// Fits to the current page, then restores the page selected before the reset and fits
		// again.
		if (ed.isMultipageEnabled()) {
			fitPage(doc.getPageSettings());
			doc.getPageSettings().setSelectedPage(index);
			fitPage(doc.getPageSettings());
		}
		

	}
	
  
  /**
   * Invokes save image function on canvas.
   */
	public void doSaveImage() {
		if (showSaveImageFileChooser(3)) {
			sketchCanvas.saveImage();
		}
	}
	
	/**
	 * Inserts a name box into the document if it has none yet, then updates the name.
	 */
	public void doInsertName() {
		MDocument doc = getMol().getDocument();
		int cnt = doc.getObjectCount();
		
		// search for MNameTextbox object already on the canvas
		MNameTextBox nameBox = null;
		// Stops at the first name box, so an existing one is reused and no second box is added.
		for (int i = 0; i < cnt && nameBox == null; i++) {
			MObject obj = doc.getObject(i);
			if (obj instanceof MNameTextBox) {
				nameBox = (MNameTextBox) obj;
			}
		}
		
		if (nameBox == null) { // not found
			nameBox = new MNameTextBox();
			nameBox.setHorizontalAlignment(1);

			// Create name box
			sketchCanvas.getPainter().alignNameBox(null, sketchCanvas.getMol(), nameBox);

			doc.addObject(nameBox); // add to the document
		}

		// Runs for both new and existing boxes. historize afterwards makes the change undoable.
		updateNameBox(); // update name
		getEditor().historize();
		sketchCanvas.repaint();
	}
  
  
  /**
   * Handles plug-in menu commands (those starting with "plugin_") and the
   * configuration save timer.
   * 
   * @param ae the action event
   */
	public void actionPerformed(ActionEvent ae) {
		beginHourglass();
		try {

			String actionCommand = ae.getActionCommand();
			// A null command is mapped to "", so startsWith cannot fail on timer events.
			String cmdButton = (actionCommand != null) ? actionCommand : "";

			if (cmdButton.startsWith("plugin_")) {
				pluginActionPerformed(cmdButton, 0);
			} else if (ae.getSource() == configurationSaveTimer) {
				savePersonalisation();
			}
		} catch (SecurityException ex) {
			getErrorDisplay().firewallError(ex, null);
		} finally {
			endHourglass();
		}
	}

	/**
	 * Creates the 3D viewer with the sketcher.
	 *
	 */
	private void openMSpace() throws Exception {
		CallbackIface cb = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");
		Window mSpaceFrame = getMSpaceViewer(cb);
		cb.callback("setSketchPanel", this);
		mSpaceFrame.setVisible(true);

		Object ret = cb.callback("addMoleculeToEmptyCell",sketchCanvas.getMol().cloneMolecule());
		// The viewer reports failure by returning an Exception rather than throwing, so it is
		// rethrown here.
		if (ret != null && ret instanceof Exception)
			throw (Exception) ret;
	}
  
  
  /**
   * Empty event implementation.
   *
   * @param ke the KeyEvent.
   */
	public void keyPressed(KeyEvent ke) {
	}

  /**
   * Empty event implementation.
   *
   * @param ke the KeyEvent.
   */
	public void keyTyped(KeyEvent ke) {
	}

  /**
   * Empty event implementation.
   *
   * @param ke the KeyEvent.
   */
	public void keyReleased(KeyEvent ke) {
	}


	/**
	 * Clears the key inputs.
	 */
	void clearKeyin() {
		keyboardInput.clear();
	}

	/**
	 * Modifies query features and atom properties (isotope, charge, etc.) of selected objects in the canvas.
	 */
	public void doGenerics() {
		beginHourglass();
		try {
			DialogFactory dlgfactory = (DialogFactory) MarvinModule.load("sketch.swing.GenericsDialogFactoryImpl", this);
			if (dlgfactory != null) {
				dlgfactory.setSketchPanel(this);
				dlgfactory.showDialog();
			}
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	} // doGenerics
	
	private void initAbbrevGroups() {
		if (!abbrevGroupsAllowed) { // do nothing if abbreviation groups are not allowed
			return;
		}
		
		synchronized (abbrevGroupLock) {
			// group all the groups together
			AbbrevGroupCollection agc = new AbbrevGroupCollection();
			// User groups are added from the highest slot down, with the non-user groups added
			// last. Null slots are skipped.
			for (int i = usrAbbrevGroups.length - 1; i >= 0; i--) {
				if (usrAbbrevGroups[i] != null) {
					agc.add(usrAbbrevGroups[i]);
				}
			}
			if (abbrevGroups != null) {
				agc.add(abbrevGroups);
			}
			// The collection is built completely before it is assigned, so readers holding the
			// lock never see a partly filled one.
			allAbbrevGroups = agc;
			// Created lazily under the same lock as in initUserTemplates, so only one instance is
			// made.
			if (keyboardInput == null) {
				keyboardInput = new KeyboardInput(getEditor(), this);
			}
			keyboardInput.setAbbrevGroups(allAbbrevGroups);
			fireChangeEvent(new SketchChangeEvent(this, 3));
		}
	}
	
	/**
	 * Edits the abbreviated groups.
	 */
	public void doAbbrevGroups() {
		beginHourglass();
		try {
			DialogFactory dlgfactory = (DialogFactory) MarvinModule.load("sketch.swing.AbbrevGroupsDialogFactoryImpl", this);
			if (dlgfactory != null) {
				dlgfactory.setSketchPanel(this);

				AbbrevGroupsDialog dlg = (AbbrevGroupsDialog) dlgfactory.createDialog();
				dlg.setNames(getAbbreviationNames());
				dlg.open();
			}
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	} // doAbbrevGroups
	
	/**
	 * Creates and returns a list of abbreviations.
	 *
	 * @return a list of the abbreviations
	 */
	private String[] getAbbreviationNames() {
		LinkedHashSet names = null;
		synchronized (abbrevGroupLock) {
			AbbrevGroupCollection abbrevColl = allAbbrevGroups;
			if (abbrevColl != null) {
				// The LinkedHashSet drops duplicate names and keeps first-seen order. The method
				// returns null if the groups were never initialised.
				names = new LinkedHashSet(Arrays.asList(abbrevColl.getAbbrevNames()));
			}
		}
		return names != null ? (String[]) names.toArray(new String[names.size()]) : null;
	}
	
	/**
	 * Initializes user templates.
	 */
	private void initUserTemplates() {
		// keyboardInput must exist before the background thread calls setMyTemplates.
		synchronized (abbrevGroupLock) {
			if (keyboardInput == null) {
				keyboardInput = new KeyboardInput(getEditor(), this);
			}
		}
		
		// The templates are loaded and handed to keyboardInput on this new thread, not on the
		// event thread.
		new Thread() { // loads the user templates in the background
			public void run() {
				importMoleculesWithAbbreviationsFinished(templateHandler.getMoleculesWithAbbreviations());
			}
		}.start();
	}
	
	/**
	 * Calls when importing a molecule with abbreviation finished.
	 *
	 * @param molecules   array of molecules
	 */
	private void importMoleculesWithAbbreviationsFinished(Molecule[] molecules) {
		keyboardInput.setMyTemplates(molecules);
	}
	
	/**
	 * Pastes some abbreviated group with the SketchView.
	 *
	 * @param name abbreviation of the group to paste
	 */
	public void selectAbbrevGroup(String name) {
		// allAbbrevGroups must be initialised before this is called. The first exact,
		// case-sensitive name match wins.
		for (int i = 0; i < allAbbrevGroups.getSize(); i++) {
			if (allAbbrevGroups.getAbbrevName(i).equals(name)) {
				Molecule mol;
				try {
					mol = allAbbrevGroups.getMolecule(i);
				} catch (MRecordParseException e) {
					getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), e);
					return;
				} catch (MolFormatException e) {
					getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), e);
					return;
				} catch (IOException e) {
					getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), e);
					return;
				}
				MolEditor ed = sketchCanvas.getEditor();
				keyboardInput.prepareAbbrevGroup(mol);
				// The group is placed at the pointer before the sketch mode is created from it.
				mol.moveTo(ed.getPointerPos());
				pressButton(ed.createSM(mol, false, this), false);

				setPeriodicSystemVisible(false);
				return;
			}
		}
		
		// no group with that name
		ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
	}
	
	String getKeyinString() {
		return keyboardInput.getString();
	}

	String[] getKeyinPossibleCompletions() {
		return keyboardInput.getPossibleCompletions();
	}

	// scrollbars actions

	/**
	 * Changes the visible area of the canvas to the next full screen.
	 */
	void pageDown() {
		Point corner = sketchCanvas.getCorner();
		Dimension d = sketchCanvas.getSize();
		corner.y += d.getHeight();
		Rectangle r;
		MolEditor ed = getEditor();
		if (ed.isMultipageEnabled()) {
			r = ed.calcMultipageBoundingRectangle();
		} else {
			r = ed.calcMolBoundingRectangle();
		}
		// Scrolls half a screen, but never past maxy. Example: height 400, r.y 0, r.height 1000
		// give maxy 1200. With corner.y at 1100 after line 404, 1100 + 200 is not below 1200, so
		// it scrolls by 100.
		int maxy = r.y + d.height / 2 + r.height;
		if (corner.y + d.getHeight() / 2.0 < maxy)
			scroll(0, (int) (d.getHeight() / 2.0));
		else
			scroll(0, maxy - corner.y);
		sketchCanvas.repaint();
	}

	/**
	 * Changes the visible area of the canvas to the previous full screen.
	 */
	void pageUp() {
		Point corner = sketchCanvas.getCorner();
		Dimension d = sketchCanvas.getSize();
		Rectangle r;
		MolEditor ed = getEditor();
		if (ed.isMultipageEnabled()) {
			r = ed.calcMultipageBoundingRectangle();
		} else {
			r = ed.calcMolBoundingRectangle();
		}
		// Mirror of pageDown. The top limit is half a screen above the rectangle, so with r.y 0
		// and height 400, miny is -200.
		int miny = r.y - d.height / 2;
		if (corner.y - d.getHeight() / 2.0 > miny)
			scroll(0, (int) (-d.getHeight() / 2.0));
		else
			scroll(0, miny - corner.y);
		sketchCanvas.repaint();
	}

	/**
	 * Switches to centralized coordinates mode and recenters the scrollbars.
	 */
	public void centralizeMoleculeDisplay() {
		getEditor().getPainter().setCentralized(true);
		// Clearing scrlpos makes setScrollbars recentre.
		scrlpos = false;
		setScrollbars(false);
	}
	
	/**
	 * Gets the extent size of a scrollbar.
	 *
	 * @return The extent size.
	 */
	public int getScrollbarExt() {
		// The horizontal bar's height is preferred. Returns 0 when neither scrollbar exists.
		if (hscrollbar != null) {
			return hscrollbar.getHeight();
		}
		if (vscrollbar != null) {
			return vscrollbar.getWidth();
		}
		return 0;
	}

	/** Resets the bounds of the scrollbars.
	 */
	public void setScrollbars() {
		setScrollbars(false, false);
	}

	/**
	 * Resets the bounds of the scrollbars.
	 *
	 * @param precise passed on to the canvas when its corner is set
	 */
	public void setScrollbars(boolean precise) {
		setScrollbars(false, precise);
	}

	/**
	 * Resets the bounds of the scrollbars.
	 * @param relative If true then the current scrollbar positions are kept at the
	 *   same relative place within the new bounds.
	 * @param precise passed on to the canvas when its corner is set
	 */
	public void setScrollbars(boolean relative, boolean precise) {
		synchronized (getMolPanelLock()) {
			// Does nothing until both scrollbars exist. The current values are passed on.
			if (hscrollbar == null || vscrollbar == null)
				return;
			setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(), relative, precise);
		}
	}

	/**
	 * Computes the scrollbar ranges from the bounding rectangle of the molecule, or of the pages
	 * in multipage mode, padded by half the canvas size on each side. For example, canvas 400 wide
	 * and rectangle x=100, width=600 give rxmin=-100 and rxmax=500, so the range is -100..500.
	 * Returns early while the canvas has no size yet.
	 */
	void setScrollbars(int hval, int vval, boolean relative, boolean precise) {
		synchronized (getMolPanelLock()) {
			Dimension d = sketchCanvas.getSize();
			if (d.width <= 0 || d.height <= 0)
				return;//no canvas size, too early
	
			double hshift = 1, vshift = 1;
			// In relative mode the old value is turned into a fraction of the old range, measured
			// against the current canvas size, and mapped onto the new range at line 530. Value
			// 250 in range 0..500 gives 0.5.
			if (relative) {
				int hmin = hscrollbar.getMinimum(), vmin = vscrollbar.getMinimum(), hmax = hscrollbar.getMaximum()
						- d.width, vmax = vscrollbar.getMaximum() - d.height, hran = hmax - hmin, vran = vmax - vmin;
				// A zero range would divide by zero, so the raw offset from the minimum is kept
				// instead of a fraction.
				if (hran == 0 || vran == 0) {
					hshift = hval - hmin;
					vshift = vval - vmin;
				} else {
					hshift = (double) (hval - hmin) / (double) hran;
					vshift = (double) (vval - vmin) / (double) vran;
				}
			}
	
			int rxmin, rymin, rxmax, rymax;
	
			MolEditor ed = getEditor();
			Rectangle r;
			if (ed.isMultipageEnabled()) {
				r = ed.calcMultipageBoundingRectangle();
			} else {
				r = ed.calcMolBoundingRectangle();
			}
			
			rxmin = r.x - d.width / 2;
			rymin = r.y - d.height / 2;
			rxmax = rxmin + r.width;
			rymax = rymin + r.height;
			
			if (scrlpos) {
				if (relative) {
					hval = (int) (hshift * (rxmax - rxmin) + rxmin + 0.5);
					vval = (int) (vshift * (rymax - rymin) + rymin + 0.5);
				}
				// The range is widened to include the requested value, so setValues does not clamp
				// it and the view does not jump. The maximum becomes hval + 1 because the largest
				// reachable value is maximum minus extent, which is rxmax.
				if (hval < rxmin) {
					rxmin = hval;
				} else if (hval >= rxmax) {
					rxmax = hval + 1;
				}
				if (vval < rymin) {
					rymin = vval;
				} else if (vval >= rymax) {
					rymax = vval + 1;
				}
			} else {
				// Runs once after scrlpos was cleared. It centres the view in the range and sets
				// the flag so later calls keep the current position.
				hval = (rxmax + rxmin) / 2;
				vval = (rymax + rymin) / 2;
				scrlpos = true;
			}
			
			// Listeners are detached so that setValues does not call adjustmentValueChanged, which
			// would move the corner with precise=true before the explicit setCorner below.
			hscrollbar.removeAdjustmentListener(this);
			vscrollbar.removeAdjustmentListener(this);
			// The maximum includes the visible extent, so the value can travel the whole
			// rxmin..rxmax range.
			hscrollbar.setValues(hval, d.width, rxmin, rxmax + (d.width));
			vscrollbar.setValues(vval, d.height, rymin, rymax + (d.height));
			hscrollbar.addAdjustmentListener(this);
			vscrollbar.addAdjustmentListener(this);
	
			sketchCanvas.setCorner(hval, vval, precise);
	
			// These limits are stored in the history in xmin, xmax, ymin, ymax order, and
			// setScrollbarsAfterUndo reads them back in that order.
			ed.setScrollBarValuesToHist(rxmin, rxmax, rymin, rymax);
			ed.updateMultipage(sketchCanvas.getSize());
	
			if(hasStatusBar)
				getStatusBar().update();
	
			if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
				hscrollbar.setEnabled(false);
				vscrollbar.setEnabled(false);
			} else {
				hscrollbar.setEnabled(true);
				vscrollbar.setEnabled(true);
			}
		}
	}

	/**
	 * Sets the bounds of the scrollbars. For up-down undo-redo operations scrolling location is set
	 * back to the former location stored in the history.
	 *
	 * @param corner actual corner of the scrollbars stored in the history
	 * @param limits limits of the scrollbars stored in the history
	 */
	void setScrollbarsAfterUndo(Point corner, int[] limits) {
		// Expects limits to hold at least four entries in the order written by
		// setScrollBarValuesToHist. Only the scrollbars are updated here; the canvas corner is not
		// set.
		Dimension d = sketchCanvas.getSize();
		if (d.width <= 0 || d.height <= 0)
			return;//no canvas size, too early
		hscrollbar.removeAdjustmentListener(this);
		vscrollbar.removeAdjustmentListener(this);
		hscrollbar.setValues(corner.x, d.width, limits[0],
			limits[1] + (d.width));
		vscrollbar.setValues(corner.y, d.height, limits[2],
			limits[3] + (d.height));
		hscrollbar.addAdjustmentListener(this);
		vscrollbar.addAdjustmentListener(this);
		MolEditor ed = getEditor();
		ed.updateMultipage(sketchCanvas.getSize());

		if(hasStatusBar)
			getStatusBar().update();

		if (ed.isEmpty() || !sketchCanvas.isEnabled()) {
			hscrollbar.setEnabled(false);
			vscrollbar.setEnabled(false);
		} else {
			hscrollbar.setEnabled(true);
			vscrollbar.setEnabled(true);
		}
	}

	/** Scrolls the molecule view.
	 * @param dx shifting distance in x.
	 * @param dy shifting distance in y.
	 */
	void scroll(int dx, int dy) {
		int hval = hscrollbar.getValue();
		int vval = vscrollbar.getValue();
		// Setting scrlpos first keeps the shifted value instead of recentring.
		scrlpos = true;
		setScrollbars(hval + dx, vval + dy, false, false);
	}

  /**
   * Runs automatically if the value of the scrollbar components changes.
   * <p>
   * The value of the changed scrollbar is used to move the corner of the canvas.
   * </p>
   * @param adjustmentEvent AdjustmentEvent of the scrollbars.
   */
	public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
		// setScrollbars detaches this listener during its own updates, so this handles the other
		// value changes. All five adjustment types move the canvas corner with precise=true.
		synchronized (getMolPanelLock()) {
			Point corner = sketchCanvas.getCorner();
			Object src = adjustmentEvent.getSource();
			switch (adjustmentEvent.getAdjustmentType()) {
				case AdjustmentEvent.UNIT_DECREMENT :
				case AdjustmentEvent.BLOCK_DECREMENT :
				case AdjustmentEvent.TRACK :
				case AdjustmentEvent.BLOCK_INCREMENT :
				case AdjustmentEvent.UNIT_INCREMENT :
					if (src == hscrollbar) {
						sketchCanvas.setCorner(adjustmentEvent.getValue(), corner.y, true);
					} else if (src == vscrollbar) {
						sketchCanvas.setCorner(corner.x, adjustmentEvent.getValue(), true);
					}
					getEditor().updateMultipage(sketchCanvas.getSize());

					if(hasStatusBar)
						getStatusBar().update();

					break;
			}
		}
	} // adjustmentValueChanged

	/**
	 * Determines if the SketchPanel is detached from its parent.
	 *
	 * @return true if the SketchPanel is detached.
	 */
	public boolean isDetached() {
		return detached;
	}

	/**
	 * Gives information about the visibility of the available periodic system.
	 * <p>
	 * Example: <code>if (sketchPanel.isPeriodicSystemVisible() == true){...}</code>
	 *
	 * @return  Returns true is periodic system is visible or false otherwise.
	 */
	public boolean isPeriodicSystemVisible() {
		return periodicSystemDialog != null && periodicSystemDialog.isVisible();
	}

	/**
	 * Whether the periodic system is enabled.
	 *
	 * @return true if enabled, false otherwise.
	 */
	public boolean isPeriodicSystemEnabled() {
		return periodicSystemEnabled;
	}

	/**
	 * Enables or disables the PeriodicSystem setting.
	 *
	 * @param periodicSystemEnabled true for enabled, false for disabled
	 */
	private void setPeriodicSystemEnabled(boolean periodicSystemEnabled) {
		// Hides the dialog before disabling. The "moreEnabled" property change carries the old and
		// new values.
		if (!periodicSystemEnabled) {
			setPeriodicSystemVisible(false);
		}
		boolean oldMoreEnabled = isPeriodicSystemEnabled();
		this.periodicSystemEnabled = periodicSystemEnabled;
		firePropertyChange("moreEnabled", oldMoreEnabled, isPeriodicSystemEnabled());
	}

	/**
	 * Shows or hides the periodic system dialog.
	 * <p>
	 * Example: <code>sketchPanel.setPeriodicSystemVisible(true);</code>
	 *
	 * @param visible if true then periodic system will be visible immediately.
	 **/
	public void setPeriodicSystemVisible(boolean visible) {
		synchronized (getMolPanelLock()) {
			// Does nothing when the dialog is already in the requested state.
			if (isPeriodicSystemVisible() == visible)
				return;
			openPeriodicSystem(visible);
		}
	}

	/** Opens or closes the periodic system dialog.
	 * @param open If true and the periodic system dialog doesn't exist it will be
	 *   created and shown.
	 * if false the existing periodic system dialog will be closed.
	 */
	private void openPeriodicSystem(boolean open) {
		// The dialog is created lazily. For a newly created dialog, open and setMolecule run here
		// and again at line 750.
		if (periodicSystemDialog == null && open) {
			beginHourglass();
			try {
				DialogFactory dlgfactory = (DialogFactory) MarvinModule.load("sketch.swing.PeriodicSystemDialogFactoryImpl", this);
				dlgfactory.setSketchPanel(this);

				PeriodicSystemDialog dlg = (PeriodicSystemDialog) dlgfactory.createDialog();
				periodicSystemDialog = dlg;

				dlg.open();
				dlg.setMolecule(this.getPiece());

				dlg.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent hierarchyEvent) {
						if (hierarchyEvent.getID() == 4 && !isShowing()) {
							// Closes and forgets the dialog when the panel is no longer showing,
							// so the next request builds a new one.
							periodicSystemDialog.close();
							periodicSystemDialog = null;
						}
					}
				});

				dlg.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent ev) {
						// Clearing the reference makes the next open create a fresh dialog.
						periodicSystemDialog = null;
					}
				});
			} catch (SecurityException e) {
				getErrorDisplay().firewallError(e, null);
			} finally {
				endHourglass();
			}
		}
		
		if (periodicSystemDialog != null) {
			if (open) {
				periodicSystemDialog.open();
				periodicSystemDialog.setMolecule(this.getPiece());
			} else {
				periodicSystemDialog.close();
			}
		}
	}
	
	/**
	 * Sets the sketch mode of the SketchPanel. Possible in single steps, bonds, atoms, rings, groups, etc.
	 *
	 * @param newMode        desired {@link SketchMode}
	 * @param reposition     if true the new mode's document will be placed at its center.
	 * @param rescale        if true the new mode's document will be rescaled (so that bond length: 1.54 Angstrom)
	 * @param keepOldSelMode passed on to pressButton; if true the periodic system buttons are not released
	 * @param releaseAll     if true (and keepOldSelMode is false) the pushed buttons of the periodic system are released
	 */
	public void setSketchMode(SketchMode newMode, boolean reposition, boolean rescale, boolean keepOldSelMode, boolean releaseAll) {
		synchronized (getMolPanelLock()) {
			// Selector modes are remembered so they can be restored at line 804 or by
			// pressButton(boolean).
			if (newMode != null && newMode.isSelector()) {
				lastSelectSM = newMode;
			}
			Molecule smol = (newMode != null) ? newMode.getMol() : null;
			MDocument sdoc = (smol != null) ? smol.getDocument() : null;
			SketchMode nsm = newMode;

			if (smol != null) {
				CTransform3D trans = new CTransform3D();
				trans.setIdentity();
				if (reposition) {
					// Centres on the whole document when there is one, otherwise on the molecule.
					DPoint3 p = (sdoc != null) ? sdoc.calcCenter() : smol.calcCenter();
					smol.setLocation(p);
					trans.setTranslation(-p.x, -p.y, -p.z);
				}
				// The threshold keeps near-zero bond lengths, such as a lone atom, from being
				// rescaled.
				if (rescale && smol.bondlength() > 0.00005) {
					trans.setScale(1.54);
				}
				if (sdoc != null) {
					sdoc.transform(trans);
				} else {
					smol.transform(trans);
				}

				// A single non-query atom in a simple document is turned into an AtomSM.
				MolAtom aa = smol.isAtom() ? smol.getAtom(0) : null;
				if (aa != null && !aa.isQuery() && (sdoc == null || sdoc.isSimpleMolecule())) {
					nsm = new AtomSM(getEditor(), aa);
				}
			}

			// Bonds and plain non-query, non-Sgroup atoms in a simple document go through
			// pressButton. Everything else sets the canvas mode directly.
			if (smol != null && (smol.isBond() || smol.isAtom() && !smol.getAtom(0).isQuery() && !smol.isSgroup()) && (sdoc == null
					|| sdoc.isSimpleMolecule())) {
				pressButton(nsm, keepOldSelMode);
				// The last selector mode is restored when more than one atom is selected, unless
				// the new atom has atomic number 0.
				if (lastSelectSM != null && getEditor().hasSelection() && getEditor().getSelectionMolecule().getAtomCount() > 1
						&& !(smol.isAtom() && smol.getAtom(0).getAtno() == 0)) {
					sketchCanvas.setSketchMode(lastSelectSM,true);
				}
			} else {
				if (nsm != null)
					sketchCanvas.setSketchMode(nsm, true);

				// Periodic system buttons are released only when releaseAll is set and
				// keepOldSelMode is not.
				if (releaseAll && !keepOldSelMode) {
					if (periodicSystemDialog != null) {
						periodicSystemDialog.releaseAll();
					}
				}
			}
		}
	} // setSketchMode

	/**
	 * Returns to sketching: optionally sets the editor's current sketch mode again and
	 * clears the display option bits 0x38.
	 *
	 * @param resetMode if true the editor's current sketch mode is set again
	 */
	void backToSketching(boolean resetMode) {
		MolEditor ed = getEditor();
		if (resetMode) {
			ed.setSketchMode(ed.getSketchMode(), false);
		}
		setDispopts(getDispopts() & ~0x38, false, true);
	}
	
	/**
	 * Presses the button of the last selector sketch mode.
	 *
	 * @param toggle passed on to {@code pressButton(SketchMode, boolean)}
	 * @return true if the operation is applied
	 */
	public boolean pressButton(boolean toggle) {
		return this.pressButton(getLastSelectSM(), toggle);
	}
}
