package com.salesforce.marketingcloud.g;

import com.salesforce.marketingcloud.LogTags;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes a RuleSet as json: "id" (required), "name", "date" (ISO 8601 in UTC, e.g.
 * "2024-01-31T08:00:00.000Z"), "rules" and "outcomes" (arrays of Rule and Outcome json).
 */
final class RuleSetParser {
    static final String ID = "id";
    static final String NAME = "name";
    static final String DATE = "date";
    static final String RULES = "rules";
    static final String OUTCOMES = "outcomes";

    private static final RuleSet.RuleJson ruleJson = new RuleSet.RuleJson();
    private static final RuleSet.OutcomeJson outcomeJson = new RuleSet.OutcomeJson();

    private RuleSetParser() {
    }

    /**
     * Absent or null name and date give null; absent rules or outcomes give null lists, and an
     * element that fails to parse is left out of its list.
     *
     * @throws JSONException if id is missing or the date is not in the format above.
     */
    static RuleSet parse(JSONObject json) throws JSONException {
        String id = json.getString(ID);
        String name = json.isNull(NAME) ? null : json.getString(NAME);
        Date date = null;
        if (!json.isNull(DATE)) {
            String dateText = json.getString(DATE);
            try {
                date = dateFormat().parse(dateText);
            } catch (ParseException e) {
                throw new JSONException("Invalid date: " + dateText);
            }
        }
        return new ParsedRuleSet(id, name, date, ruleJson.readRules(json, RULES), outcomeJson.readOutcomes(json, OUTCOMES));
    }

    // SimpleDateFormat is not thread safe, so each call gets its own.
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static final class ParsedRuleSet extends RuleSet {
        private final String id;
        private final String name;
        private final Date date;
        private final List<Rule> rules;
        private final List<Outcome> outcomes;

        ParsedRuleSet(String id, String name, Date date, List<Rule> rules, List<Outcome> outcomes) {
            this.id = id;
            this.name = name;
            this.date = date;
            this.rules = rules;
            this.outcomes = outcomes;
        }

        @Override public String getId() {
            return id;
        }

        @Override public String getName() {
            return name;
        }

        @Override public Date getDate() {
            return date;
        }

        @Override public List<Rule> getRules() {
            return rules;
        }

        @Override public List<Outcome> getOutcomes() {
            return outcomes;
        }

        /**
         * Writes the keys parse reads; null name, date and lists leave their keys absent.
         */
        @Override public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(ID, id);
                if (name != null) {
                    json.put(NAME, name);
                }
                if (date != null) {
                    json.put(DATE, dateFormat().format(date));
                }
            } catch (JSONException e) {
                LogTags.logException(TAG, e, "Unable to add RuleSet fields to json.");
            }
            ruleJson.writeRules(json, RULES, rules);
            outcomeJson.writeOutcomes(json, OUTCOMES, outcomes);
            return json;
        }
    }
}
