/*
 * Rotates one side of a molecule about a chosen bond. setAtoms splits the bond graph in two and
 * stores the bond direction and midpoint as GeomCalc vector handles. control then turns the chosen
 * side by an angle around that axis. setComponent has to come before setAtoms, because setAtoms
 * reads atom coordinates through the component and partitions the graph it supplies.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.util.GraphPartitions;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class DihedralControl extends Control {
	protected int atomA, atomB;
    /**
     * GeomCalc handle for the bond midpoint, separate from the inherited float array of the same
     * name.
     */
    protected int center;
    protected int bond;

	private GraphPartitions gp = new GraphPartitions();
	private boolean canControl = false;
    boolean flipped = false;

    public DihedralControl(DihedralMonitor monitor) {
        this.monitor = monitor;
    }

	public void finalize() {
		GeomCalc.deleteVector(center);
		GeomCalc.deleteVector(bond);
	}

	public void setAtoms(int atomA, int atomB) {
		this.atomA = atomA;
		this.atomB = atomB;
		// When partition returns false, later control calls do nothing for this pair.
		canControl = gp.partition(this.atomA, this.atomB);
		MoleculeComponent aux = (MoleculeComponent)component;
		int va = GeomCalc.newVector(aux.getAtomProperty().getX(atomA),
									aux.getAtomProperty().getY(atomA),
									aux.getAtomProperty().getZ(atomA));
		int vb = GeomCalc.newVector(aux.getAtomProperty().getX(atomB),
									aux.getAtomProperty().getY(atomB),
									aux.getAtomProperty().getZ(atomB));
		bond = GeomCalc.sub(vb, va);
		GeomCalc.normalize(bond);
		center = GeomCalc.add(va, vb);
		// The midpoint is (A + B) * 0.5; the temporary atom vectors are deleted right after.
		GeomCalc.scale(center, 0.5f);
		GeomCalc.deleteVector(va);
		GeomCalc.deleteVector(vb);
	}
	
	public void flip() {
		flipped = !flipped;
	}

    public void setComponent(GraphicComponent co) {
        super.setComponent(co);
		gp.setGraph(((MoleculeComponent)co).getMolecule().getCtab());
    }

    void draw(GL gl, GLU glu) {
    }

    void drawAxes(GL gl) {
    }

    public void control(int dx, int dy) {
    }

    public void control(int alpha) {
		if (!canControl) return;

        MoleculeComponent mc = (MoleculeComponent)component;
		// flipped selects which partition turns; the bond vector and midpoint define the rotation
		// axis either way.
		if (flipped) {
			mc.torsion(alpha, GeomCalc.getVector(bond), GeomCalc.getVector(center), gp.getSecondPartition());
		} else {
			mc.torsion(alpha, GeomCalc.getVector(bond), GeomCalc.getVector(center), gp.getFirstPartition());
		}
        // An enclosing macromolecule, if there is one, is told that the coordinates changed.
        if (mc.getMacroMoleculeComponent() != null) {
            mc.getMacroMoleculeComponent().notifyCoordinateChange();
        }
    }

    public byte[] getColor() {
        if (((DihedralMonitor)monitor).label != null) {
            byte[] color = ((DihedralMonitor)monitor).label.getForegroundColor();
            byte[] b = Colors.brighter(color);
            // Brightening can leave a colour unchanged, so darkening is the fallback that keeps
            // the handle distinct from the label; with no label the handle is yellow.
            if (Colors.equals(b, color)) {
                b = Colors.darker(color);
            }
            return b;
        }
        return Colors.yellow;
    }
}
