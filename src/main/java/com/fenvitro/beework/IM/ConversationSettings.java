/*
 * Static helpers that ask the RongIM client to pin a conversation to the top of the list or to
 * switch its notifications between do-not-disturb and normal. Both requests are asynchronous and
 * report nothing back to the caller. Success changes nothing visible here, and failure only shows
 * a short toast on the passed context, which is why the context is captured as final for the
 * callbacks.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * 设置会话列表顶置 和会话列表聊天设置免打扰
 */
public class ConversationSettings {
    //置顶
    public static void setConversationTop(final Context context, Conversation.ConversationType conversationType, String userId, boolean isTop) {
        // An empty user ID or a missing RongIM instance makes the call a silent no-op, with no
        // toast and no callback.
        if (TextUtils.isEmpty(userId) || RongIM.getInstance() == null) {
            return;
        }
        // The isTop flag goes straight to the client, so false unpins a conversation that was
        // pinned before.
        RongIM.getInstance().setConversationToTop(conversationType, userId, isTop, new RongIMClient.ResultCallback<Boolean>() {
            //设置成功回调
            @Override
            public void onSuccess(Boolean bool) {

            }

            //设置失败回调
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Toast.makeText(context,"设置失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

    //设置免打扰
    public static void setConverstionNotif(final Context context, Conversation.ConversationType conversationType, String targetId, boolean isDo) {
        Conversation.ConversationNotificationStatus conversationNotificationStatus;
        // The boolean maps to exactly two states: true gives DO_NOT_DISTURB and false gives
        // NOTIFY.
        if(isDo==true){
            conversationNotificationStatus= Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
        }else {
            conversationNotificationStatus= Conversation.ConversationNotificationStatus.NOTIFY;
        }
        // The status the client returns is passed into onSuccess, but both of its branches leave
        // the UI unchanged.
        RongIM.getInstance().setConversationNotificationStatus(conversationType, targetId, conversationNotificationStatus, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB){
                    //消息通知状态为"免打扰
                }else if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.NOTIFY){
                    //消息通知状态为"接收新的消息通知
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Failure shows the same generic toast as pinning, so the user cannot tell which
                // setting failed.
                Toast.makeText(context,"设置失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

}
