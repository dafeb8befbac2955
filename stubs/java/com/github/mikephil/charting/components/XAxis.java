// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting, v2 API, not served by Maven
// Central): only the members the app calls, under the names it calls them by.
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    public boolean drawGridLines = true;
    public int spaceBetweenLabels = 4;

    /** Where the labels go; the stand-in draws them under the bars. */
    public void setPosition(XAxisPosition position) {
    }

    /** setDrawGridLines: vertical lines between the bars. */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    /** setSpaceBetweenLabels: free room, in characters, a label needs after the one before it. */
    public void a(int characters) {
        spaceBetweenLabels = characters;
    }
}
