package app.util

import android.util.Log
import android.webkit.WebView

object StaleWebViewGuard {
    /** Callbacks from a WebView other than the current one (a replaced view) are logged and skipped. */
    fun shouldSkipCallback(stage: String, view: WebView?, primary: () -> WebView): Boolean {
        val current = primary()
        // A null view counts as current; identity, not equals, decides what is stale.
        if (view == null || view === current) return false
        Log.i("webTrace", "$stage ignore stale hash=${System.identityHashCode(view)} currentHash=${System.identityHashCode(current)}")
        return true
    }
}
