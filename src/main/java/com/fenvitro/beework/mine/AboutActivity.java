/*
 * Shows the app version and two clause links, and runs an update check. Tapping the check row
 * posts the MD5 of the installed APK, and a non-empty download URL in the reply is stored in
 * versionInfo and signalled to updateHandler. The handler shows a dialog whose install button
 * downloads the file into App.cacheDir. Type "1" is installed as a whole APK; any other type is
 * merged as a patch with the installed APK into a new file. Both paths install only after
 * isSignedLikeInstalledApp matches the file to this app's package and signatures, and the handler
 * relies on versionInfo already being set.
 */
package com.fenvitro.beework.mine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.genius.smartappupdateslib.Md5Utils;
import com.genius.smartappupdateslib.PatchUtils;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.CommonDialog;
import com.fenvitro.beework.webview.WebviewActivity;

import java.io.File;
import java.util.Arrays;

import okhttp3.FormBody;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {
    private static final String TITLE = "关于";
    /**
     * Message code that updateHandler reacts to; any other what value is ignored.
     */
    private static final int UPDATE_WHAT = 0x292;
    private LinearLayout checkUpdateLayout;
    private TextView versionText;
    private TextView serviceClauseText;
    private TextView userClauseText;

    /**
     * Parsed reply of the last update check; written in the check callback and read by the handler
     * and the download callback, so it must be set before UPDATE_WHAT is sent.
     */
    private UpdateInfo versionInfo;
    private CommonDialog updateDialog;
    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's looper and the dialog is built there whichever thread delivers the HTTP reply.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_WHAT:
                        // The file name is taken from the last '/' of the URL onward, slash
                        // included; a URL ending in /v3.apk gives cacheDir + separator +
                        // "/v3.apk".
                        final String apkPath = App.cacheDir + File.separator + versionInfo.getUrl().substring(versionInfo.getUrl().lastIndexOf('/'));
                        // The update log uses "*_*" as its line marker, turned into newlines here;
                        // the dialog cannot be closed by tapping outside, only by its buttons.
                        updateDialog = new CommonDialog(context)
                                .setContent("发现新版本：" + versionInfo.getVersion() + "\n" + versionInfo.getUpdatelog().replace("*_*", "\n"))
                                .setDismissOutside(false)
                                .setButton1("取消", null, null)
                                .setButton2("现在安装", null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The download runs asynchronously and the dialog is
                                        // dismissed right after it starts, so the outcome is
                                        // handled only in these callbacks.
                                        httpClient.downloadFile(versionInfo.getUrl(), apkPath, new HttpClient.HttpCallback() {
                                            @Override
                                            public void onFailure(int errorCode) {

                                            }

                                            @Override
                                            public void onSuccess(JSONObject result) {
                                                // Type "1" means the download is a complete APK,
                                                // opened directly with an ACTION_VIEW intent and the
                                                // package-archive MIME type.
                                                if (versionInfo.getType().equals("1")) {
                                                    if (!isSignedLikeInstalledApp(apkPath)) {
                                                        return;
                                                    }
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                                                    startActivity(intent);
                                                } else {
                                                    // 差分包：与当前安装包合成新 apk 后安装
                                                    String newApkPath = App.cacheDir + File.separator + versionInfo.getVersion() + ".apk";
                                                    // Merges the downloaded patch at apkPath with the
                                                    // installed source APK into newApkPath, named after
                                                    // the new version; version 2.1.0 gives
                                                    // cacheDir/2.1.0.apk.
                                                    int ret = PatchUtils.getInstance().patch(com.genius.smartappupdateslib.ApkUtils.getSourceApkPath(context, App.easyDeviceInfo.getPackageName()), newApkPath, apkPath);
                                                    // Only a return of 0 counts as success, and the
                                                    // merged file must still pass the signature
                                                    // comparison; otherwise nothing is installed.
                                                    if (ret == 0 && isSignedLikeInstalledApp(newApkPath)) {
                                                        com.genius.smartappupdateslib.ApkUtils.installApk(AboutActivity.this.context, newApkPath);
                                                        Logger.d("合成成功");
                                                    }
                                                }
                                            }
                                        });
                                        updateDialog.dismiss();
                                    }
                                });
                        updateDialog.show();
                    break;
            }
        }
    };

    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name and an identical signature array; a parse failure or a missing installed
     * package yields false.
     */
    private boolean isSignedLikeInstalledApp(String apkFilePath) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so both the count and the order of
            // signatures must match.
            return installedInfo.packageName.equals(archiveInfo.packageName)
                    && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        isShowBack(true);
        setTitle(TITLE);
        initViews();
    }

    private void initViews() {
        // httpClient is inherited from BaseActivity and must exist before any click handler below
        // uses it.
        httpClient = new HttpClient(this);

        checkUpdateLayout = (LinearLayout) findViewById(R.id.activity_about_linear1);
        versionText = (TextView) findViewById(R.id.activity_about_version);
        versionText.setText(App.easyDeviceInfo.getAppVersion());
        checkUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hashes the installed source APK and sends only that MD5; the server reply alone
                // decides whether an update is offered.
                File file = new File(com.genius.smartappupdateslib.ApkUtils.getSourceApkPath(context, App.easyDeviceInfo.getPackageName()));
                FormBody.Builder params = new FormBody.Builder();
                params.add("md5", Md5Utils.getMd5ByFile(file));
                httpClient.HttpAsynPostRequest("http://app.example/index.php?g=user&m=public&a=check_update", params, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode) {

                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        // The reply is re-parsed into UpdateInfo; an empty or missing url means no
                        // update, any other value hands off to the handler.
                        versionInfo = JSONObject.parseObject(result.toJSONString(), UpdateInfo.class);
                        if (TextUtils.isEmpty(versionInfo.getUrl())) {
                            showToastMessage("当前已是最新版本");
                        } else {
                            updateHandler.sendEmptyMessage(UPDATE_WHAT);
                        }
                    }
                });
            }
        });

        serviceClauseText = (TextView) findViewById(R.id.activity_about_text1);
        serviceClauseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both clause rows open WebviewActivity with a fixed page address in the "url"
                // extra.
                Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
                intent.putExtra("url", "http://app.example/index.php?g=Notice&m=Clause&a=service_clause");
                startActivity(intent);
            }
        });

        userClauseText = (TextView) findViewById(R.id.activity_about_text2);
        userClauseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
                intent.putExtra("url", "http://app.example/index.php?g=Notice&m=Clause&a=user_clause");
                startActivity(intent);
            }
        });
    }
}
