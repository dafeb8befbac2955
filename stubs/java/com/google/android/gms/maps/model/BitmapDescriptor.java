// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): a drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
