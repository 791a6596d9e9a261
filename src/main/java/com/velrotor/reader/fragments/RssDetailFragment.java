/*
 * Shows one RSS item in a WebView, loading either a stored copy of its content or its remote
 * source URL. The item comes from the arguments bundle filled by newInstance, which onCreate reads
 * before onCreateView builds the view and calls loadContent. The WebView stays hidden behind a
 * progress bar until the first page finishes loading. Links open in an outside app and set
 * mLinkOpened, which stops a tap from closing the article until the next onResume. Text zoom is
 * read from and written to one preference key that every instance shares.
 */
package com.velrotor.reader.fragments;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.ShareDialog;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fragment representing a single RSS Detail screen.
 */
public class RssDetailFragment extends Fragment implements View.OnTouchListener {

    private static final String TAG = RssDetailFragment.class.getSimpleName();

    private WebView mWebView;
    private FullRSS mRssItem;
    private GestureDetector mGestureDetector;

    private ProgressBar mProgressBar;

    /**
     * Used to keep track of whether the webView is safe to use.
     */
    private boolean mWebViewActive;

    /**
     * Used to indicate we opened a link in a browser outside the app.
     */
    private boolean mLinkOpened;

    /**
     * Create a new instance of RssDetailFragment, initialized to
     * show the given RSS item.
     * @param rss
     */
    public static RssDetailFragment newInstance(FullRSS rss) {
        RssDetailFragment f = new RssDetailFragment();

        // Supply the RSS item as an argument.
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putSerializable("extra_rss_item", rss);
        f.setArguments(args);

        return f;
    }

    /**
     * Runs after onCreate, so mRssItem is already set when loadContent is called at the end.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The detector only receives events forwarded by onTouch, which is registered on the
        // WebView below.
        mGestureDetector = new GestureDetector(Application.getAppContext(), new WebViewGestureListener());

        final View v = inflater.inflate(R.layout.rss_detail_layout, container, false);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // The progress bar shows and the WebView stays gone until onPageFinished swaps them.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.bringToFront();
        mWebView = (WebView) v.findViewById(R.id.web_view);
        mWebView.setVisibility(View.GONE);
        mWebView.setOnTouchListener(this);
        // Set before loadContent runs, because getWebView returns null while this flag is false.
        mWebViewActive = true;
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // When nothing is stored, the WebView's current zoom is used. adjustTextZoom writes this
        // same key.
        int textZoom = ReaderPreferenceUtilities.getInt("com.velrotor.areader.web.view.text.zoom_value", webSettings.getTextZoom());
        webSettings.setTextZoom(textZoom);

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // This plain client is replaced further down when logging is enabled.
        mWebView.setWebChromeClient(new WebChromeClient());
        class MyWebViewClient extends WebViewClient {

            @Override
            public void onPageFinished(WebView view, String url) {
                // onDestroy sets mWebView to null, so a late callback can find it missing.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // onSingleTapConfirmed checks this flag so that tapping a link does not also close
                // the article. onResume clears it again.
                mLinkOpened = true;
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(browserIntent);
                } catch (Exception e) {
                    L.error(TAG, "Unable to open URL " + url);
                }
                // Returning true stops the WebView from navigating, so every link leaves the app,
                // even when startActivity throws and only a log entry is made.
                return true;
            }
        }
        mWebView.setWebViewClient(new MyWebViewClient());

        if (L.isEnabled()) {
            // Sends page console output to the debug log. Returning true marks each message as
            // handled.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    L.debug(TAG, cm.message() + " -- From line "
                            + cm.lineNumber() + " of "
                            + cm.sourceId());
                    return true;
                }
            });
        }


        // Remote content debugging is turned on only on API 19 and newer, and only in debuggable
        // builds. The call is static, so it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Application.shouldClearCache()) {
            mWebView.clearCache(true);
        }

        loadContent();

        return v;
    }

    /**
     * getActivity returns null once the fragment is detached, and then nothing happens.
     */
    protected void closeArticle() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public void shareArticle() {
        ShareDialog dialog = new ShareDialog();
        dialog.shareRss(getActivity(), mRssItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only for fragments built through newInstance.
        mRssItem = (FullRSS) getArguments().getSerializable("extra_rss_item");
    }

    public synchronized void loadContent() {
        final String contentPath = mRssItem.getContentPath();
        final WebView webView = getWebView();
        // Returns here after onDestroyView, so a late call does nothing.
        if (webView == null) {
            return;
        }
        if (Storage.getStorage().hasContent(contentPath)) {
            final File localPath = Storage.getStorage().getFile(contentPath);
            if (!NetworksUtilityKt.isNetworkConnected()) {
                loadLocalFile(localPath);
            } else {
                L.debug(TAG, "Loading local RSS url " + localPath.getAbsolutePath());
                webView.loadUrl("file://" + localPath.getAbsolutePath());
            }
        } else {
            L.debug(TAG, "Loading RSS url " + mRssItem.getSourceUrl());
            webView.loadUrl(mRssItem.getSourceUrl());
        }
    }

    /**
     * Reads the whole file, removes every img tag and loads what is left as HTML text instead of
     * as a file URL.
     */
    private void loadLocalFile(File file){
        try {
            FileInputStream is = new FileInputStream(file);
            // available() serves as the file size, and a single read call fills the buffer.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String stringBuffer = new String(buffer);

            // Matches "<img" followed by anything up to the next ">". For example, <img
            // src="a.png" alt="x"> is removed whole, even when its attributes span several lines,
            // because the negated class also matches newlines.
            String img = "<img[^>]+>";
            Pattern p = Pattern.compile(img, Pattern.DOTALL);
            Matcher matcher = p.matcher(stringBuffer);
            StringBuffer stringBufferWithoutImages = new StringBuffer();
            // Each match is replaced by the empty string, and appendTail then copies the text
            // after the last match.
            while (matcher.find()) {
                matcher.appendReplacement(stringBufferWithoutImages, "");
            }
            matcher.appendTail(stringBufferWithoutImages);
            getWebView().loadDataWithBaseURL("", stringBufferWithoutImages.toString(), Application.getAppResources().getString(R.string.text_html), org.apache.commons.io.Charsets.UTF_8.name(), null);

        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mWebView is non-null from onCreateView until onDestroy.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        // Clears the link flag on return from the outside app, so tap-to-close works again.
        mLinkOpened = false;
        // Marks the item read only when this page is the one in view. setUserVisibleHint covers
        // visibility that changes after resume.
        if (getUserVisibleHint()) {
            mRssItem.markAsRead();
        }
        mWebView.onResume();
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // Only stops getWebView from returning the view. The WebView object itself is released in
        // onDestroy.
        mWebViewActive = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        Application.getWatcher(getActivity()).watch(this);
        super.onDestroy();
    }

    /** Get active WebView for the fragment, or null once its view is destroyed */
    public WebView getWebView() {
        if (mWebViewActive) {
            return mWebView;
        } else {
            return null;
        }
    }

    /** Go back in the WebView if it can go back */
    public boolean goBackInWebView() {
        // Returns false when there is no history, so the caller can handle back itself.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /** This method controls the touch-events on the WebView */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Let the gesture detector handle the touch event
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Called on receive focus. Mark as read.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is added, when onCreate has not yet set
        // mRssItem.
        if(isVisibleToUser) {
            if (isAdded()) {
                mRssItem.markAsRead();
            }
        }
    }

    /**
     * The tap-to-close handler, run through mGestureDetector.
     */
    class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Closes only when the resource flag allows it and no link has opened since the last
            // resume. The tap is always consumed.
            if (!mLinkOpened && Application.getAppResources().getBoolean(R.bool.close_article_on_tap)) {
                closeArticle();
            }
            return true;
        }
    }

    /**
     * number is a change applied to the current zoom, and the result is clamped. For example, 100
     * + 20 gives 120, 180 + 30 gives 200, and 100 - 60 falls below 50, so the zoom stays at 50.
     * With no WebView, number is stored as given, as an absolute value.
     */
    public void adjustTextZoom(int number){
        // Zoom is kept between 50 and 200
        int textZoom = 50;
        if (mWebView != null) {
            WebSettings webSettings = mWebView.getSettings();
            if (webSettings.getTextZoom() + number >= 50) {
                if (webSettings.getTextZoom() + number < 200) {
                    textZoom = webSettings.getTextZoom() + number;
                } else {
                    textZoom = 200;
                }
            }
            webSettings.setTextZoom(textZoom);
        } else {
            textZoom = number;
        }

        // Every detail fragment reads this value in onCreateView.
        ReaderPreferenceUtilities.putInt("com.velrotor.areader.web.view.text.zoom_value", textZoom);
    }

}
