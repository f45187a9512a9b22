package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

/**
 * An atom property editor which can tell whether its value is valid.
 */
public interface PropertyValidationSupport {

    /**
     * Tells whether the value being edited is valid.
     */
    boolean isValid();
}
