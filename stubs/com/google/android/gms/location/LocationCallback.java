// Stand-in for Google Play services' location callback: told of each fix the fused client stand-in passes on.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
