// Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting, v2 API, not served by
// Maven Central): the bars of one series, with the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {

    public final List<BarEntry> entries;
    public final String label;
    public float barSpacePercent = 15f;
    public float valueTextSize = 9f;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** The gap between bars, in percent of a bar's slot. */
    public void setBarSpacePercent(float percent) {
        barSpacePercent = percent;
    }

    /** The size of the value texts, in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
