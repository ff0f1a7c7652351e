/*
 * Lets a user create a company by choosing a company avatar and entering a company name and a real
 * name. The avatar is taken with the camera or picked from the gallery through photoPopup and kept
 * in avatarFile, then shown without cropping. Submit uploads that file first, and once the upload
 * reports isover as ok, createCompany checks both fields and posts them. On success the returned
 * company fields go into CompanyInfo, RegistFinishActivity opens and AppManager closes the other
 * activities.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.CompanyInfo;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.RoundedCornersTransformation;
import com.fenvitro.beework.views.Clear_EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;

/**
 * 企业信息录入
 */
public class EnterpriseInfoActivity extends BaseActivity {
    // 标题
    private static final String TITLE = "企业资料";

    private ImageView avatarView;
    private Clear_EditText nameEdit;
    private Clear_EditText truenameEdit;
    private Button submitButton;
    /**
     * Full-screen avatar chooser, created at the start of onCreate before the avatar view that
     * opens it gets its listener.
     */
    private PopupWindow photoPopup;

    // 添加图片部分
    private File avatarFile;
    /**
     * UUID-based name chosen on each camera tap and used afterwards to find the capture in
     * App.cacheDir.
     */
    private String photoFileName;
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_info);
        setTitle(TITLE);

        initPhotoPopup();

        httpClient = new HttpClient(EnterpriseInfoActivity.this);

        nameEdit = (Clear_EditText) findViewById(R.id.activity_enterprise_info_edit1);
        truenameEdit = (Clear_EditText) findViewById(R.id.activity_enterprise_info_edit2);
        submitButton = (Button) findViewById(R.id.activity_enterprise_info_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar is required; with no file chosen only a toast is shown and nothing is
                // uploaded.
                if (avatarFile == null) {
                    Toast.makeText(EnterpriseInfoActivity.this, "请选择公司头像", Toast.LENGTH_SHORT).show();
                } else {
                    FormBody.Builder params = new FormBody.Builder();
                    params.add("user_id", UserInfo2.getInstance().getUesr_id());
                    params.add("act", "com_avatar_create");

                    List<File> files = new ArrayList<>();
                    files.add(avatarFile);

                    // The returned url is stored as the company avatar before isover is checked,
                    // and createCompany runs only when isover is ok. A failure does nothing.
                    httpClient.uploadFilesToQiniu(files, params, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // 添加公司头像路径
                            CompanyInfo.getInstance().setAvatar(jsonObject.getString("url"));
                            // 获取文件上传情况
                            if (jsonObject.getString("isover").equals("ok")) {
                                createCompany();
                            }
                        }

                        @Override
                        public void onFailure(int code) {

                        }
                    });
                }
            }
        });

        avatarView = (ImageView) findViewById(R.id.activity_enterprise_info_image);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Requires both text fields. It posts them with the user id and copies cid, name and truename
     * from the response into CompanyInfo before moving on to the finish screen.
     */
    private void createCompany() {
        if (nameEdit.getText().toString().isEmpty() || truenameEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, "请将信息填写完整。", Toast.LENGTH_SHORT).show();
            return;
        }

        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("name", nameEdit.getText().toString());
        params.add("truename", truenameEdit.getText().toString());
        httpClient.HttpAsynPostRequest("http://backend.example/index.php?g=company&m=company&a=create",
                params, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        CompanyInfo.getInstance().setCid(jsonObject.getString("cid"));
                        CompanyInfo.getInstance().setName(jsonObject.getString("name"));
                        CompanyInfo.getInstance().setTruename(jsonObject.getString("truename"));

                        Intent intent = new Intent(EnterpriseInfoActivity.this, RegistFinishActivity.class);
                        startActivity(intent);
                        // Called after the finish screen is started; which activities
                        // closeOtherActivity closes is defined in AppManager.
                        AppManager.getInstance().closeOtherActivity();
                    }

                    @Override
                    public void onFailure(int code) {

                    }
                });
    }

    /**
     * Builds the full-screen avatar chooser with camera, gallery and cancel entries, and a
     * backdrop tap that dismisses it. After a camera or gallery choice it stays open until
     * onActivityResult closes it.
     */
    private void initPhotoPopup() {
        headerView = getLayoutInflater().inflate(R.layout.view_pop_select_header, null);
        photoPopup = new PopupWindow(headerView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        photoPopup.setOutsideTouchable(true);

        LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.view_pop_select_header_linear);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoPopup.dismiss();
            }
        });
        TextView takePhoto = (TextView) headerView.findViewById(R.id.view_pop_select_header_textView2);
        TextView choosePhoto = (TextView) headerView.findViewById(R.id.view_pop_select_header_textView3);
        TextView photoCancel = (TextView) headerView.findViewById(R.id.view_pop_select_header_textView4);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh name on each tap, so each capture gets its own file in the cache.
                photoFileName = UUID.randomUUID() + ".jpg";
                takePhoto(photoFileName);
            }
        });
        choosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
        photoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoPopup.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result closes the chooser that stayed open during capture or picking.
        if (photoPopup.isShowing()) {
            photoPopup.dismiss();
        }
        // For a picked image the Uri is resolved to a real file path, and the image is shown if
        // that file exists; this screen has no crop step.
        if (requestCode == 1212) {
            // 从相册选择图片的回调
            if (data != null) {
                Uri uri = data.getData();
                System.out.println("uri.getPath()-" + uri.getPath());
                avatarFile = new File(FileUtils.getRealFilePath(EnterpriseInfoActivity.this, uri));
                if (avatarFile.exists()) {
                    Logger.d("file.getPath()=" + avatarFile.getPath());
                    Glide.with(this)
                            .load(avatarFile)
                            .transform(new RoundedCornersTransformation(this, 10))
                            .into(avatarView);
                }
            }
        } else if (requestCode == 1313 && resultCode == RESULT_OK) {
            // 执行拍照的回调
            File photo = new File(App.cacheDir, photoFileName);
            // The capture is used only with RESULT_OK and an existing file under photoFileName;
            // otherwise avatarFile keeps its earlier value.
            if (photo.exists()) {
                avatarFile = photo;
                Glide.with(this)
                        .load(avatarFile)
                        .transform(new RoundedCornersTransformation(this, 10))
                        .into(avatarView);
            }
        }
    }

}
