// Part of the RongCloud IMKit/IMLib replacement: sends a place. There is no location service here,
// so the user names the place; it goes to the input bar's owner (onLocationResult) without coordinates.
package io.rong.imkit.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.EditText;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;

public class DefaultLocationPlugin implements IPluginModule {

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, android.R.drawable.ic_menu_mylocation);
    }

    @Override
    public String obtainTitle(Context context) {
        return "位置";
    }

    @Override
    public void onClick(Fragment currentFragment, final RongExtension extension) {
        final EditText place = new EditText(currentFragment.getContext());
        place.setId(R.id.rc_location_poi);
        place.setHint("地点名称");
        new AlertDialog.Builder(currentFragment.getContext()).setTitle("发送位置").setView(place)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(place.getText())) {
                            extension.getExtensionClickListener().onLocationResult(0, 0, place.getText().toString(), null);
                        }
                    }
                }).show();
    }

    /**
     * Left empty in this stub because onClick never starts an activity; in IMKit the picked place,
     * with its coordinates, comes back through this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
