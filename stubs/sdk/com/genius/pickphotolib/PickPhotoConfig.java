// Replacement for the genius pick-photo library: PickPhotoConfig, how many photos the picker lets the user choose.
package com.genius.pickphotolib;

public class PickPhotoConfig {

    private static PickPhotoConfig instance;

    private int max = 9;

    public static synchronized PickPhotoConfig getInstance() {
        if (instance == null) {
            instance = new PickPhotoConfig();
        }
        return instance;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
