/*
 * Exception that carries a status code alongside its message, with an optional cause.
 */
package com.velrotor.reader.model.network

class StopRequestException : Exception {
    val statusCode: Int

    constructor(statusCode: Int, message: String) : super(message) {
        this.statusCode = statusCode
    }

    /**
     * Uses the cause's message, or an empty string when the cause has none.
     */
    constructor(statusCode: Int, t: Throwable) : this(statusCode, t.message ?: "") {
        initCause(t)
    }

    constructor(resultCode: Int, message: String, throwable: Throwable) : this(resultCode, message) {
        this.initCause(throwable)
    }
}
