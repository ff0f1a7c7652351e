/*
 * VideoView that takes the full size its parent offers. getDefaultSize with 0 returns the spec's
 * size for exact or at-most specs and 0 for unspecified ones, without regard to the video's aspect
 * ratio.
 */
package com.fenvitro.beework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满所在区域的VideoView（不按视频比例缩放）
 */
public class FullVideoView extends VideoView {

    public FullVideoView(Context context) {
        super(context);
    }

    public FullVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
