/*
 * Adapts an EntityStore's per-kind property tables to the descriptor and value interfaces. A
 * property is named by its store, its PropertyTypes kind and its index within that kind, so
 * descriptors and values are small handles built fresh on each request.
 * DefaultEntityStorePropertyHandler builds DefaultEntityPropertyDescriptor objects over the
 * store's metadata. DefaultEntityPropertyHandler builds DefaultEntityPropertyValue objects that
 * read and write one entity's data through flatProperties(). Each switch over the five kinds calls
 * the matching store method, and both iterators throw ConcurrentModificationException once the
 * store counter they captured changes.
 */
package beldetia.clustering.backend;

import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyHandler {

    /**
     * Store-level registry that adds, looks up and lists the property columns of one EntityStore,
     * returning new descriptors that compare equal when they name the same store, kind and index.
     */
    public static class DefaultEntityStorePropertyHandler implements StoreProperties {
        EntityStore store;
        
        public DefaultEntityStorePropertyHandler(EntityStore store) {
            this.store = store;
        }
        @Override
        public EPropDesc[] addProperties(PropertyTypes type, String[] names, int[] bitct) {
            if (log.isTraceEnabled())
                log.trace("addProperties: "+type+" "+U.sel(names)+" "+U.sel(bitct));
            final int[] idx;
            switch (type) {
            case BITSETPROP: idx = store.addBitSetProperties(names, bitct); break;
            case DOUBLEPROP: idx = store.addDoubleProperties(names); break;
            case INTPROP: idx = store.addIntProperties(names); break;
            case OBJECTPROP: idx = store.addObjectProperties(names); break;
            case STRINGPROP: idx = store.addStringProperties(names); break;
            default:
                throw new UnsupportedOperationException();
            }
            EPropDesc[] ret = new EPropDesc[idx.length];
            for (int i = 0; i<ret.length; i++) {
                ret[i] = new DefaultEntityPropertyDescriptor(store, type, idx[i]);
            }
            return ret;
        }
        @Override
        public EPropDesc addProperty(PropertyTypes type, String name, int bsbits) {
            // Single-name form: wraps the name and bit count in one-element arrays and returns the
            // one descriptor produced.
            return addProperties(type, new String[]{name}, new int[]{bsbits})[0];
        }
        @Override
        public EPropDesc getProperty(String name) {
            // A null type is how the store reports an unknown name; null is returned before the
            // index is used, so no descriptor is built from an invalid index.
            PropertyTypes type = store.getPropertyType(name);
            int propIndex = store.getPropertyIndex(name);
            if (type==null)
                return null;
            return new DefaultEntityPropertyDescriptor(store, type, propIndex);
        }
        @Override
        public Vector<EPropDesc> getProperties() {
            // A null kind selects every kind; see the overload below.
            return getProperties(null);
        }
        @Override
        public Vector<EPropDesc> getProperties(PropertyTypes type) {
            // Descriptors are listed kind by kind in the fixed order bitset, double, int, object,
            // string, with indexes from 0 up to the store's count for that kind; a non-null type
            // keeps only its own block. Example: with 2 bitset properties, 1 int property and type
            // null, the result is BITSETPROP@0, BITSETPROP@1, INTPROP@0.
            Vector<EPropDesc> ret = new Vector<EPropDesc>();
            if (type==PropertyTypes.BITSETPROP || type==null) {
                for (int i = 0; i<store.getBitSetPropertyCount(); i++) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.BITSETPROP, i);
                    ret.add(d);
                }
            }
            if (type==PropertyTypes.DOUBLEPROP || type==null) {
                for (int i = 0; i<store.getDoublePropertyCount(); i++) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.DOUBLEPROP, i);
                    ret.add(d);
                }
            }
            if (type==PropertyTypes.INTPROP || type==null) {
                for (int i = 0; i<store.getIntPropertyCount(); i++) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.INTPROP, i);
                    ret.add(d);
                }
            }
            if (type==PropertyTypes.OBJECTPROP || type==null) {
                for (int i = 0; i<store.getObjectPropertyCount(); i++) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.OBJECTPROP, i);
                    ret.add(d);
                }
            }
            if (type==PropertyTypes.STRINGPROP || type==null) {
                for (int i = 0; i<store.getStringPropertyCount(); i++) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.STRINGPROP, i);
                    ret.add(d);
                }
            }
            return ret;
        }
        
        @Override
        public Iterator<EPropDesc> iterator(final PropertyTypes type) {
            // Lazy iterator: hasNext prefetches one descriptor into nextDesc and next hands it
            // out, so repeated hasNext calls do not skip entries. For a null type it walks the
            // kinds in enum declaration order, moving on whenever the index reaches that kind's
            // count; for a given type it stays on that kind. The counter is captured at creation,
            // and every call throws ConcurrentModificationException once store.getSSCC() returns a
            // different value.
            return new Iterator<EPropDesc>() {
                int modCount = store.getSSCC();
                PropertyTypes currentType = type;
                int currentIndex = 0;
                EPropDesc nextDesc = null;
                
                private void checkCC() {
                    if (modCount!=store.getSSCC())
                        throw new ConcurrentModificationException();
                }
                
                @Override
                public boolean hasNext() {
                    checkCC();
                    if (nextDesc==null) {
                        // Only true on the first call of a null-type walk, because currentType
                        // starts as the requested type.
                        if (currentType==null) {
                            currentType = PropertyTypes.values()[0];
                            currentIndex = 0;
                        }
                        // Skips kinds that have no properties left. When the last kind, or the
                        // single requested kind, is used up, nextDesc is still null here, so this
                        // returns false.
                        while (currentIndex>=getPropertyCount(currentType)) {
                            if (currentType.ordinal()<PropertyTypes.values().length-1 && type==null) {
                                currentType = PropertyTypes.values()[currentType.ordinal()+1];
                                currentIndex = 0;
                            } else return nextDesc!=null;
                        }
                        nextDesc = getProperty(currentType, currentIndex);
                        currentIndex++;
                    }
                    return nextDesc!=null;
                }
                
                @Override
                public EPropDesc next() {
                    checkCC();
                    // When nothing remains, null is returned rather than an exception. Clearing
                    // nextDesc below lets the next hasNext fetch the following entry.
                    if (!hasNext()) return null;
                    EPropDesc ret = nextDesc;
                    nextDesc = null;
                    return ret;
                }
                
                @Override
                public void remove() {
                    checkCC();
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
        @Override
        public Iterator<EPropDesc> iterator() {
            return iterator(null);
        }
        
        @Override
        public int getPropertyCount(PropertyTypes type) {
            // Unlike getProperties, a null type is not accepted here: switching on a null enum
            // throws NullPointerException.
            switch (type) {
            case BITSETPROP: return store.getBitSetPropertyCount();
            case DOUBLEPROP: return store.getDoublePropertyCount();
            case INTPROP: return store.getIntPropertyCount();
            case OBJECTPROP: return store.getObjectPropertyCount();
            case STRINGPROP: return store.getStringPropertyCount();
            default:
                throw new UnsupportedOperationException();
            }
        }
        
        @Override
        public EPropDesc getProperty(PropertyTypes type, int index) {
            // No bounds check against the store's count; only a negative index is rejected, by the
            // descriptor constructor.
            return new DefaultEntityPropertyDescriptor(store, type, index);
        }
        
        @Override
        public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bsbits) {
            // An index of -1 means the name is not registered, so it is added with the requested
            // kind and bit count. An existing name of another kind throws
            // UnsupportedOperationException, and a matching one is looked up again by name. The
            // bit count of an existing bitset property is not compared.
            int idx = store.getPropertyIndex(name);
            if (idx==-1) return addProperty(type, name, bsbits);
            PropertyTypes t = store.getPropertyType(name);
            if (t!=type)
                throw new UnsupportedOperationException();
            return getProperty(name);
        }
        /**
         * Instance logger under the StoreProperties category, used by the trace output in
         * addProperties.
         */
        Log log = LogFactory.getLog(StoreProperties.class);
    }
    
    /**
     * Per-entity view that turns descriptors, names or (kind, index) pairs into value handles
     * bound to one entity.
     */
    public static class DefaultEntityPropertyHandler implements EntityProperties {
        private final Entity entity;
        
        public DefaultEntityPropertyHandler(Entity entity) {
            this.entity = entity;
        }
        
        @Override
        public EPropValue getProperty(EPropDesc prop) {
            // Only the descriptor's kind and index are used, not its store, so the value is
            // resolved against this entity's store by position.
            return new DefaultEntityPropertyValue(entity, prop.getType(), prop.getPropertyIndex());
        }
        
        @Override
        public EPropValue getProperty(String propname) {
            // The name is looked up in the entity's store. An unknown name yields index -1, which
            // getOrAddProperty treats as absent, and the value constructor rejects it with
            // IndexOutOfBoundsException.
            PropertyTypes type = entity.getStore().getPropertyType(propname);
            int idx = entity.getStore().getPropertyIndex(propname);
            return new DefaultEntityPropertyValue(entity, type, idx);
        }
        
        @Override
        public EPropValue getProperty(PropertyTypes type, int propindex) {
            return new DefaultEntityPropertyValue(entity, type, propindex);
        }
        
        @Override
        public Iterator<EPropValue> iterator() {
            return new Iterator<EPropValue>() {
                // Captures getCC() of the entity's store and walks the store's descriptors,
                // turning each into a value of this entity in next(). Any change of that counter
                // during iteration makes every call throw ConcurrentModificationException.
                int cc = entity.getStore().getCC();
                Iterator<EPropDesc> it = entity.getStore().properties().iterator();
                
                private void checkCC() {
                    if (entity.getStore().getCC()!=cc)
                        throw new ConcurrentModificationException();
                }
                
                @Override
                public boolean hasNext() {
                    checkCC();
                    return it.hasNext();
                }
                
                @Override
                public EPropValue next() {
                    checkCC();
                    return entity.properties().getProperty(it.next());
                }
                
                @Override
                public void remove() {
                    checkCC();
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }

        @Override
        public StoreProperties getMetaProperties() {
            // Store-level metadata comes from the entity's store, the same source the iterator
            // draws its descriptors from.
            return entity.getStore().properties();
        }
        
        public int indexOfEntity() {
            return entity.getIndex();
        }
    }
    
    /**
     * Handle naming one property column by store, kind and index. Two descriptors are equal
     * exactly when all three match, with the store compared by reference.
     */
    public static class DefaultEntityPropertyDescriptor implements EPropDesc {

        @Override
        public boolean equals(Object obj) {
            if (obj==this) return true;
            if (obj==null || obj.getClass()!=this.getClass()) return false;
            DefaultEntityPropertyDescriptor objc = (DefaultEntityPropertyDescriptor) obj;
            if (store==objc.store && type==objc.type && propIndex==objc.propIndex)
                return true;
            return false;
        }

        @Override
        public int hashCode() {
            // Mixes the index, the kind's ordinal and the store hash. Example: propIndex 2,
            // ordinal 1 and store hash 4 give 2*17+1=35, then 35*13+4=459, then 459^4=463. equals
            // compares every one of these inputs, so equal descriptors always hash alike.
            int hash = propIndex;
            hash = hash*17+type.ordinal();
            hash = hash*13+store.hashCode();
            hash = hash^store.hashCode();
            return hash;
        }
        
        EntityStore store;
        PropertyTypes type;
        int propIndex;
        
        public DefaultEntityPropertyDescriptor(EntityStore store, PropertyTypes type, int propindex) {
            // Rejects a null store, a null kind or a negative index up front, so the later
            // switches and store calls always get a kind and a non-negative index; an index past
            // the store's count is not checked here.
            if (store==null)
                throw new UnsupportedOperationException();
            if (type==null)
                throw new UnsupportedOperationException();
            if (propindex<0)
                throw new UnsupportedOperationException("propindex="+propindex+"");
            this.store = store;
            this.type = type;
            this.propIndex = propindex;
        }
        
        @Override
        public PropertyTypes getType() {
            return type;
        }
        
        @Override
        public String getName() {
            // Reads the name from the store's table for this kind at call time, so it follows the
            // store's current state.
            switch (type) {
            case BITSETPROP: return store.getBitSetPropertyName(propIndex);
            case DOUBLEPROP: return store.getDoublePropertyName(propIndex);
            case INTPROP: return store.getIntPropertyName(propIndex);
            case OBJECTPROP: return store.getObjectPropertyName(propIndex);
            case STRINGPROP: return store.getStringPropertyName(propIndex);
            default:
                throw new UnsupportedOperationException();
            }
        }
        
        @Override
        public int getBitSetBitCount() {
            // -1 marks a kind that is not a bitset, so callers can test the result instead of
            // catching an exception.
            if (type!=PropertyTypes.BITSETPROP) return -1;
            return store.getBitSetPropertyBitCount(propIndex);
        }
        
        @Override
        public int getPropertyIndex() {
            return propIndex;
        }
        
        @Override
        public String toString() {
            // Example: a bitset property named fp at index 0 with 1024 bits prints as "fp
            // [BITSETPROP@0,1024b;HASH=...]"; other kinds show -1b.
            return getName()+" ["+getType()+"@"+getPropertyIndex()+","+getBitSetBitCount()+"b;HASH="+hashCode()+"]";
        }
    }
    
    /**
     * Value handle for one property of one entity. It holds no value itself: each accessor reads
     * or writes the entity's flatProperties() at propIndex, so it always reflects the current
     * data.
     */
    public static class DefaultEntityPropertyValue implements EPropValue {
        Entity entity;
        PropertyTypes type;
        int propIndex;

        public DefaultEntityPropertyValue(Entity entity, PropertyTypes type, int propindex) {
            this.entity = entity;
            this.type = type;
            this.propIndex = propindex;
            // The index is checked after assignment, and a negative one throws
            // IndexOutOfBoundsException. A null kind passes here and fails only when a switch is
            // reached.
            if (propIndex<0)
                throw new IndexOutOfBoundsException("Property index "+propindex+"");
        }
        
        @Override
        public Object getValue() {
            // Generic access: the numeric kinds are boxed into Double or Integer, and the other
            // kinds return what flatProperties gives back.
            switch (type) {
            case BITSETPROP: return entity.flatProperties().getBitSetProperty(propIndex);
            case DOUBLEPROP: return new Double(entity.flatProperties().getDoubleProperty(propIndex));
            case INTPROP: return new Integer(entity.flatProperties().getIntProperty(propIndex));
            case OBJECTPROP: return entity.flatProperties().getObjectProperty(propIndex);
            case STRINGPROP: return entity.flatProperties().getStringProperty(propIndex);
            default:
                throw new UnsupportedOperationException();
            }
        }
        @Override
        public void setValue(Object value) {
            // The value is cast to the Java class of its kind (BitSet, Double, Integer or String),
            // so an argument of another class fails with ClassCastException; OBJECTPROP takes any
            // object.
            switch (type) {
            case BITSETPROP: entity.flatProperties().setBitSetProperty(propIndex, (BitSet) value); break;
            case DOUBLEPROP: entity.flatProperties().setDoubleProperty(propIndex, (Double) value); break;
            case INTPROP: entity.flatProperties().setIntProperty(propIndex, (Integer) value); break;
            case OBJECTPROP: entity.flatProperties().setObjectProperty(propIndex, value); break;
            case STRINGPROP: entity.flatProperties().setStringProperty(propIndex, (String) value); break;
            default:
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public int getIntValue() {
            // Each typed accessor below first checks that the kind matches and throws
            // UnsupportedOperationException otherwise, so a handle can only be read or written
            // through its own kind.
            if (type!=PropertyTypes.INTPROP)
                throw new UnsupportedOperationException();
            return entity.flatProperties().getIntProperty(propIndex);
        }

        @Override
        public void setIntValue(int value) {
            if (type!=PropertyTypes.INTPROP)
                throw new UnsupportedOperationException();
            entity.flatProperties().setIntProperty(propIndex, value);
        }

        @Override
        public double getDoubleValue() {
            if (type!=PropertyTypes.DOUBLEPROP)
                throw new UnsupportedOperationException();
            return entity.flatProperties().getDoubleProperty(propIndex);
        }

        @Override
        public void setDoubleValue(double value) {
            if (type!=PropertyTypes.DOUBLEPROP)
                throw new UnsupportedOperationException();
            entity.flatProperties().setDoubleProperty(propIndex, value);
        }

        @Override
        public String getStringValue() {
            if (type!=PropertyTypes.STRINGPROP)
                throw new UnsupportedOperationException();
            return entity.flatProperties().getStringProperty(propIndex);
        }

        @Override
        public void setStringValue(String value) {
            if (type!=PropertyTypes.STRINGPROP)
                throw new UnsupportedOperationException();
            entity.flatProperties().setStringProperty(propIndex, value);
        }

        @Override
        public BitSet getBitSetValue() {
            if (type!=PropertyTypes.BITSETPROP)
                throw new UnsupportedOperationException();
            return entity.flatProperties().getBitSetProperty(propIndex);
        }

        /**
         * Overload that passes the caller's BitSet to the two-argument getBitSetProperty instead
         * of returning a set.
         */
        @Override
        public void getBitSetValue(BitSet bits) {
            if (type!=PropertyTypes.BITSETPROP)
                throw new UnsupportedOperationException();
            entity.flatProperties().getBitSetProperty(propIndex, bits);
        }

        @Override
        public boolean isBitSet(int bindex) {
            if (type!=PropertyTypes.BITSETPROP)
                throw new UnsupportedOperationException();
            // bindex is a bit position within this bitset property; its range is not checked here.
            return entity.flatProperties().isBitSet(propIndex, bindex);
        }

        @Override
        public void setBitSetValue(BitSet bits) {
            if (type!=PropertyTypes.BITSETPROP)
                throw new UnsupportedOperationException();
            entity.flatProperties().setBitSetProperty(propIndex, bits);
        }

        @Override
        public int getBitSetBitCount() {
            // Like the descriptor, returns -1 instead of throwing for other kinds; the count comes
            // from the entity's store.
            if (type!=PropertyTypes.BITSETPROP)
                return -1;
            return entity.getStore().getBitSetPropertyBitCount(propIndex);
        }

        @Override
        public PropertyTypes getType() {
            return type;
        }

        @Override
        public String getName() {
            // Resolves the name through the entity's store on each call, giving the same result as
            // DefaultEntityPropertyDescriptor.getName for the same kind and index.
            switch (type) {
            case BITSETPROP: return entity.getStore().getBitSetPropertyName(propIndex);
            case DOUBLEPROP: return entity.getStore().getDoublePropertyName(propIndex);
            case INTPROP: return entity.getStore().getIntPropertyName(propIndex);
            case OBJECTPROP: return entity.getStore().getObjectPropertyName(propIndex);
            case STRINGPROP: return entity.getStore().getStringPropertyName(propIndex);
            default:
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public int getPropertyIndex() {
            return propIndex;
        }
    }
}
