/*
 * Sketch mode that carries one sketch object for placement: getMol wraps a clone of it in a new
 * document, and the pointer and button handlers only return fixed values. The object field is
 * transient, so it is serialized through writeObject and readObject.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MObjectSM extends SketchMode {

    /** generated ID */
    private static final long serialVersionUID = 8408081115999010988L;
    private transient MObject object;

    /**
     * The no-argument and editor-only constructors leave the object null until initMObject is
     * called.
     */
    protected MObjectSM() {
        super();
    }

    public MObjectSM(final MolEditor molEditor, final MObject object) {
        super(molEditor);
        if (object == null) {
            throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
        }
        this.object = object;

    }

    protected MObjectSM(final MolEditor molEditor) {
        super(molEditor);
    }

    /**
     * Mostly needed for clone().
     */
    protected MObjectSM(MObjectSM msm) {
        super(msm);
        // The object is cloned, so a cloned mode and the original do not share it.
        object = (MObject) msm.object.clone();
    }

    public void initMObject(MObject mo) {
        if (mo == null) {
            throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
        }
        this.object = mo;
    }

    @Override
    public Molecule getMol() {
        // A new document is built around an empty molecule and receives a clone of the object, so
        // the caller can change the result without touching this mode.
        final Molecule molecule = new Molecule();
        new MDocument(molecule).addObject((MObject) object.clone());
        return molecule;
    }

    @Override
    public boolean canPointToMObject() {
        return true;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public boolean containedObjectEquals(final SketchMode sketchMode) {
        // Compares the contained objects by identity, not by equals.
        return sketchMode != null && (sketchMode instanceof MObjectSM)
                && ((MObjectSM) sketchMode).object == object;
    }

    @Override
    public Object clone() {
        return new MObjectSM(this);
    }

    /**
     * Returns the MObject in this SketchMode.
     * 
     * @return the MObject in this SketchMode
     */
    public MObject getMObject() {
        return object;
    }

    @Override
    public int buttonDown(boolean isLeft, int mode) {
        return 0;
    }

    @Override
    public int buttonUp(int x, boolean a) {
        return 0;
    }

    @Override
    public boolean pointerMove(int mode) {
        return false;
    }

    @Override
    public boolean pointerDrag(int mode) {
        return false;
    }

    @Override
    public boolean pointerCopyDrag(int mode) {
        return true;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Format: a version byte 0 followed by the object; reading rejects any larger version
        // byte.
        out.writeByte(0);
        out.writeObject(object);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte ver = in.readByte();
        if (ver > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + ver + ")");
        }
        object = (MObject) in.readObject();
    }
}
