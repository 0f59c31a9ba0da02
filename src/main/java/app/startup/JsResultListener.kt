package app.startup

/**
 * Receives the page-diagnostics script result for [failedUrl]; [kind] picks the caller's branch.
 * Only app.task.TaskRunnable builds it (kind 1), and no job runs that branch, so it records nothing.
 */
class JsResultListener(val failedUrl: String, val kind: Int) : (String) -> Unit {
    /**
     * The result is dropped for every kind.
     */
    override fun invoke(result: String) {}
}
