/*
 * Marks an RSS item as cached by creating an empty marker file at its read-status path, on
 * AsyncTask's background executor; isCached checks that file on the calling thread.
 */
@file:JvmName("RssStatusHelper")

package com.velrotor.reader.fragments.helper

import android.os.AsyncTask
import com.velrotor.reader.model.content.FullRSS
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.storage.Storage
import java.io.IOException

val TAG: String = "RssStatusHelper"

fun cacheRssItem(rssItem: FullRSS) {
    AsyncTask.execute(Runnable {
        val guid = rssItem.getGuid()
        // Items without a guid are never marked, and an existing marker skips file creation.
        if (guid.isNullOrEmpty() || isCached(rssItem)) {
            return@Runnable
        }
        try {
            Storage.getStorage().getFile(rssItem.getReadStatusPath()).createNewFile()
        } catch (e: IOException) {
            e.logThrowable(TAG)
        }

    })
}

fun isCached(rssItem: FullRSS): Boolean {
    return Storage.getStorage().getFile(rssItem.getReadStatusPath()).exists()
}
