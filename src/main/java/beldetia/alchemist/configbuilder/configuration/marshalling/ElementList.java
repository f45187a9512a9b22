package beldetia.alchemist.configbuilder.configuration.marshalling;

/**
 * Class ElementList.
 * 
 */
public class ElementList implements java.io.Serializable {
    /**
     * Field _elementList
     * 
     */
    private java.util.Vector<Element> _elementList;

    /**
     * The backing Vector starts empty, so the count is 0 and the array form has length 0 until
     * elements are added.
     */
    public ElementList() {
        super();
        _elementList = new java.util.Vector<Element>();
    }

    /**
     * 
     * 
     * @param vElement
     * @throws java.lang.IndexOutOfBoundsException if the index given is outside the
     *         bounds of the collection
     */
    public void addElement(final Element vElement) throws java.lang.IndexOutOfBoundsException {
        _elementList.addElement(vElement);
    }

    /**
     * 
     * 
     * @param index
     * @param vElement
     * @throws java.lang.IndexOutOfBoundsException if the index given is outside the
     *         bounds of the collection
     */
    public void addElement(final int index, final Element vElement) throws java.lang.IndexOutOfBoundsException {
        // Vector.add(index, e) accepts an index from 0 to size inclusive; an index equal to size
        // appends.
        _elementList.add(index, vElement);
    }

    /**
     * Method enumerateElement.
     * 
     * @return an Enumeration over all possible elements of this collection
     */
    public java.util.Enumeration<? extends Element> enumerateElement() {
        return _elementList.elements();
    }

    /**
     * Method getElement.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index given is outside the
     *         bounds of the collection
     * @return the value of the Element at the given index
     */
    public Element getElement(final int index) throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= _elementList.size()) {
            // On an empty list the message shows the range as [0..-1].
            throw new IndexOutOfBoundsException("getElement: Index value '" + index + "' not in range [0.." + (_elementList.size() - 1) + "]");
        }

        return (Element) _elementList.get(index);
    }

    /**
     * Method getElement.Returns the contents of the collection in an Array.  <p>Note:
     * Just in case the collection contents are changing in another thread, we pass
     * a 0-length Array of the correct type into the API call.  This way we <i>know</i>
     * that the Array returned is of exactly the correct length.
     * 
     * @return this collection as an Array
     */
    public Element[] getElement() {
        // Passing a zero-length typed array lets toArray allocate one of exactly the current size
        // with the Element runtime type.
        Element[] array = new Element[0];
        return (Element[]) this._elementList.toArray(array);
    }

    /**
     * Method getElementCount.
     * 
     * @return the size of this collection
     */
    public int getElementCount() {
        return _elementList.size();
    }

    /**
     * 
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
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

    public void removeAllElement() {
        _elementList.clear();
    }

    /**
     * Method removeElement.
     * 
     * @param vElement
     * @return true if the object was removed from the collection.
     */
    public boolean removeElement(final Element vElement) {
        boolean removed = _elementList.remove(vElement);
        return removed;
    }

    /**
     * Method removeElementAt.
     * 
     * @param index
     * @return the element removed from the collection
     */
    public Element removeElementAt(final int index) {
        // Unlike getElement and setElement there is no explicit bounds check here; Vector itself
        // throws for a bad index.
        Object obj = _elementList.remove(index);
        return (Element) obj;
    }

    /**
     * 
     * 
     * @param index
     * @param vElement
     * @throws java.lang.IndexOutOfBoundsException if the index given is outside the
     *         bounds of the collection
     */
    public void setElement(final int index, final Element vElement) throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= _elementList.size()) {
            // set only replaces existing slots; use addElement to grow the list.
            throw new IndexOutOfBoundsException("setElement: Index value '" + index + "' not in range [0.." + (_elementList.size() - 1) + "]");
        }

        _elementList.set(index, vElement);
    }

    /**
     * 
     * 
     * @param vElementArray
     */
    public void setElement(final Element[] vElementArray) {
        //-- copy array
        _elementList.clear();

        // Clears the list before copying, so the result holds exactly the array contents in order,
        // with duplicates and nulls kept.
        for (int i = 0; i < vElementArray.length; i++) {
            _elementList.add(vElementArray[i]);
        }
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
     *         beldetia.alchemist.configbuilder.configuration.marshalling.ElementList
     */
    public static beldetia.alchemist.configbuilder.configuration.marshalling.ElementList unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (beldetia.alchemist.configbuilder.configuration.marshalling.ElementList) org.exolab.castor.xml.Unmarshaller.unmarshal(beldetia.alchemist.configbuilder.configuration.marshalling.ElementList.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this object is an invalid
     *         instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
