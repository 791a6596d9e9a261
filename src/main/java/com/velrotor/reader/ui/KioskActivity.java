/*
 * Shows the kiosk start screen: a header with a slowly panning cover photo above either a tabbed
 * pager of kiosk content, a grid of issues or a title picker, depending on flags in the kiosk's
 * JSON config. onCreate reads the config through initViews and applyConfigFlags, sizes the header
 * and starts one of the three loaders. In pager mode, loadKioskData fetches provisionals on an
 * AsyncTask and also runs the video, RSS and demo Callables on a fixed thread pool. Their result
 * bits are ORed into a mask, and onLoadFinished uses it to rebuild the pager or to offer a refresh
 * snackbar. Fields such as provisionals, rssItems, youtubeItems, titles and viewPagerPosition are
 * written on background threads and read on the UI thread when the pager adapter arguments are
 * built. Scroll and page callbacks from the content fragments drive the header's height,
 * translation, background, toolbar text and status bar.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.ResultCallback;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.config.JSONHelper;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RelatedKt;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.model.network.UpdateTeasersAndCatalogTask;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.kioskcontent.IKioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.ui.kioskcontent.KioskTitleFragment;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.UserConfig;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.strings.Replace;
import com.velrotor.reader.view.HackyViewPager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives three kinds of callback: page offsets from the sliding tabs (onPageOffset), region
 * choices from the region picker (onRegionSelected, onCurrentRegionSelected), and scroll events
 * from content fragments (onScrolled). All of them feed the header state kept in the fields below.
 */
public class KioskActivity extends BaseActivity implements SlidingTabLayout.SlidingTabLayoutPageOffsetListener, RegionPickerFragment.RegionPickerCallBack, KioskFragment.OnScrolledListener {
    private static final String TAG = KioskActivity.class.getSimpleName();
    /**
     * Index of the selected pager page. It comes from saved state or UserConfig and is updated by
     * the page change listener. onScrolled compares against it so that only the visible page moves
     * the header.
     */
    protected int viewPagerPosition = 0;
    /**
     * Set when the kiosk config has a "regions" array. Page 0 is then the region picker and
     * content pages start at index 1, which is why several lookups use hasRegions ? 1 : 0.
     */
    protected boolean hasRegions;
    protected boolean gridLayout;
    protected boolean showSectionsUnderCover;
    protected boolean hasTeaser;
    protected KioskFragmentAdapter pagerAdapter;
    protected JSONObject mKioskConfig;
    protected String mKioskId;
    protected String[] titles;
    /**
     * Starts as an immutable empty list so that size() checks work before the first load. The
     * background load replaces the whole list rather than changing it in place.
     */
    protected List<Provisional> provisionals = Collections.emptyList();
    protected Provisional demoProvisional = null;
    protected boolean isDemo = false;
    /**
     * At most one load is active at a time, because loadKioskData cancels the previous task before
     * it assigns a new one.
     */
    protected AsyncTask<Void, Void, Integer> loadTask;
    /**
     * Each of the teaser, push and ad tasks is kept so that starting a new one can cancel the old
     * one.
     */
    private AsyncTask teaserTask;
    private AsyncTask pushTask;
    private AsyncTask adTask;
    /**
     * True while the header shows the photo with no solid background. hideHeaderBackground and
     * updateHeader set it to false, and showHeaderBackground sets it back to true.
     */
    protected boolean headerTransparent = true;
    /**
     * Height of the fully expanded header, read from a dimension. setHeaderHeight uses it as the
     * upper bound. Grid and title-picker modes reset it to the minimum header height.
     */
    protected int topMarginToContent;
    /**
     * Vertical offset of the header container. updateHeader keeps it between minus the header
     * height and 0, so the header can slide up out of view but never below its resting place.
     */
    protected int headerTranslation = 0;
    protected RelativeLayout headerContainer;
    protected SlidingTabLayout slidingTabs;
    protected ValueAnimator headerAnimator;
    protected Toolbar toolbar;
    protected Snackbar snackbar;

    /**
     * Built once by initDataTasks and rerun together by invokeAll on every load. Task instances
     * and the state they hold therefore carry over between loads.
     */
    protected List<Callable<Integer>> dataTasks;
    protected ExecutorService executor;

    /**
     * Set by onSaveInstanceState. onDestroy reads it to decide whether ArticleDataHolder should be
     * cleared.
     */
    private boolean stateSaved;
    /**
     * True only after a restore from state saved less than 10 seconds earlier. rebuildPager uses
     * it once and then resets it.
     */
    private boolean keepAdapterState;
    protected final Handler handler = new Handler();

    /**
     * Records whether the status bar is in its light, over-photo state, so that restoreStatusBar
     * and darkenStatusBar only act when the state actually changes.
     */
    private boolean statusBarThemed = true;

    private ImageView headerImage;
    private FrameLayout headerImageContainer;
    /**
     * Created on the first photo bind. The same object is handed to the pan listener, which
     * rewrites it on every animation frame.
     */
    private Matrix topPhotoMatrix;
    private RectF topPhotoBounds = new RectF();
    /**
     * screenHeight divided by a resource divider. For example, 1920 px divided by 3 gives 640 px.
     */
    private int topPhotoHeight;
    /**
     * Vertical scroll offset of the photo; it is never positive. The container moves by 0.8 times
     * this value, so the photo scrolls more slowly than the content.
     */
    private int topPhotoTranslation = 0;
    /**
     * Default scale, replaced in initViews by the value computed from resources.
     */
    private float topPhotoScale = 2f;
    private float topPhotoTranslateY;
    /**
     * When true, the photo container starts at full screen height, shrinks 300 ms after the photo
     * arrives, and the pager rebuild waits 600 ms.
     */
    private boolean delayTopPhoto = false;
    protected static int topPhotoDuration;
    private ValueAnimator topPhotoAnimator;
    private boolean animationsEnabled;
    private BroadcastReceiver powerSaveReceiver;
    /**
     * Static because they are written in initViews and read by instance methods. They hold the
     * default display size in pixels.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * URL of the photo last requested. loadTopPhoto skips a new request for the same URL.
     */
    private String topPhotoUrl;
    /**
     * Set before connecting the API client, so that onConnected only requests credentials when
     * this activity asked for them.
     */
    private boolean credentialRequested;
    private ProgressBar progressBar;
    protected List<FullRSS> rssItems = Collections.emptyList();
    protected List<YoutubeContentItem> youtubeItems = Collections.emptyList();
    private HackyViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a network the library screen is started and this activity is finished.
        if (NetworksUtilityKt.isNetworkUnavailable()) {
            L.debug(TAG, getString(R.string.no_network));
            startActivity(new Intent(this, LibraryActivity.class));
            finish();
        }
        // Lay out the content behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_kiosk);
        overridePendingTransition(0, 0);

        // initViews must run first because it sets mKioskConfig and mKioskId, which
        // UserConfig.init and applyConfigFlags read.
        initViews();

        UserConfig.init(mKioskId);
        titles = UserConfig.getTitles(mKioskId);
        // applyConfigFlags sets hasRegions and gridLayout, which the restore logic and the loader
        // choice below depend on.
        applyConfigFlags();

        if (Application.isDemo()) {
            isDemo = true;
        }
        // In demo mode the toolbar text stays visible, and fadeToolbarText never hides it.
        setToolbarTextVisible(isDemo);

        int topPhotoHeightDivider = resources.getInteger(R.integer.top_photo_height_divider);
        topPhotoHeight = screenHeight / topPhotoHeightDivider;
        // When delayTopPhoto is set, the photo starts at the full screen height, e.g. 1920 px, and
        // animateTopPhotoHeight later shrinks it to topPhotoHeight.
        setHeaderImageHeight(delayTopPhoto ? screenHeight : topPhotoHeight);

        int scrimColor = UIHelper.scaleColorForBackground(resources.getColor(R.color.theme_primary));
        headerImage.setColorFilter(UIHelper.createDefaultScrimFilter(scrimColor));

        if (savedInstanceState != null) {
            // This flag is saved when the region picker page was current. The header then comes
            // back solid instead of at its scrolled height.
            if (savedInstanceState.getBoolean("com.velrotor.areader.show.solid.toolbar", false)) {
                hideHeaderBackground();
                expandHeader(false);
            } else {
                int kioskFirstItemOffset = savedInstanceState.getInt("kiosk_first_item_offset");
                int kioskHeaderContainerHeight = savedInstanceState.getInt("kiosk_header_container_height");
                // Rebuilds the header height from the saved values. With topMarginToContent 600,
                // offset 500 and saved height 250, the result is 350. If the minimum is 400, the
                // header is set to 400 and the translation drops by 50 so that its bottom edge
                // stays in place.
                int newHeaderHeight = topMarginToContent - kioskFirstItemOffset + kioskHeaderContainerHeight;
                int minHeaderHeight = getHeaderMinHeight();
                if (newHeaderHeight < minHeaderHeight) {
                    setHeaderHeight(minHeaderHeight);
                    this.headerTranslation -= minHeaderHeight - newHeaderHeight;
                    this.headerContainer.setTranslationY(headerTranslation);
                } else setHeaderHeight(newHeaderHeight);
            }
            viewPagerPosition = savedInstanceState.getInt("kiosk_view_pager_position", viewPagerPosition);
            final long saveTime = savedInstanceState.getLong("kiosk_save_state_time", 0);
            // Adapter state is kept only when the save is less than 10 000 ms old, as on a quick
            // recreate; older restores get a fresh adapter.
            if (saveTime > System.currentTimeMillis() - 10000)
                keepAdapterState = savedInstanceState.getBoolean("kiosk_keep_adapter_state", keepAdapterState);
        } else {
            setHeaderHeight(topMarginToContent);
            if (hasRegions) {
                // With regions, the stored tab is restored and defaults to 1, the first content
                // page. The home kiosk opens on the picker (page 0) once, on its first start, and
                // then clears the preference so it does not happen again.
                viewPagerPosition = UserConfig.getTabPosition(getKioskId(), 1);
                if (isHomeRegion() && ReaderPreferenceUtilities.getBoolean("com.velrotor.areader.show.region.picker.first.start", true)) {
                    viewPagerPosition = 0;
                    collapseHeader();
                    ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", false);
                }
            }
        }

        // Show progress while the kiosk content loads
        setProgressVisible(true);

        initDataTasks();
        // The pool has one thread per data task, so invokeAll can run them all at once. It falls
        // back to one thread because newFixedThreadPool rejects a size of 0.
        executor = Executors.newFixedThreadPool(dataTasks.size() > 0 ? dataTasks.size() : 1);

        // The three layouts exclude each other, and grid_layout takes precedence over
        // title_picker. Only the pager path loads provisionals through loadKioskData.
        if (gridLayout) {
            loadGridKiosk();
        } else if (mKioskConfig.optBoolean("title_picker")) {
            loadTitlePicker();
        } else {
            loadKioskData(true, true, true);
        }
        // The receiver is registered here and unregistered in onDestroy; both steps only happen on
        // Lollipop and later.
        registerPowerSaveReceiver();

        animationsEnabled = UIHelper.areAnimationsEnabled(getContentResolver());
        if(!User.hasCredentials()) {
            requestCredentials();
        }
        // Push titles are registered here only when no titles have been stored yet. Region changes
        // register them again in other places.
        if (ReaderPreferenceUtilities.getString("push_titles") == null)
            registerPushTitles();
        if(mKioskConfig.has("web_views")) {
            new WebView(this);
        }
    }

    /**
     * Chooses which background loaders join every kiosk load. The video task is added when the
     * config's show_video is set, which defaults to whether a playlist id resource exists. The RSS
     * task depends on a resource flag. The demo task is added only while a demo issue is enabled,
     * has not yet been downloaded and has not yet been fetched. Otherwise, if the demo is disabled
     * or already downloaded, demoProvisional is cleared.
     */
    protected void initDataTasks() {
        dataTasks = new ArrayList<>();
        boolean hasYouTubePlaylistResource = !TextUtils.isEmpty(resources.getString(R.string.youtube_playlist_id));
        if (mKioskConfig.optBoolean("show_video", hasYouTubePlaylistResource)) dataTasks.add(createVideoTask());
        if (resources.getBoolean(R.bool.rss_enabled)) dataTasks.add(createRssTask());
        boolean demoIssue = mKioskConfig.optBoolean("demo_issue", resources.getBoolean(R.bool.demo_issue));
        boolean hasDemoCatalogBeenDownloaded = ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);
        if (demoIssue && !hasDemoCatalogBeenDownloaded) {
            if (demoProvisional == null) dataTasks.add(createDemoTask());
        } else {
            demoProvisional = null;
        }
    }

    /**
     * RSS loads when the kiosk's show_rss is set (defaulting to a resource), when any kiosk tab
     * has show_rss, or when the selected region config has such a tab. The loadRss variable simply
     * mirrors that result.
     */
    private boolean shouldLoadRss() {
        boolean loadRss = true;
        boolean showRssDefault = resources.getBoolean(R.bool.show_rss_cards_in_kiosk);
        boolean showRss = mKioskConfig.optBoolean("show_rss", showRssDefault) || hasRssTabs(mKioskConfig);
        if (!showRss) {
            JSONObject regionConfig = findRegionConfig();
            showRss = regionConfig != null && hasRssTabs(regionConfig);
        }
        if (!showRss) loadRss = false;
        return loadRss;
    }

    /**
     * Scans the config's "tabs" array and returns true on the first object entry with show_rss
     * set. Non-object entries are skipped, and a missing or empty array gives false.
     */
    private boolean hasRssTabs(JSONObject config) {
        JSONArray kioskTabs = config.optJSONArray("tabs");
        if (kioskTabs != null && kioskTabs.length() > 0) {
            for (int i = 0; i < kioskTabs.length(); i++) {
                JSONObject tabConfig = kioskTabs.optJSONObject(i);
                if (tabConfig != null && tabConfig.optBoolean("show_rss")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The Callable is raw, and call() returns run()'s Integer, which invokeAll unboxes through
     * Future<Integer>. The loader is created once with the task, and because dataTasks is built
     * once, the same loader serves every load.
     */
    protected Callable<Integer> createVideoTask() {
        return new Callable() {
            private YoutubeContentLoader loader = new YoutubeContentLoader();

            @Override
            public Object call() {
                return run();
            }
            public Integer run() {
                // Returns an empty mask when the pool thread has already been interrupted, for
                // example by shutdownNow in onDestroy.
                if (Thread.currentThread().isInterrupted()) {
                    return 0;
                }

                int hasNewDataMask = 0;

                ArrayList<YoutubeContentItem> videos = this.loader.loadPlaylist(null);

                // Only the first video id is compared. Old [a,b] and new [a,b,c] count as
                // unchanged, while new [c,a,b] or any list replacing an empty one sets bit 4 and
                // replaces youtubeItems from this pool thread.
                if (videos.size() > 0 && (youtubeItems.size() == 0 || !videos.get(0).getVideoId().equals(youtubeItems.get(0).getVideoId()))) {
                    L.debug(TAG, "Found new YouTube items, was: " + youtubeItems.size() + ", now: " + videos.size());
                    youtubeItems = videos;
                    hasNewDataMask |= 4;
                }

                return hasNewDataMask;
            }
        };
    }

    /**
     * Loads the default feed and sets bit 8 when it looks newer than rssItems. An IOException is
     * rethrown, so the caller's future.get() throws ExecutionException with an IOException cause,
     * which loadKioskData reports as a network failure.
     */
    protected Callable<Integer> createRssTask() {
        return new Callable() {
            @Override
            public Object call() throws IOException {
                return run();
            }

            public Integer run() throws IOException {
                if (Thread.currentThread().isInterrupted()) {
                    return 0;
                }

                int hasNewDataMask = 0;
                if (!shouldLoadRss()) {
                    // When RSS should not be shown, the list is cleared without setting a bit, so
                    // this alone does not rebuild the pager.
                    rssItems = Collections.emptyList();
                } else try {
                    FullRSSParser parser = FullRSS.loadDefaultFeed();
                    List<FullRSS> items = parser.getItems();
                    // New means more items, or a changed first guid when both lists are non-empty.
                    // For example, 10 old and 10 new with a different first guid counts as new. 10
                    // old and 8 new with the same first guid does not, and an empty new list keeps
                    // the old items.
                    if (rssItems.size() < items.size() ||
                            items.size() > 0 && rssItems.size() > 0 && !items.get(0).getGuid().equals(rssItems.get(0).getGuid())) {
                        L.debug(TAG, "Found new RSS items, was: " + rssItems.size() + ", now: " + items.size());
                        if (items.size() > 0 && rssItems.size() > 0) {
                            L.debug(TAG, "Found new RSS items, first item was: " + rssItems.get(0).getGuid() + ", now: " + items.get(0).getGuid());
                        }
                        rssItems = items;
                        // The feed is written to the cache on its own AsyncTask, so this worker is
                        // not held up by it.
                        cacheFeed(parser);
                        hasNewDataMask |= 8;
                    }
                } catch (IOException e) {
                    L.debug(KioskActivity.TAG, "IOException: " + e.getMessage(), e);
                    throw e;
                }
                return hasNewDataMask;
            }
        };
    }

    /**
     * Pauses the photo pan while power saving is on and resumes it when power saving ends.
     * isPowerSaveMode exists from Lollipop on, hence the version checks both here and when
     * registering.
     */
    private void registerPowerSaveReceiver() {
        this.powerSaveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                L.debug(KioskActivity.TAG, "Power save mode changed");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean powerSaveModeOff = !((PowerManager) getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
                    if (powerSaveModeOff) {
                        KioskActivity.this.resumeTopPhotoAnimation();
                    } else {
                        KioskActivity.this.pauseTopPhotoAnimation();
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerReceiver(powerSaveReceiver, new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED"));
        }
    }

    /**
     * ValueAnimator.pause() exists from KitKat on. Older versions cancel instead, so a later
     * resume starts the pan from the beginning.
     */
    protected void pauseTopPhotoAnimation() {
        if (this.topPhotoAnimator != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.topPhotoAnimator.cancel();
            } else {
                this.topPhotoAnimator.pause();
            }
        }
    }

    /**
     * Does nothing when system animations are disabled. An animator that is not running is
     * started; otherwise it is resumed on KitKat and later.
     */
    protected void resumeTopPhotoAnimation() {
        if (this.topPhotoAnimator != null && animationsEnabled) {
            if (!this.topPhotoAnimator.isRunning()) {
                this.topPhotoAnimator.start();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.topPhotoAnimator.resume();
            }
        }
    }

    /**
     * Runs after onCreate, whose restore code may already have moved headerTranslation. The saved
     * translation is added to that value, so with -50 from onCreate and -100 saved the result is
     * -150.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState != null) {
            topPhotoTranslation = savedInstanceState.getInt("kiosk_top_photo_translation");
            headerImageContainer.setTranslationY(topPhotoTranslation * 0.8f);
            headerTransparent = savedInstanceState.getBoolean("kiosk_header_container_transparent");
            headerTranslation += savedInstanceState.getInt("kiosk_header_container_translation");
            headerContainer.setTranslationY(headerTranslation);
            // A header saved as solid gets its themed background and visible toolbar text back
            // without animation.
            if (!headerTransparent) {
                headerContainer.setBackgroundColor(resources.getColor(R.color.theme_primary));
                setToolbarTextVisible(true);
            }
        }
    }

    /**
     * toolbar_title falls back to title. Each of the login and purchase flags takes its config
     * value, with the matching resource boolean as the default.
     */
    private void applyConfigFlags() {
        String defaultTitle = mKioskConfig.optString("title");
        String title = mKioskConfig.optString("toolbar_title", defaultTitle);
        setTitle(title);
        hasRegions = mKioskConfig.has("regions");
        this.gridLayout = mKioskConfig.optBoolean("grid_layout");
        this.showSectionsUnderCover = mKioskConfig.optBoolean("show_sections_under_cover_card", resources.getBoolean(R.bool.show_sections_under_cover_card));
        this.supportsLogin = mKioskConfig.optBoolean("supports_login", resources.getBoolean(R.bool.loginbuy_show_login_tab));
        this.supportsSubscriptionNumber = mKioskConfig.optBoolean("supports_subscription_number", resources.getBoolean(R.bool.loginbuy_show_subscription_tab));
        this.supportsBuy = mKioskConfig.optBoolean("supports_buy", resources.getBoolean(R.bool.loginbuy_show_buy_tab));
        this.supportsVoucher = mKioskConfig.optBoolean("supports_voucher", resources.getBoolean(R.bool.loginbuy_show_voucher_tab));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.setAppResources(this.getResources());
        TrackingUtilities.getInstance().trackQuery("Coverflow");
        handlePushNotification();
        showPullNotification();
        Glide.with(this).resumeRequests();
        resumeTopPhotoAnimation();
        // A missing load task is treated as FINISHED, so the first resume after creation can start
        // a load.
        AsyncTask.Status loadTaskStatus = loadTask != null ? loadTask.getStatus() : AsyncTask.Status.FINISHED;
        L.debug(TAG, "Load data task status: " + loadTaskStatus);
        L.debug(TAG, "mPagerAdapter exists " + (this.pagerAdapter != null));
        // Outside grid mode, the kiosk reloads when titles are known and no load is pending or
        // running, or when there is no adapter yet and no load is running. All flags are false, so
        // where an adapter exists, new data is offered through a snackbar instead of a rebuild.
        if (((this.titles != null && loadTaskStatus == AsyncTask.Status.FINISHED) || (loadTaskStatus != AsyncTask.Status.RUNNING && this.pagerAdapter == null)) && !this.gridLayout) {
            loadKioskData(false, false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTopPhotoAnimation();
        Glide.with(this).pauseRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Glide.with(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Glide.with(this).onStop();
        // Cancelling means AsyncTask skips onPostExecute, so no pager or dialog work happens for a
        // stopped activity.
        cancelLoadData();
        setProgressVisible(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Grid mode loads provisionals in the background, then swaps the pager for a grid fragment, or
     * shows the empty state when nothing loaded.
     */
    protected void loadGridKiosk() {
        new AsyncTask<Void, Void, List<Provisional>>() {
            @Override
            protected List<Provisional> doInBackground(Void... aVoid) {
                return runInBackground(aVoid);
            }

            @Override
            protected void onPostExecute(List<Provisional> provisionals) {
                showProvisionals(provisionals);
            }

            protected List<Provisional> runInBackground(Void... params) {
                List<Provisional> provisionalList = null;
                try {
                    // An IOException leaves the list null, which showProvisionals handles as the
                    // empty state.
                    provisionalList = loadProvisionals();
                } catch (IOException e) {
                    L.debug(TAG, "IOException: " + e.getMessage(), e);
                }
                boolean demoIssue = mKioskConfig.optBoolean("demo_issue", resources.getBoolean(R.bool.demo_issue));
                boolean hasDemoCatalogBeenDownloaded = ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);
                // The demo task is called directly on this thread, so demoProvisional is set
                // before showProvisionals puts it into the grid bundle.
                if (demoIssue && !hasDemoCatalogBeenDownloaded) {
                    Callable<Integer> demoTask = createDemoTask();
                    try {
                        demoTask.call();
                    } catch (Exception e) {
                        L.error(TAG, e.getMessage(), e);
                    }
                }
                return provisionalList;
            }

            protected void showProvisionals(List<Provisional> provisionals) {
                if (provisionals != null && provisionals.size() > 0) {
                    // Fragment transactions are skipped once the activity is destroyed.
                    // isDestroyed exists only from API 17.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    try {
                        View contentPlaceholder = findViewById(R.id.kiosk_fragment_placeholder);
                        if (contentPlaceholder != null) {
                            contentPlaceholder.setVisibility(View.VISIBLE);
                        }
                        viewPager.setVisibility(View.GONE);
                        slidingTabs.setVisibility(View.GONE);
                        // The tabs are already hidden, so the header height is reduced to action
                        // bar plus status bar.
                        topMarginToContent = getHeaderMinHeight();
                        // A grid fragment is only added when none with this tag exists, so a
                        // fragment restored after recreation is kept.
                        if (getSupportFragmentManager().findFragmentByTag("com.velrotor.areader.KIOSK_FRAGMENT_TAG") == null) {
                            Bundle bundle = buildGridBundle(titles, provisionals, mKioskConfig.optBoolean("archive", resources.getBoolean(R.bool.archive)), demoProvisional, showSectionsUnderCover, 0);
                            KioskGridFragment kioskGridFragment = newGridFragment(bundle);
                            getSupportFragmentManager().beginTransaction().replace(R.id.kiosk_fragment_placeholder, kioskGridFragment, "com.velrotor.areader.KIOSK_FRAGMENT_TAG").commit();
                        }
                    } catch (IllegalStateException e) {
                        L.info(TAG, e.getMessage(), e);
                    }
                } else {
                    showEmptyState();
                }
                setProgressVisible(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Title-picker mode uses the same placeholder as the grid mode but needs no provisionals, so
     * it runs on the UI thread.
     */
    protected void loadTitlePicker() {
        View contentPlaceholder = findViewById(R.id.kiosk_fragment_placeholder);
        if (contentPlaceholder != null) {
            contentPlaceholder.setVisibility(View.VISIBLE);
        }
        viewPager.setVisibility(View.GONE);
        slidingTabs.setVisibility(View.GONE);

        topMarginToContent = getHeaderMinHeight();
        if (getSupportFragmentManager().findFragmentByTag("com.velrotor.areader.KIOSK_FRAGMENT_TAG") == null) {
            Bundle bundle = buildTitleBundle(titles, showSectionsUnderCover, 0);
            KioskTitleFragment kioskTitleFragment = newTitleFragment(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.kiosk_fragment_placeholder, kioskTitleFragment, "com.velrotor.areader.KIOSK_FRAGMENT_TAG").commit();
        }
    }

    /**
     * Packs the grid fragment arguments. load_cover_image_on_tab_selection defaults to grid_layout
     * here, unlike buildTitleBundle, where it defaults to false. The provisional list is copied
     * into an ArrayList so it can be stored as a Serializable.
     */
    protected Bundle buildGridBundle(String[] titles, List<Provisional> provisionals, boolean showArchive, Provisional demoProvisional, boolean showSectionsUnderCover, int position) {
        Bundle args = new Bundle();
        args.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", titles);
        args.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
        args.putBoolean("com.velrotor.areader.enable_archive", showArchive);
        boolean loadCoverImageOnTabSelection = mKioskConfig.optBoolean("load_cover_image_on_tab_selection", mKioskConfig.optBoolean("grid_layout"));
        args.putBoolean("extra_load_cover_image_on_tab_selection", loadCoverImageOnTabSelection);
        args.putBoolean("com.velrotor.areader.sections_under_cover_card", showSectionsUnderCover);
        args.putInt("extra_position", position);
        if (provisionals != null) {
            args.putSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list", new ArrayList<>(provisionals));
        }
        return args;
    }

    protected Bundle buildTitleBundle(String[] titles, boolean showSectionsUnderCover, int position) {
        Bundle args = new Bundle();
        args.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", titles);
        boolean loadCoverImageOnTabSelection = mKioskConfig.optBoolean("load_cover_image_on_tab_selection");
        args.putBoolean("extra_load_cover_image_on_tab_selection", loadCoverImageOnTabSelection);
        args.putBoolean("com.velrotor.areader.sections_under_cover_card", showSectionsUnderCover);
        args.putInt("extra_position", position);
        return args;
    }

    protected KioskGridFragment newGridFragment(Bundle bundle) {
        return KioskGridFragment.newInstance(bundle);
    }

    protected KioskTitleFragment newTitleFragment(Bundle bundle) {
        return KioskTitleFragment.newInstance(bundle);
    }

    /**
     * Two lists match when they are the same reference (including both null) or when they have
     * equal sizes and each pair agrees on customer, folder id, catalog and content version. The
     * customer and folder checks are skipped when the first list's value is null. One null list
     * gives false.
     */
    public boolean sameProvisionals(List<Provisional> list1, List<Provisional> list2) {
        if (list1 == list2) {
            return true;
        } else if (list1 != null && list2 != null) {
            if (list1.size() != list2.size()) {
                return false;
            } else {
                for (int i = 0; i < list1.size(); i++) {
                    Provisional p1 = list1.get(i);
                    Provisional p2 = list2.get(i);
                    if (p1.getCustomer() != null && !p1.getCustomer().equals(p2.getCustomer())) {
                        return false;
                    } else if (p1.getFolderId() != null && !p1.getFolderId().equals(p2.getFolderId())) {
                        return false;
                    } else if (p1.getCatalog() != p2.getCatalog()) {
                        return false;
                    } else if (p1.getContentVersion() != p2.getContentVersion()) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reloads pager-mode data. smoothScrollToCurrentItem is passed through to refreshKiosk.
     * autoRefresh rebuilds the pager even when only secondary data changed, instead of showing a
     * snackbar. refreshRegionContent lets the background step choose a default region when none is
     * saved.
     */
    protected void loadKioskData(final boolean smoothScrollToCurrentItem, final boolean autoRefresh, final boolean refreshRegionContent) {
        cancelLoadData();
        L.debug(TAG, "executeLoadKioskData, smoothScrollToCurrentItem=" + smoothScrollToCurrentItem + ", autoRefresh=" + autoRefresh + ", refreshRegionContent=" + refreshRegionContent);
        loadTask = new AsyncTask<Void, Void, Integer>() {
            // Set when provisionals or a data task failed with an IOException; onLoadFinished then
            // shows a network error.
            boolean failed;

            @Override
            protected Integer doInBackground(Void... aVoid) {
                return runInBackground(aVoid);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onLoadFinished(integer);
            }

            protected Integer runInBackground(Void... params) {
                // Bit flags: 1 kiosk content, 2 article data, 4 video, 8 RSS
                int hasNewDataMask = 0;
                this.failed = false;
                if (!isCancelled() && hasRegions && refreshRegionContent) {
                    refreshRegionIfNeeded();
                }
                // The stored tab for this kiosk wins, and the current position is the fallback.
                viewPagerPosition = UserConfig.getTabPosition(getKioskId(), viewPagerPosition);
                if (!isCancelled()) {
                    try {
                        // A selected region replaces the kiosk titles with its own. Its title is
                        // posted to the UI thread because this code runs in the background.
                        JSONObject regionConfig = findRegionConfig();
                        if (regionConfig != null) {
                            JSONArray jsonTitles = regionConfig.optJSONArray("titles");
                            titles = JSONHelper.toStringArray(jsonTitles);
                            final String title = regionConfig.optString("title");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTitle(title);
                                }
                            });
                        }
                        if (titles != null) {
                            if (titles.length > 0) {
                                List<Provisional> newProvisionals = loadProvisionals();
                                // The pager is rebuilt when a non-empty result arrives and either
                                // nothing was loaded before, the list changed, the adapter shows a
                                // different list, or the first content fragment shows another
                                // catalog. An empty result keeps the old provisionals.
                                boolean loadPagerAdapter = newProvisionals.size() > 0 && (provisionals.size() == 0 ||
                                        !sameProvisionals(newProvisionals, provisionals) ||
                                        (pagerAdapter != null && !sameProvisionals(pagerAdapter.getProvisionals(), provisionals)) ||
                                        (pagerAdapter != null && !isFirstFragmentCurrent(newProvisionals)));
                                if (loadPagerAdapter) {
                                    provisionals = newProvisionals;
                                    hasNewDataMask |= 1;
                                }
                            }
                        }
                        if (provisionals.size() > 0) {
                            // Index 0 is the entry treated as the latest. Teasers are turned on
                            // when it or the second entry has imported articles. hasTeaser is not
                            // reset here; onRegionSelected resets it.
                            Provisional lastProvisional = provisionals.get(0);
                            boolean showTeasers = mKioskConfig.optBoolean("show_teaser_cards", resources.getBoolean(R.bool.use_teaser_cards_in_kiosk));
                            if (showTeasers) {
                                if (lastProvisional.getArticlesImported()) {
                                    hasTeaser = true;
                                } else if (provisionals.size() > 1 && provisionals.get(1).getArticlesImported()){
                                    hasTeaser = true;
                                }
                            }
                            boolean showNewBadge = resources.getBoolean(R.bool.use_new_badge_on_first_provisional);
                            if (showNewBadge) {
                                Catalog lastCatalog = DatabaseHelper.getInstance().getCatalog(lastProvisional.getCustomer(), lastProvisional.getCatalog());
                                if (lastCatalog != null) {
                                    int version = lastCatalog.getContentVersion();
                                    // For example, a stored catalog at version 3 and a listed
                                    // version 4 mark the entry with setDownloaded(true) so it gets
                                    // the badge. A stored version of 0 never triggers it.
                                    if (version > 0 && version < lastProvisional.getContentVersion()) {
                                        // Display badge on the kiosk if this provisional is a new version of the same issue
                                        lastProvisional.setDownloaded(true);
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        L.debug(TAG, "IOException: " + e.getMessage(), e);
                        this.failed = true;
                    }
                }
                if (!isCancelled()) {
                    try {
                        // invokeAll waits up to 30 seconds and cancels tasks that have not
                        // finished by then. A cancelled future throws CancellationException from
                        // get(), which leaves the loop through the catch below.
                        List<Future<Integer>> taskFutures = executor.invokeAll(dataTasks, 30, TimeUnit.SECONDS);
                        for (Future<Integer> taskFuture : taskFutures) {
                            if (!isCancelled()) {
                                hasNewDataMask = hasNewDataMask | taskFuture.get();
                            } else taskFuture.cancel(true);
                        }
                    } catch (RejectedExecutionException | InterruptedException | CancellationException e) {
                        L.error(KioskActivity.TAG, "Data tasks exception: " + e.getMessage(), e);
                    } catch (ExecutionException e) {
                        L.error(KioskActivity.TAG, "Data tasks ExecutionException: " + e.getMessage(), e);
                        // Only an IOException cause counts as a network failure. Other task errors
                        // are just logged.
                        if (e.getCause() != null && e.getCause() instanceof IOException) {
                            this.failed = true;
                        }
                    }
                }
                return hasNewDataMask;
            }

            // When no saved region matches, this selects the picker page, collapses the header on
            // the UI thread, saves the first region in the config as the default and registers
            // push titles again. The findRegionConfig call that follows then finds that region.
            protected void refreshRegionIfNeeded() {
                JSONObject regionConfig = findRegionConfig();
                if (regionConfig == null) {
                    viewPagerPosition = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            collapseHeader();
                        }
                    });
                    JSONArray regions = mKioskConfig.optJSONArray("regions");
                    if (regions != null && regions.length() > 0) {
                        regionConfig = regions.optJSONObject(0);
                        if (regionConfig != null) {
                            UserConfig.saveRegion(regionConfig.optInt("id"), mKioskConfig.optString("id"));
                        }
                    }
                    registerPushTitles();
                }
            }

            // Runs on the UI thread. A network error still shows content when any has loaded.
            protected void onLoadFinished(Integer hasNewDataMask) {
                if (!isCancelled()) {
                    if (failed) {
                        showErrorMessage(R.string.network_error);
                        setProgressVisible(false);
                    }
                    // Content is shown when provisionals exist or when the config defines tabs,
                    // because tabs can carry content without issues.
                    if ((provisionals != null && provisionals.size() > 0) || mKioskConfig.has("tabs")) {
                        if (hasNewDataMask > 0 || pagerAdapter == null) {
                            boolean hasNewContent = (hasNewDataMask & 1) > 0;
                            // Changed provisionals (bit 1), autoRefresh or a missing adapter lead
                            // to a rebuild. Only video, article or RSS bits lead to the snackbar.
                            if (autoRefresh || hasNewContent || pagerAdapter == null) {
                                refreshKiosk(smoothScrollToCurrentItem);
                                setProgressVisible(false);
                            } else {
                                L.debug(TAG, "Has new data mask is " + hasNewDataMask);
                                showNewContentSnackbar(smoothScrollToCurrentItem, hasNewDataMask);
                            }
                        } else {
                            L.debug(TAG, "No new data");
                            setProgressVisible(false);
                        }
                        KioskFragment fragmentAtIndex = pagerAdapter != null ? (KioskFragment) pagerAdapter.getRegisteredFragment(hasRegions ? 1 : 0) : null;
                        // If the first content tab is titled with the "tomorrow" string but the
                        // latest issue is dated today, the adapter is rebuilt so the tab title is
                        // recomputed.
                        if (fragmentAtIndex != null && provisionals.size() > 0 && resources.getString(R.string.tomorrow).equals(fragmentAtIndex.getTitle())
                                && DateHelper.formatToday().equals(provisionals.get(0).getPublished())) {
                            L.debug(TAG, "Recreating adapter due to wrong Tomorrow title in tab");
                            refreshKiosk(smoothScrollToCurrentItem);
                        }
                    } else {
                        L.warn(TAG, "Unable to load provisionals");
                        showEmptyState();
                        setProgressVisible(false);
                    }
                    L.debug(TAG, "Done loading kiosk data");
                }
                // These follow-up steps run after any load that was not cancelled, including
                // failed ones.
                if (!isCancelled()) {
                    loadTemplateManifest();
                    startTeaserUpdate();
                    showAutoDeleteSuggestion();
                }
            }

        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected List<Provisional> loadProvisionals() throws IOException {
        boolean showRelated = mKioskConfig.optBoolean("related");
        if (showRelated) {
            return RelatedKt.loadRelated(titles);
        } else {
            String date = "";
            // optInt gives 0 when "count" is missing. The date is empty, and both remaining
            // arguments are 0.
            Integer defaultCount = mKioskConfig.optInt("count");
            return Provisional.fetchProvisionals(titles, date, defaultCount, 0, 0);
        }
    }

    /**
     * Get the configuration for the current kiosk based on the previously saved region that the user has selected
     *
     * @return The corresponding region configuration
     */
    private JSONObject findRegionConfig() {
        // Returns null when there are no regions, when the stored id is 0 or less, or when no
        // region object has that id.
        JSONObject regionConfig = null;
        JSONArray regions = mKioskConfig.optJSONArray("regions");
        if (regions != null && regions.length() > 0) {
            int regionId = UserConfig.getRegion(mKioskConfig.optString("id"));
            if (regionId > 0) {
                for (int i = 0; i < regions.length(); i++) {
                    regionConfig = regions.optJSONObject(i);
                    if (regionConfig != null && regionId == regionConfig.optInt("id")) {
                        return regionConfig;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A one-shot dialog. The trigger flag is removed before the dialog is built, so it is not
     * shown again on the next load. Both buttons record that the message was shown, and the
     * positive one opens settings at the auto-delete option.
     */
    protected void showAutoDeleteSuggestion() {
        if (ReaderPreferenceUtilities.getBoolean("auto_delete_suggestion_display_message", false)) {
            ReaderPreferenceUtilities.remove("auto_delete_suggestion_display_message");
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(StringHelper.capitalize(resources.getString(R.string.warning_on_number_of_downloads_title,
                    resources.getString(R.string.defaultPublicationsTerm))));
            dialog.setCanceledOnTouchOutside(false);

            String name = resources.getString(R.string.defaultPublicationsTerm);
            int downloadedCatalogCount = resources.getInteger(R.integer.auto_delete_suggestion_message_catalog_count);
            dialog.setMessage(resources.getString(R.string.warning_on_number_of_downloads, downloadedCatalogCount, name, name));

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.show_me).trim(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ReaderPreferenceUtilities.putBooleanAsync("auto_delete_suggestion_message_shown", true);
                    Intent intent = new Intent(KioskActivity.this, SettingsActivity.class);
                    intent.putExtra("extra_open_auto_delete", true);
                    KioskActivity.this.startActivity(intent);
                }
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ReaderPreferenceUtilities.putBooleanAsync("auto_delete_suggestion_message_shown", true);
                }
            });

            dialog.show();
        }
    }

    /**
     * Teasers are refreshed only for the latest issue, only when hasTeaser is set and its articles
     * are imported. A previous teaser task is cancelled without interruption, and a positive
     * result shows the new-content snackbar without forcing a rebuild.
     */
    protected void startTeaserUpdate() {
        if (provisionals.size() > 0) {
            Provisional p = provisionals.get(0);
            if (hasTeaser && p.getArticlesImported()) {
                if (teaserTask != null) {
                    teaserTask.cancel(false);
                }
                teaserTask = new UpdateTeasersAndCatalogTask(p) {
                    @Override
                    protected void onPostExecute(Integer hasNewDataMask) {
                        showTeaserUpdate(hasNewDataMask);
                    }

                    protected void showTeaserUpdate(Integer hasNewDataMask) {
                        if (!isCancelled() && hasNewDataMask > 0) {
                            L.debug(TAG, "Has new data mask is " + hasNewDataMask);
                            showNewContentSnackbar(false, hasNewDataMask);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Returns false only when the first content fragment exists, shows a provisional, and that
     * provisional's catalog differs from the list's first entry. A missing fragment, a non-content
     * fragment or an empty list gives true.
     */
    protected boolean isFirstFragmentCurrent(List<Provisional> provisionals) {
        // Check that the first content fragment shows the first provisional
        Fragment articleFragment = pagerAdapter.getRegisteredFragment(hasRegions ? 1 : 0);
        if (articleFragment != null && articleFragment instanceof IKioskContentFragment) {
            Provisional fragmentProvisional = ((IKioskContentFragment) articleFragment).getProvisional();
            if (provisionals != null && provisionals.size() > 0) {
                if (provisionals.get(0).getCatalog() != fragmentProvisional.getCatalog()) {
                    L.debug(TAG, "First fragment did not have first provisional");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fetches the demo issue into demoProvisional as a side effect and returns 0, so it never
     * starts a rebuild by itself. The download flag is checked again here because it can change
     * between loads.
     */
    protected Callable<Integer> createDemoTask() {
        return new Callable() {
            @Override
            public Object call() {
                return run();
            }
            public Integer run() {
                if (Thread.currentThread().isInterrupted()) {
                }
                else {
                    boolean hasDemoCatalogBeenDownloaded = ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);
                    if (!hasDemoCatalogBeenDownloaded) {
                        String demoTitle = mKioskConfig.optString("demo_title", resources.getString(R.string.demo_title));
                        if (!TextUtils.isEmpty(demoTitle)) {
                            demoProvisional = Provisional.fetchDemo(demoTitle);
                        }
                    }
                }
                return 0;
            }
        };
    }

    /**
     * One message is chosen with priority video, then article data, then RSS, then a generic text.
     * For example, mask 12 (4 | 8) shows the video message. The trailing spaces are appended to
     * the text shown, and the snackbar stays until dismissed or its refresh action is used.
     */
    protected void showNewContentSnackbar(final boolean smoothScrollToCurrentItem, Integer hasNewDataMask) {
        String text = resources.getString(R.string.new_content_available);
        if ((hasNewDataMask & 4) > 0) {
            text = resources.getString(R.string.new_video_available);
        } else if ((hasNewDataMask & 2) > 0) {
            text = resources.getString(R.string.new_article_data_available);
        } else if ((hasNewDataMask & 8) > 0) {
            text = resources.getString(R.string.new_rss_available);
        }
        text += "                                      ";
        snackbar = Snackbar.make(findViewById(R.id.main_content), text, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.refresh, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshKiosk(smoothScrollToCurrentItem);
                    }
                });
        snackbar.show();
    }

    protected void dismissSnackbar() {
        // The field is only cleared when the snackbar was showing.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Loads the header photo, removes the snackbar and rebuilds the pager, returning early once
     * the activity is destroyed. rebuildPager receives the negation of smoothScrollToCurrentItem
     * as its animate flag.
     */
    protected void refreshKiosk(final boolean smoothScrollToCurrentItem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        try {
            final String staticImage = resources.getString(R.string.top_photo_static_image);
            // A non-empty static image resource wins. Otherwise the latest issue's versioned image
            // is used, and with no issues the empty static string is passed on.
            final String topPhotoUrl = TextUtils.isEmpty(staticImage) && provisionals.size() > 0 ? provisionals.get(0).getVersionedImageUrl() : staticImage;
            loadTopPhoto(topPhotoUrl);
            dismissSnackbar();
            if (delayTopPhoto) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rebuildPager(!smoothScrollToCurrentItem);
                    }
                }, 600);
            } else {
                rebuildPager(!smoothScrollToCurrentItem);
            }
        } catch (IllegalStateException e) {
            L.info(TAG, e.getMessage(), e);
        }
    }

    /**
     * Skips the request when the URL matches the last one or when the scrim alpha resource is 0 or
     * less. While loading, the old image is cleared and the themed colour is shown. The Glide
     * request uses the application context, so it is not bound to this activity's lifecycle.
     */
    public void loadTopPhoto(String topPhotoUrl) {
        if ((this.topPhotoUrl == null || !this.topPhotoUrl.equals(topPhotoUrl)) &&
                ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_alpha) > 0) {
            this.topPhotoUrl = topPhotoUrl;
            L.debug(TAG, "Loading top photo: " + this.topPhotoUrl);
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundColor(UIHelper.scaleColorForBackground(resources.getColor(R.color.theme_primary)));
            Glide.with(Application.getAppContext())
                    .load(this.topPhotoUrl)
                    .into(new SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                               @Override
                               public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable drawable, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                                   applyTopPhoto(drawable);
                               }
                           });
        }
    }

    protected void cancelLoadData() {
        // cancel(false) does not interrupt. The load only stops at its isCancelled checks, and
        // AsyncTask then skips onPostExecute.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    /**
     * Warms ArticleDataHolder for the latest issue. If its catalog is stored in the database, the
     * full article data is loaded. Otherwise only the template manifest is loaded, and only when
     * none is held or the held one belongs to another customer or folder.
     */
    protected void loadTemplateManifest() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoid) {
                return runInBackground(aVoid);
            }

            protected Void runInBackground(Void... params) {
                Provisional p = null;
                Catalog c = null;
                if(provisionals != null && provisionals.size() > 0) {
                    p = provisionals.get(0);
                    c = DatabaseHelper.getInstance().getCatalog(p.getCustomer(), p.getCatalog());
                }
                if(c != null) {
                    ArticleDataHolder.getInstance().loadData(c.getCustomer(), c.getFolderId(), c.getCatalog(), true, 1, true, true, true, null);
                } else if (p != null) {
                    ArticleDataHolder holder = ArticleDataHolder.getInstance();
                    if (holder.getTemplateManifest() == null || !p.getCustomer().equals(holder.getTemplateManifest().getCustomer()) || !p.getFolderId().equals(holder.getTemplateManifest().getFolder())) {
                        try {
                            holder.setTemplateManifest(TemplateManifest.load(p.getCustomer(), p.getFolderId()));
                            L.debug(TAG, "Loaded template manifest to ArticleDataHolder");
                        } catch (FileNotFoundException e) {
                            L.debug(TAG, "Template manifest file not found");
                        } catch (IOException e) {
                            L.error(TAG, "IOException: " + e.getMessage(), e);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void startAdDownload() {
        if (adTask != null) {
            adTask.cancel(false);
        }
        adTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoid) {
                return runInBackground(aVoid);
            }
            protected Void runInBackground(Void... params) {
                try {
                    // Locking on AdUtility.class makes overlapping ad downloads from this activity
                    // run one after another. The cancel check inside the lock drops a download
                    // cancelled while it waited.
                    synchronized (AdUtility.class) {
                        if (!isCancelled()) {
                            AdUtility.download(AdUtility.getAdConfiguration());
                        }
                    }
                } catch (IOException e) {
                    L.error(TAG, "Error downloading: " + e.getMessage(), e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the kiosk config for this publication before any view setup, because the later steps
     * and onCreate depend on mKioskConfig.
     */
    protected void initViews() {
        mKioskConfig = AppConfig.getConfig().getKioskConfigs().getKioskConfig(getPublicationId());
        mKioskId = mKioskConfig.optString("id");
        topPhotoScale = getTopPhotoScale();
        topPhotoTranslateY = getTopPhotoTranslateY();
        toolbar = getToolbar();
        toolbar.setBackgroundColor(resources.getColor(R.color.invincible));
        headerContainer = (RelativeLayout) findViewById(R.id.kiosk_header_container);
        slidingTabs = (SlidingTabLayout) findViewById(R.id.kiosk_sliding_tabs);
        slidingTabs.setCustomTabView(R.layout.kiosk_tab_indicator, android.R.id.text1);
        topMarginToContent = resources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        slidingTabs.setSelectedIndicatorColors(resources.getColor(R.color.kiosk_tab_selected_strip));
        slidingTabs.setPageOffsetListener(this);
        headerImage = (ImageView) findViewById(R.id.header_image);
        headerImageContainer = (FrameLayout) findViewById(R.id.header_image_container);
        topPhotoDuration = getTopPhotoDuration();
        // Devices whose VM heap limit is under 128 MB keep 1 page on each side of the current one
        // instead of 2. For example, 96 MB gives 1 and 256 MB gives 2.
        int pagerOffscreenLimit = Runtime.getRuntime().maxMemory() / 1024 / 1024 < 128 ? 1 : 2;
        viewPager = (HackyViewPager) findViewById(R.id.kiosk_view_pager);
        viewPager.setOffscreenPageLimit(pagerOffscreenLimit);
        progressBar = (ProgressBar) findViewById(R.id.kiosk_download_progress_bar);
        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;
    }

    /**
     * Shows the loaded photo and fades its scrim in over one second. On the first bind the matrix
     * is set up and the pan may start. Later binds only resume the existing pan.
     */
    protected void applyTopPhoto(com.bumptech.glide.load.resource.drawable.GlideDrawable drawable) {
        headerImage.setImageDrawable(drawable);
        if (topPhotoMatrix == null) {
            // Init the Matrix on first bind
            topPhotoMatrix = new Matrix();
            // Scale first, then translate. With scale 2 and translateY -100, an image point (10,
            // 10) lands at (20, -80).
            topPhotoMatrix.postScale(topPhotoScale, topPhotoScale);
            topPhotoMatrix.postTranslate(0, topPhotoTranslateY);
            headerImage.setScaleType(ImageView.ScaleType.MATRIX);
            headerImage.setImageMatrix(topPhotoMatrix);
            // Only pan the photo on devices with a year class above 2010
            boolean recentDevice = com.facebook.device.yearclass.YearClass.get(Application.getAppContext()) > 2010;
            boolean notInPowerSaveMode = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                notInPowerSaveMode = !powerManager.isPowerSaveMode();
            }
            if (recentDevice && notInPowerSaveMode) {
                // Stops any running pan before startTopPhotoPan replaces topPhotoAnimator with a
                // new animator.
                pauseTopPhotoAnimation();
                startTopPhotoPan();
            }
        } else {
            resumeTopPhotoAnimation();
        }
        final int scrimColor = UIHelper.scaleColorForBackground(resources.getColor(R.color.theme_primary));
        ValueAnimator scrimAnimator = ValueAnimator.ofFloat(0f, ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_alpha));
        scrimAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                headerImage.setColorFilter(UIHelper.createScrimColorFilter(scrimColor, ((Float) valueAnimator.getAnimatedValue()).floatValue()));
            }
        });
        scrimAnimator.setDuration(1000);
        scrimAnimator.start();
        // In delayed-photo mode the full-screen photo shrinks to its normal height 300 ms after
        // the image arrives.
        if (delayTopPhoto) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateTopPhotoHeight();
                }
            }, 300);
        }
    }

    protected float getTopPhotoTranslateY() {
        // The vertical photo offset is the sum of two dimension resources.
        return resources.getDimension(R.dimen.top_photo_translation_y) + resources.getDimension(R.dimen.top_photo_extra_translation);
    }

    /**
     * Both values are read as raw floats. For example, a scale of 1.5 and an adjustment of 1.2
     * give 1.8.
     */
    protected float getTopPhotoScale() {
        TypedValue typedValueScaleAdjust = new TypedValue();
        resources.getValue(R.dimen.top_photo_scale_adjustment, typedValueScaleAdjust, true);
        TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.top_photo_scale, typedValue, true);
        float pHeight = typedValue.getFloat();
        float scaleHeight = typedValueScaleAdjust.getFloat() * pHeight;
        L.info(TAG, "Top photo scaled by " + scaleHeight);
        return scaleHeight;
    }

    /**
     * For example, a 20 000 ms duration with a 0.5 adjustment gives 10 000 ms. The cast truncates
     * any fraction.
     */
    protected int getTopPhotoDuration() {
        TypedValue typedValueDurationAdjust = new TypedValue();
        resources.getValue(R.dimen.top_photo_animation_duration_adjustment, typedValueDurationAdjust, true);
        float defaultDuration = resources.getInteger(R.integer.top_photo_animation_duration);
        float duration = typedValueDurationAdjust.getFloat() * defaultDuration;
        L.info(TAG, "Top photo animation duration " + duration);
        return (int) duration;
    }

    protected void showEmptyState() {
        View emptyStateLayout = findViewById(R.id.kiosk_empty_state_layout);
        if (emptyStateLayout != null) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            int topPhotoHeightDivider = resources.getInteger(R.integer.top_photo_height_divider);
            // Top padding equals the photo height, so the empty-state text starts below the photo.
            emptyStateLayout.setPadding(0, screenHeight / topPhotoHeightDivider, 0, 0);
            TextView emptyStateText = (TextView) findViewById(R.id.no_kiosk_items_text);
            if (emptyStateText != null) {
                emptyStateText.setText(ResourcesUtilities.getString(R.string.no_publications));
            }
        }
    }

    public String getKioskId(){
        return mKioskId;
    }

    /**
     * Each rebuild creates a new adapter from a snapshot of the current fields. Saved page state
     * is reused only once, right after a quick restore. Otherwise the adapter is reset and the
     * photo scrolled back to the top.
     */
    public void rebuildPager(boolean animateToCurrentItem) {
        L.info(TAG, "Creating new adapter");
        this.pagerAdapter = this.createPagerAdapter();
        if (!keepAdapterState) {
            L.debug(TAG, "Avoid adapter restore");
            this.pagerAdapter.reset();
            scrollTopPhoto(0, 0);
        } else {
            L.debug(TAG, "Use adapter restore, due to orientation change");
            keepAdapterState = false;
        }
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setCurrentItem(viewPagerPosition, animateToCurrentItem);
        // With one page or none the tab strip is hidden, which also shrinks getHeaderMinHeight.
        if (this.pagerAdapter.getCount() > 1) {
            slidingTabs.setViewPager(viewPager);
            slidingTabs.setAdapter(pagerAdapter);
            slidingTabs.setOnPageChangeListener(createPageChangeListener());
        } else {
            slidingTabs.setVisibility(View.GONE);
        }
        setProgressVisible(false);
    }

    protected KioskFragmentAdapter createPagerAdapter() {
        return new KioskFragmentPagerAdapter(this.getSupportFragmentManager(), new KioskFragmentPagerAdapterArguments(), this);
    }

    protected ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                viewPagerPosition = i;
                // The page is always kept in viewPagerPosition, but it is stored in UserConfig
                // only when save_tab_selection is set.
                boolean saveTabSelection = mKioskConfig.optBoolean("save_tab_selection");
                if (saveTabSelection){
                    UserConfig.saveTabPosition(i, getKioskId());
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("kiosk_view_pager_position", viewPagerPosition);
        // Together with the timestamp, this lets onCreate keep the adapter state only for a
        // restore within 10 seconds.
        outState.putBoolean("kiosk_keep_adapter_state", true);
        outState.putLong("kiosk_save_state_time", System.currentTimeMillis());
        boolean noConfigChange = !this.isChangingConfigurations();
        // Unless the configuration is changing and an adapter exists, saved fragment and view
        // state are removed. The kiosk is then rebuilt from fresh data instead of restoring stale
        // fragments.
        if (this.pagerAdapter == null || noConfigChange) {
            // Drop saved fragment and view state unless the configuration is changing
            outState.remove("android:support:fragments");
            outState.remove("android:viewHierarchyState");
        }
        outState.putBoolean("kiosk_header_container_transparent", headerTransparent);
        outState.putInt("kiosk_header_container_translation", headerTranslation);
        outState.putInt("kiosk_header_container_height", headerContainer.getHeight());
        outState.putInt("kiosk_top_photo_translation", topPhotoTranslation);

        // Marks that the region picker page was current, so onCreate restores a solid, collapsed
        // header.
        if (hasRegions && viewPager.getCurrentItem() == 0) {
            outState.putBoolean("com.velrotor.areader.show.solid.toolbar", true);
        }

        stateSaved = true;
    }

    @Override
    protected void onNetworkStateChanged(boolean hasNetwork) {
        // When the network goes away, the library screen is opened with the no-network text to
        // show.
        if (!hasNetwork) {
            Intent intent = new Intent(this, LibraryActivity.class);
            intent.putExtra("com.velrotor.areader.info.message.to.display.in.kiosk", resources.getString(R.string.no_network));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // The returned intent's extras may name a catalog to open, or an RSS item inside a list.
        // With RESULT_OK the intent must be non-null. Progress is shown while a catalog opens, and
        // it is hidden on every other path.
        if (requestCode == 9001) {
            setProgressVisible(true);
            if (resultCode == RESULT_OK) {
                reloadUser();
                Provisional provisional = (Provisional) returnedIntent.getSerializableExtra("catalog_id_key");
                String refId = returnedIntent.getStringExtra("refid");
                int pager = returnedIntent.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
                boolean reorderArticleToFront = returnedIntent.getBooleanExtra("extra_reorder_article_to_front", false);
                String rssGuid = returnedIntent.getStringExtra("extra_rss_guid");
                ArrayList<FullRSS> rssList = (ArrayList<FullRSS>) returnedIntent.getSerializableExtra("extra_rss_list");
                if (provisional != null) {
                    openCatalog(provisional, refId, reorderArticleToFront, pager);
                } else if (rssList != null) {
                    // Every entry whose guid matches rssGuid is opened, so a guid that appears
                    // twice opens twice.
                    for (FullRSS rssItem : rssList) {
                        if (rssItem.getGuid().equals(rssGuid)) {
                            openRss(rssItem, rssList);
                        }
                    }
                    setProgressVisible(false);
                } else {
                    setProgressVisible(false);
                }
                checkDemoDownloaded();
            } else {
                setProgressVisible(false);
            }
        }
        // Request 7001 comes from the settings shortcut in onKeyUp.
        if (requestCode == 7001 && resultCode == RESULT_OK && User.hasCredentials()) {
            checkDemoDownloaded();
        }
        // Request 1001 comes from resolveStatus. The chosen credential is then saved and the demo
        // check runs.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            saveCredential((Credential) returnedIntent.getParcelableExtra("com.google.android.gms.credentials.Credential"));
            checkDemoDownloaded();
        }
        // 1003 is the request code of openRssDetail. After it returns, the current content
        // fragment reloads and is told its content is ready.
        if (requestCode == 1002 || requestCode == 1003) {
            reloadCurrentFragment();
        }
        if (requestCode == 1003) {
            notifyCurrentFragmentReady();
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Runs once per install. While a demo issue is enabled and not yet marked downloaded, the flag
     * is set and the kiosk is refreshed.
     */
    protected void checkDemoDownloaded() {
        boolean demoIssue = mKioskConfig.optBoolean("demo_issue", resources.getBoolean(R.bool.demo_issue));
        boolean hasDemoCatalogBeenDownloaded = ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded");
        if (demoIssue && !hasDemoCatalogBeenDownloaded) {
            ReaderPreferenceUtilities.putBooleanAsync("has_demo_catalog_been_downloaded", true);
            refreshKiosk(false);
        }
    }

    /**
     * Only content fragments registered by the adapter for the current page can reload; other
     * fragments are left as they are.
     */
    protected void reloadCurrentFragment() {
        if (pagerAdapter != null) {
            int currentItem = viewPager.getCurrentItem();
            Fragment articleFragment = pagerAdapter.getRegisteredFragment(currentItem);
            if (articleFragment != null && articleFragment instanceof IKioskContentFragment) {
                ((IKioskContentFragment) articleFragment).reload();
            }
        }
    }

    protected void notifyCurrentFragmentReady() {
        if (pagerAdapter != null) {
            int currentItem = viewPager.getCurrentItem();
            Fragment articleFragment = pagerAdapter.getRegisteredFragment(currentItem);
            if (articleFragment != null && articleFragment instanceof IKioskContentFragment) {
                ((IKioskContentFragment) articleFragment).onContentReady();
            }
        }
    }

    /**
     * When cards should open links and the link is valid, the browser is opened, with the detail
     * screen as a fallback when no app handles the intent. The item is then marked read. Otherwise
     * the detail screen opens only if the item is equal to one in rssItems.
     */
    protected void openRss(FullRSS rssItem, ArrayList<FullRSS> fullRSSPack) {
        boolean rssCardsOpenLink = resources.getBoolean(R.bool.rss_cards_in_kiosk_opens_link);
        boolean hasValidLink = ResourcesUtilities.isValidUrl(rssItem.getLink());
        if (!rssCardsOpenLink || !hasValidLink) {
            for (int i = 0; i < rssItems.size(); i++) {
                if (rssItems.get(i).equals(rssItem)) {
                    openRssDetail(rssItem, fullRSSPack);
                    break;
                }
            }
        } else {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rssItem.getLink()));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException ex) {
                openRssDetail(rssItem, fullRSSPack);
            }
            rssItem.markAsRead();
            notifyCurrentFragmentReady();
        }
    }

    protected void openRssDetail(FullRSS rssItem, ArrayList<FullRSS> fullRSSPack) {
        final Intent intent = new Intent(KioskActivity.this, RssDetailActivity.class);
        intent.putExtra("extra_rss_guid", rssItem.getGuid());
        intent.putExtra("extra_rss_list", fullRSSPack);
        // Request 1003 makes onActivityResult reload the current fragment and notify it when the
        // detail screen closes.
        startActivityForResult(intent, 1003);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pans the photo across the overflow that the matrix scale creates. For example, a 1000 px
     * wide drawable at scale 2 maps to 0..2000, and on a 1080 px screen the range is 920, so x
     * runs from 0 to -920 and back. A drawable must already be set.
     */
    protected void startTopPhotoPan() {
        updateTopPhotoBounds();
        final float viewPortLeft = topPhotoBounds.left;
        final float viewPortRight = topPhotoBounds.right;
        final float panRange = viewPortRight - Application.getAppResources().getDisplayMetrics().widthPixels;
        startPanAnimation(viewPortLeft, viewPortLeft - panRange);
    }

    private void startPanAnimation(float startTopPhotoOffset, float endTopPhotoOffset) {
        this.topPhotoAnimator = ValueAnimator.ofFloat(startTopPhotoOffset, endTopPhotoOffset);
        this.topPhotoAnimator.setInterpolator(new LinearInterpolator());
        this.topPhotoAnimator.addUpdateListener(new TopPhotoAnimatorUpdateListener(topPhotoMatrix, headerImage, topPhotoScale, topPhotoTranslateY));
        this.topPhotoAnimator.setDuration(topPhotoDuration);
        // Infinite repeats in REVERSE mode move the photo back and forth instead of jumping back
        // to the start.
        this.topPhotoAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.topPhotoAnimator.setRepeatMode(ValueAnimator.REVERSE);
        if (animationsEnabled) {
            this.topPhotoAnimator.start();
        }
    }

    private void updateTopPhotoBounds() {
        // Maps the drawable's intrinsic bounds through the current matrix, giving its on-screen
        // extent.
        this.topPhotoBounds.set(0, 0, headerImage.getDrawable().getIntrinsicWidth(), headerImage.getDrawable().getIntrinsicHeight());
        topPhotoMatrix.mapRect(this.topPhotoBounds);
    }

    /**
     * Static, so the pan holds no reference to the activity; it only writes to the matrix and view
     * it was given. On every frame the shared matrix is reset to the same scale and vertical
     * offset, with the animated value as the x offset.
     */
    private static class TopPhotoAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final Matrix matrix;
        private final ImageView imageView;
        private final float scale;
        private float translateY;

        public TopPhotoAnimatorUpdateListener(Matrix matrix, ImageView imageView, float scale, float translateY) {
            this.matrix = matrix;
            this.imageView = imageView;
            this.scale = scale;
            this.translateY = translateY;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float translateX = (Float) valueAnimator.getAnimatedValue();
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(translateX, translateY);
            imageView.setImageMatrix(matrix);
        }
    }

    protected void setHeaderImageHeight(int newHeight) {
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) headerImageContainer.getLayoutParams();
        // The layout pass is requested only when the height actually changes.
        if (containerParams.height != newHeight) {
            containerParams.height = newHeight;
            headerImageContainer.setLayoutParams(containerParams);
        }
    }

    public void handleScroll(int scrollX, int scrollY) {
        // On the region picker page, scrolling leaves the header alone. Otherwise the first value
        // is used as the content's top offset and the second as the scroll delta.
        if (!hasRegions || viewPager.getCurrentItem() != 0) {
            if (snackbar != null) {
                // The new-content snackbar hides while the content is scrolled and comes back at
                // the top.
                if (scrollY > 0) {
                    snackbar.dismiss();
                } else {
                    snackbar.show();
                }
            }
            scrollTopPhoto(scrollX, scrollY);
            updateHeader(scrollX, scrollY);
        }
    }

    protected void scrollTopPhoto(int scrollX, int scrollY) {
        // For example, scrollX 300 gives -300, which moves the container up by 240 px. Negative
        // input is clamped to 0.
        topPhotoTranslation = -scrollX;
        if (topPhotoTranslation > 0) {
            topPhotoTranslation = 0;
        }
        headerImageContainer.setTranslationY(topPhotoTranslation * 0.8f);
    }

    /**
     * Sets header height and offset from the content's position. scrollOffset is how far the
     * content's top still sits below the screen top. While it is at least the minimum header
     * height, the header grows with it and stays in place. Below that, the header turns solid near
     * the top, stays at minimum height and moves with the scroll delta.
     */
    public void updateHeader(int topMostVisibility, int scrollDistance) {
        int scrollOffset = topMarginToContent - topMostVisibility;
        int minHeaderHeight = getHeaderMinHeight();
        if (scrollOffset >= minHeaderHeight) {
            // Returning from the solid state brings back the transparent background, fades the
            // toolbar text, restores the status bar and resumes the pan.
            if (!headerTransparent) {
                showHeaderBackground();
                fadeToolbarText();
                restoreStatusBar();
                resumeTopPhotoAnimation();
            }
            int newTopMargin;
            if (scrollOffset >= minHeaderHeight) {
                newTopMargin = scrollOffset;
            } else {
                newTopMargin = minHeaderHeight;
            }
            setHeaderHeight(newTopMargin);
            headerTranslation = 0;
        } else {
            int limit = ResourcesUtilities.getStatusBarHeight();
            if (slidingTabs.getVisibility() == View.VISIBLE) {
                limit += ResourcesUtilities.getActionBarHeight();
            }
            // The limit is the status bar height, plus the action bar height when tabs show.
            // Content above that line makes the header solid and pauses the pan.
            if (scrollOffset < limit) {
                darkenStatusBar();
                if (headerTransparent) {
                    if (headerAnimator != null && headerAnimator.isRunning()) {
                        headerAnimator.cancel();
                    }
                    headerContainer.setBackgroundColor(resources.getColor(R.color.theme_primary));
                    setToolbarTextVisible(true);
                    headerTransparent = false;
                    pauseTopPhotoAnimation();
                }
            }
            int headerHeight = headerContainer.getHeight();
            if (headerHeight != minHeaderHeight) {
                setHeaderHeight(minHeaderHeight);
                // When the header was taller than the minimum, the height difference goes into the
                // translation. For example, height 300 and minimum 200 add 100.
                if (scrollOffset > 0) {
                    L.info(TAG, "Diff between header height and standard is " + (minHeaderHeight - headerHeight));
                    headerTranslation -= minHeaderHeight - headerHeight;
                }
            }
            // For example, a translation of -50 and a scroll of 30 give -80, and a scroll of -100
            // would give 50, clamped to 0. The lower limit is minus the header height.
            headerTranslation -= scrollDistance;
            if (headerTranslation > 0) {
                headerTranslation = 0;
            }
            if (-headerTranslation > headerContainer.getHeight()) {
                headerTranslation = -headerContainer.getHeight();
            }
        }
        headerContainer.setTranslationY(headerTranslation);
    }

    /**
     * In grid mode the height is fixed to action bar plus status bar. Otherwise it is capped at
     * topMarginToContent, with no lower bound applied here.
     */
    protected void setHeaderHeight(int newHeight) {
        if (headerContainer != null) {
            if (gridLayout) {
                newHeight = ResourcesUtilities.getActionBarHeight() + ResourcesUtilities.getStatusBarHeight();
            } else if (newHeight > topMarginToContent) {
                newHeight = topMarginToContent;
            }
            FrameLayout.LayoutParams slideParams = (FrameLayout.LayoutParams) headerContainer.getLayoutParams();
            slideParams.height = newHeight;
            headerContainer.setLayoutParams(slideParams);
            L.info(TAG, "Header height set to " + newHeight);
        }
    }

    /**
     * With regions, the photo slides sideways as the first pages move. On a 1080 px phone an
     * offset of 0.25 gives 810 px, and a tablet moves it by a third of that. Values under 2 px
     * snap to 0.
     */
    public void translateHeaderX(float positionOffset) {
        if (hasRegions) {
            float headerTranslationX;
            if (Screen.isTablet()) {
                headerTranslationX = (screenWidth - screenWidth * positionOffset) * 0.33f;
            } else {
                headerTranslationX = screenWidth - screenWidth * positionOffset;
            }
            if (headerTranslationX < 2f) {
                headerTranslationX = 0;
            }
            headerImageContainer.setTranslationX(headerTranslationX);
        }
    }

    public int getHeaderMinHeight() {
        // For example, with a 168 px action bar and a 72 px status bar, this gives 408 px when
        // tabs are visible and 240 px when they are not.
        return (slidingTabs.getVisibility() == View.VISIBLE ? ResourcesUtilities.getActionBarHeight() : 0) + ResourcesUtilities.getActionBarHeight() + ResourcesUtilities.getStatusBarHeight();
    }

    public void setToolbarTextVisible(boolean visible) {
        for (int j = 0; j < toolbar.getChildCount(); j++) {
            if (toolbar.getChildAt(j) instanceof TextView) {
                // INVISIBLE keeps the text's layout space, so the toolbar does not shift when the
                // title reappears.
                toolbar.getChildAt(j).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public void collapseIfNeeded() {
        // Collapses only once the photo has scrolled by at least its own height.
        if (topPhotoTranslation <= -topPhotoHeight) {
            collapseHeader();
        }
    }

    public void collapseHeader(){
        hideHeaderBackground();
        resetHeaderTranslation();
    }

    /**
     * Fades the solid background from 255 to 0 over 250 ms and marks the header transparent at
     * once. The container must already have a background, which hideHeaderBackground or
     * updateHeader provides.
     */
    protected void showHeaderBackground() {
        if (headerAnimator != null && headerAnimator.isRunning()) {
            headerAnimator.cancel();
        }
        headerAnimator = ValueAnimator.ofInt(255, 0);
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                headerContainer.getBackground().setAlpha(val);
            }
        });
        headerAnimator.setDuration(250);
        headerAnimator.start();
        headerTransparent = true;
        restoreStatusBar();
    }

    /**
     * On Lollipop and later the status bar colour is animated; on KitKat the translucent flag is
     * set. On older versions nothing changes and the state flag stays as it was.
     */
    protected void restoreStatusBar() {
        if (!statusBarThemed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UIHelper.animateStatusBarColor(getWindow(), R.color.theme_primary_dark, R.color.invincible);
                statusBarThemed = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = getWindow();
                if (window != null) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    statusBarThemed = true;
                }
            }
        }
    }

    /**
     * Mirror of restoreStatusBar: it moves the status bar to the dark theme colour, or clears the
     * translucent flag on KitKat.
     */
    protected void darkenStatusBar() {
        if (statusBarThemed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UIHelper.animateStatusBarColor(getWindow(), R.color.invincible, R.color.theme_primary_dark);
                statusBarThemed = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    statusBarThemed = false;
                }
            }
        }
    }

    public void hideHeaderBackground() {
        if (headerTransparent) {
            if (headerAnimator != null && headerAnimator.isRunning()) {
                headerAnimator.cancel();
            }
            // The solid colour is set first and its alpha set to 0, so the fade to 255 starts from
            // invisible.
            headerContainer.setBackgroundColor(resources.getColor(R.color.theme_primary));
            headerContainer.getBackground().setAlpha(0);
            headerAnimator = ValueAnimator.ofInt(0, 255);
            headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    headerContainer.getBackground().setAlpha(val);
                }
            });
            headerAnimator.setDuration(250);
            headerAnimator.start();
            headerTransparent = false;
            setToolbarTextVisible(true);
        }
    }

    public void resetHeaderTranslation() {
        if (headerTranslation != 0) {
            // The field is updated on every frame, so scroll handling during the 250 ms slide
            // starts from the current value.
            ValueAnimator slideAnimator = ValueAnimator.ofInt(headerTranslation, 0);
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    headerTranslation = val;
                    headerContainer.setTranslationY(headerTranslation);
                }
            });
            slideAnimator.setDuration(250);
            slideAnimator.setInterpolator(new DecelerateInterpolator());
            slideAnimator.start();
        }
    }

    /**
     * Restores the full header: its height, its position and the photo's scroll. The photo slides
     * back to 0 over 250 ms. If hideToolbarText is set and the header is solid, the transparent
     * look and hidden title come back too.
     */
    public void expandHeader(boolean hideToolbarText) {
        animateHeaderHeight();
        resetHeaderTranslation();
        if (topPhotoTranslation != 0) {
            if (!headerTransparent) {
                // From a solid header, the photo first jumps so that its bottom lines up with the
                // header's bottom. With a 640 px photo and a 240 px header, that is -400, shown as
                // -320.
                topPhotoTranslation = -(topPhotoHeight - headerContainer.getHeight());
                headerImageContainer.setTranslationY(topPhotoTranslation * 0.8f);
            } else {
                if (topPhotoTranslation < -topPhotoHeight) {
                    topPhotoTranslation = -topPhotoHeight;
                    headerImageContainer.setTranslationY(topPhotoTranslation * 0.8f);
                }
            }
            ValueAnimator slideAnimator = ValueAnimator.ofInt(topPhotoTranslation, 0);
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    topPhotoTranslation = val;
                    headerImageContainer.setTranslationY(topPhotoTranslation * 0.8f);
                }
            });
            slideAnimator.setDuration(250);
            slideAnimator.setInterpolator(new DecelerateInterpolator());
            slideAnimator.start();
        }
        if (!headerTransparent && hideToolbarText) {
            showHeaderBackground();
            fadeToolbarText();
        }
    }

    /**
     * Animates from the current height to the expanded height through setHeaderHeight, so the
     * grid-mode rule and the cap still apply.
     */
    protected void animateHeaderHeight() {
        final int currentMargin = headerContainer.getHeight();
        if (currentMargin != topMarginToContent) {
            ValueAnimator slideOutAnimator = ValueAnimator.ofInt(currentMargin, topMarginToContent);
            slideOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    setHeaderHeight(val);
                }
            });
            slideOutAnimator.setDuration(250);
            slideOutAnimator.setInterpolator(new DecelerateInterpolator());
            slideOutAnimator.start();
        }
    }

    protected void animateTopPhotoHeight() {
        final int currentPhotoHeight = headerImageContainer.getHeight();
        if (currentPhotoHeight != topPhotoHeight) {
            ValueAnimator slideOutAnimator = ValueAnimator.ofInt(currentPhotoHeight, topPhotoHeight);
            slideOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    setHeaderImageHeight(val);
                }
            });
            slideOutAnimator.setDuration(200);
            slideOutAnimator.setInterpolator(new DecelerateInterpolator());
            slideOutAnimator.start();
        }
    }

    protected void fadeToolbarText() {
        // Skipped in demo mode, where the title stays visible.
        if (!Application.isDemo()) {
            // One animation object is shared by every TextView in the toolbar, and its end
            // listener hides all of them.
            Animation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(400);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setToolbarTextVisible(false);
                }
            });
            for (int j = 0; j < toolbar.getChildCount(); j++) {
                if (toolbar.getChildAt(j) instanceof TextView) {
                    toolbar.getChildAt(j).startAnimation(animation);
                }
            }
        }
    }

    @Override
    protected String getNavigationItemKey() {
        return "nav_drawer_item_start";
    }

    @Override
    public void onRegionSelected(int regionId, String regionTitle) {
        // Changing region stores the choice, clears the teaser flag and restarts loading with
        // autoRefresh, so the pager is rebuilt directly. Region refresh is skipped because a
        // region was just saved. Ads download three seconds later.
        setProgressVisible(true);
        UserConfig.saveRegion(regionId, getKioskId());
        hasTeaser = false;
        setTitle(regionTitle);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAdDownload();
            }
        }, 3000);
        viewPagerPosition = 1;
        // When the RSS URL carries a customer placeholder, the stored last-download key is removed
        // so the feed is fetched again for the new region.
        final boolean useCustomerId = resources.getString(R.string.rss_url).contains("customer") || resources.getString(R.string.rss_url).contains("%s") || resources.getString(R.string.rss_url).contains("%1$s");
        if (useCustomerId) {
            ReaderPreferenceUtilities.remove("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.getAppPackageName());
        }
        registerPushTitles();
        loadKioskData(false, true, false);
    }

    /** A link in a kiosk card names a tab of this kiosk: the pager moves there. */
    @Override
    public void goToTab(int tab) {
        viewPager.setCurrentItem(tab, true);
    }

    /** The region picker page became current: the header turns solid over the list of regions. */
    public void onRegionPickerSelected() {
        collapseHeader();
    }

    /** A content page became current (or the picker did, with false); content pages show the whole header. */
    public void setContentPageSelected(boolean contentPage) {
        if (contentPage) {
            expandHeader(true);
        }
    }

    /** The content page left behind keeps the header collapsed when its photo had scrolled away. */
    public void onContentPageReleased() {
        collapseIfNeeded();
    }

    @Override
    public void onCurrentRegionSelected() {
        // Page 1 is the first content page when regions exist.
        this.viewPagerPosition = 1;
        viewPager.setCurrentItem(viewPagerPosition, true);
    }

    /**
     * Shows a push message passed in the launch intent, with a capitalised default title. The
     * message extra is removed so that the next onResume does not show it again, and the matching
     * system notification is cancelled.
     */
    private void handlePushNotification() {
        String notificationTitle = "";
        String notificationMessage = "";
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString("com.velrotor.reader.push_notification_message") != null) {
            String defaultTitle = StringHelper.capitalize(resources.getString(R.string.google_push_messaging).toLowerCase());
            notificationTitle = intent.getExtras().getString("com.velrotor.reader.push_notification_title", defaultTitle);
            notificationMessage = intent.getExtras().getString("com.velrotor.reader.push_notification_message", "");
            intent.removeExtra("com.velrotor.reader.push_notification_message");
        }
        if (notificationMessage.length() > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(notificationTitle)
                    .setMessage(notificationMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            int googleNotificationId = 1337;
            mNotificationManager.cancel(googleNotificationId);
        }
    }

    protected void showPullNotification() {
        // The stored id goes into the URL when it is positive, and an empty string is used
        // otherwise.
        int id = ReaderPreferenceUtilities.getInt("PULL_NOTIFICATION_ID", 0);
        final String url = URLHelper.applyReplacements(Replace.from(resources.getString(R.string.url_pull_notification))
                .put("ID", id > 0 ? "" + id : "")).format().toString();
        L.debug(TAG,"showPullNotification url=" + url );
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return runInBackground(voids);
            }

            @Override
            protected void onPostExecute(String message) {
                showMessage(message);
            }

            // A response counts only with a non-empty body whose "id" is present and not "null".
            // The id is stored for the next request and the message returned. Any failure, such as
            // a non-numeric id or a missing message, is logged and gives an empty string. The
            // response is closed in every case.
            protected String runInBackground(Void... params) {
                Response response = null;
                try {
                    response = URLHelper.fetch(url);
                    String res = response.body().string();
                    L.debug(TAG, "showPullNotification response=" + res);
                    if (res != null && res.length() > 0) {
                        JSONObject json = new JSONObject(res);
                        String id = json.optString("id", "null");
                        if (!"null".equalsIgnoreCase(id)) {
                            ReaderPreferenceUtilities.putInt("PULL_NOTIFICATION_ID", Integer.parseInt(id));
                            return json.getString("message");
                        }
                    }
                } catch (Exception e) {
                    L.debug(TAG, e.getMessage() + ", url=" + url, e);
                } finally {
                    Utils.closeQuietly(response);
                }
                return "";
            }
            // An empty message shows no dialog.
            protected void showMessage(String message) {
                if (message.length() > 0) {
                    new AlertDialog.Builder(KioskActivity.this)
                            .setTitle(R.string.notification_headline)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes only to the support action bar, and nothing happens when there is none.
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    public boolean isHomeRegion() {
        // The home kiosk is the first entry in the app's kiosk configs.
        return getPublicationId().equals(AppConfig.getConfig().getKioskConfigs().getKioskConfigAt(0).optString("id"));
    }

    @Override
    protected void onDestroy() {
        // Cached article data is cleared when the activity is destroyed without being finished and
        // without saved state.
        if (!stateSaved && !this.isFinishing()) {
            ArticleDataHolder.getInstance().clear();
        }
        stateSaved = false;
        if (topPhotoAnimator != null) {
            // Dropping the listeners stops the endless pan from touching views after destruction.
            topPhotoAnimator.removeAllListeners();
            topPhotoAnimator.removeAllUpdateListeners();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterReceiver(powerSaveReceiver);
        }
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        // Interrupts the pool threads, so data tasks that check isInterrupted return early.
        executor.shutdownNow();
        L.debug(TAG, "onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        L.info(TAG, "onTrimMemory: " + level);
        Glide.with(this).onTrimMemory(level);
        // At TRIM_MEMORY_MODERATE or above, the cached article data is dropped as well as Glide's
        // memory.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            ArticleDataHolder.getInstance().clear();
        }
    }

    @Override
    public void onPageOffset(float positionOffset) {
        translateHeaderX(positionOffset);
    }

    @Override
    public void onScrolled(int position, int scrollX, int scrollY) {
        // Off-screen pages can scroll too; only the current page moves the header.
        if (position == viewPagerPosition) {
            handleScroll(scrollX, scrollY);
        } else {
            L.info(TAG, "Ignoring scroll from fragment at position " + position);
        }
    }

    private void requestCredentials() {
        // The flag is set before connecting, so onConnected, whether called by the client or
        // directly here, knows to request credentials.
        credentialRequested = true;
        if (!apiClient.isConnected()) {
            apiClient.connect();
        } else {
            onConnected((Bundle) null);
        }
    }

    private void saveCredential(Credential cred) {
        // An id with a password is stored as login credentials. An id alone becomes a subscription
        // number when the subscription tab is enabled. The user is reloaded in every case.
        if (cred.getId() != null && cred.getId().length() > 0 && cred.getPassword() != null && cred.getPassword().length() > 0) {
            User.setCredentials(cred.getId(), cred.getPassword());
            User.setLoggedIn(true);
        } else if (cred.getId() != null && cred.getId().length() > 0 && resources.getBoolean(R.bool.loginbuy_show_subscription_tab)) {
            User.setSubscriptionNumber(cred.getId());
            User.setLoggedIn(true);
        }
        reloadUser();
    }

    private void resolveStatus(com.google.android.gms.common.api.Status status) {
        // For this status code the resolution UI is started with request code 1001, whose result
        // onActivityResult saves. Any other status is only logged.
        if (status.getStatusCode() == 6) {
            try {
                status.startResolutionForResult(this, 1001);
            } catch (IntentSender.SendIntentException e) {
                L.error(TAG, "STATUS: Failed to send resolution.", e);
            }
        } else {
            L.debug(TAG, "STATUS: Unsuccessful credential request.");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        // The credential request supports password logins for a single account type. The flag is
        // cleared after any result, so a later connect does not ask again.
        if (credentialRequested) {
            com.google.android.gms.auth.api.credentials.CredentialRequest credentialRequest = new com.google.android.gms.auth.api.credentials.CredentialRequest.Builder()
                    .setPasswordLoginSupported(true).setAccountTypes(new String[]{"http://www.reader.example"}).build();
            com.google.android.gms.auth.api.Auth.CredentialsApi.request(apiClient, credentialRequest).setResultCallback(new ResultCallback<com.google.android.gms.auth.api.credentials.CredentialRequestResult>() {
                @Override
                public void onResult(com.google.android.gms.auth.api.credentials.CredentialRequestResult credentialRequestResult) {
                    com.google.android.gms.common.api.Status status = credentialRequestResult.getStatus();
                    if (status.isSuccess()) {
                        com.google.android.gms.auth.api.credentials.Credential credential = credentialRequestResult.getCredential();
                        saveCredential(credential);
                        checkDemoDownloaded();
                    } else {
                        resolveStatus(status);
                    }
                    credentialRequested = false;
                }
            });
        }
    }

    /**
     * Snapshot of the activity fields handed to a new pager adapter. The list fields hold the
     * references current at construction, so a later replacement of provisionals or rssItems does
     * not reach an existing adapter. headerHeight is the expanded height, and isTablet is read
     * once at construction.
     */
    public class KioskFragmentPagerAdapterArguments {
        public final JSONObject config;
        public final List<Provisional> provisionals;
        public final boolean teaserShown;
        public final List<FullRSS> rssItems;
        public final List<YoutubeContentItem> youtubeItems;
        public final boolean hasRegions;
        public final int headerHeight;
        public final int viewPagerPosition;
        public final Provisional demoProvisional;
        public final boolean sectionsUnderCover;
        public final boolean isTablet = Screen.isTablet();

        public KioskFragmentPagerAdapterArguments() {
            config = mKioskConfig;
            provisionals = KioskActivity.this.provisionals;
            teaserShown = hasTeaser;
            rssItems = KioskActivity.this.rssItems;
            youtubeItems = KioskActivity.this.youtubeItems;
            hasRegions = KioskActivity.this.hasRegions;
            headerHeight = topMarginToContent;
            viewPagerPosition = KioskActivity.this.viewPagerPosition;
            demoProvisional = KioskActivity.this.demoProvisional;
            sectionsUnderCover = showSectionsUnderCover;
        }
    }

    /**
     * Cache writes run on their own AsyncTask, and any exception is only logged.
     */
    private void cacheFeed(final FullRSSParser parser) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoid) {
                return runInBackground(aVoid);
            }
            protected Void runInBackground(Void... params) {
                try {
                    FullRSS.cacheItems(parser);
                } catch (Exception e) {
                    L.error(TAG, e.getMessage(), e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected String getPushTitles() {
        // Push registration uses the comma-joined titles of all kiosks, not just this one.
        String[] titles = UserConfig.getAllTitles();
        return StringHelper.joinArray(titles, ",");
    }

    protected void registerPushTitles() {
        // The titles are stored even without a token, which also stops onCreate from registering
        // again. Registration only runs when a token exists, after cancelling any earlier
        // registration task.
        ReaderPreferenceUtilities.putString("push_titles", getPushTitles());
        final String token = CloudMessagingUtilities.getToken();
        if (!TextUtils.isEmpty(token)) {
            if (pushTask != null) {
                pushTask.cancel(false);
            }
            pushTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... aVoid) {
                    return runInBackground(aVoid);
                }
                protected Void runInBackground(Void... params) {
                    if (!isCancelled()) {
                        CloudMessagingUtilities.register(token);
                    }
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keyboard shortcuts: space opens the latest issue, L the library, S the settings (request
        // 7001), and M toggles the menu. Space with no issues loaded, and any other key, go to the
        // superclass.
        if (KeyEvent.KEYCODE_SPACE == keyCode) {
            if (provisionals.size() > 0) {
                setProgressVisible(true);
                openCatalog(provisionals.get(0), null, false, 0);
                return true;
            }
        } else if (KeyEvent.KEYCODE_L == keyCode) {
            openLibrary(null, 0, null, null);
            return true;
        } else if (KeyEvent.KEYCODE_S == keyCode) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 7001);
            return true;
        } else if (KeyEvent.KEYCODE_M == keyCode) {
            if (isMenuOpen()) {
                closeMenu();
            } else {
                openMenu();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
