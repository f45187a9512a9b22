package beldetia.alchemist.configbuilder.configuration.marshalling;

/**
 * Class Configuration: the elements a configuration builder offers, and the bundle that describes
 * them.
 * 
 */
public class Configuration implements java.io.Serializable {
    /**
     * Field _bundle.
     * 
     */
    private Bundle _bundle;

    /**
     * Field _elementList.
     * 
     */
    private ElementList _elementList;

    public Configuration() {
        super();
    }

    /**
     * Returns the value of field 'bundle'.
     * 
     * @return the value of field 'bundle'.
     */
    public Bundle getBundle() {
        return this._bundle;
    }

    /**
     * Returns the value of field 'elementList'.
     * 
     * @return the value of field 'elementList'.
     */
    public ElementList getElementList() {
        return this._elementList;
    }

    /**
     * Sets the value of field 'bundle'.
     * 
     * @param bundle the value of field 'bundle'.
     */
    public void setBundle(final Bundle bundle) {
        this._bundle = bundle;
    }

    /**
     * Sets the value of field 'elementList'.
     * 
     * @param elementList the value of field 'elementList'.
     */
    public void setElementList(final ElementList elementList) {
        this._elementList = elementList;
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is null or if any
     *         SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this object is an invalid
     *         instance according to the schema
     * @return the unmarshaled
     *         beldetia.alchemist.configbuilder.configuration.marshalling.Configuration
     */
    public static beldetia.alchemist.configbuilder.configuration.marshalling.Configuration unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (beldetia.alchemist.configbuilder.configuration.marshalling.Configuration) org.exolab.castor.xml.Unmarshaller.unmarshal(beldetia.alchemist.configbuilder.configuration.marshalling.Configuration.class, reader);
    }

}
