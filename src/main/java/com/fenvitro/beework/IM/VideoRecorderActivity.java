/*
 * Records a short video with a press-and-hold button, then lets the user replay, retake or confirm
 * it. Holding recordButton starts MovieRecorderView. A long-enough release, or the recorder's own
 * finish callback, posts MSG_STOP_RECORD, whose handler stops recording, switches to looping
 * playback and slides the back and confirm buttons out. isIdle tracks whether a recording is in
 * progress and is shared by the touch listener, the finish callback and onResume. Confirming
 * returns the file path and a duration string as the activity result.
 */
package com.fenvitro.beework.IM;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.util.ToastUtils;
import com.fenvitro.beework.views.FullVideoView;
import com.fenvitro.beework.views.MovieRecorderView;

import java.io.File;

public class VideoRecorderActivity extends BaseActivity{

    /**
     * Result code passed to setResult by the confirm button.
     */
    private static final int RESULT_VIDEO = 0x215;
    private static final int MSG_STOP_RECORD = 0x364;

    private MovieRecorderView recorderView;
    private FullVideoView playbackView;
    private Button recordButton;
    private Button backButton;
    private Button confirmButton;
    private String videoPath;
    /**
     * False from the press that starts recording until the release or the recorder's finish
     * callback.
     */
    private boolean isIdle = true;
    /**
     * Time of the last ACTION_DOWN, whether accepted or refused, used for the one-second debounce.
     */
    private long lastClickTime;

    /**
     * Created on the main thread without a Looper, so stop handling posted from the recorder's
     * finish callback runs on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_STOP_RECORD:
                    recorderView.stop();
                    recorderView.hide();
                    recordButton.setVisibility(View.INVISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    playbackView.setVisibility(View.VISIBLE);
                    // Each button starts drawn at the record button's edge and slides to its own
                    // place. For example, recordButton left 300 and backButton left 100 give
                    // fromXDelta 200, so back starts 200 px to the right and moves left over 400
                    // ms; confirm rights of 500 and 700 give -200.
                    TranslateAnimation anim1 = new TranslateAnimation(recordButton.getLeft() - backButton.getLeft()
                            , 0, 0, 0);
                    anim1.setDuration(400);
                    anim1.setInterpolator(new AccelerateDecelerateInterpolator());
                    backButton.startAnimation(anim1);

                    TranslateAnimation anim2 = new TranslateAnimation(recordButton.getRight() - confirmButton.getRight()
                            , 0, 0, 0);
                    anim2.setDuration(400);
                    anim2.setInterpolator(new AccelerateDecelerateInterpolator());
                    confirmButton.startAnimation(anim2);

                    videoPath = recorderView.getmVecordFile().getPath();
                    if (videoPath != null && new File(videoPath).exists()) {
                        playbackView.setVideoPath(videoPath);
                        playbackView.start();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        initViews();
    }

    private void initViews(){
        context = this;
        recorderView = (MovieRecorderView) findViewById(R.id.activity_video_recorder_movieRecorderView);
        recordButton = (Button) findViewById(R.id.activity_video_recorder_button2);
        playbackView = (FullVideoView) findViewById(R.id.activity_video_recorder_videoView);
        backButton = (Button) findViewById(R.id.activity_video_recorder_button1);
        confirmButton = (Button) findViewById(R.id.activity_video_recorder_button3);

        // Back and confirm appear only after a recording is stopped.
        backButton.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);

        // Restarting from the same path on completion makes the preview loop.
        playbackView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playbackView.setVideoPath(videoPath);
                playbackView.start();
            }
        });

        playbackView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                ToastUtils.showToast(VideoRecorderActivity.this, "播放失败，请重新录制");
                return true;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to recording mode: the recorder is shown and playback is removed from
                // the layout with GONE.
                recorderView.show();
                recorderView.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                playbackView.setVisibility(View.GONE);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // videoTime is getTimeCount divided by framesPerSecond, turned into a String by
                // appending an empty string.
                Intent intent = new Intent();
                intent.putExtra("video", recorderView.getmVecordFile().getPath());
                intent.putExtra("videoTime", (recorderView.getTimeCount() / recorderView.framesPerSecond) + "");
                setResult(RESULT_VIDEO, intent);
                finish();
            }
        });

        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // A press within 1000 ms of the previous press is refused with a toast.
                        // Because lastClickTime is updated on every press, presses 600 ms and then
                        // 1700 ms after an accepted one give one refusal and then an acceptance,
                        // since 1700 - 600 = 1100.
                        if (System.currentTimeMillis() - lastClickTime > 1000) {
                            // isIdle stops a second recording from starting while one is running.
                            if (isIdle) {
                                isIdle = false;
                                recorderView.record(new MovieRecorderView.OnRecordFinishListener() {
                                    @Override
                                    public void onRecordFinish() {
                                        handler.sendEmptyMessage(MSG_STOP_RECORD);
                                        isIdle = true;
                                    }
                                });
                            }
                        } else {
                            ToastUtils.showToast(context, "您操作的太快了");
                        }
                        lastClickTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release with no recording in progress, such as after a refused press,
                        // does nothing.
                        if (!isIdle){
                            // recordings of one second or less are discarded
                            if(recorderView.getTimeCount() > recorderView.framesPerSecond * 1) {
                                handler.sendEmptyMessage(MSG_STOP_RECORD);
                            } else {
                                // A too-short recording is deleted and the recorder is stopped
                                // without switching to playback.
                                if (recorderView.getmVecordFile() != null){
                                    recorderView.getmVecordFile().delete();
                                }
                                recorderView.stop();
                                ToastUtils.showToast(context, "视频录制时间太短");
                            }
                            isIdle = true;
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes every touch, so the button's normal click handling never
                // runs.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When idle, the last recording is replayed if its file still exists; in the middle of a
        // recording, the recorder view is shown again.
        if (isIdle) {
            if (videoPath != null && new File(videoPath).exists()) {
                playbackView.setVideoPath(videoPath);
                playbackView.start();
            }
        } else {
            recorderView.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recording stops whenever the activity leaves the screen.
        recorderView.stop();
    }
}
