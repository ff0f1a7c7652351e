/*
 * Signs a user in with a phone and password or through WeChat authorization, then connects to
 * RongIM and opens MainActivity. Both paths post a form that carries a device token, and on
 * success `handleLoginResult` loads the response into the `UserInfo2` singleton and hands its Rong
 * token to `connectRongIM`. A phone and password read from `App.infoPrefs` pre-fill the form. The
 * remember box decides whether they are written back through `App.prefsEditor` on each attempt.
 * The login response is kept under "user_info" depending on the user's company value. Only a
 * successful RongIM connection finishes this activity.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.net.HttpClient;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.Map;

import okhttp3.FormBody;

public class LoginActivity extends BaseActivity {

    private static final String loginTitle = "登录";

    private EditText    phoneEdit;
    private EditText    passwordEdit;
    private AppCompatCheckBox rememberCheck;
    private Button      loginButton;
    private LinearLayout loginLayout;

    private TextView    registText;

    private ImageView wechatImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneEdit       =       (EditText)findViewById(R.id.activity_login_edit1);
        passwordEdit    =       (EditText)findViewById(R.id.activity_login_edit2);
        rememberCheck   =       (AppCompatCheckBox)findViewById(R.id.activity_login_check);
        loginLayout     =      (LinearLayout)findViewById(R.id.activity_login_linear);
        setTitle(loginTitle);
        isShowBack(true);
        // `httpClient` is not declared in this class, so it is inherited. It is created here
        // because both login requests and the `cancelDialog` call in `connectRongIM` use it.
        httpClient = new HttpClient(this);
        // Pre-filling happens only when a non-empty phone is stored. The password is copied even
        // if it is empty, and the box is checked so the next login keeps saving both values.
        if(!App.infoPrefs.getString("phone","").isEmpty()){
            phoneEdit.setText(App.infoPrefs.getString("phone",""));
            passwordEdit.setText(App.infoPrefs.getString("pwd",""));
            rememberCheck.setChecked(true);
        }
        loginButton     =       (Button)findViewById(R.id.activity_login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty; otherwise a toast asks the user to complete the
                // form and no request is sent.
                if(!passwordEdit.getText().toString().isEmpty()&&!phoneEdit.getText().toString().isEmpty()){
                    // The remember choice is applied before the request is sent, so it takes
                    // effect even when the login later fails.
                    if(rememberCheck.isChecked()){
                        App.prefsEditor.putString("phone",phoneEdit.getText().toString());
                        App.prefsEditor.putString("pwd",passwordEdit.getText().toString());
                    }else{
                        App.prefsEditor.remove("phone");
                        App.prefsEditor.remove("pwd");
                    }
                    // `commit` writes the put or remove calls above synchronously before the
                    // request starts.
                    App.prefsEditor.commit();
                    FormBody.Builder params = new FormBody.Builder();
                    params.add("user_login",phoneEdit.getText().toString());
                    params.add("user_pass",passwordEdit.getText().toString());
                    // The device token prefers the value held in `UserInfo2`, falls back to the
                    // one stored in prefs, and ends up as an empty string when neither exists.
                    if(UserInfo2.getInstance().getDevice_token()!=null){
                        params.add("device_token", UserInfo2.getInstance().getDevice_token());
                    }else{
                        params.add("device_token", App.infoPrefs.getString("device_token",""));
                    }
                    httpClient.HttpAsynPostRequest("https://api.example/index.php?g=user&m=login&a=login", params, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onFailure(int code) {

                        }

                        @Override
                        public void onSuccess(JSONObject param) {
                            // `handleLoginResult` must run first so that `UserInfo2` holds this
                            // response before `getUser_company` is read. The RongIM connection is
                            // therefore started before the prefs update below.
                            handleLoginResult(param);
                            // For example, a `user_company` of "0" removes any saved "user_info",
                            // while any other value stores the full response JSON.
                            if(!UserInfo2.getInstance().getUser_company().equals("0")){
                                App.prefsEditor.putString("user_info",param.toJSONString());
                            }else{
                                App.prefsEditor.remove("user_info");
                            }
                            App.prefsEditor.commit();
                        }
                    });
                    }else{
                    Toast.makeText(LoginActivity.this,"请将信息填写完整",Toast.LENGTH_SHORT).show();
                }
            }
        });

        registText      =       (TextView)findViewById(R.id.activity_login_text);
        registText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared `MessageConfig` type is set before `RegistActivity` is started.
                MessageConfig.getInstance().setType(MessageConfig.MESSAGE_TYPE_99);
                Intent intent = new Intent(LoginActivity.this,RegistActivity.class);
                startActivity(intent);
            }
        });

        wechatImage     =       (ImageView)findViewById(R.id.activity_main_wechat);
        wechatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests WeChat OAuth through `UMShareAPI`. On completion the "openid" entry of
                // the result map goes to `loginWithWechat`, while an error or a cancel does
                // nothing.
                UMShareAPI.get(LoginActivity.this).doOauthVerify(LoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        loginWithWechat(map.get("openid"));
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {

                    }
                });
            }
        });
    }

    /**
     * Posts the WeChat openid with the same device-token fallback as the password login. `openid`
     * is final so the failure callback can pass it on to `RegistActivity`. Unlike the password
     * path, a company value of "0" leaves any saved "user_info" untouched rather than removing it.
     */
    private void loginWithWechat(final String openid) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("openid",openid);
        if(UserInfo2.getInstance().getDevice_token()!=null){
            params.add("device_token", UserInfo2.getInstance().getDevice_token());
        }else{
            params.add("device_token", App.infoPrefs.getString("device_token",""));
        }
        httpClient.HttpAsynPostRequest("https://api.example/index.php?g=User&m=login&a=wxlogin", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int code) {
                // A failure code of 111 opens registration with `MESSAGE_TYPE_334` and the openid
                // as an extra. Any other failure code is ignored and the user stays on this
                // screen.
                if(code==111){
                    MessageConfig.getInstance().setType(MessageConfig.MESSAGE_TYPE_334);
                    Intent intent = new Intent(LoginActivity.this,RegistActivity.class);
                    intent.putExtra("openid",openid);
                    startActivity(intent);
                }
            }

            @Override
            public void onSuccess(JSONObject object) {
                handleLoginResult(object);
                if (!UserInfo2.getInstance().getUser_company().equals("0")) {
                    App.prefsEditor.putString("user_info", object.toJSONString());
                    App.prefsEditor.commit();
                }
            }
        });
    }

    /**
     * Order matters here: the Rong token is read back from `UserInfo2` after `setData` has loaded
     * it from the response.
     */
    private void handleLoginResult(JSONObject param){
        UserInfo2.getInstance().setData(param);

        connectRongIM(UserInfo2.getInstance().getRong_token());//连接融云服务器
    }

    /**
     * 连接服务器
     * @param token
     */
    private void connectRongIM(String token){
        Logger.d("connecting to RongIM");
        // The connection is attempted only when the current process name, as reported by
        // `App.getCurProcessName`, equals the package name. In any other process nothing happens
        // and this screen stays open.
        if (getApplicationInfo().packageName.equals(App.getCurProcessName(getApplicationContext()))) {
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {

                    // The toast is posted through `runOnUiThread`. Both a rejected token and an
                    // error leave the user on the login screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this,"连接通讯服务器失败--onTokenIncorrect",Toast.LENGTH_SHORT).show();
                        }
                    });

                    Logger.d("LoginActivity","--onTokenIncorrect");
                }

                @Override
                public void onSuccess(String s) {

                    // On success `MainActivity` starts, the other activities are closed through
                    // `AppManager`, the HTTP client's dialog is cancelled, and this activity
                    // finishes.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    AppManager.getInstance().closeOtherActivity();
                    httpClient.cancelDialog();
                    finish();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this,"连接通讯服务器失败--onError " + errorCode,Toast.LENGTH_SHORT).show();
                        }
                    });

                    Logger.d("LoginActivity", "--onError" + errorCode);
                }
            });
        }
    }
}
