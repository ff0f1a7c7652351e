/*
 * One dot of a view being exploded: advance moves it outward from the bitmap center while it
 * shrinks and fades, and followUp undoes each step, growing and fading in, until it crosses back
 * over its origin.
 */
package app.popview;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Random;

public class Particle {
    int color;
    float originX, originY;
    float x, y;
    float radius;
    float speed;
    float alpha;
    Random random;

    public void advance(float v, Rect bounds, Bitmap source, int maxGridSize) {
        radius = radius * (1 - v / 40);
        alpha = 1 - v;
        // Width 300, left 0, originX 0 gives (0 - 150) / 150 = -1, so x moves left by speed *
        // maxGridSize per call.
        x += speed * ((originX - (bounds.left + source.getWidth() / 2)) / (source.getWidth() / 2)) * maxGridSize;
        y += speed * ((originY - (bounds.top + source.getHeight() / 2)) / (source.getHeight() / 2)) * maxGridSize;
    }

    public void followUp(float v, Rect bounds, Bitmap source, int maxGridSize, float destX, float destY) {
        radius = radius / (1 - v / 40);
        alpha = v;
        if (destX > originX && x > originX || destX < originX && x < originX)
            x -= speed * ((originX - (bounds.left + source.getWidth() / 2)) / (source.getWidth() / 2)) * maxGridSize;
        if (destY > originY && y > originY || destY < originY && y < originY)
            y -= speed * ((originY - (bounds.top + source.getHeight() / 2)) / (source.getHeight() / 2)) * maxGridSize;

    }
}
