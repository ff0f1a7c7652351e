// Part of the RongCloud IMKit/IMLib replacement: a one-line notice shown in the middle of a
// conversation.
package io.rong.message;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:InfoNtf", flag = MessageTag.ISPERSISTED)
public class InformationNotificationMessage extends NoticeMessage {

    public InformationNotificationMessage(String message) {
        super(message);
    }

    public InformationNotificationMessage(byte[] data) {
        super(data);
    }
}
