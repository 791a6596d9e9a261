/*
 * Exercises the settings screen under Robolectric with the local content server and a fixed push
 * token. Tests tap preferences by key, then check the stored values and the side effects of each
 * change. The static helpers are package-visible, and waitFor() is also used by the drawer and
 * push tests. waitFor() alternates running the main looper with short sleeps, so both background
 * work and posted callbacks get to finish. The tests cover the toggles with their scheduling,
 * tracking and push effects, moving stored issues to external storage with progress broadcasts,
 * signing out, the licences dialog and privacy page, and the version screen with its hidden debug
 * gesture.
 */
package com.velrotor.reader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.VersionActivity;
import com.velrotor.reader.fragments.dialogs.OpenSourceLicensesDialog;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The settings screen: its preferences and what each change does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ContentServer server;
    private SettingsActivity activity;

    @Before
    public void start() throws Exception {
        Fresh.statics();
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
        // Every test here runs with token-1, which the push toggle test expects the server to
        // receive.
        FirebaseInstanceId.setToken("token-1");
    }

    @After
    public void stop() {
        // Clears the token, so the next test does not inherit it.
        FirebaseInstanceId.setToken(null);
        server.stop();
    }

    static SharedPreferences prefs() {
        // Opens the reader_preferences file, so each test can read back what a tap stored.
        return Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 100 rounds of looper idling plus a 50 ms sleep, about 5 s, and stops as soon
        // as the condition holds. The final call decides the outcome, so a condition met in the
        // last round still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    static PreferenceFragment fragment(SettingsActivity activity) {
        // The preference screen is the fragment placed in R.id.container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the preference's row in the settings list. */
    static Preference click(SettingsActivity activity, String key) {
        // Walks the list adapter, whose items are the Preference objects, and clicks the matching
        // row by position.
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            if (key.equals(preference.getKey())) {
                list.performItemClick(null, i, i);
                // Idles the looper so the click's handlers run before the caller checks anything.
                ShadowLooper.idleMainLooper();
                return preference;
            }
        }
        // A key that is not in the list, such as a hidden preference, fails the test here.
        throw new AssertionError("not on the screen: " + key);
    }

    private int pendingJobs() {
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The number of jobs pending with the JobScheduler shows whether auto download scheduled
        // any work.
        return scheduler.getAllPendingJobs().size();
    }

    @Test
    public void settingsShowTheirPreferencesAndStoreEachChange() throws Exception {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = fragment(activity);
        assertNull("sign out is only shown to a signed-in user", fragment.findPreference("sign_out"));

        click(activity, "download_on_mobile_network");
        assertTrue(prefs().getBoolean("download_on_mobile_network", false));
        // Allowing downloads on the mobile network disables the preference for the mobile network
        // dialog.
        assertFalse(fragment.findPreference("see_mobile_network_dialog").isEnabled());

        click(activity, "com.velrotor.reader.use_auto_download");
        assertTrue(prefs().getBoolean("com.velrotor.reader.use_auto_download", false));
        // Turning auto download on schedules at least one job, and turning it off leaves none
        // pending.
        assertTrue(pendingJobs() > 0);
        click(activity, "com.velrotor.reader.use_auto_download");
        assertFalse(prefs().getBoolean("com.velrotor.reader.use_auto_download", true));
        assertEquals(0, pendingJobs());

        Preference autoDelete = click(activity, "auto_delete");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picks the third entry of the auto delete list, which is stored as the string 14 and
        // reflected in the summary.
        dialog.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("14", prefs().getString("auto_delete", null));
        assertEquals("After 14 days", autoDelete.getSummary());

        // One tracker is active by default, and switching analytics off removes it.
        assertEquals(1, TrackingUtilities.getInstance().getTrackers().size());
        click(activity, "com.velrotor.reader.google_analytics_enabled");
        assertFalse(prefs().getBoolean("com.velrotor.reader.google_analytics_enabled", true));
        assertTrue(TrackingUtilities.getInstance().getTrackers().isEmpty());

        // push off, then on again: the token is registered with the push server, then removed
        click(activity, "com.velrotor.reader.google_cloud_messaging_enabled");
        // Push starts on, so the first tap turns it off.
        assertFalse(prefs().getBoolean("com.velrotor.reader.google_cloud_messaging_enabled", true));
        click(activity, "com.velrotor.reader.google_cloud_messaging_enabled");
        assertTrue(((CheckBoxPreference) fragment.findPreference("com.velrotor.reader.google_cloud_messaging_enabled")).isChecked());
        // The second tap turns push back on; both the server's record for token-1 and the stored
        // registration id must then appear.
        waitFor(() -> server.pushRegistrations().containsKey("token-1") && "token-1".equals(CloudMessagingUtilities.getRegistrationId()));
        click(activity, "com.velrotor.reader.google_cloud_messaging_enabled");
        // The third tap turns push off again, and the server drops token-1.
        waitFor(() -> !server.pushRegistrations().containsKey("token-1"));
        assertNotNull(fragment.findPreference("open_source_licenses"));
    }

    @Test
    public void changingTheStorageLocationMovesTheStoredIssues() throws Exception {
        // stored on internal storage (the app's fallback while external storage was away), external now mounted
        ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Storage internal = Storage.getStorage();
        for (String page : new String[] {"page_1.jpg", "page_2.jpg"}) {
            // Each file's content is its own name, so the moved copy can be checked by reading it
            // back.
            internal.writeStream(new ByteArrayInputStream(page.getBytes()), "papers/velrotordaily/1001/" + page);
        }
        // A file in the internal files folder that must survive the move.
        File config = new File(Application.getAppContext().getFilesDir(), "app_config.json");
        final List<Long> progress = new ArrayList<>();
        // Records the moved count from each move broadcast and checks that each broadcast reports
        // a total of 2 files.
        LocalBroadcastManager.getInstance(Application.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getLongExtra("com.velrotor.areader.moved_files", 0));
                assertEquals(2, intent.getLongExtra("com.velrotor.areader.total_files", 0));
            }
        }, new IntentFilter("com.velrotor.reader.file.moved.action"));

        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, "storage_location");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> "EXTERNAL".equals(prefs().getString("storage_location", null)));

        File moved = Storage.getStorage().getFile("papers/velrotordaily/1001/page_2.jpg");
        // Storage now resolves issue paths under the external files folder.
        assertTrue(moved.getPath().startsWith(Application.getAppContext().getExternalFilesDir(null).getPath()));
        assertEquals("page_2.jpg", FileUtils.readFileToString(moved, "UTF-8"));
        // The internal papers folder is gone once its files have moved.
        assertFalse(new File(Application.getAppContext().getFilesDir(), "papers").exists());
        assertTrue("the app config stays", config.exists());
        // One broadcast per moved file, counting up to the total of 2.
        assertEquals(Arrays.asList(1L, 2L), progress);
    }

    @Test
    public void signOutClearsTheUser() {
        // Credentials and the logged-in flag are set before the screen is built, so the sign out
        // preference is present and its summary shows the account.
        User.saveCredentials("ann@example.com", "secret");
        User.setLoggedIn(true);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("ann@example.com", fragment(activity).findPreference("sign_out").getSummary());
        click(activity, "sign_out");
        assertFalse(User.isLoggedIn());
        assertFalse(User.hasCredentials());
        // Signing out also closes the settings screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licencesDialogAndPrivacyPageOpen() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, "open_source_licenses");
        // The licences dialog is found by its fragment tag and must be showing.
        DialogFragment licences = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_licenses");
        assertTrue(licences instanceof OpenSourceLicensesDialog && licences.getDialog().isShowing());

        click(activity, "privacy_policy");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is used to build the web screen, so its loaded URL and title can be
        // checked.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        assertEquals(server.baseUrl() + "/info?page=privacy", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Privacy policy", page.getSupportActionBar().getTitle());
    }

    @Test
    public void versionScreenShowsVersionAndIds() {
        // Expands the device id placeholder so the result can be compared with the id shown on the
        // version screen.
        String deviceId = URLHelper.expandUrl("{UDID}");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, "app_summary");
        Intent started = shadowOf(activity).getNextStartedActivity();
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, started).setup().get();
        assertEquals(activity.getPackageName(), ((TextView) version.findViewById(R.id.app_id)).getText().toString());
        assertTrue(((TextView) version.findViewById(R.id.version)).getText().toString().startsWith("Version " + Application.getVersionName()));
        assertEquals(deviceId, ((TextView) version.findViewById(R.id.device_id)).getText().toString());
        assertTrue(L.isEnabled());

        // the hidden gesture (up, up, down, down, left, right, left, right) shows the debug info
        View overlay = version.findViewById(R.id.internal_overlay);
        // Each pair is a swipe direction as x and y per step, where a negative value means left or
        // up.
        int[][] moves = {{0, -1}, {0, -1}, {0, 1}, {0, 1}, {-1, 0}, {1, 0}, {-1, 0}, {1, 0}};
        long time = 0;
        for (int[] move : moves) {
            // Each swipe presses at (500, 500), moves 100 px per step for three steps, and lifts
            // 300 px from the start within 40 ms; swipes start 1 s apart.
            float x = 500, y = 500;
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 3; step++) {
                overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x + move[0] * 100 * step, y + move[1] * 100 * step, 0));
            }
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x + move[0] * 300, y + move[1] * 300, 0));
            time += 1000;
        }
        // After the full sequence the hidden content becomes visible, with a page that includes
        // the push registration id.
        assertEquals(View.VISIBLE, version.findViewById(R.id.content).getVisibility());
        assertTrue(shadowOf((WebView) version.findViewById(R.id.webview)).getLastLoadData().data.contains("Push notification registration id"));
    }
}
