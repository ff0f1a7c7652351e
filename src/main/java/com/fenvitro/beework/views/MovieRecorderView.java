/*
 * Surface view that shows the camera preview and records short MP4 clips into a temp file under
 * App.cacheDir. The surface callbacks drive the camera: creation marks the surface ready and opens
 * the preview, and destruction stops any recording and releases the camera. record needs an open
 * camera and hands it to a MediaRecorder, while a Timer counts 100 ms ticks and calls the listener
 * once the limit is reached. stop cancels the timer and releases the recorder.
 */
package com.fenvitro.beework.views;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvitro.beework.main.App;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小视频录制：显示摄像头预览，用MediaRecorder录制到缓存目录的文件中
 * 录制时长以 framesPerSecond 为每秒的计数，满 MAX_SECONDS 秒自动结束
 */
public class MovieRecorderView extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    private static final int MAX_SECONDS = 10;
    /**
     * Timer ticks per second, not video frames. With 10, each tick is 100 ms and the limit is 10 ×
     * 10 = 100 ticks.
     */
    public final int framesPerSecond = 10;

    private Camera camera;
    private MediaRecorder mediaRecorder;
    private Timer timer;
    private File mVecordFile;
    /**
     * Ticks since record began; divide by framesPerSecond for seconds, e.g. 35 ticks is 3.5 s.
     */
    private int timeCount;
    private boolean surfaceReady;

    public MovieRecorderView(Context context) {
        this(context, null);
    }

    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        show();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stop();
        hide();
    }

    // 打开摄像头预览
    public void show() {
        // A second open, or one before the surface exists, is skipped; surfaceCreated calls this
        // again once the surface is ready.
        if (camera != null || !surfaceReady) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // On failure a partly opened camera is released, so camera stays null and a later call
            // can retry.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    // 关闭摄像头预览
    public void hide() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void record(final OnRecordFinishListener listener) {
        show();
        if (camera == null) {
            return;
        }
        timeCount = 0;
        try {
            mVecordFile = File.createTempFile("recording_", ".mp4", new File(App.cacheDir));
            // The camera is unlocked so MediaRecorder can take it. The setters below keep
            // MediaRecorder's required order: sources, then output format, then size, encoders and
            // output file.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(640, 480);
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setPreviewDisplay(getHolder().getSurface());
            mediaRecorder.setOutputFile(mVecordFile.getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseRecorder();
            return;
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timeCount++;
                if (timeCount >= MAX_SECONDS * framesPerSecond) {
                    // Cancels only this tick task, on the Timer's thread. The recorder keeps
                    // writing until stop() is called, and the listener also runs on that thread.
                    cancel();
                    if (listener != null) {
                        listener.onRecordFinish();
                    }
                }
            }
        }, 1000 / framesPerSecond, 1000 / framesPerSecond);
    }

    // 结束录制
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // 录制时间过短时没有有效数据
                e.printStackTrace();
            }
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            // Locking gives the camera back to this view after the recorder lets go, so the
            // preview and hide() can use it again.
            camera.lock();
        }
    }

    public File getmVecordFile() {
        return mVecordFile;
    }

    public int getTimeCount() {
        return timeCount;
    }
}
