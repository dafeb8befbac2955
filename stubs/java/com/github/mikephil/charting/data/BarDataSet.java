// Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting, v2 API, not served by
// Maven Central): the bars of one series, with the members the app calls under the names it calls.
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

    /** setBarSpacePercent: the gap between bars, in percent of a bar's slot. */
    public void a(float percent) {
        barSpacePercent = percent;
    }

    /** setValueTextSize, in dp. */
    public void b(float size) {
        valueTextSize = size;
    }
}
