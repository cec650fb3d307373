package com.salesforce.marketingcloud.g;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * What a RuleSet leads to when its Rules pass: an id and the type of that outcome.
 * </p>
 *
 * @see RuleSet
 */
public final class Outcome {
    static final String ID = "id";
    static final String TYPE = "type";

    private final String id;
    private final String type;

    private Outcome(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Reads "id" and "type"; both are required.
     *
     * @throws JSONException if a key is missing.
     */
    public static Outcome fromJson(JSONObject json) throws JSONException {
        return new Outcome(json.getString(ID), json.getString(TYPE));
    }

    /**
     * Writes the keys fromJson reads.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        json.put(TYPE, type);
        return json;
    }
}
