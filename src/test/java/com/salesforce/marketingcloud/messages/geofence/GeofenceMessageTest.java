/*
 * Checks that GeofenceMessage.parse reads a JSON object into the refresh center, the refresh
 * radius and a list of fences, each with an id, a center and a radius. It also checks that absent
 * keys and keys set to JSON null leave a null center, a zero radius and an empty fence list
 * instead of failing.
 */
package com.salesforce.marketingcloud.messages.geofence;

import com.salesforce.marketingcloud.messages.Fence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** org.json comes from Android, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceMessageTest {
    @Test
    public void parsesCenterRadiusAndFences() throws Exception {
        // The extra "other" key is ignored, and the fences keep their array order, so index 1
        // below is "f2".
        AbstractGeofenceMessage message = (AbstractGeofenceMessage) GeofenceMessage.parse(new JSONObject(
                "{\"refreshCenter\":{\"latitude\":45.9,\"longitude\":6.87},\"refreshRadius\":5000,\"other\":1,"
                        + "\"fences\":[{\"id\":\"f1\",\"center\":{\"latitude\":45.92,\"longitude\":6.86},\"radius\":150},"
                        + "{\"id\":\"f2\",\"center\":{\"latitude\":45.88,\"longitude\":6.9},\"radius\":300}]}"));
        // A delta of 0 demands exactly the double parsed from the text.
        assertEquals(45.9, message.getCenter().getLatitude(), 0);
        assertEquals(6.87, message.getCenter().getLongitude(), 0);
        assertEquals(5000, message.getRadius());
        assertEquals(2, message.getFences().size());
        Fence second = message.getFences().get(1);
        assertEquals("f2", second.getId());
        assertEquals(45.88, second.getCenter().getLatitude(), 0);
        assertEquals(6.9, second.getCenter().getLongitude(), 0);
        assertEquals(300, second.getRadius());
    }

    @Test
    public void absentAndNullKeysKeepTheDefaults() throws Exception {
        // One pass per case: first the keys left out, then the keys present with JSON null.
        for (String json : new String[]{"{}", "{\"refreshCenter\":null,\"refreshRadius\":null,\"fences\":null}"}) {
            AbstractGeofenceMessage message = (AbstractGeofenceMessage) GeofenceMessage.parse(new JSONObject(json));
            assertNull(message.getCenter());
            assertEquals(0, message.getRadius());
            assertTrue(message.getFences().isEmpty());
        }
    }
}
