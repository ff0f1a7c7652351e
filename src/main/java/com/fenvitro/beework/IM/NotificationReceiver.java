/*
 * Receives Rong push notifications and answers both arrival and click with true, doing nothing
 * else with the message.
 */
package com.fenvitro.beework.IM;

import android.content.Context;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

/**
 * 文件描述：推送到通知
 */

public class NotificationReceiver extends PushMessageReceiver {
	
	@Override
	public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
		return true;
	}
	
	@Override
	public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {

		return true;
	}
}
