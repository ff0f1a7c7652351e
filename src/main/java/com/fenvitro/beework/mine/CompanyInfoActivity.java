/*
 * Shows and edits the company's avatar, name and profile, seeded from the CompanyInfo singleton on
 * create. Name and profile are edited in EditActivity and come back through onActivityResult. It
 * posts each change with the user id and company id and stores the server's echoed value in
 * CompanyInfo. The avatar row opens a popup to take a photo or pick an image; the result under
 * request code 1212 or 1313 sets photoFile, which uploadAvatar sends with uploadFilesToQiniu
 * before storing the returned URL. Each successful save calls setResult(RESULT_SUCCESS) so the
 * launching activity gets that result code.
 */
package com.fenvitro.beework.mine;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.other.EditActivity;
import com.fenvitro.beework.util.RoundedCornersTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;

/**
 * 公司信息
 */
public class CompanyInfoActivity extends BaseActivity {
    private final String TITLE = "公司信息";
    /**
     * Result code reported to the launching activity after any successful save.
     */
    private final int RESULT_SUCCESS = 200;
    /**
     * Request codes for EditActivity; the returned Intent carries the edited text in its "result"
     * extra.
     */
    private final int REQUEST_NAME = 2;
    private final int REQUEST_PROFILE = 3;

    private TextView nameText;
    private TextView profileText;
    private LinearLayout avatarLayout;
    private LinearLayout nameLayout;
    private LinearLayout profileLayout;
    private ImageView avatarImage;

    /**
     * photoFile is the image to upload, shared by onActivityResult and uploadAvatar; photoName
     * keeps a file name between takePhoto and the 1313 result, which looks it up in App.cacheDir.
     */
    private File photoFile;
    private String photoName;
    private PopupWindow selectPopup;
    private View popupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_info);
        setTitle(TITLE);

        httpClient = new HttpClient(this);
        initViews();
        initPopup();

        // Each field is filled only when CompanyInfo holds a value; otherwise the layout's default
        // stays.
        if (CompanyInfo.getInstance().getAvatar() != null) {
            Glide.with(this).load(CompanyInfo.getInstance().getAvatar()).into(avatarImage);
        }
        if (CompanyInfo.getInstance().getName() != null) {
            nameText.setText(CompanyInfo.getInstance().getName());
        }
        if (CompanyInfo.getInstance().getProfile() != null) {
            profileText.setText(CompanyInfo.getInstance().getProfile());
        }
    }

    private void initViews() {
        nameText = (TextView) findViewById(R.id.activity_company_info_text1);
        profileText = (TextView) findViewById(R.id.activity_company_info_text2);
        avatarLayout = (LinearLayout) findViewById(R.id.activity_company_info_linear1);
        nameLayout = (LinearLayout) findViewById(R.id.activity_company_info_linear2);
        profileLayout = (LinearLayout) findViewById(R.id.activity_company_info_linear3);
        avatarImage = (ImageView) findViewById(R.id.activity_company_info_image);

        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CompanyInfoActivity.this, EditActivity.class);
                intent.putExtra("content", nameText.getText().toString());
                // Passes the current text to pre-fill the editor along with the type value
                // "single"; the edited value returns under REQUEST_NAME.
                intent.putExtra("type", "single");
                startActivityForResult(intent, REQUEST_NAME);
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CompanyInfoActivity.this, EditActivity.class);
                intent.putExtra("content", profileText.getText().toString());
                intent.putExtra("type", "max");
                startActivityForResult(intent, REQUEST_PROFILE);
            }
        });
    }

    private void initPopup() {
        popupView = getLayoutInflater().inflate(R.layout.view_pop_select_header, null);
        // The popup fills the screen, and its background container dismisses it on tap, acting as
        // the outside area.
        selectPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        selectPopup.setOutsideTouchable(true);
        LinearLayout blankLinear = (LinearLayout) popupView.findViewById(R.id.view_pop_select_header_linear);
        blankLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPopup.dismiss();
            }
        });
        TextView takePhotoText = (TextView) popupView.findViewById(R.id.view_pop_select_header_textView2);
        TextView pickImageText = (TextView) popupView.findViewById(R.id.view_pop_select_header_textView3);
        TextView cancelText = (TextView) popupView.findViewById(R.id.view_pop_select_header_textView4);
        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new random name per capture gives each photo its own file; it is kept in the
                // field because onActivityResult needs it to find the file.
                photoName = UUID.randomUUID() + ".jpg";
                takePhoto(photoName);
            }
        });
        pickImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPopup.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity closes the popup first, whatever the request code.
        if (selectPopup.isShowing()) {
            selectPopup.dismiss();
        }
        // For 1212 the chosen image arrives as a Uri in data, resolved to a file path and
        // previewed with rounded corners when the file exists.
        if (requestCode == 1212) {
            if (data != null) {
                Uri uri = data.getData();
                System.out.println("uri.getPath()-" + uri.getPath());
                photoFile = new File(FileUtils.getRealFilePath(this, uri));
                if (photoFile.exists()) {
                    Logger.d("file.getPath()=" + photoFile.getPath());
                    Glide.with(this).load(photoFile).transform(new RoundedCornersTransformation(this, 10)).into(avatarImage);
                }
            }

            // Upload depends only on photoFile being non-null; the existence check above gates
            // just the preview.
            if (photoFile != null) {
                uploadAvatar();
            } else {
                Toast.makeText(this, "选取照片失败。", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1313) {
            // For 1313 the image is expected in App.cacheDir under photoName; it is uploaded only
            // when that file exists.
            photoFile = new File(App.cacheDir, photoName);
            if (photoFile.exists()) {
                uploadAvatar();
            } else {
                Toast.makeText(this, "选取照片失败。", Toast.LENGTH_SHORT).show();
            }
        }

        // With no returned Intent both edit branches are skipped.
        if (data != null) {
            if (requestCode == REQUEST_NAME) {
                // A non-empty result is shown at once and posted; an empty one shows the grey
                // "未输入" placeholder and sends nothing.
                if (!data.getExtras().getString("result").isEmpty()) {
                    nameText.setText(data.getExtras().getString("result"));
                    FormBody.Builder params = new FormBody.Builder();
                    params.add("user_id", UserInfo2.getInstance().getUesr_id());
                    params.add("cid", UserInfo2.getInstance().getUser_company());
                    params.add("name", nameText.getText().toString());
                    // The name field of the server reply, not the local text, is what goes into
                    // CompanyInfo.
                    httpClient.HttpAsynPostRequest("http://app.example/index.php?g=company&m=company&a=company_change", params, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onFailure(int errorCode) {

                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            CompanyInfo.getInstance().setName(result.getString("name"));
                            setResult(RESULT_SUCCESS);
                        }
                    });
                } else {
                    nameText.setTextColor(Color.parseColor("#909090"));
                    nameText.setText("未输入");
                }
            }
            if (requestCode == REQUEST_PROFILE) {
                if (!data.getExtras().getString("result").isEmpty()) {
                    // Resets the colour from the placeholder grey before the real text is shown.
                    profileText.setTextColor(Color.parseColor("#646464"));
                    profileText.setText(data.getExtras().getString("result"));
                    FormBody.Builder params = new FormBody.Builder();
                    params.add("user_id", UserInfo2.getInstance().getUesr_id());
                    params.add("cid", UserInfo2.getInstance().getUser_company());
                    params.add("profile", profileText.getText().toString());
                    httpClient.HttpAsynPostRequest("http://app.example/index.php?g=company&m=company&a=company_change", params, true, new HttpClient.HttpCallback() {
                        @Override
                        public void onFailure(int errorCode) {

                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            CompanyInfo.getInstance().setProfile(result.getString("profile"));
                            setResult(RESULT_SUCCESS);
                        }
                    });
                } else {
                    profileText.setTextColor(Color.parseColor("#909090"));
                    profileText.setText("未输入");
                }
            }
        }
    }

    /**
     * Uploads photoFile with the user id and the act value "com_avatar"; the url in the reply
     * becomes the company avatar.
     */
    private void uploadAvatar() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("act", "com_avatar");
        List<File> list = new ArrayList<>();
        list.add(photoFile);
        httpClient.uploadFilesToQiniu(list, params, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onSuccess(JSONObject result) {
                CompanyInfo.getInstance().setAvatar(result.getString("url"));
                // Only files under App.cacheDir, such as the one found by photoName, are deleted
                // after upload; a picked file elsewhere is left in place.
                if (photoFile.getPath().startsWith(App.cacheDir)) photoFile.delete();
                // The avatar is reloaded on the main thread only when isover is "ok"; the result
                // code is set either way.
                if (result.getString("isover").equals("ok")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CompanyInfo.getInstance().getAvatar() != null) {
                                Glide.with(CompanyInfoActivity.this).load(CompanyInfo.getInstance().getAvatar()).into(avatarImage);
                            }
                        }
                    });
                }
                setResult(RESULT_SUCCESS);
            }
        });
    }
}
