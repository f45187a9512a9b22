package beldetia.beans.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;

import javax.swing.JList;

/**
 * An editor, which selects a value from a fixed set of values represented by a
 * vertical list.
 * Use it preferably if the domain set is small. Domain set is defined by the
 * argument <I>propertyValues</I> in the constructor.
 *
 *
 * No tool tips and label/display name.
 *
 */

public class ListEditor extends JList implements PropertyEditor {
    private String propertyName; //name of the property to be edited (for the event)
    private Object[] propertyValues;

    /**
     * The constructor.
     *
     *
     * @param   propertyName     the name of the property to be edited
     *                            (used in the change event). The property
     *                            must be the same as is defined in the event
     *                            of the property sheet.
     * @param   propertyValues   values of the corresponding property names.
     *                            These property values defines the possible
     *                            set of values of the property.
     * @param   labels           the labels of the possible values.
     */


    public ListEditor(String propertyName, Object[] propertyValues, String[] labels) {
        // List rows show the labels while getValue and setValue work on propertyValues by the same
        // index, so both arrays are expected to have equal length and order.
        super(labels);
        this.propertyName = propertyName;
        this.propertyValues = propertyValues;
    }

    //also an editor for int type possible values
    public ListEditor(String propertyName, int[] propertyValues, String[] labels) {
        super(labels);
        this.propertyName = propertyName;
        // Values are boxed once here so setValue can match them with equals, for example 3 against
        // an Integer 3 parsed by setAsText.
        this.propertyValues = new Integer[propertyValues.length];
        for (int i = 0; i < propertyValues.length; ++i) {
            this.propertyValues[i] = new Integer(propertyValues[i]);
        }
    }

    /**
     * Determines whether this property editor supports a custom editor;
     * the answer is TRUE in all cases (it is a list)
     *
     * @return  true
     */

    public boolean supportsCustomEditor() {
        return true;
    }

    /**
     * A JComponent that is used to edit this property.
     *
     * @return A JComponent
     */

    public Component getCustomEditor() {
        return this;
    }

    /**
     * Sets the property value and selects the matching list item.
     */

    public void setValue(Object value) throws IllegalArgumentException {


        // The old value is read before the selection moves, so the change event reports the value
        // that was actually shown before.
        Object oldValue = getValue();
        for (int i = 0; i < propertyValues.length; ++i) {
            Object propertyValue = propertyValues[i];
            // A null entry matches only a null value; otherwise equals decides, so the first equal
            // entry wins when values repeat.
            if (propertyValue == null && value == null ||
                    propertyValue != null && value != null && propertyValue.equals(value)) {
                setSelectedIndex(i);

                // Identity, not equals, decides whether an event fires; reselecting the same boxed
                // entry stays silent.
                if (oldValue != propertyValue) {
                    firePropertyChange(propertyName, oldValue, propertyValue);
                }
                return;
            }
        }

        // A value outside the domain leaves the selection unchanged and is reported by its text,
        // or "null".
        throw new IllegalArgumentException((value != null) ? value.toString() : "null");

    }

    /**
     * Gets the property value.
     */

    public Object getValue() {
        int index = getSelectedIndex();
        // With nothing selected, index is -1 and the value is null, which is also what a null
        // entry returns.
        return (index >= 0) ? propertyValues[index] : null;
    }

    /**
     * Sets the property value by parsing the parameter. The type of the
     * parsed value is taken from the first non-null possible value.
     */

    public void setAsText(String text) throws IllegalArgumentException {


        Object prototypeValue = null;
        if (propertyValues != null && propertyValues.length > 0) {
            // Only the first two entries are inspected, so one leading null entry is skipped but
            // two are not.
            prototypeValue = propertyValues[0];
            if (prototypeValue == null && propertyValues.length > 1) {
                prototypeValue = propertyValues[1];
            }
        }

        Object parsedValue = null;

        if (prototypeValue == null) {
            throw new IllegalArgumentException("null");
        } else if (prototypeValue instanceof String) {
            // For String domains the text is passed on unparsed, including null, and setValue then
            // decides whether it is in the domain.
            parsedValue = text;
        } else {
            if (text == null) {
                throw new IllegalArgumentException("null");
            }

            try {
                if (prototypeValue instanceof Integer) {
                    parsedValue = Integer.valueOf(text);
                } else if (prototypeValue instanceof Byte) {
                    parsedValue = Byte.valueOf(text);
                } else if (prototypeValue instanceof Short) {
                    parsedValue = Short.valueOf(text);
                } else if (prototypeValue instanceof Long) {
                    parsedValue = Long.valueOf(text);
                } else if (prototypeValue instanceof Float) {
                    parsedValue = Float.valueOf(text);
                } else if (prototypeValue instanceof Double) {
                    parsedValue = Double.valueOf(text);
                } else {
                    // This is thrown inside the try but is not a NumberFormatException, so it
                    // keeps its own message.
                    throw new IllegalArgumentException("unknown type");
                }
            } catch (NumberFormatException e) {
                // Parse failures are rethrown as the exception type setAsText declares, for
                // example "abc" against an Integer domain.
                throw new IllegalArgumentException(text);
            }
        }

        setValue(parsedValue);

    }

    /**
     * Gets the property value as a string.
     */

    public String getAsText() {
        Object value = getValue();
        return (value != null) ? value.toString() : null;
    }

    public boolean isPaintable() {
        return false;
    }


    public void paintValue(Graphics gfx, Rectangle box) {
    }

    /**
     * Return a fragment of Java code that can be used to set values.
     * This method is intended for use when generating Java code to set
     * the property value.
     */

    public String getJavaInitializationString() {
        // The value is always quoted as a string literal, so a null selection yields the text
        // "null" in quotes.
        return "\"" + getValue() + "\"";
    }

    public String[] getTags() {
        String[] tags = new String[propertyValues.length];
        for (int i = 0; i < tags.length; ++i) {
            Object propertyValue = propertyValues[i];
            // Tags follow propertyValues, not the labels shown in the list.
            tags[i] = (propertyValue != null) ? propertyValue.toString() : null;
        }
        return tags;
    }


}
