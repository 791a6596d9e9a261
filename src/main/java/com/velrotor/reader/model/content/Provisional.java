/*
 * Represents one kiosk issue parsed from a JSON object, and fetches lists or single issues over
 * HTTP. The constructor passes the core catalog fields to the superclass. It then picks the cover
 * image, and each section's front-page image, whose width is nearest the screen width, and throws
 * JSONException when no image alternative exists. fetchProvisionals builds the kiosk URL from a
 * string resource and the user's titles, requests it through OkHttp under a cache policy, and
 * hands the body to parseList, which builds one instance per entry of "items". fetchItem and
 * fetchDemo each fetch a single entry and return null when none can be built.
 */
package com.velrotor.reader.model.content;

import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UserConfig;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provisional extends AbstractCatalogData implements Serializable {

    private static final String TAG = Provisional.class.getSimpleName();

    /**
     * Compiled once when the class loads, from a string resource, so the application context must
     * exist by then; getCleanTitle removes every match of it from the title.
     */
    public static final Pattern titleDatePattern
            = Pattern.compile(Application.getAppContext().getString(R.string.title_date_pattern));

    public static class Image implements Serializable {

        private String url;
        private int width;
        private int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class FrontPage implements Serializable {

        private final int pageNumber;
        private final Image image;

        public FrontPage(int pageNumber, Image image) {
            this.pageNumber = pageNumber;
            this.image = image;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public Image getImage() {
            return image;
        }

    }

    /**
     * One entry per element of "sections" in the source JSON, in that order; empty rather than
     * null when the JSON has no sections.
     */
    private final FrontPage[] frontPages;
    private final Image image;

    private boolean bookmarked;
    private boolean downloaded;
    private boolean articlesImported;

    /**
     * Transient, so it is not serialized and reads back as null after deserialization until
     * setTeaser is called again.
     */
    private transient Teaser teaser;

    public Provisional(JSONObject json) throws JSONException {
        // content_version falls back to spread_version when absent, and the archive flag is true
        // only when an "archive" key exists and its string value is "true".
        super(json.getString("customer"), // customer
                json.getString("publication_date"), // published
                json.getInt("catalog"), // catalog
                json.getInt("pages"), // pages
                json.optInt("content_version", json.getInt("spread_version")), // version
                json.getInt("spread_version"), 0, 0, json.getString("folder_id"), // folder
                json.has("archive") && "true".equals(json.getString("archive")) // archiveValue
        );

        articlesImported = json.optBoolean("articles_imported");

        DisplayMetrics metrics = Application.getAppResources().getDisplayMetrics();
        JSONArray imageAlternatives = json.optJSONArray("image_alternatives");

        title = json.optString("title");
        // Pick image
        image = pickImage(metrics, imageAlternatives);
        // An issue without any usable cover image is rejected, and in parseList that rejection
        // makes the whole list fall back to empty.
        if (image == null) {
            throw new JSONException("No image alternatives");
        }
        // The superclass dimensions come from the chosen image alternative, not from top-level
        // keys of the JSON object.
        width = image.width;
        height = image.height;

        JSONArray sections = json.optJSONArray("sections");
        if (sections != null && sections.length() > 0) {
            frontPages = new FrontPage[sections.length()];

            JSONObject obj;
            for (int i = 0; i < sections.length(); i++) {
                obj = (JSONObject) sections.get(i);
                int pageNumber = obj.getInt("front_page");
                // Each section gets its own screen-matched image, and a section lacking
                // alternatives rejects the whole issue.
                Image image = pickImage(metrics, obj.optJSONArray("page_teaser_image_alternatives"));
                if (image == null) {
                    throw new JSONException("No teaser image alternatives");
                }
                // The chosen URL is used as a template: the PAGE key is filled with the section's
                // front page number, so one template form serves every section.
                Replace replace = Replace.from(image.url);
                replace.put("PAGE", pageNumber);
                image.url = replace.format().toString();
                frontPages[i] = new FrontPage(pageNumber, image);
            }
        } else {
            frontPages = new FrontPage[0];
        }

    }

    /**
     * Picks the alternative whose width is closest below or above the screen width.
     */
    @SneakyThrows
    protected Image pickImage(DisplayMetrics metrics, JSONArray imageAlternatives) {
        // Returns null when the array is null or empty; a missing url, width or height key throws
        // JSONException, which SneakyThrows lets through undeclared.
        Image image = null;
        JSONObject imageObj;
        if (imageAlternatives != null && imageAlternatives.length() > 0) {
            for (int i = 0; i < imageAlternatives.length(); i++) {
                imageObj = imageAlternatives.getJSONObject(i);
                // Keeps the first alternative, then replaces it only when another is strictly
                // nearer the screen width. With a 1080-pixel screen and widths 720, 1200 and 1536
                // the distances are 360, 120 and 456, so 1200 wins; on a tie the earlier entry
                // stays.
                if (image == null
                 || Math.abs(metrics.widthPixels - imageObj.getInt("width")) <
                    Math.abs(metrics.widthPixels - image.width)) {
                    image = new Image(imageObj.getString("url"),
                                      imageObj.getInt("width"),
                                      imageObj.getInt("height"));
                }
            }
        }
        return image;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getKioskDate() {
        return DateHelper.formatYYYYMMDD(getPublished(), Application.getAppResources().getString(R.string.kiosk_date));
    }

    public String getCleanTitle() {
        // A null or empty title is returned unchanged; otherwise every match of the date pattern
        // is removed.
        return !TextUtils.isEmpty(title) ? titleDatePattern.matcher(title).replaceAll("") : title;
    }

    public FrontPage[] getFrontPages() {
        return frontPages;
    }

    /**
     * Linear search by front page number; returns the first match, or null when no section starts
     * on that page.
     */
    public FrontPage getFrontPage(int pageNumber) {
        if (frontPages != null) {
            for (FrontPage frontPage : frontPages) {
                if (frontPage.getPageNumber() == pageNumber) {
                    return frontPage;
                }
            }
        }
        return null;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean value) {
        downloaded = value;
    }

    public boolean getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean value) {
        bookmarked = value;
    }

    public boolean getArticlesImported() {
        return articlesImported;
    }

    /**
     * Adds the spread version as a query parameter, so a URL ending in cover.jpg with spread
     * version 7 becomes cover.jpg?version=7.
     */
    public String getVersionedImageUrl() {
        return new StringBuilder(120)
                .append(image.url)
                .append("?version=")
                .append(spreadVersion)
                .toString();
    }

    public void setTeaser(Teaser teaser) {
        this.teaser = teaser;
    }

    public Teaser getTeaser() {
        return teaser;
    }

    /**
     * Uses the user's configured titles, the default date and the default limit.
     */
    public static List<Provisional> fetchAll() throws IOException {
        return fetchProvisionals(null, "", null, 0, 0);
    }

    public static List<Provisional> fetchForTitles(String[] titles, String date) throws IOException {
        return fetchProvisionals(titles, date, null, 0, 0);
    }

    /**
     * Synchronized on the class, so concurrent callers wait for each other's request to finish.
     */
    public static synchronized List<Provisional> fetchProvisionals(String[] titles,
                                                                   String date,
                                                                   Integer limit,
                                                                   int dir,
                                                                   int offset)
            throws IOException {

        Resources resources = Application.getAppResources();
        // The value is divided by 1000 below and used as seconds, so 300000 gives a cache max age
        // and max stale of 300 seconds each.
        int redownloadAfter = resources.getInteger(R.integer.kiosk_xml_redownload_period);

        // Null or empty titles fall back to UserConfig; if that is also empty, an empty list is
        // returned without any request.
        if (titles == null || titles.length == 0) {
            titles = UserConfig.getTitles();
        }
        if (titles == null || titles.length == 0) {
            L.error(TAG, "Unable to get provisionals without titles parameter");
            return new ArrayList<Provisional>();
        }
        // A null or empty date is sent as "tomorrow".
        String dateParam = TextUtils.isEmpty(date) ? "tomorrow" : date;
        // Setup base url
        Replace replace = Replace.from(resources.getString(R.string.url_kiosk));
        // Apply common URL parameters
        URLHelper.applyReplacements(replace);
        // Apply other parameters
        replace.put("TITLES", Uri.encode(StringHelper.joinArray(titles, ",")));
        replace.put("DATE", dateParam);
        // A null or non-positive limit uses getDefaultLimit instead.
        replace.put("LIMIT", (limit != null && limit > 0) ? limit : getDefaultLimit());
        replace.put("DATE_DIRECTION", dir);
        replace.put("DATE_OFFSET", offset);

        // Filled only when the URL template has an EXTRAS key. The value is the available_extras
        // of the override for the user's config key, falling back to the global config's
        // available_extras.
        if (replace.contains("EXTRAS")) {
            replace.put("EXTRAS", AppConfig.getConfig().getOverrides().get(UserConfig.getConfigKey())
                    .optString("available_extras", AppConfig.getConfig().getConfigJson().optString("available_extras", "")));
        }

        String url = replace.format().toString();
        L.debug(TAG, "Available: " + URLHelper.stripPassword(url));

        // Lets OkHttp serve a cached response up to the max age, and accept a stale one for up to
        // the same span beyond expiry.
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder()
                        .maxAge(redownloadAfter / 1000, TimeUnit.SECONDS)
                        .maxStale(redownloadAfter / 1000, TimeUnit.SECONDS)
                        .build())
                .url(url)
                .build();

        OkHttpClient client = OkHttpFactory.INSTANCE.getClient();
        Response response = null;
        try {
            response = client.newCall(request).execute();

            // A non-2xx status becomes an IOException, which the catch block logs and rethrows to
            // the caller.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            String responseString = response.body().string();
            L.info(TAG, "Available response: " + response);

            return Provisional.parseList(responseString);
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            throw e;
        } finally {
            // Runs on success and failure alike; response is still null if execute threw.
            Utils.closeQuietly(response);
        }
    }

    /**
     * Returns a single Provisional, or null.
     *
     * @param itemUid the customer prefix
     * @param catalogID the catalog id
     */
    @SneakyThrows
    public static Provisional fetchItem(String itemUid, int catalogID)
            throws StreamResetException, EOFException, InterruptedIOException, ProtocolException {
        // Returns the first entry of "items" built as a Provisional, or null when the list is
        // empty or the JSON or issue data fail to parse. IOExceptions from reading the body are
        // not caught here and reach the caller through SneakyThrows.
        if (itemUid == null) {
            throw new NullPointerException("Customer prefix is null");
        }
        Resources resources = Application.getAppResources();
        Replace replace = Replace.from(resources.getString(R.string.url_get_item));
        URLHelper.applyReplacements(replace);
        replace.put("CUSTOMER", itemUid);
        replace.put("CATALOG", catalogID);
        String url = replace.format().toString();
        L.debug(TAG, resources.getString(R.string.log_debug_url, URLHelper.stripPassword(url)));

        Response response = null;
        try {
            response = URLHelper.fetch(url);
            JSONObject json = new JSONObject(response.body().string());
            JSONArray items = json.getJSONArray("items");
            if (items.length() > 0) {
                return new Provisional(items.getJSONObject(0));
            }
        } catch (JSONException e) {
            L.error(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }

        return null;
    }

    @SneakyThrows
    public static Provisional fetchDemo(String titleCustomer) {
        Resources resources = Application.getAppResources();
        // Unlike fetchItem, this also catches I/O failures and logs them at debug level, so any
        // such failure yields null.
        if (titleCustomer == null) {
            throw new NullPointerException("Demo title is null");
        }
        Replace replace = Replace.from(resources.getString(R.string.url_demo));
        URLHelper.applyReplacements(replace);
        replace.put("TITLES", Uri.encode(titleCustomer));
        String url = replace.format().toString();
        L.debug(TAG, "Demo url:" + url);

        Response response = null;
        try {
            response = URLHelper.fetch(url);

            JSONObject json = new JSONObject(response.body().string());
            JSONArray items = json.getJSONArray("items");
            if (items != null && items.length() > 0) {
                return new Provisional(items.getJSONObject(0));
            }
        } catch (IOException | JSONException e) {
            L.debug(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }

        return null;
    }

    /**
     * Twice the tab count for the device class, so a phone with 3 tabs gets a limit of 6.
     */
    public static int getDefaultLimit() {
        return Screen.isTablet()
                ? Application.getAppResources().getInteger(R.integer.number_of_tabs_on_tablet) * 2
                : Application.getAppResources().getInteger(R.integer.number_of_tabs_on_phone) * 2;
    }

    /**
     * Never returns null. A missing or empty "items" array gives an empty list, and a
     * JSONException from the outer JSON or from any single entry's constructor discards every
     * entry and gives an empty list.
     */
    public static List<Provisional> parseList(String jsonStr) {
        ArrayList<Provisional> result = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray items = json.optJSONArray("items");
            if (items != null && (items.length() > 0)) {
                result = new ArrayList<Provisional>(items.length());
                JSONObject obj;
                for (int i = 0; i < items.length(); i++) {
                    obj = items.getJSONObject(i);
                    Provisional t = new Provisional(obj);
                    result.add(t);
                }
            } else {
                result = new ArrayList<Provisional>();
            }
        } catch (JSONException je) {
            L.error(TAG, "Unable to parse: " + jsonStr);
            L.error(TAG, je.getMessage(), je);
            result = new ArrayList<Provisional>();
        }
        return result;
    }

}
