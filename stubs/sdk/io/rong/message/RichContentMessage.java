// Part of the RongCloud IMKit/IMLib replacement: a rich (text and picture) message; the kit reads
// its text.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:ImgTextMsg", flag = MessageTag.ISCOUNTED)
public class RichContentMessage extends MessageContent {
    private final String content;

    public RichContentMessage(byte[] data) {
        content = Contents.read(this, data).optString("content");
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        return Contents.write(this, "content", content);
    }
}
