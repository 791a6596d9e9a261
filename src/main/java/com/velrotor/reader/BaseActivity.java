/*
 * Shared base for the app's activities. onCreate installs a VolatileResources wrapper, publishes
 * it app-wide, reads the login/buy tab flags and builds a Google API client. onPostCreate then
 * wires the drawer, and onResume and onPause register and unregister a connectivity receiver.
 * Opening an issue runs as a chain of AsyncTasks: openCatalog looks the catalog up in the database
 * and either calls openReader directly or goes to downloadCatalog, which authenticates, starts the
 * download and then opens the reader, sends the user to login/buy, or shows a toast. Every async
 * step checks in onPostExecute that the activity is still alive.
 */
package com.velrotor.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velrotor.reader.layout.NavDrawerItemAppLink;
import com.velrotor.reader.layout.NavDrawerItemLayout;
import com.velrotor.reader.model.config.KioskConfigs;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UserConfig;
import com.velrotor.reader.utilities.android.VolatileResources;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the app's screens: resources with config overrides, toolbar, navigation drawer, a header
 * bar that hides while a list scrolls, progress, network state, the Google sign-in client, and
 * opening or downloading an issue.
 */
public class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Per-activity wrapper, also published as the app-wide resources; null before onCreate, so
     * getResources falls back until then.
     */
    protected Resources resources;
    protected Context appContext;
    protected GoogleApiClient apiClient;
    /**
     * Subclasses set this false to keep the header bar in place while the list scrolls.
     */
    protected boolean autoHideHeaderbar = true;
    /**
     * With the default true, onRestoreInstanceState skips super, so the framework does not restore
     * view state; a subclass sets it false to get normal restoring.
     */
    protected boolean shouldSkipRestore = true;
    /**
     * Gates the slide-out animation played in finish.
     */
    protected boolean transitionsEnabled = true;
    /**
     * Read from R.bool in onCreate and forwarded to the login/buy screen when authentication is
     * refused.
     */
    protected boolean supportsLogin, supportsSubscriptionNumber, supportsBuy, supportsVoucher;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private View headerBar;
    /**
     * Current header offset in pixels, kept between minus the bar height and 0 so that scroll
     * deltas accumulate across callbacks.
     */
    private int headerTranslation;
    /**
     * Last known connectivity; onResume samples it, and the receiver compares against it.
     */
    private boolean hasNetwork;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are not read; the state is queried again on each delivery.
            boolean connected = NetworksUtilityKt.isNetworkConnected();
            // Only a change is reported, not the sticky broadcast delivered on registering.
            if (hasNetwork != connected) {
                hasNetwork = connected;
                onNetworkStateChanged(connected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done right after super.onCreate, so the flags below and everything later read the
        // overridden values, and the app-wide resources point at this activity's wrapper.
        resources = new VolatileResources(this, super.getResources());
        Application.setAppResources(resources);
        appContext = getApplicationContext();
        supportsLogin = resources.getBoolean(R.bool.loginbuy_show_login_tab);
        supportsSubscriptionNumber = resources.getBoolean(R.bool.loginbuy_show_subscription_tab);
        supportsBuy = resources.getBoolean(R.bool.loginbuy_show_buy_tab);
        supportsVoucher = resources.getBoolean(R.bool.loginbuy_show_voucher_tab);
        // No connect call is made in this class, and its callbacks below only log.
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Auth.CREDENTIALS_API).build();
        // On recreation the intent was already handled before, so deep links are not acted on
        // twice.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate because the drawer views exist only after the subclass's
        // setContentView in onCreate.
        initNavigationDrawer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (!shouldSkipRestore) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * From onCreate on, resources whose values the app config's settings override. The theme is made
     * before that from the activity's own resources, whose class loader inflates framework drawables.
     */
    @Override
    public Resources getResources() {
        return resources != null ? resources : super.getResources();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // The wrapper takes the new configuration with the framework's display metrics and is
        // published again, so app-wide readers see the new values.
        resources.updateConfiguration(newConfiguration, super.getResources().getDisplayMetrics());
        Application.setAppResources(resources);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationTrackerHelper.getInstance().onActivityStarted(AbstractTracker.StartingMethods.User);
        // Sampled before registering, so the receiver's comparison starts from the current state
        // and not from a stale value left from before the pause.
        hasNetwork = NetworksUtilityKt.isNetworkConnected();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no change is reported while the screen is
        // not in front.
        unregisterReceiver(networkReceiver);
        ApplicationTrackerHelper.getInstance().onActivityStopped();
    }

    @Override
    public void finish() {
        super.finish();
        if (transitionsEnabled) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    /** The layout's toolbar, made the action bar on first use; its navigation icon opens the drawer. */
    public Toolbar getToolbar() {
        // Cached after the first successful lookup. Without a toolbar in the layout, null is
        // returned and the lookup is tried again on the next call.
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationIcon(getNavigationIcon());
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a drawer, the navigation icon acts as a back button.
                        if (drawerLayout != null) {
                            openMenu();
                        } else {
                            onBackPressed();
                        }
                    }
                });
            }
        }
        return toolbar;
    }

    protected int getNavigationIcon() {
        return R.drawable.ic_drawer;
    }

    /** The drawer item whose id name this returns is shown as the current screen. */
    protected String getNavigationItemKey() {
        return null;
    }

    public void initNavigationDrawer() {
        // Returns early once a drawer is found; reloadUser clears drawerLayout to force a rebuild.
        if (drawerLayout != null) {
            return;
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ViewGroup items = (ViewGroup) findViewById(R.id.navdrawer_items_list);
        // Layouts without a drawer leave drawerLayout null, so openMenu, closeMenu and isMenuOpen
        // do nothing or return false.
        if (drawerLayout == null || items == null) {
            return;
        }
        // App link items are added before the loop, so they get the same click listener as the
        // layout's own items.
        addAppLinkItems(items);
        String key = getNavigationItemKey();
        for (int i = 0; i < items.getChildCount(); i++) {
            final View item = items.getChildAt(i);
            // The view id's resource entry name is matched against the key: an item whose id is
            // R.id.nav_library is current when the key is "nav_library". Views without an id, and
            // every view when the key is null, are not selected.
            boolean current = item.getId() != View.NO_ID && resources.getResourceEntryName(item.getId()).equals(key);
            item.setSelected(current);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is closed before the item acts, including when the item only
                    // shows the offline toast.
                    closeMenu();
                    onNavigationItemClicked(item);
                }
            });
        }
    }

    /** The item launches its screen through NavDrawerItemLayout.handleClick(this). */
    protected void onNavigationItemClicked(View item) {
        if (!(item instanceof NavDrawerItemLayout)) {
            return;
        }
        NavDrawerItemLayout drawerItem = (NavDrawerItemLayout) item;
        // Offline, only items that report being available offline open; the others show the
        // no-network toast.
        if (drawerItem.isAvailableOffline() || NetworksUtilityKt.isNetworkConnected()) {
            drawerItem.handleClick(this);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isMenuOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void openMenu() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void closeMenu() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /** The bar that slides up while the scrolling view scrolls down, when autoHideHeaderbar is set. */
    public void setHeaderBar(View headerBar) {
        this.headerBar = headerBar;
    }

    public void setScrollingView(View scrollingView) {
        // Only a RecyclerView gets a listener; other views are ignored.
        if (scrollingView instanceof RecyclerView) {
            ((RecyclerView) scrollingView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (autoHideHeaderbar && headerBar != null) {
                        // Clamped between minus the bar height and 0. With a bar height of 120: dy
                        // 50 from 0 gives -50; dy 100 then gives max(-120, -150) = -120, fully
                        // hidden; dy -30 then gives -90.
                        headerTranslation = Math.max(-headerBar.getHeight(), Math.min(0, headerTranslation - dy));
                        headerBar.setTranslationY(headerTranslation);
                    }
                }
            });
        }
    }

    public void setToolbarVisible(boolean visible) {
        if (headerBar != null) {
            // Writes the same field the scroll listener uses, so later scrolling continues from
            // the animated position.
            headerTranslation = visible ? 0 : -headerBar.getHeight();
            headerBar.animate().translationY(headerTranslation).setDuration(250);
        }
    }

    public void setProgressVisible(boolean visible) {
        View progress = findViewById(R.id.progress_bar);
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The kiosk id this screen shows: the drawer item's id when it names a kiosk, else the first kiosk. */
    public String getPublicationId() {
        String id = getIntent() != null ? getIntent().getStringExtra("extra_nav_drawer_item_id") : null;
        KioskConfigs kiosks = AppConfig.getConfig().getKioskConfigs();
        // With kiosks [a, b], an extra of "b" returns "b"; a missing or unknown extra returns the
        // first kiosk's "id".
        return id != null && kiosks.getKioskIds().contains(id) ? id : kiosks.getKioskConfigAt(0).optString("id");
    }

    /**
     * Links with the app's scheme: "<scheme>://library" opens the library, "<scheme>://reader" with the
     * argument "open" (the launcher shortcut) the newest issue, "gototab" picks a kiosk tab.
     */
    public void handleIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // The scheme comes from R.string.scheme; links without data or with another scheme are
        // ignored.
        if (data == null || !resources.getString(R.string.scheme).equals(data.getScheme())) {
            return;
        }
        if ("library".equals(data.getHost())) {
            openLibrary(null, 0, null, null);
        } else if ("reader".equals(data.getHost()) && "open".equals(intent.getStringExtra("argument"))) {
            openNewestIssue();
        } else if (data.isHierarchical() && data.getQueryParameter("gototab") != null) {
            try {
                // A non-numeric value is logged and nothing else happens.
                goToTab(Integer.parseInt(data.getQueryParameter("gototab")));
            } catch (NumberFormatException e) {
                L.info(TAG, e.getMessage(), e);
            }
        }
    }

    /** The newest issue of the user's titles, opened as a tap on its kiosk cover opens it. */
    private void openNewestIssue() {
        new AsyncTask<Void, Void, List<Provisional>>() {
            @Override
            protected List<Provisional> doInBackground(Void... voids) {
                try {
                    // An IOException gives null, and onPostExecute then opens nothing.
                    return Provisional.fetchAll();
                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Provisional> provisionals) {
                // The first element is opened with no refId and page 0, only when the list is
                // non-empty and the activity is still alive.
                if (provisionals != null && !provisionals.isEmpty() && !ActivityUtility.isFinishingOrDestroyed(BaseActivity.this)) {
                    openCatalog(provisionals.get(0), null, false, 0);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Saves the tab as the kiosk's current one and shows the kiosk, which opens on the saved tab. */
    public void goToTab(int tab) {
        UserConfig.saveTabPosition(tab, getPublicationId());
        startActivity(ActivityUtility.getHomeActivity(this));
    }

    public void openLibrary(String message, int flags, Bundle extras, Bundle options) {
        Intent intent = ActivityUtility.createIntent("com.velrotor.reader.ui.LibraryActivity").addFlags(flags);
        if (message != null) {
            intent.putExtra("com.velrotor.areader.info.message.to.display.in.kiosk", message);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent, options);
    }

    /** After sign-in the drawer and menu are rebuilt for the new user. */
    public void reloadUser() {
        invalidateOptionsMenu();
        ViewGroup items = (ViewGroup) findViewById(R.id.navdrawer_items_list);
        if (drawerLayout != null && items != null) {
            // Removed from the end, so removing a child does not shift the children still to be
            // checked. App link items go because initNavigationDrawer adds them again.
            for (int i = items.getChildCount() - 1; i >= 0; i--) {
                if (items.getChildAt(i) instanceof NavDrawerItemAppLink) {
                    items.removeViewAt(i);
                }
            }
        }
        // Cleared so that initNavigationDrawer does not return early.
        drawerLayout = null;
        initNavigationDrawer();
    }

    /** Opens an issue when online; offline only a message is shown. */
    public void openProvisional(Provisional provisional, String refId, boolean reorderArticleToFront, int page) {
        if (NetworksUtilityKt.isNetworkConnected()) {
            openCatalog(provisional, refId, reorderArticleToFront, page);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            // Progress is hidden on the offline path, as downloadCatalog hides it when it
            // finishes.
            setProgressVisible(false);
        }
    }

    /** Opens a stored issue (at the article refId when given), or downloads it first. */
    public void openCatalog(final Provisional provisional, final String refId, final boolean reorderArticleToFront, final int page) {
        new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(Void... voids) {
                // The database read runs on a pool thread rather than the main thread.
                Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalog());
                // With a refId, only that article has to be available; without one, the whole
                // issue has to be downloaded. Anything less returns null, which leads to
                // downloadCatalog.
                return catalog != null && (refId != null ? catalog.isAvailable(refId) : catalog.isFullyDownloaded()) ? catalog : null;
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                if (ActivityUtility.isFinishingOrDestroyed(BaseActivity.this)) {
                    return;
                }
                if (catalog != null) {
                    catalog.copyAuthenticateResponse(provisional);
                    openReader(catalog, provisional, refId, reorderArticleToFront, page);
                } else {
                    downloadCatalog(provisional, refId, reorderArticleToFront, page);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Authenticates the issue and starts its download, then opens it while it downloads. A refused
     * authentication sends the user to login or purchase (request 9001), which hands the same
     * arguments back to onActivityResult.
     */
    public void downloadCatalog(final Provisional provisional, final String refId, final boolean reorderArticleToFront, final int page) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return authenticateAndDownload(provisional);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (ActivityUtility.isFinishingOrDestroyed(BaseActivity.this)) {
                    return;
                }
                // Looked up again after authentication; result 1 with no stored catalog falls
                // through to the unable-to-open toast.
                Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalog());
                if (result == 1 && catalog != null) {
                    catalog.copyAuthenticateResponse(provisional);
                    openReader(catalog, provisional, refId, reorderArticleToFront, page);
                } else if (result == -1) {
                    Intent intent = ActivityUtility.createIntent("com.velrotor.reader.ui.LoginBuyActivity");
                    intent.putExtra("catalog_id_key", provisional);
                    intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page);
                    intent.putExtra("refid", refId);
                    intent.putExtra("extra_reorder_article_to_front", reorderArticleToFront);
                    intent.putExtra("supports_login", supportsLogin);
                    intent.putExtra("supports_subscription_number", supportsSubscriptionNumber);
                    intent.putExtra("supports_buy", supportsBuy);
                    intent.putExtra("supports_voucher", supportsVoucher);
                    // The open arguments and the login/buy tab flags travel in the extras, so the
                    // same open can be repeated once the user has signed in or bought.
                    startActivityForResult(intent, 9001);
                } else {
                    // -2 shows the network error; -3, and 1 without a stored catalog, show unable
                    // to open.
                    Toast.makeText(BaseActivity.this, result == -2 ? R.string.network_error : R.string.unable_to_open, Toast.LENGTH_SHORT).show();
                }
                // Reached on every outcome unless the activity was already finishing, so the
                // progress bar is never left showing.
                setProgressVisible(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** 1 download started, -1 authentication refused, -2 network error, -3 download not started. */
    protected int authenticateAndDownload(AbstractCatalogData catalog) {
        try {
            AuthenticateResponse response = Authenticate.authenticateCatalog(catalog);
            // A null response and one carrying an error both count as refused.
            if (response == null || response.getError() != null) {
                return -1;
            }
            // Only a true result from updateCatalog counts as started.
            return new DownloadManager().updateCatalog(catalog, response, false, true) ? 1 : -3;
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            return -2;
        }
    }

    /** The article refId in the article view, else the issue in the reader at the page. */
    protected void openReader(Catalog catalog, Provisional provisional, String refId, boolean reorderArticleToFront, int page) {
        // An empty refId counts as none and opens the page reader instead.
        if (refId != null && refId.length() > 0) {
            Intent intent = ActivityUtility.createIntent("com.velrotor.reader.DynamicArticleActivity");
            intent.putExtra("extra_customer", catalog.getCustomer());
            intent.putExtra("extra_catalog_id", catalog.getCatalog());
            intent.putExtra("extra_type", 1);
            intent.putExtra("extra_article_ref", refId);
            intent.putExtra("extra_reorder_article_to_front", reorderArticleToFront);
            // Both paths start their screen with request code 1003.
            startActivityForResult(intent, 1003);
        } else {
            SpreadActivity.start(this, catalog, provisional, page, 1003);
        }
    }

    /** Called when the connection comes or goes while the screen is in front. */
    protected void onNetworkStateChanged(boolean hasNetwork) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        L.debug(TAG, "Google API client connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.debug(TAG, "Google API client suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        L.debug(TAG, "Google API client failed: " + result);
    }

    // The config's navigation entries of type "app_link" ({title, application_id, tracking}) as drawer items.
    protected void addAppLinkItems(ViewGroup items) {
        JSONArray navigation = AppConfig.getConfig().getNavigation().getItems();
        for (int i = 0; i < navigation.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and those are skipped.
            JSONObject entry = navigation.optJSONObject(i);
            if (entry != null && "app_link".equals(entry.optString("type"))) {
                NavDrawerItemAppLink item = new NavDrawerItemAppLink(this, null);
                item.setTitle(entry.optString("title"));
                item.setApplicationId(entry.optString("application_id"));
                // Tracking falls back to null when it is missing, unlike title and application_id.
                item.setTracking(entry.optString("tracking", null));
                // Full width, with the height taken from R.dimen.navdrawer_item_height.
                items.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.navdrawer_item_height)));
            }
        }
    }

    // Kiosk: a short message for a failed load.
    public void showErrorMessage(int messageId) {
        // Shown with LENGTH_LONG, unlike the short toasts used elsewhere in this class.
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }
}
