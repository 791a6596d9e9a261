/*
 * Adjusts caching headers on one kind of response after the rest of the chain has run; every other
 * response is returned as it came.
 */
package com.velrotor.reader.utilities.network

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

internal class RewriteCacheControlInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        // Let YouTube playlist item responses be cached for five minutes
        val url = response.request().url().toString()
        return if (url.startsWith("https://www.googleapis.com/youtube/v3/playlistItems")) {
            // header() replaces any Cache-Control the server sent; 5 * 60 gives max-age=300
            // seconds.
            response.newBuilder()
                    .header("Cache-Control", "public, max-age=" + 5 * 60)
                    .build()
        } else response
    }
}
