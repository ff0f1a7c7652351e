// Part of the RongCloud IMKit/IMLib replacement: what the one-line notices shown in the middle of a
// conversation (information and recall notices) share: their text.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public abstract class NoticeMessage extends MessageContent {
    private final String message;

    NoticeMessage(String message) {
        this.message = message;
    }

    NoticeMessage(byte[] data) {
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
