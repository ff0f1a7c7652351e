// Part of the RongCloud IMKit/IMLib replacement: the kit's entry point. It sends through the IM
// service (see RongIMClient), runs the app's send and receive listeners, keeps the message providers,
// opens conversation screens, and tells the open conversation screens of every message that is
// sent, received, inserted, recalled, deleted or cleared.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.FileMessageItemProvider;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.InfoNotificationMsgItemProvider;
import io.rong.imkit.widget.provider.LocationMessageItemProvider;
import io.rong.imkit.widget.provider.RecallMessageItemProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.MediaMessageContent;
import io.rong.message.RecallNotificationMessage;

public class RongIM {
    private static final RongIM instance = new RongIM();
    private static final Map<Class<?>, IContainerItemProvider.MessageProvider> providers = new HashMap<>();
    private static RongIMClient.OnReceiveMessageListener receiveListener;
    private static ConversationBehaviorListener behaviorListener;

    static {
        for (IContainerItemProvider.MessageProvider provider : new IContainerItemProvider.MessageProvider[]{
                new TextMessageItemProvider(), new ImageMessageItemProvider(), new VoiceMessageItemProvider(),
                new InfoNotificationMsgItemProvider(), new FileMessageItemProvider(), new LocationMessageItemProvider(),
                new RecallMessageItemProvider()}) {
            registerMessageTemplate(provider);
        }
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() != null && message.getContent().getUserInfo() != null) {
                    RongUserInfoManager.getInstance().setUserInfo(message.getContent().getUserInfo());
                }
                instance.changed(UIMessage.obtain(message));
                // The sender's own copies of what the backend sent on its behalf only show in its conversations.
                if (message.getMessageDirection() == Message.MessageDirection.RECEIVE && receiveListener != null) {
                    receiveListener.onReceived(message, left);
                }
                return true;
            }
        });
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<MessageObserver> observers = new ArrayList<>();
    private OnSendMessageListener sendListener;
    private IGroupMembersProvider groupMembersProvider;
    private boolean attachUserInfo;

    public static RongIM getInstance() {
        return instance;
    }

    /** Gives the kit the application's context; the application calls it once in onCreate. */
    public static void init(Context context) {
        // Only records the context, whereas IMKit's init also sets up RongIMClient with the app
        // key; here the built-in message providers are registered when this class loads.
        RongContext.init(context);
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        RongIMClient.registerMessageType(type);
    }

    /** Draws the content type named by the provider's @ProviderTag with this provider. */
    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        providers.put(provider.getClass().getAnnotation(ProviderTag.class).messageContent(), provider);
    }

    public static IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type) {
        return providers.get(type);
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        behaviorListener = listener;
    }

    public static ConversationBehaviorListener getConversationBehaviorListener() {
        return behaviorListener;
    }

    /** Read receipts are not shown by this kit. */
    public void setReadReceiptConversationTypeList(Conversation.ConversationType... types) {
    }

    /** The kit's message list has no new-message or unread icons. */
    public void enableNewComingMessageIcon(boolean enable) {
    }

    /** The kit's message list has no new-message or unread icons. */
    public void enableUnreadMessageIcon(boolean enable) {
    }

    /** Whether sent contents carry the current user's cached info (read by the receiving kit). */
    public void setMessageAttachedUserInfo(boolean attach) {
        attachUserInfo = attach;
    }

    public void logout() {
        RongIMClient.getInstance().logout();
    }

    public String getCurrentUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    public long getDeltaTime() {
        return RongIMClient.getInstance().getDeltaTime();
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        sendListener = listener;
    }

    public void setGroupMembersProvider(IGroupMembersProvider provider) {
        groupMembersProvider = provider;
    }

    public IGroupMembersProvider getGroupMembersProvider() {
        return groupMembersProvider;
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
    }

    public void startGroupChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetId, title);
    }

    private void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        RongUserInfoManager.getInstance().setUserInfo(userInfo);
    }

    public void refreshGroupInfoCache(Group group) {
        RongUserInfoManager.getInstance().setGroupInfo(group);
    }

    /**
     * pushContent and pushData are not used here, so no push notification text or extra data goes
     * with the message, unlike IMKit, which hands both to RongCloud's push service.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        UIMessage ui = prepare(message);
        if (ui != null) {
            if (callback != null) {
                // IMKit stores the message locally before onAttached and passes it with its id,
                // whereas here the id is only set once the "send" request answers in transmit.
                callback.onAttached(ui.getMessage());
            }
            transmit(ui, callback);
        }
    }

    /**
     * Sends a message with a file. With an uploader callback the app uploads it and the message goes
     * once it reports success; without one the kit uploads the content's local file to the IM service.
     */
    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 final IRongCallback.ISendMediaMessageCallbackWithUploader callback) {
        final UIMessage ui = prepare(message);
        if (ui == null) {
            return;
        }
        final Message sending = ui.getMessage();
        final MediaMessageContent content = (MediaMessageContent) sending.getContent();
        if (callback == null) {
            RongIMClient.getInstance().upload(RongContext.getInstance(), content.getLocalPath(), new RongIMClient.ResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    content.setMediaUrl(Uri.parse(data.getString("url")));
                    transmit(ui, null);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    failed(ui, errorCode, null);
                }
            });
            return;
        }
        final IRongCallback.ISendMessageCallback done = new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
                callback.onSuccess(message);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                callback.onError(message, errorCode);
            }
        };
        callback.onAttached(sending, new IRongCallback.MediaMessageUploader() {
            @Override
            public void update(final int progress) {
                main.post(() -> {
                    ui.setProgress(progress);
                    changed(ui);
                    callback.onProgress(sending, progress);
                });
            }

            @Override
            public void success(final Uri uri) {
                main.post(() -> {
                    content.setMediaUrl(uri);
                    transmit(ui, done);
                });
            }

            @Override
            public void error() {
                main.post(() -> failed(ui, RongIMClient.ErrorCode.UNKNOWN, done));
            }
        });
    }

    /** Runs the send listener (which may change or swallow the message) and shows the message as being sent. */
    private UIMessage prepare(Message message) {
        if (sendListener != null) {
            message = sendListener.onSend(message);
            if (message == null) {
                return null;
            }
        }
        MessageContent content = message.getContent();
        if (attachUserInfo && content.getUserInfo() == null) {
            content.setUserInfo(RongUserInfoManager.getInstance().getUserInfo(getCurrentUserId()));
        }
        message.setSenderUserId(getCurrentUserId());
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentStatus(Message.SentStatus.SENDING);
        message.setSentTime(System.currentTimeMillis() - getDeltaTime());
        message.setObjectName(content.getClass().getAnnotation(MessageTag.class).value());
        UIMessage ui = UIMessage.obtain(message);
        changed(ui);
        return ui;
    }

    private void transmit(final UIMessage ui, final IRongCallback.ISendMessageCallback callback) {
        final Message message = ui.getMessage();
        MessageContent content = message.getContent();
        RongIMClient.getInstance().request("send", new RongIMClient.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                message.setMessageId(data.getIntValue("id"));
                message.setSentTime(data.getLongValue("sentTime"));
                message.setSentStatus(Message.SentStatus.SENT);
                changed(ui);
                if (sendListener != null) {
                    sendListener.onSent(message, null);
                }
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                failed(ui, errorCode, callback);
            }
        }, "type", message.getConversationType().getName(), "targetId", message.getTargetId(),
                "objectName", message.getObjectName(), "flag", String.valueOf(content.getClass().getAnnotation(MessageTag.class).flag()),
                "content", encode(content));
    }

    private void failed(UIMessage ui, RongIMClient.ErrorCode errorCode, IRongCallback.ISendMessageCallback callback) {
        Message message = ui.getMessage();
        message.setSentStatus(Message.SentStatus.FAILED);
        changed(ui);
        if (sendListener != null) {
            // Only NOT_IN_GROUP is told apart; every other error code reaches the send listener as
            // UNKNOWN, so the discussion, chatroom and blacklist codes of this enum never come
            // from this kit.
            sendListener.onSent(message, errorCode == RongIMClient.ErrorCode.NOT_IN_GROUP
                    ? SentMessageErrorCode.NOT_IN_GROUP : SentMessageErrorCode.UNKNOWN);
        }
        if (callback != null) {
            callback.onError(message, errorCode);
        }
    }

    private static String encode(MessageContent content) {
        return Base64.encodeToString(content.encode(), Base64.NO_WRAP);
    }

    /** Stores a message in this user's conversation without sending it. */
    public void insertMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                              final MessageContent content, final RongIMClient.ResultCallback<Message> callback) {
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        RongIMClient.getInstance().request("insert", new RongIMClient.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Message message = RongIMClient.getInstance().toMessage(data, content);
                changed(UIMessage.obtain(message));
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }
        }, "type", type.getName(), "targetId", targetId, "senderId", senderUserId, "objectName", tag.value(),
                "flag", String.valueOf(tag.flag()), "content", encode(content));
    }

    public void deleteMessages(final int[] messageIds, final RongIMClient.ResultCallback<Boolean> callback) {
        StringBuilder ids = new StringBuilder();
        for (int id : messageIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        RongIMClient.getInstance().request("delete", done(callback, () -> {
            for (MessageObserver observer : new ArrayList<>(observers)) {
                observer.onDeleted(messageIds);
            }
        }), "ids", ids.toString());
    }

    /** Replaces the message, for everyone who has it, by a notice saying it was recalled. */
    public void recallMessage(final Message message, String pushContent) {
        final RecallNotificationMessage notice = new RecallNotificationMessage(pushContent);
        final String objectName = notice.getClass().getAnnotation(MessageTag.class).value();
        RongIMClient.getInstance().request("recall", done(null, () -> {
            message.setContent(notice);
            message.setObjectName(objectName);
            changed(UIMessage.obtain(message));
        }), "id", String.valueOf(message.getMessageId()), "objectName", objectName, "content", encode(notice));
    }

    public void clearMessages(final Conversation.ConversationType type, final String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().request("clear", done(callback, () -> {
            for (MessageObserver observer : new ArrayList<>(observers)) {
                observer.onCleared(type, targetId);
            }
        }), "type", type.getName(), "targetId", targetId);
    }

    public void setMessageSentStatus(int messageId, Message.SentStatus status, RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().request("status", done(callback, null), "id", String.valueOf(messageId), "status", status.name());
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean top, RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().request("top", done(callback, null), "type", type.getName(), "targetId", targetId, "top", String.valueOf(top));
    }

    /** An answer that carries no data: runs the action, then tells the callback (if any) success. */
    private static RongIMClient.ResultCallback<JSONObject> done(final RongIMClient.ResultCallback<Boolean> callback, final Runnable action) {
        return new RongIMClient.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (action != null) {
                    action.run();
                }
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }
        };
    }

    /** Messages of a conversation older than oldestMessageId (-1: the newest), newest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                   final RongIMClient.ResultCallback<List<Message>> callback) {
        RongIMClient.getInstance().request("history", new Answer<List<Message>>(callback) {
            @Override
            List<Message> read(JSONObject data) {
                List<Message> messages = new ArrayList<>();
                JSONArray list = data.getJSONArray("messages");
                for (int i = 0; i < list.size(); i++) {
                    messages.add(RongIMClient.getInstance().toMessage(list.getJSONObject(i), null));
                }
                return messages;
            }
        }, "type", type.getName(), "targetId", targetId, "before", String.valueOf(oldestMessageId), "count", String.valueOf(count));
    }

    public void getUnreadCount(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Integer> callback) {
        RongIMClient.getInstance().request("unread", new Answer<Integer>(callback) {
            @Override
            Integer read(JSONObject data) {
                return data.getInteger("count");
            }
        }, "type", type.getName(), "targetId", targetId);
    }

    /** The conversation's state, or null while this user has no such conversation. */
    public void getConversation(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Conversation> callback) {
        RongIMClient.getInstance().request("conversation", new Answer<Conversation>(callback) {
            @Override
            Conversation read(JSONObject data) {
                // Only the top flag is read into the Conversation; IMKit's Conversation also
                // carries the unread count, latest message and draft.
                return data == null ? null : new Conversation(data.getBooleanValue("top"));
            }
        }, "type", type.getName(), "targetId", targetId);
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        RongIMClient.getInstance().request("notification", new NotificationAnswer(callback), "type", type.getName(), "targetId", targetId);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        RongIMClient.getInstance().request("notification", new NotificationAnswer(callback), "type", type.getName(),
                "targetId", targetId, "status", status.name());
    }

    /** Hands the value read from an answer's data to the app's callback. */
    private static abstract class Answer<T> extends RongIMClient.ResultCallback<JSONObject> {
        private final RongIMClient.ResultCallback<T> callback;

        Answer(RongIMClient.ResultCallback<T> callback) {
            this.callback = callback;
        }

        abstract T read(JSONObject data);

        @Override
        public void onSuccess(JSONObject data) {
            callback.onSuccess(read(data));
        }

        @Override
        public void onError(RongIMClient.ErrorCode errorCode) {
            callback.onError(errorCode);
        }
    }

    private static class NotificationAnswer extends Answer<Conversation.ConversationNotificationStatus> {
        NotificationAnswer(RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
            super(callback);
        }

        @Override
        Conversation.ConversationNotificationStatus read(JSONObject data) {
            return Conversation.ConversationNotificationStatus.valueOf(data.getString("status"));
        }
    }

    public void addMessageObserver(MessageObserver observer) {
        observers.add(observer);
    }

    public void removeMessageObserver(MessageObserver observer) {
        observers.remove(observer);
    }

    private void changed(UIMessage message) {
        for (MessageObserver observer : new ArrayList<>(observers)) {
            observer.onChanged(message);
        }
    }

    /** An open conversation screen, told of the messages that change. */
    public interface MessageObserver {
        /** A message was sent, received or inserted, or its status, progress or content changed. */
        void onChanged(UIMessage message);

        void onDeleted(int[] messageIds);

        void onCleared(Conversation.ConversationType type, String targetId);
    }

    public interface OnSendMessageListener {
        /** The message about to be sent, changed or not; null keeps it from being sent. */
        Message onSend(Message message);

        /** The result: errorCode is null on success. */
        boolean onSent(Message message, SentMessageErrorCode errorCode);
    }

    public enum SentMessageErrorCode {
        UNKNOWN("未知错误"), NOT_IN_DISCUSSION("不在讨论组中"), NOT_IN_GROUP("不在群组中"),
        NOT_IN_CHATROOM("不在聊天室中"), REJECTED_BY_BLACKLIST("已被对方加入黑名单");

        private final String message;

        SentMessageErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String url);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    /** Asked for a group's members when "@" is typed in a group conversation. */
    public interface IGroupMembersProvider {
        void getGroupMembers(String groupId, IGroupMemberCallback callback);
    }

    public interface IGroupMemberCallback {
        void onGetGroupMembersResult(List<UserInfo> members);
    }
}
