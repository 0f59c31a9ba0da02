// Stand-in for Firebase common's executor internals (CustomThreadFactory's priority/StrictMode runner, TaskCompletionSource-backed completer) as app.task.TaskRunnable uses them.
package app.executors

import android.os.StrictMode
import app.tasks.TaskCompleter

class ThreadPolicyRunner(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?)

class TaskCompleterImpl : TaskCompleter {
    private var result: Any? = null
    private var exception: Exception? = null
    /**
     * Overwrites; Play tasks throw on a second result.
     */
    override fun setResult(value: Any?) { result = value }
    override fun setException(e: Exception) { exception = e }
}
