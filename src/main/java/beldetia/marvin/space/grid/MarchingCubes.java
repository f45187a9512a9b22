package beldetia.marvin.space.grid;

import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.util.GeomCalc;

import java.util.Arrays;

public class MarchingCubes {

    private static final float TOLERANCE = 0.0005f;
    private Grid grid;
    private float threshold = 0.02f;
    private IndexCache ic;
    private int[] nn;// Store the number of adjacent triangles
    private int[] vertices; // Buffer for the vectors of the vertices
    private int[] normals; // Buffer for the vectors of
    // the normals
    private int[] triangles; // Buffer for triangle descriptors
    private int vertexPointer = 0;
    private int normalPointer = 0;
    private int trianglePointer = 0;
    private int triangleCount = 0; // Number of triangles

    private int[][] neighbours; // Adjacency list: array with references to
    // the adjacent vertex referenes.
    private int[][] neighbourTriangles; // Array with references to
    // the adjacent triangle references.

    private int smoothnessFactor = 3;
    private boolean simplification = true;
    private boolean correctionNecessary = false;
    private boolean[] dv;
    private ProgressBarInterface progressBar = null;
    private int startProgress;
    private int progressLength;
    private int progressIndex;
    private int progressCount;
    private int progressOffset;
    private int progressStepSize;
    private int progressTotal;
    private static float[][] edgeTable = {{0.5f, 0, 0},
    {1, 0.5f, 0}, {0.5f, 1, 0},
    {0, 0.5f, 0}, {0, 0, 0.5f},
    {1, 0, 0.5f}, {1, 1, 0.5f},
    {0, 1, 0.5f}, {0.5f, 0, 1},
    {1, 0.5f, 1}, {0.5f, 1, 1},
    {0, 0.5f, 1}};//the avarage coordinates of the edges' one end, referring to the vertices

    public MarchingCubes(Grid theGrid) {
        grid = theGrid;
        ic = new IndexCache(grid.sizeY, grid.sizeX);
    }

    public MarchingCubes(Grid theGrid, float threshold) {
        grid = theGrid;
        this.threshold = threshold;
        ic = new IndexCache(grid.sizeY, grid.sizeX);
    }

    public MarchingCubes(SurfaceComponent _surface) {
        // The stored vertex count sizes the buffers here. The put methods grow vertices and
        // normals in steps of 512 during decimation.
        vertices = new int[_surface.getVertexCount()];
        normals = new int[_surface.getVertexCount()];
        for (int i = 0; i < _surface.getVertexCount(); i++) {
            vertices[vertexPointer++] = GeomCalc.newVector(_surface.getVertexX(i), _surface.getVertexY(i), _surface.getVertexZ(i));
            normals[normalPointer++] = _surface.getNormal(i);
        }
        triangles = new int[_surface.getPrimitives().length];
        System.arraycopy(_surface.getPrimitives(), 0, triangles, 0, triangles.length);
        _surface.getPrimitives();

        // The primitives array is treated as flat triples of vertex indices.
        triangleCount = triangles.length / 3;
    }

    @Override
    protected void finalize() throws Throwable {
        vertices = null;
        normals = null;
        triangles = null;
        neighbours = null;
        neighbourTriangles = null;
        nn = null;
        ic = null;
        grid = null;
    }

    public void setProgressBar(ProgressBarInterface progressBar, int start, int end) {
        this.progressBar = progressBar;
        this.startProgress = start;
        this.progressLength = end - this.startProgress;
    }

    public void setThreshold(float theThresh) {
        threshold = theThresh;
    }

    public void setSmoothnessFactor(int factor) {
        smoothnessFactor = factor;
    }

    public void setSimplification(boolean _doSimplification) {
        simplification = _doSimplification;
    }

    // Runs the MC algorithm and generates the surface
    public SurfaceComponent generate() {

        // correctGrid zeroes every boundary sample so each isosurface closes inside the grid. The
        // check runs first so the grid is left unchanged when the boundary is already zero.
        correctionNecessary = correctionNecessary();
        if (correctionNecessary) {
            correctGrid();
        }
        // vertexCount returns the triangle count, not the vertex count. The triangle buffer holds
        // three indices per triangle.
        int size = vertexCount();

        // Create buffers
        triangles = new int[size * 3];

        // Above 500 the vertex buffers are cut to 60%, because cached vertices are shared between
        // triangles. For example 1000 triangles give 600 slots. computeVertex writes with no
        // growth check.
        if (size > 500) {
            size *= 0.6;
        }

        nn = new int[size];
        vertices = new int[size];
        normals = new int[size];
        // Generate
        buildSurface();
        for (int i = 0; i < vertexPointer; i++) {
            // Normalize all normal vectors
            GeomCalc.scale(normals[i], nn[i]);
        }

        if (simplification) {
            //if necessary, delete redundant information
            if (progressBar != null) {
                progressStart(progressLength / 6, 1);
            }
            float minDist = Math.min(Math.min(grid.stepX, grid.stepY), grid.stepZ);
            buildNeighbourTriangles();
            simplification(minDist);
            // Large meshes get a second pass. The adjacency is rebuilt first because
            // restoreContinuity moved triangles.
            if (vertexPointer > 25000) {
                buildNeighbourTriangles();
                simplification(minDist);
            }
            if (progressBar != null) {
                progressEnd();
            }
        }

        // Upload generated buffer to the surface object
        return upload(simplification ? progressLength / 6 : progressLength / 4);
    }

    /**
     * Calls simplification of the surface to reduce the trianglecount.
     * @param minDist parameter distance in Angstrom which characterize the comparison of two vertices
     * @return Reduced surface
     */
    public SurfaceComponent reduceTriangleCount(float minDist) {
        // A surface with fewer than 10 triangles is uploaded unchanged, with no simplification.
        if (triangleCount < 10) {
            return upload(progressLength / 4);
        }
        if (progressBar != null) {
            progressOffset = startProgress;
            progressStart(progressLength / 4, 1);
        }
        // The adjacency must be rebuilt from the triangle buffer, because the SurfaceComponent
        // constructor fills only vertices, normals and triangles.
        buildNeighBours();
        if (progressBar != null) {
            progressEnd();
            progressStart(progressLength / 4, 1);
        }
        buildNeighbourTriangles();
        if (progressBar != null) {
            progressEnd();
            progressStart(progressLength / 4, 1);
        }
        simplification(minDist);
        if (vertexPointer > 25000) {
            buildNeighbourTriangles();
            simplification(minDist);
        }
        return upload(progressLength / 4);
    }

    /**
     * Checks the grid to find whether the contour of the grid conntains only zero values.
     * @return true if a point on the boundary of the grid is not zero
     */
    private boolean correctionNecessary() {
        // Checks the z=0 and z=max faces, then the x faces, then the y faces. The first nonzero
        // sample returns true at once.
        for (int i = 0; i < grid.getSizeX(); i++) {
            for (int j = 0; j < grid.getSizeY(); j++) {
                if (grid.get(i, j, 0) != 0.0f) {
                    return true;
                } else if (grid.get(i, j, grid.getSizeZ() - 1) != 0.0f) {
                    return true;
                }
            }
        }
        for (int i = 0; i < grid.getSizeY(); i++) {
            for (int k = 0; k < grid.getSizeZ(); k++) {
                if (grid.get(0, i, k) != 0.0f) {
                    return true;
                } else if (grid.get(grid.getSizeX() - 1, i, k) != 0.0f) {
                    return true;
                }
            }
        }
        for (int i = 0; i < grid.getSizeX(); i++) {
            for (int k = 0; k < grid.getSizeZ(); k++) {
                if (grid.get(i, 0, k) != 0.0f) {
                    return true;
                } else if (grid.get(i, grid.getSizeY() - 1, k) != 0.0f) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  Corrects the grid to be able to call MC algoritm by setting the boundary points of the grid to zero.
     */
    private void correctGrid() {
        for (int ix = 0; ix < grid.getSizeX(); ix++) {
            for (int iy = 0; iy < grid.getSizeY(); iy++) {
                grid.set(ix, iy, 0, 0.f);
                grid.set(ix, iy, grid.getSizeZ() - 1, 0.f);
            }
        }
        for (int iy = 0; iy < grid.getSizeY(); iy++) {
            for (int iz = 0; iz < grid.getSizeZ(); iz++) {
                grid.set(0, iy, iz, 0.f);
                grid.set(grid.getSizeX() - 1, iy, iz, 0.f);
            }
        }
        for (int ix = 0; ix < grid.getSizeX(); ix++) {
            for (int iz = 0; iz < grid.getSizeZ(); iz++) {
                grid.set(ix, 0, iz, 0.f);
                grid.set(ix, grid.getSizeY() - 1, iz, 0.f);
            }
        }
    }

    /**
     * Repairs the surface after the grid boundary was set to zero by {@link #correctGrid()}.
     * Deletes the vertices in the boundary range and the triangles belonging to them,
     * and than restores the continuity of the surface.
     */
    private void correctSurface() {
        buildNeighbourTriangles();
        deleteVerticesInBoundaryRange();
        boolean[] dt = deleteUnnecessaryTriangles();
        restoreContinuity(dt);
    }

    /**
     * Marks the vertices near the boundary, which was set to zero, as deleted.
     */
    private void deleteVerticesInBoundaryRange() {
        float minX = grid.getStartX();
        float minY = grid.getStartY();
        float minZ = grid.getStartZ();
        // The max bounds are one step past the last sample, since sizeX*stepX is used rather than
        // (sizeX-1)*stepX.
        float maxX = grid.getStartX() + grid.getSizeX() * grid.getStepX();
        float maxY = grid.getStartY() + grid.getSizeY() * grid.getStepY();
        float maxZ = grid.getStartZ() + grid.getSizeZ() * grid.getStepZ();

        // Vertices within 1.5 grid steps of any face are flagged, which covers the band of cells
        // touching the zeroed boundary.
        float dX = 1.5f * grid.getStepX();
        float dY = 1.5f * grid.getStepY();
        float dZ = 1.5f * grid.getStepZ();

        dv = new boolean[vertexPointer];
        for (int i = 0; i < vertexPointer; i++) {
            if (GeomCalc.getX(vertices[i]) - minX <= dX) {
                dv[i] = true;
            } else if (maxX - GeomCalc.getX(vertices[i]) <= dX) {
                dv[i] = true;
            } else if (GeomCalc.getY(vertices[i]) - minY <= dY) {
                dv[i] = true;
            } else if (maxY - GeomCalc.getY(vertices[i]) <= dY) {
                dv[i] = true;
            } else if (GeomCalc.getZ(vertices[i]) - minZ <= dZ) {
                dv[i] = true;
            } else if (maxZ - GeomCalc.getZ(vertices[i]) <= dZ) {
                dv[i] = true;
            }


        }
    }

    private boolean[] deleteUnnecessaryTriangles() {
        System.out.println("Nbt.length: " + neighbourTriangles.length);
        System.out.println("VertexPointer: " + vertexPointer);
        boolean[] dt = new boolean[triangleCount];
        for (int i = 0; i < vertexPointer; i++) {
            if (dv[i]) {
                // Each neighbourTriangles row ends at its first -1. A row filled with all 16
                // triangles has no end marker and would read past the array.
                for (int j = 0; neighbourTriangles[i][j] >= 0; j++) {
                    dt[neighbourTriangles[i][j]] = true;
                }
            }


        }
        return dt;
    }

    private void progressStart(int n, int stepSize) {
        progressIndex = 0;
        progressCount = 0;
        progressTotal = n;
        progressStepSize = stepSize;
    }

    /**
     * setProgress is called once for each progressStepSize steps, and at most progressTotal times
     * in total. progressEnd then jumps to the end of the range.
     */
    private void progressStep() {
        if (progressCount >= progressStepSize) {
            if (progressIndex < progressTotal) {
                progressBar.setProgress(progressOffset + progressIndex);
                progressCount = 0;
                progressIndex++;
            }
        }
        progressCount++;
    }

    private void progressEnd() {
        progressBar.setProgress(progressOffset + progressTotal);
        progressOffset += progressTotal;
    }

    private void buildSurface() {
        int pos;
        if (progressBar != null) {
            int n;
            progressOffset = startProgress;
            n = progressLength / 2;
            // The step size spreads the z slices over n progress ticks; for example 41 z-samples
            // and n=20 give steps of 2. If n is 0 this divides by zero; with no progress bar none
            // of this runs.
            progressStart(n, Math.round((float) (grid.getSizeZ() - 1) / (float) n));
        }
        int cell;

        pos = GeomCalc.newVector();
        // Only cells with a full 2x2x2 set of samples are processed, so every loop stops one short
        // of the size.
        for (int z = 0; z < grid.getSizeZ() - 1; z++) {
            for (int y = 0; y < grid.getSizeY() - 1; y++) {
                for (int x = 0; x < grid.getSizeX() - 1; x++) {
                    // readCube takes indices in (z, y, x) order, matching grid.grid[z][y][x].
                    cell = readCube(z, y, x);
                    // Read in 8 points of the cube and
                    // store their state in an 8 bit integer
                    // (Bit is 1 if point is beyond the threshold)
                    if ((cell != 0) && (cell != 255)) {
                        // Activate this cube
                        GeomCalc.setVector(pos,x,y,z);
                            // Set position vector

                        // Call the generate method for triangles in this cube
                        generateTriangles(y, x, pos, cell);
                    }
                    // The cache must advance for every cell, including empty ones, or the old and
                    // new slots would belong to the wrong cells.
                    ic.stepCell();
                    // Move the internal pointer 1 position forward
                }
                ic.stepRow();
            }
            ic.stepMatrix();
            if (progressBar != null) {
                progressStep();
            }
        }
        if (progressBar != null) {
            progressEnd();
            int n = simplification ? progressLength / 6 : progressLength / 4;
            // smoothnessFactor / n is integer division and throws when n is 0. It is 0 when
            // smoothnessFactor < n, and then every step ticks.
            progressStart(n, smoothnessFactor / n);
        }
        GeomCalc.deleteVector(pos);
        buildNeighBours();
        // Each pass moves every vertex to the mean of itself and its neighbours and renormalises
        // the normal. Vertices already moved in the pass feed into later ones.
        for (int i = 0; i < smoothnessFactor; i++) {
            smoothSurface();
            if (progressBar != null) {
                progressStep();
            }
        }
        if (progressBar != null) {
            progressEnd();
        }

    }

    /** Upload generated surface into the surface object
     * @param divisionConstant In the progress area
     * @return The surface 
     */
    private SurfaceComponent upload(int divisionConstant) {

        // Create new Surface
        SurfaceComponent surface = new SurfaceComponent(vertexPointer, triangleCount);


        if (progressBar != null) {
            // The division throws when divisionConstant is 0 while a progress bar is set.
            progressStart(divisionConstant, (vertexPointer + triangleCount) / divisionConstant);
        }
        // Put all vertices and normal vectors in the surface object
        for (int i = 0; i < vertexPointer; i++) {
            // The GeomCalc vectors are deleted just after they are copied, so the MarchingCubes
            // buffers must not be used after upload.
            surface.putVertex(GeomCalc.getFloatVector(vertices[i]));
            surface.putNormal(GeomCalc.getFloatVector(normals[i]));
            // Delete the vectors that are no longer needed
            GeomCalc.deleteVector(vertices[i]);
            GeomCalc.deleteVector(normals[i]);
            if (progressBar != null) {
                progressStep();
            }
        }
        // Add every triangle descriptor (stored in triangles)
        // to the surface object
        for (int i = 0; i < triangleCount; i++) {
            surface.putTriangle(triangles[i * 3], triangles[i * 3 + 1], triangles[i * 3 + 2]);
            if (progressBar != null) {
                progressStep();
            }
        }
        if (progressBar != null) {
            progressEnd();
        }
        return surface;
    }

    /**
     * Builds the neighbour list
     */
    private void buildNeighBours() {
        // Each vertex holds at most 16 neighbours, and -1 ends the list. Extra neighbours are
        // dropped with a message.
        neighbours = new int[vertexPointer][16];
        for (int i = 0; i < vertexPointer; i++) {
            Arrays.fill(neighbours[i], -1); // default value
        }
        for (int i = 0; i < triangleCount; i++) {
            putNeighbour(triangles[i * 3], triangles[i * 3 + 1]);
            putNeighbour(triangles[i * 3], triangles[i * 3 + 2]);
            putNeighbour(triangles[i * 3 + 1], triangles[i * 3]);
            putNeighbour(triangles[i * 3 + 1], triangles[i * 3 + 2]);
            putNeighbour(triangles[i * 3 + 2], triangles[i * 3]);
            putNeighbour(triangles[i * 3 + 2], triangles[i * 3 + 1]);
        }
    }

    /**
     * Builds the neihgbour triangles
     */
    private void buildNeighbourTriangles() {
        neighbourTriangles = new int[vertexPointer][16];
        for (int i = 0; i < vertexPointer; i++) {
            Arrays.fill(neighbourTriangles[i], -1); // default value
        }
        for (int i = 0; i < triangleCount; i++) {
            int vi0 = triangles[i * 3], vi1 = triangles[i * 3 + 1], vi2 = triangles[i * 3 + 2];
            putNeighbourTriangle(vi0, i);
            putNeighbourTriangle(vi1, i);
            putNeighbourTriangle(vi2, i);
        }
    }

    private int putNeighbourTriangle(int a, int b) {

        // The outer array grows in steps of 512 rows. Each row keeps its fixed 16 slots.
        if (neighbourTriangles.length <= a) {
            System.err.println("neighbourTriangles array is small, increasing size with 512 spaces.");
            int[][] nt = new int[neighbourTriangles.length + 512][];
            for (int i = 0; i < neighbourTriangles.length; i++) {
                nt[i] = neighbourTriangles[i];
            }
            for (int i = neighbourTriangles.length; i < nt.length; i++) {
                nt[i] = new int[16];
                Arrays.fill(nt[i], -1);
            }
            neighbourTriangles = nt;
        }
        // Adding a triangle already in the list returns -1 and leaves the row unchanged.
        for (int i = 0; i < 16; i++) {
            if (neighbourTriangles[a][i] == b) {
                return -1;
            }
            if (neighbourTriangles[a][i] == -1) {
                neighbourTriangles[a][i] = b;
                return i;
            }
        }
        System.err.println("Too few spaces for neighbourTriangles.");
        return -1;
    }

    /**
     * Inserts a neighbour vertex into a vertex's neighbourlist
     * @param a The vertex's index
     * @param b The neighbour's vertex index
     * @return The index of the neighbourvertex in the neighbourlist
     */
    private int putNeighbour(int a, int b) {
        // Unlike putNeighbourTriangle, an index past the end is ignored rather than grown.
        if (neighbours.length <= a) {
            return -1;
        }
        for (int i = 0; i < 16; i++) {
            if (neighbours[a][i] == b) {
                return -1;
            }
            if (neighbours[a][i] == -1) {
                neighbours[a][i] = b;
                return i;
            }
        }
        System.err.println("Too few spaces for neighbours.");
        return -1;
    }

    /** Smooth surface once
     */
    private void smoothSurface() {
        int avgVec, avgNo; // Helper vectors
        int n;
        int normal_lengthVec, zerovec;
        avgVec = GeomCalc.newVector();
        avgNo = GeomCalc.newVector();
        // Process all vertices
        for (int i = 0; i < vertexPointer; i++) {
            n = 0;
            GeomCalc.setNullVector(avgVec); // Reset average vector
            GeomCalc.setNullVector(avgNo); // Reset average normal vector
            // Store some commonly used values:
            int act_vec = vertices[i];
            int act_no = normals[i];
            // The n < 16 check stops the loop on a full row, which has no -1 at its end.
            while (n < 16 && neighbours[i][n] != -1) {
                // For every adjacent vertex do:
                // Calculate difference between act_vec and current
                // adjacent vertex
                normal_lengthVec = GeomCalc.sub(vertices[neighbours[i][n]], act_vec);
                // Calculate difference vector between act_no and
                // normal of current neighbour
                zerovec = GeomCalc.sub(normals[neighbours[i][n]], act_no);
                // Add these vectors to avgVec and avgNo
                GeomCalc.increase(avgVec, normal_lengthVec);
                GeomCalc.increase(avgNo, zerovec);
                GeomCalc.deleteVector(normal_lengthVec);
                GeomCalc.deleteVector(zerovec);
                n++;
            }
            // Normalize the resulting vectors
            if (n > 0) {
                // Dividing by n turns the sums into mean offsets, so an isolated vertex keeps its
                // position.
                GeomCalc.scale(avgVec, 1.0f / (float) n);
                GeomCalc.scale(avgNo, 1.0f / (float) n);
            }
            // Set average normal
            GeomCalc.increase(avgNo, act_no);
            GeomCalc.normalize(avgNo);
            // Set new vector and new normal
            GeomCalc.increase(avgVec, act_vec);
            GeomCalc.setVector(act_vec, avgVec);
            GeomCalc.setVector(act_no, avgNo);
        }
        GeomCalc.deleteVector(avgVec);
        GeomCalc.deleteVector(avgNo);
    }

    /**
     *  Processes the scalar field and returns if a cube lies
     *  on the surface and which points lie on the surface (indicated by 1 in
     *  the byte). So we have an 8-bit value for each cube; which of the 8 bits
     *  is pushed depends on coordinates of the cube point.
     */
    private int readCube(int z, int y, int x) {
        int value = 0;
        // A negative threshold flips the test, so corners below it count as inside. This keeps
        // surfaces of negative field values working, such as the negative lobe of an orbital.
        if (threshold < 0) {
            value += (grid.grid[z][y][x] < threshold ? 1 : 0);        //000
            value += (grid.grid[z][y][x + 1] < threshold ? 2 : 0);
            value += (grid.grid[z][y + 1][x + 1] < threshold ? 4 : 0);
            value += (grid.grid[z][y + 1][x] < threshold ? 8 : 0);

            value += (grid.grid[z + 1][y][x] < threshold ? 16 : 0);//100
            value += (grid.grid[z + 1][y][x + 1] < threshold ? 32 : 0);
            value += (grid.grid[z + 1][y + 1][x + 1] < threshold ? 64 : 0);
            value += (grid.grid[z + 1][y + 1][x] < threshold ? 128 : 0);
        } else {
            value += (grid.grid[z][y][x] > threshold ? 1 : 0);        //000
            value += (grid.grid[z][y][x + 1] > threshold ? 2 : 0);
            value += (grid.grid[z][y + 1][x + 1] > threshold ? 4 : 0);
            value += (grid.grid[z][y + 1][x] > threshold ? 8 : 0);

            value += (grid.grid[z + 1][y][x] > threshold ? 16 : 0);//100
            value += (grid.grid[z + 1][y][x + 1] > threshold ? 32 : 0);
            value += (grid.grid[z + 1][y + 1][x + 1] > threshold ? 64 : 0);
            value += (grid.grid[z + 1][y + 1][x] > threshold ? 128 : 0);

        }
        return value;
    }

    /**
     * Functions that reads the value of the desired point in the scalar field
     * @param x X coordinate of the point
     * @param y Y coordinate of the point
     * @param z Z coordinate of the point
     * @return 1 if value of the point is smaller than the threshold
     */
    private int get(int x, int y, int z) {
        // The argument order is reversed, since grid.get takes (z, y, x) here.
        return grid.get(z, y, x) < threshold ? 1 : 0;
    }

    /**
     * Function that computes the final vertex of the surface by interpolation
     * @param v A vector to one of the edge's ends
     * @param c The edge's code
     * @return index of the computed vertex
     */
    private int computeVertex(int v, int c) {
        // Generate new vector holding the position of the
        // new point relative to the cube's coordinates,
        // that's why the average coordinates of the edges
        // ends ({@link #edgeTable} are added
        int vec = GeomCalc.newVector();
        // Each edgeTable row sets two axes to 0 or 1 and one axis to 0.5, and the 0.5 marks the
        // axis the edge runs along; refineWeightpoint relies on that exact 0.5 to find the axis to
        // interpolate.
        GeomCalc.setVector(vec, edgeTable[c]);
        // Interpolate
        refineWeightpoint(v, vec);
        // Set correct coordinates (according to real position in the grid)
        // Add position of the first vertex
        GeomCalc.increase(vec, v);

        GeomCalc.setVectorX(vec, (GeomCalc.getX(vec) * grid.stepX) + grid.startX);
        GeomCalc.setVectorY(vec, (GeomCalc.getY(vec) * grid.stepY) + grid.startY);
        GeomCalc.setVectorZ(vec, (GeomCalc.getZ(vec) * grid.stepZ) + grid.startZ);

        // Add the vector to listed vertices
        vertices[vertexPointer++] = vec;
        // Return the index of the last element (new vector) in vertex list
        return vertexPointer - 1;
    }

    /**
     *  Function to interpolate the final vertex according 
     * to the "threatshold" parameter
     * @param v Vector to one of the edge's ends
     * @param nv Vector to refine
     */
    private void refineWeightpoint(int v, int nv) {
        float x1 = 0.0f, x2 = 0.0f;
        // The integer parts of v and nv are summed, so the 0.5 on the edge axis drops out and the
        // two fixed axes pick the cube corner; for example v=(3,4,5) and nv=(1,0.5,0) give x=4,
        // y=4, z=5.
        int valuez = (int) (GeomCalc.getZ(v) + (int) GeomCalc.getZ(nv));
        int valuey = (int) (GeomCalc.getY(v) + (int) GeomCalc.getY(nv));
        int valuex = (int) (GeomCalc.getX(v) + (int) GeomCalc.getX(nv));
        if (GeomCalc.getZ(nv) == 0.5) {
            // Dimenson stands 2.
            int z = (int) GeomCalc.getZ(v);
            x1 = grid.grid[z][valuey][valuex];
            x2 = grid.grid[z + 1][valuey][valuex];
            if (x2 != x1) {
                // This linear interpolation gives the fraction of the way from x1 to x2 where the
                // field meets the threshold; for example x1=0, x2=0.04 and threshold 0.02 give
                // 0.5. When x1 equals x2 the edge keeps its 0.5 midpoint.
                GeomCalc.setVectorZ(nv, (threshold - x1) / (x2 - x1));
            }
            correctRefinement(nv, 2);
        } else if (GeomCalc.getY(nv) == 0.5) {
            // Dimension stands 1
            int y = (int) GeomCalc.getY(v);
            x1 = grid.grid[valuez][y][valuex];
            x2 = grid.grid[valuez][y + 1][valuex];
            if (x2 != x1) {
                GeomCalc.setVectorY(nv, (threshold - x1) / (x2 - x1));
            }
            correctRefinement(nv, 1);
        } else {
            // Dimension stands 0.
            int x = (int) GeomCalc.getX(v);
            x1 = grid.grid[valuez][valuey][x];
            x2 = grid.grid[valuez][valuey][x + 1];
            if (x2 != x1) {
                GeomCalc.setVectorX(nv, (threshold - x1) / (x2 - x1));
            }
            correctRefinement(nv, 0);
        }
    }

    // Keeps the coordinate strictly inside the cube edge
    private void correctRefinement(int metd, int dim) {
        if (GeomCalc.get(metd, dim) == 0.f) {
            GeomCalc.setVectorCoordinate(metd, dim, TOLERANCE);
        } else if (GeomCalc.get(metd, dim) == 1.f) {
            GeomCalc.setVectorCoordinate(metd, dim, 1 - TOLERANCE);
        }
    }

    /**
     * Triangles come from TriangleTable.triTable[cell] in groups of three edge codes, and -1 ends
     * the list. x and y are the cell's position used for the cache.
     */
    private void generateTriangles(int y, int x, int pos, int cell) {
        int i = 0;
        int j;
        // Indicators: if we need to compute a new vertex for a new triangle
        // Compute a new vector or use an already computed one
        boolean newv1 = false, newv2 = false, newv3 = false;
        int v1, v2, v3;


        int no, nno, vv;

        no = GeomCalc.newVector();
        // Helper vectors
        nno = GeomCalc.newVector();

        // Browse trough triangles indicated by the active cube
        while (TriangleTable.triTable[cell][i] >= 0) {
            // Browse trough the triangles, three edge descriptors each

            // Now we take each edge which should intersect with the isosurface
            // (0; 0; 0) - (1; 0; 0) - marked with 0. edge
            // For each edge, we check if (act_pos_x,act_pos_y,act_pos_z)
            // already has a vertex made on the edge.
            // If this vertex exists, we use it, if we have to compute it, we
            // remember its index.

            // Check if we already have computed the suitable vertex
            // on this edge of this cube
            j = TriangleTable.triTable[cell][i];
            v1 = ic.needComputing(y, x, j);
            if (v1 < 0) {
                // There is no computed vector on this edge.
                newv1 = true;
                // Compute a new point
                v1 = computeVertex(pos, j);
                // Store vertex coordinates in the tables
                ic.setNewValues(y, x, j, v1);
            }
            // Check if we already have computed the suitable vertex
            // on this edge of this cube
            j = TriangleTable.triTable[cell][i + 1];
            v2 = ic.needComputing(y, x, j);
            if (v2 < 0) {
                // There is no computed vector on this edge.
                newv2 = true;
                // Compute a new point
                v2 = computeVertex(pos, j);
                // Store vertex coordinates in the tables
                ic.setNewValues(y, x, j, v2);
            }
            j = TriangleTable.triTable[cell][i + 2];
            v3 = ic.needComputing(y, x, j);
            if (v3 < 0) {
                newv3 = true;
                v3 = computeVertex(pos, j);
                ic.setNewValues(y, x, j, v3);
            }

            // Now we have to calculate the normal
            GeomCalc.setVector(no, vertices[v3]);
            GeomCalc.decrease(no, vertices[v1]);
            GeomCalc.setVector(nno, vertices[v2]);
            GeomCalc.decrease(nno, vertices[v1]);
            // Use cross product to get the normal vector of the triangle
            vv = GeomCalc.cross(nno, no);
            // Normalize: It's easily done by calling the 
            // GeomCalc.normalize function

            GeomCalc.normalize(vv);
            // The accumulated normal vectors are held in the 'normals' array.
            // The number of added normal vectors is held in the 'nn' array.
            // The normal vector is added to every vertex of the triangle.

            setNormal(newv1, v1, vv);
            newv1 = false;
            setNormal(newv2, v2, vv);
            newv2 = false;
            setNormal(newv3, v3, vv);
            newv3 = false;

            // Add this triangle
            triangles[trianglePointer++] = v1;
            triangles[trianglePointer++] = v2;
            triangles[trianglePointer++] = v3;

            triangleCount++;
            i += 3;
            // Go on to the next triangle

            // Delete the allocated normal vector
            GeomCalc.deleteVector(vv);
        }
        GeomCalc.deleteVector(no);
        GeomCalc.deleteVector(nno);

    }

    private void setNormal(boolean isNew, int index, int normalVector) {
        if (isNew) {
            normals[normalPointer] = GeomCalc.newVector();
            GeomCalc.setVector(normals[normalPointer++], normalVector);
            // Increase the counter
            nn[index] = 1;
        } else {

            GeomCalc.increase(normals[index], normalVector);
            nn[index]++;
        }
    }

    /** Determines the size of the generated surface
     * and returns the amount of all vertices needed to build
     * this surface*/
    private int vertexCount() {
        int cell;
        int j = 0;
        int count = 0;
        for (int z = 0; z < grid.getSizeZ() - 1; z++) {
            for (int y = 0; y < grid.getSizeY() - 1; y++) {
                for (int x = 0; x < grid.getSizeX() - 1; x++) {
                    cell = readCube(z, y, x);
                    if ((cell != 0) && (cell != 255)) {
                        // The cube is in the scalar field!
                        // Go trough every generateable triangles using the pointer in triTable
                        while (TriangleTable.triTable[cell][j] >= 0) {
                            count += 3;
                            j += 3;
                        }
                        j = 0;
                    }
                }
            }
        }
        return count / 3;
    }

    private boolean isTriangleEdge(int ti, int v1, int v2) {
        if (v1 == v2) {
            return false;
        }
        if (isTriangleVertex(ti, v1) && isTriangleVertex(ti, v2)) {
            return true;
        }
        return false;
    }

    private boolean isTriangleVertex(int ti, int v) {
        if (triangles[ti * 3] == v) {
            return true;
        }
        if (triangles[ti * 3 + 1] == v) {
            return true;
        }
        if (triangles[ti * 3 + 2] == v) {
            return true;
        }
        return false;
    }

    private void exchangeTriangleVertex(int ti, int oldIndex, int newIndex) {
        if (triangles[ti * 3] == oldIndex) {
            triangles[ti * 3] = newIndex;
        } else if (triangles[ti * 3 + 1] == oldIndex) {
            triangles[ti * 3 + 1] = newIndex;
        } else if (triangles[ti * 3 + 2] == oldIndex) {
            triangles[ti * 3 + 2] = newIndex;
        } else {
            System.out.println("exchange problem: triindex: " + ti + "= [" + triangles[ti * 3] + ", " + triangles[ti * 3 + 1] + ", " + triangles[ti * 3 + 2] + "] Oldindex: " + oldIndex + " Newindex: " + newIndex);
        }
    }

    /**
     * Shifts the entries after index left by one within length and writes -1 at the last place.
     * length must be at least 1.
     */
    private void eraseFromArray(int[] arr, int index, int length) {
        int i;
        for (i = index; i < length - 1; i++) {
            arr[i] = arr[i + 1];
        }
        arr[i] = -1;

    }

    private int find(int[] arr, int length, int index) {
        int i;
        for (i = 0; i < length; i++) {
            if (arr[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private void putVertex(int vector) {
        if (vertices.length == vertexPointer) {
            int[] v = new int[vertices.length + 512];
            System.arraycopy(vertices, 0, v, 0, vertices.length);
            vertices = v;
        }
        vertices[vertexPointer++] = vector;
    }

    private void putVertex(int vector, int normal) {
        if (vertices.length == vertexPointer) {
            int[] vertices1 = new int[vertices.length + 512];
            int[] normals1 = new int[normals.length + 512];
            System.arraycopy(vertices, 0, vertices1, 0, vertices.length);
            System.arraycopy(normals, 0, normals1, 0, normals.length);
            vertices = vertices1;
            normals = normals1;
        }
        vertices[vertexPointer++] = vector;
        normals[normalPointer++] = normal;

    }

    private void increaseVertexDeletedArray() {
        boolean[] dv1 = new boolean[dv.length + 512];
        System.arraycopy(dv, 0, dv1, 0, dv.length);
        dv = dv1;
    }

    private int[] getNeighbours(int i) {
        if (neighbours.length <= i) {
            int[][] n = new int[neighbours.length + 512][];
            System.arraycopy(neighbours, 0, n, 0, neighbours.length);

            for (int ii = neighbours.length; ii < n.length; ii++) {
                n[ii] = new int[16];

                Arrays.fill(n[ii], -1);

            }

            neighbours = n;
        }
        return neighbours[i];
    }

    private int[] getNeighbourTriangles(int i) {
        if (neighbourTriangles.length <= i) {
            int[][] n = new int[neighbourTriangles.length + 512][];
            System.arraycopy(neighbourTriangles, 0, n, 0, neighbourTriangles.length);

            for (int ii = neighbourTriangles.length; ii < n.length; ii++) {
                n[ii] = new int[16];

                Arrays.fill(n[ii], -1);

            }

            neighbourTriangles = n;
        }
        return neighbourTriangles[i];
    }

    private int getLength(int[] neighs) {
        for (int i = 0; i < neighs.length; i++) {
            if (neighs[i] == -1) {
                return i;
            }

        }
        return neighs.length;
    }

    /**
     * Collapses the edge v1-v2 into one new vertex at their midpoint, with the mean of their
     * normals. Both old vertices are flagged deleted, triangles holding the whole edge are flagged
     * in dt, and the other triangles of v1 and v2 are pointed at the new vertex.
     */
    private void edgeDecimation(boolean[] dt, int v1, int v2) {

        //Delete original vertices
        dv[v1] = true;
        dv[v2] = true;

        //add next vertex to the vertices list
        putVertex(GeomCalc.half(vertices[v1], vertices[v2]), GeomCalc.half(normals[v1], normals[v2]));
        int v = vertexPointer - 1;
        if (dv.length <= v) {
            increaseVertexDeletedArray();
        }
        //delete triangles with v1-v2 side
        int[] nt1 = neighbourTriangles[v1];
        int[] nt2 = neighbourTriangles[v2];
        int[] nv = getNeighbourTriangles(v);
        int idx = 0;
        for (int i = 0; i < nt1.length; i++) {
            if (nt1[i] == -1) {
                break;
            }
            if (dt[nt1[i]]) {
                continue;
            }
            if (isTriangleEdge(nt1[i], v1, v2)) {
                // triangleCount drops only here, once per shared triangle. The second loop skips
                // shared triangles so they are not counted twice.
                triangleCount--;
                dt[nt1[i]] = true;
            } else if (isTriangleVertex(nt1[i], v1)) {
                exchangeTriangleVertex(nt1[i], v1, v);
                // The new vertex's triangle list is written without a bounds check beyond its 16
                // slots. Triangles of v1 and v2 together can exceed that.
                nv[idx++] = nt1[i];
            } else if (isTriangleVertex(nt1[i], v2)) {
                exchangeTriangleVertex(nt1[i], v2, v);
                nv[idx++] = nt1[i];
            }
        }

        for (int i = 0; i < nt2.length; i++) {
            if (nt2[i] == -1) {
                break;
            }
            if (dt[nt2[i]]) {
                continue;
            }
            if (isTriangleEdge(nt2[i], v1, v2)) {
                continue;
            } else if (isTriangleVertex(nt2[i], v1)) {
                exchangeTriangleVertex(nt2[i], v1, v);
                nv[idx++] = nt2[i];
            } else if (isTriangleVertex(nt2[i], v2)) {
                exchangeTriangleVertex(nt2[i], v2, v);
                nv[idx++] = nt2[i];
            }
        }

//neighbours
        int[] vects = getNeighbours(v);
        idx = 0;
        int[] n1 = this.neighbours[v1];
        int[] n2 = this.neighbours[v2];
        for (int i = 0; i < n1.length; i++) {
            if (n1[i] == -1) {
                break;
            }
            if (n1[i] == v2) { // except for v2
                continue;
            }
            vects[idx++] = n1[i];
            //delete v1 also from the neighbours of its neighbours
            int[] n1n = this.neighbours[n1[i]];
            int l = getLength(n1n);
            for (int j = 0; j < l; j++) {
                if (n1n[j] == v1) {
                    // Erasing shifts the rest of the list left, so j is stepped back to look at
                    // the moved entry again.
                    eraseFromArray(n1n, j, l);
                    l--;
                    j--;
                }
            }
            // The new vertex takes the freed slot. If the list had 16 entries and none held v1,
            // this index is out of range.
            n1n[l++] = v;


            //remove triangles that contains edge of v1 - v2:
            n1n = neighbourTriangles[n1[i]];
            l = getLength(n1n);
            for (int j = 0; j < l; j++) {
                if (n1n[j] == -1) {
                    break;
                }
                if (isTriangleEdge(n1n[j], v1, v2)) {
                    eraseFromArray(n1n, j, l);
                    l--;
                    j--;
                }
            }

        }
        for (int i = 0; i < n2.length; i++) {
            if (n2[i] == -1) {
                break;
            }
            //leave out v1 from the neighbours of v
            if (n2[i] != v1 && find(vects, idx, n2[i]) == -1) {
                vects[idx++] = n2[i];
            }
            // delete v2 from the neighbours of n2[i]
            int[] n2n = getNeighbours(n2[i]);
            int l = getLength(n2n);
            boolean modify = false;
            for (int j = 0; j < l; j++) {
                if (n2n[j] == v2) {
                    eraseFromArray(n2n, j, l);
                    l--;
                    j--;
                } else if (n2n[j] == v) {
                    // A neighbour shared with v1 already received v in the first loop, so it is
                    // not appended again.
                    modify = true;
                }//already inserted
            }
            if (!modify) {
                n2n[l++] = v;
            }
            //remove triangles that contains edge of v1 - v2:
            n2n = neighbourTriangles[n2[i]];
            l = getLength(n2n);
            for (int j = 0; j < l; j++) {
                if (n2n[j] == -1) {
                    break;
                }
                if (isTriangleEdge(n2n[j], v1, v2)) {
                    eraseFromArray(n2n, j, l);
                    l--;
                    j--;
                }
            }

        }

    }

    /**
     * Moves vertex old into slot nev, deleting the vectors already in nev, and redirects every
     * triangle that used old. Neighbour lists of other vertices still point at old until
     * buildNeighBours runs.
     */
    private void moveValues(int old, int nev) {
        GeomCalc.deleteVector(vertices[nev]);
        vertices[nev] = vertices[old];
        vertices[old] = -1;
        GeomCalc.deleteVector(normals[nev]);
        normals[nev] = normals[old];
        normals[old] = -1;
        // A fixed 16 is copied, so every row must have 16 slots, which all the builders here
        // guarantee.
        System.arraycopy(neighbours[old], 0, neighbours[nev], 0, 16);

        int[] tris = this.neighbourTriangles[old];
        for (int i = 0; i < tris.length; i++) {
            if (tris[i] >= 0) {
                exchangeTriangleVertex(tris[i], old, nev);
            }
        }
        System.arraycopy(neighbourTriangles[old], 0, neighbourTriangles[nev], 0, 16);
    }

    /** Compacts the vertex and triangle buffers by moving the remaining
     * entries into the places of the deleted ones.
     * @param dt Flags of the deleted triangles
     */
    private void restoreContinuity(boolean[] dt) {
        int i = 0;
        int l = this.vertexPointer;
        int tl = dt.length;

        while (true) {
            // Two-pointer compaction: i stops at the first deleted vertex and j at the last live
            // one, then j's data moves into slot i. A vertex slot of 0 or below also counts as
            // empty when picking j.
            while (i < l && !dv[i]) {
                i++;
            }

            int j = l - 1;
            // vertices[j] <= 0 also covers the -1 that moveValues leaves in a moved-from slot.
            while (j > i && (vertices[j] <= 0 || dv[j])) {
                j--;
            }
            if (j == i) {
                break;
            }
            moveValues(j, i);
            dv[j] = true;
            i++;
        }
        // The counts shrink only when i stopped on a deleted slot before the last element. In any
        // other case vertexPointer and normalPointer keep their old values.
        if (i < l - 1 && dv[i]) {
            vertexPointer = i;
            normalPointer = i;

        }
        i = 0;

        while (true) {
            while (i < tl && !dt[i]) {
                i++;
            }

            int j = tl - 1;
            while (j > i && dt[j]) {
                j--;
            }
            if (j == i) {
                break;
            }
            // The last live triangle is copied into the first deleted slot, so triangle indices
            // held in neighbourTriangles are stale after this loop. buildNeighBours below rebuilds
            // only the vertex adjacency.
            triangles[i * 3] = triangles[j * 3];
            triangles[i * 3 + 1] = triangles[j * 3 + 1];
            triangles[i * 3 + 2] = triangles[j * 3 + 2];

            dt[j] = true;
            dt[i] = false;
            i++;
        }
        // triangleCount is cut to i only when i stopped on a deleted slot before the end.
        // edgeDecimation has already lowered triangleCount for each removed triangle.
        if (i < tl - 1 && dt[i]) {
            triangleCount = i;
        }
        buildNeighBours();

    }

/**
 * Edge decimation method to reduce trianglecount. 
 * @param minDist The minimum distance in Angstrom between two points (vertices), which are branded the same. 
 */
    private void simplification(double minDist) {

        // dv is reset on every call, so flags from correctSurface or an earlier pass do not carry
        // over.
        dv = new boolean[vertexPointer];

        boolean[] dt = new boolean[triangleCount];
        // Only vertices present at the start are visited. The midpoints that edgeDecimation
        // appends are not collapsed again in this pass.
        int l = vertexPointer;

        for (int i = 0; i < l; i++) {

            //execute process for every vertex only one time
            if (dv[i]) {
                continue;
            }
            int vec = vertices[i];
            int[] vects = neighbours[i];


            for (int j = 0; j < vects.length; j++) {
                if (vects[j] == -1) {
                    break;
                }
                if (dv[vects[j]]) {
                    continue;
                }
                // Each vertex is collapsed with at most its first non-deleted neighbour closer
                // than minDist, and then the loop moves on.
                if (GeomCalc.distance(vec, vertices[vects[j]]) < minDist) {
                    edgeDecimation(dt, i, vects[j]);
                    break;
                }
            }


        }
        // A growing vertexPointer means at least one collapse happened, so compaction is needed
        // only then.
        if (vertexPointer > l) {
            restoreContinuity(dt);
        }

    }

    /**
     * Prints each bad buffer entry found, for diagnosis. It changes nothing.
     */
    private void checkSurface() {
        for (int i = 0; i < vertexPointer; i++) {
            if (vertices[i] <= 0) {
                System.out.println("Illegal index in vertices " + i);
            }
            if (GeomCalc.getVector(vertices[i]) == null) {
                System.out.println("Illegal vector in vertices " + i);
            }
            if (normals[i] <= 0) {
                System.out.println("Illegal index in normals " + i);
            }
            if (GeomCalc.getVector(normals[i]) == null) {
                System.out.println("Illegal normal in vertices " + i);
            }

        }
        for (int i = 0; i < triangleCount; i++) {
            if (triangles[i * 3] < 0) {
                System.out.println("Illegal index in triangles " + i);
            }
            // An index equal to vertexPointer passes this check and is then read at
            // vertices[vertexPointer].
            if (triangles[i * 3] > vertexPointer) {
                System.out.println("Illegal vector index in triangles " + i + ": " + triangles[i * 3]);

            } else if (vertices[triangles[i * 3]] <= 0) {
                System.out.println("Illegal vector reference in triangles " + i);
            }
        }
    }

 /** 
 * This class stores the indeces of the computed vectors to avoid
 * recomputing of them. It is quite complicated and needs many memory,
 * but this is the way how the execution time decreases remarkably
  */
    private class IndexCache {

        private int nx;
        private int ny;
        // The stored values are vector indices
        // For the old slice: edge 7
        private int oldXFirst;
        private int oldXSecond;
        // For the new slice: edge 6
        private int newXFirst;
        private int newXSecond;
        private int[] oldYFirst, oldYSecond;
        private int[] newYFirst, newYSecond;
        private int[] oldZFirst, oldZSecond;
        private int[] newZFirst, newZSecond;

        IndexCache(int y, int x) {
            nx = x;
            ny = y;
            oldYFirst = new int[nx];
            oldYSecond = new int[nx];
            newYFirst = new int[nx];
            newYSecond = new int[nx];
            initX();
            initOldY();
            initNewY();
            oldZFirst = new int[y * x];
            oldZSecond = new int[y * x];
            newZFirst = new int[y * x];
            newZSecond = new int[y * x];
            initOldZ();
            initNewZ();
        }

        private void initX() {
            newXFirst = -1;
            newXSecond = -1;
        }

        private void initOldY() {
            for (int i = 0; i < nx; i++) {
                oldYFirst[i] = -1;
                oldYSecond[i] = -1;
            }
        }

        private void initNewY() {
            for (int i = 0; i < nx; i++) {
                newYFirst[i] = -1;
                newYSecond[i] = -1;
            }
        }

        private void initOldZ() {
            for (int i = 0; i < nx * ny; i++) {
                oldZFirst[i] = -1;
                oldZSecond[i] = -1;
            }
        }

        private void initNewZ() {
            for (int i = 0; i < nx * ny; i++) {
                newZFirst[i] = -1;
                newZSecond[i] = -1;
            }
        }

        private int getNewZFirst(int y, int x) {
            return newZFirst[y * nx + x];
        }

        private int getNewZSecond(int y, int x) {
            return newZSecond[y * nx + x];
        }

        private int getOldZFirst(int y, int x) {
            return oldZFirst[y * nx + x];
        }

        private int getOldZSecond(int y, int x) {
            return oldZSecond[y * nx + x];
        }

        private void setNewZFirst(int y, int x, int value) {
            newZFirst[y * nx + x] = value;
        }

        private void setNewZSecond(int y, int x, int value) {
            newZSecond[y * nx + x] = value;
        }

        /**
         * Copies the values rather than swapping arrays, so that initNewZ can clear the new slice
         * without touching the old one.
         */
        private void changeZ() {
            for (int i = 0; i < nx * ny; i++) {
                oldZFirst[i] = newZFirst[i];
                oldZSecond[i] = newZSecond[i];
            }
        }

/**
 * Next cell in the row, so no need for memory for store the indeces in the actual computed cell
 */
        private void stepCell() {
            // The edges this cell stored become the previous cell's edges for its neighbour in x.
            oldXFirst = newXFirst;
            oldXSecond = newXSecond;
            newXFirst = -1;
            newXSecond = -1;
        }

        /**
         * Next row in the cube matrix
         */
        private void stepRow() {
            // The row slots are copied and then cleared for the next row, in the same way as
            // changeZ.
            for (int i = 0; i < nx; i++) {

                oldYFirst[i] = newYFirst[i];
                oldYSecond[i] = newYSecond[i];
            }
            initNewY();
        }

        /**
         * Next matrix in the grid
         */
        private void stepMatrix() {

            changeZ();
            initNewZ();
        }

/**
 * Indicates that the vector should be computed on the edge c?
 * If not, than returns the index of this vector in the vector list!
 * @param y Y position of the actual cube matrix
 * @param x X position of the actual cube matrix
 * @param c Number of the edge (0-11)
 * @return Index of the vector in the buffer list or -1 if no vector is created for the edge
 */
        private int needComputing(int y, int x, int c) {
            if (y == 0 && c == 0) {
                System.err.println("y=0 c=0 !!");

            }
            if (x == 0 && (c == 3 || c == 4)) {
                System.err.println("x=0! c=");
            }

            // Edges 0 to 5, 7, 8 and 11 are read from the cache filled by earlier cells. Only
            // edges 6, 9 and 10 are stored by setNewValues, so a miss on any other edge computes
            // the vertex again and leaves it out of the cache.
            switch (c) {
                case 0:
                    // For a cell with y == 0 or x == 0 the lookups for edges 0, 3 and 4 index at
                    // -1. The y-1 row lookup then reads the previous row or lands before the
                    // array. Only the x-1 case of edge 4 throws.
                    return getOldZSecond(y - 1, x);
                case 1:
                    return getOldZFirst(y, x);
                case 2:
                    return getOldZSecond(y, x);
                case 3:
                    return getOldZFirst(y, x - 1);
                case 4:
                    return oldYFirst[x - 1];
                case 5:
                    return oldYFirst[x];
                case 6:
                    return newXFirst;
                case 7:
                    return oldXFirst;
                case 8:
                    return oldYSecond[x];
                case 9:
                    return newXSecond;
                case 10:
                    return newYSecond[x];
                case 11:
                    return oldXSecond;
            }
            return -1;
        }

        void setNewValues(int y, int x, int c, int v) {
            switch (c) {
                // One vertex index is written to two caches: the cell-to-cell slot for the next x
                // and the row slot for the next y.
                case 6:
                    newYFirst[x] = v;
                    newXFirst = v;
                    break;
                case 9:
                    newXSecond = v;
                    setNewZFirst(y, x, v);
                    break;
                case 10:
                    newYSecond[x] = v;
                    setNewZSecond(y, x, v);
                    break;
                default:
                    System.err.println("Further setting is necessary: " + c + " is a newly computed edge." + y + " , " + x);
                    break;
            }
        }
    }
}
