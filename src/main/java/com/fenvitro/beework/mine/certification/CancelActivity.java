/*
 * Shows when the user submitted certification and lets them either keep waiting or cancel and
 * certify again. On creation it requests the submit time, which fills the message text when it
 * returns. The underlined link opens a confirm dialog whose second button sends the cancel
 * request. After a successful cancel the page closes, first opening ToCertificationActivity only
 * when it was started without extras. Failures of both requests are ignored, so the page simply
 * stays as it is.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.CommonDialog;

import okhttp3.FormBody;

/**
 * 取消审核页
 */

public class CancelActivity extends BaseActivity {

    private static final String TITLE = "取消审核";
    private TextView reauthLink;
    private Button continueButton;
    private CommonDialog confirmDialog;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel);
        setTitle(TITLE);
        reauthLink = (TextView) findViewById(R.id.textView);
        //给字体加下划线
        reauthLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The dialog is built once and reused; each click on the link sets its content and buttons
        // again before showing it.
        confirmDialog = new CommonDialog(context);
        //重新认证
        reauthLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside does not close the dialog, so the user must pick one of the two
                // buttons.
                confirmDialog.setContent("取消认证后，您将重新认证？")
                        .setDismissOutside(false)
                        .setButton1("不取消", null, null)
                        .setButton2("重新认证", "#f0932b", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The dialog is closed before the request starts, because the
                                // async callback may finish the page later.
                                confirmDialog.dismiss();
                                requestCancelAuth();
                            }
                        })
                        .show();
            }
        });
        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing to wait only closes this page and sends no request.
                finish();
            }
        });
        messageText = (TextView) findViewById(R.id.textview_message);
        //加载用户在什么时候提交了审核
        loadSubmitTime();
    }

    /**
     * 取消审核
     */
    private void requestCancelAuth() {
        FormBody.Builder fromBody = new FormBody.Builder();
        fromBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Vsd&m=wxauth&a=cancel_auth", fromBody, true, new HttpClient.HttpCallback() {

            @Override
            public void onFailure(int status) {
            }

            @Override
            public void onSuccess(JSONObject result) {
                // A caller that passed extras gets control back; otherwise the user goes straight
                // to ToCertificationActivity so they can certify again.
                if (getIntent().getExtras() != null) {
                    finish();
                } else {
                    Intent intent = new Intent(context, ToCertificationActivity.class);
                    startActivity(intent);
	                finish();
                }
            }
        });
    }

	/**
	 * 加载用户在什么时候提交的审核
	 */
    private void loadSubmitTime() {
        FormBody.Builder fromBody = new FormBody.Builder();
        fromBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Vsd&m=wxauth&a=get_time", fromBody, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {
            }

            @Override
            public void onSuccess(final JSONObject result) {
                // The result is read inside runOnUiThread so the TextView is changed on the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without a datetime in the response the message keeps its layout text.
                        if (result.getString("datetime") != null) {
                            messageText.setText("您于" + result.getString("datetime") + "提交了审核，您可以选择：");
                        }
                    }
                });
            }
        });
    }
}
