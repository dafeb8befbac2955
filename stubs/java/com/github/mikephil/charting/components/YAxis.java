// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting, v2 API, not served by Maven
// Central): only the member the app calls, under its obfuscated name.
package com.github.mikephil.charting.components;

public class YAxis {

    public boolean drawGridLines = true;

    /** setDrawGridLines: horizontal lines at each quarter of the value range. */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }
}
