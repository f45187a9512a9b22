/*
 * Stand-in for a sample of an outside charting library that no Maven registry serves. Only the
 * members that the code calls: a sample knows its series, its index in the series and its value.
 */
package com.objectplanet.chart;

public class ChartSample {

    private final int series;
    private final int index;
    private final double value;

    public ChartSample(int series, int index, double value) {
        this.series = series;
        this.index = index;
        this.value = value;
    }

    /** The series the sample belongs to. */
    public int getSeries() {
        return series;
    }

    /** The position of the sample in its series. */
    public int getIndex() {
        return index;
    }

    public double getValue() {
        return value;
    }
}
