/*
 * Loads the publications related to one catalog on a background thread as an AsyncTask. The class
 * is open so that subclasses can consume the returned list, for example in onPostExecute.
 */
package com.velrotor.reader.model.network

import android.os.AsyncTask
import com.velrotor.reader.model.content.AbstractCatalogData
import com.velrotor.reader.model.content.Provisional
import com.velrotor.reader.model.content.catalogEditionKey
import com.velrotor.reader.model.content.catalogKey as titleKey
import com.velrotor.reader.model.content.loadRelated
import com.velrotor.reader.utilities.logThrowable
import java.io.IOException

open class GetRelatedPublications(private val catalogData: AbstractCatalogData) : AsyncTask<Void, Void, MutableList<Provisional>>() {

    override fun doInBackground(vararg params: Void?): MutableList<Provisional> {
        val catalogKeys   = arrayOf(catalogData.titleKey)
        val catalogEditionKeys   = arrayOf(catalogData.catalogEditionKey)
        val right = ArrayList<Provisional>()
        try {
            val related = loadRelated(catalogKeys  , catalogEditionKeys)
            right.addAll(related)
        } catch (e: IOException) {
            e.logThrowable(javaClass)
        }
        return right
    }
}
