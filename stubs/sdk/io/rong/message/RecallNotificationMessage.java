// Part of the RongCloud IMKit/IMLib replacement: what a recalled message is replaced by, for everyone
// who has it: a one-line notice ("… 撤回了一条消息").
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:RcNtf", flag = MessageTag.ISPERSISTED)
public class RecallNotificationMessage extends MessageContent {
    private final String message;

    public RecallNotificationMessage(String message) {
        this.message = message;
    }

    public RecallNotificationMessage(byte[] data) {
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
