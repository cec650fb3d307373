/*
 * Builds a geofence message from a JSON object: the refresh center and the fence list go through
 * shared static parsers, the radius is read directly, and the three values reach the parent
 * constructor. Keys other than these three are ignored.
 */
package com.salesforce.marketingcloud.messages.geofence;

import com.salesforce.marketingcloud.location.GeoPoint;
import com.salesforce.marketingcloud.messages.Fence;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class GeofenceMessageImpl extends AbstractGeofenceMessage {

    private static final GeoPoint.GeoPointParser centerParser = new GeoPoint.GeoPointParser();
    private static final Fence.FenceParser fenceParser = new Fence.FenceParser();

    GeofenceMessageImpl(GeoPoint center, int radius, List<Fence> fences) {
        super(center, radius, fences);
    }

    static GeofenceMessageImpl parse(JSONObject json) throws JSONException {
        GeoPoint parsedCenter = null;
        // These are the defaults when a key is absent or JSON null: no center, an empty fence list
        // and radius 0.
        List<Fence> parsedFences = Collections.emptyList();
        int parsedRadius = 0;

        String key;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            key = keys.next();
            // A null value keeps the default instead of reaching a parser or getInt.
            if (json.isNull(key)) continue;

            switch (key) {
                case "refreshCenter":
                    parsedCenter = centerParser.fromJson(json, key);
                    break;
                case "refreshRadius":
                    // getInt throws JSONException when the value cannot be read as an int, which
                    // aborts the whole parse.
                    parsedRadius = json.getInt(key);
                    break;
                case "fences":
                    parsedFences = fenceParser.fromJson(json, key);
                    break;
            }
        }

        return new GeofenceMessageImpl(
                parsedCenter,
                parsedRadius,
                parsedFences
        );
    }
}
