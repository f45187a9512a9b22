/*
 * Serves as the base for monitors that derive one number from several selected elements.
 * selectItem fills the selection slots in order and keeps a GeomCalc vector of each element's
 * coordinates as they were when it was selected. getCoordinates averages these vectors once every
 * slot is filled. Subclasses compute measurement(), refresh reruns it on coordinate changes, and
 * getDescription formats the stored value with the measure suffix.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.util.GeomCalc;

import java.text.NumberFormat;

/**
* abstract class for the distance, angle and dihedral angle monitors
*/

public abstract class MeasurementMonitor extends Monitor {
    /**
     * -1 marks a value not yet measured; getDescription shows it until a subclass stores a result.
     */
    protected double measurement = -1; // not measured yet
    protected double[] textPosWindow = null;
    protected String measure = "";
    protected Label label = null;

    protected MeasurementMonitor() {
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void selectItem(ComponentElement item) {
        // Once every slot is filled, further items are ignored.
        if (selectionPointer == selectedItems.length) {
            return;
        }
        item.setDescription(null);
        selectedItems[selectionPointer] = item;
        float[] vector = new float[3];
        item.getCoordinates(vector);
        selectedItemCoordinates[selectionPointer] = GeomCalc.newVector(vector);

        selectionPointer++;
    }

    public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
        super.receiveNotificationOnCoordinateChange(gc);
        refresh();
    }

    public abstract double measurement();

    public void getCoordinates(float[] coordinates) {
        if (isFull()) {
            int average = GeomCalc.newVector();
            // Averages the stored vectors, so (0,0,0) and (2,4,6) give (1,2,3); before the
            // selection is full the array is left unchanged.
            for (int i = 0; i < maximumItemCount(); i++) {
                GeomCalc.increase(average, selectedItemCoordinates[i]);
            }
            GeomCalc.scale(average, 1f / maximumItemCount());
            coordinates[0] = GeomCalc.getX(average);
            coordinates[1] = GeomCalc.getY(average);
            coordinates[2] = GeomCalc.getZ(average);
            GeomCalc.deleteVector(average);
        }
    }

    /** following the general model..
    */
    public void getCoordinates(ComponentElement item, float[] coordinates) {
        getCoordinates(coordinates);
    }

    /** at most 2 decimals
    */
    public String getDescription() {
        // Default-locale formatting with at most two fraction digits, so 1.2345 becomes "1.23"
        // before the suffix.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        return nf.format(measurement) + measure;
    }

    /** no counterpart in the selecteditems for the description, so
    just calls the getDescription();
    */
    public String getDescription(ComponentElement item) {
        return getDescription();
    }

    public void refresh() {
        // The return value of measurement() is discarded, so a subclass must store its result in
        // the field for getDescription to show it.
        measurement = -1;
        measurement();
    }

    protected byte[] getMonitorColor() {
        // The selected color comes first, then the label's foreground, then green.
        if (active) {
            return Colors.selected;
        }
        if (label != null) {
            return label.getForegroundColor();
        }
        return Colors.green;
    }
}
