/*
 * Screen that shows the user's QR code for taking apprentices. On start it stretches the container
 * to the full screen height and asks the server for the code's image URL. The network callbacks do
 * no UI work themselves. They post a message to a Handler, which hides the progress bar and then
 * either loads the image with Glide or, for error type 2, shows a no-permission dialog that closes
 * the screen.
 */
package com.fenvitro.beework.wsd.wz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.CommonDialog;

import okhttp3.FormBody;

/**
 * 我要收徒
 */

public class WZDiscipleActivity  extends BaseActivity
{
    private final static String TITLE_TEXT = "我要收徒";
    /**
     * These two codes only tell the Handler's cases apart; their values carry no other meaning.
     */
    private final static int MSG_SHOW_QR_CODE = 0x241;
    private final static int MSG_NO_PERMISSION = 0x93;

    private ImageView qrCodeView;
    private LinearLayout container;
    private ProgressBar progressBar;

    /**
     * Written in the network callback and read in the Handler. It stays null if the response has
     * no "qcurl".
     */
    private String qrCodeUrl;
    private CommonDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzdisciple);
        setTitle(TITLE_TEXT);
        initViews();
    }

    private void initViews()
    {
        qrCodeView = (ImageView) findViewById(R.id.activity_wzdisciple_qr_code);
        container = (LinearLayout) findViewById(R.id.activity_wzdisciple_linear);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // Height is the device's full screen height as reported by `App.easyDeviceInfo`, with
        // width matching the parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, App.easyDeviceInfo.getScreenHeight());
        container.setLayoutParams(params);

        loadQrCode();
    }

    private void loadQrCode()
    {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vid", UserInfo2.getInstance().getVid());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://backend.example/index.php?g=vsd&m=user&a=get_qc", builder, false, new HttpClient.HttpCallback()
        {
            @Override
            public void onFailure(int errorType)
            {
                // Only error type 2 is handled. Any other failure posts nothing, so the progress
                // bar stays visible.
                if (errorType == 2) {   //若没有权限操作
                        handler.sendEmptyMessage(MSG_NO_PERMISSION);
                }
            }

            @Override
            public void onSuccess(JSONObject obj)
            {
                if (obj.getString("qcurl") != null) {
                    qrCodeUrl = obj.getString("qcurl");
                }
                // Posted even when "qcurl" was absent, in which case Glide is given the previous
                // or null URL.
                handler.sendEmptyMessage(MSG_SHOW_QR_CODE);
            }
        });
    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity. That
     * lets the callbacks hand work to it safely.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch, so the spinner disappears for both the image and the
            // no-permission case.
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_SHOW_QR_CODE:
                    Glide.with(context).load(qrCodeUrl).into(qrCodeView);
                    break;
                case MSG_NO_PERMISSION:          //没有权限进行收徒
                    dialog = new CommonDialog(context);
                    dialog.setContent("您还没有权限收徒")
                            .setDismissOutside(false)
                            .setButton2("确定", "#fd6900", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    dialog.dismiss();
                                    // Dismissing first and then finishing closes the dialog and
                                    // leaves the screen in one tap.
                                    finish();
                                }
                            })
                            .show();
                    break;
            }
        }
    };




    }
