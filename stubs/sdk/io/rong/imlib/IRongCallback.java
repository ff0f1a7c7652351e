// Part of the RongCloud IMKit/IMLib replacement: callbacks of sending a message.
package io.rong.imlib;

import android.net.Uri;

import io.rong.imlib.model.Message;

public interface IRongCallback {

    interface ISendMessageCallback {
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }

    /** Sending media that the app uploads itself: the message goes out once the uploader is told success. */
    interface ISendMediaMessageCallbackWithUploader {
        void onAttached(Message message, MediaMessageUploader uploader);

        void onProgress(Message message, int progress);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);

        void onCanceled(Message message);
    }

    /** Told by the app how its upload goes; may be called from any thread. */
    abstract class MediaMessageUploader {
        public abstract void update(int progress);

        public abstract void success(Uri uri);

        /** The upload failed: the message is marked failed and the callback told so. */
        public abstract void error();
    }
}
