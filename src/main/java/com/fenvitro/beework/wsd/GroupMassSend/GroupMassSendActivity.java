/*
 * Hosts an IM conversation screen whose outgoing messages are turned into a server-side mass send
 * to a list of groups. onCreate reads the title, target id, conversation type and group ids from
 * the launching intent, embeds a ConversationFragmentEx for that conversation, and registers the
 * activity as RongIM's send listener. For a message of type NONE, onSend stores the message
 * locally with insertMessage instead of letting RongIM deliver it. sendGroupMessage then posts the
 * content under a type code: "1" for text, "2" for an uploaded image URL, "3" for base64 voice.
 * Picked photos go through uploadImage first, and the first send for each target id also saves a
 * summary record in shared preferences.
 */
package com.fenvitro.beework.wsd.GroupMassSend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.genius.pickphotolib.PhotoPicker;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.fenvitro.beework.IM.ConversationFragmentEx;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient.HttpCallback;
import com.fenvitro.beework.wsd.MassSend.MassSendMessage;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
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
import java.util.Locale;

import okhttp3.FormBody;

public class GroupMassSendActivity extends BaseActivity implements RongIM.OnSendMessageListener{
    private ConversationFragmentEx conversationFragment;
    private String targetId; // 根据不同的 targetId 会有不同的会话
    private Conversation.ConversationType conversationType; // 会话类型
    private TextView recipientText;
    private ProgressDialog progressDialog;

    /**
     * Group ids from the "targetIds" extra; they stay null when the intent carries none, are
     * posted as a JSON array and are counted in the recipient label.
     */
    private ArrayList<String> targetIds;
    /**
     * Group names sent alongside targetIds; onSend joins them into the saved summary text.
     */
    private ArrayList<String> targetNames;

    /**
     * Reloaded from shared preferences on every save, so it always mirrors the stored list plus
     * the newest record.
     */
    private JSONArray massSendList;

    /**
     * Message code posted after an upload succeeds or fails; the handler, bound to the thread that
     * created the activity, then closes the progress dialog.
     */
    private static final int UPLOAD_DONE_WHAT = 0x01dc;

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPLOAD_DONE_WHAT:
                    // Closes the dialog only if it is still showing, so a repeated done message
                    // does nothing.
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_mass_send);
        // The launching intent must carry a data Uri; the title comes from its "title" query
        // parameter.
        setTitle(getIntent().getData().getQueryParameter("title"));
        recipientText = (TextView) findViewById(R.id.text);

        Intent intent = getIntent();
        targetId = intent.getData().getQueryParameter("targetId");
        // The last path segment is upper-cased to match the enum constant, e.g.
        // ".../conversation/none" becomes NONE; valueOf throws on an unknown name.
        conversationType = Conversation.ConversationType.valueOf(intent.getData()
                .getLastPathSegment().toUpperCase(Locale.getDefault()));
        if (intent != null && intent.getExtras() != null){
            if (intent.getExtras().getStringArrayList("targetIds") != null){
                targetIds = intent.getExtras().getStringArrayList("targetIds");
                targetNames = intent.getExtras().getStringArrayList("targetNames");
                // With three selected groups the label reads "收信人：已选择3群".
                recipientText.setText("收信人：已选择" + targetIds.size() + "群");
            }
        }

        // Every message the embedded fragment sends now passes through onSend before RongIM
        // handles it.
        RongIM.getInstance().setSendMessageListener(this);
        conversationFragment = new ConversationFragmentEx();
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName)
                .buildUpon()
                .appendPath("conversation")
                .appendPath(conversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId).build();
        conversationFragment.setUri(uri);
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.rong_content, conversationFragment);
        transaction.commit();

        PhotoPicker.getInstance()
                .setOnfinishCallback(
                        new PhotoPicker.OnFinishCallback() {

                            @Override
                            public void getSelectPhotos(ArrayList<String> selectPhotos) {
                                // Each picked photo is uploaded and group-sent on its own, so
                                // three photos mean three uploads and three posts.
                                for (int i = 0; i < selectPhotos.size(); i++) {
                                    File file = new File(
                                            selectPhotos.get(i));
                                    uploadImage(file);
                                }
                            }
                        });

        // Not cancelable, so the dialog stays up until the handler cancels it after an upload
        // finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    /**
     * Uploads one image to Qiniu with the user id and act=normal. On success it inserts a local
     * ImageMessage into the NONE conversation and posts the returned "url" with type "2". If the
     * insert fails, nothing is posted; a missing file only shows a toast.
     */
    private void uploadImage(final File file) {
        if (file.exists()) {
            progressDialog.show();
            FormBody.Builder requestBody = new FormBody.Builder();
            requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
            requestBody.add("act", "normal");
            List<File> list = new ArrayList<File>();
            list.add(file);
            httpClient.uploadFilesToQiniu(list, requestBody, false,
                    new HttpCallback() {

                        @Override
                        public void onSuccess(JSONObject jobj) {
                            handler.sendEmptyMessage(UPLOAD_DONE_WHAT);
                            // The local file Uri serves as both the thumbnail and the local image
                            // of the stored message.
                            ImageMessage mImageMessage = ImageMessage.obtain(Uri.fromFile(file), Uri.fromFile(file), false);
                            // The message is built only to carry the NONE type and the content
                            // into insertMessage.
                            final Message mMessage = Message.obtain(targetId, Conversation.ConversationType.NONE, mImageMessage);
                            RongIM.getInstance().insertMessage(mMessage.getConversationType(), targetId, UserInfo2.getInstance().getUesr_id(), mMessage.getContent(), new RongIMClient.ResultCallback<Message>() {

                                @Override
                                public void onSuccess(Message message) {
                                    String url = jobj.getString("url");
                                    sendGroupMessage(message, "2", url, "0");
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errno) {
                            handler.sendEmptyMessage(UPLOAD_DONE_WHAT);
                        }
                    });
        } else {
            Toast.makeText(context, "获取图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one message to every group in targetIds. type is the code chosen by the caller,
     * content is text, a URL or base64 audio, and duration is a string that is "0" except for
     * voice. message is the locally stored copy whose status changes on failure.
     */
    private void sendGroupMessage(final Message message, String type, String content, String duration){
        Logger.d("消息id=" + message.getMessageId());
        JSONArray jsonArray = new JSONArray();
        // For ids "12" and "34" the groups field becomes ["12","34"].
        jsonArray.addAll(targetIds);

        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        requestBody.add("groups", jsonArray.toJSONString());
        requestBody.add("type", type);
        requestBody.add("content", content);
        requestBody.add("duration", duration);

        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=Message&m=groupsend&a=group_send", requestBody, false, new HttpCallback() {
            // On success nothing changes; the stored message keeps the status it was inserted
            // with.
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailure(int errno) {
                Logger.d("群发失败：" + errno);
                // Marks the stored message FAILED in RongIM's local store first, then mirrors that
                // on the in-memory message and refreshes the fragment so the bubble shows the
                // failure.
                RongIM.getInstance().setMessageSentStatus(message.getMessageId(), Message.SentStatus.FAILED, new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        message.setSentStatus(Message.SentStatus.FAILED);
                        conversationFragment.refreshList();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
            }
        });
    }

    //保存发送信息，以备后续记录
    private void saveMassSend(MassSendMessage massSendMessage){
        // Reads the whole JSON list under "MassSendList", appends one record and writes it back
        // with a synchronous commit. A missing or empty value starts a new array.
        // GroupMassSendListActivity reads the same file and key.
        SharedPreferences sharedPreferences = getSharedPreferences("GroupMassSend", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(sharedPreferences.getString("MassSendList", ""))){
            massSendList = JSONArray.parseArray(sharedPreferences.getString("MassSendList", ""));
        }else {
            massSendList = new JSONArray();
        }
        massSendList.add(massSendMessage);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("MassSendList", massSendList.toJSONString());
        editor.commit();
    }

    @Override
    public Message onSend(final Message message) {
        // Returning null stops RongIM from sending the message itself; messages of any other
        // conversation type are returned unchanged and sent normally.
        if (message.getConversationType().equals(Conversation.ConversationType.NONE)){
            // A per-target flag in the activity's own preferences, defaulting to true, so a
            // summary record is saved only for the first message sent to a target id.
            if (getPreferences(Context.MODE_PRIVATE).getBoolean(targetId, true)){
                MassSendMessage massSendMessage = new MassSendMessage();
                massSendMessage.setmTargerIds(targetIds);
                String content = "";
                // Names are joined with a trailing "、", e.g. ["A","B"] gives "A、B、".
                for (int i = 0; i < targetNames.size(); i++){
                    content = content + targetNames.get(i) + "、";
                }
                massSendMessage.setContent(content);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                massSendMessage.setTime(sdf.format(new Date()));
                massSendMessage.setId(targetId);
                saveMassSend(massSendMessage);
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean(targetId, false).apply();
            }
            MessageContent content = message.getContent();
            if (content instanceof TextMessage) {
                final TextMessage textMessage = (TextMessage) content;
                // The text is stored locally first, and the post with type "1" starts only after
                // the insert succeeds, so the failure path has a message id to update.
                RongIM.getInstance().insertMessage(Conversation.ConversationType.NONE, targetId, UserInfo2.getInstance().getUesr_id(),
                        message.getContent(), new RongIMClient.ResultCallback<Message>() {

                            @Override
                            public void onSuccess(Message message) {
                                sendGroupMessage(message, "1", textMessage.getContent(), "0");
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                            }
                        });
            } else if (content instanceof ImageMessage) {
                final ImageMessage imageMessage = (ImageMessage) content;
            } else if (content instanceof VoiceMessage) {
                final VoiceMessage voiceMessage = (VoiceMessage) content;
                // The voice file is read and base64-encoded before the insert; its duration goes
                // out as a string, e.g. 5 becomes "5".
                String voiceBase64 = FileUtils.base64File(FileUtils.getRealFilePath(context, voiceMessage.getUri()));
                RongIM.getInstance().insertMessage(Conversation.ConversationType.NONE, targetId, UserInfo2.getInstance().getUesr_id(),
                        message.getContent(), new RongIMClient.ResultCallback<Message>() {

                            @Override
                            public void onSuccess(Message message) {
                                sendGroupMessage(message, "3", voiceBase64, voiceMessage.getDuration() + "");
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                            }
                        });
            } else if (!(content instanceof RichContentMessage)) {
                Logger.d("onSent-其他消息，自己来判断处理");
            }
            return null;
        }else {
            return message;
        }
    }

    @Override
    public boolean onSent(final Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
        if (message.getSentStatus() == Message.SentStatus.FAILED) {
            Logger.d("发送失败：" + sentMessageErrorCode.getMessage());

            if ((sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_CHATROOM)
                    || (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_DISCUSSION)
                    || (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_GROUP)
                    || (sentMessageErrorCode != RongIM.SentMessageErrorCode.REJECTED_BY_BLACKLIST)) {
            }
        }
        return false;
    }
}
