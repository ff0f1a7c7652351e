package com.fenvitro.beework.IM;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.MainActivity;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.CommandMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MessageReceiver implements RongIMClient.OnReceiveMessageListener {

    /**
     * Used here only to supply the package name for the notification's conversation URI; the
     * notification manager and PendingIntent use RongContext instead.
     */
    private Context context;

    /**
     * A share-task message sets this to its title, and the type checks further down leave it in
     * place, so that card's notification shows its title.
     */
    String lastContent = "";

    public MessageReceiver(Context context) {
        this.context = context;
    }

    @Override
    public boolean onReceived(final Message message, int i) {
        Logger.d("message.getSenderUserId()------" + message.getSenderUserId());
        Logger.d("message.getObjectName() =" + message.getObjectName());
        if (message.getContent() instanceof InformationNotificationMessage) {
            // InfoShow_Time defaults to 0, so with no stored time any notice sets the flag, while
            // a future stored time suppresses it until that moment has passed. commit() writes
            // synchronously before returning.
            if (System.currentTimeMillis() > App.infoPrefs.getLong("InfoShow_Time", 0)) {
                App.prefsEditor.putBoolean("InfoShow", true).commit();
            }
        } else {
            if (message.getContent() instanceof ShareTaskMessage) {
                //如果收到分享任务的消息，把消息Id发送服务器
                OkHttpClient httpClient = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("oid", ((ShareTaskMessage) message.getContent()).getOid());
                formBuilder.add("user_id", UserInfo2.getInstance().getUesr_id());
                Request request = new Request.Builder().url("http://api.example/index.php?g=message&m=send&a=get_log").post(formBuilder.build()).build();
                // The server report is fire-and-forget: failures are ignored, and onResponse only
                // closes the response to release the connection.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                    }
                });

                lastContent = ((ShareTaskMessage) message.getContent()).getTitle();
                // The counter is keyed per logged-in user, so for user 7 the key is
                // "unread_sharetask_num-7". A missing key counts as 0, so the first card stores 1.
                App.prefsEditor.putInt("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id(), App.infoPrefs.getInt("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id(), 0) + 1).commit();
            }
            // Command messages update local data only and never post a notification, because the
            // notification branch is the else of this check.
            if (message.getContent() instanceof CommandMessage) {
                if (((CommandMessage) message.getContent()).getName().equals("update_userinfo")) {
                    // The command data is parsed as a JSON object, and the user_nicename and
                    // avatar fields are read from it.
                    JSONObject jsonObject = JSONObject.parseObject(((CommandMessage) message.getContent()).getData());
                    SQLiteDatabase db = App.dataManager.getWritableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("user_nicename", jsonObject.getString("user_nicename"));
                    contentValues.put("avatar", jsonObject.getString("avatar"));
                    // The team_person row is matched on the sender's uid. An unknown sender
                    // updates zero rows, the query below finds nothing, and no cache refresh
                    // happens.
                    db.update("team_person", contentValues, "uid = ?", new String[]{message.getSenderUserId()});
                    Cursor cursor = db.rawQuery("select * from team_person where uid = ?", new String[]{message.getSenderUserId()});
                    while (cursor.moveToNext()) {
                        // A non-empty gname stored on the row wins over the sent nickname as the
                        // displayed name. The avatar always comes from the payload, and each
                        // matching row triggers its own refresh.
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("gname")))) {
                            UserInfo userInfo = new UserInfo(message.getSenderUserId(), jsonObject.getString("user_nicename"), Uri.parse(jsonObject.getString("avatar")));
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        } else {
                            UserInfo userInfo = new UserInfo(message.getSenderUserId(), cursor.getString(cursor.getColumnIndex("gname")), Uri.parse(jsonObject.getString("avatar")));
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        }
                    }
                    cursor.close();
                } else if (((CommandMessage) message.getContent()).getName().equals("update_groupinfo")) {
                    JSONObject jsonObject = JSONObject.parseObject(((CommandMessage) message.getContent()).getData());
                    SQLiteDatabase db = App.dataManager.getWritableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("gname", jsonObject.getString("gname"));
                    contentValues.put("gavatar", jsonObject.getString("gavatar"));
                    db.update("team_group", contentValues, "gid = ?", new String[]{message.getTargetId()});
                    Group group = new Group(message.getTargetId(), jsonObject.getString("gname"), Uri.parse(jsonObject.getString("gavatar")));
                    RongIM.getInstance().refreshGroupInfoCache(group);
                }
            } else {
                // lastContent is a field. Types other than text, image, voice and share task leave
                // it empty, so they post no notification. The callbacks below read this message's
                // copy of it, not what a later message left in the field.
                if (message.getContent() instanceof TextMessage) {
                    // Text messages preview their own body. Images and voice use fixed labels, and
                    // every other non-share-task type clears the field.
                    lastContent = ((TextMessage) message.getContent()).getContent();
                } else if (message.getContent() instanceof ImageMessage) {
                    lastContent = "[图片]";
                } else if (message.getContent() instanceof VoiceMessage) {
                    lastContent = "语音";
                } else if (!(message.getContent() instanceof ShareTaskMessage)) {
                    lastContent = "";
                }
                final String content = lastContent;
                // Only group and private conversations can lead to a notification; any other
                // conversation type ends here with nothing posted.
                if (message.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                    // For groups, both the notification status and the unread count are looked up
                    // by the conversation's target ID.
                    RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.GROUP, message.getTargetId(), new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        @Override
                        public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                            // Do-not-disturb stops the chain before the unread count is fetched.
                            // An error at any step also ends the chain silently.
                            if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                                return;
                            }
                            RongIM.getInstance().getUnreadCount(message.getConversationType(), message.getTargetId(), new RongIMClient.ResultCallback<Integer>() {
                                @Override
                                public void onSuccess(Integer integer) {
                                    // A notification is posted only when the group is already in
                                    // the info cache and the content is non-empty.
                                    Group group = RongUserInfoManager.getInstance().getGroupInfo(message.getTargetId());
                                    if (group != null) {
                                        if (!TextUtils.isEmpty(content)) {
                                            // Integer.parseInt needs a decimal group ID, because
                                            // that number becomes both the notification ID and the
                                            // PendingIntent request code.
                                            sendNotification(message.getConversationType(), group.getName(), content, Integer.parseInt(message.getTargetId()), integer);
                                        }
                                    }
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {

                                }
                            });
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }
                    });

                } else if (message.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                    // Private chats use the sender's user ID, not the target ID, for the status,
                    // the unread count, the name lookup and the notification ID.
                    RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.PRIVATE, message.getSenderUserId(), new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        @Override
                        public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                            if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                                return;
                            }
                            RongIM.getInstance().getUnreadCount(message.getConversationType(), message.getSenderUserId(), new RongIMClient.ResultCallback<Integer>() {
                                @Override
                                public void onSuccess(Integer integer) {
                                    // A notification is posted only when the sender is already in
                                    // the info cache and the content is non-empty.
                                    UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
                                    if (userInfo != null) {
                                        if (!TextUtils.isEmpty(content)) {
                                            // The sender ID must also parse as an int. The unread
                                            // count fetched above becomes the notification's
                                            // number and decides its text.
                                            sendNotification(message.getConversationType(), userInfo.getName(), content, Integer.parseInt(message.getSenderUserId()), integer);
                                        }
                                    }
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {

                                }
                            });
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }
                    });
                }
            }
        }

        // Every message type returns true, including those that produced no side effect at all.
        return true;
    }

    /**
     * Notification.Builder.build(), used below, requires API level 16.
     */
    @TargetApi(16)
    public void sendNotification(Conversation.ConversationType conversationType, String top, String content, int targetId, int integer) {

        int icon = R.drawable.umeng_push_notification_default_small_icon;
        // The ticker text is the same for every message; the title and content below carry the
        // details.
        CharSequence title = "收到一条新消息";

        RongContext context = RongContext.getInstance();

        // The system notification manager is taken from RongContext rather than from the stored
        // context.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(RongContext.getInstance(), MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        //点击通知跳转到对应的聊天页面
        Intent in = new Intent();
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri.Builder builder = Uri.parse("rong://" + this.context.getPackageName()).buildUpon();
        builder.appendPath("conversation").appendPath(conversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId + "")
                .appendQueryParameter("title", top);
        in.setData(builder.build());


        // Using the target ID as the request code gives each conversation its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the URI of an earlier intent for the same conversation.
        int requestCode = targetId;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, in, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setTicker(title)
                .setContentTitle(top)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        mBuilder.setNumber(integer);
        // With 3 unread messages the text reads "您收到3条新消息". With one message, the preview is shown
        // only while isShowMessage is true, which is the default.
        if (integer > 1) {
            mBuilder.setContentText("您收到" + integer + "条新消息");
        } else {
            if (App.infoPrefs.getBoolean("isShowMessage", true)) {
                mBuilder.setContentText(content);
            } else {
                mBuilder.setContentText("您收到1条新消息");
            }
        }
        // Both flags default to true, which gives DEFAULT_ALL. If only one is on, only sound or
        // only vibration is used. If both are off, no defaults are set.
        if (App.infoPrefs.getBoolean("isNotificationPlaySound", true) && App.infoPrefs.getBoolean("isNotificationPlayVibrate", true)) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else if (App.infoPrefs.getBoolean("isNotificationPlaySound", true)) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (App.infoPrefs.getBoolean("isNotificationPlayVibrate", true)) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        Notification notify = mBuilder.build();
        // The number is incremented after build, so 3 unread messages post a count of 4.
        notify.number++;
        // The target ID is the notification ID, so a newer message in the same conversation
        // replaces the earlier notification instead of adding one.
        notificationManager.notify(targetId, notify);
    }

}
