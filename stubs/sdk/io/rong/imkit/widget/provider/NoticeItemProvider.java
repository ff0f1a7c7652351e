// Part of the RongCloud IMKit/IMLib replacement: draws a one-line notice (information or recall) as a
// grey line in the middle of the conversation.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.UIMessage;
import io.rong.message.NoticeMessage;

public abstract class NoticeItemProvider<T extends NoticeMessage> extends IContainerItemProvider.MessageProvider<T> {

    @Override
    public View newView(Context context, ViewGroup group) {
        TextView text = new TextView(context);
        text.setTextColor(Color.GRAY);
        text.setTextSize(12);
        return text;
    }

    @Override
    public void bindView(View view, int position, T content, UIMessage message) {
        ((TextView) view).setText(content.getMessage());
    }

    @Override
    public Spannable getContentSummary(T content) {
        return new SpannableString(content.getMessage());
    }

    @Override
    public void onItemClick(View view, int position, T content, UIMessage message) {
    }
}
