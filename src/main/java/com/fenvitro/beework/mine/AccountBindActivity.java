/*
 * Shows the logged-in account name and whether it is bound to WEIXIN, and lets an unbound user
 * bind it. Tapping the bind row starts WEIXIN OAuth through UMShareAPI. On completion the returned
 * openid is posted with the user id, and a successful reply marks the shared UserInfo2 singleton
 * as bound and updates the label. The status string "1" is the only value read as bound, both for
 * the label and for refusing a second bind.
 */
package com.fenvitro.beework.mine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import java.util.Map;

import okhttp3.FormBody;

/**
 * 账号安全
 */
public class AccountBindActivity extends BaseActivity {
    private final static String TITLE = "账号安全";

    private TextView userLoginText;
    private TextView bindStatusText;
    private LinearLayout bindLayout;
    /**
     * Held so the anonymous click listener can hand the activity to UMShareAPI.get.
     */
    private Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind);
        setTitle(TITLE);
        initViews();
    }

    private void initViews() {
        httpClient = new HttpClient(this);
        activityContext = this;

        bindLayout = (LinearLayout) findViewById(R.id.activity_account_bind_linear2);
        userLoginText = (TextView) findViewById(R.id.activity_account_bind_text1);
        bindStatusText = (TextView) findViewById(R.id.activity_account_bind_text2);

        userLoginText.setText(UserInfo2.getInstance().getUser_login());
        // Any value other than "1" shows as unbound.
        if (UserInfo2.getInstance().getOpen_status().equals("1")) {
            bindStatusText.setText("已绑定");
        } else {
            bindStatusText.setText("未绑定");
        }

        bindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read again at click time, so a bind completed earlier on this
                // screen blocks a second OAuth attempt.
                if (!UserInfo2.getInstance().getOpen_status().equals("1")) {
                    UMShareAPI.get(activityContext).doOauthVerify(AccountBindActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                            Logger.d(map.get("openid"));
                            // Only the openid from the OAuth result map is sent on; the error and
                            // cancel callbacks just log and leave the state unchanged.
                            bindWeixin(map.get("openid"));
                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                            Logger.d("认证失败……");
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media, int i) {
                            Logger.d("认证取消……");
                        }
                    });
                } else {
                    Toast.makeText(AccountBindActivity.this, "账号已绑定", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void bindWeixin(String id) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("openid", id);
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=User&m=center&a=wxbinding", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(JSONObject result) {
                // The singleton is updated before the label, so other screens reading UserInfo2
                // see the account as bound.
                UserInfo2.getInstance().setOpen_status("1");
                // runOnUiThread makes the label change run on the main thread regardless of which
                // thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindStatusText.setText("已绑定");
                    }
                });
            }
        });
    }
}
