/*
 * Supplies the chat input panel's plugin buttons by conversation type, keeping the default
 * module's other behaviour. getPluginModules rebuilds one shared list on every call: group,
 * discussion and private chats get image, location, file and video plugins, and any other type
 * gets only a single-photo picker. The image, location and file plugins are built once in the
 * constructor and reused, while the video and picker plugins are created anew on each call. Both
 * inner plugins deal with runtime permissions in onClick and open their activity only when the
 * permissions are already granted.
 */
package com.fenvitro.beework.IM;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.genius.pickphotolib.PickPhotoActivity;
import com.genius.pickphotolib.PickPhotoConfig;
import com.fenvitro.beework.R;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.RongExtension;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.DefaultLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ChatExtensionModule extends DefaultExtensionModule {

    /**
     * Built once in the constructor and added on every group, discussion or private call, so the
     * same instances are handed out each time.
     */
    IPluginModule imagePlugin;
    IPluginModule locationPlugin;
    IPluginModule filePlugin;
    /**
     * Every getPluginModules call clears and returns this one list instance, so a list obtained
     * earlier changes when the method runs again; without the clear, each call would append
     * another full set.
     */
    List<IPluginModule> pluginModules = new ArrayList<>();

    public ChatExtensionModule(){
        imagePlugin = new ImagePlugin();
        locationPlugin = new DefaultLocationPlugin();
        filePlugin = new FilePlugin();
    }

    @Override
    public List<IEmoticonTab> getEmoticonTabs() {
        return super.getEmoticonTabs();
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        pluginModules.clear();
        if (conversationType.equals(Conversation.ConversationType.GROUP)
                || conversationType.equals(Conversation.ConversationType.DISCUSSION)
                || conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            pluginModules.add(imagePlugin);
            pluginModules.add(locationPlugin);
            pluginModules.add(filePlugin);
            pluginModules.add(new VideoPlugin());
        } else {
            // Any other conversation type shows only the picker button.
            pluginModules.add(new ImagePickerPlugin());
        }
        return pluginModules;
    }

    /**
     * Image button that opens the photo picker limited to one photo; it is the only plugin offered
     * outside group, discussion and private chats.
     */
    private class ImagePickerPlugin implements IPluginModule {

        public ImagePickerPlugin() {
        }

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
            if(PermissionCheckUtil.requestPermissions(currentFragment, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                Intent intent = new Intent(currentFragment.getContext(),PickPhotoActivity.class);
                // The limit is set on the config from getInstance before the activity starts. The
                // picker is launched with startActivity, not for a result, so onActivityResult
                // below receives nothing from it.
                PickPhotoConfig.getInstance().setMax(1);
                currentFragment.startActivity(intent);
            }
        }

        @Override
        public void onActivityResult(int i, int i1, Intent intent) {

        }
    }

    /**
     * Video button with a fixed title string; a tap either asks for camera and audio permission or
     * opens the recorder.
     */
    private class VideoPlugin implements IPluginModule{

        public VideoPlugin() {
        }

        @Override
        public Drawable obtainDrawable(Context context) {
            return ContextCompat.getDrawable(context, R.mipmap.rc_ext_plugin_video_selector);
        }

        @Override
        public String obtainTitle(Context context) {
            return "视频";
        }

        @Override
        public void onClick(Fragment currentFragment, RongExtension extension) {
            String[] permissions = new String[]{"android.permission.camera"};
            String videoPermission = Manifest.permission.CAMERA;
            String audioPermission = Manifest.permission.RECORD_AUDIO;
            // When RECORD_AUDIO or CAMERA is missing, audio and camera are requested together and
            // the recorder does not open on this tap.
            if (ContextCompat.checkSelfPermission(currentFragment.getContext(), audioPermission) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(currentFragment.getContext(), videoPermission) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(currentFragment.getActivity(),
                        new String[]{audioPermission, videoPermission}, 0);
            } else {
                // Started through the fragment with request code 0, so the recorder's result comes
                // back to that fragment.
                Intent intent = new Intent(currentFragment.getContext(), VideoRecorderActivity.class);
                currentFragment.startActivityForResult(intent, 0);
            }
        }

        @Override
        public void onActivityResult(int i, int i1, Intent intent) {

        }
    }
}
