/*
 * Displays a group chat's detail screen and lets the user change its settings, using the app's
 * HTTP endpoints together with the RongIM client. onCreate reads the group id from the intent and
 * wires the views. It shows any JSON cached under that id in SharedPreferences, then requests
 * fresh group info; that info is cached again, applied to the shared members list, and followed by
 * a request for the member count and activity multiplier. Controls are enabled or shown depending
 * on whether the current user's app_auth permissions contain a matching key, and server callbacks
 * move to the UI thread before touching views. An avatar change runs through a pick or capture, a
 * square crop into App.cacheDir, an upload and a RongIM group cache refresh.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.other.EditActivity;
import com.fenvitro.beework.views.CommonDialog;
import com.fenvitro.beework.wsd.CreatGroupActivity;
import com.fenvitro.beework.wsd.PersonSelection;
import com.fenvitro.beework.wsd.TeamPerson;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;

/**
 * 群聊信息
 */
public class GroupDetailActivity extends BaseActivity {
    private TextView dissolveText;// 解散按钮
    private String groupId;// 群组ID
    /**
     * Members parsed from the group info response. When the user has create_group permission, two
     * empty Bean_Person entries are appended at the end to stand for the add and remove buttons,
     * so code that wants only real members drops the last two.
     */
    private List<Bean_Person> members;// 群成员
    private Context context;// Context
    /**
     * Result code a child screen returns to ask for a reload; it is checked only for
     * DELETE_REQUEST_CODE results.
     */
    private final int REFRESH_RESULT_CODE = 200;// 刷新结果码
    /**
     * Request code shared by the remove-member screen and the add-member screen, so either one
     * returning REFRESH_RESULT_CODE reloads the group.
     */
    private final int DELETE_REQUEST_CODE = 38;// 删除成员请求码
    private static final int EDIT_NAME_REQUEST = 803;// 修改群名称
    private GroupAdapter membersAdapter;
    private GridView membersGrid;// 群成员列表
    private LinearLayout picturesLayout;
    private LinearLayout firstLayout, secondLayout, thirdLayout, avatarLayout;
    private LinearLayout activeLayout;// 活跃度设置
    private View divider;// 头像下方分割线
    private TextView clearRecordText;// 清空聊天记录
    private TextView membersText, nameText, timesText;
    private SwitchCompat topSwitch, notifySwitch, gagSwitch, timesSwitch, infoShowSwitch;
    private ImageView avatarImage;
    private String avatarUrl;
    private CommonDialog dialog;
    /**
     * Source image for the crop. Its file name is reused for the crop output in App.cacheDir, so
     * it must be set before startPhotoZoom and still point to the same file when the crop result
     * arrives.
     */
    private File photoFile;
    /**
     * Set only when a camera capture is found, so the upload step can tell a camera temp file from
     * a gallery image.
     */
    private String photoPath;
    /**
     * Random file name given to a camera capture; the capture result is looked up by this name.
     */
    private String photoName;
    private PopupWindow timesPopup, avatarPopup;
    private View avatarPopupView;
    private NumberPicker numberPicker;// 数字选择器
    private final String title = "群聊信息";
    /**
     * Becomes true only after a network load succeeds. Applying the cached copy does not set it,
     * so the full member list stays blocked until fresh data arrives.
     */
    private boolean loaded;// 已加载数据标志
    private LinearLayout infoShowLayout;// 信息防泄露设置区
    /**
     * Milliseconds the info-show switch stays off once it is disabled. The default is 12 × 60 × 60
     * × 1000 = 43,200,000 ms, and loadGagDuration replaces it with the server value.
     */
    private int infoShowDuration = 12 * 60 * 60 * 1000;// 信息防泄露默认时长
    private static final int CROP_REQUEST = 334;// 裁剪图片请求码
    /**
     * SharedPreferences file that caches each group's raw info JSON, keyed by group id.
     */
    private static final String PREFS_NAME = "GROUP_DETAIL";
    private int pendingValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        setTitle(title);
        isShowBack(true);
        context = this;
        // The starting intent must carry extras with an id entry, because every request and RongIM
        // call on this screen uses it.
        groupId = getIntent().getExtras().getString("id");

        // initViews must run first: it creates the members list and adapter that loadCachedInfo
        // fills. initNumberPicker then creates timesPopup, which the times switch shows on click.
        initViews();
        initNumberPicker();
        // Applies any cached group info at once, then starts the network load that replaces it.
        loadCachedInfo();
        // The result only updates infoShowDuration, so if the info-show switch is turned off
        // before this returns, the default duration is used.
        loadGagDuration();// 获取信息防泄露时长
    }

    private void initViews() {
        // httpClient is created here, before any of the request methods below use it.
        httpClient = new HttpClient(this);

        membersGrid = (GridView) findViewById(R.id.activity_group_detail_gridview);

        firstLayout = (LinearLayout) findViewById(R.id.activity_group_detail_linear1);
        secondLayout = (LinearLayout) findViewById(R.id.activity_group_detail_linear2);
        picturesLayout = (LinearLayout) findViewById(R.id.activity_group_detail_linear3);
        thirdLayout = (LinearLayout) findViewById(R.id.activity_group_detail_linear4);
        avatarLayout = (LinearLayout) findViewById(R.id.activity_group_detail_linear5);

        divider = findViewById(R.id.activity_group_detail_divider);

        membersText = (TextView) findViewById(R.id.activity_group_detail_text1);
        avatarImage = (ImageView) findViewById(R.id.activity_group_detail_img);
        nameText = (TextView) findViewById(R.id.activity_group_detail_gname);
        clearRecordText = (TextView) findViewById(R.id.activity_group_detail_text2);
        dissolveText = (TextView) findViewById(R.id.activity_group_detail_text3);

        topSwitch = (SwitchCompat) findViewById(R.id.activity_group_detail_switch1);
        notifySwitch = (SwitchCompat) findViewById(R.id.activity_group_detail_switch2);
        gagSwitch = (SwitchCompat) findViewById(R.id.activity_group_detail_switch3);
        activeLayout = (LinearLayout) findViewById(R.id.activity_group_detail_linear_active);
        timesSwitch = (SwitchCompat) findViewById(R.id.activity_group_detail_switch4);
        timesText = (TextView) findViewById(R.id.activity_group_detail_times);
        // The activity multiplier row stays hidden unless the permission list contains
        // change_gtimes.
        if (UserInfo2.getInstance().getApp_auth().contains("change_gtimes")) {// 显示活跃度设置
            activeLayout.setVisibility(View.VISIBLE);
        }
        infoShowSwitch = (SwitchCompat) findViewById(R.id.activity_group_detail_switch5);
        infoShowLayout = (LinearLayout) findViewById(R.id.activity_group_detail_linear_infoshow);
        // The initial switch state comes from the app-wide InfoShow preference, which defaults to
        // on when it has never been written.
        if (App.infoPrefs.getBoolean("InfoShow", true)) {
            infoShowSwitch.setChecked(true);
        } else {
            infoShowSwitch.setChecked(false);
        }
        infoShowSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (infoShowSwitch.isChecked()) {
                    App.prefsEditor.putBoolean("InfoShow", true).commit();
                } else {
                    // Turning the switch off also stores an expiry of now plus infoShowDuration.
                    // With the default, turning it off at time T stores T + 43,200,000.
                    App.prefsEditor.putBoolean("InfoShow", false).commit();
                    App.prefsEditor.putLong("InfoShow_Time", System.currentTimeMillis() + infoShowDuration).commit();
                }
            }
        });
        timesSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timesSwitch.isChecked()) {
                    // Enabling requires more than eight entries in members, and this count
                    // includes the two button placeholders when they are present. With
                    // create_group permission, seven real members make nine entries and pass;
                    // otherwise the switch is turned back off.
                    if (members.size() > 8) {
                        timesPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                    } else {
                        Toast.makeText(GroupDetailActivity.this, "少于8人无法开启", Toast.LENGTH_SHORT).show();
                        timesSwitch.setChecked(false);
                    }
                } else {
                    // Turning the switch off sends a multiplier of 1, which is the value
                    // loadGroupNum reads as switched off.
                    addGroupTimes("1");
                }
            }
        });

        // Do-not-disturb can be toggled only with the no_message permission.
        if (UserInfo2.getInstance().getApp_auth().contains("no_message")) {// 免打扰
            notifySwitch.setEnabled(true);
        } else {
            notifySwitch.setEnabled(false);
        }

        // The list and adapter must exist before loadCachedInfo or any response fills the grid.
        members = new ArrayList<>();
        membersAdapter = new GroupAdapter();
        membersGrid.setAdapter(membersAdapter);

        initAvatarPopup();// 群头像修改菜单

        membersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With create_group permission, the last two visible cells are the add and remove
                // buttons, which handle their own clicks. Only positions below getCount() - 2 open
                // a profile; for example, 5 members plus 2 placeholders give 7 cells, and
                // positions 0 to 4 open profiles.
                if (UserInfo2.getInstance().getApp_auth().contains("create_group")) {
                    if (position < membersAdapter.getCount() - 2) {
                        Intent intent = new Intent(GroupDetailActivity.this, PersonDetailActivity.class);
                        intent.putExtra("id", members.get(position).getUid());
                        startActivity(intent);
                    }
                } else {
                    // Without create_group there are no placeholders, so every cell maps straight
                    // to a member.
                    Intent intent = new Intent(GroupDetailActivity.this, PersonDetailActivity.class);
                    intent.putExtra("id", members.get(position).getUid());
                    startActivity(intent);
                }
            }
        });
        nameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UserInfo2.getInstance().getApp_auth().contains("change_gname")) {
                    // Opens the editor in single mode with the current name; the edited text comes
                    // back as the result extra handled under EDIT_NAME_REQUEST.
                    Intent intent = new Intent(context, EditActivity.class);
                    intent.putExtra("type", "single");
                    intent.putExtra("content", nameText.getText().toString());
                    startActivityForResult(intent, EDIT_NAME_REQUEST);
                } else {
                    Toast.makeText(GroupDetailActivity.this, "暂无权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
        avatarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UserInfo2.getInstance().getApp_auth().contains("change_gavatar")) {
                    avatarPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                } else {
                    Toast.makeText(GroupDetailActivity.this, "暂无权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
        membersText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The full list opens only after a fresh load has set loaded and the user holds
                // show_lists.
                if (loaded) {
                    if (UserInfo2.getInstance().getApp_auth().contains("show_lists")) {
                        Intent intent = new Intent(GroupDetailActivity.this, AllMemberActivity.class);
                        intent.putExtra("gid", groupId);
                        startActivity(intent);
                    } else {
                        Toast.makeText(GroupDetailActivity.this, "暂无权限", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(GroupDetailActivity.this, "正在加载数据，请稍后……", Toast.LENGTH_SHORT).show();
                }
            }
        });
        clearRecordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog = new CommonDialog(context);
                dialog.setContent("确定删除聊天记录么？").setDismissOutside(false).setButton1("取消", null, null).setButton2("确定", "#d91e17", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed right after this request starts, before its
                        // result arrives; the callbacks post their toasts to the UI thread.
                        RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback<Boolean>() {

                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GroupDetailActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GroupDetailActivity.this, "清除失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // This uses a checked-change listener, so it fires whenever the state changes, including
        // when the status query below calls setChecked, writing the same state back through
        // ConversationSettings. The top switch uses a click listener, so programmatic changes do
        // not trigger it.
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {// 消息免打扰
                    ConversationSettings.setConverstionNotif(GroupDetailActivity.this, Conversation.ConversationType.GROUP, groupId, true);
                } else {// 取消消息免打扰
                    ConversationSettings.setConverstionNotif(GroupDetailActivity.this, Conversation.ConversationType.GROUP, groupId, false);
                }
            }
        });

        topSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (topSwitch.isChecked()) {// 聊天置顶
                    ConversationSettings.setConversationTop(context, Conversation.ConversationType.GROUP, groupId, true);
                } else {// 取消置顶
                    ConversationSettings.setConversationTop(context, Conversation.ConversationType.GROUP, groupId, false);
                }
            }
        });

        // Initial switch states come from RongIM asynchronously; on error the switches keep their
        // default unchecked state.
        RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.GROUP, groupId,
                new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {

                    @Override
                    public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                        if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                            notifySwitch.setChecked(true);
                        } else {
                            notifySwitch.setChecked(false);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });

        RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback<Conversation>() {

            @Override
            public void onSuccess(Conversation conversation) {
                // A null conversation leaves the top switch unchanged.
                if (conversation != null) {
                    if (conversation.isTop()) {// 若当前会话已置顶
                        topSwitch.setChecked(true);
                    } else {// 若未置顶
                        topSwitch.setChecked(false);
                    }
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
        picturesLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks RongIM for up to 500 history messages starting from message id -1, and
                // keeps only image messages to pass as a parcelable list to the gallery screen.
                RongIM.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, groupId, -1, 500,
                        new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                List<ImageMessage> list = new ArrayList<>();
                                for (int i = 0; i < messages.size(); i++) {
                                    MessageContent content = messages.get(i).getContent();
                                    if (content instanceof ImageMessage) {
                                        ImageMessage imageMessage = (ImageMessage) content;
                                        Logger.d("onSent-ImageMessage:" + imageMessage.getRemoteUri());
                                        list.add(imageMessage);
                                    }
                                }
                                Intent intent = new Intent(GroupDetailActivity.this, AllConversationPicActivity.class);
                                intent.putParcelableArrayListExtra("datas", new ArrayList<>(list));
                                startActivity(intent);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {

                            }
                        });
            }
        });
        secondLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        dissolveText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog = new CommonDialog(context);
                // Dissolving asks for confirmation first; only the confirm button sends the
                // request.
                dialog.setContent("确定解散该群么？").setDismissOutside(false).setButton1("取消", null, null).setButton2("确定", "#d91e17", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dissolveGroup();
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        // This permission check can be overridden later: applyGroupInfo disables the switch again
        // when the group level equals MessageConfig.STATUS_202.
        if (UserInfo2.getInstance().getApp_auth().contains("group_gag")) {// 全员禁言
            gagSwitch.setEnabled(true);
        } else {
            gagSwitch.setEnabled(false);
        }
        gagSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when the click arrives. The request
                // callbacks then set the switch to the state the server confirmed, or back to the
                // old state on failure.
                if (gagSwitch.isChecked()) {
                    muteGroup();
                } else {
                    unmuteGroup();
                }
            }
        });
    }

    /**
     * Builds the full-screen avatar menu once. Tapping the background layout or cancel closes it,
     * while camera and gallery start the capture or pick flows whose results arrive in
     * onActivityResult.
     */
    private void initAvatarPopup() {
        avatarPopupView = getLayoutInflater().inflate(R.layout.view_pop_select_header, null);
        avatarPopup = new PopupWindow(avatarPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        avatarPopup.setOutsideTouchable(true);

        LinearLayout ll = (LinearLayout) avatarPopupView.findViewById(R.id.view_pop_select_header_linear);
        ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                avatarPopup.dismiss();
            }
        });
        TextView camera = (TextView) avatarPopupView.findViewById(R.id.view_pop_select_header_textView2);
        TextView images = (TextView) avatarPopupView.findViewById(R.id.view_pop_select_header_textView3);
        TextView cancel = (TextView) avatarPopupView.findViewById(R.id.view_pop_select_header_textView4);

        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new random name for each capture keeps earlier temp files from being reused;
                // onActivityResult rebuilds the path from App.cacheDir and this name.
                photoName = UUID.randomUUID() + ".jpg";
                takePhoto(photoName);
            }
        });
        images.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                avatarPopup.dismiss();
            }
        });
    }

    /**
     * 全员禁言
     */
    private void muteGroup() {
        // Sends the user and group ids. On failure the switch goes back off, since the user had
        // just turned it on; on success it is confirmed on.
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gid", groupId);
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=gag", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gagSwitch.setChecked(false);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gagSwitch.setChecked(true);
                    }
                });
            }
        });
    }

    /**
     * 取消全员禁言
     */
    private void unmuteGroup() {
        // Mirror of muteGroup: failure puts the switch back on, success confirms it off.
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gid", groupId);
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=ungag", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gagSwitch.setChecked(true);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gagSwitch.setChecked(false);
                    }
                });
            }
        });
    }

    /**
     * 设置群活跃度
     *
     * @param times
     */
    private void addGroupTimes(final String times) {
        // times is sent as a string. Success shows it as a label, e.g. "x5" for 5. Failure turns
        // the switch off whatever value was sent.
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gid", groupId);
        params.add("times", times);
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=group_num_add", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timesSwitch.setChecked(false);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timesText.setText("x" + times);
                    }
                });
            }
        });
    }

    /**
     * 获取群成员数和群活跃度
     */
    private void loadGroupNum() {
        // Called after each successful group info load. A times value of "1" means the multiplier
        // is off, and any other value turns the switch on. num fills the member-count label; for
        // example, num 12 shows 12 inside the brackets.
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gid", groupId);
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=group_num", params, false, new HttpClient.HttpCallback() {

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(final JSONObject info) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        timesText.setText("x" + info.getString("times"));
                        if (info.getString("times").equals("1")) {// 若为1，则切换按钮为未开启状态
                            timesSwitch.setChecked(false);
                        } else {
                            timesSwitch.setChecked(true);
                        }
                        membersText.setText("查看全部成员（" + info.getString("num") + "）");
                    }
                });
            }
        });
    }

    /**
     * 获取群聊信息
     */
    private void loadGroupInfo() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gid", groupId);
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=communication_info_new", params, false, new HttpClient.HttpCallback() {

            @Override
            public void onFailure(int errorCode) {
                // A failed load closes the screen, even when cached data is already displayed.
                finish();
            }

            @Override
            public void onSuccess(final JSONObject info) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Set before applying, so the member list button works from this point on.
                        loaded = true;
                        // The raw response is cached first so the next visit can show it before
                        // its own request returns.
                        cacheGroupInfo(info.toJSONString());

                        // Clearing is required because applyGroupInfo appends; without it, the
                        // cached members applied in onCreate would appear twice.
                        members.clear();
                        applyGroupInfo(info);

                        // Count and multiplier are requested only after the group info has been
                        // applied, so the labels fill in after the member grid.
                        loadGroupNum();// 加载群成员数和群活跃度
                    }
                });
            }
        });
    }

    /**
     * 获取信息防泄露时长
     */
    private void loadGagDuration() {
        // Only the user id is sent; no group id goes with this request.
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=infontf_gag", params, false, new HttpClient.HttpCallback() {

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(JSONObject result) {
                if (result != null && result.getString("longtime") != null) {
                    // longtime is read as seconds and converted to milliseconds; for example,
                    // "3600" becomes 3,600,000.
                    infoShowDuration = Integer.parseInt(result.getString("longtime")) * 1000;
                }
            }
        });
    }

    /**
     * 加载群组详情
     * 1.列表
     * 2.群资料
     *
     * @param info
     */
    private void applyGroupInfo(final JSONObject info) {
        // Appends to members rather than replacing them, so callers clear the list first. When
        // info is null or has no result array, nothing changes and the previous display stays.
        if (info != null) {
            if (info.getJSONArray("result") != null) {
                // The result array is serialised again and parsed into Bean_Person objects.
                members.addAll(JSONArray.parseArray(info.getJSONArray("result").toJSONString(), Bean_Person.class));
                if (UserInfo2.getInstance().getApp_auth().contains("create_group")) {// 有增减人权限，显示增减人按钮
                    // Two blank entries go last so the adapter can draw the add and remove buttons
                    // in the final two cells.
                    members.add(new Bean_Person());
                    members.add(new Bean_Person());
                }
                // When this is called on the UI thread, as it is from loadCachedInfo and from the
                // network runnable, runOnUiThread runs the block immediately.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        avatarLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        // 群头像
                        avatarUrl = info.getString("gavatar");
                        Glide.with(getApplicationContext()).load(info.getString("gavatar")).into(avatarImage);
                        // 群名称
                        nameText.setText(info.getString("gname"));
                        if (UserInfo2.getInstance().getApp_auth().contains("create_group")) {// 有建群权限，显示解散按钮
                            dissolveText.setVisibility(View.VISIBLE);
                        }
                        membersAdapter.notifyDataSetChanged();
                        if (info.getString("gag_status") != null) {// 若关键字段有值
                            if (info.getString("gag_status").equals("0")) {// 未禁言
                                gagSwitch.setChecked(false);// 全员禁言按钮设为OFF
                            } else {// 已禁言
                                gagSwitch.setChecked(true);// 全员禁言按钮设为ON
                            }
                        }
                        if (info.getString("level") != null) {
                            // A level equal to MessageConfig.STATUS_202 locks the gag switch even
                            // for users with group_gag permission, and reveals the info-show
                            // settings.
                            if (info.getString("level").equals(MessageConfig.STATUS_202)) {
                                gagSwitch.setEnabled(false);// 全员禁言按钮禁用
                                infoShowLayout.setVisibility(View.VISIBLE);// 信息防泄露设置显示
                            }
                        }
                        /**
                         * 刷新缓存中群名称
                         */
                        if (groupId != null && info.getString("gname") != null && !TextUtils.isEmpty(info.getString("gname"))) {
                            // The cache is refreshed only when the name is non-empty, and an empty
                            // avatar is passed as a null Uri.
                            Group group = new Group(groupId, info.getString("gname"),
                                    TextUtils.isEmpty(info.getString("gavatar")) ? null : Uri.parse(info.getString("gavatar")));
                            RongIM.getInstance().refreshGroupInfoCache(group);
                        }
                    }
                });
            }

        }
    }

    /**
     * 解散群聊
     */
    private void dissolveGroup() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gid", groupId);
        // Success shows a toast and closes the screen; failure is silent and the screen stays
        // open.
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=group_delete", params, true, new HttpClient.HttpCallback() {

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(JSONObject info) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(GroupDetailActivity.this, "解散成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 修改群名称
     *
     * @param name 群名称
     */
    private void updateGroupName(final String name) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gname", name);
        params.add("gid", groupId);
        // The label and the RongIM cache change only after the server accepts the name.
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=group_edit", params, true, new HttpClient.HttpCallback() {

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(JSONObject info) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        nameText.setText(name);
                        /**
                         * 刷新缓存中群名称
                         */
                        Group group = TextUtils.isEmpty(avatarUrl) ? new Group(groupId, name, null) :
                                new Group(groupId, name, Uri.parse(avatarUrl));
                        RongIM.getInstance().refreshGroupInfoCache(group);
                    }
                });
            }
        });
    }

    /**
     * Builds the multiplier popup with values from 1 to 99. Confirm sends the chosen value through
     * addGroupTimes. Cancel turns the times switch back off, because the switch was turned on to
     * open the popup.
     */
    private void initNumberPicker() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_pop_numpicker, null);
        numberPicker = (NumberPicker) view.findViewById(R.id.view_pop_numpicker_numberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(99);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values
        // change only by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        TextView cancel = (TextView) view.findViewById(R.id.view_pop_numpicker_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timesSwitch.setChecked(false);
                timesPopup.dismiss();
            }
        });

        TextView comfirm = (TextView) view.findViewById(R.id.view_pop_numpicker_comfirm);
        comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroupTimes("" + numberPicker.getValue());
                timesPopup.dismiss();
            }
        });

        timesPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        timesPopup.setContentView(view);
    }

    /**
     * Stores the response under the group id. commit writes synchronously, and a later call for
     * the same group overwrites the entry.
     */
    private void cacheGroupInfo(String json) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(groupId, json);
        editor.commit();
    }

    private void loadCachedInfo() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Cached JSON is applied only when an entry exists for this group; the network load below
        // starts either way.
        if (!prefs.getString(groupId, "").isEmpty()) {
            applyGroupInfo(JSONObject.parseObject(prefs.getString(groupId, "")));
        }

        loadGroupInfo();
    }

    /**
     * 裁剪图片
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a 1:1 square of uri, written to a file in App.cacheDir named
        // after photoFile. photoFile must already be set, and onActivityResult rebuilds the same
        // path to find the output.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY是宽高的比例，这里设置的是正方形（长宽比为1:1）
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 不返回图片数据，裁剪结果写入文件
        intent.putExtra("return-data", false);
        File crop = new File(App.cacheDir + File.separator + photoFile.getName());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(crop));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        startActivityForResult(intent, CROP_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles member-change, rename, pick, capture and crop results in one place: the switch
        // covers the first two and the if chain below covers the rest.
        switch (requestCode) {
            case DELETE_REQUEST_CODE:
                // A reload starts only when the add or remove screen returns REFRESH_RESULT_CODE;
                // members is cleared because the reload appends.
                if (resultCode == REFRESH_RESULT_CODE) {// 刷新当前群聊详情
                    members.clear();
                    loadGroupInfo();
                }
                break;
            case EDIT_NAME_REQUEST:
                if (intent != null) {
                    // The edited name is read from the result extra; an empty name is ignored and
                    // the group stays unchanged.
                    String name = intent.getExtras().getString("result");
                    if (!TextUtils.isEmpty(name)) {
                        updateGroupName(name);
                    }
                }
                break;
        }
        // The avatar menu is closed after any result, so it is gone once a pick, capture or crop
        // returns.
        if (avatarPopup.isShowing()) {// 关闭自定义PopUpWindow
            avatarPopup.dismiss();
        }
        if (requestCode == 1212) {// 选择图片
            if (intent != null) {
                Uri selectedImage = intent.getData();
                // The real file path is resolved so its name can be reused for the crop output,
                // while the original URI goes to the cropper.
                photoFile = new File(FileUtils.getRealFilePath(this, selectedImage));
                startPhotoZoom(selectedImage);
            }
        } else if (requestCode == 1313) {// 拍照
            // The capture is looked up by the name set when the camera option was chosen; if no
            // file exists, nothing happens.
            photoFile = new File(App.cacheDir, photoName);
            if (photoFile.exists()) {
                // Recording the capture path marks this image as a temp file to delete after the
                // upload.
                photoPath = photoFile.getPath();
                if (photoFile.exists()) {
                    startPhotoZoom(Uri.fromFile(photoFile));
                }
            }
        } else if (requestCode == CROP_REQUEST) {// 裁剪图片
            // Rebuilds the path startPhotoZoom gave the cropper; if no file is there, a toast is
            // shown instead of uploading.
            final File file = new File(App.cacheDir + File.separator + photoFile.getName());
            if (file.exists()) {// 若已裁剪
                FormBody.Builder params = new FormBody.Builder();
                params.add("user_id", UserInfo2.getInstance().getUesr_id());
                params.add("act", "group");
                // The upload form carries the user id, act set to group and the group id as type.
                params.add("type", groupId);

                List<File> files = new ArrayList<>();
                files.add(file);

                httpClient.uploadFilesToQiniu(files, params, true, new HttpClient.HttpCallback() {

                    @Override
                    public void onFailure(int errorCode) {

                    }

                    @Override
                    public void onSuccess(final JSONObject info) {
                        // The returned url becomes the avatar used by later renames and by the
                        // cache refresh just below.
                        avatarUrl = info.getString("url");
                        /**
                         * 刷新缓存中群头像
                         */
                        Group group = new Group(groupId, nameText.getText().toString(), Uri.parse(avatarUrl));
                        RongIM.getInstance().refreshGroupInfoCache(group);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {// 更新页面头像
                                Glide.with(context).load(avatarUrl).into(avatarImage);
                                // The crop output is deleted after every successful upload; the
                                // source file is deleted only when it matches the recorded capture
                                // path.
                                file.delete();
                                // 只删拍照的临时文件，相册里的原图保留
                                if (photoFile.getPath().equals(photoPath)) {
                                    photoFile.delete();
                                }
                            }
                        });

                        // A broadcast with UPDATE_GROUP_ACTION is sent after each successful
                        // upload.
                        Intent intent1 = new Intent();
                        intent1.setAction(MessageConfig.getInstance().UPDATE_GROUP_ACTION);
                        sendBroadcast(intent1);
                    }
                });
            } else {
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the grid from the current members list whenever the screen returns to the
        // foreground; it does not reload any data.
        membersAdapter.notifyDataSetChanged();
    }

    /**
     * Feeds the member grid from members. With create_group permission, the last two visible cells
     * are drawn as the add and remove buttons.
     */
    private class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The grid shows at most 8 cells; for example, 12 entries show 8 cells and 3 entries
            // show 3.
            return (members.size() <= 8) ? members.size() : 8;
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(GroupDetailActivity.this).inflate(R.layout.item_gridview_activity_group_detail, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imageView = (CustomImageView) convertView.findViewById(R.id.item_gridview_activity_group_detail_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_gridview_activity_group_detail_text);
            if (UserInfo2.getInstance().getApp_auth().contains("create_group")) {// 有增减人权限，显示增减人按钮
                // Button positions depend on getCount, not on the placeholders. With more than 8
                // entries, cells 6 and 7 are drawn as buttons even though their entries are real
                // members.
                if (position == getCount() - 1) {// 减人按钮
                    holder.imageView.setImageResource(R.mipmap.activity_group_detail_sub);
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, DeletePersonActivity.class);
                            List<Bean_Person> list = new ArrayList<>();
                            // Passes a copy of members without the two trailing placeholders; the
                            // remove screen reports back under DELETE_REQUEST_CODE.
                            list.addAll(members.subList(0, members.size() - 2));
                            intent.putExtra("datas", (Serializable) list);
                            intent.putExtra("gid", groupId);
                            startActivityForResult(intent, DELETE_REQUEST_CODE);
                        }
                    });
                    holder.nameText.setText("");
                } else if (position == getCount() - 2) {// 增人按钮
                    holder.imageView.setImageResource(R.mipmap.activity_group_detail_add);
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, CreatGroupActivity.class);
                            // 从GroupDetail增人，已存在用户不可勾选
                            PersonSelection.getInstance().getOldPersons().clear();
                            PersonSelection.getInstance().getSelectPersons().clear();
                            for (int i = 0; i < members.size() - 2; i++) {
                                TeamPerson person = new TeamPerson();
                                person.setUser_id(members.get(i).getUid());
                                PersonSelection.getInstance().getOldPersons().add(person);
                            }
                            intent.putExtra("gid", groupId);
                            startActivityForResult(intent, DELETE_REQUEST_CODE);
                        }
                    });

                    holder.nameText.setText("");
                } else {
                    // A nickname is preferred; when it is null or empty, user_nicename is shown
                    // instead.
                    if (members.get(position).getNickname() != null && !members.get(position).getNickname().isEmpty()) {
                        holder.nameText.setText(members.get(position).getNickname());
                    } else {
                        holder.nameText.setText(members.get(position).getUser_nicename());
                    }
                    Glide.with(GroupDetailActivity.this).load(members.get(position).getAvatar()).placeholder(R.mipmap.icon).into(holder.imageView);
                }
            } else {
                // Without create_group there are no placeholders, so every cell is a member
                // labelled by user_nicename only.
                Glide.with(GroupDetailActivity.this).load(members.get(position).getAvatar()).placeholder(R.mipmap.icon).into(holder.imageView);
                holder.nameText.setText(members.get(position).getUser_nicename());
            }
            return convertView;
        }

        /**
         * Holds the avatar and name views of one grid cell, kept as the cell's tag.
         */
        private class ViewHolder {
            CustomImageView imageView;
            TextView nameText;
        }

    }
}
