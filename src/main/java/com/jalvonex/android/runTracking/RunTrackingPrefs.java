/*
 * Stores one boolean flag in the app's default shared preferences and formats a Location as text.
 */
package com.jalvonex.android.runTracking;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

/**
 * Whether location updates are requested, kept in the default shared preferences so RunFragment
 * hears of changes.
 */
public class RunTrackingPrefs {

    /**
     * Stored values are found by this exact string, so changing it leaves earlier stored values
     * unread.
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";

    /**
     * Returns false until the flag has been set.
     */
    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background.
     */
    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

    /**
     * A location at 48.85, 2.35 gives "(48.85, 2.35)".
     */
    public static String locationText(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }
}
