/*
 * Keeps one process-wide list of open activities so any screen can finish a single activity, every
 * activity of a class, all but one class, or all of them. Screens register through addActivity.
 * Each finishing method both calls finish and drops the entry from the list, so the list holds
 * only screens it has not closed itself. closeAllActivity also logs the user out: it deletes the
 * stored user info, signs out of RongIM and clears notifications before finishing screens. AppExit
 * runs that logout and then ends the process.
 */
package com.fenvitro.beework.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity管理类
 */
public class AppManager {
    //维护Activity的list
    private static AppManager instance = new AppManager();
    /**
     * Registered activities in registration order; the contains check in addActivity keeps each
     * one in the list at most once.
     */
    private ArrayList<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return instance;
    }

    //保证实例化的唯一性
    private AppManager() {
    }

    //添加Activity
    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    //移除Activity
    public void removeActivity(Activity activity) {
        // An activity that was never registered, or was already removed, is left running here,
        // unlike finishActivity(Activity).
        if (activities.contains(activity)) {
            activities.remove(activity);
            activity.finish();
        }
    }

    //清空所有的Activity
    public void closeAllActivity() {
        // commit writes synchronously, so the stored user info is gone before any screen closes.
        App.prefsEditor.remove("user_info").commit();
        RongIM.getInstance().logout();
        NotificationManager notificationManager = (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE); //清除通知栏
        notificationManager.cancelAll();
        for (Activity activity : activities) {
            activity.finish();
        }
        // The list is cleared once after the loop instead of removing entries inside it, which
        // would change the list while it is being iterated.
        getInstance().activities.clear();
    }

    //关闭MainActivity外所有的Activity
    public void closeOtherActivity() {
        // Iterating over a copy lets the loop remove entries from activities without a
        // ConcurrentModificationException.
        List<Activity> currentActivity = new ArrayList<>();
        currentActivity.addAll(activities);
        for (Activity activity : currentActivity) {
            // instanceof also spares subclasses of MainActivity.
            if (!(activity instanceof MainActivity)) {
                activity.finish();
                activities.remove(activity);
            }
        }
    }

    //关闭指定的Activity
    public void finishActivity(Activity activity) {
        // A null argument is ignored; a non-null activity is finished even if it was never
        // registered.
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    //关闭指定类的Activity
    public void finishActivity(Class<?> activity) {
        List<Activity> currentActivity = new ArrayList<>();
        currentActivity.addAll(activities);
        for (Activity activityItem : currentActivity) {
            // This is an exact class match, so subclasses of the given class stay open.
            if (activityItem.getClass().equals(activity)) {
                finishActivity(activityItem);
            }
        }
    }

    //除指定Activity外清空所有
    public void finishActivityExcept(Class<?> classs) {
        List<Activity> currentActivity = new ArrayList<>();
        currentActivity.addAll(activities);
        for (Activity activityItem : currentActivity) {
            if (!activityItem.getClass().equals(classs)) {
                finishActivity(activityItem);
            }
        }
    }

    //退出app，需要"android.permission.KILL_BACKGROUND_PROCESSES"权限并在结束时killbackgroundprocess
    public void AppExit(Context context) {
        // Any exception is swallowed, and System.exit(0) is reached only if every earlier step
        // succeeded.
        try {
            closeAllActivity();
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            activityMgr.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
