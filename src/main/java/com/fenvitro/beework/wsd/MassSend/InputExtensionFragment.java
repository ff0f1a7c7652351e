/*
 * Provides the input bar of the mass-send screen, turning text, picked photos and recorded voice
 * into one server request that delivers the content to every id in targetIds. Text goes straight
 * to sendMassSend, photos are first uploaded to Qiniu and sent by URL, and voice is caught in
 * onSend, the RongIM send listener, where messages aimed at the placeholder target id are
 * base64-encoded, sent and not returned to RongIM. Before each request pendingMessage is set; when
 * the server confirms, the handler turns it into a MassSendMessage record appended to the MassSend
 * preferences and closes the activity.
 */
package com.fenvitro.beework.wsd.MassSend;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseFragment;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.wsd.PersonSelection;

import io.rong.imkit.IExtensionClickListener;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.manager.AudioRecordManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

/**
 * 群发聊天插件
 */

public class InputExtensionFragment extends BaseFragment implements IExtensionClickListener, RongIM.OnSendMessageListener {

    private View rootView;
    private RongExtension extension;
    private Conversation.ConversationType conversationType;
    /**
     * Recipients of every send: taken from the mTargetIds extra when present, otherwise built from
     * the shared PersonSelection without the current user.
     */
    private List<String> targetIds;

    private TextView titleView;

    // 网络请求模块
    private HttpClient httpClient;
    // 群发目标id
    private static final String MASS_SEND_TARGET_ID = "-111";
    /**
     * Message code for the handler branch that records a confirmed send and closes the screen.
     */
    private static final int MSG_SEND_DONE = 0x1dc;
    private static final int PLACEHOLDER_CODE = 75;
    // 存放准备群发的消息
    private io.rong.imlib.model.Message pendingMessage;
    // 群发记录
    private JSONArray massSendList;
    /**
     * Shown only for image uploads, but dismissed or cancelled on every outcome of a send; it is
     * not cancelable by the user.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_extension, container, false);
        extension = (RongExtension) rootView.findViewById(R.id.fragment_input_extension_rc_extension);



        conversationType = Conversation.ConversationType.NONE;
        targetIds = new ArrayList<>();


        // Explicit ids from the launching intent take priority; otherwise every selected person
        // except the logged-in user is added, so four selected people including oneself give "已选择
        // 3 人" in the title.
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getStringArrayList("mTargetIds") != null) {
            targetIds = getActivity().getIntent().getExtras().getStringArrayList("mTargetIds");
        } else {
            for (int i = 0; i < PersonSelection.getInstance().getSelectPersons().size(); i++) {
                if (!TextUtils.equals(PersonSelection.getInstance().getSelectPersons().get(i).getUser_id(), UserInfo2.getInstance().getUesr_id())) {
                    targetIds.add(PersonSelection.getInstance().getSelectPersons().get(i).getUser_id());
                }
            }
        }

        titleView = (TextView) rootView.findViewById(R.id.fragment_input_extension_title);
        titleView.setText("收信人：已选择 " + targetIds.size() + " 人");

        extension.setExtensionClickListener(this);

        // RongIM.getInstance() is a shared instance, so this listener sees sends from any
        // conversation, which is why onSend checks the target id.
        RongIM.getInstance().setSendMessageListener(this);


        extension.setConversation(conversationType, targetIds.isEmpty() ? MASS_SEND_TARGET_ID : targetIds.get(0));
        extension.setFragment(this);

        // 初始化网络请求模块
        httpClient = new HttpClient(getContext());
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("群发进行中，请不要关闭屏幕，并保持星信在前台运行");

        // 图片获取结果集
        com.genius.pickphotolib.PhotoPicker.getInstance().setOnfinishCallback(new com.genius.pickphotolib.PhotoPicker.OnFinishCallback() {
            @Override
            public void getSelectPhotos(ArrayList<String> path) {
                for (int i = 0; i < path.size(); i++) {
                    File file = new File(path.get(i));
                    uploadImage(file);
                }
            }
        });

        return rootView;
    }


    /**
     * Reads the whole stored JSON array, or starts a new one when the key is empty, appends the
     * record and writes the array back, so the history only grows; commit writes synchronously
     * before the activity finishes.
     */
    private void saveMassSendRecord(MassSendMessage message) {
        SharedPreferences mPrefs = getContext().getSharedPreferences("MassSend", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(mPrefs.getString("MassSendList", ""))) {
            massSendList = JSONArray.parseArray(mPrefs.getString("MassSendList", ""));
        } else {
            massSendList = new JSONArray();
        }

        massSendList.add(message);

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("MassSendList", massSendList.toJSONString());
        prefsEditor.commit();

    }

    private void uploadImage(final File file) {
        // A missing file only shows a toast; nothing is uploaded and the dialog is not shown.
        if (file.exists()) {
            progressDialog.show();
            FormBody.Builder requestBody = new FormBody.Builder();
            requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
            requestBody.add("act", "normal");
            List<File> fileList = new ArrayList<>();
            fileList.add(file);
            // 将图片文件上传到七牛
            httpClient.uploadFilesToQiniu(fileList, requestBody, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(final JSONObject result) {
                    // The upload result is handled on the UI thread, where the message is built
                    // and the send request started.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.getString("url") != null) {
                                String url = result.getString("url");

                                Logger.d("图片地址：" + url);
                                // The local file only backs pendingMessage, which the done handler
                                // uses to label the record [图片]; the server receives the uploaded
                                // URL as type 2 with duration 0.
                                ImageMessage imageMessage=ImageMessage.obtain(Uri.fromFile(file), Uri.fromFile(file), false);
                                pendingMessage=io.rong.imlib.model.Message.obtain(MASS_SEND_TARGET_ID, Conversation.ConversationType.PRIVATE,imageMessage);

                                sendMassSend("2", url, "0");

                            }
                        }
                    });

                }

                @Override
                public void onFailure(int resultCode) {
                    // 上传失败：不记录、不关闭页面，只关闭进度框（dismiss 可在任意线程调用）
                    progressDialog.dismiss();
                }
            });
        } else {
            Toast.makeText(getContext(), "获取图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sent as type 1 with the raw text and zero duration; the progress dialog is not shown for
     * text.
     */
    private void sendText(String text) {
        TextMessage textMessage = TextMessage.obtain(text);
        pendingMessage=io.rong.imlib.model.Message.obtain(MASS_SEND_TARGET_ID, Conversation.ConversationType.PRIVATE,textMessage);
        sendMassSend("1", text, "0");
    }

    /**
     * One form covers all recipients: targetIds serialized as a JSON array in the user field (ids
     * a and b give ["a","b"]), plus the type code used by callers (1 text, 2 image, 3 voice),
     * content and duration. Success posts MSG_SEND_DONE; failure only dismisses the dialog, so no
     * record is saved and the screen stays open.
     */
    private void sendMassSend(String type, String content, String duration) {

        JSONArray ids = new JSONArray();
        ids.addAll(targetIds);
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        requestBody.add("user", ids.toJSONString());
        requestBody.add("type", type);
        requestBody.add("content", content);
        requestBody.add("duration", duration);

        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=Message&m=groupsend&a=send", requestBody, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                handler.sendEmptyMessage(MSG_SEND_DONE);
            }

            @Override
            public void onFailure(int resultCode) {
                progressDialog.dismiss();
            }
        });

    }

    @Override
    public void onSendToggleClick(View v, String text) {
        sendText(text);
    }

    /**
     * Picked photos reach this screen through the PhotoPicker callback set in onCreateView; this
     * callback does nothing.
     */
    @Override
    public void onImageResult(List<Uri> list, boolean b) {

    }

    @Override
    public void onLocationResult(double lat, double lon, String poi, Uri thumb) {

    }

    @Override
    public void onSwitchToggleClick(View v, ViewGroup bar) {

    }

    private float touchStartY;
    private float cancelDistance;
    private boolean willCancel;

    @Override
    public void onVoiceInputToggleTouch(View v, MotionEvent event) {

        // The cancel threshold is 70 dp in pixels: at density 3 that is 210 px.
        cancelDistance = (70 * getResources().getDisplayMetrics().density);
        final String[] permissions = {Manifest.permission.RECORD_AUDIO};
        boolean hasPermission = PermissionCheckUtil.checkPermissions(getContext(), permissions);

        // Without the microphone permission a press only requests it with code 100; the gesture
        // does nothing else.
        if (!hasPermission) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PermissionCheckUtil.requestPermissions(this, permissions, 100);
            }
        } else {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                AudioPlayManager.getInstance().stopPlay();
                // Recording is tied to the PRIVATE type and MASS_SEND_TARGET_ID, the same id
                // onSend checks before encoding a voice message.
                AudioRecordManager.getInstance().startRecord(v.getRootView(), Conversation.ConversationType.PRIVATE, MASS_SEND_TARGET_ID);

                touchStartY = event.getY();
                willCancel = false;
                ((Button) v).setText(R.string.rc_audio_input_hover);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Sliding up past the threshold marks the recording for cancel and sliding back
                // lets it continue; willCancel makes each switch happen once. At 210 px: down at
                // y=800, a move to 550 (250 up) marks cancel; back at 650, 650-800=-150 is above
                // -210, so recording continues.
                if (touchStartY - event.getY() > cancelDistance && !willCancel) {
                    AudioRecordManager.getInstance().willCancelRecord();
                    willCancel = true;
                    ((Button) v).setText(R.string.rc_audio_input);
                } else if (event.getY() - touchStartY > -cancelDistance && willCancel) {
                    AudioRecordManager.getInstance().continueRecord();
                    willCancel = false;
                    ((Button) v).setText(R.string.rc_audio_input_hover);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Lifting the finger or a cancelled gesture stops recording in both states; what
                // happens to a cancel-marked recording is left to AudioRecordManager.
                AudioRecordManager.getInstance().stopRecord();
                ((Button) v).setText(R.string.rc_audio_input);
            }

            if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
                RongIMClient.getInstance().sendTypingStatus(conversationType, targetIds.get(1), "RC:VcMsg");
            }


        }
    }

    @Override
    public void onEmoticonToggleClick(View v, ViewGroup bar) {

    }

    @Override
    public void onPluginToggleClick(View v, ViewGroup bar) {
    }

    @Override
    public void onMenuClick(int tag, int index) {

    }

    @Override
    public void onEditTextClick(EditText editText) {

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Returning false leaves key events unconsumed.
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
        if (pluginModule instanceof ImagePlugin) {
        }
    }

    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * Bound to the looper of the thread that creates the fragment, so the network success callback
     * hands off here before the dialog, preferences and activity are touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_DONE:
                    // Text and voice sends never show the dialog, hence the isShowing check.
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    // 保存群发记录
                    MassSendMessage message = new MassSendMessage();

                    message.setmTargerIds(targetIds);

                    // pendingMessage must be set before this message arrives: a text message keeps
                    // its content, an image becomes [图片], anything else is labelled [语音].
                    MessageContent messageContent=pendingMessage.getContent();

                    if(messageContent instanceof TextMessage){
                        message.setContent(((TextMessage) messageContent).getContent());
                    }
                    else if(messageContent instanceof ImageMessage){
                        message.setContent("[图片]");
                    }
                    else{
                        message.setContent("[语音]");
                    }

                    // The timestamp uses the device's default locale and time zone.
                    message.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));


                    saveMassSendRecord(message);
                    // Every confirmed send closes the screen right after its record is saved.
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message) {

        // Only messages to the placeholder id are intercepted; messages of real conversations are
        // returned unchanged.
        if (message.getTargetId().equals(MASS_SEND_TARGET_ID)) {
            MessageContent content = message.getContent();
            if (content instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) content;
                Logger.d(MASS_SEND_TARGET_ID + " 文本:" + textMessage.getContent());
            } else if (content instanceof ImageMessage) {
                ImageMessage imageMessage = (ImageMessage) content;
                Logger.d(MASS_SEND_TARGET_ID + " 图片:" + imageMessage.getRemoteUri());
            } else if (content instanceof VoiceMessage) {
                VoiceMessage voiceMessage = (VoiceMessage) content;
                // Voice is the only type sent from here: the recorded file is read through its Uri
                // and sent base64-encoded as type 3 with its duration. Text and images already
                // went through sendText and uploadImage, so for them only a log line is written.
                sendMassSend("3", FileUtils.base64File(FileUtils.getRealFilePath(getContext(), voiceMessage.getUri())), voiceMessage.getDuration() + "");
                Logger.d(MASS_SEND_TARGET_ID + " 语音:" + voiceMessage.getUri().toString());
            } else if (content instanceof RichContentMessage) {
                RichContentMessage richContentMessage = (RichContentMessage) content;
                Logger.d(MASS_SEND_TARGET_ID + " 图文:" + richContentMessage.getContent());
            } else {
                Logger.d("onSent-其他消息，自己来判断处理");
            }

            // 消息不显示
            pendingMessage=message;
            message = null;
        }
        return message;
    }

    @Override
    public boolean onSent(io.rong.imlib.model.Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
        return false;
    }

}
