// Part of the RongCloud IMKit/IMLib replacement: an ImageView that loads a picture from a uri (url,
// file or content) with Glide.
package io.rong.imkit.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResource(Uri uri) {
        Glide.with(getContext()).load(uri).into(this);
    }
}
