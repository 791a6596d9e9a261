/*
 * Runs a task on a background executor with only a weak reference to the receiver, letting it
 * reach the main thread.
 */
package org.norsarix

import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val defaultHandler: (Throwable) -> Unit = { throwable: Throwable -> throwable.printStackTrace() }


/**
 * Returns false, skipping f, once the referent is collected; otherwise f may run later.
 */
inline fun <T> WeakHolder<T>.runIfAlive(crossinline f: T.() -> Unit): Boolean {
    return weakRef.get()?.apply {
        if(MainThread.thread == Thread.currentThread()) {
            f()
        } else {
            MainThread.handler.post { f() }
        }
    } != null
}

fun <T> T.doAsync(
        exceptionHandler: ((Throwable) -> Unit)? = defaultHandler,
        task: WeakHolder<T>.() -> Unit
): Future<Unit> {
    val weakRef = WeakHolder(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            weakRef.task()
        } catch (throwable: Throwable) {
            // A null handler silently drops task failures.
            exceptionHandler?.invoke(throwable)
        }
    }
}
