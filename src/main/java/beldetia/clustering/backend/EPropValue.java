package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * The value of a property of one entity. The typed accessors are for properties of that type.
 */
public interface EPropValue {

    Object getValue();

    void setValue(Object value);

    int getIntValue();

    void setIntValue(int value);

    double getDoubleValue();

    void setDoubleValue(double value);

    String getStringValue();

    void setStringValue(String value);

    BitSet getBitSetValue();

    /**
     * Copies the bit set value into bits.
     */
    void getBitSetValue(BitSet bits);

    boolean isBitSet(int bindex);

    void setBitSetValue(BitSet bits);

    int getBitSetBitCount();

    PropertyTypes getType();

    String getName();

    /**
     * Returns the index of the property among the properties of its type.
     */
    int getPropertyIndex();
}
