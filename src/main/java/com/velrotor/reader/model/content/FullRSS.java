/*
 * Models one item of the full RSS feed and holds the static pipeline that keeps local copies of
 * the feed and of each item's files. loadFeed calls downloadIfExpired, which refetches the feed
 * xml into a package-specific local file when RSS is enabled, the network is up and the stored
 * download time is older than the configured period. parseFeed then reads that file, or loads the
 * url when none is stored. cacheItems fetches each item's source page and image into guid-based
 * paths and prunes older files in the rss folder.
 */
package com.velrotor.reader.model.content;

import android.graphics.BitmapFactory;

import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.fragments.helper.RssStatusHelper;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

public class FullRSS extends RSSItem {

    /**
     * Pixel dimensions returned by getImageSize; -1 means the size is not known.
     */
    public static class ImageSize {
        public int width;
        public int height;

        public ImageSize(int w, int h) {
            width = w;
            height = h;
        }
    }

    private static final String TAG = FullRSS.class.getSimpleName();

    private final String guid;
    private final String sourceUrl;
    private final String link;
    private String thumbnailUrl;
    private String imageUrl;
    private boolean read;
    /**
     * Stays -1 until getImageSize reads real bounds from the stored image; a size once read is
     * kept even if the file later disappears.
     */
    private int width = -1;
    private int height = -1;

    public FullRSS(String guid, String title, String link, String source, String description, String date, String thumb_url, String image_url) {
        super(title, description, date);
        this.guid = guid;
        this.link = link;
        this.sourceUrl = source;
        this.thumbnailUrl = thumb_url;
        this.imageUrl = image_url;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSummary() {
        return link;
    }

    /** The parser passes the category as link and the item's url as description. */
    public String getCategory() {
        return link;
    }

    /**
     * Reads the description field, following the mapping noted on getCategory.
     */
    public String getLink() {
        return description;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Keeps everything from the first space of the formatted date, leading space included, so "D
     * T" becomes " T"; a value with no space makes substring(-1) throw.
     */
    @Override
    public String getTime() {
        int idx = getFormattedDate().indexOf(' ');
        return getFormattedDate().substring(idx);
    }

    /**
     * Content and read-status paths come from string resources formatted with the sanitised guid,
     * so each item has its own files.
     */
    public String getContentPath() {
        return formatPath(Application.getAppResources().getString(R.string.local_url_full_rss_items_content));
    }

    /**
     * Keeps the url's extension only when the last dot is not the first character, lies within the
     * last five characters and is followed by no slash or backslash; otherwise jpg is used. E.g.
     * "photo.jpeg" gives jpeg, "a/b.c/d" gives jpg because "c/d" holds a slash, and "x.png?a=1"
     * gives jpg because its dot is too far from the end.
     */
    public String getImagePath(String url) {
        String extension = "jpg";
        if(url != null && url.length() > 0) {
            int dot = url.lastIndexOf(".");
            if(dot > 0 && dot >= url.length()-5 && dot < url.length()) {
                String candidate = url.substring(dot + 1, url.length());
                if(candidate.indexOf('/') < 0 && candidate.indexOf('\\') < 0) {
                    extension = candidate;
                }
            }
        }
        return String.format(Application.getAppResources().getString(R.string.local_url_full_rss_items_image), toFileName(getGuid()), extension);
    }

    public String getReadStatusPath() {
        return formatPath(Application.getAppResources().getString(R.string.local_url_full_rss_items_read_status));
    }

    public String formatPath(String format) {
        String path = String.format(format, toFileName(getGuid()));
        return path;
    }

    /**
     * Turns path separators into underscores and a bare "." or ".." into "_" or "__", so the guid
     * becomes a single file name; e.g. "a/b" becomes "a_b".
     */
    private static String toFileName(String value) {
        if(value == null) {
            return null;
        }
        String name = value.replace('/', '_').replace('\\', '_');
        if(".".equals(name) || "..".equals(name)) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Downloads the feed again if the stored copy is older than the configured re-download period and a network
     * connection is available, then parses the stored file. If no file is stored, the content is fetched from the url.
     * @param url that the content will be downloaded from
     * @return the parsed feed
     */
    public synchronized static FullRSSParser loadFeed(String url) throws UnsupportedEncodingException {
        // Download failures are only logged, so an older stored copy, or a direct load, is still
        // parsed. loadFeed, parseFeed and cacheItems all hold the class lock, so they do not run
        // at the same time.
        try {
            downloadIfExpired(url);
        } catch (IOException e) {
            L.warn(TAG, e.getMessage(), e);
        }

        return parseFeed(url);
    }

    /**
     * The rss_url resource is passed through URLHelper's replacements before loading.
     */
    public static FullRSSParser loadDefaultFeed() throws UnsupportedEncodingException {
        String url = Application.getAppResources().getString(R.string.rss_url);
        Replace replace = Replace.from(url);
        return loadFeed(URLHelper.applyReplacements(replace).format().toString());
    }

    /**
     * Does nothing when RSS is disabled or the url is empty. The period is in milliseconds and is
     * compared with the time stored under a key suffixed with the package name; e.g. with a period
     * of 3600000 and a download two hours ago, the feed is fetched again.
     */
    public static void downloadIfExpired(String url) throws IOException {
        boolean isEnabled = Application.getAppResources().getBoolean(R.bool.rss_enabled);
        if(isEnabled &&  !"".equals(url)) {
            String key = "com.velrotor.reader.full_rss_xml_last_downloaded_key" + getAppPackageName();
            long lastDownloaded = ReaderPreferenceUtilities.getLong(key);
            long reDownloadPeriod = Application.getAppResources().getInteger(R.integer.full_rss_xml_re_download_period);
            if(NetworksUtilityKt.isNetworkConnected() && lastDownloaded < (System.currentTimeMillis() - reDownloadPeriod)) {
                downloadFeed(url);
            }
        }
    }

    /**
     * The stored file is removed only after the fetch succeeds, so a failed request keeps the old
     * copy. A 404 deletes the stored file, leaving parseFeed to load the url, and still records
     * the download time; any other error propagates without updating it.
     */
    private static void downloadFeed(String url) throws IOException {
        final Storage storage = Storage.getStorage();
        InputStream inputStream = null;
        Response response = null;

        String appPackageName = getAppPackageName();
        String localFile = Application.getAppResources().getString(R.string.local_url_full_rss_xml, appPackageName);

        L.debug(TAG, "Loading RSS feed from url: " + url);

        try {
            response = URLHelper.fetch(url);
            inputStream = response.body().byteStream();
            storage.removeFile(localFile);
            storage.writeStream(inputStream, localFile);
        } catch (HttpException e) {
            if(e.getStatusCode() == 404) {
                storage.removeFile(localFile);
            } else {
                throw e;
            }

        } finally {
            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(response);
        }

        String key = "com.velrotor.reader.full_rss_xml_last_downloaded_key" + appPackageName;
        ReaderPreferenceUtilities.putLong(key, System.currentTimeMillis());
    }

    /**
     * Prefers the stored file and otherwise lets storage load the url into localFile; with no
     * stored file and an empty url the parser receives a null stream.
     */
    public synchronized static FullRSSParser parseFeed(String url) throws UnsupportedEncodingException {
        String appPackageName = getAppPackageName();
        String localFile = Application.getAppResources().getString(R.string.local_url_full_rss_xml, appPackageName);

        final Storage storage = Storage.getStorage();

        // If we have a file stored then use it.

        boolean debug = Application.getAppResources().getBoolean(R.bool.debug);
        FileInputStream inputStream = null;
        if (storage.hasContent(localFile)) {
            inputStream = storage.openFile(localFile, debug);

            // If no file is stored, download from the url and parse the returned content.
        } else if(url.length() > 0) {
            L.debug(TAG, "Loading RSS url: " + url);
            inputStream = storage.loadFile(url, localFile, debug);
        }

        FullRSSParser parser = new FullRSSParser(inputStream);

        return parser;
    }

    /**
     * Works item by item, and an IOException is logged per step, so one failing item does not stop
     * the loop. Files already present are not fetched again.
     */
    public static synchronized void cacheItems(FullRSSParser parser) {

        List<FullRSS> items = parser.getItems();

        // Download content
        for (FullRSS rss : items) {
            try {
                // Content needs a guid, since its path is derived from it; the image step below
                // checks only the image url.
                if(rss != null && rss.getGuid() != null && rss.getGuid().length() > 0) {
                    if(rss.getSourceUrl() != null && rss.getSourceUrl().length() > 0) {
                        String contentLocalFilePath = rss.getContentPath();
                        if(!Storage.getStorage().hasContent(contentLocalFilePath)) {
                            InputStream contentInputStream = null;
                            Response response = null;
                            try {
                                response = URLHelper.fetch(rss.getSourceUrl(), false);
                                contentInputStream = response.body().byteStream();
                                Storage.getStorage().writeStream(contentInputStream, contentLocalFilePath);
                            } finally {
                                Utils.closeQuietly(contentInputStream);
                                Utils.closeQuietly(response);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                L.error(TAG, "Unable to save RSS item: " + e.getMessage(), e);
            }

            // Download images
            InputStream imageInputStream = null;
            Response response = null;
            try {
                if(rss != null) {
                    if(rss.getImageUrl() != null && rss.getImageUrl().length() > 0) {
                        String imageLocalFilePath = rss.getImagePath(rss.getImageUrl());
                        if(!Storage.getStorage().hasContent(imageLocalFilePath)) {
                            response = URLHelper.fetch(rss.getImageUrl(), false);
                            imageInputStream = response.body().byteStream();
                            Storage.getStorage().writeStream(imageInputStream, imageLocalFilePath);
                        }
                    }
                }
            } catch (IOException e) {
                L.error(TAG, "Unable to download image for RSS item: " + e.getMessage(), e);
            } finally {
                Utils.closeQuietly(imageInputStream);
                Utils.closeQuietly(response);
            }
        }
        // The last item's date is the cutoff: files in the rss folder last modified before it are
        // deleted.
        if(items.size() > 0) {
            deleteOldFiles(items.get(items.size()-1).getFormattedDate());
        }
    }

    /**
     * The date is read as yyyy-MM-dd HH:mm in Copenhagen time; an unparsable value is logged and
     * nothing is deleted. Only direct children of the rss folder are checked, and forceDelete
     * removes a matching subdirectory with its contents.
     */
    private static void deleteOldFiles(String formatted_date) {
        try {
            final SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            standardDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
            final Date parsed = standardDateFormat.parse(formatted_date);
            final File dir = Storage.getStorage().getFile("rss");
            if(dir.exists()) {
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return FileUtils.isFileOlder(pathname, parsed);
                    }
                });
                if(files != null && files.length > 0) {
                    for(File f : files) {
                        FileUtils.forceDelete(f);
                    }
                }
            }
        } catch (ParseException | IOException e) {
            L.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Used to make the local feed file and the download-time key distinct per app package.
     */
    public static String getAppPackageName() {
        return Application.getAppContext().getPackageName();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Equal only for the same concrete class, equal RSSItem state and equal guid, and hashCode
     * mixes the same parts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        FullRSS fullRSS = (FullRSS) o;
        return guid.equals(fullRSS.guid);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + guid.hashCode();
    }

    /**
     * Decodes only the image bounds, without loading pixels; when the file is missing or
     * unreadable the last known size, at first -1 by -1, is returned.
     */
    public ImageSize getImageSize() {
        BitmapFactory.Options options;
        String filename = getImagePath(getImageUrl());
        if(Storage.getStorage().hasContent(filename)) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(Storage.getStorage().getFile(filename).getAbsolutePath(), options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                width = options.outWidth;
                height = options.outHeight;
            }
        }
        return new ImageSize(width, height);
    }

    /**
     * Caches the item with RssStatusHelper only while the flag is false, so repeated calls on one
     * instance cache it once.
     */
    public void markAsRead() {
        if(!read) {
            RssStatusHelper.cacheRssItem(this);
        }
        read = true;
    }

    /**
     * A true flag is never rechecked; while false, each call asks RssStatusHelper, picking up
     * items marked read elsewhere.
     */
    public boolean isRead() {
        if(!read) {
            read = RssStatusHelper.isCached(this);
        }
        return read;
    }
}
