/*
 * Exposes the single shared RewriteCacheControlInterceptor and two helpers for a blocking GET and
 * for reading its body.
 */
@file:JvmName("OkHttpFactoryKt")

package com.velrotor.reader.utilities.network

import com.velrotor.reader.model.network.URLHelper
import com.velrotor.reader.utilities.logThrowable
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

private val rewriteCacheControlInterceptor = RewriteCacheControlInterceptor()
fun getRewriteCacheControlInterceptor(): Interceptor = rewriteCacheControlInterceptor

fun OkHttpClient.executeGet(url: String, useCache: Boolean = true): Response {
    val requestBuilder = Request.Builder().url(url)
    if (!useCache) {
        // no-cache makes OkHttp check with the server before using any cached copy.
        requestBuilder.cacheControl(CacheControl.Builder().noCache().build())
    }
    // execute() blocks the calling thread until the response arrives.
    return newCall(requestBuilder.build()).execute()
}

/**
 * Returns the body text, or "" when there is no body. A non-2xx response throws IOException; any
 * exception is logged and rethrown. The response always goes to URLHelper.closeQuietly.
 */
fun Response.readBodyString(): String {
    try {
        if (!isSuccessful) {
            throw IOException("Unexpected code $this")
        }
        return body()?.string() ?: ""
    } catch (e: Exception) {
        e.logThrowable(OkHttpFactory::class.java)
        throw e
    } finally {
        URLHelper.closeQuietly(this)
    }
}
