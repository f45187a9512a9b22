package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.MPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints molecules, reactions and the graphics objects of documents with the display options
 * of a {@link MolPainterCommon}.
 * <p>
 * Coordinates: a molecule point p is first rotated by the rotation transform (getRTransform),
 * then the rotated bounds (set by setBoundsFor) are mapped to the screen with the scale
 * (pixels per coordinate unit): either centered on the screen (setCentralized(true)), or
 * with the upper left corner of the bounds (plus a margin) at the negated corner point: the
 * corner is the scroll offset of the view, so a larger corner moves the drawing up and left.
 * The y axis points up in molecule coordinates and down on the screen.
 */
public class MolPainter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Default scale: pixels per coordinate unit. */
    public static final double DEFAULT_SCALE = 28.0;
    /** Default atom label size relative to the coordinate unit. */
    public static final double DEFAULT_ATOM_SIZE = 0.4;
    /** Empty margin around the bounds, in coordinate units. */
    private static final double MARGIN = 0.8;
    /** The multipage sizes are given in this unit of the scale (1.54 = C-C bond length). */
    private static final double BOND_UNIT = 1.54;

    private final MolPainterCommon common;
    private Color background = Color.white;
    private transient ColorCollection colors;
    private boolean transparent = false;
    private double scale = DEFAULT_SCALE;
    private double atomSize = DEFAULT_ATOM_SIZE;
    private double printerScale = 1.0;

    private final CTransform3D rTransform = new CTransform3D();
    private final CTransform3D invRTransform = new CTransform3D();

    private double boundsX = 0, boundsY = 0, boundsRX = 0, boundsRY = 0;
    private boolean boundsSet = false;
    private Dimension screen = null;
    private boolean centralized = false;
    private final Point corner = new Point(0, 0);

    private transient Font labelFont = null;
    private transient double labelFontScale = -1;
    private transient GraphicsPresentationChooser graphicsChooser = null;

    /**
     * Creates a painter.
     * @param common the display options
     */
    public MolPainter(MolPainterCommon common) {
        this.common = common;
        setBackground(Color.white);
    }

    /**
     * Creates a painter with the given bounds: center and half extents in coordinate units.
     * @param common the display options
     * @param x      the x of the center of the bounds
     * @param y      the y of the center of the bounds
     * @param rx     half width of the bounds
     * @param ry     half height of the bounds
     */
    public MolPainter(MolPainterCommon common, double x, double y, double rx, double ry) {
        this(common);
        boundsX = x;
        boundsY = y;
        boundsRX = rx;
        boundsRY = ry;
    }

    // ------------------------------------------------------------ options

    public MolPainterCommon getCommon() {
        return common;
    }

    public ColorCollection getColors() {
        if (colors == null) {
            colors = new ColorCollection(background);
        }
        return colors;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c != null ? c : Color.white;
        colors = new ColorCollection(background);
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean b) {
        transparent = b;
    }

    public double getScale() {
        return scale;
    }

    /**
     * Sets the scale; -1 (any value not above 0) stands for "not set yet, fit the molecule", which
     * callers read back with getScale.
     */
    public void setScale(double s) {
        scale = s;
    }

    /**
     * Sets the scale of printing: the drawing is made at scale * printerScale.
     */
    public void setPrinterScale(double s) {
        printerScale = s;
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double s) {
        atomSize = s;
        labelFont = null;
    }

    /** Returns the line thickness in pixels. */
    public double getLineThickness() {
        double t = common.getWireThickness() * effScale();
        return Math.max(t, 1.0);
    }

    public int getLineThicknessAsInt() {
        return Math.max(1, (int) Math.round(getLineThickness()));
    }

    private double effScale() {
        return scale * printerScale;
    }

    /** Releases the cached fonts, so they are made again with the current options. */
    public void resetFonts() {
        labelFont = null;
        labelFontScale = -1;
    }

    /** Resets the rotation, the bounds and the fonts. */
    public void resetMolPainter() {
        setIdentityTransform();
        boundsSet = false;
        boundsX = boundsY = boundsRX = boundsRY = 0;
        resetFonts();
    }

    /**
     * Makes a font of the given style and size from the base font of the options.
     */
    public static Font makeFont(int style, int size, MolPainterCommon common) {
        return FontMaker.makeFont(style, size, common.getBaseFont());
    }

    private Font getLabelFont() {
        double s = effScale();
        if (labelFont == null || labelFontScale != s) {
            int size = (int) Math.max(4, Math.round(atomSize * s));
            labelFont = common.getBaseFont().deriveFont(Font.PLAIN, (float) size);
            labelFontScale = s;
        }
        return labelFont;
    }

    /** Returns the metrics of the atom label font. */
    public FontMetrics getNormalFontMetrics() {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            return g.getFontMetrics(getLabelFont());
        } finally {
            g.dispose();
        }
    }

    // ------------------------------------------------------------ transforms

    public CTransform3D getRTransformRef() {
        return rTransform;
    }

    public CTransform3D getRTransform() {
        return new CTransform3D(rTransform);
    }

    /**
     * Copies the rotation transform into t.
     * @return t
     */
    public CTransform3D getRTransform(CTransform3D t) {
        t.set(rTransform);
        return t;
    }

    public CTransform3D getInvRTransformRef() {
        return invRTransform;
    }

    public CTransform3D getInvRTransform() {
        return new CTransform3D(invRTransform);
    }

    /**
     * Copies the inverse rotation transform into t.
     * @return t
     */
    public CTransform3D getInvRTransform(CTransform3D t) {
        t.set(invRTransform);
        return t;
    }

    public void setRTransform(CTransform3D t) {
        rTransform.set(t);
        updateInverse();
    }

    public void setIdentityTransform() {
        rTransform.setIdentity();
        invRTransform.setIdentity();
    }

    /**
     * Rotates the view further.
     * @param t     the additional transform
     * @param first true to apply t before the current rotation, false to apply it after
     */
    public void transform(CTransform3D t, boolean first) {
        if (first) {
            rTransform.mul(t);
        } else {
            CTransform3D n = new CTransform3D(t);
            n.mul(rTransform);
            rTransform.set(n);
        }
        updateInverse();
    }

    private void updateInverse() {
        invRTransform.set(rTransform);
        invRTransform.invert();
    }

    /** Stores the rotation and the scale in the properties of the document. */
    public void storeRTransformInDocument(MDocument doc) {
        CTransform3D t = rTransform;
        double[] m = {t.m00, t.m01, t.m02, t.m03, t.m10, t.m11, t.m12, t.m13,
                      t.m20, t.m21, t.m22, t.m23, t.m30, t.m31, t.m32, t.m33};
        doc.properties().setObject("rotation", m);
        doc.properties().setObject("scale", Double.valueOf(scale));
    }

    /** Sets the rotation stored in the properties of the document, if there is one. */
    public void setRTransformFromDocument(MDocument doc) {
        Object o = doc.properties().getObject("rotation");
        double[] m = null;
        if (o instanceof double[]) {
            m = (double[]) o;
        } else if (o instanceof CTransform3D) {
            setRTransform((CTransform3D) o);
            return;
        }
        if (m == null || m.length != 16) {
            return;
        }
        CTransform3D t = new CTransform3D();
        t.m00 = m[0]; t.m01 = m[1]; t.m02 = m[2]; t.m03 = m[3];
        t.m10 = m[4]; t.m11 = m[5]; t.m12 = m[6]; t.m13 = m[7];
        t.m20 = m[8]; t.m21 = m[9]; t.m22 = m[10]; t.m23 = m[11];
        t.m30 = m[12]; t.m31 = m[13]; t.m32 = m[14]; t.m33 = m[15];
        setRTransform(t);
    }

    private double originX() {
        if (centralized && screen != null) {
            return screen.width / 2.0;
        }
        return -corner.x + (boundsRX + MARGIN) * effScale();
    }

    private double originY() {
        if (centralized && screen != null) {
            return screen.height / 2.0;
        }
        return -corner.y + (boundsRY + MARGIN) * effScale();
    }

    /**
     * Returns the transform from molecule coordinates to screen coordinates.
     */
    public CTransform3D getTransformMatrix() {
        double s = effScale();
        double ox = originX();
        double oy = originY();
        CTransform3D r = rTransform;
        CTransform3D t = new CTransform3D();
        t.m00 = s * r.m00; t.m01 = s * r.m01; t.m02 = s * r.m02; t.m03 = s * (r.m03 - boundsX) + ox;
        t.m10 = -s * r.m10; t.m11 = -s * r.m11; t.m12 = -s * r.m12; t.m13 = -s * (r.m13 - boundsY) + oy;
        t.m20 = s * r.m20; t.m21 = s * r.m21; t.m22 = s * r.m22; t.m23 = s * r.m23;
        t.m30 = 0; t.m31 = 0; t.m32 = 0; t.m33 = 1;
        return t;
    }

    /**
     * Transforms a molecule point to its screen point, in place.
     */
    public void calcGP(DPoint3 p) {
        DPoint3 q = gp(p.x, p.y, p.z);
        p.x = q.x;
        p.y = q.y;
        p.z = q.z;
    }

    /**
     * Computes the (rounded) screen point of a molecule point.
     */
    public Point calcGP(double x, double y, double z) {
        DPoint3 q = gp(x, y, z);
        return new Point((int) Math.round(q.x), (int) Math.round(q.y));
    }

    /**
     * Computes the screen point of a molecule point.
     */
    private DPoint3 gp(double x, double y, double z) {
        DPoint3 q = new DPoint3(x, y, z);
        rTransform.transform(q);
        double s = effScale();
        return new DPoint3((q.x - boundsX) * s + originX(), -(q.y - boundsY) * s + originY(), q.z * s);
    }

    /**
     * Computes the molecule point of a screen point (in the plane z = 0 of the rotated view).
     */
    public DPoint3 calcMolP(int x, int y) {
        double s = effScale();
        DPoint3 q = new DPoint3((x - originX()) / s + boundsX, -(y - originY()) / s + boundsY, 0);
        invRTransform.transform(q);
        return q;
    }

    // ------------------------------------------------------------ bounds and screen

    public void setScreen(Dimension d) {
        screen = d != null ? new Dimension(d) : null;
    }

    public void setCentralized(boolean b) {
        centralized = b;
    }

    public Point getCorner() {
        return new Point(corner);
    }

    public void setCorner(Point p) {
        corner.setLocation(p);
    }

    public boolean areBoundsSet() {
        return boundsSet;
    }

    /**
     * Sets the bounds directly: center and half extents in coordinate units.
     */
    public void setBoundsXYRR(int x, int y, int rx, int ry) {
        boundsX = x;
        boundsY = y;
        boundsRX = rx;
        boundsRY = ry;
        boundsSet = true;
    }

    /** Returns the screen rectangle of the bounds (with the margin) at the current scale. */
    public Rectangle getBounds() {
        double s = effScale();
        return new Rectangle(-corner.x, -corner.y, (int) Math.ceil(2 * (boundsRX + MARGIN) * s),
                (int) Math.ceil(2 * (boundsRY + MARGIN) * s));
    }

    /** Sets the bounds to the atoms and graphics objects of a document. */
    public void setBoundsFor(MDocument doc) {
        double[] b = emptyBounds();
        addDocBounds(doc, b);
        applyBounds(b);
    }

    /**
     * Sets the bounds to a molecule.
     * @param mol           the molecule
     * @param selectedOnly  true to use the selected atoms only (all atoms if none is selected)
     * @param withObjects   true to include the graphics objects of the molecule's document
     */
    public void setBoundsFor(Molecule mol, boolean selectedOnly, boolean withObjects) {
        double[] b = emptyBounds();
        addGraphBounds(mol, b, selectedOnly);
        if (b[0] > b[2] && selectedOnly) {
            addGraphBounds(mol, b, false);
        }
        if (withObjects && mol.getDocument() != null) {
            addObjectBounds(mol.getDocument(), b);
        }
        applyBounds(b);
    }

    /** Sets the bounds to a set of molecules. */
    public void setBoundsFor(MoleculeGraph[] mols) {
        double[] b = emptyBounds();
        for (int i = 0; i < mols.length; ++i) {
            if (mols[i] != null) {
                addGraphBounds(mols[i], b, false);
            }
        }
        applyBounds(b);
    }

    /**
     * Computes the bounding box of a molecule (with the points of the graphics objects of its
     * document) in molecule coordinates.
     * @param mol the molecule
     * @return minimum x, y, z followed by maximum x, y, z, or null if there is nothing to bound
     */
    public double[] preCalcBounds(Molecule mol) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                      -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            addPoint3(b, a.getX(), a.getY(), a.getZ());
        }
        MDocument doc = mol.getDocument();
        if (doc != null) {
            for (int i = 0; i < doc.getObjectCount(); ++i) {
                MObject o = doc.getObject(i);
                for (int j = 0; o != null && j < o.getPointCount(); ++j) {
                    MPoint p = o.getPoint(j);
                    if (p != null) {
                        DPoint3 q = p.getLocation();
                        addPoint3(b, q.x, q.y, q.z);
                    }
                }
            }
        }
        return b[0] <= b[3] ? b : null;
    }

    private static void addPoint3(double[] b, double x, double y, double z) {
        b[0] = Math.min(b[0], x);
        b[1] = Math.min(b[1], y);
        b[2] = Math.min(b[2], z);
        b[3] = Math.max(b[3], x);
        b[4] = Math.max(b[4], y);
        b[5] = Math.max(b[5], z);
    }

    /**
     * Screen points are computed from the molecule coordinates whenever they are painted (gp),
     * so none are kept to recalculate; the bounds are left alone, as they anchor the scrolled
     * view (setting them here moved the drawing under the pointer).
     */
    public void recalcScreenCoords(MoleculeGraph mol) {
    }

    /**
     * Returns the screen rectangle of a document at the given scale.
     */
    public Rectangle getBoundsFor(MDocument doc, double s) {
        double[] b = emptyBounds();
        addDocBounds(doc, b);
        return boundsRect(b, s);
    }

    /**
     * Returns the screen rectangle of molecules at the given scale.
     */
    public Rectangle getBoundsFor(MoleculeGraph[] mols, double s) {
        double[] b = emptyBounds();
        for (int i = 0; i < mols.length; ++i) {
            if (mols[i] != null) {
                addGraphBounds(mols[i], b, false);
            }
        }
        return boundsRect(b, s);
    }

    private Rectangle boundsRect(double[] b, double s) {
        if (b[0] > b[2]) {
            b[0] = b[1] = b[2] = b[3] = 0;
        }
        int w = (int) Math.ceil((b[2] - b[0] + 2 * MARGIN) * s);
        int h = (int) Math.ceil((b[3] - b[1] + 2 * MARGIN) * s);
        return new Rectangle(0, 0, w, h);
    }

    private static double[] emptyBounds() {
        return new double[] {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    }

    private void applyBounds(double[] b) {
        if (b[0] > b[2]) {
            boundsX = boundsY = boundsRX = boundsRY = 0;
        } else {
            boundsX = (b[0] + b[2]) / 2;
            boundsY = (b[1] + b[3]) / 2;
            boundsRX = (b[2] - b[0]) / 2;
            boundsRY = (b[3] - b[1]) / 2;
        }
        boundsSet = true;
    }

    private void addPoint(double[] b, DPoint3 q) {
        b[0] = Math.min(b[0], q.x);
        b[1] = Math.min(b[1], q.y);
        b[2] = Math.max(b[2], q.x);
        b[3] = Math.max(b[3], q.y);
    }

    /** Returns the reaction of a molecule: itself, or the root of an R-group molecule. */
    private static RxnMolecule reactionOf(MoleculeGraph mol) {
        if (mol instanceof RxnMolecule) {
            return (RxnMolecule) mol;
        }
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRoot() instanceof RxnMolecule) {
            return (RxnMolecule) ((RgMolecule) mol).getRoot();
        }
        return null;
    }

    private void addGraphBounds(MoleculeGraph mol, double[] b, boolean selectedOnly) {
        RxnMolecule rxn = selectedOnly ? null : reactionOf(mol);
        if (rxn != null && rxn.getAtomCount() + rxn.getGraphUnion().getAtomCount() > 0) {
            MObject arrow = rxn.getReactionArrow(true);
            for (int i = 0; arrow != null && i < arrow.getPointCount(); ++i) {
                DPoint3 q = arrow.getPoint(i).getLocation();
                rTransform.transform(q);
                addPoint(b, q);
            }
        }
        MoleculeGraph g = mol.getGraphUnion();
        DPoint3 q = new DPoint3();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            if (selectedOnly && !a.isSelected()) {
                continue;
            }
            q.x = a.getX();
            q.y = a.getY();
            q.z = a.getZ();
            rTransform.transform(q);
            addPoint(b, q);
        }
    }

    private void addObjectBounds(MDocument doc, double[] b) {
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject o = doc.getObject(i);
            if (o == null) {
                continue;
            }
            for (int j = 0; j < o.getPointCount(); ++j) {
                MPoint p = o.getPoint(j);
                if (p == null) {
                    continue;
                }
                DPoint3 q = p.getLocation();
                rTransform.transform(q);
                addPoint(b, q);
            }
        }
    }

    private void addDocBounds(MDocument doc, double[] b) {
        if (doc == null) {
            // an empty cell of the viewer has no document
            return;
        }
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        if (mol != null) {
            addGraphBounds(mol, b, false);
        }
        addObjectBounds(doc, b);
    }

    /**
     * Returns the largest scale at which the bounds (with the margin) fit in the given size.
     */
    public double maxScale(Dimension d) {
        double w = 2 * (boundsRX + MARGIN);
        double h = 2 * (boundsRY + MARGIN);
        double s = Math.min(d.width / w, d.height / h);
        return s > 0 ? s / printerScale : DEFAULT_SCALE;
    }

    /** Sets the scale that fits the bounds on the screen. */
    public void initZoom() {
        if (screen != null && screen.width > 0 && screen.height > 0) {
            setScale(maxScale(screen));
        }
    }

    /**
     * Fits the given fragments (or the selection) on the screen: sets the bounds and the scale,
     * and returns the screen rectangle of the fragments at the new scale.
     * @param fitSelection true if the graphs are the selection
     * @param graphs       the fragments
     * @param pagemode     0 for a normal document, otherwise the fragments are fit into the
     *                     current page size
     * @param size         the screen size
     * @return the screen rectangle of the fragments
     */
    public Rectangle fitFragment(boolean fitSelection, MoleculeGraph[] graphs, int pagemode, Dimension size) {
        setBoundsFor(graphs);
        setScale(maxScale(size));
        return getBounds();
    }

    // ------------------------------------------------------------ multipage

    private static double pagesWidth(PageSettings ps) {
        return ps.getWidth() * Math.max(1, ps.getColumnCount());
    }

    private static double pagesHeight(PageSettings ps) {
        return ps.getHeight() * Math.max(1, ps.getRowCount());
    }

    /** Returns the screen size of one page at the current scale. */
    public Dimension getMultipageCellBounds(PageSettings ps) {
        double s = effScale();
        return new Dimension((int) Math.round(ps.getWidth() * s), (int) Math.round(ps.getHeight() * s));
    }

    /** Returns the screen point of the upper left corner of the selected page. */
    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        int sel = Math.max(0, ps.getSelectedPage());
        int cols = Math.max(1, ps.getColumnCount());
        DPoint3 ul = ps.getUpperLeftPoint();
        double x = ul.x + (sel % cols) * ps.getWidth();
        double y = ul.y - (sel / cols) * ps.getHeight();
        return gp(x, y, 0);
    }

    /** Sets the bounds to the pages. */
    public void updateMultipage(PageSettings ps, Dimension size) {
        DPoint3 ul = ps.getUpperLeftPoint();
        double[] b = {ul.x, ul.y - pagesHeight(ps), ul.x + pagesWidth(ps), ul.y};
        applyBounds(b);
        setScreen(size);
    }

    /** Returns the size of all pages in the unit of the scale (1.54 units). */
    public Dimension calcMolMultipageRectangle(MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        return new Dimension((int) Math.ceil(pagesWidth(ps) * BOND_UNIT),
                (int) Math.ceil(pagesHeight(ps) * BOND_UNIT));
    }

    /**
     * Returns the size of the pages that contain the document's structures, in the unit of the
     * scale (1.54 units).
     */
    public Dimension calcMolMultipageBoundingRectangle(MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        double[] b = emptyBounds();
        addDocBounds(doc, b);
        if (b[0] > b[2]) {
            return new Dimension((int) Math.ceil(ps.getWidth() * BOND_UNIT), (int) Math.ceil(ps.getHeight() * BOND_UNIT));
        }
        DPoint3 ul = ps.getUpperLeftPoint();
        double w = ps.getWidth(), h = ps.getHeight();
        int c0 = (int) Math.floor((b[0] - ul.x) / w), c1 = (int) Math.floor((b[2] - ul.x) / w);
        int r0 = (int) Math.floor((ul.y - b[3]) / h), r1 = (int) Math.floor((ul.y - b[1]) / h);
        return new Dimension((int) Math.ceil((c1 - c0 + 1) * w * BOND_UNIT),
                (int) Math.ceil((r1 - r0 + 1) * h * BOND_UNIT));
    }

    /** Returns the scale at which one page is as high as the given size. */
    public double getHeightFitScale(Dimension d, MDocument doc) {
        return d.height / doc.getPageSettings().getHeight();
    }

    /** Returns the scale at which one page is as wide as the given size. */
    public double getWidthFitScale(Dimension d, MDocument doc) {
        return d.width / doc.getPageSettings().getWidth();
    }

    /** Paints the page frames and margins of a multipage document. */
    public void paintMultipage(Graphics2D g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        if (ps == null) {
            return;
        }
        DPoint3 ul = ps.getUpperLeftPoint();
        int cols = Math.max(1, ps.getColumnCount());
        int rows = Math.max(1, ps.getRowCount());
        Color old = g.getColor();
        Stroke os = g.getStroke();
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                double x = ul.x + c * ps.getWidth();
                double y = ul.y - r * ps.getHeight();
                DPoint3 p1 = gp(x, y, 0);
                DPoint3 p2 = gp(x + ps.getWidth(), y - ps.getHeight(), 0);
                g.setColor(getColors().getForeground());
                g.setStroke(new BasicStroke(1f));
                g.draw(new java.awt.geom.Rectangle2D.Double(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                        Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y)));
                DPoint3 m1 = gp(x + ps.getLeftMargin(), y - ps.getTopMargin(), 0);
                DPoint3 m2 = gp(x + ps.getWidth() - ps.getRightMargin(), y - ps.getHeight() + ps.getBottomMargin(), 0);
                g.setColor(common.getMultipageMarginColor());
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f));
                g.draw(new java.awt.geom.Rectangle2D.Double(Math.min(m1.x, m2.x), Math.min(m1.y, m2.y),
                        Math.abs(m2.x - m1.x), Math.abs(m2.y - m1.y)));
            }
        }
        g.setStroke(os);
        g.setColor(old);
    }

    /** Paints the page numbers above the pages of a multipage document. */
    public void paintMultipageHeader(Graphics2D g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        if (ps == null) {
            return;
        }
        DPoint3 ul = ps.getUpperLeftPoint();
        int cols = Math.max(1, ps.getColumnCount());
        int rows = Math.max(1, ps.getRowCount());
        g.setColor(common.getMultipageMarginColor());
        g.setFont(getLabelFont());
        FontMetrics fm = g.getFontMetrics();
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                DPoint3 p = gp(ul.x + c * ps.getWidth(), ul.y - r * ps.getHeight(), 0);
                String s = String.valueOf(r * cols + c + 1);
                g.drawString(s, (float) p.x + 2, (float) p.y + fm.getAscent() + 1);
            }
        }
    }

    /** Paints an information text at the bottom of the screen. */
    public void paintMultipageInfo(Graphics2D g, Dimension size, String info) {
        g.setColor(common.getMultipageMarginColor());
        g.setFont(common.getBaseFont());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(info, (size.width - fm.stringWidth(info)) / 2, size.height - fm.getDescent() - 2);
    }

    // ------------------------------------------------------------ painting

    private GraphicsPresentationChooser getChooser() {
        if (graphicsChooser == null) {
            graphicsChooser = new GraphicsPresentationChooser();
        }
        return graphicsChooser;
    }

    /**
     * Paints a document: its structures and graphics objects.
     * @param g   the graphics
     * @param doc the document
     * @param sel the selection document, may be null
     */
    public void paintDocument(Graphics2D g, MDocument doc, MSelectionDocument sel) {
        common.setAntialiasing(g, true);
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        if (mol != null) {
            paintMoleculeGraph(g, mol, doc);
        }
        CTransform3D t = getTransformMatrix();
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject o = doc.getObject(i);
            if (o == null || o instanceof beldetia.struc.graphics.MChemicalStruct) {
                continue;
            }
            paintObject(g, o, t, doc);
        }
    }

    private void paintObject(Graphics2D g, MObject o, CTransform3D t, MDocument doc) {
        GraphicsPainter gp = getChooser().getGraphicsPainter(o.getClass());
        if (gp == null) {
            return;
        }
        Color c = getColors().getForeground();
        Color hl = doc != null && doc.isHighlighted(o) ? getColors().getHighlightColor() : null;
        gp.paint(o, g, t, 0, c, getColors().getSelectionColor(), hl);
    }

    /** Paints a molecule, with the graphics objects of its document. */
    public void paintMolecule(Graphics2D g, Molecule mol) {
        MDocument doc = mol.getDocument();
        if (doc != null && doc.getMainMoleculeGraph() == mol) {
            paintDocument(g, doc, null);
        } else {
            common.setAntialiasing(g, true);
            paintMoleculeGraph(g, mol, doc);
        }
    }

    /** Paints a molecule graph. */
    public void paintMolecule(Graphics2D g, MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            paintMolecule(g, (Molecule) mol);
        } else {
            common.setAntialiasing(g, true);
            paintMoleculeGraph(g, mol, mol.getDocument());
        }
    }

    private void paintMoleculeGraph(Graphics2D g, MoleculeGraph mol, MDocument doc) {
        MoleculeGraph union = mol.getGraphUnion();
        AtomLabeller labeller = new AtomLabeller(common);
        labeller.setMol(mol);
        Font font = getLabelFont();
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics(font);
        LinePainter lp = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());
        int n = union.getAtomCount();
        DPoint3[] gp = new DPoint3[n];
        double[] labelRadius = new double[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = union.getAtom(i);
            gp[i] = gp(a.getX(), a.getY(), a.getZ());
            if (common.isAtomVisible(a) && labeller.isSymbolVisible(a)) {
                labelRadius[i] = 0.6 * fm.getAscent();
            }
        }
        for (int i = 0; i < union.getBondCount(); ++i) {
            MolBond b = union.getBond(i);
            if (!common.isBondVisible(b)) {
                continue;
            }
            int i1 = union.indexOf(b.getAtom1());
            int i2 = union.indexOf(b.getAtom2());
            if (i1 < 0 || i2 < 0) {
                continue;
            }
            paintBond(g, union, b, gp[i1], gp[i2], labelRadius[i1], labelRadius[i2], doc);
        }
        for (int i = 0; i < n; ++i) {
            MolAtom a = union.getAtom(i);
            if (common.isAtomVisible(a)) {
                paintAtom(g, a, i, gp[i], labeller, fm, doc);
            }
        }
        if (mol instanceof Molecule) {
            paintSgroups(g, (Molecule) mol, fm, doc);
        }
        if (mol instanceof RgMolecule) {
            Molecule root = ((RgMolecule) mol).getRoot();
            if (root != null && root != mol) {
                paintSgroups(g, root, fm, doc);
            }
        }
        RxnMolecule rxn = reactionOf(mol);
        if (rxn != null) {
            paintReaction(g, rxn, fm, doc);
        }
        if (mol instanceof RgMolecule) {
            paintRgroupDefinitions(g, (RgMolecule) mol, fm);
        }
    }

    private Color bondColor(MolBond b, MDocument doc) {
        if (b.getAtom1().isSelected() && b.getAtom2().isSelected()) {
            return getColors().getSelectionColor();
        }
        if (common.isSetColoringEnabled() && b.getSetSeq() != 0) {
            Color c = common.getBondSetColor(b.getSetSeq(), doc, getColors());
            if (c != null) {
                return c;
            }
        }
        return getColors().getForeground();
    }

    private void paintBond(Graphics2D g, MoleculeGraph mol, MolBond b, DPoint3 p1, DPoint3 p2,
                           double r1, double r2, MDocument doc) {
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-6) {
            return;
        }
        double ux = dx / len, uy = dy / len;
        if (r1 + r2 >= len) {
            return;
        }
        double x1 = p1.x + ux * r1, y1 = p1.y + uy * r1;
        double x2 = p2.x - ux * r2, y2 = p2.y - uy * r2;
        double th = getLineThickness();
        g.setColor(bondColor(b, doc));
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke((float) th, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int type = b.getType();
        int stereo = b.getFlags() & MolBond.STEREO1_MASK;
        double off = common.getBondSpacing() * effScale();
        double nx = -uy, ny = ux;
        if (type == 1 && stereo == MolBond.WAVY) {
            wavy(g, x1, y1, x2, y2, nx, ny, off * 0.5);
        } else if (type == 1 && stereo == MolBond.UP) {
            paintWedge(g, x1, y1, x2, y2, nx, ny, off * 0.75, true);
        } else if (type == 1 && stereo == MolBond.DOWN) {
            paintWedge(g, x1, y1, x2, y2, nx, ny, off * 0.75, false);
        } else if (type == 2) {
            int side = doubleBondSide(mol, b);
            if (side == 0 || r1 > 0 && r2 > 0) {
                line(g, x1 + nx * off / 2, y1 + ny * off / 2, x2 + nx * off / 2, y2 + ny * off / 2);
                line(g, x1 - nx * off / 2, y1 - ny * off / 2, x2 - nx * off / 2, y2 - ny * off / 2);
            } else {
                line(g, x1, y1, x2, y2);
                double sh = 0.15 * len;
                double sx1 = r1 > 0 ? x1 : x1 + ux * sh, sy1 = r1 > 0 ? y1 : y1 + uy * sh;
                double sx2 = r2 > 0 ? x2 : x2 - ux * sh, sy2 = r2 > 0 ? y2 : y2 - uy * sh;
                line(g, sx1 + side * nx * off, sy1 + side * ny * off, sx2 + side * nx * off, sy2 + side * ny * off);
            }
        } else if (type == 3) {
            line(g, x1, y1, x2, y2);
            line(g, x1 + nx * off, y1 + ny * off, x2 + nx * off, y2 + ny * off);
            line(g, x1 - nx * off, y1 - ny * off, x2 - nx * off, y2 - ny * off);
        } else if (type == 4) {
            line(g, x1, y1, x2, y2);
            int side = doubleBondSide(mol, b);
            if (side == 0) {
                side = 1;
            }
            Stroke s = g.getStroke();
            g.setStroke(new BasicStroke((float) th, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                    new float[] {(float) (3 * th), (float) (3 * th)}, 0f));
            double sh = 0.15 * len;
            line(g, x1 + ux * sh + side * nx * off, y1 + uy * sh + side * ny * off,
                    x2 - ux * sh + side * nx * off, y2 - uy * sh + side * ny * off);
            g.setStroke(s);
        } else if (type == 1) {
            if (b.isBold()) {
                g.setStroke(new BasicStroke((float) (3 * th), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            }
            line(g, x1, y1, x2, y2);
        } else if (type == MolBond.ANY && "solid".equals(common.getAnyBond())) {
            line(g, x1, y1, x2, y2);
        } else if (type == MolBond.COORDINATE) {
            // coordinate bond: an arrow from the donor (first atom) to the acceptor
            line(g, x1, y1, x2, y2);
            double ah = 2.5 * off, aw = off * 0.6;
            GeneralPath head = new GeneralPath();
            head.moveTo((float) x2, (float) y2);
            head.lineTo((float) (x2 - ux * ah + nx * aw), (float) (y2 - uy * ah + ny * aw));
            head.lineTo((float) (x2 - ux * ah - nx * aw), (float) (y2 - uy * ah - ny * aw));
            head.closePath();
            g.fill(head);
        } else {
            // query bonds: dashed; "single or double" and "single or aromatic" get a solid line too
            Stroke dashed = new BasicStroke((float) th, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                    new float[] {(float) (4 * th), (float) (3 * th)}, 0f);
            if (type == MolBond.SINGLE_OR_DOUBLE || type == MolBond.SINGLE_OR_AROMATIC) {
                line(g, x1 + nx * off / 2, y1 + ny * off / 2, x2 + nx * off / 2, y2 + ny * off / 2);
                g.setStroke(dashed);
                line(g, x1 - nx * off / 2, y1 - ny * off / 2, x2 - nx * off / 2, y2 - ny * off / 2);
            } else if (type == MolBond.DOUBLE_OR_AROMATIC) {
                g.setStroke(dashed);
                line(g, x1 + nx * off / 2, y1 + ny * off / 2, x2 + nx * off / 2, y2 + ny * off / 2);
                line(g, x1 - nx * off / 2, y1 - ny * off / 2, x2 - nx * off / 2, y2 - ny * off / 2);
            } else {
                g.setStroke(dashed);
                line(g, x1, y1, x2, y2);
            }
        }
        g.setStroke(old);
    }

    /** Draws a wavy line (a bond of unknown stereo). */
    private void wavy(Graphics2D g, double x1, double y1, double x2, double y2, double nx, double ny, double amp) {
        double len = Math.hypot(x2 - x1, y2 - y1);
        int waves = Math.max(2, (int) Math.round(len / (2 * amp + 1)));
        GeneralPath p = new GeneralPath();
        p.moveTo((float) x1, (float) y1);
        for (int i = 0; i < waves; ++i) {
            double f0 = (double) i / waves, f1 = (i + 0.5) / waves, f2 = (i + 1.0) / waves;
            double sgn = (i % 2 == 0) ? 1 : -1;
            double cx = x1 + (x2 - x1) * f1 + sgn * nx * amp * 2, cy = y1 + (y2 - y1) * f1 + sgn * ny * amp * 2;
            p.quadTo((float) cx, (float) cy, (float) (x1 + (x2 - x1) * f2), (float) (y1 + (y2 - y1) * f2));
        }
        g.draw(p);
    }

    private static void line(Graphics2D g, double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    private void paintWedge(Graphics2D g, double x1, double y1, double x2, double y2,
                            double nx, double ny, double w, boolean up) {
        if (up) {
            GeneralPath p = new GeneralPath();
            p.moveTo((float) x1, (float) y1);
            p.lineTo((float) (x2 + nx * w), (float) (y2 + ny * w));
            p.lineTo((float) (x2 - nx * w), (float) (y2 - ny * w));
            p.closePath();
            g.fill(p);
        } else {
            double len = Math.hypot(x2 - x1, y2 - y1);
            int k = Math.max(3, (int) (len / (2.5 * getLineThickness() + 1)));
            Stroke s = g.getStroke();
            g.setStroke(new BasicStroke((float) Math.max(1, getLineThickness() * 0.7)));
            for (int i = 0; i <= k; ++i) {
                double f = (double) i / k;
                double cx = x1 + (x2 - x1) * f, cy = y1 + (y2 - y1) * f;
                line(g, cx + nx * w * f, cy + ny * w * f, cx - nx * w * f, cy - ny * w * f);
            }
            g.setStroke(s);
        }
    }

    /**
     * Returns the side of the second line of a double bond: +1 or -1 in the direction of the
     * (screen) normal, or 0 for a symmetric double bond (terminal or without substituents).
     */
    private int doubleBondSide(MoleculeGraph mol, MolBond b) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        DPoint3 p1 = gp(a1.getX(), a1.getY(), a1.getZ());
        DPoint3 p2 = gp(a2.getX(), a2.getY(), a2.getZ());
        double nx = -(p2.y - p1.y), ny = p2.x - p1.x;
        double sum = 0;
        int count = 0;
        for (int k = 0; k < 2; ++k) {
            MolAtom a = k == 0 ? a1 : a2;
            for (int i = 0; i < a.getBondCount(); ++i) {
                MolBond o = a.getBond(i);
                if (o == b) {
                    continue;
                }
                MolAtom x = o.getAtom1() == a ? o.getAtom2() : o.getAtom1();
                DPoint3 px = gp(x.getX(), x.getY(), x.getZ());
                double d = (px.x - p1.x) * nx + (px.y - p1.y) * ny;
                sum += Math.signum(d);
                ++count;
            }
        }
        if (count == 0 || (a1.getBondCount() == 1 || a2.getBondCount() == 1) && sum == 0) {
            return 0;
        }
        return sum >= 0 ? 1 : -1;
    }

    private void paintAtom(Graphics2D g, MolAtom a, int idx, DPoint3 p, AtomLabeller labeller,
                           FontMetrics fm, MDocument doc) {
        Color fg = a.isSelected() ? getColors().getSelectionColor() : getColor(a, doc);
        boolean symbol = labeller.isSymbolVisible(a);
        Font font = fm.getFont();
        Font small = font.deriveFont(font.getSize2D() * 0.7f);
        FontMetrics sfm = g.getFontMetrics(small);
        double x = p.x, y = p.y;
        double right = x, top = y;
        if (symbol) {
            String sym = labeller.getSymbol(a);
            int w = fm.stringWidth(sym);
            double bx = x - w / 2.0;
            double by = y + (fm.getAscent() - fm.getDescent()) / 2.0;
            if (!transparent) {
                g.setColor(background);
                g.fill(new Ellipse2D.Double(x - 0.6 * fm.getAscent(), y - 0.6 * fm.getAscent(),
                        1.2 * fm.getAscent(), 1.2 * fm.getAscent()));
            }
            g.setColor(fg);
            g.setFont(font);
            g.drawString(sym, (float) bx, (float) by);
            right = bx + w;
            top = by - fm.getAscent();
            if (a.getMassno() != 0) {
                String m = String.valueOf(a.getMassno());
                g.setFont(small);
                g.drawString(m, (float) (bx - sfm.stringWidth(m)), (float) (top + sfm.getAscent()));
            }
            int h = labeller.getShownHcount(a);
            if (h > 0) {
                g.setFont(font);
                boolean left = hOnLeft(a);
                String hs = "H";
                int hw = fm.stringWidth(hs);
                String hc = h > 1 ? String.valueOf(h) : "";
                int hcw = sfm.stringWidth(hc);
                double hx = left ? bx - hw - hcw : right;
                g.drawString(hs, (float) hx, (float) by);
                if (h > 1) {
                    g.setFont(small);
                    g.drawString(hc, (float) (hx + hw), (float) (by + sfm.getAscent() / 2.0));
                }
                if (!left) {
                    right = hx + hw + hcw;
                }
            }
            String ch = labeller.getChargeLabel(a);
            if (ch.length() > 0) {
                g.setFont(small);
                g.drawString(ch, (float) right, (float) (top + sfm.getAscent() * 0.8));
            }
            g.setFont(font);
            if (common.areLonePairsVisible()) {
                paintLonePairs(g, a, p, fm, h > 0 ? (hOnLeft(a) ? 2 : 0) : -1);
            }
        } else {
            String ch = labeller.getChargeLabel(a);
            if (ch.length() > 0) {
                g.setColor(fg);
                g.setFont(small);
                g.drawString(ch, (float) (x + 2), (float) (y - 2));
                g.setFont(font);
            }
        }
        int dots = a.getRadical() != 0 ? Math.max(1, a.getRadicalCount()) : 0;
        if (dots > 0) {
            g.setColor(fg);
            double d = Math.max(2, getLineThickness() * 1.5);
            double cy = top - d;
            for (int i = 0; i < dots; ++i) {
                g.fill(new Ellipse2D.Double(x - dots * d + 2 * i * d, cy - d / 2, d, d));
            }
        }
        String extra = labeller.getExtraLabel(a, idx);
        if (extra != null) {
            g.setColor(getColors().getExtraLabelColor());
            g.setFont(small);
            g.drawString(extra, (float) (x + 0.5 * fm.getAscent()), (float) (y + 0.5 * fm.getAscent() + sfm.getAscent()));
            g.setFont(font);
        }
    }

    /**
     * Paints the lone pairs of a labelled atom as pairs of dots around the label, on the sides
     * (right, up, left, down) that no bond and no hydrogen label takes.
     * @param hside the side of the hydrogens (0 right, 2 left), -1 if none
     */
    private void paintLonePairs(Graphics2D g, MolAtom a, DPoint3 p, FontMetrics fm, int hside) {
        int n;
        if (common.areLonePairsAutoCalc()) {
            n = a.getLonePairCount();
        } else {
            MoleculeGraph parent = a.getParent();
            int i = parent != null ? parent.indexOf(a) : -1;
            n = i >= 0 ? parent.getExplicitLonePairCount(i) : 0;
        }
        if (n <= 0) {
            return;
        }
        // screen directions of the bonds
        double[] angles = new double[a.getBondCount()];
        for (int i = 0; i < angles.length; ++i) {
            MolAtom o = a.getBond(i).getOtherAtom(a);
            DPoint3 q = gp(o.getX(), o.getY(), o.getZ());
            angles[i] = Math.atan2(q.y - p.y, q.x - p.x);
        }
        double r = 0.75 * fm.getAscent();
        double d = Math.max(1.5, getLineThickness() * 1.2);
        double gap = 0.25 * fm.getAscent();
        int painted = 0;
        for (int pass = 0; pass < 2 && painted < n; ++pass) {
            for (int side = 0; side < 4 && painted < n; ++side) {
                double phi = -side * Math.PI / 2; // right, up, left, down on the screen
                boolean free = side != hside;
                for (int i = 0; i < angles.length && free; ++i) {
                    double diff = Math.abs(Math.IEEEremainder(angles[i] - phi, 2 * Math.PI));
                    free = diff >= Math.PI / 4;
                }
                // the second pass puts the pairs that found no free side on any side left
                if (free == (pass == 0)) {
                    double cx = p.x + r * Math.cos(phi), cy = p.y + r * Math.sin(phi);
                    double tx = -Math.sin(phi) * gap, ty = Math.cos(phi) * gap;
                    g.fill(new Ellipse2D.Double(cx + tx - d / 2, cy + ty - d / 2, d, d));
                    g.fill(new Ellipse2D.Double(cx - tx - d / 2, cy - ty - d / 2, d, d));
                    ++painted;
                }
            }
        }
    }

    /** Tells whether the hydrogens of the atom label go to the left of the symbol. */
    private boolean hOnLeft(MolAtom a) {
        if (a.getBondCount() == 0) {
            return false;
        }
        double sx = 0;
        DPoint3 p = gp(a.getX(), a.getY(), a.getZ());
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond b = a.getBond(i);
            MolAtom o = b.getAtom1() == a ? b.getAtom2() : b.getAtom1();
            sx += gp(o.getX(), o.getY(), o.getZ()).x - p.x;
        }
        return sx > 0.1;
    }

    private void paintSgroups(Graphics2D g, Molecule mol, FontMetrics fm, MDocument doc) {
        CTransform3D t = getTransformMatrix();
        Font small = fm.getFont().deriveFont(fm.getFont().getSize2D() * 0.8f);
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            List<MObject> br = sg.getBrackets();
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, minX = Double.MAX_VALUE;
            if ((br == null || br.isEmpty()) && sg.isBracketVisible()
                    && !(sg instanceof SuperatomSgroup) && sg.getAtomCount() > 0) {
                double[] ext = paintComputedBrackets(g, sg);
                if (ext != null) {
                    maxX = ext[0];
                    maxY = ext[1];
                    minX = ext[2];
                }
            }
            if (br != null) {
                for (int j = 0; j < br.size(); ++j) {
                    MObject o = br.get(j);
                    paintObject(g, o, t, doc);
                    for (int k = 0; k < o.getPointCount(); ++k) {
                        DPoint3 q = o.getPoint(k).getLocation(t);
                        maxX = Math.max(maxX, q.x);
                        maxY = Math.max(maxY, q.y);
                        minX = Math.min(minX, q.x);
                    }
                }
            }
            g.setColor(getColors().getForeground());
            g.setFont(small);
            String sub = sg.getSubscript();
            if (sub != null && sub.length() > 0 && maxX > -Double.MAX_VALUE) {
                g.drawString(sub, (float) (maxX + 2), (float) (maxY + g.getFontMetrics().getAscent() / 2.0));
            }
            String sup = sg.getSuperscript();
            if (sup != null && sup.length() > 0 && maxX > -Double.MAX_VALUE && br != null) {
                double minY = Double.MAX_VALUE;
                for (int j = 0; j < br.size(); ++j) {
                    MObject o = br.get(j);
                    for (int k = 0; k < o.getPointCount(); ++k) {
                        minY = Math.min(minY, o.getPoint(k).getLocation(t).y);
                    }
                }
                g.drawString(sup, (float) (maxX + 2), (float) minY);
            }
            if (sg instanceof DataSgroup) {
                paintDataLabel(g, mol, (DataSgroup) sg, small);
            }
            g.setFont(fm.getFont());
        }
    }

    /**
     * Paints the brackets of an S-group that has no bracket objects: around the crossing bonds
     * of a repeating unit, or around the atoms.
     * @return the largest x, the largest y and the smallest x of the brackets on the screen
     */
    private double[] paintComputedBrackets(Graphics2D g, Sgroup sg) {
        double[][] c = sg instanceof RepeatingUnitSgroup
                ? DrawingUtil.getSimpleBracketCoords((RepeatingUnitSgroup) sg)
                : DrawingUtil.getBracketCoords(sg);
        if (c == null) {
            return null;
        }
        double cx = 0, cy = 0;
        for (int i = 0; i < sg.getAtomCount(); ++i) {
            DPoint3 q = gp(sg.getAtom(i).getX(), sg.getAtom(i).getY(), sg.getAtom(i).getZ());
            cx += q.x;
            cy += q.y;
        }
        cx /= sg.getAtomCount();
        cy /= sg.getAtomCount();
        double[] ext = {-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE};
        g.setColor(getColors().getForeground());
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke((float) getLineThickness(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        double hook = 0.15 * effScale();
        for (int i = 0; i < c.length; ++i) {
            if (c[i] == null || c[i].length < 6) {
                continue;
            }
            DPoint3 p1 = gp(c[i][0], c[i][1], c[i][2]);
            DPoint3 p2 = gp(c[i][3], c[i][4], c[i][5]);
            double dx = p2.x - p1.x, dy = p2.y - p1.y;
            double len = Math.hypot(dx, dy);
            if (len < 1e-6) {
                continue;
            }
            double nx = -dy / len, ny = dx / len;
            double mx = (p1.x + p2.x) / 2, my = (p1.y + p2.y) / 2;
            if ((cx - mx) * nx + (cy - my) * ny < 0) {
                nx = -nx;
                ny = -ny;
            }
            GeneralPath path = new GeneralPath();
            path.moveTo((float) (p1.x + nx * hook), (float) (p1.y + ny * hook));
            path.lineTo((float) p1.x, (float) p1.y);
            path.lineTo((float) p2.x, (float) p2.y);
            path.lineTo((float) (p2.x + nx * hook), (float) (p2.y + ny * hook));
            g.draw(path);
            ext[0] = Math.max(ext[0], Math.max(p1.x, p2.x));
            ext[1] = Math.max(ext[1], Math.max(p1.y, p2.y));
            ext[2] = Math.min(ext[2], Math.min(p1.x, p2.x));
        }
        g.setStroke(old);
        return ext[0] > -Double.MAX_VALUE ? ext : null;
    }

    private void paintDataLabel(Graphics2D g, Molecule mol, DataSgroup dsg, Font font) {
        String data = dsg.getData();
        if (data == null || data.length() == 0) {
            return;
        }
        if (dsg.isUnitDisplayed() && dsg.getUnits() != null) {
            data = data + " " + dsg.getUnits();
        }
        DPoint3 p;
        if (dsg.isDataDetached()) {
            DPoint3 a = dsg.getAbsoluteXY();
            p = gp(a.x, a.y, a.z);
        } else if (dsg.getAtomCount() > 0) {
            MolAtom a = dsg.getAtom(0);
            p = gp(a.getX() + dsg.getX(), a.getY() + dsg.getY(), a.getZ());
        } else {
            return;
        }
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        String[] lines = data.split("\n");
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], (float) p.x, (float) (p.y + i * fm.getHeight()));
        }
    }

    /**
     * Returns the size of the data label of a data S-group, with the given font.
     */
    public static Rectangle getDataLabelBounds(DataSgroup dsg, FontMetrics fm) {
        String data = dsg.getData();
        if (data == null) {
            data = "";
        }
        if (dsg.isUnitDisplayed() && dsg.getUnits() != null) {
            data = data + " " + dsg.getUnits();
        }
        String[] lines = data.split("\n");
        int w = 0;
        for (int i = 0; i < lines.length; ++i) {
            w = Math.max(w, fm.stringWidth(lines[i]));
        }
        return new Rectangle(0, -fm.getAscent(), w, lines.length * fm.getHeight());
    }

    private void paintReaction(Graphics2D g, RxnMolecule rxn, FontMetrics fm, MDocument doc) {
        MObject arrow = rxn.getReactionArrow(true);
        if (arrow != null && (doc == null || !doc.contains(arrow))) {
            paintObject(g, arrow, getTransformMatrix(), doc);
        }
        g.setColor(getColors().getForeground());
        g.setFont(fm.getFont());
        paintPlusSigns(g, rxn.getReactants(), fm);
        paintPlusSigns(g, rxn.getProducts(), fm);
    }

    private void paintPlusSigns(Graphics2D g, Molecule[] mols, FontMetrics fm) {
        if (mols == null) {
            return;
        }
        for (int i = 0; i + 1 < mols.length; ++i) {
            double[] b1 = screenBounds(mols[i]);
            double[] b2 = screenBounds(mols[i + 1]);
            if (b1 == null || b2 == null) {
                continue;
            }
            double x = (b1[2] + b2[0]) / 2;
            double y = ((b1[1] + b1[3]) / 2 + (b2[1] + b2[3]) / 2) / 2;
            int w = fm.stringWidth("+");
            g.drawString("+", (float) (x - w / 2.0), (float) (y + (fm.getAscent() - fm.getDescent()) / 2.0));
        }
    }

    private double[] screenBounds(MoleculeGraph m) {
        if (m == null || m.getAtomCount() == 0) {
            return null;
        }
        double[] b = emptyBounds();
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            addPoint(b, gp(a.getX(), a.getY(), a.getZ()));
        }
        return b;
    }

    private void paintRgroupDefinitions(Graphics2D g, RgMolecule rg, FontMetrics fm) {
        g.setColor(getColors().getForeground());
        g.setFont(fm.getFont());
        for (int i = 0; i < rg.getRgroupCount(); ++i) {
            double[] all = null;
            for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
                double[] b = screenBounds(rg.getRgroupMember(i, j));
                if (b == null) {
                    continue;
                }
                if (all == null) {
                    all = b;
                } else {
                    all[0] = Math.min(all[0], b[0]);
                    all[1] = Math.min(all[1], b[1]);
                    all[2] = Math.max(all[2], b[2]);
                    all[3] = Math.max(all[3], b[3]);
                }
            }
            if (all != null) {
                String s = "R" + rg.getRgroupId(i) + "=";
                g.drawString(s, (float) (all[0] - fm.stringWidth(s) - fm.getAscent()),
                        (float) ((all[1] + all[3]) / 2 + fm.getAscent() / 2.0));
            }
        }
    }

    /** Returns the display color of an atom. */
    public Color getColor(MolAtom atom, MDocument doc) {
        return common.getColor(atom, doc, getColors());
    }

    // ------------------------------------------------------------ highlights

    /** Draws a highlight circle of radius r (molecule units) around an atom. */
    public void hilitAtom(MolAtom a, double r, Graphics2D g) {
        DPoint3 p = gp(a.getX(), a.getY(), a.getZ());
        r *= effScale();
        g.setColor(getColors().getAtomHighlightColor());
        g.setStroke(new BasicStroke((float) Math.max(1, getLineThickness())));
        g.draw(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
    }

    /** Highlights two atoms and the line between them. */
    public void hilitAtomPair(MolAtom a1, MolAtom a2, double r, Graphics2D g) {
        hilitAtom(a1, r, g);
        hilitAtom(a2, r, g);
        ringAround(new DPoint3(a1.getX(), a1.getY(), a1.getZ()), new DPoint3(a2.getX(), a2.getY(), a2.getZ()), r, g);
    }

    /**
     * Draws a rounded outline around the segment between two molecule points.
     * @param p1 the first point (molecule coordinates)
     * @param p2 the second point (molecule coordinates)
     * @param r  the radius of the outline (molecule units)
     * @param g  the graphics
     */
    public void ringAround(DPoint3 p1, DPoint3 p2, double r, Graphics2D g) {
        r *= effScale();
        DPoint3 q1 = gp(p1.x, p1.y, p1.z);
        DPoint3 q2 = gp(p2.x, p2.y, p2.z);
        g.setColor(getColors().getHighlightColor());
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke((float) (2 * r), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        java.awt.Shape sh = g.getStroke().createStrokedShape(new Line2D.Double(q1.x, q1.y, q2.x, q2.y));
        g.setStroke(new BasicStroke((float) Math.max(1, getLineThickness())));
        g.draw(sh);
        g.setStroke(s);
    }

    /** Highlights a bond. */
    public void hilitBond(MoleculeGraph mol, MolBond b, double r, Graphics2D g) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        ringAround(new DPoint3(a1.getX(), a1.getY(), a1.getZ()), new DPoint3(a2.getX(), a2.getY(), a2.getZ()), r, g);
    }

    /** Fills a shadow circle under an atom. */
    public void paintAtomShadow(Graphics2D g, MolAtom a, Color c) {
        DPoint3 p = gp(a.getX(), a.getY(), a.getZ());
        double r = 0.5 * atomSize * effScale() + getLineThickness();
        g.setColor(c);
        g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
    }

    /** Draws a shadow band under a bond. */
    public void paintBondShadow(Graphics2D g, MolBond b, Color c) {
        DPoint3 p1 = gp(b.getAtom1().getX(), b.getAtom1().getY(), b.getAtom1().getZ());
        DPoint3 p2 = gp(b.getAtom2().getX(), b.getAtom2().getY(), b.getAtom2().getZ());
        Stroke s = g.getStroke();
        g.setColor(c);
        g.setStroke(new BasicStroke((float) (common.getBondSpacing() * effScale() * 2.5), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        line(g, p1.x, p1.y, p2.x, p2.y);
        g.setStroke(s);
    }

    /** Highlights the atoms of an S-group. */
    public void hilitSgroup(Molecule mol, Sgroup sg, Graphics2D g) {
        double r = 0.5 * atomSize;
        for (int i = 0; i < sg.getAtomCount(); ++i) {
            hilitAtom(sg.getAtom(i), r, g);
        }
        List<MObject> br = sg.getBrackets();
        if (br != null) {
            CTransform3D t = getTransformMatrix();
            for (int i = 0; i < br.size(); ++i) {
                GraphicsPainter gp = getChooser().getGraphicsPainter(br.get(i).getClass());
                if (gp != null) {
                    gp.paint(br.get(i), g, t, 0, getColors().getHighlightColor(), null, getColors().getHighlightColor());
                }
            }
        }
    }

    /** Paints a graphics object of a document in the highlight color. */
    public void hilitObject(MDocument doc, MObject o, Graphics2D g) {
        GraphicsPainter gp = getChooser().getGraphicsPainter(o.getClass());
        if (gp != null) {
            Color hl = getColors().getHighlightColor();
            gp.paint(o, g, getTransformMatrix(), 0, hl, hl, hl);
        }
    }

    /**
     * Paints the bond being drawn between two atoms (the second may be a not yet added atom).
     */
    public void paintIncipientBond(Graphics2D g, MolAtom[] atoms, MDocument doc) {
        if (atoms == null || atoms.length < 2 || atoms[0] == null || atoms[1] == null) {
            return;
        }
        DPoint3 p1 = gp(atoms[0].getX(), atoms[0].getY(), atoms[0].getZ());
        DPoint3 p2 = gp(atoms[1].getX(), atoms[1].getY(), atoms[1].getZ());
        g.setColor(getColors().getForeground());
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke((float) getLineThickness(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        line(g, p1.x, p1.y, p2.x, p2.y);
        g.setStroke(s);
    }

    /**
     * Paints a bond of a molecule with a line painter, shortened at labelled atoms.
     * @param g        the graphics
     * @param lp       the line painter (gives the thickness)
     * @param mol      the molecule
     * @param b        the bond
     * @param mode     painting mode: bit 1 paints the bond, bit 2 shortens it at labels
     * @param labeller the atom labeller, may be null
     * @param doc      the document
     * @param color    the color as RGB, or 0 for the foreground color
     * @param clip     unused rectangle, may be null
     */
    public void bondLine(Graphics2D g, LinePainter lp, MoleculeGraph mol, MolBond b, int mode,
                         AtomLabeller labeller, MDocument doc, int color, Rectangle clip) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        DPoint3 p1 = gp(a1.getX(), a1.getY(), a1.getZ());
        DPoint3 p2 = gp(a2.getX(), a2.getY(), a2.getZ());
        double r = 0.6 * getNormalFontMetrics().getAscent();
        double r1 = (mode & 2) != 0 && labeller != null && labeller.isSymbolVisible(a1) ? r : 0;
        double r2 = (mode & 2) != 0 && labeller != null && labeller.isSymbolVisible(a2) ? r : 0;
        if ((mode & 1) != 0) {
            paintBond(g, mol, b, p1, p2, r1, r2, doc);
        }
    }

    /**
     * Returns the screen point where two bonds cross, or null if they do not cross (bonds
     * sharing an atom never cross).
     */
    public static DPoint3 crossing(MoleculeGraph mol, MolBond b1, MolBond b2) {
        MolAtom a = b1.getAtom1(), b = b1.getAtom2(), c = b2.getAtom1(), d = b2.getAtom2();
        if (a == c || a == d || b == c || b == d) {
            return null;
        }
        double x1 = a.getX(), y1 = a.getY(), x2 = b.getX(), y2 = b.getY();
        double x3 = c.getX(), y3 = c.getY(), x4 = d.getX(), y4 = d.getY();
        double den = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (Math.abs(den) < 1e-12) {
            return null;
        }
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / den;
        double u = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / den;
        if (t <= 0 || t >= 1 || u <= 0 || u >= 1) {
            return null;
        }
        return new DPoint3(x1 + t * (x2 - x1), y1 + t * (y2 - y1), 0);
    }

    /** Draws a text at a screen point. */
    public void drawText(Graphics2D g, DPoint3 p, String s) {
        g.setColor(getColors().getForeground());
        g.setFont(getLabelFont());
        g.drawString(s, (float) p.x, (float) p.y);
    }

    /**
     * Places a name text box centered below the molecule.
     * @param g   the graphics, may be null
     * @param mol the molecule
     * @param box the name box
     */
    public void alignNameBox(Graphics2D g, Molecule mol, MNameTextBox box) {
        if (mol.getAtomCount() == 0 && mol.getGraphUnion().getAtomCount() == 0) {
            return;
        }
        DPoint3 c = mol.calcOutRectCenter();
        DPoint3 e = mol.calcOutRect();
        double w = Math.max(e.x, 2.0);
        double top = c.y - e.y / 2 - MARGIN;
        double h = 0.8;
        MPoint[] pts = {
            new MPoint(c.x - w / 2, top, 0), new MPoint(c.x + w / 2, top, 0),
            new MPoint(c.x + w / 2, top - h, 0), new MPoint(c.x - w / 2, top - h, 0)
        };
        box.setPoints(pts);
    }

    private void pictureStroke(Graphics2D g) {
        g.setColor(getColors().getHighlightColor());
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    }

    /**
     * Paints the sign of moving a fragment: a circle with four arrows.
     * @param o the center (screen point)
     * @param r the radius in pixels
     */
    public void movPic(DPoint3 o, double r, Graphics2D g) {
        pictureStroke(g);
        g.draw(new Ellipse2D.Double(o.x - r, o.y - r, 2 * r, 2 * r));
        double a = r * 0.5;
        line(g, o.x - a, o.y, o.x + a, o.y);
        line(g, o.x, o.y - a, o.x, o.y + a);
    }

    /**
     * Paints the sign of rotating a fragment in the plane: a circle and the rotation angle.
     * @param o       the center (screen point)
     * @param r       the radius in pixels
     * @param phi     the rotation angle in radians
     * @param g       the graphics
     * @param dragged true while the rotation is dragged
     */
    public void rot2dPic(DPoint3 o, double r, double phi, Graphics2D g, boolean dragged) {
        pictureStroke(g);
        g.draw(new Ellipse2D.Double(o.x - r, o.y - r, 2 * r, 2 * r));
        if (dragged) {
            line(g, o.x, o.y, o.x + r, o.y);
            line(g, o.x, o.y, o.x + r * Math.cos(phi), o.y - r * Math.sin(phi));
            g.drawString(Math.round(Math.toDegrees(phi)) + "\u00b0", (float) (o.x + r + 3), (float) o.y);
        }
    }

    /**
     * Paints the sign of rotating a fragment in space: a sphere outline with its equator and
     * meridian rotated by the angles.
     */
    public void rot3dPic(DPoint3 o, double r, double phiX, double phiY, double phi, Graphics2D g,
                         boolean dragged, int mode) {
        pictureStroke(g);
        g.draw(new Ellipse2D.Double(o.x - r, o.y - r, 2 * r, 2 * r));
        double ex = Math.abs(Math.cos(phiX)) * r;
        double ey = Math.abs(Math.cos(phiY)) * r;
        g.draw(new Ellipse2D.Double(o.x - r, o.y - ey / 2, 2 * r, ey));
        g.draw(new Ellipse2D.Double(o.x - ex / 2, o.y - r, ex, 2 * r));
        if (dragged) {
            g.drawString(Math.round(Math.toDegrees(phi)) + "\u00b0", (float) (o.x + r + 3), (float) o.y);
        }
    }
}
