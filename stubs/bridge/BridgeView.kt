// Stand-in for a library view with its own resume state (a lifecycle-aware view such as a map or ad view), as app.callbacks.ActionLambda kind 7 resumes it.
package bridge

open class BridgeView {
    @JvmField var resumed: Boolean = false
    open fun onResume() { resumed = true }
}
