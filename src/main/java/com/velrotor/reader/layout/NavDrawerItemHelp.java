/*
 * Sets up a web drawer entry for the help page, using a primary URL and a fallback URL from
 * resources.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

/**
 * Renders a NavDrawerItem that displays the help page.
 */
public class NavDrawerItemHelp extends NavDrawerItemWeb {

    public NavDrawerItemHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getAppResources();
        url = resources.getString(R.string.help_url);
        // The offline check that follows ANDs with the value from the superclass constructors, so
        // it can only turn offline availability off, and only when this fallback is not a valid
        // URL.
        fallbackUrl = resources.getString(R.string.help_fallback_url);

        // Only available offline if there is a usable fallback url
        availableOffline = availableOffline && ResourcesUtilities.isValidUrl(fallbackUrl);
        webTitle = resources.getString(R.string.help);
        // The drawer label uses a different string from webTitle, which is shown on the page.
        setTitle(resources.getString(R.string.navdrawer_item_help));

        itemName = "Help";
        openInApp = true;
    }

    @Override
    public void setUrl(String url) {
        // A null or empty argument is ignored, so the resource URL stays in place.
        if (!TextUtils.isEmpty(url))
            this.url = url;
    }

}
