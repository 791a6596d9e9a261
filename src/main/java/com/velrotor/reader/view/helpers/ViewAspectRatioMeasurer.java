package com.velrotor.reader.view.helpers;

import android.view.View;

/**
 * Works out a view's size from its measure specs so that width / height equals the aspect ratio:
 * an exact or bounded width gives the height, and an unbounded width follows from the height.
 */
public class ViewAspectRatioMeasurer {
    private final double aspectRatio;
    private int measuredWidth;
    private int measuredHeight;

    public ViewAspectRatioMeasurer(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Width leads unless only the height is bounded.
        if (widthMode != View.MeasureSpec.UNSPECIFIED || heightMode == View.MeasureSpec.UNSPECIFIED) {
            measuredWidth = width;
            // E.g. width 300 at ratio 1.5 gives height 200.
            measuredHeight = (int) Math.round(width / aspectRatio);
            // An exact height always wins, a bounded one only when exceeded; the width is
            // recomputed only when it is not exact, so exact width and height can break the ratio.
            if (heightMode == View.MeasureSpec.EXACTLY || heightMode == View.MeasureSpec.AT_MOST && measuredHeight > height) {
                measuredHeight = height;
                if (widthMode != View.MeasureSpec.EXACTLY) {
                    measuredWidth = (int) Math.round(height * aspectRatio);
                }
            }
        } else {
            measuredHeight = height;
            // E.g. height 200 at ratio 1.5 gives width 300.
            measuredWidth = (int) Math.round(height * aspectRatio);
        }
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }
}
