/*
 * Downloads a customer and folder's template package zip in an AsyncTask and installs it in place
 * of the current one. doInBackground runs updateTemplatePackage off the main thread, which
 * compares hashes, streams the zip to storage, removes the old record and folder, unzips and
 * records the new package, clears HTML caches, reloads the manifest and sends a local broadcast.
 * The Boolean result then goes through onPostExecute to the optional listener.
 */
package com.velrotor.reader.utilities.network

import android.content.Intent
import android.os.AsyncTask
import com.velrotor.reader.Application
import com.velrotor.reader.activityhelper.ArticleDataHolder
import com.velrotor.reader.model.content.templatepackage.TemplateManifest
import com.velrotor.reader.model.content.templatepackage.TemplatePackage
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.URLHelper
import com.velrotor.reader.utilities.android.sendLocalBroadcastWith
import com.velrotor.reader.utilities.image.Utils
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import com.velrotor.reader.utilities.storage.Storage
import com.velrotor.reader.utilities.unzip
import okhttp3.Response
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * hash is stored with the installed package and decides whether a later run downloads again.
 */
class UpdateTemplatePackageTask(
        private val customer: String,
        private val folderId: String,
        private val url: String,
        private val hash: String,
        private val listener: OnCompletionListener?) : AsyncTask<Unit, Any, Any>() {

    private val databaseHelper = DatabaseHelper.getInstance()
    private val storage = Storage.getStorage()

    init {
        logVerbose(javaClass, "Template package download url: $url")
    }

    override fun doInBackground(vararg params: Unit): Boolean {
        return runUpdate(*params)
    }

    /**
     * The cast holds because doInBackground returns a Boolean.
     */
    override fun onPostExecute(result: Any) {
        val completed = result as Boolean
        notifyCompletion(completed)
    }

    protected fun runUpdate(vararg params: Unit): Boolean {
        return updateTemplatePackage()
    }

    /**
     * listener may be null, in which case only the base class is called.
     */
    protected fun notifyCompletion(completed: Boolean) {
        super.onPostExecute(completed)
        listener?.onCompleted(completed)
    }

    @Synchronized fun updateTemplatePackage(): Boolean {
        val current = databaseHelper.getTemplatePackage(customer, folderId)
        // Skips only when the hash matches and the manifest exists. With stored hash h, server
        // hash h and a deleted manifest, the package is fetched again.
        if (current != null && hash == current.hash && hasTemplateDir()) {
            logVerbose(javaClass, "Template package doesn't need updating")
            return false
        }
        if (current == null) {
            logVerbose(javaClass, "Found new template package for $customer${File.separator}$folderId")
        }

        // Each customer and folder pair gets its own file name, so tasks for different packages
        // write to different files.
        val testbedFile = "templates_${customer}_$folderId.zip"
        logVerbose(javaClass, "Starting download of: $url to $testbedFile")
        var response: Response? = null
        try {
            response = URLHelper.fetch(url, false)
            val bytes = storage.writeStream(response.body()?.byteStream(), testbedFile)
            logVerbose(javaClass, "Downloaded template package of $bytes bytes")
            // This is checked before anything is removed, so an empty download leaves the
            // installed package and its record untouched.
            if (bytes <= 0) {
                logInfo(javaClass, "Download failed, bytes=0")
                return false
            }
            // The old record and folder are deleted before unzipping, so the folder ends up
            // holding only the new archive's files.
            if (current != null) {
                logVerbose(javaClass, "Removing current template package for $customer${File.separator}$folderId hash ${current.hash}")
                databaseHelper.deleteTemplatePackage(current)
                val existing = TemplatePackage.getPackageFolder(customer, folderId)
                deleteTemplateDir(existing)
            }
            installDownloadedPackage(testbedFile)
            clearHtmlCaches()
            // Do this in sync block to avoid inconsistent ArticleDataHolder state....
            synchronized(ArticleDataHolder::class.java, {
                val tm = TemplateManifest.load(customer, folderId)
                val holder = ArticleDataHolder.getInstance()
                holder.templateManifest = tm
            })
            // The customer and folderId extras tell receivers which package changed.
            val intent = Intent()
            intent.action = UPDATED_ACTION
            intent.putExtra("customer", customer)
            intent.putExtra("folderId", folderId)
            val context = Application.getAppContext()
            intent.sendLocalBroadcastWith(context)
            return true
        } catch (e: Exception) {
            e.logThrowable(javaClass, "Unable to download template package ${e.message}")
        } finally {
            // Runs on every exit path, including the early returns.
            Utils.closeQuietly(response)
        }
        return false
    }

    /**
     * Tests for the manifest file, so a folder without a manifest counts as missing.
     */
    private fun hasTemplateDir(): Boolean {
        return TemplatePackage.getManifestFile(customer, folderId).exists()
    }

    /**
     * A delete failure is logged and the update carries on.
     */
    private fun deleteTemplateDir(dir: File) {
        if (dir.isDirectory) {
            try {
                FileUtils.deleteDirectory(dir)
                logVerbose(javaClass, "Deleted template package dir ${dir.absolutePath}")
            } catch (e: IOException) {
                e.logThrowable(javaClass, "Unable to delete dir ${dir.absolutePath}")
            }

        }
    }

    /**
     * Unzips the stored zip into the package folder, deletes the zip and inserts a row with this
     * task's hash and url. A negative insert id is only logged. A missing zip is logged here and
     * not rethrown, while other exceptions reach updateTemplatePackage's catch.
     */
    private fun installDownloadedPackage(testbedFile: String) {
        try {
            val downloadedFile = storage.getFile(testbedFile)
            if (!downloadedFile.exists()) {
                throw FileNotFoundException("Missing downloaded file $testbedFile")
            } else {
                val `is` = FileInputStream(downloadedFile)
                val location = TemplatePackage.getPackageFolder(customer, folderId)
                unzip(`is`, location)
                downloadedFile.delete()
                val installed = TemplatePackage(customer, folderId, hash, url)
                val newId = databaseHelper.insert(installed)
                if (newId < 0) {
                    logInfo(javaClass, "Error inserting template package for ${installed.customer}${File.separator}${installed.folderId}")
                } else {
                    logVerbose(javaClass, "Done with template package for $customer${File.separator}$folderId")
                }
            }
        } catch (e: FileNotFoundException) {
            e.logThrowable(javaClass, "FileNotFoundException: ${e.message}")
        }

    }

    interface OnCompletionListener {
        fun onCompleted(completed: Boolean)
    }
}
