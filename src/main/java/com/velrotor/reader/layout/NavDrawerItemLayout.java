/*
 * The base drawer row built from XML. It reads its settings from the NavDrawerArguments styled
 * attributes, shows an icon and a title, and on click either launches its activity or first
 * validates the user over the network. handleClick stores the calling activity, which launchItem,
 * handleValidation and the login dialog all use, so handleClick must run before any of them.
 * Subclasses override launchItem or showLoginDialog to change what a click does.
 */
package com.velrotor.reader.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;

public class NavDrawerItemLayout extends LinearLayout {

    private static final String TAG = NavDrawerItemLayout.class.getSimpleName();
    protected String itemId;
    protected String title;
    /**
     * Read in the constructor, with true as the default.
     */
    protected boolean rootActivity;
    protected BaseActivity activity;
    /**
     * Android delivers no result for a negative request code, so the default -1 behaves like a
     * plain startActivity.
     */
    protected int requestCode = -1;

    /**
     * The class of the activity to start, or <code>null</code>
     * if no activity should be launched
     */
    protected String activityClass;
    /**
     * Defaults to the opposite of validate.
     */
    protected boolean availableOffline;
    protected boolean validate;

    public NavDrawerItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setFocusable(true);
        // Attaches navdrawer_item to this layout, which provides the R.id.icon and R.id.title
        // views used by setIcon and setTitle.
        LayoutInflater.from(context).inflate(R.layout.navdrawer_item, this, true);

        try {
            // Uses the XML id name, so android:id="@+id/nav_rss" gives "nav_rss". A view with no
            // id fails the lookup, and itemId stays null.
            itemId = Application.getAppResources().getResourceEntryName(getId());
        } catch (Resources.NotFoundException ignore) {
            // Normal case
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);

        activityClass = a.getString(R.styleable.NavDrawerArguments_nav_drawer_item_class);
        rootActivity = a.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_root_activity, true);
        requestCode = a.getInt(R.styleable.NavDrawerArguments_nav_drawer_item_request_code, -1);
        validate = a.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_validate, false);
        // The default depends on validate, read on the line above, so items that need validation
        // are offline-unavailable unless the attribute says otherwise.
        availableOffline = a.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_available_offline, !validate);

        int iconId = a.getResourceId(R.styleable.NavDrawerArguments_nav_drawer_item_icon, 0);
        // Null when the attribute is absent.
        title = (String) a.getText(R.styleable.NavDrawerArguments_nav_drawer_item_title);
        setIcon(iconId);
        setTitle(title);
        // Called after the last attribute read, because the TypedArray cannot be used once
        // recycled.
        a.recycle();
    }

    public void setItemId(String itemId){
        this.itemId = itemId;
    }

    public String getItemId(){
        return itemId;
    }

    /**
     * A zero or negative id hides the icon.
     */
    public void setIcon(int icon) {
        ImageView vImg = (ImageView) findViewById(R.id.icon);
        vImg.setVisibility(icon > 0 ? VISIBLE : GONE);
        if (icon > 0) {
            vImg.setImageResource(icon);
        }
    }

    public boolean isRootActivity() {
        return rootActivity;
    }

    public boolean isAvailableOffline() {
        return availableOffline;
    }

    /**
     * Stores the activity that launchItem, handleValidation and showLoginDialog all use.
     */
    public void handleClick(BaseActivity activity) {
        // Validate the user first if required, otherwise launch the item
        this.activity = activity;
        if (validate) {
            // With no network, only a toast is shown. Nothing is launched and no progress is
            // shown.
            if (NetworksUtilityKt.isNetworkConnected()) {
                // handleValidation hides this again.
                activity.setProgressVisible(true);
                validateUser();
            } else {
                Toast.makeText(this.activity, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        } else {
            launchItem();
        }
    }

    protected void launchItem() {
        // A null or empty class name launches nothing.
        if (activityClass != null && activityClass.length() > 0) {
            Intent intent = ActivityUtility.createIntent(activityClass);

            // Root items replace the current task.
            if (isRootActivity()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            }

            if (intent != null) {
                if (getItemId() != null) {
                    intent.putExtra("extra_nav_drawer_item_id", getItemId());
                }
                // requestCode comes from the layout attribute, and the default -1 asks for no
                // result.
                activity.startActivityForResult(intent, requestCode);
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    protected void validateUser() {
        // Validation runs on the thread-pool executor, and its callback goes to handleValidation.
        new ValidateUser(User.getEmail(), User.getPassword(), User.getSubscription(), User.getToken(), new ValidateUser.ValidateUserResponse() {
            @Override
            public void onValidationResult(ValidationResponse response) {
                handleValidation(response);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void handleValidation(ValidationResponse response) {
        // A valid user launches the item, a NONE status asks the user to log in, and any other
        // status shows the server's message.
        if (response.isValid()) {
            launchItem();
        } else if (response.getStatus() == ValidationResponse.ValidationStatus.NONE) {
            showLoginDialog();
        } else {
            Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The progress indicator shown by handleClick is hidden in all three cases.
        activity.setProgressVisible(false);
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which opens LoginBuyActivity.
     */
    protected void showLoginDialog() {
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

    public void setTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(title);
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public void setActivityClass(String activityClass) {
        this.activityClass = activityClass;
    }

}
