/*
 * Fetches the medium-size images of article lists while a partial wake lock and a Wi-Fi lock keep
 * the device and radio awake. It runs either as an AsyncTask through doInBackground or through a
 * direct call to downloadArticleImages, which walks each list in comparator order. acquireLocks
 * fills the two lock fields, and releaseLocks, run from the finally block, releases and clears
 * them.
 */
package com.velrotor.reader.model.network

import android.content.Context
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.PowerManager
import com.velrotor.reader.Application
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Image
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

class DownloadArticleImagesTask : AsyncTask<Any, Any, Any>() {
    private var wifiLock: WifiManager.WifiLock? = null

    @Suppress("UNCHECKED_CAST")
    override fun doInBackground(vararg params: Any?) {
        // The task is expected to be executed with lists of articles; any other parameter type
        // fails this cast at runtime. The array itself is an Object[], so each element is cast.
        downloadArticleImages(*params.map { it as List<Article> }.toTypedArray())
    }

    /**
     * An IOException from any image ends the whole run and skips the remaining images and lists;
     * the locks are released in every case.
     */
    fun downloadArticleImages(vararg articleLists: List<Article>) {
        try {
            acquireLocks()

            for (articles in articleLists) {
                // Sorting a copy leaves the caller's list in its original order.
                val sortedArticles = ArrayList(articles)
                Collections.sort(sortedArticles, Article.PageAndPriorityComparator())

                for (article in sortedArticles) {
                    for (image in article.getImages()) {
                        downloadImage(image, image.getMediumUrl())
                    }
                }
            }
            logVerbose(javaClass, "Done downloading images for articles")
        } catch (e: IOException) {
            e.logThrowable(javaClass)
        } finally {
            releaseLocks()
        }
    }

    private fun acquireLocks() {
        wakeLock = (Application.getAppContext().applicationContext
                .getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.simpleName)
        // The wake lock times out after 20 minutes (1,200,000 ms), even if the run is still going.
        wakeLock?.acquire(TimeUnit.MINUTES.toMillis(20))
        wifiLock = (Application.getAppContext().applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(wifiLockMode, javaClass.simpleName)
        wifiLock?.acquire()
    }

    private val wifiLockMode: Int
        get() {
            // WIFI_MODE_FULL_HIGH_PERF exists only from API 12 on, so older devices fall back to
            // WIFI_MODE_FULL.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
                WifiManager.WIFI_MODE_FULL
            else
                WifiManager.WIFI_MODE_FULL_HIGH_PERF
        }

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The null and isHeld checks let this run after a partial or failed acquireLocks, or after the
     * wake lock has already timed out.
     */
    private fun releaseLocks() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        wakeLock = null

        wifiLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        wifiLock = null
    }

    private fun downloadImage(image: Image, imageUrl: String?) {
        imageUrl?.let {
            // Null, empty and already cached URLs are skipped without logging; a positive return
            // from downloadImage counts as success, and anything else is only logged.
            if (imageUrl.isNotEmpty() && !image.isCached(imageUrl)) {
                if (image.downloadImage(imageUrl) > 0) {
                    logVerbose(javaClass, "Downloaded article image " + imageUrl)
                    return
                }
                logInfo(javaClass, "Unable to download article image " + imageUrl)
            }
        }
    }
}
