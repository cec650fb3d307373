/*
 * Checks the inbox message builder's report of missing required properties, and the value class it
 * builds. Messages are also made directly through reflection, with all 17 constructor arguments
 * given in order. A built message can then be compared with one made from a known array. Equality
 * is tested field by field by changing one argument at a time.
 */
package com.salesforce.marketingcloud.messages.inbox;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class InboxMessageTest {
    /**
     * One value per constructor parameter, in declaration order. OTHERS differs from FIELDS at
     * every index, so swapping in one entry changes exactly one field.
     */
    private static final Object[] FIELDS = {"req", "hash", "subject", Collections.singletonMap("k", "v"), "custom",
            "title", "alert", "sound", new InboxMessage.Media("http://m", "alt"), "id1", new Date(1), new Date(2),
            new Date(3), 1, 2, "http://u", 4};
    private static final Object[] OTHERS = {"req2", "hash2", "subject2", Collections.singletonMap("k", "w"), "custom2",
            "title2", "alert2", "sound2", new InboxMessage.Media("http://m", "alt2"), "id2", new Date(11), new Date(12),
            new Date(13), 5, 6, "http://u2", 7};

    private static InboxMessage message(Object[] fields) throws Exception {
        // Relies on reflection order: index 0 must be the all-fields constructor. newInstance
        // takes the array as its argument list, so the array's length and order must match the
        // parameters.
        Constructor<?> constructor = InboxMessageImpl.class.getDeclaredConstructors()[0];
        return (InboxMessage) constructor.newInstance(fields);
    }

    @Test
    public void buildNamesEveryMissingRequiredField() {
        try {
            new AbstractInboxMessage.Builder().setTitle("t").build();
            fail();
        } catch (IllegalStateException e) {
            // Only title was set, so all five required properties are listed, space-separated, in
            // this fixed order.
            assertEquals("Missing required properties: id messageType contentType url viewCount", e.getMessage());
        }
        try {
            new AbstractInboxMessage.Builder().setMessageId("id1").setUrl("http://u").setContentType(0).build();
            fail();
        } catch (IllegalStateException e) {
            // contentType 0 counts as set, so a zero int is not taken as missing. Only messageType
            // and viewCount remain.
            assertEquals("Missing required properties: messageType viewCount", e.getMessage());
        }
    }

    @Test
    public void builtMessageCarriesEachValueAndEqualityCoversEveryField() throws Exception {
        AbstractInboxMessage.Builder builder = new AbstractInboxMessage.Builder();
        builder.setRequestId("req").setMessageHash("hash").setCustomKeys(Collections.singletonMap("k", "v"))
                .setTitle("title").setAlert("alert").setSound("sound").setMedia(new InboxMessage.Media("http://m", "alt"))
                .setMessageId("id1").setMessageType(1).setContentType(2).setUrl("http://u");
        builder.setViewCount(4);
        // Positions left unset on the builder, 2, 4 and 10 to 12, must come out null in the built
        // message.
        assertEquals(message(new Object[]{"req", "hash", null, Collections.singletonMap("k", "v"), null, "title",
                "alert", "sound", new InboxMessage.Media("http://m", "alt"), "id1", null, null, null, 1, 2, "http://u", 4}),
                builder.build());

        InboxMessage full = message(FIELDS);
        // clone() gives a separate array with the same elements, so this compares two distinct
        // message instances built from equal values.
        assertEquals(full, message(FIELDS.clone()));
        assertEquals(full.hashCode(), message(FIELDS.clone()).hashCode());
        // Changing one position at a time proves that equals looks at each of the 17 fields. On
        // failure, the assertion message names the index that was ignored.
        for (int i = 0; i < FIELDS.length; i++) {
            Object[] changed = FIELDS.clone();
            changed[i] = OTHERS[i];
            assertNotEquals("field " + i, full, message(changed));
        }
    }
}
