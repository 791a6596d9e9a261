/*
 * Answers questions about the current connection from ConnectivityManager's active network. It can
 * also block until WiFi appears: waitForWifi polls isWifiConnected, and waitForWifiWithWakeLock
 * wraps that polling in a wake lock that turns the screen on. canDownloadOverCurrentNetwork
 * combines the checks with the user's mobile-download preference.
 */
@file:JvmName("NetworksUtilityKt")

package com.velrotor.reader.utilities.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import com.velrotor.reader.Application
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities
import com.velrotor.reader.activityhelper.ReaderPreferences
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose

private var logTag: String = "NetworksUtility"

public fun isNetworkConnected(): Boolean {
    val connectivityManager = Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.getActiveNetworkInfo()
    return networkInfo != null && networkInfo.isConnected()
}

public fun isNetworkUnavailable() = !isNetworkConnected()

public fun getActiveNetworkType(): Int {
    val connectivityManager = Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.getActiveNetworkInfo()
    // -1 stands for no connected network, so it never matches TYPE_WIFI.
    return if (networkInfo != null && networkInfo.isConnected()) {
        networkInfo.getType()
    } else -1
}

public fun isWifiConnected(): Boolean = getActiveNetworkType() == ConnectivityManager.TYPE_WIFI

/**
 * Checks up to ten times, sleeping sleepTime ms after each miss, and returns true only if WiFi is
 * seen while retries remain. With 2000 that is at most 20 s asleep. An interruption is logged and
 * polling continues.
 */
public fun waitForWifi(sleepTime: Int): Boolean {
    var retries = 10
    while (retries > 0 && !isWifiConnected()) {
        retries--
        try {
            Thread.sleep(sleepTime.toLong())
        } catch (e: InterruptedException) {
            e.logThrowable(logTag)
        }

    }
    return retries > 0
}

public fun waitForWifiWithWakeLock(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, logTag)
    var waitSuccess = true
    try {
        // Released in finally only if still held, so an exception from the wait does not leave the
        // device awake.
        wakeLock.acquire()
        waitSuccess = waitForWifi(2000)
        if (!waitSuccess) {
            logVerbose(logTag, "No WiFi connection!")
        }
    } finally {
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }
    return waitSuccess
}

public fun canDownloadOverCurrentNetwork(): Boolean {
    // && binds tighter than ||, so WiFi alone is enough. Otherwise any connection is accepted only
    // when DOWNLOAD_ON_MOBILE_NETWORK is set; the preference defaults to false.
    return isWifiConnected()
            || isNetworkConnected()
            && ReaderPreferenceUtilities.getBoolean(ReaderPreferences.DOWNLOAD_ON_MOBILE_NETWORK, false)
}
