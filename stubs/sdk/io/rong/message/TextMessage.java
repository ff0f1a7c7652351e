// Part of the RongCloud IMKit/IMLib replacement: a text message.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:TxtMsg", flag = MessageTag.ISCOUNTED)
public class TextMessage extends MessageContent {
    /**
     * No setter here, unlike RongCloud's TextMessage, whose setContent changes the text.
     */
    private String content;

    private TextMessage() {
    }

    public TextMessage(byte[] data) {
        content = Contents.read(this, data).optString("content");
    }

    public static TextMessage obtain(String text) {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        return Contents.write(this, "content", content);
    }
}
