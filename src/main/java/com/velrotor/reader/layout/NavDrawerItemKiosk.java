/*
 * A drawer entry that opens the kiosk activity named in the layout attribute as the only activity
 * in a new task. It is never offered offline.
 */
package com.velrotor.reader.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;

public class NavDrawerItemKiosk extends NavDrawerItemLayout {

    public NavDrawerItemKiosk(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Overrides whatever offline value the layout attribute gave.
        availableOffline = false;
    }

    @Override
    public void launchItem() {
        // Unlike the base class, this ignores rootActivity and requestCode and always clears the
        // task.
        Intent kioskIntent = getKioskIntent();
        activity.startActivity(kioskIntent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void showLoginDialog() {
        // The dialog cannot be cancelled, so the user must press OK, which opens LoginBuyActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setTitle(R.string.login_message_title);
        builder.setMessage(R.string.you_are_not_logged_in)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, LoginBuyActivity.class);
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Public, so other code can build the same launch intent. The item id extra is added only when
     * the view has a resource id name.
     */
    public Intent getKioskIntent() {
        Intent kioskIntent = ActivityUtility.createIntent(activityClass);
        kioskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        if (getItemId() != null) {
            kioskIntent.putExtra("extra_nav_drawer_item_id", getItemId());
        }

        return kioskIntent;
    }


}
