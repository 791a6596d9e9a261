/*
 * Runs a periodic cleanup that either deletes old downloaded catalogs or flags a suggestion to
 * enable auto delete. The choice depends on the day count read once when the instance is built.
 * When deletion is enabled, the database query picks out the candidates. Catalogs that
 * SpreadTrackerHelper reports as active are skipped, and the rest go through DownloadManager, with
 * tracking only on success. When deletion is disabled, only a catalog count is compared against a
 * resource threshold. The whole pass runs under one class-wide lock, whether it is started through
 * run() or through performAutoDelete().
 */
package com.velrotor.reader.activityhelper

import android.content.res.Resources
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.content.AbstractCatalogData
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.DownloadManager
import com.velrotor.reader.utilities.SpreadTrackerHelper
import com.velrotor.reader.utilities.TrackingUtilities
import com.velrotor.reader.utilities.logDebug

/**
 * Deletes full, non-starred catalogs downloaded more than the configured number of days ago.
 *
 * When auto delete is disabled, the suggestion message is flagged if:
 * - It has not already been shown [ReaderPreferences.AUTO_DELETE_SUGGESTION_MESSAGE_SHOWN]
 * - There are more than `auto_delete_suggestion_message_catalog_count` full, non-starred catalogs
 */
class AutoDelete : Runnable {

    private val resources: Resources = Application.getAppResources()
    /**
     * Read once at construction, so a preference change made later is not seen by an existing
     * instance. The raw string is spliced into the SQL date modifier, so "30" becomes
     * DATETIME('now', 'localtime', '-30 day').
     */
    private val deleteDays: String = ReaderPreferenceUtilities.getStringOrDefault(ReaderPreferences.AUTO_DELETE, resources.getString(R.string.auto_delete_default_value))

    override fun run() {
        performAutoDelete()
    }

    fun performAutoDelete() {
        // Locking on the class object rather than the instance keeps separate AutoDelete instances
        // on different threads from deleting or counting at the same time.
        synchronized(AutoDelete::class.java) {
            // Only the exact string "0" disables deletion; every other stored value takes the
            // delete branch.
            if ("0" != deleteDays) {
                logDebug(javaClass, resources.getString(R.string.log_info_auto_delete, "enabled", deleteDays))

                // Builds, for a day count of 7: downloaded < (SELECT DATETIME('now', 'localtime',
                // '-7 day')) AND star != 1 AND partialcontent = 'Full', so starred and partial
                // catalogs are never deleted.
                val whereClause =
                        StringBuilder("downloaded").append(" < (SELECT DATETIME('now', 'localtime', '-").append(deleteDays).append(" day')) AND ").append("star").append(" != 1").append(" AND ").append("partialcontent").append(" = '").append(AbstractCatalogData.PartialContent.Full.name).append("'")

                val databaseHelper = DatabaseHelper.getInstance()
                val catalogsToDelete = databaseHelper.getCatalogs(null, null, whereClause.toString())

                catalogsToDelete.forEach { catalog ->
                    if (SpreadTrackerHelper.isActiveFor(catalog)) {
                        logDebug(javaClass, "Catalog " + catalog.title + " is being read")
                    } else {
                        logDebug(javaClass, resources.getString(R.string.log_info_auto_delete_catalog, catalog.catalog, catalog.published))
                        // Tracking is recorded only when deleteCatalog reports success, so failed
                        // deletions leave no tracking event.
                        if (DownloadManager().deleteCatalog(catalog)) {
                            TrackingUtilities.getInstance().trackCatalogFlag(catalog, true)
                        }
                    }
                }
            } else {
                logDebug(javaClass, resources.getString(R.string.log_info_auto_delete, "disabled", deleteDays))
                // Auto delete disabled, check if we need to show the message
                if (!ReaderPreferenceUtilities.getBoolean(ReaderPreferences.AUTO_DELETE_SUGGESTION_MESSAGE_SHOWN, false)) {
                    val whereClause = StringBuilder("star").append(" != 1").append(" AND ").append("partialcontent").append(" = '").append(AbstractCatalogData.PartialContent.Full.name).append("'")

                    val databaseHelper = DatabaseHelper.getInstance()
                    val catalogs = databaseHelper.getCatalogs(null, null, whereClause.toString())
                    // The comparison is strictly greater: with a threshold of 10, eleven
                    // qualifying catalogs raise the flag and ten do not.
                    if (catalogs.size > resources.getInteger(R.integer.auto_delete_suggestion_message_catalog_count)) {
                        // Only the display flag is written, asynchronously, so the next reader of
                        // this preference may still see the old value briefly.
                        ReaderPreferenceUtilities.putBooleanAsync(ReaderPreferences.AUTO_DELETE_SUGGESTION_DISPLAY_MESSAGE, true)
                    }
                }

            }
        }
    }

}
