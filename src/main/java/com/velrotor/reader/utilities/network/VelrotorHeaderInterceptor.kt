/*
 * Adds identifying headers to every OkHttp request: the app package with its version code and
 * name, a fixed base string, the device model and the OS API level, plus a debug flag in debug
 * builds.
 */
package com.velrotor.reader.utilities.network

import android.os.Build
import com.velrotor.reader.Application
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds app, build, device and OS headers to each request.
 */
class VelrotorHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val versionName = Application.getVersionName()
        val versionCode = Application.getVersionCode()
        // header() replaces any earlier value with the same name.
        builder.header("X-VL-App", "${Application.getAppContext().packageName} $versionCode $versionName")
        builder.header("X-VL-Base", "v2.17.06-1-gba3b6db")
        builder.header("X-VL-Device", Build.MODEL)
        builder.header("X-VL-OS", "Android ${Build.VERSION.SDK_INT}")
        if (Application.isDebug()) {
            builder.header("X-VL-Debug", "true")
        }
        val request = builder.build()
        return chain.proceed(request)
    }
}
