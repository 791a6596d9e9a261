/*
 * A web drawer entry that opens the crossword page in an in-app web screen with a title and a
 * toolbar.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.CrosswordsWebActivity;

public class NavDrawerItemCrosswords extends NavDrawerItemWeb {

    public NavDrawerItemCrosswords(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getAppResources();
        // Only url and the title are set here. fallbackUrl keeps whatever value it inherits.
        url = resources.getString(R.string.crosswords_url);
        webTitle = resources.getString(R.string.crosswords_title);
        setTitle(webTitle);
        itemName = "Crosswords";
        openInApp = true;
        showToolbar = true;
        showTitle = true;
    }

    @Override
    public void launchItem() {
        // Skips the superclass launch and starts CrosswordsWebActivity directly, passing the
        // fields set in the constructor.
        CrosswordsWebActivity.start(activity, url, fallbackUrl, webTitle, showTitle, showToolbar);

        onItemLaunched();
    }

}
