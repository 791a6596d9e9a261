/*
 * Helpers for the template package task: asking the provider which package fits this device, and
 * clearing the HTML caches after an install. getTemplatePackageInfo fills a URL template from
 * resources with engine version, catalog and screen values. It then fetches that URL and reads the
 * package url and hash from the JSON reply.
 */
@file:JvmName("UpdateTemplatePackageTaskKt")

package com.velrotor.reader.utilities.network

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.network.URLHelper
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose
import com.velrotor.reader.utilities.storage.HtmlCache
import com.velrotor.reader.utilities.strings.Replace
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON keys read from the provider reply.
 */
private val URL = "zip_url"
private val HASH = "hash"
/**
 * Action of the local broadcast the task sends after an install.
 */
val UPDATED_ACTION = "com.velrotor.reader.TEMPLATE_PACKAGE_UPDATED"

/**
 * Opens each named disk cache, empties it and closes it.
 */
fun clearHtmlCaches() {
    val htmlCacheParams = HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_spread_html").apply { initDiskCacheOnCreate = true }
    with (HtmlCache(htmlCacheParams)) {
        clearCache()
        close()
    }
    val params2 = HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_article_html").apply { initDiskCacheOnCreate = true }
    with (HtmlCache(params2)) {
        clearCache()
        close()
    }
}

/**
 * Performs a blocking GET, so it must run off the main thread.
 */
fun getTemplatePackageInfo(catalog: Catalog): TemplatePackageInfo {
    val resources = Application.getAppResources()
    var urlPart1 = resources.getString(R.string.url_template_package_provide)
    // With the stage flag set, the host in the template is swapped before the placeholders are
    // filled.
    if (resources.getBoolean(R.bool.dynamic_stage_server)) {
        urlPart1 = urlPart1.replace(Regex("device.publisher.example"), "device-stage.publisher.example")
    }
    val displayMetrics = DisplayMetrics()
    val realSize = Point()
    val windowManager = Application.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val defaultDisplay = windowManager.defaultDisplay
    // getRealSize includes system bars and is used from API 17 on; older versions fall back to
    // getSize, which excludes them.
    if (Build.VERSION.SDK_INT >= 17) {
        defaultDisplay.getRealSize(realSize)
    } else {
        defaultDisplay.getSize(realSize)
    }
    defaultDisplay.getMetrics(displayMetrics)
    // Each put fills a named placeholder. A 1080x1920 screen at 480 dpi sends 1080, 1920 and 480.
    val replace = Replace.from(urlPart1)
            .put("ENGINE_VERSION", resources.getInteger(R.integer.dynamic_engine_version))
            .put("CUSTOMER", catalog.customer)
            .put("FOLDER", catalog.folderId)
            .put("WIDTH_PX", realSize.x)
            .put("HEIGHT_PX", realSize.y)
            .put("DENSITY_DPI", displayMetrics.densityDpi)
    val url = URLHelper.applyReplacements(replace)
            .format()
    val providerUrl = url.toString()
    logVerbose(UpdateTemplatePackageTask::class.java, "Template package provide url: $providerUrl")
    val response = OkHttpFactory.client.executeGet(providerUrl, false)
    val jsonData = response.readBodyString()
    try {
        val jsonObject = JSONObject(jsonData)
        logVerbose(UpdateTemplatePackageTask::class.java, "Template package response: $jsonObject")
        // optString gives empty for a missing key, so a reply of {} yields both fields empty, the
        // same as a parse error below.
        val packageUrl = jsonObject.optString(URL, "")
        val hash = jsonObject.optString(HASH, "")
        return TemplatePackageInfo(packageUrl, hash)
    }
    catch (e: JSONException) {
        e.logThrowable(UpdateTemplatePackageTask::class.java)
        logInfo(UpdateTemplatePackageTask::class.java, "JSON data was : $jsonData")
    }
    return TemplatePackageInfo("", "")
}
