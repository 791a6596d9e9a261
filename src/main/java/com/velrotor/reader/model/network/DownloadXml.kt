package com.velrotor.reader.model.network

import android.content.Context
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.parsers.CatalogXmlParser
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.strings.Replace
import okhttp3.Response
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException

/**
 * Fetches the content XML of one catalog (url_catalog_xml, with the user's credentials), parses it
 * with [CatalogXmlParser] and stores its content, page size and version under the catalog row [rowId].
 * The lock file in the cache dir keeps a second download of the same catalog from running at once.
 */
class DownloadXml(private val context: Context, private val customer: String, private val catalog: Int,
                  private val lockFileName: String, private val rowId: Long, private val cache: Boolean) {

    /** @return the stored articles, or null when the same catalog is being downloaded already */
    @Throws(IOException::class)
    fun download(): List<Article>? {
        val lock = File(context.cacheDir, lockFileName)
        // createNewFile creates the file atomically and returns false when it already exists, so
        // only one caller per lock file gets past this point until the finally block deletes it.
        if (!lock.createNewFile()) {
            logInfo(javaClass, "Content of $customer/$catalog is already downloading")
            return null
        }
        var response: Response? = null
        try {
            val url = URLHelper.applyReplacements(Replace.from(Application.getAppResources().getString(R.string.url_catalog_xml)))
                    .put(URLHelper.CUSTOMER, customer)
                    .put(URLHelper.CATALOG, catalog)
                    .format().toString()
            response = URLHelper.fetch(url, cache)
            val parser = CatalogXmlParser()
            parser.parse(response.body()!!.byteStream())
            val parsed = parser.catalog
            // The parsed catalog takes the id of the existing row, so its content, page size and
            // version are stored under that row.
            parsed.setCatalogId(rowId)
            val db = DatabaseHelper.getInstance()
            db.saveCatalogContent(parsed, parser.articles, parser.sections, parser.categories, parser.enrichments, parser.hitZones)
            db.updateCatalog(parsed) // the row takes the content XML's page size, which its zones use
            db.insertFtsArticles(parser.articles)
            return parser.articles
        } catch (e: XmlPullParserException) {
            // Callers handle only IOException, so a malformed XML is reported the same way as a
            // failed download.
            throw IOException(e)
        } finally {
            URLHelper.closeQuietly(response)
            // The lock is removed on every exit, including a failed fetch, parse or save, so a
            // later call can download again.
            lock.delete()
        }
    }
}
