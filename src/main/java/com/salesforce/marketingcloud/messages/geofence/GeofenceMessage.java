package com.salesforce.marketingcloud.messages.geofence;

import com.salesforce.marketingcloud.messages.Fence;
import com.salesforce.marketingcloud.messages.Message;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message carrying a list of fences, parsed from JSON.
 *
 * @see Message
 */
public abstract class GeofenceMessage extends Message {
    /**
     * Delegates to GeofenceMessageImpl.parse, so the returned message is always that
     * implementation.
     */
    static GeofenceMessage parse(JSONObject jsonObject) throws JSONException {
        return GeofenceMessageImpl.parse(jsonObject);
    }

    public abstract List<Fence> getFences();
}
