/*
 * Shows the certification entry screen: an underlined link that asks the system to open a fixed
 * server address as an MP4 video, and a button that opens UploadActivity.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

public class ToCertificationActivity extends BaseActivity {

    private static final String TITLE_TEXT = "去认证";

    private Button certifyButton;
    private TextView exampleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_certification);
        setTitle(TITLE_TEXT);
        exampleText = (TextView) findViewById(R.id.text_example);
        // setFlags replaces the paint's flags with only UNDERLINE_TEXT_FLAG rather than adding it
        // to them.
        exampleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        exampleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, such as ActivityNotFoundException when no app handles video/mp4,
                // is caught and only printed, so the tap then does nothing visible.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("http://api.example/index.php?g=Notice&m=Clause&a=service_clause");
                    intent.setDataAndType(uri, "video/mp4");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        certifyButton = (Button) findViewById(R.id.btn_to_certification);
        certifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without extras, unlike the launch from TaskActivity, which passes
                // isFirst as false.
                Intent intent = new Intent(context, UploadActivity.class);
                startActivity(intent);
            }
        });
    }
}
