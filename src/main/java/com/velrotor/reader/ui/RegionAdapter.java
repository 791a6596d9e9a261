/*
 * Builds the list behind a region picker from the per-user kiosk config and shows it in a
 * RecyclerView, with an optional section of recently picked regions on top. The constructor parses
 * the configured regions, adjusts a debug entry, and then loads the recent list from preferences.
 * getItemViewType, getItemCount and getRegionAt share one position layout, which depends on
 * whether any recent regions exist. Binding a row highlights the current region and wires a click
 * that reports the choice to the callback. The click also records the choice as recent, and the
 * recent list is written back to preferences under a key that includes the user key.
 */
package com.velrotor.reader.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.config.Region;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.DebugPrefsUtilKt;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * With N recent regions, position 0 is the Recent header, positions 1..N are recent rows, N+1 is
 * the All header, and the rest are configured regions; with no recents every position is a
 * configured region. Example with N=2 and 5 regions: headers sit at 0 and 3, recents at 1 and 2,
 * regions at 4 to 8, and the count is 9.
 */
public class RegionAdapter extends RecyclerView.Adapter {

    private static final String LOG_TAG = RegionAdapter.class.getSimpleName();

    /**
     * Kept newest first after loading or trimming. Each entry holds only an id and a time, and
     * rows resolve it to the matching entry in regions for its title and image.
     */
    private ArrayList<Region> recentRegions = new ArrayList<>(); // Recently used regions
    /**
     * Configured regions in config order, filled once in the constructor.
     */
    private ArrayList<Region> regions = new ArrayList<>();
    private final RegionPickerFragment.RegionPickerCallBack callBack;
    private final Resources resources;
    private final boolean isLightTheme;
    private final String userKey;
    /**
     * The stored key is this prefix plus "." plus userKey, so each user keeps a separate recent
     * list.
     */
    private final String recentRegionsPrefKey;

    private final JSONObject config;
    /**
     * Upper limit on recent regions, applied when saving but not when loading; it comes from the
     * config key, with an integer resource as fallback.
     */
    private final int recentShowCount;

    /**
     * One holder type serves both layouts. Views absent from the inflated layout come back null,
     * so binding touches only headerText for header rows and only the other three views for region
     * rows.
     */
    public class RegionViewHolder extends RecyclerView.ViewHolder {

        ImageView regionImage;
        TextView regionName;
        LinearLayout overlay;
        TextView headerText;

        public RegionViewHolder(View itemView) {
            super(itemView);
            regionImage = (ImageView) itemView.findViewById(R.id.region_picker_item_imageview);
            regionName = (TextView) itemView.findViewById(R.id.region_picker_item_textview);
            overlay = (LinearLayout) itemView.findViewById(R.id.region_picker_overlay);
            headerText = (TextView) itemView.findViewById(R.id.region_picker_header_text);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder region, int position) {
        bindRegionViewHolder((RegionViewHolder)region, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * Orders regions by timestamp, newest first: for times 100 and 200, compare(r100, r200)
     * computes 200-100 > 0 and returns 1, so r100 sorts after r200. The long difference is reduced
     * to its sign rather than cast to int, which could overflow. A null on either side counts as
     * equal.
     */
    public static class RegionTimeComparator implements Comparator {

        @Override
        public int compare(Object first, Object second) {
            return compareByTime((Region) first, (Region) second);
        }

        public int compareByTime(Region region1, Region region2) {
            if (region1 != null && region2 != null) {
                long result = region2.getTimestamp() - region1.getTimestamp();
                return result < 0 ? -1 : result > 0 ? 1 : 0;
            }
            return 0;
        }
    }

    public RegionAdapter(RegionPickerFragment.RegionPickerCallBack callBack) {

        resources = Application.getAppResources();
        this.callBack = callBack;
        isLightTheme = UIHelper.isDarkColor(resources.getColor(R.color.theme_primary));
        this.userKey = UserConfig.getUserKey();
        // The config is looked up for the current user and read only through opt* calls, so
        // missing keys fall back to resources or defaults.
        this.config = AppConfig.getConfig().getKioskConfigs().getKioskConfig(userKey);
        this.recentRegionsPrefKey = "com.velrotor.reader.recent_used_regions";
        this.recentShowCount = config.optInt("region_picker_show_recent_used_count", resources.getInteger(R.integer.region_picker_show_recent_used_count));
        // Without a regions array the configured list stays empty, and any recent rows then
        // resolve to null and are shown blank.
        JSONArray regions = config.optJSONArray("regions");
        if (regions != null) {

            // append debug region if defined
            String customRegion = DebugPrefsUtilKt.getCustomRegion();
            // Edits the array taken from the config in place. On an empty array getJSONObject(-1)
            // throws; the exception is logged and the list is still built from the array as it
            // stands.
            try {
                if (!TextUtils.isEmpty(customRegion)) {
                    // An id of 9999 in the last slot marks the debug entry, so a set custom region
                    // overwrites its titles instead of appending a second entry.
                    if (regions.getJSONObject(regions.length() - 1).optInt("id", 0) == 9999) {
                        regions.getJSONObject(regions.length() - 1).put("title", customRegion);
                        regions.getJSONObject(regions.length() - 1).put("titles", new JSONArray().put(customRegion));
                    } else {
                        JSONObject debugProperties = new JSONObject();
                        debugProperties.put("id", 9999);
                        debugProperties.put("title", customRegion);
                        debugProperties.put("titles", new JSONArray().put(customRegion));
                        regions.put(debugProperties);
                    }
                } else {
                    // A previously appended debug region sits at the last position
                    int debugStamp = regions.getJSONObject(regions.length() - 1).optInt("id", 0);
                    // Below API 19 the trailing debug entry is left in the list.
                    if (debugStamp == 9999 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // JSONArray.remove requires API 19
                        regions.remove(regions.length() - 1);
                    }
                }
            } catch (JSONException e) {
                L.error(LOG_TAG, e.getMessage(), e);
            }

            // Non-object entries are skipped; a missing id gives 0, and a missing title or
            // image_url gives an empty string.
            for (int i = 0; i < regions.length(); i++) {
                JSONObject object = regions.optJSONObject(i);
                if (object != null) {
                    this.regions.add(new Region(object.optInt("id"), object.optString("title"), object.optString("image_url")));
                }
            }
        }
        // Runs last because it reads config, resources and userKey, which must already be set.
        loadRecentRegions();
    }

    /**
     * Does nothing when the recent section is disabled by config (with a boolean resource as
     * fallback), which leaves the list empty and the picker without headers. An absent preference
     * defaults to "{}", giving no recents. An entry that fails to parse is logged and skipped,
     * while an unparseable whole string leaves the list empty.
     */
    protected void loadRecentRegions() {
        boolean showRecentRegions = config.optBoolean("region_picker_show_recent_used", resources.getBoolean(R.bool.region_picker_show_recent_used));
        if (showRecentRegions) {
            String regionsStr = ReaderPreferenceUtilities.getStringOrDefault(recentRegionsPrefKey + "." + userKey, "{}");
            try {
                JSONObject regions = new JSONObject(regionsStr);
                Iterator regionsKeys = regions.keys();
                while (regionsKeys.hasNext()) {
                    try {
                        JSONObject obj = regions.getJSONObject((String) regionsKeys.next());
                        recentRegions.add(new Region(obj.getInt("id"), obj.getLong("time")));
                    } catch (JSONException e) {
                        L.error(LOG_TAG, e.getMessage(), e);
                    }
                }
                // Sorting newest first makes the first recent row the latest pick.
                Collections.sort(recentRegions, new RegionTimeComparator());
            } catch (JSONException e) {
                L.error(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the row to scroll to. When recent regions exist it returns 0, the top where the
     * recent section starts; otherwise it returns the index of the current region, or 0 if no
     * region matches.
     */
    public int findSelectedPosition() {
        if (recentRegions.size() == 0) {
            int count = regions.size();
            for (int i = 0; count > i; i++) {
                Region region = regions.get(i);
                if (region.getRegionId() == getCurrentRegionId()) {
                    return i;
                }
            }
        }
        return 0;
    }

    protected int getCurrentRegionId() {
        return UserConfig.getRegion(userKey);
    }

    /**
     * View type 0 gets the header layout; types 1 and 2 share the item layout.
     */
    public RegionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View createdView;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            createdView = inflater.inflate(R.layout.regionpicker_header, parent, false);
        } else {
            createdView = inflater.inflate(R.layout.regionpicker_item, parent, false);
        }

        RegionViewHolder regionViewHolder = new RegionViewHolder(createdView);

        return regionViewHolder;
    }

    /**
     * Header rows show Recent at position 0 and All at the other header position, N+1.
     */
    public void bindRegionViewHolder(RegionViewHolder viewHolder, final int position) {
        if (getItemViewType(position) == 0) {
            if (position == 0) {
                viewHolder.headerText.setText(R.string.recent);
            } else {
                viewHolder.headerText.setText(R.string.all);
            }
        } else {

            final Region item = getRegionAt(position);
            if (item != null) {
                // Each branch sets both visibilities because holders are recycled between rows
                // with and without images.
                if (!TextUtils.isEmpty(item.getUrl())) {
                    viewHolder.regionImage.setVisibility(View.VISIBLE);
                    viewHolder.regionName.setVisibility(View.GONE);

                    // asynchronously load image
                    Glide.with(Application.getAppContext())
                            .load(item.getUrl())
                            .into(viewHolder.regionImage);
                } else {
                    // disable imageview and display textview
                    viewHolder.regionImage.setVisibility(View.GONE);
                    viewHolder.regionName.setVisibility(View.VISIBLE);

                    String regionName = item.getTitle();
                    regionName = regionName.trim();
                    viewHolder.regionName.setText(regionName);
                }

                // When recent regions exist, the current region is highlighted only in the recent
                // section and not again in the full list; with none, it is highlighted wherever it
                // appears.
                boolean isCurrentRegion = item.getRegionId() == getCurrentRegionId() && (recentRegions.size() == 0 || getItemViewType(position) == 1);
                if (isCurrentRegion) {
                    viewHolder.overlay.setBackgroundColor(resources.getColor(R.color.theme_primary));
                    viewHolder.regionName.setTextColor(isLightTheme ? Color.WHITE : Color.BLACK);
                } else {
                    viewHolder.overlay.setBackgroundResource(R.drawable.region_picker_selector_background);
                    viewHolder.regionName.setTextColor(resources.getColor(R.color.dark_grey));
                }
                // A click on another region reports it, then stores it as a recent pick stamped
                // with the current time; a click on the current region only calls
                // onCurrentRegionSelected. With no callback a click does nothing.
                viewHolder.overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callBack != null) {
                            if (item.getRegionId() != getCurrentRegionId()) {
                                callBack.onRegionSelected(item.getRegionId(), item.getTitle());
                                long time = System.currentTimeMillis();
                                Region region = new Region(item.getRegionId(), time);
                                saveRecentRegion(region);
                            } else {
                                callBack.onCurrentRegionSelected();
                            }
                        }
                    }
                });
            } else {
                // Resets everything the other branch sets, because this holder may be recycled
                // from a region row.
                viewHolder.regionImage.setVisibility(View.GONE);
                viewHolder.regionName.setVisibility(View.VISIBLE);
                viewHolder.regionName.setText("");
                viewHolder.overlay.setBackgroundResource(R.drawable.region_picker_selector_background);
                viewHolder.overlay.setOnClickListener(null);
            }
        }
    }

    /**
     * Maps a non-header position to a region. Recent rows read recentRegions at position-1 and
     * look that id up in regions. Normal rows skip both headers and the recent rows; for example,
     * with 3 recents position 5 maps to regions index 5-2-3 = 0.
     */
    private Region getRegionAt(int position) {
        if (getItemViewType(position) == 1) {
            Region tmp = recentRegions.get(position - 1);
            for (Region region : regions) {
                if (region.getRegionId() == tmp.getRegionId()) {
                    return region;
                }
            }
            // A recent id that is no longer in the configured regions gives null, and the bind
            // clears that row.
            return null;
        } else if (recentRegions.size() > 0) {
            return regions.get(position - 2 - recentRegions.size());
        } else {
            return regions.get(position);
        }
    }

    /**
     * Returns 0 for headers, 1 for recent rows and 2 for configured regions; with no recents every
     * position is 2. With 2 recents, positions 0 and 3 are headers, 1 and 2 are recent, and 4
     * onward are normal.
     */
    @Override
    public int getItemViewType(int position) {
        int recentItemsCount = recentRegions.size();
        if (recentItemsCount > 0 && (position == 0 || position == recentItemsCount + 1)) {
            return 0; // Header
        } else if (recentItemsCount > 0 && position > 0 && position < recentItemsCount + 1) {
            return 1; // Recent
        } else {
            return 2; // Normal
        }
    }

    /**
     * Moves the region to the end, using Region.equals to drop the earlier entry. If the size then
     * exceeds recentShowCount, it sorts newest first and drops the last, the oldest. With a limit
     * of 3 and picks at times 10, 20 and 30, a fourth pick at 40 sorts to 40, 30, 20, 10 and drops
     * 10. The list is then stored as a JSON object keyed by region id and written asynchronously.
     */
    private void saveRecentRegion(Region region) {
        boolean showRecentRegions = config.optBoolean("region_picker_show_recent_used", resources.getBoolean(R.bool.region_picker_show_recent_used));
        if (showRecentRegions) {
            recentRegions.remove(region);
            recentRegions.add(region);
            if (recentRegions.size() > recentShowCount) {
                Collections.sort(recentRegions, new RegionTimeComparator());
                recentRegions.remove(recentRegions.size() - 1);
            }
            JSONObject regionsJson = new JSONObject();
            for (Region r : recentRegions) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("id", r.getRegionId());
                    obj.put("time", r.getTimestamp());
                    regionsJson.put(r.getRegionId() + "", obj);
                } catch (JSONException e) {
                    L.error(LOG_TAG, e.getMessage(), e);
                }
            }
            ReaderPreferenceUtilities.putStringAsync(recentRegionsPrefKey + "." + userKey, regionsJson.toString());
            L.debug(LOG_TAG, "Saved recent regions: " + regionsJson.toString());
        }
    }

    @Override
    public int getItemCount() {
        int recentItemsCount = recentRegions.size();
        // The two extra rows are the Recent and All headers.
        return recentItemsCount > 0 ? recentItemsCount + regions.size() + 2 : regions.size();
    }
}
