package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * A property query: a value of a property, not bound to any entity. {@link #matches} tells whether
 * an entity has that value.
 */
public class SimplePQValue implements EPropValue {

    private final EPropDesc prop;
    private Object value = null;

    public SimplePQValue(EPropDesc prop) {
        this.prop = prop;
    }

    /**
     * Returns true if the property of the entity has the value of this query.
     */
    public boolean matches(EntityProperties p) {
        Object v = p.getProperty(prop).getValue();
        return value == null ? v == null : value.equals(v);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getIntValue() {
        return ((Integer) value).intValue();
    }

    public void setIntValue(int value) {
        this.value = new Integer(value);
    }

    public double getDoubleValue() {
        return ((Double) value).doubleValue();
    }

    public void setDoubleValue(double value) {
        this.value = new Double(value);
    }

    public String getStringValue() {
        return (String) value;
    }

    public void setStringValue(String value) {
        this.value = value;
    }

    public BitSet getBitSetValue() {
        return (BitSet) value;
    }

    public void getBitSetValue(BitSet bits) {
        bits.clear();
        bits.or((BitSet) value);
    }

    public boolean isBitSet(int bindex) {
        return ((BitSet) value).get(bindex);
    }

    public void setBitSetValue(BitSet bits) {
        this.value = bits;
    }

    public int getBitSetBitCount() {
        return prop.getBitSetBitCount();
    }

    public PropertyTypes getType() {
        return prop.getType();
    }

    public String getName() {
        return prop.getName();
    }

    public int getPropertyIndex() {
        return prop.getPropertyIndex();
    }
}
