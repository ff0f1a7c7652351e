// Replacement for the genius pick-photo library: PhotoPicker, hands the paths chosen in PickPhotoActivity to the callback.
package com.genius.pickphotolib;

import java.util.ArrayList;

public class PhotoPicker {

    private static PhotoPicker instance;

    private OnFinishCallback onFinishCallback;

    public static synchronized PhotoPicker getInstance() {
        if (instance == null) {
            instance = new PhotoPicker();
        }
        return instance;
    }

    public void setOnfinishCallback(OnFinishCallback callback) {
        this.onFinishCallback = callback;
    }

    void finishSelect(ArrayList<String> paths) {
        if (onFinishCallback != null) {
            onFinishCallback.getSelectPhotos(paths);
        }
    }

    public interface OnFinishCallback {
        void getSelectPhotos(ArrayList<String> selectPhotos);
    }
}
