/*
 * Places a point at the weighted center of a set of atoms and keeps it tied to them. getLocation
 * recomputes the center from the current atom coordinates on each call, and setLocation moves
 * every atom by the offset between the current and the requested center. With no atoms, the point
 * acts as a plain MPoint with its own stored coordinates. Transformations are not applied to the
 * point itself, since it moves only when its atoms move. After a document is cloned, finishCloning
 * swaps the atom references for the matching atoms of the copy, and checkValidity reports atoms
 * that no chemical structure of a document contains.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * A point at the (weighted) center of a set of atoms: one atom, a bond (two atoms) or an
 * S-group. Electron flow arrows start and end at such points; the point follows the atoms.
 */
public class MAtomSetPoint extends MPoint {
    private static final long serialVersionUID = 8203745618807362944L;

    private transient MolAtom[] atoms;
    /**
     * Per-atom weights, matched to atoms by position; null means each atom weighs 1.
     */
    private transient double[] weights = null;

    /** Creates a point without atoms. */
    public MAtomSetPoint() {
        super(0, 0, 0);
        // An empty array rather than null, so the loops below run zero times and the location
        // methods fall back to the stored coordinates.
        atoms = new MolAtom[0];
    }

    /** Creates a point at the center of the given atoms. */
    public MAtomSetPoint(MolAtom[] atoms) {
        super(0, 0, 0);
        // The array is copied, so later changes to the caller's array do not affect the point; the
        // atom objects themselves are shared.
        this.atoms = atoms.clone();
    }

    public MAtomSetPoint(MAtomSetPoint p) {
        super(p);
        atoms = p.atoms.clone();
        weights = p.weights != null ? p.weights.clone() : null;
    }

    public Object clone() {
        return new MAtomSetPoint(this);
    }

    /** Returns the atoms. */
    public MolAtom[] getAtoms() {
        // Returns the internal array, so changes made by replaceAtom and finishCloning show
        // through it.
        return atoms;
    }

    /** Returns the atom weights, or null if the atoms weigh equally. */
    public double[] getWeights() {
        return weights;
    }

    public void setWeights(double[] w) {
        weights = w;
    }

    public boolean containsAtom(MolAtom atom) {
        for (int i = 0; i < atoms.length; ++i) {
            if (atoms[i] == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every slot holding oldAtom, compared by identity, not just the first one.
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        for (int i = 0; i < atoms.length; ++i) {
            if (atoms[i] == oldAtom) {
                atoms[i] = newAtom;
            }
        }
    }

    /** Gets the location: the weighted center of the atoms. */
    public void getLocation(DPoint3 location, CTransform3D t) {
        if (atoms.length == 0) {
            super.getLocation(location, t);
            return;
        }
        double x = 0, y = 0, z = 0, sum = 0;
        for (int i = 0; i < atoms.length; ++i) {
            // If the weights array is shorter than the atom list, the remaining atoms get weight
            // 1. For atoms at x=0 and x=3 with weights {2, 1}, x is (0*2+3*1)/3 = 1.
            double w = weights != null && i < weights.length ? weights[i] : 1;
            x += w * atoms[i].getX();
            y += w * atoms[i].getY();
            z += w * atoms[i].getZ();
            sum += w;
        }
        // A zero weight sum, as with weights {1, -1}, would divide by zero, so the plain weighted
        // sum is used instead.
        if (sum == 0) {
            sum = 1;
        }
        location.x = x / sum;
        location.y = y / sum;
        location.z = z / sum;
        if (t != null) {
            t.transform(location);
        }
    }

    /** Moving the point moves its atoms by the same offset. */
    public void setLocation(DPoint3 location, CTransform3D t) {
        if (atoms.length == 0) {
            super.setLocation(location, t);
            return;
        }
        // The current center, taken without a transform, so it is in atom coordinates.
        DPoint3 cur = getLocation(null);
        // The requested location is mapped back through the inverse of t, so the offset is
        // measured in the same space as cur; copies are used so the caller's transform and point
        // stay unchanged.
        if (t != null) {
            t = new CTransform3D(t);
            t.invert();
            location = new DPoint3(location);
            t.transform(location);
        }
        double dx = location.x - cur.x;
        double dy = location.y - cur.y;
        double dz = location.z - cur.z;
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i];
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
        }
    }

    /**
     * Any index yields a copy of the whole point.
     */
    public MPoint getPoint(int nr) {
        return new MAtomSetPoint(this);
    }

    /** Does not apply transformation: the point follows its atoms. */
    public void transform(CTransform3D t, int nof, CTransform3D r) {
    }

    public boolean isTransformable() {
        return false;
    }

    /**
     * Checks whether every atom is in the document; collects the missing ones.
     */
    public boolean checkValidity(MDocument m, Collection<MolAtom> missing) {
        // A point without atoms is never valid.
        if (atoms.length == 0) {
            return false;
        }
        boolean valid = true;
        // Checking continues after the first miss so every missing atom is collected, and missing
        // receives each atom only once.
        for (int k = 0; k < atoms.length; ++k) {
            boolean found = false;
            for (int i = 0; !found && i < m.getObjectCount(); i++) {
                MObject o = m.getObject(i);
                if (o instanceof MChemicalStruct) {
                    found = o.containsAtom(atoms[k]);
                }
            }
            if (!found) {
                valid = false;
                if (missing != null && !missing.contains(atoms[k])) {
                    missing.add(atoms[k]);
                }
            }
        }
        return valid;
    }

    public void finishCloning(MDocument source, MDocument target) {
        for (int k = 0; k < atoms.length; ++k) {
            for (int i = 0; i < source.getObjectCount(); i++) {
                MObject o = source.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                    // Each atom is paired with the atom at the same graph-union index in the
                    // target object at the same object index. The target must therefore hold the
                    // same objects in the same order as the source. Atoms found in no structure
                    // are left unchanged.
                    int index = m.getGraphUnion().indexOf(atoms[k]);
                    if (index >= 0) {
                        MChemicalStruct cs = (MChemicalStruct) target.getObject(i);
                        atoms[k] = cs.getMoleculeGraph().getGraphUnion().getAtom(index);
                        break;
                    }
                }
            }
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Format: a version byte, the atom array, then the weight array, which may be null;
        // readObject rejects versions above 0.
        out.writeByte(0); // version number
        out.writeObject(atoms);
        out.writeObject(weights);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize point object with future version ("
                                  + version + ")");
        }
        atoms = (MolAtom[]) in.readObject();
        weights = (double[]) in.readObject();
    }
}
