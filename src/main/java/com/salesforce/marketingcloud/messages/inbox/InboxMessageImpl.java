/*
 * Concrete inbox message whose only code is a constructor handing all seventeen values, unchanged
 * and in order, to AbstractInboxMessage.
 */
package com.salesforce.marketingcloud.messages.inbox;

import java.util.Date;
import java.util.Map;

/**
 * The message AbstractInboxMessage.Builder builds.
 */
final class InboxMessageImpl extends AbstractInboxMessage {

    InboxMessageImpl(String requestId, String messageHash, String subject, Map<String, String> customKeys,
                     String custom, String title, String alert, String sound, Media media, String messageId,
                     Date startDateUtc, Date endDateUtc, Date sendDateUtc, int messageType, int contentType,
                     String url, int viewCount) {
        // Adjacent parameters share types, such as three Dates and several Strings, so swapped
        // arguments compile without error.
        super(requestId, messageHash, subject, customKeys, custom, title, alert, sound, media, messageId,
                startDateUtc, endDateUtc, sendDateUtc, messageType, contentType, url, viewCount);
    }
}
