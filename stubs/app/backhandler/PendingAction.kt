// Stand-in for a library holder of a pending callback, as app.callbacks.ActionDispatcher kind 9 sets it.
package app.backhandler

class PendingAction {
    @JvmField var callback: (() -> Any)? = null
}
