/*
 * Runs a phone-verification screen whose mode comes from MessageConfig's type: MESSAGE_TYPE_334
 * binds a WeChat openid to a phone, MESSAGE_TYPE_99 uses the password-reset endpoints, and other
 * types use the registration endpoints. The user taps to get an SMS code, which starts a 60-second
 * countdown on that control, then enters the image captcha and the SMS code and submits. Outside
 * bind mode the code is checked on the server and the phone number is left in UserInfo2 for
 * SetPwdActivity. In bind mode the server response is stored in UserInfo2 and its RongIM token is
 * used to connect before MainActivity opens.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.CaptchaManager;
import com.fenvitro.beework.webview.WebviewActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import okhttp3.FormBody;

import app.popview.PopField;

public class RegistActivity extends BaseActivity {
    /**
     * These two rows are removed by hideBindViews in every mode except MESSAGE_TYPE_2.
     */
    private LinearLayout inputLayout1, inputLayout2;
    private Button submitButton;
    private ImageView captchaImage;
    private EditText phoneEdit, captchaEdit, smsCodeEdit;
    private CheckBox agreeCheckBox;
    private TextView sendCodeText;
    private TextView userClauseText;
    private TextView serviceClauseText;
    /**
     * Seconds left on the SMS resend timer. Exactly 60 means no countdown is running, and only
     * then does a tap on sendCodeText send a request. The timer thread decrements it and sets it
     * back to 60 when it reaches 0.
     */
    private int countdown = 60;

    /**
     * Screen titles. onCreate picks the registration title for MESSAGE_TYPE_2, the WeChat binding
     * title for MESSAGE_TYPE_334 and the password recovery title for every other type.
     */
    private static final String titleRegister = "注册";
    private static final String titleFindPassword = "找回密码";
    private static final String titleWechatBind = "微信绑定";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        // Views must be bound first, because hideBindViews below uses inputLayout1 and
        // inputLayout2.
        initViews();

        if (MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_2) {
            setTitle(titleRegister);
        } else if (MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_334) {
            setTitle(titleWechatBind);
            hideBindViews();
        } else {
            setTitle(titleFindPassword);
            hideBindViews();
        }

        // Every request in this class starts from a click handler, so assigning httpClient after
        // initViews still sets it before any use.
        httpClient = new HttpClient(this);
    }

    /**
     * 初始化监听事件
     */
    private void initViews() {
        agreeCheckBox = (CheckBox) findViewById(R.id.activity_regist_check);
        // Attached once here so the captcha click handler can reuse the same PopField on every
        // tap.
        final PopField popField = PopField.attach2Window(this);
        captchaImage = (ImageView) findViewById(R.id.activity_regist_image);
        captchaImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap makes CaptchaManager generate a new image and code, so a code typed for
                // the old image no longer matches. Both submit paths compare against the current
                // code.
                captchaImage.setImageBitmap(CaptchaManager.getInstance().createBitmap());
                Logger.d(CaptchaManager.getInstance().getCode());
                popField.popView(captchaImage, true);
            }
        });
        // Draws the first captcha so that a code exists before the first submit.
        captchaImage.setImageBitmap(CaptchaManager.getInstance().createBitmap());
        Logger.d(CaptchaManager.getInstance().getCode());

        phoneEdit = (EditText) findViewById(R.id.activity_regist_edit1);
        captchaEdit = (EditText) findViewById(R.id.activity_regist_edit2);
        smsCodeEdit = (EditText) findViewById(R.id.activity_regist_edit3);

        submitButton = (Button) findViewById(R.id.activity_regist_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode is read at click time, so the same button runs either the WeChat bind
                // or the server-side code check.
                if (MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_334) {
                    submitWechatBind();
                } else {
                    verifyAndRegister();
                }
            }
        });

        sendCodeText = (TextView) findViewById(R.id.activity_regist_text);
        sendCodeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps while a countdown is running, so at most one SMS request is sent
                // per 60-second window.
                if (countdown == 60) {
                    final FormBody.Builder builder = new FormBody.Builder();
                    final String url;
                    // Picks the SMS request by mode: the reset request for MESSAGE_TYPE_99, the
                    // login send_code request for MESSAGE_TYPE_334, and the registration request
                    // otherwise.
                    if(MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_99) {
                        url = "http://app.example/index.php?g=user&m=register&a=repass";
                    } else if(MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_334) {
                        url = "http://app.example/index.php?g=User&m=login&a=send_code";
                    } else {
                        url = "http://app.example/index.php?g=User&m=Register&a=sendSMS";
                    }

                    // Only the phone field is sent, as typed. The countdown below starts at once
                    // and does not wait for this response.
                    builder.add("user_login", phoneEdit.getText().toString());
                    httpClient.HttpAsynPostRequest(url, builder, true, new HttpClient.HttpCallback() {

                        @Override
                        public void onSuccess(JSONObject data) {

                        }

                        @Override
                        public void onFailure(int errCode) {

                        }
                    });
                    // Timer thread. Each pass posts the current count to the label on the UI
                    // thread, decrements the count and sleeps one second. Starting from 60, the
                    // loop runs 60 times, about a minute.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            while (countdown > 0) {
                                RegistActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        sendCodeText.setText(countdown + "秒");
                                    }
                                });
                                countdown--;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Setting the count back to 60 allows the next send tap, and the label
                            // returns to its original text.
                            countdown = 60;
                            RegistActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    sendCodeText.setText("获取验证码");
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        inputLayout1 = (LinearLayout) findViewById(R.id.activity_regist_linear1);
        inputLayout2 = (LinearLayout) findViewById(R.id.activity_regist_linear2);

        userClauseText = (TextView) findViewById(R.id.activity_regist_text1);
        serviceClauseText = (TextView) findViewById(R.id.activity_regist_text2);

        // Both clause links open WebviewActivity and pass the page address in the "url" extra.
        userClauseText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(RegistActivity.this,
                        WebviewActivity.class);
                intent.putExtra("url",
                        "http://app.example/index.php?g=Notice&m=Clause&a=user_clause");
                startActivity(intent);
            }
        });

        serviceClauseText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(RegistActivity.this,
                        WebviewActivity.class);
                intent.putExtra("url",
                        "http://app.example/index.php?g=Notice&m=Clause&a=service_clause");
                startActivity(intent);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure. The phone and SMS code must be non-empty.
     * The agreement box must be ticked unless the type is MESSAGE_TYPE_99. The captcha must match
     * ignoring case, so typing aB3x matches a generated AB3X.
     */
    private void verifyAndRegister() {
        if (phoneEdit.getText().toString().isEmpty()
                || smsCodeEdit.getText().toString().isEmpty()) {
            Toast.makeText(RegistActivity.this, "手机号和验证码不能为空", Toast.LENGTH_SHORT)
                    .show();
        } else if (MessageConfig.getInstance().getType() != MessageConfig.MESSAGE_TYPE_99
                && !agreeCheckBox.isChecked()) {
            Toast.makeText(RegistActivity.this, "您必须同意beework的《用户协议》和《服务协议》才能进行下一步操作。",
                    Toast.LENGTH_SHORT).show();
        } else if (captchaEdit.getText().toString().toLowerCase()
                .equals(CaptchaManager.getInstance().getCode().toLowerCase())) {
            // Only the phone and SMS code go to the server, because the captcha has already been
            // checked locally against CaptchaManager.
            final FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_login", phoneEdit.getText().toString());
            builder.add("code", smsCodeEdit.getText().toString());
            String url;
            // MESSAGE_TYPE_99 uses the reset code-check endpoint, and every other type uses the
            // registration one.
            if(MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_99) {
                url = "https://app.example/index.php?g=user&m=register&a=code_check_repass";
            } else {
                url = "https://app.example/index.php?g=user&m=register&a=code_check";
            }
            httpClient.HttpAsynPostRequest(url,
                    builder, true, new HttpClient.HttpCallback() {

                        @Override
                        public void onFailure(int errCode) {

                        }

                        @Override
                        public void onSuccess(JSONObject data) {
                            // On success SetPwdActivity opens and UserInfo2.phone takes the
                            // entered number. SetPwdActivity reads that number as user_login only
                            // when its form is submitted.
                            final Intent intent = new Intent(RegistActivity.this,
                                    SetPwdActivity.class);
                            startActivity(intent);
                            UserInfo2.getInstance().phone = phoneEdit
                                    .getText().toString();

                        }
                    });
        } else {
            Toast.makeText(RegistActivity.this, "验证码不一致", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bind path. It uses the same empty and captcha checks as verifyAndRegister but has no
     * agreement check. It expects the launching intent to carry an "openid" string extra.
     */
    private void submitWechatBind() {
        if (phoneEdit.getText().toString().isEmpty()
                || smsCodeEdit.getText().toString().isEmpty()) {
            Toast.makeText(RegistActivity.this, "手机号和验证码不能为空", Toast.LENGTH_SHORT)
                    .show();
        } else if (captchaEdit.getText().toString().toLowerCase()
                .equals(CaptchaManager.getInstance().getCode().toLowerCase())) {
            final FormBody.Builder builder = new FormBody.Builder();
            builder.add("openid", getIntent().getExtras().getString("openid"));
            // The device token comes from UserInfo2 when it is non-null; otherwise it comes from
            // the saved preference, which defaults to an empty string.
            if(UserInfo2.getInstance().getDevice_token() != null) {
                builder.add("device_token",
                        UserInfo2.getInstance().getDevice_token());
            } else {
                builder.add("device_token",
                        App.infoPrefs.getString("device_token", ""));
            }
            builder.add("user_login", phoneEdit.getText().toString());
            builder.add("code", smsCodeEdit.getText().toString());
            httpClient.HttpAsynPostRequest("https://app.example/index.php?g=User&m=login&a=wxbinding",
                    builder, true, new HttpClient.HttpCallback() {

                        @Override
                        public void onFailure(int errCode) {

                        }

                        @Override
                        public void onSuccess(JSONObject data) {
                            // A successful bind is handled as a login.
                            onLoginResult(data);
                        }
                    });
        } else {
            Toast.makeText(RegistActivity.this, "验证码不一致", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setData must run first, because the RongIM token is read back from the stored data.
     */
    private void onLoginResult(JSONObject data) {
        UserInfo2.getInstance().setData(data);
        connectRongIM(UserInfo2.getInstance().getRong_token());
    }

    /**
     * Hides the two rows that are shown only in MESSAGE_TYPE_2 mode.
     */
    private void hideBindViews() {
        inputLayout1.setVisibility(View.GONE);
        inputLayout2.setVisibility(View.GONE);
    }

    /**
     * Returns true after a toast about the first empty field, checked in the order phone, image
     * captcha, SMS code. Returns false only when all three fields are filled.
     */
    public boolean checkEmpty() {
        if (phoneEdit.getText().toString().isEmpty()) {
            Toast.makeText(RegistActivity.this, "请输入手机号", Toast.LENGTH_SHORT)
                    .show();
        } else if (captchaEdit.getText().toString().isEmpty()) {
            Toast.makeText(RegistActivity.this, "请输入图片验证码", Toast.LENGTH_SHORT)
                    .show();
        } else if (smsCodeEdit.getText().toString().isEmpty()) {
            Toast.makeText(RegistActivity.this, "请输入验证码", Toast.LENGTH_SHORT)
                    .show();
        } else {
            return false;
        }
        return true;
    }

    private void connectRongIM(String token) {
        Logger.d("connecting to RongIM");

        // Connects only when the current process name equals the package name. In any other
        // process nothing happens, including the move to MainActivity.
        if (getApplicationInfo().packageName.equals(App
                .getCurProcessName(getApplicationContext()))) {

            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    // Both failure callbacks post their toast through runOnUiThread and only log,
                    // so this screen stays open.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(RegistActivity.this, "连接通讯服务器失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    Logger.d("LoginActivity", "--onTokenIncorrect");
                }

                /**
                 * 聊天服务器连接成功
                 *
                 * @param userId
                 */
                @Override
                public void onSuccess(String userId) {
                    // After a connection, MainActivity becomes the remaining screen: AppManager
                    // closes the others, the HttpClient dialog is cancelled and this activity
                    // finishes.
                    Intent intent = new Intent(RegistActivity.this, MainActivity.class);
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
                            Toast.makeText(RegistActivity.this, "连接通讯服务器失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    Logger.d("LoginActivity", "--onError" + errorCode);
                }
            });
        }
    }
}
