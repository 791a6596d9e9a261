/*
 * Turns one playlist-item JSON object into a Serializable record of title, description, video id,
 * publish date and one thumbnail's url and size. The constructor reads everything from the item's
 * "snippet". A JSONException there is absorbed: fields read before the failure keep their values,
 * the rest become the empty string, and the thumbnail becomes an empty object. The publish date
 * goes through getStringOrEmpty, which walks keys with getNestedString, and is then rewritten by
 * formatDate.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentItem implements Serializable {
    private final String tag = YoutubeContentItem.class.getSimpleName();

    /**
     * Fallback that orEmpty substitutes for a null field.
     */
    private String emptyValue = "";
    private final int width;
    private final int height;

    private String title;
    private String description;
    private String url;
    private String videoId;
    private String publishedAt;

    public enum ThumbnailSize {
        medium,
        high,
        standard,
        maxres
    }

    public YoutubeContentItem(JSONObject item){
        String title = null;
        String description = null;
        String videoId = null;
        String publishedAt = null;
        JSONObject thumbnail;
        try {
            JSONObject snippet = item.getJSONObject("snippet");
            title = snippet.getString("title");
            description = snippet.getString("description");
            videoId = snippet.getJSONObject("resourceId").getString("videoId");
            // A missing publishedAt gives "" here instead of an exception, and formatDate then
            // fails to parse "" and returns the current day as yyyy-MM-dd.
            publishedAt = formatDate(getStringOrEmpty(item, "snippet", "publishedAt"), "yyyy-MM-dd");
            // Read last, so a missing thumbnails object or "default" entry still leaves title,
            // description, video id and date filled.
            thumbnail = getThumbnail(snippet);
        } catch (JSONException e) {
            // Locals still null at this point were never reached before the failing read.
            title = orEmpty(title);
            description = orEmpty(description);
            thumbnail = new JSONObject();
            videoId = orEmpty(videoId);
            publishedAt = orEmpty(publishedAt);
        }

        this.title = title;
        this.description = description ;
        // With the empty fallback thumbnail, url becomes "" and width and height become -1.
        this.url = thumbnail.optString("url");
        this.width = thumbnail.optInt("width", -1);
        this.height = thumbnail.optInt("height", -1);
        this.videoId = videoId;
        this.publishedAt = publishedAt;
    }

    // Prefers the high thumbnail, then medium, then the default one
    private JSONObject getThumbnail(JSONObject snippet) throws JSONException {
        // Throws JSONException, caught by the constructor, when "thumbnails" is absent or neither
        // preferred size nor "default" exists.
        JSONObject thumbnails = snippet.getJSONObject("thumbnails");

        if (thumbnails.has(ThumbnailSize.high.name())) {
            return thumbnails.getJSONObject(ThumbnailSize.high.name());
        } else if (thumbnails.has(ThumbnailSize.medium.name())){
            return thumbnails.getJSONObject(ThumbnailSize.medium.name());
        } else {
            return thumbnails.getJSONObject("default");
        }
    }

    private String orEmpty(String value) {
        return value == null ? emptyValue : value;
    }

    /**
     * Any input that does not match the reader pattern leaves dateObject at its initial current
     * time, so the result is never null. For example, a value with no fractional seconds fails at
     * the '.' and yields the current time.
     */
    public String formatDate(String strDate, String format) {
        Date dateObject = new Date();

        try {
            // 'Z' is matched as a literal character, so the time is read in the default time zone,
            // not UTC.
            SimpleDateFormat readerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'",
                    Locale.getDefault());
            dateObject = readerFormat.parse(strDate);
        } catch (ParseException e) {
            L.debug(tag, "Could not parse to Date object", e);
        }

        SimpleDateFormat format2 = new SimpleDateFormat(format, Locale.getDefault());
        return format2.format(dateObject);
    }

    /**
     * Swallows lookup failures so callers get "" for a missing path.
     */
    public String getStringOrEmpty(JSONObject json, String... keys) {
        String result;
        try {
            result = getNestedString(json, keys);
        } catch (JSONException e) {
            // Logs a resource prefix followed by each key and a comma, e.g.
            // "snippet,publishedAt,".
            StringBuilder path = new StringBuilder(Application.getAppResources().getString(R.string.log_warning_json_error_search_path));
            for (String key : keys) {
                path.append(key);
                path.append(',');
            }
            L.debug(tag, path.toString());

            result = "";
        }
        return result;
    }

    // Follows the nested objects along all keys but the last, then reads the last key as a string
    public static String getNestedString(JSONObject json, String... keys) throws JSONException {
        // For ("snippet", "publishedAt"), deepestLevel is 1, so the loop steps once into snippet
        // and publishedAt is read there. With zero keys, deepestLevel is -1 and the final index is
        // out of bounds.
        int deepestLevel = keys.length - 1;
        JSONObject result = json;
        for (int i = 0; i < deepestLevel; i++) {
            result = result.getJSONObject(keys[i]);
        }
        return result.getString(keys[deepestLevel]);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return videoId;
    }
}
