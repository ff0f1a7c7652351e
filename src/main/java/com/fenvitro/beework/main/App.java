package com.fenvitro.beework.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenvitro.beework.IM.MessageReceiver;
import com.fenvitro.beework.db.DatabaseHelper;
import com.fenvitro.beework.util.CrashLogConfig;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.umeng.message.PushAgent;

import io.rong.imkit.RongIM;

import java.io.File;

/**
 * 应用入口，保存各界面共用的静态对象
 */
public class App extends Application {
    public static Context appContext;

    // 用户信息等配置
    public static SharedPreferences infoPrefs;
    public static SharedPreferences.Editor prefsEditor;

    // 缓存目录和下载目录
    public static String cacheDir;
    public static String downloadPath;

    // 设备信息、网络状态、屏幕尺寸
    public static AppTools appTools;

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

        File cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        cacheDir = cache.getPath();
        File download = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (download == null) {
            download = new File(getFilesDir(), "download");
        }
        download.mkdirs();
        downloadPath = download.getPath();

        appTools = new AppTools(this);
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

    /**
     * 设备信息：版本、包名、网络、屏幕、IMEI
     */
    public static class AppTools {
        private Context context;

        AppTools(Context context) {
            this.context = context;
        }

        public String getAppVersion() {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }

        public String getPackageName() {
            return context.getPackageName();
        }

        public boolean isNetworkAvailable() {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        // WIFI网络返回 "Wifi/WifiMax"
        public String getNetworkType() {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "None";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    return "Wifi/WifiMax";
                case ConnectivityManager.TYPE_MOBILE:
                    return "Mobile";
                default:
                    return info.getTypeName();
            }
        }

        public int getScreenWidth() {
            return context.getResources().getDisplayMetrics().widthPixels;
        }

        public int getScreenHeight() {
            return context.getResources().getDisplayMetrics().heightPixels;
        }

        // 新系统不再向普通应用开放IMEI，此时用ANDROID_ID代替
        public String getIMEI() {
            try {
                String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (imei != null) {
                    return imei;
                }
            } catch (SecurityException e) {
            }
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
