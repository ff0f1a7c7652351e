// Part of the RongCloud IMKit/IMLib replacement: one user's "is typing" state, by the object name of
// what they are composing (text or voice).
package io.rong.imlib.TypingMessage;

public class TypingStatus {
    private final String typingContentType;

    public TypingStatus(String typingContentType) {
        this.typingContentType = typingContentType;
    }

    public String getTypingContentType() {
        return typingContentType;
    }
}
