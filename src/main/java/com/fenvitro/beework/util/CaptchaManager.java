/*
 * Makes a four-character image captcha: createBitmap picks random characters, stores them as the
 * current code and draws each one rotated in a random dark colour, then adds four noise lines. The
 * single shared instance keeps only the latest code, so getCode matches only the most recent
 * image.
 */
package com.fenvitro.beework.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图形验证码：生成随机字符并画成图片
 */
public class CaptchaManager {
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int WIDTH = 200, HEIGHT = 80, LENGTH = 4;

    private static CaptchaManager instance = new CaptchaManager();
    private final Random random = new Random();
    private String code = "";

    public static CaptchaManager getInstance() {
        return instance;
    }

    private CaptchaManager() {
    }

    // 生成新的验证码并返回其图片
    public Bitmap createBitmap() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            builder.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = builder.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(240, 240, 240));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(randomColor());
            canvas.save();
            // Slots spread over the inner 170 px with integer division; e.g. i 2 gives 15 +
            // 2*170/4 = 15 + 85 = 100.
            float x = 15 + i * (WIDTH - 30) / LENGTH;
            float y = HEIGHT * 0.7f;
            // Each character turns by -20 to 19 degrees about its own baseline point.
            canvas.rotate(random.nextInt(40) - 20, x, y);
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
            canvas.restore();
        }
        // 干扰线
        paint.setStrokeWidth(2);
        for (int i = 0; i < 4; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Each channel stays below 160 so text and lines stand out against the light grey
        // background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
