/*
 * onStartCommand starts a thread that scans the table while holding the service lock. Each row it
 * starts gets its own worker thread. When a worker ends, finished frees its slot and triggers
 * another scan, so waiting rows are taken up one after another until nothing runs and the service
 * stops itself. The running set, guarded by the same lock, keeps a row from being started twice or
 * changed while its worker is active. Workers re-read their row before every page; that is how
 * pause and delete requests reach them. Progress goes out as local broadcasts and a notification.
 */
package com.velrotor.reader.model.network

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import com.velrotor.reader.R
import com.velrotor.reader.exception.HttpException
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.android.sendLocalBroadcastWith
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.storage.Storage
import com.velrotor.reader.utilities.strings.Replace
import okhttp3.Response
import java.io.IOException

/**
 * Works the "downloads" table, newest row first. A row with control 0 and status 190 (pending),
 * 192 (left running) or 194 (paused for a newer download) is started, at most MAX_SIMULTANEOUS at
 * once; a waiting row with control 1 is set to 194; a row marked deleted is removed with its catalog.
 * A started row fetches each page's missing files from its URL templates ({PAGE}) into Storage, its
 * prioritized page first, and stops before the next page once its row is paused or deleted. A page
 * that fails is counted and the rest go on; the row ends with 200, or the status of the last failure.
 */
class DownloadService : Service() {

    inner class ServiceBinder : Binder() {
        /**
         * Lets bound clients call the service object directly.
         */
        fun getService(): DownloadService = this@DownloadService
    }

    private val binder = ServiceBinder()
    /**
     * Lazy, so the helper is first fetched on the scanning thread rather than when the service is
     * created.
     */
    private val db: DatabaseHelper by lazy { DatabaseHelper.getInstance() }
    /** Ids of the rows being downloaded */
    private val running = HashSet<Long>()

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        update()
        // The system does not restart the service after killing it. A row left at 192 still counts
        // as startable on the next scan.
        return START_NOT_STICKY
    }

    /**
     * Each scan runs on a fresh thread to keep the main thread free; the scans themselves take
     * turns on the lock.
     */
    private fun update() = Thread { updateDownloads() }.start()

    @Synchronized
    private fun updateDownloads() {
        val downloads = ArrayList<DownloadInfo>()
        // Copies all rows and closes the cursor before any row is changed.
        db.downloadsCursor.use { cursor ->
            while (cursor.moveToNext()) downloads.add(DownloadInfo.Reader(cursor).newDownloadInfo(this))
        }
        for (info in downloads) {
            // Rows with an active worker are left alone; the worker notices changes to its own
            // row.
            if (info.id in running) continue
            if (info.deleted) {
                db.getCatalog(info.customer, info.catalog)?.let { Catalog.deleteCatalog(it) }
                db.deleteDownload(info.id)
            } else if (info.control == DownloadInfo.CONTROL_PAUSED && info.status in DownloadInfo.STATUS_PENDING..DownloadInfo.STATUS_RUNNING) {
                db.updateDownloadStatus(info.id, DownloadInfo.STATUS_PAUSED)
            } else if (info.control == DownloadInfo.CONTROL_RUN && info.status in DownloadInfo.STATUS_PENDING..DownloadInfo.STATUS_PAUSED
                    && running.size < MAX_SIMULTANEOUS) {
                // Added before the thread starts, so a scan running in the meantime cannot start
                // this row again.
                running.add(info.id)
                db.updateDownloadStatus(info.id, DownloadInfo.STATUS_RUNNING)
                Thread {
                    try {
                        download(info)
                    } finally {
                        // In finally, so the slot is freed and the next scan runs even if download
                        // throws.
                        finished(info.id)
                    }
                }.start()
            }
        }
        if (running.isEmpty()) stopSelf()
    }

    @Synchronized
    private fun finished(id: Long) {
        running.remove(id)
        // update only starts a thread, so the new scan waits for this lock to be released.
        update()
    }

    private fun download(info: DownloadInfo) {
        val catalog = db.getCatalog(info.customer, info.catalog)
        if (catalog == null) {
            // A row whose catalog no longer exists is dropped without any broadcast.
            db.deleteDownload(info.id)
            return
        }
        val notifier = DownloadNotifier(this, catalog)
        notifier.startForegroundNotification(catalog.pages)
        sendStatus(catalog, true, false)
        // Page numbers run from 1 to catalog.pages.
        val pages = (1..catalog.pages).toMutableList()
        val started = SystemClock.elapsedRealtime()
        var bytes = 0L
        var done = 0
        var failed = 0
        var failure: StopRequestException? = null
        try {
            while (pages.isNotEmpty()) {
                // A vanished row ends the worker quietly; the finally still releases the notifier.
                val row = db.getDownloadInfo(info.id) ?: return
                if (row.deleted || row.control != DownloadInfo.CONTROL_RUN || row.status != DownloadInfo.STATUS_RUNNING) {
                    // Only a pause request writes 194. A deleted row is left for the next scan,
                    // which removes it along with its catalog.
                    if (row.control == DownloadInfo.CONTROL_PAUSED) db.updateDownloadStatus(info.id, DownloadInfo.STATUS_PAUSED)
                    sendStatus(catalog, false, false)
                    return
                }
                // Example: with pages 1 to 10 left and prioritizePage 5, page 5 is fetched next,
                // then 1, 2 and so on; a page already done is not picked again.
                val page = if (row.prioritizePage in pages) row.prioritizePage else pages[0]
                pages.remove(page)
                var success = true
                try {
                    bytes += downloadPage(row, catalog, page)
                    done++
                } catch (e: StopRequestException) {
                    logInfo(javaClass, "Page $page of ${catalog.catalogKey} failed: ${e.message}")
                    // Only the most recent failure is kept; its message and status code are what
                    // get stored.
                    failure = e
                    failed++
                    success = false
                }
                val values = ContentValues()
                values.put("current_bytes", bytes)
                values.put("numfailed", failed)
                values.put("errorMsg", failure?.message ?: "")
                values.put("lastmod", System.currentTimeMillis())
                db.updateDownload(info.id, values, null)
                // Bytes per second: 3,000,000 bytes after 1500 ms gives 2,000,000. max(1, …)
                // avoids dividing by zero in the first millisecond.
                notifier.updateSpeed(bytes.toInt(), bytes * 1000 / Math.max(1, SystemClock.elapsedRealtime() - started))
                notifier.updateProgress(done, bytes.toInt())
                sendPage(catalog, done, catalog.pages, success)
            }
            // If any page failed, the row ends with that last failure's code instead of 200.
            db.updateDownloadStatus(info.id, failure?.statusCode ?: DownloadInfo.STATUS_SUCCESS)
            sendStatus(catalog, false, failure == null)
            // The finished notification appears only for automatic downloads in which every page
            // succeeded.
            if (failure == null && info.autoDownload) notifier.showFinishedNotification()
        } finally {
            notifier.release()
        }
    }

    /** Fetches the page's files not stored yet and returns the bytes written. */
    @Throws(StopRequestException::class)
    private fun downloadPage(row: DownloadInfo, catalog: Catalog, page: Int): Long {
        // Archive catalogs fetch a single archive file per page. Others fetch a backdrop and a
        // vector file, using the WebP backdrop when its URL is present. The teaser is added in
        // every case.
        val files = if (catalog.isArchive) listOf(row.archiveUrl to R.string.local_archive_large)
                else if (row.backdropWebpUrl != null) listOf(row.backdropWebpUrl to R.string.local_no_text_page_webp, row.vectorUrl to R.string.local_vector_format)
                else listOf(row.backdropUrl to R.string.local_no_text_page, row.vectorUrl to R.string.local_vector_format)
        val storage = Storage.getStorage()
        var bytes = 0L
        for ((template, name) in files + (row.teaserUrl to R.string.local_thumbnail_page)) {
            // The local path is the catalog's base plus the named file pattern filled in with the
            // page number.
            val path = catalog.paperUrl + getString(name, page)
            // Files with no URL or already stored are skipped and add no bytes, so a resumed
            // download fetches only what is missing.
            if (template.isNullOrEmpty() || storage.hasContent(path)) continue
            var response: Response? = null
            try {
                // Fills the page number into the template's page placeholder before fetching.
                response = URLHelper.fetch(Replace.from(template).put(URLHelper.PAGE_KEY, page).format().toString(), false)
                val written = storage.writeStream(response.body()!!.byteStream(), path)
                // A write of zero bytes or fewer counts as a file error and fails the page.
                if (written <= 0) throw StopRequestException(STATUS_FILE_ERROR, "Nothing written to $path")
                bytes += written
            } catch (e: HttpException) {
                // HTTP failures keep their status code, which can become the row's final status.
                throw StopRequestException(e.statusCode, e)
            } catch (e: IOException) {
                throw StopRequestException(STATUS_FILE_ERROR, e)
            } finally {
                // Closes the response on every path, including a failure.
                URLHelper.closeQuietly(response)
            }
        }
        return bytes
    }

    private fun sendPage(catalog: Catalog, downloaded: Int, total: Int, success: Boolean) =
            Intent(PAGE_DOWNLOADED).putExtra("customer", catalog.customer).putExtra("catalog", catalog.catalog)
                    .putExtra("pages_downloaded", downloaded).putExtra("pages_total", total).putExtra("success", success)
                    .sendLocalBroadcastWith(this)

    private fun sendStatus(catalog: Catalog, running: Boolean, complete: Boolean) =
            Intent(DOWNLOAD_STATUS).putExtra("customer", catalog.customer).putExtra("catalog", catalog.catalog)
                    .putExtra("download_running", running).putExtra("download_complete", complete)
                    .sendLocalBroadcastWith(this)

    companion object {
        // Caps how many rows updateDownloads will have downloading at once.
        const val MAX_SIMULTANEOUS = 2
        const val PAGE_DOWNLOADED = "com.velrotor.reader.action.PAGE_DOWNLOADED"
        const val DOWNLOAD_STATUS = "com.velrotor.reader.action.DOWNLOAD_STATUS"
        /** A page file that could not be fetched or written */
        private const val STATUS_FILE_ERROR = 492
    }
}
