/*
 * Wraps the chat message list so information notifications can be hidden, drawing an empty Space
 * in their place while hiding is on and its end time has not passed.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import com.fenvitro.beework.main.App;

import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.message.InformationNotificationMessage;

/**
 * 会话消息列表。信息通知（点赞、鼓掌等）按群详情里“信息防泄露”开关写下的 InfoShow 显示：
 * 关闭时（InfoShow 为 false）隐藏，直到 InfoShow_Time 过后。
 */
public class ConversationAdapter extends MessageListAdapter {

    public ConversationAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // By the defaults, a missing InfoShow counts as shown and a missing InfoShow_Time as 0, so
        // nothing is hidden unless both keys were written.
        if (getItem(position).getMessage().getContent() instanceof InformationNotificationMessage
                && !App.infoPrefs.getBoolean("InfoShow", true)
                && System.currentTimeMillis() <= App.infoPrefs.getLong("InfoShow_Time", 0)) {
            return new Space(parent.getContext());
        }
        return super.getView(position, convertView, parent);
    }
}
