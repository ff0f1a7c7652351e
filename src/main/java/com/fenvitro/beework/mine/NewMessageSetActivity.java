/*
 * Settings screen for push notifications. onCreate looks up three switches and seeds them: sound
 * and vibration from the push agent, where 2 means off, and message preview from shared
 * preferences. Turning sound or vibration on or off writes the push agent setting, mirrors it into
 * preferences and updates a status label that reads on unless both are off. A message handler on
 * the global push agent hides the notification text while the preview switch is off.
 */
package com.fenvitro.beework.mine;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;

/**
 * 新消息通知
 */
public class NewMessageSetActivity extends BaseActivity{

    private static final String TITLE = "新消息通知";

    private TextView statusText;
    private SwitchCompat showMessageSwitch;
    private SwitchCompat soundSwitch;
    private SwitchCompat vibrateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message_set);

        setTitle(TITLE);
        isShowBack(true);
        // initListeners also looks up the views, so it must run before the switches are seeded
        // below; a seeding call that changes a switch fires its change listener, which writes the
        // same value back.
        initListeners();

        // Only 2 counts as off; 1 is what the listeners write for on, and any other value is also
        // shown as on.
        if (App.pushAgent.getNotificationPlaySound() == 2){
            soundSwitch.setChecked(false);
        }else {
            soundSwitch.setChecked(true);
        }

        if (App.pushAgent.getNotificationPlayVibrate() == 2){
            vibrateSwitch.setChecked(false);
        }else {
            vibrateSwitch.setChecked(true);
        }

        // A missing key counts as true, so message content is shown by default.
        if (App.infoPrefs.getBoolean("isShowMessage",true)){
            showMessageSwitch.setChecked(true);
        }else {
            showMessageSwitch.setChecked(false);
        }
    }

    private void initListeners() {
        statusText = (TextView) findViewById(R.id.activity_new_message_set_text);
        showMessageSwitch = (SwitchCompat) findViewById(R.id.activity_new_message_set_switch1);
        soundSwitch = (SwitchCompat) findViewById(R.id.activity_new_message_set_switch2);
        vibrateSwitch = (SwitchCompat) findViewById(R.id.activity_new_message_set_switch3);
        // A click listener rather than a check-change listener, so the setChecked calls in
        // onCreate never write this preference; only the user's taps save it.
        showMessageSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (showMessageSwitch.isChecked()){
                    App.prefsEditor.putBoolean("isShowMessage",true);
                }else {
                    App.prefsEditor.putBoolean("isShowMessage",false);
                }
                // commit writes the preference synchronously before returning.
                App.prefsEditor.commit();
            }
        });

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //点击switch时，由于checked状态改变后响应onCheckedChanged
                if (!isChecked){
                    //设置成关闭通知播放声音
                    App.pushAgent.setNotificationPlaySound(2);
                    // Preferences hold a boolean copy next to the push agent's numeric 1/2 value.
                    App.prefsEditor.putBoolean("isNotificationPlaySound", false);
                    if (vibrateSwitch.isChecked()){
                        statusText.setText("已开启");
                    }else {
                        statusText.setText("已关闭");
                    }
                }else {
                    statusText.setText("已开启");
                    App.pushAgent.setNotificationPlaySound(1);
                    App.prefsEditor.putBoolean("isNotificationPlaySound", true);
                }
                App.prefsEditor.commit();
            }
        });

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //点击switch时，由于checked状态改变后响应onCheckedChanged
                if (!isChecked){
                    //设置成关闭通知震动
                    App.pushAgent.setNotificationPlayVibrate(2);
                    App.prefsEditor.putBoolean("isNotificationPlayVibrate", false);
                    if (soundSwitch.isChecked()){
                        statusText.setText("已开启");
                    }else {
                        statusText.setText("已关闭");
                    }

                }else {
                    statusText.setText("已开启");

                    App.pushAgent.setNotificationPlayVibrate(1);
                    App.prefsEditor.putBoolean("isNotificationPlayVibrate", true);
                }
                App.prefsEditor.commit();
            }
        });

        // The handler goes onto the app-wide push agent and reads this activity's switch; nothing
        // in this class removes it when the activity closes.
        App.pushAgent.setMessageHandler(messageHandler);
    }

    /**
     * As a field initializer this runs before onCreate, so the handler already exists when
     * initListeners registers it.
     */
    UmengMessageHandler messageHandler = new UmengMessageHandler() {
        @Override
        public Notification getNotification(Context context, UMessage msg) {
            //不显示消息内容时，只提示消息标题的前几个字
            if(!showMessageSwitch.isChecked()) {
                // The title is changed in place before the notification is built; a title such as
                // "项目进度更新" becomes "您收到了一条项目进度", and a title shorter than four characters is used
                // whole because of Math.min.
                msg.text = "您收到了一条" + msg.title.substring(0, Math.min(4, msg.title.length()));
            }

            return super.getNotification(context, msg);
        }
    };

}
