// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting, v2 API, not served by Maven
// Central): only the member the app calls.
package com.github.mikephil.charting.components;

public class YAxis {

    public boolean drawGridLines = true;

    /** Horizontal lines at each quarter of the value range. */
    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }
}
