// Replacement for the genius tools library: ShareUtils, tells whether WeChat is installed.
package com.genius.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class ShareUtils {

    public static boolean isWeixinAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
