/*
 * Reads a catalog and start page from the launching intent, prefers the stored copy of that
 * catalog, and lays its pages out as spreads in a ViewPager. The pager's fragments fetch their
 * spread, catalog, fetcher and search results back from this activity by position. The spread list
 * and adapter are rebuilt whenever the catalog or orientation changes. Fragments report their
 * views and visibility here, which keeps the live fragment list and feeds page views to the
 * tracker. Local broadcasts drive paging, the page bar, zoom tracking and reloads after downloads,
 * and the page shown is stored as the bookmark on pause and before another catalog replaces it.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.SpreadPageFragment;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.image.SpreadFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The page reader: a ViewPager of spreads of a downloaded catalog, one page a spread in portrait and page pairs
 * (even left, odd right, the first page alone) in landscape. The page read last is kept as the catalog's bookmark
 * page and opened again when no start page is asked for.
 */
public class SpreadActivity extends BaseActivity {

    /**
     * EXTRA_PAGE is read both from the launching intent and from the saved instance state; a value
     * of 0 or less means no page was asked for.
     */
    public static final String EXTRA_CATALOG = "com.velrotor.reader.catalog";
    public static final String EXTRA_PROVISIONAL = "com.velrotor.reader.provisional";
    public static final String EXTRA_PAGE = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";
    /**
     * Only checked for null: when it is absent, Up also starts the home activity before finishing.
     */
    public static final String EXTRA_CLASS_NAME = "com.velrotor.reader.class_name";

    /**
     * Actions this activity listens for through LocalBroadcastManager, so they only arrive from
     * senders in the same process; the receiver below handles each one.
     */
    public static final String ACTION_NEXT = "com.velrotor.reader.action.NEXT_SPREAD";
    public static final String ACTION_PREVIOUS = "com.velrotor.reader.action.PREVIOUS_SPREAD";
    public static final String ACTION_ZOOMED = "com.velrotor.reader.action.ZOOMED_SPREAD";
    public static final String ACTION_HIDE_PAGE_BAR = "com.velrotor.reader.action.HIDE_PAGE_BAR";
    public static final String ACTION_SHOW_PAGE_BAR = "com.velrotor.reader.action.SHOW_PAGE_BAR";
    public static final String ACTION_PAGE_DOWNLOADED = "com.velrotor.reader.action.PAGE_DOWNLOADED";

    /**
     * Replaced on each readIntent and null until the first intent with a catalog, which is why the
     * lifecycle hooks and saveBookmark check it.
     */
    private Catalog catalog;
    private SearchResultSet searchResultSet;
    private String callerClassName;
    /**
     * Sections of the catalog, used to find the section of a page when page views go to the
     * tracker.
     */
    private List<Section> sections;
    /**
     * A spread's position in this list is its pager position and the index each SpreadPageFragment
     * is created with.
     */
    private final List<Spread> spreads = new ArrayList<>();
    /**
     * Fragments whose views exist, kept by onSpreadViewCreated so that a finished page download
     * can reach them.
     */
    private final List<SpreadPageFragment> fragments = new ArrayList<>();

    private ViewPager pager;
    private TextView pageNumber;
    private SpreadFetcher spreadFetcher;
    /**
     * Previous zoom state, starting unzoomed at scale 100 and offset 0,0; sent as the before
     * values of the next zoom event and then overwritten.
     */
    private int zoomScale = 100, zoomX, zoomY;

    /**
     * Opens the reader for a result, passing the provisional item whose authentication readIntent
     * copies onto the stored catalog.
     */
    public static void start(Activity activity, Catalog catalog, Provisional provisional, int page, int requestCode) {
        Intent intent = new Intent(activity, SpreadActivity.class);
        intent.putExtra(EXTRA_CATALOG, catalog);
        intent.putExtra(EXTRA_PROVISIONAL, provisional);
        intent.putExtra(EXTRA_PAGE, page);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the reader from a search: with no provisional item, the intent catalog's own
     * authentication is copied, and the result set lets fragments mark the query's hits.
     */
    public static void start(Activity activity, Catalog catalog, int page, SearchResultSet searchResultSet) {
        Intent intent = new Intent(activity, SpreadActivity.class);
        intent.putExtra(EXTRA_CATALOG, catalog);
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(Keys.SEARCH_RESULT_SET, searchResultSet);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);
        pager = (ViewPager) findViewById(R.id.spread_pager);
        pageNumber = (TextView) findViewById(R.id.spread_page_number);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Each page image is sized for the screen height and for half the width in landscape,
        // where two pages share the screen; a 1920x1080 landscape screen gives 960x1080 per page.
        spreadFetcher = new SpreadFetcher(this, metrics.widthPixels / (landscape ? 2 : 1), metrics.heightPixels);
        spreadFetcher.initCache(new SpreadCache.ImageCacheParams(this, "spreads"));
        spreadFetcher.initGlyphCache(getFragmentManager(), new GlyphCache.GlyphCacheParams());
        // the spread views find the same glyph cache only once its fragment is added
        getFragmentManager().executePendingTransactions();

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageNumber(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // no spread decoding while a page is dragged
                spreadFetcher.setPaused(state == ViewPager.SCROLL_STATE_DRAGGING);
            }
        });

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_NEXT, ACTION_PREVIOUS, ACTION_ZOOMED, ACTION_HIDE_PAGE_BAR, ACTION_SHOW_PAGE_BAR, ACTION_PAGE_DOWNLOADED}) {
            filter.addAction(action);
        }
        // Registered before the first layout and removed in onDestroy, so broadcasts reach the
        // activity for its whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // After recreation the saved page wins; otherwise 0 lets readIntent fall back to the
        // intent's page or the bookmark.
        int page = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_PAGE, 0) : 0;
        readIntent(getIntent(), page);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Page 0, so the new intent's page or its bookmark decides rather than the page shown now.
        readIntent(intent, 0);
    }

    /** Opens the intent's catalog at the page given (saved state), else at its start page, else at the bookmark page. */
    private void readIntent(Intent intent, int page) {
        Catalog extra = (Catalog) intent.getSerializableExtra(EXTRA_CATALOG);
        // An intent without a catalog closes the reader.
        if (extra == null) {
            finish();
            return;
        }
        // Runs while catalog and spreads still describe the previous catalog, so that one keeps
        // its last page before it is replaced; on the first open catalog is null and nothing is
        // stored.
        saveBookmark();
        Catalog stored = DatabaseHelper.getInstance().getCatalog(extra.getCustomer(), extra.getCatalog());
        Provisional provisional = (Provisional) intent.getSerializableExtra(EXTRA_PROVISIONAL);
        if (stored != null) {
            // the opener's authentication of the issue goes with it
            stored.copyAuthenticateResponse(provisional != null ? provisional : extra);
        }
        // The stored copy carries the bookmark and local state; the intent's copy is used only
        // when the database has none.
        catalog = stored != null ? stored : extra;
        searchResultSet = (SearchResultSet) intent.getSerializableExtra(Keys.SEARCH_RESULT_SET);
        callerClassName = intent.getStringExtra(EXTRA_CLASS_NAME);
        if (page <= 0) {
            page = intent.getIntExtra(EXTRA_PAGE, 0);
        }
        // Example: saved page 0, intent page 0 and bookmark 7 open page 7.
        if (page <= 0) {
            page = catalog.getBookmarkPage(Catalog.Bookmark.Page);
        }
        setTitle(catalog.getTitle());
        sections = DatabaseHelper.getInstance().getSections(catalog);
        openSpreads(page);
    }

    /** Lays the catalog out as spreads for the current orientation and shows the one holding the page. */
    private void openSpreads(int page) {
        spreads.clear();
        int pages = catalog.getPages();
        // Landscape with 5 pages gives (1), (2,3), (4,5); with 6 pages a lone (6) follows, its
        // right page 0 meaning none. Portrait gives one spread per page.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spreads.add(new Spread("page", 1, 0));
            for (int left = 2; left <= pages; left += 2) {
                spreads.add(new Spread("page", left, left + 1 <= pages ? left + 1 : 0));
            }
        } else {
            for (int p = 1; p <= pages; p++) {
                spreads.add(new Spread("page", p, 0));
            }
        }
        // A new adapter each time makes the pager drop fragments built for the old layout and ask
        // again by the new positions, so the spread list must be filled before this.
        pager.setAdapter(new SpreadPagerAdapter());
        int index = indexOfPage(page);
        pager.setCurrentItem(index, false);
        // Called directly because setCurrentItem to the item already selected, such as position 0
        // on a fresh adapter, need not fire onPageSelected.
        showPageNumber(index);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilt around the first page of the spread shown: going to portrait from the landscape
        // spread (4,5) opens page 4.
        if (catalog != null) openSpreads(getCurrentPage());
    }

    /**
     * Returns the position of the spread holding the page, or 0 when none does, such as for a page
     * past the end.
     */
    private int indexOfPage(int page) {
        for (int i = 0; i < spreads.size(); i++) {
            if (spreads.get(i).pages.leftPage == page || spreads.get(i).pages.rightPage == page) {
                return i;
            }
        }
        return 0;
    }

    private void showPageNumber(int index) {
        // Ignores positions outside the current list.
        if (index < 0 || index >= spreads.size()) return;
        Spread spread = spreads.get(index);
        // A pair shows both page numbers with the total, a single page shows one number with the
        // total.
        pageNumber.setText(spread.pages.rightPage > 0
                ? getString(R.string.spread_pages_number, spread.pages.leftPage, spread.pages.rightPage, catalog.getPages())
                : getString(R.string.spread_page_number, spread.pages.leftPage, catalog.getPages()));
    }

    /** The first page of the spread shown. */
    public int getCurrentPage() {
        // Returns 1 before any spread exists; for a pair the left page stands for the spread, so
        // the bookmark and saved state hold the left page.
        return spreads.isEmpty() ? 1 : spreads.get(pager.getCurrentItem()).pages.leftPage;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public SearchResultSet getSearchResultSet() {
        return searchResultSet;
    }

    public SpreadFetcher getSpreadFetcher() {
        return spreadFetcher;
    }

    public Spread getSpread(int index) {
        // Throws for an index outside the current spreads; fragments call it with the index the
        // adapter gave them.
        return spreads.get(index);
    }

    /** A spread fragment's view was made (true) or dropped. */
    public void onSpreadViewCreated(SpreadPageFragment fragment, boolean created) {
        // Only live views are kept, so a download broadcast reloads just the fragments that have a
        // view.
        if (created) fragments.add(fragment);
        else fragments.remove(fragment);
    }

    /** A spread came into view or left it: its pages are told to the tracker. */
    public void onSpreadShown(Spread spread, boolean shown) {
        SpreadTrackerHelper tracker = SpreadTrackerHelper.getInstance(catalog);
        // Both page slots of the spread go to the tracker, each with the section that holds that
        // page.
        for (int page : new int[]{spread.pages.leftPage, spread.pages.rightPage}) {
            if (shown) tracker.onPageShown(Section.findSection(sections, page), page);
            else tracker.onPageHidden(Section.findSection(sections, page), page);
        }
    }

    private void saveBookmark() {
        // Needs both a catalog and a layout; without spreads getCurrentPage would only report the
        // placeholder page 1.
        if (catalog != null && !spreads.isEmpty()) {
            catalog.setBookmarkPage(getCurrentPage(), Catalog.Bookmark.Page);
            DatabaseHelper.getInstance().updateBookmark(catalog);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The per-catalog tracker starts and stops with the activity's visibility; nothing is
        // tracked before a catalog is loaded.
        if (catalog != null) SpreadTrackerHelper.getInstance(catalog).onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveBookmark();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (catalog != null) SpreadTrackerHelper.getInstance(catalog).onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the left page rather than the pager position, so the page survives a change of
        // orientation and layout.
        outState.putInt(EXTRA_PAGE, getCurrentPage());
    }

    @Override
    protected void onDestroy() {
        // Stops broadcasts and cancels pending spread work before the caches are closed in the
        // background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        spreadFetcher.setCancelled(true);
        spreadFetcher.closeCachesAsync();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back to the screen that opened the reader, else home.
            if (callerClassName == null) {
                startActivity(ActivityUtility.getHomeActivity(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishes in both cases, so with a caller the reader simply returns to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_NEXT.equals(action)) {
                // ViewPager clamps positions out of range, so next on the last spread or previous
                // on the first leaves the pager where it is.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            } else if (ACTION_HIDE_PAGE_BAR.equals(action)) {
                pageNumber.setVisibility(View.GONE);
            } else if (ACTION_SHOW_PAGE_BAR.equals(action)) {
                pageNumber.setVisibility(View.VISIBLE);
            } else if (ACTION_ZOOMED.equals(action)) {
                // Defaults match the unzoomed state kept in zoomScale, zoomX and zoomY.
                int scale = intent.getIntExtra("extra_zoom_scale", 100);
                int x = intent.getIntExtra("extra_top_left_x_percentage", 0);
                int y = intent.getIntExtra("extra_top_left_y_percentage", 0);
                // Reports the change from the kept state to the new one, with the current page as
                // both the before and the after page.
                TrackingUtilities.getInstance().trackZoom(catalog, intent.getBooleanExtra("extra_zoom_on_spread", false),
                        zoomScale, zoomX, zoomY, getCurrentPage(), scale, x, y, getCurrentPage(),
                        (AbstractTracker.ZoomMethod) intent.getSerializableExtra("extra_zoom_method"));
                // Kept so the next zoom event is reported from this one.
                zoomScale = scale;
                zoomX = x;
                zoomY = y;
            } else if (ACTION_PAGE_DOWNLOADED.equals(action) && intent.getBooleanExtra("success", false)
                    && catalog.getCustomer().equals(intent.getStringExtra("customer"))
                    && catalog.getCatalog() == intent.getIntExtra("catalog", -1)) {
                // Only a successful download for this same customer and catalog reaches here;
                // fragments still without an image load it again.
                for (SpreadPageFragment fragment : new ArrayList<>(fragments)) {
                    fragment.reloadIfMissing();
                }
            }
        }
    };

    /**
     * Each position gets a fresh fragment holding only its index; the fragment reads its spread
     * from this activity, so getCount and the spreads list must agree.
     */
    private class SpreadPagerAdapter extends FragmentStatePagerAdapter {
        SpreadPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return SpreadPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return spreads.size();
        }

    }
}
