// Part of the RongCloud IMKit/IMLib replacement: the connection to the IM service (the backend
// replacement's host im.example, which stubs/hosts points at this machine). Requests are form posts
// answered {"code":0,"data":{…}} or another code; received messages are fetched by a poll every
// second while connected. Every answer and message is handed over on the main thread.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.rong.common.RLog;
import io.rong.imlib.TypingMessage.TypingStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandMessage;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RealTimeLocationStartMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RongIMClient {
    /** The IM service host setting. */
    private static final String IM_HOST = "im.example";
    /** Object name of the typing state that the kit sends in private chats (delivered only). */
    private static final String TYPING = "RC:TypSts";
    /** How long a peer counts as typing after their last typing state. */
    private static final long TYPING_SPAN = 6000;

    private static final RongIMClient instance = new RongIMClient();
    private static final Map<String, Class<? extends MessageContent>> types = new HashMap<>();
    private static OnReceiveMessageListener receiveListener;
    private static TypingStatusListener typingListener;

    static {
        for (Class<? extends MessageContent> type : Arrays.<Class<? extends MessageContent>>asList(TextMessage.class,
                ImageMessage.class, VoiceMessage.class, InformationNotificationMessage.class, CommandMessage.class,
                RichContentMessage.class, FileMessage.class, LocationMessage.class, RealTimeLocationStartMessage.class,
                RecallNotificationMessage.class)) {
            registerMessageType(type);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "rong-request"));
    private final OkHttpClient http = new OkHttpClient();
    private final Map<String, Runnable> typingEnds = new HashMap<>();
    private volatile String session;
    private String userId;
    private long deltaTime;
    private String lastTypingTarget;
    private long lastTypingTime;

    public static RongIMClient getInstance() {
        return instance;
    }

    /** Makes a content type known by its @MessageTag object name, so that received ones are rebuilt. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        types.put(type.getAnnotation(MessageTag.class).value(), type);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        typingListener = listener;
    }

    /** Checks the token with the IM service; on success a session starts and receiving begins. */
    public static void connect(String token, final ConnectCallback callback) {
        instance.session = null;
        instance.request("connect", new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                instance.userId = data.getString("userId");
                instance.deltaTime = System.currentTimeMillis() - data.getLongValue("time");
                instance.session = data.getString("session");
                instance.poll(instance.session);
                if (callback != null) {
                    callback.onSuccess(instance.userId);
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                if (callback == null) {
                    return;
                }
                if (errorCode == ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR) {
                    callback.onTokenIncorrect();
                } else {
                    callback.onError(errorCode);
                }
            }
        }, "token", token);
    }

    /** Ends the session: the service forgets it and receiving stops. */
    public void logout() {
        request("logout", null);
        session = null;
        userId = null;
    }

    public String getCurrentUserId() {
        return userId;
    }

    /** Local clock minus the IM service's clock, as measured at connect. */
    public long getDeltaTime() {
        return deltaTime;
    }

    /** Tells the peer of a private chat what is being composed; sent at most once per typing span. */
    public void sendTypingStatus(Conversation.ConversationType type, String targetId, String typingContentType) {
        long now = System.currentTimeMillis();
        if (type != Conversation.ConversationType.PRIVATE
                || (targetId.equals(lastTypingTarget) && now - lastTypingTime < TYPING_SPAN)) {
            return;
        }
        lastTypingTarget = targetId;
        lastTypingTime = now;
        JSONObject content = new JSONObject();
        content.put("typingContentType", typingContentType);
        request("send", null, "type", type.getName(), "targetId", targetId, "objectName", TYPING,
                "flag", String.valueOf(MessageTag.NONE), "content", Base64.encodeToString(content.toJSONString().getBytes(), Base64.NO_WRAP));
    }

    /**
     * Posts to the IM service (path, then name/value pairs; the session is added) off the main thread
     * and hands its data to the callback (if any) on the main thread.
     */
    public void request(final String path, final ResultCallback<JSONObject> callback, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        if (session != null) {
            form.add("session", session);
        }
        execute(path, form.build(), callback);
    }

    /** Uploads a local file (file:// or content://) to the IM service; the data holds its "url". */
    public void upload(final Context context, final Uri uri, final ResultCallback<JSONObject> callback) {
        final String session = this.session;
        requests.execute(() -> {
            try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("session", String.valueOf(session))
                        .addFormDataPart("file", String.valueOf(uri.getLastPathSegment()),
                                RequestBody.create(MediaType.parse("application/octet-stream"), data.toByteArray()))
                        .build();
                answer(post("file", body), callback);
            } catch (IOException | RuntimeException e) {
                RLog.e("RongIMClient", "upload " + uri + ": " + e);
                answer(null, callback);
            }
        });
    }

    private void execute(final String path, final RequestBody body, final ResultCallback<JSONObject> callback) {
        requests.execute(() -> answer(post(path, body), callback));
    }

    private void answer(final JSONObject answer, final ResultCallback<JSONObject> callback) {
        main.post(() -> {
            if (callback == null) {
                return;
            }
            if (answer == null) {
                callback.onError(ErrorCode.RC_NET_UNAVAILABLE);
            } else if (answer.getIntValue("code") != 0) {
                callback.onError(ErrorCode.valueOf(answer.getIntValue("code")));
            } else {
                callback.onSuccess(answer.getJSONObject("data"));
            }
        });
    }

    /** One request, answered as the service's JSON, or null when the service cannot be reached. */
    private JSONObject post(String path, RequestBody body) {
        Request request = new Request.Builder().url("http://" + IM_HOST + "/" + path).post(body).build();
        try (Response response = http.newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        } catch (IOException | RuntimeException e) {
            RLog.e("RongIMClient", path + ": " + e);
            return null;
        }
    }

    /** Fetches this session's new messages every second until the session ends. */
    private void poll(final String mine) {
        daemon(() -> {
            while (mine.equals(session)) {
                FormBody body = new FormBody.Builder().add("session", mine).build();
                final JSONObject answer = post("poll", body);
                if (answer != null && answer.getIntValue("code") == ErrorCode.IPC_DISCONNECT.code) {
                    return;
                }
                if (answer != null && answer.getIntValue("code") == 0) {
                    main.post(() -> receive(answer.getJSONObject("data").getJSONArray("messages")));
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "rong-receive").start();
    }

    /** The kit's threads do not keep the process alive. */
    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private void receive(JSONArray messages) {
        for (int i = 0; i < messages.size(); i++) {
            JSONObject json = messages.getJSONObject(i);
            if (TYPING.equals(json.getString("objectName"))) {
                typing(json);
            } else if (receiveListener != null) {
                receiveListener.onReceived(toMessage(json, null), messages.size() - 1 - i);
            }
        }
    }

    /** Tells the typing listener that the peer is typing, and again (with no one) when the typing span has passed. */
    private void typing(JSONObject json) {
        final Conversation.ConversationType type = Conversation.ConversationType.PRIVATE;
        final String peer = json.getString("senderId");
        String contentType = JSON.parseObject(new String(Base64.decode(json.getString("content"), Base64.NO_WRAP)))
                .getString("typingContentType");
        if (typingListener == null) {
            return;
        }
        typingListener.onTypingStatusChanged(type, peer, Collections.singletonList(new TypingStatus(contentType)));
        main.removeCallbacks(typingEnds.get(peer));
        Runnable end = () -> {
            if (typingListener != null) {
                typingListener.onTypingStatusChanged(type, peer, Collections.<TypingStatus>emptyList());
            }
        };
        typingEnds.put(peer, end);
        main.postDelayed(end, TYPING_SPAN);
    }

    /**
     * A message as the IM service describes it. Its content is the given one, or else rebuilt through
     * the (byte[]) constructor of the type registered for its object name (null for an unknown type).
     */
    public Message toMessage(JSONObject json, MessageContent content) {
        Class<? extends MessageContent> type = types.get(json.getString("objectName"));
        if (content == null && type != null) {
            try {
                content = type.getConstructor(byte[].class).newInstance((Object) Base64.decode(json.getString("content"), Base64.NO_WRAP));
            } catch (ReflectiveOperationException e) {
                RLog.e("RongIMClient", "cannot rebuild " + type + ": " + e);
            }
        }
        Message message = Message.obtain(json.getString("targetId"),
                Conversation.ConversationType.valueOf(json.getString("type").toUpperCase(Locale.ROOT)), content);
        message.setMessageId(json.getIntValue("id"));
        message.setSenderUserId(json.getString("senderId"));
        message.setSentTime(json.getLongValue("sentTime"));
        message.setObjectName(json.getString("objectName"));
        message.setMessageDirection(Message.MessageDirection.valueOf(json.getString("direction")));
        message.setSentStatus(Message.SentStatus.valueOf(json.getString("status")));
        return message;
    }

    public enum ErrorCode {
        UNKNOWN(-1), IPC_DISCONNECT(-2), RC_NET_UNAVAILABLE(30002), RC_CONN_USER_OR_PASSWD_ERROR(31004), NOT_IN_GROUP(22406);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public static ErrorCode valueOf(int code) {
            for (ErrorCode errorCode : values()) {
                if (errorCode.code == code) {
                    return errorCode;
                }
            }
            return UNKNOWN;
        }
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public interface OnReceiveMessageListener {
        /** A received message; left is how many more of the same batch follow. */
        boolean onReceived(Message message, int left);
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId, Collection<TypingStatus> typingStatusSet);
    }
}
