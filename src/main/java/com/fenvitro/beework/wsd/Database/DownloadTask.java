/*
 * Downloads one file with OkHttp into App.downloadPath, resuming from a byte offset when the
 * server allows it. The constructor builds the request and enqueues it at once, so callbacks and
 * listener calls run on OkHttp's background threads. progress counts bytes written and is shared
 * with callers through getProgress, and cancelDownload aborts the call.
 */
package com.fenvitro.beework.wsd.Database;

import com.fenvitro.beework.main.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 素材下载任务：创建即开始下载，保存到 App.downloadPath/fileName
 * startProgress 大于0时用Range请求从该字节处继续下载
 */
public class DownloadTask {

    public interface DownloadListener {
        void success(MediaType e);

        void progress(int progress);
    }

    private static final OkHttpClient client = new OkHttpClient();

    private Call call;
    /**
     * Bytes of the file on disk so far. It is volatile because it is written on the network thread
     * and read elsewhere.
     */
    private volatile int progress;
    private volatile boolean canceled;

    public DownloadTask(String url, int startProgress, String fileName, final DownloadListener listener) {
        final File file = new File(App.downloadPath + File.separator + fileName);
        progress = startProgress;
        Request.Builder builder = new Request.Builder().url(url);
        if (startProgress > 0) {
            // Asks for the rest of the file, e.g. startProgress 5000 sends "bytes=5000-".
            builder.header("Range", "bytes=" + startProgress + "-");
        }
        call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only printed, and the listener gets no call.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // 服务器不支持断点续传时从头下载
                boolean append = response.code() == 206;
                if (!append) {
                    progress = 0;
                }
                MediaType type = response.body().contentType();
                InputStream is = response.body().byteStream();
                // 从进度处接着写：暂停时多收到的、未计入进度的部分被覆盖
                RandomAccessFile fos = new RandomAccessFile(file, "rw");
                // Truncating to progress and then seeking there makes writing start exactly at the
                // recorded offset; after a non-206 response this empties the file.
                fos.setLength(progress);
                fos.seek(progress);
                byte[] buffer = new byte[8192];
                int len;
                long lastNotify = 0;
                try {
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        progress += len;
                        // Progress reaches the listener at most once per 200 ms, and lastNotify
                        // starting at 0 makes the first chunk report at once.
                        if (System.currentTimeMillis() - lastNotify > 200) {
                            lastNotify = System.currentTimeMillis();
                            listener.progress(progress);
                        }
                    }
                } catch (IOException e) {
                    // An IOException after cancelDownload is expected and not printed. In either
                    // case success is not called.
                    if (!canceled) {
                        e.printStackTrace();
                    }
                    return;
                } finally {
                    fos.close();
                    response.close();
                }
                listener.success(type != null ? type : MediaType.parse("application/octet-stream"));
            }
        });
    }

    public int getProgress() {
        return progress;
    }

    public void cancelDownload() {
        canceled = true;
        call.cancel();
    }
}
