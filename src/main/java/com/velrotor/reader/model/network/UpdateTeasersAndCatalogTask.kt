/*
 * Checks in the background whether the teasers stored for a customer and catalog are older than
 * the content version in a Provisional, and if so fetches newer ones through GetTeaserContent.
 * When the teaser version rises, a fully stored catalog is refreshed: empty pages are deleted
 * first if the spread version is newer, then its stored content is deleted and its XML downloaded
 * again. The task result is 2 after a teaser update and 0 otherwise, and cancellation is checked
 * before each stage.
 */
package com.velrotor.reader.model.network

import android.os.AsyncTask
import com.velrotor.reader.activityhelper.ArticleDataHolder
import com.velrotor.reader.model.content.AbstractCatalogData
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.Provisional
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import org.json.JSONException

/**
 * An AsyncTask responsible for updating teasers and catalog, based on the provided [Provisional] data.
 *
 * @param provisional A Provisional object.
 */
open class UpdateTeasersAndCatalogTask(private val provisional: Provisional) :
    AsyncTask<Void, Void, Int>() {

    /**
     * Resolved on first use, which happens inside doInBackground on the worker thread.
     */
    private val db: DatabaseHelper by lazy{
        DatabaseHelper.getInstance()
    }

    /**
     * With a stored version of 5 and contentVersion 7, the task waits 2 s and asks
     * GetTeaserContent to update. A returned 7 gives 2, and a returned 5 gives 0. A stored version
     * of 0, or a contentVersion not above the stored one, returns 0 without fetching.
     */
    override fun doInBackground(vararg args: Void): Int {
        var result = 0
        if (!isCancelled) {
            val version = db.getTeaserVersion(provisional.customer, provisional.catalog)
            if (version == 0) {
                return result
            }
            if (provisional.contentVersion > version) {
                logVerbose(javaClass, "UpdateTeasersTask, catalog=" + provisional.catalog)
                try {
                    // An interruption during this pause is caught below and leaves the result at
                    // 0.
                    Thread.sleep(2000L)
                    if (!isCancelled) {
                        val newVersion =
                            GetTeaserContent(provisional.customer, provisional.catalog).updateTeasersIfNeeded(
                                version
                            )
                        if (newVersion > version && !isCancelled) {
                            val catalog = db.getCatalog(provisional.customer, provisional.catalog)
                            // Only catalogs whose partialContent is Full are re-saved. A missing
                            // or partial catalog just gets the teaser update logged.
                            if (catalog != null && catalog.partialContent == AbstractCatalogData.PartialContent.Full) {
                                // Remove blank pages when a newer spread version is available
                                if (provisional.spreadVersion > catalog.spreadVersion) {
                                    reportBlankPages(catalog)
                                }
                                saveCatalog(catalog)
                            }
                            logVerbose(
                                javaClass,
                                "Teaser data updated from $version to $newVersion"
                            )
                            result = 2
                        } else {
                            logVerbose(javaClass, "No new teasers, version=$version")
                            result = 0
                        }
                    }
                } catch (e: JSONException) {
                    // JSON and interrupt failures are logged and the result stays 0. Other
                    // exceptions are not caught here.
                    e.logThrowable(javaClass)
                } catch (e: InterruptedException) {
                    e.logThrowable(javaClass)
                }
            }
        }
        return result
    }

    /**
     * Removes blank pages from the given catalog.
     *
     * @param catalog A catalog remove blank pages from.
     */
    private fun reportBlankPages(catalog: Catalog) {
        if (catalog.hasPages()) {
            val pagesRemoved = catalog.deleteEmptyPages()
            if (pagesRemoved) {
                logVerbose(javaClass, "Some blank pages removed")
            }
        }
    }
    /**
     * Deletes the catalog's stored content before a new DownloadManager downloads its XML again,
     * then clears the ArticleDataHolder singleton. It calls DatabaseHelper.getInstance() directly
     * instead of using the lazy db field.
     */
    private fun saveCatalog(catalog: Catalog) {
        DatabaseHelper.getInstance().deleteContent(catalog)
        val downlaoder = DownloadManager()
        downlaoder.downloadXml(catalog)
        ArticleDataHolder.getInstance().clear()
    }
}
