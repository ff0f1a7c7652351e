/*
 * Certification-success page that shows the user's certification number and leads on to
 * TaskActivity. It first shows the number already held in UserInfo2, then requests it from the
 * server. When that request succeeds it tells the server the number has been shown, and on the
 * main thread updates both the text and the stored value if the response has one. Failures of both
 * requests are ignored, so the cached number stays on screen.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import okhttp3.FormBody;

/**
 * 认证成功页
 */

public class SuccessActivity extends BaseActivity {

    private static final String TITLE = "认证成功";
    private Button enterButton;
    private TextView numText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
        setTitle(TITLE);
        numText = (TextView) findViewById(R.id.num);
        enterButton = (Button) findViewById(R.id.btn_enter);
        // Shows the stored number at once so the page is not blank while the request runs.
        numText.setText(UserInfo2.getInstance().getAuthnum());
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TaskActivity.class);
                startActivity(intent);
	            // Finishing here means going back from TaskActivity does not return to this page.
	            finish();
            }
        });
        //加载认证码
        loadAuthNum();

    }

    /**
     * 标识已经显示了认证码页
     */
    private void markAuthShown() {
        FormBody.Builder fromBody = new FormBody.Builder();
        fromBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        fromBody.add("act", "success");
        // The request is sent only for its effect on the server; both callbacks are empty, so its
        // result is never checked.
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Vsd&m=wxauth&a=hasshow", fromBody, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {
            }

            @Override
            public void onSuccess(JSONObject result) {
            }
        });
    }

    /**
     * 加载认证码
     */
    private void loadAuthNum() {
        FormBody.Builder fromBody = new FormBody.Builder();
        fromBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Vsd&m=wxauth&a=get_num", fromBody, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {
            }

            @Override
            public void onSuccess(final JSONObject result) {
                // Called on every successful load, even when the response has no authnum.
                markAuthShown();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view and the stored value change only when the response carries
                        // authnum, so a missing field leaves the cached number in place.
                        if (result.getString("authnum") != null) {
                            //更新UI
                            numText.setText(result.getString("authnum"));
                            //更新用户信息
                            UserInfo2.getInstance().setAuthnum(result.getString("authnum"));
                        }
                    }
                });
            }
        });
    }
}
