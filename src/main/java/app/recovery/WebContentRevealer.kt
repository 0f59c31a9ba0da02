/*
 * Waits 800 ms, then shows content for the WebView it was created with. If the host has replaced
 * that WebView in the meantime, it only logs the stale trigger with both identity hashes. The
 * delay suspends, so cancelling the caller's coroutine cancels the reveal.
 */
package app.recovery

import android.util.Log
import android.webkit.WebView
import app.startup.WebScreenModel
import kotlinx.coroutines.delay

class WebContentRevealer(
    private val webView: WebView,
    private val host: WebScreenModel,
    private val triggerHash: Int,
) {

    suspend fun reveal() {
        delay(800)
        val currentHash = System.identityHashCode(host.webView)
        if (webView !== host.webView) {
            val logPrefix = "revealWebContent skip stale trigger=page_commit_visible hash=" +
                    triggerHash + " currentHash=" + currentHash
            Log.i("webTrace", logPrefix)
            return
        }
        host.showContent(webView, "page_commit_visible_delayed")
    }
}
