/*
 * Collects a feedback report (title, fixed device model, content and a chosen occurrence
 * frequency), posts it to the server, and can upload a crash log afterwards. The submit click
 * checks the form and calls submitFeedback. When the post succeeds, the log checkbox decides
 * whether the screen closes at once or first runs uploadCrashLog. uploadCrashLog checks that the
 * log file exists and hands it to uploadLogFile, which on a background thread fetches an upload
 * name and token synchronously, then puts the file through App.uploadManager. The frequency field
 * is written by the click handler and read later by submitFeedback, so the two must run in that
 * order.
 */
package com.fenvitro.beework.mine;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.FolderUtils;
import com.genius.tools.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.CrashLogConfig;
import com.fenvitro.beework.views.Clear_EditText;

import java.io.File;

import okhttp3.FormBody;

public class FeedBackActivity extends BaseActivity {
    private final static String TITLE = "反馈";
    private AppCompatButton submitButton;
    private Clear_EditText titleEdit, modelEdit, contentEdit;
    /**
     * Text of the spinner entry picked at the last submit click; set in the click handler before
     * submitFeedback reads it into the times parameter.
     */
    private String frequency;
    private AppCompatSpinner frequencySpinner;
    private AppCompatCheckBox uploadLogCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        initViews();
        Logger.d("当前网络类型：" + App.easyDeviceInfo.getNetworkType());
    }

    private void initViews() {
        setTitle(TITLE);
        httpClient = new HttpClient(FeedBackActivity.this);
        titleEdit = (Clear_EditText) findViewById(R.id.activity_feed_back_edit1);
        modelEdit = (Clear_EditText) findViewById(R.id.activity_feed_back_edit2);
        contentEdit = (Clear_EditText) findViewById(R.id.activity_feed_back_edit3);
        uploadLogCheck = (AppCompatCheckBox) findViewById(R.id.activity_feed_back_check);
        submitButton = (AppCompatButton) findViewById(R.id.activity_feed_back_button);
        frequencySpinner = (AppCompatSpinner) findViewById(R.id.activity_feed_back_spinner);
        // The model field is filled from device brand plus model and then disabled, so the user
        // cannot edit it; it always contains at least the joining space, so it is never empty when
        // checked on submit.
        modelEdit.setText(Build.BRAND + " " + Build.MODEL);
        modelEdit.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the spinner's selected position to the same index in the
                // activity_feedback_arrays resource, so that array must line up with the spinner's
                // entries; e.g. position 2 yields the third array string.
                frequency = getResources().getStringArray(R.array.activity_feedback_arrays)[frequencySpinner.getSelectedItemPosition()];
                // Picking the prompt entry counts as no choice; title and model must also be
                // non-empty, while content may be left blank and is sent as is.
                if (frequency.equals("请选择")) {
                    Toast.makeText(FeedBackActivity.this, "请选择出现频率", Toast.LENGTH_SHORT).show();
                } else if (titleEdit.getText().toString().isEmpty() || modelEdit.getText().toString().isEmpty()) {
                    Toast.makeText(FeedBackActivity.this, "请将信息填写完整", Toast.LENGTH_SHORT).show();
                } else {
                    submitFeedback();
                }
            }
        });
    }

    /**
     * Sends the user id, the three text fields, app version, OS release and the chosen frequency
     * as form fields in one asynchronous post.
     */
    private void submitFeedback() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("title", titleEdit.getText().toString());
        params.add("model", modelEdit.getText().toString());
        params.add("content", contentEdit.getText().toString());
        params.add("app_version", App.easyDeviceInfo.getAppVersion());
        params.add("device_version", Build.VERSION.RELEASE);
        params.add("times", frequency);
        httpClient.HttpAsynPostRequest("http://api.service.example/index.php?g=message&m=log&a=add", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject dataJson) {
                // Whether the log is uploaded is read from the checkbox when the server answers,
                // not at click time.
                if (uploadLogCheck.isChecked()) {
                    uploadCrashLog();
                } else {
                    // The toast goes through runOnUiThread so it can be shown whichever thread the
                    // callback runs on; finish() then closes the screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                    finish();
                }
            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    private void uploadCrashLog() {
        // The path is the crash log directory plus file name from the CrashLogConfig singleton.
        final String filePath = CrashLogConfig.getInstance().FILE_PATH + CrashLogConfig.getInstance().FILE_NAME;
        final File file = new File(filePath);
        // Without a log file there is nothing to send, so the else branch reports success and
        // closes, just as when the box is unchecked.
        if (file.exists()) {
            Logger.d("日志文件大小" + FolderUtils.getFormatSize(file.length()));
            final FormBody.Builder params = new FormBody.Builder();
            params.add("user_id", UserInfo2.getInstance().getUesr_id());
            // The token request carries the user id and act=error_log.
            params.add("act", "error_log");
            uploadLogFile(file, params);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }
    }

    private void uploadLogFile(final File file, final FormBody.Builder params) {
        // Runs on a new thread because httpSynPostRequest blocks; a null reply means the token
        // request failed, so only a toast is shown and the activity stays open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = httpClient.httpSynPostRequest("http://api.service.example/index.php?g=upload&m=upload&a=qiniu_uptoken", params);
                if (jsonObject != null) {
                    // The reply's name field becomes the storage key and uptoken the upload
                    // credential passed to put.
                    final String key = jsonObject.getString("name");
                    String token = jsonObject.getString("uptoken");
                    App.uploadManager.put(file, key, token, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, org.json.JSONObject res) {
                            Logger.d(key + ",\r\n " + info + ",\r\n " + res);
                            // On success the file URL is built from the key and logged, the local
                            // log is deleted and the screen closes with no toast; on failure the
                            // file is kept, a toast is shown and the activity stays open.
                            if (info.isOK()) {
                                JSONObject data = new JSONObject();
                                data.put("url", "http://files.service.example/" + key);
                                data.put("isover", "no");
                                Logger.d("url = " + data.getString("url"));
                                file.delete();
                                finish();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(FeedBackActivity.this, "上传文件失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }, null);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedBackActivity.this, "请求服务器失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
