// Part of the RongCloud IMKit/IMLib replacement: the conversation screen's message list, in time
// order. Each message is drawn by the provider registered for its content type, inside a row with
// the sender's portrait (and name, in groups) and its sending state; taps reach the app's
// ConversationBehaviorListener first, then the provider.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.MediaMessageContent;

public class MessageListAdapter extends BaseAdapter {
    private final Context context;
    private final List<UIMessage> messages = new ArrayList<>();
    private ConversationFragment fragment;

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    /** The screen asked (onResendItemClick) before a failed message is sent again. */
    public void setFragment(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    /** Adds a message in time order, or puts it in place of the one it updates (same object or id). */
    public void add(UIMessage message) {
        Message m = message.getMessage();
        for (int i = 0; i < messages.size(); i++) {
            Message old = messages.get(i).getMessage();
            if (old == m || (m.getMessageId() > 0 && old.getMessageId() == m.getMessageId())) {
                messages.set(i, message);
                return;
            }
        }
        int i = messages.size();
        while (i > 0 && messages.get(i - 1).getMessage().getSentTime() > m.getSentTime()) {
            i--;
        }
        messages.add(i, message);
    }

    public void removeMessages(int[] messageIds) {
        for (int id : messageIds) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMessageId() == id) {
                    messages.remove(i);
                }
            }
        }
    }

    public void clear() {
        messages.clear();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public UIMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).getMessageId();
    }

    private static class Row {
        IContainerItemProvider.MessageProvider provider;
        AsyncImageView leftPortrait, rightPortrait;
        LinearLayout column, line;
        TextView name, warning;
        ProgressBar progress;
        View item;
        View content;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UIMessage ui = messages.get(position);
        final Message message = ui.getMessage();
        final MessageContent content = message.getContent();
        final IContainerItemProvider.MessageProvider provider = content == null ? null : RongIM.getMessageTemplate(content.getClass());
        ProviderTag tag = provider == null ? null : provider.getClass().getAnnotation(ProviderTag.class);
        if (tag == null || tag.hide()) {
            return new Space(context);
        }
        Row row = convertView != null && convertView.getTag() instanceof Row ? (Row) convertView.getTag() : null;
        if (row == null || row.provider != provider) {
            row = newRow(provider, parent);
        }
        boolean sent = message.getMessageDirection() == Message.MessageDirection.SEND;
        boolean portrait = tag.showPortrait() && !tag.centerInHorizontal();
        row.leftPortrait.setVisibility(portrait && !sent ? View.VISIBLE : View.GONE);
        row.rightPortrait.setVisibility(portrait && sent ? View.VISIBLE : View.GONE);
        int side = tag.centerInHorizontal() ? Gravity.CENTER_HORIZONTAL : sent ? Gravity.END : Gravity.START;
        row.column.setGravity(side);
        row.line.setGravity(side | Gravity.CENTER_VERTICAL);
        final UserInfo sender = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
        AsyncImageView shown = sent ? row.rightPortrait : row.leftPortrait;
        if (sender != null && sender.getPortraitUri() != null && !sender.getPortraitUri().toString().isEmpty()) {
            shown.setResource(sender.getPortraitUri());
        } else {
            shown.setImageResource(R.drawable.rc_default_group_portrait);
        }
        boolean named = portrait && !sent && message.getConversationType() == Conversation.ConversationType.GROUP;
        row.name.setVisibility(named ? View.VISIBLE : View.GONE);
        row.name.setText(sender != null ? sender.getName() : message.getSenderUserId());
        row.progress.setVisibility(tag.showProgress() && message.getSentStatus() == Message.SentStatus.SENDING ? View.VISIBLE : View.GONE);
        row.warning.setVisibility(tag.showWarning() && message.getSentStatus() == Message.SentStatus.FAILED ? View.VISIBLE : View.GONE);
        provider.bindView(row.content, position, content, ui);

        final UserInfo user = sender != null ? sender : new UserInfo(message.getSenderUserId(), message.getSenderUserId(), null);
        shown.setOnClickListener(v -> {
            RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
            if (listener != null) {
                listener.onUserPortraitClick(v.getContext(), message.getConversationType(), user);
            }
        });
        shown.setOnLongClickListener(v -> {
            RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
            return listener != null && listener.onUserPortraitLongClick(v.getContext(), message.getConversationType(), user);
        });
        row.content.setOnClickListener(v -> {
            RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
            if (listener == null || !listener.onMessageClick(v.getContext(), v, message)) {
                provider.onItemClick(v, position, content, ui);
            }
        });
        row.content.setOnLongClickListener(v -> {
            RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
            if (listener == null || !listener.onMessageLongClick(v.getContext(), v, message)) {
                provider.onItemLongClick(v, position, content, ui);
            }
            return true;
        });
        row.warning.setOnClickListener(v -> resend(ui));
        return row.item;
    }

    private Row newRow(IContainerItemProvider.MessageProvider provider, ViewGroup parent) {
        Row row = new Row();
        row.provider = provider;
        float density = context.getResources().getDisplayMetrics().density;
        int portrait = (int) (40 * density), gap = (int) (8 * density);
        LinearLayout item = new LinearLayout(context);
        item.setPadding(gap, gap, gap, gap);
        row.leftPortrait = new AsyncImageView(context, null);
        row.rightPortrait = new AsyncImageView(context, null);
        row.column = new LinearLayout(context);
        row.column.setOrientation(LinearLayout.VERTICAL);
        row.name = new TextView(context);
        row.name.setTextColor(Color.GRAY);
        row.name.setTextSize(12);
        row.line = new LinearLayout(context);
        row.progress = new ProgressBar(context);
        row.warning = new TextView(context);
        row.warning.setText("!");
        row.warning.setTextColor(Color.RED);
        row.warning.setTextSize(20);
        row.warning.setPadding(gap, 0, gap, 0);
        row.content = provider.newView(context, row.line);
        row.line.addView(row.progress, new LinearLayout.LayoutParams(portrait / 2, portrait / 2));
        row.line.addView(row.warning);
        row.line.addView(row.content);
        row.column.addView(row.name);
        row.column.addView(row.line);
        LinearLayout.LayoutParams portraitParams = new LinearLayout.LayoutParams(portrait, portrait);
        item.addView(row.leftPortrait, portraitParams);
        item.addView(row.column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        item.addView(row.rightPortrait, new LinearLayout.LayoutParams(portraitParams));
        row.column.setPadding(gap, 0, gap, 0);
        item.setTag(row);
        row.item = item;
        return row;
    }

    /** Sends a failed message again, unless the screen takes care of it. */
    private void resend(UIMessage ui) {
        Message failed = ui.getMessage();
        if (fragment != null && fragment.onResendItemClick(failed)) {
            return;
        }
        messages.remove(ui);
        notifyDataSetChanged();
        Message again = Message.obtain(failed.getTargetId(), failed.getConversationType(), failed.getContent());
        if (failed.getContent() instanceof MediaMessageContent && ((MediaMessageContent) failed.getContent()).getMediaUrl() == null) {
            RongIM.getInstance().sendMediaMessage(again, null, null, null);
        } else {
            RongIM.getInstance().sendMessage(again, null, null, null);
        }
    }
}
