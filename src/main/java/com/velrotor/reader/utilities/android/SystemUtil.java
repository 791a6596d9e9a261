package com.velrotor.reader.utilities.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Article;

import java.util.List;

public final class SystemUtil {
    private SystemUtil() {
    }

    /** Clipping to a path is drawn by the GPU from API 18 on; older devices need a software layer. */
    public static boolean supportsHardwareClipPath() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isLowMemoryDevice() {
        ActivityManager am = (ActivityManager) Application.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service counts as not low-memory.
        return am != null && am.isLowRamDevice();
    }

    /** No separate visual-pros reader is installed with this app, so the kiosk stays open. */
    public static boolean visualProsAvailable() {
        return false;
    }

    /** The kiosk stays on the back stack when an issue is opened. */
    public static boolean shouldFinishAfterOpening() {
        return false;
    }

    /** The size in bytes of the articles as parcelled, e.g. to keep an intent's extras small. */
    public static int estimateSize(List<Article> articles) {
        // Parcels come from a pool; recycling in finally returns it even when writeSerializable
        // throws.
        Parcel parcel = Parcel.obtain();
        try {
            for (Article article : articles) {
                parcel.writeSerializable(article);
            }
            // The size of the Serializable form, not of the articles in memory; an empty list
            // gives 0.
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }
}
