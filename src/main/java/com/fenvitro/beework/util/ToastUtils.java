/*
 * Shows message as a short-duration Toast on the given context.
 */
package com.fenvitro.beework.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
