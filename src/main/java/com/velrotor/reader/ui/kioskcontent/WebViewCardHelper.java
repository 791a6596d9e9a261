/*
 * Configures a card's WebView from resource flags, loads the expanded URL behind a progress bar
 * and reveals the page once it first finishes loading. After that first load, every link
 * navigation goes through handleUrl. handleUrl filters the link and sends it to an internal tab,
 * the activity, an external app, a mail app or WebActivity, never letting the WebView navigate
 * itself. A touch listener either blocks drag moves entirely or decides, per gesture, whether the
 * parent list may take over scrolling.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.L;

public class WebViewCardHelper {

    private static final String TAG = WebViewCardHelper.class.getSimpleName();

    public BaseActivity activity;
    private final Resources resources;

    // Position where the current touch started
    float downY = 0;
    /**
     * These touch-start coordinates live on the helper, so every web view set up by the same
     * helper writes and reads the same pair.
     */
    float downX = 0;

    public WebViewCardHelper(BaseActivity activity) {
        this.activity = activity;
        resources = Application.getAppResources();
    }

    public void loadWebCard(String url, final WebCardViewHolder holder) {

        final boolean openExternal = resources.getBoolean(R.bool.kiosk_web_view_open_external);
        final boolean noScrolling = resources.getBoolean(R.bool.kiosk_web_view_no_scrolling);
        final boolean hardwareAcceleration = resources.getBoolean(R.bool.kiosk_web_view_hardware_acceleration);
        final boolean disableCaching = resources.getBoolean(R.bool.kiosk_web_view_disable_caching);
        final int initialScalePercentage = resources.getInteger(R.integer.kiosk_web_view_initial_scale_percentage);

        holder.progress.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the web view laid out while the progress bar shows.
        holder.webView.setVisibility(View.INVISIBLE);
        holder.webView.setWebChromeClient(new WebChromeClient());
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.getSettings().setDomStorageEnabled(true);

        // A negative percentage leaves the WebView's scale untouched; a value such as 100 is
        // passed on as is.
        if (initialScalePercentage >= 0)
            holder.webView.setInitialScale(initialScalePercentage);
        if (!disableCaching) {
            // Enable offline
            String webViewCachePath = Application.getAppContext().getCacheDir().getAbsolutePath();
            holder.webView.getSettings().setAppCachePath(webViewCachePath);
            holder.webView.getSettings().setAppCacheEnabled(true);
            holder.webView.getSettings().setAllowFileAccess(true);
        }
        // With caching disabled, the app cache settings above are skipped and every load bypasses
        // the cache.
        holder.webView.getSettings().setCacheMode(disableCaching ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

        // Fall back to software rendering when hardware acceleration is turned off
        if (!hardwareAcceleration)
            holder.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Enable remote debugging of web contents in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (Application.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This switch is static and applies to every WebView in the process, not just this
            // card.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Until the first page finishes, this client overrides no URL loads, so the initial URL
        // and its redirects load in the view.
        holder.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                holder.progress.setVisibility(View.GONE);
                holder.webView.setVisibility(View.VISIBLE);

                // Replacing the client here means onPageFinished runs only once per load call.
                // Later navigations go through handleUrl, which always returns true.
                holder.webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUrl(url, openExternal);
                    }
                });
            }
        });

        // Needed to handle the no-scrolling feature
        holder.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (noScrolling) {
                    // Consuming only ACTION_MOVE stops drag gestures in the page while taps still
                    // reach it.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                } else {
                    ViewParent parent = v.getParent();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            downX = event.getX();
                            break;

                        case MotionEvent.ACTION_UP:
                            // do nothing
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Take a touch that began at y = 100. Moves with y strictly between 75
                            // and 125 stop the parent intercepting. Otherwise, moves with x within
                            // 10 of the start let it intercept again, and moves outside both
                            // windows leave the last request in place.
                            if ((downY - 25) < event.getY() && event.getY() < (downY + 25)) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            } else if ((downX - 10) < event.getX() && event.getX() < (downX + 10)) {
                                parent.requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture hands interception back to the parent.
                            parent.requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            }
        });
        holder.webView.setVerticalScrollBarEnabled(false);
        holder.webView.setHorizontalScrollBarEnabled(false);
        holder.webView.setFocusable(false);
        holder.webView.setFocusableInTouchMode(false);
        holder.webView.loadUrl(URLHelper.expandUrl(url));
        holder.webView.setBackgroundColor(Color.TRANSPARENT);
        holder.webView.setContentDescription("Kiosk web card");
    }

    protected boolean handleUrl(final String url, boolean openExternal) {
        String clickFilter = resources.getString(R.string.kiosk_web_view_clicked_urls_contains);
        // An empty filter lets every URL through. A non-empty one silently swallows any URL not
        // containing it, still returning true so the WebView stays put.
        if (clickFilter.length() > 0 && !url.contains(clickFilter))
            return true;

        try {
            // Branches are tried in order, so with openExternal set, a mailto link is sent as
            // ACTION_VIEW rather than ACTION_SENDTO.
            if (url.startsWith("vlinternal://")) {
                // parse parameters
                final Uri parse = Uri.parse(url);
                final String targetUrl = parse.getQueryParameter("url");
                final String targetTitle = parse.getQueryParameter("title");
                final String gotoTab = parse.getQueryParameter("gototab");
                openInternalLink(targetUrl, targetTitle, gotoTab);
            } else if (url.startsWith(resources.getString(R.string.scheme) + "://")) {
                // Let the activity handle links with the app's own scheme
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.handleIntent(intent);
            }
            else if (openExternal) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                activity.startActivity(intent);
            } else {
                WebActivity.startWebActivity(activity, url, null, null, true, false);
            }

        } catch (ActivityNotFoundException e) {
            // Only a missing handler activity is caught; the user sees a short error toast.
            final Context context = Application.getAppContext();
            Toast toast = Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT);
            toast.show();
            L.info(TAG, e.getMessage(), e);
        }

        return true;
    }

    // an internal link is a link that takes the users to a tab or opens a
    // web page inside the app
    private void openInternalLink(final String targetUrl, final String targetTitle, final String gotoTabParam) {
        // gototab takes precedence over url. A non-numeric value such as abc fails to parse and
        // leads to neither a tab change nor a page.
        if (gotoTabParam != null) { // Force a tab
            try {
                final int gotoTab = Integer.parseInt(gotoTabParam);
                activity.goToTab(gotoTab);
            } catch (NumberFormatException e) {
                // an invalid parameter is only logged
                 L.info(TAG, e.getMessage(), e);
            }

        } else {
            WebActivity.startWebActivity(activity, targetUrl, null, targetTitle, true, false);

        }
    }
}
