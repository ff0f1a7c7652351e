// Part of the RongCloud IMKit/IMLib replacement: draws pictures (the sender's local thumbnail, else
// the uploaded picture); a tap opens the picture in a viewer.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.message.ImageMessage;

@ProviderTag(messageContent = ImageMessage.class)
public class ImageMessageItemProvider extends IContainerItemProvider.MessageProvider<ImageMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        AsyncImageView image = new AsyncImageView(context, null);
        int size = (int) (120 * context.getResources().getDisplayMetrics().density);
        image.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    @Override
    public void bindView(View view, int position, ImageMessage content, UIMessage message) {
        ((AsyncImageView) view).setResource(picture(content));
    }

    private static Uri picture(ImageMessage content) {
        return content.getThumUri() != null ? content.getThumUri() : content.getRemoteUri();
    }

    @Override
    public Spannable getContentSummary(ImageMessage content) {
        return new SpannableString("[图片]");
    }

    @Override
    public void onItemClick(View view, int position, ImageMessage content, UIMessage message) {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(picture(content), "image/*"));
    }
}
