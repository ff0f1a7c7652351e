// Part of the RongCloud IMKit/IMLib replacement: draws information notices (see NoticeItemProvider).
package io.rong.imkit.widget.provider;

import io.rong.imkit.model.ProviderTag;
import io.rong.message.InformationNotificationMessage;

@ProviderTag(messageContent = InformationNotificationMessage.class, showPortrait = false, centerInHorizontal = true,
        showWarning = false, showProgress = false)
public class InfoNotificationMsgItemProvider extends NoticeItemProvider<InformationNotificationMessage> {
}
