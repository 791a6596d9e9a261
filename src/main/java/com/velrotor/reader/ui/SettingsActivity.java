/*
 * Shows the settings screen. It sets up the toolbar with an up arrow that acts like the back
 * button, and on first creation adds the settings fragment with a flag saying whether to open the
 * auto-delete option. signOut logs the user out and returns RESULT_OK to the caller before
 * closing.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.fragment.SettingsFragment;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.User;

/**
 * Activity hosting the settings fragment.
 */
public class SettingsActivity extends BaseActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = getToolbar();
        getSupportActionBar().setTitle(R.string.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's navigation icon goes through onBackPressed, so it gets the same slide-out
        // animation as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing fragment, and adding it again would put a second copy in
        // the container.
        if (savedInstanceState == null) {
            SettingsFragment settingFragment = new SettingsFragment();
            Bundle args = new Bundle();
            // savedInstanceState is always null inside this branch.
            args.putBoolean("extra_open_auto_delete", ActivityUtility.getBooleanExtra(getIntent(),  savedInstanceState,  "extra_open_auto_delete", false));
            settingFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, settingFragment).commit();
        }
    }

    /** Removes the signed-in user and leaves the settings. */
    public void signOut() {
        User.logout();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the closing screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
