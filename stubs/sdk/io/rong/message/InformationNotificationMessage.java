// Part of the RongCloud IMKit/IMLib replacement: a one-line notice shown in the middle of a
// conversation.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:InfoNtf", flag = MessageTag.ISPERSISTED)
public class InformationNotificationMessage extends MessageContent {
    private final String message;

    public InformationNotificationMessage(String message) {
        this.message = message;
    }

    public InformationNotificationMessage(byte[] data) {
        message = Contents.read(this, data).optString("message");
    }

    public String getMessage() {
        return message;
    }

    @Override
    public byte[] encode() {
        return Contents.write(this, "message", message);
    }
}
