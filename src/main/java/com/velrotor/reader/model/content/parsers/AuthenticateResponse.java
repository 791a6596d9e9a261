/*
 * Parses the server's JSON reply to an authentication request into error fields and content URLs,
 * and stores the user data and user id in User as a side effect. Success means that no "error" key
 * is present. Text that is not valid JSON is logged, every field stays null and User is not
 * touched, so such a response also reports success. The second constructor sets error, message and
 * reason directly without touching User.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.User;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateResponse implements Serializable {

    private static final String TAG = AuthenticateResponse.class.getSimpleName();

    private String teaserUrl = null;

    private String backdropUrl = null;

    private String backdrop1024WebpUrl = null;

    private String backdrop2048WebpUrl = null;

    private String vectorUrl = null;

    private String archiveUrl = null;

    private String error = null;

    private String message = null;

    private String reason = null;

    public AuthenticateResponse(String s) {
        try {
            JSONObject data = new JSONObject(s);
            L.debug(TAG, "Auth response: " + data.toString());
            // The null fallback keeps absent keys as null, which isSuccessful relies on.
            error = data.optString("error", null);
            message = data.optString("message", null);
            reason = data.optString("reason", null);
            JSONObject urls = data.optJSONObject("urls");
            if (urls != null) {
                teaserUrl = urls.optString("teaser", null);
                backdropUrl = urls.optString("backdrop", null);
                backdrop1024WebpUrl = urls.optString("backdrop_1024webp", null);
                backdrop2048WebpUrl = urls.optString("backdrop_2048webp", null);
                vectorUrl = urls.optString("vector", null);
                archiveUrl = urls.optString("archive", null);
            }
            JSONObject user_data = data.optJSONObject("user_data");
            if (user_data != null) {
                // A present access_type overrides the top-level reason; otherwise the reason read
                // above is kept.
                reason = user_data.optString("access_type", reason);
            }
            // Reached whenever the reply is valid JSON, so a reply without user_data passes null,
            // and a missing user_id is stored as an empty string.
            User.setUserData(user_data);
            User.setUserId(data.optString("user_id", ""));
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
            L.error(TAG, "JSON data was : " + s);
        }
    }

    public AuthenticateResponse(String error, String message, String reason) {
        this.error = error;
        this.message = message;
        this.reason = reason;
    }

    /**
     * Judged only by the absence of an error value, not by whether any URL came back.
     */
    public boolean isSuccessful() {
        return error == null;
    }

    public final String getTeaserUrl() {
        return teaserUrl;
    }

    public final String getBackdropUrl() {
        return backdropUrl;
    }

    /**
     * Returns a URL only in debug mode: the 2048 WebP one when present and the screen supports
     * large WebP, else the 1024 one. For example, in debug mode with both present but no large
     * WebP support, the 1024 URL is returned. Outside debug mode, or with neither URL, the result
     * is null.
     */
    public final String getScreenBackdropUrl() {
        if (Screen.isDebugMode()) {
            if (backdrop2048WebpUrl != null && Screen.supportsLargeWebp()) {
                return backdrop2048WebpUrl;
            } else if (backdrop1024WebpUrl != null) {
                return backdrop1024WebpUrl;
            }
        }
        return null;
    }

    public final String getVectorUrl() {
        return vectorUrl;
    }

    public final String getArchiveUrl() {
        return archiveUrl;
    }

    public final String getError() {
        return error;
    }

    public final String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }

}
