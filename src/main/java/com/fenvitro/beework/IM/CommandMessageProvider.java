/*
 * Registers a message provider for command messages, and its tag sets hide so these messages get
 * no row in the chat list. Every callback is empty: newView returns no view, getContentSummary
 * returns null, and bindView and the click handlers do nothing.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.message.CommandMessage;

@ProviderTag(messageContent = CommandMessage.class,showPortrait = false, centerInHorizontal = true,
        showSummaryWithName = false,showWarning = false, hide = true)
public class CommandMessageProvider extends IContainerItemProvider.MessageProvider<CommandMessage>{

    @Override
    public void bindView(View view, int i, CommandMessage commandMessage, UIMessage uiMessage) {

    }

    @Override
    public Spannable getContentSummary(CommandMessage commandMessage) {
        // null means no summary text for a command message.
        return null;
    }

    @Override
    public void onItemClick(View view, int i, CommandMessage commandMessage, UIMessage uiMessage) {

    }

    @Override
    public void onItemLongClick(View view, int i, CommandMessage commandMessage, UIMessage uiMessage) {

    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        return null;
    }
}
