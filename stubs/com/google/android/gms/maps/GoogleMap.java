// Stand-in for Google Maps' GoogleMap: keeps the polylines, markers and last camera update it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate cameraUpdate;

    GoogleMap() {
    }

    /**
     * Returns nothing and draws nothing, unlike Google Maps, whose addPolyline returns the added
     * Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }
}
