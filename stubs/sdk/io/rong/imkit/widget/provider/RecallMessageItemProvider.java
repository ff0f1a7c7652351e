// Part of the RongCloud IMKit/IMLib replacement: draws the notice that replaced a recalled message (see
// NoticeItemProvider).
package io.rong.imkit.widget.provider;

import io.rong.imkit.model.ProviderTag;
import io.rong.message.RecallNotificationMessage;

@ProviderTag(messageContent = RecallNotificationMessage.class, showPortrait = false, centerInHorizontal = true,
        showWarning = false, showProgress = false)
public class RecallMessageItemProvider extends NoticeItemProvider<RecallNotificationMessage> {
}
