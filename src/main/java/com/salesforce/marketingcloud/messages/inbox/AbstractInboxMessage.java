/*
 * Holds every field of an inbox message as an immutable value and answers the InboxMessage getters
 * from those fields. Equality, hashing and the text form all cover the same seventeen fields.
 * Because equals reads the other side through its getters, any InboxMessage with matching values
 * compares equal. The nested Builder collects values one setter at a time. Its build method checks
 * that the required ones were set and only then constructs an InboxMessageImpl.
 */
package com.salesforce.marketingcloud.messages.inbox;

import java.util.Date;
import java.util.Map;

abstract class AbstractInboxMessage extends InboxMessage {

    /**
     * Every field is final and set once in the constructor. Only messageId and url are guaranteed
     * non-null, and equals and hashCode rely on that.
     */
    private final String requestId;
    private final String messageHash;
    private final String subject;
    /**
     * The constructor stores the map reference as passed without copying it, so later changes made
     * through that reference show up in getCustomKeys, equals and hashCode.
     */
    private final Map<String, String> customKeys;
    private final String custom;
    private final String title;
    private final String alert;
    private final String sound;
    private final Media media;
    private final String messageId;
    private final Date startDateUtc;
    private final Date endDateUtc;
    private final Date sendDateUtc;
    private final int messageType;
    private final int contentType;
    private final String url;
    /**
     * The view count is part of equality, so two copies of the same message with different view
     * counts are unequal.
     */
    private final int viewCount;

    /**
     * A null messageId or url throws NullPointerException, so no instance exists with either
     * missing.
     */
    AbstractInboxMessage(String requestId, String messageHash, String subject, Map<String, String> customKeys,
                         String custom, String title, String alert, String sound, Media media, String messageId,
                         Date startDateUtc, Date endDateUtc, Date sendDateUtc, int messageType, int contentType,
                         String url, int viewCount) {
        this.requestId = requestId;
        this.messageHash = messageHash;
        this.subject = subject;
        this.customKeys = customKeys;
        this.custom = custom;
        this.title = title;
        this.alert = alert;
        this.sound = sound;
        this.media = media;
        // This repeats the Builder's check, so construction without the Builder is held to the
        // same rule.
        if (messageId == null) {
            throw new NullPointerException("Null id");
        }
        this.messageId = messageId;
        this.startDateUtc = startDateUtc;
        this.endDateUtc = endDateUtc;
        this.sendDateUtc = sendDateUtc;
        this.messageType = messageType;
        this.contentType = contentType;
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
        this.viewCount = viewCount;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getMessageHash() {
        return messageHash;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public Map<String, String> getCustomKeys() {
        return customKeys;
    }

    @Override
    public String getCustom() {
        return custom;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getAlert() {
        return alert;
    }

    @Override
    public String getSound() {
        return sound;
    }

    @Override
    public Media getMedia() {
        return media;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public Date getStartDateUtc() {
        return startDateUtc;
    }

    @Override
    public Date getEndDateUtc() {
        return endDateUtc;
    }

    @Override
    public Date getSendDateUtc() {
        return sendDateUtc;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    @Override
    public int getContentType() {
        return contentType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * This getter is package-private, unlike the others, so only code in this package can read it;
     * equals calls it on the other message.
     */
    @Override
    int getViewCount() {
        return viewCount;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any InboxMessage is accepted, not only this class, so the comparison goes through the
        // other object's getters.
        if (o instanceof InboxMessage) {
            InboxMessage that = (InboxMessage) o;
            // Each nullable field counts as equal when both sides are null or when equals holds.
            // messageId and url are compared directly because the constructor rejects null for
            // them. Example: subject null here and "Hi" on the other side fails at the third
            // clause, and && stops at that first mismatch.
            return ((this.requestId == null) ? (that.getRequestId() == null) : this.requestId.equals(that.getRequestId()))
                    && ((this.messageHash == null) ? (that.getMessageHash() == null) : this.messageHash.equals(that.getMessageHash()))
                    && ((this.subject == null) ? (that.getSubject() == null) : this.subject.equals(that.getSubject()))
                    && ((this.customKeys == null) ? (that.getCustomKeys() == null) : this.customKeys.equals(that.getCustomKeys()))
                    && ((this.custom == null) ?  (that.getCustom() == null) : this.custom.equals(that.getCustom()))
                    && ((this.title == null) ?  (that.getTitle() == null) : this.title.equals(that.getTitle()))
                    && ((this.alert == null) ?  (that.getAlert() == null) : this.alert.equals(that.getAlert()))
                    && ((this.sound == null) ?  (that.getSound() == null) : this.sound.equals(that.getSound()))
                    && ((this.media == null) ?  (that.getMedia() == null) : this.media.equals(that.getMedia()))
                    && (this.messageId.equals(that.getMessageId()))
                    && ((this.startDateUtc == null) ? (that.getStartDateUtc() == null) : this.startDateUtc.equals(that.getStartDateUtc()))
                    && ((this.endDateUtc == null) ? (that.getEndDateUtc() == null) : this.endDateUtc.equals(that.getEndDateUtc()))
                    && ((this.sendDateUtc == null) ? (that.getSendDateUtc() == null) : this.sendDateUtc.equals(that.getSendDateUtc()))
                    && (this.messageType == that.getMessageType())
                    && (this.contentType == that.getContentType())
                    && (this.url.equals(that.getUrl()))
                    && (this.viewCount == that.getViewCount());
        }
        // This is also reached for null, since null is not an instance of InboxMessage.
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field, in the order equals checks them, multiplies by 1000003
        // and XORs in the field's hash, or 0 for null; the int fields are XORed in directly.
        // Example: with requestId null, the first step gives 1 * 1000003 = 1000003, and XOR 0
        // leaves 1000003. The next multiply overflows int and wraps, as Java int arithmetic does.
        int h = 1;
        h *= 1000003;
        h ^= (requestId == null) ? 0 : requestId.hashCode();
        h *= 1000003;
        h ^= (messageHash == null) ? 0 : messageHash.hashCode();
        h *= 1000003;
        h ^= (subject == null) ? 0 : subject.hashCode();
        h *= 1000003;
        h ^= (customKeys == null) ? 0 : customKeys.hashCode();
        h *= 1000003;
        h ^= (custom == null) ? 0 : custom.hashCode();
        h *= 1000003;
        h ^= (title == null) ? 0 : title.hashCode();
        h *= 1000003;
        h ^= (alert == null) ? 0 : alert.hashCode();
        h *= 1000003;
        h ^= (sound == null) ? 0 : sound.hashCode();
        h *= 1000003;
        h ^= (media == null) ? 0 : media.hashCode();
        h *= 1000003;
        // There is no null guard because the constructor guarantees messageId is non-null; the
        // same holds for url below.
        h ^= messageId.hashCode();
        h *= 1000003;
        h ^= (startDateUtc == null) ? 0 : startDateUtc.hashCode();
        h *= 1000003;
        h ^= (endDateUtc == null) ? 0 : endDateUtc.hashCode();
        h *= 1000003;
        h ^= (sendDateUtc == null) ? 0 : sendDateUtc.hashCode();
        h *= 1000003;
        h ^= messageType;
        h *= 1000003;
        h ^= contentType;
        h *= 1000003;
        h ^= url.hashCode();
        h *= 1000003;
        h ^= viewCount;
        return h;
    }

    @Override
    public String toString() {
        // The messageId field is labelled id here, matching the NullPointerException messages and
        // the name that build reports.
        return "InboxMessage{"
                + "requestId=" + requestId + ", "
                + "messageHash=" + messageHash + ", "
                + "subject=" + subject + ", "
                + "customKeys=" + customKeys + ", "
                + "custom=" + custom + ", "
                + "title=" + title + ", "
                + "alert=" + alert + ", "
                + "sound=" + sound + ", "
                + "media=" + media + ", "
                + "id=" + messageId + ", "
                + "startDateUtc=" + startDateUtc + ", "
                + "endDateUtc=" + endDateUtc + ", "
                + "sendDateUtc=" + sendDateUtc + ", "
                + "messageType=" + messageType + ", "
                + "contentType=" + contentType + ", "
                + "url=" + url + ", "
                + "viewCount=" + viewCount
                + "}";
    }

    /**
     * Fields start null. The int-valued ones are boxed Integers so that null can mean never set,
     * which build tells apart from a set 0. Only fields with a setter below can be filled;
     * subject, custom and the three dates reach the constructor as null.
     */
    static final class Builder extends InboxMessageBuilder {
        private String requestId;
        private String messageHash;
        private String subject;
        private Map<String, String> customKeys;
        private String custom;
        private String title;
        private String alert;
        private String sound;
        private Media media;
        private String messageId;
        private Date startDateUtc;
        private Date endDateUtc;
        private Date sendDateUtc;
        private Integer messageType;
        private Integer contentType;
        private String url;
        private Integer viewCount;

        /**
         * Every setter returns this so calls can be chained, and a later call overwrites an
         * earlier value.
         */
        @Override
        public InboxMessageBuilder setMessageType(int messageType) {
            this.messageType = messageType;
            return this;
        }

        @Override
        public InboxMessageBuilder setMedia(Media media) {
            this.media = media;
            return this;
        }

        @Override
        public InboxMessageBuilder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        @Override
        public InboxMessageBuilder setCustomKeys(Map<String, String> customKeys) {
            this.customKeys = customKeys;
            return this;
        }

        /**
         * Collects the names of every unset required property before failing, so one exception
         * reports all of them. Example: with only id and url unset, missing becomes " id url" and
         * the message reads "Missing required properties: id url".
         */
        @Override
        public InboxMessage build() {
            String missing = "";
            if (this.messageId == null) {
                missing += " id";
            }
            if (this.messageType == null) {
                missing += " messageType";
            }
            if (this.contentType == null) {
                missing += " contentType";
            }
            if (this.url == null) {
                missing += " url";
            }
            if (this.viewCount == null) {
                missing += " viewCount";
            }
            // An empty string here means all five required values were set.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The boxed messageType, contentType and viewCount are unboxed here, which cannot fail
            // because build has already rejected null for each.
            return new InboxMessageImpl(
                    this.requestId,
                    this.messageHash,
                    this.subject,
                    this.customKeys,
                    this.custom,
                    this.title,
                    this.alert,
                    this.sound,
                    this.media,
                    this.messageId,
                    this.startDateUtc,
                    this.endDateUtc,
                    this.sendDateUtc,
                    this.messageType,
                    this.contentType,
                    this.url,
                    this.viewCount);
        }

        @Override
        public InboxMessageBuilder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        @Override
        public InboxMessageBuilder setMessageHash(String messageHash) {
            this.messageHash = messageHash;
            return this;
        }

        /**
         * An int always fills the boxed field, so viewCount counts as present once this is called,
         * even with 0.
         */
        public InboxMessageBuilder setViewCount(int viewCount) {
            this.viewCount = viewCount;
            return this;
        }

        @Override
        public InboxMessageBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        public InboxMessageBuilder setAlert(String alert) {
            this.alert = alert;
            return this;
        }

        @Override
        public InboxMessageBuilder setSound(String sound) {
            this.sound = sound;
            return this;
        }

        @Override
        public InboxMessageBuilder setMessageId(String messageId) {
            // Null fails at once instead of waiting for build, and a builder on which this threw
            // keeps its previous id.
            if (messageId == null) {
                throw new NullPointerException("Null id");
            }
            this.messageId = messageId;
            return this;
        }

        @Override
        public InboxMessageBuilder setUrl(String url) {
            // Null is rejected at once, as in setMessageId, so build's url check only fires when
            // setUrl was never called.
            if (url == null) {
                throw new NullPointerException("Null url");
            }
            this.url = url;
            return this;
        }
    }

}
