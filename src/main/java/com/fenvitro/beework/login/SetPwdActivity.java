/*
 * Sets or resets the password for the phone number that RegistActivity left in UserInfo2.phone. On
 * submit, the two fields must be non-empty, equal and 6 to 16 characters long. Then the phone,
 * password and device token are posted to the registration endpoint. The response is stored in
 * UserInfo2, RongIM is connected with the returned token, MainActivity opens and AppManager closes
 * the other activities.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.Clear_EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.rong.imkit.RongIM;
import okhttp3.FormBody;

/**
 * 设置密码界面
 */
public class SetPwdActivity extends BaseActivity {
    private Clear_EditText passwordEdit, confirmPasswordEdit;
    private Button submitButton;

    private static final String titleSetPassword = "设置密码";
    private static final String titleResetPassword = "重置密码";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        httpClient = new HttpClient(this);
        setContentView(R.layout.activity_set_pwd);

        // Affects only the title: MESSAGE_TYPE_99 shows the reset title, and any other type shows
        // the set-password title.
        if (MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_99) {
            setTitle(titleResetPassword);
        } else {
            setTitle(titleSetPassword);
        }

        passwordEdit = (Clear_EditText) findViewById(R.id.activity_set_pwd_edit1);
        confirmPasswordEdit = (Clear_EditText) findViewById(R.id.activity_set_pwd_edit2);

        submitButton = (Button) findViewById(R.id.activity_set_pwd_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks stop at the first failure, in the order empty, mismatch, length. Because
                // the two texts must be equal, only the first one is tested for length.
                if (passwordEdit.getText().toString().isEmpty() || confirmPasswordEdit.getText().toString().isEmpty()) {
                    Toast.makeText(SetPwdActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
                    Toast.makeText(SetPwdActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Accepts 6 to 16 characters of any kind except line terminators, anchored at both
                // ends. abc12 (5) fails, abcdef (6) passes, and 17 characters fail.
                String pregx="^.{6,16}$";
                Pattern pattern = Pattern.compile(pregx);
                Matcher matcher = pattern.matcher(passwordEdit.getText().toString());
                if (!matcher.find()) {
                    Toast.makeText(SetPwdActivity.this, "密码格式不对", Toast.LENGTH_SHORT).show();
                    return;
                }

                final FormBody.Builder builder = new FormBody.Builder();
                // The phone comes from UserInfo2, set by RegistActivity after the server accepted
                // the SMS code.
                builder.add("user_login", UserInfo2.getInstance().phone);
                builder.add("user_pass", passwordEdit.getText().toString());
                if (MessageConfig.getInstance().getType() == MessageConfig.MESSAGE_TYPE_99) {
                    builder.add("register", "0");
                } else {
                    builder.add("register", passwordEdit.getText().toString());
                }
                // Uses the same token fallback as the bind flow: the UserInfo2 value, then the
                // saved preference, then an empty string.
                if(UserInfo2.getInstance().getDevice_token() != null) {
                    builder.add("device_token",
                            UserInfo2.getInstance().getDevice_token());
                } else {
                    builder.add("device_token",
                            App.infoPrefs.getString("device_token", ""));
                }

                httpClient.HttpAsynPostRequest("https://app.example/index.php?g=user&m=register&a=register",
                        builder, true, new HttpClient.HttpCallback() {

                            @Override
                            public void onFailure(int errCode) {

                            }

                            @Override
                            public void onSuccess(JSONObject data) {
                                UserInfo2.getInstance().setData(data);
                                // setData must come first, because the token is read from the
                                // stored data. The connect call passes no callback, and
                                // MainActivity opens without waiting for the connection.
                                RongIM.connect(UserInfo2.getInstance().getRong_token(), null);
                                final Intent intent = new Intent(SetPwdActivity.this, MainActivity.class);
                                startActivity(intent);
                                AppManager.getInstance().closeOtherActivity();
                            }
                        });
            }
        });
    }
}
