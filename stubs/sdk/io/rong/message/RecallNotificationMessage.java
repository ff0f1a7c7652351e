// Part of the RongCloud IMKit/IMLib replacement: what a recalled message is replaced by, for everyone
// who has it: a one-line notice ("… 撤回了一条消息").
package io.rong.message;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:RcNtf", flag = MessageTag.ISPERSISTED)
public class RecallNotificationMessage extends NoticeMessage {

    public RecallNotificationMessage(String message) {
        super(message);
    }

    public RecallNotificationMessage(byte[] data) {
        super(data);
    }
}
