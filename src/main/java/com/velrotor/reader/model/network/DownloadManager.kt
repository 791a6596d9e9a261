package com.velrotor.reader.model.network

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.os.Build
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.content.AbstractCatalogData
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.DownloadUrls
import com.velrotor.reader.model.content.parsers.AuthenticateResponse
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import com.velrotor.reader.utilities.network.UpdateTemplatePackageTask
import com.velrotor.reader.utilities.network.getTemplatePackageInfo
import java.io.IOException
import org.norsarix.doAsync

open class DownloadManager {
    private val context = Application.getAppContext()

    private val db: DatabaseHelper by lazy { DatabaseHelper.getInstance() }

    /**
     * A catalog is a book (or book issue).
     * This method inserts catalog info into the content database,
     * gets the content xml for the catalog,
     * and starts a [DownloadService] to download
     * the vector file and associated images for that catalog.
     *
     * @param catalogData the catalog to be downloaded
     * @param authenticateResponse download urls for the catalog
     * @param highResImages passed on to the new download record
     * @param updateData whether a new download is queued and [DownloadService] started
     * @return false if the catalog could not be inserted, else true
     */
    fun updateCatalog(catalogData: AbstractCatalogData, authenticateResponse: AuthenticateResponse, highResImages: Boolean, updateData: Boolean): Boolean {
        var catalog = db.getCatalog(catalogData.customer, catalogData.catalog)
        // A spread version change invalidates the stored files. A fully downloaded catalog is
        // deleted and inserted again below; a partial one is reset to page 1 and marked Full with
        // the new version.
        if (catalog != null && catalog.spreadVersion != catalogData.spreadVersion) {
            if (catalog.partialContent == AbstractCatalogData.PartialContent.Full) {
                val deleted = db.deleteCatalog(catalog)
                if (deleted) {
                    // If the delete fails, the old row stays and is reused, and no insert is
                    // tried.
                    catalog = null
                }
            } else {
                catalog.setBookmarkPage(1, Catalog.Bookmark.Page)
                db.updateBookmark(catalog)
                db.updatePartialContent(catalog, AbstractCatalogData.PartialContent.Full)
                db.updateFilesVersion(catalog, catalogData.spreadVersion)
                // The row is reloaded so the following steps see the updated partial content and
                // files version.
                catalog = db.getCatalog(catalogData.customer, catalogData.catalog)!!
            }
        }

        if (catalog == null) {
            db.insert(catalogData).toInt().let { id ->
                if (id == -1) {
                    logInfo(javaClass, "Unable to insert catalogData in catalog table")
                    return false
                }
            }
            catalog = db.getCatalog(catalogData.customer, catalogData.catalog)!!
        }

        var customer = catalogData.getCustomer()
        var downloadInfo = getDownloadInfo(customer, catalogData.getCatalog())

        // Control 0 or 1 on a download that has not reached status 200 means it is still pending.
        // It is requeued rather than started again.
        if (downloadInfo != null && (downloadInfo.control == 1 || downloadInfo.control == 0)
                && downloadInfo.status != DownloadInfo.STATUS_SUCCESS) {
            requeueDownload(catalogData)
            return true
        }
        // We've got no download so we'll do it now :)
        downloadXml(catalog!!).also {
            updateTemplatePackage(catalog)
        }
        if (updateData) {
            val urls = DownloadUrls(authenticateResponse.getTeaserUrl(), authenticateResponse.getVectorUrl(), authenticateResponse.getBackdropUrl(), authenticateResponse.getScreenBackdropUrl(), authenticateResponse.getArchiveUrl(), authenticateResponse.getReason())
            // This may free a slot before the new record is inserted, so the new download can
            // start right away.
            cancelRunningDownloads()
            db.insertDownload(catalog, urls, highResImages)
            // Trigger Download service
            val intent = Intent(context, DownloadService::class.java)
            // From Android O, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
        return true
    }


    /**
     * If MAX_SIMULTANEOUS or more downloads have status 192, the last running one in cursor order
     * is set to 194. Only one is changed, whatever the excess.
     */
    private fun cancelRunningDownloads() {
        var count = 0
        var running_id = -1L
        val cursor = db.getDownloadsCursor()
        cursor.use {
            val downloadIdIdx = cursor.getColumnIndexOrThrow("id")
            val statusIdx = cursor.getColumnIndexOrThrow("status")
            while (cursor.moveToNext()) {
                val status = cursor.getInt(statusIdx)
                // 192 marks a running download
                if (192 == status) {
                    running_id = cursor.getLong(downloadIdIdx)
                    count++
                }
            }
        }
        if (count >= DownloadService.MAX_SIMULTANEOUS && running_id > 0L) {
            db.updateDownloadStatus(running_id, 194)
            logVerbose(javaClass, "Cancelled running download with id $running_id")
        }
    }

    /**
     * Updates the control of the latest download record in the content database and starts [DownloadService].
     * @param catalogData Data that identifies which catalog we want.
     */
    fun queueDownload(catalogData: AbstractCatalogData) {
        val downloadId = db.getLatestDownloadId(catalogData.customer, catalogData.catalog)
        // Control 1 is written here, and requeueDownload writes 0. Both start the service so the
        // new control is acted on.
        db.updateDownloadControl(downloadId, 1)
        // Trigger Download service
        val intent = Intent(context, DownloadService::class.java)
        // Unlike updateCatalog, this always uses startService, even on Android O and above.
        context.startService(intent)
    }

    /**
     * Updates a record in the download table in the content database and starts [DownloadService].
     * @param catalogData Data that identifies which catalog we want.
     */
    fun requeueDownload(catalogData: AbstractCatalogData): Boolean {
        val downloadId = db.getLatestDownloadId(catalogData.customer, catalogData.catalog)
        val result = db.updateDownloadControl(downloadId, 0)
        // Trigger Download service
        val intent = Intent(context, DownloadService::class.java)
        context.startService(intent)
        return result
    }

    /**
     * Lookup DownloadInfo for selected issue
     * @param customer customer of the catalog
     * @param catalog number of the catalog
     */
    fun getDownloadInfo(customer: String, catalog: Int): DownloadInfo? {
        val downloadId = db.getLatestDownloadId(customer, catalog)
        // getLatestDownloadId returns -1 when the catalog has no download row.
        return if (downloadId > -1) {
            db.getDownloadInfo(downloadId)
        } else {
            null
        }
    }

    /**
     * Checks the download table for downloads with an active status (190 or 192),
     * @return true if there are active downloads.
     */
    fun hasActiveDownloads(): Boolean {
        var count = 0
        val cursor = db.downloadsCursor
        cursor.use {
            val statusIdx = cursor.getColumnIndexOrThrow("status")
            while (cursor.moveToNext()) {
                val status = cursor.getInt(statusIdx)
                // Statuses 190 and 192 count as active. Any row with either status makes this
                // true.
                if (192 == status ||
                        190 == status) {
                    count++
                }
            }
        }
        return count > 0
    }


    /**
     * Updates the template package of the catalog if it has a template url.
     * @param catalog issue to be downloaded
     */
    fun updateTemplatePackage(catalog: Catalog) {
        try {
            val templatePackageInfo = getTemplatePackageInfo(catalog)
            val templateUrl = templatePackageInfo.url
            val templateHash = templatePackageInfo.hash

            // An empty template URL means there is no package, so no update is made.
            if (templateUrl.length > 0) {
                // UpdateTemplatePackageTask is called directly, not executed, so it runs on the
                // caller's thread.
                UpdateTemplatePackageTask(catalog.customer, catalog.getFolderId(), templateUrl, templateHash, null).updateTemplatePackage()
            }
        } catch (e: IOException) {
            e.logThrowable(javaClass)
        }
    }

    /**
     * Downloads vector file and article images for the catalog.
     * @param catalog issue to be downloaded
     * @return true if there was anything to download
     */
    fun downloadXml(catalog: Catalog): Boolean {
        try {
            val articles = DownloadXml(context, catalog.customer, catalog.catalog, catalog.getLockFileName(), catalog.catalogId, false).download()
            // Once the XML download succeeds, the catalog is marked Full, even if it has no
            // articles.
            if (catalog.partialContent != AbstractCatalogData.PartialContent.Full) {
                db.updatePartialContent(catalog, AbstractCatalogData.PartialContent.Full)
            }
            if (articles != null && articles.size > 0) {
                // The images download in the background, and the return value does not wait for
                // them.
                doAsync {
                    DownloadArticleImagesTask().downloadArticleImages(articles)
                }
                return true
            }
            return false
        } catch (e: IOException) {
            e.logThrowable(javaClass)
        } catch (ie: SQLiteConstraintException) {
        }
        return false
    }

    /**
     * Either the catalog is possibly downloading, so we queue deleting it,
     * or it isn't already downloading, so we delete it now.
     * @param catalog to be deleted
     * @return true on success
     */
    fun deleteCatalog(catalog: Catalog): Boolean {
        // If a download row was marked as deleted, the service does the removal. Otherwise the
        // files are deleted here at once.
        var result = db.markDownloadDeleted(catalog.customer, catalog.catalog)
        if (result) {
            // Trigger Download service
            val intent = Intent(context, DownloadService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } else {
            result = Catalog.deleteCatalog(catalog)
            if (!result) {
                logVerbose(javaClass, Application.getAppResources().getString(R.string.error_deleting_catalog, catalog.title))
            }
        }
        return result
    }

    /**
     * Sets the page the download service should fetch first for the latest download of the
     * catalog, then wakes the service to act on it.
     */
    fun setPrioritizedPage(catalogData: AbstractCatalogData, page: Int) {
        val id = db.getLatestDownloadId(catalogData.customer, catalogData.catalog)
        var values = ContentValues()
        values.put("prioritize_page", page)
        db.updateDownload(id, values, null)
        // Trigger Download service
        val intent = Intent(context, DownloadService::class.java)
        context.startService(intent)
    }

    fun startDownloadService() {
        val intent = Intent(context, DownloadService::class.java)
        context.startService(intent)
    }

}
