/*
 * Shows a task's description and sample images loaded from the server, lets the user choose one
 * screenshot, and submits it when the server allows uploading. onCreate reads the task ids from
 * the intent extras and starts requestTaskInfo before initViews. The reply is posted to
 * taskHandler, which runs on the main thread only after onCreate has returned, so the views and
 * the imageUrls list already exist. taskHandler stores the content, the image URLs and
 * allowUpload, then calls refreshContent to draw them. Submitting needs allowUpload and an
 * existing picked image, and a success closes the screen with result 200.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.DensityUtil;
import com.genius.tools.FileUtils;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 上传微信截图
 */
public class UploadWechatActivity extends BaseActivity {

    private static final String TITLE_UPLOAD_CERT = "上传认证";
    /**
     * Message code for the task-info reply; taskHandler ignores any other value.
     */
    private static final int MSG_TASK_INFO = 569;

    private File selectedImage; // 选择的图片

    private TextView contentText; // 显示任务详细内容
    private TextView exampleLink; // 查看示例教程链接
    private LinearLayout imageContainer;
    private ImageView addImageView; // 上传照片按钮
    private Button submitButton; // 提交按钮

    /**
     * Taken from the "tid" extra and sent with the task-info request; taskType comes from the "id"
     * extra and is sent as the upload's type.
     */
    private String taskId;
    private String taskType;

    private List<String> imageUrls;

    /**
     * Tracks which form a description longer than 50 characters is shown in; true means the full
     * text.
     */
    private boolean expanded; // 是否展开文字，默认情况下不是
    /**
     * Set only when the task info contains allow_up equal to "1"; until then submit clicks do
     * nothing.
     */
    private boolean allowUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_wechat);
        // Without extras no task info is requested, so the content stays empty and uploading stays
        // disabled.
        if (getIntent().getExtras() != null) {
            taskId = getIntent().getExtras().getString("tid");
            taskType = getIntent().getExtras().getString("id");
            requestTaskInfo();
        }
        initViews();
    }

    private void initViews() {
        setTitle(TITLE_UPLOAD_CERT);

        contentText = (TextView) findViewById(R.id.textView);
        exampleLink = (TextView) findViewById(R.id.text_example);
        addImageView = (ImageView) findViewById(R.id.image_add);
        submitButton = (Button) findViewById(R.id.btn_upload);
        imageContainer = (LinearLayout) findViewById(R.id.linear);

        exampleLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        exampleLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ExampleActivity.class);
                startActivity(intent);
            }
        });

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any condition is missing, the click does nothing and shows nothing; the
                // upload sends the picked image as its only file, with the user id, the
                // verify_sendtask action and the task type as form fields.
                if (allowUpload && selectedImage != null && selectedImage.exists()) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", UserInfo2.getInstance().getUesr_id());
                    builder.add("act", "verify_sendtask");
                    builder.add("type", taskType);
                    List<File> files = new ArrayList<>();
                    files.add(selectedImage);
                    httpClient.uploadFilesToQiniu(files, builder, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            showToastMessage("上传成功");
                            // Result code 200 tells the calling screen that the certification was
                            // uploaded before this one closes.
                            setResult(200);
                            finish();
                        }

                        @Override
                        public void onFailure(int code) {

                        }
                    });
                }
            }
        });

        imageUrls = new ArrayList<>();

        contentText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Descriptions of 50 characters or fewer have no toggle; an 80-character text, for
                // example, switches between its first 50 characters with a red expand marker and
                // all 80 characters with a red collapse marker.
                if (content.length() > 50) {
                    if (expanded) {
                        contentText.setText(
                                Html.fromHtml("  " + content.substring(0, 50)
                                        + "... <font color='red' size='24'>展开全文</font>"));
                        expanded = false;
                    } else {
                        contentText.setText(Html.fromHtml(
                                "  " + content + "  <font color='red' size='24'>收起全文</font>"));
                        expanded = true;
                    }
                }
            }
        });

        addImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    /**
     * Empty until the task info arrives, so the length checks never see null.
     */
    String content = "";

    private void refreshContent() {
        // Uses the same 50-character cut as the click handler and shows the collapsed form first,
        // which matches expanded starting as false.
        if (content.length() > 50) {
            contentText.setText(Html.fromHtml(content.substring(0, 50)
                    + "... <font color='red' size='24'>展开全文</font>"));
        } else {
            contentText.setText(content);
        }
        // Each URL becomes a 50 dp square thumbnail with 10 px margins added to the container;
        // earlier views are not removed, and the handler calls this once per task-info reply.
        for (int i = 0; i < imageUrls.size(); i++) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    DensityUtil.dip2px(context, 50.0F), DensityUtil.dip2px(context, 50.0F));
            lp.setMargins(10, 10, 10, 10);
            imageView.setLayoutParams(lp);
            Glide.with(context).load(imageUrls.get(i)).centerCrop().into(imageView);
            imageContainer.addView(imageView);
        }
    }

    private void requestTaskInfo() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        builder.add("tid", taskId);
        httpClient.HttpAsynPostRequest("http://api.taskhub.example/index.php?g=Onesend&m=user&a=taskinfo", builder, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // The reply is passed to taskHandler, so the views are changed by the main-thread
                // handler rather than inside the network callback.
                Message message = new Message();
                message.what = MSG_TASK_INFO;
                message.obj = result;
                taskHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    private Handler taskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TASK_INFO:
                    JSONObject info = (JSONObject) msg.obj;
                    // A missing content key keeps the earlier empty text, and a missing imgs key
                    // adds no images.
                    if (info.getString("content") != null) {
                        content = info.getString("content");
                    }
                    if (info.containsKey("imgs")) {
                        // The JSON array is written back to text and parsed again as a list of
                        // strings before it is added to imageUrls.
                        imageUrls.addAll(JSONArray.parseArray(info.getJSONArray("imgs").toJSONString(), String.class));
                    }
                    if (info.containsKey("allow_up")) {
                        // Any allow_up value other than "1" leaves the button in its layout state
                        // and uploading disabled.
                        if (info.getString("allow_up").equals("1")) {
                            allowUpload = true;
                            submitButton.setText("上传认证");
                            submitButton.setBackgroundResource(R.drawable.btn_selector_blue);
                        }
                    }

                    refreshContent();
                    break;

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A newly chosen picture replaces any earlier one, both in the preview on the add button
        // and as the file the submit button sends; a URI that resolves to no existing file only
        // shows a toast.
        if (requestCode == 1212 && data != null) {
            Uri uri = data.getData();
            File file = new File(FileUtils.getRealFilePath(this, uri));
            if (file.exists()) {
                Glide.with(context).load(file).centerCrop().into(addImageView);
                selectedImage = file;
            } else {
                showToastMessage("获取图片失败");
            }
        }
    }
}
