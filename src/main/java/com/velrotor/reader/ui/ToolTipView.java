/*
 * Wraps the ToolTip's content view, taking its background colour and optional shadow. showBelow
 * places the tool tip and plays its appear animation. A click removes it and then tells the click
 * listener. remove reports to the ViewGoneCallback only when the view was actually detached, so a
 * second call does nothing.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A tool tip shown below a view inside a {@link ToolTipRelativeLayout}. A click on it removes it and
 * tells its listener; once removed, its {@link ViewGoneCallback} is told.
 */
public class ToolTipView extends FrameLayout implements View.OnClickListener {

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    public interface ViewGoneCallback {
        void onViewGone();
    }

    /**
     * In milliseconds, shared by both appear animations.
     */
    private static final long animationDuration = 200;
    private final ToolTip toolTip;
    private final ViewGoneCallback viewGoneCallback;
    private OnToolTipViewClickedListener listener;

    ToolTipView(Context context, ToolTip toolTip, ViewGoneCallback viewGoneCallback) {
        super(context);
        this.toolTip = toolTip;
        this.viewGoneCallback = viewGoneCallback;
        setBackgroundColor(toolTip.color);
        if (toolTip.shadow) {
            // 8 dp turned into pixels; at a density of 2 the elevation is 16 px.
            setElevation(8 * getResources().getDisplayMetrics().density);
        }
        // A view can have only one parent, and addView throws IllegalStateException for a child
        // that already has one, so the content is detached first.
        if (toolTip.contentView.getParent() != null) {
            ((ViewGroup) toolTip.contentView.getParent()).removeView(toolTip.contentView);
        }
        addView(toolTip.contentView);
        setOnClickListener(this);
    }

    /** Places the tool tip below the anchor (coordinates in the parent layout) and shows it. */
    void showBelow(int anchorCenterX, int anchorBottom, int parentWidth) {
        // Centres the tool tip under the anchor but clamps it to the parent. With parent 1080,
        // width 400 and anchor centre 1000: 1000 − 200 = 800, min(680, 800) = 680. If it is wider
        // than the parent, the result is 0.
        setX(Math.max(0, Math.min(parentWidth - getWidth(), anchorCenterX - getWidth() / 2)));
        setY(anchorBottom);
        if (toolTip.animationType == ToolTip.AnimationType.FROM_TOP) {
            // Starts one tool-tip height above the anchor's bottom, then slides down to it while
            // fading in; with NONE it simply appears in place.
            setTranslationY(anchorBottom - getHeight());
            setAlpha(0);
            animate().translationY(anchorBottom).alpha(1).setDuration(animationDuration);
        } else if (toolTip.animationType == ToolTip.AnimationType.FROM_MASTER_VIEW) {
            setScaleY(0);
            // A pivot at the top edge makes the tool tip unfold downward from the anchor rather
            // than from its middle.
            setPivotY(0);
            animate().scaleY(1).setDuration(animationDuration);
        }
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Removed before the listener runs, so the listener already sees it detached.
        remove();
        if (listener != null) {
            listener.onToolTipViewClicked(this);
        }
    }

    public void remove() {
        ViewGroup parent = (ViewGroup) getParent();
        // A tool tip with no parent was already removed, so the gone callback is not repeated.
        if (parent != null) {
            parent.removeView(this);
            if (viewGoneCallback != null) {
                viewGoneCallback.onViewGone();
            }
        }
    }
}
