/*
 * Fetches related items for given titles and publications over HTTP and parses the body into a
 * list of Provisional. The URL is built from a resource template with common replacements, then
 * the comma-joined, URL-encoded lists are added. The request is cached for the redownload period
 * and runs synchronously, blocking the calling thread.
 */
@file:JvmName("RelatedKt")

package com.velrotor.reader.model.content

import android.net.Uri
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.network.URLHelper
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import com.velrotor.reader.utilities.logWarning
import com.velrotor.reader.utilities.network.OkHttpFactory
import com.velrotor.reader.utilities.strings.Replace
import okhttp3.CacheControl
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

@JvmOverloads
fun loadRelated(titles: Array<String>, publications: Array<String> = emptyArray()): List<Provisional> {
    val resources = Application.getAppResources()

    // The resource is treated as milliseconds, so 3600000 becomes a max age and max stale of 3600
    // seconds.
    val relatedPeriod = resources.getInteger(R.integer.kiosk_xml_redownload_period)
    val relatedUrl: String = URLHelper
        .applyReplacements(Replace.from(resources.getString(R.string.url_related))) //Common {key} Replaces
        .put(URLHelper.TITLES, Uri.encode(titles.joinToString(","))) //Adds titles and encode
        .put(URLHelper.PUBLICATIONS, Uri.encode(publications.joinToString(","))) //Adds publications and encode
        .format()
        .toString()
    // The URL is logged through URLHelper.stripPassword rather than raw.
    logVerbose("Related", "Related: " + URLHelper.stripPassword(relatedUrl))
    val relatedRequest = Request.Builder()
        .cacheControl(
            CacheControl.Builder()
                .maxAge(relatedPeriod / 1000, TimeUnit.SECONDS)
                .maxStale(relatedPeriod / 1000, TimeUnit.SECONDS)
                .build()
        )
        .url(relatedUrl)
        .build()
    val response = OkHttpFactory.client.newCall(relatedRequest).execute()
    var relatedResponse: String? = ""
    try {
        // Non-2xx responses become an IOException, so they take the same log-and-rethrow path as
        // network failures.
        if (!response.isSuccessful) throw IOException("Unexpected code $response")
        val body = response.body()
        // A missing body yields an empty string.
        relatedResponse = body?.string() ?: ""
        logWarning("Related", "Related response: $relatedResponse")
    } catch (e: Exception) {
        e.logThrowable(OkHttpFactory::class.java)
        // Rethrowing after logging means callers receive the failure instead of an empty list.
        throw e
    }
    finally {
        // The response is closed on every path, including failures.
        URLHelper.closeQuietly(response)
    }

    return Provisional.parseList(relatedResponse.orEmpty())
}
