package com.salesforce.marketingcloud.messages;

import com.salesforce.marketingcloud.location.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region: an id, a center and a radius in metres.
 */
public final class Fence {
    static final String ID = "id";
    static final String CENTER = "center";
    static final String RADIUS = "radius";

    private final String id;
    private final GeoPoint center;
    private final int radius;

    public Fence(String id, GeoPoint center, int radius) {
        this.id = id;
        this.center = center;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }

    public static final class FenceParser {
        private static final GeoPoint.GeoPointParser centerParser = new GeoPoint.GeoPointParser();

        /**
         * Reads the array under key, each element {"id": "...", "center": {"latitude": ..,
         * "longitude": ..}, "radius": 100}; all three are required.
         *
         * @throws JSONException if key does not hold an array or an element is incomplete.
         */
        public List<Fence> fromJson(JSONObject json, String key) throws JSONException {
            JSONArray array = json.getJSONArray(key);
            List<Fence> fences = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject fence = array.getJSONObject(i);
                fences.add(new Fence(fence.getString(ID), centerParser.fromJson(fence, CENTER), fence.getInt(RADIUS)));
            }
            return fences;
        }
    }
}
