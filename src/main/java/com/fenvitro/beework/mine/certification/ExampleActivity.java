/*
 * Shows a sample certification picture: on creation it sets the page title and has Glide load one
 * fixed remote image into the single ImageView.
 */
package com.fenvitro.beework.mine.certification;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

/**
 * 认证图片例子页
 */
public class ExampleActivity extends BaseActivity {

    private static final String TITLE = "查看示例";
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        loadImage();
    }

    private void loadImage() {
        setTitle(TITLE);
        imageView = (ImageView) findViewById(R.id.image);
        // The image is fetched asynchronously, so the view stays empty until Glide finishes
        // loading it.
        Glide.with(context).load("http://img.example/2017052618242100000.jpg").into(imageView);
    }
}
