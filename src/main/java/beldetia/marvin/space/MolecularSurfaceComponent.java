/*
 * Builds, colours and draws a triangulated surface around one or more molecules. Atom positions
 * are first written into an AtomGrid sized to the molecules' bounding box, then MarchingCubes
 * extracts the isosurface at isoValue as a SurfaceComponent that does the actual rendering. A
 * SurfaceColoring attached to that surface paints it per vertex by atom type, residue, chain,
 * secondary structure, B-factor, partial charge, a per-atom property list or a sampled volumetric
 * grid. Whenever grid resolution, surface type or molecule coordinates change, the grid is
 * refilled, the surface regenerated and the current colouring reapplied. Settings arrive as string
 * draw properties or through the reflective callback entry point.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.grid.AtomGrid;
import beldetia.marvin.space.grid.AtomTypeColorGrid;
import beldetia.marvin.space.grid.ElectrostaticPotentialGrid;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.grid.MarchingCubes;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Most methods reach into surface without a null check, so they expect computeSurface to have run
 * at least once; the plain list constructor and setMolecules leave it unset.
 */
public class MolecularSurfaceComponent extends GraphicComponent implements CallbackIface, UsableObject {
    public static final int SURFACE_TYPE_VDW = 1;
    public static final int SURFACE_TYPE_CONNOLLY = 2;
    public static final int SURFACE_TYPE_SAS = 3;
    public static final int SURFACE_TYPE_BLOBBY = 4;
    public static final int SURFACE_TYPE_GAUSSIAN = 5;

    /**
     * Each precision table is indexed by getPrecisionCategory, so it needs one more entry than
     * precisionThresholds: seven grid spacings for seven atom-count bands, coarser as the molecule
     * grows.
     */
    protected final static float[] highPrecisions = new float[]{0.25f, 0.35f, 0.45f, 0.6f, 0.7f, 0.8f, 1.0f};
    protected final static float[] mediumPrecisions = new float[]{0.35f, 0.45f, 0.55f, 0.7f, 0.8f, 0.9f, 1.2f};
    protected final static float[] lowPrecisions = new float[]{0.45f, 0.55f, 0.65f, 0.8f, 0.9f, 1.0f, 1.4f};
    //atomok szama: high ... low
    protected final static int[] precisionThresholds = new int[]{500, 1000, 2500, 5000, 10000, 20000};

    //number of subdivision in the smoothing of surface vertex positions
    protected static final int SURFACE_SMOOTHNESS = 2;
    //true : slow
    protected static final boolean SURFACE_SIMPLIFICATION_ENABLED = false;

    protected final static boolean AUTO_RESOLUTION_ENABLED = true;
    public static final float DEFAULT_RESOLUTION = 0.55f;
    public static final float DEFAULT_PROBE_RADIUS = 1.4F;
    public static final float DEFAULT_ISOVALUE = 0.018F;

    public static final int SURFACE_COLOR_TYPE_CONSTANT = 1;
    public static final int SURFACE_COLOR_TYPE_ATOMTYPE = 2;
    public static final int SURFACE_COLOR_TYPE_RESIDUE = 3;
    public static final int SURFACE_COLOR_TYPE_CHAIN = 4;
    public static final int SURFACE_COLOR_TYPE_EP = 5;
    public static final int SURFACE_COLOR_TYPE_SS = 6;
    public static final int SURFACE_COLOR_GRID_MAPPING = 7;
    public static final int SURFACE_COLOR_PROPERTY_MAPPING = 8;
    public static final int SURFACE_COLOR_TYPE_B_FACTOR = 9;
    public static final int SURFACE_COLOR_TYPE_RAINBOW = 10;

    /**
     * Current mesh; replaced by every computeSurface and surfaceSimplification, which is why
     * colouring must be rebuilt after either.
     */
    SurfaceComponent surface;
    AtomGrid atomGrid;
    /**
     * Entries are cast both to MacroMoleculeComponent.MoleculeVisualizer and to
     * MoleculeIterators.MoleculeInterface, so each element must satisfy both.
     */
    ArrayList molecules;
    ArrayList atomProperties = null;

    //atomGrid
    float isoValue = DEFAULT_ISOVALUE;
    /**
     * Only switched on by showVolume while in grid-mapping colour mode.
     */
    boolean showGrid = false;

    //gridMapping
    Grid volumetricData = null;
    ElectrostaticPotentialGrid epPropertyGrid; /*EP*/
    AtomTypeColorGrid acg; /*AtomType*/
    SurfaceColoring surfaceColoring;
    protected int paletteId = 0;
    protected byte[][] customPaletteColors = null;
    /**
     * When false, the next coloringMolecularSurface builds a new SurfaceColoring bound to the
     * current surface instead of reusing one tied to an older mesh.
     */
    boolean surfaceColoringInitialized = false;


    protected float surfaceGridPrecision = DEFAULT_RESOLUTION;
    //number of subdivision in the smoothing of surface vertex positions
    protected int surfaceSmoothnessFactor = SURFACE_SMOOTHNESS;

    protected boolean surfaceSimplificationEnabled = SURFACE_SIMPLIFICATION_ENABLED;
    protected float surfaceSimplificationTolerance = 0.0f;

    protected boolean automaticSettingOfGridSize = AUTO_RESOLUTION_ENABLED;
    /**
     * Stays 0 until the first fillAtomGrid counts visible atoms; after that it is never recounted,
     * so the automatic resolution band is fixed at first fill.
     */
    protected int atomCount;
    /**
     * 0 is what getSurfaceType returns for an unrecognised name.
     */
    protected int surfaceType = 0;
    protected int surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
    private double probeRadius = DEFAULT_PROBE_RADIUS;

    /**
     * Value range last reported by SurfaceColoring in EP, grid or property mapping modes; B-factor
     * and the categorical modes leave it untouched.
     */
    private double minValue, maxValue; /*GridMapping*/

    /**
     * Set by the coordinate-change notification and cleared in draw once the surface has been
     * rebuilt.
     */
    private boolean coordinatesChanged = false;
    private ProgressBarInterface progressBar = null;

    public MolecularSurfaceComponent() {
    }

    /**
     * Gaussian surface taken straight from supplied volumetric data: the grid comes from vData,
     * the bounding box is padded by a further 2 units on top of setBoundingBox's 0.5, and
     * fillAtomGrid is skipped so the default isoValue is used.
     */
    public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mi, VolumetricData vData) throws Exception {
        surfaceType = SURFACE_TYPE_GAUSSIAN;
        atomGrid = new AtomGrid(vData);
        modifiesOrigin = false;
        molecules = new ArrayList();
        molecules.add(mi);
        setBoundingBox();
        boundingBox.extend(2.0f);
        computeSurface();
    }

    /**
     * Same as the two-argument form but contours at the given isoValue, whose sign later fixes the
     * sign of Surface.IsoValue updates.
     */
    public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mi, VolumetricData vData, float isoValue) throws Exception {
        surfaceType = SURFACE_TYPE_GAUSSIAN;
        atomGrid = new AtomGrid(vData);
        this.isoValue = isoValue;
        modifiesOrigin = false;
        molecules = new ArrayList();
        molecules.add(mi);
        setBoundingBox();
        boundingBox.extend(2.0f);
        computeSurface();
    }

    /**
     * Only sets up the bounding box; no grid or surface exists until a surface type is applied,
     * e.g. through setSurfaceType.
     */
    public MolecularSurfaceComponent(ArrayList molecules) {
        this.molecules = molecules;
        modifiesOrigin = false;
        setBoundingBox();
    }

    /**
     * The surface type name is parsed first because fillAtomGrid passes surfaceType on to
     * createGrid.
     */
    public MolecularSurfaceComponent(ArrayList molecules, String surfaceType) throws Exception {
        this.molecules = molecules;
        this.surfaceType = getSurfaceType(surfaceType);
        modifiesOrigin = false;
        setBoundingBox();
        fillAtomGrid();
        computeSurface();
    }

    public static String getSurfaceTypeString(int surfaceType) {
        switch (surfaceType) {
            case SURFACE_TYPE_VDW:
                return "van der Waals";
            case SURFACE_TYPE_CONNOLLY:
                return "Connolly";
            case SURFACE_TYPE_SAS:
                return "Solvent accessible";
            case SURFACE_TYPE_BLOBBY:
                return "Blobby";
            case SURFACE_TYPE_GAUSSIAN:
                return "Gaussian cube";
            default:
                return "Unknown";
        }
    }

    /**
     * Matching is on the lower-cased name: "Van der Waals" becomes "van der waals", where "van" is
     * at 0 and "der"/"waals" at positive offsets, giving VDW. "Connolly" and "Blobby" must match
     * exactly, the Gaussian form only needs the prefix "gaussian", and anything else yields 0.
     */
    public static int getSurfaceType(String surfaceType) {
        String st = surfaceType.toLowerCase();
        if (st.indexOf("van") >= 0 && st.indexOf("der") > 0 && st.indexOf("waals") > 0) {
            return SURFACE_TYPE_VDW;
        }
        if (st.equals("connolly")) {
            return SURFACE_TYPE_CONNOLLY;
        }
        if (st.indexOf("solvent") >= 0 && st.indexOf("accessible") > 0) {
            return SURFACE_TYPE_SAS;
        }
        if (st.equals("blobby")) {
            return SURFACE_TYPE_BLOBBY;
        }
        if (st.startsWith("gaussian")) {
            return SURFACE_TYPE_GAUSSIAN;
        }
        return 0;
    }

    /**
     * Drops references to grid, colouring, molecules and mesh after the surface releases its own
     * resources; the molecule list passed in is itself cleared, which also empties it for any
     * other holder.
     */
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        surface.onRemoveGraphicComponent();

        atomGrid = null;
        surfaceColoring = null;
        molecules.clear();
        molecules = null;
        atomProperties = null;
        volumetricData = null;
        surface = null;
    }

    public void setProgressBar(ProgressBarInterface pbi) {
        progressBar = pbi;
    }

    /**
     * Only flags the change; the expensive rebuild is postponed to the next draw.
     */
    public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
        coordinatesChanged = true;
    }

    /**
     * Tells whether the given transformation can be applied to this component
     * while it is active. Supported: Resize, Shift.
     * @param type String name of the transformation
     * @return boolean
     */
    public boolean isControllable(String type) {
        if (!active)
            return false;
        if (type.equalsIgnoreCase("Resize"))
            return true;
        if (type.equalsIgnoreCase("Shift"))
            return true;
        return false;
    }

    /**
     * Translates the bounding box of the surface.
     * @param dist float[3]
     */
    public void translate(float[] dist) {
        surface.boundingBox.translate(dist);
    }

    /**
     * Resizes the bounding box of the surface, clipping it first if needed.
     * @param x double
     * @param y double
     * @param z double
     */
    public void resize(double x, double y, double z) {
        // Incoming deltas are scaled down by ten before being applied to each side of the box.
        x /= 10.0;
        y /= 10.0;
        z /= 10.0;

        // The mesh is clipped to the component box once, before the first resize, so later changes
        // of the surface box have something to act on.
        if (!surface.isClipped()) {
            surface.clipSurface(boundingBox);
        }

        // An axis is changed only if min and max stay ordered afterwards: with minx 0, maxx 4 and
        // x -30 (so -3), 3 <= 1 fails and X is left as is.
        if (surface.boundingBox.minx() - x <= surface.boundingBox.maxx() + x) {
            surface.boundingBox.setMinX(surface.boundingBox.minx() - (float) x);
            surface.boundingBox.setMaxX(surface.boundingBox.maxx() + (float) x);
        }
        if (surface.boundingBox.miny() - y <= surface.boundingBox.maxy() + y) {
            surface.boundingBox.setMinY(surface.boundingBox.miny() - (float) y);
            surface.boundingBox.setMaxY(surface.boundingBox.maxy() + (float) y);
        }
        if (surface.boundingBox.minz() - z <= surface.boundingBox.maxz() + z) {
            surface.boundingBox.setMinZ(surface.boundingBox.minz() - (float) z);
            surface.boundingBox.setMaxZ(surface.boundingBox.maxz() + (float) z);
        }
    }

    /**
     * Tells whether this is the surface of the given component.
     * @param component GraphicComponent
     * @return boolean
     */
    public boolean surfaceOf(GraphicComponent component) {
        // A visualizer without an owning macromolecule component matches only when it is the
        // component itself; otherwise its owner is compared.
        MacroMoleculeComponent.MoleculeVisualizer visualizer;
        for (Iterator it = molecules.iterator(); it.hasNext(); ) {
            visualizer = (MacroMoleculeComponent.MoleculeVisualizer) it.next();
            if (visualizer.getMacroMoleculeComponent() == null && visualizer == component) {
                return true;
            }
            if (visualizer.getMacroMoleculeComponent() == component) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does not rebuild the grid or surface; callers must trigger that separately.
     */
    public void setMolecules(ArrayList molecules) {
        this.molecules = molecules;
        setBoundingBox();
    }

    /**
     @override
		 @see GraphicComponent#draw()
     */
    public void draw() {
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3f(0, 0, 0);
        gl.glEnd();

        // Rebuilding only happens while visible and in motion mode 1, so hidden surfaces keep
        // their stale mesh until shown in that mode.
        if (visible && coordinatesChanged && motionMode == 1) {
            try {
                // Box, grid and mesh are regenerated in that order because the grid is reallocated
                // to the new box and MarchingCubes reads the grid.
                boundingBox.clear();
                setBoundingBox();
                fillAtomGrid();
                try {
                    computeSurface();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (surfaceColorType != SURFACE_COLOR_TYPE_CONSTANT) {
                    try {
                        // The colour type is reset to constant so coloringMolecularSurface does
                        // not bail out as unchanged, and the initialised flag is cleared so a
                        // fresh SurfaceColoring is bound to the new mesh.
                        int color = surfaceColorType;
                        surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
                        surfaceColoringInitialized = false;
                        coloringMolecularSurface(color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only cleared on success; an exception before this point leaves the flag set, so
                // the next draw tries again.
                coordinatesChanged = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        surface.draw();
    }

    /**
     @override
		 @see GraphicComponent#drawTransparentPart()
     */
    public void drawTransparentPart() {
        // The bounding box is drawn only while the component is active, i.e. being resized or
        // shifted.
        if (active) {
            surface.getBoundingBox().draw(gl);
        }
        if (surface.hasTransparentPart()) {
            surface.drawTransparentPart();
        }
    }

    /**
     @override
		 @see GraphicComponent#getColor()
     */
    public Color getColor() {
        return surface.getColor();
    }

    /**
     @override
		 @see GraphicComponent#setColor()
     */
    public void setColor(Color color) {
        // Stored on both this component and the mesh; computeSurface reuses this.color for a new
        // mesh in constant mode.
        super.setColor(color);
        surface.setColor(color);
    }

    public SurfaceComponent getSurface() {
        return surface;
    }

    public int getSurfaceType() {
        return surfaceType;
    }

    /**
     * For the solvent-accessible type the box is widened by the probe radius so the expanded
     * surface is not cut off; the box is not shrunk again on switching back.
     */
    public void setSurfaceType(String surfaceType) throws Exception {
        this.surfaceType = MolecularSurfaceComponent.getSurfaceType(surfaceType);

        if (this.surfaceType == MolecularSurfaceComponent.SURFACE_TYPE_SAS) {
            boundingBox.extend((float) probeRadius);
        }
        fillAtomGrid();
        computeSurface();
    }

    public int getSurfaceSmoothnessFactor() {
        return surfaceSmoothnessFactor;
    }

    public void setSurfaceSimplificationEnabled(boolean enabled) {
        this.surfaceSimplificationEnabled = enabled;
    }

    public boolean getSurfaceSimplificationEnabled() {
        return surfaceSimplificationEnabled;
    }

    public float getSurfaceThreshold() {
        return isoValue;
    }

    public double getProbeRadius() {
        return probeRadius;
    }

    /**
     * Takes effect only where probeRadius is read later: a newly created grid, and the radius
     * extension used when colouring SAS or Gaussian surfaces.
     */
    public void setProbeRadius(double probeRadius) {
        this.probeRadius = probeRadius;
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        surface.setVisible(visible);
    }

    public double getSurfacePrecision() {
        return surfaceGridPrecision;
    }

    /**
     * An unrecognised quality word keeps the previous renderingQuality but the surface is still
     * rebuilt and recoloured.
     */
    public void setSurfacePrecision(String rqs) throws Exception {
        // rendering quality: 1 low, 2 medium, 3 high
        if (rqs.equalsIgnoreCase("high")) {
            renderingQuality = 3;
        } else if (rqs.equalsIgnoreCase("medium")) {
            renderingQuality = 2;
        } else if (rqs.equalsIgnoreCase("low")) {
            renderingQuality = 1;
        }

        this.surfaceGridPrecision = getPrecision();
        fillAtomGrid();
        computeSurface();

        // Colouring is forced to rerun through the constant-type reset, as after any rebuild.
        int color = this.surfaceColorType;
        this.surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
        coloringMolecularSurface(color);
    }

    /*GUI */
    public void setSurfacePrecision(float precision) {
        automaticSettingOfGridSize = false;
        surfaceGridPrecision = precision;
    }

    /**
     * Re-enables automatic sizing and immediately recomputes the spacing from quality and atom
     * count.
     */
    public void setSurfacePrecision() {
        automaticSettingOfGridSize = true;
        surfaceGridPrecision = getPrecision();
    }

    private float getPrecision() {
        // Manual mode returns the current spacing unchanged, so a user-set value survives quality
        // changes.
        return automaticSettingOfGridSize ?
                getPrecision(renderingQuality, getPrecisionCategory(atomCount)) : surfaceGridPrecision;
    }

    /**
     * Returns the first band whose threshold exceeds the count: 3000 atoms gives 3 (3000 < 5000),
     * and 20000 or more gives 6, the last index of the precision tables.
     */
    private static int getPrecisionCategory(int atomCount) {
        int i = 0;
        for (; i < precisionThresholds.length; i++) {
            if (atomCount < precisionThresholds[i]) {
                return i;
            }
        }
        return i;
    }

    /**
     * Quality 1 uses the low table, 3 the high table and any other value the medium one; with 3000
     * atoms medium gives 0.7.
     */
    private static float getPrecision(int quality, int category) {
        switch (quality) {
            case 1:
                return lowPrecisions[category];
            case 3:
                return highPrecisions[category];
            default:
                return mediumPrecisions[category];
        }
    }

    /**
     @override
		 @see GraphicComponent#setDrawProperty(String)
     */
    public void setDrawProperty(String dpName, String dpValue) throws Exception {
        // "Quality" is only an alias; it is re-dispatched under the Surface prefix so it is stored
        // under that name.
        if (dpName.equals("Quality")) {
            setDrawProperty("Surface.Quality", dpValue);
            return;
        } else if (dpName.startsWith("Colors.")) {
            if (surfaceColoring != null) {
                surfaceColoring.updateColors();
            }
        } else if (dpName.startsWith("Palette.")) {
            // All palette values must parse as doubles; a malformed value throws before anything
            // is stored.
            double value = Double.parseDouble(dpValue);

            if (dpName.equalsIgnoreCase("Palette.Minimum")) {
                setPaletteMinimum(value);
            } else if (dpName.equalsIgnoreCase("Palette.Maximum")) {
                setPaletteMaximum(value);
            } else if (dpName.equalsIgnoreCase("Palette.Lower")) {
                setNegativeCriterium(value);
            } else if (dpName.equalsIgnoreCase("Palette.Upper")) {
                setPositiveCriterium(value);
            }
        } else if (!dpName.startsWith("Surface.")) {
            return;
        }

        // Stored before being applied, so computeSurface can later replay it onto a new mesh
        // through addDrawProperties.
        storeDrawProperty(dpName, dpValue);

        if (dpName.equals("Surface.Quality")) {
            if (dpValue.equalsIgnoreCase("low")) {
                renderingQuality = 1;
            } else if (dpValue.equalsIgnoreCase("high")) {
                renderingQuality = 3;
            } else if (dpValue.equalsIgnoreCase("medium")) {
                renderingQuality = 2;
            }

            // With an existing surface the quality change does not rebuild it; only spacing for a
            // future grid and the colouring are refreshed.
            if (surface == null) {
                surfaceGridPrecision = getPrecision();
            }
            refreshColoring();
        } else if (dpName.equals("Surface.ColorType")) {
            coloringMolecularSurface(dpValue);
        } else if (dpName.equals("Surface.DrawType")) {
            surface.setDrawType(dpValue);
        } else if (dpName.equals("Surface.Color")) {
            surface.setColor(Color.decode(dpValue));
            refreshColoring();
        } else if (dpName.equals("Surface.Palette")) {
            setPalette(ColorPaletteUtil.getBuiltInPaletteId(dpValue));
        } else if (dpName.equals("Surface.Simplification")) {
            setSurfaceSimplificationEnabled(Boolean.valueOf(dpValue).booleanValue());
        } else if (dpName.equals("Surface.AutoResolution")) {
            if (Boolean.valueOf(dpValue).booleanValue()) {
                setSurfacePrecision();
            } else {
                automaticSettingOfGridSize = false;
            }
        } else if (dpName.equals("Surface.Resolution")) {
            // A manual resolution is ignored while automatic sizing is on, so
            // Surface.AutoResolution false must come first.
            if (automaticSettingOfGridSize) {
                return;
            }
            setSurfacePrecision(Float.parseFloat(dpValue));
        } else if (dpName.equals("Surface.ProbeRadius")) {
            setProbeRadius(Double.parseDouble(dpValue));
        } else if (dpName.equals("Surface.IsoValue")) {
            float iv = Float.parseFloat(dpValue);
            // The new value takes the sign of the current isovalue: with isoValue -0.02, "0.05"
            // becomes -0.05.
            if (isoValue < 0) {
                iv *= -1;
            }
            if (isoValue == iv) // no change
            {
                return;
            }
            isoValue = iv;
            // Only Gaussian surfaces are re-contoured here; other types keep their mesh and the
            // colouring is not rerun.
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                computeSurface();
            }

        }
    }

    /**
     * Resetting to constant first defeats the same-type early return, forcing the current scheme
     * to be recomputed.
     */
    public void refreshColoring() throws Exception {
        int color = surfaceColorType;
        surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
        coloringMolecularSurface(color);
    }

    public int getDrawType() {
        return surface.getDrawType();
    }

    /**
     @override
		 @see GraphicComponent#hasTransparentPart()
     */
    public boolean hasTransparentPart() {
        return (active || surface.hasTransparentPart());
    }

    public int getColorType() {
        return surfaceColorType;
    }

    /**
     * Besides updating an existing colouring, the middle palette entry becomes the surface's
     * exclusive colour; with five colours that is index 2.
     */
    public void setPalette(int paletteId) {
        this.paletteId = paletteId;
        if (this.surfaceColoring != null) {
            this.surfaceColoring.changeColorMapperColors(paletteId);
            try {
                this.surfaceColoring.updateColors();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        byte[][] colors = SurfaceColoring.getBuiltInPalette(paletteId);
        surface.setExclusiveColor(colors[colors.length / 2]);
    }

    public void setPalette(byte[][] colors) {
        this.customPaletteColors = colors;
    }

    /**
     * Exclusive drawing turns off smooth colouring at the cutoff values, and the colours are
     * recomputed to match.
     */
    public void setExclusiveDrawing(boolean draw) {
        if (this.surfaceColoring == null) {
            return;
        }
        surfaceColoring.setSmoothColoringToCutoffValues(!draw);
        surface.setExclusiveDrawing(draw);
        try {
            surfaceColoring.updateColors();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isVolumeVisible() {
        return showGrid;
    }

    public void showVolume(boolean b) {
        if (surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        showGrid = b;
    }

    /**
     * Cutoffs only apply in EP, property mapping and grid mapping modes, where a colour mapper is
     * in use.
     */
    public void setNegativeCriterium(double value) throws Exception {
        if (!isColorMapperEnabled()) {
            return;
        }
        surfaceColoring.setLowerCutoffValue(value);
        surfaceColoring.updateColors();
    }

    public void setPositiveCriterium(double value) throws Exception {
        if (!isColorMapperEnabled()) {
            return;
        }
        surfaceColoring.setUpperCutoffValue(value);
        surfaceColoring.updateColors();
    }

    public void setPaletteMinimum(double value) throws Exception {
        // Unlike the cutoffs, the palette range can only be changed in EP and grid mapping modes,
        // not property mapping.
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP && surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        surfaceColoring.setMinimumValue(value);
        surfaceColoring.updateColors();
    }

    public void setPaletteMaximum(double value) throws Exception {
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP && surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        surfaceColoring.setMaximumValue(value);
        surfaceColoring.updateColors();
    }

    public Palette getPalette() {
        if (surfaceColoring != null) {
            // Reads the palette straight from the colouring's pm member.
            return surfaceColoring.pm.getBuiltInPalette();
        }
        return null;
    }

    public String getPaletteString() {
        return ColorPaletteUtil.getBuiltInPaletteString(paletteId);
    }


    public double getMinimumMappedValue() {
        return minValue;
    }

    public double getMaximumMappedValue() {
        return maxValue;
    }

    public boolean isColorMapperEnabled() {
        return surfaceColorType == SURFACE_COLOR_TYPE_EP ||
                surfaceColorType == SURFACE_COLOR_PROPERTY_MAPPING || surfaceColorType == SURFACE_COLOR_GRID_MAPPING;
    }

    /*GridMapping */

    public void mapPropertyToSurface(VolumetricData volumetricData) throws Exception {
        mapPropertyToSurface(new Grid(volumetricData));
    }

    /**
     * Always builds a new SurfaceColoring for the current mesh, using the grid's X step as its
     * spacing argument, and samples the given grid at each point through getLinearWeighted, found
     * by reflection.
     */
    public void mapPropertyToSurface(Grid volumetricData) throws Exception {
        surfaceColorType = SURFACE_COLOR_GRID_MAPPING;
        storeDrawProperty("Surface.ColorType", "GridMapping");

        surfaceColoring = new SurfaceColoring(molecules, surface, atomGrid.getStepX());

        this.volumetricData = volumetricData;
        surfaceColoring.setPropertyObject(this.volumetricData, 0);
        surfaceColoring.setPropertyMethod(Grid.class.getMethod("getLinearWeighted", new Class[]{float.class, float.class, float.class}));
        surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);

        surfaceColoring.setProgressBar(progressBar);
        surfaceColoring.doColoring();

        // The sampled range is kept so the UI can report it without asking the colouring.
        minValue = surfaceColoring.getMinimumValue();
        maxValue = surfaceColoring.getMaximumValue();
    }

    public void updatePropertyMapping() throws Exception {
        if (surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        surfaceColoring.doColoring();
    }

    public void setAtomPropertyList(ArrayList atomProperties) {
        // Copied into a new list, so later changes to the caller's list are not seen; the elements
        // are shared.
        this.atomProperties = new ArrayList(atomProperties);
    }

    private void setBoundingBox() {
        if (molecules == null) {
            return;
        }
        // Null entries are skipped, and the union of all molecule boxes is padded by 0.5 on every
        // side.
        boundingBox.clear();
        MacroMoleculeComponent.MoleculeVisualizer visualizer;
        for (Iterator it = molecules.iterator(); it.hasNext(); ) {
            visualizer = (MacroMoleculeComponent.MoleculeVisualizer) it.next();
            if (visualizer == null) {
                continue;
            }
            boundingBox.setWithCondition(visualizer.getBoundingBox());
        }
        boundingBox.extend(0.5f);
        boundingBox.ready();
    }

    private void fillAtomGrid() throws Exception {
        // Visible atoms are counted only on the first fill, and the automatic spacing is fixed
        // from that count.
        if (atomCount == 0) {
            for (Iterator it = molecules.iterator(); it.hasNext(); ) {
                atomCount += ((MacroMoleculeComponent.MoleculeVisualizer) it.next()).getVisibleAtomCount();
            }
            surfaceGridPrecision = getPrecision();
        }

        if (atomGrid == null) {
            // On first use the grid is built at the current spacing and probe radius, and its own
            // threshold replaces isoValue.
            atomGrid = new AtomGrid(boundingBox, surfaceGridPrecision, surfaceGridPrecision, surfaceGridPrecision, (float) probeRadius);
            isoValue = atomGrid.surfaceThreshold;
        } else {
            // Later fills reuse the existing grid, only resizing it to the current bounding box.
            atomGrid.realloc(boundingBox);
        }

        // the grid filling takes the first half of the progress bar, split among the molecules
        int pbStart = 50 / molecules.size(), pbEnd = 0;

        for (Iterator it = molecules.iterator(); it.hasNext(); ) {
            if (progressBar != null) {
                // Java evaluates arguments left to right, so the start is the old pbEnd and the
                // end is the incremented one.
                atomGrid.setProgressBar(progressBar, pbEnd, pbEnd += pbStart);
            }

            MoleculeIterators.MoleculeInterface m = (MoleculeIterators.MoleculeInterface) it.next();
            atomGrid.setMoleculeInterface(m);
            // Each molecule is added to the same grid in turn, using the chosen surface type.
            atomGrid.createGrid(surfaceType);
        }
    }

    private void computeSurface() throws Exception {
        // Contouring fills the second half of the progress bar, from 50 to 100.
        MarchingCubes mc = new MarchingCubes(atomGrid, isoValue);

        if (progressBar != null) {
            mc.setProgressBar(progressBar, 50, 100);
        }

        mc.setSimplification(surfaceSimplificationEnabled);
        mc.setSmoothnessFactor(surfaceSmoothnessFactor);

        // Recorded before the mesh is replaced: draw properties are replayed only onto a
        // replacement mesh, not onto the very first one.
        boolean init = (surface != null);
        surface = mc.generate();
        // Only constant colouring is set here; other schemes are re-applied by callers through the
        // constant-type reset.
        if (surfaceColorType == SURFACE_COLOR_TYPE_CONSTANT) {
            surface.setColor(color);
        }
        if (init) {
            addDrawProperties(drawProperties);
        }
        // The new mesh is bound to GL only once GL objects exist; otherwise setGL does it later.
        if (gl != null) {
            surface.setGL(gl, glu);
        }
    }

    public void select() {
        super.select();
        // Selecting clips the mesh to the component box so the box can then be resized or moved.
        surface.clipSurface(boundingBox);
    }


    /**
     * Reduces the triangle count of the surface. The tolerance is doubled
     * when the vertex count stayed above 80% of the original.
     */
    public void surfaceSimplification() throws Exception {
        if (surface == null) {
            return;
        }
        int size = surface.getVertexCount();
        MarchingCubes mc = new MarchingCubes(surface);
        if (progressBar != null) {
            mc.setProgressBar(progressBar, 0, 100);
        }
        // The first tolerance is the smallest grid step, e.g. steps 0.5, 0.6, 0.7 give 0.5.
        if (surfaceSimplificationTolerance == 0.0f) {
            surfaceSimplificationTolerance = Math.min(Math.min(atomGrid.getStepX(), atomGrid.getStepY()), atomGrid.getStepZ());
        }

        surface = mc.reduceTriangleCount(surfaceSimplificationTolerance);
        surfaceColoringInitialized = false;
        // If fewer than 20% of vertices were removed, e.g. 1000 down to 850 (ratio 0.85), the
        // tolerance is doubled for the next call.
        if ((float) surface.getVertexCount() / (float) size > 0.8) {
            surfaceSimplificationTolerance *= 2;
        }

        // The new mesh carries none of the old settings, so stored draw properties are replayed
        // onto it.
        addDrawProperties(drawProperties);
        if (gl != null) {
            surface.setGL(gl, glu);
        }
    }

    public void setGL(GL gl, GLU glu) {
        super.setGL(gl, glu);
        surface.setGL(gl, glu);
    }

    protected void drawSelection(int returnValue) {
        if (surface != null) {
            surface.drawSelection(returnValue);
        }
    }

    private void coloringMolecularSurface(int type) throws Exception {
        // Asking for the current type does nothing; callers set surfaceColorType to constant first
        // to force a recompute.
        if (surfaceColorType == type) {
            return;
        }
        if (this.surface == null) {
            return;
        }
        // A SurfaceColoring is created lazily and reused until a rebuild clears the flag.
        if (!surfaceColoringInitialized) {
            surfaceColoring = new SurfaceColoring(molecules, surface, atomGrid.getStepX());
            surfaceColoring.setProgressBar(progressBar);
            surfaceColoringInitialized = true;
        }

        switch (type) {
            case SURFACE_COLOR_TYPE_CONSTANT:
                // Switching to constant only turns per-vertex colouring off; surfaceColoring is
                // kept for reuse.
                surface.coloring(false);
                surfaceColorType = type;
                return;
            case SURFACE_COLOR_TYPE_ATOMTYPE:
                surfaceColoring.reset();
                // Solvent-accessible surfaces use radius mode 2 with atom radii grown by the probe
                // radius; Gaussian surfaces also switch to distance mode 1. The same setup repeats
                // in every atom-based branch below.
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }

                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }
                // The integer argument selects the categorical scheme inside SurfaceColoring; it
                // is not the same as this class's colour-type constant.
                surfaceColoring.doColoring(2);
                break;

            case SURFACE_COLOR_TYPE_RESIDUE:
                surfaceColoring.reset();
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }
                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }
                surfaceColoring.doColoring(3);
                break;

            case SURFACE_COLOR_TYPE_CHAIN:
                surfaceColoring.reset();
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }
                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }
                surfaceColoring.doColoring(4);
                break;

            case SURFACE_COLOR_TYPE_EP:
                surfaceColoring.reset();
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }
                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }
                // Partial charges are read per atom through getPartialAtomCharge, looked up by
                // reflection, and mapped through the chosen built-in palette.
                surfaceColoring.setWeightMode(3);
                surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
                surfaceColoring.setPropertyMethod(MoleculeIterators.AtomPropertyInterface.class.getMethod("getPartialAtomCharge", new Class[]{int.class}));
                surfaceColoring.doColoring();

                minValue = surfaceColoring.getMinimumValue();
                maxValue = surfaceColoring.getMaximumValue();
                break;

            case SURFACE_COLOR_TYPE_SS:
                surfaceColoring.reset();
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }
                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }

                surfaceColoring.doColoring(5);
                break;

            // Reuses the grid last stored by mapPropertyToSurface, so that must have been called
            // before switching to this mode by name.
            case SURFACE_COLOR_GRID_MAPPING:
                surfaceColoring.reset();
                surfaceColoring.setSurface(surface);
                surfaceColoring.setPropertyObject(volumetricData, 0);
                surfaceColoring.setPropertyMethod(Grid.class.getMethod("getLinearWeighted", new Class[]{float.class, float.class, float.class}));
                surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
                surfaceColoring.doColoring();
                minValue = surfaceColoring.getMinimumValue();
                maxValue = surfaceColoring.getMaximumValue();
                break;

            case SURFACE_COLOR_PROPERTY_MAPPING:
                surfaceColoring.reset();
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }
                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }
                surfaceColoring.setWeightMode(3);
                // A custom palette supplied through setPalette(byte[][]) takes priority over the
                // built-in palette id.
                if (customPaletteColors != null) {
                    surfaceColoring.setHomogeneousPaletteColors(customPaletteColors);
                } else {
                    surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
                }

                // Per-atom values are taken from atomProperties with ArrayList.get, so the list is
                // indexed by atom number.
                surfaceColoring.setPropertyObject(atomProperties, 1);
                surfaceColoring.setPropertyMethod(ArrayList.class.getMethod("get", new Class[]{int.class}));
                surfaceColoring.doColoring();
                minValue = surfaceColoring.getMinimumValue();
                maxValue = surfaceColoring.getMaximumValue();
                break;

            case SURFACE_COLOR_TYPE_B_FACTOR:
                surfaceColoring.reset();
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }
                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }
                // B-factors are shown on a fixed blue-cyan-green-yellow ramp; the min/max fields
                // are not updated in this mode.
                surfaceColoring.setWeightMode(2);
                surfaceColoring.setHomogeneousPaletteColors(
                        new byte[][]{Colors.blue, Colors.cyan, Colors.green, Colors.yellow});

                surfaceColoring.setPropertyMethod(MoleculeIterators.AtomPropertyInterface.class.getMethod("getBFactor", new Class[]{int.class}));
                surfaceColoring.doColoring();
                break;

            case SURFACE_COLOR_TYPE_RAINBOW:
                surfaceColoring.reset();
                if (surfaceType == SURFACE_TYPE_SAS) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                }
                if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                    surfaceColoring.setEnrtyRadiusMode(2);
                    surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                    surfaceColoring.setDistanceRadiusMode(1);
                }
                surfaceColoring.doColoring(6);
                break;
        }

        // Reached only when no exception was thrown, so a failed colouring leaves the previous
        // type recorded; any number not handled above is still stored.
        surfaceColorType = type;
    }

    private void coloringMolecularSurface(String type) throws Exception {
        // "Constant", "AtomType" and "CPK" are matched case-sensitively, the rest ignoring case;
        // an unknown name changes nothing.
        if (type.equals("Constant")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_CONSTANT);
        } else if (type.equals("AtomType") || type.equals("CPK")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_ATOMTYPE);
        } else if (type.equalsIgnoreCase("ResidueType")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_RESIDUE);
        } else if (type.equalsIgnoreCase("ChainType")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_CHAIN);
        } else if (type.equalsIgnoreCase("ElectrostaticPotential")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_EP);
        } else if (type.equalsIgnoreCase("SecondaryStructureType")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_SS);
        } else if (type.equalsIgnoreCase("B-factor")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_B_FACTOR);
        } else if (type.equalsIgnoreCase("Rainbow")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_RAINBOW);
        } else if (type.equalsIgnoreCase("AtomProperty")) {
            coloringMolecularSurface(SURFACE_COLOR_PROPERTY_MAPPING);
        } else if (type.equalsIgnoreCase("GridMapping")) {
            coloringMolecularSurface(SURFACE_COLOR_GRID_MAPPING);
        }
    }

    public void setRotateMatrix(float[] f) {
        super.setRotateMatrix(f);
        if (surface != null) {
            surface.setRotateMatrix(f);
        }
    }

    /**
     * Failures are returned as the exception object rather than thrown, and unknown method names
     * return null, so callers must check the result's type.
     */
    public Object callback(String methodName, Object argument) {
        try {
            if (methodName.equals("setAtomPropertyList")) {
                setAtomPropertyList((ArrayList) argument);
            } else if (methodName.equals("setDrawProperty")) {
                Object[] params = (Object[]) argument;
                setDrawProperty((String) params[0], (String) params[1]);
            } else if (methodName.equals("setPalette")) {
                setPalette((byte[][]) argument);
            } else if (methodName.equals("getPalette")) {
                return getPalette();
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}
