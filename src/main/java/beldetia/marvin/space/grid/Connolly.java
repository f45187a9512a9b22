package beldetia.marvin.space.grid;

import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

/**
 * Creates a (boolean) grid containing a molecule's van der Waals surface,
 * SAS (solvent accessible surface) and SES (solvent excluded surface),
 * and fills in the values of a gradient grid with alteration of the Connolly
 * algorithm.
 */

public class Connolly {

    /**
     * Bit values are powers of two so a cell can be tested by mask, yet most tests compare for
     * equality, so a cell is expected to hold exactly one code at a time.
     */
    static final int ATOM_VDW_CELL = 16;    /* bitmask representing atom VDW surface cell */
    static final int ATOM_SAS_CELL = 32;    /* bitmask representing atom VDW+probe SAS surface cell */
    static final int PROBE_ATOM_CELL = 64;  /* bitmask representing probe surface cell
                                             * considered to be part of atom surface cell */
    static final int BOUNDARY_CELL = 128;   /* bitmask representing boundary cell that is not part of
                                             * any atom surface but is considered to be outside
                                             * molecular surface */

    private MoleculeIterators.MoleculeInterface mc;
    private AtomGrid ag;

    private double probeRadius;

    /**
     * One sphere per entry of MoleculeComponent.elementList, built once in the constructor; an
     * atom of an unlisted type falls back to the last entry.
     */
    private int[][] atomSpheres = null;           /* bitmasks for atomSpheres, indexed by element index */

    private int[] probeSphere = null;             /* bitmask for probe sphere */
    private int probeSphereRadius;          /* radius of probe sphere, in cells */
    /**
     * Flat list of cell coordinates, three Integers per cell in x, y, z order; its size is always
     * a multiple of three.
     */
    private ArrayList boundary = new ArrayList(); /* list of boundary cells */


    /**
     * Prepares to calculate at given resolution and probe radius.
     *
     * @param mc Molecule for which the surfaces are to be calculated
     * @param probeRadius Radius of probe atom, in Angstroms
     */
    public Connolly(AtomGrid ag, MoleculeIterators.MoleculeInterface mc, double probeRadius) {
        this.mc = mc;
        this.ag = ag;
        this.probeRadius = probeRadius;

        // Each element sphere holds ATOM_VDW_CELL inside the van der Waals radius and
        // ATOM_SAS_CELL in the probe-thick shell around it, all in grid cells.
        atomSpheres = new int[MoleculeComponent.elementList.length][];
        for (int i = 0; i < MoleculeComponent.elementList.length; i++) {
            atomSpheres[i] = createSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]), ATOM_VDW_CELL, probeRadius, ATOM_SAS_CELL, false);
        }
        // The probe sphere has no shell, so every non-zero cell in it is PROBE_ATOM_CELL.
        probeSphere = createSphere(probeRadius, PROBE_ATOM_CELL, 0.0, 0, false);
        // Cached because rollSphere places the probe by cell radius and must match the size
        // createSphere used for the probe array.
        probeSphereRadius = getIntRadius(probeRadius);
    }


    /**
     * Calculates the surfaces and fills in the surface threshold a gradient
     * threshold areas in the grid given at the constructor.
     *
     */
    public void calculate() {
        // Order matters: boundary detection reads the SAS codes placed first, rolling reads the
        // boundary marks, and the final pass turns the remaining integer codes into surface
        // values.
        placeSASSpheres();
        detectBoundary();
        rollSphere();
        setConnollyValues();
    }


    /**
     * Finds element index for atom type, if any. Returns index of last
     * element in list if not.
     *
     * @param ai atom type code, same representation as in MolAtom
     * @return index of element represented by the atom type
     */
    public int getElementSphereIndex(int ai) {
        int i;

        for (i = 0; i < MoleculeComponent.elementList.length; i++) {
            if (MoleculeComponent.elementList[i] == ai) {
                return i;
            }
        }
        // Reached only when no element matched; i equals the list length here, so this is the last
        // element's index.
        return i - 1;
    }


    /**
     * Places SAS (atom surface plus probe) spheres. Does not do anything
     * with atoms having R-atom type.
     */
    private void placeSASSpheres() {
        MoleculeIterators.AtomIteratorInterface it;
        int nAtom = 0;
        int atomIdx;
        double r;

        it = mc.getAtomIterator(true);
        it.reset();

        while (it.hasNext()) {
            // Atom type 130 is skipped, so such atoms leave no sphere in the grid.
            if (it.getAtomType() == 130) {
                /* ignore R atoms */

            } else {
                atomIdx = getElementSphereIndex(it.getAtomType());
                r = PeriodicSystem.getVanDerWaalsRadius(it.getAtomType());
                // The cell radius used inside comes from the van der Waals radius plus the probe
                // radius, matching the padded size createSphere gave the element sphere.
                placeSphere(it.getX(), it.getY(),
                        it.getZ(), atomSpheres[atomIdx], r, false);
            }
            it.next();
            nAtom++;
        }
    }


    /**
     * Detects all boundary cells. These are cells just next to VDW+probe
     * cells, which are not part of the samesurface. The all such cells
     * are collected into a list in the same set as atom spheres placed
     * inside the boundary.
     */
    private void detectBoundary() {
        // Loops start at 1 and stop one short of each size so the six neighbour reads never leave
        // the grid.
        for (int x = 1; x < ag.getSizeX() - 1; x++) {
            for (int y = 1; y < ag.getSizeY() - 1; y++) {
                for (int z = 1; z < ag.getSizeZ() - 1; z++) {
                    // Equality test, so only pure shell cells spawn boundary cells; a neighbour is
                    // taken only when still 0, so no cell is marked or listed twice.
                    if (ag.get(x, y, z) == ATOM_SAS_CELL) {

                        /* To put the boundary inside the molecule's surface,
                         * we only take non-surface neighbors of surface cells.
                         */
                        if (ag.get(x - 1, y, z) == 0) {
                            ag.set(x - 1, y, z, BOUNDARY_CELL);
                            putBoundary(x - 1, y, z);
                        }
                        if (ag.get(x + 1, y, z) == 0) {
                            ag.set(x + 1, y, z, BOUNDARY_CELL);
                            putBoundary(x + 1, y, z);
                        }
                        if (ag.get(x, y - 1, z) == 0) {
                            ag.set(x, y - 1, z, BOUNDARY_CELL);
                            putBoundary(x, y - 1, z);
                        }
                        if (ag.get(x, y + 1, z) == 0) {
                            ag.set(x, y + 1, z, BOUNDARY_CELL);
                            putBoundary(x, y + 1, z);
                        }
                        if (ag.get(x, y, z - 1) == 0) {
                            ag.set(x, y, z - 1, BOUNDARY_CELL);
                            putBoundary(x, y, z - 1);
                        }
                        if (ag.get(x, y, z + 1) == 0) {
                            ag.set(x, y, z + 1, BOUNDARY_CELL);
                            putBoundary(x, y, z + 1);
                        }
                    }
                }
            }
        }
    }


    /**
     * Adds coordinates of boundary cell to boundary list.
     *
     * @param x x coordinate in cells, of the cell
     * @param y y coordinate in cells, of the cell
     * @param z z coordinate in cells, of the cell
     */
    private void putBoundary(int x, int y, int z) {
        boundary.add(new Integer(x));
        boundary.add(new Integer(y));
        boundary.add(new Integer(z));
    }


    /**
     * Rolls probe sphere around boundary and fills in the cells visited with
     * probe atoms.
     */
    private void rollSphere() {
        int[] coords = new int[3];
        // Each boundary entry takes three list slots.
        int n = boundary.size() / 3;

        for (int i = 0; i < n; i++) {
            coords[0] = ((Integer) boundary.get(i * 3)).intValue();
            coords[1] = ((Integer) boundary.get(i * 3 + 1)).intValue();
            coords[2] = ((Integer) boundary.get(i * 3 + 2)).intValue();

            // A listed cell may since have been overwritten by an earlier probe placement; only
            // cells still carrying the boundary bit get a probe.
            if ((((int) ag.get(coords[0], coords[1], coords[2]) & BOUNDARY_CELL) != 0)) {
                placeSphere(coords, probeSphere, probeSphereRadius, true);
            }
        }
    }


    /**
     * Fills the cells with gradient values after all surface cell values
     * are determined.
     */
    private void setConnollyValues() {
        double a;

        for (int x = 0; x < ag.getSizeX(); x++) {
            for (int y = 0; y < ag.getSizeY(); y++) {
                for (int z = 0; z < ag.getSizeZ(); z++) {
                    a = ag.get(x, y, z);
                    // Pure shell cells become just above the surface threshold; every other
                    // non-zero integer code becomes 0. A non-integer value is left as it was.
                    if (a == ATOM_SAS_CELL) {
                        ag.set(x, y, z, ag.thresholdPlusEpsilon);
                    } else if (a == (int) a && a != 0) {
                        ag.set(x, y, z, 0.0f);
                    }
                }
            }
        }
    }


    /**
     * Places an atom with given position onto the surface.
     *
     * @param x x coordinate of atom's position, in coordinates in A
     * @param y y coordinate of atom's position, in coordinates in A
     * @param z z coordinate of atom's position, in coordinates in A
     * @param sphere spheres for the element
     * @param r radius of atom to place, in A
     * @param overrideBoundary see placeSphere()
     */
    private void placeSphere(double x, double y, double z, int[] sphere, double r, boolean overrideBoundary) {

        // Radius in cells of the padded sphere, e.g. 1.7 A plus 1.4 A probe at 0.5 A step gives
        // round(6.2) = 6.
        int e = getIntRadius(r + this.probeRadius);
        placeSphere(ag.getCellCoordinates(x, y, z), sphere, e, overrideBoundary);
    }


    /**
     * Places an atom with given position onto the surface.
     *
     * @param	coords	x, y and z coordinate of abstract atom's position, in cells
     * @param	sphere	spheres for the element in question
     * @param	e	radius of abstract atom to place, in cells
     * @param	overrideBoundary	true if boundary cell is to be overwritten
     */
    private void placeSphere(int[] coords, int[] sphere, int e, boolean overrideBoundary) {
        int xx, yy, zz, v, w;
        // Sphere arrays are cubes of side 2e laid out x-major; shifting by e centres them on the
        // atom's cell.
        int x = coords[0] - e;
        int y = coords[1] - e;
        int z = coords[2] - e;
        int d = 2 * e;
        int dd = d * d;

        for (xx = 0; xx < d; xx++) {
            for (yy = 0; yy < d; yy++) {
                for (zz = 0; zz < d; zz++) {
                    v = sphere[xx * dd + yy * d + zz];
                    if (v != 0) {
                        // Parts of a sphere that fall outside the grid are silently clipped.
                        if (isValidIndex(xx + x, yy + y, zz + z)) {
                            if (overrideBoundary) {
                                w = (int) ag.get(xx + x, yy + y, zz + z);
                                // While rolling, boundary cells are kept and a probe cell never
                                // rewrites a probe cell; any other cell, including atom cells,
                                // takes the sphere's value.
                                if ((w != BOUNDARY_CELL) && !((v == PROBE_ATOM_CELL) && (w == PROBE_ATOM_CELL))) {
                                    ag.set(xx + x, yy + y, zz + z, v);
                                }

                            } else {
                                // While placing atoms, a cell is written only if it is still below
                                // the surface threshold, so an earlier atom's cell is overwritten
                                // only when its code is under the threshold.
                                if (ag.get(xx + x, yy + y, zz + z) < ag.surfaceThreshold) {
                                    ag.set(xx + x, yy + y, zz + z, v);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks if position vector points to a grid element inside the grid.
     * @param x x coordinate of abstract atom's position, in cells
     * @param y y coordinate of abstract atom's position, in cells
     * @param z z coordinate of abstract atom's position, in cells
     * @return true if given coordinates are inside the grid, false if not
     */
    private boolean isValidIndex(int x, int y, int z) {
        return (x >= 0
                && x < ag.getSizeX()
                && y >= 0
                && y < ag.getSizeY()
                && z >= 0
                && z < ag.getSizeZ());
    }


    /**
     * Creates a sphere of given radius to be overlaid over the grid,
     * that contains non-zero only for elements that the sphere touches.
     *
     * @param r radius of sphere in A
     * @param surfaceCode bitmask to represent inside sphere
     * @param padding thickness of the shell around the sphere of radius 'r', in A
     * @param padruim bitmask to represent the shell around the sphere
     * @param overwrite true if only the shell outside radius 'r' is to be filled
     * @return int[] that represents sphere
     */
    private int[] createSphere(double r, int surfaceCode, double padding,
            int padruim, boolean overwrite) {

        int xx, yy, zz;
        int rr, e;
        int ww;
        int rr_jar, e_jar;
        int d, ddd;
        double a;
        int[] sphere;

        // Radii are rounded to whole cells, so a sphere's shape depends on the x step only.
        rr = getIntRadius(r);
        rr_jar = rr;
        e = getIntRadius(r + padding);
        e_jar = e;
        d = 2 * e;
        ddd = d * d * d;
        sphere = new int[ddd];
        // From here rr and e hold squared radii; rr_jar and e_jar keep the plain values for
        // indexing.
        rr *= rr;
        e *= e;

        for (xx = 0; xx < e_jar; xx++) {
            ww = xx * xx;
            for (yy = 0; yy < e_jar; yy++) {
                if (yy * yy + ww > e) {
                    // Once y is beyond the outer radius for this x, larger y are too, so the row
                    // ends early.
                    break;
                }
                for (zz = 0; zz < e_jar; zz++) {
                    a = zz * zz + yy * yy + ww;
                    // With overwrite set, cells inside radius r are skipped and only the shell is
                    // filled.
                    if (a <= e && (!overwrite || a > rr)) {
                        if (a <= rr) {
                            a = surfaceCode;
                        } else {
                            a = padruim;
                        }

                        /* Set for each octant, so that the extra "outside" cells are set
                         * to the padruim bitmask value.
                         */
                        setCell(sphere, d, e_jar + xx, e_jar + yy, e_jar + zz, (int) a);
                        // Mirroring the octant: a cell index of e_jar - 0 repeats the same cell,
                        // so on-axis cells are written more than once with the same value.
                        setCell(sphere, d, e_jar + xx, e_jar + yy, e_jar - zz, (int) a);
                        setCell(sphere, d, e_jar + xx, e_jar - yy, e_jar + zz, (int) a);
                        setCell(sphere, d, e_jar + xx, e_jar - yy, e_jar - zz, (int) a);
                        setCell(sphere, d, e_jar - xx, e_jar + yy, e_jar + zz, (int) a);
                        setCell(sphere, d, e_jar - xx, e_jar + yy, e_jar - zz, (int) a);
                        setCell(sphere, d, e_jar - xx, e_jar - yy, e_jar + zz, (int) a);
                        setCell(sphere, d, e_jar - xx, e_jar - yy, e_jar - zz, (int) a);
                    }
                }
            }
        }
        return sphere;
    }


    /**
     * Sets a value of a cell in the sphere grid.
     *
     * @param sphere sphere grid
     * @param d size of cube
     * @param x x index of cell to set
     * @param y y index of cell to set
     * @param z z index of cell to set
     * @param v value to replace cell's current value with
     */
    private void setCell(int[] sphere, int d, int x, int y, int z, int v) {
        // Same x-major flat layout that placeSphere reads.
        sphere[x * d * d + y * d + z] = v;
    }


    /**
     * Converts a radius given in A to radius in number of grid cells and
     * rounds it appropriately.
     *
     * @param r radius in A
     * @return same radius, represented in grid cells
     */
    private int getIntRadius(double r) {
        // Uses the x step only, assuming equal steps on all axes.
        return (int) Math.round(r / ag.getStepX());
    }
}
