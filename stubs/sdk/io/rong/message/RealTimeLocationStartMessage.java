// Part of the RongCloud IMKit/IMLib replacement: the notice that a user started sharing their
// location live (shown by RealTimeLocationMessageProvider).
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:RLStart", flag = MessageTag.ISCOUNTED)
public class RealTimeLocationStartMessage extends MessageContent {

    public RealTimeLocationStartMessage(byte[] data) {
        Contents.read(this, data);
    }

    @Override
    public byte[] encode() {
        return Contents.write(this);
    }
}
