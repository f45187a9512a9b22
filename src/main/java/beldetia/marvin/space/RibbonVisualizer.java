/*
 * Turns one polymer chain into OpenGL geometry. A constructor collects one guide point per placed
 * backbone atom, with its structure type, residue type, B-factor, atom index and label, and
 * setGuide gives each guide a unit side vector. Every setter only stores a value and sets dirty.
 * draw then compiles create into a display list, which dispatches on drawType. The swept types go
 * through curve, which splines the guides into framed points, then section, getSize and getColor,
 * which look up per-guide data through CurvePoint.residue. Nothing is drawn until setGL has
 * supplied a context.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Draws the secondary structure of one chain: a smooth curve (cubic B-spline, see
 * RibbonBSpline) through the C-alpha atoms of a protein or the phosphorus atoms of a nucleic
 * acid, with a frame at each curve point whose side vector follows the peptide planes
 * (C-alpha to carbonyl oxygen) where they are known. Along the curve a profile is swept
 * whose size depends on the secondary structure of the residue (helix, sheet, coil).
 * <p>
 * Draw types: 1 wire (the curve), 2 trace (straight lines between the guide atoms),
 * 3 tube, 4 pipe and plank (helices as straight pipes, sheets as planks, coils as tubes),
 * 5 ribbon lines (threads along the ribbon), 6 ribbon (flat band), 7 cartoon square
 * (helices and sheets with a rectangular, coils with a round section), 8 cartoon (helices
 * with an elliptic section). Color types: 2 constant, 3 residue, 4 chain, 5 secondary
 * structure, 11 rainbow, 12 B-factor.
 */
public class RibbonVisualizer {

    /**
     * Codes compared against ssTypes. The nucleic acid constructor stores SS_NONE for every guide,
     * so such chains always get coil sizes and coil profiles.
     */
    static final int SS_NONE = 0;
    static final int SS_TURN = 1;
    static final int SS_HELIX = 2;
    static final int SS_SHEET = 3;

    /**
     * Passed as the owner of every label element built in getLabelInformation.
     */
    private SecondaryStructureComponent parent;
    private MacroMolecule.Polymer polymer;
    private GL gl = null;
    private GLU glu = null;
    /**
     * Zero means no list is allocated; draw generates one on demand, and onRemove frees it.
     */
    private int displayList = 0;
    /**
     * Set by every setter, by refresh and by setGL; draw recompiles the display list only while
     * this is true.
     */
    private boolean dirty = true;

    // guide points, one per residue
    private int count = 0;
    /**
     * Parallel per-guide arrays, all of length count and filled once by setGuide. Index i is a
     * guide index, not a residue number of the polymer, because unplaced atoms are skipped.
     */
    private float[][] points;
    /**
     * Unit vectors perpendicular to the local guide tangent, sign-aligned with their predecessor;
     * curve adds them to the guides to get the width direction of the ribbon.
     */
    private float[][] sides;
    private int[] ssTypes;
    private int[] residueTypes;
    private float[] bfactors;
    /**
     * Atom index of each guide atom, used as the element id of residue labels.
     */
    private int[] atomIndexes;
    private String[] labels;

    // settings
    private int drawType = 8;
    private int colorType = Colors.SS_MODE;
    /**
     * Signed byte channels where 127 is full intensity for glColor3bv; the fourth byte is never
     * read by the three-component color calls.
     */
    private byte[] constantColor = Colors.white;
    /**
     * Selects both the spline steps per guide segment (getSteps) and the slices of round sections
     * (getSlices).
     */
    private int quality = GraphicComponent.RENDERING_QUALITY_MEDIUM;
    private float helixWidth = 2.0f;
    private float helixDepth = 0.4f;
    /**
     * Offset of helix guides along the binormal before the spline is taken, so helices can be
     * moved off the atom positions.
     */
    private float helixShift = 0f;
    private boolean helixArrow = false;
    private float helixArrowWidth = 2.6f;
    private float sheetWidth = 2.0f;
    private float sheetDepth = 0.4f;
    private boolean sheetArrow = true;
    private float sheetArrowWidth = 3.0f;
    /**
     * Besides coil sections, coilWidth sets the tube radius (half of it) and the width an arrow
     * head narrows to.
     */
    private float coilWidth = 0.4f;
    private float coilDepth = 0.4f;
    private boolean coilUniform = true;
    private int threads = 5;
    private int chainNumber = 0;
    /**
     * Palette position of guide 0; guide i is colored with palette entry rainbowIndex + i.
     */
    private int rainbowIndex = 0;
    private Palette rainbowPalette = null;
    private Palette bfactorPalette = null;

    /**
     * Walks the C-alpha atoms and packs each placed one into a seven-slot record for setGuide. The
     * carbonyl oxygen position is added when the iterator reports an index of at least zero; the
     * side vectors then follow it.
     */
    public RibbonVisualizer(MacroMolecule.Protein protein, SecondaryStructureComponent parent) {
        this.parent = parent;
        this.polymer = protein;
        MacroMolecule.Protein.CAlphaAtomIterator it = protein.getCAlphaAtomIterator();
        MoleculeIterators.AtomPropertyInterface props = protein.getAtomProperty();
        ArrayList list = new ArrayList();
        for (it.reset(); it.hasNext(); it.next()) {
            // An X of positive infinity marks an atom without coordinates; it gets no guide at
            // all, so later guides shift down by one.
            if (it.getX() == Float.POSITIVE_INFINITY) {
                continue;
            }
            int ca = it.current();
            float[] p = {it.getX(), it.getY(), it.getZ()};
            float[] o = null;
            int oi = it.getCarbonylOxygen();
            if (oi >= 0) {
                o = new float[] {protein.getX(oi), protein.getY(oi), protein.getZ(oi)};
            }
            String label;
            try {
                // Drops the first three characters of the label; a short or failing label is
                // caught and becomes empty.
                label = it.getResidueAtomLabel().substring(3);
            } catch (RuntimeException e) {
                label = "";
            }
            // Slot order is position, oxygen, structure type, residue type, B-factor, atom index,
            // label, and it must match the casts in setGuide. The B-factor is 0 when the polymer
            // has no atom properties.
            list.add(new Object[] {p, o, new Integer(it.getSecondaryStructureType()),
                new Integer(it.getResidueType()), new Float(props != null ? props.getBFactor(ca) : 0f),
                new Integer(ca), label});
        }
        setGuide(list);
    }

    /**
     * Same walk over backbone phosphorus atoms, but with no oxygen and a fixed SS_NONE, so sides
     * come from the neighbour rule and every guide is coil.
     */
    public RibbonVisualizer(MacroMolecule.NucleicAcid acid, SecondaryStructureComponent parent) {
        this.parent = parent;
        this.polymer = acid;
        MacroMolecule.NucleicAcid.BackboneAtomIterator it = acid.getBackboneAtomIterator();
        MoleculeIterators.AtomPropertyInterface props = acid.getAtomProperty();
        ArrayList list = new ArrayList();
        for (it.reset(); it.hasNext(); it.next()) {
            if (it.getX() == Float.POSITIVE_INFINITY) {
                continue;
            }
            int p = it.current();
            String label;
            try {
                // Drops the first two characters here, against three for proteins.
                label = it.getResidueAtomLabel().substring(2);
            } catch (RuntimeException e) {
                label = "";
            }
            list.add(new Object[] {new float[] {it.getX(), it.getY(), it.getZ()}, null,
                new Integer(SS_NONE), new Integer(it.getResidueType()),
                new Float(props != null ? props.getBFactor(p) : 0f), new Integer(p), label});
        }
        setGuide(list);
    }

    /**
     * Unpacks the records into the parallel arrays, then derives a side vector per guide. The
     * oxygen positions are only needed for that and are not kept.
     */
    private void setGuide(ArrayList list) {
        count = list.size();
        points = new float[count][];
        sides = new float[count][];
        ssTypes = new int[count];
        residueTypes = new int[count];
        bfactors = new float[count];
        atomIndexes = new int[count];
        labels = new String[count];
        float[][] oxygens = new float[count][];
        for (int i = 0; i < count; i++) {
            Object[] o = (Object[]) list.get(i);
            points[i] = (float[]) o[0];
            oxygens[i] = (float[]) o[1];
            ssTypes[i] = ((Integer) o[2]).intValue();
            residueTypes[i] = ((Integer) o[3]).intValue();
            bfactors[i] = ((Float) o[4]).floatValue();
            atomIndexes[i] = ((Integer) o[5]).intValue();
            labels[i] = (String) o[6];
        }
        // side vectors: towards the carbonyl oxygen, or in the plane of the neighbours
        float[] prev = null;
        for (int i = 0; i < count; i++) {
            float[] t = tangent(i);
            float[] s;
            if (oxygens[i] != null) {
                s = sub(oxygens[i], points[i]);
            } else if (i > 0 && i < count - 1) {
                // (p[i-1] + p[i+1]) - 2p[i] points from the guide towards the midpoint of its
                // neighbours. Example: neighbours (0,0,0) and (2,0,0) around (1,1,0) give
                // (0,-2,0).
                s = sub(add(points[i - 1], points[i + 1]), scale(points[i], 2f));
            } else {
                s = perpendicular(t);
            }
            // Removes the tangent component so the side is perpendicular to the guide direction.
            s = sub(s, scale(t, dot(s, t)));
            // Collinear neighbours or an oxygen along the tangent leave almost nothing after
            // projection; the previous side, or any perpendicular, is used instead.
            if (length(s) < 1e-4f) {
                s = prev != null ? prev : perpendicular(t);
            }
            s = normalize(s);
            // Flips a side that points away from the previous one; otherwise sides that alternate
            // direction would twist the band half a turn between neighbouring guides.
            if (prev != null && dot(s, prev) < 0) {
                s = scale(s, -1f);
            }
            sides[i] = s;
            prev = s;
        }
    }

    // ------------------------------------------------------------------ settings

    public void setChainNumber(int chainNumber) {
        this.chainNumber = chainNumber;
        dirty = true;
    }

    /**
     * @param index index of the first residue of the chain in the palette
     * @param palette the rainbow palette of the macromolecule
     */
    public void setRainbowPalette(int index, Palette palette) {
        // The palette is shared by the macromolecule, so index is this chain's offset into it.
        this.rainbowIndex = index;
        this.rainbowPalette = palette;
        dirty = true;
    }

    public void setBFactorPalette(Palette palette) {
        this.bfactorPalette = palette;
        dirty = true;
    }

    public void setDrawType(int drawType) {
        this.drawType = drawType;
        dirty = true;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
        dirty = true;
    }

    /** Sets the constant color, channels 0..127. */
    public void setConstantColor(byte r, byte g, byte b) {
        // Alpha is fixed at 127 whatever is passed.
        constantColor = new byte[] {r, g, b, (byte) 127};
        dirty = true;
    }

    public void setQuality(int quality) {
        this.quality = quality;
        dirty = true;
    }

    public void setHelixWidth(float w) {
        helixWidth = w;
        dirty = true;
    }

    public void setHelixDepth(float d) {
        helixDepth = d;
        dirty = true;
    }

    public void setHelixShift(float s) {
        helixShift = s;
        dirty = true;
    }

    public void setHelixArrow(boolean arrow) {
        helixArrow = arrow;
        dirty = true;
    }

    public void setHelixArrowWidth(float w) {
        helixArrowWidth = w;
        dirty = true;
    }

    public void setSheetWidth(float w) {
        sheetWidth = w;
        dirty = true;
    }

    public void setSheetDepth(float d) {
        sheetDepth = d;
        dirty = true;
    }

    public void setSheetArrow(boolean arrow) {
        sheetArrow = arrow;
        dirty = true;
    }

    public void setSheetArrowWidth(float w) {
        sheetArrowWidth = w;
        dirty = true;
    }

    public void setCoilWidth(float w) {
        coilWidth = w;
        dirty = true;
    }

    public void setCoilDepth(float d) {
        coilDepth = d;
        dirty = true;
    }

    /** With a uniform coil the coil keeps its width next to helices and sheets. */
    public void setCoilUniform(boolean uniform) {
        coilUniform = uniform;
        dirty = true;
    }

    /** Sets the number of lines of the ribbon lines draw type. */
    public void setThreads(int threads) {
        // Clamped to at least 1, so drawThreads divides by threads - 1 only when there are at
        // least two lines.
        this.threads = Math.max(1, threads);
        dirty = true;
    }

    /** Rebuilds the drawing at the next draw (colors changed). */
    public void refresh() {
        dirty = true;
    }

    /**
     * A display list id belongs to the context that made it, so a new GL drops the id and draw
     * allocates a fresh list.
     */
    public void setGL(GL gl, GLU glu) {
        if (this.gl != gl) {
            displayList = 0;
        }
        this.gl = gl;
        this.glu = glu;
        dirty = true;
    }

    /**
     * Frees the list in the current context; gl is kept, so a later draw would allocate and
     * compile again.
     */
    public void onRemove() {
        if (gl != null && displayList != 0) {
            gl.glDeleteLists(displayList, 1);
        }
        displayList = 0;
    }

    /**
     * Returns the label elements: "residue" gives one per guide atom, "molecule" one for
     * the chain; other types give none.
     */
    public ComponentElement[] getLabelInformation(String type) {
        // Each residue element carries kind 2 and the guide's atom index. Residue colors use
        // 0..127 channels and are doubled for AWT, so 127 becomes 254.
        if (type.equalsIgnoreCase("residue")) {
            ComponentElement[] r = new ComponentElement[count];
            for (int i = 0; i < count; i++) {
                r[i] = new ComponentElement(parent, 2, atomIndexes[i]);
                r[i].setCoordinates(points[i]);
                r[i].setDescription(labels[i]);
                byte[] c = Colors.getResidueByteColor(residueTypes[i]);
                r[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
            }
            return r;
        } else if (type.equalsIgnoreCase("molecule") && count > 0) {
            ComponentElement e = new ComponentElement(parent, 1, 0);
            e.setCoordinates(points[count / 2]);
            e.setDescription(polymer.getName());
            return new ComponentElement[] {e};
        }
        return new ComponentElement[0];
    }

    // ------------------------------------------------------------------ drawing

    public void draw() {
        // Fewer than two guides give no segment to spline or tangent to take, so nothing is drawn.
        if (gl == null || count < 2) {
            return;
        }
        // glIsList catches a list id the context no longer knows; a new id forces recompilation.
        if (displayList == 0 || !gl.glIsList(displayList)) {
            displayList = gl.glGenLists(1);
            dirty = true;
        }
        if (dirty) {
            // Cleared before compiling, so a setter called during create would mark the list for
            // the next draw.
            dirty = false;
            gl.glNewList(displayList, GL.GL_COMPILE);
            create();
            gl.glEndList();
        }
        gl.glCallList(displayList);
    }

    /**
     * Curve points per guide segment: 3 for low quality, 10 for high, 6 otherwise.
     */
    private int getSteps() {
        return quality == GraphicComponent.RENDERING_QUALITY_LOW ? 3
            : quality == GraphicComponent.RENDERING_QUALITY_HIGH ? 10 : 6;
    }

    /**
     * Vertices per round or elliptic section: 6 for low, 16 for high, 10 otherwise.
     */
    private int getSlices() {
        return quality == GraphicComponent.RENDERING_QUALITY_LOW ? 6
            : quality == GraphicComponent.RENDERING_QUALITY_HIGH ? 16 : 10;
    }

    /**
     * Runs only inside glNewList, so its calls are recorded rather than drawn. Unknown draw types
     * fall back to the cartoon profile.
     */
    private void create() {
        switch (drawType) {
        case 1:
            drawCurve(curve(), 1.5f);
            break;
        case 2:
            drawTrace();
            break;
        case 3:
            sweep(curve(), PROFILE_ROUND, true);
            break;
        case 4:
            drawPipeAndPlank();
            break;
        case 5:
            drawThreads(curve());
            break;
        case 6:
            sweep(curve(), PROFILE_FLAT, false);
            break;
        case 7:
            sweep(curve(), PROFILE_SQUARE, false);
            break;
        default:
            sweep(curve(), PROFILE_CARTOON, false);
            break;
        }
    }

    /**
     * One point of the swept curve: position, frame, residue.
     */
    private static class CurvePoint {
        /**
         * p is the position; t is the unit tangent; n is the unit width direction; b = t x n is
         * the depth direction. residue is the nearest guide index, and param is the fractional
         * guide position k / steps.
         */
        float[] p;
        float[] t;
        float[] n;
        float[] b;
        int residue;
        float param;
    }

    /**
     * Evaluates the B-spline of the guide points and of the side-shifted guide points and
     * builds the frames.
     */
    private CurvePoint[] curve() {
        // Splines the guide centres and, separately, the centres plus their sides. Both use the
        // same step count, so s[k] - c[k] is an interpolated side at every curve point.
        int steps = getSteps();
        float[][] shifted = new float[count][];
        float[][] centers = new float[count][];
        for (int i = 0; i < count; i++) {
            centers[i] = points[i];
            // Shifting before adding the side keeps the side offset attached to the moved helix
            // centre.
            if (ssTypes[i] == SS_HELIX && helixShift != 0f) {
                float[] b = normalize(cross(tangent(i), sides[i]));
                centers[i] = add(points[i], scale(b, helixShift));
            }
            shifted[i] = add(centers[i], sides[i]);
        }
        float[][] c = spline(centers, steps);
        float[][] s = spline(shifted, steps);
        CurvePoint[] cp = new CurvePoint[c.length];
        float[] prevN = null;
        for (int k = 0; k < c.length; k++) {
            CurvePoint q = new CurvePoint();
            q.p = c[k];
            // Central difference inside the curve, one-sided at the two ends.
            float[] t = k == 0 ? sub(c[1], c[0])
                : k == c.length - 1 ? sub(c[k], c[k - 1]) : sub(c[k + 1], c[k - 1]);
            q.t = normalize(t);
            float[] n = sub(s[k], c[k]);
            // The same projection, degenerate fallback and sign alignment as in setGuide, now per
            // curve point.
            n = sub(n, scale(q.t, dot(n, q.t)));
            if (length(n) < 1e-4f) {
                n = prevN != null ? prevN : perpendicular(q.t);
            }
            q.n = normalize(n);
            if (prevN != null && dot(q.n, prevN) < 0) {
                q.n = scale(q.n, -1f);
            }
            prevN = q.n;
            q.b = normalize(cross(q.t, q.n));
            // Example with 6 steps: k = 10 gives u = 1.667, residue 2; k = 9 gives u = 1.5, which
            // Math.round also takes to 2. The last point, k = (count - 1) * steps, maps to the
            // last guide.
            float u = (float) k / steps;
            q.residue = Math.min(count - 1, Math.round(u));
            q.param = u;
            cp[k] = q;
        }
        return cp;
    }

    /**
     * Evaluates the cubic B-spline of the points with the given number of steps per segment;
     * the end points are repeated so that the curve reaches the ends.
     */
    private static float[][] spline(float[][] pts, int steps) {
        // Returns (n - 1) * steps + 1 points: 4 guides at 6 steps give 19. Segment i uses control
        // points i-1 to i+2, clamped to the array, so the end guides are repeated.
        int n = pts.length;
        float[][] out = new float[(n - 1) * steps + 1][];
        int k = 0;
        // The class lock spans bsSetup and every bsLine, so other callers locking the same class
        // cannot change the setup in between.
        synchronized (RibbonBSpline.class) {
            RibbonBSpline.bsSetup(steps);
            int[] v = new int[4];
            int[] coords = new int[steps + 1];
            for (int i = 0; i < n - 1; i++) {
                for (int j = 0; j < 4; j++) {
                    int idx = Math.max(0, Math.min(n - 1, i - 1 + j));
                    // GeomCalc vectors are int handles. Every control and output handle made in a
                    // segment is released with deleteVector after its floats are copied.
                    v[j] = GeomCalc.newVector(pts[idx]);
                }
                RibbonBSpline.bsLine(v, steps, coords);
                // Later segments skip j = 0 because it repeats the previous segment's last point:
                // steps + 1 + (n - 2) * steps points in all.
                for (int j = (i == 0 ? 0 : 1); j <= steps; j++) {
                    out[k++] = GeomCalc.getFloatVector(coords[j]);
                }
                for (int j = 0; j <= steps; j++) {
                    GeomCalc.deleteVector(coords[j]);
                }
                for (int j = 0; j < 4; j++) {
                    GeomCalc.deleteVector(v[j]);
                }
            }
        }
        return out;
    }

    private void drawCurve(CurvePoint[] cp, float width) {
        // Lighting is off so that the per-vertex colors show directly on the lines, and it is
        // switched on again afterwards.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glLineWidth(width);
        gl.glBegin(GL.GL_LINE_STRIP);
        for (int k = 0; k < cp.length; k++) {
            gl.glColor3bv(getColor(cp[k].residue), 0);
            gl.glVertex3fv(cp[k].p, 0);
        }
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Each guide-to-guide line is split at its midpoint, so each half takes the color of its own
     * guide and a color change falls halfway between the atoms.
     */
    private void drawTrace() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glLineWidth(3f);
        gl.glBegin(GL.GL_LINES);
        for (int i = 0; i < count - 1; i++) {
            float[] mid = scale(add(points[i], points[i + 1]), 0.5f);
            gl.glColor3bv(getColor(i), 0);
            gl.glVertex3fv(points[i], 0);
            gl.glVertex3fv(mid, 0);
            gl.glColor3bv(getColor(i + 1), 0);
            gl.glVertex3fv(mid, 0);
            gl.glVertex3fv(points[i + 1], 0);
        }
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
    }

    private void drawThreads(CurvePoint[] cp) {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glLineWidth(1f);
        for (int l = 0; l < threads; l++) {
            // Spreads the lines evenly across the width. With 5 threads f is -0.5, -0.25, 0, 0.25,
            // 0.5, so the outer lines follow the ribbon edges (arrow heads included); one thread
            // lies on the centre line.
            float f = threads == 1 ? 0f : (float) l / (threads - 1) - 0.5f;
            gl.glBegin(GL.GL_LINE_STRIP);
            for (int k = 0; k < cp.length; k++) {
                float w = getSize(cp, k)[0];
                gl.glColor3bv(getColor(cp[k].residue), 0);
                gl.glVertex3fv(add(cp[k].p, scale(cp[k].n, f * w)), 0);
            }
            gl.glEnd();
        }
        gl.glEnable(GL.GL_LIGHTING);
    }

    private static final int PROFILE_FLAT = 1;
    private static final int PROFILE_SQUARE = 2;
    private static final int PROFILE_CARTOON = 3;
    private static final int PROFILE_ROUND = 4;

    /**
     * Returns width and depth of the section at a curve point, arrow heads included.
     */
    private float[] getSize(CurvePoint[] cp, int k) {
        int r = cp[k].residue;
        int ss = ssTypes[r];
        float w;
        float d;
        if (ss == SS_HELIX) {
            w = helixWidth;
            d = helixDepth;
        } else if (ss == SS_SHEET) {
            w = sheetWidth;
            d = sheetDepth;
        } else {
            w = coilWidth;
            d = coilDepth;
            if (!coilUniform) {
                // the coil narrows towards its middle between two structures
                w = coilWidth * 0.75f;
                d = coilDepth * 0.75f;
            }
        }
        boolean arrow = (ss == SS_SHEET && sheetArrow) || (ss == SS_HELIX && helixArrow);
        // An arrow applies to the last guide of a helix or sheet run: the next guide differs in
        // type, or there is none.
        if (arrow && (r == count - 1 || ssTypes[r + 1] != ss)) {
            // arrow head over the last residue of the element: from the arrow width to 0
            float start = r - 0.5f;
            // Curve points of guide r have param in [r - 0.5, r + 0.5), so rel runs from 0 upward
            // through the guide. The width blends from the arrow width towards coilWidth. Example:
            // a sheet ending at guide 10 with 6 steps, point k = 60, gives rel 0.5 and width (3.0
            // + 0.4) / 2 = 1.7.
            float rel = (cp[k].param - start) / 1.0f;
            if (rel >= 0f && rel <= 1f) {
                float aw = ss == SS_SHEET ? sheetArrowWidth : helixArrowWidth;
                w = aw * (1f - rel) + coilWidth * rel;
            }
        }
        return new float[] {w, d};
    }

    /**
     * Sweeps the section profile along the curve as quad strips.
     * @param round true for a round section everywhere (tube)
     */
    private void sweep(CurvePoint[] cp, int profile, boolean round) {
        int slices = getSlices();
        for (int k = 0; k < cp.length - 1; k++) {
            float[][] sec1 = section(cp, k, profile, round, slices);
            float[][] sec2 = section(cp, k + 1, profile, round, slices);
            drawStrip(sec1, sec2, getColor(cp[k].residue), getColor(cp[k + 1].residue));
        }
    }

    /**
     * Joins two sections by a quad strip. Where the profile changes (a coil meets a helix or a
     * sheet) the sections have different vertex counts; the vertices are then paired by their
     * position along the outline.
     */
    private void drawStrip(float[][] sec1, float[][] sec2, byte[] c1, byte[] c2) {
        // Sections store vertex-normal pairs, so the vertex count is half the array length.
        int m1 = sec1.length / 2;
        int m2 = sec2.length / 2;
        int m = Math.max(m1, m2);
        gl.glBegin(GL.GL_QUAD_STRIP);
        for (int j = 0; j <= m; j++) {
            // Integer scaling pairs vertices by their fraction around the outline, and the modulo
            // makes j = m return to vertex 0 to close the tube. Example: 10 round against 8
            // rectangle vertices, j = 5 pairs vertex 5 with 4, and j = 10 pairs 0 with 0.
            int j1 = (j * m1 / m) % m1;
            int j2 = (j * m2 / m) % m2;
            gl.glColor3bv(c1, 0);
            gl.glNormal3fv(sec1[2 * j1 + 1], 0);
            gl.glVertex3fv(sec1[2 * j1], 0);
            gl.glColor3bv(c2, 0);
            gl.glNormal3fv(sec2[2 * j2 + 1], 0);
            gl.glVertex3fv(sec2[2 * j2], 0);
        }
        gl.glEnd();
    }

    /**
     * Returns the section at a curve point as alternating vertex and normal arrays.
     */
    private float[][] section(CurvePoint[] cp, int k, int profile, boolean round, int slices) {
        CurvePoint q = cp[k];
        float[] size = getSize(cp, k);
        int ss = ssTypes[q.residue];
        int kind = profile;
        // A tube is round everywhere. Other profiles turn round outside helices and sheets, except
        // the flat band, which stays flat through coils. The cartoon gives sheets a rectangle and
        // helices an ellipse.
        if (round || (ss != SS_HELIX && ss != SS_SHEET && profile != PROFILE_FLAT)) {
            kind = PROFILE_ROUND;
        } else if (profile == PROFILE_CARTOON && ss == SS_SHEET) {
            kind = PROFILE_SQUARE;
        }
        float hw = size[0] / 2;
        float hd = size[1] / 2;
        if (kind == PROFILE_ROUND) {
            // A tube uses the fixed radius coilWidth / 2. Elsewhere the radius is the smaller half
            // size: coil 0.4 by 0.4 gives 0.2.
            float r = round ? coilWidth / 2 : Math.min(hw, hd);
            float[][] s = new float[2 * slices][];
            for (int j = 0; j < slices; j++) {
                double a = 2 * Math.PI * j / slices;
                float[] dir = add(scale(q.n, (float) Math.cos(a)), scale(q.b, (float) Math.sin(a)));
                s[2 * j] = add(q.p, scale(dir, r));
                s[2 * j + 1] = dir;
            }
            return s;
        }
        if (kind == PROFILE_CARTOON) {
            // ellipse
            float[][] s = new float[2 * slices][];
            for (int j = 0; j < slices; j++) {
                double a = 2 * Math.PI * j / slices;
                float cos = (float) Math.cos(a);
                float sin = (float) Math.sin(a);
                s[2 * j] = add(q.p, add(scale(q.n, cos * hw), scale(q.b, sin * hd)));
                // The ellipse normal is the gradient (cos / hw, sin / hd) normalized. The 1e-3
                // floor keeps a zero width or depth from dividing by zero.
                s[2 * j + 1] = normalize(add(scale(q.n, cos / Math.max(hw, 1e-3f)),
                                             scale(q.b, sin / Math.max(hd, 1e-3f))));
            }
            return s;
        }
        if (kind == PROFILE_FLAT) {
            // a band: two edges, front and back; the faces lie a little apart so that the
            // depth test shows the one that faces the viewer
            float[] nb = q.b;
            float[] mb = scale(q.b, -1f);
            float[] f = scale(q.b, 0.02f);
            float[] e1 = add(q.p, scale(q.n, hw));
            float[] e2 = add(q.p, scale(q.n, -hw));
            // Four vertices in outline order: front edges with normal b, then back edges with
            // normal -b. drawStrip's wrap back to the first vertex closes the band.
            return new float[][] {add(e1, f), nb, add(e2, f), nb, sub(e2, f), mb, sub(e1, f), mb};
        }
        // rectangle, each corner twice for sharp edges
        float[] n = q.n;
        float[] b = q.b;
        float[] mn = scale(n, -1f);
        float[] mb = scale(b, -1f);
        float[] c1 = add(q.p, add(scale(n, hw), scale(b, hd)));
        float[] c2 = add(q.p, add(scale(n, -hw), scale(b, hd)));
        float[] c3 = add(q.p, add(scale(n, -hw), scale(b, -hd)));
        float[] c4 = add(q.p, add(scale(n, hw), scale(b, -hd)));
        // Eight vertices, two per corner, each pair taking the normal of the face it starts, so
        // shading breaks sharply at the corners.
        return new float[][] {c1, b, c2, b, c2, mn, c3, mn, c3, mb, c4, mb, c4, n, c1, n};
    }

    /**
     * Helices as straight pipes along their axis, sheets as planks, the rest as a tube.
     */
    private void drawPipeAndPlank() {
        // Tube segments are drawn only for curve points whose guide is neither helix nor sheet.
        // Each is one color, that of its start, and slices + 1 steps close the ring.
        CurvePoint[] cp = curve();
        // coils and turns as a tube
        int slices = getSlices();
        for (int k = 0; k < cp.length - 1; k++) {
            int ss = ssTypes[cp[k].residue];
            if (ss == SS_HELIX || ss == SS_SHEET) {
                continue;
            }
            float[][] s1 = section(cp, k, PROFILE_ROUND, true, slices);
            float[][] s2 = section(cp, k + 1, PROFILE_ROUND, true, slices);
            byte[] c1 = getColor(cp[k].residue);
            gl.glColor3bv(c1, 0);
            gl.glBegin(GL.GL_QUAD_STRIP);
            for (int j = 0; j <= slices; j++) {
                int jj = j % slices;
                gl.glNormal3fv(s1[2 * jj + 1], 0);
                gl.glVertex3fv(s1[2 * jj], 0);
                gl.glNormal3fv(s2[2 * jj + 1], 0);
                gl.glVertex3fv(s2[2 * jj], 0);
            }
            gl.glEnd();
        }
        // helices and sheets, element by element
        int i = 0;
        // Scans maximal runs of equal structure type. Runs of at least two helix guides become a
        // pipe, sheet runs a plank; i jumps past each run.
        while (i < count) {
            int ss = ssTypes[i];
            int j = i;
            while (j + 1 < count && ssTypes[j + 1] == ss) {
                j++;
            }
            if (ss == SS_HELIX && j > i) {
                drawPipe(i, j);
            } else if (ss == SS_SHEET && j > i) {
                drawPlank(cp, i, j);
            }
            i = j + 1;
        }
    }

    private void drawPipe(int from, int to) {
        // the axis runs through the means of the first and the last four residues
        float[] a = mean(from, Math.min(to, from + 3));
        float[] b = mean(Math.max(from, to - 3), to);
        float[] axis = sub(b, a);
        float len = length(axis);
        if (len < 1e-4f) {
            return;
        }
        float[] t = normalize(axis);
        float[] n = perpendicular(t);
        float[] bn = cross(t, n);
        // Radius is half the helix width, and the whole pipe takes the color of its first guide.
        float r = helixWidth / 2;
        int slices = getSlices();
        gl.glColor3bv(getColor(from), 0);
        gl.glBegin(GL.GL_QUAD_STRIP);
        for (int j = 0; j <= slices; j++) {
            double ang = 2 * Math.PI * j / slices;
            float[] dir = add(scale(n, (float) Math.cos(ang)), scale(bn, (float) Math.sin(ang)));
            gl.glNormal3fv(dir, 0);
            gl.glVertex3fv(add(a, scale(dir, r)), 0);
            gl.glVertex3fv(add(b, scale(dir, r)), 0);
        }
        gl.glEnd();
        // end caps
        drawDisk(a, scale(t, -1f), n, bn, r, slices);
        drawDisk(b, t, n, bn, r, slices);
    }

    /**
     * Fan around the centre with one normal for the whole disk; slices + 1 rim vertices close the
     * circle.
     */
    private void drawDisk(float[] c, float[] normal, float[] u, float[] v, float r, int slices) {
        gl.glBegin(GL.GL_TRIANGLE_FAN);
        gl.glNormal3fv(normal, 0);
        gl.glVertex3fv(c, 0);
        for (int j = 0; j <= slices; j++) {
            double ang = 2 * Math.PI * j / slices;
            gl.glVertex3fv(add(c, add(scale(u, (float) (r * Math.cos(ang))),
                                      scale(v, (float) (r * Math.sin(ang))))), 0);
        }
        gl.glEnd();
    }

    private void drawPlank(CurvePoint[] cp, int from, int to) {
        int steps = getSteps();
        // Guide i sits at curve index i * steps, so the plank spans half a segment on each side of
        // the run, clamped to the curve. Example with 6 steps, guides 3 to 7: curve points 15 to
        // 45.
        int k0 = Math.max(0, from * steps - steps / 2);
        int k1 = Math.min(cp.length - 1, to * steps + steps / 2);
        for (int k = k0; k < k1; k++) {
            // The slice count is not used by the rectangular profile.
            float[][] s1 = section(cp, k, PROFILE_SQUARE, false, 4);
            float[][] s2 = section(cp, k + 1, PROFILE_SQUARE, false, 4);
            byte[] c = getColor(cp[k].residue);
            drawStrip(s1, s2, c, c);
        }
    }

    /**
     * Inclusive average of guides from..to: 10 to 13 divides the sum by 4.
     */
    private float[] mean(int from, int to) {
        float[] m = new float[3];
        for (int i = from; i <= to; i++) {
            m = add(m, points[i]);
        }
        return scale(m, 1f / (to - from + 1));
    }

    /**
     * Returns the color of a residue by the color type.
     */
    private byte[] getColor(int residue) {
        // Rainbow (11) reads the palette by offset guide index, and B-factor (12) reads it by the
        // guide's B-factor value.
        byte[] c = null;
        switch (colorType) {
        case Colors.CONSTANT_MODE:
            c = constantColor;
            break;
        case Colors.RESIDUE_MODE:
            c = Colors.getResidueByteColor(residueTypes[residue]);
            break;
        case Colors.CHAIN_MODE:
            c = Colors.getChainColor(chainNumber);
            break;
        case 11:
            if (rainbowPalette != null) {
                c = rainbowPalette.getByteColor(rainbowIndex + residue);
            }
            break;
        case 12:
            if (bfactorPalette != null) {
                c = bfactorPalette.getByteColor(bfactors[residue]);
            }
            break;
        default:
            break;
        }
        // Secondary structure mode, an unknown mode, a missing palette or any other null result
        // all end at the secondary structure color.
        if (c == null) {
            c = Colors.getSecondaryTypeColor(ssTypes[residue]);
        }
        return c;
    }

    // ------------------------------------------------------------------ vector helpers

    private float[] tangent(int i) {
        // One-sided differences at the ends, a central difference inside. With fewer than two
        // guides the x axis is returned.
        float[] t;
        if (count < 2) {
            t = new float[] {1, 0, 0};
        } else if (i == 0) {
            t = sub(points[1], points[0]);
        } else if (i == count - 1) {
            t = sub(points[i], points[i - 1]);
        } else {
            t = sub(points[i + 1], points[i - 1]);
        }
        return normalize(t);
    }

    private static float[] add(float[] a, float[] b) {
        return new float[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] scale(float[] a, float f) {
        return new float[] {a[0] * f, a[1] * f, a[2] * f};
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                            a[0] * b[1] - a[1] * b[0]};
    }

    private static float length(float[] a) {
        return (float) Math.sqrt(dot(a, a));
    }

    private static float[] normalize(float[] a) {
        float l = length(a);
        // Near-zero vectors become the x axis instead of producing NaN components.
        return l < 1e-9f ? new float[] {1, 0, 0} : scale(a, 1f / l);
    }

    private static float[] perpendicular(float[] t) {
        // Crosses with x unless t is nearly parallel to x (|t.x| at least 0.9), then with y, so
        // the cross product never nearly vanishes.
        float[] axis = Math.abs(t[0]) < 0.9f ? new float[] {1, 0, 0} : new float[] {0, 1, 0};
        return normalize(cross(t, axis));
    }
}
