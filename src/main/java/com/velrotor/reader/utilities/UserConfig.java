package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.config.JSONHelper;
import com.velrotor.reader.model.config.KioskConfigs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's choices per kiosk (selected region, tab position) and the titles ("customer/folder")
 * they give: the selected region's "titles", else the kiosk's "titles" in the app config.
 */
public final class UserConfig {
    /**
     * Held for the life of the process; init replaces it.
     */
    private static String currentKioskId;

    private UserConfig() {
    }

    private static SharedPreferences prefs() {
        return Application.getAppContext().getSharedPreferences("user_config", Context.MODE_PRIVATE);
    }

    private static KioskConfigs kiosks() {
        return AppConfig.getConfig().getKioskConfigs();
    }

    public static void init(String kioskId) {
        currentKioskId = kioskId;
    }

    /** The current kiosk's id: the one init was given, else the first kiosk of the config. */
    public static String getUserKey() {
        // Without init, the config must hold at least one kiosk.
        return currentKioskId != null ? currentKioskId : kiosks().getKioskConfigAt(0).optString("id");
    }

    /** The key of the current kiosk and region, under which the config's "overrides" are kept. */
    public static String getConfigKey() {
        String kioskId = getUserKey();
        int region = getRegion(kioskId);
        // E.g. kiosk "main" with region 3 gives "main_3"; region 0 gives "main".
        return region > 0 ? kioskId + "_" + region : kioskId;
    }

    public static String[] getTitles() {
        return getTitles(getUserKey());
    }

    public static String[] getTitles(String kioskId) {
        JSONObject kiosk = kiosks().getKioskConfig(kioskId);
        int region = getRegion(kioskId);
        JSONArray regions = kiosk.optJSONArray("regions");
        // Region titles apply only when a region is picked and its entry has a "titles" key.
        // Otherwise the kiosk's titles apply, even if the region exists.
        if (region > 0 && regions != null) {
            for (int i = 0; i < regions.length(); i++) {
                JSONObject regionConfig = regions.optJSONObject(i);
                if (regionConfig != null && regionConfig.optInt("id") == region && regionConfig.has("titles")) {
                    return JSONHelper.toStringArray(regionConfig.optJSONArray("titles"));
                }
            }
        }
        return JSONHelper.toStringArray(kiosk.optJSONArray("titles"));
    }

    /** The titles of every kiosk, each once. */
    public static String[] getAllTitles() {
        // Keeps the first-seen order and drops titles that kiosks share.
        Set<String> titles = new LinkedHashSet<>();
        for (String kioskId : kiosks().getKioskIds()) {
            for (String title : getTitles(kioskId)) {
                titles.add(title);
            }
        }
        return titles.toArray(new String[0]);
    }

    public static int getTabPosition(String kioskId, int defaultPosition) {
        return prefs().getInt("tab_position_" + kioskId, defaultPosition);
    }

    public static void saveTabPosition(int position, String kioskId) {
        prefs().edit().putInt("tab_position_" + kioskId, position).apply();
    }

    /** The region id the user picked in the kiosk, 0 when none is. */
    public static int getRegion(String kioskId) {
        return prefs().getInt("region_" + kioskId, 0);
    }

    public static void saveRegion(int regionId, String kioskId) {
        prefs().edit().putInt("region_" + kioskId, regionId).apply();
    }
}
