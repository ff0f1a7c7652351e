// Replacement for the genius tools library: FileUtils, real path of a Uri, image compression, base64 of a file,
// video thumbnail, copying and readable sizes.
package com.genius.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class FileUtils {

    /** 压缩后图片的最长边 */
    private static final int MAX_SIDE = 1280;

    /** 压缩后图片的 JPEG 质量 */
    private static final int QUALITY = 80;

    /**
     * 由 Uri 得到文件的真实路径：file 直接取路径，content 从媒体库的 _data 列读取
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String data = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 把图片缩到最长边不超过 MAX_SIDE，以 JPEG 写到 targetPath，返回压缩后的图片；读不出图片时返回 null
     */
    public static Bitmap compByPath(String srcPath, String targetPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (side / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return null;
        }
        side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            float scale = (float) MAX_SIDE / side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            OutputStream out = new FileOutputStream(targetPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            out.close();
        } catch (IOException e) {
            return null;
        }
        return bitmap;
    }

    /**
     * 文件内容的 base64 编码
     */
    public static String base64File(String path) {
        try {
            InputStream in = new FileInputStream(path);
            byte[] bytes = new byte[(int) new File(path).length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            return Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 取视频的第一帧存为 JPEG（与视频同名加 .jpg，放在临时目录），返回其路径；取不到画面时返回 null
     */
    public static String getVideoThumb(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            retriever.setDataSource(video.getPath());
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // 释放失败不影响结果
            }
        }
        File thumb = new File(System.getProperty("java.io.tmpdir"), video.getName() + ".jpg");
        if (bitmap == null) {
            // 系统取不到画面时（如桌面上的模拟环境）交给 ffmpeg 取第一帧
            try {
                Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-i", video.getPath(),
                        "-frames:v", "1", thumb.getPath()).redirectErrorStream(true).start();
                ffmpeg.getOutputStream().close();
                while (ffmpeg.getInputStream().read() != -1) {
                    // 读完输出，免得进程阻塞
                }
                return ffmpeg.waitFor() == 0 && thumb.length() > 0 ? thumb.getPath() : null;
            } catch (IOException | InterruptedException e) {
                return null;
            }
        }
        try {
            OutputStream out = new FileOutputStream(thumb);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            out.close();
        } catch (IOException e) {
            return null;
        }
        return thumb.getPath();
    }

    public static void copyFile(String oldPath, String newPath) {
        try {
            InputStream in = new FileInputStream(oldPath);
            OutputStream out = new FileOutputStream(newPath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Logger.d("复制文件失败：" + e.getMessage());
        }
    }

    /**
     * 字节数转成 B / KB / MB / GB / TB，保留两位小数
     */
    public static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return (long) size + units[0];
        }
        return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
