/*
 * Entry screen for a forgotten password that offers two tappable rows, phone and email. Each row
 * opens `WZFindPwdActivity` with a "title" extra of "手机找回" or "邮箱找回".
 */
package com.fenvitro.beework.wsd.wz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

public class WZForgetPwdActivity extends BaseActivity {
    private static final String TITLE_TEXT = "忘记密码";
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzforget_pwd);
        setTitle(TITLE_TEXT);
        initViews();
    }

    private void initViews() {
        phoneLayout = (LinearLayout) findViewById(R.id.activity_wzforget_pwd_phone);
        emailLayout = (LinearLayout) findViewById(R.id.activity_wzforget_pwd_email);

       phoneLayout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent i = new Intent(context, WZFindPwdActivity.class);
               // `WZFindPwdActivity` matches this exact string to pick its hint and code endpoint,
               // so the two must stay identical.
               i.putExtra("title", "手机找回");
               startActivity(i);
           }
       });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, WZFindPwdActivity.class);
                // Same contract as the phone row; this string selects the email hint and the
                // email-code endpoint.
                i.putExtra("title", "邮箱找回");
                startActivity(i);
            }
        });
    }
}
