// Stand-in for Google Maps' polyline options: the points of a line and its colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color;

    public void add(LatLng point) {
        points.add(point);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void color(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
