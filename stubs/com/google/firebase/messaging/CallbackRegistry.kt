// Stand-in for androidx.activity's back-callback registration (addCallback) under another name in this package, as app.callbacks.ActionLambda kind 9 calls it.
package com.google.firebase.messaging

object CallbackRegistry {
    /**
     * Registers nothing, unlike addCallback, which adds the callback so that later back presses
     * reach it.
     */
    @JvmStatic fun register(registry: Any?, entry: Any?) {}
}
