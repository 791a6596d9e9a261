/*
 * showToolTipForView adds a ToolTipView at wrap-content size and returns it at once, so the caller
 * can set a click listener before it appears. Positioning waits for the tool tip's first pre-draw,
 * when its size is known. At that point both views' screen positions are turned into coordinates
 * within this layout, and ToolTipView.showBelow is called with them.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Layout over the screen that holds {@link ToolTipView}s, each placed below the view it is shown for.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipView showToolTipForView(ToolTip toolTip, final View view, ToolTipView.ViewGoneCallback callback) {
        final ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, callback);
        addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        toolTipView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first means the placement and its animation run only once,
                // not before every frame.
                toolTipView.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] layoutLocation = new int[2];
                int[] viewLocation = new int[2];
                getLocationOnScreen(layoutLocation);
                view.getLocationOnScreen(viewLocation);
                // For example, with this layout at screen (0, 100) and an 80×40 anchor at (200,
                // 300), the anchor's centre is x = 200 − 0 + 40 = 240 and its bottom is y = 300 −
                // 100 + 40 = 240.
                toolTipView.showBelow(viewLocation[0] - layoutLocation[0] + view.getWidth() / 2,
                        viewLocation[1] - layoutLocation[1] + view.getHeight(), getWidth());
                // Returning true lets this frame be drawn, with the new position already in place.
                return true;
            }
        });
        return toolTipView;
    }
}
