/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex, signature, region and
 * certification status, all read from the UserInfo2 singleton in onCreate. Each row either opens a
 * popup (avatar source, sex) or starts a child activity with a request code, and onActivityResult
 * routes each returned code to the matching update. Field edits set the on-screen text first, then
 * post the field with user_id to the user-info endpoint, and on success copy the value the server
 * echoes back into UserInfo2. The avatar runs as a chain: a camera shot or picked image, then a
 * system crop into App.cacheDir, then an upload whose returned URL becomes the avatar and
 * refreshes the RongIM user cache.
 */
package com.fenvitro.beework.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.genius.tools.FileUtils;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.mine.certification.CancelActivity;
import com.fenvitro.beework.mine.certification.FailureActivity;
import com.fenvitro.beework.mine.certification.ToCertificationActivity;
import com.fenvitro.beework.mine.certification.UploadActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.other.EditActivity;
import com.fenvitro.beework.other.ImagePreviewActivity;
import com.fenvitro.beework.region.SelectRegionActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;

/**
 * 个人信息
 */
public class PersonInfoActivity extends BaseActivity {

    /**
     * Title passed to setTitle in onCreate.
     */
    private static final String title = "个人信息";

    /**
     * Full-screen popup offering camera, picture or cancel for a new avatar; built in
     * initAvatarPopup.
     */
    private PopupWindow headerPopup;
    /**
     * Full-screen popup with two radio buttons for sex; built in initSexPopup.
     */
    private PopupWindow sexPopup;

    private LinearLayout avatarLayout;
    private LinearLayout nameLayout;
    private LinearLayout sexLayout;
    private LinearLayout signLayout;
    private LinearLayout regionLayout;
    private LinearLayout certificationLayout;

    private ImageView avatarImage;
    private TextView nameText;
    private TextView sexText;
    private TextView signText;
    private TextView regionText;
    private TextView authText;

    /**
     * Request codes for EditActivity (name, sign) and SelectRegionActivity; onActivityResult tells
     * results apart only by request code, so these must stay distinct from REQUEST_CROP and from
     * the literals 1212 and 1313 it also checks.
     */
    private final int nameRequestCode = 2;
    private final int signRequestCode = 3;
    private final int regionRequestCode = 4;

    /**
     * Server code of the last sex picked in the popup: "1" for 男 (male), "2" for 女 (female).
     */
    private String selectedSex;

    /**
     * Content view of headerPopup; it is also passed as the parent view when the popup is shown.
     */
    private View headerView;

    /**
     * URL opened by the avatar preview; set from UserInfo2 in onCreate and replaced after each
     * successful upload.
     */
    private String avatarUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);

        setTitle(title);
        isShowBack(true);
        // httpClient is an inherited field; it must be set before any listener or result handler
        // posts a request.
        httpClient = new HttpClient(this);
        initViews();

        // Each profile field is shown only when UserInfo2 holds a non-null value; otherwise the
        // layout's default text stays.
        if (UserInfo2.getInstance().getAvatar() != null) {
            avatarUrl = UserInfo2.getInstance().getAvatar();
            Glide.with(PersonInfoActivity.this).load(UserInfo2.getInstance().getAvatar()).into(avatarImage);
        }
        if (UserInfo2.getInstance().getUser_nicename() != null) {
            nameText.setText(UserInfo2.getInstance().getUser_nicename());
        }
        if (UserInfo2.getInstance().getSex() != null) {
            String sex = UserInfo2.getInstance().getSex();
            // Maps the stored code to a label: "1" shows 男, "2" shows 女, and any other value, e.g.
            // "0", is shown as it is.
            sexText.setText(sex.equals("1") ? "男" : sex.equals("2") ? "女" : sex);
        }
        if (UserInfo2.getInstance().getRegion() != null) {
            regionText.setText(UserInfo2.getInstance().getRegion());
        }
        if (UserInfo2.getInstance().getSign() != null) {
            signText.setText(UserInfo2.getInstance().getSign());
        }
    }

    private void initViews() {
        // Popups are built before the row listeners are set, so their content views exist when a
        // row is tapped.
        initAvatarPopup();
        initSexPopup();

        regionLayout = findViewById(R.id.activity_person_info_region);
        sexLayout = findViewById(R.id.activity_person_info_sex);
        nameLayout = findViewById(R.id.activity_person_info_name);
        signLayout = findViewById(R.id.activity_person_info_sign);
        avatarLayout = findViewById(R.id.activity_person_info_linear1);
        certificationLayout = findViewById(R.id.activity_person_info_certification);

        nameText = findViewById(R.id.activity_person_info_text1);
        sexText = findViewById(R.id.activity_person_info_text2);
        regionText = findViewById(R.id.activity_person_info_text3);
        signText = findViewById(R.id.activity_person_info_text4);
        authText = findViewById(R.id.activity_person_info_text5);

        avatarImage = findViewById(R.id.activity_person_info_imageview);

        // An auth value of "0" shows 未认证 (not certified) in red; any other value is shown verbatim
        // in the normal text colour, e.g. "1" displays "1".
        if(UserInfo2.getInstance().getAuthnum().equals("0")){
            authText.setText("未认证");
            authText.setTextColor(getResources().getColor(R.color.bg_red));
        }else{
            authText.setText(UserInfo2.getInstance().getAuthnum());
            authText.setTextColor(getResources().getColor(R.color.text_normal));
        }

        // Tapping the avatar image itself opens a preview of avatarUrl as a one-item list, passing
        // the same URL as the index extra.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonInfoActivity.this, ImagePreviewActivity.class);
                ArrayList<String> strings = new ArrayList<>();
                strings.add(avatarUrl);
                intent.putStringArrayListExtra("datas", strings);
                intent.putExtra("index", avatarUrl);
                startActivity(intent);
            }
        });

        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setStatusBarColor needs API 21, hence the version check; the bar turns grey
                // while the avatar popup is open, and both dismiss paths in initAvatarPopup set it
                // back to white.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = PersonInfoActivity.this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor("#999999"));
                }
                headerPopup.showAtLocation(headerView, Gravity.CENTER, 0, 0);
            }
        });

        regionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonInfoActivity.this, SelectRegionActivity.class);
                // The result is handled in onActivityResult under regionRequestCode, which reads
                // the choice from UserInfo2 rather than from the returned Intent.
                startActivityForResult(intent, regionRequestCode);
            }
        });

        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EditActivity gets the current text as "content" and a "type" of "single" here,
                // or "max" for the signature; onActivityResult reads the edited text from the
                // "result" extra.
                Intent intent = new Intent(PersonInfoActivity.this, EditActivity.class);
                intent.putExtra("content", nameText.getText().toString());
                intent.putExtra("type", "single");
                startActivityForResult(intent, nameRequestCode);
            }
        });

        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonInfoActivity.this, EditActivity.class);
                intent.putExtra("content", signText.getText().toString());
                intent.putExtra("type", "max");
                startActivityForResult(intent, signRequestCode);
            }
        });

        certificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a different screen depending on the server's current certification status
                // rather than a fixed page.
                checkAuthStatus();
            }
        });
    }

    /**
     * Tapping the popup background or the cancel item closes it and restores a white status bar,
     * while the camera and picture items hand off to the inherited takePhoto and pickImage, whose
     * results arrive in onActivityResult.
     */
    private void initAvatarPopup() {
        headerView = getLayoutInflater().inflate(R.layout.view_pop_select_header, null);
        headerPopup = new PopupWindow(headerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        headerPopup.setOutsideTouchable(true);

        LinearLayout linearLayout = headerView.findViewById(R.id.view_pop_select_header_linear);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerPopup.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = PersonInfoActivity.this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor("#ffffff"));
                }
            }
        });

        TextView cameraTextView = headerView.findViewById(R.id.view_pop_select_header_textView2);
        TextView pictureTextView = headerView.findViewById(R.id.view_pop_select_header_textView3);
        TextView cancelTextView = headerView.findViewById(R.id.view_pop_select_header_textView4);

        cameraTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh random name per shot, e.g. "<uuid>.jpg"; onActivityResult looks for this
                // name in App.cacheDir, so it must be set before takePhoto runs.
                photoName = UUID.randomUUID() + ".jpg";
                takePhoto(photoName);
            }
        });

        pictureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerPopup.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = PersonInfoActivity.this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor("#ffffff"));
                }
            }
        });
    }

    /**
     * Selecting a radio button closes the popup, shows the label at once and posts the code; the
     * label is not reverted if the request fails.
     */
    private void initSexPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_pop_sex, null);
        LinearLayout linearLayout = view.findViewById(R.id.view_pop_sex_linear);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexPopup.dismiss();
            }
        });
        RadioButton radio1 = view.findViewById(R.id.view_pop_sex_radio1);
        RadioButton radio2 = view.findViewById(R.id.view_pop_sex_radio2);
        radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the change to checked acts; an unchecked callback is ignored.
                if (isChecked) {
                    sexPopup.dismiss();
                    sexText.setText("男");
                    selectedSex = "1";
                    FormBody.Builder requestBody = new FormBody.Builder();
                    requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
                    requestBody.add("sex", selectedSex);
                    httpClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=user_info", requestBody, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                            // Stores the sex the server echoes back, not selectedSex.
                            UserInfo2.getInstance().setSex(result.getString("sex"));
                        }

                        @Override
                        public void onFailure(int code) {
                        }
                    });
                }
            }
        });
        radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sexPopup.dismiss();
                    sexText.setText("女");
                    selectedSex = "2";
                    FormBody.Builder requestBody = new FormBody.Builder();
                    requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
                    requestBody.add("sex", selectedSex);
                    httpClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=user_info", requestBody, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                            UserInfo2.getInstance().setSex(result.getString("sex"));
                        }

                        @Override
                        public void onFailure(int code) {
                        }
                    });
                }
            }
        });
        // Created after the listeners are attached; they only read sexPopup when clicked, by which
        // time it is set.
        sexPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sexPopup.setOutsideTouchable(true);
    }

    /**
     * Source image for cropping; only its file name is reused for the crop output in App.cacheDir.
     */
    private File photoFile;
    /**
     * Request code for the crop result; it must differ from the other codes checked in
     * onActivityResult.
     */
    private static final int REQUEST_CROP = 334;
    /**
     * Random file name for the camera capture, set by the camera item.
     */
    private String photoName;

    // 裁剪图片
    public void startPhotoZoom(Uri uri) {
        // Uses the system crop action with a 1:1 aspect ratio, writing a JPEG to App.cacheDir
        // under photoFile's name instead of returning bitmap data, so photoFile must be set first;
        // for a picked file named b.jpg the output is cacheDir/b.jpg.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(App.cacheDir + File.separator + photoFile.getName())));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the avatar popup whichever result arrives.
        if (headerPopup.isShowing()) headerPopup.dismiss();
        // This branch reads a content Uri from the returned Intent, resolves it to a real file
        // path for photoFile, then crops that Uri; with no data nothing happens.
        if (requestCode == 1212) {
            if (data != null) {
                Uri uri = data.getData();
                photoFile = new File(FileUtils.getRealFilePath(this, uri));
                startPhotoZoom(uri);
            }
        } else if (requestCode == 1313) {
            // Looks for the photoName file in the cache; when it is absent no crop starts.
            photoFile = new File(App.cacheDir, photoName);
            if (photoFile.exists()) {
                startPhotoZoom(Uri.fromFile(photoFile));
            }
        } else if (requestCode == REQUEST_CROP) {
            // Rebuilds the same path startPhotoZoom wrote to, e.g. cacheDir/<uuid>.jpg, so a
            // missing file means the crop produced nothing and a toast reports failure.
            final File file = new File(App.cacheDir + File.separator + photoFile.getName());
            if (file.exists()) {
                FormBody.Builder requestBody = new FormBody.Builder();
                requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
                requestBody.add("act","avatar");
                List<File> files = new ArrayList<>();
                files.add(file);
                httpClient.uploadFilesToQiniu(files, requestBody, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                        // The avatar is stored before the UI runnable runs, so the Glide load
                        // below reads the new URL.
                        UserInfo2.getInstance().setAvatar(result.getString("url"));
                        PersonInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a user_status of "1" shows the under-review toast; the
                                // image is reloaded either way and the local cropped file is
                                // deleted afterwards.
                                if(UserInfo2.getInstance().getUser_status().equals("1")){
                                    Toast.makeText(PersonInfoActivity.this, "头像上传成功，正在审核", Toast.LENGTH_SHORT).show();
                                }

                                Glide.with(PersonInfoActivity.this).load(UserInfo2.getInstance().getAvatar()).into(avatarImage);
                                file.delete();
                            }
                        });
                        // Refreshes the RongIM cached profile for this user and broadcasts
                        // UPDATE_GROUP_ACTION so receivers can pick up the new avatar.
                        UserInfo userInfo = new UserInfo(UserInfo2.getInstance().getUesr_id(), UserInfo2.getInstance().getUser_nicename(), Uri.parse(UserInfo2.getInstance().getAvatar()));
                        RongIM.getInstance().refreshUserInfoCache(userInfo);
                        Intent intent = new Intent();
                        intent.setAction(MessageConfig.getInstance().UPDATE_GROUP_ACTION);
                        sendBroadcast(intent);
                        // Keeps the preview URL in step with the upload.
                        avatarUrl = result.getString("url");
                    }

                    @Override
                    public void onFailure(int code) {
                    }
                });
            } else {
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == nameRequestCode) {
            // Only a non-empty "result" extra is accepted; an empty edit leaves the name unchanged
            // and sends nothing.
            if (data != null && !data.getExtras().getString("result").isEmpty()) {
                nameText.setText(data.getExtras().getString("result"));
                FormBody.Builder requestBody = new FormBody.Builder();
                requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
                requestBody.add("user_nicename", nameText.getText().toString());
                httpClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=user_info", requestBody, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                        PersonInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PersonInfoActivity.this, "名称修改成功，正在审核", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The stored nickname is the server's echo; RongIM gets a null portrait
                        // Uri when no avatar is stored.
                        UserInfo2.getInstance().setUser_nicename(result.getString("user_nicename"));
                        UserInfo userInfo = new UserInfo(UserInfo2.getInstance().getUesr_id(), UserInfo2.getInstance().getUser_nicename(),
                                UserInfo2.getInstance().getAvatar() == null ? null : Uri.parse(UserInfo2.getInstance().getAvatar()));
                        RongIM.getInstance().refreshUserInfoCache(userInfo);
                    }

                    @Override
                    public void onFailure(int code) {
                    }
                });
            }
        } else if (requestCode == signRequestCode) {
            // Same guard as the name branch: an empty result sends nothing.
            if (data != null && !data.getExtras().getString("result").isEmpty()) {
                signText.setText(data.getExtras().getString("result"));
                FormBody.Builder requestBody = new FormBody.Builder();
                requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
                requestBody.add("sign", (signText.getText().toString()));
                httpClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=user_info", requestBody, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                        // The signature path shows no toast, it only stores the echoed value.
                        UserInfo2.getInstance().setSign(result.getString("sign"));
                    }

                    @Override
                    public void onFailure(int code) {
                    }
                });
            }
        } else if (requestCode == regionRequestCode) {
            // Only result code 200 is handled; the selection itself is read from UserInfo2.
            if (resultCode == 200) {
                if (UserInfo2.getInstance().getSelectProvince() != null && UserInfo2.getInstance().getSelectCity() != null
                        && !TextUtils.isEmpty(UserInfo2.getInstance().getSelectProvince()) && !TextUtils.isEmpty(UserInfo2.getInstance().getSelectCity())) {
                    // Province and city are joined by one space, e.g. "Zhejiang" and "Hangzhou"
                    // give "Zhejiang Hangzhou", which is also the value posted as region.
                    regionText.setText(UserInfo2.getInstance().getSelectProvince() + " " + UserInfo2.getInstance().getSelectCity());
                    FormBody.Builder requestBody = new FormBody.Builder();
                    requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
                    requestBody.add("region", regionText.getText().toString());
                    httpClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=user_info", requestBody, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                            PersonInfoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PersonInfoActivity.this, "地区修改成功，正在审核", Toast.LENGTH_SHORT).show();
                                }
                            });
                            UserInfo2.getInstance().setRegion(result.getString("region"));
                        }

                        @Override
                        public void onFailure(int code) {
                        }
                    });
                } else if (UserInfo2.getInstance().getRegion() != null) {
                    // Without a fresh selection, the stored region is split on whitespace to
                    // refill the selected province and city: "Zhejiang Hangzhou" sets both, a
                    // single word sets only the province, and no request is sent.
                    String regionStr = UserInfo2.getInstance().getRegion();
                    String[] regions = regionStr.split("\\s+");
                    if (regions.length > 0) {
                        UserInfo2.getInstance().setSelectProvince(regions[0]);
                    }
                    if (regions.length > 1) {
                        UserInfo2.getInstance().setSelectCity(regions[1]);
                    }
                }
            }
        }
    }
    /**
     * 判断状态
     */
    private void checkAuthStatus() {
        // Posts user_id to the auth-status endpoint; a missing status or a failed request opens
        // nothing.
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Vsd&m=wxauth&a=get_auth_status", requestBody, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                if(result.getString("status")!=null){
                    // Status "3" opens FailureActivity, "2" CancelActivity and "0"
                    // ToCertificationActivity; any other non-null value, e.g. "1", opens
                    // UploadActivity.
                    if (result.getString("status").equals("3")) {
                        Intent intent = new Intent(context, FailureActivity.class);
                        startActivity(intent);
                    } else if (result.getString("status").equals("2")) {
                        Intent intent = new Intent(context, CancelActivity.class);
                        startActivity(intent);
                    } else if (result.getString("status").equals("0")) {
                        Intent intent = new Intent(context, ToCertificationActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, UploadActivity.class);
                        startActivity(intent);
                    }
                }

            }

            @Override
            public void onFailure(int code) {

            }
        });
    }
}
