package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * It can be used to define chemical structure based animations. The animation has
 * to be passed by the constructor, then the animation can be played by changing
 * the current frame index.
 */
public class MMoleculeMovie extends MObject {

    private static final long serialVersionUID = 6476041884742537582L;

    private transient int currentFrameIndex;
    private transient Molecule[] molecules;

    /**
     * Creates a movie object based on the molecules array.
     * If the array is <code>null</code> or empty, then the movie is initialized
     * with an empty molecule.
     * @param frames the frames of the movie
     */
    public MMoleculeMovie(Molecule[] frames) {
        super(null, null, null);
        currentFrameIndex = 0;
        // A movie always holds at least one frame, so frame 0 is always valid.
        if (frames == null || frames.length == 0) {
            molecules = new Molecule[1];
            molecules[0] = new Molecule();
        } else {
            int count = frames.length;
            molecules = new Molecule[count];
            // Only the array is copied; the frames themselves are shared with the caller.
            System.arraycopy(frames, 0, molecules, 0, count);
        }
    }

    /**
     * Creates a molecule movie object as a copy of another movie.
     * <i>Used by subclass to implement cloning</i>
     * @param other an other molecule movie
     */
    protected MMoleculeMovie(MMoleculeMovie other) {
        super(other);
        this.currentFrameIndex = other.currentFrameIndex;
        // Unlike the public constructor, the copy constructor clones each frame so the two movies
        // do not share molecules.
        int count = other.molecules.length;
        molecules = new Molecule[count];
        for (int i = 0; i < count; i++) {
            molecules[i] = (Molecule)other.molecules[i].clone();
        }
    }

    /**
     * Returns the number of molecules in the animation.
     */
    public int getMoleculeCount() {
        return molecules.length;
    }

    /**
     * Returns the molecule at the given position.
     * @param index an index between 0 and <code>getMoleculeCount()</code>-1.
     */
    public Molecule getMolecule(int index) {
        return molecules[index];
    }

    /**
     * Returns the molecule array of the animation in a new, copied array.
     */
    public Molecule[] getMolecules() {
        Molecule[] cpy = new Molecule[molecules.length];
        System.arraycopy(molecules, 0, cpy, 0, cpy.length);
        return cpy;
    }

    /**
     * Returns the index of the present frame.
     */
    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    /**
     * Sets the index of the present frame (animation cell).
     */
    public void setCurrentFrameIndex(int index) {
        // The index is not range checked; an index outside 0 to count-1 makes the current-frame
        // accessors throw.
        currentFrameIndex = index;
    }

    /**
     * Returns the molecule with the index set by the setCurrentFrameIndex();
     * method.
     */
    public Molecule getCurrentMolecule() {
        return molecules[currentFrameIndex];
    }

    public Object clone() {
        return new MMoleculeMovie(this);
    }

    /**
     * Movie is empty if its only molecule is empty according
     * to <code>Molecule.isEmpty()</code> contract.
     * @return <code>true</code> when the only molecule is empty
     * @see Molecule#isEmpty()
     */
    public boolean isEmpty() {
        // A movie with two or more frames counts as non-empty even when every frame is empty.
        return molecules.length == 1 && molecules[0].isEmpty();
    }

    /**
     * Returns the number of atoms in the present frame.
     */
    public int getPointCount() {
        Molecule m = molecules[currentFrameIndex];
        return m.getAtomCount();
    }

    /**
     * Returns the atom positions in the current frame.
     */
   public MPoint getPoint(int index) {
        Molecule m = molecules[currentFrameIndex];
        // Returns a new point built from the atom's location, so moving it does not move the atom.
        return new MPoint(m.getAtom(index).getLocation());
    }

    /**
     * Returns <code>true</code> if any of the movie frames contain the parameter
     * <code>MolAtom</code>.
     */
    public boolean containsAtom(MolAtom a) {
        for (int i = 0; i < molecules.length; i++) {
            if (molecules[i].contains(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The second and third arguments are ignored; every frame gets the same transform.
     */
    public void transform(CTransform3D ctf, int polylinePointCount, CTransform3D ctf1) {
        for (int i = 0; i < molecules.length; i++) {
            molecules[i].transform(ctf);
        }
    }

    /**
     * Calculates the center point of the molecules in the animation,
     * and adds the result to the first parameter.
     * @param p the result point
     * @param ctf CTransform
     */
    public void calcCenter(DPoint3 p, CTransform3D ctf) {
        DPoint3 aux = new DPoint3(0, 0, 0);
        int count = molecules.length;
        for (int i = 0; i < count; i++) {
            // Frame centers are added to whatever p already holds, so p should start at zero for a
            // plain average.
            molecules[i].calcCenter(aux);
            p.x += aux.x;
            p.y += aux.y;
            p.z += aux.z;
        }
        // The count is never zero because the array always holds at least one frame.
        p.x /= count;
        p.y /= count;
        p.z /= count;
        if (ctf != null) {
            // The center is averaged in model coordinates first and then transformed once.
            ctf.transform(p);
        }
    }

    public double distanceFrom(double x, double y, CTransform3D ctf) {
        return MChemicalStruct.distanceFrom(molecules[currentFrameIndex], x, y, ctf);
    }

    /**
     * Sets the selected property and the selected property of all the frames.
     */
    public void setSelected(boolean sel) {
        super.setSelected(sel);
        for (int i = 0; i < molecules.length; i++) {
            MChemicalStruct.setSelected(molecules[i], sel);
        }
    }

    /**
     * Returns whether any of the frame has a selected element.
     */
    public boolean hasSelection() {
        for (int i = 0; i < molecules.length; i++) {
            if (MChemicalStruct.hasSelection(molecules[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the selection recursively.
     */
    public void unselectContents() {
        // Unlike setSelected, this leaves the movie object's own selected flag alone.
        for (int i = 0; i < molecules.length; i++) {
            MChemicalStruct.setSelected(molecules[i], false);
        }
    }

    /**
     * Gives command to all frames to remove the given atom.
     */
    public void removeAtom(MolAtom atom) {
        for (int i = 0; i < getMoleculeCount(); i++) {
            getMolecule(i).removeAtom(atom);
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // The frame index is not written, so a deserialized movie shows frame 0.
        s.writeByte(0); // version
        int count = molecules.length;
        s.writeInt(count);
        for (int i = 0; i < count; i++) {
            s.writeObject(molecules[i]);
        }
    }

    private void readObject(ObjectInputStream s)
                            throws ClassNotFoundException, IOException {
        // version
        byte ver = s.readByte();
        if (ver > 0) {
            throw new IOException("Cannot deserialize molecule animation with "
                                + "future version (" + ver + ")");
        }

        int count = s.readInt();
        molecules = new Molecule[count];
        for (int i = 0; i < count; i++) {
            molecules[i] = (Molecule) s.readObject();
        }
    }
}
