package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * Direct access to the property values of an entity by type and index.
 */
public interface FlatProperties {

    int getIntProperty(int iPropIndex);

    void setIntProperty(int iPropIndex, int iPropValue);

    double getDoubleProperty(int dPropIndex);

    void setDoubleProperty(int dPropIndex, double dPropValue);

    String getStringProperty(int sPropIndex);

    void setStringProperty(int sPropIndex, String sPropValue);

    /**
     * Appends the string property to sb.
     */
    void appendStringProperty(int sPropIndex, StringBuffer sb);

    BitSet getBitSetProperty(int bPropIndex);

    /**
     * Copies the bit set property into b.
     */
    void getBitSetProperty(int bPropIndex, BitSet b);

    boolean isBitSet(int bPropIndex, int bitIndex);

    void setBitSetProperty(int bPropIndex, BitSet b);

    Object getObjectProperty(int oPropIndex);

    void setObjectProperty(int oPropIndex, Object o);
}
