// Replacement for the genius tools library: DensityUtil, dp to pixels with the display density.
package com.genius.tools;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
