/*
 * Runs a 0 to 1 value animation and turns it into a grid of colored circles sampled from a bitmap.
 * The first constructor builds a fresh grid and explodes it on a decelerating curve; the second
 * continues from an earlier grid on an accelerating curve. The host must call draw from its own
 * drawing pass; draw moves and paints every particle for the current animated value and
 * invalidates the host to get the next frame.
 */
package app.popview;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public class ParticleAnimator extends ValueAnimator {
    private static final int maxGridSize = 30;
    /**
     * gridStep, 10, is what gets passed to Particle as maxGridSize, scaling how far a particle
     * moves per drawn frame.
     */
    private static final int gridStep = maxGridSize / 3;

    /**
     * 80 * 16 = 1280 ms, the default length of both phases.
     */
    static long baseDuration = 80 * 16;

    private static final Interpolator decelerator = new DecelerateInterpolator(0.8f);
    private static final Interpolator accelerator = new AccelerateInterpolator(0.8f);
    private boolean followMode = false;
    private boolean firstFrame = true;
    /**
     * Counted per particle drawn, not per frame: 1280 * 60 = 76800 particle updates before draw
     * stops animating.
     */
    long advanceLimit = baseDuration * 60;
    long followLimit = advanceLimit;
    long advanceCount = 0;
    long followCount = 0;
    private Particle[][] particles;
    private int cellRadius;
    private Paint paint = new Paint();
    /**
     * Where each particle stood at the first follow frame, used by followUp to know which side of
     * its origin it is returning from.
     */
    float[][] savedX;
    float[][] savedY;
    private View host;
    private Bitmap source;
    private Rect bounds;

    public Particle[][] getParticleValues() {
        return particles;
    }

    private Particle createParticle(int color, int x, int y, Random random) {
        Particle p = new Particle();
        p.color = color;
        p.originX = x;
        p.originY = y;
        p.random = random;
        p.x = x;
        p.y = y;
        // Each particle gets a random 0 to 1 share of cellRadius as its radius and a random speed
        // below 5.
        float absoluteDistance = random.nextFloat();
        p.speed = random.nextFloat() * 5;
        p.radius = cellRadius * absoluteDistance;
        return p;
    }

    /**
     * Keeps position, speed, radius and alpha from src so the return starts where the explosion
     * ended; only the color changes.
     */
    private Particle copyParticle(int color, float x, float y, Particle src) {
        Particle p = new Particle();
        p.alpha = src.alpha;
        p.color = color;
        p.originX = x;
        p.originY = y;
        p.x = src.x;
        p.y = src.y;
        p.speed = src.speed;
        p.radius = src.radius;
        return p;
    }

    public ParticleAnimator(View host, Bitmap source, Rect rect) {
        bounds = new Rect(rect);
        Random random = new Random(System.currentTimeMillis());
        // There are always 30 columns, since width / width is 1. The rows keep the aspect ratio,
        // so 300 x 150 gives 15 rows; a view thinner than that still gets one row.
        int cellWidth = (int)(maxGridSize * ((float)source.getWidth() / source.getWidth()));
        int cellHeight = Math.max(1, (int)(maxGridSize * ((float)source.getHeight() / source.getWidth())));
        int ph = source.getWidth();
        int pv = source.getHeight();
        particles = new Particle[cellHeight][cellWidth];
        // Average of half a cell's width and height in pixels; 300 x 150 with 30 x 15 cells gives
        // (5 + 5) / 2 = 5, so particles sit 10 px apart starting at the rect's top-left.
        cellRadius = (ph / (cellWidth * 2) + pv / (cellHeight * 2)) / 2;
        // Each cell takes the bitmap pixel at its proportional spot, and since x stays below
        // cellWidth the getPixel coordinates stay inside the bitmap.
        for (int y = 0; y < cellHeight; ++y)
            for (int x = 0; x < cellWidth; ++x)
                particles[y][x] = createParticle(source.getPixel(ph * x / cellWidth, pv * y / cellHeight), bounds.left + x * 2 * cellRadius, bounds.top + y * 2 * cellRadius, random);
        this.source = source;
        this.host = host;
        setFloatValues(0.0f, 1.0f);
        setInterpolator(decelerator);
        setDuration(baseDuration);
    }

    // Reuses the particles of a finished explosion, recolored from the new bitmap, and draws them back together.
    public ParticleAnimator(View host, Bitmap source, Rect rect, Particle[][] oldParticles) {
        bounds = new Rect(rect);
        particles = oldParticles;
        int cellHeight = particles.length;
        int cellWidth = particles[0].length;
        int ph = source.getWidth();
        int pv = source.getHeight();
        for (int y = 0; y < cellHeight; ++y)
            for (int x = 0; x < cellWidth; ++x)
                particles[y][x] = copyParticle(source.getPixel(ph * x / cellWidth, pv * y / cellHeight), particles[y][x].originX, particles[y][x].originY, particles[y][x]);
        savedX = new float[particles.length][particles[0].length];
        savedY = new float[particles.length][particles[0].length];
        this.source = source;
        this.host = host;
        followMode = true;
        setFloatValues(0.0f, 1.0f);
        setInterpolator(accelerator);
        setDuration(baseDuration);
    }

    public boolean draw(Canvas canvas) {
        boolean drawn = false;
        if (isStarted()) {
            for (int y = 0; y < particles.length; ++y)
                for (int x = 0; x < particles[y].length; ++x) {
                    if (followMode) {
                        followCount += 1;
                        if (followCount > followLimit) {
                            host.invalidate();
                            return true;
                        }
                        // On the first frame the exploded position is saved before followUp moves
                        // it.
                        if (firstFrame) {
                            savedX[y][x] = particles[y][x].x;
                            savedY[y][x] = particles[y][x].y;
                        }
                        particles[y][x].followUp((Float)getAnimatedValue(), bounds, source, gridStep, savedX[y][x], savedY[y][x]);
                        // Alpha is v when following and 1 - v when exploding, so particles are
                        // invisible at the start of a return and at the end of an explosion.
                        if (particles[y][x].alpha > 0) {
                            paint.setColor(particles[y][x].color);
                            paint.setAlpha((int)(Color.alpha(particles[y][x].color) * particles[y][x].alpha));
                            canvas.drawCircle(particles[y][x].x, particles[y][x].y, particles[y][x].radius, paint);
                        }
                    }
                    else {
                        advanceCount += 1;
                        if (advanceCount > advanceLimit) {
                            host.invalidate();
                            return true;
                        }
                        particles[y][x].advance((Float) getAnimatedValue(), bounds, source, gridStep);
                        if (particles[y][x].alpha > 0) {
                            paint.setColor(particles[y][x].color);
                            paint.setAlpha((int) (Color.alpha(particles[y][x].color) * particles[y][x].alpha));
                            canvas.drawCircle(particles[y][x].x, particles[y][x].y, particles[y][x].radius, paint);
                        }
                    }
                }
            // Only after a full pass is firstFrame cleared, so every particle's position is saved
            // in the same frame.
            drawn = true;
            firstFrame = false;
            host.invalidate();
        }
        return drawn;
    }

    @Override
    public void start() {
        super.start();
        // Invalidating the rect makes the host redraw and call draw for the first frame.
        host.invalidate(bounds);
    }

}
