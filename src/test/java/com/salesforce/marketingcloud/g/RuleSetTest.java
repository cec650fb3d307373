/*
 * Tests RuleSet reading and writing JSON. fromJson keeps the good rules and outcomes and drops a
 * rule with an unknown operator and an outcome that is not an object. toJson writes the date back
 * as given and leaves out null fields, and reading the written JSON again gives the same text. A
 * last test feeds a parsed rule into a DoublePredicate.
 */
package com.salesforce.marketingcloud.g;

import com.salesforce.marketingcloud.g.a.DoublePredicate;
import com.salesforce.marketingcloud.g.a.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** org.json and android.util.Log come from Android, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class RuleSetTest {
    @Test
    public void roundTripKeepsEverythingButTheBadElements() throws Exception {
        // The bad elements are the rule with operator SOMETIMES and the plain string in outcomes,
        // so 2 of 3 rules and 1 of 2 outcomes remain.
        JSONObject json = new JSONObject("{\"id\":\"rs1\",\"name\":\"Season\",\"date\":\"2024-01-31T08:00:00.000Z\","
                + "\"rules\":[{\"key\":\"distance\",\"operator\":\"GTEQ\",\"value\":10},"
                + "{\"key\":\"sport\",\"operator\":\"SOMETIMES\",\"value\":\"ski\"},"
                + "{\"key\":\"snow\",\"operator\":\"EQ\",\"value\":true}],"
                + "\"outcomes\":[{\"id\":\"o1\",\"type\":\"badge\"},\"not an outcome\"]}");
        RuleSet ruleSet = RuleSet.fromJson(json);
        assertEquals("Season", ruleSet.getName());
        assertEquals(2, ruleSet.getRules().size());
        // Index 1 is the snow rule because the sport rule was dropped.
        Rule snow = ruleSet.getRules().get(1);
        assertEquals("snow", snow.getKey());
        assertEquals(Rule.Operator.EQ, snow.getOperator());
        assertEquals(true, snow.getValue());
        assertEquals(1, ruleSet.getOutcomes().size());
        assertEquals("badge", ruleSet.getOutcomes().get(0).getType());

        JSONObject written = ruleSet.toJson();
        assertEquals("2024-01-31T08:00:00.000Z", written.getString("date"));
        // assertEquals with a boxed 10 passes only if the value is still the Integer 10, not a
        // double.
        assertEquals(10, written.getJSONArray("rules").getJSONObject(0).get("value"));
        RuleSet again = RuleSet.fromJson(written);
        assertEquals(ruleSet.getDate(), again.getDate());
        assertEquals(written.toString(), again.toJson().toString());
    }

    @Test
    public void onlyTheIdIsRequiredAndABadDateIsRefused() throws Exception {
        // A JSON null name reads as null, and the missing date, rules and outcomes stay null, so
        // toJson writes the id alone.
        RuleSet bare = RuleSet.fromJson(new JSONObject("{\"id\":\"rs2\",\"name\":null}"));
        assertNull(bare.getName());
        assertNull(bare.getDate());
        assertNull(bare.getRules());
        assertEquals("{\"id\":\"rs2\"}", bare.toJson().toString());
        try {
            // A date not in the ISO form that the first test uses makes fromJson throw
            // JSONException.
            RuleSet.fromJson(new JSONObject("{\"id\":\"rs3\",\"date\":\"31/01/2024\"}"));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void readmeExample() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"rs1\",\"name\":\"Long runs\","
                + "\"rules\":[{\"key\":\"distance\",\"operator\":\"GTEQ\",\"value\":10}],"
                + "\"outcomes\":[{\"id\":\"badge-10k\",\"type\":\"badge\"}]}");
        RuleSet ruleSet = RuleSet.fromJson(json);
        Rule rule = ruleSet.getRules().get(0);
        // 12.5 against GTEQ 10 passes, so the badge-10k outcome applies.
        Predicate predicate = new DoublePredicate(12.5, rule.getOperator(), rule.getValue());
        if (predicate.passes()) {
            System.out.println("Outcome: " + ruleSet.getOutcomes().get(0).getId()); // Outcome: badge-10k
        }

        assertTrue(predicate.passes());
        assertEquals("badge-10k", ruleSet.getOutcomes().get(0).getId());
    }
}
