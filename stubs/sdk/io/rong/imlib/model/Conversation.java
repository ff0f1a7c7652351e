// Part of the RongCloud IMKit/IMLib replacement: a conversation's kinds and the state the IM service
// keeps for it per user.
package io.rong.imlib.model;

import java.util.Locale;

public class Conversation {

    public enum ConversationType {
        NONE, PRIVATE, DISCUSSION, GROUP, CHATROOM, CUSTOMER_SERVICE, SYSTEM, APP_PUBLIC_SERVICE, PUBLIC_SERVICE;

        /** The lower-case name used in conversation uris and by the IM service. */
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB, NOTIFY
    }

    private final boolean top;

    public Conversation(boolean top) {
        this.top = top;
    }

    public boolean isTop() {
        return top;
    }
}
