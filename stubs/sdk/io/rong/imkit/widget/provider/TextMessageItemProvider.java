// Part of the RongCloud IMKit/IMLib replacement: draws text messages; a tapped link goes first to the
// app's ConversationBehaviorListener.onMessageLinkClick.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.TextMessage;

@ProviderTag(messageContent = TextMessage.class)
public class TextMessageItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return Bubbles.text(context);
    }

    @Override
    public void bindView(View view, int position, TextMessage content, UIMessage message) {
        TextView text = (TextView) view;
        Bubbles.place(text, message);
        SpannableString spannable = new SpannableString(content.getContent());
        if (Linkify.addLinks(spannable, Linkify.WEB_URLS)) {
            for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                spannable.setSpan(new URLSpan(span.getURL()) {
                    @Override
                    public void onClick(View widget) {
                        RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                        if (listener == null || !listener.onMessageLinkClick(widget.getContext(), getURL())) {
                            super.onClick(widget);
                        }
                    }
                }, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(span);
            }
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        text.setText(spannable);
    }

    @Override
    public Spannable getContentSummary(TextMessage content) {
        return new SpannableString(content.getContent());
    }

    @Override
    public void onItemClick(View view, int position, TextMessage content, UIMessage message) {
    }
}
