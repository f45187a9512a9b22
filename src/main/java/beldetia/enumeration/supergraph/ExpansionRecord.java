package beldetia.enumeration.supergraph;

import beldetia.sss.search.MarkushFeature;

/**
 * Stores an expanded feature and its value.
 */
public class ExpansionRecord {

    // markush feature.
    private MarkushFeature feature = null;
    // value of the feature (expanded).
    private int value = -1;

    ExpansionRecord(MarkushFeature feature, int value) {
        this.feature = feature;
        this.value = value;
    } // ExpansionRecord


    // data = (fType,fData...,value)
    ExpansionRecord(int... data) {
        int featureType = data[0];
        // The first entry is the feature type and the last is the value; everything between is
        // feature data. For (6, 2, 3, 0) the type is 6, data is {2, 3} and value is 0. At least
        // two entries are needed.
        int[] featureData = new int[data.length - 2];

        System.arraycopy(data, 1, featureData, 0, featureData.length);
        feature = new MarkushFeature(featureType, featureData);
        value = data[data.length - 1];
    } // ExpansionRecord

    /**
     * Returns the feature of the record.
     * @return MarkushFeature
     */
    public MarkushFeature getFeature() {
        return feature;
    } // getFeature


    /**
     * Returns the value of the feature of the record.
     * @return int
     */
    public int getValue() {
        return value;
    } // getValue

    public String toString() {
        int type = feature.getType();
        // feature types 6 and 4 are displayed with a
        // one-based index as expansion value.
        int s = (type == 6) ||
                (type == 4) ? value + 1 : value;

        return feature.toString() + " " + s;
    } // toString

    public boolean equals(Object o) {
        if (!(o instanceof ExpansionRecord)) {
            return false;
        }

        ExpansionRecord er = (ExpansionRecord) o;

        // hashCode is not overridden to match this equality.
        return feature.equals(er.feature) && (value == er.value);
    } // equals


} // ExpansionRecord
