/*
 * Base for overlays that track up to maximumItemCount() selected elements, keeping each one's
 * coordinates as a GeomCalc vector handle in a parallel array. selectItem fills slots in order
 * through selectionPointer. Coordinate-change notifications refresh the handles of elements whose
 * component changed, then pass the notice on. Visibility follows the watched components, and the
 * monitor counts as visible only while none of its selected elements is hidden.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.util.GeomCalc;

public abstract class Monitor extends GraphicComponent {

	protected ComponentElement[] selectedItems;

	protected int[] selectedItemCoordinates;

	protected int selectionPointer = 0;

	protected Control control = null;

	protected int mode = 7168;

	protected Monitor() {
		// maximumItemCount() runs here during superclass construction, before subclass field
		// initialisers, so an override must not depend on instance fields; PositionMonitor returns
		// a static constant.
		selectedItems = new ComponentElement[maximumItemCount()];
		selectedItemCoordinates = new int[maximumItemCount()];
		clear();
		modifiesOrigin = false;
	}

	@Override
	public void onRemoveGraphicComponent() {
		super.onRemoveGraphicComponent();
		// A zero handle marks an empty slot, and slots fill from index 0, so deletion stops at the
		// first zero.
		for (int i = 0; i < selectedItemCoordinates.length; i++) {
			if (selectedItemCoordinates[i] == 0) {
				return;
			}
			GeomCalc.deleteVector(selectedItemCoordinates[i]);
		}
	}

	public abstract int maximumItemCount();

	public ComponentElement[] getSelectedElements() {
		return selectedItems;
	}

	public void selectItem(ComponentElement item) {
		// Once all slots are taken, further selections are ignored.
		if (selectionPointer == selectedItems.length) {
			return;
		}
		selectedItems[selectionPointer] = item;
		final float[] pos = new float[3];
		item.getCoordinates(pos);
		selectedItemCoordinates[selectionPointer] = GeomCalc.newVector(pos);
		++selectionPointer;
	}

	@Override
	public void receiveNotificationOnCoordinateChange(final GraphicComponent c) {
		super.receiveNotificationOnCoordinateChange(c);
		// Comparison is by reference, so only elements belonging to exactly c are refreshed.
		for (int i = 0; i < maximumItemCount(); i++) {
			if (selectedItems[i].getComponent() == c) {
				final float[] pos = new float[3];
				selectedItems[i].getCoordinates(pos);
				selectedItemCoordinates[i] = GeomCalc.newVector(pos);
			}
		}
		notifyCoordinateChange();
	}

	@Override
	public void receiveNotificationOnVisibility(GraphicComponent comp) {
		setVisible(true);
	}

	@Override
	public void receiveNotificationOnInvisibility(GraphicComponent comp) {
		setVisible(false);
	}

	public boolean isFull() {
		return selectionPointer == selectedItems.length;
	}

	public boolean hasControl() {
		return control != null;
	}

	public void clear() {
		for (int i = 0; i < maximumItemCount(); i++) {
			selectedItems[i] = null;
			selectedItemCoordinates[i] = 0;
		}
	}

	@Override
	public boolean isVisible() {
		return visible && !hasInvisibleItem();
	}

	public boolean hasInvisibleItem() {
		for (int i = 0; i < maximumItemCount(); i++) {
			if (!selectedItems[i].isVisible()) {
				return true;
			}
		}
		return false;
	}

	public boolean refersTo(GraphicComponent c) {
		for (int i = 0; i < maximumItemCount(); i++) {
			if (selectedItems[i].getComponent() == c) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void unSelect() {
		super.unSelect();
		pickedItem = null;
	}

	public double pickedIndicator() {
		return -2;
	}

	@Override
	public boolean hasTransparentPart() {
		return true;
	}
}
