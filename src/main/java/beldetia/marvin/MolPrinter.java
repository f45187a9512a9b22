package beldetia.marvin;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * A <code>MolPrinter</code> instance is a printer of molecules.
 * A <code>MolPrinter</code> provides a container for a molecule
 * and the methods to print the molecule graphically.
 * <p>
 * It is possible to create a <code>MolPrinter:</code>
 * <ul>
 * <li> from a molecule,
 * <li> from a document.
 * </ul>
 * For an empty <code>MolPrinter</code>, a molecule has to be set.
 */

public class MolPrinter {
    private MolPainter painter;
    /**
     * The document is never left null: every constructor and setter falls back to an empty
     * RgMolecule document.
     */
    private MDocument document = new MDocument(new RgMolecule());

    /**
     * Creates an empty <code>MolPrinter</code> instance.
     */

    public MolPrinter() {
        this((MDocument) null);
    }

    public MolPrinter(MoleculeGraph mol) {
        // A graph already owned by a document is printed with that whole document; a loose graph
        // gets a new document wrapping it.
        this((mol != null) ? (mol.getDocument() != null ? mol.getDocument() : new MDocument(mol)) : null);
    }

    public MolPrinter(MDocument mdoc) {
        painter = new MolPainter(new MolPainterCommon());
        // Centralized painting is set before any bounds are computed, so the first setBoundsFor
        // already uses it.
        painter.setCentralized(true);
        if (mdoc == null) {
            document = new MDocument(new RgMolecule());
        } else {
            // The document is cloned so later edits by the caller, and initMol changes here, do
            // not touch each other.
            document = mdoc.cloneDocument();
            initMol();
            // Bounds are computed after initMol, because cleaning can give coordinates to a
            // molecule that had none.
            painter.setBoundsFor(document);
        }

    }

    /**
     * Returns the display option string.
     */

    public int getDispopts() {
        return painter.getCommon().getDispopts();
    }

    /**
     * Sets the display option string.
     */

    public void setDispopts(int dispoptions) {
        painter.getCommon().setDispopts(dispoptions);
        if (document != null) {
            // Display options can change the drawn size, so bounds are recomputed for every new
            // option value.
            painter.setBoundsFor(document);
        }
    }

    /**
     * Updates the display option parameter with a given update string.
     *
     * @param value the display update value
     * @param mask  the display mask marking the part of the display option parameter
     *              to update. Only the bits in the <code>mask</code> set to 1 can
     *              change in the update process.
     */

    public void setDispopts(int value, int mask) {
        // Only masked bits change; for example current 0x0F, value 0xF0, mask 0x30 gives 0x3F.
        int newvalue = (painter.getCommon().getDispopts() & ~mask) | (value & mask);
        setDispopts(newvalue);

    }

    /**
     * Returns the scaling factor set by the last call of <code>maxScale</code>.
     *
     * @return the numerical value of the scaling factor
     */

    public double getScale() {
        return painter.getScale();
    }

    /**
     * Sets the scaling factor.
     */
    public void setScale(double scale) {
        painter.setScale(scale);
    }

    /**
     * Finds the greatest scaling factor at which the molecule can be displayed
     * on the painting area defined by the <code>Rectangle</code>.
     * <p>
     * The painting area must be the same as the frame/clip area of the
     * <code>Graphics</code> object in the <code> paint</code> routine of the
     * <code> Component</code> used for the display of the <code>MolPrinter</code>
     * object.
     * <p>
     * At a given scaling value, the molecule can be displayed on the screen,
     * if the coordinates of every point of the mol points into the painting
     * area defined by the <code> Rectangle</code>,
     * that is the values of x and y satisfy the following conditions:
     * <br>
     * x &lt -rect.width &lt x&lt rect.width and
     * <br>
     * y &lt -rect.height &lt y&lt rect.height.
     * <p>
     * The <code>MolPrinter</code> stores the scaling factor found for further
     * use.
     */

    public double maxScale(Rectangle rect) {
        // Only the rectangle's size is used; its position matters in paint, where the graphics are
        // translated.
        return painter.maxScale(new Dimension(rect.width, rect.height));
    }


    /**
     * Computes the scaling factor based on the <code>Dimension</code> of the
     * destination area the molecule will be painted into.
     */

    public double maxScale(Dimension dim) {
        return painter.maxScale(dim);
    }

    /**
     * Returns the bounding <code>Rectangle</code> of the
     * <code> MolPrinter</code> at the scaling factor
     * <code>getScale()</code>.
     */

    public Rectangle getBoundingRectangle(MoleculeGraph[] mols) {
        return painter.getBoundsFor(mols, getScale());
    }

    public double getAtomsize() {
        return getAtomSize();
    }

    /**
     * Returns the absolute size of atom labels.
     *
     * @see #setAtomsize(double)
     * @see #getScale()
     */
    public double getAtomSize() {
        return painter.getAtomSize();
    }

    public synchronized void setAtomsize(double size) {
        setAtomSize(size);
    }

    /**
     * Sets the absolute size of atom labels.
     *
     * @see  #getAtomSize()
     * @see  #setScale(double)
     */
    public synchronized void setAtomSize(double size) {
        painter.setAtomSize(size);
    }

    /**
     * Returns the absolute bond spacing.
     *
     * @see #setBondSpacing(double)
     * @see #getScale()
     */

    public double getBondSpacing() {
        return painter.getCommon().getBondSpacing();
    }

    /**
     * Returns the absolute ball radius.
     *
     * @see #setBallRadius(double)
     * @see #getScale()
     */

    public double getBallRadius() {
        return painter.getCommon().getBallRadius();
    }

    /**
     * Sets the absolute ball radius.
     *
     * @see #getBallRadius()
     * @see #setScale(double)
     */

    public void setBallRadius(double size) {
        painter.getCommon().setBallRadius(size);
    }

    /**
     * Gets the absolute stick thickness.
     *
     * @see #setStickThickness(double)
     * @see #getScale()
     */

    public double getStickThickness() {
        return painter.getCommon().getStickThickness();
    }

    /**
     * Sets the absolute stick thickness.
     *
     * @see #getStickThickness()
     * @see #setScale(double)
     */

    public void setStickThickness(double size) {
        painter.getCommon().setStickThickness(size);
    }

    /**
     * Returns the absolute wire thickness.
     *
     * @see #setWireThickness(double)
     * @see #getScale()
     */

    public double getWireThickness() {
        return painter.getCommon().getWireThickness();
    }

    /**
     * Sets the absolute wire thickness.
     *
     * @see #getWireThickness()
     * @see #setScale(double)
     */

    public void setWireThickness(double size) {
        painter.getCommon().setWireThickness(size);
    }

    /**
     * Updates the absolute bond spacing.
     */

    public void setBondSpacing(double size) {
        painter.getCommon().setBondSpacing(size);
    }

    /**
     * Returns the implicit hydrogen display mode.
     */

    public String getImplicitH() {
        return painter.getCommon().getImplicitH();
    }

    /**
     * Sets the implicit hydrogen display mode.
     */

    public void setImplicitH(String mode) {
        painter.getCommon().setImplicitH(mode);
    }

    /**
     * Returns the color scheme.
     */

    public String getColorScheme() {
        return painter.getCommon().getColorScheme();
    }

    /**
     * Sets the color scheme.
     */

    public void setColorScheme(String scheme) {
        painter.getCommon().setColorScheme(scheme);
    }

    /**
     * Returns true if the color scheme affects atom set colorings as well.
     */

    public boolean isSetColoringEnabled() {
        return painter.getCommon().isSetColoringEnabled();
    }

    /**
     * Sets whether the color scheme affects atom set colorings as well.
     */

    public void setSetColoringEnabled(boolean isEnabled) {
        painter.getCommon().setSetColoringEnabled(isEnabled);
    }

    /**
     * Returns the display mode.
     */

    public String getRendering() {
        return painter.getCommon().getRendering();
    }

    /**
     * Sets the display mode.
     */

    public void setRendering(String mode) {
        painter.getCommon().setRendering(mode);
    }


    public Color getBackgroundColor() {
        return painter.getBackground();
    }

    public void setBackgroundColor(Color backgroundcolor) {
        painter.setBackground(backgroundcolor);
    }

    public boolean isAtomSymbolsVisible() {
        // Bit 0x400 of the display options holds the atom symbol visibility flag.
        return (getDispopts() & 0x400) != 0;
    }

    public void setAtomSymbolsVisible(boolean atomSymbolsVisible) {
        int newOpts = atomSymbolsVisible ? 0x400 : 0;
        // The flag bit is cleared first and then set as asked, leaving all other option bits
        // unchanged.
        setDispopts(getDispopts() & ~0x400 | newOpts);
    }

    /**
     * Same as <code>isExplicitHVisible()</code>.
     */

    public boolean getExplicitH() {
        return isExplicitHVisible();
    }

    /**
     * Same as <code>setExplicitHVisible(boolean)</code>.
     */

    public void setExplicitH(boolean explicitH) {
        setExplicitHVisible(explicitH);
    }

    public boolean isExplicitHVisible() {
        return painter.getCommon().isExplicitHVisible();
    }

    public void setExplicitHVisible(boolean explicitHVisible) {
        int newOpts = explicitHVisible ? 4 : 0;
        // Bit 4 holds the explicit hydrogen flag; the getter reads it through the common painter
        // settings instead.
        setDispopts(getDispopts() & ~4 | newOpts);
    }


    public int getChiralitySupport() {
        return painter.getCommon().getChiralitySupport();
    }

    /**
     * Sets how the chirality drawing options are treated during painting.
     *
     * @param action option for chirality drawing
     */
    public synchronized void setChiralitySupport(int action) {
        // The action occupies the two bits 14 and 15 (mask 0xc000); for example action 2 sets
        // 0x8000. Higher action bits are not masked and spill into other options.
        setDispopts(
                getDispopts() & ~0xc000
                        | action << 14);
    }

    /**
     * Same as <code>isEZLabelsVisible()</code>.
     */

    public boolean isEzVisible() {
        return isEZLabelsVisible();
    }

    /**
     * Same as <code>setEZLabelsVisible(boolean)</code>.
     */

    public void setEzVisible(boolean ezVisible) {
        setEZLabelsVisible(ezVisible);
    }

    public boolean isEZLabelsVisible() {
        // Bit 0x10000 holds the E/Z label visibility flag.
        return (getDispopts() & 0x10000) != 0;
    }

    public void setEZLabelsVisible(boolean ezVisible) {
        int newOpts = ezVisible ? 0x10000 : 0;
        setDispopts(getDispopts() & ~0x10000 | newOpts);
    }

    public boolean isLonePairsVisible() {
        return painter.getCommon().areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean visible) {
        painter.getCommon().setLonePairsVisible(visible);
    }

    public boolean isLonePairsAutoCalculated() {
        return painter.getCommon().areLonePairsAutoCalc();
    }

    public synchronized void setLonePairsAutoCalculated(boolean auto) {
        painter.getCommon().setLonePairsAutoCalc(auto);
    }

    public String getCarbonVisibility() {
        return painter.getCommon().getCarbonVisibility();
    }

    public void setCarbonVisibility(String mode) {
        painter.getCommon().setCarbonVisibility(mode);
    }

    public boolean isTransparent() {
        return painter.isTransparent();
    }

    public void setTransparent(boolean b) {
        painter.setTransparent(b);
    }

    public boolean isValenceErrorvisible() {
        return painter.getCommon().isValenceErrorVisible();
    }

    public void setValenceErrorVisible(boolean b) {
        painter.getCommon().setValenceErrorVisible(b);
        // Both flags are set together so valence and general error marks stay in step.
        painter.getCommon().setErrorVisible(b);
    }


    /**
     * Sets the <code>Molecule</code> contained in this <code>MolPrinter</code>
     * instance. All the properties of the <code>MolPrinter</code> are
     * re-calculated for the new <code>Molecule</code>.
     *
     * @param mol <code>Molecule</code> to be displayed
     */

    public void setMol(Molecule mol) {
        if (mol == null) {
            this.document = new MDocument(new RgMolecule());
        } else {
            if (mol.getDocument() != null) {
                // A molecule inside a document is printed with its whole document, cloned by
                // setDoc.
                setDoc(mol.getDocument());
            } else {
                // A loose molecule is cloned so that initMol's cleaning and contraction do not
                // change the caller's object.
                Molecule tmmol = mol.cloneMolecule();
                document = new MDocument(tmmol);
                initMol();
                painter.setBoundsFor(document);
            }

        }
    }

    public void setMolTemplate(Molecule mol) {
        setMol(mol);
        // This second bounds call replaces the bounds set by setMol, using the given molecule with
        // its flags.
        painter.setBoundsFor(mol, true, false);
    }

    /**
     * Sets content of this <code>MolPrinter</code> from a text. The format of
     * the text will be automatically recognised by the system.
     *
     * @param text content
     * @throws MolFormatException when automatic format detection fails or the
     *                            <code>Molecule</code> cannot be built from the text.
     */
    public void setMol(String text) throws MolFormatException {
        // The text is converted with the platform default charset before format detection.
        document = MolImporter.importDoc(text.getBytes());
        if (document == null) {
            this.document = new MDocument(new RgMolecule());
        }
        // A parsed molecule is always shown contracted, unlike initMol, which contracts only
        // molecules with S-groups.
        if (document.getMainMoleculeGraph() instanceof Molecule) {
            Molecule m = (Molecule) document.getMainMoleculeGraph();
            if (m != null) {
                if (!m.isGUIContracted()) {
                    m.setGUIContracted(true);
                }
            }
        }

        painter.setBoundsFor(document);
    }

    public void setDoc(MDocument mdoc) {
        if (mdoc == null) {
            document = new MDocument(new RgMolecule());
        } else {
            document = mdoc.cloneDocument();
            initMol();
            painter.setBoundsFor(document);
        }

    }

    private void initMol() {
        MoleculeGraph mol = document.getMainMoleculeGraph();
        if (mol instanceof Molecule && ((Molecule) mol).getSgroupCount() != 0) {
            ((Molecule) mol).setGUIContracted(true);
        }
        // molecules without coordinates get a 2D clean
        if (mol.getDim() == 0) {
            mol.clean(2, null);
        }
    }

    /**
     * Paints this <code>MolPrinter</code> to <code>g</code> into the
     * rectangle <code>r</code> at the scaling factor which came into the effect
     * by the last call of <code>maxScale</code>.

     * @param g the <code>Graphics</code> object which represents the
     * 				destinatio area for the molecule display
     * @param r the destination rectangle, this should be the same rectangle
     * 				this object was passed to the <code>maxScale</code> method
     */

    public void paint(Graphics g, Rectangle r) {
        // Graphics that are not Graphics2D are silently not painted.
        if (g instanceof Graphics2D) {
            paint((Graphics2D) g, r);
        }
    }

    public void paint(Graphics2D g, Rectangle r) {
        // Translation moves the origin to the rectangle corner; it is undone at the end so the
        // caller's graphics state is restored.
        g.translate(r.x, r.y);
        painter.setScreen(new Dimension(r.width, r.height));

        // set the graphics clip area
        if (g.getClip() == null) {
            // A clip is added only when none is set, and it is applied after translation, so it is
            // offset by r.x and r.y.
            g.setClip(r);
        }
        painter.paintDocument(g, document, null);

        g.translate(-r.x, -r.y);
    }

    public void paint(Graphics2D g2, Dimension size) {
        painter.setScreen(size);
        if (g2.getClip() == null) {
            g2.setClip(new Rectangle(0, 0, size.width, size.height));
        }
        painter.paintDocument(g2, document, null);
    }

    public double getBondWidth() {
        return getBondSpacing();
    }

    public void setBondWidth(double width) {
        setBondSpacing(width);
    }

    /**
     * Converts a molecular point into screen coordinates.
     * For atoms, this translates to the position of
     * the label origin. Atom positions can be transformed
     * by this method in order to determine the location
     * of atom labels, if they are visible. If explicit atoms
     * are not visible (e.g. a carbon with no valence error
     * in case of carbon hiding), the computation just
     * assumes that the atom will be visible albeit with
     * no symbol.
     * For bonds, produces the location of the middle
     * point of the bond, taking into account that double
     * an triple bonds may be offset.
     *
     * @param m molecular (3D) point in question, must not
     * belong to an attached molecule, i.e. the transformation
     * attribute must be identity
     * @param p screen point
     */
    public void molToScreenCoords(DPoint3 m, Point2D p) {
        // The point is copied because calcGP transforms its argument in place; the caller's point
        // stays unchanged.
        DPoint3 s = new DPoint3(m);
        painter.calcGP(s);
        p.setLocation(s.x, s.y);
    }

}
