/*
 * Shows CustomizeMessage content as a centered text row without a portrait, and also as its
 * conversation summary. newView inflates the row and stores a ViewHolder in the view's tag, and
 * bindView reads that tag back, so it relies on views created by newView. bindView and
 * getContentSummary each act only when the message text is non-empty.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvitro.beework.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = CustomizeMessage.class,showWarning = false, showProgress = false, centerInHorizontal = true,
        showPortrait = false, showSummaryWithName = false,hide = true)
public class CustomizeMessageProvider extends IContainerItemProvider.MessageProvider<CustomizeMessage>{

    @Override
    public void bindView(View view, int i, CustomizeMessage customizeMessage, UIMessage uiMessage) {
        // The cast works only on a view produced by newView, which set this tag.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (customizeMessage != null && !TextUtils.isEmpty(customizeMessage.getMessage())) {
            holder.infoText.setText(customizeMessage.getMessage());
        }
    }

    @Override
    public Spannable getContentSummary(CustomizeMessage customizeMessage) {
        // A missing or empty message yields null rather than an empty summary.
        if (customizeMessage != null && !TextUtils.isEmpty(customizeMessage.getMessage())) {
            return new SpannableString(customizeMessage.getMessage());
        }
        return null;
    }

    @Override
    public void onItemClick(View view, int i, CustomizeMessage customizeMessage, UIMessage uiMessage) {

    }

    @Override
    public void onItemLongClick(View view, int i, CustomizeMessage customizeMessage, UIMessage uiMessage) {

    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_conversation_info, null);
        ViewHolder holder = new ViewHolder();
        holder.infoText = (TextView) view.findViewById(R.id.item_info);
        // LinkMovementMethod lets link spans inside the text respond to taps.
        holder.infoText.setMovementMethod(LinkMovementMethod.getInstance());
        view.setTag(holder);
        return view;
    }

    /**
     * Caches the TextView so bindView needs no findViewById on each bind.
     */
    private static class ViewHolder{
        TextView infoText;
    }
}
