/*
 * Converts dp to pixels with the system display density, and draws a view's current look into a
 * new bitmap.
 */
package app.popview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class Utils {
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    public static int dp2Px(int dp) {
        return Math.round(dp * DENSITY);
    }

    // 把控件当前的样子画成一张图片
    public static Bitmap createBitmapFromView(View view) {
        view.clearFocus();
        // Sizes are clamped to 1 because createBitmap rejects zero, as happens for a view not yet
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
