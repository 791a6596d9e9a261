/*
 * Sets up the info drawer entry, using a resource flag to choose between a generic and a specific
 * info URL. updateUrls recalculates offline availability and may switch the fallback to a cached
 * info.html, and it runs again whenever either URL changes. When a resource flag allows it, each
 * launch also downloads info_url in the background into that cache, which later updateUrls calls
 * use.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.AttributeSet;

import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Renders a NavDrawerItem that displays the info page.
 */
public class NavDrawerItemInfo extends NavDrawerItemWeb {

    private static final String TAG = NavDrawerItemInfo.class.getSimpleName();

    public NavDrawerItemInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getAppResources();

        boolean useGenericInfoView = resources.getBoolean(R.bool.use_generic_info_view);
        if(useGenericInfoView) {
            url = resources.getString(R.string.url_info_view);
        } else {
            url = resources.getString(R.string.info_url);
        }

        fallbackUrl = resources.getString(R.string.info_fallback_url);
        // Must come after both URLs are assigned, because it reads both.
        updateUrls();
        webTitle = resources.getString(R.string.info);
        setTitle(resources.getString(R.string.navdrawer_item_info));

        itemName = "Info";
        openInApp = true;
    }

    protected void updateUrls() {
        // Requires the earlier value to be true and at least one valid URL. Because this is an
        // AND, false stays false unless the cached-file branch below sets it back to true.
        availableOffline = availableOffline && (ResourcesUtilities.isValidUrl(url) || ResourcesUtilities.isValidUrl(fallbackUrl));

        // Applies only to URLs under the info view host path prefix. For those, a stored copy
        // replaces any fallback URL, and the title and toolbar are shown.
        if(url.startsWith(Application.getAppResources().getString(R.string.url_info_view_host_path))) {

            // Use the cached info.html as fallback url
            String localInfoHtmlPath = Application.getAppResources().getString(R.string.local_url_info_html);
            // This file is written by cacheInfoHtml.
            if(Storage.getStorage().hasContent(localInfoHtmlPath)) {
                File info = Storage.getStorage().getFile(localInfoHtmlPath);
                L.debug(TAG, "We have cached info.html, so set it as fallback: " + info.getAbsolutePath());
                fallbackUrl = "file://" + info.getAbsolutePath();
                availableOffline = true;
            }

            showTitle = true;
            showToolbar = true;
        }
    }

    @Override
    public void launchItem() {
        // The page opens first. The download then runs on AsyncTask's serial background executor,
        // off the UI thread.
        super.launchItem();

        boolean shouldCacheInfoHtmlForOfflineViewing = Application.getAppResources().getBoolean(R.bool.should_cache_info_html_for_offline_viewing);
        if(shouldCacheInfoHtmlForOfflineViewing) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    cacheInfoHtml();
                }
            });
        }
    }

    private void cacheInfoHtml() {
        // Always fetches info_url, even when the generic info view URL is the one on display.
        String infoUrl = Application.getAppResources().getString(R.string.info_url);
        infoUrl = URLHelper.expandUrl(infoUrl);

        // When the expanded URL is not HTTP, the download is skipped and only a log entry is made.
        if(URLHelper.isHttpUrl(infoUrl)) {

            Storage storage = Storage.getStorage();
            Response response = null;
            InputStream inputStream = null;
            String localInfoHtml = Application.getAppResources().getString(R.string.local_url_info_html);

            try {
                L.debug(TAG, "Downloading info view html from url: " + infoUrl);
                response = URLHelper.fetch(infoUrl);
                inputStream = response.body().byteStream();

                storage.writeStream(inputStream, localInfoHtml);

            } catch (HttpException e) {
                // A 404 deletes the cached copy so that no stale page is offered. Other HTTP
                // errors leave it in place.
                if(e.getStatusCode() == 404) {
                    storage.removeFile(localInfoHtml);
                }
            } catch (IOException e) {
                L.error(TAG, e.getMessage(), e);
            } finally {
                // Closes the stream and the response on every path.
                Utils.closeQuietly(inputStream);
                Utils.closeQuietly(response);
            }
        } else {
            L.debug(TAG, "Can't download info html from url " + infoUrl);
        }
    }

    @Override
    public void setUrl(String url) {
        // Running updateUrls again keeps the offline flag and the cached fallback in step with the
        // new URL.
        super.setUrl(url);
        updateUrls();
    }

    @Override
    public void setFallbackUrl(String url) {
        // If url is under the info host path and a cached file exists, updateUrls replaces this
        // value with the file URL.
        super.setFallbackUrl(url);
        updateUrls();
    }

}
