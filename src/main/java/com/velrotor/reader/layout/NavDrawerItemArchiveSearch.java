/*
 * A drawer entry that is visible only when the archive_search boolean resource is true. Launching
 * it replaces the current task with the archive search screen.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;

/**
 * Item for the Drawer, this one starts the Archive Search Activity
 *
 */
public class NavDrawerItemArchiveSearch extends NavDrawerItemLayout {

    public NavDrawerItemArchiveSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Visibility is decided once, at construction.
        this.setVisibility(Application.getAppResources().getBoolean(R.bool.archive_search) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void launchItem() {
        Intent archiveSearchIntent = new Intent(getContext(), ArchiveSearchActivity.class);
        // These flags clear the existing task, so search becomes its only activity. The item id is
        // sent only when the view has a resource id name.
        archiveSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        if(getItemId() != null) {
            archiveSearchIntent.putExtra("extra_nav_drawer_item_id", getItemId());
        }
        activity.startActivity(archiveSearchIntent);
        // Zero resources turn off the transition animation. The activity field is the one set
        // earlier by handleClick.
        activity.overridePendingTransition(0, 0);
    }

}
