package beldetia.alchemist.configbuilder.configuration.marshalling;

/**
 * Class Bundle: the resource path of the properties that hold the elements' names, icons, tool
 * tips and help texts.
 * 
 */
public class Bundle implements java.io.Serializable {
    /**
     * Field _base.
     * 
     */
    private java.lang.String _base;

    public Bundle() {
        super();
    }

    /**
     * Returns the value of field 'base'.
     * 
     * @return the value of field 'base'.
     */
    public java.lang.String getBase() {
        return this._base;
    }

    /**
     * Sets the value of field 'base'.
     * 
     * @param base the value of field 'base'.
     */
    public void setBase(final java.lang.String base) {
        this._base = base;
    }

}
