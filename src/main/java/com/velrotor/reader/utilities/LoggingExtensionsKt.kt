/*
 * Shortens log tags to 23 characters and forwards to L at the matching level. The logThrowable
 * extensions return the throwable, so it can be logged and rethrown in one expression.
 */
@file:JvmName("LoggingExtensionsKt")

package com.velrotor.reader.utilities

/**
 * This variant logs only the message and does not pass the throwable on, so no stack trace is
 * attached.
 */
fun Throwable.logThrowable(callingClass: Class<*> = this.javaClass, message: String = this.message ?: ""): Throwable {
    logInfo(callingClass, message)
    return this
}

/**
 * Passes the throwable to L.info together with the message, which defaults to the throwable's
 * message or an empty string.
 */
fun Throwable.logThrowable(tag: String = this.javaClass.simpleName, message: String = this.message ?: ""): Throwable {
    L.info(truncateTag(tag), message, this)
    return this
}

fun logDebug(callingClass: Class<*>, message: String) {
    L.debug(truncateTag(callingClass.simpleName), message)
}

fun logVerbose(callingClass: Class<*>, message: String) {
    L.verbose(truncateTag(callingClass.simpleName), message)
}

fun logVerbose(caller: String, message: String) {
    L.verbose(truncateTag(caller), message)
}

fun logWarning(callingClass: Class<*>, message: String) {
    L.warn(truncateTag(callingClass.simpleName), message)
}

fun logWarning(caller: String, message: String) {
    L.warn(truncateTag(caller), message)
}

fun logError(caller: String, message: String) {
    L.error(truncateTag(caller), message)
}

fun logInfo(callingClass: Class<*>, message: String) {
    L.info(truncateTag(callingClass.simpleName), message)
}

fun logInfo(caller: String, message: String) {
    L.info(truncateTag(caller), message)
}

fun logInfo(caller: String, message: String, e: Throwable) {
    L.info(truncateTag(caller), message, e)
}

/**
 * Keeps at most 23 characters, so a 30-character tag loses its last 7.
 */
fun truncateTag(tag: String): String = if (tag.length > 23) tag.substring(0, 23) else tag

