package com.velrotor.reader.receivers;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UserConfig;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;

import okhttp3.Response;

/**
 * Push messages: the push service's token is registered with the push server together with the
 * titles (and categories) the user follows, and unregistered when push is switched off.
 */
public class CloudMessagingUtilities {

    private static final String TAG = CloudMessagingUtilities.class.getSimpleName();
    /**
     * Preference key holding the token that was last sent to the push server without error.
     */
    private static final String REGISTRATION_ID = "push_registration_id";

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /** The token last registered with the push server, or null. */
    public static String getRegistrationId() {
        return ReaderPreferenceUtilities.getString(REGISTRATION_ID);
    }

    /**
     * Push needs both the build's resource switch and the user's preference; the preference falls
     * back to the resource default.
     */
    public static boolean isEnabled() {
        return Application.getAppResources().getBoolean(R.bool.use_cloud_messaging)
                && ReaderPreferenceUtilities.getBoolean(ReaderPreferences.GOOGLE_CLOUD_MESSAGING_ENABLED,
                Application.getAppResources().getBoolean(R.bool.google_cloud_messaging_default_value));
    }

    /** A new token: registered with the titles when push is on. */
    public static void handleTokenRefresh() {
        L.debug(TAG, "Push token refreshed");
        register();
    }

    /** Registers the current token in the background. */
    public static void register() {
        final String token = getToken();
        // A null or empty token is not sent. handleTokenRefresh calls this again once a token
        // arrives.
        if (!TextUtils.isEmpty(token)) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    register(token);
                }
            });
        }
    }

    /** Registers the token with the stored push titles (all titles when none are stored); network, so not on the UI thread. */
    public static boolean register(String token) {
        // When push is off, nothing is sent and the stored registration id is left unchanged.
        if (!isEnabled()) {
            return false;
        }
        // Titles are one comma-separated string. When none are stored, all titles are joined the
        // same way, e.g. "a,b".
        String titles = ReaderPreferenceUtilities.getStringOrDefault(ReaderPreferences.PUSH_TITLES,
                StringHelper.joinArray(UserConfig.getAllTitles(), ","));
        // Every value is URI-encoded, so a comma in the titles goes out as %2C, e.g. "a%2Cb".
        Replace url = URLHelper.applyReplacements(Replace.from(Application.getAppResources().getString(R.string.url_push_register)))
                .put(URLHelper.TOKEN_KEY, encode(token))
                .put(URLHelper.TITLES, encode(titles))
                .put(URLHelper.CATEGORIES_KEY, encode(ReaderPreferenceUtilities.getStringOrDefault(ReaderPreferences.PUSH_CATEGORIES, "")));
        // The token is stored only when the request ended without an IOException.
        if (send(url)) {
            ReaderPreferenceUtilities.putString(REGISTRATION_ID, token);
            return true;
        }
        return false;
    }

    /** Removes the registration from the push server in the background. */
    public static void unregister() {
        // The stored token is the one the server knows, which may differ from the current token.
        final String token = getRegistrationId();
        if (!TextUtils.isEmpty(token)) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Replace url = URLHelper.applyReplacements(Replace.from(Application.getAppResources().getString(R.string.url_push_unregister)))
                            .put(URLHelper.TOKEN_KEY, encode(token));
                    // On failure the id stays stored, so a later unregister can try again.
                    if (send(url)) {
                        ReaderPreferenceUtilities.remove(REGISTRATION_ID);
                    }
                }
            });
        }
    }

    private static String encode(String value) {
        return Uri.encode(value);
    }

    private static boolean send(Replace url) {
        Response response = null;
        try {
            // Success means only that fetch returned without an IOException; the response body is
            // not read.
            response = URLHelper.fetch(url.format().toString(), false);
            return true;
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            return false;
        } finally {
            Utils.closeQuietly(response);
        }
    }
}
