/*
 * Full-screen pager that shows one RSS item per page, filled from the list passed in
 * extra_rss_list and starting at the item whose guid matches extra_rss_guid, or at the saved
 * position. It reports an open and a close to TrackingUtilities when the selected page changes,
 * when the screen turns off or on, and when the screen is left with back. Toolbar buttons and keys
 * change the text size of all registered detail fragments or share the current one. As a floating
 * window it closes on a touch outside itself.
 */
package com.velrotor.reader.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.view.HackyViewPager;
import com.velrotor.reader.view.animation.DepthPageTransformer;
import com.velrotor.reader.view.animation.ZoomOutPageTransformer;

import java.util.ArrayList;

public class RssDetailActivity extends BaseActivity {

    private static final String TAG = RssDetailActivity.class.getSimpleName();

    private BroadcastReceiver screenReceiver;
    private HackyViewPager pager;
    private ArrayList<FullRSS> rssList;
    private RegisteringFragmentStatePagerAdapter pagerAdapter;
    /**
     * Index of the page currently tracked as open; -1 means none has been tracked yet, so no close
     * is reported for it.
     */
    private int currentPosition = -1;
    /**
     * Kept so the list and the start position can be read back from the saved state during
     * onCreate.
     */
    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;

        L.debug(TAG,"RssDetailActivity onCreate started");

        setContentView(R.layout.activity_detail_rss);

        Toolbar toolbar = getToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            ImageView smallerText = (ImageView) toolbar.findViewById(R.id.rss_smaller_text);
            ImageView share = (ImageView) toolbar.findViewById(R.id.rss_share);
            ImageView biggerText = (ImageView) toolbar.findViewById(R.id.rss_bigger_text);
            if (smallerText != null) {
                smallerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeTextSize(-10);
                    }
                });
            }
            if (biggerText != null) {
                biggerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeTextSize(10);
                    }
                });
            }
            if (share != null) {
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareCurrentArticle();
                    }
                });
                // The share button keeps its listener but is hidden when sharing is disabled in
                // resources.
                if (!resources.getBoolean(R.bool.enable_rss_sharing)) {
                    share.setVisibility(View.GONE);
                }
            }
        }

        if (Application.isSecureApp()) {
        }

        screenReceiver = createScreenReceiver();

        // Read under the same key RssCardHelper uses for the list, and later used for both the
        // pager adapter and the tracking calls.
        rssList = (ArrayList<FullRSS>) ActivityUtility.getSerializableExtra(getIntent(), savedState, "extra_rss_list");

        pager = (HackyViewPager) findViewById(R.id.rss_pager);

        // Page animations and gaps apply only outside a floating window on API levels above
        // JELLY_BEAN; otherwise the pager just gets a white background.
        if (!isFloatingWindow() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

            if (resources.getBoolean(R.bool.rss_zoom_out_animation)) {
                pager.setPageTransformer(true, new ZoomOutPageTransformer());
            }
            // If both animation flags are set, this call replaces the zoom-out transformer, so the
            // depth animation wins.
            if (resources.getBoolean(R.bool.rss_depth_animation)) {
                pager.setPageTransformer(true, new DepthPageTransformer());
            }
            // A page margin plus horizontal padding with clipToPadding off lets the neighbouring
            // pages show at the sides on large layouts.
            if (resources.getBoolean(R.bool.rss_display_page_gap) && resources.getBoolean(R.bool.large_layout)) {
                int pageMarginPx = (int)resources.getDimension(R.dimen.rss_horizontal_page_margin);
                pager.setPageMargin(pageMarginPx);
                pager.setClipToPadding(false);
                int pagePaddingPx = (int)resources.getDimension(R.dimen.rss_horizontal_page_padding);
                pager.setPadding(pagePaddingPx, 0, pagePaddingPx, 0);
            }
        } else {
            pager.setBackgroundColor(resources.getColor(R.color.white));
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // A selection of the page already tracked is ignored; otherwise the previous page is
            // closed before the new one is opened, so tracking for both never runs at once.
            @Override
            public void onPageSelected(int position) {
                if (currentPosition != position) {
                    if (currentPosition >= 0) {
                        trackPageClosed(currentPosition);
                    }
                    trackPageOpened(position);
                    currentPosition = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // FLAG_NOT_TOUCH_MODAL together with FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the
        // window as ACTION_OUTSIDE, which onTouchEvent turns into back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // This local shadows the field until the field is assigned after the adapter is set; it
        // stays 0 when no item has the requested guid.
        int currentPosition = 0;

        if (savedState == null) {
            String rssId = getIntent().getStringExtra("extra_rss_guid");
            for (int i = 0; i < rssList.size(); ++i) {
                if (rssList.get(i).getGuid().equals(rssId)) {
                    currentPosition = i;
                    break;
                }
            }
            // The start page is set through HackyViewPager before any adapter exists; a restored
            // activity instead takes the position saved by onSaveInstanceState.
            pager.setCurrentItemWhenAdapterIsNull(currentPosition);
        } else {
            currentPosition = savedState.getInt("extra_position", 0);
        }

        pagerAdapter = new RssPagerAdapter(getSupportFragmentManager(), rssList);
        pager.setAdapter(pagerAdapter);

        // An open is tracked here only on a fresh start at position 0; a restored activity tracks
        // no open in onCreate.
        if (savedState == null && currentPosition == 0) {
            trackPageOpened(currentPosition);
        }

        // Set initial position
        this.currentPosition = currentPosition;

        // Screen off and on are tracked as a close and an open of the current page; the receiver
        // is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(screenReceiver, filter);
    }

    @Override
    protected int getNavigationIcon() {
        return isFloatingWindow() ? R.drawable.ic_close_white_24dp : R.drawable.ic_arrow_back;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
    }

    public BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    trackPageClosed(pager.getCurrentItem());
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    trackPageOpened(pager.getCurrentItem());
                }
            }
        };
    }

    /**
     * Only ACTION_OUTSIDE is handled here, which the window flags set in onCreate deliver.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (MotionEvent.ACTION_OUTSIDE == me.getAction()) {
            this.onBackPressed();
            return true;
        }
        return super.onTouchEvent(me);
    }

    /**
     * The position must be a valid index into rssList.
     */
    private void trackPageOpened(int position) {
        FullRSS rss = rssList.get(position);
        TrackingUtilities.getInstance().startFullRss(rss);
    }

    private void trackPageClosed(int position) {
        FullRSS rss = rssList.get(position);
        TrackingUtilities.getInstance().endFullRss(rss);
    }

    /**
     * Shares only when a fragment is registered for the current page.
     */
    public void shareCurrentArticle() {
        RssDetailFragment fragment = (RssDetailFragment)pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
        if (fragment != null) {
            fragment.shareArticle();
        }
    }

    /**
     * The delta goes to every registered fragment, not only the visible one, so neighbouring pages
     * keep the same text size.
     */
    public void changeTextSize(int delta) {
        SparseArray<Fragment> registered = pagerAdapter.getRegisteredFragments();
        for (int i = 0; i < registered.size(); i++) {
            RssDetailFragment fragment = (RssDetailFragment) registered.get(registered.keyAt(i));
            if (fragment != null) {
                fragment.adjustTextZoom(delta);
            }
        }
    }

    /**
     * Saved under the key onCreate reads when it is restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_position", pager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.getInstance().trackQuery("RSS");

        // Hides only the framework action bar, if one exists, and makes the pager fullscreen.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            actionBar.hide();
        }

        L.debug(TAG, "onResume done");
    }

    private boolean isFloatingWindow() {
        Resources.Theme theme = getTheme();
        TypedValue value = new TypedValue();
        // A theme without the attribute, or with a zero value, counts as not floating.
        return (theme != null && theme.resolveAttribute(R.attr.isFloatingWindow, value, true) && value.data != 0);
    }

    /**
     * Back first goes back inside the current page's web view; only when it can't go back is the
     * page's close tracked and the activity finished.
     */
    @Override
    public void onBackPressed() {
        RssDetailFragment fragment = (RssDetailFragment)pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
        if (fragment == null || !fragment.goBackInWebView()) {
            trackPageClosed(pager.getCurrentItem());
            super.onBackPressed();
        }
    }

    /**
     * Handled keys return true, and any other key goes to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // ViewPager clamps out-of-range indexes, so left on the first page or right on the
                // last leaves the page unchanged.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;

            // MINUS passes +10, the same delta as the bigger-text button, and SLASH passes -10,
            // the same as the smaller-text button.
            case KeyEvent.KEYCODE_MINUS:
                changeTextSize(10);
                break;
            case KeyEvent.KEYCODE_SLASH:
                changeTextSize(-10);
                break;

            default:
                return super.onKeyUp(keyCode, event);
        }

        return true;
    }
}
