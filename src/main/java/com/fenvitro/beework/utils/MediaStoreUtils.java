/*
 * Registers downloaded image and video files in the system media store so gallery apps list them.
 * The two public insert methods build a ContentValues row with the file name, MIME type and
 * capture time, plus duration for video. They hand it to insert, which takes a different path
 * depending on the Android version. scanFile is a separate, broadcast-based way to get a file
 * indexed.
 */
package com.fenvitro.beework.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把下载的图片、视频登记到系统媒体库，使相册能看到
 */
public class MediaStoreUtils {

    public static void insertImageToMediaStore(Context context, String filePath, long createTime, String mimeType) {
        ContentValues values = new ContentValues();
        // Title and display name are both the bare file name, e.g. /x/clip.jpg gives clip.jpg.
        values.put(MediaStore.MediaColumns.TITLE, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, createTime);
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, filePath);
    }

    // duration 单位为毫秒
    public static void insertVideoToMediaStore(Context context, String filePath, long createTime, long duration, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, createTime);
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, filePath);
    }

    // Android 10 起媒体库不许指定 _data，文件由媒体库自己保存：登记后把内容写进去；更早的系统登记路径即可
    private static void insert(Context context, Uri table, ContentValues values, String filePath) {
        // Before Android 10 the row points at the existing file through DATA, with its size in
        // bytes, so no bytes are copied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, filePath);
            values.put(MediaStore.MediaColumns.SIZE, new File(filePath).length());
            context.getContentResolver().insert(table, values);
            return;
        }
        // The returned Uri is the new entry's own storage, and the loop copies the file into it
        // 8192 bytes at a time.
        Uri uri = context.getContentResolver().insert(table, values);
        try (InputStream in = new FileInputStream(filePath);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // A copy error is only printed, and the entry inserted above is not removed.
            e.printStackTrace();
        }
    }

    // 通知媒体库扫描文件
    public static void scanFile(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(intent);
    }
}
