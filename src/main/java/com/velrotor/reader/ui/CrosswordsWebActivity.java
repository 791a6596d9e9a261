package com.velrotor.reader.ui;

import android.app.Activity;
import android.os.Bundle;

/** The crosswords page: a web page whose game keeps its state in the page's storage and can be zoomed. */
public class CrosswordsWebActivity extends WebActivity {

    public static void start(Activity activity, String url, String fallbackUrl, String title, boolean showTitle, boolean showToolbar) {
        start(activity, CrosswordsWebActivity.class, url, fallbackUrl, title, showTitle, showToolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WebView has DOM storage off by default; the game needs it to keep its state.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
    }
}
