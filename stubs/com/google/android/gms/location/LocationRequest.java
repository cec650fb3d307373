// Stand-in for Google Play services' location request: keeps the interval, fastest interval and priority.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 1;

    long interval;
    long fastestInterval;
    int priority;

    public void a(long interval) {
        this.interval = interval;
    }

    public void b(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    public void a(int priority) {
        this.priority = priority;
    }
}
