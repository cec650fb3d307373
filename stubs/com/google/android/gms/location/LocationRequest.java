// Stand-in for Google Play services' location request: keeps the interval, fastest interval and priority.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 1;

    long interval;
    long fastestInterval;
    int priority;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
