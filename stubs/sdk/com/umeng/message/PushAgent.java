// Stand-in for Umeng's push SDK: keeps the notification sound/vibrate settings the app sets (1 on, 2 off, 0 never
// set) and hands each pushed message to the handler set with setMessageHandler. The SDK itself
// (com.umeng.umsdk:push) fails the JVM's bytecode verification and needs Umeng's service.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private final SharedPreferences prefs;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public int getNotificationPlaySound() {
        return prefs.getInt("play_sound", 0);
    }

    public void setNotificationPlaySound(int value) {
        prefs.edit().putInt("play_sound", value).commit();
    }

    public int getNotificationPlayVibrate() {
        return prefs.getInt("play_vibrate", 0);
    }

    public void setNotificationPlayVibrate(int value) {
        prefs.edit().putInt("play_vibrate", value).commit();
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    /**
     * 收到一条推送：交给 setMessageHandler 设置的处理者显示
     */
    public void onMessage(UMessage msg) {
        messageHandler.dealWithNotificationMessage(context, msg);
    }
}
