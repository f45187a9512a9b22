/*
 * Single-item monitor that keeps its own copy of a position, taken from the selected element and
 * then overridable through setPosition, and reports that copy as its coordinates. An attached
 * Control is recentred on each position change and does the drawing, picking and mouse handling.
 * Without a control, draw2DPart draws nothing, and the control and locateObject calls cannot be
 * used.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

public class PositionMonitor extends Monitor {

	private final static int ITEM_COUNT = 1;

	protected float[] position = { 0, 0, 0 };

	public PositionMonitor() {
	}

	@Override
	public void selectItem(ComponentElement item) {
		super.selectItem(item);
		item.getCoordinates(position);
	}

	public void selectItem(GraphicComponent gc) {
		selectItem(gc.getComponentElement());
	}

	/**
	 * Reads slot 0, so an item must have been selected first; setControl depends on this.
	 */
	public GraphicComponent getComponent() {
		return selectedItems[0].getComponent();
	}

	public void refresh() {
		selectedItems[0].getCoordinates(position);
	}

	@Override
	public void getCoordinates(float[] coord) {
		coord[0] = position[0];
		coord[1] = position[1];
		coord[2] = position[2];
	}

	@Override
	public void getCoordinates(ComponentElement item, float[] coord) {
		coord[0] = position[0];
		coord[1] = position[1];
		coord[2] = position[2];
	}

	@Override
	public int maximumItemCount() {
		return ITEM_COUNT;
	}

	/**
	 * Returns a fresh GeomCalc vector built from the stored position.
	 */
	public int getPosition() {
		return GeomCalc.newVector(position);
	}

	/**
	 * Takes over the given vector handle: its components are copied and the handle is then
	 * deleted, so callers must not use it afterwards.
	 */
	void setPosition(int vector) {
		position[0] = GeomCalc.getX(vector);
		position[1] = GeomCalc.getY(vector);
		position[2] = GeomCalc.getZ(vector);
		if (control != null) {
			control.setCenter(position);
		}
		GeomCalc.deleteVector(vector);
	}

	public void setPosition(float x, float y, float z) {
		position[0] = x;
		position[1] = y;
		position[2] = z;
		if (control != null) {
			control.setCenter(position);
		}
	}

	public void setPosition(float[] pos) {
		position[0] = pos[0];
		position[1] = pos[1];
		position[2] = pos[2];
		if (control != null) {
			control.setCenter(position);
		}
	}

	@Override
	public boolean isVisible(ComponentElement item) {
		return true;
	}

	@Override
	public void draw() {
	}

	@Override
	public void draw2DPart() {
		// The control is drawn twice: first thick and black (line width 3, point size 10), then
		// thinner in the control's colour (1.5, 8) over it, leaving a dark outline around the
		// coloured shape.
		if (hasInvisibleItem() || control == null) {
			return;
		}
		gl.glDisable(GL.GL_LIGHTING);
		gl.glColor3bv(Colors.black, 0);
		gl.glLineWidth(3);
		gl.glPointSize(10);
		gl.glEnable(GL.GL_BLEND);
		control.draw(gl, glu);
		gl.glColor3bv(control.getColor(), 0);
		gl.glLineWidth(1.5f);
		gl.glPointSize(8);
		control.draw(gl, glu);
		control.drawAxes(gl);
		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL.GL_LIGHTING);
	}

	@Override
	public boolean has2DPart() {
		return true;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
		this.control.setCenter(position);
		this.control.setComponent(getComponent());
	}

	public void control(int dx, int dy) {
		control.control(dx, dy);
	}

	public void control(int delta) {
		control.control(delta);
	}

	@Override
	public double locateObject(int x, int y) {
		return control.pick(x, y) ? pickedIndicator() : -1;
	}
}
