/*
 * Shows a url in an in-app WebView, with a toolbar whose visibility and title follow the intent
 * extras. Both the url and the fallback url are expanded through URLHelper. The fallback is loaded
 * when the device is offline, and again when the main page fails to load. The inner Client keeps
 * http, https and file links in the WebView, passes every other scheme to another app, and toggles
 * the progress indicator. The WebView's history is saved with the instance state and restored on
 * recreation, and Back moves through that history before leaving.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;

/**
 * Shows a web page inside the app. When the page can't be loaded (or there is no network) the
 * fallback url, if any, is shown instead. Links to other than web pages go to the matching app.
 */
public class WebActivity extends BaseActivity {

    /**
     * Both flags default to true when the extra is missing, so toolbar and title show unless a
     * caller turns them off.
     */
    private static final String EXTRA_SHOW_TITLE = "com.velrotor.reader.show_title";
    private static final String EXTRA_SHOW_TOOLBAR = "com.velrotor.reader.show_toolbar";

    protected WebView webView;
    private String fallbackUrl;

    public static void startWebActivity(Activity activity, String url, String fallbackUrl, String title, boolean showTitle, boolean showToolbar) {
        start(activity, WebActivity.class, url, fallbackUrl, title, showTitle, showToolbar);
    }

    /**
     * Takes the activity class so that subclasses such as CrosswordsWebActivity are started with
     * the same extras.
     */
    protected static void start(Activity activity, Class<? extends WebActivity> screen, String url, String fallbackUrl, String title, boolean showTitle, boolean showToolbar) {
        activity.startActivity(new Intent(activity, screen).putExtra(Keys.LINK, url).putExtra(Keys.LINK_FALLBACK, fallbackUrl)
                .putExtra(Keys.TITLE, title).putExtra(EXTRA_SHOW_TITLE, showTitle).putExtra(EXTRA_SHOW_TOOLBAR, showToolbar));
    }

    /** Opens the url in the device's browser (or the app that handles it). */
    public static void openExternal(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        Toolbar toolbar = getToolbar();
        if (intent.getBooleanExtra(EXTRA_SHOW_TOOLBAR, true)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // With the title turned off the toolbar gets an empty string, so no label appears.
            getSupportActionBar().setTitle(intent.getBooleanExtra(EXTRA_SHOW_TITLE, true) ? intent.getStringExtra(Keys.TITLE) : "");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            toolbar.setVisibility(View.GONE);
        }
        // Kept in a field because the error handler compares failing urls against it and loads it.
        fallbackUrl = URLHelper.expandUrl(intent.getStringExtra(Keys.LINK_FALLBACK));
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new Client());
        // On recreation, such as rotation, the restored history brings back the page the user was
        // on instead of reloading the link from the extras.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = URLHelper.expandUrl(intent.getStringExtra(Keys.LINK));
            // Offline with a fallback loads the fallback; offline without one still tries the url,
            // whose failure then shows the WebView's error page; online always loads the url.
            webView.loadUrl(!NetworksUtilityKt.isNetworkConnected() && hasFallback() ? fallbackUrl : url);
        }
    }

    /**
     * A null or empty fallback counts as none.
     */
    private boolean hasFallback() {
        return !TextUtils.isEmpty(fallbackUrl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();
            if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
                // Returning false lets the WebView load web and file links itself.
                return false;
            }
            try {
                // mailto links use SENDTO so a mail app opens a new message; other schemes, such
                // as tel, use VIEW. If no app handles the link, the tap does nothing. Returning
                // true keeps the WebView from loading the link itself.
                startActivity(new Intent("mailto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, request.getUrl()));
            } catch (android.content.ActivityNotFoundException ignored) {
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressVisible(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressVisible(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Shown once: the fallback itself failing leaves the error page.
            if (request.isForMainFrame() && hasFallback() && !fallbackUrl.equals(request.getUrl().toString())) {
                // Only main-frame failures count, so a failed image or script does not replace the
                // page that did load.
                view.loadUrl(fallbackUrl);
            }
        }
    }
}
