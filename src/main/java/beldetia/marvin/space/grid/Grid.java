package beldetia.marvin.space.grid;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.util.GeomCalc;

import java.text.NumberFormat;

/**
 * A grid inteded to store arbitrary values for Cartesian coordinates.
 * Grid's internal coordinate system will never be rotated. It's origin
 * may be different from world coordinate system origin, and the axes
 * of different steps.
 * <p>
 * Values are stored in cells, cells represented by integer values.
 * Coordinates do not represent regions, but precise points, even
 * if rounding is used to get from continuous world coordinates to
 * discrete cell coordinates. Cell values are also assumed to have
 * continuous distribution, even if they have discrete values.
 */
public class Grid {

    private static final String NL = System.getProperty("line.separator");

    // Default values for the default constructor

    protected float startX = 0.0f;
    protected float startY = 0.0f;
    protected float startZ = 0.0f;
    protected float stepX = 1.0f;
    protected float stepY = 1.0f;
    protected float stepZ = 1.0f;
    protected int sizeX = 0;
    protected int sizeY = 0;
    protected int sizeZ = 0;
    /**
     * Indexed [z][y][x]; every accessor swaps the order from its x, y, z parameters.
     */
    float grid[][][];


    /**
     * Creates an empty grid with a 1.0 Angstrom regular grid step size,
     * having all of it's values - the grid points - set to 0 by default.
     * Objects created with the default constructor have a subgrid size
     * of 0x0x0 until specified otherwise.
     */
    public Grid() {
    }


    /**
     * Creates an empty grid with the specified cell numbers in each direction.
     * @param x The number of subgrids on the x axis
     * @param y The number of subgrids on the y axis
     * @param z The number of subgrids on the z axis
     */
    public Grid(int x, int y, int z) {
        // Axis order is reversed in storage, so x is the innermost index.
        grid = new float[z][y][x];
        sizeX = x;
        sizeY = y;
        sizeZ = z;
    }


    /**
     * Creates an empty grid with the same dimensions and parameters. Copies
     * the parameters, but not the values of the grid datd given to the
     * constructor.
     *
     * @param g grid given for copying grid dimensions and parameter values
     */
    public Grid(Grid g) {
        stepX = g.stepX;
        stepY = g.stepY;
        stepZ = g.stepZ;
        startX = g.startX;
        startY = g.startY;
        startZ = g.startZ;
        sizeX = g.sizeX;
        sizeY = g.sizeY;
        sizeZ = g.sizeZ;

        grid = new float[sizeZ][sizeY][sizeX];
    }

    
    public Grid(VolumetricData vd) {
        // The array is shared with vd, not copied, so writes here show in vd.
        grid = vd.grid;
        startX = vd.origo[0];
        startY = vd.origo[1];
        startZ = vd.origo[2];
        stepX = vd.step[0];
        stepY = vd.step[1];
        stepZ = vd.step[2];
        // vd sizes are stored z, y, x, matching the storage order.
        sizeX = vd.size[2];
        sizeY = vd.size[1];
        sizeZ = vd.size[0];
    }

    @Override
    protected void finalize() throws Throwable {
        grid = null;
    }


    /**
     * Calculates the x cell coordinate of the grid, to which a world coordinate
     * is closest.
     *
     * @param x world coordinate to refer to in grid coordinate system
     * @return index of grid cell with coordinates closest to given cell's
     * coordinates
     */
    public int getCellX(double x) {
        // Rounds to the nearest cell; the result can be negative or beyond the size for points
        // outside the grid.
        return (int) (Math.round((x - startX) / stepX));
    }


    /**
     * Calculates the y cell coordinate of the grid, to which a world coordinate
     * is closest.
     *
     * @param y world coordinate to refer to in grid coordinate system
     * @return index of grid cell with coordinates closest to given cell's
     * coordinates
     */
    public int getCellY(double y) {
        return (int) (Math.round((y - startY) / stepY));
    }


    /**
     * Calculates the z cell coordinate of the grid, to which a world coordinate
     * is closest.
     *
     * @param z world coordinate to refer to in grid coordinate system
     * @return index of grid cell with coordinates closest to given cell's
     * coordinates
     */
    public int getCellZ(double z) {
        return (int) (Math.round((z - startZ) / stepZ));
    }


    /**
     * Calculates the x cell coordinate of the grid, to which the exact
     * given coordinate is smaller.
     * 
     * @param x world coordinate to refer to in grid coordinate system
     * @return index of grid cell with lesser coordinates than given cell'
     * coordinates
     */
    public int getLesserX(double x) {
        // Floors to the cell below, giving the lower corner for interpolation.
        return (int) (Math.floor((x - startX) / stepX));
    }


    /**
     * Calculates the y cell coordinate of the grid, to which the exact
     * given coordinate is smaller.
     *
     * @param y world coordinate to refer to in grid coordinate system
     * @return index of grid cell with lesser coordinates than given cell'
     * coordinates
     */
    public int getLesserY(double y) {
        return (int) (Math.floor((y - startY) / stepY));
    }


    /**
     * Calculates the z cell coordinate of the grid, to which the exact
     * given coordinate is smaller.
     *
     * @param z world coordinate to refer to in grid coordinate system
     * @return index of grid cell with lesser coordinates than given cell'
     * coordinates
     */
    public int getLesserZ(double z) {
        return (int) (Math.floor((z - startZ) / stepZ));
    }


    /**
     * Calculates world coordinate from given grid cell coordinate.
     *
     * @param x x cell coordinate to convert to world coordinate
     * @return world coordinate of given cell coordinate
     */
    public float getWorldX(int x) {
        return startX + x * stepX;
    }


    /**
     * Calculates world coordinate from given grid cell coordinate.
     *
     * @param y y cell coordinate to convert to world coordinate
     * @return world coordinate of given cell coordinate
     */
    public float getWorldY(int y) {
        return startY + y * stepY;
    }


    /**
     * Calculates world coordinate from given grid cell coordinate.
     *
     * @param z z cell coordinate to convert to world coordinate
     * @return world coordinate of given cell coordinate
     */
    public float getWorldZ(int z) {
        return startZ + z * stepZ;
    }


    /**
     * Returns a value of the grid point specified in grid coordinates.
     *
     * @param x x cell coordinate of cell to get value for
     * @param y y cell coordinate of cell to get value for
     * @param z z cell coordinate of cell to get value for
     * @return value in cell with given coordinates
     */
    public float get(int x, int y, int z) {
        return grid[z][y][x];
    }


    /**
     * Returns a value of the grid point specified in world coordinates.
     * If a given coordinate does not have an exactly matching grid cell,
     * returns value of grid cell closest to given coordinates. To get
     * value based on linear interpolation, use getLinearWeighted() method.
     *
     * @param x x world coordinate of cell to get value for
     * @param y y world coordinate of cell to get value for
     * @param z z world coordinate of cell to get value for
     * @return value in cell with given coordinates
     * @see #getLinearWeighted(float x, float y, float z)
     */
    public float get(double x, double y, double z) {
        // No bounds check; a point outside the grid throws ArrayIndexOutOfBoundsException.
        return grid[getCellZ(z)][getCellY(y)][getCellX(x)];
    }


    /**
     * Gets the average of the positive values among the cell closest
     * to the given space coordinates and its 6 neighbours. To get value
     * based on linear interpolation, use getLinearWeighted() method.
     *
     * @param x x world coordinate of cell to get average for
     * @param y y world coordinate of cell to get average for
     * @param z z world coordinate of cell to get average for
     * @return average of positive values in the cell closest to given
     * coordinates and its 6 neighbours, 0 if there is none
     * @see #getLinearWeighted(float x, float y, float z)
     */
    public float getAverage6(double x, double y, double z) {

        // Reads all six neighbours without bounds checks, so the closest cell must not lie on the
        // grid's outer layer.
        int zPos = getCellZ(z);
        int yPos = getCellY(y);
        int xPos = getCellX(x);

        int viewCount = 0;
        float viewSum = 0.0f;

        if (grid[zPos][yPos][xPos] > 0.0f) {
            viewSum += grid[zPos][yPos][xPos];
            viewCount++;
        }
        if (grid[zPos][yPos][xPos + 1] > 0.0f) {
            viewSum += grid[zPos][yPos][xPos + 1];
            viewCount++;
        }
        if (grid[zPos][yPos][xPos - 1] > 0.0f) {
            viewSum += grid[zPos][yPos][xPos - 1];
            viewCount++;
        }
        if (grid[zPos][yPos + 1][xPos] > 0.0f) {
            viewSum += grid[zPos][yPos + 1][xPos];
            viewCount++;
        }
        if (grid[zPos][yPos - 1][xPos] > 0.0f) {
            viewSum += grid[zPos][yPos - 1][xPos];
            viewCount++;
        }
        if (grid[zPos + 1][yPos][xPos] > 0.0f) {
            viewSum += grid[zPos + 1][yPos][xPos];
            viewCount++;
        }
        if (grid[zPos - 1][yPos][xPos] > 0.0f) {
            viewSum += grid[zPos - 1][yPos][xPos];
            viewCount++;
        }

        // Only values above zero are counted; with none, 0 is returned instead of dividing by
        // zero.
        if (viewCount == 0) {
            return 0.0f;
        }

        return viewSum / (float) viewCount;
    }


    /**
     * Gets the linear weighted sum of cell values of the 8 cells in
     * the 2*2*2 cube surrounding the given coordinates.
     *
     * @param x x world coordinate to get sum for
     * @param y y world coordinate to get sum for
     * @param z z world coordinate to get sum for
     * @return weighted sum of values in the 8 cells surrounding given coordinates
     */
    public float getLinearWeighted(float x, float y, float z) {

        int lz = getLesserZ(z);
        int ly = getLesserY(y);
        int lx = getLesserX(x);

        // Fractions within the cell, from 0 up to below 1, e.g. 1.3 with start 0 and step 0.5
        // gives cell 2 and fraction 0.6.
        float dz = (z - getWorldZ(lz)) / stepZ;
        float dy = (y - getWorldY(ly)) / stepY;
        float dx = (x - getWorldX(lx)) / stepX;

        // Trilinear blend of the eight corners; reads index+1 on each axis, so the point must lie
        // below the last cell on every axis.
        return ((1.0f - dz) * ((1.0f - dy) * ((1.0f - dx) * grid[lz][ly][lx] +
                dx * grid[lz][ly][lx + 1])
                + dy * ((1.0f - dx) * grid[lz][ly + 1][lx] +
                dx * grid[lz][ly + 1][lx + 1]))
                + dz * ((1.0f - dy) * ((1.0f - dx) * grid[lz + 1][ly][lx] +
                dx * grid[lz + 1][ly][lx + 1])
                + dy * ((1.0f - dx) * grid[lz + 1][ly + 1][lx] +
                dx * grid[lz + 1][ly + 1][lx + 1])));
    }


    /**
     * Sets a value of the grid point specified in grid coordinates.
     *
     * @param x x cell coordinate of cell to set value for
     * @param y y cell coordinate of cell to set value for
     * @param z z cell coordinate of cell to set value for
     * @param value value to place in cell with given coordinates
     */
    public void set(int x, int y, int z, float value) {
        grid[z][y][x] = value;
    }


    /**
     * Calculates world cordinates for cell in grid.
     *
     * @param x x cell coordinate to calculate world coordinates for
     * @param y y cell coordinate to calculate world coordinates for
     * @param z z cell coordinate to calculate world coordinates for
     * @return world coordinates for cell represented in a float array
     */
    public float[] getCoordinates(int x, int y, int z) {
        float coords[] = new float[3];

        coords[0] = startX + x * stepX;
        coords[1] = startY + y * stepY;
        coords[2] = startZ + z * stepZ;

        return coords;
    }


    /**
     * Returns the coordinates of the grid point closest to the given point.
     *
     * @param x x of the point in the parent coordinate system
     * @param y y of the point in the parent coordinate system
     * @param z z of the point in the parent coordinate system
     * @return integer array representing closest point on grid
     */
    public int[] getCellCoordinates(double x, double y, double z) {
        int[] coords = new int[3];

        coords[0] = getCellX(x);
        coords[1] = getCellY(y);
        coords[2] = getCellZ(z);

        return coords;
    }


    /**
     * Calculates grid cell coordinates of grid cell with coordinates best
     * representing given world coordinate.
     *
     * @param x x of the point in the parent coordinate system
     * @param y y of the point in the parent coordinate system
     * @param z z of the point in the parent coordinate system
     * @param copy array to copy cell coordinates to
     */
    public void getCellCoordinates(double x, double y, double z, int[] copy) {
        copy[0] = getCellX(x);
        copy[1] = getCellY(y);
        copy[2] = getCellZ(z);
    }


    /**
     * Calculates grid cell coordinates of grid cell with coordinates best
     * representing given world coordinate.
     *
     * @param at array of coordinates containing x, y and z coordinates
     * of a point in the parent coordinate system
     * @param copy array to copy cell coordinates to
     */
    public void getCellCoordinates(float[] at, int[] copy) {
        copy[0] = getCellX(at[0]);
        copy[1] = getCellY(at[1]);
        copy[2] = getCellZ(at[2]);
    }


    /**
     * Checks if given coordinates lie inside grid.
     *
     * @param x x world coordinate to refer to in grid coordinate system
     * @param y y world coordinate to refer to in grid coordinate system
     * @param z z world coordinate to refer to in grid coordinate system
     * @return true if all coordinates lie inside grid, false if not
     */
    public boolean isInside(double x, double y, double z) {
        x = getCellX(x);
        // Accepts a cell index equal to the size, which is one past the last stored cell.
        if ((x < 0) || (x > sizeX)) {
            return false;
        }
        y = getCellY(y);
        if ((y < 0) || (y > sizeY)) {
            return false;
        }
        z = getCellZ(z);
        if ((z < 0) || (z > sizeZ)) {
            return false;
        }

        return true;
    }


    /**
     * Checks if the point specified by the vector lies inside the grid.
     *
     * @param v vector specifying coordinates in world coordinates
     * @return true if vector points to location inside grid, false if not
     */
    public boolean isInside(int v) {
        int x, y, z;

        // v is a vector handle read through GeomCalc, not a coordinate.
        x = getCellX(GeomCalc.getX(v));
        if ((x < 0) || (x > sizeX)) {
            return false;
        }
        y = getCellY(GeomCalc.getY(v));
        if ((y < 0) || (y > sizeY)) {
            return false;
        }
        z = getCellZ(GeomCalc.getZ(v));
        if ((z < 0) || (z > sizeZ)) {
            return false;
        }

        return true;
    }


    /**
     * Gets world coordinate value of first grid cell.
     * 
     * @return x component of world coordinate of grid's first cell
     */
    public float getStartX() {
        return startX;
    }


    /**
     * Gets world coordinate value of first grid cell.
     *
     * @return y component of world coordinate of grid's first cell
     */
    public float getStartY() {
        return startY;
    }


    /**
     * Gets world coordinate value of first grid cell.
     *
     * @return z component of world coordinate of grid's first cell
     */
    public float getStartZ() {
        return startZ;
    }


    /**
     * Sets world coordinate for first grid cell.
     * @param x component of start
     * @param y component of start
     * @param z component of start
     */
    public void setStart(float x, float y, float z) {
        startX = x;
        startY = y;
        startZ = z;
    }


    /**
     * Gets the length of grid cell in x direction.
     * 
     * @return length of regular grid cells in x direction, in world coordinates
     */
    public float getStepX() {
        return stepX;
    }


    /**
     * Gets the length in y direction of a grid cell.
     *
     * @return length of regular grid cells in y direction, in world coordinates
     */
    public float getStepY() {
        return stepY;
    }


    /**
     * Gets the length in z direction of a grid cell.
     *
     * @return length of regular grid cells in z direction, in world coordinates
     */
    public float getStepZ() {
        return stepZ;
    }


    /**
     * Sets the steps of the grid points on the each axis direction.
     *
     * @param x step on x axis in the parent  coordinate system
     * @param y step on y axis in the parent coordinate system
     * @param z step on z axis in the parent  coordinate system
     */
    public void setStep(float x, float y, float z) {
        stepX = x;
        stepY = y;
        stepZ = z;
    }


    /**
     * Sets the steps of the grid points on the x axis direction.
     *
     * @param x step on x axis in the parent coordinate system
     */
    public void setStepX(float x) {
        stepX = x;
    }


    /**
     * Sets the steps of the grid points on the y axis direction.
     *
     * @param y step on y axis in the parent coordinate system
     */
    public void setStepY(float y) {
        stepY = y;
    }


    /**
     * Sets the steps of the grid points on the z axis direction.
     *
     * @param z step on z axis in the parent coordinate system
     */
    public void setStepZ(float z) {
        stepZ = z;
    }


    /**
     * Gets the length of matrix in x direction.
     *
     * @return number of cells in x direction
     */
    public int getSizeX() {
        return sizeX;
    }


    /**
     * Gets the length of matrix in y direction.
     *
     * @return number of cells in y direction
     */
    public int getSizeY() {
        return sizeY;
    }


    /**
     * Gets the length of matrix in z direction.
     *
     * @return number of cells in z direction
     */
    public int getSizeZ() {
        return sizeZ;
    }


    /**
     * Sets the length of matrix in each direction. Creates a new internal
     * grid matrix, and resets old value.
     *
     * @param x number of cells in x direction
     * @param y number of cells in y direction
     * @param z number of cells in z direction
     */
    public void setSize(int x, int y, int z) {
        // Replaces the array, so all previous values are lost and reset to 0.
        grid = new float[z][y][x];
        sizeX = x;
        sizeY = y;
        sizeZ = z;
    }


    /**
     * Returns the grid data as string.
     *
     * @return all grid data in one string.
     */
    @Override
    public String toString() {
        String s = "";
        s += "Size: " + sizeX + ", " + sizeY + ", " + sizeZ + NL;
        s += "Step: " + stepX + ", " + stepY + ", " + stepZ + NL;
        s += "Start: " + startX + ", " + startY + ", " + startZ + NL;
        return s;
    }


    /**
     * Prints the grid or matrix to the standard output in the way the
     * values look the orientation used in Marvin.
     * Useful for debugging to check the correctness of the
     * axle swapping operations.
     */
    public void printGridValues() {
        for (int z = 0; z < sizeZ; z++) {
            // y is printed from top to bottom so rows appear with y increasing upward.
            for (int y = sizeY - 1; y >= 0; y--) {
                for (int x = 0; x < sizeX; x++) {
                    System.out.print(grid[z][y][x] + " ");
                }
                System.out.println("");
            }
            System.out.println("");
        }
    }


    /**
     * Prints the grid or matrix to string in the way the
     * values look the orientation used in Marvin.
     * Useful for debugging to check the correctness of the
     * axle swapping operations.
     *@return formatted grid values
     */
    public String gridValuesToFormattedString() {
        String s = "";
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        for (int z = 0; z < sizeZ; z++) {
            for (int y = sizeY - 1; y >= 0; y--) {
                for (int x = 0; x < sizeX; x++) {
                    s += nf.format(grid[z][y][x]) + " ";
                }
                s += NL;
            }
            s += NL;
        }
        return s;
    }


    /**
     * Sets all grid points to zero.
     */
    public void emptyGrid() {
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    grid[z][y][x] = 0.0f;
                }
            }
        }
    }


    /**
     * Calculates the distance squared from the specified grid grid point to
     * another given in world coordinates.
     */
    protected double distance2(int xPos, int yPos, int zPos, int vPos) {
        // The temporary vector is released right after use to free its GeomCalc handle.
        int v = GeomCalc.newVector(xPos * stepX + startX, yPos * stepY + startY, zPos * stepZ + startZ);
        double dist2 = GeomCalc.distance2(v, vPos);

        GeomCalc.deleteVector(v);
        return dist2;
    }


    /**
     * Calculates the distance from the origing to the specified grid grid point
     * squared.
     */
    protected double distance2(int xPos, int yPos, int zPos) {
        // Start is ignored, so this measures from the grid's first cell, not the world origin.
        int v = GeomCalc.newVector(xPos * stepX, yPos * stepY, zPos * stepZ);
        double dist2 = GeomCalc.length2(v);

        GeomCalc.deleteVector(v);
        return dist2;
    }
}
