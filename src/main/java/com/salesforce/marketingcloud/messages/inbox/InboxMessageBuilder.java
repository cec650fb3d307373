package com.salesforce.marketingcloud.messages.inbox;

import java.util.Map;

/**
 * Builds an InboxMessage; each setter returns this builder.
 */
public abstract class InboxMessageBuilder {

    public abstract InboxMessageBuilder setRequestId(String requestId);

    public abstract InboxMessageBuilder setMessageHash(String messageHash);

    public abstract InboxMessageBuilder setCustomKeys(Map<String, String> customKeys);

    public abstract InboxMessageBuilder setTitle(String title);

    public abstract InboxMessageBuilder setAlert(String alert);

    public abstract InboxMessageBuilder setSound(String sound);

    public abstract InboxMessageBuilder setMedia(InboxMessage.Media media);

    /**
     * Required; null is rejected.
     */
    public abstract InboxMessageBuilder setMessageId(String messageId);

    /**
     * Required.
     */
    public abstract InboxMessageBuilder setMessageType(int messageType);

    /**
     * Required.
     */
    public abstract InboxMessageBuilder setContentType(int contentType);

    /**
     * Required; null is rejected.
     */
    public abstract InboxMessageBuilder setUrl(String url);

    /**
     * @throws IllegalStateException naming every required value that was not set.
     */
    public abstract InboxMessage build();
}
