// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

public class Marker {

    private final String title;

    public Marker(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
