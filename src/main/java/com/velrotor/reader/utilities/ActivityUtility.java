/*
 * Static helpers that activities call while restoring state. Each getter prefers a value in the
 * saved-state bundle over the launching intent's extra, so a recreated activity keeps what it last
 * saved, and falls back to a default when neither holds the key. The remaining methods test an
 * activity's lifecycle and build intents.
 */
package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.Application;

import java.io.Serializable;

/**
 * Helpers for activities: values are read from the saved state first, then from the intent.
 */
public final class ActivityUtility {
    private ActivityUtility() {
    }

    public static boolean isFinishingOrDestroyed(Activity activity) {
        // A null activity counts as finished, so callers can skip UI work with one check.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean getBooleanExtra(Intent intent, Bundle savedState, String key, boolean defaultValue) {
        // containsKey decides, not the value: a saved false still wins over an intent's true.
        if (savedState != null && savedState.containsKey(key)) {
            return savedState.getBoolean(key, defaultValue);
        }
        return intent != null ? intent.getBooleanExtra(key, defaultValue) : defaultValue;
    }

    public static Serializable getSerializableExtra(Intent intent, Bundle savedState, String key) {
        if (savedState != null && savedState.containsKey(key)) {
            return savedState.getSerializable(key);
        }
        return intent != null ? intent.getSerializableExtra(key) : null;
    }

    public static String getString(Intent intent, Bundle savedState, String key, String defaultValue) {
        if (savedState != null && savedState.containsKey(key)) {
            // A key saved with a null string also yields the default here.
            return savedState.getString(key, defaultValue);
        }
        // An intent extra that is missing or null gives the default as well.
        String value = intent != null ? intent.getStringExtra(key) : null;
        return value != null ? value : defaultValue;
    }

    /** An intent for the activity class named, in this app's package. */
    public static Intent createIntent(String className) {
        // The class name is resolved against the application context's package.
        return new Intent().setClassName(Application.getAppContext(), className);
    }

    /** An intent for the app's launcher activity, the kiosk. */
    public static Intent getHomeActivity(Context context) {
        // PackageManager returns null when the package has no launcher entry.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
