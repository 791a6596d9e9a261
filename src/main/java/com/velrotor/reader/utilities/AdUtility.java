package com.velrotor.reader.utilities;

import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.strings.Replace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Fetches the ads the ad service lists for this app and stores them in the "ads" and "adsource"
 * tables, replacing an ad of the same name, customer and folder. No ads URL means no ads.
 * Answer: {"ads":[{id, type, name, customer, url, tracking, folder, catalogs, pages, date_from,
 * date_to, sources:[{source, type, resolution, orientation, width, height}]}]}.
 */
public final class AdUtility {
    private static final String TAG = AdUtility.class.getSimpleName();

    private AdUtility() {
    }

    public static String getAdsUrl() {
        return URLHelper.applyReplacements(Replace.from(Application.getAppResources().getString(R.string.url_ads))).format().toString();
    }

    /** The config's "ads" block; its "url" replaces the ads URL resource. */
    public static JSONObject getAdConfiguration() {
        JSONObject ads = AppConfig.getConfig().getConfigJson().optJSONObject("ads");
        return ads != null ? ads : new JSONObject();
    }

    public static void download(JSONObject configuration) throws IOException {
        // A "url" present in the config wins even when empty, which turns ads off. Only a missing
        // or null one falls back to the resource.
        String url = configuration.optString("url", getAdsUrl());
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Response response = null;
        try {
            response = URLHelper.fetch(url);
            JSONArray items = new JSONObject(response.body().string()).optJSONArray("ads");
            DatabaseHelper db = DatabaseHelper.getInstance();
            // No "ads" array stores nothing. Ads are written one by one, so a JSONException keeps
            // the ones before it and skips the rest. An IOException reaches the caller.
            for (int i = 0; items != null && i < items.length(); i++) {
                Ad ad = parseAd(items.getJSONObject(i));
                // Deleting first makes a re-download replace the ad instead of adding a second
                // row.
                db.deleteAd(ad);
                db.insert(ad);
                for (AdSource source : ad.getSources()) {
                    db.insert(source);
                }
            }
        } catch (JSONException e) {
            L.error(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
    }

    /**
     * id, name and each source's "source" are required; the other fields default to "" or 0. Every
     * source carries its ad's id.
     */
    private static Ad parseAd(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        List<AdSource> sources = new ArrayList<>();
        JSONArray array = json.optJSONArray("sources");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject s = array.getJSONObject(i);
            sources.add(new AdSource(id, s.getString("source"), s.optString("type"), s.optString("resolution"),
                    s.optString("orientation"), s.optInt("width"), s.optInt("height")));
        }
        return new Ad(id, AdTypes.fromValue(json.optString("type")), json.getString("name"), json.optString("customer"),
                json.optString("url"), 0, json.optString("tracking"), json.optString("folder"), json.optString("catalogs"),
                json.optString("pages"), json.optString("date_from"), json.optString("date_to"), sources);
    }
}
