// Stand-in for a Play services tasks completion interface (setResult/setException), as app.task.TaskRunnable uses it.
package app.tasks

interface TaskCompleter {
    fun setResult(value: Any?)
    fun setException(e: Exception)
}
