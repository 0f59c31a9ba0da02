// Stand-in for androidx.concurrent / Guava AbstractFuture internals (the set-future task and getDone), as app.task.TaskRunnable uses them.
package app.futures

import app.values.PendingValue
import com.google.common.util.concurrent.ListenableFuture

open class FutureTask {
    @JvmField var delegate: Any? = null
    var value: Any? = null
    var failure: Throwable? = null
    var cancelled = false
    fun cancel(mayInterrupt: Boolean): Boolean { cancelled = true; return true }
    fun fail(cause: Throwable?) { failure = cause }
    fun complete(value: PendingValue?) { this.value = value }
}

object FutureResults {
    /**
     * Blocks until done; Guava's getDone throws IllegalStateException when not done.
     */
    @JvmStatic fun getDone(future: ListenableFuture<*>): Any? = future.get()
}
