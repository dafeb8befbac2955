// Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting, v2 API, not served by Maven
// Central): one bar's value and its x index.
package com.github.mikephil.charting.data;

public class BarEntry {

    public final float value;
    public final int xIndex;

    public BarEntry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}
