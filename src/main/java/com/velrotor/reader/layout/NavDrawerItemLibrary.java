/*
 * A drawer entry whose label always comes from the my-publications string, replacing any title
 * given in the layout attribute.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class NavDrawerItemLibrary extends NavDrawerItemLayout {

    public NavDrawerItemLibrary(Context context, AttributeSet attrs) {
        super(context, attrs);
        String libraryTitle = ResourcesUtilities.getString(R.string.navdrawer_item_my_publications);
        setTitle(libraryTitle);
    }

}
