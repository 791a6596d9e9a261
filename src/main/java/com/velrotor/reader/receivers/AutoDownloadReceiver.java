/*
 * Schedules and runs automatic downloads of the newest provisional. Below Lollipop,
 * scheduleIfEnabled sets an alarm whose broadcast reaches onReceive. onReceive takes a wake lock
 * and a Wi-Fi lock, then checks on a background task for a usable network. It starts a download if
 * the first provisional is before its deadline and its catalog is missing or not fully downloaded.
 * Back on the main thread it starts DownloadService when a download began, reschedules itself (an
 * alarm below Lollipop, the job service otherwise) and releases both locks.
 */
package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.model.network.DownloadUtilKt;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AutoDownloadReceiver extends WakefulBroadcastReceiver {

    private static final String logTag = AutoDownloadReceiver.class.getSimpleName();

    /**
     * Candidate hours in ascending order. computeNextAlarmTime depends on that order and treats
     * hours[0] as the hour used for the next day.
     */
    public static final int[] hours = new int[]{0, 1, 2, 3, 4, 5, 6};

    /**
     * On Lollipop and later nothing is scheduled here, even when the preference is on.
     */
    public static void scheduleIfEnabled( Context context ) {

        if (ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.use_auto_download",
                Application.getAppResources().getBoolean(R.bool.auto_download_default_value))) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                // Alarms are only used below Lollipop
                scheduleAlarm(context, false);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Use the application context in the background task
        final Context appContext = context.getApplicationContext();

        L.debug(logTag, "onReceive with intent " + intent.toString());

        // Obtain power- and wifi locks
        final PowerManager.WakeLock wl = createWakeLock(context);
        // The one-hour timeout releases the wake lock on its own if onPostExecute never runs.
        wl.acquire(TimeUnit.HOURS.toMillis(1));

        final WifiManager.WifiLock wifiLock = createWifiLock(context);
        wifiLock.acquire();

        // Perform the work on a background thread
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean downloadStarted = false;

                // Wait for a WiFi connection if there is none
                boolean isNetworkConnected = NetworksUtilityKt.isNetworkConnected();
                int networkType = NetworksUtilityKt.getActiveNetworkType();

                // True when connected over Wi-Fi or Ethernet, or when Wi-Fi is reported connected
                // by a separate check.
                boolean wifiMaybeAvailable = (isNetworkConnected && (networkType == ConnectivityManager.TYPE_WIFI ||
                        networkType == ConnectivityManager.TYPE_ETHERNET)) || NetworksUtilityKt.isWifiConnected();

                if (!wifiMaybeAvailable) {
                    L.debug(logTag, "Waiting for WiFi.");

                    // First a short wait; if that fails, a second wait is made that holds a full
                    // wake lock.
                    boolean connection = NetworksUtilityKt.waitForWifi(5000);
                    if (!connection) {
                        L.debug(logTag, "No WiFi connection, trying with full wake lock!");

                        NetworksUtilityKt.waitForWifiWithWakeLock(appContext);
                    }

                }

                // Read again because the wait may have changed the active network.
                networkType = NetworksUtilityKt.getActiveNetworkType();

                // Stops when there is no network, or when the network is mobile and the
                // download_on_mobile_network preference is off. onPostExecute still reschedules in
                // that case.
                if (!NetworksUtilityKt.isNetworkConnected() || (networkType == ConnectivityManager.TYPE_MOBILE &&
                        !ReaderPreferenceUtilities.getBoolean("download_on_mobile_network"))) {
                    L.debug(logTag, "Not network for auto download, connection type = " + networkType);
                    return false;
                }

                try {
                    // Check if there are any available provisionals
                    List<Provisional> provisionals;
                    provisionals = Provisional.fetchAll();

                    if (provisionals.size() > 0) {
                        // get first element
                        Provisional lastProvisional = provisionals.get(0);

                        if (DownloadUtilKt.isBeforeDeadline(lastProvisional)) {
                            // is the last provisional already downloaded
                            Catalog catalog = DatabaseHelper.getInstance().getCatalog(lastProvisional.getCustomer(), lastProvisional.getCatalog());
                            // A null catalog means nothing of it is stored yet, so a download is
                            // started.
                            if (catalog == null || !catalog.isFullyDownloaded()) {
                                L.debug(logTag, "Starting auto download of provisional " + lastProvisional);
                                downloadStarted = DownloadUtilKt.startAutoDownload(lastProvisional);
                            }
                        }
                    }

                } catch (IOException e) {
                    L.error(logTag, e.getMessage(), e);
                }

                return downloadStarted;
            }

            @Override
            protected void onPostExecute(Boolean downloadStarted) {
                if (downloadStarted) {
                    // start service only if a download was started
                    Intent startServiceIntent = new Intent(Application.getAppContext(), DownloadService.class);
                    WakefulBroadcastReceiver.startWakefulService(appContext, startServiceIntent);
                }

                // Rescheduling happens whatever the result, so the cycle continues after failures.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // An alarm is used for pre-lollipop devices
                    scheduleAlarm(appContext, downloadStarted);
                } else {
                    // Schedule the download job
                    DownloadJobService.Companion.scheduleAutoDownloadJob(appContext);
                }

                // isHeld is checked because the wake lock may already have expired after its
                // one-hour timeout.
                if (wl != null && wl.isHeld())
                    wl.release();

                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();

            }
        }.execute();

    }


    /**
     * A partial wake lock keeps the CPU running while the screen may stay off.
     */
    public static PowerManager.WakeLock createWakeLock( Context context ) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
    }

    public static WifiManager.WifiLock createWifiLock( Context context ) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // API levels below 12 get the full Wi-Fi mode instead of the high-performance mode.
        return Build.VERSION.SDK_INT < 12 ? wm.createWifiLock(WifiManager.WIFI_MODE_FULL, logTag) :
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
    }

    private static void scheduleAlarm(Context context, boolean downloadStarted) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The PendingIntent equals any earlier one, so a new alarm replaces the previous one
        // instead of adding another.
        am.set(AlarmManager.RTC_WAKEUP, computeNextAlarmTime(context, downloadStarted), createAlarmIntent(context));
    }

    /**
     * Computes the time in the Europe/Copenhagen zone. If the hour is 2, selected is 3 and the
     * alarm is today at 03:M, where M is the stored minute. At hour 23 no candidate is larger, so
     * selected is 0 and the alarm becomes tomorrow at 00:M. If a download was started, the alarm
     * also moves to tomorrow at 00:M.
     */
    private static long computeNextAlarmTime(Context context, boolean downloadWasStarted) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        calendar.setTimeInMillis(System.currentTimeMillis());

        if (!Application.getAppResources().getBoolean(R.bool.auto_download_frenzy)) {

            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            // The first hour after the current one, or the first hour of the list if none is left today
            int selected = hours[0];

            for (int candidate : hours) {
                if (hour < candidate) {
                    selected = candidate;
                    break;
                }
            }

            // We have selected the hour, now we need the minute that is stored in settings
            int minute = ReaderPreferenceUtilities.getInt("com.velrotor.reader.AUTO_DOWNLOAD_MINUTES", -1);
            // The minute is drawn once from 0 to 29 and stored, so later alarms keep the same
            // minute.
            if (minute < 0) {
                minute = new Random().nextInt(30);
                ReaderPreferenceUtilities.putIntAsync("com.velrotor.reader.AUTO_DOWNLOAD_MINUTES", minute);
                L.debug(logTag, "Auto download minutes set to " + minute);
            }

            calendar.set(Calendar.HOUR_OF_DAY, selected);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);

            if (selected == hours[0] || downloadWasStarted) {
                // No hour left today or a download was started: schedule for the next day
                calendar.set(Calendar.HOUR_OF_DAY, hours[0]);
                calendar.set(Calendar.MINUTE, minute);
                calendar.add(Calendar.SECOND, (int) TimeUnit.DAYS.toSeconds(1));
            }
        } else {
            // FOR FRENZIED TESTING, set alarm at every 2 minutes
            calendar.add(Calendar.MINUTE, 2);
        }

        SimpleDateFormat formatter = new SimpleDateFormat(Application.getAppResources().getString(R.string.datetime), Locale.getDefault());

        L.debug(logTag, context.getString(R.string.log_debug_auto_download_alarm_time,
                formatter.format(calendar.getTime())));

        return calendar.getTimeInMillis();
    }

    /**
     * The fixed action and request code 0 make every call return an equal PendingIntent, which
     * lets cancelAlarm match the scheduled alarm.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AutoDownloadReceiver.class);

        intent.setAction("com.velrotor.reader.AUTO_DOWNLOAD");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createAlarmIntent(context));
    }

}
