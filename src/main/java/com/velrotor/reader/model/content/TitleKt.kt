/*
 * Downloads titles from a configured endpoint and parses the JSON into Title objects. loadTitles
 * chooses which title ids to request, builds a cached request in the same way as loadRelated, runs
 * it synchronously and passes the body to parseTitles. Missing input, invalid JSON and an absent
 * titles array all produce an empty list, while HTTP and network failures are logged and rethrown.
 */
@file:JvmName("TitleKt")

package com.velrotor.reader.model.content

import android.net.Uri
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.config.iterator
import com.velrotor.reader.model.network.URLHelper
import com.velrotor.reader.utilities.StringHelper
import com.velrotor.reader.utilities.UserConfig
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import com.velrotor.reader.utilities.logWarning
import com.velrotor.reader.utilities.network.OkHttpFactory
import com.velrotor.reader.utilities.strings.Replace
import okhttp3.CacheControl
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

fun loadTitles(titles: Array<String>?): List<Title> {
    val resources = Application.getAppResources()

    val titlesPeriod = resources.getInteger(R.integer.kiosk_xml_redownload_period)
    // Explicit titles are used when non-empty; null or empty input falls back to the titles from
    // UserConfig.
    val usedTitles = when {
        !titles.isNullOrEmpty() -> {
            titles
        }
        else -> UserConfig.getTitles()
    }

    // If both sources are empty, only an info message is logged, and the function reaches the
    // empty list at the end.
    if (usedTitles.isNullOrEmpty()) {
        logInfo(Title::class.java, "Unable to get provisionals without titles parameter")
    } else {

        // The ids are joined with StringHelper.joinArray using a comma before encoding.
        val titlesUrl: String = URLHelper
            .applyReplacements(Replace.from(resources.getString(R.string.url_titles))) //Common {key} Replaces
            .put(URLHelper.TITLES, Uri.encode(StringHelper.joinArray(usedTitles, ","))) //Adds titles and encode
            .format()
            .toString()
        logVerbose(Title::class.java, "Titles: " + URLHelper.stripPassword(titlesUrl))
        // Max age and max stale both equal the redownload period divided by 1000, in seconds.
        val titlesRequest = Request.Builder()
            .cacheControl(
                CacheControl.Builder()
                    .maxAge(titlesPeriod / 1000, TimeUnit.SECONDS)
                    .maxStale(titlesPeriod / 1000, TimeUnit.SECONDS)
                    .build()
            )
            .url(titlesUrl)
            .build()

        val response = OkHttpFactory.client.newCall(titlesRequest).execute()
        val titlesString: String?
        try {
            // Unsuccessful status codes become an IOException, which is logged against
            // OkHttpFactory and rethrown to the caller.
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            val body = response.body()
            titlesString = body?.string() ?: ""
            logWarning(Title::class.java, "Titles response: $titlesString")
        } catch (e: Exception) {
            e.logThrowable(OkHttpFactory::class.java)
            throw e
        } finally {
            // Closing happens whether parsing the body succeeded or threw.
            URLHelper.closeQuietly(response)
        }
        return parseTitles(titlesString.orEmpty())
    }
    return ArrayList()
}

/**
 * Expects an object holding a "titles" array and builds one Title per element using the config
 * iterator; malformed JSON is logged and gives an empty list instead of an exception.
 */
private fun parseTitles(json: String) : List<Title> {
    try {
        val jsonObject = JSONObject(json)
        // optJSONArray returns null when the key is missing or is not an array, and that case maps
        // to an empty list.
        val titlesArray = jsonObject.optJSONArray("titles")
        if(titlesArray != null) {
            return titlesArray.iterator().asSequence().map { Title(it) }.toList()
        }
        return emptyList()
    } catch (e: JSONException) {
        e.logThrowable(Title::class.java, "Unable to parse: $json")
        e.logThrowable(Title::class.java)
    }
    return ArrayList()
}
