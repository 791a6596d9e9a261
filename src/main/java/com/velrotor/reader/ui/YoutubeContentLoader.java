/*
 * Downloads one YouTube playlist page and turns each entry of the response's "items" array into a
 * YoutubeContentItem. The API key, default playlist id, page sizes, URL template and cache
 * lifetime all come from the app-wide resources captured at construction. A missing key or id, a
 * failed request, a non-success status or malformed JSON all end in a logged message and a
 * returned list, never an exception. The request uses a blocking execute call, which is why the
 * overview activity runs this from a background task.
 */
package com.velrotor.reader.ui;

import android.content.res.Resources;
import android.net.ConnectivityManager;

import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentLoader {
    private static final String tag = YoutubeContentLoader.class.getSimpleName();

    /**
     * Read when the loader is constructed, so Application resources must already be set by then.
     */
    private final Resources resources = Application.getAppResources();
    private final String apiKey = resources.getString(R.string.google_developer_api_key);
    /**
     * Treated as milliseconds: it is divided by 1000 for the cache max-age, so 3600000 gives 3600
     * seconds.
     */
    private final int redownloadPeriod = resources.getInteger(R.integer.kiosk_xml_redownload_period);

    public ArrayList<YoutubeContentItem> loadPlaylist(String playlistId) {
        ArrayList<YoutubeContentItem> items;

        // Null and "" both fall back to the configured default playlist.
        if (playlistId == null || playlistId.length() == 0) {
            playlistId = resources.getString(R.string.youtube_playlist_id);
        }

        if(apiKey.length() == 0){
            L.error(tag, "No Google Developer API key available");
            items = new ArrayList<>();
        } else if(playlistId.length() == 0){
            L.error(tag, "YouTube playlist id");
            items = new ArrayList<>();
        } else {
            int limit;
            // Mobile connections ask for the mobile page size; any other network type uses the
            // Wi-Fi size.
            if (NetworksUtilityKt.getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE) {
                limit = resources.getInteger(R.integer.youtube_playlist_size_mobile);
            } else {
                limit = resources.getInteger(R.integer.youtube_playlist_size_wifi);
            }

            String urlPlaylist = resources.getString(R.string.url_youtube_playlist_items);
            // Fills the ID, LIMIT and API_KEY placeholders of the URL template.
            urlPlaylist = URLHelper.applyReplacements(Replace.from(urlPlaylist))
                    .put("ID", playlistId)
                    .put("LIMIT", limit)
                    .put("API_KEY", apiKey)
                    .format()
                    .toString();

            // The URL carries the API key, so it is masked before logging
            L.debug(tag, "Loading youtube items: " + urlPlaylist.replace(apiKey, "***"));


            items = new ArrayList<>();


            OkHttpClient client = OkHttpFactory.INSTANCE.getClient();

            // Cached responses younger than the redownload period are reused, and stale ones are
            // accepted up to 7200 seconds past expiry.
            Request request = new Request.Builder()
                    .url(urlPlaylist)
                    .cacheControl(new CacheControl.Builder().maxAge(redownloadPeriod / 1000,
                            TimeUnit.SECONDS).maxStale(2 * 60 * 60, TimeUnit.SECONDS).build())
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();

                // Routes HTTP error statuses into the same catch as network failures.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                // A missing "items" array throws JSONException and leaves the list empty.
                final JSONObject responseJson = new JSONObject(response.body().string());
                final JSONArray itemArray = responseJson.getJSONArray("items");
                for (int i = 0; i < itemArray.length(); ++i) {
                    final JSONObject itemObject = (JSONObject) itemArray.get(i);
                    final YoutubeContentItem youtubeContentItem = new YoutubeContentItem(itemObject);
                    items.add(youtubeContentItem);
                }
            } catch (IOException|JSONException e) {
                // Items added before a failure stay in the returned list.
                L.warn(tag, e.getMessage(), e);
            } finally {
                Utils.closeQuietly(response);
            }

        }
        return items;
    }

}
