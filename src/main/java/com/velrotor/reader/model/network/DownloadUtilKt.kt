/*
 * Helpers for automatic downloads of a Provisional. One authenticates the catalog and asks
 * DownloadManager to update it; the other checks whether the current time is still before a
 * cut-off on the published day.
 */
@file:JvmName("DownloadUtilKt")

package com.velrotor.reader.model.network

import com.velrotor.reader.Application
import com.velrotor.reader.model.content.Provisional
import com.velrotor.reader.utilities.parseToCalendar
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.logThrowable
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

/**
 * Returns false when authentication fails or the download does not start; an IOException is
 * logged and also yields false.
 */
fun startAutoDownload(provisional: Provisional): Boolean {
    try {
        val catalogInfo = Authenticate.authenticateCatalog(provisional)

        if (catalogInfo == null || catalogInfo.error != null) {
            // catalogInfo?.error logs null when authentication returned nothing.
            logInfo("DownloadUtil", "Could not start auto download: ${catalogInfo?.error}")
            return false
        }

        // isAudio is true in every app that is not an article app.
        val isAudio = !Application.isArticleApp()
        val startedDownload = DownloadManager().updateCatalog(provisional, catalogInfo, true, isAudio)
        if (!startedDownload) {
            logInfo("DownloadUtil", "Could not start auto download of provisional $provisional")
            return false
        }
    } catch (e: IOException) {
        e.logThrowable("DownloadUtil")
        return false
    }
    return true
}

fun Provisional.isBeforeDeadline(): Boolean {
    val publishedToCal = parseToCalendar(published)
    // Keeps the published date, sets the hour field to 20 and zeroes the smaller fields.
    publishedToCal.set(Calendar.HOUR, 20)
    publishedToCal.set(Calendar.MINUTE, 0)
    publishedToCal.set(Calendar.SECOND, 0)
    publishedToCal.set(Calendar.MILLISECOND, 0)
    // before compares instants, so the time zone given here does not change the result; it is true
    // only while now is earlier than that cut-off.
    return Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen")).before(publishedToCal)
}
