/*
 * Shows one catalog's download progress as a notification, and a separate notification when the
 * download has finished. Construction binds DownloadService. The progress notification becomes a
 * foreground one either at once in startForegroundNotification, or later in onServiceConnected if
 * that call came first. One shared builder is changed by startForegroundNotification,
 * updateProgress and updateSpeed, and each of them reposts it under an id taken from catalogId.
 * Callers are expected to start foreground first, then send updates, then call release.
 */
package com.velrotor.reader.model.network

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.text.Html
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.formatYYYYMMDD
import com.velrotor.reader.utilities.image.Utils
import com.velrotor.reader.utilities.logVerbose
import com.velrotor.reader.utilities.notification.createNotification
import com.velrotor.reader.utilities.storage.Storage
import com.velrotor.reader.view.images.decodeSampledBitmap
import java.text.DecimalFormat
import java.util.Collections

class DownloadNotifier(private val context: Context, private val catalog: Catalog) {
    /**
     * Null until the asynchronous bind completes, and null again after a disconnect; every use
     * goes through ?. so calls made during those windows skip the service.
     */
    private var service: DownloadService? = null
    private val bytesInMegabyte = Application.getAppResources().getInteger(R.integer.bytes_in_megabyte)
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Shared by all progress posts: each update changes only some fields and rebuilds, so the
     * icon, colour and intent set in startForegroundNotification carry over into later posts.
     */
    private val builder = NotificationCompat.Builder(context, "download_channel")
    private val resources: Resources = Application.getAppResources()
    /**
     * Stays 0 until startForegroundNotification sets it; updateProgress passes it as the progress
     * bar maximum.
     */
    private var maxProgress = 0
    /**
     * Last value given to updateSpeed; getSpeedText treats it as bytes per second.
     */
    private var downloadSpeed: Long = 0
    /**
     * Remembers a foreground request so that onServiceConnected can carry it out if the service
     * was not bound yet.
     */
    private var foreground = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = (binder as DownloadService.ServiceBinder).getService()
            // Foreground was requested before the service was bound
            if (foreground) {
                // The notification id is derived from catalog.catalogId, and every
                // notify and cancel in this class uses the same expression; if that value changes
                // between calls, updates land on a different notification.
                service?.startForeground(catalog.catalogId.toInt(), builder.build())
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            service = null
        }
    }

    init {
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later on
        // the main thread, so service is still null right after construction.
        context.bindService(Intent(context, DownloadService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun startForegroundNotification(maxProgress: Int) {
        builder.setContentTitle(resources.getString(R.string.downloading_prepare, getCatalogTitle(catalog)))
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setColor(resources.getColor(R.color.theme_primary))
                .setContentIntent(createPendingIntent(context, catalog, catalog.contentVersion > 0))
        foreground = true
        // Does nothing if the bind has not completed; onServiceConnected then does it, using the
        // flag set above.
        service?.startForeground(catalog.catalogId.toInt(), builder.build())
        // Set after the first build, so the first foreground notification has no progress bar; the
        // bar only appears once updateProgress runs.
        this.maxProgress = maxProgress
    }

    fun updateProgress(progress: Int, bytes: Int) {
        builder.setProgress(maxProgress, progress, false).setContentTitle(getCatalogTitle(catalog))
        // Bytes become megabytes by float division, so fractions survive, and the last known speed
        // text is appended.
        val str = resources.getString(R.string.downloading_catalog_progress_lib, (bytes.toFloat()) / bytesInMegabyte) + getSpeedText()
        builder.setContentText(str)
        notificationManager.notify(catalog.catalogId.toInt(), builder.build())
    }

    /**
     * Integer division truncates to whole kilobytes. From 1024 upward the text switches to
     * megabytes with exactly one decimal: a speed of 2621440 gives 2560 and then (2.5 MB/s), while
     * 512000 gives (500 KB/s). DecimalFormat follows the default locale, so the separator can be a
     * comma.
     */
    private fun getSpeedText(): String {
        val bytesInKilobyte = downloadSpeed / 1024
        if (bytesInKilobyte >= 1024) {
            val decimalFormat = DecimalFormat()
            decimalFormat.setMinimumFractionDigits(1)
            decimalFormat.setMaximumFractionDigits(1)
            return " (" + decimalFormat.format(bytesInKilobyte / 1024.toDouble()) + " MB/s)"
        }
        return " (" + bytesInKilobyte + " KB/s)"
    }

    fun updateSpeed(progress: Int, speed: Long) {
        downloadSpeed = speed
        // Builds the same text as updateProgress, with the first argument divided like a byte
        // count; the bar and title stay as the shared builder last had them.
        val str = resources.getString(R.string.downloading_catalog_progress_lib, (progress.toFloat()) / bytesInMegabyte) + getSpeedText()
        builder.setContentText(str)
        notificationManager.notify(catalog.catalogId.toInt(), builder.build())
    }

    fun release() {
        // Passing false keeps the notification when leaving foreground, and the cancel below then
        // removes it. unbindService throws when the connection is no longer bound, so release
        // should run once.
        service?.stopForeground(false)
        notificationManager.cancel(catalog.catalogId.toInt())
        context.unbindService(serviceConnection)
    }

    fun showFinishedNotification() {
        val appName = resources.getString(R.string.app_name)
        // Falls back to customer when the title is null or empty.
        val publication = catalog.title.takeUnless { it.isNullOrEmpty() } ?: catalog.customer
        val message = resources.getString(R.string.downloaded_catalog_with_name, resources.getString(R.string.defaultPublicationTerm), publication).capitalize()
        val articles = DatabaseHelper.getInstance().getArticles(catalog, null)
        // Puts the articles in PriorityComparator order, so the first entries are the ones turned
        // into pages below.
        Collections.sort(articles, Article.PriorityComparator())
        // The dynamic article screen is requested only when there is a content version and at
        // least one article.
        val contentIntent = createPendingIntent(context, catalog, catalog.contentVersion > 0 && articles.size > 0)
        val notificationBuilder = createNotification(context, R.drawable.ic_stat_logo, appName, message, null, System.currentTimeMillis(), contentIntent, "auto_download_channel")
                .setColor(resources.getColor(R.color.theme_primary))
        if (articles.isNotEmpty()) {
            // One extra page per article, at most three
            val numberArticlesToShow = articles.size.coerceAtMost(3)
            val style = NotificationCompat.WearableExtender()
            articles.subList(0, numberArticlesToShow).forEach { article ->
                style.addPage(createArticleNotification(context, article))
            }
            notificationBuilder.extend(style)
        }
        val notification = notificationBuilder.build()
        logVerbose(javaClass, "Displaying auto download finished notification for $publication")
        // Keyed by the title's hash instead of catalogId, so release does not cancel it; two
        // catalogs with the same title replace each other's notification.
        notificationManager.notify(catalog.title.hashCode(), notification)
    }

    /**
     * The image sequence is lazy, so each path is resolved and checked only when forEach reaches
     * it. Every readable image extends the builder with a new WearableExtender, and each extend
     * replaces the wearable settings of the previous one, so the last image found becomes the page
     * background.
     */
    private fun createArticleNotification(context: Context, article: Article): Notification {
        val notificationBuilder = NotificationCompat.Builder(context, "auto_download_channel").setContentTitle(article.getHighlightedTitle())
        val content = article.content
        if (content != null) {
            notificationBuilder.setContentText(Html.fromHtml(content))
        }
        val imagePaths = article.images.asSequence()
                .map { image -> image.getLocalPath(image.getDisplayUrl(false)) }
                .filter { path -> Storage.getStorage().hasContent(path) }
        imagePaths.forEach { path ->
            val imagePath = Storage.getStorage().openFile(path, false)
            if (imagePath != null) {
                try {
                    // Requests a bitmap sampled toward 400 by 400; the finally closes the file
                    // even if decoding throws.
                    val bitmap = decodeSampledBitmap(imagePath.fd, reqWidth = 400, reqHeight = 400)
                    val style = NotificationCompat.WearableExtender()
                    style.setHintShowBackgroundOnly(true)
                    style.setBackground(bitmap)
                    notificationBuilder.extend(style)
                } finally {
                    Utils.closeQuietly(imagePath)
                }
            }
        }
        return notificationBuilder.build()
    }

    /**
     * Prefers titleWithDate of the class's own catalog; when that is null or empty, it returns the
     * app name and the formatted published date of the argument, joined as "appName - date".
     */
    private fun getCatalogTitle(catalog: Catalog): String {
        val appName = resources.getString(R.string.app_name)
        val date = formatYYYYMMDD(catalog.published, resources.getString(R.string.library_date))
        val publicationDateText = "$appName - $date"
        val titleWithDate = this.catalog.titleWithDate
        return if (titleWithDate.isNullOrEmpty()) publicationDateText else titleWithDate
    }
}
