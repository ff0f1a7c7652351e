/*
 * Entry screen that either resumes a saved session or shows the register and login buttons. It
 * first registers the custom RongIM message types and swaps the default extension module for
 * ChatExtensionModule, then checks the "user_info" preference. With saved data, the user record is
 * loaded into UserInfo2 and RongIM is connected with its token. On success MainActivity opens and
 * the other activities are closed, while a connect failure falls back to the logo animation.
 * Without saved data, the logo animation starts after one second, and its start slides the button
 * bar in from below.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.DensityUtil;
import com.genius.tools.Logger;
import com.fenvitro.beework.IM.ChatExtensionModule;
import com.fenvitro.beework.IM.CommandMessageProvider;
import com.fenvitro.beework.IM.ShareTaskMessage;
import com.fenvitro.beework.IM.ShareTaskMessageProvider;
import com.fenvitro.beework.IM.VideoMessage;
import com.fenvitro.beework.IM.VideoMessageProvider;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.main.MainActivity;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.CommandMessage;

import java.util.Iterator;
import java.util.List;

public class StartActivity extends BaseActivity {

    /**
     * Holds the register and login buttons; it stays GONE until the logo animation starts.
     */
    private LinearLayout bottomLayout;
    private ImageView logoImage;
    /**
     * Built once in initView and started from three places: the delayed runnable for a fresh start
     * and both connect-failure callbacks.
     */
    TranslateAnimation logoAnimation;
    private Button registerButton, loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features can only be requested before any content is added.
        super.onCreate(savedInstanceState);
        // If the activity is not the task root and was launched by the launcher's MAIN intent, it
        // closes at once and leaves the existing task's screens in place rather than running the
        // start flow again.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_start);
        // 不显示actionbar
        isShowActionBar(false);
        // 隐藏状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The fullscreen flag plus the hidden navigation and status bars give the splash the
            // whole screen; below KitKat the default window is kept.
            Window window = getWindow();
            // 设置窗口全屏
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 隐藏导航栏和状态栏
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        initView();
    }

    /**
     * Order matters here: message types are registered before any connect attempt, and listeners
     * and animations are built before the session check, since both branches of that check may
     * start logoAnimation.
     */
    private void initView() {
        // 融云注册自定义消息类型
        registerRongMessageTypes();
        registerButton = (Button) findViewById(R.id.activity_start_btn1);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent in = new Intent(StartActivity.this, RegistActivity.class);
                // The message config type is set only on the register path; opening login leaves
                // it unchanged.
                MessageConfig.getInstance().setType(MessageConfig.MESSAGE_TYPE_2);
                startActivity(in);
            }
        });
        loginButton = (Button) findViewById(R.id.activity_start_btn2);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent in = new Intent(StartActivity.this, LoginActivity.class);
                startActivity(in);
            }
        });
        // 底部布局
        bottomLayout = (LinearLayout) findViewById(R.id.activity_start_linear);
        // Hidden so the bar only appears once the logo starts moving.
        bottomLayout.setVisibility(View.GONE);
        logoImage = (ImageView) findViewById(R.id.activity_start_img);
        // The y values are pixel offsets from the logo's laid-out place, and getY() is read here
        // in onCreate, before layout. The end offset is dip2px(this, 200) minus the screen height:
        // if that gives 600 on a 1920-high screen, the logo ends 1320 px above its place after
        // 1000 ms.
        logoAnimation = new TranslateAnimation(0, 0, logoImage.getY(),
                (float) (DensityUtil.dip2px(this, 200) - App.easyDeviceInfo
                        .getScreenHeight()));
        logoAnimation.setDuration(1000);
        // 保持动画消失效果
        logoAnimation.setFillAfter(true);
        logoAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        logoAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                // Both animations last 1000 ms and start together, so the bar rises while the logo
                // moves up.
                bottomLayout.setVisibility(View.VISIBLE);
                // The start offset is one screen height below the end offset, so the bar enters
                // from past the bottom edge; this animation has no fill-after.
                TranslateAnimation _bottomAnimation = new TranslateAnimation(0,
                        0, bottomLayout.getY() + App.easyDeviceInfo.getScreenHeight(),
                        bottomLayout.getY());
                _bottomAnimation.setDuration(1000);
                bottomLayout.startAnimation(_bottomAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        // 页面loading，判断用户是否已登录
        if (!App.infoPrefs.getString("user_info", "").isEmpty()) {
            // Any non-empty saved "user_info" string counts as a session. It is parsed as JSON,
            // and the buttons stay hidden unless the connect fails.
            restoreUserSession(JSONObject.parseObject(App.infoPrefs.getString(
                    "user_info", "")));
        } else {
            // 展示loading，延迟1秒后开始Logo动画
            logoImage.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Posted on logoImage, so it runs on the UI thread once the one-second delay
                    // has passed.
                    logoImage.startAnimation(logoAnimation);
                }
            }, 1000);
        }
    }

    /**
     * 有session情况下连接通讯服务，成功后进入主页面
     *
     * @param _data 保存的用户信息
     */
    private void restoreUserSession(JSONObject _data) {
        // UserInfo2 is filled first because the RongIM token is read back from it on the next
        // line.
        UserInfo2.getInstance().setData(_data);
        // 连接融云通讯服务
        connectRongIM(UserInfo2.getInstance().getRong_token());
    }

    /**
     * 注册自定义消息类型
     */
    private void registerRongMessageTypes() {
        // Read receipts are enabled only for private, group and discussion conversations.
        Conversation.ConversationType[] conversationTypes = {
                Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.DISCUSSION};
        RongIM.getInstance().setReadReceiptConversationTypeList(
                conversationTypes);
        // 添加命令消息类型
        RongIM.registerMessageType(CommandMessage.class);
        // Each custom content class is registered together with the provider that renders it in
        // the chat UI.
        RongIM.registerMessageTemplate(new CommandMessageProvider());
        // 注册任务卡片消息
        RongIM.registerMessageType(ShareTaskMessage.class);
        RongIM.registerMessageTemplate(new ShareTaskMessageProvider());
        // 注册视频消息
        RongIM.registerMessageType(VideoMessage.class);
        RongIM.registerMessageTemplate(new VideoMessageProvider());
        // 显示新消息和未读消息提示图标
        RongIM.getInstance().enableNewComingMessageIcon(true);
        RongIM.getInstance().enableUnreadMessageIcon(true);
        // 消息中携带用户信息
        RongIM.getInstance().setMessageAttachedUserInfo(true);
        // 删除默认插件，添加自定义插件
        setMyExtensionModule();
    }

    /**
     * 用自定义扩展模块替换默认扩展模块
     */
    public void setMyExtensionModule() {
        // Only the first DefaultExtensionModule found is replaced; if the list is null or holds
        // none, ChatExtensionModule is not registered at all.
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance()
                .getExtensionModules();
        IExtensionModule defaultModule = null;
        if (moduleList != null) {
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(
                        defaultModule);
                RongExtensionManager.getInstance().registerExtensionModule(
                        new ChatExtensionModule());
            }
        }
    }

    /**
     * 连接融云IM服务器
     *
     * @param _token 融云token
     */
    private void connectRongIM(String _token) {
        Logger.d("connecting with saved token");
        // 仅在主进程中建立与服务器的连接
        if (getApplicationInfo().packageName.equals(App
                .getCurProcessName(getApplicationContext()))) {
            // Both failure callbacks hop to the UI thread to show a toast and start logoAnimation,
            // so the register and login buttons appear as the fallback.
            RongIM.connect(_token, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(StartActivity.this, "连接通讯服务器失败",
                                    Toast.LENGTH_SHORT).show();
                            logoImage.startAnimation(logoAnimation);
                        }
                    });
                    Logger.d("LoginActivity", "--onTokenIncorrect");
                }

                @Override
                public void onSuccess(String arg0) {
                    // The main screen opens, closeOtherActivity clears the other screens, and this
                    // start screen finishes itself.
                    Intent _intent = new Intent(StartActivity.this,
                            MainActivity.class);
                    startActivity(_intent);
                    AppManager.getInstance().closeOtherActivity();
                    finish();
                }

                @Override
                public void onError(RongIMClient.ErrorCode arg0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(StartActivity.this, "连接通讯服务器失败",
                                    Toast.LENGTH_SHORT).show();
                            logoImage.startAnimation(logoAnimation);
                        }
                    });
                    Logger.d("LoginActivity", "--onError" + arg0);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so back only reaches exitBy2Click, and false reports
        // every key as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }
}
