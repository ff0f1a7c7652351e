// Part of the RongCloud IMKit/IMLib replacement: what the input bar (RongExtension) tells its owner:
// the typed text (as a TextWatcher and key listener), the send, voice, switch and plugin buttons, and
// the pictures or place that a plugin produced.
package io.rong.imkit;

import android.content.Intent;
import android.net.Uri;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import io.rong.imkit.plugin.IPluginModule;

public interface IExtensionClickListener extends TextWatcher, View.OnKeyListener {

    void onSendToggleClick(View v, String text);

    /** Pictures chosen with the image plugin. */
    void onImageResult(List<Uri> selectedImages, boolean origin);

    /** A place chosen with the location plugin. */
    void onLocationResult(double lat, double lng, String poi, Uri thumb);

    /** The voice/keyboard switch. */
    void onSwitchToggleClick(View v, ViewGroup extensionBoard);

    /** Every touch of the hold-to-talk button. */
    void onVoiceInputToggleTouch(View v, MotionEvent event);

    /** The emoticon button (this input bar has none, so it never comes). */
    void onEmoticonToggleClick(View v, ViewGroup extensionBoard);

    /** The "+" button that shows or hides the plugin board. */
    void onPluginToggleClick(View v, ViewGroup extensionBoard);

    /** A public-service menu item (this input bar has no menus, so it never comes). */
    void onMenuClick(int root, int sub);

    void onEditTextClick(EditText editText);

    void onExtensionCollapsed();

    void onExtensionExpanded(int h);

    void onPluginClicked(IPluginModule pluginModule, int position);

    /** Fragments implementing this get their activity results as usual. */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
