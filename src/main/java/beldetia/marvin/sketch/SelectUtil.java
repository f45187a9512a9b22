package beldetia.marvin.sketch;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.List;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;

/**
 *  Rectangle and lasso (polygon) selection of the editor. The shapes are kept
 *  in screen coordinates (the molecule coordinates rotated by the view), so
 *  the selection follows what the user sees.
 *
 */
public class SelectUtil implements Cloneable, Serializable {

    private static final long serialVersionUID = -3160424407214542873L;

    private transient MolEditor editor;

    /** The rectangle being dragged: x0, y0, x1, y1 in screen coordinates, or null. */
    public transient double[] selRect;

    /** The lasso polygon being drawn in screen coordinates, or null. */
    public transient Path2D.Double selPoly;

    /** The last finished rectangle in molecule coordinates: x, y, width, height. */
    private transient double[] lastMolRect;

    /** The Sgroup type to create from the selection, 0 for a plain selection. */
    private int groupType = 0;

    /**
     *  Creates the selection helper of an editor.
     *
     *@param  me  the editor
     */
    public SelectUtil(MolEditor me) {
        editor = me;
    }

    public Object clone() {
        try {
            SelectUtil su = (SelectUtil) super.clone();
            su.selRect = (selRect != null) ? (double[]) selRect.clone() : null;
            su.selPoly = (selPoly != null) ? (Path2D.Double) selPoly.clone() : null;
            su.lastMolRect = (lastMolRect != null) ? (double[]) lastMolRect.clone() : null;
            return su;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     *  Tells whether a rectangle or a lasso is being drawn.
     */
    public boolean isSelecting() {
        return selRect != null || selPoly != null;
    }

    /**
     *  Begins a rectangle selection at the pointer.
     */
    public void begRS() {
        DPoint3 p = editor.getScreenPointerPos();
        selPoly = null;
        groupType = 0;
        selRect = new double[] {p.x, p.y, p.x, p.y};
    }

    /**
     *  Begins a lasso selection at the pointer.
     */
    public void begPS() {
        DPoint3 p = editor.getScreenPointerPos();
        selRect = null;
        groupType = 0;
        selPoly = new Path2D.Double();
        selPoly.moveTo(p.x, p.y);
    }

    /**
     *  Begins a rectangle selection whose atoms form a new group of the given
     *  type when the selection ends.
     *
     *@param  type  the group type passed to the group creation
     */
    public void beginGroupSelection(int type) {
        begRS();
        groupType = type;
    }

    /**
     *  Follows the pointer with the rectangle or the lasso.
     *
     *@return    true if the shape changed
     */
    public boolean doS() {
        DPoint3 p = editor.getScreenPointerPos();
        if (selRect != null) {
            boolean changed = selRect[2] != p.x || selRect[3] != p.y;
            selRect[2] = p.x;
            selRect[3] = p.y;
            return changed;
        }
        if (selPoly != null) {
            selPoly.lineTo(p.x, p.y);
            return true;
        }
        return false;
    }

    /**
     *  Ends the selection: the atoms and the graphical objects inside the shape
     *  are added to the selection of the editor.
     *
     *@return    true if the selection changed
     */
    public boolean endS() {
        if (!isSelecting()) {
            return false;
        }
        doS();
        boolean changed = false;
        MolEditor me = editor;
        Molecule mol = me.getMol();
        synchronized (mol.getLock()) {
            MDocument seldoc = me.getSelectionDocument();
            MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
            MolAtom[] atoms = mol.getGraphUnion().getAtomArray();
            for (int i = 0; i < atoms.length; i++) {
                if (isInside(atoms[i].getLocation()) && !selmol.contains(atoms[i])) {
                    MolEditor.selectAtom(atoms[i], selmol);
                    changed = true;
                }
            }
            MDocument doc = me.getDocument();
            List objects = doc.getAllObjects();
            for (int i = 0; i < objects.size(); i++) {
                MObject o = (MObject) objects.get(i);
                if (o instanceof MChemicalStruct || o.isInternalSelectable() || seldoc.indexOf(o) >= 0) {
                    continue;
                }
                int n = o.getPointCount();
                boolean in = n > 0;
                for (int j = 0; j < n && in; j++) {
                    in = isInside(o.getPoint(j).getLocation());
                }
                if (in) {
                    seldoc.addObject(o);
                    changed = true;
                }
            }
            lastMolRect = (selRect != null) ? toMolRect(selRect) : null;
            selRect = null;
            selPoly = null;
            me.select();
        }
        me.invokeSelectionChangedEvent();
        int type = groupType;
        groupType = 0;
        if (type != 0 && me.hasSelection()) {
            Object panel = me.getCanvas().callback("getPanel", null);
            if (panel instanceof SketchPanel) {
                ((SketchPanel) panel).doCreateGroup(type);
            }
        }
        return changed;
    }

    /**
     *  Drops the shape being drawn.
     */
    public void reset() {
        selRect = null;
        selPoly = null;
    }

    /**
     *  Gets the last rectangle of the selection in molecule coordinates.
     *
     *@return    x, y, width and height, or null if the last selection was no rectangle
     */
    public double[] getMolSelRect() {
        if (selRect != null) {
            return toMolRect(selRect);
        }
        return (lastMolRect != null) ? (double[]) lastMolRect.clone() : null;
    }

    /**
     *  Marks the atoms inside the shape being drawn as selected, so the painter
     *  shows what the selection will be.
     */
    public void prepareMolPaint() {
        if (!isSelecting()) {
            return;
        }
        Molecule mol = editor.getMol();
        MoleculeGraph selmol = editor.getSelectionDocument().getMainMoleculeGraph();
        MolAtom[] atoms = mol.getGraphUnion().getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            atoms[i].setSelected(selmol.contains(atoms[i]) || isInside(atoms[i].getLocation()));
        }
    }

    /**
     *  Paints the rectangle or the lasso being drawn.
     *
     *@param  g  the graphics to paint on
     */
    public void paintTemps1(Graphics2D g) {
        if (!isSelecting()) {
            return;
        }
        MolPainter painter = editor.getPainter();
        Color c = g.getColor();
        Stroke s = g.getStroke();
        g.setColor(painter.getColors().getForeground());
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {3f, 3f}, 0f));
        if (selRect != null) {
            DPoint3 p0 = toGraphics(selRect[0], selRect[1]);
            DPoint3 p1 = toGraphics(selRect[2], selRect[3]);
            int x = (int) Math.round(Math.min(p0.x, p1.x));
            int y = (int) Math.round(Math.min(p0.y, p1.y));
            int w = (int) Math.round(Math.abs(p1.x - p0.x));
            int h = (int) Math.round(Math.abs(p1.y - p0.y));
            g.drawRect(x, y, w, h);
        } else {
            GeneralPath gp = new GeneralPath();
            double[] c6 = new double[6];
            boolean first = true;
            for (java.awt.geom.PathIterator it = selPoly.getPathIterator(null); !it.isDone(); it.next()) {
                it.currentSegment(c6);
                DPoint3 p = toGraphics(c6[0], c6[1]);
                if (first) {
                    gp.moveTo((float) p.x, (float) p.y);
                    first = false;
                } else {
                    gp.lineTo((float) p.x, (float) p.y);
                }
            }
            gp.closePath();
            g.draw(gp);
        }
        g.setStroke(s);
        g.setColor(c);
    }

    /**
     *  Tells whether a point given in molecule coordinates is inside the shape.
     */
    private boolean isInside(DPoint3 molPos) {
        DPoint3 p = new DPoint3(molPos);
        editor.getPainter().getRTransformRef().transform(p);
        if (selRect != null) {
            return Math.min(selRect[0], selRect[2]) <= p.x && p.x <= Math.max(selRect[0], selRect[2])
                && Math.min(selRect[1], selRect[3]) <= p.y && p.y <= Math.max(selRect[1], selRect[3]);
        }
        if (selPoly != null) {
            Path2D.Double closed = (Path2D.Double) selPoly.clone();
            closed.closePath();
            return closed.contains(p.x, p.y);
        }
        return false;
    }

    /**
     *  Converts a point of the screen system to the graphics (pixel) system.
     */
    private DPoint3 toGraphics(double x, double y) {
        MolPainter painter = editor.getPainter();
        DPoint3 p = new DPoint3(x, y, 0);
        painter.getInvRTransformRef().transform(p);
        painter.calcGP(p);
        return p;
    }

    /**
     *  Converts a rectangle of the screen system to molecule coordinates.
     */
    private double[] toMolRect(double[] r) {
        DPoint3 p0 = new DPoint3(Math.min(r[0], r[2]), Math.min(r[1], r[3]), 0);
        DPoint3 p1 = new DPoint3(Math.max(r[0], r[2]), Math.max(r[1], r[3]), 0);
        editor.getPainter().getInvRTransformRef().transform(p0);
        editor.getPainter().getInvRTransformRef().transform(p1);
        return new double[] {Math.min(p0.x, p1.x), Math.min(p0.y, p1.y),
                             Math.abs(p1.x - p0.x), Math.abs(p1.y - p0.y)};
    }
}
