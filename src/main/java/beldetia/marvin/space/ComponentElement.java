package beldetia.marvin.space;

import java.awt.Color;

/**
 * ComponentElement.
 */
public class ComponentElement {
    private GraphicComponent component;

    /**
     * -1 means the element is not a component part. Constructors without componentPartId keep it
     * at -1.
     */
    int componentPartId = -1;
    
    int atomicElementType;
    int atomicElementIndex;

    String description = null;

    float[] coordinates = null;

    Color color = null;

    /**
     * Constructs and initializes a ComponentElement object
     *
     * @param component a {@link beldetia.marvin.space.GraphicComponent} object.
     * @param atomicElementType a int.
     * @param atomicElementIndex a int.
     */
    public ComponentElement(final GraphicComponent component,
                            int atomicElementType, int atomicElementIndex) {
        this.component = component;

        this.atomicElementType = atomicElementType;
        this.atomicElementIndex = atomicElementIndex;
    }

    /**
     * Constructs and initializes a ComponentElement object
     *
     * @param component a {@link beldetia.marvin.space.GraphicComponent} object.
     * @param atomicElementType a int.
     * @param atomicElementIndex a {@link java.lang.Integer} object.
     */
    public ComponentElement(final GraphicComponent component,
                            int atomicElementType, Integer atomicElementIndex) {
        this.component = component;

        this.atomicElementType = atomicElementType;
        // The Integer is unboxed, so null throws NullPointerException.
        this.atomicElementIndex = atomicElementIndex.intValue();
    }

    /**
     * Constructs and initializes a ComponentElement object
     *
     * @param component a {@link beldetia.marvin.space.GraphicComponent} object.
     * @param componentPartId a int.
     * @param atomicElementType a int.
     * @param atomicElementIndex a int.
     */
    public ComponentElement(final GraphicComponent component, int componentPartId,
    		int atomicElementType, int atomicElementIndex) {
        this.component = component;

        this.componentPartId = componentPartId;

        this.atomicElementType = atomicElementType;
        this.atomicElementIndex = atomicElementIndex;
    }

    /**
     * Constructs and initializes a ComponentElement object
     *
     * @param component a {@link beldetia.marvin.space.GraphicComponent} object.
     * @param componentPartId a int.
     * @param atomicElementType a int.
     * @param atomicElementIndex a {@link java.lang.Integer} object.
     */
    public ComponentElement(final GraphicComponent component, int componentPartId,
    		int atomicElementType, Integer atomicElementIndex) {
        this.component = component;

        this.componentPartId = componentPartId;

        this.atomicElementType = atomicElementType;
        this.atomicElementIndex = atomicElementIndex.intValue();
    }

    /**
     * Copy-constructor (shallow copy).
     *
     * @param componentElement a {@link beldetia.marvin.space.ComponentElement} object.
     */
    public ComponentElement(ComponentElement componentElement) {
        // Only the references and indices are copied. Coordinates, description and color are not
        // carried over, so the copy falls back to the component's values.
        this.component = componentElement.component;

        this.componentPartId = componentElement.componentPartId;

        this.atomicElementType = componentElement.atomicElementType;
        this.atomicElementIndex = componentElement.atomicElementIndex;
    }

    /**
     * Returns true if this element refers to a component part.
     */
    public boolean isComponentPart() {
        return componentPartId >= 0;
    }
    
    /**
     * <p>getComponentPartId.</p>
     *
     * @return a int.
     */
    public int getComponentPartId() {
    	return (componentPartId);
    }

    /**
     * <p>getElementType.</p>
     *
     * @return a int.
     */
    public int getElementType() {
        return atomicElementType;
    }
    
    /**
     * <p>getElementIndex.</p>
     *
     * @return a int.
     */
    public int getElementIndex() {
        return atomicElementIndex;
    }

    /**
     * Stores the coordinates of this element to coordinates
     *
     * @param coordinates three element array
     * @see #setCoordinates(float[])
     */
    public void getCoordinates(float[] coordinates) {
    	// Coordinates stored with setCoordinates override the component's. Otherwise the component
    	// fills the array. The caller's array must hold at least 3 values.
    	if (this.coordinates != null) {
    		coordinates[0] = this.coordinates[0];
    		coordinates[1] = this.coordinates[1];
    		coordinates[2] = this.coordinates[2];
    	} else {
    		component.getCoordinates(this, coordinates);
    	}
    }

    /**
     * Stores the given coordinates to this element
     *
     * @param coordinates three element array
     * @see #getCoordinates(float[])
     */
    public void setCoordinates(float[] coordinates) {
    	// Values are copied into this element's own array, so later changes to the caller's array
    	// do not affect it.
    	if (this.coordinates == null) {
    		this.coordinates = new float[3];
    	}
    	this.coordinates[0] = coordinates[0];
    	this.coordinates[1] = coordinates[1];
    	this.coordinates[2] = coordinates[2];
    }

	/**
	 * Gets the description of this element.
	 *
	 * @return the description of this element
	 */
    public String getDescription() {
    	// A description set here overrides the component's. Setting it back to null restores the
    	// component's description.
    	if (description != null) {
    	    return description;
    	} else {
            return (component.getDescription(this));
    	}
    }

    /**
     * Sets the description of this element.
     *
     * @param description the description of this element
     */
    public void setDescription(String description) {
    	this.description = description;
    }

    /**
     * Returns whether the component shows this element.
     */
    public boolean isVisible() {
        return component.isVisible(this);
    }

    /**
     * Gets this elements's GraphicComponent
     *
     * @return GraphicComponent of this element
     */
    public GraphicComponent getComponent() {
    	return component;
    }


    public Color getColor() {
		return color;
	}

    public void setColor(Color color) {
		this.color = color;
	}

	 /**
     * Overrides method from superclass
     */
    public String toString() {
        // Needs a non-null component with an id, or this throws NullPointerException.
        return "GraphicComponent index: " + component.getId().getComponentIndex() +
        		" componentPartId: " + componentPartId +
        		" atomicElementType: " + atomicElementType +
        		" atomicElementIndex: " + atomicElementIndex;
    }
}
