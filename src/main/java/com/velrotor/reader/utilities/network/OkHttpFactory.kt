/*
 * Builds one shared OkHttpClient when the object is first used, with 30 s connect, read and write
 * timeouts, a disk cache and a fixed chain of application interceptors.
 */
package com.velrotor.reader.utilities.network

import android.os.Build
import com.velrotor.reader.Application
import com.velrotor.reader.utilities.logThrowable
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

object OkHttpFactory {
    private var cacheName = "com.velrotor.okhttp.cache"
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    private var cacheSize: Long = 32 * 1024 * 1024

    val client: OkHttpClient

    init {
        // Application interceptors run in the order added, so the user-agent and header
        // interceptors run first. In debug builds logging comes last and times the rest of the
        // chain.
        val builder = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(UserAgentInterceptor("Dalvik/${Build.VERSION.SDK_INT}/"))
                .addInterceptor(VelrotorHeaderInterceptor())
                .addInterceptor(getRewriteCacheControlInterceptor())
        if (Application.isDebug()) {
            builder.addInterceptor(LoggingInterceptor())
        }
        configureCache(builder, cacheName)
        client = builder.build()
    }

    private fun configureCache(builder: OkHttpClient.Builder, cacheName: String) {
        try {
            builder.cache(Cache(File(Application.getAppContext().cacheDir.absolutePath, cacheName), cacheSize))
        } catch (e: Exception) {
            e.logThrowable(OkHttpFactory::class.java, "Unable to set http cache")
        }
    }
}
