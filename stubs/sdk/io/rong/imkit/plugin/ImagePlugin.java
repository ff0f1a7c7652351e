// Part of the RongCloud IMKit/IMLib replacement: picks a picture (ACTION_GET_CONTENT image/*) and
// hands it to the input bar's owner (onImageResult), which sends it.
package io.rong.imkit.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.Collections;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;

public class ImagePlugin implements IPluginModule {
    private static final int REQUEST_IMAGE = 11;
    private RongExtension extension;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rc_ext_plugin_image_selector);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_plugin_image);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        this.extension = extension;
        currentFragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only one picture comes back, and it is never sent as the original, unlike IMKit's own
        // picker, which allows several pictures and an original-size option.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            extension.getExtensionClickListener().onImageResult(Collections.singletonList(data.getData()), false);
        }
    }
}
