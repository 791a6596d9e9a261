package com.velrotor.reader.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores the IllegalArgumentException a pointer-index mix-up in a zoomable child
 * can raise while intercepting touches, and that can be given its first page before its adapter.
 */
public class HackyViewPager extends ViewPager {
    private int pendingItem = -1;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false leaves the gesture with the child instead of crashing.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The page shown once an adapter is set, when none is set yet. */
    public void setCurrentItemWhenAdapterIsNull(int item) {
        if (getAdapter() == null) {
            // Only the latest request is kept; a negative item means none.
            pendingItem = item;
        } else {
            setCurrentItem(item, false);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The adapter must be in place before setCurrentItem; the jump is made without animation.
        super.setAdapter(adapter);
        if (adapter != null && pendingItem >= 0) {
            setCurrentItem(pendingItem, false);
            // Cleared so a later setAdapter does not jump back to this page.
            pendingItem = -1;
        }
    }
}
