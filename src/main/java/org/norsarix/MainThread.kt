package org.norsarix

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The main (UI) thread and a handler posting to it.
 */
object MainThread {
    @JvmField
    val thread: Thread = Looper.getMainLooper().thread

    @JvmField
    val handler: Handler = Handler(Looper.getMainLooper())
}

/**
 * The pool that doAsync runs its tasks on.
 */
object BackgroundExecutor {
    /**
     * An exception thrown by a task is kept in its Future and is seen only through get().
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors())

    fun submit(task: () -> Unit): Future<Unit> = executor.submit<Unit> { task() }
}
