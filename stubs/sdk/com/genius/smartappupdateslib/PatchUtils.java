// Replacement for the genius smart-app-updates library: PatchUtils, applies a bsdiff patch to the installed APK,
// handed on to jbsdiff (io.sigpipe:jbsdiff).
package com.genius.smartappupdateslib;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.sigpipe.jbsdiff.Patch;

public class PatchUtils {

    private static PatchUtils instance;

    public static synchronized PatchUtils getInstance() {
        if (instance == null) {
            instance = new PatchUtils();
        }
        return instance;
    }

    /**
     * 用 patchPath 的差分包把 oldApkPath 合成为 newApkPath，成功返回 0，失败返回 -1
     */
    public int patch(String oldApkPath, String newApkPath, String patchPath) {
        try {
            byte[] oldBytes = readFile(oldApkPath);
            byte[] patchBytes = readFile(patchPath);
            OutputStream out = new FileOutputStream(newApkPath);
            try {
                Patch.patch(oldBytes, patchBytes, out);
            } finally {
                out.close();
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }
}
