/*
 * Shows a creation-success screen whose text includes the company ID from CompanyInfo. One button
 * goes to StartActivity and closes this screen; the other opens a share panel. Share outcomes
 * arrive through shareListener, and onActivityResult forwards every result to UMShareAPI so the
 * share SDK can deliver them.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.Log;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.CompanyInfo;
import com.fenvitro.beework.main.BaseActivity;

public class RegistFinishActivity extends BaseActivity {
    private Button finishButton, shareButton;
    private TextView resultText;

    private static final String titleCreateSuccess = "创建成功";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_finish);
        setTitle(titleCreateSuccess);
        isShowBack(false);

        finishButton = (Button) findViewById(R.id.activity_regist_finish_btn1);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(RegistFinishActivity.this,
                        StartActivity.class);
                startActivity(intent);
                finish();
            }
        });

        shareButton = (Button) findViewById(R.id.activity_regist_finish_btn2);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a share board with fixed text, limited to Sina, QQ, WeChat and SMS, and
                // reports each outcome to shareListener.
                new ShareAction(RegistFinishActivity.this)
                        .withText("hello")
                        .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SMS)
                        .setCallback(shareListener).open();
            }
        });

        resultText = (TextView) findViewById(R.id.activity_regist_finish_text);
        resultText.setText("恭喜您创建成功！企业ID为"
                + CompanyInfo.getInstance().getCid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every activity result to UMShareAPI. Platforms that return through an activity
        // result need this so the SDK can finish the round-trip and call shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each callback shows a toast with the platform name and the outcome. Errors also append the
     * throwable's message.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

            Toast.makeText(RegistFinishActivity.this, platform + " 分享成功啦",
                    Toast.LENGTH_SHORT).show();
            Log.d("plat", "platform" + platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(RegistFinishActivity.this,
                    platform + " 分享失败啦" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(RegistFinishActivity.this, platform + " 分享取消了",
                    Toast.LENGTH_SHORT).show();
        }
    };
}
