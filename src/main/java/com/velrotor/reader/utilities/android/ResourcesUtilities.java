package com.velrotor.reader.utilities.android;

import android.content.res.Resources;
import android.util.TypedValue;
import android.webkit.URLUtil;

import com.velrotor.reader.Application;

/**
 * Reads values of the app's (possibly overridden) resources, and the bar heights of the screen.
 */
public final class ResourcesUtilities {
    private ResourcesUtilities() {
    }

    public static String getString(int id) {
        return Application.getAppResources().getString(id);
    }

    public static CharSequence getText(int id) {
        return Application.getAppResources().getText(id);
    }

    /** A float kept as a dimension resource, e.g. {@code <item type="dimen" format="float">}. */
    public static float getFloat(int id) {
        TypedValue value = new TypedValue();
        // true follows references to the final value.
        Application.getAppResources().getValue(id, value, true);
        // A non-float value is read as a dimension in pixels, e.g. 2dp at density 3 gives 6.0.
        return value.type == TypedValue.TYPE_FLOAT ? value.getFloat()
                : value.getDimension(Application.getAppResources().getDisplayMetrics());
    }

    public static boolean isValidUrl(String url) {
        // A null URL counts as invalid.
        return url != null && URLUtil.isValidUrl(url);
    }

    public static int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    public static int getActionBarHeight() {
        TypedValue value = new TypedValue();
        // A theme without actionBarSize gives 0.
        if (Application.getAppContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, Application.getAppResources().getDisplayMetrics());
        }
        return 0;
    }

    /** The toolbar is an action bar high. */
    public static int getToolbarHeight() {
        return getActionBarHeight();
    }

    /** The tab strip under the toolbar is an action bar high too. */
    public static int getTabsHeight() {
        return getActionBarHeight();
    }

    private static int systemDimension(String name) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen.
        return id > 0 ? system.getDimensionPixelSize(id) : 0;
    }
}
