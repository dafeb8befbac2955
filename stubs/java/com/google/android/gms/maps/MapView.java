// Stand-in for Google Maps' MapView (com.google.android.gms.maps; the support-library versions are
// not served). No tiles: a list that shows the camera's target and zoom on its first line and each
// marker as a row (icon, title, position); tapping a row goes to the map's marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MapView extends LinearLayout {

    private final GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        map = new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return map;
    }
}
