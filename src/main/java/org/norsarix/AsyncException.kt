/*
 * Unchecked exception, open for subclassing, with an optional message.
 */
package org.norsarix

open class AsyncException(message: String = "") : RuntimeException(message)
