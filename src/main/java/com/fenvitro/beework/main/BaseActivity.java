/*
 * Base for every screen: onCreate sets context, creates a per-activity HttpClient and registers
 * the activity with AppManager, and onDestroy unregisters it, so subclasses must call through to
 * super. It also wraps the action-bar title and back button, UI-thread toasts, double-back exit,
 * camera and gallery intents, and a runtime permission request whose result goes to a stored
 * callback.
 */
package com.fenvitro.beework.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.fenvitro.beework.net.HttpClient;

import java.io.File;

/**
 * 所有界面的基类
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected HttpClient httpClient;

    /**
     * Request code that marks permission results as coming from requestPermission.
     */
    private static final int REQUEST_PERMISSION = 1414;
    /**
     * Holds only the latest pending callback; a second request before the result arrives replaces
     * the first.
     */
    private PermissionCallback permissionCallback;
    /**
     * Time of the last back press that showed the exit hint, 0 before the first one.
     */
    private long lastBackTime;

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        httpClient = new HttpClient(this);
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Does nothing when there is no support action bar; the other action-bar helpers behave the
     * same.
     */
    public void setTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    // 显示返回按钮，点击关闭当前界面
    public void isShowBack(boolean show) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(show);
        }
    }

    public void isShowActionBar(boolean show) {
        if (getSupportActionBar() != null) {
            if (show) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar back arrow reports android.R.id.home, and here it just closes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToastMessage(final String message) {
        // Posted to the UI thread so it can be called from network callbacks and other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 两秒内再按一次返回键退出
    public void exitBy2Click() {
        // e.g. presses at 0 ms and 1500 ms exit; at 0 ms and 2500 ms the second only shows the
        // hint again and starts a new window.
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            lastBackTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        } else {
            AppManager.getInstance().AppExit(this);
        }
    }

    // 拍照，照片保存在缓存目录下
    public void takePhoto(String name) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo is written to App.cacheDir under the given name, and request code 1313 marks
        // the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(App.cacheDir, name)));
        startActivityForResult(intent, 1313);
    }

    // 从相册选择图片
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 1212 marks the gallery result.
        startActivityForResult(intent, 1212);
    }

    public boolean checkWritePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // 已有权限返回true；否则申请权限，结果通过callback返回
    public boolean requestPermission(String permission, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // Returns true with no callback when already granted, so callers continue directly
            // only on true.
            return true;
        }
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION && permissionCallback != null) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionCallback.onGranted();
            } else {
                permissionCallback.onDenied();
            }
            // Cleared so a later permission result cannot fire the same callback again.
            permissionCallback = null;
        }
    }
}
