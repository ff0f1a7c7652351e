/*
 * Final step of a password reset. It reads the passcode and vname extras from the intent that
 * started it, then requires a non-empty new password typed twice the same way. It posts the
 * password with those extras and the current user id. On success it closes the reset and login
 * screens through AppManager and opens a fresh login screen.
 */
package com.fenvitro.beework.wsd.wz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.Clear_EditText;

import okhttp3.FormBody;

public class WZSetPwdActivity extends BaseActivity {


    private static final String TITLE="设置密码";

    private Clear_EditText pwdEdit,repwdEdit;
    private Button confirmButton;

    private  String passcode,vname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzset_pwd);
        setTitle(TITLE);
        initViews();
    }

    private void initViews() {
        httpClient=new HttpClient(context);
      pwdEdit= (Clear_EditText) findViewById(R.id.activity_wzset_pwd_pwd);
        repwdEdit= (Clear_EditText) findViewById(R.id.activity_wzset_pwd_repwd);
      confirmButton= (Button) findViewById(R.id.activity_wzset_pwd_confirm);
        // getExtras() returns null when the starting intent has no extras, so this screen must be
        // started with an intent that carries them, or initViews throws NullPointerException.
        passcode=getIntent().getExtras().getString("passcode");
        vname=getIntent().getExtras().getString("vname");
      confirmButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

              if(TextUtils.isEmpty(pwdEdit.getText().toString())){

                  showToastMessage("请先输入密码");
                  return;
              }

              // An empty repeat field fails this comparison, because the password was already
              // checked to be non-empty.
              if(!pwdEdit.getText().toString().equals(repwdEdit.getText().toString())){

                   showToastMessage("两次输入的密码不一致");
                  return;
              }

              setPassword();
          }
      });
    }

    private void setPassword(){


        FormBody.Builder requestBody=new FormBody.Builder();
        requestBody.add("vname",vname);
        requestBody.add("user_id",UserInfo2.getInstance().getUesr_id());
        requestBody.add("passcode",passcode);
        requestBody.add("vpass",pwdEdit.getText().toString());
        httpClient.HttpAsynPostRequest("https://api.example/index.php?g=vsd&m=user&a=repass",requestBody, true,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {

            }

            @Override
            public void onSuccess(JSONObject result) {
                // The earlier reset screens and any login screen are closed before a new login
                // screen starts, so the back stack ends with a single login screen and no reset
                // steps behind it.
                AppManager.getInstance().finishActivity(WZForgetPwdActivity.class);
                AppManager.getInstance().finishActivity(WZFindPwdActivity.class);
                AppManager.getInstance().finishActivity(WZLoginActivity.class);

                Intent intent=new Intent(context, WZLoginActivity.class);
                startActivity(intent);
                finish();



            }
        });
    }
}
