// Part of the RongCloud IMKit/IMLib replacement: the conversation screen: the message list (the
// conversation's history, then every message sent, received, inserted or changed while it is open)
// above the input bar, whose text, voice, pictures and places it sends.
package io.rong.imkit.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import io.rong.imkit.IExtensionClickListener;
import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.manager.AudioRecordManager;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class ConversationFragment extends Fragment implements IExtensionClickListener, RongIM.MessageObserver {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private MessageListAdapter adapter;
    private RongExtension extension;
    private float touchStartY;
    private boolean willCancel;

    /** The conversation to show: rong://<package>/conversation/<type>?targetId=… */
    public void setUri(Uri uri) {
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.ROOT));
        targetId = uri.getQueryParameter("targetId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(context);
        list.setDivider(null);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        extension = new RongExtension(context, null);
        extension.setId(R.id.rc_extension);
        root.addView(extension, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adapter = onResolveAdapter(context);
        adapter.setFragment(this);
        list.setAdapter(adapter);
        extension.setExtensionClickListener(this);
        extension.setFragment(this);
        extension.setConversation(conversationType, targetId);
        RongIM.getInstance().addMessageObserver(this);
        // Loads the newest 100 messages once, and older ones never load, unlike IMKit's fragment,
        // which fetches earlier pages as the list is scrolled to its top.
        RongIM.getInstance().getHistoryMessages(conversationType, targetId, -1, 100, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                for (Message message : messages) {
                    adapter.add(UIMessage.obtain(message));
                }
                adapter.notifyDataSetChanged();
                // The conversation opens at its newest message.
                list.setSelection(adapter.getCount() - 1);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        return root;
    }

    /** The adapter of the message list. */
    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    /** Tapping a failed message's "!": true when handled here, false to let the kit send it again. */
    public boolean onResendItemClick(Message message) {
        return false;
    }

    /** Tapping a message's read state (this kit shows no read receipts, so it never comes). */
    public void onReadReceiptStateClick(Message message) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // What is on screen counts as read.
        markRead();
    }

    private void markRead() {
        RongIMClient.getInstance().request("read", null, "type", conversationType.getName(), "targetId", targetId);
    }

    @Override
    public void onDestroyView() {
        RongIM.getInstance().removeMessageObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        extension.onActivityPluginResult(requestCode, resultCode, data);
    }

    private boolean isMine(Message message) {
        return message.getConversationType() == conversationType && targetId.equals(message.getTargetId());
    }

    @Override
    public void onChanged(UIMessage message) {
        if (isMine(message.getMessage())) {
            adapter.add(message);
            adapter.notifyDataSetChanged();
            if (isResumed() && message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                markRead();
            }
        }
    }

    @Override
    public void onDeleted(int[] messageIds) {
        adapter.removeMessages(messageIds);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCleared(Conversation.ConversationType type, String targetId) {
        if (type == conversationType && this.targetId.equals(targetId)) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSendToggleClick(View v, String text) {
        if (!text.trim().isEmpty()) {
            RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, TextMessage.obtain(text)), null, null, null);
        }
    }

    @Override
    public void onImageResult(List<Uri> selectedImages, boolean origin) {
        for (Uri uri : selectedImages) {
            RongIM.getInstance().sendMediaMessage(Message.obtain(targetId, conversationType, ImageMessage.obtain(uri, uri, origin)), null, null, null);
        }
    }

    @Override
    public void onLocationResult(double lat, double lng, String poi, Uri thumb) {
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, LocationMessage.obtain(lat, lng, poi)), null, null, null);
    }

    /** Records while the button is held; sliding up far enough and releasing cancels. */
    @Override
    public void onVoiceInputToggleTouch(View v, MotionEvent event) {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        if (!PermissionCheckUtil.checkPermissions(getContext(), permissions)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PermissionCheckUtil.requestPermissions(this, permissions, 100);
            }
            return;
        }
        float cancelDistance = 70 * getResources().getDisplayMetrics().density;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                AudioPlayManager.getInstance().stopPlay();
                AudioRecordManager.getInstance().startRecord(v.getRootView(), conversationType, targetId);
                touchStartY = event.getY();
                willCancel = false;
                ((Button) v).setText(R.string.rc_audio_input_hover);
                RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, VoiceMessage.class.getAnnotation(MessageTag.class).value());
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchStartY - event.getY() > cancelDistance && !willCancel) {
                    AudioRecordManager.getInstance().willCancelRecord();
                    willCancel = true;
                } else if (touchStartY - event.getY() <= cancelDistance && willCancel) {
                    AudioRecordManager.getInstance().continueRecord();
                    willCancel = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                AudioRecordManager.getInstance().stopRecord();
                ((Button) v).setText(R.string.rc_audio_input);
                break;
        }
    }

    /** Typing tells a private chat's peer; an "@" typed in a group offers its members to mention. */
    @Override
    public void onTextChanged(final CharSequence s, final int start, int before, int count) {
        if (count > 0) {
            RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, TextMessage.class.getAnnotation(MessageTag.class).value());
        }
        final RongIM.IGroupMembersProvider provider = RongIM.getInstance().getGroupMembersProvider();
        if (conversationType != Conversation.ConversationType.GROUP || provider == null || count != 1 || s.charAt(start) != '@') {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        provider.getGroupMembers(targetId, new RongIM.IGroupMemberCallback() {
            @Override
            public void onGetGroupMembersResult(final List<UserInfo> members) {
                main.post(() -> {
                    final String[] names = new String[members.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = members.get(i).getName();
                    }
                    new AlertDialog.Builder(getContext()).setTitle("选择提醒的人").setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Editable) s).insert(start + 1, names[which] + " ");
                        }
                    }).show();
                });
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onSwitchToggleClick(View v, ViewGroup extensionBoard) {
    }

    @Override
    public void onEmoticonToggleClick(View v, ViewGroup extensionBoard) {
    }

    @Override
    public void onPluginToggleClick(View v, ViewGroup extensionBoard) {
    }

    @Override
    public void onMenuClick(int root, int sub) {
    }

    @Override
    public void onEditTextClick(EditText editText) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onExtensionCollapsed() {
    }

    @Override
    public void onExtensionExpanded(int h) {
    }

    @Override
    public void onPluginClicked(IPluginModule pluginModule, int position) {
    }
}
