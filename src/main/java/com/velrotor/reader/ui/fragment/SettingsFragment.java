/*
 * Builds the app's settings screen from an XML resource backed by the private "reader_preferences"
 * file, then removes or fills in categories and items based on boolean resources, whether a mobile
 * network is present, login state and the storage locations found. onCreate runs the setup methods
 * in a fixed order and registers the fragment as a shared-preference listener and a media mount
 * receiver; onDestroy releases both. Stored value changes arrive in onSharedPreferenceChanged,
 * which refreshes list summaries and starts or stops cloud messaging, auto download and auto
 * delete work. A storage location change is handled by StorageChangedListener, which moves the
 * files on a background task and writes the new location only after the move succeeds.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.VersionActivity;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.OpenSourceLicensesDialog;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.RenameAndMoveFiles;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AutoDeleteListPreference;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The preferences and resources fields are set in onCreate before any setup method runs, and every
 * setup method, listener and receiver below reads them.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Used both as the debug log tag and as the wake lock tag when files are moved.
     */
    private final static String logTag = SettingsFragment.class.getSimpleName();

    /**
     * Points at the same "reader_preferences" file that the preference manager is told to use, so
     * the values written here with an editor and the values the widgets persist end up in one
     * place.
     */
    private SharedPreferences     preferences;
    private Resources             resources;

    /**
     * Kept in a field so onDestroy can unregister the same instance from the same application
     * context.
     */
    private ExternalStorageBroadcastReceiver storageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Source of the summary and label strings used by the storage methods and
        // StorageChangedListener.
        resources = Application.getAppResources();

        PreferenceManager preferenceManager = getPreferenceManager();
        // This must run before addPreferencesFromResource. Otherwise the XML-defined preferences
        // would read and persist to the default file, and the listener registered on
        // "reader_preferences" would never see their changes.
        preferenceManager.setSharedPreferencesName("reader_preferences");

        preferences = getActivity().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // Registered before the setup methods run, so any value they persist while initialising
        // widgets, for example through setChecked, also reaches onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // The order matters where methods share a group. setupSignOut and setupPrivacyPolicy both
        // remove items from the "com.velrotor.reader.app" group, and setupStorageLocation needs
        // the storage preference still present.
        setupNetworkPreferences();
        setupAutoDownloadPreference();
        setupStorageLocation();
        setupAutoDelete();
        setupTracking();
        setupCloudMessaging();
        setupSignOut();
        setupOpenSourceLicenses();
        setupPrivacyPolicy();
        setupAppSummary();

        // Listen for external storage changes.
        IntentFilter mediaEvents = new IntentFilter();
        // Only mount and unmount events are watched; either one makes the receiver rebuild the
        // storage location list.
        mediaEvents.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaEvents.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI as their data. An IntentFilter with no data scheme
        // does not match intents that carry data, so this line is required for the filter to match
        // at all.
        mediaEvents.addDataScheme("file");
        storageReceiver = new ExternalStorageBroadcastReceiver();
        // Registered on the application context rather than the activity, so onDestroy must
        // unregister it from that same context.
        Application.getAppContext().registerReceiver(storageReceiver, mediaEvents);

        // The fragment must be created with an arguments Bundle, because getArguments() is
        // dereferenced without a check.
        boolean openDialog = getArguments().getBoolean("extra_open_auto_delete", false);
        if (openDialog) {
            // Depends on "auto_delete" still being in the hierarchy and declared as an
            // AutoDeleteListPreference. setupAutoDelete only keeps it when
            // R.bool.auto_delete_enable is true.
            AutoDeleteListPreference autoDeleteDialog = (AutoDeleteListPreference) findPreference("auto_delete");
            autoDeleteDialog.showAutoDeleteDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors the two registrations in onCreate; both must be undone or the fragment stays
        // referenced after it is destroyed.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        Application.getAppContext().unregisterReceiver(storageReceiver);
        super.onDestroy();
    }

    /**
     * Called for every write to "reader_preferences", whether it comes from these widgets, from
     * the editors in this class, or from ReaderPreferenceUtilities if that writes to the same
     * file.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Always update list summary if preference is a list preference to
        // ensure that the latest value is shown
        Preference preference = findPreference(key);
        // findPreference returns null for keys that have no widget on this screen or that were
        // removed during setup. instanceof is false for null, so only list items that are present
        // get their summary refreshed.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            updateListSummary(listPreference);
        }

        if (key.equals("com.velrotor.reader.google_cloud_messaging_enabled"))
        {
            // Reads the value with the same resource default the rest of the app is expected to
            // use, so an unset key behaves like the configured default.
            final boolean enabled = preferences.getBoolean(key, Application.getAppResources().getBoolean(R.bool.google_cloud_messaging_default_value));
            if (enabled)
            {
                CloudMessagingUtilities.register();
            }
            else
            {
                CloudMessagingUtilities.unregister();
            }
        }
        else if (key.equals("com.velrotor.reader.use_auto_download"))
        {
            boolean enabled = preferences.getBoolean(key, false);
            Activity activity = getActivity();
            if (activity != null) {
                // API 21 and newer use DownloadJobService, while older devices use
                // AutoDownloadReceiver alarms. Enabling and disabling must use the same mechanism,
                // so the branch keys only on the SDK level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // If we are running on device running Android 5.0 or newer we will use job scheduler
                    if (enabled) {
                        DownloadJobService.Companion.scheduleAutoDownloadJob(activity);
                    } else {
                        DownloadJobService.Companion.cancelAutoDownloadJob(activity);
                    }
                } else {
                    // On older devices we will use alarm manager
                    if (enabled) {
                        AutoDownloadReceiver.scheduleIfEnabled(activity);
                    } else {
                        AutoDownloadReceiver.cancelAlarm(activity);
                    }
                }
            }
        } else if (key.equals("auto_delete")) {
            // If user choose "Never delete", immediately mark all full catalogs as unavailable
            String value = preferences.getString("auto_delete", Application.getAppResources().getString(R.string.auto_delete_default_value));
            // When the stored value is "0", every available full catalog is marked unavailable on
            // a background thread. For any other value, AutoDelete runs on a new thread, but only
            // if the feature is enabled in resources.
            if (value.equals("0")) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Holds the AutoDelete class lock, so this pass cannot interleave with any
                        // other code that synchronizes on the same class object.
                        synchronized (AutoDelete.class) {
                            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

                            // Get full catalogs
                            String partialWhere = "partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";
                            // The query result is copied into a new list before it is iterated and
                            // rows are updated.
                            List<Catalog> fullCatalogs = new ArrayList<>(databaseHelper.getCatalogs(null, null, partialWhere));

                            // Delete full catalogs
                            for (Catalog c : fullCatalogs) {
                                // Catalogs that are already unavailable are skipped, so only rows
                                // that actually change are written through updateStar.
                                if (c.isAvailable()) {
                                    c.setAvailable(false);
                                    databaseHelper.updateStar(c);
                                }
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (getResources().getBoolean(R.bool.auto_delete_enable)) {
                new Thread(new AutoDelete()).start();
            }
        }
    }

    /**
     * Shows the human-readable entry for the current value as the summary. The argument must be a
     * ListPreference or null, because it is cast unconditionally. If the value matches no entry,
     * getEntry gives null and the summary is cleared.
     */
    public void updateListSummary(Preference preference)
    {
        if (preference != null)
        {
            ListPreference listPreference = (ListPreference) preference;
            CharSequence entry = listPreference.getEntry();
            preference.setSummary(entry);
        }
    }

    /**
     * Adds OnPreferenceChangeListeners to the mobile network preferences, or removes the network category if the device has no mobile network.
     */
    private void setupNetworkPreferences()
    {
        // The mobile options are shown only when the network info for type 0 exists and has a
        // known state; otherwise the whole network category is removed.
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getNetworkInfo(0);
        if (networkinfo != null && networkinfo.getState() != NetworkInfo.State.UNKNOWN)
        {
            CheckBoxPreference downloadOnMobilePreference = (CheckBoxPreference) findPreference("download_on_mobile_network");

            // The initial checkbox state comes from the stored value, which defaults to false when
            // it has never been set.
            boolean connectedToMobile = preferences.getBoolean("download_on_mobile_network", false);
            downloadOnMobilePreference.setChecked(connectedToMobile);
            downloadOnMobilePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    boolean checked = (Boolean) newValue;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("download_on_mobile_network", checked);
                    editor.apply();

                    CheckBoxPreference chkPref = (CheckBoxPreference) preference;
                    chkPref.setChecked(checked);

                    // Keeps the dependent dialog checkbox in step with the new value right away.
                    updateMobileDialogPreference(checked);

                    // Returning false stops the framework from applying newValue itself; the
                    // handler has already stored the value and set the checkbox by hand.
                    return false;
                }
            });

            final CheckBoxPreference seeDialogPreference = (CheckBoxPreference) findPreference("see_mobile_network_dialog");
            // Brings the dependent checkbox into the right enabled and checked state when the
            // screen first opens, before any user change.
            updateMobileDialogPreference(connectedToMobile);
            seeDialogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("see_mobile_network_dialog", (Boolean) newValue);
                    editor.apply();

                    CheckBoxPreference chkPref = (CheckBoxPreference) preference;
                    chkPref.setChecked((Boolean) newValue);

                    // Like the mobile download handler, it stores and applies the value itself and
                    // then declines the framework's own update.
                    return false;
                }
            });
        }
        else
        {
            // Without a mobile network there is no point in showing these preferences.
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
            PreferenceCategory networkPreferences = (PreferenceCategory) findPreference("network_category");
            // Removes the entire category, so the two checkboxes and their listeners are never
            // reached on such devices.
            preferenceScreen.removePreference(networkPreferences);
        }
    }

    private void updateMobileDialogPreference(boolean downloadOnMobile)
    {
        // Example: when mobile downloads are turned on, the dialog option is greyed out and
        // unchecked; when they are turned off, it becomes editable again and shows the stored
        // value, which defaults to true.
        final CheckBoxPreference seeDialogPreference = (CheckBoxPreference) findPreference("see_mobile_network_dialog");
        if (downloadOnMobile) {
            seeDialogPreference.setEnabled(false);
            seeDialogPreference.setChecked(false);
        } else {
            seeDialogPreference.setEnabled(true);
            seeDialogPreference.setChecked(preferences.getBoolean("see_mobile_network_dialog", true));
        }
    }

    private void setupAutoDownloadPreference()
    {
        PreferenceCategory autoDownloadPreferences = (PreferenceCategory) findPreference("use_auto_download_category");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");

        // Either item may be missing from the XML, and in that case the method leaves the screen
        // unchanged.
        if (autoDownloadPreferences == null || preferenceScreen == null)
        {
            return;
        }

        // Resource flag that decides whether auto download appears at all. When it is false, the
        // whole category is removed.
        boolean useAutoDownload = Application.getAppResources().getBoolean(R.bool.auto_download_enable);
        if (!useAutoDownload)
        {
            preferenceScreen.removePreference(autoDownloadPreferences);
        }
        else
        {
            CheckBoxPreference autoDownloadPreference = (CheckBoxPreference) findPreference("com.velrotor.reader.use_auto_download");
            boolean defaultValue = Application.getAppResources().getBoolean(R.bool.auto_download_default_value);
            String autoDownloadSummary = ResourcesUtilities.getString(R.string.use_auto_download_summary);
            autoDownloadPreference.setSummary(autoDownloadSummary);
            // The checkbox shows the stored value, falling back to the resource default when
            // nothing has been stored.
            autoDownloadPreference.setChecked(preferences.getBoolean("com.velrotor.reader.use_auto_download", defaultValue));
        }
    }

    /**
     * Updates the storage location preference by probing the storage API and listing the available storage locations. Results are added to
     * the preference object.
     */
    private void setupStorageLocation()
    {
        // Null when the XML has no such item. Mount events and successful moves call this method
        // again, so it must rebuild the list from scratch each time.
        ListPreference storageLocation = (ListPreference) findPreference("storage_location");
        if (storageLocation != null)
        {
            storageLocation.setOnPreferenceChangeListener(new StorageChangedListener());
            // Index 1 of the returned directories is treated as the SD card and index 0 as the
            // primary location. Each one is checked for length, null and existence before use.
            File[] storageLocations = Storage.getStorage().getExternalDirs();

            List<CharSequence> entries = new ArrayList<>();
            List<CharSequence> values = new ArrayList<>();

            // If a SD card is present, list it as the first storage location...
            if (storageLocations.length > 1 && storageLocations[1] != null && storageLocations[1].exists()
                    && isStorageMounted(storageLocations[1]))
            {
                // The SD card entry is added first so it appears at the top of the list. Its mount
                // state is checked per path through isStorageMounted.
                final StatFs sdcardStats = new StatFs(storageLocations[1].getAbsolutePath());
                // The free byte count goes to formatStorageLabel, which adds a second line only
                // when the value is zero or more.
                final long availableBytes = Storage.getAvailableBytes(sdcardStats);
                String sdcard = Application.getAppResources().getString(R.string.sd_card_storage);
                entries.add(formatStorageLabel(sdcard, availableBytes));
                values.add("SD_CARD");
            }
            // The primary location also requires the global external storage state to be
            // MEDIA_MOUNTED.
            if (storageLocations.length > 0 && storageLocations[0] != null && storageLocations[0].exists()
                    && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                final StatFs sdcardStats = new StatFs(storageLocations[0].getAbsolutePath());
                final long availableBytes = Storage.getAvailableBytes(sdcardStats);
                String external = Application.getAppResources().getString(R.string.internal_storage);
                entries.add(formatStorageLabel(external, availableBytes));
                values.add("EXTERNAL");
            }

            // Entries and values are filled at the same indexes, so each label lines up with its
            // key. Only SpannableString objects may be added to entries, because the array is
            // typed that way.
            storageLocation.setEntries(entries.toArray(new SpannableString[0]));
            storageLocation.setEntryValues(values.toArray(new CharSequence[0]));

            // Runs after the entries exist, so the value it selects can be matched against the
            // list that was just built. If neither location was found, values is empty and the
            // fallback stores INTERNAL.
            selectStorageLocation(storageLocation, values);

            // Disable storage location option if there are active downloads
            storageLocation.setEnabled(!new DownloadManager().hasActiveDownloads());
        }
    }

    /**
     * Make sure that the chosen location is still available, preselect the best alternative if not, and setup the preference summary.
     */
    private void selectStorageLocation(final ListPreference storageLocation, final List<CharSequence> values)
    {
        // Example: with "SD_CARD" stored but no card found and primary storage present, the method
        // stores "EXTERNAL" and shows it. With neither present, it stores "INTERNAL". A stored
        // "EXTERNAL" is kept only if that location was found; every other case stores "INTERNAL".
        final String defaultStorageLocation = "EXTERNAL";

        // Reads through ReaderPreferenceUtilities with "EXTERNAL" as the default when no location
        // is stored.
        String currentStorageLocation = ReaderPreferenceUtilities.getStringOrDefault("storage_location", defaultStorageLocation);
        if ("SD_CARD".equals(currentStorageLocation))
        {
            if (values.contains(currentStorageLocation))
            {
                storageLocation.setValue("SD_CARD");
                storageLocation.setSummary(resources.getString(R.string.sd_card_storage));
            }
            else if (values.contains("EXTERNAL"))
            {
                // The fallback is written back, so later reads of "storage_location" elsewhere see
                // the same location this screen shows.
                ReaderPreferenceUtilities.putString("storage_location", "EXTERNAL");
                storageLocation.setValue("EXTERNAL");
                storageLocation.setSummary(resources.getString(R.string.internal_storage));
            }
            else
            {
                // Fall back to internal storage
                ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
                storageLocation.setValue("INTERNAL");
                storageLocation.setSummary(resources.getString(R.string.internal_storage));
            }
        }
        else if ("EXTERNAL".equals(currentStorageLocation) && values.contains("EXTERNAL"))
        {
            storageLocation.setValue("EXTERNAL");
            storageLocation.setSummary(resources.getString(R.string.internal_storage));
        }
        else
        {
            // Fall back to internal storage
            ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
            storageLocation.setValue("INTERNAL");
            storageLocation.setSummary(resources.getString(R.string.internal_storage));
        }
    }

    /**
     * Environment.getStorageState(File) only exists from API 19. On older versions the path is
     * assumed mounted, and the existence check done by the caller is the only test.
     */
    private boolean isStorageMounted(File storage)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return true;
        }
        return Environment.getStorageState(storage).equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Format the item in the list of storage locations.
     */
    private SpannableString formatStorageLabel(String storageLocationName, final long remainingSpace)
    {
        // Example: 2,684,354,560 bytes divided by 1,073,741,824 gives 2.5, so the label becomes
        // the name, a newline, then "2.5 GB" followed by the localized "free" string. The span
        // range starts at the name's length, so the newline and the whole second line are drawn at
        // 80% size in gray.
        SpannableString label;
        if (remainingSpace >= 0)
        {
            final double gb = 1024d * 1024d * 1024d;
            DecimalFormat df = new DecimalFormat();
            // With both the minimum and maximum fraction digits set to 1, the number always shows
            // exactly one decimal, for example 3.0 rather than 3. The grouping separators follow
            // the default locale.
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(1);
            String secondLine = "\n" + df.format(remainingSpace / gb) + " GB " + resources.getString(R.string.free);
            label = new SpannableString(storageLocationName + secondLine);
            label.setSpan(new RelativeSizeSpan(0.8f), storageLocationName.length(), label.length(), 0);
            label.setSpan(new ForegroundColorSpan(Color.GRAY), storageLocationName.length(), label.length(), 0);
        }
        else
        {
            // A negative byte count means no free-space line; the label is just the location name.
            label = new SpannableString(storageLocationName);
        }

        return label;
    }

    /**
     * Removes the auto delete list from the storage group when the resource flag disables it.
     * onCreate may then receive a null from findPreference for "auto_delete" if it is asked to
     * open that dialog.
     */
    private void setupAutoDelete()
    {
        ListPreference autoDelete = (ListPreference) findPreference("auto_delete");
        PreferenceGroup storageGroup = (PreferenceGroup) findPreference("storage_group");
        if (autoDelete != null && storageGroup != null)
        {
            if (!Application.getAppResources().getBoolean(R.bool.auto_delete_enable))
            {
                storageGroup.removePreference(autoDelete);
            }
        }
    }

    private void setupCloudMessaging()
    {
        // The category is removed when either hide_google_cloud_messaging_option is true or
        // use_cloud_messaging is false; otherwise only its summary is set.
        PreferenceCategory cloudMessagingCategory = (PreferenceCategory) findPreference("com.velrotor.reader.google_push_messaging");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");

        if (cloudMessagingCategory == null || preferenceScreen == null)
        {
            return;
        }

        boolean hideOption = Application.getAppResources().getBoolean(R.bool.hide_google_cloud_messaging_option);
        boolean hideAllOptions = Application.getAppResources().getBoolean(R.bool.use_cloud_messaging) == false;

        if (hideOption || hideAllOptions)
        {
            preferenceScreen.removePreference(cloudMessagingCategory);
        }
        else
        {
            CheckBoxPreference cloudMessagePreference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_cloud_messaging_enabled");
            // getText rather than getString, so any styling in the summary resource is kept.
            CharSequence messagingSummary = ResourcesUtilities.getText(R.string.google_push_messaging_summary);
            cloudMessagePreference.setSummary(messagingSummary);
        }
    }

    private void setupTracking()
    {
        PreferenceCategory trackingCategory = (PreferenceCategory) findPreference("tracking_category");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");

        if (trackingCategory == null || preferenceScreen == null)
        {
            return;
        }

        boolean hideOption = Application.getAppResources().getBoolean(R.bool.hide_tracking_option);
        if (hideOption)
        {
            preferenceScreen.removePreference(trackingCategory);
        }
        else
        {
            CheckBoxPreference trackingPreference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_analytics_enabled");
            // Unlike the network listeners, this one returns true, so the framework also applies
            // and persists the value after the editor write. Turning tracking off clears the
            // existing trackers right away.
            trackingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("com.velrotor.reader.google_analytics_enabled", (Boolean) newValue);
                    editor.apply();

                    if (!(Boolean) newValue)
                    {
                        TrackingUtilities.getInstance().clearTrackers();
                    }

                    return true;
                }
            });
        }
    }

    private void setupOpenSourceLicenses()
    {
        // Any dialog already shown under the same tag is removed in the same transaction, so
        // repeated taps never stack two copies. The back stack entry lets Back close it, and
        // show(ft, tag) commits the transaction.
        bindClickListener("open_source_licenses", new Preference.OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog_licenses");
                if (prev != null)
                {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                OpenSourceLicensesDialog dialog = new OpenSourceLicensesDialog();
                dialog.show(ft, "dialog_licenses");
                return false;
            }
        });

    }

    private void setupPrivacyPolicy()
    {
        // When the URL resource is empty the item is removed. The bindClickListener call below
        // then finds nothing and does nothing.
        String url = Application.getAppResources().getString(R.string.privacy_policy_url);
        if (TextUtils.isEmpty(url))
        {
            PreferenceGroup appGroup = (PreferenceGroup) findPreference("com.velrotor.reader.app");
            Preference privacyPolicy = findPreference("privacy_policy");
            if (privacyPolicy != null && appGroup != null)
            {
                appGroup.removePreference(privacyPolicy);
            }
        }

        bindClickListener("privacy_policy", new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The URL and title are read again at click time, from the same resources checked
                // above.
                WebActivity.startWebActivity(getActivity(), Application.getAppResources().getString(R.string.privacy_policy_url), null,
                        Application.getAppResources().getString(R.string.privacy_policy_title), true, true);
                return true;
            }
        });
    }

    private void setupAppSummary()
    {
        // The click listener is bound only when the item exists. Returning false from the click
        // leaves the click unconsumed for any default handling.
        Preference appSummary = findPreference("app_summary");
        if (appSummary != null)
        {
            bindClickListener("app_summary", new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass(preference.getContext(), VersionActivity.class);
                    startActivity(intent);
                    L.enabled = true;
                    return false;
                }
            });
        }
    }

    private void setupSignOut()
    {
        // Logged-out users lose the sign-out item. Logged-in users see the first non-null value of
        // name, email and identifier, in that order; if all three are null, the summary is empty.
        Preference signout = findPreference("sign_out");
        if (signout != null)
        {
            if (!User.isLoggedIn())
            {
                PreferenceCategory appCategory = (PreferenceCategory) findPreference("com.velrotor.reader.app");
                if (appCategory != null)
                {
                    appCategory.removePreference(signout);
                }
            }
            else
            {
                // Show the first available user identifier as summary.
                String userIdentifier = "";
                if (User.getName() != null)
                {
                    userIdentifier = User.getName();
                }
                else if (User.getEmail() != null)
                {
                    userIdentifier = User.getEmail();
                }
                else if (User.getIdentifier() != null)
                {
                    userIdentifier = User.getIdentifier();
                }

                signout.setSummary(userIdentifier);

                bindClickListener("sign_out", new SignOutOnPreferenceClickListener());
            }
        }
    }

    /**
     * Utility function to find a preference, and bind a OnPreferenceClickListener if found.
     */
    private void bindClickListener(final String key, final Preference.OnPreferenceClickListener listener)
    {
        // Keys that are missing or were removed earlier are skipped silently, which lets setup
        // methods bind listeners without checking first.
        Preference preference = findPreference(key);
        if (preference != null)
        {
            preference.setOnPreferenceClickListener(listener);
        }
    }

    /**
     * Sign-out is handed to the hosting activity only when it is a SettingsActivity; under any
     * other host the click does nothing. It always returns true.
     */
    private class SignOutOnPreferenceClickListener implements Preference.OnPreferenceClickListener
    {

        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            Activity activity = getActivity();
            if (activity != null && activity instanceof SettingsActivity)
            {
                SettingsActivity settingsActivity = (SettingsActivity) activity;
                settingsActivity.signOut();
            }
            return true;
        }

    }

    /**
     * Listens to changes to mounted and unmounted external storage.
     */
    public class ExternalStorageBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context itsContext, Intent itsIntent)
        {
            L.debug(logTag,"ExternalStorageBroadcastReceiver got action " + itsIntent.getAction());
            setupStorageLocation();
        }
    }

    /**
     * Moves the publications to the chosen storage location and updates the preference when the move succeeded.
     */
    private class StorageChangedListener implements Preference.OnPreferenceChangeListener
    {

        /**
         * Compares against the stored value and stops if it is unchanged. Otherwise it shows a
         * progress dialog, keeps the device awake, and moves everything from the old storage root
         * to the new one in the background.
         */
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newStorageLocation)
        {
            final String oldValue = preferences.getString("storage_location", "EXTERNAL");
            if (newStorageLocation.equals(oldValue))
            {
                return false;
            }

            if (newStorageLocation.equals(oldValue))
            {
                return false;
            }

            final Activity activity = getActivity();

            // Without an attached activity no dialog or wake lock can be created, so the change is
            // dropped.
            if (activity == null)
            {
                return false;
            }

            // Not cancelable, because the move cannot be interrupted from the UI. The maximum is
            // only known once the first progress broadcast arrives.
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(Application.getAppResources().getString(R.string.moving_publications_message));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            progressDialog.show();

            final BroadcastReceiver movedReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getAction().equals("com.velrotor.reader.file.moved.action"))
                    {
                        // The counts are sent as longs and cast to int, and a missing extra gives
                        // 0. Example: 40 moved out of 120 sets max 120 and progress 40.
                        int movedFiles = (int)intent.getLongExtra("com.velrotor.areader.moved_files", 0);
                        int totalFiles = (int)intent.getLongExtra("com.velrotor.areader.total_files", 0);

                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.setMax(totalFiles);
                            progressDialog.setProgress(movedFiles);
                        }
                    }
                }
            };
            // Registered before the task starts so no early progress broadcast is missed, and
            // unregistered in onPostExecute whatever the result.
            LocalBroadcastManager.getInstance(activity).registerReceiver(movedReceiver, new IntentFilter("com.velrotor.reader.file.moved.action"));

            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock with a 60-minute timeout keeps the CPU running during long
            // moves. If the task never releases it, the lock still ends on its own.
            final PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            wakelock.acquire(TimeUnit.MINUTES.toMillis(60));
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            new AsyncTask<Void, Void, Boolean>()
            {
                String errorMessage = null;

                @Override
                protected Boolean doInBackground(Void... params)
                {

                    // Storage objects are built from the old and new location names, and
                    // getFile(null) gives each root directory. If either root is null, the task
                    // returns false with no error message, which leads to the toast path.
                    final Storage oldStorage = Storage.createStorage(oldValue);
                    File oldRoot = oldStorage.getFile(null);

                    final Storage newStorage = Storage.createStorage((String) newStorageLocation);
                    File newRoot = newStorage.getFile(null);

                    boolean changedStorageLocation = false;
                    if (oldRoot != null && newRoot != null)
                    {
                        try {
                            // An IOException message is shown in an alert dialog. If that message
                            // is null, the generic error toast is shown instead.
                            new RenameAndMoveFiles().moveFiles(oldRoot, newRoot);
                        } catch (IOException e) {
                            errorMessage = e.getMessage();
                            return false;
                        }
                        changedStorageLocation = true;
                    }
                    return changedStorageLocation;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    // onPostExecute runs on the main thread, so the dialog, the preference and the
                    // window flags can be changed safely here.
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(movedReceiver);

                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }

                    if (result)
                    {
                        // The new location is stored only after a successful move, and the list is
                        // rebuilt at the end so labels, free space and the selected value are
                        // current.
                        ReaderPreferenceUtilities.putString("storage_location", (String) newStorageLocation);
                        if ("SD_CARD".equals(newStorageLocation))
                        {
                            ((ListPreference) preference).setValue("SD_CARD");
                            preference.setSummary(resources.getString(R.string.sd_card_storage));
                        }
                        else if ("EXTERNAL".equals(newStorageLocation))
                        {
                            ((ListPreference) preference).setValue("EXTERNAL");
                            preference.setSummary(resources.getString(R.string.external_storage));
                        }
                        else
                        {
                            ((ListPreference) preference).setValue("INTERNAL");
                            preference.setSummary(resources.getString(R.string.internal_storage));
                        }
                        setupStorageLocation();
                    }
                    else
                    {
                        if (activity != null)
                        {
                            if (this.errorMessage != null)
                            {
                                new AlertDialog.Builder(activity).setMessage(errorMessage).setTitle(R.string.error)
                                        .setNeutralButton(R.string.ok, null).setCancelable(true).show();

                            }
                            else
                            {
                                String errorMoving = ResourcesUtilities.getString(R.string.error_moving_files);
                                Toast.makeText(activity, errorMoving, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // Allow for auto lock screen again.
                    if (wakelock.isHeld())
                    {
                        wakelock.release();
                    }
                    // Clears the keep-screen-on flag added before the task started. This runs
                    // after both success and failure.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

            // Always return false so the preference itself isn't changed until the background move actually succeeded.
            return false;
        }
    }
}
