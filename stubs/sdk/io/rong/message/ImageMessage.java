// Part of the RongCloud IMKit/IMLib replacement: a picture. The sender shows its local thumbnail;
// the picture itself travels as the url it was uploaded to.
package io.rong.message;

import android.net.Uri;
import android.text.TextUtils;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:ImgMsg", flag = MessageTag.ISCOUNTED)
public class ImageMessage extends MediaMessageContent {
    private Uri thumUri;

    private ImageMessage() {
    }

    public ImageMessage(byte[] data) {
        String url = Contents.read(this, data).optString("imageUri");
        setMediaUrl(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    /** isFull (send the original rather than a smaller copy) does not apply: the picture is always sent as it is. */
    public static ImageMessage obtain(Uri thumUri, Uri localUri, boolean isFull) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumUri;
        message.setLocalPath(localUri);
        return message;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getRemoteUri() {
        return getMediaUrl();
    }

    @Override
    public byte[] encode() {
        return Contents.write(this, "imageUri", getMediaUrl() == null ? null : getMediaUrl().toString());
    }
}
