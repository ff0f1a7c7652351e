/*
 * Shows video messages in the chat list: newView inflates the item layout and caches its
 * thumbnail, duration and progress views in a ViewHolder stored as the view's tag, and bindView
 * fills that holder for each message. A tap opens VideoPlayActivity, which plays the local file if
 * it still exists and otherwise the remote URL. newView stores the Context in a field that
 * bindView and onItemClick read later, so newView has to have run on this provider before either
 * of them is called.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.genius.tools.DensityUtil;
import com.fenvitro.beework.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.BitmapUtil;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import java.io.File;

@ProviderTag(messageContent = VideoMessage.class)
public class VideoMessageProvider extends IContainerItemProvider.MessageProvider<VideoMessage>{

    @Override
    public View newView(Context context, ViewGroup group) {
        // Kept for the dip-to-pixel conversion in bindView and for starting the player in
        // onItemClick.
        this.context = context;
        // Inflated with a null parent, so the layout's own root layout params are not applied
        // here.
        View view = LayoutInflater.from(context).inflate(R.layout.view_messageprovider_videomsg,null);
        ViewHolder holder = new ViewHolder();
        holder.thumbImage = (AsyncImageView)view.findViewById(R.id.view_messageprovider_videomsg_img);
        holder.timeText = (TextView)view.findViewById(R.id.view_messageprovider_videomsg_time);
        holder.progressText = (TextView) view.findViewById(R.id.view_messageprovider_videomsg_progress);
        // Stored as the tag so bindView can reach the three child views on recycled items without
        // looking them up again.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, VideoMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The duration gets a trailing double quote mark, so a value of 15 is shown as 15".
        holder.timeText.setText(content.getVideoTime() + "\"");
        // The cast assumes the duration label's parent in the layout is a FrameLayout, or it
        // throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) holder.timeText.getLayoutParams());

        // Sent messages use the right-hand bubble and pin the label to the bottom right with a 15
        // dp right margin, and received messages mirror this on the left.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            v.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
            layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            layoutParams.rightMargin = DensityUtil.dip2px(context,15);
        } else {
            v.setBackgroundResource(R.drawable.rc_ic_bubble_no_left);
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            layoutParams.leftMargin = DensityUtil.dip2px(context,15);
        }
        holder.timeText.setLayoutParams(layoutParams);
        // The thumbnail travels inside the message as a Base64 string and is decoded on every
        // bind.
        Bitmap bitmap = BitmapUtil.getBitmapFromBase64(content.getVideoThumb());
        holder.thumbImage.setImageBitmap(bitmap);

        // The percentage is shown only while the message is still sending and below 100. For
        // example, 42 shows "42%", while 100 or any other sent status hides the label.
        int progress = message.getProgress();
        if (message.getSentStatus().equals(Message.SentStatus.SENDING) && progress < 100) {
            holder.progressText.setText(progress + "%");
            holder.progressText.setVisibility(View.VISIBLE);
        } else {
            holder.progressText.setVisibility(View.GONE);
        }
    }

    @Override
    public Spannable getContentSummary(VideoMessage data) {
        // Every video message gets the same fixed bracketed label as its summary text, whatever
        // its content.
        return new SpannableString("[视频]");
    }

    @Override
    public void onItemClick(View view, int position, VideoMessage videoMessage, UIMessage uiMessage) {
        //intent到视频播放界面
        Intent intent = new Intent(context, VideoPlayActivity.class);

        //优先播放本地文件，如果本地文件不存在就播放url
        if (videoMessage.getLocalPath() != null) {

            // The local path is a Uri, so only its path part is turned into a File.
            File file = new File(videoMessage.getLocalPath().getPath());
            if (file.exists()) {
                // The player gets either a "videoPath" extra or a "videoUrl" extra, never both.
                intent.putExtra("videoPath", file.getPath());
                context.startActivity(intent);
                return;
            }
        }

        // This is the fallback when there is no local file. If the URL is also null, the tap does
        // nothing.
        if (videoMessage.getFileUrl()!=null){
            intent.putExtra("videoUrl", videoMessage.getFileUrl().toString());
            context.startActivity(intent);
        }


    }

    @Override
    public void onItemLongClick(View view, int position, VideoMessage videoMessage, UIMessage uiMessage) {

    }

    /**
     * Holds the views that newView looks up once and bindView reuses.
     */
    class ViewHolder {
        TextView timeText;
        TextView progressText;
        AsyncImageView thumbImage;
    }

    private Context context;
}
