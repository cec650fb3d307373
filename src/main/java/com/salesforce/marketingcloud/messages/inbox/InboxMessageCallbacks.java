/*
 * Groups two single-method callbacks, one taking a boolean result and one taking a list of inbox
 * messages, with a shared log tag.
 */
package com.salesforce.marketingcloud.messages.inbox;

import com.salesforce.marketingcloud.LogTags;

import java.util.List;

public interface InboxMessageCallbacks {
    String logTag = LogTags.tagFor(InboxMessageCallbacks.class);

    interface BooleanCallback {
        void onResult(boolean result);
    }

    interface InboxMessagesCallback {
        void onMessagesLoaded(List<InboxMessage> messages);
    }
}
