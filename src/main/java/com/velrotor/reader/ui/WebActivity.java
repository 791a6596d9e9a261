package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.BaseActivity;

/** Shows a web page inside the app, titled with the given title. */
public class WebActivity extends BaseActivity {

    public static void openWebView(Activity activity, String url, String title) {
        activity.startActivity(new Intent(activity, WebActivity.class).putExtra("extra_url", url).putExtra("extra_title", title));
    }

    /** Opens the url in the device's browser. */
    public static void openExternal(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle(getIntent().getStringExtra("extra_title"));
        webView.loadUrl(getIntent().getStringExtra("extra_url"));
    }
}
