// Stand-in for Umeng's push SDK: builds and shows the notification of a pushed message, with sound and vibration
// as set on PushAgent; the app overrides getNotification to change the text.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    private static int notificationId = 0;

    public Notification getNotification(Context context, UMessage msg) {
        PushAgent agent = PushAgent.getInstance(context);
        // Only 2 turns sound or vibration off, so 0, which in Umeng's SDK leaves the choice to the
        // server, counts as on here.
        boolean sound = agent.getNotificationPlaySound() != 2;
        boolean vibrate = agent.getNotificationPlayVibrate() != 2;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 8.0 起声音和震动跟着渠道走，每种组合一个渠道
            String channelId = "umeng_push_" + (sound ? 1 : 0) + (vibrate ? 1 : 0);
            NotificationChannel channel = new NotificationChannel(channelId, "推送消息", NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound) {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(++notificationId, getNotification(context, msg));
    }
}
