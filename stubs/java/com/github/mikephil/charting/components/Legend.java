// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting, v2 API, not served by Maven
// Central): only the member the app calls, under its obfuscated name.
package com.github.mikephil.charting.components;

public class Legend {

    public boolean enabled = true;

    /** setEnabled: a colour box and the data set's label under the chart. */
    public void b(boolean enabled) {
        this.enabled = enabled;
    }
}
