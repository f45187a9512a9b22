package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AbstractSelectSM;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.LassoSelectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MIntegerProp;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * A JavaBean wrapper around {@link beldetia.marvin.sketch.swing.SketchPanel}. All the common methods are
 * inherited from the abstract {@link MarvinPane} class.
 * <br><br>
 * When calling <code>MSketchPane.addPropertyChangeListener(<b>String</b> propertyName, PropertyChangeListener listener)</code>,
 * the listener is registered for all properties (<code>propertyName</code> is ignored).
 * @see beldetia.marvin.beans.MViewPane
 */
public class MSketchPane extends MarvinPane {

	private static final long serialVersionUID = 602496692422927170L;

	/**
	 * Sketch mode constant: rectangle selection.
	 */
	public static final int SM_SELECT = 0;

	/**
	 * Sketch mode constant: lasso selection.
	 */
	public static final int SM_SELECT_LASSO = 0x0004;

	/**
	 * Sketch mode constant: deletion of atoms and bonds.
	 */
	public static final int SM_DELETE = 0x0001;

	/**
	 * Sketch mode constant: atom drawing. The atomic number is stored in the bits above
	 * <code>SM_MASK</code>.
	 */
	public static final int SM_ATOM = 0x0002;

	/**
	 * Sketch mode constant: bond drawing. The bond type is stored in the bits above
	 * <code>SM_MASK</code>.
	 */
	public static final int SM_BOND = 0x0003;

	/**
	 * The bit mask used to extract the <code>SM_XXX</code> constants of a sketch mode value.<br>
	 * (I.e: 0x0102 &amp; SM_MASK is SM_ATOM.)
	 */
	public static final int SM_MASK = 0xFF;

	/**
	 * The bit offset above the <code>SM_XXX</code> constants in a sketch mode value.
	 */
	public static final int SM_FLAGS_OFF = 1 << 3;

	static {
		readResources(MSketchPane.class, "MSketchPane.properties");
	}

	/**
	 * Constructs a MSketchPane - identical to
	 * <code>MSketchPane(null, true)</code>
	 * @see MSketchPane#MSketchPane(beldetia.marvin.common.UserSettings, boolean)
	 */
	public MSketchPane() {
		this(null, true);
	}

	/**
	 * Constructs an MSketchPane with the given userSettings.
	 * @param initSettings The <code>UserSettings</code> of a given <code>MSketchPane</code>. If null, then new settings are
	 * 					  loaded or created for the <code>MSketchPane</code>.
	 */
	public MSketchPane(UserSettings initSettings) {
		this(initSettings, true);
	}

	/**
	 * Constructs an MSketchPane.
	 * @param initSettings The <code>UserSettings</code> of a given <code>MSketchPane</code>. If null, then new settings are
	 * 					  loaded or created for the <code>MSketchPane</code>.
	 * @param init  passed on to the initialization of the pane.
	 */
	public MSketchPane(UserSettings initSettings, boolean init) {
		super();
		// molPanel is created here before init(), because init and the listener registration both
		// use it.
		molPanel = new SketchPanel(null, 2, -1, this, initSettings);
		init(molPanel, init);
		molPanel.addPropertyChangeListener(this);
		// Auto-scaling is turned off after init, so the constructor does not leave it on.
		molPanel.setAutoScale(false);
	}

	public JComponent getCanvasComponent() {
		return getSketchPanel().getCanvas();
	}

	/**
	 * Sets the <code>~AutoScale</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The boolean value indicating the new state of <code>~AutoScale</code> property.
	 * @see SketchPanel#AutoScale
	 */
	public void setAutoScale(boolean to) {
		molPanel.setAutoScale(to);
	}

	/**
	 * Returns the <code>AutoScale</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#AutoScale
	 */
	public boolean getAutoScale() {
		return molPanel.getAutoScale();
	}

	/**
	 * Informs a <code>MSketchPane</code> instance that one of the properties it listens to
	 * has changed.
	 * @param event A PropertyChangeEvent instance representing the property change.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		String what = event.getPropertyName();
		Object val = event.getNewValue();
		// Only the "winmode" change to false closes the pane. It walks up the parents to the first
		// Window or JInternalFrame and hides and disposes it. If there is no such ancestor, it
		// just returns.
		if (what.equals("winmode") && val.equals(Boolean.FALSE)) {
			closeWindows();
			Container c = this;
			do {
				if (null == (c = c.getParent())) return;
				if (c instanceof Window) {
					Window w = (Window)c;
					w.setVisible(false);
					w.dispose();
					return;
				} else if (c instanceof JInternalFrame) {
					JInternalFrame i = (JInternalFrame)c;
					i.setVisible(false);
					i.dispose();
					return;
				}
			} while (true);
		}
	}

	@Override
	public synchronized void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		// The property name is ignored, so the listener receives every property change.
		super.addPropertyChangeListener(listener);
	}

	/**
	 * Retrieves the molecule displayed in a given MSketchPane. 
	 * @return The molecule loaded into the <code>MSketchPane</code> object.
	 */
	public Molecule getMol() {
		Molecule mol = getSketchPanel().getMol();
		if (mol != null) {
			MDocument doc = mol.getDocument();
			// The caller gets a copy, so later edits to the returned molecule do not touch the
			// sketch. For a document, only the main molecule is cloned.
			mol = (doc != null) ? doc.cloneMainMolecule() : mol.cloneMolecule();
			// The returned copy has its GUI contraction cleared, while the copy loaded by setMol
			// is marked contracted.
			mol.setGUIContracted(false);
		}
		return mol;
	}

	/**
	 * Retrieves the molecule loaded into a given MSketchPane in a given format.
	 * @param format The <code>String</code> representation of the wanted export format. For more information
	 * 				 about accepted formats see the {@link beldetia.formats.MolImporter formats}
	 * 			     API documentation.
	 * @return The molecule loaded into the <code>MSketchPane</code> after conversion to the desired format,
	 *         or <code>null</code> if a security restriction prevents the conversion.
	 */
	public String getMol(String format) {
		try {
			return getMol().toFormat(format);
		} catch (SecurityException e) {
			molPanel.getErrorDisplay().firewallError(e, null);
			return null;
		}
	}

	/**
	 * Uploads a given Molecule structure into a MSketchPane. The passed <code>Molecule</code>
	 * is cloned first. The clone can be obtained using <code>MSketchPane.getMol()</code>.
	 * @param mol The molecule passed to the <code>MSketchPane</code> for display. If <code>mol</code> is <code>null</code>,
	 *            then a blank pane is shown in the <code>MSketchPane</code>.
	 * @see #getMol
	 * @see beldetia.marvin.sketch.swing.SketchPanel#getMol
	 */
	public void setMol(Molecule mol) { 
		setMol(mol, true); 
	}
	/**
	 * Uploads a given Molecule structure into a MSketchPane. The passed <code>Molecule</code>
	 * is cloned first.
	 * @param mol The molecule passed to the <code>MSketchPane</code> for display. If <code>mol</code> is <code>null</code>,
	 *            then a blank panel is shown in the <code>MSketchPane</code>.
	 * @param preferedClean currently not used.
	 * @see #getMol
	 * @see beldetia.marvin.sketch.swing.SketchPanel#getMol
	 */
	public void setMol(Molecule mol, boolean preferedClean) {
		if (mol != null) {
			MDocument doc = mol.getDocument();
			// The loaded molecule is a clone, so the caller's object is never modified by editing.
			mol = (doc != null) ? doc.cloneMainMolecule() : mol.cloneMolecule();
			mol.setGUIContracted(true);
		}
		// A null molecule is passed through as a one-element array holding null, which shows a
		// blank pane.
		getSketchPanel().molLoaded(new Molecule[] {mol}, 0L);
	}
	/**
	 * Uploads a molecule contained in a given <code>String</code> into a MSketchPane.
	 * <code>getMol(String)</code> can be used to return the molecule as String.
	 * @param mol The molecule passed to the <code>MSketchPane</code> for display.
	 * @see #getMol(String)
	 */
	public void setMol(String mol) { setMol(mol, null); }
	/**
	 * Uploads a molecule contained in a given <code>String</code> into a MSketchPane.
	 * <code>getMol(String)</code> can be used to return the molecule as String.
	 * @param mol The molecule passed to the <code>MSketchPane</code> for display.
	 * @param options The <code>String</code> representation of a list of import options. For more information
	 *                about accepted options see the {@link beldetia.formats.MolFormatType MolFormatType} API documentation.
	 * @see #getMol(String)
	 */
	public void setMol(String mol, String options) {
		getSketchPanel().setMol(mol, options);
	}

	public void setMol(File file, String options) {
		getSketchPanel().setMol(file, options);
	}

	/**
	 * Returns the <code>MDocument</code> of the Molecule structure
	 * displayed in a given <code>MSketchPane</code>.
	 * @return The MDocument object of the molecule drawn in the <code>MSketchPane</code>,
	 * or <code>null</code> if no molecule is loaded.
	 * @see MDocument
	 */
	public MDocument getDocument() {
		Molecule mol = getSketchPanel().getMol();
		return mol != null ? mol.getDocument() : null;
	}

	/**
	 * Uploads an MDocument structure into a <code>MSketchPane</code>.
	 * @param document A valid MDocument object passed to the <code>MSketchPane</code> for display.
	 * @throws ClassCastException if the condition
     *            <code>(MDocument.getMainMoleculeGraph() instanceof Molecule)</code> is not true.
	 * @see #getDocument
	 * @see MDocument
	 */
	public void setDocument(MDocument document) {
		Molecule mol = null;
		// The cast throws ClassCastException when the main graph is not a Molecule. A null
		// document clears the pane.
		if (document != null) mol = (Molecule)document.getMainMoleculeGraph();
		setMol(mol);
	}

	/**
	 * Retrieves the selected portion of the Molecule structure
	 * displayed in a given <code>MSketchPane</code>.
	 * @return The Molecule object equivalent of the selected portion of
	 * the molecule drawn in the <code>MSketchPane</code>.
	 */
	public Molecule getSelection() {
		return getSketchPanel().getEditor().getMolSelection();
	}


	/**
	 * Returns an object being under the mouse pointer.
	 * @return the object pointed by the mouse.
	 */
	 public Object getObjectAtPointer() {
		return getSketchPanel().getObjectAtPointer();
	 }

	/**
	 * Retrieves the piece of the Molecule structure
	 * displayed in a given <code>MSketchPane</code> in the given format.
	 * @param format The <code>String</code> representation of the wanted export format. For more information
	 * 				 about accepted formats see the {@link beldetia.formats.MolExporter formats}
	 * 			     API documentation.
	 * @return The <code>String</code> representation of the piece,
	 * or <code>null</code> if a security restriction prevents the conversion.
	 */
	public String getPiece(String format) {
		try {
			return getSketchPanel().getPiece().toFormat(format);
		} catch (SecurityException e) {
			molPanel.getErrorDisplay().firewallError(e, null);
			return null;
		}
	}

	/**
	 * Inserts a given molecule into the MSketchPane.
	 * @param mol A valid molecule being represented as a MolImporter-readable string.
	 */
	public void setPiece(String mol) {
		// The 131072L flag value is passed to the loader unchanged. It differs from the 0L that
		// molLoaded receives in setMol.
		molPanel.startLoader(mol, null, 131072L, false);
	}

	/**
	 * Returns an image of the currently loaded molecule drawn in a <code>MSketchPane</code>
	 * using a given scale.
	 * @param scale The magnification of the image to be returned.
	 * @return The <code>Image</code> object representation of the drawn
	 *         molecule with an actual size and resolution proportional with the
	 *         given scale factor.
	 * @see #getImage(Dimension)
	 */
	public Image getImage(double scale) {
		return getSketchPanel().getCanvas().getImage(scale);
	}

	/**
	 * Returns an image of the currently loaded molecule drawn in a <code>MSketchPane</code>
	 * using a specified screen dimension.
	 * @param size The size of the image.
	 * @return The <code>Image</code> object representation of the drawn
	 *         molecule with the specified size.
	 * @see #getImage(double) 
	 */
	public Image getImage(Dimension size) {
		return getSketchPanel().getCanvas().getImage(size);
	}

	/**
	 * Returns the size of the currently loaded molecule's drawn
	 * dimension.
	 * @return An array of the width and height of the drawn
	 *         molecule.
	 * @see #getImage(Dimension)
	 */
	public double[] getBoundRectSize() {
		return getSketchPanel().getCanvas().getBoundRectSize();
	}

	/**
	 * Returns a default MSketchPane scale in pixels.
	 * @return The default MSketchPane scale.
	 */
	public static double getDefaultScale() { return 28.0; }

	/**
	 * Returns the <code>Scale</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#Scale
	 */
	public synchronized double getScale() {
		return getSketchPanel().getScale();
	}

	/**
	 * Sets the <code>Scale</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The double value indicating the new value of <code>Scale</code> property.
	 * @see SketchPanel#Scale
	 */
	public synchronized void setScale(double to) {
		getSketchPanel().setScale(to);
	}

	/**
	 * Returns the <code>Stickdst</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#Stickdst
	 */
	public double getStickdst() {
		return getSketchPanel().getStickdst();
	}

	/**
	 * Sets the <code>Stickdst</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The double value indicating the new value of <code>Stickdst</code> property.
	 * @see SketchPanel#Stickdst
	 */
	public void setStickdst(double to) {
		getSketchPanel().setStickdst(to);
	}

	/**
	 * Returns the <code>Mergedst</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#Mergedst
	 */
	public double getMergedst() {
		return getSketchPanel().getMergedst();
	}

	/**
	 * Sets the <code>Mergedst</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The double value indicating the new value of <code>Mergedst</code> property.
	 * @see SketchPanel#Mergedst
	 */
	public void setMergedst(double to) {
		getSketchPanel().setMergedst(to);
	}

	/**
	 * Returns the <code>Undo</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#Undo
	 */
	public int getUndo() {
		return getSketchPanel().getUndo();
	}

	/**
	 * Sets the <code>Undo</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The integer value indicating the new number of possible undo steps of a <code>MSketchPane</code>.
	 * @see SketchPanel#Undo
	 */
	public void setUndo(int to) {
		getSketchPanel().setUndo(to);
	}

	/**
	 * Returns the <code>ReactionSupport</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#ReactionSupport
	 */
	public boolean getReactionSupport() {
		return getSketchPanel().getReactionSupport();
	}

	/**
	 * Sets the <code>ReactionSupport</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The boolean value indicating the new value of <code>ReactionSupport</code> property.
	 * @see SketchPanel#ReactionSupport
	 */
	public void setReactionSupport(boolean to) {
		getSketchPanel().setReactionSupport(to);
	}

	/**
	 * Always returns <code>false</code>.
	 * @deprecated
	 */
	@Deprecated
	public boolean isReactionErrorVisible() {
		return false;
	}

	/**
	 * Has no effect.
	 * @param to ignored.
	 * @deprecated
	 */
	@Deprecated
	public synchronized void setReactionErrorVisible(boolean to) {
	}

	/**
	 * Returns the <code>~VisibleValenceError</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#VisibleValenceError
	 */
	public boolean isValenceErrorVisible() {
		return ((SketchPanel)molPanel).getUserSettings().isValenceErrorVisible();
	}

	/**
	 * Sets the <code>~VisibleValenceError</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The boolean value indicating the new value of <code>~VisibleValenceError</code> property.
	 * @see SketchPanel#VisibleValenceError
	 */
	public synchronized void setValenceErrorVisible(boolean to) {
		((SketchPanel)molPanel).setValenceErrorVisible(to);
	}

	/**
	 * Returns the <code>~BondDraggedAlong</code> property of a given <code>MSketchPane</code>.
	 * @see SketchPanel#BondDraggedAlong
	 */
	public boolean isBondDraggedAlong() {
		return getSketchPanel().getUserSettings().isBondDraggedAlong();
	}

	/**
	 * Sets the <code>~BondDraggedAlong</code> property of a given <code>MSketchPane</code> to the given value.
	 * @param to The boolean value indicating the new state of <code>~BondDraggedAlong</code> property.
	 * @see SketchPanel#BondDraggedAlong
	 */
	public void setBondDraggedAlong(boolean to) {
		getSketchPanel().setBondDraggedAlong(to);
	}

	/**
	 * Sets the sketch mode of a given <code>MSketchPane</code> to the given value.<br>
	 * If the given value does not represent any of the predefined <code>SM_XXX</code>
	 * values, the sketch mode the <code>MSketchPane</code> is in remains intact.
	 * @param to The sketch mode value the <code>MSketchPane</code> should be set to.
	 * @throws IllegalArgumentException if the lower bits of the parameter <code>to</code>
	 *             do not match any of the <code>SM_XXX</code> constants.
	 * @see SketchPanel#Activemode
	 */
	public void setSketchMode(int to) {
		SketchPanel sk = getSketchPanel();
		MolEditor ed = sk.getEditor();
		SketchMode sm = null;		
		// Bits 8 and up hold the atomic number for SM_ATOM or the bond type for SM_BOND, e.g.
		// 0x0602 >> 8 = 6 and 0x0602 & SM_MASK = SM_ATOM. This shift is fixed at 8, the same shift
		// getSketchMode uses, and not SM_FLAGS_OFF.
		int atno = (to >> 8);
		int mask = (to & SM_MASK);
		if (mask == SM_SELECT) sm = new RectangleSelectSM(ed);
		else if (mask == SM_SELECT_LASSO) sm = new LassoSelectSM(ed);
		else if (mask == SM_DELETE) sm = new RubberSM(ed);
		else if (mask == SM_ATOM) sm = new AtomSM(ed, new MolAtom(atno));
		else if (mask == SM_BOND) sm = new BondSM(ed, atno);
		else throw new IllegalArgumentException("invalid sketch mode " + mask);
		sk.setSketchMode(sm, false, false, false, true);
	}

	/**
	 * Returns the sketch mode of a given <code>MSketchPane</code>.
	 * @see SketchPanel#Activemode
	 * @return The sketch mode value the <code>MSketchPane</code> is currently in,
	 * or -1 if it is not one of the <code>SM_XXX</code> modes.
	 */
	public int getSketchMode() {
		SketchMode sm = getSketchPanel().getEditor().getSketchMode();
		if (sm != null) {
			if (sm instanceof LassoSelectSM) return SM_SELECT_LASSO;
			// The LassoSelectSM test has to come first. This branch also matches lasso mode,
			// because it tests for the base select class, and it would report SM_SELECT.
			if (sm instanceof AbstractSelectSM) return SM_SELECT;
			if (sm instanceof RubberSM) return SM_DELETE; 
			// The atomic number goes back into bits 8 and up, so setSketchMode(getSketchMode())
			// selects the same element again. For example, an AtomSM holding atom number 6 returns
			// 0x0602.
			if (sm instanceof AtomSM) return SM_ATOM | (((AtomSM)sm).getAtom().getAtno() << 8);
			if (sm instanceof BondSM) return SM_BOND | (((BondSM)sm).getType() << 8);
		}
		return -1;
	}

	/**
	 * For internal use. Should not be used by other method callers.
	 * @see #setSimpView(int)
	 */
	public int getSimpView() {
		// This maps the bond-dragged-along setting to an int: true gives 0 and false gives 1.
		return isBondDraggedAlong() ? 0 : 1;
	}

	/**
	 * For internal use. Should not be used by other method callers.
	 * @see #getSimpView()
	 */
	public void setSimpView(int to) {
		setBondDraggedAlong(to == 0);
	}

	/**
	 * For internal use. Should not be used by other method callers.
	 * @see #setMag(double)
	 */
	public double getMag() {
		return getScale();
	}

	/**
	 * For internal use. Should not be used by other method callers.
	 * @see #getMag()
	 */
	public synchronized void setMag(double to) {
		setScale(to);
	}

	private SketchPanel getSketchPanel() {
		return (SketchPanel)molPanel;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		mrvSerialize(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version int comes first in both stream layouts. Values 0 and 1 select the older
		// field-by-field layout, and 2 selects the MRV document with settings kept in its
		// properties.
		int version = in.readInt();
		if(version < 2) {
			readExternal0(in, version);
		} else {
			mrvDeserialize(in, version);
		}
	}

	private void readExternal0(ObjectInput in, int version) throws IOException, ClassNotFoundException {
		if(version > 1) {
			throw new IOException("Cannot deserialize MSketchPane with future version (" + version + ")");
		}
		super.readExternal(in);
		setScale(in.readDouble());
		setStickdst(in.readDouble());
		setMergedst(in.readDouble());
		// Only bit 0 of this int carries reaction support.
		setReactionSupport((in.readInt() & 1) != 0);
		setDocument(readDoc(in));
		// Version 1 streams add the painter's rotation transform after the document, and version 0
		// streams stop before it.
		if(version > 0) {
			MolPainter p = getSketchPanel().getCanvas().getPainter();
			CTransform3D ct = new CTransform3D();
			ct.readExternal(in);
			p.setRTransform(ct);
		}
	}

	private void mrvSerialize(ObjectOutput out) throws IOException {
		Molecule mol = getMol();
		// This fails with a NullPointerException when the pane holds no molecule, because getMol
		// returns null in that case.
		writeProperties(mol.getDocument().properties());
		// The write order matches what readExternal reads: the version int, then the molecule. The
		// settings travel inside the document properties, which are filled before the molecule is
		// written.
		out.writeInt(2);
		writeMol(out, mol);
	}

	private void mrvDeserialize(ObjectInput in, int version) throws IOException {
		if(version > 2) {
			throw new IOException("Cannot deserialize MSketchPane with future version (" + version + ")");
		}

		// The document is set on the pane before its properties are applied. readProperties then
		// adjusts scale and display on the loaded molecule.
		MDocument doc = readDoc(in);
		setDocument(doc);
		readProperties(doc.properties());
	}

    void writeProperties(MPropertyContainer mpc) {
		mpc.setString("beldetia.double.scale", Double.toString(getScale()));
        mpc.setString("beldetia.double.stickdst", Double.toString(getStickdst()));
        mpc.setString("beldetia.double.mergedst", Double.toString(getMergedst()));
        int flags = 0;
        if(getReactionSupport()) flags |= 1;
        mpc.setString("beldetia.int.reactionsupport", Integer.toString(flags));
        writeCommonProperties(mpc);

        // write CTransform3D
        mpc.setString("beldetia.string.ctransform3d", getSketchPanel().getCanvas().getPainter().getRTransformRef().toString());
    }
    
    private void writeCommonProperties(MPropertyContainer mpc) {
        UserSettings s = this.molPanel.getUserSettings();
		int flags = 0;
        if(arePopupMenusEnabled()) flags |= 1;
        if(isSetColoringEnabled()) flags |= 1 << 1;
        if(isAtomSymbolsVisible()) flags |= 1 << 2;
        if(isAtomNumbersVisible()) flags |= 1 << 3;
        if(isAtomMappingVisible()) flags |= 1 << 4;
        if(isGrinvVisible()) flags |= 1 << 5;
        // Bit layout, with the reader decoding the same positions: bit 0 popup menus, bit 1 set
        // coloring, bit 2 atom symbols, bit 3 atom numbers, bit 4 mapping, bit 5 grinv, bit 6
        // explicit H, bit 8 E/Z, bit 9 bond length, bit 10 bond dragged along, bit 11 valence
        // error, bit 13 valence error in view.
        if(getExplicitH()) flags |= 1 << 6;
        if(isEzVisible()) flags |= 1 << 8;
        if(isBondLengthVisible()) flags |= 1 << 9;
		if(s.isBondDraggedAlong()) flags |= 1 << 10;
		if(s.isValenceErrorVisible()) flags |= 1 << 11;
		if(s.isValenceErrorVisibleInView()) flags |= 1 << 13;
        mpc.setString("beldetia.int.flags", Integer.toString(flags));
        // The background colour is written, but readCommonProperties does not restore it.
        mpc.setString("beldetia.int.background", Integer.toString(getBackground().getRGB()));
        mpc.setString("beldetia.int.molbg", Integer.toString(getMolbg().getRGB()));
        mpc.setString("beldetia.int.sketchMolbg2d", Integer.toString(s.getSketchMolbg2d().getRGB()));
        mpc.setString("beldetia.int.sketchMolbg3d", Integer.toString(s.getSketchMolbg3d().getRGB()));
        mpc.setString("beldetia.int.viewMolbg2d", Integer.toString(s.getViewMolbg2d().getRGB()));
        mpc.setString("beldetia.int.viewMolbg3d", Integer.toString(s.getViewMolbg3d().getRGB()));
        mpc.setString("beldetia.int.cleanDim", Integer.toString(getCleanDim()));
        mpc.setString("beldetia.short.dispQuality", Integer.toString(getDispQuality()));
        int chSup = getChiralitySupport();
        // Any chirality value other than 1 or 2 is stored as 0, which keeps the index valid when
        // readCommonProperties reads it back.
        short i = (short)(chSup == 1 ? 1 : chSup == 2 ? 2 : 0);
        mpc.setString("beldetia.short.chiralitySupport", Integer.toString(i));
        mpc.setString("beldetia.long.invisibleSets", Long.toString(getInvisibleSets()));
        mpc.setString("beldetia.double.atomsize", Double.toString(getAtomsize()));
        mpc.setString("beldetia.double.bondSpacing", Double.toString(getBondSpacing()));
        mpc.setString("beldetia.double.wireThickness", Double.toString(getWireThickness()));
        mpc.setString("beldetia.double.stickThickness", Double.toString(getStickThickness()));
        mpc.setString("beldetia.double.ballRadius", Double.toString(getBallRadius()));
        mpc.setString("beldetia.double.sketchArrowHeadLength", Double.toString(s.getSketchArrowHeadLength()));
        mpc.setString("beldetia.double.sketchArrowHeadWidth", Double.toString(s.getSketchArrowHeadWidth()));
        mpc.setString("beldetia.double.sketchArrowTailLength", Double.toString(s.getSketchArrowTailLength()));
        mpc.setString("beldetia.double.sketchArrowTailWidth", Double.toString(s.getSketchArrowTailWidth()));
        mpc.setString("beldetia.string.colorScheme", this.molPanel.getColorScheme());
        mpc.setString("beldetia.string.sketchColorScheme", s.getSketchColorScheme());
        mpc.setString("beldetia.string.viewColorScheme", s.getViewColorScheme());
        mpc.setString("beldetia.string.rendering", this.molPanel.getRendering());
        mpc.setString("beldetia.string.sketchRendering2d", s.getSketchRendering2d());
        mpc.setString("beldetia.string.sketchRendering3d", s.getSketchRendering3d());
        mpc.setString("beldetia.string.viewRendering2d", s.getViewRendering2d());
        mpc.setString("beldetia.string.viewRendering3d", s.getViewRendering3d());
        mpc.setString("beldetia.string.navmode", this.molPanel.getNavmode());
        mpc.setString("beldetia.string.viewNavmode2d", s.getViewNavmode2d());
        mpc.setString("beldetia.string.viewNavmode3d", s.getViewNavmode3d());
        mpc.setString("beldetia.string.downWedge", getDownWedge());
        mpc.setString("beldetia.string.implicitH", this.molPanel.getImplicitH());
        mpc.setString("beldetia.string.sketchImplicitH", s.getSketchImplicitH());
        mpc.setString("beldetia.string.viewImplicitH", s.getViewImplicitH());
        mpc.setString("beldetia.string.anyBond", this.molPanel.getAnyBond());
        mpc.setString("beldetia.string.sketchAnyBond", s.getSketchAnyBond());
        mpc.setString("beldetia.string.viewAnyBond", s.getViewAnyBond());
        mpc.setString("beldetia.string.format", getFormat());
        mpc.setString("beldetia.string.clean2dOpts", s.getClean2dOpts());
        mpc.setString("beldetia.string.clean3dOpts", s.getClean3dOpts());
	}

	void readProperties(MPropertyContainer mpc) {
		// An empty container means no settings were saved, so nothing is changed, and that
		// includes the painter transform.
		if(mpc.size() == 0) return;
		String str;
		if((str = mpc.getString("beldetia.double.scale")) != null) setScale(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.stickdst")) != null) setStickdst(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.mergedst")) != null) setMergedst(Double.parseDouble(str));
		if((str = mpc.getString("beldetia.int.reactionsupport")) != null) {
			int flags = Integer.parseInt(str);
			setReactionSupport((flags & 1) != 0);
		}
        readCommonProperties(mpc);


		// read CTransform3D: one "[...]" matrix row per line
		CTransform3D t = new CTransform3D();
		// Entries that the stored string does not fill stay 0.0.
		double[][] matrix = new double[4][4];
        if((str = mpc.getString("beldetia.string.ctransform3d")) != null) {
			StringTokenizer st1 = new StringTokenizer(str, "\n");
			int rowIdx = 0;
			while(st1.hasMoreTokens()) {
				String line = st1.nextToken();
				// Only the text between the last '[' on a line and the first ']' after it is
				// parsed, so any row prefix is skipped. For example, "[[1.0, 0.0, 0.0, 0.0]"
				// yields "1.0, 0.0, 0.0, 0.0".
				line = line.substring(line.lastIndexOf('[') + 1, line.indexOf(']'));
				int colIdx = 0;
				// The delimiters are a comma and a space, so "1.0, 2.0" gives two tokens and no
				// empty ones. More than four values per row, or more than four rows, overflows the
				// 4x4 array with an ArrayIndexOutOfBoundsException.
				StringTokenizer st2 = new StringTokenizer(line, ", ");
				while(st2.hasMoreTokens()) {
					String val = st2.nextToken();
					matrix[rowIdx][colIdx++] = Double.parseDouble(val);
				}
				rowIdx++;
			}
			t.m00 = matrix[0][0];
			t.m01 = matrix[0][1];
			t.m02 = matrix[0][2];
			t.m03 = matrix[0][3];

			t.m10 = matrix[1][0];
			t.m11 = matrix[1][1];
			t.m12 = matrix[1][2];
			t.m13 = matrix[1][3];

			t.m20 = matrix[2][0];
			t.m21 = matrix[2][1];
			t.m22 = matrix[2][2];
			t.m23 = matrix[2][3];

			t.m30 = matrix[3][0];
			t.m31 = matrix[3][1];
			t.m32 = matrix[3][2];
			t.m33 = matrix[3][3];
		}
		// This always runs. When the property is absent, the painter still gets a fresh
		// CTransform3D, and any earlier rotation is replaced.
		getSketchPanel().getCanvas().getPainter().setRTransform(t);
	}
	
	private void readCommonProperties(MPropertyContainer mpc) {
        String str = null;
        UserSettings s = getUserSettings();
        int flags;
        if((str = mpc.getString("beldetia.int.flags")) != null) {
			// Bit 6, the explicit-H flag, is written by writeCommonProperties but is not read back
			// here. Bit 12 is not used in either direction.
			flags = Integer.parseInt(str);
			setPopupMenusEnabled((flags & 1) != 0);
			setSetColoringEnabled((flags & (1 << 1)) != 0);
			setAtomSymbolsVisible((flags & (1 << 2)) != 0);
			setAtomNumbersVisible((flags & (1 << 3)) != 0);
			setAtomMappingVisible((flags & (1 << 4)) != 0);
			setGrinvVisible((flags & (1 << 5)) != 0);
			setEzVisible((flags & (1 << 8)) != 0);
			setBondLengthVisible((flags & (1 << 9)) != 0);
			molPanel.setBondDraggedAlong((flags & (1 << 10)) != 0);
			molPanel.setValenceErrorVisible((flags & (1 << 11)) != 0);
			molPanel.setValenceErrorVisibleInView((flags & (1 << 13)) != 0);
		}
        if((str = mpc.getString("beldetia.int.molbg")) != null) molPanel.setMolbg(new Color(Integer.parseInt(str)));
        if((str = mpc.getString("beldetia.int.sketchMolbg2d")) != null) s.setSketchMolbg2d(new Color(Integer.parseInt(str)));
        if((str = mpc.getString("beldetia.int.sketchMolbg3d")) != null) s.setSketchMolbg3d(new Color(Integer.parseInt(str)));
        if((str = mpc.getString("beldetia.int.viewMolbg2d")) != null) s.setViewMolbg2d(new Color(Integer.parseInt(str)));
        if((str = mpc.getString("beldetia.int.viewMolbg3d")) != null) s.setViewMolbg3d(new Color(Integer.parseInt(str)));
        if((str = mpc.getString("beldetia.int.cleanDim")) != null) setCleanDim(Integer.parseInt(str));
        if((str = mpc.getString("beldetia.short.dispQuality")) != null) setDispQuality(Short.parseShort(str));
        if((str = mpc.getString("beldetia.short.chiralitySupport")) != null) {
			short chiral = Short.parseShort(str);
			// The stored value indexes this table directly, so only 0, 1 and 2 are accepted. Any
			// other value throws ArrayIndexOutOfBoundsException.
			setChiralitySupport(new int[] {0, 1, 2}[chiral]);
		}
        if((str = mpc.getString("beldetia.long.invisibleSets")) != null) setInvisibleSets(Long.parseLong(str));
		if((str = mpc.getString("beldetia.double.atomsize")) != null) setAtomsize(Double.parseDouble(str));
		if((str = mpc.getString("beldetia.double.bondSpacing")) != null) setBondSpacing(Double.parseDouble(str));
		if((str = mpc.getString("beldetia.double.wireThickness")) != null) setWireThickness(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.stickThickness")) != null) setStickThickness(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.ballRadius")) != null) setBallRadius(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.sketchArrowHeadLength")) != null) s.setSketchArrowHeadLength(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.sketchArrowHeadWidth")) != null) s.setSketchArrowHeadWidth(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.sketchArrowTailLength")) != null) s.setSketchArrowTailLength(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.double.sketchArrowTailWidth")) != null) s.setSketchArrowTailWidth(Double.parseDouble(str));
        if((str = mpc.getString("beldetia.string.colorScheme")) != null) this.molPanel.setColorScheme(str);
        if((str = mpc.getString("beldetia.string.sketchColorScheme")) != null) s.setSketchColorScheme(str);
        if((str = mpc.getString("beldetia.string.viewColorScheme")) != null) s.setViewColorScheme(str);
        if((str = mpc.getString("beldetia.string.rendering")) != null) this.molPanel.setRendering(str);
        if((str = mpc.getString("beldetia.string.sketchRendering2d")) != null) s.setSketchRendering2d(str);
        if((str = mpc.getString("beldetia.string.sketchRendering3d")) != null) s.setSketchRendering3d(str);
        if((str = mpc.getString("beldetia.string.viewRendering2d")) != null) s.setViewRendering2d(str);
        if((str = mpc.getString("beldetia.string.viewRendering3d")) != null) s.setViewRendering3d(str);
        if((str = mpc.getString("beldetia.string.navmode")) != null) this.molPanel.setNavmode(str);
        if((str = mpc.getString("beldetia.string.viewNavmode2d")) != null) s.setViewNavmode2d(str);
        if((str = mpc.getString("beldetia.string.viewNavmode3d")) != null) s.setViewNavmode3d(str);
        if((str = mpc.getString("beldetia.string.downWedge")) != null) setDownWedge(str);
        if((str = mpc.getString("beldetia.string.implicitH")) != null) this.molPanel.setImplicitH(str);
        if((str = mpc.getString("beldetia.string.sketchImplicitH")) != null) s.setSketchImplicitH(str);
		if((str = mpc.getString("beldetia.string.viewImplicitH")) != null) s.setViewImplicitH(str);
		if((str = mpc.getString("beldetia.string.anyBond")) != null) this.molPanel.setAnyBond(str);
        if((str = mpc.getString("beldetia.string.sketchAnyBond")) != null) s.setSketchAnyBond(str);
		if((str = mpc.getString("beldetia.string.viewAnyBond")) != null) s.setViewAnyBond(str);
		if((str = mpc.getString("beldetia.string.format")) != null) setFormat(str);
		if((str = mpc.getString("beldetia.string.clean2dOpts")) != null) s.setClean2dOpts(str);
		if((str = mpc.getString("beldetia.string.clean3dOpts")) != null) s.setClean3dOpts(str);
	}

    public String getMrvWithSettings() {
        MDocument doc = getDocument();
        // This writes the current settings into the live document's properties before export. It
        // throws NullPointerException when no molecule is loaded.
        writeProperties(doc.properties());
        // The window size is stored as GUI properties, which setMrvWithSettings reads back through
        // the importer's global properties.
        doc.setGUIPropertyContainer(getGUIProperties());
        return ((Molecule)doc.getMainMoleculeGraph()).toFormat("mrv");
    }

    public void setMrvWithSettings(String rep) {
        if(rep == null) return;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(rep.getBytes());
            MolImporter importer = new MolImporter(stream, "mrv");
            MDocument doc = importer.readDoc(null, null);
            // The window size is applied before the document is loaded, and the settings are read
            // last so they act on the new document.
            setGUIProperties(importer.getGlobalProperties());
            setDocument(doc);
            readProperties(doc.properties());
        } catch (IOException e) {
            // An import failure is only reported on stderr, and the pane keeps its previous
            // contents.
            System.err.println("MRV import is failed.");
        }
    }

    public boolean isCloseEnabled() {
        return ((SketchPanel)molPanel).isEnabled();
    }

    public void setCloseEnabled(boolean b) {
        ((SketchPanel)molPanel).setCloseEnabled(b);
    }

    private MPropertyContainer getGUIProperties() {
        MPropertyContainer mpc = new MPropertyContainer();
        // topLevelContainer is used here without a null check, unlike in setGUIProperties.
        Rectangle r = topLevelContainer.getBounds();
        MIntegerProp width = new MIntegerProp((int)r.getWidth());
        MIntegerProp height = new MIntegerProp((int)r.getHeight());
        mpc.set("windowwidth", width);
        mpc.set("windowheight", height);
        return mpc;
    }

    private void setGUIProperties(MPropertyContainer mpc) {
        if(mpc == null || mpc.size() <= 0) return;
        String wd, ht;
        Rectangle r = getBounds();
        int w = (int)r.getWidth();
        int h = (int)r.getHeight();
        // Missing width or height falls back to the pane's own current bounds.
        if((wd = mpc.getString("windowwidth")) != null) w = Integer.parseInt(wd);
        if((ht = mpc.getString("windowheight")) != null) h = Integer.parseInt(ht);
        Dimension d = new Dimension(w, h);
        if(topLevelContainer != null) {
            topLevelContainer.setSize(d);
            topLevelContainer.validate();
        }
    }

    public void undo() {
        ((SketchPanel)molPanel).undo();
    }

    public void redo() {
        ((SketchPanel)molPanel).redo();
    }

    public void setConfirmExit(boolean ce) {
        ((SketchPanel)molPanel).setConfirmExit(ce);
    }

    public boolean isConfirmExit() {
        return ((SketchPanel)molPanel).isConfirmExit();
    }

    public boolean isLoadedMolModified() {
        // An empty editor never counts as modified, even when its modified flag is set.
        return  getSketchPanel().getEditor().isModified() && !getSketchPanel().getEditor().isEmpty();
    }

    public void doPaste() {
		molPanel.doPaste();
	}

    public void clearHistory() {
		((SketchPanel)molPanel).clearHistory();
	}

    public CommonActions getCommonActions() {
		// The actions are created lazily on first use and reused after that.
		if (commonActions == null) {
			commonActions = new CommonActions(molPanel, new int[] {}, null);             
		}
		return commonActions;
	}


    private CommonActions commonActions;

}
