/*
 * Logs each request's URL at warning level before passing it on, then logs the response code, URL
 * and elapsed time.
 */
package com.velrotor.reader.utilities.network

import com.velrotor.reader.utilities.logWarning
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class LoggingInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        logWarning(LoggingInterceptor::class.java, "Sending request ${request.url()}")

        val t1 = System.nanoTime()

        val response = chain.proceed(request)

        val t2 = System.nanoTime()
        val responseCode = response.code().toString()
        // Taken from the response, so after a redirect it can differ from the URL logged above.
        val url = response.request().url().toString()
        // Nanoseconds become milliseconds with one decimal: 12,345,678 ns gives "12.3".
        val ms = "%.1f".format((t2 - t1) / 1e6)

        logWarning(LoggingInterceptor::class.java, "Received $responseCode response for $url in $ms ms")

        return response
    }
}
