package com.velrotor.reader.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.TrackingUtilities;

/**
 * A drawer item that shows a web page, in the app's web screen (openInApp) or in the browser. The
 * fallback url is shown when the page can't be loaded.
 */
public class NavDrawerItemWeb extends NavDrawerItemLayout {

    protected String url;
    protected String fallbackUrl;
    protected String webTitle;
    /** Name the opening is tracked under. */
    protected String itemName;
    protected boolean openInApp;
    protected boolean showTitle;
    protected boolean showToolbar;

    public NavDrawerItemWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The web screen's title starts as the drawer item's own title.
        webTitle = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFallbackUrl(String url) {
        this.fallbackUrl = url;
    }

    @Override
    public void launchItem() {
        if (openInApp) {
            WebActivity.startWebActivity(activity, url, fallbackUrl, webTitle, showTitle, showToolbar);
        } else {
            // The browser gets only the expanded url; the fallback url and the title and toolbar
            // flags apply only in the in-app screen.
            WebActivity.openExternal(activity, URLHelper.expandUrl(url));
        }
        onItemLaunched();
    }

    protected void onItemLaunched() {
        // Items without a name are not tracked.
        if (itemName != null) {
            TrackingUtilities.getInstance().trackQuery(itemName);
        }
    }
}
