// Stand-in for iFlytek's speech recognition service, which this build cannot have: every request
// answers that recognition is unavailable (no transcription is made up).
package com.iflytek.recognizer;

import android.content.Context;

public class VoiceRecognizer {

    public interface Callback {
        void onResult(String text);

        void onError(String message);
    }

    public static void recognize(Context context, String audioPath, Callback callback) {
        callback.onError("语音识别服务不可用");
    }
}
