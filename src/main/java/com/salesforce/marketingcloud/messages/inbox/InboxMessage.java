package com.salesforce.marketingcloud.messages.inbox;

import java.util.Date;
import java.util.Map;

/**
 * A message kept in the user's inbox. Id and url are always set; the other values may be null.
 *
 * @see InboxMessageBuilder
 */
public abstract class InboxMessage {

    public abstract String getRequestId();

    public abstract String getMessageHash();

    public abstract String getSubject();

    public abstract Map<String, String> getCustomKeys();

    public abstract String getCustom();

    public abstract String getTitle();

    public abstract String getAlert();

    public abstract String getSound();

    public abstract Media getMedia();

    public abstract String getMessageId();

    public abstract Date getStartDateUtc();

    public abstract Date getEndDateUtc();

    public abstract Date getSendDateUtc();

    public abstract int getMessageType();

    public abstract int getContentType();

    public abstract String getUrl();

    /**
     * How many times the message was shown; kept inside the library.
     */
    abstract int getViewCount();

    /**
     * An image or other media shown with a message: its url and the text that stands for it.
     * Equal when both values are equal.
     */
    public static final class Media {
        private final String url;
        private final String altText;

        public Media(String url, String altText) {
            this.url = url;
            this.altText = altText;
        }

        public String getUrl() {
            return url;
        }

        public String getAltText() {
            return altText;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Media) {
                Media that = (Media) o;
                return ((url == null) ? (that.url == null) : url.equals(that.url))
                        && ((altText == null) ? (that.altText == null) : altText.equals(that.altText));
            }
            return false;
        }

        @Override
        public int hashCode() {
            return 31 * ((url == null) ? 0 : url.hashCode()) + ((altText == null) ? 0 : altText.hashCode());
        }

        @Override
        public String toString() {
            return "Media{url=" + url + ", altText=" + altText + "}";
        }
    }
}
