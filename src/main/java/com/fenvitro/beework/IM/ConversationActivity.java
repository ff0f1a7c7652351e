/*
 * Opens a Rong IM chat screen described by the launching Intent's data URI: the "title" and
 * "targetId" query parameters, plus the last path segment, which names the conversation type.
 * onCreate decides whether a custom quick-reaction panel replaces the Rong input extension. It
 * bases this on a local team_group row, a group_info server reply, or the literal target id
 * "12345", and then initConversation builds the fragment, background and SDK listeners. A
 * typing-status listener posts codes to a Handler that swaps the title, and long-pressing a voice
 * message opens a custom options dialog. A video returned from another screen is uploaded to Qiniu
 * with a server-issued token before the SDK sends it.
 */
package com.fenvitro.beework.IM;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.iFlytek.VoiceToTextActivity;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import io.rong.common.RLog;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.provider.RealTimeLocationMessageProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.TypingMessage.TypingStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

/**
 * targetId and conversationType are set once in onCreate and read by the sending, request, menu
 * and notification code that follows.
 */
public class ConversationActivity extends BaseActivity {
    private String targetId;
    private Conversation.ConversationType conversationType;
    /**
     * Stays null until initConversation runs. For a group with no local row, that happens only
     * after the group_info request returns.
     */
    private ConversationFragmentEx conversationFragment;
    private MenuItem menuDetail;
    /**
     * Set only for group conversations. onDestroy and the loadGroupInfo success path check it
     * before use.
     */
    private SQLiteDatabase database;
    /**
     * This text and talkingText are shown in place of the title by the handler while the other
     * side is typing text or recording voice.
     */
    private final String typingText = "对方正在输入...";
    private final String talkingText = "对方正在讲话...";
    /**
     * These codes are posted by the typing-status listener and switched on in the handler;
     * MSG_TITLE restores the title from the intent.
     */
    public static final int MSG_TITLE = 0;
    public static final int MSG_TYPING = 1;
    public static final int MSG_VOICE = 2;
    /**
     * Compared against resultCode, not requestCode, in onActivityResult, so the returning screen
     * must set this value as its result.
     */
    private static final int RESULT_VIDEO = 533;
    private ImageView backgroundView;
    /**
     * A single flag shared by all four reaction buttons: a send clears it, and a Timer sets it
     * back to true 10 seconds later.
     */
    private boolean canSendInfo = true;
    /**
     * Stored by the group members provider and read by loadGroupMembers' success handler to return
     * the member list to the SDK.
     */
    private RongIM.IGroupMemberCallback groupMemberCallback;
    /**
     * showCustomExtension makes this visible; the "12345" branch hides it again.
     */
    private LinearLayout customExtensionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        isShowBack(true);
        // The same "title" parameter is read again by loadGroupMemberCount and by the handler when
        // it restores the title.
        setTitle(getIntent().getData().getQueryParameter("title"));
        targetId = getIntent().getData().getQueryParameter("targetId");
        customExtensionLayout = (LinearLayout) findViewById(R.id.activity_conversation_customExtension);

        // Must be created before loadGroupInfo or loadGroupMemberCount below, since both post
        // through it.
        httpClient = new HttpClient(this);
        // The path segment is upper-cased to match the enum constant names, e.g.
        // ".../conversation/group" becomes GROUP. valueOf throws IllegalArgumentException if the
        // segment names no constant.
        conversationType = Conversation.ConversationType.valueOf(getIntent().getData().getLastPathSegment().toUpperCase(Locale.getDefault()));
        //如果是群聊，查询本地是否存在此群数据，有则直接打开聊天页面，没有则联网下载群信息
        if (conversationType.equals(Conversation.ConversationType.GROUP)) {
            // Left open for the activity's lifetime, because the loadGroupInfo callback may write
            // to it later; onDestroy closes the manager.
            database = App.dataManager.getReadableDatabase();
            if (database != null) {
                //查询本地是否存在该分组
                Cursor cursor = database.rawQuery("select * from team_group where gid = ?", new String[]{targetId});
                //存在，直接初始化聊天页面
                if (cursor.moveToNext()) {
                    //判断当前聊天是否是禁言的
                    String level = cursor.getString(cursor.getColumnIndex("level"));
                    // The panel is shown (true) only when the row's level equals STATUS_202 and
                    // the current user's app_auth does not contain "gag". A null level, or any
                    // other value, gives the standard Rong extension.
                    if (level != null && level.equals(MessageConfig.STATUS_202) && !UserInfo2.getInstance().getApp_auth().contains("gag")) {
                        initConversation(conversationType, targetId, true);
                    } else {
                        initConversation(conversationType, targetId, false);
                    }
                }
                //不存在，联网下载，并初始化聊天页面
                else {
                    // With no local row, initConversation is deferred until the group_info request
                    // succeeds or fails, and both paths call it.
                    loadGroupInfo(targetId);
                }
                // Closed after either branch, since neither initConversation nor loadGroupInfo
                // reads the cursor.
                cursor.close();
            } else {
                // With no readable database, the group opens with the custom panel without any
                // lookup.
                initConversation(conversationType, targetId, true);
            }
        } else if (targetId.equals("12345")) {
            // Passing true hides the Rong extension and shows the panel, and the next line hides
            // the panel too, so this chat shows neither input row.
            initConversation(conversationType, targetId, true);
            customExtensionLayout.setVisibility(View.GONE);
            // Clears this user's unread counter, stored under "unread_sharetask_num-" plus the
            // user id, as the chat is opened.
            App.prefsEditor.remove("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id()).commit();
        } else {
            initConversation(conversationType, targetId, false);
        }

        RongIM.registerMessageTemplate(new RealTimeLocationMessageProvider());
        // The listener is set on the client for all conversations, so each event is filtered
        // against this screen's type and id before the title changes.
        RongIMClient.setTypingStatusListener(new RongIMClient.TypingStatusListener() {
            @Override
            public void onTypingStatusChanged(Conversation.ConversationType conversationType, String targetId, Collection<TypingStatus> collection) {
                //当输入状态的会话类型和targetID与当前会话一致时，才需要显示
                if (conversationType.equals(ConversationActivity.this.conversationType)
                        && targetId.equals(ConversationActivity.this.targetId)) {

                    //count表示当前会话中正在输入的用户数量
                    int count = collection.size();
                    // An empty collection means nobody is typing any more, so the original title
                    // comes back.
                    if (count > 0) {
                        //定义的是objectName
                        String typingContentType = collection.iterator().next().getTypingContentType();

                        // The MessageTag annotation value on each message class is its object
                        // name, which is what the typing content type is compared with.
                        MessageTag textTag = TextMessage.class.getAnnotation(MessageTag.class);
                        MessageTag voiceTag = VoiceMessage.class.getAnnotation(MessageTag.class);

                        //匹配对方正在输入的是文本消息还是语音消息
                        if (typingContentType.equals(textTag.value())) {
                            // Title changes go through the handler rather than calling setTitle
                            // directly from the listener.
                            handler.sendEmptyMessage(MSG_TYPING);
                        } else if (typingContentType.equals(voiceTag.value())) {
                            handler.sendEmptyMessage(MSG_VOICE);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_TITLE);
                    }
                }
            }
        });

        // Only groups request a member count, which is appended to the title when it arrives.
        if (conversationType.equals(Conversation.ConversationType.GROUP)) {
            loadGroupMemberCount();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is targetId parsed as an int, so this expects a numeric targetId; a
        // non-numeric one throws NumberFormatException.
        notificationManager.cancel(Integer.parseInt(targetId));//取消通知ui
    }

    @Override
    protected void onResume() {
        // The fragment may still be null here while a group's info is loading over the network.
        if (conversationFragment != null) {
            conversationFragment.refreshList();
        }
        super.onResume();
    }

    private void initConversation(Conversation.ConversationType type, String targetId, boolean showCustomExtension) {
        //创建会话界面
        conversationFragment = new ConversationFragmentEx();
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(type.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId)
                .build();
        // The URI must be set before the fragment is added, because it tells the fragment which
        // conversation to load.
        conversationFragment.setUri(uri);

        if (showCustomExtension) {
            // showCustomExtension calls hideRongExtension on the fragment, so this has to come
            // after the fragment is created above.
            showCustomExtension();
        }
        //注册监听器
        RongIM.setConversationBehaviorListener(new ConversationBehaviorListener(showCustomExtension));
        //添加到布局
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.activity_conversation_rong_content, conversationFragment);
        // commitAllowingStateLoss lets the transaction go through even when this runs from a
        // network callback after the activity state was saved, where commit would throw.
        transaction.commitAllowingStateLoss();
        //聊天背景
        backgroundView = (ImageView) findViewById(R.id.activity_conversation_img);
        // The file name comes from infoPrefs under "conversationbg_name"; Glide loads the image
        // only when that file exists in the app files directory.
        File background = new File(getFilesDir().getPath() + File.separator + App.infoPrefs.getString("conversationbg_name", ""));
        if (background.exists()) {
            Glide.with(this)
                    .load(background)
                    .centerCrop()
                    .into(backgroundView);
        }

        //注册获取群成员监听器，监听器里去往后台服务器掉接口，获取群成员信息
        RongIM.getInstance().setGroupMembersProvider(
                new RongIM.IGroupMembersProvider() {
                    @Override
                    public void getGroupMembers(String s, RongIM.IGroupMemberCallback iGroupMemberCallback) {
                        // The SDK's callback is kept in groupMemberCallback, and loadGroupMembers'
                        // success handler hands the fetched list to it.
                        loadGroupMembers(s);
                        groupMemberCallback = iGroupMemberCallback;
                    }
                }
        );
    }

    /**
     * Replaces the Rong input area with four image buttons. Each one sends a fixed
     * InformationNotificationMessage made of the current user's nickname plus an action phrase.
     */
    private void showCustomExtension() {
        conversationFragment.hideRongExtension();
        customExtensionLayout.setVisibility(View.VISIBLE);

        ImageView customExtension_1 = (ImageView) findViewById(R.id.activity_conversation_customExtension_1);
        ImageView customExtension_2 = (ImageView) findViewById(R.id.activity_conversation_customExtension_2);
        ImageView customExtension_3 = (ImageView) findViewById(R.id.activity_conversation_customExtension_3);
        ImageView customExtension_4 = (ImageView) findViewById(R.id.activity_conversation_customExtension_4);

        // All four listeners share the canSendInfo throttle, so a tap on any one blocks the others
        // for 10 seconds.
        customExtension_1.setOnClickListener(new InfoMessageClickListener(UserInfo2.getInstance().getUser_nicename() + " 点了一下赞 \uD83D\uDC4D"));
        customExtension_2.setOnClickListener(new InfoMessageClickListener(UserInfo2.getInstance().getUser_nicename() + " 鼓了一下掌 \uD83D\uDC4F"));
        customExtension_3.setOnClickListener(new InfoMessageClickListener(UserInfo2.getInstance().getUser_nicename() + " 放了一个炮 \uD83C\uDF89"));
        customExtension_4.setOnClickListener(new InfoMessageClickListener(UserInfo2.getInstance().getUser_nicename() + " 举了一下手 \u270B"));
    }

    @Override
    protected void onDestroy() {
        // This closes the shared App.dataManager, not just this screen's handle, when a group
        // screen opened the database.
        if (database != null && database.isOpen()) {
            App.dataManager.close();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.parseInt(targetId));//取消通知ui

        // Clears the unread counter again when leaving the "12345" chat, matching what onCreate
        // did on entry.
        if (targetId.equals("12345")) {
            App.prefsEditor.remove("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id()).commit();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tapping this item opens ConversationDetailActivity for a private chat or
        // GroupDetailActivity for a group, passing targetId as "id".
        menuDetail = menu.add("详细");
        menuDetail.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuDetail.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = null;
                if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
                    intent = new Intent(ConversationActivity.this, ConversationDetailActivity.class);
                } else if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                    intent = new Intent(ConversationActivity.this, GroupDetailActivity.class);
                }
                intent.putExtra("id", targetId);
                startActivity(intent);

                // Returning false leaves the menu item unconsumed, so normal menu handling still
                // runs.
                return false;
            }
        });
        // The detail button is hidden for the "12345" private chat; the icon depends on the
        // conversation type.
        if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            if (targetId.equals("12345")) {
                menuDetail.setVisible(false);
            } else {
                menuDetail.setVisible(true);
            }
            menuDetail.setIcon(R.mipmap.activity_conversation_person);
        } else if (conversationType.equals(Conversation.ConversationType.GROUP)) {
            menuDetail.setIcon(R.mipmap.activity_conversation_group);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null data Intent is ignored. Otherwise the extras "video" (a file path) and
        // "videoTime" are passed on when resultCode is RESULT_VIDEO.
        if (data != null) {
            switch (resultCode) {
                case RESULT_VIDEO:
                    sendVideoMessage(data.getExtras().getString("video"), data.getExtras().getString("videoTime"));
                    break;
            }
        }
    }

    /**
     * Builds a VideoMessage carrying the duration, a thumbnail string and the local file URI.
     * sendMediaMessage with an uploader callback lets this code upload the file itself and then
     * give the SDK the remote URL.
     */
    private void sendVideoMessage(String path, String videoTime) {
        /**
         * 将实体化后的Message传入sendMediaMessage接口中进行消息发送。
         */
        final File videoFile = new File(path);
        VideoMessage videoMessage = new VideoMessage();
        videoMessage.setVideoTime(videoTime);
        // The thumbnail string is produced by FileUtils from the video file and travels inside the
        // message content.
        videoMessage.setVideoThumb(FileUtils.base64File(FileUtils.getVideoThumb(videoFile)));
        videoMessage.setLocalPath(Uri.fromFile(videoFile));
        Logger.d("本地地址：" + videoMessage.getLocalPath());
        // The message is addressed to this screen's conversation; the uploader callback below
        // receives the same message back.
        final io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(targetId, conversationType, videoMessage);

        RongIM.getInstance().sendMediaMessage(message, null, null, new IRongCallback.ISendMediaMessageCallbackWithUploader() {

            /**
             * 消息携带本地小视频时触发此回调，在这里把视频上传到七牛，
             * 上传成功后通过 uploader 把远程地址交给 SDK。
             *
             * @param message  发送的消息。
             * @param uploader 上传进度和结果通过它告知 SDK。
             */
            @Override
            public void onAttached(final io.rong.imlib.model.Message message, final IRongCallback.MediaMessageUploader uploader) {
                // Runs on a new thread because httpSynPostRequest blocks until the token reply
                // arrives.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FormBody.Builder parameters = new FormBody.Builder();
                        parameters.add("user_id", UserInfo2.getInstance().getUesr_id());
                        parameters.add("act", "movie");
                        // A non-null reply must carry "name", used as the storage key, and
                        // "uptoken"; null means the request failed, and the uploader is told so.
                        JSONObject jsonObject = httpClient.httpSynPostRequest("http://api.example/index.php?g=upload&m=upload&a=qiniu_uptoken", parameters);
                        if (jsonObject != null) {
                            /**
                             * 上传
                             * 参数1：上传的文件
                             * 参数2：生成的文件名 (唯一)
                             * 参数3：token
                             * 参数4：完成后的回调
                             * 参数5：文件上传的参数配置
                             */
                            App.uploadManager.put(videoFile, jsonObject.getString("name"), jsonObject.getString("uptoken"), new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, org.json.JSONObject res) {
                                    Logger.d(key + ",\r\n " + info + ",\r\n " + res);
                                    //res包含hash、key等信息，具体字段取决于上传策略的设置。
                                    if (info.isOK()) {
                                        Logger.d("url = " + "http://cdn.example/" + key);
                                        ((VideoMessage) message.getContent()).setLocalPath(Uri.fromFile(videoFile));
                                        ((VideoMessage) message.getContent()).setMediaUrl(Uri.parse("http://cdn.example/" + key));
                                        // Handing the remote URI to uploader.success lets the SDK
                                        // finish sending the message, which now carries both the
                                        // local path and the media URL set above.
                                        uploader.success(Uri.parse("http://cdn.example/" + key));
                                    } else {
                                        // On a failed upload the user sees a toast and
                                        // uploader.error tells the SDK the send failed.
                                        showToastMessage("上传文件失败");
                                        uploader.error();
                                    }

                                }
                            }, new UploadOptions(null, null, false,
                                    new UpProgressHandler() {
                                        // Qiniu reports progress as a fraction from 0 to 1, which
                                        // is scaled to 0–100 and truncated, e.g. 0.456 becomes 45.
                                        public void progress(String key, double percent) {
                                            Logger.d("进度：" + (int) (100 * percent));
                                            uploader.update((int) (100 * percent));
                                        }
                                    }, null));
                        } else {
                            showToastMessage("请求服务器失败");
                            uploader.error();
                        }
                    }
                }).start();
            }

            /**
             * 消息发送进度的回调
             *
             * @param message  发送的消息。
             * @param progress 发送进度 0～100。
             */
            @Override
            public void onProgress(io.rong.imlib.model.Message message, int progress) {
            }

            /**
             * 消息发送成功的回调
             *
             * @param message 发送成功的消息。
             */
            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
            }

            /**
             * 消息发送失败的回调
             *
             * @param message      发送失败的消息。
             * @param errorCode 发送失败的错误。
             */
            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
            }

            /**
             * 消息发送被取消的回调
             *
             * @param message 被取消发送的消息。
             */
            @Override
            public void onCanceled(io.rong.imlib.model.Message message) {
            }

        });

    }

    //获取群成员数量
    private void loadGroupMemberCount() {
        // Posts user_id and gid to group_num. A failure is ignored and leaves the plain title.
        FormBody.Builder parameters = new FormBody.Builder();
        parameters.add("user_id", UserInfo2.getInstance().getUesr_id());
        parameters.add("gid", targetId);
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=group&m=group&a=group_num", parameters, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(final JSONObject response) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A title longer than 8 characters is cut and marked, e.g.
                        // "ProjectTeamAlpha" with num 12 becomes "ProjectT...(12)", while "Dev"
                        // becomes "Dev(12)". The handler's MSG_TITLE later restores the raw title
                        // without the count.
                        if (getIntent().getData().getQueryParameter("title").length() > 8) {
                            setTitle(getIntent().getData().getQueryParameter("title").substring(0, 8) + "...(" + response.getString("num") + ")");
                        } else {
                            setTitle(getIntent().getData().getQueryParameter("title") + "(" + response.getString("num") + ")");
                        }
                    }
                });
            }
        });

    }

    //加载群组信息，注意，这里需要加载的不只是群名称和头像，包括“是否禁言”，等等
    private void loadGroupInfo(final String groupId) {
        // Both outcomes open the conversation. Failure shows the custom panel, while success
        // applies the same level and "gag" rule as the local row, caches the group into
        // team_group, and refreshes Rong's group cache.
        FormBody.Builder parameters = new FormBody.Builder();
        parameters.add("user_id", UserInfo2.getInstance().getUesr_id());
        parameters.add("group_id", groupId);
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=group&m=group&a=group_info", parameters, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request falls back to the custom panel, matching the branch
                        // where no database is available.
                        initConversation(conversationType, targetId, true);
                    }
                });

            }

            @Override
            public void onSuccess(final com.alibaba.fastjson.JSONObject object) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same rule as the local-row check in onCreate: level STATUS_202, with
                        // no "gag" in the user's app_auth, shows the panel.
                        if (object.getString("level") != null && object.getString("level").equals(MessageConfig.STATUS_202) && !UserInfo2.getInstance().getApp_auth().contains("gag")) {
                            initConversation(conversationType, targetId, true);
                        } else {
                            initConversation(conversationType, targetId, false);
                        }
                        // Writes only while the database is still open, since onDestroy may
                        // already have closed it. Null fields are left out of the row.
                        if (database != null && database.isOpen()) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("gid", groupId);
                            if (object.getString("gname") != null) {
                                contentValues.put("gname", object.getString("gname"));
                            }
                            if (object.getString("level") != null) {
                                contentValues.put("level", object.getString("level"));
                            }
                            if (object.getString("gavatar") != null) {
                                contentValues.put("gavatar", object.getString("gavatar"));
                            }
                            database.insert("team_group", null, contentValues);
                        }
                    }
                });

                //处理群组信息
                GroupInfo groupInfo = JSONObject.parseObject(object.toJSONString(), GroupInfo.class);
                // A group without a name is not cached. An empty avatar gives a null portrait URI
                // instead of an empty one.
                if (groupId != null && groupInfo.getGname() != null) {
                    Group group = new Group(groupId, groupInfo.getGname(),
                            TextUtils.isEmpty(groupInfo.getGavatar()) ? null : Uri.parse(groupInfo.getGavatar()));
                    RongIM.getInstance().refreshGroupInfoCache(group);
                }
            }
        });
    }

    //加载群组成员列表，结果交给融云的群成员回调
    private void loadGroupMembers(String groupId) {
        // Posts gid to communication_info_all and turns each element of "result" into a UserInfo
        // from "uid", "user_nicename" and "avatar". On failure, or with no "result" array, the SDK
        // callback is not called.
        FormBody.Builder parameters = new FormBody.Builder();
        parameters.add("user_id", UserInfo2.getInstance().getUesr_id());
        parameters.add("gid", groupId);
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=group&m=group&a=communication_info_all", parameters, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(JSONObject object) {
                if (object != null && object.getJSONArray("result") != null) {
                    List<UserInfo> userInfoList = new ArrayList<>();
                    JSONArray result = object.getJSONArray("result");
                    for (int i = 0; i < result.size(); i++) {
                        JSONObject friendInfo = result.getJSONObject(i);
                        userInfoList.add(new UserInfo(friendInfo.getString("uid"), friendInfo.getString("user_nicename"), Uri.parse(friendInfo.getString("avatar"))));
                    }
                    // Answers the request through the callback saved by the group members provider
                    // in initConversation.
                    groupMemberCallback.onGetGroupMembersResult(userInfoList);
                }

            }
        });
    }

    /**
     * longClickEnabled holds initConversation's showCustomExtension flag. It is returned from the
     * portrait long-press, where true consumes the event and the SDK skips its default handling.
     */
    private class ConversationBehaviorListener implements RongIM.ConversationBehaviorListener {//会话界面操作的监听器。
        private boolean longClickEnabled;

        public ConversationBehaviorListener(boolean longClickEnabled) {
            super();
            this.longClickEnabled = longClickEnabled;
        }

        @Override
        //当点击用户头像后执行。
        public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
            // Tapping an avatar opens PersonDetailActivity with that user's id; returning false
            // does not consume the event.
            Intent intent = new Intent(ConversationActivity.this, PersonDetailActivity.class);
            intent.putExtra("id", userInfo.getUserId());
            startActivity(intent);
            return false;
        }

        @Override
        //当长按用户头像后执行。
        public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
            return longClickEnabled;
        }

        @Override
        //当点击消息时执行。
        public boolean onMessageClick(Context context, View view, io.rong.imlib.model.Message message) {
            // Returning false leaves message taps to the SDK's default handling.
            return false;
        }

        @Override
        public boolean onMessageLinkClick(Context context, String url) {//当点击消息中的链接时执行
            return false;
        }

        @Override
        //当长按消息时执行。
        public boolean onMessageLongClick(Context context, View view, final io.rong.imlib.model.Message message) {
            boolean isMine = false;
            if (message.getContent() instanceof VoiceMessage) {
                long deltaTime = RongIM.getInstance().getDeltaTime();
                // normalTime is local time corrected by the SDK's clock offset, e.g. local
                // 1,000,000 ms with delta 2,000 gives 998,000.
                long normalTime = System.currentTimeMillis() - deltaTime;

                boolean isSentStatus = true;
                // A message still sending or failed to send cannot be recalled.
                if (message.getSentStatus().equals(io.rong.imlib.model.Message.SentStatus.SENDING) || message.getSentStatus().equals(io.rong.imlib.model.Message.SentStatus.FAILED)) {
                    isSentStatus = false;
                }
                String[] items;
                String delete = view.getContext().getResources().getString(R.string.rc_dialog_item_message_delete);
                String recall = view.getContext().getResources().getString(R.string.rc_dialog_item_message_recall);
                boolean isDev = false;
                int recallDuration = -1;

                // Recall settings come from Rong's resources. If either is missing, isDev stays
                // false and recallDuration stays -1, so recall is not offered.
                try {
                    isDev = RongContext.getInstance().getResources().getBoolean(R.bool.rc_enable_message_recall);
                    recallDuration = RongContext.getInstance().getResources().getInteger(R.integer.rc_message_recall_interval);
                } catch (Resources.NotFoundException e) {
                    RLog.e("VoiceMessageItemProvider", "rc_message_recall_interval not configure in rc_config.xml");
                    e.printStackTrace();
                }

                // Recall is offered only when the message has been sent, recall is enabled, the
                // message is within recallDuration seconds of its sent time, and the current user
                // sent it. For example, with 120 seconds the window is 120,000 ms, so a message
                // sent 90,000 ms ago qualifies.
                if (isSentStatus && isDev && ((normalTime - message.getSentTime()) <= recallDuration * 1000) && message.getSenderUserId().equals(RongIM.getInstance().getCurrentUserId())) {
                    // Customer service, public service, system and chatroom conversations never
                    // get the recall item.
                    if (message.getConversationType().equals(Conversation.ConversationType.CUSTOMER_SERVICE) || message.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) || message.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE) || message.getConversationType().equals(Conversation.ConversationType.SYSTEM) || message.getConversationType().equals(Conversation.ConversationType.CHATROOM)) {
                        items = new String[]{"语音转换文字", delete};
                    } else {
                        items = new String[]{"语音转换文字", delete, recall};
                    }
                } else {
                    items = new String[]{"语音转换文字", delete};
                }

                // The switch indexes match the item order: 0 voice-to-text, 1 delete, 2 recall,
                // which exists only in the three-item array.
                OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(ConversationActivity.this, VoiceToTextActivity.class);
                                // VoiceToTextActivity receives the voice file's real path,
                                // resolved by FileUtils from the message URI.
                                intent.putExtra("path", FileUtils.getRealFilePath(ConversationActivity.this.context, ((VoiceMessage) message.getContent()).getUri()));
                                startActivity(intent);
                                break;
                            case 1:
                                // Playback is stopped before the message is deleted.
                                AudioPlayManager.getInstance().stopPlay();
                                RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
                                break;
                            case 2:
                                if (AudioPlayManager.getInstance().getPlayingUri() != null) {
                                    AudioPlayManager.getInstance().stopPlay();
                                }
                                // The recall notice includes the sender's cached name, or an empty
                                // name when no user info is cached.
                                UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
                                String name = "";
                                if (userInfo != null) {
                                    name = userInfo.getName();
                                }

                                RongIM.getInstance().recallMessage(message, getString(R.string.rc_user_recalled_message, name));
                                break;
                        }
                    }
                }).show();
                // Returning true consumes the long press, so the SDK's own message menu does not
                // appear for voice messages.
                isMine = true;
            }

            return isMine;
        }
    }

    /**
     * Used by the reaction buttons; every callback is empty, so send results are not acted on.
     */
    private class SendMessageCallback implements IRongCallback.ISendMessageCallback {//消息发送回调

        @Override
        public void onAttached(io.rong.imlib.model.Message message) {
        }

        @Override
        public void onSuccess(io.rong.imlib.model.Message message) {
        }

        @Override
        public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
        }
    }

    /**
     * Sends its fixed text as an information notification to the current conversation, throttled
     * through the activity's canSendInfo flag.
     */
    private class InfoMessageClickListener implements View.OnClickListener {
        private String messageText;

        public InfoMessageClickListener(String text) {
            this.messageText = text;
        }

        @Override
        public void onClick(View view) {
            // The first tap clears the flag and sends; taps within the next 10 seconds only show a
            // toast.
            if (canSendInfo) {
                canSendInfo = false;
                //Information消息：
                InformationNotificationMessage informationNotificationMessage = new InformationNotificationMessage(messageText);
                io.rong.imlib.model.Message infoMessage = io.rong.imlib.model.Message.obtain(targetId, conversationType, informationNotificationMessage);
                RongIM.getInstance().sendMessage(infoMessage, null, null, new SendMessageCallback());

                // A new Timer is started for each send, and after 10 × 1000 ms its task lets the
                // next send through.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        canSendInfo = true;
                    }
                }, 10 * 1000);
            } else {
                Toast.makeText(ConversationActivity.this, "10秒内只容许发送一次", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Created as a field initializer while the activity is constructed on the main thread, so
     * setTitle calls made here run on that thread.
     */
    private Handler handler = new Handler() {//根据对方输入状态更新标题
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TITLE:
                    // Restores the raw intent title, without the member count that
                    // loadGroupMemberCount may have added.
                    setTitle(getIntent().getData().getQueryParameter("title"));
                    break;
                case MSG_TYPING:
                    setTitle(typingText);
                    break;

                case MSG_VOICE:
                    setTitle(talkingText);
                    break;
            }
        }
    };
}
