package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.Iterator;
import java.util.Set;

/**
 * The abstract base class for properties built up from a collection of other objects.
 * 
 * @see MProp
 */
public abstract class MCollectionProp extends MProp {

    private static final long serialVersionUID = -7479938988131387052L;
        
    /**
     * @return iterator of the elements of this collection without any particular order
     */
    public abstract Iterator unorderedIterator();

    /**
     * Lookups whether the argument <tt>MProp</tt> is wrapped by this <tt>MCollectionProp</tt> 
     * as a direct or indirect component.
     * 
     * @param prop property to look for among the items of this property
     * @return indicator of containment
     */
    public final boolean contains(MProp prop) {
        // Searches depth first through nested collections, comparing by identity and not by
        // equals.
        for (Iterator containedProps = unorderedIterator(); containedProps.hasNext(); ) {
            MProp containedProp = (MProp)containedProps.next();
            if (containedProp == prop) {
                return true;
            }
            // check subcollections
            if (containedProp instanceof MCollectionProp && ((MCollectionProp)containedProp).contains(prop)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces the first occurrence of an MProp object by another.
     * @param src the MProp object to find in this collection
     * @param dest the MProp object to use instead of the first one
     */
    public abstract void replace(MProp src, MProp dest);

    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * Clones this collection property.
     * @param properties a set given to the cloning, <tt>null</tt> when called from {@link #cloneProp()}
     * @return the clone of this property
     */
    public abstract MCollectionProp cloneCollectionProp(Set properties);

    /**
     * Clones the property. In case of <tt>MColletionProp</tt>, only the container objects are cloned but not the contained ones.
     * @return clone of this property.
     */
    public final MProp cloneProp() {
        // A null set tells cloneCollectionProp the call came from cloneProp or clone.
        return cloneCollectionProp(null);
    }

    /**
     * Final so subclasses clone only via cloneCollectionProp.
     */
    public final Object clone() {
        return cloneCollectionProp(null);
    }
}
