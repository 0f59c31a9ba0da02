// Stand-in for Play services tasks' TaskCompletionSource internals (resolve = setResult; task = its Task impl with setException), as app.task.TaskRunnable uses them.
package app.completion

class ResultCallback {
    @JvmField val task = CompletionTask()

    fun resolve(result: Any?) = task.setResult(result)

    class CompletionTask {
        private var result: Any? = null
        private var exception: Exception? = null
        // Overwrites here; a second setResult on a Play Task throws.
        fun setResult(value: Any?) { result = value }
        fun setException(e: Exception) { exception = e }
    }
}
