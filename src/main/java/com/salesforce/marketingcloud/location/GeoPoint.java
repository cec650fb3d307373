package com.salesforce.marketingcloud.location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point on the earth in degrees.
 */
public final class GeoPoint {
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public static final class GeoPointParser {
        /**
         * Reads the object under key: {"latitude": 48.85, "longitude": 2.35}; both are required.
         *
         * @throws JSONException if key does not hold an object or a coordinate is missing or not
         *      a number.
         */
        public GeoPoint fromJson(JSONObject json, String key) throws JSONException {
            JSONObject point = json.getJSONObject(key);
            return new GeoPoint(point.getDouble(LATITUDE), point.getDouble(LONGITUDE));
        }
    }
}
