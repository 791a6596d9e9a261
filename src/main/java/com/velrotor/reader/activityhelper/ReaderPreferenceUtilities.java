/*
 * Static helpers that read and write single values in one private preferences file named
 * reader_preferences, obtained from the application context on first use and then cached. Each
 * write opens its own editor for one key. Methods ending in Async, and remove, use apply; the
 * others use commit.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

public class ReaderPreferenceUtilities {

    private static SharedPreferences sp;

    private static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Requires Application.getAppContext to be available by the first call; the check and
     * assignment are not under a lock.
     */
    private static SharedPreferences getPreferences() {
        if (sp == null) {
            sp = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        }
        return sp;
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putBoolean(key, value);
        // commit writes to storage before returning and reports success as a boolean, which is
        // ignored here; apply updates memory at once and writes to disk later.
        edit.commit();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putString(key, value);
        edit.commit();
    }

    public static void putStringAsync(String key, String value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putString(key, value);
        edit.apply();
    }

    public static void putBooleanAsync(String key, boolean value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void putIntAsync(String key, int value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putLong(key, value);
        edit.commit();
    }

    public static void putLongAsync(String key, long value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putInt(key, value);
        edit.commit();
    }

    public static String getString(String key) {
        SharedPreferences sp = getPreferences();
        // Missing keys read as null here, as 0 in getLong and as false in the one-argument
        // getBoolean.
        return sp.getString(key, null);
    }

    public static String getStringOrDefault(String key, final String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static long getLong(String key) {
        SharedPreferences sp = getPreferences();
        return sp.getLong(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences sp = getPreferences();
        return sp.getInt(key, defaultValue);
    }

    public static boolean getBoolean(
            String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void remove(String key) {
        SharedPreferences.Editor edit = getEditor();
        edit.remove(key);
        // Removal uses apply, so it may not be on disk yet when this returns.
        edit.apply();
    }
}
