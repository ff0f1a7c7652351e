/*
 * Singleton crash handler: init sets the crash folder under internal files and installs itself as
 * the default uncaught-exception handler, keeping the previous one. On a crash it appends a line
 * with the time, device model, Android release and thread name, then the stack trace, to the log,
 * and hands the exception on to the previous handler.
 */
package com.fenvitro.beework.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志：未捕获的异常写入 FILE_PATH + FILE_NAME，意见反馈时上传
 */
public class CrashLogConfig implements Thread.UncaughtExceptionHandler {
    private static CrashLogConfig instance = new CrashLogConfig();

    public String FILE_PATH;
    public final String FILE_NAME = "crash.log";

    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashLogConfig getInstance() {
        return instance;
    }

    private CrashLogConfig() {
    }

    public void init(Context context) {
        FILE_PATH = context.getFilesDir().getPath() + File.separator + "crash" + File.separator;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // init must run before a crash can be logged; FILE_PATH stays null until then.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        new File(FILE_PATH).mkdirs();
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(FILE_PATH + FILE_NAME, true));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                    + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " 线程：" + thread.getName());
            ex.printStackTrace(writer);
            writer.println();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Passing the exception on after logging keeps the normal crash behaviour of the previous
        // handler.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
