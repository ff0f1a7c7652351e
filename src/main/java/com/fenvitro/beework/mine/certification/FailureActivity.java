/*
 * Certification-failed page whose only action sends the user back to ToCertificationActivity to
 * try again.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

/**
 * 认证失败页
 */

public class FailureActivity extends BaseActivity {

    private static final String TITLE = "认证失败";
    private Button enterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failure);
        setTitle(TITLE);
        enterButton = (Button) findViewById(R.id.btn_enter);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ToCertificationActivity.class);
                // The page is finished after the new one starts, so going back from the
                // certification page does not return here.
                startActivity(intent);
	            finish();
            }
        });
    }
}
