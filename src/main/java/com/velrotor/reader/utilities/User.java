package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user, kept in the "user_preferences" SharedPreferences under the keys that
 * Authenticate reads. Getters of strings never return null.
 */
public final class User {
    private static final String EMAIL = "user_email";
    private static final String PASSWORD = "user_password";
    private static final String SUBSCRIPTION = "user_subscription_number";
    private static final String VOUCHER = "user_voucher";
    private static final String ALTERNATIVE_INPUT = "user_alternative_input";
    private static final String USER_ID = "user_id";
    private static final String USER_DATA = "user_data";
    private static final String TOKEN = "user_token";
    private static final String LOGGED_IN = "user_logged_in";
    private static final String VALIDATED = "user_validated";
    private static final String AUTHENTICATED = "user_authenticated";

    private User() {
    }

    private static SharedPreferences prefs() {
        return Application.getAppContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", and put stores null as "", so the string getters never return null.
     */
    private static String get(String key) {
        return prefs().getString(key, "");
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value == null ? "" : value).apply();
    }

    public static String getEmail() { return get(EMAIL); }
    public static String getPassword() { return get(PASSWORD); }
    public static String getSubscription() { return get(SUBSCRIPTION); }
    public static String getVoucher() { return get(VOUCHER); }
    public static String getUserId() { return get(USER_ID); }
    public static String getToken() { return get(TOKEN); }
    public static String getAppId() { return Application.getAppContext().getPackageName(); }
    public static String getDeviceId() { return UDID.generate(Application.getAppContext()); }

    /** The user's name from the server's user data, or null when it gave none. */
    public static String getName() {
        String name = getUserData("name");
        return name.length() > 0 ? name : null;
    }

    /** The server's id of the user, or null before a sign-in. */
    public static String getIdentifier() {
        String id = getUserId();
        return id.length() > 0 ? id : null;
    }

    /** The email of the user whose data is stored, empty when none is. */
    public static String getCurrentUser() {
        // The email counts only once a user id or user data is stored; credentials alone give "".
        return getUserData().length() > 0 || getUserId().length() > 0 ? getEmail() : "";
    }

    /** A null user removes the stored user id and data. */
    public static void setCurrentUser(String email) {
        // Keeps the email and password; only the server's id and data go.
        if (email == null) {
            prefs().edit().remove(USER_ID).remove(USER_DATA).apply();
        } else {
            put(EMAIL, email);
        }
    }

    public static void setUserId(String userId) { put(USER_ID, userId); }
    public static void setToken(String token) { put(TOKEN, token); }
    public static void setSubscriptionNumber(String subscription) { put(SUBSCRIPTION, subscription); }

    public static void setUserData(JSONObject userData) {
        put(USER_DATA, userData == null ? "" : userData.toString());
    }

    private static String getUserData() {
        return get(USER_DATA);
    }

    public static String getUserData(String key) {
        try {
            String data = getUserData();
            // Stored data that isn't valid JSON reads as "" for every key.
            return data.length() > 0 ? new JSONObject(data).optString(key, "") : "";
        } catch (JSONException e) {
            return "";
        }
    }

    public static void setCredentials(String email, String password) {
        prefs().edit().putString(EMAIL, email == null ? "" : email)
                .putString(PASSWORD, password == null ? "" : password).apply();
    }

    /** Returns false when the credentials could not be written. */
    public static boolean saveCredentials(String email, String password) {
        // commit writes synchronously and reports success, unlike the apply in setCredentials.
        return prefs().edit().putString(EMAIL, email == null ? "" : email)
                .putString(PASSWORD, password == null ? "" : password).commit();
    }

    public static boolean hasCredentials() {
        // An email needs a password, but a subscription number or a voucher is enough alone.
        return (getEmail().length() > 0 && getPassword().length() > 0)
                || getSubscription().length() > 0 || getVoucher().length() > 0;
    }

    public static boolean isLoggedIn() { return prefs().getBoolean(LOGGED_IN, false); }
    public static void setLoggedIn(boolean loggedIn) { prefs().edit().putBoolean(LOGGED_IN, loggedIn).apply(); }
    public static boolean isValidated() { return prefs().getBoolean(VALIDATED, false); }
    public static void setValidated(boolean validated) { prefs().edit().putBoolean(VALIDATED, validated).apply(); }
    public static void setAuthenticated(boolean authenticated) { prefs().edit().putBoolean(AUTHENTICATED, authenticated).apply(); }

    /** Ids the server gave this user; used to tie purchases to the user. */
    public static List<String> getOfflineIds() {
        // Empty, never null, before a sign-in.
        List<String> ids = new ArrayList<>();
        if (getUserId().length() > 0) {
            ids.add(getUserId());
        }
        return ids;
    }

    /** Removes every stored credential and user value; returns whether a user was signed in. */
    public static boolean logout() {
        // Read before clearing, which drops every key including the logged-in flag. commit ensures
        // that is written before returning.
        boolean wasLoggedIn = isLoggedIn() || hasCredentials();
        prefs().edit().clear().commit();
        return wasLoggedIn;
    }
}
