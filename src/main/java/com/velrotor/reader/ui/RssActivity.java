/*
 * Shows RSS feed items in pages behind a ViewPager with optional sliding tabs, and passes the
 * distinct item summaries to the pager adapter as categories. onCreate sets up the toolbar, drawer
 * and tabs, then loads the default feed on a background task. That task builds the pager adapter,
 * which onPostExecute attaches on the main thread or replaces with an empty state. Selecting a
 * page moves the toolbar's scroll tracking to that page's list. Results from other screens either
 * open a detail screen with the returned extras or are passed on to the current page.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RssActivity extends BaseActivity {

    private ProgressBar progressBar;

    private static final String LOG_TAG = RssActivity.class.getSimpleName();

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private RssFragmentAdapter fragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);
        // Zero animations in both directions turn off the transition into this screen;
        // onBackPressed does the same on the way out.
        overridePendingTransition(0, 0);
        getToolbar();
        getSupportActionBar().setTitle(R.string.rss);

        autoHideHeaderbar = false;
        setHeaderBar(findViewById(R.id.headerbar));
        initNavigationDrawer();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        viewPager = (ViewPager) findViewById(R.id.rss_view_pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // Set up the tabs if the layout contains them
        if (tabLayout != null) {
            tabLayout.setCustomTabView(R.layout.rss_tab_indicator, android.R.id.text1);

            final Resources res = getResources();
            tabLayout.setSelectedIndicatorColors(res.getColor(R.color.rss_tab_selected_strip));
            // Page changes reach the pager through the tab layout's listener, so this only takes
            // effect when the layout has tabs.
            tabLayout.setOnPageChangeListener(createPageChangeListener());
        }

        progressBar.setVisibility(View.VISIBLE); // Show loading indicator...
        loadFeeds(); // Load RSS feeds in the background
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked on every resume, so a return from a detail screen counts again.
        TrackingUtilities.getInstance().trackQuery("RSSList");
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moves scroll tracking to the new page, forces the toolbar visible and announces
                // the page title for accessibility services.
                enableToolbarAutoHide();
                setToolbarVisible(true);
                tabLayout.announceForAccessibility(fragmentAdapter.getPageTitle(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private void loadFeeds() {
        // Load feeds async
        new AsyncTask<Void, Void, Void>() {

            // Runs off the main thread and only assigns fragmentAdapter; views are touched in
            // onPostExecute. An IOException leaves fragmentAdapter null, which leads to the empty
            // state.
            @Override protected Void doInBackground(Void... params) {
                try {
                    FullRSSParser parser = FullRSS.loadDefaultFeed();

                    // The copy lets the offline filter below remove items without changing the
                    // parser's own list.
                    List<RSSItem> items = new ArrayList<>(parser.getItems());
                    // Caching runs on its own background task, so the filtering below neither
                    // waits for it nor blocks it.
                    cacheParser(parser); // Cache parser asynchronously

                    // Without connectivity only locally stored items are kept
                    if (!NetworksUtilityKt.isNetworkConnected()) {
                        for (ListIterator<RSSItem> iterator = items.listIterator(); iterator.hasNext(); ) {
                            // Each item is cast to FullRSS for its content path and is kept only
                            // if storage already holds that path.
                            String path = ((FullRSS) iterator.next()).getContentPath();
                            if (!Storage.getStorage().hasContent(path)) {
                                iterator.remove(); // Remove item from list
                            }
                        }
                    }

                    // Build string list of categories
                    List<String> categories = new ArrayList<>();
                    // Summaries are collected once each, in first-seen order: items with summaries
                    // A, B, A give categories [A, B].
                    if (items.size() > 0) {
                        for (RSSItem item : items) {
                            if(!categories.contains(item.getSummary())) {
                                categories.add(item.getSummary());
                            }
                        }
                    }

                    fragmentAdapter = new RssFragmentAdapter(getSupportFragmentManager(), (List) items, categories);
                } catch (IOException e) {
                    L.error(LOG_TAG, "IOException: " + e.getMessage(), e);
                }
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                progressBar.setVisibility(View.GONE);

                // A failed load or an adapter with no pages shows the empty-state view, if the
                // layout has one.
                if (fragmentAdapter == null || fragmentAdapter.getCount() == 0) {
                    View emptyState = findViewById(R.id.rss_empty_state_layout);
                    if (emptyState != null) {
                        emptyState.setVisibility(View.VISIBLE);
                    }
                }

                if (fragmentAdapter != null) {
                    // Tabs become visible only when there is more than one page.
                    if (fragmentAdapter.getCount() > 1) {
                        tabLayout.setVisibility(View.VISIBLE);
                    }
                    viewPager.setAdapter(fragmentAdapter);
                    tabLayout.setViewPager(viewPager);
                }
            }
        }.execute();
    }

    /**
     * Fire-and-forget on AsyncTask's shared executor; any exception from caching is logged and
     * never reaches the loading task.
     */
    private void cacheParser(final FullRSSParser parser) {
        AsyncTask.execute(new Runnable() {
            @Override public void run() {
                try {
                    FullRSS.cacheItems(parser);
                } catch (Exception e) {
                    L.error(LOG_TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Clears scroll listeners from every page's RecyclerView, including any the page added itself.
     * It then hands the current page's RecyclerView to setScrollingView, so only the visible page
     * drives the toolbar. Before the feed has loaded this does nothing, and a page whose list is
     * not created yet is logged and gets no tracking.
     */
    public void enableToolbarAutoHide() {
        if (fragmentAdapter != null) {
            // Remove old scrolllistener
            int count = fragmentAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Fragment item = fragmentAdapter.getItem(i);
                if (item != null && item instanceof RssContentFragment) {
                    RecyclerView rv = ((RssContentFragment) item).getRecyclerView();
                    if (rv != null) {
                        rv.clearOnScrollListeners();
                    }
                }
            }
            // Add new scroll listener
            int position = viewPager.getCurrentItem();
            Fragment item = fragmentAdapter.getItem(position);
            if (item != null && item instanceof RssContentFragment) {
                RecyclerView rv = ((RssContentFragment) item).getRecyclerView();
                if (rv != null) {
                    L.debug(LOG_TAG, "Enabling toolbar auto hide for position " + position);
                    setScrollingView(rv);
                } else {
                    L.warn(LOG_TAG, "Null when enabling toolbar auto hide for position " + position);
                }
            }
        }
    }

    @Override
    protected String getNavigationItemKey() {
        return "nav_drawer_item_rss";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On RESULT_OK for request 9001, the returned extras are forwarded unchanged to
        // RssDetailActivity under request 1003; any other result just hides the progress again.
        if (requestCode == 9001) {
            setProgressVisible(true); // Lad brugeren vente

            if (resultCode == RESULT_OK) {
                setProgressVisible(false);
                Intent rssDetailIntent = new Intent(this, RssDetailActivity.class);
                rssDetailIntent.putExtras(intent.getExtras());
                startActivityForResult(rssDetailIntent, 1003);
            } else {
                setProgressVisible(false); // Brugeren skal ikke vente laengere
            }
        }

        // Results for request 1003 are passed on to the page currently shown, when that page is an
        // RssContentFragment.
        if (requestCode == 1003 && fragmentAdapter != null && viewPager != null) {
            final int position = viewPager.getCurrentItem();
            final Fragment item = fragmentAdapter.getItem(position);
            if (item != null && item instanceof RssContentFragment) {
                item.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }
}
