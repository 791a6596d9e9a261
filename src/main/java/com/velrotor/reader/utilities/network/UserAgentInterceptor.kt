package com.velrotor.reader.utilities.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Prepends the given user agent to the User-Agent header of each request.
 */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {
	override fun intercept(chain: Interceptor.Chain): Response {
		val orig = chain.request()
		val headerValue = orig.header("User-Agent")
		// With no existing header, the result is just the given agent.
		val origUserAgent = if (headerValue == null) "" else headerValue
		// Joined with no separator, so any space must be part of userAgent.
		val newUserAgent = userAgent + origUserAgent
		val request = orig.newBuilder()
				.removeHeader("User-Agent")
				.header("User-Agent", newUserAgent)
				.build()
		return chain.proceed(request)
	}
}
