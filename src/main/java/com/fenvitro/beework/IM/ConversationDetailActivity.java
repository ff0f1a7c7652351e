/*
 * Shows the settings screen for a one-to-one chat whose peer id arrives as the "id" intent extra.
 * initViews wires every control, then reads the peer's cached user info. After that,
 * loadConversationState fills the avatar, the name and both switches from the Rong SDK's stored
 * state. The switches write pin and do-not-disturb settings back through ConversationSettings, but
 * only when the cached user info was found. The clear button deletes the local history after a
 * confirmation dialog, and the group icon seeds the shared PersonSelection singleton before
 * opening group creation.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.CommonDialog;
import com.fenvitro.beework.wsd.CreatGroupActivity;
import com.fenvitro.beework.wsd.PersonSelection;
import com.fenvitro.beework.wsd.TeamPerson;

import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

/**
 * 文件描述：个人聊天详情页面
 */

public class ConversationDetailActivity extends BaseActivity{
	
	private static final String CHAT_DETAIL_TITLE = "聊天详情";
	
	private CustomImageView avatarImage;
	private TextView nameText;
	private SwitchCompat topSwitch, notifySwitch;
	private TextView clearButton;
	private String targetId;
	private UserInfo userInfo;
	private CustomImageView createGroupImage;
	protected Context context;
	private CommonDialog confirmDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation_detail);
		
		setTitle(CHAT_DETAIL_TITLE);
		isShowBack(true);
		
		context = this;
		// getExtras() is read without a check, so the activity must be started with an extras
		// bundle holding "id"; every later call keys the private conversation by this value.
		targetId = getIntent().getExtras().getString("id");
		
		initViews();
	}
	
	private void initViews() {
		avatarImage = (CustomImageView) findViewById(R.id.activity_conversation_detail_img1);
		createGroupImage = (CustomImageView) findViewById(R.id.activity_conversation_detail_img2);
		nameText = (TextView) findViewById(R.id.activity_conversation_detail_text1);
		topSwitch = (SwitchCompat) findViewById(R.id.activity_conversation_detail_switch1);
		notifySwitch = (SwitchCompat) findViewById(R.id.activity_conversation_detail_switch2);
		clearButton = (TextView) findViewById(R.id.activity_conversation_detail_text2);
		
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConversationDetailActivity.this, PersonDetailActivity.class);
				intent.putExtra("id", targetId);
				startActivity(intent);
			}
		});
		
		// The group shortcut is shown only when the user's app permission list contains
		// "create_group"; a gone view cannot be clicked, so the listener below never runs for
		// users without it.
		if(UserInfo2.getInstance().getApp_auth().contains("create_group")) {
			createGroupImage.setVisibility(View.VISIBLE);
		}else {
			createGroupImage.setVisibility(View.GONE);
		}
		
		createGroupImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CreatGroupActivity.class);
				TeamPerson person = new TeamPerson();
				person.setUser_id(targetId);
				// PersonSelection is shared across screens, so both lists are cleared first; the
				// old-persons list ends up holding just the chat peer, and the selection list
				// starts empty.
				PersonSelection.getInstance().getOldPersons().clear();
				PersonSelection.getInstance().getOldPersons().add(person);// 创建群聊就直接添加对方！
				PersonSelection.getInstance().getSelectPersons().clear();
				PersonSelection.getInstance().setGroupType(MessageConfig.STATUS_201);// 建的是普通群（201），讲课群为202
				startActivity(intent);
			}
		});
		
		// This is a click listener rather than a checked-change listener, so the setChecked calls
		// in loadConversationState restore the pin state without writing it back.
		topSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(topSwitch.isChecked()) {// 置顶会话
					// userInfo comes from the cache at the end of initViews and may be null; in
					// that case the toggle changes only the switch, not the stored setting.
					if (userInfo != null) {
						ConversationSettings.setConversationTop(context, Conversation.ConversationType.PRIVATE, userInfo.getUserId(), true);
					}
				} else {// 取消置顶
					if (userInfo != null) {
						ConversationSettings.setConversationTop(context, Conversation.ConversationType.PRIVATE, userInfo.getUserId(), false);
					}
				}
				
			}
		});
		
		// Unlike the pin switch, this listener also fires when loadConversationState calls
		// setChecked with a changed state, which sends the same do-not-disturb value that was just
		// read back to ConversationSettings.
		notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {// 免打扰
					if (userInfo != null) {
						ConversationSettings.setConverstionNotif(context, Conversation.ConversationType.PRIVATE, userInfo.getUserId(), true);
					}
				} else {// 取消免打扰
					if (userInfo != null) {
						ConversationSettings.setConverstionNotif(context, Conversation.ConversationType.PRIVATE, userInfo.getUserId(), false);
					}
				}
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog = new CommonDialog(context);
				confirmDialog.setContent("确定删除聊天记录么？")
				.setDismissOutside(false)
				.setButton1("取消", null, null)
				.setButton2("确定", "#d91e17", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed right after the request is issued, before either
						// callback runs; the toast reports the outcome later.
						RongIM.getInstance().clearMessages(Conversation.ConversationType.PRIVATE, targetId, new RongIMClient.ResultCallback<Boolean>() {
							@Override
							public void onSuccess(Boolean aBoolean) {
								Toast.makeText(ConversationDetailActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
							}
							@Override
							public void onError(RongIMClient.ErrorCode errorCode) {
								Toast.makeText(ConversationDetailActivity.this, "清除失败", Toast.LENGTH_SHORT).show();
							}
						});
						confirmDialog.dismiss();
					}
				})
				.show();
			}
		});
		
		// This is read only after every listener is set; clicks are handled on the same UI thread,
		// so none can run before this assignment.
		userInfo = RongUserInfoManager.getInstance().getUserInfo(targetId);
		loadConversationState();
	}
	
	private void loadConversationState() {
		if (userInfo != null) {
			// Avatar and name are filled only when the peer is in the cache; otherwise the
			// layout's defaults stay.
			Glide.with(this).loadFromMediaStore(userInfo.getPortraitUri()).into(avatarImage);
			nameText.setText(userInfo.getName());
		}
		// Both lookups are asynchronous, and their errors are ignored, which leaves the matching
		// switch at its layout default.
		RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.PRIVATE, targetId,
				new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
					@Override
					public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
						if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB)
							notifySwitch.setChecked(true);
						else
							notifySwitch.setChecked(false);
					}
					
					@Override
					public void onError(RongIMClient.ErrorCode e) {
					}
				});
		
		RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE, targetId,new RongIMClient.ResultCallback<Conversation>() {
					@Override
					public void onSuccess(Conversation conversation) {
						// A null conversation, such as one with no local record, leaves the pin
						// switch untouched.
						if (conversation != null) {
							if (conversation.isTop()) {
								topSwitch.setChecked(true);
							} else {
								topSwitch.setChecked(false);
							}
						}
					}
					
					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {
					}
				});
	}
}
