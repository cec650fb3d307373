package com.salesforce.marketingcloud.g;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A comparison of the value found under a key with a given value: "key operator value".
 * </p>
 *
 * @see RuleSet
 */
public final class Rule {
    static final String KEY = "key";
    static final String OPERATOR = "operator";
    static final String VALUE = "value";

    /**
     * The comparisons a predicate can make; each predicate type accepts a subset.
     */
    public enum Operator {
        EQ, NEQ, LT, LTEQ, GT, GTEQ, REGEX
    }

    private final String key;
    private final Operator operator;
    private final Object value;

    private Rule(String key, Operator operator, Object value) {
        this.key = key;
        this.operator = operator;
        this.value = value;
    }

    /**
     * The key whose value is the left side of the comparison.
     */
    public String getKey() {
        return key;
    }

    public Operator getOperator() {
        return operator;
    }

    /**
     * The right side of the comparison as found in the json: a String, Number or Boolean.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Reads "key", "operator" (an Operator name such as "GTEQ") and "value"; all three are
     * required.
     *
     * @throws JSONException if a key is missing.
     * @throws IllegalArgumentException if the operator is not an Operator name.
     */
    public static Rule fromJson(JSONObject json) throws JSONException {
        return new Rule(json.getString(KEY), Operator.valueOf(json.getString(OPERATOR)), json.get(VALUE));
    }

    /**
     * Writes the keys fromJson reads.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY, key);
        json.put(OPERATOR, operator.name());
        json.put(VALUE, value);
        return json;
    }
}
