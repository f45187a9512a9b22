/*
 * Draws and measures the dihedral (torsion) angle defined by four selected atoms, and can attach a
 * DihedralControl that works on the central bond between the second and third atoms. The angle is
 * computed once from the four selected coordinates and cached in the measurement field. Each
 * frame, draw() renders the four-atom chain, a bent path through midpoints, and a 270-degree arc
 * with an arrowhead around the central bond. select() creates the control only when all four atoms
 * belong to one molecule component. While a control exists, it supplies the colour, and the arc
 * shifts toward one end of the bond.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

public class DihedralMonitor extends MeasurementMonitor {

	/**
	 * Radius of the arc that drawCircle draws around the central bond, in scene units.
	 */
	private static final double DEFAULT_RADIUS = 0.5;

	private static final int ITEM_COUNT = 4;

	/**
	 * Stays null unless setControl finds all four atoms in one molecule component.
	 */
	protected DihedralControl control;

	/**
	 * Set as a side effect of correctType, so it holds a value only after correctElements has been
	 * evaluated.
	 */
	private MoleculeComponent mc;

	private double radius;


	public DihedralMonitor() {
		control = null;
		mc = null;
		radius = DEFAULT_RADIUS;
		// The degree sign marks the unit that goes with the value from measurement().
		measure = "°";
	}


	@Override
	public int maximumItemCount() {
		return ITEM_COUNT;
	}


	/**
	 * Writes the midpoint of the second and third atoms into coords[0..2]. When fewer than four
	 * items are selected, coords is left unchanged.
	 */
	public void getCoordinates(float[] coords) {
		if (isFull()) {
			int dihedralCentre = GeomCalc.half(selectedItemCoordinates[1], selectedItemCoordinates[2]);

			coords[0] = GeomCalc.getX(dihedralCentre);
			coords[1] = GeomCalc.getY(dihedralCentre);
			coords[2] = GeomCalc.getZ(dihedralCentre);

			GeomCalc.deleteVector(dihedralCentre);
		}
	}


	/**
	 * The first call activates the monitor and tries to build a control. Each later call flips the
	 * existing control instead, which moves the arc toward the other end of the bond.
	 */
	@Override
	public void select() {
		if (!active) {
			active = true;
			setControl(new DihedralControl(this));
		} else if (control != null) {
			control.flip();
		}
	}


	@Override
	public void unSelect() {
		// Dropping the control returns the colour and the arc position to their uncontrolled
		// defaults.
		super.unSelect();
		control = null;
	}
	

	public GraphicComponent getComponent() {
		return mc;
	}


	/**
	 * The control is kept only if correctElements succeeds. It is then bound to the molecule and
	 * to the element indices of atoms 1 and 2, the central bond. Otherwise the field is reset to
	 * null.
	 */
	public void setControl(DihedralControl control) {
		this.control = control;
		if (correctElements()) {
			this.control.setComponent(getComponent());
			this.control.setAtoms(selectedItems[1].getElementIndex(), selectedItems[2].getElementIndex());
		} else {
			this.control = null;
		}
	}


	public void control(int delta) {
		if (control != null) {
			control.control(delta);
		}
	}



	@Override
	public double measurement() {

		// -1 marks a value not yet computed; any other cached value is returned without
		// recomputing.
		if (measurement != -1) {
			return measurement;
		}

		measurement = GeomCalc.dihedral(
				selectedItemCoordinates[0], selectedItemCoordinates[1],
				selectedItemCoordinates[2], selectedItemCoordinates[3]);

		return measurement;
	}


	@Override
	public void draw() {

		// Nothing is drawn while the monitor is hidden or any selected atom is invisible.
		if ( ! visible || hasInvisibleItem() ) {
			return;
		}


		gl.glDisable(GL.GL_LIGHTING);
		
		gl.glEnable(GL.GL_BLEND);

		// tordelt szakaszok adatainak elokeszitese
		int atom0 = GeomCalc.sub(selectedItemCoordinates[0], selectedItemCoordinates[1]);
		GeomCalc.scale(atom0, 0.5f);

		int atom3 = GeomCalc.sub(selectedItemCoordinates[2], selectedItemCoordinates[1]);
		GeomCalc.scale(atom3, 0.5f);

		// atomCh1 = p1 + (p0-p1)/2 + (p2-p1)/2 = (p0+p2)/2. For example, with p0=(0,0,0),
		// p1=(2,0,0) and p2=(2,2,0), this gives (-1,0,0)+(0,1,0)+(2,0,0)=(1,1,0).
		int atomCh1 = GeomCalc.add(atom0, atom3);
		GeomCalc.increase(atomCh1, selectedItemCoordinates[1]);

		// Serves only as a half-vector for building atomCh2 = (p1+p3)/2 and is never shifted back
		// to a point.
		int atom4 = GeomCalc.sub(selectedItemCoordinates[1], selectedItemCoordinates[2]);
		GeomCalc.scale(atom4, 0.5f);

		int atom7 = GeomCalc.sub(selectedItemCoordinates[3], selectedItemCoordinates[2]);
		GeomCalc.scale(atom7, 0.5f);

		int atomCh2 = GeomCalc.add(atom4, atom7);
		GeomCalc.increase(atomCh2, selectedItemCoordinates[2]);

		// These shifts must come after atomCh1 and atomCh2 are built. Shifting earlier would add
		// the base point twice. The shifts turn atom0, atom3 and atom7 into the midpoints of
		// p0-p1, p1-p2 and p2-p3.
		GeomCalc.increase(atom0, selectedItemCoordinates[1]);
		GeomCalc.increase(atom3, selectedItemCoordinates[1]);
		GeomCalc.increase(atom7, selectedItemCoordinates[2]);

		// kotesek kirajzolasa
		gl.glEnable(GL.GL_LINE_STIPPLE);
		// Each shape is drawn twice, first 4 px wide in black and then 2 px wide in the monitor
		// colour, so it gets a dark outline.
		gl.glLineStipple(1, (short)0xF0F0);
		gl.glLineWidth(4);
		gl.glColor3bv(Colors.black, 0);
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[3]), 0);
		gl.glEnd();
		gl.glLineWidth(2);
		gl.glColor3bv(getMonitorColor(), 0);
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[3]), 0);
		gl.glEnd();

		gl.glDisable(GL.GL_LINE_STIPPLE);

		// tordelt szakaszok kirajzolasa
		gl.glLineWidth(4);
		// Zigzag path: mid(p0,p1) to mid(p0,p2) to mid(p1,p2) to mid(p1,p3) to mid(p2,p3).
		gl.glColor3bv(Colors.black, 0);
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3fv(GeomCalc.getVector(atom0), 0);
		gl.glVertex3fv(GeomCalc.getVector(atomCh1), 0);
		gl.glVertex3fv(GeomCalc.getVector(atom3), 0);
		gl.glVertex3fv(GeomCalc.getVector(atomCh2), 0);
		gl.glVertex3fv(GeomCalc.getVector(atom7), 0);
		gl.glEnd();
		gl.glLineWidth(2);
		gl.glColor3bv(getMonitorColor(), 0);
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3fv(GeomCalc.getVector(atom0), 0);
		gl.glVertex3fv(GeomCalc.getVector(atomCh1), 0);
		gl.glVertex3fv(GeomCalc.getVector(atom3), 0);
		gl.glVertex3fv(GeomCalc.getVector(atomCh2), 0);
		gl.glVertex3fv(GeomCalc.getVector(atom7), 0);
		gl.glEnd();

		// tordelt szakaszok adatainak torlese
		GeomCalc.deleteVector(atom0);
		// All six handles from GeomCalc are released here, including the atom4 scratch vector.
		GeomCalc.deleteVector(atom3);
		GeomCalc.deleteVector(atom4);
		GeomCalc.deleteVector(atom7);
		GeomCalc.deleteVector(atomCh1);
		GeomCalc.deleteVector(atomCh2);

		// korok kirajzolasa
		gl.glLineWidth(4);
		gl.glColor3bv(Colors.black, 0);
		// The arc is drawn with the same outline-then-colour pair of passes.
		drawCircle(
				selectedItemCoordinates[0], selectedItemCoordinates[1],
				selectedItemCoordinates[2], selectedItemCoordinates[3]);
		gl.glLineWidth(2);
		gl.glColor3bv(getMonitorColor(), 0);
		drawCircle(
				selectedItemCoordinates[0], selectedItemCoordinates[1],
				selectedItemCoordinates[2], selectedItemCoordinates[3]);
		
		// beallitasok helyreallitasa
		gl.glDisable(GL.GL_BLEND);
		// Restores the blend and lighting state that was changed at the start of draw().
		gl.glEnable(GL.GL_LIGHTING);
		
	}


	@Override
	protected byte[] getMonitorColor() {
		// An active control paints the monitor in its own colour.
		if (control != null) {
			return control.getColor();
		} else {
			return super.getMonitorColor();
		}
	}


	/**
	 * Draws a 270-degree arc of the given radius in the plane perpendicular to the p2-p3 bond,
	 * with an arrowhead whose position depends on the sign of the cached angle. Only p2 and p3
	 * affect the drawing.
	 */
	private void drawCircle(int p1, int p2, int p3, int p4) {
		int axis = GeomCalc.sub(p3, p2);
		GeomCalc.normalize(axis);

		int centre = GeomCalc.half(p2, p3);

		gl.glPushMatrix();
		if (control == null) {
			gl.glTranslated(GeomCalc.getX(centre), GeomCalc.getY(centre), GeomCalc.getZ(centre));
		} else {
			int t;
			// With a control, the arc moves a third of the way from the bond midpoint toward p3
			// when flipped, or toward p2 otherwise. For p2=(0,0,0) and p3=(3,0,0), the midpoint is
			// (1.5,0,0), the unflipped offset is (-1.5,0,0)*0.33, and the arc centre is
			// (1.005,0,0).
			if (control.flipped) {
				t = GeomCalc.sub(p3, centre);
			} else {
				t = GeomCalc.sub(p2, centre);
			}
			GeomCalc.scale(t, 0.33f);
			GeomCalc.increase(t, centre);
			gl.glTranslated(GeomCalc.getX(t), GeomCalc.getY(t), GeomCalc.getZ(t));
			GeomCalc.deleteVector(t);
		}
		// Rotating by acos(axis.z) about (-axis.y, axis.x, 0), which is z cross axis, turns local
		// +z onto the bond direction, so the arc drawn in local XY wraps around the bond.
		double angle = Math.acos(GeomCalc.getZ(axis)) * 180 / Math.PI;
		gl.glRotated(angle, -GeomCalc.getY(axis), GeomCalc.getX(axis), 0);

		int numSegments = 40;
		gl.glBegin(GL.GL_LINE_STRIP);
		// 41 vertices cover theta from 0 to 1.5*PI in 40 equal steps.
		for (int i = 0; i < numSegments + 1; i++) {
			double theta = 1.5 * Math.PI * i / numSegments;
			gl.glVertex3d(radius * Math.cos(theta), radius * Math.sin(theta), 0);
		}
		gl.glEnd();
		
		// A negative angle puts the arrowhead at the arc's end, at 270 degrees (0,-radius).
		// Otherwise it sits at the start, at 0 degrees (radius,0).
		if (measurement < 0) {
			gl.glBegin(GL.GL_LINE_STRIP);
			gl.glVertex3d(-0.07, -(radius - 0.07), 0.0);
			gl.glVertex3d(0.0, -radius, 0.0);
			gl.glVertex3d(-0.10, -(radius + 0.05), 0.0);
			gl.glEnd();
		} else {
			gl.glBegin(GL.GL_LINE_STRIP);
			gl.glVertex3d(radius - 0.07, 0.07, 0.0);
			gl.glVertex3d(radius, 0.0, 0.0);
			gl.glVertex3d(radius + 0.05, 0.10, 0.0);
			gl.glEnd();
		}
		
		gl.glPopMatrix();

		GeomCalc.deleteVector(axis);
		GeomCalc.deleteVector(centre);
	}


	/**
	 * Draws a full circle of the given radius centred at p1, with the circle's local x axis along
	 * p1 to p2. The vector argument plays no part.
	 */
	private void drawArc(int vector, int p1, int p2) {
		gl.glPushMatrix();

		glTransformXEToV(p1, p2);

		double angle = 2 * Math.PI;
		int numSegments = 40;
		gl.glBegin(GL.GL_LINE_STRIP);
		for (int i = 0; i < numSegments + 1; i++) {
			double theta = angle * i / numSegments;
			gl.glVertex3d(radius * Math.cos(theta), radius * Math.sin(theta), 0);
		}
		gl.glEnd();

		gl.glPopMatrix();
	}


	/**
	 * Translates the current matrix to p1 and rotates local +x onto the unit direction p1 to p2.
	 * The rotation is acos(v.x) about (0,-v.z,v.y), which is x cross v.
	 */
	private void glTransformXEToV(int p1, int p2) {

		int v = GeomCalc.sub(p2, p1);
		GeomCalc.normalize(v);

		double angle = Math.acos(GeomCalc.getX(v)) * 180 / Math.PI;
		gl.glTranslated(GeomCalc.getX(p1), GeomCalc.getY(p1), GeomCalc.getZ(p1));
		gl.glRotated(angle, 0, -GeomCalc.getZ(v), GeomCalc.getY(v));

		GeomCalc.deleteVector(v);
	}


	// mind a negy elemnek ugyanabban a komponensben kell lennie
	private boolean correctElements() {
		// Because of short-circuiting, correctType, which also sets mc, runs only once all four
		// atoms are known to share a component.
		return selectedItems[0].getComponent() == selectedItems[1].getComponent() &&
				selectedItems[0].getComponent() == selectedItems[2].getComponent() &&
				selectedItems[0].getComponent() == selectedItems[3].getComponent() &&
				correctType(selectedItems[0]);
	}


	/**
	 * Accepts a plain molecule component directly. For a macromolecule, it looks up the part named
	 * by the element's part id and accepts it only if that part is a MoleculeComponent. In both
	 * accepted cases, it stores the molecule in mc.
	 */
	private boolean correctType(ComponentElement c) {
		if (c.getComponent() instanceof MoleculeComponent) {
			mc = (MoleculeComponent) c.getComponent();
			return true;
		}
		if (c.getComponent() instanceof MacroMoleculeComponent) {
			MacroMoleculeComponent.MoleculeVisualizer component =
				((MacroMoleculeComponent)c.getComponent()).getComponent(c.getComponentPartId());
			if (component instanceof MoleculeComponent) {
				mc = (MoleculeComponent) component;
				return true;
			}
			return false;
		}
		return false;
	}

}
