// Stand-in for Google Maps' marker options: position, icon, title and snippet of a marker to add.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;

    public void position(LatLng position) {
        this.position = position;
    }

    public void icon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void title(String title) {
        this.title = title;
    }

    public void snippet(String snippet) {
        this.snippet = snippet;
    }
}
