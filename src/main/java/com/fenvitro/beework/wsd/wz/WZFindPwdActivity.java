/*
 * Password-recovery screen by phone or email, chosen by an exact "title" extra that sets the input
 * hint and the send-code endpoint. The user enters a bound phone number or email, asks for a code,
 * then submits it. Asking for a code starts a 60-second countdown on a worker thread, which
 * updates the button through `runOnUiThread`. The `countdown` field is shared by that thread and
 * the click handler. A successful check that returns a "passcode" opens `WZSetPwdActivity` with
 * the passcode and the entered name.
 */
package com.fenvitro.beework.wsd.wz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.Clear_EditText;

import okhttp3.FormBody;

public class WZFindPwdActivity extends BaseActivity {
    private String title;
    private Clear_EditText nameInput;
    private Clear_EditText codeInput;
    private TextView codeButton;
    private Button confirmButton;
    private String sendCodeUrl;
    /**
     * 60 means idle. While counting, the worker lowers it toward 0 and then resets it to 60, and
     * the click handler only acts when it reads 60.
     */
    private int countdown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzfind_pwd);
        initViews();
    }

    private void initViews() {
        // Sets the inherited `httpClient` field to a client built on this activity's context
        // before either request can use it.
        httpClient = new HttpClient(context);
        nameInput = (Clear_EditText)findViewById(R.id.activity_wzfind_pwd_edit_name);
        codeInput = (Clear_EditText)findViewById(R.id.activity_wzfind_pwd_edit_code);
        codeButton = (TextView)findViewById(R.id.activity_wzfind_pwd_code);
        confirmButton = (Button)findViewById(R.id.activity_wzfind_pwd_confirm);
        title = this.getIntent().getExtras().getString("title");
        setTitle(title);
        // Any title other than these two leaves the hint unchanged and `sendCodeUrl` null.
        if (title.equals("手机找回")) {
            nameInput.setHint("请输入绑定的手机号");
            sendCodeUrl = "http://backend.example/index.php?g=vsd&m=user&a=repass_send_code";
        } else if (title.equals("邮箱找回")) {
            nameInput.setHint("请输入绑定的邮箱号");
            sendCodeUrl = "http://backend.example/index.php?g=vsd&m=user&a=repass_email_code";
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the name and the code must be non-empty before the check request is sent.
                if (!TextUtils.isEmpty(nameInput.getText().toString()) && !TextUtils.isEmpty(codeInput.getText().toString())) {
                    checkCode();
                } else {
                    showToastMessage("请将信息填写完整");
                }
            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a gate: clicks during a countdown do nothing, because `countdown` is
                // below 60 then.
                if (countdown == 60) {
                    if (TextUtils.isEmpty(nameInput.getText().toString())) {
                        showToastMessage("请先填写信息");
                    } else {
                        // The countdown starts right after the request is posted, whether or not
                        // sending later succeeds.
                        sendCode();
                        // 倒计时结束前不再响应点击
                        codeButton.setEnabled(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Trace: it shows "60秒", drops to 59 and sleeps one second, and so
                                // on until 0. Each posted runnable reads `countdown` when it runs
                                // on the UI thread, not when it was posted.
                                while (countdown > 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            codeButton.setText(countdown + "秒");
                                        }
                                    });
                                    --countdown;
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Reset before the button is re-enabled, so the next click passes
                                // the `countdown == 60` gate.
                                countdown = 60;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        codeButton.setText("获取验证码");
                                        codeButton.setEnabled(true);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Posts the entered phone number or email as `vname` with `user_id` to the endpoint chosen in
     * `initViews`. Success shows a toast, and a failure shows nothing.
     */
    private void sendCode() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vname", nameInput.getText().toString());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest(sendCodeUrl, builder, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorType) {
            }



            @Override
            public void onSuccess(JSONObject obj) {
                showToastMessage("验证码已发送");
            }
        });
    }

    /**
     * Posts `vname`, `vcheckcode` and `user_id`, and opens the set-password screen only when the
     * response carries a "passcode".
     */
    private void checkCode() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vname", nameInput.getText().toString());
        builder.add("vcheckcode", codeInput.getText().toString());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("https://backend.example/index.php?g=vsd&m=user&a=repass_check_code"
                , builder, false, new HttpClient.HttpCallback() {
                    @Override
                    public void onFailure(int errorType) {

                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // Without a "passcode" nothing happens. On success this screen stays on
                        // the back stack under `WZSetPwdActivity`.
                        if (obj.getString("passcode") != null) {
                            Intent i = new Intent(context, WZSetPwdActivity.class);
                            i.putExtra("passcode", obj.getString("passcode"));
                            i.putExtra("vname", nameInput.getText().toString());
                            startActivity(i);
                        }
                    }
                });
    }
}
