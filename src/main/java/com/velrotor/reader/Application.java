/*
 * Holds process-wide state that onCreate sets up once: a static reference to the application, and
 * a VolatileResources wrapper that is handed out both by the getResources override and by the
 * static accessors. onCreate then starts app-wide work in a fixed order: optional tracking, a
 * first config load, a server config refresh on a pool thread, an auto-delete thread, notification
 * channels and, on newer systems, shortcuts. The version and flag accessors read through the
 * stored application and resources, so they need onCreate to have run first. BaseActivity later
 * swaps the stored resources through setAppResources.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.ShortcutHelperKt;
import com.velrotor.reader.utilities.android.VolatileResources;
import com.velrotor.reader.utilities.statistic.GoogleTagManagerTracker;
import com.velrotor.reader.utilities.notification.NotificationHelperKt;

/**
 * The app's process-wide state: the context and the resources (wrapped so that the app config's
 * "settings" override resource values), the version, and the build flags read from R.bool.
 */
public class Application extends android.app.Application {
    private static Application application;
    /**
     * Null until onCreate; BaseActivity replaces it with its own wrapper in its onCreate and
     * onConfigurationChanged.
     */
    private static Resources appResources;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so every static accessor works for the rest of this method.
        application = this;
        // The framework resources are wrapped through super, because the getResources override
        // below hands back this field.
        appResources = new VolatileResources(this, super.getResources());
        // Tracking (unless the user opted out), the config update from the server, the shortcuts.
        if (ReaderPreferenceUtilities.getBoolean(ReaderPreferences.GOOGLE_ANALYTICS_ENABLED, true)) {
            TrackingUtilities.getInstance().addTracker(GoogleTagManagerTracker.getInstance());
        }
        AppConfig.getConfig(); // loaded here first: its loading reads the resources that it overrides
        // The server update runs on AsyncTask's shared pool, off the main thread, and the config
        // is reloaded only when the update returns true.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.updateConfigFromServer()) {
                    AppConfig.reload();
                }
            }
        });
        // Old unlocked issues are deleted, or with deletion off the suggestion is flagged.
        new Thread(new AutoDelete()).start();
        NotificationHelperKt.createNotificationChannels();
        // N_MR1 is API level 25, where launcher shortcuts first became available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutHelperKt.updateShortcuts();
        }
    }

    @Override
    public Resources getResources() {
        // Until onCreate has set the wrapper, the plain framework resources are returned.
        return appResources != null ? appResources : super.getResources();
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return application.getApplicationContext();
    }

    public static Resources getAppResources() {
        return appResources;
    }

    public static void setAppResources(Resources resources) {
        appResources = resources;
    }

    /**
     * Looked up again on every call rather than cached, with flags 0. A NameNotFoundException for
     * the app's own package becomes an unchecked exception, so callers need no try block.
     */
    private static PackageInfo packageInfo() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    /**
     * The activity argument is not used, and leak watching is always disabled.
     */
    public static RefWatcher getWatcher(Activity activity) {
        return RefWatcher.DISABLED;
    }

    /**
     * Reads through the stored resources, so the value can be one the config overrides, and
     * onCreate must already have run.
     */
    private static boolean flag(int id) {
        return getAppResources().getBoolean(id);
    }

    /**
     * The four debug accessors all return the same R.bool.debug value.
     */
    public static boolean isDebug() { return flag(R.bool.debug); }
    public static boolean isDebugBuild() { return flag(R.bool.debug); }
    public static boolean isDebuggable() { return flag(R.bool.debug); }
    public static boolean isDebugMode() { return flag(R.bool.debug); }
    public static boolean isStageBuild() { return flag(R.bool.is_stage_build); }
    public static boolean isTestMode() { return flag(R.bool.is_test_mode); }
    public static boolean isDrmTestMode() { return flag(R.bool.is_drm_test_mode); }
    public static boolean isDemo() { return flag(R.bool.is_demo); }
    public static boolean isArticleApp() { return flag(R.bool.is_article_app); }
    public static boolean hasDynamicArticles() { return flag(R.bool.has_dynamic_articles); }
    public static boolean isOnlineReadingAllowed() { return flag(R.bool.is_online_reading_allowed); }
    public static boolean isPartialReadingAllowed() { return flag(R.bool.is_partial_reading_allowed); }
    public static boolean isSecureApp() { return flag(R.bool.is_secure_app); }
    public static boolean isTopStoriesEnabled() { return flag(R.bool.is_top_stories_enabled); }
    /**
     * True exactly when R.bool.is_tablet is false.
     */
    public static boolean isPhone() { return !flag(R.bool.is_tablet); }
    public static boolean isAmazon() { return flag(R.bool.is_amazon); }
    public static boolean shouldClearCache() { return flag(R.bool.should_clear_cache); }
}
