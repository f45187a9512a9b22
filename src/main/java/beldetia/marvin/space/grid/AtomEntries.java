/*
 * Maps each vertex of a surface to the atoms lying near it, using a uniform grid of cell size
 * step. Surface vertices are first bucketed into a hashtable keyed by grid cell. Each atom of each
 * molecule then scans the cells within a radius-derived reach and appends its (molecule index,
 * atom index) pair to every vertex in the cells it hits. The options (radius mode, extension,
 * constant radius, step) and any progress bar must be set before a setEntries call, since the grid
 * is built there.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Hashtable;

public class AtomEntries {
    public static final int RADIUS_VDW = 1;
    public static final int RADIUS_VDW_EXTENDED = 2;
    public static final int RADIUS_CONSTANT = 3;

    private int entryRadius = RADIUS_VDW;
    private float constantRadius = 2f;
    private float atomRadiusExtension = 0f;
    private float step = 1.0f;
    private ArrayList molecules;
    private SurfaceComponent surface;
    /**
     * Per vertex: element 0 holds the pair count, then (molecule index, atom index) pairs; null
     * while no atom has reached the vertex.
     */
    private int[][] entries;
    /**
     * Maps an EntryKey grid cell to an ArrayList of Integer vertex indices whose rounded
     * coordinates fall in that cell.
     */
    private Hashtable vertices;
    private boolean onVisibleOnly = false;

    private ProgressBarInterface progressBar;
    private int startProgress;
    private int progressLength;
    
    
    /**
     * Drops references to the molecules, the surface and the grid tables.
     */
    protected void finalize() throws Throwable {
        super.finalize();        
        molecules = null;
        surface = null;
        vertices.clear();
        vertices = null;
        entries = null;
    }

    /**
     * Progress is reported from startProgress over endProgress - startProgress units while
     * vertices are bucketed.
     */
    public void setProgressBar(ProgressBarInterface progressBar, int startProgress, int endProgress) {
        this.progressBar = progressBar;
        this.startProgress = startProgress;
        this.progressLength = endProgress - this.startProgress;
    }

    /**
     * Restores only the radius options and step; the molecules, surface and computed entries stay
     * as they were.
     */
    public void reset() {
        entryRadius = RADIUS_VDW;
        constantRadius = 2f;
        atomRadiusExtension = 0f;
        step = 1.0f;
    }

    public void setEntries(ArrayList molecules, SurfaceComponent surface) {
        this.molecules = molecules;
        this.surface = surface;
        setEntries();
    }

    public void setEntries(ArrayList molecules, SurfaceComponent surface, float step) {
        this.molecules = molecules;
        this.surface = surface;
        this.step = step;
        setEntries();
    }

    public void setEnrtyRadiusMode(int entryRadius) {
        this.entryRadius = entryRadius;
    }

    public void setAtomRadiusExtension(float atomRadiusExtension) {
        this.atomRadiusExtension = atomRadiusExtension;
    }

    public void setConstantAtomRadius(float constantRadius) {
        this.constantRadius = constantRadius;
    }

    /**
     * Returns null for a vertex no atom reached; see entries for the array layout.
     */
    public int[] getAtomEntries(int i) {
        return entries[i];
    }

    /**
     * With no surface this only prints a message, and entries keeps whatever it held before.
     */
    private void setEntries() {
        if (surface != null) {
            setProgress(startProgress);
            EntryKey key;
            ArrayList als;
            // number of vertices per progress step
            int iter = progressLength > 0 ? surface.getVertexCount() / progressLength : 0;

            entries = new int[surface.getVertexCount()][];
            vertices = new Hashtable(surface.getVertexCount());
            for (int i = 0; i < surface.getVertexCount(); i++) {
                int x = getCellX(surface.getVertexX(i));
                int y = getCellY(surface.getVertexY(i));
                int z = getCellZ(surface.getVertexZ(i));
                key = new EntryKey(x, y, z);
                // Vertices that round to the same cell share one list.
                if (vertices.get(key) == null) {
                    als = new ArrayList();
                    als.add(new Integer(i));
                    vertices.put(key, als);
                }
                else ((ArrayList)vertices.get(key)).add(new Integer(i));
                if (iter > 0 && i % iter == 0) setProgress(startProgress + i/iter);
            }
            fillEntryLists();
        }
        else {
            System.out.println("Surface must be set in AtomEntries.");
        }
    }

    private void setProgress(int i) {
        if (progressBar != null) progressBar.setProgress(i);
    }

    private void fillEntryLists() {
        boolean clip = surface.isClipped();
        BoundingBox clipBB = null;
        if (clip)
            clipBB = surface.getBoundingBox();

        // The try is the loop body, so a ClassCastException skips only the current molecule and
        // the loop goes on with the next.
        for (int mi = 0; mi < molecules.size(); mi++)
        try {
            MoleculeIterators.MoleculeInterface mol = (MoleculeIterators.MoleculeInterface)molecules.get(mi);
            MacroMoleculeComponent.MoleculeVisualizer visualizer = null;
            if (mol instanceof MacroMoleculeComponent.MoleculeVisualizer) {
                visualizer = (MacroMoleculeComponent.MoleculeVisualizer)mol;
            }
            // The iterator is reset before use, and next is called for every atom, including those
            // the filters skip.
            MoleculeIterators.AtomIteratorInterface it = mol.getAtomIterator(true);
            it.reset();
            while (it.hasNext()) {
                if (!onVisibleOnly || visualizer == null || visualizer.isAtomVisible(it.current()))
                if (it.getAtomType() != 130) {
                    if (!clip || clipBB.contains(it.getX(), it.getY(), it.getZ())) {
                        setCurrentEntry(mi, it);
                    }
                }
                it.next();
            }
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void setCurrentEntry(int mi, MoleculeIterators.AtomIteratorInterface it) {
        EntryKey key;
        int x = getCellX(it.getX());
        int y = getCellY(it.getY());
        int z = getCellZ(it.getZ());
        // For a radius of 1.7 and a step of 1.0, 1.5*1.7/1.0 = 2.55 truncates to 2, so rad is 3
        // and radSq is 27.
        int rad = 	(int)(1.5*getRadius(it.getAtomType())/step) + 1;
        int radSq = rad*rad*rad;

        int startX = x - rad;
        int startY = y - rad;
        int startZ = z - rad;
        // Covers cells from x - rad to x + rad - 1 on each axis, so with rad = 3 that is 6 cells
        // per axis and 216 keys.
        for (int dx = 0; dx < 2*rad; dx++)
            for (int dy = 0; dy < 2*rad; dy++)
                for (int dz = 0; dz < 2*rad; dz++) {
                    key = new EntryKey(startX + dx, startY + dy, startZ + dz);
                    // Cells holding no vertices are skipped before any distance test.
                    if (vertices.get(key) == null) continue;
                    // The first test uses the offset from the scan corner; the second measures
                    // world distance to the cell rad steps from the corner, which is the atom's
                    // own cell.
                    if (dx*dx + dy*dy + dz*dz <= radSq)
                        putEntry(key, mi, it.current());
                    else if (Math.pow(getWorldZ(startZ + dz) - getWorldZ(startZ + rad), 2.0) +
                        Math.pow(getWorldY(startY + dy) - getWorldY(startY + rad), 2.0) +
                        Math.pow(getWorldX(startX + dx) - getWorldX(startX + rad), 2.0) <= radSq) {
                        putEntry(key, mi, it.current());
                    }
        }
    }

    /**
     * Appends the pair to every vertex listed in the cell.
     */
    private void putEntry(EntryKey key, int mi, int ai) {
        Object obj;
        if ((obj = vertices.get(key)) == null) return;

        ArrayList als = (ArrayList)obj;
        for (int i = 0; i < als.size(); i++) {
            int vn = ((Integer)als.get(i)).intValue();
            int[] arr = entries[vn];
            // The first hit creates room for one pair.
            if (arr == null) {
                entries[vn] = new int[3];
                entries[vn][0] = 1;
                entries[vn][1] = mi;
                entries[vn][2] = ai;
            }
            else if (arr[0] == (arr.length-1)/2) {
                int[] ins = new int[(arr.length-1)*2 + 1];
                System.arraycopy(arr, 0, ins, 0, arr.length);
                entries[vn] = ins;
                entries[vn][arr[0]*2 + 1] = mi;
                entries[vn][arr[0]*2 + 2] = ai;
                entries[vn][0]++;
            }
            else {
                arr[arr[0]*2 + 1] = mi;
                arr[arr[0]*2 + 2] = ai;
                arr[0]++;
            }
        }
    }

    /**
     * Rounds to the nearest cell, so with a step of 0.5, x = 1.3 gives 2.6 and cell 3.
     */
    int getCellX(double x) {
        return (int)java.lang.Math.round(x/step);
    }

    int getCellY(double y) {
        return (int)java.lang.Math.round(y/step);
    }

    int getCellZ(double z) {
        return (int)java.lang.Math.round(z/step);
    }

    /**
     * Gives the world coordinate of a cell's centre, the inverse of getCellX without rounding.
     */
    private float getWorldX(int x) {
        return x*step;
    }

    private float getWorldY(int y) {
        return y*step;
    }

    private float getWorldZ(int z) {
        return z*step;
    }

    /**
     * The default branch serves RADIUS_CONSTANT and any unlisted mode value.
     */
    float getRadius(int at) {
        switch (entryRadius) {
            case RADIUS_VDW:
                return (float)PeriodicSystem.getVanDerWaalsRadius(at);
            case RADIUS_VDW_EXTENDED:
                return (float)PeriodicSystem.getVanDerWaalsRadius(at) + atomRadiusExtension;
            default:
                return constantRadius;
        }
    }

    /**
     * Grid cell used as a hashtable key; equality is by value, so a freshly built key finds the
     * list stored under an equal one.
     */
    private class EntryKey {
        private int x, y, z;

        public EntryKey(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int hashCode() {
            return (x*31+y)*31+z;
        }

        public boolean equals(Object o) {
            if (! (o instanceof EntryKey)) return false;
            EntryKey k = (EntryKey)o;
            return (k.x == x && k.y == y && k.z == z);
        }
    }

}
