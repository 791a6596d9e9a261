/*
 * Caches a web card's card view, progress bar and WebView, the last two looked up inside the card
 * view, for WebViewCardHelper to configure.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.velrotor.reader.R;

public class WebCardViewHolder extends ViewHolder {
    public final CardView cardView;
    public final ProgressBar progress;
    public final WebView webView;

    public WebCardViewHolder(View v) {
        super(v);
        cardView = (CardView) v.findViewById(R.id.card_web);
        progress = (ProgressBar) cardView.findViewById(R.id.card_webview_progress);
        webView = (WebView) cardView.findViewById(R.id.card_webview);
    }

}
