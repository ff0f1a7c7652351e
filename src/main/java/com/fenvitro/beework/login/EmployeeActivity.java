/*
 * Collects a new user's profile (avatar, nickname, sex and region), sends it to the backend and
 * then opens MainActivity. The avatar is taken with the camera or picked from the gallery through
 * photoPopup. It is then passed to the system crop screen and ends up in avatarFile, which the
 * submit button requires. Submit first uploads avatarFile, and only when the upload reports isover
 * as ok does submitProfile check the form and post it. The region label is refreshed in onResume
 * from the province and city that the region screen leaves in UserInfo2, and sex is set by the
 * radio buttons in sexPopup.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.region.SelectRegionActivity;
import com.fenvitro.beework.util.RoundedCornersTransformation;
import com.fenvitro.beework.views.Clear_EditText;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;

/**
 * 信息填写
 */
public class EmployeeActivity extends BaseActivity {
    // 标题
    private final String title = "个人资料";

    /**
     * Tapping it opens photoPopup; after a successful crop the cropped file is drawn here with
     * rounded corners.
     */
    private ImageView avatarView;
    private Clear_EditText nameEdit;
    private RelativeLayout sexLayout;
    private RelativeLayout regionLayout;
    private TextView sexText;
    private TextView regionText;
    private Button submitButton;
    /**
     * Built in initSexPopup; whether it is showing decides what a back press and the back key do.
     */
    private PopupWindow sexPopup;
    private PopupWindow photoPopup;

    /**
     * "1" for male, "2" for female, and null until a radio button is checked; submitProfile
     * refuses to post while it is null.
     */
    private String sex;
    private View headerView;
    /**
     * Current avatar source: first the picked or captured file, then replaced by the crop output
     * in App.cacheDir, or set to null when cropping leaves no file.
     */
    private File avatarFile;
    /**
     * UUID-based name for the camera output, made fresh on each take-photo tap and read back when
     * the camera result arrives.
     */
    private String photoFileName;


    // 图片裁剪的请求码
    private static final int cropRequestCode = 334;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee);
        setTitle(title);
        isShowBack(false);

        // httpClient is inherited from BaseActivity and must exist before any click handler below
        // fires.
        httpClient = new HttpClient(EmployeeActivity.this);

        nameEdit = (Clear_EditText) findViewById(R.id.activity_employee_edit1);
        sexLayout = (RelativeLayout) findViewById(R.id.activity_employee_rela1);
        regionLayout = (RelativeLayout) findViewById(R.id.activity_employee_rela2);
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sexPopup is created later in onCreate by initSexPopup, but a click can only
                // arrive after onCreate returns, so it is set by then.
                sexPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
            }
        });

        sexText = (TextView) findViewById(R.id.activity_employee_text1);
        regionText = (TextView) findViewById(R.id.activity_employee_text2);
        submitButton = (Button) findViewById(R.id.activity_employee_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar is mandatory: without an existing file the user only gets a toast and
                // nothing is sent.
                if (avatarFile != null && avatarFile.exists()) {
                    FormBody.Builder params = new FormBody.Builder();
                    params.add("user_id", UserInfo2.getInstance().getUesr_id());
                    params.add("act", "avatar");

                    List<File> files = new ArrayList<>();
                    files.add(avatarFile);

                    // The upload result drives the rest: the returned url becomes the user's
                    // avatar, and the profile form is posted only once the server reports isover
                    // as ok. A failure does nothing, leaving the screen as it was.
                    httpClient.uploadFilesToQiniu(files, params, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // 获取图片的七牛云地址
                            Logger.d("url = " + jsonObject.getString("url"));
                            UserInfo2.getInstance().setAvatar(jsonObject.getString("url"));

                            // The chat SDK's cached entry for this user is rebuilt with the new
                            // avatar Uri, so conversations pick up the new picture.
                            UserInfo userInfo = new UserInfo(UserInfo2.getInstance().getUesr_id(),
                                    UserInfo2.getInstance().getUser_nicename(),
                                    Uri.parse(UserInfo2.getInstance().getAvatar()));

                            RongIM.getInstance().refreshUserInfoCache(userInfo);

                            // 获取文件上传情况
                            if (jsonObject.getString("isover").equals("ok")) {
                                // submitProfile wraps its validation toast in runOnUiThread, so it
                                // can be called from this callback whatever thread it runs on.
                                submitProfile();
                            }
                        }

                        @Override
                        public void onFailure(int code) {

                        }
                    });
                } else {
                    Toast.makeText(EmployeeActivity.this, "请先选择头像", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The region screen is started without a result; its choice is read back from UserInfo2 in
        // onResume when this screen returns.
        regionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmployeeActivity.this, SelectRegionActivity.class);
                startActivity(intent);
            }
        });

        // Both popups must exist before the views that open them can be clicked.
        initSexPopup();
        initPhotoPopup();

        avatarView = (ImageView) findViewById(R.id.activity_employee_image);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Builds the full-screen sex chooser. A tap on the backdrop layout closes it, and checking
     * either radio button closes it, updates the label and records the code in sex.
     */
    private void initSexPopup() {
        // 选择性别弹出框
        View view = LayoutInflater.from(EmployeeActivity.this)
                .inflate(R.layout.view_pop_sex, null);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.view_pop_sex_linear);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sexPopup.dismiss();
            }
        });

        final RadioButton man = (RadioButton) view.findViewById(R.id.view_pop_sex_radio1);
        final RadioButton woman = (RadioButton) view.findViewById(R.id.view_pop_sex_radio2);
        man.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the transition to checked is acted on; the callback for becoming unchecked
                // is ignored.
                if (b) {
                    sexPopup.dismiss();
                    sexText.setText("性别：男");
                    sex = "1";
                }
            }
        });
        woman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    sexPopup.dismiss();
                    sexText.setText("性别：女");
                    sex = "2";
                }
            }
        });
        // MATCH_PARENT in both directions makes the popup cover the screen, so the backdrop layout
        // catches taps around the options.
        sexPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sexPopup.setOutsideTouchable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both parts must be set, otherwise the label keeps its previous text; province A and city
        // B show as "A B".
        if (UserInfo2.getInstance().getSelectProvince() != null && UserInfo2.getInstance().getSelectCity() != null) {
            regionText.setText(UserInfo2.getInstance().getSelectProvince() + " " + UserInfo2.getInstance().getSelectCity());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the sex chooser first and leaves the screen only when it is not showing;
        // photoPopup is not checked here.
        if (sexPopup.isShowing()) {
            sexPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the full-screen avatar chooser with camera, gallery and cancel entries; a tap on the
     * backdrop also dismisses it. After a camera or gallery choice the popup stays open and is
     * closed in onActivityResult.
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
                // A new name on every tap keeps an earlier capture in the cache from being picked
                // up again.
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

    /**
     * Checks the form and posts nickname, sex and region text. On success it replaces UserInfo2
     * from the response, deletes the local avatar file and opens MainActivity, finishing this
     * screen so back does not return here.
     */
    private void submitProfile() {
        // The region counts as unset while its label is empty or still shows the placeholder "地区".
        if (nameEdit.getText().toString().isEmpty() || regionText.getText().toString().isEmpty() || sex == null
                || regionText.getText().toString().equals("地区")) {
            // 信息未填写完整
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(EmployeeActivity.this, "请将信息填写完整。", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("user_nicename", nameEdit.getText().toString());
        params.add("sex", sex);
        // The region is sent as the displayed label, that is, province and city joined by one
        // space.
        params.add("region", regionText.getText().toString());

        httpClient.HttpAsynPostRequest("http://backend.example/index.php?g=user&m=center&a=user_info",
                params, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        UserInfo2.getInstance().setData(jsonObject);
                        if (avatarFile != null && avatarFile.exists()) {
                            // The avatar has already been uploaded, so the local file is removed
                            // once the profile is saved.
                            avatarFile.delete();
                        }
                        Intent intent = new Intent(EmployeeActivity.this,MainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(int code) {
                    }
                });
    }

    /**
     * 裁剪图片方法实现
     */
    public void startPhotoZoom(Uri uri) {
        // Sends uri to the system crop intent with a 1:1 aspect. It asks for a JPEG written to
        // App.cacheDir under avatarFile's name instead of returning the bitmap, so avatarFile must
        // be set before this call. Example: avatarFile IMG_1.jpg crops to cacheDir/IMG_1.jpg.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // With return-data false the bitmap is not placed in the result Intent; the crop branch of
        // onActivityResult reads the output file instead.
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(new File(App.cacheDir + File.separator + avatarFile.getName())));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, cropRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result closes the avatar chooser, which stayed open while the camera, gallery or
        // crop screen ran.
        if (photoPopup.isShowing()) {
            photoPopup.dismiss();
        }
        // For a picked image the Uri is resolved to a real file path, so that avatarFile gives the
        // crop output a name; the Uri itself then goes to cropping.
        if (requestCode == 1212) {
            // 从相册选择图片的回调
            if (data != null) {
                Uri uri = data.getData();
                System.out.println("uri.getPath()-" + uri.getPath());
                avatarFile = new File(FileUtils.getRealFilePath(EmployeeActivity.this, uri));
                startPhotoZoom(uri);
            }
        } else if (requestCode == 1313) {
            // 执行拍照的回调
            if (photoFileName != null) {
                // The capture is looked up under photoFileName in App.cacheDir and sent to
                // cropping only when that file exists.
                avatarFile = new File(App.cacheDir, photoFileName);
                if (avatarFile.exists()) {
                    startPhotoZoom(Uri.fromFile(avatarFile));
                }
            } else {
                Toast.makeText(this, "获取图片异常", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == cropRequestCode) {
            // The crop result is judged by whether the expected output file exists. If it does, it
            // becomes the avatar; otherwise avatarFile is cleared so submit will ask for a new
            // one.
            File file = new File(App.cacheDir + File.separator + avatarFile.getName());
            if (file.exists()) {
                avatarFile = file;

                Glide.with(this)
                        .load(avatarFile)
                        .transform(new RoundedCornersTransformation(this, 10))
                        .into(avatarView);
            } else {
                avatarFile = null;
                Toast.makeText(EmployeeActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the sex chooser is closed, the back key moves the whole task to the background
        // instead of finishing this screen; the event is still handed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && !sexPopup.isShowing()) {
            moveTaskToBack(true);
        }
        return super.onKeyDown(keyCode, event);
    }
}
