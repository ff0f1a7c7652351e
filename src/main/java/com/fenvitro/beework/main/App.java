/*
 * Sets up process-wide state once in onCreate and publishes it through static fields used across
 * the app, such as infoPrefs read by the chat adapter and cacheDir used for photos. The crash
 * handler is installed first so failures during the rest of setup get logged. Storage directories
 * fall back from external to internal, and the IM SDK is initialized before its message listener
 * is registered.
 */
package com.fenvitro.beework.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fenvitro.beework.IM.MessageReceiver;
import com.fenvitro.beework.db.DatabaseHelper;
import com.fenvitro.beework.util.CrashLogConfig;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.umeng.message.PushAgent;

import github.nisrulz.easydeviceinfo.EasyDeviceInfo;

import io.rong.imkit.RongIM;

import java.io.File;

/**
 * 应用入口，保存各界面共用的静态对象
 */
public class App extends Application {
    public static Context appContext;

    // 用户信息等配置
    public static SharedPreferences infoPrefs;
    /**
     * One shared editor for infoPrefs; changes made through it are saved only after apply or
     * commit.
     */
    public static SharedPreferences.Editor prefsEditor;

    // 缓存目录和下载目录
    public static String cacheDir;
    public static String downloadPath;

    // 设备信息、网络状态、屏幕尺寸
    public static EasyDeviceInfo easyDeviceInfo;

    // 本地数据库
    public static DatabaseHelper dataManager;

    public static UploadManager uploadManager;
    public static PushAgent pushAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        CrashLogConfig.getInstance().init(this);

        infoPrefs = getSharedPreferences("beework_info", MODE_PRIVATE);
        prefsEditor = infoPrefs.edit();

        // Uses the external cache when available and the internal cache otherwise, so cacheDir is
        // set either way.
        File cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        cacheDir = cache.getPath();
        File download = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (download == null) {
            // Without external storage, downloads go to a "download" folder under internal files;
            // mkdirs then creates whichever folder was chosen.
            download = new File(getFilesDir(), "download");
        }
        download.mkdirs();
        downloadPath = download.getPath();

        easyDeviceInfo = new EasyDeviceInfo(this);
        dataManager = new DatabaseHelper(this);

        uploadManager = new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{"up.example"}))
                .useHttps(false)
                .build());
        pushAgent = PushAgent.getInstance(this);

        // 即时通讯：初始化并接收消息
        RongIM.init(this);
        RongIM.setOnReceiveMessageListener(new MessageReceiver(this));
    }

    // 获取当前进程名
    public static String getCurProcessName(Context context) {
        // Returns the name of the running process with this pid, or null when the running-process
        // list is null or does not contain it.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
