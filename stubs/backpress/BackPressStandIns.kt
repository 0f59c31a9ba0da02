// Stand-in for androidx.activity's OnBackPressedDispatcher cancellable internals (callback info and its handle), as app.callbacks.ActionLambda kind 9 uses them.
package backpress

class CallbackInfo(@JvmField val callback: Any?, @JvmField val extra: Any?)

class CallbackHandle(@JvmField val callback: Any?, @JvmField val info: CallbackInfo)
