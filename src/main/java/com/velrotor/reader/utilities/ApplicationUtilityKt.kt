/*
 * Opens another app by its package name or, when that package is not installed, opens a store page
 * for it. isPackageInstalled chooses the branch.
 */
@file:JvmName("ApplicationUtilityKt")

package com.velrotor.reader.utilities

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.network.URLHelper
import com.velrotor.reader.ui.WebActivity
import com.velrotor.reader.utilities.strings.Replace

fun openOrInstallApp(activity: Activity, applicationId: String) {
    if (isPackageInstalled(applicationId, activity)) {
        activity.startActivity(activity.packageManager.getLaunchIntentForPackage(applicationId))
    } else {
        // Replace swaps the URLHelper.APP_ID placeholder in this resource link for the package id
        // before the link is opened outside the app.
        val link = Application.getAppResources().getString(R.string.google_play_store_direct_link)
        val url = Replace.from(link).put(URLHelper.APP_ID, applicationId).format().toString()
        WebActivity.openExternal(activity, url)
    }
}

fun isPackageInstalled(packageName: String, context: Context): Boolean {
    return try {
        // The call is used only for its NameNotFoundException, which is thrown when the package is
        // absent; the returned info is discarded.
        context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
