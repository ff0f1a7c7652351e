// Part of the RongCloud IMKit/IMLib replacement: draws the notice that someone started sharing their
// location live, as a line in the middle of the conversation.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.RealTimeLocationStartMessage;

@ProviderTag(messageContent = RealTimeLocationStartMessage.class, showPortrait = false, centerInHorizontal = true)
public class RealTimeLocationMessageProvider extends IContainerItemProvider.MessageProvider<RealTimeLocationStartMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        TextView text = new TextView(context);
        text.setTextColor(Color.GRAY);
        text.setTextSize(12);
        text.setText("发起了位置共享");
        return text;
    }

    @Override
    public void bindView(View view, int position, RealTimeLocationStartMessage content, UIMessage message) {
    }

    @Override
    public Spannable getContentSummary(RealTimeLocationStartMessage content) {
        return new SpannableString("[位置共享]");
    }

    @Override
    public void onItemClick(View view, int position, RealTimeLocationStartMessage content, UIMessage message) {
    }
}
