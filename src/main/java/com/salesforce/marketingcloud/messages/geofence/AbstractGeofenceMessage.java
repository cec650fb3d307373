package com.salesforce.marketingcloud.messages.geofence;

import com.salesforce.marketingcloud.location.GeoPoint;
import com.salesforce.marketingcloud.messages.Fence;

import java.util.List;

/**
 * Holds the fences and the area they were chosen for: the center and radius (metres) within
 * which they apply.
 */
abstract class AbstractGeofenceMessage extends GeofenceMessage {
    private final GeoPoint center;
    private final int radius;
    private final List<Fence> fences;

    AbstractGeofenceMessage(GeoPoint center, int radius, List<Fence> fences) {
        this.center = center;
        this.radius = radius;
        this.fences = fences;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public List<Fence> getFences() {
        return fences;
    }
}
