// Part of the RongCloud IMKit/IMLib replacement: one message of a conversation, as this user's copy
// of it (its id, sender, time, direction and sending status).
package io.rong.imlib.model;

/**
 * Unlike RongIMLib's Message, this one is not Parcelable and keeps no extra or received status,
 * only the fields below.
 */
public class Message {

    /**
     * RongIMLib's SentStatus also has RECEIVED, READ and more, each with an int value; this stub
     * has just these three.
     */
    public enum SentStatus {
        SENDING, FAILED, SENT
    }

    public enum MessageDirection {
        SEND, RECEIVE
    }

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private MessageContent content;
    private int messageId;
    private String senderUserId;
    private long sentTime;
    private SentStatus sentStatus;
    private MessageDirection messageDirection;
    private String objectName;

    private Message(String targetId, Conversation.ConversationType conversationType, MessageContent content) {
        this.targetId = targetId;
        this.conversationType = conversationType;
        this.content = content;
    }

    public static Message obtain(String targetId, Conversation.ConversationType conversationType, MessageContent content) {
        return new Message(targetId, conversationType, content);
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(MessageDirection messageDirection) {
        this.messageDirection = messageDirection;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
}
