// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), drawn by the MapView stand-in:
// keeps the camera and the markers it is given as rows of that view.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
    }

    private final MapView view;
    private final TextView camera;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
        camera = new TextView(view.getContext());
        view.addView(camera);
    }

    /**
     * In this stub the camera jumps at once and the duration and callback are ignored, unlike
     * Google Maps, which animates over the duration and then reports to the callback.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        LatLng target = update.position.target;
        camera.setText(target.latitude + ", " + target.longitude + " zoom " + update.position.zoom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getTitle());
        TextView row = new TextView(view.getContext());
        row.setText(options.getTitle() + "\n" + options.getPosition().latitude + ", " + options.getPosition().longitude);
        // In this stub a marker with no icon set throws here, unlike Google Maps, which draws the
        // default marker.
        row.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().resourceId, 0, 0, 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerClickListener.onMarkerClick(marker);
            }
        });
        view.addView(row);
        return marker;
    }

    public void clear() {
        view.removeViews(1, view.getChildCount() - 1);
    }
}
