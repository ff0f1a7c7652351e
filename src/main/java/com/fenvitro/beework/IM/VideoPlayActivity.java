/*
 * Plays a video full screen from either a local file path or a remote URL. initPlayer reads the
 * intent extras: a videoPath extra is played directly, and otherwise videoUrl is mapped to a file
 * in the app cache, which is played at once if present or downloaded first. Every start goes
 * through playHandler, which sets the path and starts the VideoView. downloadFile is a separate
 * routine that writes a URL to a path while showing a progress dialog counted in kilobytes.
 */
package com.fenvitro.beework.IM;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoPlayActivity extends BaseActivity{

    private static final int MSG_PLAY_VIDEO = 0x208;

    private VideoView videoView;
    private String videoPath;

    /**
     * Created during construction on the main thread without a Looper, so playback starts run on
     * the UI thread even when they are requested from the download callback.
     */
    private Handler playHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_VIDEO:
                    videoView.setVideoPath(videoPath);
                    videoView.start();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        isShowActionBar(false);
        initPlayer();
    }

    private void initPlayer() {
        videoView = (VideoView) findViewById(R.id.activity_video_play_videoview);
        MediaController controller = new MediaController(this);
        videoView.setMediaController(controller);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Returning true marks the error as handled, so only this toast is shown.
                ToastUtils.showToast(VideoPlayActivity.this, "播放失败");
                return true;
            }
        });

        // With no extras at all, nothing is loaded and the screen stays empty.
        if(getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("videoPath") != null) {
                videoPath = getIntent().getExtras().getString("videoPath");
                playHandler.sendEmptyMessage(MSG_PLAY_VIDEO);
            } else {
                final String videoUrl = getIntent().getExtras().getString("videoUrl");
                // cached copy is named after the last path segment of the URL
                videoPath = App.cacheDir + File.separator + videoUrl.substring(videoUrl.lastIndexOf("/")) + ".mp4";
                File videoFile = new File(videoPath);
                // A file left by an earlier download is reused, so the URL is not fetched again
                // while that cache file exists.
                if (videoFile.exists()){
                    playHandler.sendEmptyMessage(MSG_PLAY_VIDEO);
                    return;
                }
                httpClient = new HttpClient(this);
                // Playback is posted only from onSuccess; on failure a toast is shown and nothing
                // plays.
                httpClient.downloadFile(videoUrl, videoPath, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        playHandler.sendEmptyMessage(MSG_PLAY_VIDEO);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        showToastMessage("下载失败");
                    }
                });
            }
        }
    }

    public void downloadFile(String url, final String path) {
        // The dialog is not cancelable, so the user cannot dismiss it; only the callbacks below
        // close it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在下载...");
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
        progressDialog.show();

        // enqueue runs the request asynchronously, so downloadFile returns at once and the
        // callbacks run later on OkHttp's own thread.
        OkHttpClient client = new OkHttpClient();
        client.connectTimeoutMillis();
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.cancel();
                showToastMessage("下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a successful response writes the file; any other status dismisses the dialog
                // with an error, and the response is closed.
                if (response.isSuccessful()){
                    File file = new File(path);
                    int len ;
                    int total = 0;
                    // Progress is kept in kilobytes: a 2,560,000-byte body gives a max of 2500,
                    // and after 1,048,576 bytes are written the bar shows 1024. When the server
                    // sends no length, contentLength is -1, and -1/1024 is 0 in integer division.
                    int length = (int) response.body().contentLength();
                    progressDialog.setMax(length/1024);
                    InputStream is = response.body().byteStream();
                    byte[] buf = new byte[1024];
                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies in 1 KB chunks; read returns -1 at end of stream, and len can be
                    // under 1024 for the last chunk.
                    while((len = is.read(buf))!=-1){
                        fos.write(buf,0, len);
                        total += len;
                        progressDialog.setProgress(total/1024);
                    }
                    fos.close();
                    Logger.d("文件下载完成……");
                    progressDialog.cancel();
                } else {
                    progressDialog.cancel();
                    showToastMessage("下载失败");
                }
                response.close();
            }

        });
    }
}
