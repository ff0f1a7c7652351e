// Part of the RongCloud IMKit/IMLib replacement: draws voice clips by their length; a tap plays the
// clip, or stops it while it plays.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.VoiceMessage;

/**
 * Bubbles.place is not shown, but in this method only the text "语音 N\"" is set; RongIMKit's own
 * provider also shows a voice icon, an unplayed mark and a play animation.
 */
@ProviderTag(messageContent = VoiceMessage.class)
public class VoiceMessageItemProvider extends IContainerItemProvider.MessageProvider<VoiceMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return Bubbles.text(context);
    }

    @Override
    public void bindView(View view, int position, VoiceMessage content, UIMessage message) {
        Bubbles.place(view, message);
        ((TextView) view).setText("语音 " + content.getDuration() + "\"");
    }

    @Override
    public Spannable getContentSummary(VoiceMessage content) {
        return new SpannableString("[语音]");
    }

    @Override
    public void onItemClick(View view, int position, VoiceMessage content, UIMessage message) {
        AudioPlayManager player = AudioPlayManager.getInstance();
        if (content.getUri() != null && content.getUri().equals(player.getPlayingUri())) {
            player.stopPlay();
        } else {
            player.startPlay(view.getContext(), content.getUri());
        }
    }
}
