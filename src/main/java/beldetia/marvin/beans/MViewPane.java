package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This component is for viewing molecules in a 2D grid.
 */
public class MViewPane extends MarvinPane {

	private static final long serialVersionUID = -4430811090653077262L;

	public static final int VIEW_ONLY = 0;
	public static final int EDITABLE = 1;
	public static final int SKETCHABLE = 2;

	private TableSupport tableSupport;

	static {
	    readResources(MViewPane.class, "MViewPane.properties");
	}

	public MViewPane() {
		this(null);
	}

	public MViewPane(final UserSettings settings) {
		super();
		// The view panel is created with the given settings, which may be null, and this pane
		// listens to its property changes.
		init(molPanel = new ViewPanel(null, 2, settings));
		molPanel.addPropertyChangeListener(this);
	}

	@Override
	public CommonActions getCommonActions() {
		return ((ViewPanel) molPanel).getCommonActions();
	}

	/**
	 * Creates Save A Copy As... menu.
	 */
	public void makeSaveAsMenu(final Container menu) {
		((ViewPanel) molPanel).makeSaveAsMenu(menu, false, null);
	}

	/**
	 * Creates the last used files menu.
	 */
	public void makeRecentFileListMenu(final Container menu) {
		((ViewPanel) molPanel).makeRecentFileListMenu(menu);
	}

	/**
	 * Creates Edit menu.
	 */
	public void makeEditMenu(final Container menu) {
		((ViewPanel) molPanel).makeEditMenu(menu, false, null);
	}

	/**
	 * Creates View menu.
	 */
	public void makeViewMenu(final Container menu) {
		final ViewPanel viewPanel = (ViewPanel) molPanel;
		JMenu mi = viewPanel.createTransformMenu(false);

		menu.add(mi);
		
		viewPanel.addTransformViewMenuItems(mi, false, null);
		
		viewPanel.addAnimationMenu(menu, false, -1, null);
		
		menu.add(new JSeparator());

		viewPanel.addViewSubmenus(menu, false);

		mi = new JMenu("Rescale Cells");
		mi.setMnemonic('R');

		JMenuItem mi2;

		mi.add(mi2 = new JMenuItem("Separately"));
		mi2.setActionCommand("scaleCellsSeparately");
		mi2.setMnemonic('S');
		mi2.addActionListener(myActionListener);

		mi.add(mi2 = new JMenuItem("Uniformly"));
		mi2.setActionCommand("scaleCellsUniformly");
		mi2.setMnemonic('U');
		mi2.addActionListener(myActionListener);

		menu.add(mi);

		menu.add(new JSeparator());

		viewPanel.addOpenMSpaceMenuItem(menu);
	}

    private ActionListener myActionListener = new ActionListener() {
		@Override
        public void actionPerformed(final ActionEvent e) {
			final String actionCmd = e.getActionCommand();
			if (actionCmd == null) {
				return;
			} else if (actionCmd.equals("scaleCellsSeparately")) {
				scaleCellsSeparately();
			} else if (actionCmd.equals("scaleCellsUniformly")) {
				// Run once after a short delay
				final Timer tmr = new Timer(20,
					new ActionListener() {
						@Override
                        public void actionPerformed(final ActionEvent e) {
							scaleCellsUniformly();
						}
					});
				tmr.setRepeats(false);
				tmr.start();
			}
		}
	};

	/**
	 * Creates Structure menu.
	 */
	public void makeStructureMenu(final Container menu) {
		((ViewPanel) molPanel).makeStructureMenu(menu, false, null);
	}

	/**
	 * Creates the Tools menu.
	 */
	public JMenu makeToolsMenu() {
		return molPanel.addToolsMenu(null, null);
	}

	/**
	 * Creates the help menu.
	 */
	public void makeHelpMenu(final Container menu) {
	    molPanel.makeHelpMenu(menu, false, null);
	}

	public TableSupport getTableSupport() {
		return ((ViewPanel)molPanel).getTableSupport();
	}

    /**
     * Adds a PropertyChangeListener to the listener list. The listener is
     * registered for all properties.
     *
     * @param pl The PropertyChangeListener to be added
     */
	@Override
	public synchronized void addPropertyChangeListener(final String propname,
			final PropertyChangeListener pl) {
		super.addPropertyChangeListener(pl);
	}

	private void scaleCellsSeparately() {
		final ViewPanel viewPanel = (ViewPanel) molPanel;
		viewPanel.beginHourglass();
		viewPanel.setAutoTabScale(false);
		// A negative tab scale cancels the explicitly set scale, so each cell is scaled on its own
		// once automatic scaling is off.
		viewPanel.setTabScale(-1);
		viewPanel.endHourglass();
    }

    private void scaleCellsUniformly() {
    	final ViewPanel v = (ViewPanel)molPanel;
		final MDialogProgressMonitor pmon =
			new MDialogProgressMonitor(v, "Calculating best scale");
		v.beginHourglass();
		// The best scale is computed off the event thread with a progress monitor; the hourglass
		// is always ended on the event thread, even if the calculation throws.
		new Thread() {
			@Override
			public void run() {
				try {
					final double scale = v.getBestTabScale(pmon);
					// Automatic scaling is switched on before the computed scale is applied to all
					// cells.
					v.setAutoTabScale(true);
					v.setTabScale(scale);
				} finally {
					SwingUtilities.invokeLater(
						new Runnable() {
							@Override
							public void run() {
								v.endHourglass();
							}
						}
					);
				}
			}
		}.start();
	}

    /**
     * Returns the background color of an ID label.
     *
     * @param recordi the record index.
     * @return the background color of an ID label.
     */
    public Color getRecordIDBackground(final int recordi) {
        final int argb = getDocStorage().getIDBackgroundRGBA(recordi);
        // A stored value of 0 means no colour was set, so null is returned; a fully transparent
        // black colour cannot be told apart from that and is also returned as null.
        return (argb != 0) ? new Color(argb, true) : null;
    }

    /**
     * Sets the background color of an ID label.
     *
     * @param recordi  the record index.
     * @param color  the background color of an ID label.
     */
    public void setRecordIDBackground(final int recordi, final Color color) {
    	((ViewPanel) molPanel).getViewHandler().setRecordIDBackground(recordi, color);
    }

    /**
     * Returns the foreground color of an ID label.
     *
     * @param recordi the record index.
     * @return the foreground color of an ID label.
     */
    public Color getRecordIDForeground(final int recordi) {
        final int argb = getDocStorage().getIDForegroundRGBA(recordi);
        // As with the background, a stored 0 is reported as no colour.
        return (argb != 0) ? new Color(argb, true) : null;
    }

    /**
     * Sets the foreground color of an ID label.
     *
     * @param recordi  the record index.
     * @param color  the foreground color of an ID label.
     */
    public void setRecordIDForeground(final int recordi, final Color color) {
    	((ViewPanel) molPanel).getViewHandler().setRecordIDForeground(recordi, color);
    }

	public boolean setSetSeq(final int atomi, final int cellIndex,
			final int setseq) {
		// The arguments are passed to setAtomSetSeq in the same order they arrive, but that method
		// names its first parameter the cell index and its second the atom index.
		return setAtomSetSeq(atomi, cellIndex, setseq);
	}

	public int getTopLeftIndex() {
		return ((ViewPanel) molPanel).getViewHandler().getTopLeft();
	}
	
	/**
	 * @param indexToStartWith the index of the cell to show at the top left
	 */
	public void setTopLeftIndex(final int indexToStartWith) {
		((ViewPanel) molPanel).getViewHandler().setTopLeft(indexToStartWith);
	}
	
	public JComponent getCanvasComponent(final int visibleIndex) {
		return getVisibleCellComponent(visibleIndex);
	}
	
	/**
	 * Gets the component of a cell. 
	 * 
	 * @param visibleIndex
	 * @return the visible cell's component, or null if there is no view handler.
	 */
	public JComponent getVisibleCellComponent(final int visibleIndex) {
		final ViewHandler vh = ((ViewPanel) molPanel).getViewHandler();
		if (vh != null) {
			final int idx = getAbsoluteCellIndex(visibleIndex);
			return vh.getCanvas(idx);
		}
		return null;
	}

	/**
	 * @return the actual number of visible cells
	 */
	public int getVisibleCellCount() {
		final ViewHandler vh = ((ViewPanel) molPanel).getViewHandler();
		// Only grid views report a visible count; any other view handler gives 0.
		if (vh != null && vh instanceof GridBagView) {
			return ((GridBagView)vh).getVisibleCanvasCount();
		}
		return 0; 
	}
	
	/**
	 * Absolute to visible cell index translation.
	 * @param absoluteCellIndex
	 */
	public int getVisibleCellIndex(final int absoluteCellIndex) {
		return ((ViewPanel) molPanel).getVisibleCellIndex(absoluteCellIndex);
	}

	public int getAbsoluteCellIndex(final int visibleCellIndex) {
		return ((ViewPanel) molPanel).getAbsoluteCellIndex(visibleCellIndex);
	}

	/**
	 * @param visibleCell
	 * @return the absolute index of the given cell component
	 */
	public int getAbsoluteCellIndex(final JComponent visibleCell) {
		return ((ViewPanel) molPanel).getAbsoluteCellIndex(visibleCell);
	}
	
	public String getAnimated() {
		if (molPanel == null) {
			return null;
		} else {
			return ((ViewPanel) molPanel).getAnimated();
		}
	}

	/**
	 * @throws ArrayIndexOutOfBoundsException if cellIndex is out of range
	 */
	public boolean isAnimated(final int cellIndex) throws ArrayIndexOutOfBoundsException {
		if (molPanel == null) {
			return false;
		}
		return ((ViewPanel) molPanel).isAnimated(cellIndex);
	}
	
	/**
	 * Sets the set sequence value of an atom in a cell.
	 *
	 * @param cellIndex index of the cell
	 * @param atomi atom index
	 *
	 * @return "true" if no error occurred
	 */
	public boolean setAtomSetSeq(final int cellIndex, final int atomi,
			final int setseq) {
		try {
			((ViewPanel) molPanel).getViewHandler().setAtomSetSeq(cellIndex,
					atomi, setseq);
			return true;
		} catch (final Exception sex) {
			sex.printStackTrace();
		}
		return false;
	}

	/**
	 * Sets whether the molecules should be animated if there are motion trajectories attatched to them.
	 *
	 * @param on "true" will switch on the animation
	 */
	public void setAnimated(final boolean on) {
		setAnimated(on ? "all" : "off");
	}

	/**
	 * Sets whether the molecule should be animated if there is a motion trajectory attatched to it.
	 *
	 * @param cellIndex the position of the molecule in the MViewPane
	 * @param on true will switch on the animation
	 */
	public void setAnimated(final int cellIndex, final boolean on) {
		// The index is checked here because the negative encoding below would otherwise turn an
		// out-of-range index into a valid-looking string.
		if (cellIndex < 0 || cellIndex >= getCellCount()) {
			throw new ArrayIndexOutOfBoundsException("Invalid cell index:"
					+ cellIndex);
		}
		int cell = cellIndex;
		if (!on) {
			// A switched-off cell is encoded as a negative number so that cell 0 stays distinct:
			// cell 0 becomes -1, cell 3 becomes -4.
			cell = (cell + 1) * -1;
		}
		setAnimated((new Integer(cell)).toString());
	}

	/**
	 * @param animated the animation setting passed to the view panel
	 */
	private void setAnimated(final String animated) {
		if (molPanel != null) {
			((ViewPanel) molPanel).animate(animated);
		}
	}

	/**
	 * Returns editable documents array
	 *
	 * @return MDocument[] MDocument array of Marvin Beans
	 */
	public MDocument[] getDocuments() {
		return ((ViewPanel) molPanel).getDocuments();
	}

	public MDocStorage getDocStorage() {
		return ((ViewPanel) molPanel).getViewHandler().getStorage();
	}

	public Molecule getM(final int cellIndex) {
		final MDocument doc = ((ViewPanel) molPanel).getDocument(cellIndex);
		if (doc == null) {
			return null;
		}
		Molecule mol = doc.getPrimaryMolecule();
		if (mol != null) {
			// A clone of the main molecule is returned, so changes made by the caller do not reach
			// the document shown in the cell.
			mol = doc.cloneMainMolecule(); // remove reaction data
			mol.setGUIContracted(false);   // keep original structure
		}
		return mol;
	}

	public void setM(final int cellIndex, final Molecule mol) {
		((ViewPanel) molPanel).setM(cellIndex, mol);
	}

	public void setM(final int idx, final Molecule[] mols) {
		if (mols != null) {
			for (int i = 0; i < mols.length; ++i) {
				// Every array element must be non-null; a null element throws here before anything
				// is loaded.
				mols[i].setGUIContracted(true);
			}
		}
		((ViewPanel) molPanel).molLoaded(mols, idx);
	}

	public String getM(final int idx, final String frm) {
		try {
			// A cell with no document makes getM return null, and this line then throws a
			// NullPointerException; only SecurityException is caught.
			return getM(idx).toFormat(frm);
		} catch (final SecurityException sex) {
			molPanel.getErrorDisplay().firewallError(sex, null);
			return null;
		}
	}

	/**
	 * Set molecule in MView.
	 *
	 * @param idx molecule index
	 * @param molstr molecule string (mol|rxn|smiles)
	 */
	public void setM(final int idx, final String molstr) {
		setM(idx, molstr, null);
	}

	public void setM(final int idx, String molstr, final String format) {
		// Null, empty or single-space input is replaced by an empty molfile, so the cell is
		// cleared rather than given an empty string.
		if (molstr == null || molstr.equals("") || molstr.equals(" ")) {
			molstr = "\n  Marvin  07140517162D          \n\n"
					+ "  0  0  0  0  0  0            999 V2000\nM  END\n";
		}
		((ViewPanel) molPanel).setM(idx, molstr, format);
	}

	/**
	 * @param idx index of the cell
	 * @param molFile the file
	 * @param charSet character set ("UTF-8", "Shift_JIS", etc.)
	 */
	public void setM(final int idx, final File molFile, final String charSet) {
		((ViewPanel) molPanel).setM(idx, molFile, charSet);
	}

	/**
	 *
	 * @param idx
	 * @return MDocument
	 */
  	public MDocument getDocument(final int idx) {
		final Molecule mol = getM(idx);
		return (mol != null) ? mol.getDocument() : null;
	}

	/**
	 * Sets MDocument to Marvin Beans.
	 *
	 * @param idx
	 * @param doc
	 */
  	public void setDocument(final int idx, final MDocument doc) {
  		Molecule mol = null;
		if (doc != null) {
			// A null document passes a null molecule on, which sets the cell to no molecule.
			mol = (Molecule)doc.getMainMoleculeGraph();
		}
		setM(idx, mol);
	}

  	/**
  	 * Gets the label of a cell.
  	 *
  	 * @param cellIndex
  	 * @return label
  	 */
	public String getL(final int cellIndex) {
		return ((ViewPanel) molPanel).getL(cellIndex);
	}

	/**
	 * Sets the label of a cell.
	 *
	 * @param idx
	 * @param label
	 */
	public void setL(final int idx, final String label) {
		((ViewPanel) molPanel).setL(idx, label);
	}

	/**
	 * Button C state.
	 *
	 * @param idx
	 * @return boolean
	 */
	public boolean getC (final int idx) {
		return ((ViewPanel) molPanel).getC(idx);
	}

	public void setC(final int idx, final boolean state) {
		((ViewPanel) molPanel).setC(idx, state);
	}

	public void setActionB(final int idx, final String title) {
		((ViewPanel) molPanel).setActionB(idx, title);
	}

	public void setActionC(final int idx, final String title) {
		((ViewPanel) molPanel).setActionC(idx, title);
	}

	public String getT (final int idx) {
		return ((ViewPanel) molPanel).getT(idx);
	}

	public void setT(final int idx, final String tStr) {
		((ViewPanel) molPanel).setT(idx, tStr);
	}

	public int getCellCount() {
		return ((ViewPanel) molPanel).getCellCount();
	}

	/**
	 * Gets navigation mode.
	 *
	 * @return Navigation mode
	 */
	public String getNavmode() {
		return molPanel.getNavmode();
	}

	/**
	 * Set navigation mode, where navmode can be the following:<br>
	 * "M": molecule mode, "SM": sub-molecule mode, "A": atom mode,
	 * "GR": group mode, "B": bond mode, "RM": rotate mode, "BACK": use as a background label.
	 *
	 */
	public void setNavmode(final String navmode) {
		molPanel.setNavmode(navmode);
	}

	/**
	 * Gets editable.
	 *
	 * @return the editable condition of the MViewPane, see {@link #setEditable}.
	 */
	public int getEditable() {
		return ((ViewPanel) molPanel).getEditable();
	}

	/**
	 * Sets the editable mode.
	 *
	 * @param editable the editable mode, such as VIEW_ONLY, EDITABLE or SKETCHABLE
	 */
	public void setEditable(final int editable) {
		((ViewPanel) molPanel).setEditable(editable);
	}

	/**
	 *
	 * @return selectable
	 */
	public boolean isSelectable() {
		return ((ViewPanel) molPanel).isSelectable();
	}

	/**
	 * Selectable.
	 *
	 * @param status
	 */
	public void setSelectable(final boolean status) {
		((ViewPanel) molPanel).setSelectable(status);
	}

	/**
	 * @return idx selected index
	 */
  	public int getSelectedIndex() {
  		return ((ViewPanel) molPanel).getSelectedCellIndex();
  	}

  	public void setSelectedIndex(final int idx) {
  		((ViewPanel) molPanel).setSelectedCellIndex(idx);
  	}

	public int getBorderWidth() {
		return ((ViewPanel) molPanel).getBorderWidth();
	}

	public void setBorderWidth(final int width) {
		((ViewPanel) molPanel).setBorderWidth(width);
	}

	/**
	 * Gets the frame/fps animation speed.
	 *
	 * @return the frame/fps animation speed.
	 */
	public double getAnimFPS() {
		return ((ViewPanel) molPanel).getAnimFPS();
	}

	/**
	 * Sets the frames/seconds animation speed.
	 *
	 *  @param fps frames/seconds
	 */
	public void setAnimFPS(final double fps) {
		((ViewPanel) molPanel).setAnimFPS(fps);
	}

	/**
	 * Gets animation sleep time in ms.
	 *
	 * @return animation sleep time in ms.
	 */
	public double getAnimDelay() {
		return ((ViewPanel) molPanel).getAnimDelay();
	}

	/**
	 * Set the delay between animation frames in milliseconds.
	 *
	 */
	public void setAnimDelay(final double ms) {
		((ViewPanel) molPanel).setAnimDelay(ms);
	}

	/**
	 * Returns whether animations are synchronized with each other.
	 *
	 * @return boolean false = animations are independent
	 */
	public boolean isAnimSync() {
		return ((ViewPanel) molPanel).isAnimSync();
	}

	/**
	 * Set whether animations must be synchronized with each other.
	 *
	 * @param sync true = synchronized
	 */
	public void setAnimSync(final boolean sync) {
		((ViewPanel) molPanel).setAnimSync(sync);
	}

	/**
	 * Gets scale of molecules.
	 *
	 * @return scale of molecules
	 */
	public double getWinScale() {
		return ((ViewPanel) molPanel).getWinScale();
	}

	/**
	 * Set Scale.
	 *
	 * @param scale New scale
	 */
	public void setWinScale(final double scale) {
		((ViewPanel) molPanel).setWinScale(scale);
	}

	/**
	 * @return The tab scale factor
	 */
	public double getTabScale() {
		return ((ViewPanel) molPanel).getTabScale(false);
	}

	/**
	 * @param idx
	 * @return scale of molecule
	 */
	public double getTabScale(final int idx) {
		return ((ViewPanel) molPanel).getTabScale(idx);
	}

	/**
	 * Sets the scale of all molecules.
	 *
	 * @param scale
	 * Cancels the explicitly set scale if negative is set.
	 */
	public void setTabScale(final double scale) {
		((ViewPanel) molPanel).setTabScale(scale);
	}

	/**
	 * @param idx
	 *
	 * @return optimal scale for a single molecule
	 */
  	public double getBestTabScale(final int idx) {
  		return ((ViewPanel) molPanel).getBestTabScale(idx);
  	}

	/**
	 * @return optimal scale for the molecule with the lowest outscale
	 */
	public double getBestTabScale() {
		return ((ViewPanel) molPanel).getBestTabScale(null);
	}

	/**
	 * Gets status whether scale is calculated.
	 *
	 * @return status whether scale is calculated
	 */
	public boolean getAutoTabScale() {
		return ((ViewPanel) molPanel).getAutoTabScale();
	}

	/**
	 * Set Automatic Scale.
	 *
	 * @param set the that is the scale calculated or not
	 */
	public void setAutoTabScale(final boolean set) {
		((ViewPanel) molPanel).setAutoTabScale(set);
	}

	/**
	 * Print molecules.
	 */
	public void print() {
		((ViewPanel) molPanel).print();
	}

	 /**
     * Gets the 3D rotation matrix of one view.
     * Translation and scaling are not included.
     *
     * @param idx the cell index of view
     * @return CTransform3D 3D rotation matrix
     */
    public CTransform3D getRotationMatrix (final int idx) {
    	final MolPainter painter = ((ViewPanel) molPanel).getPainter(idx);
		return painter != null ?
    			getRotationMatrix(painter.getRTransform()) : null;
    }

    /**
     * Only the 3x3 rotation part is copied into a fresh identity transform, so any translation in
     * the source is dropped and the scale is forced to 1.
     */
    private CTransform3D getRotationMatrix(final CTransform3D oldT) {
		final CTransform3D newT = new CTransform3D();
		newT.setIdentity();

		newT.m00 = oldT.m00;
		newT.m01 = oldT.m01;
		newT.m02 = oldT.m02;
		newT.m10 = oldT.m10;
		newT.m11 = oldT.m11;
		newT.m12 = oldT.m12;
		newT.m20 = oldT.m20;
		newT.m21 = oldT.m21;
		newT.m22 = oldT.m22;
		newT.setScale(1.0);

		return newT;
    }

    /**
     * Applies the rotation matrix of one view to the coordinates of the
     * molecule(s) in this view and reset the rotation matrix of this view
     * to the identity matrix.
     *
     * @param idx the cell index of view
     */
    public void applyRotationMatrix (final int idx) {
    	final ViewPanel v = (ViewPanel)molPanel;
    	final MolPainter painter = v.getPainter(idx);
    	final MDocument doc = ((ViewPanel) molPanel).getDocument(idx);
    	// The document is read before the painter check, so an index with no document throws here.
    	final Molecule[] mol = doc.getAllNonEmptyMolecules();
		if (painter != null && mol != null) {
	    	final CTransform3D orig = painter.getRTransform();
			final CTransform3D temp = getRotationMatrix(orig);
			for (int i = 0; i < mol.length; i++) {
				mol[i].transform(temp);
			}
			// The painter's transform is multiplied by the inverse of the applied rotation, so the
			// view looks the same while the coordinates now carry the rotation.
			temp.invert();
			orig.mul(temp);
			painter.setRTransform(orig);
		}
    }

    /**
     * Applies the rotation matrix of each view to the coordinates of the
     * molecule(s) in that view and resets the rotation matrices
     * to the identity matrix.
     */
    public void applyRotationMatrices() {
    	// The cell count is taken once, before the loop, so cells added during the loop are not
    	// visited.
    	for (int i = 0, len = getCellCount(); i < len; i++) {
			applyRotationMatrix(i);
		}
    }

	/**
	 * Open Sketcher of selected display window.
	 *
	 * @param idx Index of the display window
	 * @return <code>true</code> if the sketcher is opened
	 */
  	public boolean openSketcher(final int idx) {
  		return ((ViewPanel) molPanel).openSketcher(idx);
  	}

  	/**
  	 * Returns true if the view window is opened for the index specified.
  	 *
  	 * @param cellIndex the cell index
  	 */
	public boolean isViewWindowOpened(final int cellIndex) {
		return ((ViewPanel) molPanel).getViewHandler().getFrame(cellIndex) != null;
	}
	
  	/**
  	 * Returns true if the MSketch editing window is opened for the index specified.
  	 *
  	 * @param cellIndex representing the index of the cell whose sketch window is opened
  	 */
	public boolean isSketchWindowOpened(final int cellIndex) {
		return ((ViewPanel) molPanel).isSketchOpened(cellIndex);
	}

	/**
	 * Opens MView window.
	 */
	public boolean openWindow(final int cellIndex) {
		return ((ViewPanel) molPanel).openViewer(cellIndex);
	}

	/**
	 * Closes MViewer.
	 */
	public void closeWindow(final int cellIndex) {
		((ViewPanel) molPanel).setWinmode(0, cellIndex);
	}

	/**
	 * Closes Sketcher.
	 */
	public void closeSketcher(final int cellIndex) {
		((ViewPanel) molPanel).closeSketcher(cellIndex);
	}

	/**
	 * Destroy the sketcher.
	 */
	public void destroySketcher() {
		((ViewPanel) molPanel).destroySketcher();
	}

	/**
	 * Returns true if view windows can be detached from MViewPane.
	 *
	 * @return the true if view windows can be detached from MView
	 */
	public boolean isDetachable() {
		return ((ViewPanel) molPanel).isDetachable();
	}

	/**
	 * Sets the value indicating whether view windows can be detached from MViewPane.
	 *
	 * @param set the value indicating whether view windows can be detached from MView
	 */
	public void setDetachable(final boolean set) {
		((ViewPanel) molPanel).setDetachable(set);
	}

	public AbstractButton getVisibleButtonB(final int visibleIndex) {
		return ((ViewPanel) molPanel).getVisibleButtonB(visibleIndex);
	}

	public AbstractButton getVisibleButtonC(final int visibleIndex) {
		return ((ViewPanel) molPanel).getVisibleButtonC(visibleIndex);
	}

	public int indexOfButtonC(final AbstractButton button) {
		return ((ViewPanel) molPanel).indexOfButtonC(button);
	}

	public int indexOfButtonB(final AbstractButton button) {
		return ((ViewPanel) molPanel).indexOfButtonB(button);
	}

	/**
	 * Gets the font set for a field.
	 *
	 * @param field  the field of interest
	 * @return the font for this field
	 */
	public Font getFieldFont(final String field) {
		return ((ViewPanel) molPanel).getFieldFont(field);
	}

	public void setFieldFont(final String field, final Font font) {
		((ViewPanel) molPanel).setFieldFont(field, font);
	}


    //--------------------------------------------------------------------------
    // Reading/Writing the bean
    //--------------------------------------------------------------------------

    /**
     * This marvin bean version.
     */
    private static final int MArCab_VERSION = 1;

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Field order here must match readExternal exactly; any new field needs a version increase
		// and a matching branch there.
		out.writeInt(MArCab_VERSION);
		out.writeUTF(getParams());
		super.writeExternal(out);
		out.writeShort(getEditable());
		out.writeInt(getBorderWidth());
		// Bit layout shared with readExternal: 0x1 selectable, 0x2 detachable, 0x4 animation sync,
		// 0x8 automatic tab scale, 0x10 animation string follows. Changing a bit breaks streams
		// already written.
		int flags = 0;
		if (isSelectable()) {
			flags |= 0x1;
		}
		if (isDetachable()) {
			flags |= 0x2;
		}
		if (isAnimSync()) {
			flags |= 0x4;
		}
		if (getAutoTabScale()) {
			flags |= 0x8;
		}
		final String animated = getAnimated();
		if (animated != null) {
			flags |= 0x10;
		}
		out.writeInt(flags);
		// The animation string is written only when its flag bit is set, so readExternal reads it
		// only under the same bit; the flag must be written before it.
		if ((flags & 0x10) != 0) {
			out.writeUTF(animated);
		}
		out.writeInt(getSelectedIndex());
		out.writeDouble(getAnimFPS());
		out.writeDouble(getAnimDelay());
		out.writeDouble(getWinScale());
		out.writeDouble(getTabScale());
		// write documents
		final MDocument[] docs = getDocuments();
		// A null document array is written as a count of 0, which readExternal reads back as no
		// documents.
		if (docs == null) {
			out.writeInt(0);
		} else {
			out.writeInt(docs.length);
			final ViewPanel p = (ViewPanel)molPanel;
			final CTransform3D t = new CTransform3D();
			for (int i = 0; i < docs.length; i++) {
				final MDocument doc = docs[i];
				// write the molecule movie
				final MMoleculeMovie movie = doc.getMoleculeMovie();
				int lastIdx = movie != null ? movie.getMoleculeCount() : 0;
				// The count is the number of frames plus one for the main molecule; readExternal
				// relies on this to size the frame array.
				out.writeInt(lastIdx + 1); // write the main mol and all frames
				writeMol(out, (Molecule)doc.getMainMoleculeGraph());
				for (int j = 0; j < lastIdx; j++) {
					writeMol(out, movie.getMolecule(j));
				}
				// write the RTransform of the molecule
				p.getPainter(i).getRTransform(t);
				t.write16floats(out);
			}
		}
	}

	@Override
	public void readExternal(final ObjectInput in)
			throws IOException, ClassNotFoundException {
		final int version = in.readInt();
		// Older versions are accepted and handled by the version checks below; only newer streams
		// are rejected.
		if (version > MArCab_VERSION) {
			throw new IOException("Cannot deserialize MViewPane with future version ("
					+ version + ")");
		}
		// The parameters are applied before the superclass state and the settings that follow, so
		// explicit values read later override those implied by the parameters.
		setParams(in.readUTF());
		super.readExternal(in);
		setEditable(in.readShort());
		setBorderWidth(in.readInt());
		int flags = in.readInt();
		setSelectable((flags & 0x1) != 0);
		setDetachable((flags & 0x2) != 0);
		setAnimSync((flags & 0x4) != 0);
		setAutoTabScale((flags & 0x8) != 0);
		// The animation string is present only when bit 0x10 was set on write.
		if ((flags & 0x10) != 0) {
			setAnimated(in.readUTF());
		}
		setSelectedIndex(in.readInt());
		setAnimFPS(in.readDouble());
		setAnimDelay(in.readDouble());
		setWinScale(in.readDouble());
		setTabScale(in.readDouble());
		// The document count comes after all settings; each document is followed by its rotation
		// as 16 floats.
		final int len = in.readInt();
		final CTransform3D t = new CTransform3D();
		final ViewPanel p = (ViewPanel)molPanel;
		for (int i = 0; i < len; i++) {
			final int lastFrameIdx = in.readInt();
			final Molecule mol = readMol(in);
			MDocument doc;
			// A count of 1 means only the main molecule was written, so the document is built from
			// it alone with no movie frames.
			if (lastFrameIdx == 1) {
				doc = new MDocument(mol);
			} else {
				// Version 0 streams wrote no separate main molecule, so every counted entry after
				// the first is a frame; from version 1 the count includes the main molecule. For
				// example, a count of 4 gives 3 frames in version 1 and 4 in version 0.
				final int frameLen = version > 0 ? lastFrameIdx - 1 : lastFrameIdx;
				final Molecule[] frames = new Molecule[frameLen];
				for (int j = 0; j < frameLen; j++) {
					frames[j] = readMol(in);
				}
				doc = new MDocument(frames);
				// Only version 1 and later store a main molecule distinct from the frames, so only
				// then is it restored over the default taken from the frames.
				if (version > 0) {
					doc.setMainMoleculeGraph(mol);
				}
			}
			setDocument(i, doc);
			// The same transform object is reused for every cell, so setRTransform must not keep a
			// reference to it between iterations.
			t.read16floats(in);
			p.getPainter(i).setRTransform(t);
		}
	}

	/**
	 * MarvinBean.setEnabled override, that takes care of menus if they exist
	 */
	@Override
	public void setEnabled(final boolean enable) {
		super.setEnabled(enable);
		final MolPanel myMolPanel = molPanel;
		final JMenuBar menubar = MolPanel.getMarvinMenuBar(this);
		if (menubar != null) {
			menubar.setEnabled(enable);
			// Each menu is enabled or disabled on its own, because switching off the menu bar does
			// not reach the menus it holds.
			for (int i = 0; i < menubar.getMenuCount(); ++i) {
				if (menubar.getMenu(i) != null) {
					menubar.getMenu(i).setEnabled(enable);
				}
			}
		}
	}

  	/**
	 * @return the draggable flag
	 */
	public boolean isDraggable() {
		return ((ViewPanel) molPanel).isDraggable();
	}

	/**
	 * Sets whether the molecules will be draggable.
	 *
	 * @param draggable the draggable flag to be set
	 */
	public void setDraggable(final boolean draggable) {
		((ViewPanel) molPanel).setDraggable(draggable);
	}
	
	@Override
	public void doPaste() {
		molPanel.doPaste();
	}
	
	private ViewPanel getViewPanel() {
		return (ViewPanel)molPanel;
	}
	
	public boolean isValenceErrorVisibleInView() {
		return getViewPanel().getUserSettings().isValenceErrorVisibleInView();
	}

	public synchronized void setValenceErrorVisibleInView(final boolean valenceErrorVisibleInView) {
		getViewPanel().setValenceErrorVisibleInView(valenceErrorVisibleInView);
	}
	
	/**
	 * Set by setPreferredSize and never cleared, so an explicit size stays in effect for the life
	 * of the pane.
	 */
	private boolean preferredSizeSet = false;
	
	@Override
	public void setPreferredSize(final Dimension dim) {
		super.setPreferredSize(dim);
		preferredSizeSet = true;
	}
	
    @Override
	public Dimension getPreferredSize() {
		final TableSupport tableSup;
		// The table's default size is used only until a preferred size is set explicitly; after
		// that the superclass value is always returned.
		if ((tableSup = tableSupport) != null && !preferredSizeSet) {
			return tableSup.getDefaultSize();
		} else {
			return super.getPreferredSize();
		}
	}
    
}
