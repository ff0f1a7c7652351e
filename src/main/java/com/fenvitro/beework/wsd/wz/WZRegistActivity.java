/*
 * Registration form for the wz account. The user picks a region on SelectRegionActivity, which
 * this screen reads back from UserInfo2 in onResume. The user asks for a verification code, which
 * starts a 60-second countdown on a worker thread. The user then submits all fields, and on
 * success the form is replaced by the login screen. The countdown field is shared between the
 * click handler, the worker thread and the UI runnables it posts.
 */
package com.fenvitro.beework.wsd.wz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.region.SelectRegionActivity;
import com.fenvitro.beework.views.Clear_EditText;

import okhttp3.FormBody;

public class WZRegistActivity extends BaseActivity {


    private   static final  String TITLE="微转注册";
    private Clear_EditText nameEdit,phoneEdit,codeEdit,pwdEdit,repwdEdit,registCodeEdit;
    private RelativeLayout regionLayout;
    private TextView loginText,regionText,sendCodeText;
    private Button registButton;

    /**
     * Holds the seconds left: 60 means no countdown is running, and any other value means one is
     * in progress. The send-code click handler uses this value to refuse a second request.
     */
    private int countdown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzregist);
        setTitle(TITLE);
        initViews();
    }

    private void initViews() {

        httpClient=new HttpClient(context);
       nameEdit= (Clear_EditText) findViewById(R.id.activity_wzregist_edit_name);
        phoneEdit= (Clear_EditText) findViewById(R.id.activity_wzregist_edit_phone);
        codeEdit= (Clear_EditText) findViewById(R.id.activity_wzregist_edit_code);
        pwdEdit= (Clear_EditText) findViewById(R.id.activity_wzregist_edit_pwd);
        repwdEdit= (Clear_EditText) findViewById(R.id.activity_wzregist_edit_repwd);
        registCodeEdit= (Clear_EditText) findViewById(R.id.activity_wzregist_edit_registcode);
       sendCodeText= (TextView) findViewById(R.id.activity_wzregist_code);
     regionLayout= (RelativeLayout) findViewById(R.id.activity_wzregist_rela_region);
    regionText= (TextView) findViewById(R.id.activity_wzregist_text_region);
        loginText= (TextView) findViewById(R.id.activity_wzregist_login);
        registButton= (Button) findViewById(R.id.activity_wzregist_regist);


        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, WZLoginActivity.class);
                startActivity(intent);
                finish();
            }
        });



        regionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, SelectRegionActivity.class);
                // The chosen city comes back through UserInfo2 rather than as an activity result,
                // so a plain startActivity is enough here.
                intent.putExtra("isOmit",true);
                intent.putExtra("level",1);
                startActivity(intent);
            }
        });


        sendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a countdown runs, countdown is below 60, so repeated taps send no extra
                // code requests.
                if(countdown!=60){

                    return;
                }
                if(TextUtils.isEmpty(phoneEdit.getText().toString())){

                    showToastMessage("请先填写手机");
                    return;
                }
                // The code request is sent before the countdown starts, and the countdown runs
                // whatever the reply is, since both callbacks in sendCode are empty.
                sendCode();
                // 倒计时结束前不再响应点击
                sendCodeText.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass posts the label, decrements, then sleeps about a second;
                        // starting from 60, the loop runs 60 times, so the button stays disabled
                        // for roughly a minute. If the sleep is interrupted, the loop just carries
                        // on with the next second.
                        while(countdown>0){

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendCodeText.setText(countdown+"秒");
                                }
                            });

                            countdown--;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // countdown is reset to 60 before the button is re-enabled, so the next
                        // tap passes the guard at the top of the click handler.
                        countdown=60;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                sendCodeText.setText("获取验证码");
                                sendCodeText.setEnabled(true);
                            }
                        });
                    }
                }).start();

            }
        });


        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repeat-password field is not in this list. If it is empty while the password
                // is filled, the equality check below catches it, and an empty password has
                // already been rejected here.
                if(TextUtils.isEmpty(nameEdit.getText().toString())
                        ||TextUtils.isEmpty(pwdEdit.getText().toString())
                        ||TextUtils.isEmpty(regionText.getText().toString())
                        ||TextUtils.isEmpty(phoneEdit.getText().toString())
                        ||TextUtils.isEmpty(codeEdit.getText().toString())
                        ||TextUtils.isEmpty(registCodeEdit.getText().toString())
                        ){

                     showToastMessage("请将信息填写完整");
                    return;
                }

                if(!pwdEdit.getText().toString().equals(repwdEdit.getText().toString())){

                    showToastMessage("两次输入密码不一致");
                    return;
                }
                register();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs each time the screen comes to the front, including on return from
        // SelectRegionActivity. A null city leaves the current region text unchanged.
        if(UserInfo2.getInstance().getSelectCity()!=null){

            regionText.setText(UserInfo2.getInstance().getSelectCity());
        }
    }

    private void sendCode() {

        FormBody.Builder requestBody=new FormBody.Builder();
        // The phone number is sent as vname, the same key register uses, so the code is tied to
        // that number.
        requestBody.add("vname",phoneEdit.getText().toString());
        requestBody.add("user_id",UserInfo2.getInstance().getUesr_id());

        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=vsd&m=user&a=send_code", requestBody, false,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {

            }

            @Override
            public void onSuccess(JSONObject result) {

            }
        });
    }

    private void register() {

        FormBody.Builder requestBody=new FormBody.Builder();
        // The phone number doubles as the account name, and the region is sent as the text shown
        // on screen.
        requestBody.add("vname",phoneEdit.getText().toString());
        requestBody.add("vpass",pwdEdit.getText().toString());
        requestBody.add("vcity",regionText.getText().toString());
        requestBody.add("vcheckcode",codeEdit.getText().toString());
        requestBody.add("vcode",registCodeEdit.getText().toString());
        requestBody.add("user_id",UserInfo2.getInstance().getUesr_id());

        httpClient.HttpAsynPostRequest("https://api.example/index.php?g=vsd&m=user&a=register", requestBody, true,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {

            }

            @Override
            public void onSuccess(JSONObject result) {
                // Any successful reply leads to the login screen, whatever it contains; this form
                // is closed, so Back does not return to it.
                Intent intent=new Intent(context, WZLoginActivity.class);
                startActivity(intent);
                finish();

            }
        });

    }
}
