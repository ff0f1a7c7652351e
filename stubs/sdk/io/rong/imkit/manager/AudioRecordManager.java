// Part of the RongCloud IMKit/IMLib replacement: records a voice clip with MediaRecorder while the
// voice button is held, and sends it as a VoiceMessage when released (unless cancelled or too short).
package io.rong.imkit.manager;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import io.rong.common.RLog;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

public class AudioRecordManager {
    private static final AudioRecordManager instance = new AudioRecordManager();
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private boolean cancel;
    private Context context;
    private Conversation.ConversationType type;
    private String targetId;

    public static AudioRecordManager getInstance() {
        return instance;
    }

    /**
     * There is no recording popup and no time limit here, unlike IMKit's recorder, which shows a
     * hint window and stops at its maximum voice duration.
     */
    public void startRecord(View rootView, Conversation.ConversationType type, String targetId) {
        this.context = rootView.getContext();
        this.type = type;
        this.targetId = targetId;
        cancel = false;
        file = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            RLog.e("AudioRecordManager", "cannot record: " + e);
            recorder.release();
            recorder = null;
        }
    }

    /** The finger moved away: releasing now discards the clip. */
    public void willCancelRecord() {
        cancel = true;
    }

    public void continueRecord() {
        cancel = false;
    }

    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            cancel = true;
        }
        recorder.release();
        recorder = null;
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (!cancel && seconds < 1) {
            Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT).show();
        }
        if (cancel || seconds < 1) {
            file.delete();
            return;
        }
        RongIM.getInstance().sendMessage(Message.obtain(targetId, type, VoiceMessage.obtain(Uri.fromFile(file), seconds)), null, null, null);
    }
}
