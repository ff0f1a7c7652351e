/*
 * Lets the user pick a video, compresses it with FFmpeg into the app cache directory, then fetches
 * an upload token from the server and uploads the compressed file with the Qiniu SDK, showing byte
 * progress along the way. onCreate starts loading the FFmpeg binary in the background, and
 * onActivityResult refuses to compress until that load has set binaryLoaded. The work then runs
 * buildCompressCommand, then compressVideo, then uploadVideo from the compression success
 * callback, passing data through the shared compressedFile and ffmpegCommand fields. The uploaded
 * flag gates the confirm button, which leads on to CancelActivity only after an upload has
 * completed.
 */
package com.fenvitro.beework.mine.certification;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.FileHelper;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.CommonDialog;

import java.io.File;

import okhttp3.FormBody;

/**
 * 上传认证
 */
public class UploadActivity extends BaseActivity {

    /**
     * Request code for the video picker; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int REQUEST_VIDEO = 694; // 请求视频
    /**
     * Message code for upload progress; progressHandler only reacts to this value.
     */
    private static final int PROGRESS_MSG = 791; // 进度消息

    private static final String UPLOAD_TITLE = "上传";

    /**
     * Target of the compression and source of the upload; progressHandler also reads its length to
     * turn a progress fraction into byte counts, so it must be set before any upload starts.
     */
    private File compressedFile; // 压缩过的文件

    private ImageView coverView; // 视频封面
    private ProgressBar progressBar; // 进度条
    private TextView progressText;
    private Button confirmButton; // 确定按钮 - 上传文件并且完成
    private ProgressDialog progressDialog;

    private String[] ffmpegCommand;
    /**
     * Set only from the FFmpeg load callbacks; it stays false if loading fails or the device is
     * unsupported, and that blocks compression.
     */
    private boolean binaryLoaded;
    /**
     * False while an upload is pending or running, true once the storage service reports success;
     * the confirm button does nothing while it is false.
     */
    private boolean uploaded;

    private CommonDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        setTitle(UPLOAD_TITLE);

        // When the user already has a non-zero certification count, a dialog shows that count and
        // says uploading another video can update it.
        if (!UserInfo2.getInstance().getAuthnum().equals("0")) {
            dialog = new CommonDialog(this)
                    .setContent("您当前的认证人数为" + UserInfo2.getInstance().getAuthnum() + "人，继续上传视频可更新人数")
                    .setButton2("是", "#d91e17", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            dialog.show();
        }

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a successful upload are ignored; afterwards a dialog that cannot
                // be closed by touching outside it says the result arrives within 24 hours.
                if (uploaded) {
                    dialog = new CommonDialog(context);
                    dialog.setContent("您的人数认证已提交，24小时内将收到结果，请留意您的app提示")
                            .setDismissOutside(false)
                            .setButton1("知道了", null, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // 跳转到取消页面
                                    Intent intent = new Intent(context, CancelActivity.class);
                                    // The isFirst flag is passed on unchanged when this screen was
                                    // started with extras.
                                    if (getIntent().getExtras() != null) {
                                        intent.putExtra("isFirst", getIntent().getExtras().getBoolean("isFirst"));
                                    }
                                    startActivity(intent);
                                    // Finishes ToCertificationActivity through AppManager and then
                                    // this activity, leaving CancelActivity as the screen the user
                                    // continues from.
                                    AppManager.getInstance().finishActivity(ToCertificationActivity.class);
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
        coverView = (ImageView) findViewById(R.id.imageView);
        coverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseVideo();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("压缩中，可能需要1~3分钟的时间...");
        // Not cancelable, so the user cannot dismiss it while FFmpeg is still writing the
        // compressed file.
        progressDialog.setCancelable(false);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Progress runs from 0 to 100, matching the fraction times 100 conversion in
        // progressHandler.
        progressBar.setMax(100);
        progressText = (TextView) findViewById(R.id.text_progress);

        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            // Loading is asynchronous and binaryLoaded only becomes true in onSuccess, so a video
            // chosen before loading finishes is rejected with a toast; on an unsupported device
            // the flag keeps its default false.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    binaryLoaded = false;
                }

                @Override
                public void onSuccess() {
                    binaryLoaded = true;
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            // 设备不支持
        }
    }

    /**
     * 选择并且上传视频
     */
    protected void chooseVideo() {
        // Without write permission the picker is never opened and the user is told to enable
        // storage permission in settings.
        if (checkWritePermission()) {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_VIDEO);
        } else {
            showToastMessage("请到设置中打开存储权限");
        }
    }

    /**
     * 构建ffmpeg的压缩命令
     */
    private void buildCompressCommand(String src, String target) {
        // -y lets FFmpeg overwrite an existing target, which matters because the target reuses the
        // source file name inside the cache directory. The video is re-encoded with libx264 at the
        // ultrafast preset and CRF 24, scaled to 640x352 at 29.97 fps with a 9:16 display aspect.
        // Audio becomes 96 kbit/s stereo AAC at 44.1 kHz, and -strict -2 allows the built-in AAC
        // encoder.
        ffmpegCommand = new String[]{"-y", "-i", src, "-threads", "4", "-strict", "-2", "-vcodec", "libx264", "-preset", "ultrafast", "-crf", "24",
                "-acodec", "aac", "-ar", "44100", "-ac", "2", "-b:a", "96k", "-s", "640x352", "-aspect", "9:16", "-r", "29.97", target};
    }

    /**
     * ffmpeg压缩
     *
     * @param command 压缩命令
     */
    private void compressVideo(String[] command) {
        // Runs the array stored in ffmpegCommand, so buildCompressCommand must run first; the
        // dialog stays up until the success or failure callback hides it.
        progressDialog.show();
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.execute(ffmpegCommand, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                    Logger.d("正在压缩中" + message);
                }

                @Override
                public void onFailure(String message) {
                    Logger.d("压缩失败：" + message);
                    showToastMessage("压缩失败,请重试");
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(String message) {
                    Logger.d(message);
                    Toast.makeText(getApplicationContext(), "压缩成功", Toast.LENGTH_SHORT).show();
                    progressDialog.hide();
                    // The upload starts only from here, so a failed compression never reaches the
                    // network.
                    uploadVideo();
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // 命令执行中
        }
    }

    /**
     * 上传视频
     */
    private void uploadVideo() {
        // Resetting the flag and greying the button disables confirmation for the whole upload,
        // including a retry after an earlier success.
        uploaded = false;
        confirmButton.setBackgroundResource(R.drawable.bg_shape_grey);
        // The token request is synchronous, so it runs on a separate thread instead of blocking
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("user_id", UserInfo2.getInstance().getUesr_id());
                builder.add("act", "authfile");
                // The reply supplies both the upload token ("uptoken") and the object key ("name")
                // that the file is stored under; a null reply means the request failed, and only a
                // toast is shown.
                JSONObject response = httpClient.httpSynPostRequest("http://api.taskhub.example/index.php?g=upload&m=upload&a=qiniu_uptoken", builder);
                if (response != null) {
                    String uptoken = response.getString("uptoken");
                    String key = response.getString("name");
                    App.uploadManager.put(compressedFile, key, uptoken, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                                    Logger.d(key + ",\r\n " + info + ",\r\n " + response);
                                    // Only a successful result sets uploaded and turns the button
                                    // blue; on failure uploaded stays false, so the user must pick
                                    // and compress a video again to retry.
                                    if (info.isOK()) {
                                        Logger.d("url = http://media.taskhub.example/" + key);
                                        uploaded = true;
                                        confirmButton.setBackgroundResource(R.drawable.btn_selector_blue);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "上传文件失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }, new UploadOptions(null, null, false,
                                    new UpProgressHandler() {
                                        @Override
                                        public void progress(String key, double percent) {
                                            Logger.d("上传进度：" + percent);
                                            // Progress arrives as a fraction from 0 to 1 and is
                                            // handed to progressHandler as a message, so the bar
                                            // and text are updated by that handler and not inside
                                            // the upload callback.
                                            Message message = new Message();
                                            message.what = PROGRESS_MSG;
                                            message.obj = percent;
                                            progressHandler.sendMessage(message);
                                        }
                                    }, null)
                    );
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "请求服务器失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; a cancelled picker normally returns no data, and the null
        // test skips it.
        if (requestCode == REQUEST_VIDEO && data != null) {
            Uri uri = data.getData();
            System.out.println("uri.getPath()-" + uri);
            // FileHelper.getPath turns the content URI into a file path; if no file exists there,
            // the case is only logged.
            File origin = new File(FileHelper.getPath(context, uri));
            if (origin.exists()) {
                if (binaryLoaded) {
                    // 显示封面照片
                    Glide.with(context)
                            .load(FileUtils.getVideoThumb(origin))
                            .into(coverView);

                    // The compressed copy keeps the original file name inside App.cacheDir, so a
                    // picked clip.mp4 is written to the cache directory as clip.mp4.
                    compressedFile = new File(App.cacheDir + File.separator + origin.getName());
                    buildCompressCommand(origin.getPath(), compressedFile.getPath());
                    compressVideo(ffmpegCommand);
                } else {
                    showToastMessage("加载视频压缩库失败");
                }
            } else {
                Logger.d("文件不存在：" + origin.getPath());
            }
        }
    }

    /**
     * Created on the main thread with the default constructor, so it handles messages on the main
     * looper and may touch views.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROGRESS_MSG:
                    double percent = (double) msg.obj;
                    // For example, a percent of 0.425 gives (int) 42.5 = 42 on the bar, and for a
                    // 10,000,000-byte compressed file the text shows the formatted size of
                    // 4,250,000 bytes over that of 10,000,000 bytes.
                    progressBar.setProgress((int) (percent * 100));
                    progressText.setText(FileHelper.getFormatSize(percent * compressedFile.length())
                            + " / " + FileHelper.getFormatSize(compressedFile.length()));
                    break;
            }
        }
    };
}
