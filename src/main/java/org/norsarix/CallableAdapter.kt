/*
 * Wraps a Kotlin lambda as a Callable returning its result.
 */
package org.norsarix

import java.util.concurrent.Callable

internal class CallableAdapter(private val task: () -> Any?) : Callable<Any?> {
    override fun call(): Any? {
        return task()
    }
}
