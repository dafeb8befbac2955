// Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting, v2 API, not served by Maven
// Central): the x labels and the data sets of a bar chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {

    public final List<String> xVals;
    public final List<BarDataSet> dataSets;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    /** setValueTextSize for every data set, in dp. */
    public void a(float size) {
        for (BarDataSet set : dataSets) {
            set.b(size);
        }
    }
}
