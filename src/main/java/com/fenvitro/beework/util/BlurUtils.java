/*
 * Blurs a bitmap with a box filter: doBlur reads all pixels, runs blurPass along rows into temp,
 * then along columns back into pixels, and writes them into the bitmap. blurPass takes its
 * direction from step and lineStep, so one routine serves both passes.
 */
package com.fenvitro.beework.util;

import android.graphics.Bitmap;

/**
 * 图片模糊处理（横向、纵向两次均值模糊）
 */
public class BlurUtils {

    /**
     * @param source    原图
     * @param radius    模糊半径
     * @param canReuse  为true时直接在原图上处理，否则先复制一份
     */
    public static Bitmap doBlur(Bitmap source, int radius, boolean canReuse) {
        // A source that is not mutable is copied even when reuse is allowed, since setPixels needs
        // a mutable bitmap.
        Bitmap bitmap = canReuse && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurPass(pixels, temp, w, h, radius, 1, w);  // 横向
        blurPass(temp, pixels, h, w, radius, w, 1);  // 纵向
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 沿一个方向做均值模糊：每条线有 length 个像素，相邻像素间隔 step，相邻线间隔 lineStep
     */
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the ends, so edge pixels average fewer values; e.g.
                // radius 2 at i 0 averages j 0 to 2, three pixels.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int j = from; j <= to; j++) {
                    int p = in[base + j * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Each channel is averaged on its own with integer division, which rounds down.
                out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
