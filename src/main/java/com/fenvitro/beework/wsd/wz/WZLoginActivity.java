/*
 * Login form for the wz account: both fields must be filled, then the name and password are posted
 * together with the app's current user id. A reply that contains a vid stores it in UserInfo2 and
 * replaces this screen with WZInfoActivity. Two text links open the forgotten-password screen and
 * the registration screen without closing this one.
 */
package com.fenvitro.beework.wsd.wz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.Clear_EditText;

import okhttp3.FormBody;

public class WZLoginActivity extends BaseActivity {

    private  TextView forgetText,registText;
    private  Clear_EditText usernameEdit,pwdEdit;
    private Button loginButton;

    private   static final  String TITLE="微转登录";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzlogin);
        setTitle(TITLE);
        initViews();
    }

    private void initViews() {
        httpClient=new HttpClient(context);
        usernameEdit= (Clear_EditText) findViewById(R.id.activity_wzlogin_username);
        pwdEdit= (Clear_EditText) findViewById(R.id.activity_wzlogin_pwd);

        forgetText= (TextView) findViewById(R.id.activity_wzlogin_forget);
        registText= (TextView) findViewById(R.id.activity_wzlogin_regist);
        loginButton= (Button) findViewById(R.id.activity_wzlogin_login);

        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(context, WZForgetPwdActivity.class);
                startActivity(intent);
            }
        });

        registText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(context, WZRegistActivity.class);
                startActivity(intent);
            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is rejected only if it is empty; text made only of spaces counts as
                // filled and is sent as typed.
                if(usernameEdit.getText().toString().isEmpty()||pwdEdit.getText().toString().isEmpty()){
                    showToastMessage("请将信息填写完整");
                    return;
                }
                login();
            }
        });
    }



    private void login(){

        FormBody.Builder requestBody=new FormBody.Builder();
        requestBody.add("user_id",UserInfo2.getInstance().getUesr_id());
        // The account name and password are taken as typed when the request is built; later edits
        // do not affect a request already sent.
        requestBody.add("vname",usernameEdit.getText().toString());
        requestBody.add("vpass",pwdEdit.getText().toString());
        httpClient.HttpAsynPostRequest("https://api.example/index.php?g=vsd&m=user&a=login",requestBody, true,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {

            }

            @Override
            public void onSuccess(JSONObject result) {

                // The presence of "vid" decides success. It is stored before WZInfoActivity
                // starts, because that screen's requestUserInfo returns early without a vid.
                // finish() removes the login screen, so Back from the info screen does not return
                // here. onFailure is empty, so a failed request shows no message at all.
                if(result.getString("vid")!=null){

                    UserInfo2.getInstance().setVid(result.getString("vid"));

                    Intent intent=new Intent(context, WZInfoActivity.class);
                    startActivity(intent);
                    finish();
                }else{

                    // Reached when the server answers but the reply has no vid.
                    showToastMessage("获取用户信息失败");

                }



            }
        });

    }
}
