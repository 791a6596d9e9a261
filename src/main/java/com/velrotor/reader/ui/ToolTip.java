package com.velrotor.reader.ui;

import android.view.View;

/**
 * What a {@link ToolTipView} shows: its content view, background colour, shadow and how it appears.
 */
public class ToolTip {

    public enum AnimationType {
        NONE, FROM_MASTER_VIEW, FROM_TOP
    }

    /**
     * Must be set before a ToolTipView is built, because its constructor uses this view without a
     * null check.
     */
    View contentView;
    /**
     * Stays 0 (fully transparent) unless withColor is called.
     */
    int color;
    boolean shadow;
    AnimationType animationType = AnimationType.FROM_MASTER_VIEW;

    public ToolTip withContentView(View view) {
        contentView = view;
        return this;
    }

    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withShadow() {
        shadow = true;
        return this;
    }

    public ToolTip withAnimationType(AnimationType animationType) {
        this.animationType = animationType;
        return this;
    }
}
