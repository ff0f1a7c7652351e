// Part of the RongCloud IMKit/IMLib replacement: draws places by name; a tap shows the place on a map.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.LocationMessage;

@ProviderTag(messageContent = LocationMessage.class)
public class LocationMessageItemProvider extends IContainerItemProvider.MessageProvider<LocationMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return Bubbles.text(context);
    }

    @Override
    public void bindView(View view, int position, LocationMessage content, UIMessage message) {
        Bubbles.place(view, message);
        ((TextView) view).setText("[位置] " + content.getPoi());
    }

    @Override
    public Spannable getContentSummary(LocationMessage content) {
        return new SpannableString("[位置] " + content.getPoi());
    }

    @Override
    public void onItemClick(View view, int position, LocationMessage content, UIMessage message) {
        // Sends a geo: uri to any installed map app, unlike IMKit, which shows the place in its
        // own map activity.
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + content.getLat() + "," + content.getLng() + "?q=" + Uri.encode(content.getPoi()))));
    }
}
