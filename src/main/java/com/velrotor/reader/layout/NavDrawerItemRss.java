/*
 * A drawer entry that opens the RSS activity as the only activity in a new task, with no
 * animation. A boolean resource decides whether the user must be validated first.
 */
package com.velrotor.reader.layout;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

/**
 * Item for the Navigation drawer, clicking this starts the RSS Activity
 *
 */
public class NavDrawerItemRss extends NavDrawerItemLayout {

    private static final String TAG = NavDrawerItemRss.class.getSimpleName();

    public NavDrawerItemRss(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Overrides the validate attribute. The super constructor already computed
        // availableOffline from the attribute's value, so changing validate here does not change
        // the offline default.
        setValidate(Application.getAppResources().getBoolean(R.bool.rss_should_validate));
    }

    @Override
    protected void launchItem() {
        // The class is loaded by name through reflection. If it is not found, the error is logged
        // and nothing starts.
        if (activityClass != null && activityClass.length() > 0) {
            try {
                Class clazz = Class.forName(activityClass);
                Intent intent = new Intent(getContext(), clazz);
                // Unlike the base class, this ignores rootActivity and always clears the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                // The extra is added even when the item id is null.
                intent.putExtra("extra_nav_drawer_item_id", getItemId());

                try {
                    // A custom animation with zero resources gives no animation.
                    Bundle bundle = ActivityOptions.makeCustomAnimation(activity, 0, 0).toBundle();
                    activity.startActivityForResult(intent, requestCode, bundle);
                } catch (NoClassDefFoundError ignore) {
                    // This would be thrown if ActivityOptions were referenced on an old platform
                    activity.startActivityForResult(intent, requestCode);
                }
                // Called on both the options path and the fallback path.
                activity.overridePendingTransition(0, 0);

            } catch (ClassNotFoundException e) {
                L.error(TAG, e.getMessage(), e);
            }

        }

    }
}
