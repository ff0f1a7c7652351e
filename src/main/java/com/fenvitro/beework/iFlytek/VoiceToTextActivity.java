/*
 * Shows the text recognized from the audio file named by the "path" extra. onCreate starts
 * recognition at once, and both the result and the error message go into the same TextView, each
 * posted to the UI thread so the view is only touched there.
 */
package com.fenvitro.beework.iFlytek;

import android.os.Bundle;
import android.widget.TextView;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;
import com.iflytek.recognizer.VoiceRecognizer;

/**
 * 语音转文字，extra "path" 为语音文件路径
 */
public class VoiceToTextActivity extends BaseActivity {
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_to_text);
        setTitle("语音转换文字");
        isShowBack(true);

        textView = (TextView) findViewById(R.id.activity_voice_to_text_text);
        // Recognition starts on every onCreate, so a rotation that recreates the activity runs it
        // again.
        VoiceRecognizer.recognize(this, getIntent().getStringExtra("path"), new VoiceRecognizer.Callback() {
            @Override
            public void onResult(final String text) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(text);
                    }
                });
            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(message);
                    }
                });
            }
        });
    }
}
