package beldetia.alchemist.configbuilder.configuration.marshalling;

/**
 * Class Element.
 * 
 */
public class Element implements java.io.Serializable {
    /**
     * Field _id
     * 
     */
    private java.lang.String _id;

    /**
     * Field _className.
     * 
     */
    private java.lang.String _className;

    /**
     * Field _editorClass.
     * 
     */
    private java.lang.String _editorClass;

    /**
     * Field _tags.
     * 
     */
    private java.lang.String _tags;

    /**
     * Defaults make an element without explicit attributes use the basic element and editor
     * classes with an empty tag string; the id stays null.
     */
    public Element() {
        super();
        setClassName("beldetia.alchemist.configbuilder.BasicConfigElement");
        setEditorClass("beldetia.alchemist.configbuilder.BasicConfigElementEditor");
        setTags("");
    }

    /**
     * Returns the value of field 'className'.
     * 
     * @return the value of field 'className'.
     */
    public java.lang.String getClassName() {
        return this._className;
    }

    /**
     * Returns the value of field 'editorClass'.
     * 
     * @return the value of field 'editorClass'.
     */
    public java.lang.String getEditorClass() {
        return this._editorClass;
    }

    /**
     * Returns the value of field 'id'.
     * 
     * @return the value of field 'id'.
     */
    public java.lang.String getId() {
        return this._id;
    }

    /**
     * Returns the value of field 'tags'.
     * 
     * @return the value of field 'tags'.
     */
    public java.lang.String getTags() {
        return this._tags;
    }

    /**
     * 
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Turns the validation exception into a boolean, so the cause of the failure is not
        // available to the caller.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method marshal.
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is null or if any
     *         SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this object is an invalid
     *         instance according to the schema
     */
    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this object is an invalid
     *         instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is null or if any
     *         SAXException is thrown during marshaling
     */
    public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'className'.
     * 
     * @param className the value of field 'className'.
     */
    public void setClassName(final java.lang.String className) {
        this._className = className;
    }

    /**
     * Sets the value of field 'editorClass'.
     * 
     * @param editorClass the value of field 'editorClass'.
     */
    public void setEditorClass(final java.lang.String editorClass) {
        this._editorClass = editorClass;
    }

    /**
     * Sets the value of field 'id'.
     * 
     * @param id the value of field 'id'.
     */
    public void setId(final java.lang.String id) {
        this._id = id;
    }

    /**
     * Sets the value of field 'tags'.
     * 
     * @param tags the value of field 'tags'.
     */
    public void setTags(final java.lang.String tags) {
        this._tags = tags;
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
     *         beldetia.alchemist.configbuilder.configuration.marshalling.Element
     */
    public static beldetia.alchemist.configbuilder.configuration.marshalling.Element unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor builds the object from the XML, and the result is cast back to this class.
        return (beldetia.alchemist.configbuilder.configuration.marshalling.Element) org.exolab.castor.xml.Unmarshaller.unmarshal(beldetia.alchemist.configbuilder.configuration.marshalling.Element.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this object is an invalid
     *         instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is created on every call; validation runs against the Castor descriptors
        // for this class.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
