/*
 * Keeps a horizontally scrolling row of tabs in step with a ViewPager. setViewPager builds one tab
 * per adapter page and installs InternalListener on the pager. That listener moves the underline
 * drawn by TabStrip, scrolls the moving tab towards the centre and forwards each event to the
 * optional listeners set here. setCustomTabView has to be called before setViewPager, because the
 * tabs are inflated from those ids. When a kiosk adapter is set, each page selection releases it,
 * gives it the new position and refreshes it.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;

/**
 * Tab strip for a ViewPager: one tab per page title, the selected tab underlined; a tap selects
 * its page. Page changes go on to the listener set here and, for the kiosk, to its adapter.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Told how far the pager has moved between its first and second page. */
    public interface SlidingTabLayoutPageOffsetListener {
        void onPageOffset(float positionOffset);
    }

    /**
     * The only child of the scroll view; it holds the tab views and draws the indicator beneath
     * them.
     */
    private final TabStrip strip;
    /**
     * Both ids stay 0 until setCustomTabView sets them.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;
    /**
     * Gets every pager event by forwarding, because InternalListener takes the pager's own
     * listener slot.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private SlidingTabLayoutPageOffsetListener pageOffsetListener;
    private KioskFragmentAdapter adapter;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs together are narrower than the view.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, so at least one colour must be passed.
        strip.paint.setColor(colors[0]);
        strip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setPageOffsetListener(SlidingTabLayoutPageOffsetListener listener) {
        pageOffsetListener = listener;
    }

    /** The kiosk adapter is told which page was left (release) and which is current (refresh). */
    public void setAdapter(KioskFragmentAdapter adapter) {
        this.adapter = adapter;
        // With a pager already set, the adapter learns the current page at once. Otherwise it
        // hears of its first page on the next onPageSelected.
        if (viewPager != null) {
            adapter.onItemChanged(viewPager.getCurrentItem());
            adapter.refresh();
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears the tabs of any earlier pager, so a second call rebuilds the strip instead of
        // appending to it.
        strip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces whatever listener the pager had, which is why page events are forwarded to
            // pageChangeListener.
            viewPager.setOnPageChangeListener(new InternalListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, strip, false);
            ((TextView) tabView.findViewById(tabViewTextViewId)).setText(pagerAdapter.getPageTitle(i));
            // Each click listener keeps its own copy of the loop index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tabView);
        }
        // Marks the pager's current page as selected and places the underline fully under its tab.
        strip.onPageScrolled(viewPager.getCurrentItem(), 0);
    }

    private void scrollToTab(int position, float offset) {
        View tab = strip.getChildAt(position);
        if (tab != null) {
            // Puts the point offset of the way across the tab at the centre of the view. Example:
            // tab left 300, width 100, offset 0.5, view width 400 gives 300 + 50 - 150 = 200.
            // HorizontalScrollView clamps this to its scroll range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private class InternalListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            strip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            // Reports only while the pager is between page 0 and page 1, where positionOffset runs
            // from 0 to 1.
            if (pageOffsetListener != null && position == 0) {
                pageOffsetListener.onPageOffset(positionOffset);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Offset 0 puts the underline wholly under the newly selected tab.
            strip.onPageScrolled(position, 0);
            if (adapter != null) {
                // Releases the page being left before the index changes, then refreshes for the
                // new page.
                adapter.release();
                adapter.onItemChanged(position);
                adapter.refresh();
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private static class TabStrip extends LinearLayout {
        final Paint paint = new Paint();
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the indicator would never be
            // drawn.
            setWillNotDraw(false);
        }

        /**
         * During a drag, position is the left of the two visible pages and offset is how far the
         * pager has moved towards the next one.
         */
        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // Exactly one tab is selected at a time, so tab layouts can style that state.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(selectedPosition);
            if (tab != null) {
                // 3 dp in pixels; at density 2 the bar is 6 px high, along the strip's bottom
                // edge.
                int thickness = (int) (3 * getResources().getDisplayMetrics().density);
                // The bar keeps the current tab's width and slides right by its share of that
                // width. Example: left 200, width 100, offset 0.25 draws from 225 to 325.
                float left = tab.getLeft() + selectionOffset * tab.getWidth();
                canvas.drawRect(left, getHeight() - thickness, left + tab.getWidth(), getHeight(), paint);
            }
        }
    }
}
