/*
 * Deletes the stored template package for one customer and folder on a background thread. It looks
 * the package up through DatabaseHelper, removes its database record, then deletes the folder from
 * TemplatePackage.getPackageFolder. When no record is found, nothing is touched.
 */
package com.velrotor.reader.utilities.network

import android.os.AsyncTask
import com.velrotor.reader.model.content.templatepackage.TemplatePackage
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

class RemoveTemplatePackageTask(private val customer: String, private val folderId: String) : AsyncTask<Unit, Any, Unit>() {

    override fun doInBackground(vararg objects: Unit) {
        removeTemplatePackage(*objects)
    }

    protected fun removeTemplatePackage(vararg objects: Unit) {
        val databaseHelper = DatabaseHelper.getInstance()

        val tp = databaseHelper.getTemplatePackage(customer, folderId)
        if (tp != null) {
            logVerbose(javaClass, "Removing unneeded template package for $customer/$folderId hash ${tp.hash}")
            // Errors are logged, not thrown; if the record delete fails, the folder is left in
            // place.
            try {
                databaseHelper.deleteTemplatePackage(tp)
                val pkgFolder = TemplatePackage.getPackageFolder(customer, folderId)
                deleteDirectory(pkgFolder)
            } catch (e: Exception) {
                e.logThrowable(javaClass)
            }

        }
    }

    private fun deleteDirectory(file: File) {
        // Missing paths and plain files are skipped. A failed recursive delete is only logged, and
        // whatever was not removed stays.
        if (file.isDirectory) {
            try {
                FileUtils.deleteDirectory(file)
                logVerbose(javaClass, "Deleted template package dir ${file.absolutePath}")
            } catch (e: IOException) {
                e.logThrowable(javaClass, "Unable to delete dir ${file.absolutePath}")
            }
        }
    }
}
