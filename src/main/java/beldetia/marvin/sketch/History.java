/*
 * Keeps a fixed-capacity undo/redo history of sketch documents. Each snapshot is stored with view
 * settings (corner point, scale, auto-hydrogenize value, rotation, scroll-bar values and zoom
 * selection) in parallel arrays that share one slot index. historize stores a clone in the slot
 * after the cursor and drops any redo entries. When the arrays are full it shifts the document,
 * corner, scale, auto-hydrogenize and rotation arrays left, losing the oldest slot. back, forward
 * and forwardWith move the cursor and hand out clones, and each cursor move notifies listeners of
 * undoEnabled and redoEnabled through changed().
 */
package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.swing.event.SwingPropertyChangeSupport;

public class History implements Serializable {
    /**
     * Parallel snapshot arrays: slot i of each belongs to the same history entry, so any array
     * added here must also be reallocated in the constructor and in setCapacity.
     */
    private MDocument[] molHist;
    private Point[] cornerHist;
    private double[] scaleHist;
    private int[] autoHydrogenizeHist;
    /**
     * Each slot holds four scroll-bar values, in the order they were given to setScrollBarHist.
     */
    private int[][] scrollBarHist;
    private boolean[] selectionToZoomHist;
    private MoleculeGraph[][] molgToZoomHist;
    private CTransform3D[] rotateMatrHist;
    private int molHistLen;
    /**
     * Index of the current snapshot; it is -1 before the first historize, and in that case the
     * guarded getters return null, 0.0 or false.
     */
    private int molHistCur;
    /**
     * Highest slot reachable by redo; historize lowers it to the cursor, so an edit made after an
     * undo discards the undone entries.
     */
    private int molHistMax;
    /**
     * Set once historize or a view setter has shifted out the oldest slot; setCapacity and clear
     * leave it set, so hasChanged stays true afterwards.
     */
    private boolean historyOverflow = false;
    private PropertyChangeSupport changeSupport = null;

    public History() {
        this.molHistLen = 100;
        this.molHistMax = -1;
        this.molHistCur = -1;
        this.molHist = new MDocument[this.molHistLen];
        this.cornerHist = new Point[this.molHistLen];
        this.scaleHist = new double[this.molHistLen];
        this.autoHydrogenizeHist = new int[this.molHistLen];
        this.scrollBarHist = new int[this.molHistLen][4];
        this.selectionToZoomHist = new boolean[this.molHistLen];
        this.molgToZoomHist = new MoleculeGraph[this.molHistLen][];
        this.rotateMatrHist = new CTransform3D[this.molHistLen];
    }

    /**
     * The support object is created on the first listener; until then changed() does nothing.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        if (this.changeSupport == null) {
            this.changeSupport = new SwingPropertyChangeSupport(this);
        }
        this.changeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        if (this.changeSupport == null) {
            return;
        }
        this.changeSupport.removePropertyChangeListener(propertyChangeListener);
    }

    private void changed() {
        if (this.changeSupport == null) {
            return;
        }
        // The old value is null, so both events fire on every call, even when the enabled state
        // has not changed.
        this.changeSupport.firePropertyChange("undoEnabled", null, Boolean.valueOf(this.isUndoable()));
        this.changeSupport.firePropertyChange("redoEnabled", null, Boolean.valueOf(this.isRedoable()));
    }

    public int getCapacity() {
        return this.molHistLen;
    }

    /**
     * Reallocates every array at the new size, which discards all snapshots and resets the cursor
     * and redo limit to -1, then tells listeners that undo and redo are now off.
     */
    public void setCapacity(final int molHistLen) {
        this.molHistLen = molHistLen;
        this.molHistMax = -1;
        this.molHistCur = -1;
        this.molHist = new MDocument[this.molHistLen];
        this.cornerHist = new Point[this.molHistLen];
        this.scaleHist = new double[this.molHistLen];
        this.autoHydrogenizeHist = new int[this.molHistLen];
        this.scrollBarHist = new int[this.molHistLen][4];
        this.selectionToZoomHist = new boolean[this.molHistLen];
        this.molgToZoomHist = new MoleculeGraph[this.molHistLen][];
        this.rotateMatrHist = new CTransform3D[this.molHistLen];
        this.changed();
    }

    public void clear() {
        this.setCapacity(this.getCapacity());
    }

    public boolean isEmpty() {
        // True only when the cursor is on the first snapshot; with no snapshot at all (cursor -1)
        // this returns false.
        return this.molHistCur == 0;
    }

    public boolean hasChanged() {
        // Slot 0 holds the starting state, so a cursor above 0 or a dropped slot means edits have
        // been recorded.
        return this.molHistCur > 0 || this.historyOverflow;
    }

    public boolean isUndoable() {
        return this.molHistCur > 0;
    }

    public synchronized boolean isRedoable() {
        return this.molHistCur < this.molHistMax;
    }

    MDocument back() {
        // Callers check isUndoable first, because the cursor is decremented before indexing; the
        // snapshot is cloned so that edits to the result cannot alter the history.
        final MDocument mDocument = (this.molHist.length != 0) ? this.molHist[--this.molHistCur].cloneDocument() : null;
        this.changed();
        return mDocument;
    }

    MDocument forward() {
        // Callers check isRedoable first; the cursor moves up before indexing, and the snapshot is
        // cloned.
        final MDocument mDocument = (this.molHist.length != 0) ? this.molHist[++this.molHistCur].cloneDocument() : null;
        this.changed();
        return mDocument;
    }

    MDocument forwardWith(final int n) {
        if (this.molHist.length == 0) {
            this.molHistMax = (this.molHistCur = -1);
            this.changed();
            return null;
        }
        final int n2 = this.molHist.length;
        // Moves only while the target stays inside the arrays: with 100 slots and n = 2, a cursor
        // of 97 moves to 99, but a cursor of 98 returns null and leaves the cursor and listeners
        // untouched.
        if (this.molHistCur < n2 - n) {
            this.molHistCur += n;
            this.changed();
            return this.molHist[this.molHistCur].cloneDocument();
        }
        return null;
    }

    void historize(final MDocument mDocument, final Point point, final int n, final double n2, final CTransform3D ctransform3D) {
        if (this.molHist.length == 0) {
            this.molHistCur = (this.molHistMax = -1);
            this.changed();
            return;
        }
        // Two empty documents in a row collapse into one: the cursor steps back, so the new empty
        // snapshot overwrites the previous one instead of adding an undo step.
        if (this.molHistCur > 0 && this.molHist[this.molHistCur].isEmpty() && mDocument.isEmpty()) {
            --this.molHistCur;
        }
        final int n3 = this.molHist.length;
        // Room is left, so the entry goes into the slot after the cursor; with 100 slots, a cursor
        // of 4 stores at 5.
        if (this.molHistCur < n3 - 1) {
            this.molHist[++this.molHistCur] = mDocument.cloneDocument();
            this.cornerHist[this.molHistCur] = point;
            this.scaleHist[this.molHistCur] = n2;
            this.autoHydrogenizeHist[this.molHistCur] = n;
            this.rotateMatrHist[this.molHistCur] = ctransform3D;
        }
        else {
            // Full: each array listed here slides down by one, the oldest entry is lost and the
            // new one takes the last slot, while the cursor stays at the end.
            System.arraycopy(this.molHist, 1, this.molHist, 0, n3 - 1);
            this.molHist[n3 - 1] = mDocument.cloneDocument();
            System.arraycopy(this.cornerHist, 1, this.cornerHist, 0, n3 - 1);
            this.cornerHist[n3 - 1] = point;
            System.arraycopy(this.scaleHist, 1, this.scaleHist, 0, n3 - 1);
            this.scaleHist[n3 - 1] = n2;
            System.arraycopy(this.autoHydrogenizeHist, 1, this.autoHydrogenizeHist, 0, n3 - 1);
            this.autoHydrogenizeHist[n3 - 1] = n;
            System.arraycopy(this.rotateMatrHist, 1, this.rotateMatrHist, 0, n3 - 1);
            this.rotateMatrHist[n3 - 1] = ctransform3D;
            this.historyOverflow = true;
        }
        this.molHistMax = this.molHistCur;
        this.changed();
    }

    void unhistorize() {
        // Moves the cursor back without clearing the slot or lowering the redo limit, so forward
        // can still reach the dropped entry.
        if (this.molHistCur > 0) {
            --this.molHistCur;
            this.changed();
        }
    }

    MDocument getPreviousDocument(final int n) {
        // Returns the snapshot n steps before the cursor as stored, not cloned, or null when fewer
        // than n earlier slots exist; n = 0 gives the current snapshot.
        return (this.molHist.length != 0 && this.molHistCur >= n) ? this.molHist[this.molHistCur - n] : null;
    }

    MDocument getDocument() {
        return (this.molHist.length != 0 && this.molHistCur >= 0) ? this.molHist[this.molHistCur] : null;
    }

    Molecule getMolecule() {
        final MDocument document = this.getDocument();
        // The main graph is cast to Molecule, so it must be one.
        return (document != null) ? ((Molecule)document.getMainMoleculeGraph()) : null;
    }

    Point getCorner() {
        if (this.molHistCur < 0) {
            return null;
        }
        return this.cornerHist[this.molHistCur];
    }

    void setCorner(final Point point) {
        if (this.molHistCur < 0) {
            return;
        }
        this.cornerHist[this.molHistCur] = point;
    }

    int[] getScrollBarHist() {
        if (this.molHistCur < 0) {
            return null;
        }
        return this.scrollBarHist[this.molHistCur];
    }

    /**
     * The four values overwrite the current slot's scroll-bar array in place.
     */
    void setScrollBarHist(final int n, final int n2, final int n3, final int n4) {
        if (this.molHistCur < 0) {
            return;
        }
        final int n5 = this.molHist.length;
        if (this.molHistCur < n5) {
            this.scrollBarHist[this.molHistCur][0] = n;
            this.scrollBarHist[this.molHistCur][1] = n2;
            this.scrollBarHist[this.molHistCur][2] = n3;
            this.scrollBarHist[this.molHistCur][3] = n4;
        }
        else {
            System.arraycopy(this.scrollBarHist, 1, this.scrollBarHist, 0, n5 - 1);
            this.scrollBarHist[n5 - 1][0] = n;
            this.scrollBarHist[n5 - 1][1] = n2;
            this.scrollBarHist[n5 - 1][2] = n3;
            this.scrollBarHist[n5 - 1][3] = n4;
            this.historyOverflow = true;
        }
    }

    double getScale() {
        if (this.molHistCur < 0) {
            return 0.0;
        }
        return this.scaleHist[this.molHistCur];
    }

    void setScale(final double scale) {
        if (this.molHistCur < 0) {
            return;
        }
        final int len = this.molHist.length;
        if (this.molHistCur < len) {
            this.scaleHist[this.molHistCur] = scale;
        }
        else {
            System.arraycopy(this.scaleHist, 1, this.scaleHist, 0, len - 1);
            this.scaleHist[len - 1] = scale;
            this.historyOverflow = true;
        }
    }

    int getAutoHydrogenize() {
        // This read has no cursor check, so it needs at least one historize call first.
        return this.autoHydrogenizeHist[this.molHistCur];
    }

    void setAutoHydrogenize(final int n) {
        this.autoHydrogenizeHist[this.molHistCur] = n;
    }

    boolean getSelectionToZoom() {
        if (this.molHistCur < 0) {
            return false;
        }
        return this.selectionToZoomHist[this.molHistCur];
    }

    void setSelectionToZoom(final boolean b) {
        if (this.molHistCur < 0) {
            return;
        }
        final int len = this.molHist.length;
        if (this.molHistCur < len) {
            this.selectionToZoomHist[this.molHistCur] = b;
        }
        else {
            System.arraycopy(this.selectionToZoomHist, 1, this.selectionToZoomHist, 0, len - 1);
            this.selectionToZoomHist[len - 1] = b;
            this.historyOverflow = true;
        }
    }

    /**
     * The array itself is returned, and the setter stores the array it is given, with no copy
     * either way.
     */
    MoleculeGraph[] getMolGraphToZoom() {
        if (this.molHistCur < 0) {
            return null;
        }
        return this.molgToZoomHist[this.molHistCur];
    }

    void setMolGraphToZoom(final MoleculeGraph[] array) {
        if (this.molHistCur < 0) {
            return;
        }
        final int len = this.molHist.length;
        if (this.molHistCur < len) {
            this.molgToZoomHist[this.molHistCur] = array;
        }
        else {
            System.arraycopy(this.molgToZoomHist, 1, this.molgToZoomHist, 0, len - 1);
            this.molgToZoomHist[len - 1] = array;
            this.historyOverflow = true;
        }
    }

    CTransform3D getRotationMatrix() {
        if (this.molHistCur < 0) {
            return null;
        }
        return this.rotateMatrHist[this.molHistCur];
    }
}
