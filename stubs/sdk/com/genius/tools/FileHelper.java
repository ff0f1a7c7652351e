// Replacement for the genius tools library: FileHelper, file path of a picked Uri (documents included) and readable sizes.
package com.genius.tools;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileHelper {

    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 形如 video:123
                String[] split = docId.split(":");
                Uri contentUri = MediaStore.Files.getContentUri("external");
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return FileUtils.getRealFilePath(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
            } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // 形如 primary:DCIM/a.mp4
                String[] split = docId.split(":");
                return android.os.Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        }
        return FileUtils.getRealFilePath(context, uri);
    }

    public static String getFormatSize(double size) {
        return FileUtils.getFormatSize(size);
    }
}
