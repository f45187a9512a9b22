package beldetia.marvin.sketch.modules;

/**
 * A double property of graphical objects edited in a text field of the
 * object properties panel: its current value, its default, and whether the
 * user changed it.
 */
public class MObjectDoubleProp {

    private final String actionCommand;
    private final int molEditorCommand;
    private Double value;
    private final double defaultValue;
    private final double defaultValueToSet;
    private final int precision;
    private boolean set = false;

    /**
     * @param actionCommand     the action command of the text field
     * @param molEditorCommand  the editor command applying the value
     * @param value             the current value, null if the objects differ
     * @param defaultValue      the value shown when there is no current value
     * @param defaultValueToSet the value applied after a reset
     * @param precision         the number of decimals the value is rounded to, 0 for no rounding
     */
    public MObjectDoubleProp(String actionCommand, int molEditorCommand, Double value,
                             double defaultValue, double defaultValueToSet, int precision) {
        this.actionCommand = actionCommand;
        this.molEditorCommand = molEditorCommand;
        this.value = value;
        this.defaultValue = defaultValue;
        this.defaultValueToSet = defaultValueToSet;
        this.precision = precision;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public int getMolEditorCommand() {
        return molEditorCommand;
    }

    public Double getValue() {
        return value;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double getDefaultValueToSet() {
        return defaultValueToSet;
    }

    /**
     * Tells whether the value was changed by the user and has to be applied.
     */
    public boolean isSet() {
        return set;
    }

    /**
     * Resets the property: the default value will be applied.
     */
    public void setDefault() {
        value = null;
        set = true;
    }

    /**
     * Sets the value from the text of the field.
     *
     * @throws IllegalArgumentException if the text is not a number
     */
    public void setValue(String s) throws IllegalArgumentException {
        double d = Double.parseDouble(s.trim());
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new IllegalArgumentException("not a finite number: " + s);
        }
        if (precision > 0) {
            double f = Math.pow(10, precision);
            d = Math.round(d * f) / f;
        }
        value = new Double(d);
        set = true;
    }
}
