/*
 * An overlay view that draws particle animations on top of other views. Each popView overload
 * converts the target view's visible rectangle into this view's coordinates, snapshots the view as
 * a bitmap and hands it to a ParticleAnimator kept in the animators list, which onDraw walks every
 * frame. Plain pops remove the animator when it ends; swaps chain an explosion, a reassembly from
 * a second bitmap, and finally put the new view in the old one's place in its parent.
 */
package app.popview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopField extends View {
    /**
     * Animators still running; onDraw draws each one, and end listeners remove them.
     */
    private List<ParticleAnimator> animators = new ArrayList<>();
    private int[] cellSize = new int[2];

    private void init() {
        Arrays.fill(cellSize, Utils.dp2Px(32));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ParticleAnimator animator : animators) {
            animator.draw(canvas);
        }
    }

    private void addParticleAnimation(Bitmap bitmap, final Rect globalVisibleRect, long startDelay, long duration) {
        final ParticleAnimator animator = new ParticleAnimator(this, bitmap, globalVisibleRect);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animators.remove(animation);
            }
        });
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animators.add(animator);
        animator.start();
    }

    private void addSwapAnimation(Bitmap bitmap1, final Bitmap bitmap2, final View oldView, final View newView, final Rect globalVisibleRect, final long startDelay, final long duration) {
        final ParticleAnimator animator = new ParticleAnimator(this, bitmap1, globalVisibleRect);
        final PopField self = this;

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // Built from the ended animator's particle grid, so the return starts exactly
                // where the explosion stopped, recolored from bitmap2.
                ParticleAnimator followAnimator = new ParticleAnimator(self, bitmap2, globalVisibleRect, animator.getParticleValues());
                followAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator anim1) {
                        // Replaces oldView with newView at the same child index, so sibling order
                        // is kept; the parent must be a ViewGroup.
                        ViewGroup vg = (ViewGroup)oldView.getParent();
                        int index = vg.indexOfChild(oldView);
                        vg.removeView(oldView);
                        vg.addView(newView, index);
                        newView.setVisibility(View.VISIBLE);
                    }
                });
                followAnimator.setStartDelay(startDelay);
                followAnimator.setDuration(duration);
                animators.add(followAnimator);
                followAnimator.start();
                animators.remove(animation);
            }
        });
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animators.add(animator);
        animator.start();

        // oldView is hidden right away; it stays hidden until it is removed, and newView is made
        // visible when the reassembly ends.
        oldView.setVisibility(View.INVISIBLE);
    }

    public void popView(final View view, boolean noAnim) {
        Rect globalVisibleRect = new Rect();
        view.getGlobalVisibleRect(globalVisibleRect);
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Subtracting this field's on-screen position puts the rect in this field's coordinates; a
        // view at (100, 400) with the field at (0, 80) ends at (100, 320).
        globalVisibleRect.offset(-location[0], -location[1]);
        // noAnim only skips the 150 ms shrink-and-fade of the view itself; the particle explosion
        // plays either way.
        if (!noAnim) view.animate().setDuration(150).setStartDelay(0).scaleX(0).scaleY(0).alpha(0).start();
        addParticleAnimation(Utils.createBitmapFromView(view), globalVisibleRect, 0, ParticleAnimator.baseDuration);
    }

    public void popView(final View view) {
        Rect globalVisibleRect = new Rect();
        view.getGlobalVisibleRect(globalVisibleRect);
        int[] location = new int[2];
        getLocationOnScreen(location);
        globalVisibleRect.offset(-location[0], -location[1]);
        // Uses the same view for both bitmaps and both roles, so it bursts and reassembles in
        // place, then is removed, re-added at its own index and made visible again.
        addSwapAnimation(Utils.createBitmapFromView(view), Utils.createBitmapFromView(view), view, view, globalVisibleRect, 0, ParticleAnimator.baseDuration);
    }

    public void popView(final View view, View newView) {
        Rect globalVisibleRect = new Rect();
        view.getGlobalVisibleRect(globalVisibleRect);
        int[] location = new int[2];
        getLocationOnScreen(location);
        globalVisibleRect.offset(-location[0], -location[1]);
        view.animate().setDuration(150).setStartDelay(0).scaleX(0).scaleY(0).alpha(0).start();
        addParticleAnimation(Utils.createBitmapFromView(view), globalVisibleRect, 0, ParticleAnimator.baseDuration);

        // The swap here happens at once, without waiting for the explosion, which keeps drawing
        // from its snapshot.
        ViewGroup vg = (ViewGroup)view.getParent();
        int index = vg.indexOfChild(view);
        vg.removeView(view);
        vg.addView(newView, index);
    }

    public void popView(final View view, View newView, boolean doAnimation) {
        // With doAnimation false nothing happens at all, not even the swap.
        if (doAnimation) {
            Rect globalVisibleRect = new Rect();
            view.getGlobalVisibleRect(globalVisibleRect);
            int[] location = new int[2];
            getLocationOnScreen(location);
            globalVisibleRect.offset(-location[0], -location[1]);
            view.animate().setDuration(150).setStartDelay(0).scaleX(0).scaleY(0).alpha(0).start();
            addSwapAnimation(Utils.createBitmapFromView(view), Utils.createBitmapFromView(newView), view, newView, globalVisibleRect, 0, ParticleAnimator.baseDuration);
        }
    }

    public void clear() {
        // Dropping the animators stops this field drawing them; invalidate redraws the field
        // empty.
        animators.clear();
        invalidate();
    }

    public PopField(Context context) {
        super(context);
        init();
    }

    public PopField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Adds a new field as the last child of the activity's content view, filling it, so it draws
     * over the content.
     */
    public static PopField attach2Window(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        PopField field = new PopField(activity);
        content.addView(field, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }
}
