package com.salesforce.marketingcloud.g;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.salesforce.marketingcloud.LogTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A container for a named set of Outcomes based on a set of Rules.
 * </p>
 *
 * @see Rule
 * @see Outcome
 */
public abstract class RuleSet {
    static final String TAG = LogTags.tagFor(RuleSet.class);

    /**
     * Retrieves the id of this RuleSet.
     * @return The id of the RuleSet.
     */
    public abstract String getId();

    /**
     * Returns the name assigned to this RuleSet.
     * @return the name of the RuleSet.
     */
    public abstract String getName();

    /**
     * Date associated with this RuleSet.
     * @return the Date of the RuleSet.
     */
    public abstract Date getDate();

    /**
     * The Rules associated with this RuleSet.
     * @return the Rules associated with this RuleSet.
     */
    public abstract List<Rule> getRules();

    /**
     * Returns a List of Outcomes.
     *
     * @return the List of Outcomes.
     */
    public abstract List<Outcome> getOutcomes();

    /**
     * Generates a JsonObject out of the RuleSet.
     *
     * @return the JsonObject representation of the RuleSet.
     */
    public abstract JSONObject toJson();

    /**
     * Creates a RuleSet from the provided JSONObject.
     *
     * @return
     *      The RuleSet resolved from the provided JsonObject.
     * @throws JSONException
     *      if the provided JsonObject is incompatible.
     */
    public static RuleSet fromJson(JSONObject json) throws JSONException {
        return RuleSetParser.parse(json);
    }

    /**
     * Reads the array under key into a list of Rule or Outcome; clazz selects which fromJson is
     * used. Returns null when the key is missing or not an array, and an empty list for an empty
     * array.
     */
    static <T> List<T> parseList(JSONObject json, String key, Class<? extends T> clazz) {
        List<T> elements = null;
        JSONObject elementJson = null;
        try {
            JSONArray array = json.getJSONArray(key);
            elements = new ArrayList<>(array.length());
            // An element that fails to parse is logged and skipped, so the result can be shorter
            // than the array; for a clazz other than Rule or Outcome nothing is added.
            for (int i = 0; i < array.length(); i++) {
                try {
                    // elementJson keeps the last element read so the log message can show the one
                    // that failed; a failed getJSONObject leaves the previous element there.
                    elementJson = array.getJSONObject(i);
                    if (clazz == Rule.class) {
                        elements.add((T) Rule.fromJson(elementJson));
                    } else if (clazz == Outcome.class) {
                        elements.add((T) Outcome.fromJson(elementJson));
                    }
                } catch (Exception e1) {
                    LogTags.logException(TAG, e1, "Unable to create %s[%s] from json: %s", key, clazz, elementJson);
                }
            }
        } catch (Exception e) {
            LogTags.logException(TAG, e, "Unable to create list of %s", key);
        }
        return elements;
    }

    /**
     * Returns null when elements is null, otherwise an array that is empty for an empty list;
     * elements whose toJson throws are logged and left out.
     */
    static <T> JSONArray toJsonArray(List<T> elements, final Class<? extends T> clazz) {
        JSONArray array = null;
        if (elements != null) {
            try {
                array = new JSONArray();
                if (elements.size() > 0) {
                    for (T element : elements) {
                        try {
                            if (clazz == Rule.class) {
                                array.put(((Rule) element).toJson());
                            } else if (clazz == Outcome.class) {
                                array.put(((Outcome) element).toJson());
                            }

                        } catch (Exception e1) {
                            LogTags.logException(TAG, e1, "Unable to add %s to JSONArray", clazz.getSimpleName());
                        }
                    }
                }
            } catch (Exception e) {
                LogTags.logException(TAG, e, "Unable to create JSONArray from list of %s", clazz.getSimpleName());
            }
        }
        return array;
    }

    static class RuleJson {
        public List<Rule> readRules(JSONObject json, String key) {
            return parseList(json, key, Rule.class);
        }

        /**
         * Nothing is written for a null list, so the key stays absent rather than holding an empty
         * array.
         */
        public void writeRules(JSONObject json, String key, List<Rule> rules) {
            if (rules != null) {
                try {
                    json.put(key, toJsonArray(rules, Rule.class));
                } catch (JSONException e) {
                    LogTags.logException(TAG, e, "Unable to add Rules to json.");
                }
            }
        }
    }

    static class OutcomeJson {
        public List<Outcome> readOutcomes(JSONObject json, String key) {
            return parseList(json, key, Outcome.class);
        }

        /**
         * A null list leaves the key absent; an empty list writes an empty array.
         */
        public void writeOutcomes(JSONObject json, String key, List<Outcome> outcomes) {
            if (outcomes != null) {
                try {
                    json.put(key, toJsonArray(outcomes, Outcome.class));
                } catch (JSONException e) {
                    LogTags.logException(TAG, e, "Unable to add Outcomes to json.");
                }
            }
        }
    }
}
