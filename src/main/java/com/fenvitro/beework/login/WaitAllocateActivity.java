/*
 * Screen shown while the user waits to be given a post; it sets its title, calls
 * isShowBack(false), and sends back presses only to exitBy2Click.
 */
package com.fenvitro.beework.login;

import android.os.Bundle;
import android.view.KeyEvent;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

/**
 * 等待公司分配职务
 */
public class WaitAllocateActivity extends BaseActivity {

    private static final String waitTitle = "等待公司分配职务";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_allocate);
        setTitle(waitTitle);
        isShowBack(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 按两次后退退出程序
            exitBy2Click();
        }
        // super.onKeyDown is skipped and false is returned for every key.
        return false;
    }
}
