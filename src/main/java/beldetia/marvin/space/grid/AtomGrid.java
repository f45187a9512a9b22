/*
 * Fills a three-dimensional float lattice (indexed grid[z][y][x], with origin startX/Y/Z and
 * spacing stepX/Y/Z) with a scalar field built from a molecule's atoms, so a surface can be drawn
 * at a threshold level. createGrid picks one of four fills. Each fill walks the atoms from mc,
 * looks up a per-element stencil cube, and stamps that cube at the atom's cell; the cube is built
 * once from the van der Waals radius and cached. The van der Waals and solvent-accessible fills
 * keep the larger of the old value and the stencil value in each cell, while the Gaussian fill
 * adds values so that overlapping atoms blend. The molecule must be set and the step sizes fixed
 * before the first fill, because cached stencils are sized from stepX and are never rebuilt.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import javax.media.opengl.GL;

public class AtomGrid extends Grid
{
    public static final float DEFAULT_THRESHOLD = 0.018f;
    public static final double SQRT2 = 1.414213562373095D;
    /**
     * Source of the atoms. It is null until a constructor or setMoleculeInterface sets it, and
     * every create*Grid method dereferences it.
     */
    MoleculeIterators.MoleculeInterface mc =
        null;

    /**
     * Level the surface is drawn at. createGaussianSphere scales each atom's exponential so that
     * it equals this value at the atom's radius.
     */
    public float surfaceThreshold = 0.018F;
    /**
     * Used by createSphere: a cell whose distance2 equals the squared radius gets exactly this
     * value, which sits just above surfaceThreshold.
     */
    public float thresholdPlusEpsilon = 0.02F;
    public float thresholdMinusEpsilon = 0.017F;

    /**
     * Stencil caches, one cube per entry of MoleculeComponent.elementList in the same order. They
     * are built on first use and kept, so changing the steps or the probe radius afterwards does
     * not rebuild them.
     */
    private float[][] atomSpheres = null;

    private float[][] atomSASSpheres = null;

    private float[][] gaussianSpheres = null;

    /**
     * Added to each van der Waals radius for the solvent-accessible stencils, and passed to
     * Connolly.
     */
    private double probeRadius = 1.4F;

    /**
     * Optional progress sink; when null, no progress is reported. progressStart and progressEnd
     * are the range that createGrid passes to the van der Waals and Connolly fills.
     */
    ProgressBarInterface progressBar = null;

    int progressStart;

    int progressEnd;

    /**
     * Same layout as the next constructor, with a fixed step of 0.1 on every axis.
     */
    public AtomGrid(MoleculeIterators.MoleculeInterface mc, BoundingBox box)
    {
        super((int)((box.maxx() - box.minx()) / 0.1D) + 2,
              (int)((box.maxy() - box.miny()) / 0.1D) + 2,
              (int)((box.maxz() - box.minz()) / 0.1D) + 2);
        this.mc = mc;
        setStep(0.1F, 0.1F, 0.1F);
        setStart(box.minx(), box.miny(), box.minz());
    }

    /**
     * Cells per axis are span / step, truncated, plus 2. A span of 2.5 at step 0.5 gives 5 + 2 = 7
     * cells, whose extent of 3.5 reaches past the box's maximum. The first cell sits on the box's
     * minimum corner.
     */
    public AtomGrid(MoleculeIterators.MoleculeInterface mc, BoundingBox box, float stepSizeX, float stepSizeY, float stepSizeZ)
    {
        super((int)((box.maxx() - box.minx()) / stepSizeX) + 2,
              (int)((box.maxy() - box.miny()) / stepSizeY) + 2,
              (int)((box.maxz() - box.minz()) / stepSizeZ) + 2);

        this.mc = mc;
        setStep(stepSizeX, stepSizeY, stepSizeZ);
        setStart(box.minx(), box.miny(), box.minz());
    }

    /**
     * Widens each axis by probeRadiusLocal on both sides. For example, span 2.5, step 0.5 and
     * radius 1.0 give (2.5 + 2.0) / 0.5 + 2 = 11 cells, starting 1.0 below the minimum. The value
     * only pads the grid; the stored probeRadius is left as it was.
     */
    public AtomGrid(MoleculeIterators.MoleculeInterface mc, BoundingBox box, float stepSizeX, float stepSizeY, float stepSizeZ, float probeRadiusLocal)
    {
        super((int)((box.maxx() - box.minx() + 2.0F * probeRadiusLocal) / stepSizeX) + 2,
              (int)((box.maxy() - box.miny() + 2.0F * probeRadiusLocal) / stepSizeY) + 2,
              (int)((box.maxz() - box.minz() + 2.0F * probeRadiusLocal) / stepSizeZ) + 2);

        this.mc = mc;
        setStep(stepSizeX, stepSizeY, stepSizeZ);
        setStart(box.minx() - probeRadiusLocal,
                   box.miny() - probeRadiusLocal,
                   box.minz() - probeRadiusLocal);
    }

    /**
     * Pads by twice the probe radius plus one extra step on the low side, and stores the radius.
     * Span 2.5, step 0.5 and radius 1.0 give (2.5 + 4.0) / 0.5 + 2 = 15 cells, starting 2.5 below
     * the minimum. No molecule is set here, so setMoleculeInterface must run before createGrid.
     */
    public AtomGrid(BoundingBox box, float stepSizeX, float stepSizeY, float stepSizeZ, float probeRadiusLocal)
    {
        super((int)((box.maxx() - box.minx() + 4.0F * probeRadiusLocal) / stepSizeX) + 2,
              (int)((box.maxy() - box.miny() + 4.0F * probeRadiusLocal) / stepSizeY) + 2,
              (int)((box.maxz() - box.minz() + 4.0F * probeRadiusLocal) / stepSizeZ) + 2);

        this.probeRadius = probeRadiusLocal;
        setStep(stepSizeX, stepSizeY, stepSizeZ);
        setStart(box.minx() - 2.0F * probeRadiusLocal - stepSizeX,
                   box.miny() - 2.0F * probeRadiusLocal - stepSizeY,
                   box.minz() - 2.0F * probeRadiusLocal - stepSizeZ);
    }

    /**
     * Uses a 0.1 step on every axis and sets neither an origin nor a molecule.
     */
    public AtomGrid(int dimensionx, int dimensiony, int dimensionz) {
        super(dimensionx, dimensiony, dimensionz);

        setStep(0.1F, 0.1F, 0.1F);
    }

    /**
     * Shares the data's own array, so writes through this grid also change volumetricData.grid.
     * The size array is read in reverse (size[2] is x, size[0] is z) to match the grid[z][y][x]
     * layout.
     */
    public AtomGrid(VolumetricData volumetricData)
    {
        this.grid = volumetricData.grid;

        this.startX = volumetricData.origo[0];
        this.startY = volumetricData.origo[1];
        this.startZ = volumetricData.origo[2];

        this.stepX = volumetricData.step[0];
        this.stepY = volumetricData.step[1];
        this.stepZ = volumetricData.step[2];

        this.sizeX = volumetricData.size[2];
        this.sizeY = volumetricData.size[1];
        this.sizeZ = volumetricData.size[0];
    }

    /**
     * Drops the references to the stencil caches and the molecule after the superclass finalizer
     * runs.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        super.finalize();
        this.atomSpheres = null;
        this.atomSASSpheres = null;
        this.gaussianSpheres = null;
        this.mc = null;
    }

    /**
     * The stored range is read only by createGrid; direct calls to createVanDerWaalsGrid or
     * createConnollyGrid use their own bounds.
     */
    public void setProgressBar(ProgressBarInterface progressBarLocal, int progressStartLocal, int progressEndLocal)
    {
        this.progressBar = progressBarLocal;
        this.progressStart = progressStartLocal;
        this.progressEnd = progressEndLocal;
    }

    /**
     * Resizes to the padded layout of the BoundingBox-and-probe constructor, using the current
     * probeRadius and steps. It allocates a fresh zeroed array, so earlier field values are lost.
     * Cached stencils stay valid because the steps are unchanged.
     */
    public void realloc(BoundingBox box)
    {
        this.sizeX = ((int)((box.maxx() - box.minx() + 4.0D * this.probeRadius) / this.stepX) + 2);
        this.sizeY = ((int)((box.maxy() - box.miny() + 4.0D * this.probeRadius) / this.stepY) + 2);
        this.sizeZ = ((int)((box.maxz() - box.minz() + 4.0D * this.probeRadius) / this.stepZ) + 2);

        this.grid = new float[this.sizeZ][this.sizeY][this.sizeX];
        this.startX = ((float)(box.minx() - 2.0D * this.probeRadius - this.stepX));
        this.startY = ((float)(box.miny() - 2.0D * this.probeRadius - this.stepY));
        this.startZ = ((float)(box.minz() - 2.0D * this.probeRadius - this.stepZ));
    }

    public void setMoleculeInterface(MoleculeIterators.MoleculeInterface mc)
    {
        this.mc = mc;
    }

    public double getProbeRadius() {
        return this.probeRadius;
    }

    /**
     * Set this before the first createSolventAccessibleGrid call: that method builds its stencils
     * from the radius only once, but sizes each placement from the current value.
     */
    public void setProbeRadius(double radius) {
        this.probeRadius = radius;
    }

    /**
     * Modes are 1 van der Waals, 2 Connolly, 3 solvent accessible and 4 Gaussian. Any other value
     * only prints a message and leaves the grid untouched. If setProgressBar was never called, the
     * progress range is 0 to 0.
     */
    public void createGrid(int surfaceMode)
    {
        if (surfaceMode == 1)
            createVanDerWaalsGrid(this.progressStart, this.progressEnd);
        else if (surfaceMode == 3)
            createSolventAccessibleGrid();
        else if (surfaceMode == 2)
            createConnollyGrid(this.progressStart, this.progressEnd);
        else if (surfaceMode == 4)
            createGaussianGrid();
        else
            System.out.println("Unknown surface type: " + surfaceMode);
    }

    /**
     * Builds one stencil per listed element from its van der Waals radius. Array positions match
     * the results of getElementSphereIndex.
     */
    private void generateAtomSpheres()
    {
        this.atomSpheres = new float[MoleculeComponent.elementList.length][];
        for (int i = 0; i < MoleculeComponent.elementList.length; i++) {
            this.atomSpheres[i] = createSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]));
        }
    }

    /**
     * Same as generateAtomSpheres, with each radius grown by probeRadius as it stands at call
     * time.
     */
    private void generateAtomSASSpheres()
    {
        this.atomSASSpheres = new float[MoleculeComponent.elementList.length][];
        for (int i = 0; i < MoleculeComponent.elementList.length; i++) {
            this.atomSASSpheres[i] = createSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]) + this.probeRadius);
        }
    }

    private void generateGaussianSpheres()
    {
        this.gaussianSpheres = new float[MoleculeComponent.elementList.length][];
        for (int i = 0; i < MoleculeComponent.elementList.length; i++)
            this.gaussianSpheres[i] = createGaussianSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]));
    }

    /**
     * Adds a Gaussian blob for every atom whose extent touches the grid. Unlike the other fills,
     * it does not skip atom type 130 and reports no progress. Elements missing from elementList
     * fall back to stencil 0.
     */
    public void createGaussianGrid()
    {
        if (this.gaussianSpheres == null) {
            generateGaussianSpheres();
        }
        MoleculeIterators.AtomIteratorInterface atomIt = this.mc.getAtomIterator(true);
        atomIt.reset();
        while (atomIt.hasNext()) {
            int index = getElementSphereIndex(atomIt.getAtomType());
            double radius;
            // This radius sets the placement cube size. It has to match the radius the stencil at
            // this index was built from, because placeGaussianSphere reads the stencil without
            // bounds checks.
            if (index == 0)
                radius = PeriodicSystem.getVanDerWaalsRadius(0);
            else {
                radius = PeriodicSystem.getVanDerWaalsRadius(atomIt.getAtomType());
            }
            if (isAtomRelevant(atomIt.getX(), atomIt.getY(), atomIt.getZ(), radius)) {
                placeGaussianSphere(atomIt.getX(), atomIt.getY(), atomIt.getZ(), this.gaussianSpheres[index], radius);
            }
            atomIt.next();
        }
    }

    /**
     * Stamps each atom's van der Waals stencil by maximum and reports progress within the given
     * range. Any exception is printed and swallowed, which leaves the atoms placed so far in the
     * grid.
     */
    public void createVanDerWaalsGrid(int progressStartLocal, int progressEndLocal)
    {
        try
        {
            if (this.atomSpheres == null) {
                generateAtomSpheres();
            }
            MoleculeIterators.AtomIteratorInterface atomIt = this.mc.getAtomIterator(true);
            int index = 0;
            int changeIndex = 0;
            int intervall = progressEndLocal - progressStartLocal;

            // Number of atoms between progress ticks. With 100 atoms and a range of 10 to 20, step
            // is 10: the first tick reports 10 at the 11th stamped atom, then one more tick
            // follows every 10 atoms. A zero range, or fewer atoms than the range, gives step 0
            // and a tick on every atom.
            int step = intervall == 0 ? 0 : atomIt.getCount() / intervall;

            atomIt.reset();
            while (atomIt.hasNext()) {
                // Atoms of type 130 are left out of the field and out of the tick count, though
                // getCount above includes them.
                if (atomIt.getAtomType() != 130) {
                    int sphereIndex = getElementSphereIndex(atomIt.getAtomType());
                    double radius;
                    if (sphereIndex == 0)
                        radius = PeriodicSystem.getVanDerWaalsRadius(0);
                    else
                        radius = PeriodicSystem.getVanDerWaalsRadius(atomIt.getAtomType());
                    placeSphere(atomIt.getX(), atomIt.getY(), atomIt.getZ(), this.atomSpheres[sphereIndex], radius);

                    if ((this.progressBar != null) && (changeIndex >= step)) {
                        this.progressBar.setProgress(progressStartLocal + index);
                        changeIndex = 0;
                        index++;
                    }
                    changeIndex++;
                }
                atomIt.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the van der Waals fill, but with radii grown by probeRadius and without progress
     * reporting or exception handling.
     */
    public void createSolventAccessibleGrid() {
        if (this.atomSASSpheres == null) {
            generateAtomSASSpheres();
        }
        MoleculeIterators.AtomIteratorInterface atomIt = this.mc.getAtomIterator(true);
        atomIt.reset();
        while (atomIt.hasNext()) {
            if (atomIt.getAtomType() != 130) {
                int index = getElementSphereIndex(atomIt.getAtomType());
                double radius;
                if (index == 0)
                    radius = PeriodicSystem.getVanDerWaalsRadius(0);
                else {
                    radius = PeriodicSystem.getVanDerWaalsRadius(atomIt.getAtomType());
                }

                // The placement must be sized with radius plus probeRadius, the same radius the
                // cached stencil was made with.
                placeSphere(atomIt.getX(), atomIt.getY(), atomIt.getZ(), this.atomSASSpheres[index], radius + this.probeRadius);
            }

            atomIt.next();
        }
    }

    /**
     * Splits the progress range into thirds. For 0 to 90, conolyStart is 30: the first pass
     * reports within 0 to 30 and the last within 60 to 90, while the middle third is not reported
     * here.
     */
    public void createConnollyGrid(int progressStartLocal, int progressEndLocal)
    {
        int conolyStart = (progressEndLocal - progressStartLocal) / 3;
        try
        {
            createVanDerWaalsGrid(progressStartLocal, progressStartLocal + conolyStart);

            // The Connolly step runs on a grid that already holds the van der Waals field.
            Connolly c = new Connolly(this, this.mc, this.probeRadius);
            c.calculate();

            // This second pass stamps by maximum, so any cell that Connolly left below an atom's
            // stencil value is raised back to it.
            createVanDerWaalsGrid(progressEndLocal - conolyStart, progressEndLocal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search. It returns 0 both for the first listed element and for any type not in the
     * list.
     */
    private int getElementSphereIndex(int element)
    {
        for (int i = 0; i < MoleculeComponent.elementList.length; i++)
            if (MoleculeComponent.elementList[i] == element)
                return i;
        return 0;
    }

    /**
     * Clamps the cell centre into the range halfSize+1 to size-1-halfSize on each axis, so that a
     * ball of halfSize cells around it stays inside the grid. With sizeX 50 and halfSize 10, an x
     * of 3 becomes 11 and an x of 45 becomes 39. When the grid is too small for that range, the
     * lower bound wins.
     */
    private void correctBoxCoordinates(int[] coordinates, int halfSize)
    {
        coordinates[0] = (coordinates[0] < halfSize + 1 ? halfSize + 1 : coordinates[0] > this.sizeX - 1 - halfSize ? this.sizeX - 1 - halfSize : coordinates[0]);

        coordinates[1] = (coordinates[1] < halfSize + 1 ? halfSize + 1 : coordinates[1] > this.sizeY - 1 - halfSize ? this.sizeY - 1 - halfSize : coordinates[1]);

        coordinates[2] = (coordinates[2] < halfSize + 1 ? halfSize + 1 : coordinates[2] > this.sizeZ - 1 - halfSize ? this.sizeZ - 1 - halfSize : coordinates[2]);
    }

    /**
     * Builds a cube with an edge of 2*halfSize cells holding an inverse-square field around its
     * centre, all sized from stepX. With radius 2.0 and step 0.25, halfSize is ceil(12) + 1 = 13,
     * so the cube is 26 cells on a side, the inner shell is 8 - 3 = 5 cells and the outer shell is
     * 8 + 3 = 11 cells.
     */
    private float[] createSphere(double radius)
    {
        // Non-uniform steps only print a warning; the stencil is still built from stepX.
        if ((this.stepX != this.stepY) || (this.stepX != this.stepZ) || (this.stepY != this.stepZ)) {
            System.out.println("Error: Creating uniform sphere into a nonuniform grid!");
        }
        int halfSize = (int)Math.ceil(1.5D * radius / this.stepX) + 1;
        int cubeSize = halfSize * 2;

        int innerShell = (int)Math.ceil(radius / this.stepX) - 3;
        int innerShellSquare = innerShell * innerShell;

        int outerShell = (int)Math.ceil(radius / this.stepX) + 3;
        int outerShellSquare = outerShell * outerShell;

        double radiusSquare = radius * radius;

        float[] spherePotential = new float[cubeSize * cubeSize * cubeSize];

        // Only one octant is computed, and setCells mirrors each value. Offsets therefore run from
        // -(halfSize-1) to halfSize-1 around index halfSize, and the first slice on each axis
        // stays zero.
        for (int i = 0; i < halfSize; i++) {
            int isquare = i * i;

            for (int j = 0; j < halfSize; j++) {
                int jsquare = j * j;
                // Past the outer shell in the i-j plane, every larger j is farther out too, so the
                // j loop can stop.
                if (jsquare + isquare > outerShellSquare) {
                    break;
                }

                for (int k = 0; k < halfSize; k++)
                {
                    // cells well inside the sphere get a constant value
                    if (jsquare + isquare + k * k <= innerShellSquare)
                    {
                        setCells(spherePotential, cubeSize, halfSize, i, j, k, 0.5F);
                    }
                    else
                    {
                        double dist2 = distance2(i, j, k);
                        // Inverse-square falloff, scaled so that a cell whose distance2 equals the
                        // squared radius gets thresholdPlusEpsilon, just above surfaceThreshold.
                        // Larger distances drop below it.
                        double value = this.thresholdPlusEpsilon * radiusSquare / dist2;

                        // Cells past this cutoff stay zero, and zero cells are skipped when
                        // stamping.
                        if (dist2 > radiusSquare + radius / 2.0D + 1.0D) {
                            continue;
                        }

                        setCells(spherePotential, cubeSize, halfSize, i, j, k, (float)value);
                    }
                }
            }
        }

        return spherePotential;
    }

    /**
     * Builds a cube with halfSize = ceil(2*radius/stepX) + 1 and fills the ball of halfSize cells
     * using evaluatePotentialFunction. Cells outside the ball stay zero. Unlike createSphere, it
     * does not check that the steps are uniform.
     */
    private float[] createGaussianSphere(double radius)
    {
        int halfSize = (int)Math.ceil(2.0D * radius / this.stepX) + 1;
        int halfSizeSquare = halfSize * halfSize;
        int size = halfSize * 2;
        float[] spherePotential = new float[size * size * size];

        for (int i = 0; i < halfSize; i++) {
            int isquare = i * i;

            for (int j = 0; j < halfSize; j++) {
                int jsquare = j * j;
                if (isquare + jsquare <= halfSizeSquare) {
                    for (int k = 0; k < halfSize; k++) {
                        float value = 0.0F;
                        if (isquare + jsquare + k * k <= halfSizeSquare) {
                            value = (float)evaluatePotentialFunction(i, j, k, radius);
                            setCells(spherePotential, size, halfSize, i, j, k, value);
                        }
                    }
                }
            }
        }

        return spherePotential;
    }

    // writes the value into all eight mirrored octant positions around the cube center
    private void setCells(float[] grid, int dimension, int halfSize, int x, int y, int z, float value)
    {
        // The flat layout is x * dimension² + y * dimension + z, the same order that placeSphere
        // and placeGaussianSphere read. Zero offsets write the same cell more than once, which
        // leaves the value unchanged.
        grid[((halfSize + x) * dimension * dimension + (halfSize + y) * dimension + halfSize + z)] = value;

        grid[((halfSize + x) * dimension * dimension + (halfSize + y) * dimension + halfSize - z)] = value;

        grid[((halfSize + x) * dimension * dimension + (halfSize - y) * dimension + halfSize + z)] = value;

        grid[((halfSize + x) * dimension * dimension + (halfSize - y) * dimension + halfSize - z)] = value;

        grid[((halfSize - x) * dimension * dimension + (halfSize + y) * dimension + halfSize + z)] = value;

        grid[((halfSize - x) * dimension * dimension + (halfSize + y) * dimension + halfSize - z)] = value;

        grid[((halfSize - x) * dimension * dimension + (halfSize - y) * dimension + halfSize + z)] = value;

        grid[((halfSize - x) * dimension * dimension + (halfSize - y) * dimension + halfSize - z)] = value;
    }

    /**
     * Computes per-axis half sizes the way createSphere does, so the stencil layout matches only
     * when all steps are equal. The message after placement flags a stencil larger than the cube
     * these sizes describe.
     */
    private void placeSphere(double x, double y, double z, float[] sphere, double radius)
    {
        int halfSizex = (int)Math.ceil(1.5D * radius / this.stepX) + 1;
        int halfSizey = (int)Math.ceil(1.5D * radius / this.stepY) + 1;
        int halfSizez = (int)Math.ceil(1.5D * radius / this.stepZ) + 1;

        placeSphere(getCellCoordinates(x, y, z), sphere, halfSizex, halfSizey, halfSizez);
        if (sphere.length > 8 * halfSizex * halfSizey * halfSizez)
            System.out.println("Error in Atomgrid, line 402.");
    }

    /**
     * Shifts the atom's cell to the cube's low corner, modifying the array in place. Each non-zero
     * stencil value is then copied into cells inside the grid, keeping the larger of the old and
     * new values. Taking the maximum makes the result independent of atom order.
     */
    private void placeSphere(int[] cell, float[] sphere, int halfSizex, int halfSizey, int halfSizez)
    {
        cell[0] -= halfSizex;
        cell[1] -= halfSizey;
        cell[2] -= halfSizez;
        int sizeSquarex = 4 * halfSizex * halfSizex;
        // Strides are (2*halfSizex)² per i and 2*halfSizey per j. These equal the stencil's
        // cubeSize² and cubeSize when the half sizes are equal.
        int sizeSquarey = 2 * halfSizey;

        for (int i = 0; i < 2 * halfSizex; i++)
            for (int j = 0; j < 2 * halfSizey; j++)
                for (int k = 0; k < 2 * halfSizez; k++)
                {
                    int index = i * sizeSquarex + j * sizeSquarey + k;
                    // Keeps reads inside the stencil when the half sizes do not match it.
                    if ((index >= 0) && (index < sphere.length))
                    {
                        float value = sphere[index];
                        if ((value != 0.0D) && (isValidIndex(i + cell[0], j + cell[1], k + cell[2])) && (get(i + cell[0], j + cell[1], k + cell[2]) < value))
                        {
                            set(i + cell[0], j + cell[1], k + cell[2], value);
                        }
                    }
                }
    }

    private boolean isValidIndex(int x, int y, int z)
    {
        return (x >= 0) && (x < this.sizeX) && (y >= 0) && (y < this.sizeY) && (z >= 0) && (z < this.sizeZ);
    }

    /**
     * halfSize is computed exactly as in createGaussianSphere. With the same radius, the cube fits
     * the stencil, which the inner method reads without checks. A length other than 8*halfSize³
     * prints a message after placement.
     */
    private void placeGaussianSphere(double x, double y, double z, float[] sphere, double radius)
    {
        int halfSize = (int)Math.ceil(2.0D * radius / this.stepX) + 1;
        placeGaussianSphere(getCellCoordinates(x, y, z), sphere, halfSize);
        if (sphere.length != 8 * halfSize * halfSize * halfSize)
        {
            System.out.println("Atomgrid, line 390, " + sphere.length + ", " + halfSize);
        }
    }

    /**
     * Adds every non-zero stencil value onto the grid cell it covers and drops cells outside the
     * grid. Summing lets neighbouring atoms' tails merge into one smooth field. The cell array is
     * shifted in place.
     */
    private void placeGaussianSphere(int[] cell, float[] sphere, int halfSize)
    {
        cell[0] -= halfSize;
        cell[1] -= halfSize;
        cell[2] -= halfSize;
        int size = 2 * halfSize;
        int sizeSquare = size * size;

        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++)
                for (int k = 0; k < size; k++)
                {
                    float value = sphere[(i * sizeSquare + j * size + k)];
                    if ((value != 0.0D) && (isValidIndex(i + cell[0], j + cell[1], k + cell[2])))
                    {
                        float get = get(i + cell[0], j + cell[1], k + cell[2]);
                        set(i + cell[0], j + cell[1], k + cell[2], get + value);
                    }
                }
    }

    /**
     * Same exponential as the four-argument overload, with the distance taken from the index form
     * of distance2.
     */
    private double evaluatePotentialFunction(int x, int y, int z, int index, double radius)
    {
        return 1.0D * Math.pow(2.718281828459045D, -(-Math.log(this.surfaceThreshold) / (radius * radius)) * distance2(x, y, z, index));
    }

    /**
     * Equals surfaceThreshold raised to distance2 / radius². That gives 1 at the centre and
     * exactly surfaceThreshold where distance2 equals radius²; for example, at twice the radius
     * the value is 0.018^4.
     */
    private double evaluatePotentialFunction(int x, int y, int z, double radius)
    {
        return 1.0D * Math.pow(2.718281828459045D, -(-Math.log(this.surfaceThreshold) / (radius * radius)) * distance2(x, y, z));
    }

    /**
     * Same inverse-square form as createSphere, but with a fixed radius of 1.7 in place of the
     * atom's.
     */
    private double evaluatePotentialFunction2(int x, int y, int z, int index, double radius)
    {
        double dist2 = distance2(x, y, z, index);
        return this.thresholdPlusEpsilon * 1.7D * 1.7D / dist2;
    }

    /**
     * Adds to the cell rather than replacing it. Arguments come in x, y, z order while the array
     * is indexed grid[z][y][x].
     */
    private void setBlendingValue(int x, int y, int z, double value)
    {
        float[] array = this.grid[z][y];
        array[x] = ((float)(array[x] + value));
    }

    /**
     * Adds the Gaussian of the atom at index to every cell within halfSize cells of its centre.
     * halfSize truncates here, where createGaussianSphere rounds up. The centre is clamped first
     * so the loops never leave the grid, which shifts atoms near an edge inward.
     */
    private void setGaussianValues(int index, double radius)
    {
        int halfSize = (int)(2.0D * radius / this.stepX) + 1;
        int[] coordinates = getCellCoordinates(GeomCalc.getX(index), GeomCalc.getY(index), GeomCalc.getZ(index));

        correctBoxCoordinates(coordinates, halfSize);

        for (int i = coordinates[0] - halfSize; i <= coordinates[0] + halfSize; i++)
            for (int j = coordinates[1] - halfSize; j <= coordinates[1] + halfSize; j++)
                if ((i - coordinates[0]) * (i - coordinates[0]) + (j - coordinates[1]) * (j - coordinates[1]) <= halfSize * halfSize)
                    for (int k = coordinates[2] - halfSize; k <= coordinates[2] + halfSize; k++)
                        if ((i - coordinates[0]) * (i - coordinates[0]) + (j - coordinates[1]) * (j - coordinates[1]) + (k - coordinates[2]) * (k - coordinates[2]) <= halfSize * halfSize)
                            setBlendingValue(i, j, k, evaluatePotentialFunction(i, j, k, index, radius));
    }

    /**
     * Draws the grid's outer extent, from the start corner to start plus size times step on each
     * axis, as 12 white line segments.
     */
    public void drawBoundingBox(GL gl)
    {
        float[] min = new float[3];
        min[0] = this.startX; min[1] = this.startY; min[2] = this.startZ;
        float[] max = new float[3];
        max[0] = (this.startX + this.sizeX * this.stepX); max[1] = (this.startY + this.sizeY * this.stepY); max[2] = (this.startZ + this.sizeZ * this.stepZ);

        // Capability 2896 is switched off for the lines and back on afterwards, whatever its
        // earlier state.
        gl.glDisable(2896);
        gl.glColor3d(1.0D, 1.0D, 1.0D);
        // Each vertex pair is one edge: three edges leave the min corner, three leave the max
        // corner, and six join the remaining corners.
        gl.glBegin(1);
        gl.glVertex3fv(min, 0); gl.glVertex3f(min[0], min[1], max[2]);
        gl.glVertex3fv(min, 0); gl.glVertex3f(min[0], max[1], min[2]);
        gl.glVertex3fv(min, 0); gl.glVertex3f(max[0], min[1], min[2]);
        gl.glVertex3fv(max, 0); gl.glVertex3f(max[0], max[1], min[2]);
        gl.glVertex3fv(max, 0); gl.glVertex3f(max[0], min[1], max[2]);
        gl.glVertex3fv(max, 0); gl.glVertex3f(min[0], max[1], max[2]);
        gl.glVertex3f(min[0], max[1], min[2]); gl.glVertex3f(max[0], max[1], min[2]);
        gl.glVertex3f(min[0], max[1], min[2]); gl.glVertex3f(min[0], max[1], max[2]);
        gl.glVertex3f(max[0], min[1], min[2]); gl.glVertex3f(max[0], max[1], min[2]);
        gl.glVertex3f(max[0], min[1], min[2]); gl.glVertex3f(max[0], min[1], max[2]);
        gl.glVertex3f(min[0], min[1], max[2]); gl.glVertex3f(max[0], min[1], max[2]);
        gl.glVertex3f(min[0], min[1], max[2]); gl.glVertex3f(min[0], max[1], max[2]);
        gl.glEnd();
        gl.glEnable(2896);
    }

    /**
     * Tests whether the atom's axis-aligned extent overlaps the grid. It returns false when, on
     * any axis, the atom's highest cell is below zero or its lowest cell is at or past the size.
     * Atoms partly outside still count, and placement drops their outside cells.
     */
    private boolean isAtomRelevant(double atomX, double atomY, double atomZ, double radius)
    {
        int maxx = getCellX(atomX + radius);
        int maxy = getCellY(atomY + radius);
        int maxz = getCellZ(atomZ + radius);
        if ((maxx < 0) || (maxy < 0) || (maxz < 0))
        {
            return false;
        }

        int minx = getCellX(atomX - radius);
        int miny = getCellY(atomY - radius);
        int minz = getCellZ(atomZ - radius);
        if ((minx >= this.sizeX) || (miny >= this.sizeY) || (minz >= this.sizeZ))
        {
            return false;
        }
        return true;
    }
}
