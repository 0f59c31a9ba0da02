package webclient

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * The page's exit interception: while [counter] is above zero a back press at the root is handed
 * to the page instead of leaving; the page ends it with [clear] or leaves with [confirmExitApp].
 */
class ExitInterceptor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val webView: () -> WebView,
) {
    val counter = AtomicInteger(0)

    @Volatile
    var message: String? = null

    /** The page's setExitIntercept parameters: "enabled" (true unless false) and an optional "message". */
    fun setIntercept(params: Map<String, Any?>) {
        // Only an explicit false disables. A missing or non-boolean value turns interception on.
        if (params["enabled"] == false) {
            clear()
            return
        }
        message = params["message"] as? String
        // The counter is set to 1, not incremented, so repeated calls do not stack and one clear
        // ends it.
        counter.set(1)
        Log.i("webTrace", "exitIntercept set message=$message webViewHash=${System.identityHashCode(webView())}")
    }

    fun clear() {
        counter.set(0)
        message = null
    }

    fun confirmExitApp() {
        clear()
        // finish runs on the main thread. With a non-Activity context nothing finishes.
        scope.launch(Dispatchers.Main) { (context as? Activity)?.finish() }
    }
}
